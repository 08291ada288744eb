package emulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.Launcher;
import javax.microedition.khronos.egl.GLRecorder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmulatorTest {

    @Test
    public void startsScaledToTheScreenAndClearsInTheColourItsScriptComputes() throws Exception {
        Launcher host = Launcher.start(Emulator.class, null, 1280, 720);
        host.runFrames(2);
        host.stop();
        // start.cs sets system colour 2 to 0x330000 + 0x6600 + 0x99 and clears in it each frame
        assertTrue(GLRecorder.lastSummary().contains("clear colour 0.200 0.400 0.600"));
        // the 800x480 game fills the 1280x720 screen's height: scale 1.5, no offset, 853 wide
        assertEquals(853, engine.GsConfig.getNumber("ScreenW"));
        assertTrue(GLRecorder.lastSummary().get(2).startsWith("shape mode 6 at 0.0,0.0 scale 1.50,1.50"));
    }
}
