/*
 * Sends HTTP requests by handing an HttpCallable to one shared single-thread executor and blocking
 * on its Future. Requests from all callers therefore run one at a time, and each calling thread
 * waits for its own. Both request methods return the response text, or null when anything throws.
 */
package cn.brivalio.middleware.util;

import com.dorrevik.smartng.common.util.HttpResponsePackage;
import com.dorrevik.smartng.common.util.NetUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class HTTPUtil {
    /**
     * Public and static, so every request in the process shares this single worker thread.
     */
    public static ExecutorService executor = Executors.newSingleThreadExecutor();

    public static String httpPost(String urlStr, String params, String charSet) {
        HttpURLConnection httpConn = null;
        try {
            // params are passed to the callable as given, not appended to the URL as httpGet does.
            Future<HttpResponsePackage>  future=executor.submit(new HttpCallable(urlStr,params,charSet));
            HttpResponsePackage httpPack=future.get();
            return httpPack.getReturnData();
        } catch (Exception ex) {
            if ((ex instanceof ConnectException) || (ex instanceof SocketTimeoutException)) {//网络问题时清空DNS本地解析缓存
                NetUtil.clearDNSCache();
            }
        } finally {
            if (httpConn != null)
                httpConn.disconnect();
            httpConn = null;
        }
        return null;
    }

    public static String httpGet(String urlStr, String params, String charSet) {
        HttpURLConnection httpConn = null;
        try {
            // Parameters go into the query string, joined with "?" when the URL has none yet and
            // with "&" otherwise; null or empty params leave the URL unchanged.
            if (params != null && params.length() > 0) {
                if (urlStr.indexOf("?") == -1) {
                    urlStr += ("?" + params);
                } else {
                    urlStr += ("&" + params);
                }
            }
            // The callable gets null params here because they are already in the URL.
            Future<HttpResponsePackage>  future=executor.submit(new HttpCallable(urlStr,null,charSet));
            HttpResponsePackage httpPack=future.get();
            return httpPack.getReturnData();
        } catch (Exception ex) {
            ex.printStackTrace();
            if ((ex instanceof ConnectException) || (ex instanceof SocketTimeoutException)) {//网络问题时清空DNS本地解析缓存
                NetUtil.clearDNSCache();
            }
        } finally {
            if (httpConn != null) {
                httpConn.disconnect();
            }
            httpConn = null;
        }
        return null;
    }

    /**
     * Reads the body only for HTTP 200, copying the stream through a 1024-byte buffer and decoding
     * it with charSet; any other status yields null.
     */
    private static String getResponseResult(HttpURLConnection httpConn, String urlStr, String charSet) throws IOException {
        String res = null;
        int responseCode = httpConn.getResponseCode();
        if (HttpURLConnection.HTTP_OK == responseCode) {
            byte[] buffer = new byte[1024];
            InputStream is = httpConn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            for (int len; (len = is.read(buffer)) != -1; ) {
                bos.write(buffer, 0, len);
            }
            res = bos.toString(charSet);
            is.close();
            bos.close();
        }
        return res;
    }


}
