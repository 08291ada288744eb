package game;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * This class is for creating streams from data buffer objects.
 */
public final class BufferInputStream extends InputStream 
{
	private ByteBuffer buffer; //Byte buffer
	
	private int readPosition,readLimit;
	
	/**
	 * Constructor
	 * 
	 * @param data Byte buffer for storage.
	 */
	public BufferInputStream(ByteBuffer data) 
	{
		super();
		
		buffer = data;
		readPosition = data.position();
		
		//Keep the limit index of the byte buffer
		readLimit = data.limit();
	}
	
	/**
	 * Reads the next byte in the buffer.
	 * 
	 * 'return' Next byte in the buffer or -1 if finished.
	 */
	@Override
	public final int read() throws IOException 
	{
		int res;
		
		if (readPosition >= readLimit)
		{
			res = -1;
		}
		else
		{
			++readPosition;
			res = buffer.get()&0xff; //Get the next byte
		}
		
		return res;
	}

	/**
	 * Reads the next data from the buffer.
	 * 
	 * @param data Array to store the data.
	 * @param offset Offset into the data array.
	 * @param length Number of bytes to be read.
	 * 
	 * 'return' Actual number of bytes read or -1 if no more data. 
	 */
	@Override
	public final int read(byte[] data, int offset, int length) throws IOException
	{
		int res;
		
		if (readPosition >= readLimit)
		{
			res = -1; //No more data to buffer
		}
		else
		{	
			//Get the number of bytes to read
			res = Math.min(readLimit-readPosition,length);

			buffer.get(data,offset,res); //Get data from buffer
			readPosition += res;
		}
		
		return res;
	}	
	
	/**
	 * Change the position back to the beginning.
	 */
	@Override
	public final synchronized void reset()
	{
		//Move back to the start of the buffer
		((Buffer)buffer).position(0);
		
		//Change read position as well
		readPosition = 0;
		
		//Restore the buffer's limit back to the end of the buffer
		((Buffer)buffer).limit(buffer.capacity());
	}
}
