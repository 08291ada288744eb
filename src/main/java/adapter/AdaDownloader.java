/*
 * Fetches one HTTP resource on a background thread that callers poll. getContentSize first asks
 * the worker for the length and returns State_Doing until it is stored; download then asks for the
 * body, read from the connection the length request opened, and getContent returns it once read
 * while getReceiveSize reports progress. close posts type 3, whose default branch cancels and ends
 * the thread. A mobile network's default proxy is detected once at construction.
 */
package adapter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.EOFException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * A worker thread runs one request at a time, chosen by type (0 while none is set) and woken with notify. States are
 * negative so they cannot clash with sizes.
 */
public final class AdaDownloader implements Runnable {

	public static final int State_Error 	= -1;
	public static final int State_Doing 	= -2;
	public static final int State_Unknown	= -3;

	private int type;
	private int start;
	private int length;
	private volatile int contentSize;
	private volatile int receivedSize;
	private volatile byte[] content;

	private Proxy proxy;
	private Downloader downloader;
	
	private boolean running;

	private Thread thread;

	private class Downloader {
		
		private String httpURL;
		
		private int contentSize;
		private int receivedSize;
		
		private HttpURLConnection connection;
		private InputStream inputStream;

		public Downloader(String httpURL) {
			connection = null;
			inputStream = null;
			this.httpURL = httpURL;
		}

		public void cancel() {
			if (connection != null) connection.disconnect();
			if (inputStream != null) {
				try { inputStream.close(); } 
				catch (Exception e) { }
				inputStream = null;
			}
		}

		/**
		 * Reads exactly contentSize bytes as set by getContentSize. An early end of stream or any error
		 * disconnects and returns null.
		 */
		public byte[] download(int start, int length) {
			byte[] content = null;
			try {
				int read = 0;
				inputStream = connection.getInputStream();
				receivedSize = 0;
				// A length of -1, which getContentLength gives when the server sends none, makes
				// this allocation throw; before getContentSize has run, connection is null; both
				// cases end in the catch and return null.
				content = new byte[contentSize];
				while (receivedSize < contentSize) {
					read = inputStream.read(content, receivedSize, contentSize - receivedSize);
					if (read < 0) throw new EOFException();
					else receivedSize += read;
				}
			} catch (Exception e) {
				if (connection != null)
					connection.disconnect();
				content = null;
			} finally {
				if (inputStream != null) {
					try { inputStream.close(); }
					catch (Exception e) { }
					inputStream = null;
				}
			}
			return content;
		}

		public int getContentSize() {
			try {
				// Opening the connection sends nothing; getContentLength connects and reports -1
				// for an unknown length.
				if (proxy != null) connection = (HttpURLConnection) (new URL(httpURL).openConnection(proxy));
				else {
					connection = (HttpURLConnection) (new URL(httpURL).openConnection());
				}
				connection.setConnectTimeout(10000); // 10s
				connection.setReadTimeout(10000);    // 10s
				contentSize = connection.getContentLength();
				return contentSize;
			} catch (Exception e) {
				if (connection != null)
					connection.disconnect();
				return State_Error;
			}
		}

		public int getReceiveSize() {
			return receivedSize;
		}
	}

	public AdaDownloader(String url) {
		contentSize = State_Unknown;
		receivedSize = State_Unknown;
		running = true;
		downloader = new Downloader(url);
		detectProxy();
		thread = new Thread(this);
		thread.start();
	}

	private void detectProxy() {
		ConnectivityManager connectionManager;
		NetworkInfo networkInfo;
		String proxyHost;
		int proxyPort;

		connectionManager = (ConnectivityManager) AdaResource.context.getSystemService(Context.CONNECTIVITY_SERVICE);

		networkInfo = connectionManager.getActiveNetworkInfo();

		if (networkInfo != null && networkInfo.isAvailable()) {
			// Only mobile connections use a proxy, taken from the system default; with no default
			// host, proxy stays null and connections go direct.
			if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				proxyHost = android.net.Proxy.getDefaultHost();
				proxyPort = android.net.Proxy.getDefaultPort();
				if (proxyHost != null) {
					InetSocketAddress sa = new InetSocketAddress(proxyHost, proxyPort);
					proxy = new Proxy(Proxy.Type.HTTP, sa);
				}
			}
		}
	}

	public void close() {
		// Type 3 falls to the default branch in run; interrupt breaks the worker out of wait, and
		// join waits for it to return.
		type = 3;
		running = false;
		try {
			thread.interrupt();
			thread.join();
		} catch (Exception e) { }
	}

	public void download(int start, int length) {
		// Refuses a second download while one is pending.
		if (receivedSize == State_Doing) return;
		type = 2;
		content = null;
		receivedSize = State_Doing;
		this.length = length;
		synchronized(this) { notify(); }
	}

	public byte[] getContent() { return content; }

	public int getContentSize() {
		// Only the first call starts a request; later calls return State_Doing or the stored
		// result, including State_Error.
		if (contentSize == State_Unknown) {
			type = 1;
			contentSize = State_Doing;
			synchronized(this) { notify(); }
		}
		return contentSize;
	}

	public int getReceiveSize() {
		// Reads the worker's count of bytes stored so far for the current download.
		receivedSize = downloader.getReceiveSize();
		return receivedSize;
	}

	public void run() {
		while (running) {
			int type;
			synchronized(this) {
				while (this.type == 0) {
					try { wait(); }
					catch (Exception e) { }
				}
				// The type is copied and cleared under the lock, so a request posted while this
				// one runs is picked up on the next pass.
				type = this.type;
				this.type = 0;
			}
			switch(type) {
			case 1:
				contentSize = downloader.getContentSize();
				break;
			case 2:
				content = downloader.download(start, length);
				break;
			default:
				downloader.cancel();
				return;
			}
		}
	}
}
