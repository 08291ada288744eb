package cn.brivalio.middleware.platform;

/**
 * Holds one static result listener. resultCallback delivers a code once and then clears it, so
 * later calls do nothing until a new listener is set.
 */
public class YunPlatformCallbackListener {
	
	public static ResultListener resultListener;

	public static void setResultListener(ResultListener resultListener) {
		YunPlatformCallbackListener.resultListener = resultListener;
	}
	
	public static void resultCallback(int code) {
		if(resultListener != null) {
			resultListener.callback(code);
			resultListener = null;
		}
	}

	public interface ResultListener {
		
		public void callback(int code);
	}
}
