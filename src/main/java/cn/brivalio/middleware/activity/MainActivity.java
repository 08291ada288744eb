/*
 * Builds a scrolling column of test buttons, and each one sends a single platform request. Every
 * listener writes an action and a channel number into the one shared AppInfo, often along with a
 * ticket, server sequence and extra info. It serializes that object with AppInfoUtil.write2XML and
 * passes the XML and an Intent holding an empty Bundle to YunPlatform.executeAction.
 * onActivityResult reads result extras by request code and saves a non-empty login ticket to
 * ClientUtil, where later clicks pick it up. onCreate has to run before any click, because it
 * fills the fixed AppInfo fields and assigns platform.
 */
package cn.brivalio.middleware.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import cn.brivalio.middleware.Constants;
import cn.brivalio.middleware.RequestCode;
import cn.brivalio.middleware.platform.YunPlatform;
import cn.brivalio.middleware.util.AppInfoUtil;
import cn.brivalio.middleware.util.ClientUtil;

import com.dorrevik.smartng.common.sdk.entry.AppInfo;

public class MainActivity extends Activity {

	/**
	 * Kept so that the inner listener classes can pass this activity to executeAction.
	 */
	private Context ctx;
	private YunPlatform platform;
	/**
	 * There is one AppInfo object for every listener, and each click changes it in place. Nothing
	 * here clears it, so a field set by an earlier click stays in appInfo until another click
	 * overwrites it.
	 */
	private AppInfo appInfo = new AppInfo();
	/**
	 * Static, so the last login ticket is shared by all instances of this activity within the
	 * process.
	 */
	private static String ticket;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = this;
		// Android requires window features to be requested before content is added, so this call
		// has to stay ahead of setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// These fields are set once and no listener touches them again, except the channel, which
		// every listener overwrites.
		appInfo.setCpId(Constants.CP_ID_VALUE);
		appInfo.setGameSeq(Constants.GAME_SEQNUM);
		appInfo.setSecretKey(Constants.SECRETKEY);
		appInfo.setPromptChannel(Constants.PROMPT_CHANNEL);
		appInfo.setDescription("100金币");

		// 纵向布局
		LinearLayout buttons = new LinearLayout(this);
		buttons.setOrientation(LinearLayout.VERTICAL);
		
