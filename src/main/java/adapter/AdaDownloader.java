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

	/**
	 * HttpURLConnection reports an unknown length as -1, which equals this value.
	 */
	public static final int State_Error 	= -1;
	public static final int State_Doing 	= -2;
	public static final int State_Unknow	= -3;

	private int type;
	private int start;
	private int length;
	private volatile int cSize;
	private volatile int rSize;
	private volatile byte[] content;

	private Proxy proxy;
	private Downloader downloader;
	
	private boolean running;

	private Thread thread;

	private class Downloader {
		
		private String httpURL;
		
		private int cSize;
		private int rSize;
		
		private HttpURLConnection hConnection;
		private InputStream hInputSteam;

		public Downloader(String httpURL) {
			hConnection = null;
			hInputSteam = null;
			this.httpURL = httpURL;
		}

		public void cancel() {
			if (hConnection != null) hConnection.disconnect();
			if (hInputSteam != null) {
				try { hInputSteam.close(); } 
				catch (Exception e) { }
				hInputSteam = null;
			}
		}

		/**
		 * Reads exactly cSize bytes as set by getContentSize. An early end of stream or any error
		 * disconnects and returns null.
		 */
		public byte[] download(int start, int length) {
			byte[] content = null;
			try {
				int read = 0;
				hInputSteam = hConnection.getInputStream();
				rSize = 0;
				content = new byte[cSize];
				while (rSize < cSize) {
					read = hInputSteam.read(content, rSize, cSize - rSize);
					if (read < 0) throw new EOFException();
					else rSize += read;
				}
			} catch (Exception e) {
				if (hConnection != null)
					hConnection.disconnect();
				content = null;
			} finally {
				if (hInputSteam != null) {
					try { hInputSteam.close(); }
					catch (Exception e) { }
					hInputSteam = null;
				}
			}
			return content;
		}

		public int getContentSize() {
			try {
				if (proxy != null) hConnection = (HttpURLConnection) (new URL(httpURL).openConnection(proxy));
				else {
					hConnection = (HttpURLConnection) (new URL(httpURL).openConnection());
				}
				hConnection.setConnectTimeout(10000); // 10s
				hConnection.setReadTimeout(10000);    // 10s
				cSize = hConnection.getContentLength();
				return cSize;
			} catch (Exception e) {
				if (hConnection != null)
					hConnection.disconnect();
				return State_Error;
			}
		}

		public int getReceiveSize() {
			return rSize;
		}
	}

	/**
	 * The worker starts at once and waits for a request.
	 */
	public AdaDownloader(String url) {
		cSize = State_Unknow;
		rSize = State_Unknow;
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
			if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				// On a mobile network, the system default proxy is used if one is set.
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
		// Type 3 makes run cancel and return. interrupt wakes it from wait.
		type = 3;
		running = false;
		try {
			thread.interrupt();
			thread.join();
		} catch (Exception e) { }
	}

	public void download(int start, int length) {
		// Ignored while a download is in progress.
		if (rSize == State_Doing) return;
		type = 2;
		content = null;
		rSize = State_Doing;
		this.length = length;
		synchronized(this) { notify(); }
	}

	public byte[] getContent() { return content; }

	public int getContentSize() {
		// Only the first call starts the request. Later calls return State_Doing until the worker
		// stores the size.
		if (cSize == State_Unknow) {
			type = 1;
			cSize = State_Doing;
			synchronized(this) { notify(); }
		}
		return cSize;
	}

	public int getReceiveSize() {
		// Replaces State_Doing with the worker's byte count, which after a finished download is
		// the full size.
		rSize = downloader.getReceiveSize();
		return rSize;
	}

	public void run() {
		while (running) {
			int type;
			synchronized(this) {
				while (this.type == 0) {
					try { wait(); }
					catch (Exception e) { }
				}
				type = this.type;
				this.type = 0;
			}
			switch(type) {
			case 1:
				cSize = downloader.getContentSize();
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
