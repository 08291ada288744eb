/*
 * Runs the full start through Games.start with a TCP game server, a tilt, typed text, a back key
 * and a click on 确定. The test then checks the lines the launcher printed. A free port is chosen
 * and passed to the game server through a system property, which is cleared afterwards.
 */
package game;

import static org.junit.Assert.assertTrue;

import adapter.AdaResource;
import engine.SoundTest;
import java.net.ServerSocket;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theStartPlaysTheDevicesPartForTheEngine() throws Exception {
        int port;
        // Port 0 asks the system for a free port, and the socket is closed straight away so the
        // game server can bind to it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("stub.gameserver.port", String.valueOf(port));
        AdaResource.initialize(RuntimeEnvironment.getApplication());
        SoundTest.installWav("bgm.wav", 1000);
        String game = Games.withStart(folder.getRoot(), "function Main_0;str 127.0.0.1;num " + port + ";num 1500;int 100;native -933553187 4;pop;"
            + "bool 1;append 0;str ab;append 0;int 7;local 0;native -1232834734 2;pop;str bgm.wav;bool 0;native -1905666137 2;pop;"
            + "str hi;int 100;int 50;int 200;int 20;int 1;native 1098602858 6;pop;str http://example.invalid/x;native 681844558 1;pop;"
            + "loop:;str Last;int 1;ref 2;native 1450650532 1;put -2;str Last;int 1;get -2;int 0;bin >;jf skip;str Reply;int 1;local 2;put -2;skip:;"
            + "str GX;int 1;native -1233137423 0;put -2;native 1252859529 0;pop;jmp loop").getPath();
        String printed;
        try {
            printed = Games.start("--game", game, "--tcp", "--frames", "30", "--tilt", "1.5,2.5,9.8", "--type", "typed",
                "--frames", "10", "--key", "4", "--click", "\u786e\u5b9a", "--frames", "5");
        } finally {
            // Cleared in finally so later tests do not see the port.
            System.clearProperty("stub.gameserver.port");
        }
        // the exit dialog pauses the game, which mutes its music
        for (String line : new String[] {"game server (TCP): 127.0.0.1:" + port, "intent: android.intent.action.VIEW http://example.invalid/x",
                "dialog: [\u662f\u5426\u9000\u51fa\u6e38\u620f\uff1f, \u53d6\u6d88, \u786e\u5b9a]", "finished: emulator.Emulator",
                "rate 22050 volume 0.00 bytes 1998 stopped", "GX = 15", "input = typed", "Reply = [false,AB]"}) {
            assertTrue(line, printed.contains(line));
        }
    }
}
