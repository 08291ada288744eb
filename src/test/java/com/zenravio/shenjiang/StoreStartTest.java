/*
 * Initialises YunPlatform with a callback for promptChannel 168 and then 5, expecting each to
 * answer 1. It then initialises channel 8 without a callback and starts Application with
 * NdCommplatform.updateResult set to 5, after which the activity must be finishing.
 */
package com.zenravio.shenjiang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import cn.brivalio.middleware.platform.YunPlatform;
import com.nd.commplatform.NdCommplatform;
import game.Games;
import host.GameHttpServer;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoreStartTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void channelsSetUpTheirPlatformAndAForcedUpdateFinishesTheGame() throws Exception {
        GameHttpServer server = new GameHttpServer();
        try {
            Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
            List<Integer> answers = new ArrayList<>();
            for (String channel : new String[] {"168", "5"}) {
                // answers::add collects each callback value in order, so [1, 1] means each channel
                // answered 1 exactly once.
                YunPlatform.getInstance().init("<appInfo><cpId>1001</cpId><gameSeq>1</gameSeq><promptChannel>" + channel
                    + "</promptChannel><secretKey>" + GameHttpServer.SECRET_KEY + "</secretKey></appInfo>", plain,
                    new Intent().putExtras(new Bundle()), answers::add);
            }
            assertEquals(List.of(1, 1), answers);
            // Channel 8 uses the three-argument init, with no callback and no secret key. Idling
            // the main looper afterwards runs any work that init posted.
            YunPlatform.getInstance().init("<appInfo><promptChannel>8</promptChannel></appInfo>", plain, new Intent());
            shadowOf(Looper.getMainLooper()).idle();
            // updateResult is static and is set before the launch, so the launched activity meets
            // the value 5 during startup.
            NdCommplatform.updateResult = 5;
            Launcher host = Launcher.start(Application.class, Games.withStart(folder.getRoot(),
                "function Main_0;loop:;native 1252859529 0;pop;jmp loop"), 800, 480);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(host.activity.isFinishing());
            host.stop();
        } finally {
            server.close();
        }
    }
}
