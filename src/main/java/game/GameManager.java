package game;

import adapter.AdaApplication;
import adapter.AdaContext;
import adapter.AdaEGL11;

import engine.AnimationException;
import engine.CommandRunner;
import engine.FontRenderer;
import engine.SpriteImage;
import engine.GsConfig;
import engine.GsManager;
import engine.MemoryManager;
import engine.ScriptThread;

import game.net.SocketConnection;

import java.io.DataInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import util.Utils;

/**
 * This class manages the entire game including the stages and the top application. 
 */
public class GameManager extends GsManager
{
	public final static String ScreenshotPath = "screenshot"; //Handle for screenshot file

	public boolean showInput = false;

	public SocketConnection socket; //TCP socket
	public AdaApplication application; //Android application
	
	private boolean pendingScreenshot; //Whether a screenshot has been requested
	
	private ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(4*1024*1024); //Screen pixels
	private ByteBuffer rowBuffer = ByteBuffer.allocateDirect(16*1024); //Screen pixels within a row
	
	private int rowStep; 
	
	private BufferInputStream screenshotData; //Screenshot binary data
	private DataInputStream screenshotStream; //Wrapper stream for the binary data
	
	/**
	 * Constructor.
	 * 
	 * @param app Android application object.
	 * @param ctx Application context. 
	 */
	public GameManager(AdaApplication app,AdaContext ctx)
	{
		super(ctx);
		
		//Save system definitions
		String ver = (String)ctx.getProperty("AndroidVersion");
		GsConfig.setString("AndroidVersion",ver!=null?ver:"1.0");
		
		application = app;
	}
	
	/**
	 * Call after a frame is painted.
	 */
	@Override
	public void afterPaintFrame(AdaEGL11 egl)
	{
		String input;
		
		if (showInput)
		{
			//Check to see if the user has entered input
			if ((input = application.getSysInput()) != null)
			{
				//Keep input for the scripts
				GsConfig.setString("input",input);
				showInput = false;
				application.hideSoftInput(); //Hide the input panel
			}
		}
		
		//If in debug mode...
		if (GsConfig.getBoolean("EnableDebug") && !pendingScreenshot)
		{
			FontRenderer font = FontRenderer.getCurrent();
			if (font != null)
			{
				font.setColors(1,0,0); //Set to red text color
				
				int lineHeight = font.getSize();
				int yPos = lineHeight;
				
				font.drawNumber(egl,ScriptThread.getOpCount(),2,yPos+=lineHeight*5,0);
				
				int[] array = adaContext.getRunInfo();
				font.drawNumber(egl,array[0],2,yPos+=lineHeight,0);
				font.drawNumber(egl,array[1],2,yPos+=lineHeight,0);
				font.drawNumber(egl,array[2],2,yPos+=lineHeight,0);
				font.drawNumber(egl,MemoryManager.getFreeMemory(),2,yPos+=2*lineHeight,0);
			}
		}
	}

	/**
	 * Clears the screenshot block to free memory.
	 */
	public void clearScreenshot()
	{
		//Clear the screenshot file
		SpriteImage.removeImage(ScreenshotPath);
	
		//Free memory to receive the screenshot
		screenshotData = null;
		screenshotStream = null;
	}
	
	/**
	 * Sets the flag for creating a screenshot.
	 */
	public void createScreenshot()
	{
		clearScreenshot();
		//Set the flag for the next frame paint
		pendingScreenshot = true;
	}
	
	/**
	 * Called when the manager object is discarded.
	 */
	@Override
	public void destroy()
	{
		if (socket != null)
		{
			//Disconnect from server
			socket.shutdown();
			
			socket = null;
		}
	}
	
