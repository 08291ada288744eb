/*
 * Hosts the game engine and links its scripts to the YunPlatform SDK and the Notify reminder
 * service. initModule reads the channel and then initializes the platform with an appInfo XML.
 * invokeFunction answers script calls by opening login, payment or other platform screens, or by
 * scheduling reminders. The results of those screens come back through onActivityResult, which
 * sets resultState. The script reads that value later through another invokeFunction branch, so a
 * login or pay call is followed by polling. Lifecycle methods turn reminder display on in the
 * background and off in the foreground, and slow the frame rate while paused.
 */
package com.zenravio.shenjiang;

import adapter.AdaApplication;
import adapter.AdaContext;
import adapter.AdaManager;

import android.content.Intent;
import android.os.Bundle;

import cn.brivalio.middleware.Constants;
import cn.brivalio.middleware.RequestCode;
import cn.brivalio.middleware.RespondCode;
import cn.brivalio.middleware.platform.YunPlatform;
import cn.brivalio.middleware.platform.YunPlatformCallbackListener;
import cn.brivalio.middleware.util.ClientUtil;

import engine.GsConfig;
import engine.value.Value;

import game.GameManager;

import util.ObjectList;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Application extends AdaApplication {
	/**
	 * Every invokeFunction branch uses this. It is set only in initModule, so script calls must
	 * come after initModule.
	 */
	private static YunPlatform platform;
	/**
	 * Outcome of the last login or pay screen, held as one of the State_ values. It is set to
	 * State_Process when a screen opens and replaced in onActivityResult.
	 */
	private int resultState;
	/**
	 * Game server number given to the login call. It is sent with each pay request and used to log
	 * in to the game server after a platform login succeeds.
	 */
	private static int serverSeq;
	/**
	 * Frame rate saved in onPause. It is zero until the first pause, and onResume restores it only
	 * when it is above zero.
	 */
	private int savedFps;
	private static String userId;
	private static String ticket;

	public static final String CPID = "1001";
	public static final String GameSeq = "1";
	public static final String secretKey = "c2JirjT5O6L7ATAq";
	// 游戏结果状态值- 处理中
	public static final int State_Process = 0;
	// 游戏结果状态值- 成功
	public static final int State_Success = 1;
	// 游戏结果状态值- 失败
	public static final int State_Fail = 2;
	// 游戏结果状态值- 取消
	public static final int State_Cancel = 3;

	public static String promptChannel = null;

	/**
	 * Sends "enable" to Notify so queued reminders may be shown, or stops the service when the
	 * enableNotify setting is off.
	 */
	private void startNotify() {
		if (GsConfig.getBoolean("enableNotify")) {
			Intent i = new Intent(this, Notify.class);
			i.setAction("enable");
			startService(i);
		} else {
			stopNotify();
		}
	}

	private void stopNotify() {
		stopService(new Intent(this, Notify.class));
	}

	@Override
	public AdaManager getAdaManager(AdaContext ctx) {
		return new GameManager(this, ctx);
	}

	@Override
	public void initModule() {
		GsConfig.setBoolean("enableNotify", true);
		GsConfig.setBoolean("SendNotify", true);
		GsConfig.setBoolean("Download", true);
		GsConfig.setNumber("Agent", 5);

		// Channel is the text after the first '=' on the first line of raw resource "brivalio",
		// e.g. "channel=123" gives "123". Any failure sets Channel to "0" and leaves promptChannel
		// unchanged.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(
					getResources()
							.openRawResource(
									getResources()
											.getIdentifier("brivalio", "raw",
													getPackageName()))))) {
			String channelInfo = br.readLine();
			promptChannel = channelInfo.substring(channelInfo.indexOf("=") + 1);
			GsConfig.setString("Channel", promptChannel);
		} catch (Exception e) {
			GsConfig.setString("Channel", "0");
		}

		// 初始化参数(渠道信息)
		String channelStr = "<promptChannel>" + promptChannel
				+ "</promptChannel>";
		// 启动初始化界面
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);

		final Application app=this;
		platform = YunPlatform.getInstance();
		// If reading the channel failed, promptChannel is still null, and string concatenation
		// writes the text null into the promptChannel element.
		String actionXml = "<appInfo>" + "<cpId>" + CPID + "</cpId>"
				+ "<gameSeq>" + GameSeq + "</gameSeq>" + channelStr
				+ "<secretKey>" + secretKey + "</secretKey>" + "</appInfo>";
		// The callback receives the init result. FORCE_UPDATE closes the application, and any
		// other code is only logged.
		platform.init(actionXml, this, intent,new YunPlatformCallbackListener.ResultListener() {
						
			@Override
			public void callback(int result) {
				System.out.println("init="+result);
				if(result==RespondCode.FORCE_UPDATE){
					app.finish();
				}						
			}
		});
	}

	@Override
	public boolean invokeFunction(String name, Object vars, Object ret) {
		Value[] v = (Value[]) vars;
		Value r = (Value) ret;

		// 按脚本函数名的hashCode分发
		switch (name.hashCode()) {
		// Script functions are told apart by the hash of their name, so each case value must equal
		// name.hashCode() of one function, and two names with the same hash would land in the same
		// branch. This branch passes the action string from the first argument to the platform
		// inside the usual appInfo XML.
		case 1012075623:
			String action = v[0].getString();
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.putExtras(bundle);

			String actionXml = "<action>" + action + "</action>";
			String channelStr = "<promptChannel>" + promptChannel
					+ "</promptChannel>";

			String xml = "<appInfo>" + actionXml + "<cpId>" + CPID + "</cpId>"
					+ "<gameSeq>" + GameSeq + "</gameSeq>" + channelStr
					+ "<secretKey>" + secretKey + "</secretKey>" + "</appInfo>";
			platform.executeAction(xml, this, intent);
			return true;
		// Opens the pay screen with the amount from the first argument and extra info from the
		// second. resultState resets to State_Process until onActivityResult reports the outcome,
		// and serverSeq is the value stored by the last login call.
		case 1833803869:
			int amount = v[0].getScalar();
			String extInfo = v[1].getString();
			resultState = State_Process;
			intent = new Intent();
			bundle = new Bundle();
			intent.putExtras(bundle);

			String serverSeqInfo = "<serverSeq>" + serverSeq + "</serverSeq>";
			extInfo = "<extinfo>" + extInfo + "</extinfo>";
			String amountInfo = "<amount>" + amount + "</amount>";
			channelStr = "<promptChannel>" + promptChannel + "</promptChannel>";
			// The description text stays the same whatever the amount.
			String description = "<description>" + "10游戏元宝" + "</description>";
			xml = "<appInfo>"
					+ "<action>"+Constants.ACTION_PAY_VIEW+"</action>"
					+ serverSeqInfo + extInfo + "<cpId>" + CPID
					+ "</cpId>" + "<gameSeq>" + GameSeq + "</gameSeq>"+description+amountInfo + channelStr
					+ "<secretKey>" + secretKey + "</secretKey>" + "</appInfo>";
			platform.executeAction(xml, this, intent);
			return true;
		// Schedules a reminder in Notify. The first argument becomes the task id, the second is a
		// delay in seconds turned into milliseconds (30 becomes 30000), and the third is the text.
		// A delay of zero or less cancels the pending reminder with that id instead. The class
		// name tells Notify which activity to open when the notification is tapped.
		case 2007703653:
			int type = v[0].getScalar();
			int delay = v[1].getScalar();
			String text = v[2].getString();

			if (GsConfig.getBoolean("enableNotify")) {
				intent = new Intent(this, Notify.class);
				intent.setAction("notify");
				intent.putExtra("clazz", getPackageName() + ".Application");
				intent.putExtra("type", type);
				intent.putExtra("delay", delay * 1000);
				intent.putExtra("text", text);
				startService(intent);
			} else {
				stopNotify();
			}
			return true;
		case -1836634136:
			// Both values stay null until a login result with request code REQUEST_CODE_LOGIN arrives.
			ObjectList login = new ObjectList();
			login.add(new Value(userId));
			login.add(new Value(ticket));
			r.setList(login);
			return true;
		// Hands the script the current resultState so it can poll after a login or pay call.
		case -1957795366:
			r.setNumber(this.resultState);
			return true;
		// Opens the login screen for the server given in the first argument, resetting resultState
		// first.
		case -1816544675:
			resultState = State_Process;
			serverSeq = v[0].getScalar();
			intent = new Intent();
			bundle = new Bundle();
			intent.putExtras(bundle);

			channelStr = "<promptChannel>" + promptChannel + "</promptChannel>";
			xml = "<appInfo>"
					+"<action>"+Constants.ACTION_LOGIN_VIEW+"</action>"
					+ "<cpId>" + CPID + "</cpId>" + "<gameSeq>"
					+ GameSeq + "</gameSeq>" + channelStr + "<secretKey>"
					+ secretKey + "</secretKey>" + "</appInfo>";

			// A user who is already logged in is logged out before the new login. Errors from that
			// logout are ignored so the login screen still opens.
			try{
				if(userId!=null)
					ClientUtil.logout(this, intent);
			}catch(Exception e){
				
			}
			platform.executeAction(xml, this, intent);
			return true;
		default:
			return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Missing result data counts as a cancel for any request.
		if (data == null) {
			resultState = State_Cancel;
		} else {
			Bundle bundle = data.getExtras();
			// A missing code key reads as 0.
			int code = bundle.getInt("code");

			System.out.println("requestCode=" + requestCode + ",code=" + code);
			switch (requestCode) {
			case RequestCode.REQUEST_CODE_LOGIN:
				userId = bundle.getString("userid");
				ticket = bundle.getString("ticket");				
				System.out.println("userid=" + userId);
				// An empty or missing ticket replaces the reported code with 0. If no case below
				// matches, resultState keeps its earlier value.
				if (ticket != null && ticket.length() > 0)
					ClientUtil.setTicket(ticket);
				else
					code = 0;
				switch (code) {
				case RespondCode.CANCEL:
				case RespondCode.EXIT:
					resultState = State_Cancel;
					break;
				case RespondCode.SUCCESS:
					try {
						// Login counts as success only when loginService returns the game server
						// of the stored serverSeq; a refusal returns null.
						resultState = ClientUtil.loginService((long) serverSeq) != null ? State_Success : State_Fail;
					} catch (Exception e) {
						resultState = State_Fail;
					}
					break;
				case RespondCode.ERROR:
					resultState = State_Fail;
					break;
				}
				break;
			// Pay results map straight to states with no further server call.
			case RequestCode.REQUEST_CODE_PAY:				
				switch (code) {
				case RespondCode.CANCEL:
				case RespondCode.EXIT:
					resultState = State_Cancel;
					break;
				case RespondCode.SUCCESS:
					resultState = State_Success;
					break;
				case RespondCode.ERROR:
					resultState = State_Fail;
					break;
				}
				break;
			// Any other request code is treated as a cancel.
			default:
				resultState = State_Cancel;
				break;
			}
		}
	}

	@Override
	public void onDestroy() {
		// Logout errors are ignored so destruction carries on.
		try{
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.putExtras(bundle);
			ClientUtil.logout(this, intent);
		}catch(Exception e){}

		// Allows reminders after the game closes, or stops Notify when they are turned off.
		startNotify();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Reminders may be shown while the game is in the background.
		startNotify();
		// The frame rate drops to 1 while paused, and the old value is kept for onResume.
		savedFps = GsConfig.getNumber("FramesPerSecond");
		GsConfig.setNumber("FramesPerSecond", 1);
		super.onPause();
	}

	@Override
	public void onResume() {
		// Back in the foreground, display is switched off so no reminder appears during play.
		if (GsConfig.getBoolean("enableNotify")) {
			Intent i = new Intent(this, Notify.class);
			i.setAction("disable");
			startService(i);
		} else {
			stopNotify();
		}
		if (savedFps > 0)
			GsConfig.setNumber("FramesPerSecond", savedFps);
		super.onResume();
	}
}
