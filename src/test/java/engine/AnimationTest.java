/*
 * Runs small scripts through ScriptRun.draw with an animation from anim.ani held in local 0, then
 * checks the recorded GL calls and the globals the scripts put. Before each test, setUp resets the
 * script runtime and images, installs a 256x16 big.img, and installs the animations, in that
 * order.
 */
package engine;

import static engine.ScriptRun.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import javax.microedition.khronos.egl.GLRecorder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnimationTest {

    @Before
    public void setUp() throws Exception {
        ScriptRun.setUp();
        ScriptRun.initImages();
        Images.install("big.img", 256, 16, 8, -1);
        Animations.install();
    }

    /**
     * Wraps body so it runs after a native given anim.ani and 0, 0 has set local 0, and so the
     * function returns null. The result is the recorded GL call list.
     */
    private List<String> draw(String body) throws Exception {
        return ScriptRun.draw("function Main_0;str anim.ani;int 0;int 0;native -2055969699 3;set 0;" + body + "null;ret");
    }

    @Test
    public void cursorAdvancesToTheEndAndLoopsOnALoopingFrame() throws Exception {
        // F1, F2 and F3 record answers at three points. F1 is taken after two advance calls, F2 is
        // the next advance's own answer, and F3 is taken after a call with 1 and two further
        // advances. The expected false, true, false is what the test's name calls reaching the end
        // and then looping.
        List<String> calls = draw("str anim.ani;" + call(-897212307, 1) + "local 0;" + call(1052606391, 1) + "local 0;" + call(1052606391, 1)
            + "str F1;int 1;local 0;native -327869828 1;put -2;str F2;int 1;local 0;native 1052606391 1;put -2;"
            + "local 0;int 1;" + call(1647024290, 2) + "local 0;" + call(1052606391, 1) + "local 0;" + call(1052606391, 1)
            + "str F3;int 1;local 0;native -327869828 1;put -2;");
        assertFalse(ScriptRun.global("F1").isTruthy());
        assertTrue(ScriptRun.global("F2").isTruthy());
        assertFalse(ScriptRun.global("F3").isTruthy());
        // Both offsets, 5,6 and 7,6, must appear among the translations, so more than one frame
        // position was drawn.
        assertTrue(calls.contains("glTranslatef(5.0, 6.0, 0.0)"));
        assertTrue(calls.contains("glTranslatef(7.0, 6.0, 0.0)"));
    }

    @Test
    public void transformedDrawRemappedImagesAndRenderLayers() throws Exception {
        // Two remappings are installed: sheet.img to alt.img, then alt.img to big.img. A 256x16
        // texture among the recorded textures shows the chain reached big.img.
        List<String> calls = draw("local 0;str sheet.img;str alt.img;" + call(-1700757819, 3) + "local 0;str alt.img;str big.img;"
            + call(-1700757819, 3) + "int 3;append 1;int 2;append 1;local 0;local 1;" + call(-2838769, 2)
            + "local 0;int 100;int 200;int 4;" + call(1231986261, 4));
        assertTrue(GLRecorder.textures().contains("texture 256x16"));
        assertTrue(calls.contains("glScalef(-1.0, 1.0, 1.0)"));
        // The 50,0 translation must be recorded before the 5,6 one.
        assertTrue(calls.indexOf("glTranslatef(50.0, 0.0, 0.0)") < calls.indexOf("glTranslatef(5.0, 6.0, 0.0)"));
    }

    @Test
    public void frameEventsAreaRecordsAndBounds() throws Exception {
        draw("local 0;native 856725942 1;set 2;str A;int 1;int 4;int 1;get 2;put -2;str A0;int 1;local 2;native 2001045816 1;put -2;"
            + "local 0;native 908576697 1;set 3;str B;int 1;int 2;int 1;get 3;put -2;"
            + "local 0;int 1;" + call(-903520643, 2) + "local 0;native -61787980 1;set 4;str E;int 1;int 0;int 1;get 4;put -2;");
        // Each global is read from a value a native left in locals 2 to 4, so these numbers depend
        // on the installed animation data.
        assertEquals(5, ScriptRun.global("A0").getScalar());
        assertEquals(40, ScriptRun.global("A").getScalar());
        assertEquals(32, ScriptRun.global("B").getScalar());
        assertEquals(77, ScriptRun.global("E").getScalar());
    }
}
