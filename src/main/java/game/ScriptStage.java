package game;

import adapter.AdaDownloader;
import adapter.AdaEGL11;
import adapter.AdaResource;

import android.util.Base64;

import engine.CommandRunner;
import engine.GsConfig;
import engine.GsManager;
import engine.KeyState;
import engine.PointerTracker;
import engine.RenderCommands;
import engine.ScriptThread;
import engine.value.Color;
import engine.value.RenderCommand;
import engine.value.Value;

import game.net.PacketReader;
import game.net.PacketWriter;
import game.net.SocketConnection;

import java.io.IOException;
import java.util.regex.Pattern;

import util.ObjectList;
import util.Utils;

/**
 * Behavior for a scripted stage.
 */
public abstract class ScriptStage extends CommandRunner
{
	private static PacketReader receiveBuffer;
	private static PacketWriter sendBuffer;
	
	protected static int sceneIndex = 1;
	
	private static AdaDownloader downloader;
	
	/**
	 * Constructor.
	 * 
	 * @param manager Graphics system manager.
	 */
	public ScriptStage(GsManager manager)
	{
		super(manager);
	}
	
	/**
	 * Sorts a list of records.
	 * 
	 * @param list List of records.
	 * @param offset Offset into the list.
	 * @param last Index of the last record.
	 * @param column Number of elements per record.
	 */
	private void sortRecords(ObjectList list,int offset,int last,int column)
	{
		while (offset < last)
		{
			boolean flag = true;
			int i = offset;
			int j = last;
			
			while (i != j)
			{
				//Compare the second elements of both records
				int d = ((Value)list.get(i+1)).getScalar()-((Value)list.get(j+1)).getScalar();
				
				//On a tie compare the first elements
				if (d > 0 || (d == 0 && ((Value)list.get(i)).getScalar()-((Value)list.get(j)).getScalar() > 0))
				{
					for (int k=0; k < column; ++k)
					{
						list.swap(i+k,j+k); //Swap the Value objects in the list
					}
					
					//Toggle flag
					flag = !flag;
				}

				if (flag)
				{
					j -= column;
				}
				else
				{
					i += column;
				}
			}
			
			//Sort both sides
			sortRecords(list,offset,i-column,column);
			offset = i+column;
		}
	}
	
	/**
	 * Encodes a value into a packet.
	 * 
	 * @param value Source value.
	 * @param buffer Transmission packet.
	 * 
	 * 'return' Whether successful.
	 */
	private static boolean encodeValue(Value value,PacketWriter buffer)
	{
		boolean res = false;
		
		try
		{
			if (value.getKind() == 5) //Array
			{
				encodeNode(value,buffer);
				res = true;
			}
			else if (value.getKind() == 0) //No type
			{
				//Write a blank array
				buffer.writeByte(5);
				buffer.writeShort(0);
				res = true;
			}
			else
			{
				throw new RuntimeException();
			}
		}
		catch (Exception e)
		{
		}
		
		return res;
	}

	/**
	 * Decodes a value from a packet.
	 * 
	 * @param value Destination value.
	 * @param buffer Incoming packet.
	 * 
	 * 'return' Whether successful.
	 */
	private boolean decodeValue(Value value,PacketReader buffer)
	{
		boolean res = false;
		
		try
		{
			value.getArray().clear(); //Reset the array
			
			decodeNode(value,buffer);
			res = true;
		}
		catch (Exception e)
		{
		}
		
		return res;
	}
	
	/**
	 * Checks if the length of the string is valid.
	 * 
	 * @param text Text string.
	 * @param length Intended space length.
	 * 
	 * 'return' Whether the text fits the length.
	 */
	private static boolean fitsLength(String text,int length)
	{
		int s = 0;
		
		//Counts 1 for characters below 255 and 2 for all others
		for (int i=0; i < text.length(); ++i)
		{
			if (text.charAt(i) < 255)
			{
				s += 1;
			}
			else
			{
				s += 2;
			}
		}
		
		return s <= length;
	}

