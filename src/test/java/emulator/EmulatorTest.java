package emulator;

import static org.junit.Assert.assertTrue;

import host.Launcher;
import javax.microedition.khronos.egl.GLRecorder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmulatorTest {

    @Test
    public void startsAndClearsInTheColourItsScriptComputes() throws Exception {
        Launcher host = Launcher.start(Emulator.class, null, 800, 480);
        host.runFrames(2);
        host.stop();
        // start.cs sets system colour 2 to 0x330000 + 0x6600 + 0x99 and clears in it each frame
        assertTrue(GLRecorder.lastSummary().contains("clear colour 0.200 0.400 0.600"));
    }
}