		Button loginButton = new Button(this);
		loginButton.setText("云游游登录");
		loginButton.setOnClickListener(new BrivaLioLoginListener());
		loginButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		
		Button payButton = new Button(this);
		payButton.setText("云游游支付");
		payButton.setOnClickListener(new BrivaLioPayListener());
		payButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		
		Button nightOneLoginButton = new Button(this);
		nightOneLoginButton.setText("91登录");
		nightOneLoginButton.setOnClickListener(new NightOneLoginListener());
		nightOneLoginButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));

		Button nightOnePayButton = new Button(this);
		nightOnePayButton.setText("91支付");
		nightOnePayButton.setOnClickListener(new NightOnePayListener());
		nightOnePayButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		
		Button nightOneLogoutButton = new Button(this);
		nightOneLogoutButton.setText("91退出");
		nightOneLogoutButton.setOnClickListener(new NightOneLogoutListener());
		nightOneLogoutButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));

		Button appChinaPayButton = new Button(this);
		appChinaPayButton.setText("应用汇");
		appChinaPayButton.setOnClickListener(new AppChinaPayListener());
		appChinaPayButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));

		Button ucLoginButton = new Button(this);
		ucLoginButton.setText("UC登录");
		ucLoginButton.setOnClickListener(new UCGameLoginListener());
		ucLoginButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));

		Button ucCenterButton = new Button(this);
		ucCenterButton.setText("UC个人中心");
		ucCenterButton.setOnClickListener(new UCGameCenterListener());
		ucCenterButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));

		Button ucPayButton = new Button(this);
		ucPayButton.setText("UC支付");
		ucPayButton.setOnClickListener(new UCGamePayListener());
		ucPayButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));

		Button openSkyLoginButton = new Button(this);
		openSkyLoginButton.setText("斯凯登录");
		openSkyLoginButton.setOnClickListener(new OpenSkyLoginListener());
		openSkyLoginButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));

		Button openSkyPayButton = new Button(this);
		openSkyPayButton.setText("斯凯支付");
		openSkyPayButton.setOnClickListener(new OpenSkyPayListener());
		openSkyPayButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));

		// The order of addView calls gives the top-to-bottom order of the buttons. The ScrollView
		// lets buttons below the screen edge be reached.
		buttons.addView(loginButton);
		buttons.addView(payButton);
		buttons.addView(nightOneLoginButton);
		buttons.addView(nightOnePayButton);
		buttons.addView(nightOneLogoutButton);
		buttons.addView(appChinaPayButton);
		buttons.addView(ucLoginButton);
		buttons.addView(ucCenterButton);
		buttons.addView(ucPayButton);
		buttons.addView(openSkyLoginButton);
		buttons.addView(openSkyPayButton);
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(buttons);
		// platform is assigned just after this. BrivaLioLoginListener is the only listener that
		// doesn't fetch the instance itself, so it relies on this assignment.
		setContentView(scrollView);
		// 初始化平台
		platform = YunPlatform.getInstance();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results that carry an Intent are handled; a null data does nothing.
		if (data != null) {
			Bundle bundle = data.getExtras();
			int code = bundle.getInt("code");
			// Each case reads the int extra "code". Only the login case reads other extras.
			switch (requestCode) {
			case RequestCode.REQUEST_CODE_LOGIN:
				String userid = bundle.getString("userid");
				ticket = bundle.getString("ticket");
				// The static ticket field is always overwritten, even with null. ClientUtil only
				// takes a non-empty ticket. For example, a login that returns "" sets ticket to
				// "", but later clicks still read the older ticket from ClientUtil.
				if (ticket != null && ticket.length() > 0) {
					ClientUtil.setTicket(ticket);
				}
				// Shows code and user id joined by a colon, for example "1:abc".
				Toast.makeText(this, code + ":" + userid, Toast.LENGTH_SHORT)
						.show();
				break;
			case RequestCode.REQUEST_CODE_PAY:
				Toast.makeText(this, code + "", Toast.LENGTH_SHORT).show();
				break;
			// There is no break here, so control falls into default, which only breaks. The result
			// is the same as breaking here.
			case RequestCode.REQUEST_CODE_CENTER:
				Toast.makeText(this, code + "", Toast.LENGTH_SHORT).show();
			default:
				break;
			}
		}
	}

	class UCGameCenterListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// The Intent carries only an empty Bundle. All request data travels in the XML string.
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.putExtras(bundle);
			// Fetched again on each click, although onCreate has already set the field.
			platform = YunPlatform.getInstance();
			appInfo.setTicket(ClientUtil.getTicket());

			// serverSeq and extinfo are not set for this view. Values left by an earlier pay
			// click, such as serverSeq 6 and "test:uc", go into the XML as well.
			appInfo.setAction(Constants.ACTION_USER_CENTER_VIEW);
			// 168 is the channel number shared by the three UCGame* listeners.
			appInfo.setPromptChannel(168);
			// Unlike the plain write2XML senders, this rewrites the XML's isDebug value to "true".
			// It also stores the result through ClientUtil.setCongifXML before executing.
			String extendXML = AppInfoUtil.setXmlValue(
					AppInfoUtil.write2XML(appInfo), "isDebug", "true");
			// 临时保存配置信息
			ClientUtil.setCongifXML(extendXML);
			platform.executeAction(extendXML, ctx, intent);

		}
	}

	class UCGamePayListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.putExtras(bundle);
			platform = YunPlatform.getInstance();
			appInfo.setTicket(ClientUtil.getTicket());

			appInfo.setAction(Constants.ACTION_PAY_VIEW);
			appInfo.setPromptChannel(168);
			appInfo.setTicket(ClientUtil.getTicket());
			appInfo.setServerSeq(6l);
			appInfo.setExtinfo("test:uc");
			// Same isDebug rewrite and ClientUtil store as UCGameCenterListener, applied after the
			// pay fields are set.
			String extendXML = AppInfoUtil.setXmlValue(
					AppInfoUtil.write2XML(appInfo), "isDebug", "true");
			// 临时保存配置信息
			ClientUtil.setCongifXML(extendXML);
			platform.executeAction(extendXML, ctx, intent);

		}
	}

	class UCGameLoginListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.putExtras(bundle);
			platform = YunPlatform.getInstance();

			// The current ClientUtil ticket is attached even to a login request.
			appInfo.setTicket(ClientUtil.getTicket());
			appInfo.setAction(Constants.ACTION_LOGIN_VIEW);
			appInfo.setPromptChannel(168);
			String extendXML = AppInfoUtil.setXmlValue(
					AppInfoUtil.write2XML(appInfo), "isDebug", "true");
			// 临时保存配置信息
			ClientUtil.setCongifXML(extendXML);
			platform.executeAction(extendXML, ctx, intent);
		}
	}

	class OpenSkyPayListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.putExtras(bundle);
			platform = YunPlatform.getInstance();
			appInfo.setTicket(ClientUtil.getTicket());

			appInfo.setAction(Constants.ACTION_PAY_VIEW);
			// 160 is the channel number shared by OpenSkyPayListener and OpenSkyLoginListener.
			appInfo.setPromptChannel(160);
			appInfo.setTicket(ClientUtil.getTicket());
			appInfo.setServerSeq(6l);
			appInfo.setExtinfo("test:opensky");
			String extendXML = AppInfoUtil.setXmlValue(
					AppInfoUtil.write2XML(appInfo), "isDebug", "true");
			// 临时保存配置信息
			ClientUtil.setCongifXML(extendXML);
			platform.executeAction(extendXML, ctx, intent);

		}
	}

	class OpenSkyLoginListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.putExtras(bundle);
			platform = YunPlatform.getInstance();

			// The ticket is not set here, so appInfo sends whatever ticket the previous click left
			// in it.
			appInfo.setAction(Constants.ACTION_LOGIN_VIEW);
			appInfo.setPromptChannel(160);
			appInfo.setExtinfo("test:opensky");
			String extendXML = AppInfoUtil.setXmlValue(
					AppInfoUtil.write2XML(appInfo), "isDebug", "true");
			// 临时保存配置信息
			ClientUtil.setCongifXML(extendXML);
			platform.executeAction(extendXML, ctx, intent);
		}
	}

	class NightOneLogoutListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.putExtras(bundle);
			platform = YunPlatform.getInstance();
			// This XML is neither rewritten for isDebug nor saved to ClientUtil, so ClientUtil
			// keeps the config XML from the last UCGame* or OpenSky* click.
			appInfo.setAction(Constants.ACTION_LOGOUT_VIEW);
			appInfo.setTicket(ClientUtil.getTicket());
			appInfo.setPromptChannel(8);
			appInfo.setServerSeq(1l);
			appInfo.setExtinfo("test91");
			String resultXML = AppInfoUtil.write2XML(appInfo);
			platform.executeAction(resultXML, ctx, intent);
		}
	}

	class NightOneLoginListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.putExtras(bundle);
			// serverSeq and extinfo are not reset. After a NightOnePayListener click, this login
			// also carries serverSeq 4 and "test91".
			appInfo.setAction(Constants.ACTION_LOGIN_VIEW);
			appInfo.setPromptChannel(8);
			appInfo.setTicket(ClientUtil.getTicket());
			platform = YunPlatform.getInstance();
			String resultXML = AppInfoUtil.write2XML(appInfo);
			platform.executeAction(resultXML, ctx, intent);
		}
	}

	class NightOnePayListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.putExtras(bundle);
			platform = YunPlatform.getInstance();
			appInfo.setAction(Constants.ACTION_PAY_VIEW);
			appInfo.setTicket(ClientUtil.getTicket());
			appInfo.setPromptChannel(8);
			// Server sequence 4 with channel 8. The logout listener uses sequence 1 on the same
			// channel.
			appInfo.setServerSeq(4l);
			appInfo.setExtinfo("test91");
			String resultXML = AppInfoUtil.write2XML(appInfo);
			platform.executeAction(resultXML, ctx, intent);
		}
	}

	class BrivaLioPayListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.putExtras(bundle);
			platform = YunPlatform.getInstance();
			appInfo.setAction(Constants.ACTION_PAY_VIEW);
			// Server sequence 9 with channel 1, the same channel value that onCreate takes from
			// Constants.PROMPT_CHANNEL.
			appInfo.setServerSeq(9l);
			appInfo.setExtinfo("test");
			appInfo.setTicket(ClientUtil.getTicket());
			appInfo.setPromptChannel(1);
			String resultPW = AppInfoUtil.write2XML(appInfo);
			platform.executeAction(resultPW, ctx, intent);
		}
	}

	class AppChinaPayListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.putExtras(bundle);
			platform = YunPlatform.getInstance();

			appInfo.setAction(Constants.ACTION_PAY_VIEW);
			appInfo.setTicket(ClientUtil.getTicket());
			// Channel 7, server sequence 1. The extinfo "test:appchina" marks this request in the
			// XML.
			appInfo.setPromptChannel(7);
			appInfo.setServerSeq(1l);
			appInfo.setExtinfo("test:appchina");

			String resultXML = AppInfoUtil.write2XML(appInfo);
			platform.executeAction(resultXML, ctx, intent);
		}
	}

	class BrivaLioLoginListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.putExtras(bundle);
			appInfo.setAction(Constants.ACTION_LOGIN_VIEW);
			appInfo.setPromptChannel(1);
			appInfo.setTicket(ClientUtil.getTicket());
			String resultXML = AppInfoUtil.write2XML(appInfo);
			// Uses the platform field from onCreate without fetching it again.
			platform.executeAction(resultXML, ctx, intent);
		}
	}

}
