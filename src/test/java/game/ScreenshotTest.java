package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emulator.Emulator;
import host.Launcher;
import host.ScriptAssembler;
import java.io.File;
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

    @Test
    public void screenshotIsReadBackDrawnAndReleasedWithTheSurface() throws Exception {
        File game = Games.withStart(folder.getRoot(), "function Main_0;wait:;native 1252859529 0;pop;str Go;int 1;get -2;jf wait;"
            + "native 1218259635 0;pop;native 1252859529 0;pop;loop:;str " + ScriptAssembler.nativeName(-275134006, 0)
            + ";native -44017977 1;pop;native 1252859529 0;pop;jmp loop");
        Launcher host = Launcher.start(Emulator.class, game, 800, 480);
        engine.GsConfig.setBoolean("Go", true);
        host.runFrames(4);
        assertTrue(GLRecorder.textures().contains("texture 1024x512"));
        String texture = engine.ScriptRun.boundTexture(GLRecorder.lastFrame());
        shadowOf(host.view).getFakeSurfaceHolder().getCallbacks().forEach(c -> c.surfaceDestroyed(null));
        ((EGL10) EGLContext.getEGL()).eglSwapBuffers(null, null);
        assertTrue(GLRecorder.lastFrame().contains("glDeleteTextures(1, [" + texture + "], 0)"));
        host.stop();
        assertEquals(4, new BufferInputStream(ByteBuffer.wrap(new byte[4])).read(new byte[4], 0, 4));
    }
}
