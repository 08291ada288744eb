/*
 * Handles login result broadcasts for the Activity passed in. On success it logs into the game
 * server with the broadcast's sky id and ticket plus the device id, then stores "userid", "ticket"
 * and code 1 in the caller's intent extras as the Activity result. A failure broadcast or a
 * server-login exception stores RespondCode.EXIT. Every broadcast ends by calling exit on the
 * application.
 */
package cn.brivalio.middleware.platform.opensky;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.brivalio.middleware.RespondCode;
import cn.brivalio.middleware.service.ServiceImpl;
import cn.brivalio.middleware.util.ClientUtil;
import cn.brivalio.middleware.util.PhoneUtil;
import cn.brivalio.middleware.util.BrivaLioApplication;

import com.skymobi.opensky.androidho.sdk.Opensky;

/**
 * OpenSky登陆广播接收器
 */
public class OpenSkyLoginReceiver extends BroadcastReceiver {
    private Activity act;
    private Intent myIntent;
    private ServiceImpl service = new ServiceImpl();

    public OpenSkyLoginReceiver(Activity act, Intent intent) {
        this.act = act;
        myIntent = intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Starts from the extras already on the constructor's intent, so existing keys survive and
        // only the result keys are overwritten.
        Bundle bundle = myIntent.getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (intent.getAction().equalsIgnoreCase(Opensky.OPEN_SKY_LOGIN_OK)) { // 登录成功
            // 1、获取登录成功信息
            long skyid = intent.getLongExtra(Opensky.OPENSKY_ID, 0);
            String ticketid = intent.getStringExtra(Opensky.OPENSKY_TICKET_ID);
            String imei = PhoneUtil.getInstance().getDeviceId(context);
            // 2、执行登录协议
            try {
                // Any exception from the server login is caught below and reported as
                // RespondCode.EXIT rather than as a failure code of 0.
                Long uid = service.openSkyLogin(skyid, ticketid, imei);
                bundle.putString("userid", String.valueOf(uid.longValue()));
                bundle.putString("ticket",ClientUtil.getTicket());
                bundle.putInt("code", 1);
                myIntent.putExtras(bundle);
                act.setResult(Activity.RESULT_OK, myIntent);
            } catch (Exception e) {
                e.printStackTrace();
                bundle.putInt("code", RespondCode.EXIT);
                myIntent.putExtras(bundle);
                act.setResult(Activity.RESULT_OK, myIntent);
            }
        } else if (intent.getAction().equalsIgnoreCase(Opensky.OPEN_SKY_LOGIN_FAILED)) { // 登录失败
            bundle.putInt("code", RespondCode.EXIT);
            myIntent.putExtras(bundle);
            act.setResult(Activity.RESULT_OK, myIntent);
        }

        // Runs for every received action, including ones matching neither branch, in which case no
        // result is set before exit.
        BrivaLioApplication.getInstance().exit();
    }

}
