/*
 * Runs Application through Games.start with a script that schedules a reminder, sends a login with
 * 3 and one with 999, and then pays 12, waiting for each result and keeping it in a named global.
 * The run has 2 frames, then a background step of 4, then 240 frames. The printed output is then
 * searched for each global's value, the server's order count, the notification line and the
 * heartbeat count.
 */
package com.zenravio.shenjiang;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.brivalio.middleware.service.HeartbeatService;
import game.Games;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreLauncherTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Script text: waits until the store request has a result, then keeps it in the global. */
    private static String result(String global) {
        // The loop calls the native that the main loop calls each pass, until the result native
        // stops returning 0. It then puts the result into the named global. Labels are built from
        // the name, so each call needs a distinct global.
        return global + ":;native 1252859529 0;pop;native -1957795366 0;int 0;bin ==;jf " + global + "d;jmp " + global + ";"
            + global + "d:;str " + global + ";int 1;native -1957795366 0;put -2;";
    }

    @Test
    public void theStoreBuildRemindsInTheBackgroundThenLogsInAndPaysFromTheStart() throws Exception {
        String game = Games.withStart(folder.getRoot(), "function Main_0;int 2;int 2;str Hi;native 2007703653 3;pop;int 3;native -1816544675 1;pop;" + result("Login")
            + "int 999;native -1816544675 1;pop;" + result("Refused")
            + "str Info;int 1;native -1836634136 0;put -2;int 12;str gold;native 1833803869 2;pop;" + result("Pay")
            + "loop:;native 1252859529 0;pop;jmp loop").getPath();
        // interval is a static field set before the run starts. The output must not report zero
        // heartbeats.
        HeartbeatService.interval = 5000;
        String printed = Games.start("--activity", Application.class.getName(), "--game", game, "--frames", "2",
            "--background", "4", "--frames", "240");
        assertFalse("heartbeats after the second login", printed.contains("heartbeats: 0"));
        // Each expected fragment only has to appear somewhere in the output, in any order.
        for (String line : new String[] {"Login = 1", "Info = [10001,", "Pay = 2", "Refused = 2", "game server orders: 1",
                "notification: \u795e\u5c06: Hi (icon icon, opens com.zenravio.shenjiang.Application)"}) {
            assertTrue(line, printed.contains(line));
        }
    }
}
