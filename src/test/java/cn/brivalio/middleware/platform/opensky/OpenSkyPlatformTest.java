/*
 * Checks OpenSkyLoginReceiver and OpenSkyPlatform with promptChannel 160, first with no
 * GameHttpServer running and then with one.
 */
package cn.brivalio.middleware.platform.opensky;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import cn.brivalio.middleware.util.ClientUtil;
import com.skymobi.opensky.androidho.sdk.Opensky;
import host.GameHttpServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenSkyPlatformTest {

    @Test
    public void withoutTheGameServerLoginFailsAndTheConfigIsFetchedOnceItAnswers() throws Exception {
        ClientUtil.setCongifXML("<appInfo><cpId>1001</cpId><gameSeq>1</gameSeq><promptChannel>160</promptChannel><secretKey>"
            + GameHttpServer.SECRET_KEY + "</secretKey></appInfo>");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // A login-ok broadcast carrying an id and a ticket reaches the receiver while no server is
        // up. The test expects the caller's result to carry code 1004.
        new OpenSkyLoginReceiver(caller, new Intent()).onReceive(caller, new Intent(Opensky.OPEN_SKY_LOGIN_OK)
            .putExtra(Opensky.OPENSKY_ID, 10001L).putExtra(Opensky.OPENSKY_TICKET_ID, "sky-ticket"));
        assertEquals(1004, shadowOf(caller).getResultIntent().getIntExtra("code", 0));
        // This first getInstance runs while no server is up.
        OpenSkyPlatform.getInstance(caller);
        GameHttpServer server = new GameHttpServer();
        try {
            // Called again with the server running, getInstance must leave APP_KEY as "skykey",
            // which the test name ties to the config being fetched.
            OpenSkyPlatform.getInstance(caller);
            assertEquals("skykey", OpenSkyPlatform.APP_KEY);
        } finally {
            server.close();
        }
    }
}
