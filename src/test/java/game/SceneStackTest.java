/*
 * Checks a scene stack through three scripts. start.cs counts its starts and its loop ticks and
 * handles enter, top and exit. scene.cs counts how often it is entered and handles back and
 * replace. other.cs sets two globals and handles clear and restart. command writes Cmd and runs
 * three frames, and Games.on clears Cmd when it matches, so each command fires once.
 */
package game;

import static engine.ScriptRun.global;
import static game.Games.on;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import emulator.Emulator;
import engine.GsConfig;
import host.Launcher;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SceneStackTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Launcher host;

    private static String count(String global) {
        // Script text that raises the named global by one each time it runs, as the Starts and
        // InScene assertions expect.
        return "str " + global + ";int 1;int 1;int 11;opput -2;";
    }

    private static final String LOOP_END = "native 1252859529 0;pop;jmp loop";

    private void command(String command) throws Exception {
        GsConfig.setString("Cmd", command);
        host.runFrames(3);
    }

    @Test
    public void scenesEnterGoBackReplaceClearRestartAndExit() throws Exception {
        File game = Games.withStart(folder.getRoot(), "function Main_0;" + count("Starts") + "loop:;"
            + count("StartTicks") + on("enter", "str scene.cs;native 849995957 1;pop;") + on("top", "native 553317626 0;pop;")
            + on("exit", "native -210896415 0;pop;") + LOOP_END);
        Files.writeString(new File(game, "scene.cs.asm").toPath(), "function Main_0;" + count("InScene") + "loop:;"
            + on("back", "native 553317626 0;pop;") + on("replace", "str other.cs;native -693133939 1;pop;") + LOOP_END);
        Files.writeString(new File(game, "other.cs.asm").toPath(), "function Main_0;str Other;int 1;bool 1;put -2;str other;int 1;bool 1;put -2;loop:;"
            + on("clear", "native -1921341406 0;pop;") + on("restart", "native -1163155950 0;pop;") + LOOP_END);
        host = Launcher.start(Emulator.class, game, 800, 480);
        host.runFrames(2);
        assertEquals(1, global("Starts").getScalar());
        command("enter");
        assertEquals(1, global("InScene").getScalar());
        int ticks = global("StartTicks").getScalar();
        // While the scene is open, StartTicks must stay the same, so start.cs's loop is not
        // running.
        host.runFrames(3);
        assertEquals(ticks, global("StartTicks").getScalar());
        command("back");
        // After back, start.cs must be ticking again.
        assertTrue(global("StartTicks").getScalar() > ticks);
        command("enter");
        assertEquals(2, global("InScene").getScalar());
        command("replace");
        assertTrue(global("Other").isTruthy());
        command("clear");
        command("restart");
        // After restart, start.cs runs again (Starts is 2). The global other is gone while Other
        // remains.
        assertEquals(2, global("Starts").getScalar());
        assertNull(global("other"));
        assertTrue(global("Other").isTruthy());
        int starts = global("StartTicks").getScalar();
        command("top");
        assertTrue(global("StartTicks").getScalar() > starts);
        command("exit");
        // The exit command must leave the activity finishing.
        assertTrue(host.activity.isFinishing());
        host.stop();
    }
}
