/*
 * Performs one blocking HTTP request when called and wraps the response headers and body in an
 * HttpResponsePackage. The body is read only for a 200 status and decoded with the given charset.
 * Other statuses and any exception leave the body null. Both outcomes log the URL with its
 * resolved IP, and connect or timeout failures also ask NetUtil to clear its DNS cache.
 */
package cn.brivalio.middleware.util;

import android.util.Log;

import com.dorrevik.smartng.common.util.HttpResponsePackage;
import com.dorrevik.smartng.common.util.NetUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;

public class HttpCallable implements Callable<HttpResponsePackage> {

	private String urlStr;

	private String postData;

	private String charSet;

	public HttpCallable(String url, String postData, String charSet) {
		super();
		this.urlStr = url;
		this.postData = postData;
		this.charSet = charSet;
	}

	@Override
	public HttpResponsePackage call() {
		URL url = null;
		HttpURLConnection httpConn = null;
		BufferedReader br = null;
		String res = null;

		try {
			url = new URL(urlStr);
			httpConn = (HttpURLConnection) url.openConnection();

			// POST when there is data to send, otherwise GET
			byte[] data = null;
			// A null postData gives a GET. Any non-null value, even an empty one, gives a POST
			// whose Content-Length is the encoded byte count; for example, "a=1" in UTF-8 gives 3.
			if (postData != null) {
				data = postData.getBytes(charSet);
				httpConn.setRequestMethod("POST");
				httpConn.setRequestProperty("Content-Length",
					String.valueOf(data.length));
			} else {
				httpConn.setRequestMethod("GET");
			}
			httpConn.setRequestProperty("ContentType",
				"application/x-www-form-urlencoded");
			httpConn.setRequestProperty("Connection", "Keep-Alive");
			httpConn.setDoInput(true);
			// These settings must be made before connect(). Output is enabled only when there is a
			// body to write.
			httpConn.setDoOutput(data != null);
			// Exceeding either 10-second limit throws SocketTimeoutException, which the catch
			// below turns into a DNS cache clear.
			httpConn.setConnectTimeout(10000);
			httpConn.setReadTimeout(10000);
			httpConn.connect();

			if (data != null) {
				OutputStream os = httpConn.getOutputStream();
				os.write(data);
				os.flush();
				os.close();
			}

			int responseCode = httpConn.getResponseCode();
			if (HttpURLConnection.HTTP_OK == responseCode) {
				// Chunks of up to 1024 bytes are collected until read returns -1 and decoded only
				// once at the end, so a multibyte character split across chunks still decodes
				// correctly.
				byte[] response = new byte[1024];
				InputStream is = httpConn.getInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int n = 0;
				while ((n = is.read(response)) != -1) {
					baos.write(response, 0, n);
				}
				res = baos.toString(charSet);
				is.close();
				baos.close();
			}else {
				Log.v(urlStr," RESPONSE CODE:"+responseCode);
			}
			printUrlInfo(url);
		} catch (Exception e) {
			// url is still null if the URL constructor threw; printUrlInfo skips logging in that
			// case.
			printUrlInfo(url);
			// clear the DNS cache on connect or timeout failures
			if (e instanceof ConnectException
				|| e instanceof SocketTimeoutException) {
				NetUtil.clearDNSCache();
			}
		} finally {
			if (br != null)
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}

		return new HttpResponsePackage(httpConn == null ? null : httpConn.getHeaderFields(), res);
	}

	/**
	 * Does a blocking DNS lookup of the host; if it fails, the logged IP is null.
	 */
	private void printUrlInfo(URL url) {
		if (url != null) {
			String ip = null;
			try {
				InetAddress address = InetAddress.getByName(url.getHost());
				ip = address.getHostAddress();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			// 输出URL以及指向的IP
			Log.v("url:",urlStr + ";IP" + ip);
		}
	}

}
