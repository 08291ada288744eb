/*
 * MainActivity.onActivityResult switches on these values; REQUEST_CODE_INIT has no case there, so
 * it reaches default.
 */
package cn.brivalio.middleware;

public class RequestCode {
	public static final int REQUEST_CODE_LOGIN = 1010;
	public static final int REQUEST_CODE_PAY = 1011;
	public static final int REQUEST_CODE_CENTER = 1012;
	public static final int REQUEST_CODE_INIT = 1013;
}
