/*
 * Checks text rendering by running scripts and counting the GL calls that GLRecorder records. draw
 * wraps each script body in a Main_0 that first makes a call with 16, 128 and 128, so every test
 * draws on the same kind of setup. setUp installs glyphs.img, which the text-area test reads
 * through its area script. The tests cover the system font's atlas uploads and colour, line
 * breaking and ranged drawing in a text area, typing state, and a font larger than 64 pixels.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static engine.ScriptRun.call;
import static engine.ScriptRun.count;

import java.util.List;
import javax.microedition.khronos.egl.GLRecorder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextTest {

    @Before
    public void setUp() throws Exception {
        ScriptRun.setUp();
        ScriptRun.initImages();
        Images.install("glyphs.img", 1024, 8, 96, -1);
    }

    private List<String> draw(String body) throws Exception {
        // The prefix and the trailing null;ret make the body run inside one Main_0 that returns.
        return ScriptRun.draw("function Main_0;int 16;int 128;int 128;" + call(1158881375, 3) + body + "null;ret");
    }

    @Test
    public void systemFontDrawsStringsAndNumbersFromItsAtlas() throws Exception {
        // The colour pushed as 16711680 (0xFF0000) must show up as glColor4f(1.0, 0.0, 0.0, 1.0).
        // Two strings and two numbers are drawn, and the test expects four uploads and four draws.
        List<String> calls = draw("int 5;num 16711680;" + call(867433675, 2) + "int 16;int 5;int 0;int 0;" + call(212506438, 4)
            + "str W;int 1;str ab;native 1433735847 1;put -2;str W2;int 1;int 16;str ab;native 1433735848 2;put -2;"
            + "str Hi;int 10;int 20;int 0;" + call(968341738, 4) + "int -7;int 10;int 40;int 0;" + call(1581860386, 4));
        assertTrue(GLRecorder.textures().contains("texture 128x128"));
        assertEquals(4, count(calls, "glTexSubImage2D"));
        assertEquals(4, count(calls, "glDrawElements"));
        assertTrue(calls.contains("glColor4f(1.0, 0.0, 0.0, 1.0)"));
        assertTrue(ScriptRun.global("W").getScalar() > 0);
        // W and W2 come from two different natives given the same text "ab"; the test expects both
        // to be positive and equal.
        assertEquals(ScriptRun.global("W").getScalar(), ScriptRun.global("W2").getScalar());
    }

    @Test
    public void textAreaBreaksLinesDrawsARangeAndTypesOut() throws Exception {
        // Keeps two native results in locals 0 and 1 and stores a third result in the global
        // Lines. The 12-letter text is expected to give 3 lines.
        String area = "str glyphs.img;int 8;int 0;native 1527074345 3;set 0;str ABCDEFGHIJKL;local 0;int 16;int 40;int 10;int 1;int 0;"
            + "native -1135134034 7;set 1;str Lines;int 1;local 1;native 1343431209 1;put -2;";
        List<String> calls = draw(area + "local 1;int 1;int 2;int 0;int 0;" + call(-73412601, 5));
        assertEquals(3, ScriptRun.global("Lines").getScalar());
        assertEquals(7, count(calls, "glDrawElements"));
        // Calls a native with 1 and 3, then draws the range 0 to -1, which is expected to give
        // three draws. The native result is stored in Typing, and textMovie must be set in
        // GsConfig.
        calls = draw(area + "local 1;int 1;int 3;" + call(-2008248523, 3) + "local 1;int 0;int -1;int 0;int 0;" + call(-73412601, 5)
            + "str Typing;int 1;local 1;native -236512321 1;put -2;");
        assertEquals(3, count(calls, "glDrawElements"));
        assertTrue(ScriptRun.global("Typing").isTruthy());
        assertTrue(GsConfig.getBoolean("textMovie"));
        // The same area built from A, a tab, B and $ is expected to give a single line.
        draw(area.replace("ABCDEFGHIJKL", "A\tB$"));
        assertEquals(1, ScriptRun.global("Lines").getScalar());
    }

    @Test
    public void aFontLargerThan64PixelsDrawsItsGlyphs() throws Exception {
        List<String> calls = ScriptRun.draw("function Main_0;int 72;int 512;int 512;" + call(1158881375, 3)
            + "int 72;int 5;int 0;int 0;" + call(212506438, 4) + "str Hi;int 10;int 20;int 0;" + call(968341738, 4) + "null;ret");
        // The 72-pixel font draws a two-character string and is expected to make two glyph
        // uploads.
        assertEquals(2, count(calls, "glTexSubImage2D"));
    }
}
