/*
 * Downloads, records and loads external SDK code, then routes the configured action to a platform
 * handler. updatesdk compares each server-listed library with the version stored in the local
 * database and downloads newer files into the app files directory. loadAPKChannel loads the first
 * activity class declared in the archive at dexpath through DexClassLoader and calls its
 * getChanleId to obtain a platform id. executeAction maps that id to a platform class or, for
 * other ids, loads brivalio_sdk.apk and calls createView on it. The OpenSky receivers come from
 * the calling activity, and the heartbeat service intent is kept statically for getServiceIntent.
 */
package cn.brivalio.middleware.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import cn.brivalio.middleware.Constants;
import cn.brivalio.middleware.db.DatabaseUtil;
import cn.brivalio.middleware.model.Version;
import cn.brivalio.middleware.platform.appchina.AppChinaActivity;
import cn.brivalio.middleware.platform.nightone.NightOnePlatform;
import cn.brivalio.middleware.platform.opensky.OpenSkyLoginReceiver;
import cn.brivalio.middleware.platform.opensky.OpenSkyPayReceiver;
import cn.brivalio.middleware.platform.opensky.OpenSkyPlatform;
import cn.brivalio.middleware.platform.uc.UCGamePlatform;
import cn.brivalio.middleware.service.HeartbeatService;
import cn.brivalio.middleware.thread.NotifyThread;
import cn.brivalio.middleware.util.ClientUtil;
import cn.brivalio.middleware.util.Loading;
import cn.brivalio.middleware.util.BrivaLioApplication;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class MiddleWareFunc {

	private final static String TAG = "APK";
	/**
	 * sdk文件的名字
	 */
	private String brivaLioSDKName = "brivalio_sdk.apk";
	/**
	 * 需要反射调用的方法名
	 */
	private String startMethodName = "createView";
	/**
	 * Set only when a login action starts HeartbeatService and null before that; static, so
	 * getServiceIntent needs no instance.
	 */
	private static Intent serviceIntent;
	private OpenSkyPayReceiver openSkyPayReceiver;
	private OpenSkyLoginReceiver openSkyLoginReceiver;

	/**
	 * Returns getChanleId(promptChannel) as a string, or null when the archive lists no activities
	 * or any step throws. That includes an unparsable archive, whose null PackageInfo makes the
	 * activities check throw inside the try.
	 */
	protected String loadAPKChannel(Context ctx, Bundle paramBundle, String dexpath, String dexoutputpath, String promptChannel) {
		ClassLoader localClassLoader = ClassLoader.getSystemClassLoader();
		// The system class loader is the parent, so classes in the archive resolve framework
		// classes through it rather than through this app's own loader.
		DexClassLoader dexClassLoader = new DexClassLoader(dexpath, dexoutputpath, null, localClassLoader);
		try {
			PackageInfo packageInfo = ctx.getPackageManager().getPackageArchiveInfo(dexpath, PackageManager.GET_ACTIVITIES);
			if (packageInfo.activities != null && packageInfo.activities.length > 0) {
				// Only the first declared activity is used as the entry class, and it must have a
				// public no-argument constructor.
				String activityName = packageInfo.activities[0].name;
				Log.d(TAG, "activityname = " + activityName);
				Class localClass = dexClassLoader.loadClass(activityName);
				@SuppressWarnings("unchecked")
				Constructor localConstructor = localClass.getConstructor(new Class[] {});
				Object instance = localConstructor.newInstance(new Object[] {});
				Log.d(TAG, "instance = " + instance);
				// NotifyThread receives the same class and instance and runs in parallel with the
				// channel lookup below.
				new Thread(new NotifyThread(localClass, instance, ctx)).start();
				String methodName = "getChanleId";
				@SuppressWarnings("unchecked")
				Method getServerSDKChannel = localClass.getDeclaredMethod(methodName, String.class);
				getServerSDKChannel.setAccessible(true);
				return getServerSDKChannel.invoke(instance, promptChannel).toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// 加载下载的apk
	protected void loadAPK(Context ctx, String dexpath, String dexoutputpath, String methodname, String selectui) {
		// Loads the archive the same way as loadAPKChannel, then invokes methodname on a new
		// instance with selectui. Any failure is printed and swallowed, so the caller gets no
		// signal.
		ClassLoader localClassLoader = ClassLoader.getSystemClassLoader();
		DexClassLoader dexClassLoader = new DexClassLoader(dexpath, dexoutputpath, null, localClassLoader);
		try {
			PackageInfo packageInfo = ctx.getPackageManager().getPackageArchiveInfo(dexpath, PackageManager.GET_ACTIVITIES);
			Log.v("Tag", "load apk..");
			if (packageInfo.activities != null && packageInfo.activities.length > 0) {
				String activityName = packageInfo.activities[0].name;
				Log.d(TAG, "activityname = " + activityName);

				Class localClass = dexClassLoader.loadClass(activityName);
				Constructor<?> localConstructor = localClass.getConstructor(new Class[] {});
				Object instance = localConstructor.newInstance(new Object[] {});
				Log.d(TAG, "instance = " + instance);

				if (ClientUtil.getCongifXML() != null) {
					// Parameter types come from the last declared method with that name. If none
					// matches, classparams stays null, which getDeclaredMethod treats as no
					// parameters.
					Method[] methods = localClass.getDeclaredMethods();
					Class[] classparams = null;
					for (Method m : methods) {
						if (m.getName().equals(methodname)) {
							classparams = m.getParameterTypes();
						}
					}

					Log.v("Tag", "to call sdk method=" + methodname);
					Method startMethod = localClass.getDeclaredMethod(methodname, classparams);
					startMethod.setAccessible(true);

					// With a config XML, the target is called with three arguments: the context,
					// selectui and the config.
					startMethod.invoke(instance, ctx, selectui, ClientUtil.getCongifXML());
					Log.v("Tag", "invoke ok");
				} else {
					// Without a config XML, the target must take exactly (Context, String).
					Method startMethod = localClass.getDeclaredMethod(methodname, new Class[] { Context.class, String.class });
					startMethod.setAccessible(true);

					startMethod.invoke(instance, ctx, selectui);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true once the whole response body has been copied, and false if connecting, reading
	 * or writing throws. The file is opened with MODE_PRIVATE, which replaces any earlier file of
	 * that name in the files directory. Only closing the streams in finally can throw IOException
	 * to the caller.
	 */
	protected boolean downloadApktoappDir(Context ctx, String filepath, String filename) throws IOException {

		InputStream inputStream = null;
		FileOutputStream fout = null;
		BufferedInputStream bis = null;
		try {
			URL url = new URL(filepath);
			HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
			// A 5000 ms limit applies to connecting only; no read timeout is set here.
			httpConnection.setConnectTimeout(5000);
			// 获取输入流
			inputStream = httpConnection.getInputStream();
			// 以文件输出流写入
			fout = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
			bis = new BufferedInputStream(inputStream);
			// 循环将读入的网络数据写入输出流
			byte[] bytes = new byte[1024];
			int len = 0;
			// Copies in 1024-byte chunks until read returns -1 at end of stream.
			while ((len = bis.read(bytes)) != -1) {
				fout.write(bytes, 0, len);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// 释放资源
			if (fout != null) {
				fout.close();
			}
			if (bis != null) {
				bis.close();
			}
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}

	/**
	 * The database is opened once for the whole pass and closed in finally, even if fetching the
	 * server list throws.
	 */
	protected void updatesdk(Context ctx) {

		final DatabaseUtil dbutil = new DatabaseUtil(ctx);
		dbutil.open();

		try {
			List<Version> versionlist = ClientUtil.getSDKLibrarys();
			for (Version version : versionlist) {
				Version oldversion = dbutil.fetchById(Long.valueOf(version.getId().intValue()));
				// A library is fetched when no row exists for its id or the stored version is
				// lower. For example, stored "1.2" against server "1.3" gives -1 and triggers a
				// download.
				if (oldversion == null || compareVersion(oldversion.getVersionnum(), version.getVersionnum()) < 0) {

					boolean isdown;
					try {
						isdown = downloadApktoappDir(ctx, version.getFilepath(), version.getName());
						if (isdown) {
							Log.v("APK", version.getName() + " is download over");
							// The row is written only after a successful download, so a failed one
							// leaves the old version recorded and is tried again on the next pass.
							dbutil.create(version.getContentValues());
						}
					} catch (Exception e) {
						// A failure on one library is caught here, so the remaining libraries are
						// still checked.
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			dbutil.close();
		}
	}

	// Compares dotted version numbers part by part as numbers, so "9" is older than "10".
	private static int compareVersion(String a, String b) {
		// Missing parts count as 0, so "1.0" equals "1". For "1.2" against "1.10", the parts give
		// 1-1=0, then 2-10=-8, so the result is -8 and "1.2" is older. A non-numeric part throws
		// NumberFormatException, which updatesdk's outer catch takes, ending that pass.
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0) return d;
		}
		return 0;
	}

	protected void executeAction(Context ctx, Intent myIntent, int platformId, String dexpath, String appdir) {

		// The action is read from the client configuration, not from myIntent.
		String action = ClientUtil.getElementValue("action");
		Log.v("Tag", "come to executeaction");
		Activity activity = (Activity) ctx;
		// The init action only prepares platform 998 and then exits, without hiding the loading
		// indicator.
		if (Constants.ACTION_INIT_SDK.equals(action)) {
			init(ctx, myIntent, platformId);
			BrivaLioApplication.getInstance().exit();
		} else {
			if (Constants.ACTION_LOGIN_VIEW.equals(action)) {
				// Every login action starts the heartbeat service before dispatch, whatever the
				// platform id.
				serviceIntent = new Intent(ctx, HeartbeatService.class);
				ctx.startService(serviceIntent);
			}

			if (platformId == 998) {
				NightOnePlatform nightOnePlatform = NightOnePlatform.getInstance(ctx, myIntent);
				nightOnePlatform.executeAction(platformId, action);
			} else if (platformId == 999 && Constants.ACTION_PAY_VIEW.equals(action)) {
				myIntent.setClass(ctx, AppChinaActivity.class);
				myIntent.putExtra("platformId", platformId);
				// The result comes back to the hosting activity's onActivityResult under request
				// code 2.
				activity.startActivityForResult(myIntent, 2);
			} else if (platformId == 996) {
				try {
					UCGamePlatform ucGamePlatform = UCGamePlatform.getInstance(ctx, myIntent, platformId);
					ucGamePlatform.init();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (platformId == 995) {

				if (Constants.ACTION_LOGIN_VIEW.equals(action)) {
					// These receivers are the ones the activity set for prompt channel "160";
					// otherwise they are null.
					OpenSkyPlatform.getInstance(activity).login(activity, openSkyLoginReceiver);
				} else if (Constants.ACTION_PAY_VIEW.equals(action)) {
					OpenSkyPlatform.getInstance(activity).doPay(activity, openSkyPayReceiver, platformId);
				}
			} else if (platformId == 994) {
				// 此平台不做处理
			} else if (platformId == 889) {
				// 889 and every unlisted id share the same handling: switch to landscape, then
				// call createView on brivalio_sdk.apk with the action as selectui.
				if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				loadAPK(ctx, appdir + "/" + brivaLioSDKName, appdir, startMethodName, action);
			} else {
				if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				loadAPK(ctx, appdir + "/" + brivaLioSDKName, appdir, startMethodName, action);
			}
			// Runs after every non-init dispatch, including branches that failed and printed their
			// exception.
			Loading.hide();
		}
	}

	private void init(Context ctx, Intent myIntent, int platformId) {
		// Only 998 has init work, which is creating its platform instance; other ids do nothing.
		if (platformId == 998) {
			NightOnePlatform.getInstance(ctx, myIntent);
		}
	}

	/**
	 * @return the openSkyPayReceiver
	 */
	public OpenSkyPayReceiver getOpenSkyPayReceiver() {
		return openSkyPayReceiver;
	}

	/**
	 * @param openSkyPayReceiver
	 *            the openSkyPayReceiver to set
	 */
	public void setOpenSkyPayReceiver(OpenSkyPayReceiver openSkyPayReceiver) {
		this.openSkyPayReceiver = openSkyPayReceiver;
	}

	/**
	 * @return the openSkyLoginReceiver
	 */
	public OpenSkyLoginReceiver getOpenSkyLoginReceiver() {
		return openSkyLoginReceiver;
	}

	/**
	 * @param openSkyLoginReceiver
	 *            the openSkyLoginReceiver to set
	 */
	public void setOpenSkyLoginReceiver(OpenSkyLoginReceiver openSkyLoginReceiver) {
		this.openSkyLoginReceiver = openSkyLoginReceiver;
	}

	/**
	 * Returns null until a login action has started the heartbeat service in this process.
	 */
	public static Intent getServiceIntent() {
		return serviceIntent;
	}

}
