/*
 * Checks how the game reaches Android services by driving its loop through commands written to
 * Cmd. It reads the Android version into a global, and the load command must leave LoadingTick at
 * 0. The input command opens an EditText that the test fills and submits, and the url command
 * starts a VIEW intent. Turning on EnableDebug must make the last frame contain a draw call.
 */
package game;

import static engine.ScriptRun.global;
import static game.Games.on;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import emulator.Emulator;
import engine.GsConfig;
import host.Launcher;
import javax.microedition.khronos.egl.GLRecorder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemServicesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loadingInputBoxUrlVersionAndDebugOverlay() throws Exception {
        Launcher host = Launcher.start(Emulator.class, Games.withStart(folder.getRoot(), "function Main_0;"
            + "int 16;int 128;int 128;native 1158881375 3;pop;str AV;int 1;str AndroidVersion;native -1223786435 1;put -2;loop:;int 16;native 1663939677 1;pop;"
            + on("load", "native 757325680 0;pop;native 1647745739 0;pop;")
            + on("input", "str hi;int 100;int 50;int 200;int 20;int 1;native 1098602858 6;pop;")
            + on("url", "str http://example.invalid/x;native 681844558 1;pop;")
            + "native 1252859529 0;pop;jmp loop"), 800, 480);
        host.runFrames(2);
        // The AndroidVersion query is expected to give "15".
        assertEquals("15", global("AV").getString());
        GsConfig.setString("Cmd", "load");
        host.runFrames(3);
        assertEquals(0, global("LoadingTick").getScalar());
        GsConfig.setString("Cmd", "input");
        host.runFrames(3);
        // The first child of the content view is a RelativeLayout, and its second child is the
        // input box.
        RelativeLayout layout = (RelativeLayout) ((ViewGroup) host.activity.findViewById(android.R.id.content)).getChildAt(0);
        EditText box = (EditText) layout.getChildAt(1);
        assertEquals("hi", box.getText().toString());
        // The box requested at 100, 50 on the 800×480 screen is expected at margins 84 and 28.
        assertEquals(84, ((RelativeLayout.LayoutParams) box.getLayoutParams()).leftMargin);
        assertEquals(28, ((RelativeLayout.LayoutParams) box.getLayoutParams()).topMargin);
        box.setText("typed");
        // Submitting with IME_ACTION_DONE must deliver "typed" to the global input within three
        // frames.
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.runFrames(3);
        assertEquals("typed", global("input").getString());
        GsConfig.setString("Cmd", "url");
        host.runFrames(3);
        // The url command must start an ACTION_VIEW intent carrying the URL as its data.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.invalid/x", view.getDataString());
        GsConfig.setBoolean("EnableDebug", true);
        host.runFrames(3);
        assertTrue(GLRecorder.lastFrame().stream().anyMatch(c -> c.startsWith("glDrawElements")));
        host.stop();
    }
}
