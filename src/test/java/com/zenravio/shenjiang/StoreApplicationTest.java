/*
 * Runs the Application activity with a script that sends one store request per Cmd value and, on
 * every pass of its loop, stores the request's result in the Res and Info globals. The test steps
 * through these requests in turn: a login with Seq 3, a login with Seq 999, a pay, a login left
 * with Back, a user-center request, a reminder, and a login after the server is closed. It checks
 * Res and the intents each step starts.
 */
package com.zenravio.shenjiang;

import static engine.ScriptRun.global;
import static game.Games.on;
import static org.junit.Assert.assertEquals;

import cn.brivalio.middleware.activity.MiddlewareRun;
import engine.GsConfig;
import game.Games;
import host.DeviceLoading;
import host.GameHttpServer;
import host.Launcher;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import android.content.Intent;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoreApplicationTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The script sends a store request; the middleware runs it and hands the result back, which is answered too. */
    private static Intent request(Launcher host, String command) throws Exception {
        // Two frames let the script see Cmd and send its request. The middleware then runs to its
        // end, and two more frames let the script store the result.
        GsConfig.setString("Cmd", command);
        host.runFrames(2);
        Intent result = MiddlewareRun.run(host.activity);
        host.runFrames(2);
        return result;
    }

    @Test
    public void scriptLogsInPaysAndPollsTheResultThroughTheStorePlatform() throws Exception {
        GameHttpServer server = new GameHttpServer();
        DeviceLoading.install(RuntimeEnvironment.getApplication(), server);
        Launcher host = Launcher.start(Application.class, Games.withStart(folder.getRoot(), "function Main_0;loop:;"
            + on("login", "str Seq;int 1;get -2;native -1816544675 1;pop;") + on("pay", "int 12;str gold;native 1833803869 2;pop;")
            + on("center", "str action_user_center_view;native 1012075623 1;pop;") + on("remind", "int 2;int 60;str Hi;native 2007703653 3;pop;")
            + "str Res;int 1;native -1957795366 0;put -2;str Info;int 1;native -1836634136 0;put -2;"
            + "native 1252859529 0;pop;jmp loop"), 800, 480);
        // Starting the game must have set the Channel config to "8".
        assertEquals("8", GsConfig.getString("Channel"));
        // The login command reads Seq and passes it on. With 3 the login succeeds and Info's first
        // entry is user id 10001; with 999 Res becomes State_Fail.
        GsConfig.setNumber("Seq", 3);
        request(host, "login");
        assertEquals(Application.State_Success, global("Res").getScalar());
        assertEquals("10001", ((engine.value.Value) global("Info").getArray().get(0)).getString());
        GsConfig.setNumber("Seq", 999);
        request(host, "login");
        assertEquals(Application.State_Fail, global("Res").getScalar());
        // The pay sent right after the refused login also ends in State_Fail.
        request(host, "pay");
        assertEquals(Application.State_Fail, global("Res").getScalar());
        GsConfig.setString("Cmd", "login");
        host.runFrames(2);
        // This time the middleware is left with Back instead of run. It hands back code 1004, and
        // the script then stores State_Cancel.
        assertEquals(1004, MiddlewareRun.back(host.activity).getIntExtra("code", 0));
        host.runFrames(2);
        assertEquals(Application.State_Cancel, global("Res").getScalar());
        GsConfig.setString("Cmd", "center");
        host.runFrames(2);
        // The user-center command only starts an activity for result with request code 1012.
        // Nothing completes it here.
        assertEquals(1012, shadowOf(host.activity).getNextStartedActivityForResult().requestCode);
        GsConfig.setString("Cmd", "remind");
        host.runFrames(2);
        Intent remind;
        // Started services are skipped until the reminder's "notify" intent. The script's 60
        // arrives as a delay of 60000, a factor of 1000.
        while (!"notify".equals((remind = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).getAction())) { }
        assertEquals(60000, remind.getIntExtra("delay", 0));
        assertEquals(Application.class.getName(), remind.getStringExtra("clazz"));
        // With the server closed, the same Seq 3 login gets code 0 from the middleware, and Res is
        // State_Fail.
        server.close();
        GsConfig.setNumber("Seq", 3);
        assertEquals(0, request(host, "login").getIntExtra("code", -1));
        assertEquals(Application.State_Fail, global("Res").getScalar());
        host.stop();
    }
}