	/**
	 * Draws the previous screen.
	 * 
	 * @param egl EGL interface.
	 */
	public void drawScreenshot(AdaEGL11 egl)
	{
		egl.glPushMatrix();

		//Invert the current scale factor so we restore the size back to the original screen
		egl.glScalef(1.0f/scale,(float)(1.0f/scale)*rowStep,1.0f);
		
		//Reset to the beginning of the data
		screenshotData.reset();
		SpriteImage.load(ScreenshotPath,screenshotStream).drawFrames(egl,0); //Render the screenshot to the framebuffer

		egl.glPopMatrix();		
	}
	
	/**
	 * Returns name of the first stage.
	 * 
	 * @return Stage name.
	 */
	@Override
	public String firstStage()
	{
		return "Start";
	}
	
	/**
	 * Constructs a new stage for the specified name.
	 * 
	 * @param name Stage name.
	 * @return Instance of the stage. 
	 */
	@Override
	public CommandRunner getNamedStage(String name)
	{
		CommandRunner stage;
		
		if (name.equals("Start"))
		{
			GsConfig.setString("sceneScript","start.cs");
			stage = new StartStage(this);
		}
		else if (name.equals("Scene_1"))
		{
			stage = new StartStage(this);
		}
		else if (name.equals("Scene_2"))
		{
			stage = new Scene2Stage(this);
		}
		else if (name.equals("Scene_3"))
		{
			stage = new Scene3Stage(this);
		}
		else if (name.equals("Scene_4"))
		{
			stage = new Scene3Stage(this);
		}
		else if (name.equals("Scene_5"))
		{
			stage = new Scene3Stage(this);
		}
		else
		{
			throw new AnimationException(2,"Invalid stage "+name);
		}
		
		return stage;
	}
	
	/**
	 * Returns true if the application needs to update the display repeatedly.
	 * 
	 * 'return' Condition. 
	 */
	@Override
	public boolean needRealTimeUpdate()
	{
		//Always update in real time
		return true;
	}
	
