/*
 * Runs a NotifyThread on the test thread for promptChannel 8 and checks that it starts the push
 * service with the brivalio_icon drawable.
 */
package cn.brivalio.middleware.thread;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import cn.brivalio.middleware.util.ClientUtil;
import com.zenravio.shenjiang.R;
import host.StandInLibrary;
import org.androidpn.client.ServiceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotifyThreadTest {

    @Test
    public void pushStartsWhenThePlatformLibraryAsksForIt() {
        ClientUtil.setCongifXML("<appInfo><cpId>1001</cpId><gameSeq>1</gameSeq><promptChannel>8</promptChannel></appInfo>");
        // run is called directly rather than start, so its work is complete before the started
        // service is read.
        new NotifyThread(StandInLibrary.class, new StandInLibrary(), RuntimeEnvironment.getApplication()).run();
        Intent push = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServiceManager.SERVICE_ACTION, push.getAction());
        // The default 0 passed here cannot equal a real drawable id, so a missing icon extra fails
        // the check.
        assertEquals(R.drawable.brivalio_icon, push.getIntExtra("icon", 0));
    }
}
