/*
 * Single entry point that starts a channel's SDK and forwards later actions to
 * BrivaLioMiddleWareActivity. Both init overloads pass the XML to ClientUtil, read "promptChannel"
 * back, and choose a platform: 8 starts NightOnePlatform, 168 starts UCGamePlatform, and any other
 * value starts nothing. executeAction writes the ticket from ClientUtil into the action XML and
 * hands that XML to ClientUtil. It then maps the "action" value to a request code and launches the
 * middleware activity for a result.
 */
package cn.brivalio.middleware.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.brivalio.middleware.Constants;
import cn.brivalio.middleware.RequestCode;
import cn.brivalio.middleware.activity.BrivaLioMiddleWareActivity;
import cn.brivalio.middleware.platform.nightone.NightOnePlatform;
import cn.brivalio.middleware.platform.uc.UCGamePlatform;
import cn.brivalio.middleware.util.AppInfoUtil;
import cn.brivalio.middleware.util.ClientUtil;

public class YunPlatform {

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static YunPlatform instants = null;
	/**
	 * Keeps the last mapped code. An action that matches none of the four branches reuses the
	 * previous call's code, or 0 on first use.
	 */
	private int requestCode;
	
	private YunPlatform() {}
	
	public static YunPlatform getInstance(){
		if(instants == null){
			instants = new YunPlatform();
		}
		return instants;
	}
	
	/**
	 * 云柚SDK初始化函数（不带回调）
	 * @param xml（云柚SDK的初始化参数）
	 * @param ctx（安卓上下文环境）
	 * @param intent（传递给云柚SDK的intent）
	 */
	public void init(String xml, Context ctx, Intent intent) {

		ClientUtil.setCongifXML(xml);
		String promptChannel = ClientUtil.getElementValue("promptChannel");

        // Integer.valueOf throws NumberFormatException when promptChannel is missing or not
        // numeric.
        int channelId = Integer.valueOf(promptChannel);
        switch (channelId) {
        case 8:
        	NightOnePlatform.getInstance(ctx, intent).init();
            break;
        case 168:
        	UCGamePlatform.getInstance(ctx, intent, 0).init();
            break;
        default:
            break;
        }
	}
	
	/**
	 * 云柚SDK初始化函数（带回调）
	 * @param xml（云柚SDK的初始化参数）
	 * @param ctx（安卓上下文环境）
	 * @param intent（传递给云柚SDK的intent）
	 * @param callbackListener（回调函数，参数resultListener可以空）
	 */
	public void init(String xml, Context ctx, Intent intent, YunPlatformCallbackListener.ResultListener callbackListener) {

		ClientUtil.setCongifXML(xml);
		String promptChannel = ClientUtil.getElementValue("promptChannel");
		
        int channelId = Integer.valueOf(promptChannel);
        switch (channelId) {
        case 8:
        	// NightOnePlatform receives the listener itself, so it decides when to report. The UC
        	// branch reports 1 right after init returns.
        	NightOnePlatform.getInstance(ctx, intent, callbackListener).init();
            break;
        case 168:
        	UCGamePlatform.getInstance(ctx, intent, 0).init();
        	if(callbackListener != null) {
        		callbackListener.callback(1);
        	}
            break;
        // Channels without a platform still report 1, so a caller waiting on the listener goes on.
        default:
        	if(callbackListener != null) {
        		callbackListener.callback(1);
        	}
            break;
        }
	}
	
	/**
	 * 云柚SDK调用函数
	 * @param xml（云柚SDK的接口调用参数）
	 * @param ctx（安卓上下文环境）
	 * @param intent（传递给云柚SDK的intent）
	 */
	public void executeAction(String xml, Context ctx, Intent intent) {
		
		String ticket = ClientUtil.getTicket();
		// The ticket is written into the caller's XML before that XML is handed to ClientUtil, so
		// the activity can read it along with the other values.
		String tmpxml = AppInfoUtil.setXmlValue(xml, "ticket", ticket);
		
		ClientUtil.setCongifXML(tmpxml);
		
		String action = ClientUtil.getElementValue("action");
		
		if(Constants.ACTION_INIT_SDK.equals(action)) {
			requestCode = RequestCode.REQUEST_CODE_INIT;
		} else if(Constants.ACTION_LOGIN_VIEW.equals(action)) {
			requestCode = RequestCode.REQUEST_CODE_LOGIN;
		} else if(Constants.ACTION_PAY_VIEW.equals(action)) {
			requestCode = RequestCode.REQUEST_CODE_PAY;
		} else if(Constants.ACTION_USER_CENTER_VIEW.equals(action)) {
			requestCode = RequestCode.REQUEST_CODE_CENTER;
		}
		
		Log.v("Tag", "brivalio platform execute api");
		
		// The activity starts only when the intent carries extras. ctx is cast to Activity, so a
		// non-Activity context throws ClassCastException.
		if (intent.getExtras() != null) {
			Log.v("Tag", "startActivityForResult go to BrivaLioMiddleWareActivity");
			
			intent.setClass(ctx, BrivaLioMiddleWareActivity.class);
			((Activity) ctx).startActivityForResult(intent, requestCode);
		}
	}
}
