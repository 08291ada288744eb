/*
 * Shows a loading indicator in a full-screen, title-less window and, on a background thread, has
 * MiddleWareFunc refresh the downloaded SDK libraries. When that finishes, the handler on the main
 * thread asks the loaded library for a channel id. It then hands the starting intent to
 * executeAction, or, with no id, returns that intent with code 0 and calls
 * BrivaLioApplication.exit. For prompt channel "160", onCreate first builds a pay or login
 * receiver from the configured action and gives it to func, and onDestroy unregisters it. Results
 * reach the caller through extras added to the starting intent.
 */
package cn.brivalio.middleware.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import cn.brivalio.middleware.Constants;
import cn.brivalio.middleware.RespondCode;
import cn.brivalio.middleware.platform.opensky.OpenSkyLoginReceiver;
import cn.brivalio.middleware.platform.opensky.OpenSkyPayReceiver;
import cn.brivalio.middleware.util.ClientUtil;
import cn.brivalio.middleware.util.Loading;
import cn.brivalio.middleware.util.YunLibraryHelper;
import cn.brivalio.middleware.util.BrivaLioApplication;

public class BrivaLioMiddleWareActivity extends Activity {
	private final static String TAG = "MiddlewareActivity";
	/**
	 * Full path of libraryName inside the app's files directory, set in onCreate and passed to
	 * loadAPKChannel as the archive to load.
	 */
	private String dexpath;
	private String dexoutputpath;
	private Context ctx;
	private String action;
	private String promptChannel;

	/**
	 * 类库jar包的名字
	 */
	private String libraryName = "brivalio_library.jar";
	/**
	 * The intent that started this activity; every result path writes into its extras and returns
	 * it through setResult.
	 */
	private Intent myIntent;
	private static final int DOWNLOAD_COMPLETE = 1;
	/**
	 * Created in onCreate before the update thread starts, then shared by that thread and the
	 * handler.
	 */
	private MiddleWareFunc func;
	private String appdir;
	private OpenSkyPayReceiver openSkyPayReceiver;
	private OpenSkyLoginReceiver openSkyLoginReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Loading.show(this);
		// Must run before any content view is set, as Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		Log.v("YunTag", "sdk version=1.0.5");
		Log.v("YunTag", "brivalio middle activity oncreate method");
		BrivaLioApplication.getInstance().addActivity(this);
		ctx = this;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		func = new MiddleWareFunc();
		myIntent = getIntent();
		promptChannel = ClientUtil.getElementValue("promptChannel");
		action = ClientUtil.getElementValue("action");

		// Receivers are set on func before the update thread starts because executeAction reads
		// them for platform 995 once the update completes.
		if (promptChannel.equals("160")) {
			if (Constants.ACTION_PAY_VIEW.equals(action)) {
				openSkyPayReceiver = new OpenSkyPayReceiver(this, myIntent);
				func.setOpenSkyPayReceiver(openSkyPayReceiver);
			} else if (Constants.ACTION_LOGIN_VIEW.equals(action)) {
				openSkyLoginReceiver = new OpenSkyLoginReceiver(this, myIntent);
				func.setOpenSkyLoginReceiver(openSkyLoginReceiver);
			}
		}

		appdir = getApplicationContext().getFilesDir().getAbsolutePath();
		dexpath = appdir + "/" + libraryName;
		// The optimized dex output goes into the same files directory as the jar.
		dexoutputpath = appdir;
		// 开启线程判断是否需要下载sdk
		new Thread(new CheckUpdateThread()).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Extras from a child activity, such as the one started with request code 2, are copied
		// onto the caller's intent and returned with RESULT_FIRST_USER whatever the request code
		// was.
		if (data != null) {
			Bundle mBundle = data.getExtras();
			myIntent.putExtras(mBundle);
			this.setResult(RESULT_FIRST_USER, myIntent);
		}
		Log.v("YunTag", "onactivityresult in brivalio middle activity");
		super.onActivityResult(requestCode, resultCode, data);
		BrivaLioApplication.getInstance().exit();
	}

	/**
	 * 开启线程更新sdk类库
	 */
	class CheckUpdateThread implements Runnable {
		@Override
		public void run() {
			Log.v("YunTag", "updatesdk in thread");
			func.updatesdk(ctx);
			// Posting to handler moves the channel lookup and dispatch onto the main thread, where
			// activities can be started.
			Message message = new Message();
			message.what = DOWNLOAD_COMPLETE;
			handler.sendMessage(message);
		}
	}

	/* 定义Handler对象 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_COMPLETE:
				// 更新完成
				Log.v("YunTag", "handle message to executeaction method");
				// 开启子线程通知服务端，并获取用户渠道id
				Bundle paramBundle = new Bundle();
				paramBundle.putBoolean("KEY_START_FROM_OTHER_ACTIVITY", true);
				String channelId = func.loadAPKChannel(ctx, paramBundle, dexpath, dexoutputpath, ClientUtil.getElementValue("promptChannel"));
				Log.v("YunTag", "channel id=" + channelId);
				if (channelId != null) {
					func.executeAction(ctx, myIntent, Integer.valueOf(channelId), dexpath, appdir);
				} else {
					// With no channel id the caller gets code 0, keeping any extras it passed in.
					Bundle bundle = myIntent.getExtras();
					if (bundle == null) {
						bundle = new Bundle();
					}
					bundle.putInt("code", 0);
					myIntent.putExtras(bundle);
					((Activity) ctx).setResult(RESULT_OK, myIntent);
					BrivaLioApplication.getInstance().exit();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		Log.v("YunTag", "destroy activity");

		// unregisterReceiver throws for a receiver that was never registered; the catch keeps that
		// from skipping super.onDestroy.
		try {
			if (openSkyPayReceiver != null) {
				unregisterReceiver(openSkyPayReceiver);
			}
			if (openSkyLoginReceiver != null) {
				unregisterReceiver(openSkyLoginReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	public String Enb(String data) {
		// Returns data as transformed by YunLibraryHelper's encryption.
		String result = YunLibraryHelper.getInstance().encryption(data);
		return result;
	}

	@Override
	public void onBackPressed() {
		Bundle bundle = myIntent.getExtras();
		if (bundle == null) {
			bundle = new Bundle();
		}
		// Pressing back reports RespondCode.EXIT with RESULT_OK before the default finish runs.
		bundle.putInt("code", RespondCode.EXIT);
		myIntent.putExtras(bundle);
		setResult(RESULT_OK, myIntent);
		super.onBackPressed();
	}

}
