/*
 * Sends a login and then a pay request through YunPlatform with promptChannel 168 to a local
 * GameHttpServer, finishing each with MiddlewareRun.run. The login must hand back code 1, user id
 * 10001 and the ticket ClientUtil now holds. The pay must hand back code 0 and leave exactly one
 * order on the server.
 */
package cn.brivalio.middleware.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import cn.brivalio.middleware.platform.YunPlatform;
import cn.brivalio.middleware.util.ClientUtil;
import host.DeviceLoading;
import host.GameHttpServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UcPlatformTest {

    @Test
    public void ucLoginHandsBackTheUserAndTicketAndAPayCreatesAnUnpaidOrder() throws Exception {
        GameHttpServer server = new GameHttpServer();
        try {
            // The ticket is cleared before the login, so the ticket compared afterwards can only
            // come from this login.
            DeviceLoading.install(RuntimeEnvironment.getApplication(), server);
            ClientUtil.setTicket(null);
            Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
            // config has no opening appInfo tag and no action. Each request prefixes both, so the
            // two requests share cpId, gameSeq, channel and secret key.
            String config = "<cpId>1001</cpId><gameSeq>1</gameSeq><promptChannel>168</promptChannel><secretKey>"
                + GameHttpServer.SECRET_KEY + "</secretKey></appInfo>";
            YunPlatform.getInstance().executeAction("<appInfo><action>action_login_view</action>" + config, caller, new Intent().putExtras(new Bundle()));
            Intent result = MiddlewareRun.run(caller);
            assertEquals(1, result.getIntExtra("code", 0));
            assertEquals("10001", result.getStringExtra("userid"));
            assertEquals(ClientUtil.getTicket(), result.getStringExtra("ticket"));
            YunPlatform.getInstance().executeAction("<appInfo><action>action_pay_view</action><serverSeq>1</serverSeq><extinfo>gold</extinfo>"
                + "<amount>6</amount>" + config, caller, new Intent().putExtras(new Bundle()));
            // Code 0 together with one recorded order is what the test's name calls an unpaid
            // order.
            assertEquals(0, MiddlewareRun.run(caller).getIntExtra("code", -1));
            assertEquals(1, server.orders);
        } finally {
            // The server is closed in finally, so a failing assertion does not leave it running.
            server.close();
        }
    }
}
