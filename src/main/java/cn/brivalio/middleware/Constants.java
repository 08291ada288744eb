/*
 * Holds the values shared across the middleware: SDK file names, the action strings that
 * MainActivity puts into AppInfo to choose a request, per-channel IDs and keys, and two mutable
 * statics. isDebug and sScreenOrient are the only fields that can change at run time. reset() puts
 * both back to their declared starting values, so code that changes them can restore the defaults.
 */
package cn.brivalio.middleware;

public class Constants {

	public static final String SDK_VERSION = "1.0.5";
	public static final String BRIVALIO_SDKNAME = "brivalio_sdk.apk"; // SDK名称
	public static final String BRIVALIO_LIBRARYNAME = "brivalio_library.jar"; // JAR包名
	public static final String ACTION_INIT_SDK = "action_init_sdk"; // 初始化SDK
	public static final String ACTION_LOGIN_VIEW = "action_login_view";
	public static final String ACTION_USER_CENTER_VIEW = "action_user_center_view";
	public static final String ACTION_PAY_VIEW = "action_pay_view";
	public static final String ACTION_COMMUNITY_VIEW = "action_community_view";
	public static final String ACTION_BBS_VIEW = "action_bbs_view";
	public static final String ACTION_LOGOUT_VIEW = "action_logout_view";

	// 91
	public static final Long CP_ID_VALUE = 200l;
	/**
	 * MainActivity.onCreate passes CP_ID_VALUE, this value, PROMPT_CHANNEL and SECRETKEY to
	 * AppInfo, and every click listener then replaces that channel with its own number.
	 */
	public static final Integer GAME_SEQNUM = 1;
	public static final Integer PROMPT_CHANNEL = 1;
	public static final int appID_91Bean = 0;
	public static final String appKEY_91Bean = "YOUR_APP_KEY";
	public static final String SECRETKEY = "c2JirjT5O6L7ATAq";
	
	//VIRCURRENCY
	public static final int APPID_VIRCURRENCY = 0;
	public static final String APPKEY_VIRCURRENCY_inner = "YOUR_APP_KEY";
	public static final String APPKEY_VIRCURRENCY_extend = "YOUR_APP_KEY";
	
	//APPCHINA
	public static final String APP_CHINA_CHARGEPOINT = "270001";
	public static final String APP_CHINA_PRODUCTID = "10024600000001100246";

	// 通用
	public static boolean isDebug = true;
	
	public static int sScreenOrient = -1;
	public static void reset() {
		isDebug = true;
		sScreenOrient = -1;
	}
}
