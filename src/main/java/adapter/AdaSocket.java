/*
 * Offers either a long-lived TCP connection exposing data streams, or a one-shot connect
 * exchanging one length-prefixed request and reply. connect records failures in a static errorCode
 * shared by all callers.
 */
package adapter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class AdaSocket {
 
	public static final int Error_Security = 1, Error_IO = 2;
	private static int errorCode;
	private Socket socket;
	private DataOutputStream dos;
	private DataInputStream dis;
	
	public AdaSocket(String host, int port) throws SecurityException, IOException {
		socket = new Socket(InetAddress.getByName(host), port);
		// Disabling Nagle's algorithm sends small writes without waiting to coalesce them.
		socket.setTcpNoDelay(true);
		dos = new DataOutputStream(socket.getOutputStream());
		dis = new DataInputStream(socket.getInputStream());
	}
	
	public static byte[] connect(String host, int port, int timeout, byte[] data) {
		Socket socket;
		try {
			socket = new Socket(InetAddress.getByName(host), port);
			socket.setTcpNoDelay(true);
			socket.setSoTimeout(timeout);
		} catch(SecurityException e) {
			errorCode = Error_Security;
			return null;
		} catch(IOException e) {
			errorCode = Error_IO;
			return null;
		}
		try {
			DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
			// Frame is a 4-byte big-endian length then the bytes; a 3-byte payload sends 7 bytes,
			// and the reply is read the same way.
			dos.writeInt(data.length);
			dos.write(data, 0, data.length);
			dos.flush();
			DataInputStream dis = new DataInputStream(socket.getInputStream());
			int length = dis.readInt();
			data = new byte[length];
			dis.readFully(data);
			socket.close();
			return data;
		} catch(Exception e) {
			errorCode = Error_IO;
			data = null;
			try {
				socket.close();
			} catch (IOException e1) {
				data = null;
				errorCode = Error_IO;
			}
		}
		return data;
	}

	public static int getErrorCode() {
		return errorCode;
	}

	public void close() {
		try {
			socket.close();
			dos = null;
			dis = null;
			socket = null;
		} catch(Exception e) {
		}
	}

	public DataInputStream getInputStream() {
		return dis;
	}

	public DataOutputStream getOutputStream() {
		return dos;
	}
}
