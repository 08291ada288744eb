/*
 * Starts a game that waits until the test sets Go, calls one native once, and then each frame
 * calls another native with a name built from a native id. GLRecorder's output is used to check
 * the texture size, that destroying the surface deletes the texture, and the scale used on a large
 * screen. The first test also checks that BufferInputStream.read returns only as many bytes as its
 * buffer holds.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emulator.Emulator;
import host.Launcher;
import host.ScriptAssembler;
import java.nio.ByteBuffer;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.GLRecorder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Starts a game on a screen of this size that takes a screenshot once the test says Go, and draws it back each frame. */
    private Launcher screenshot(int width, int height) throws Exception {
        // Go is false before the start so the script stays in its wait loop until the line below
        // sets it.
        engine.GsConfig.setBoolean("Go", false);
        Launcher host = Launcher.start(Emulator.class, Games.withStart(folder.getRoot(), "function Main_0;wait:;native 1252859529 0;pop;"
            + "str Go;int 1;get -2;jf wait;native 1218259635 0;pop;native 1252859529 0;pop;loop:;str " + ScriptAssembler.nativeName(-275134006, 0)
            + ";native -44017977 1;pop;native 1252859529 0;pop;jmp loop"), width, height);
        engine.GsConfig.setBoolean("Go", true);
        host.runFrames(4);
        return host;
    }

    @Test
    public void screenshotIsReadBackDrawnAndReleasedWithTheSurface() throws Exception {
        Launcher host = screenshot(800, 480);
        // The 800×480 screen rounds up to power-of-two sides, 1024×512.
        assertTrue(GLRecorder.textures().contains("texture 1024x512"));
        String texture = engine.ScriptRun.boundTexture(GLRecorder.lastFrame());
        // Fires surfaceDestroyed on every callback of the fake holder. The swap that follows must
        // record deletion of the texture bound in the last frame.
        shadowOf(host.view).getFakeSurfaceHolder().getCallbacks().forEach(c -> c.surfaceDestroyed(null));
        ((EGL10) EGLContext.getEGL()).eglSwapBuffers(null, null);
        assertTrue(GLRecorder.lastFrame().contains("glDeleteTextures(1, [" + texture + "], 0)"));
        host.stop();
        // The wrapped buffer holds 4 bytes, so a read asking for 8 returns 4.
        assertEquals(4, new BufferInputStream(ByteBuffer.wrap(new byte[4])).read(new byte[8], 0, 8));
    }

    @Test
    public void aWideScreenShotIsReadInHalvedRowsThatFitTheBuffer() throws Exception {
        // The width 1706 rounds up to 2048 texels.
        Launcher host = screenshot(1706, 1024);
        // Drawn back at a quarter of the rows: 1024 rows of 2048 texels are halved twice to fit the buffer.
        assertTrue(GLRecorder.lastFrame().contains("glScalef(0.46864015, 1.8745606, 1.0)"));
        host.stop();
    }
}
