/*
 * Converts a "pay.result" broadcast into a "code" stored in the caller's intent extras, sets it as
 * the Activity result and then calls exit on the application. Any other action is only logged, yet
 * the result is still set with the extras unchanged.
 */
package cn.brivalio.middleware.platform.opensky;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.brivalio.middleware.RespondCode;
import cn.brivalio.middleware.util.BrivaLioApplication;

/**
 * OpenSky支付广播接收器
 */
public class OpenSkyPayReceiver extends BroadcastReceiver {
	private Activity act;
	private Intent myIntent;

	public OpenSkyPayReceiver(Activity act, Intent intent) {
		this.act = act;
		myIntent = intent;
	}

	public static final String PAY_TAG = "OpenSkyPay";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(PAY_TAG, "Pay  onReceive");
		Bundle myBundle = myIntent.getExtras();
		if (myBundle == null) {
			myBundle = new Bundle();
		}
		// Matched case-sensitively, unlike the login receiver; OpenSkyPlatform.doPay also
		// registers this receiver for the login-failed action, which falls to the else branch.
		if (intent.getAction().equals("pay.result")) {
			// 支付结果
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// 检查支付错误码
				int payiserror = bundle.getInt("payiserror");
				// Bundle.getInt returns 0 for a missing key, so an absent "payiserror" is treated
				// as not 201. A value of 201 gives RespondCode.CANCEL.
				if (payiserror != 201) {
					String payMethod = bundle.getString("paymethod"); // 支付方式
					Log.d(PAY_TAG, "payMethod   " + payMethod);
					// Only the "3rd" method is examined: pay_result 2 gives 1, 3 gives 0, and any
					// other value leaves "code" as it was.
					if (payMethod.equals("3rd")) {
						int payResult = bundle.getInt("pay_result");

						if (payResult == 2) {
							// 支付成功
							myBundle.putInt("code", 1);
						} else if (payResult == 3) {
							// 支付失败
							myBundle.putInt("code", 0);
							Log.d(PAY_TAG, "payResult   3rd payment failed");

						}
					}
				} else {
					// 支付error
					myBundle.putInt("code", RespondCode.CANCEL);
					Log.d(PAY_TAG, "payment error");
				}

			} else {
				// A result broadcast without extras is reported as code 0.
				myBundle.putInt("code", 0);
				Log.d(PAY_TAG, "bundle null");
			}
		} else {
			Log.d(PAY_TAG, "other broadcast");
		}

		myIntent.putExtras(myBundle);
		act.setResult(Activity.RESULT_OK, myIntent);
		BrivaLioApplication.getInstance().exit();
	}

}