	/**
	 * Unzips and copies the update package into the works directory.
	 * 
	 * @param overwrite Whether to replace an existing file.
	 * 
	 * 'return' Whether successful.
	 */
	private static boolean applyUpdate(boolean overwrite)
	{
		boolean res = false;
		
		try
		{
			AdaResource.unzipFile("update.zip","update",overwrite);
			res = true;
		}
		catch (Exception e)
		{
			e.printStackTrace(System.out);
		}
		finally
		{
			//The update package is deleted after it is applied
			AdaResource.deleteFile("update.zip");
		}
		
		return res;
	}
	
	/**
	 * Encodes the node value into the transmission packet.
	 * 
	 * @param value Source value.
	 * @param buffer Transmission packet
	 * 
	 * @throws IOException 
	 */
	private static void encodeNode(Value value, PacketWriter buffer) throws IOException
	{
		switch (value.getKind())
		{
			case 1: //Boolean
				buffer.writeByte(1);
				buffer.writeBoolean(value.isTruthy());
				break;

			case 2: //Number
				buffer.writeByte(2);
				buffer.writeInt(value.getScalar());
				break;
				
			case 3: //String
				buffer.writeByte(3);
				buffer.writeString(value.getString());
				break;
				
			case 5: //Array
				buffer.writeByte(5);
				
				ObjectList array = value.getArray();
				buffer.writeShort(array.size());
				for (int i=0; i < array.size(); ++i)
				{
					//Encode the values of the array
					encodeNode((Value)array.get(i),buffer);
				}
				
				break;
				
			default:
				buffer.writeByte(0);
		}
	}
		
	/**
	 * Decodes a node value from the receiving packet.
	 * 
	 * @param value Destination value.
	 * @param buffer Incoming packet.
	 * 
	 * @throws IOException 
	 */
	private void decodeNode(Value value, PacketReader buffer) throws IOException
	{
		switch (buffer.readByte())
		{
			case 1: //Boolean
				value.setBoolean(buffer.readBoolean());
				break;
				
			case 2: //Number
				value.setNumber(buffer.readInt());
				break;
				
			case 3: //String
				value.setString(buffer.readString());
				break;
				
			case 5: //Array
				ObjectList array = value.getArray();
				short size = buffer.readShort();
				
				for (int i=0; i < size; ++i)
				{
					//Add or replace an existing element in the array
					Value elem = (Value)array.ensureAndGet(i);
					
					if (elem == null)
					{
						elem = new Value();
						array.set(i,elem);
					}
					
					//Decode the values of the array
					decodeNode(elem,buffer);
				}
				
				break;
				
			default:
				value.reset();
		}
	}
	
	/**
	 * Reads text file content.
	 * 
	 * 'return' Text string.
	 */
	private static String readTextContent()
	{
		String res;
		
		try
		{
			res = new String(downloader.getContent(),"GBK").trim();
		}
		catch	(Exception e)
		{
			e.printStackTrace(System.out);
			res = "";
		}
		
		return res;
	}