	/**
	 * Paints a frame to the framebuffer.
	 * 
	 * @param egl EGL interface.
	 */
	@Override
	public void paintFrame(AdaEGL11 egl)
	{
		super.paintFrame(egl);
		
		//If a screenshot is being created...
		if (pendingScreenshot)
		{
			//Generate a scaled image of the current screen size
			//Width and height are defined in virtual pixels, take into account the scaling factor 
			int width = (int)(GsConfig.getNumber("ScreenW")*scale); 
			int height = (int)(GsConfig.getNumber("ScreenH")*scale);

			//Default row step, every row is read
			rowStep = 1;
			
			if (width <= 1024 && height < 1024)
			{
				int sizeX = Utils.nextPowerOfTwo(width); //Calculates the ceiling power of 2 for the size
				int sizeY = Utils.nextPowerOfTwo(height);
				
				((Buffer)pixelBuffer).position(0); //Set to beginning of buffer
	
				//Add the image header
				pixelBuffer.putInt(102+8);
				pixelBuffer.putShort((short)1);
				pixelBuffer.putShort((short)1);
				pixelBuffer.putShort((short)1);
				
				pixelBuffer.putShort((short)0);
				pixelBuffer.putShort((short)0);
				pixelBuffer.putShort((short)width);
				pixelBuffer.putShort((short)height);
				pixelBuffer.putShort((short)0);
				pixelBuffer.putShort((short)0);
				pixelBuffer.putShort((short)0);
				pixelBuffer.putShort((short)height);
				pixelBuffer.putShort((short)width);
				pixelBuffer.putShort((short)1);
				
				pixelBuffer.putFloat(0);
				pixelBuffer.putFloat(0);
				pixelBuffer.putFloat(0);
				pixelBuffer.putFloat(1.0f);
				pixelBuffer.putFloat(1.0f);
				pixelBuffer.putFloat(0);
				pixelBuffer.putFloat(1.0f);
	
				pixelBuffer.putInt(sizeX);
				pixelBuffer.putInt(sizeY); 
				
				for (int i=0; i < height; ++i)
				{
					int pos = pixelBuffer.position();
					egl.glReadPixels(offx,offy+height-i-1,width,1,AdaEGL11.GL_RGBA,AdaEGL11.GL_UNSIGNED_BYTE,pixelBuffer); //Get the row pixels from the backbuffer as RGBA bytes
					((Buffer)pixelBuffer).position(pos+(sizeX*4)); //Jump to the next row of the buffer
				}
				
				screenshotData = new BufferInputStream(pixelBuffer);
				screenshotStream = new DataInputStream(screenshotData); //Create a data wrapper for the image loader
			}
			else
			{
				//If the width is larger than 1024 pixels, or the height reaches 1024...
				
				//Halve the height until it fits into the maximum number of rows
				int realHeight = height;
				int factor = pixelBuffer.capacity() / (Utils.nextPowerOfTwo(width) * 4) - 1; //Rows that fit after the header

				while (height > factor)
				{
					rowStep <<= 1;
					height /= 2;
				}
			
				int sizeX = Utils.nextPowerOfTwo(width); //Calculates the ceiling power of 2 for the size
				int sizeY = Utils.nextPowerOfTwo(height);
				
				((Buffer)pixelBuffer).position(0); //Set to beginning of buffer
				((Buffer)rowBuffer).clear(); //Clear the row buffer data because the row reading may be smaller than the row itself
				
				//Add the image header
				pixelBuffer.putInt(102+8);
				pixelBuffer.putShort((short)1);
				pixelBuffer.putShort((short)1);
				pixelBuffer.putShort((short)1);
				
				pixelBuffer.putShort((short)0);
				pixelBuffer.putShort((short)0);
				pixelBuffer.putShort((short)width);
				pixelBuffer.putShort((short)height);
				pixelBuffer.putShort((short)0);
				pixelBuffer.putShort((short)0);
				pixelBuffer.putShort((short)0);
				pixelBuffer.putShort((short)height);
				pixelBuffer.putShort((short)width);
				pixelBuffer.putShort((short)1);
				
				pixelBuffer.putFloat(0);
				pixelBuffer.putFloat(0);
				pixelBuffer.putFloat(0);
				pixelBuffer.putFloat(1.0f);
				pixelBuffer.putFloat(1.0f);
				pixelBuffer.putFloat(0);
				pixelBuffer.putFloat(1.0f);
	
				pixelBuffer.putInt(sizeX); 
				pixelBuffer.putInt(sizeY); 
				
				String ver = GsConfig.getString("AndroidVersion");
				boolean isV3 = ver != null && ver.startsWith("3"); //Special handling for Android 3.x devices
				
				for (int i=0; i < height; ++i)
				{
					int pos = pixelBuffer.position();
					((Buffer)rowBuffer).clear().limit(width * 4);
					
					if (isV3)
					{
						egl.glReadPixels(offx,realHeight-(rowStep*i)-1-offy-16,width,1,AdaEGL11.GL_RGBA,AdaEGL11.GL_UNSIGNED_BYTE,rowBuffer);
					}
					else
					{
						egl.glReadPixels(offx,offy+realHeight-(rowStep*i)-1,width,1,AdaEGL11.GL_RGBA,AdaEGL11.GL_UNSIGNED_BYTE,rowBuffer); //Get the row pixels from the backbuffer as RGBA bytes
					}

					pixelBuffer.put(rowBuffer);
					
					((Buffer)pixelBuffer).position(pos+(sizeX*4)); //Jump to the next row of the buffer
				}
				
				screenshotData = new BufferInputStream(pixelBuffer);
				screenshotStream = new DataInputStream(screenshotData); //Create a data wrapper for the image loader
			}
			
			pendingScreenshot = false;
		}
	}
	
	/**
	 * Restarts the application.
	 */
	@Override
	public void restartGame() 
	{
		super.restartGame();
		ScriptStage.sceneIndex = 1;
	}
}
