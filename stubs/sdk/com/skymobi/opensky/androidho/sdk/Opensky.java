/*
 * Stand-in for the OpenSky SDK (not available here). Login answers with the login broadcast of a
 * plain signed-in user; pay answers with a "pay.result" broadcast of a failed third-party payment,
 * unless a test sets paid.
 */
package com.skymobi.opensky.androidho.sdk;

import android.app.Activity;
import android.content.Intent;

public class Opensky {
    public static final String OPEN_SKY_LOGIN_OK = "com.skymobi.opensky.LOGIN_OK";
    public static final String OPEN_SKY_LOGIN_FAILED = "com.skymobi.opensky.LOGIN_FAILED";
    public static final String OPENSKY_ID = "opensky_id";
    public static final String OPENSKY_TICKET_ID = "opensky_ticket_id";
    static boolean paid;
    private static int appId;

    public static void init(Activity act, int appId, String appKey, boolean debug) {
        Opensky.appId = appId;
    }

    public static void startOpenSkyLoginActivity(Activity act) {
        act.sendBroadcast(new Intent(OPEN_SKY_LOGIN_OK).putExtra(OPENSKY_ID, 10000L + appId)
            .putExtra(OPENSKY_TICKET_ID, "sky-ticket-" + appId));
    }

    public static void showPayDialog(Activity act, String payMethod, String pkgName, String appId, int chargeType,
            String chargeNodes, String price, String chargeName, String orderId, String extra, String callbackUrl) {
        act.sendBroadcast(new Intent("pay.result").putExtra("payiserror", 0).putExtra("paymethod", payMethod)
            .putExtra("pay_result", paid ? 2 : 3));
    }

    public static void destroy() {
        appId = 0;
    }
}
