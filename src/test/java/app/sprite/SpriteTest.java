/*
 * Drives sprite buttons through script natives one frame at a time. Pointer input goes in through
 * PointerTracker, and each frame's state comes out as a script global. Drawing is checked by
 * replaying the queued render commands onto a recording GL.
 */
package app.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import engine.Animations;
import engine.CommandRunner;
import engine.GsConfig;
import engine.PointerTracker;
import engine.RenderCommands;
import engine.ScriptRun;
import engine.ScriptThread;
import adapter.AdaEGL11;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.GLRecorder;
import javax.microedition.khronos.opengles.GL11;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpriteTest {

    @Before
    public void setUp() throws Exception {
        ScriptRun.setUp();
        ScriptRun.initImages();
        Animations.install();
    }

    /** One frame of the game loop: the script's frame, then the per-frame resets. */
    private static int frame(String global) {
        // The order mirrors the game loop: the queue is emptied before the script runs, so only
        // this frame's draws stay queued, and pointer history and sprite state are reset after it
        // has read them.
        RenderCommands.reset();
        ScriptThread.stepAll();
        PointerTracker.clearPrevious();
        Sprite.reset();
        return ScriptRun.global(global).getScalar();
    }

    @Test
    public void rectangleButtonPressesClicksAndCanBeDisabled() throws Exception {
        // The button's two sounds need a music rate, a playlist and installed WAV files before the
        // script loads them.
        GsConfig.setNumber("MusicRate", 22050);
        engine.MusicManager.initPlaylist();
        engine.SoundTest.installWav("click.wav", 100);
        engine.SoundTest.installWav("done.wav", 100);
        ScriptRun.start(new CommandRunner(null), "function Main_0;int 40;int 20;int 0;int -1;int 0;native -185436284 5;set 0;"
            + "local 0;str click.wav;str done.wav;native 834866618 3;pop;"
            + "local 0;int 100;int 50;native 2108175911 3;pop;local 0;native 2058609991 1;set 1;str X;int 1;int 0;int 1;get 1;put -2;"
            + "loop:;str S;int 1;local 0;native -237833651 1;put -2;str Off;int 1;get -2;jf on;local 0;bool 0;native -764115704 2;pop;"
            + "on:;native 1252859529 0;pop;jmp loop");
        // No press yet, so the state is 0; X reads back the x position the script passed, 100.
        assertEquals(0, frame("S"));
        assertEquals(100, ScriptRun.global("X").getScalar());
        // Going by the expected states, (110, 60) lies inside the button and (10, 10) outside it.
        PointerTracker.updatePosition(110, 60, true);
        assertEquals(1, frame("S"));
        // After the press, AdaMusic.musicMap holds one entry.
        assertEquals(1, adapter.AdaMusic.musicMap.size());
        PointerTracker.updatePosition(110, 60, false);
        // Releasing gives state 3 one frame after the release frame, then 0 the frame after that.
        frame("S");
        assertEquals(3, frame("S"));
        assertEquals(0, frame("S"));
        PointerTracker.updatePosition(10, 10, true);
        assertEquals(0, frame("S"));
        PointerTracker.updatePosition(10, 10, false);
        frame("S");
        // With "Off" set, the script disables the button each frame, so a press inside it still
        // gives 0.
        GsConfig.setBoolean("Off", true);
        PointerTracker.updatePosition(110, 60, true);
        frame("S");
        assertEquals(0, frame("S"));
    }

    @Test
    public void imageButtonTakesItsAreaFromTheAnimationAndPaints() throws Exception {
        // This button's size comes from the animation; Y reads back 20 after one frame.
        ScriptRun.start(new CommandRunner(null), "function Main_0;str anim.ani;int 2;int -1;int 0;native -185436285 4;set 0;"
            + "local 0;native 2058609991 1;set 1;str Y;int 1;int 1;int 1;get 1;put -2;local 0;str sheet.img;str alt.img;native 779566484 3;pop;"
            + "local 0;native 1945563347 1;pop;null;ret");
        frame("Y");
        assertEquals(20, ScriptRun.global("Y").getScalar());
        EGL10 swap = (EGL10) EGLContext.getEGL();
        swap.eglSwapBuffers(null, null);
        // The frame's queued commands are replayed through AdaEGL11 onto the recording GL between
        // two buffer swaps. The asserts then look in GLRecorder for the translate to (5, 6) and a
        // 64 by 8 texture upload.
        RenderCommands.execute(new AdaEGL11((GL11) GLRecorder.GL));
        swap.eglSwapBuffers(null, null);
        assertTrue(GLRecorder.lastFrame().contains("glTranslatef(5.0, 6.0, 0.0)"));
        assertTrue(GLRecorder.textures().contains("texture 64x8"));
    }
}
