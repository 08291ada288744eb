/*
 * Drives drawing natives through ScriptRun.draw, which runs one frame of a script, replays the
 * queued render commands on a recording GL and returns that frame's GL calls as strings. Each test
 * checks expected calls, their order or values the script reads back. The sheet installed in setUp
 * has 96 quads of 8x8 in a 1024x8 texture, and frame i draws quad i at (i, 2i), which fixes the
 * translations expected below.
 */
package engine;

import static host.ScriptAssembler.nativeName;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static engine.ScriptRun.call;
import static engine.ScriptRun.count;

import adapter.AdaEGL11;
import java.util.List;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.GLRecorder;
import javax.microedition.khronos.opengles.GL11;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawingTest {

    @Before
    public void setUp() throws Exception {
        ScriptRun.setUp();
        // Runs SpriteImage.init at most once per process, guarded by a static flag in ScriptRun.
        ScriptRun.initImages();
        Images.install("sheet.img", 1024, 8, 96, 0xff0000ff);
    }

    private List<String> draw(String body) throws Exception {
        // Each body runs after the sheet's handle is stored in local 0, and null;ret ends Main_0
        // so the frame completes.
        return ScriptRun.draw("function Main_0;str sheet.img;int 0;int 0;native -136516173 3;set 0;" + body + "null;ret");
    }

    @Test
    public void imageFrameIsUploadedAndDrawnAndMeasured() throws Exception {
        List<String> calls = draw("str sheet.img;" + call(1675413508, 1) + "local 0;int 3;" + call(1053982826, 2)
            + "str W;int 1;local 0;int 2;native 1218276406 2;put -2;str H;int 1;local 0;int 2;native 1218290821 2;put -2;");
        // The upload size matches the width and height given to Images.install.
        assertTrue(GLRecorder.textures().contains("texture 1024x8"));
        // Frame 3 draws quad 3 at (3, 2*3) = (3, 6).
        assertTrue(calls.contains("glTranslatef(3.0, 6.0, 0.0)"));
        assertEquals(1, count(calls, "glDrawElements"));
        // W and H come from frame 2's single 8x8 quad.
        assertEquals(8, ScriptRun.global("W").getScalar());
        assertEquals(8, ScriptRun.global("H").getScalar());
    }

    @Test
    public void transformedFrameIsMirrored() throws Exception {
        List<String> calls = draw("local 0;int 1;int 50;int 60;int 4;" + call(1053982829, 5));
        assertTrue(calls.contains("glTranslatef(50.0, 60.0, 0.0)"));
        // With argument 4 the frame is expected to flip horizontally: x scaled by -1, y unchanged.
        assertTrue(calls.contains("glScalef(-1.0, 1.0, 1.0)"));
    }

    @Test
    public void imageFontDrawsNumbersAndStrings() throws Exception {
        // The draw counts match the character counts, three for "-42" and two for "A1".
        assertEquals(3, count(draw("local 0;int -42;int 10;int 10;int 0;" + call(1581860387, 5)), "glDrawElements"));
        assertEquals(2, count(draw("local 0;str A1;int 10;int 10;int 0;" + call(968341739, 5)), "glDrawElements"));
    }

    @Test
    public void shapesOutlinedAndFilled() throws Exception {
        List<String> calls = draw("int 1;int 2;int 30;int 40;" + call(-381918848, 4) + "int 1;int 2;int 30;int 40;" + call(-1759097887, 4)
            + "int 50;int 50;int 9;" + call(1969938920, 3) + "int 50;int 50;int 9;" + call(1761278759, 3));
        // Mode 6 is GL_TRIANGLE_FAN for filled shapes and 2 is GL_LINE_LOOP for outlines; each
        // circle uses 72 vertices.
        assertTrue(calls.contains("glDrawArrays(6, 0, 4)"));
        assertTrue(calls.contains("glDrawArrays(2, 0, 4)"));
        assertTrue(calls.contains("glDrawArrays(2, 0, 72)"));
        assertTrue(calls.contains("glDrawArrays(6, 0, 72)"));
        // The 30x40 rectangle at (1, 2) uploads corners (1,2), (1,42), (31,42), (31,2): eight
        // floats, 32 bytes, into GL_ARRAY_BUFFER (34962).
        assertTrue(calls.contains("glBufferSubData(34962, 0, 32, [1.0, 2.0, 1.0, 42.0, 31.0, 42.0, 31.0, 2.0])"));
    }

    @Test
    public void coloursAlphaTransformsAndClear() throws Exception {
        List<String> calls = draw("int 255;int 51;int 0;" + call(-371755115, 3) + "int 50;" + call(-371755117, 1)
            + "int 5;num 65280;" + call(867433675, 2) + "int 5;" + call(2065786574, 1) + "int 5;" + call(-1149837685, 1)
            + call(-277064392, 0) + "int 10;int 20;" + call(42310591, 2) + "int 45;" + call(1949015247, 1)
            + "int 150;int 200;" + call(589591483, 2) + call(-2055444833, 0));
        // 51 of 255 gives 0.2 for green; the alpha call with 50 then gives 0.5, which later
        // colours keep.
        assertTrue(calls.contains("glColor4f(1.0, 0.2, 0.0, 1.0)"));
        assertTrue(calls.contains("glColor4f(1.0, 0.2, 0.0, 0.5)"));
        // 65280 is 0x00FF00, expected here as pure green at the current alpha.
        assertTrue(calls.contains("glColor4f(0.0, 1.0, 0.0, 0.5)"));
        assertTrue(calls.contains("glClearColor(0.0, 1.0, 0.0, 1.0)"));
        // Rotation is 45 degrees about z, and 150 and 200 become scales 1.5 and 2.0.
        assertTrue(calls.containsAll(List.of("glPushMatrix()", "glTranslatef(10.0, 20.0, 0.0)", "glRotatef(45.0, 0.0, 0.0, 1.0)",
            "glScalef(1.5, 2.0, 1.0)", "glPopMatrix()")));
    }

    @Test
    public void layersReplayInOrderAndHide() throws Exception {
        String body = "int 3;" + call(412644619, 1) + "int 1;int 2;int 30;int 40;" + call(-381918848, 4)
            + "int 2;" + call(412644619, 1) + "int 1;int 2;int 30;int 40;" + call(-1759097887, 4);
        List<String> calls = draw(body);
        // Layer 2 replays before layer 3 even though layer 3's fill was queued first, so the
        // outline (mode 2) comes before the fill (mode 6).
        assertTrue(calls.indexOf("glDrawArrays(2, 0, 4)") < calls.indexOf("glDrawArrays(6, 0, 4)"));
        calls = draw(body + "int 2;bool 0;" + call(-2110871157, 2));
        // Hiding layer 2 drops its outline while layer 3's fill still draws.
        assertFalse(calls.contains("glDrawArrays(2, 0, 4)"));
        assertTrue(calls.contains("glDrawArrays(6, 0, 4)"));
        draw("int 2;bool 1;" + call(-2110871157, 2));
    }

    @Test
    public void stencilPassesAndClipRectangle() throws Exception {
        List<String> calls = draw(call(-361008073, 0) + call(-1538362817, 0) + call(-539909536, 0)
            + "int 0;int 0;int 20;int 20;" + call(123695623, 4));
        // Stencil test on, every drawn pixel writes 1 (GL_ALWAYS, GL_REPLACE) after the stencil
        // bits are cleared, with alpha test EQUAL 1.0 and colour writes off; then test EQUAL 1
        // with GL_KEEP, alpha test off and colours back on; then stencil off before the clip
        // rectangle's matrix push.
        assertEquals(List.of("glEnable(2960)", "glStencilFunc(519, 1, 1)", "glStencilOp(7680, 7680, 7681)", "glClear(1024)",
            "glEnable(3008)", "glAlphaFunc(514, 1.0)", "glColorMask(false, false, false, false)",
            "glStencilFunc(514, 1, 1)", "glStencilOp(7680, 7680, 7680)", "glDisable(3008)", "glColorMask(true, true, true, true)",
            "glDisable(2960)", "glPushMatrix()"), calls.subList(0, 13));
        assertTrue(calls.contains("glDrawArrays(2, 0, 4)"));
    }

    @Test
    public void customScaledAndNinePatchDraws() throws Exception {
        List<String> calls = draw("str " + nativeName(-1128444550, 0) + ";local 0;int 2;int 10;int 20;int 16;int 24;int 0;int 0;"
            + call(-44017978 + 9, 9) + "str " + nativeName(-987316338, 0) + ";local 0;int 5;int 6;int 40;int 32;"
            + call(-44017978 + 6, 6));
        // The scaled draw stretches the 8x8 frame to 16x24, so the scale is 2 by 3.
        assertTrue(calls.contains("glScalef(2.0, 3.0, 1.0)"));
        assertTrue(calls.contains("glScalef(3.0, 1.0, 1.0)"));
        assertTrue(calls.contains("glScalef(1.0, 2.0, 1.0)"));
        String positions = String.join("\n", GLRecorder.lastSummary());
        // Nine-patch of 40x32 at (5, 6) with 8x8 corners: corners at x 5 and 5+40-8 = 37, y 6 and
        // 6+32-8 = 30; edges start at 13 and 14 and stretch (40-16)/8 = 3 across and (32-16)/8 = 2
        // down, and the centre takes both.
        for (String piece : new String[] {"5.0,6.0 scale 1.00,1.00", "37.0,6.0 scale 1.00,1.00", "5.0,30.0 scale 1.00,1.00",
                "37.0,30.0 scale 1.00,1.00", "13.0,6.0 scale 3.00,1.00", "13.0,30.0 scale 3.00,1.00", "5.0,14.0 scale 1.00,2.00",
                "37.0,14.0 scale 1.00,2.00", "13.0,14.0 scale 3.00,2.00"}) {
            assertTrue(piece, positions.contains(" at " + piece));
        }
    }

    @Test
    public void evictedImagesFreeTheirTexturesOnTheNextPaint() throws Exception {
        // Draws frame 0 so the image owns a texture, and records that texture's name.
        String texture = ScriptRun.boundTexture(draw("local 0;int 0;" + call(1053982826, 2)));
        SpriteImage.clearCache();
        GLRecorder.lastFrame();
        // After the cache is cleared, the delete step must issue exactly one glDeleteTextures, for
        // that name.
        SpriteImage.deleteTextures(new AdaEGL11((GL11) GLRecorder.GL));
        ((EGL10) EGLContext.getEGL()).eglSwapBuffers(null, null);
        assertEquals(List.of("glDeleteTextures(1, [" + texture + "], 0)"),
            GLRecorder.lastFrame().stream().filter(c -> c.startsWith("glDeleteTextures")).toList());
    }
}
