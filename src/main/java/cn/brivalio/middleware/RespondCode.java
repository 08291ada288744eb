package cn.brivalio.middleware;

/**
 * Result codes compared as plain ints. Declaration order is not value order: CANCEL is 1000, below
 * INIT_SDK_ERROR.
 */
public class RespondCode {

	/** 错误 */
	public static final int ERROR = 0;
	/** 成功 */
	public static final int SUCCESS = 1;
	/** 初始化错误 */
	public static final int INIT_SDK_ERROR = 1001;
	/** 取消 */
	public static final int CANCEL = 1000;
	/** 错误异常 */
	public static final int ERROR_EXCEPTION = 1002;
	/** 需要重新登录 */
	public static final int NEED_LOGIN = 1003;
	/** 退出游戏 */
	public static final int EXIT = 1004;
	/** 客户端检测更新 */
	public static final int UPDATE = 1005;
	/** 客户端强制更新 */
	public static final int FORCE_UPDATE = 1006;
}