	/**
	 * Purges all the update files.
	 */
	private static void clearUpdateFiles()
	{
		//Clear all the update files
		try
		{
			String[] array = AdaResource.getFileList("update");
			
			int i = 0;
			while (i < array.length) 
			{
				System.out.println("update/"+array[i]);
				AdaResource.deleteFile("update/"+array[i]);
				
				++i;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace(System.out);
		}
	}


	/**
	 * Performs a scripted function.
	 * 
	 * @param name Function name.
	 * @param args Array of arguments.
	 * 
	 * 'return' Return value of the function or null if the function does not return a value. 
	 */
	@Override
	public final Value invoke(ScriptThread thread,String name,Value[] args)
	{
		Value res;
		
		//Functions are matched by the hash code of their name
		int hash = name.hashCode();
		
		if (hash == -1950061964)
		{
			//Sort the records of an array
			int index = args[1].getScalar();
			ObjectList list = args[0].getArray();
			
			sortRecords(list,0,list.size()-index,index);
			res = null;
		}
		else if (hash == -1193393981)
		{
			//Create a downloader for the given address
			if (downloader != null)
			{
				downloader.close();
			}
			downloader = new AdaDownloader(args[0].getString());
			res = null;
		}
		else if (hash == 2039140923)
		{
			//Download a range of the content
			if (downloader != null)
			{
				downloader.download(args[0].getScalar(),args[1].getScalar());
			}
			
			res = null;
		}
		else if (hash == 378410111)
		{
			//Get the size of the received data
			if (downloader != null)
			{
				result.setNumber(downloader.getReceiveSize());
			}
			else
			{
				result.setNumber(0);
			}
			
			res = result;
		}
		else if (hash == 765387710)
		{
			if (downloader != null)
			{
				//Cancel the current download
				downloader.close();
				downloader = null;
			}
			
			res = null;
		}
		else if (hash == -1454060139)
		{
			//Get the size of the content
			if (downloader != null)
			{
				result.setNumber(downloader.getContentSize());
			}
			else
			{
				result.setNumber(-1);
			}
			
			res = result;
		}
		else if (hash == 1891483885)
		{
			//Save the content of the download to a local file
			if (downloader != null)
			{
				AdaResource.setFileContent("update.zip",downloader.getContent(),true);
			}
			
			res = null;
		}
		else if (hash == -1142564935)
		{
			//Delete a file
			AdaResource.deleteFile(args[0].getString());
			res = null;
		}
		else if (hash == -1691162398)
		{
			//Set whether the update files are used
			AdaResource.useUpdate(args[0].isTruthy());
			res = null;
		}
		else if (hash == 1466945481)
		{
			//Unzip and copy the update files
			result.setBoolean(applyUpdate(args[0].isTruthy()));
			res = result;
		}
		else if (hash == 584364967)
		{
			clearUpdateFiles();
			res = null;
		}
		else if (hash == 1218259635)
		{
			((GameManager)gsManager).createScreenshot();
			res = null;
		}
		else if (hash == 1977273988)
		{
			((GameManager)gsManager).clearScreenshot();
			res = null;
		}
		else if (hash == 1539951093)
		{
			//Free space in megabytes
			result.setNumber((int)(AdaResource.getFreeSpace()/(1024*1024)));
			res = result;
		}
		else if (hash == -416712908)
		{
			result.setString(readTextContent());
			res = result;
		}
		else if (hash == -1406229742)
		{
			//Match the text against a regular expression
			result.setBoolean(Pattern.compile(args[1].getString()).matcher(args[0].getString()).matches());
			res = result;
		}
		else if (hash == 56092225)
		{
			result.setBoolean(fitsLength(args[0].getString(),args[1].getScalar()));
			res = result;
		}
		else if (hash == -933553187)
		{
			//Open the socket and create the packet buffers
			if (((GameManager)gsManager).socket != null)
			{
				((GameManager)gsManager).socket.shutdown();
			}
			((GameManager)gsManager).socket = new SocketConnection(args[0].getString(),args[1].getScalar(),args[2].getScalar(),args[3].getScalar());
			sendBuffer = new PacketWriter(2048);
			receiveBuffer = new PacketReader(4096);
			
			res = null;
		}
		else if (hash == 1450650532)
		{
			//Receive a packet
			((GameManager)gsManager).socket.receivePacket(receiveBuffer);
			
			if (receiveBuffer.getMessageId() > 0 && !decodeValue(args[0].deref(),receiveBuffer)) 
			{
				receiveBuffer.setMessageId(-1);
			}
			
			result.setNumber(receiveBuffer.getMessageId());

			res = result;
		}
		else if (hash == -1232834734)
		{			
			//Send a packet
			Value value = args[1].deref();
			
			result.setBoolean(encodeValue(value,sendBuffer));
			
			//A packet that failed to encode is not sent; if transmission failed overwrite result
			sendBuffer.setMessageId(args[0].getScalar());
			if (!result.isTruthy() || !((GameManager)gsManager).socket.sendPacket(sendBuffer))
			{
				result.setBoolean(false);
			}
			
			res = result;
		}
		else if (hash == 1704062009)
		{
			((GameManager)gsManager).socket.shutdown();
			res = null;
		}
		else if (hash == 1613773015)
		{
			String str = args[0].getString();
			
			//Create a byte array
			byte[] buffer = str.getBytes();
			
			Utils.xorBytes(buffer,new String(""+buffer.length).getBytes());
			buffer = Base64.encode(buffer,Base64.DEFAULT);
			
			result.setString(new String(buffer));
			res = result;
		}
		else if (hash == 620836351)
		{
			String str = args[0].getString();
		
			//Create a byte array
			byte[] buffer = Base64.decode(str.getBytes(),Base64.DEFAULT);
			
			Utils.xorBytes(buffer,new String(""+buffer.length).getBytes());
			result.setString(new String(buffer));
			
			res = result;
		}
		else if (hash == -894746414)
		{
			result.setNumber((int)Math.sqrt(args[0].getScalar()));
			res = result;
		}
		else if (hash == 1098602858 || hash == 1758020439)
		{
			//Show a soft input box
			((GameManager)gsManager).showInput = true;
			
			float scale = gsManager.getScale();
			
			//Set the position of the input box
			int offset = (int)(10*scale)-10;
			int x = gsManager.getOffsetX()+(int)(args[1].getScalar()*scale)-16-offset;
			int y = gsManager.getOffsetY()+(int)(args[2].getScalar()*scale)-22+offset;
			int width = (int)(args[3].getScalar()*scale);
			float size = args[4].getScalar()*scale;
			
			Color color = GsConfig.getSystemColor(args[5].getScalar()); //Get the ARGB color from the game script
			int c = ((int)(color.alpha*255)<<24)|((int)(color.red*255)<<16)|((int)(color.green*255)<<8)|0xff000000|(int)(color.blue*255);

			((GameManager)gsManager).application.openSoftInput(args[0].getString(),x,y,width,size,c);
			
			res = null;
		}
		else if (hash == 1834435929)
		{
			((GameManager)gsManager).application.hideSoftInput();
			res = null;
		}
		else if (hash == 849995957)
		{
			//Enter the next scene with the given script
			GsConfig.setString("sceneScript",args[0].getString());
			
			GsManager.updateFrameTick();
			RenderCommands.reset();
			gsManager.setKeyEnable(true);
			gsManager.setPenEnable(true);
			gsManager.enterStage("Scene_"+sceneIndex,true);
			++sceneIndex;
			
			res = null;
		}
		else if (hash == 553317626)
		{
			GsManager.updateFrameTick();
			RenderCommands.reset();
			gsManager.setKeyEnable(true);
			gsManager.setPenEnable(true);
			gsManager.exitStage(); //Return to the previous stage
			--sceneIndex;
			
			res = null;
		}
		else if (hash == -747103171)
		{
			KeyState.clearAllKeys();
			res = null;
		}
		else if (hash == -751710205)
		{
			PointerTracker.resetState();
			res = null;
		}
		else if (hash == -693133939)
		{
			//Start the named script on the current stage with this script's stack sizes
			int[] sizes = script.getSizes();
			
			GsManager.updateFrameTick();
			RenderCommands.reset();
			gsManager.setKeyEnable(true);
			gsManager.setPenEnable(true);
			gsManager.getCurrent().startScript(args[0].getString(),sizes[0],sizes[1],sizes[2]);
			
			res = null;
		}
		else
		{
			if (!((GameManager)gsManager).application.invokeFunction(name,args,result))
			{
				res = super.invoke(thread,name,args);
			}
			else
			{
				res = result;
			}
		}
		
		return res;
	}
	
	/**
	 * Draw a game object with a custom rendering command.
	 * 
	 * @param command Render command to be executed.
	 */
	@Override
	public final void drawCustom(AdaEGL11 egl,RenderCommand command)
	{
		//Commands are matched by the hash code of their name
		if (command.name.hashCode() == -275134006)
		{
			((GameManager)gsManager).drawScreenshot(egl);
		}
		else
		{
			super.drawCustom(egl,command);
		}
	}
}
