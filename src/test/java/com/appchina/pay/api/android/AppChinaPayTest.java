/*
 * Logs in through YunPlatform with promptChannel 7, then pays twice against a GameHttpServer.
 * MiddlewareRun.run finishes each request, also running the nested AppChinaActivity and
 * PayProxyActivity. While PayProxyActivity.paid is false, the pay hands back code 0 and creates
 * one order. Once it is true, the pay hands back code 1.
 */
package com.appchina.pay.api.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import cn.brivalio.middleware.activity.MiddlewareRun;
import cn.brivalio.middleware.platform.YunPlatform;
import host.DeviceLoading;
import host.GameHttpServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppChinaPayTest {
    /**
     * CONFIG leaves appInfo open, so each request appends its action and fields and then closes
     * the element.
     */
    private static final String CONFIG = "<appInfo><cpId>1001</cpId><gameSeq>1</gameSeq><promptChannel>7</promptChannel>"
        + "<secretKey>" + GameHttpServer.SECRET_KEY + "</secretKey>";

    /**
     * Sends one pay request for amount 6 with extinfo gold and returns the code the middleware
     * hands back, or -1 if it set none.
     */
    private static int pay(Activity caller) throws Exception {
        YunPlatform.getInstance().executeAction(CONFIG + "<action>action_pay_view</action><serverSeq>1</serverSeq>"
            + "<extinfo>gold</extinfo><amount>6</amount></appInfo>", caller, new Intent().putExtras(new Bundle()));
        return MiddlewareRun.run(caller).getIntExtra("code", -1);
    }

    @Test
    public void theStoreLoginThenOnlyAPaidAndSignedPaymentSucceeds() throws Exception {
        GameHttpServer server = new GameHttpServer();
        try {
            DeviceLoading.install(RuntimeEnvironment.getApplication(), server);
            Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
            YunPlatform.getInstance().executeAction(CONFIG + "<action>action_login_view</action></appInfo>", caller, new Intent().putExtras(new Bundle()));
            assertEquals(1, MiddlewareRun.run(caller).getIntExtra("code", -1));
            assertEquals(0, pay(caller));
            assertEquals(1, server.orders);
            // paid is static, so it is reset in finally to keep the paid state from reaching later
            // tests.
            PayProxyActivity.paid = true;
            assertEquals(1, pay(caller));
        } finally {
            PayProxyActivity.paid = false;
            server.close();
        }
    }
}
