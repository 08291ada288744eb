package cn.brivalio.middleware.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import cn.brivalio.middleware.util.ClientUtil;
import host.DeviceLoading;
import host.GameHttpServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String click(MainActivity activity, String label) throws Exception {
        ViewGroup buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View button = buttons.getChildAt(i);
            if (((Button) button).getText().toString().equals(label)) button.performClick();
        }
        MiddlewareRun.run(activity);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void platformButtonsShowTheirResults() throws Exception {
        GameHttpServer server = new GameHttpServer();
        try {
            DeviceLoading.install(RuntimeEnvironment.getApplication(), server);
            ClientUtil.setTicket(null);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals("1:10001", click(activity, "91\u767b\u5f55"));
            assertEquals("0", click(activity, "91\u652f\u4ed8"));
            assertEquals("1:10002", click(activity, "\u65af\u51ef\u767b\u5f55"));
            assertEquals("0", click(activity, "\u65af\u51ef\u652f\u4ed8"));
            assertEquals("1:store-user", click(activity, "\u4e91\u6e38\u6e38\u767b\u5f55"));
        } finally {
            server.close();
        }
    }
}
