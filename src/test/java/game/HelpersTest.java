/*
 * Exercises many script helper natives, each test in a single step, and checks the globals they
 * leave behind. The first test covers sorting, regex matching, fitting text to a width and an
 * encode/decode round trip, and checks that two argument-less natives clear the key and pointer
 * state set beforehand. The second covers substring, regex replace, changing a global by
 * reference, random numbers, time values and logging, with System.out captured to find the log
 * line.
 */
package game;

import static engine.ScriptRun.global;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import engine.KeyState;
import engine.PointerTracker;
import engine.ScriptRun;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Random;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final ScriptStage stage = new ScriptStage(null) { };

    @Before
    public void setUp() {
        ScriptRun.setUp();
    }

    @Test
    public void stageHelpersSortMatchFitEncodeAndClear() throws Exception {
        // Key 3 is pressed and the pointer is down at (5, 5), so the final two natives can be
        // checked for clearing them.
        KeyState.setKeyState(3, true);
        PointerTracker.updatePosition(5, 5, true);
        // Builds [3,2,1,5,9,2,4,1] in local 0. The expected result keeps the values as pairs,
        // (4,1), (3,2), (9,2), (1,5), ordered by each pair's second value.
        ScriptRun.start(stage, "function Main_0;int 3;append 0;int 2;append 0;int 1;append 0;int 5;append 0;"
            + "int 9;append 0;int 2;append 0;int 4;append 0;int 1;append 0;local 0;int 2;native -1950061964 2;pop;"
            + "str Sorted;int 1;local 0;put -2;"
            + "str M;int 1;str ab12;str [a-z]+[0-9]+;native -1406229742 2;put -2;"
            + "str F1;int 1;str ab\u4e2d;int 3;native 56092225 2;put -2;str F2;int 1;str ab\u4e2d;int 4;native 56092225 2;put -2;"
            + "str E;int 1;str hello \u4e16\u754c;native 1613773015 1;put -2;"
            + "str D;int 1;str E;int 1;get -2;native 620836351 1;put -2;str Q;int 1;int 50;native -894746414 1;put -2;"
            + "native -747103171 0;pop;native -751710205 0;pop;null;ret");
        ScriptRun.steps(1);
        assertEquals("[4,1,3,2,9,2,1,5]", global("Sorted").toString());
        assertTrue(global("M").isTruthy());
        // The same string with one CJK character fails with width 3 and passes with width 4.
        assertFalse(global("F1").isTruthy());
        assertTrue(global("F2").isTruthy());
        assertEquals("hello \u4e16\u754c", global("D").getString());
        // E must not contain the plain text, and decoding it into D must give the original back.
        assertFalse(global("E").getString().contains("hello"));
        assertEquals(7, global("Q").getScalar());
        assertFalse(KeyState.isKeyActive(3));
        // The two argument-less natives at the end of the script must leave key 3 inactive and the
        // pointer state at 0.
        assertEquals(0, PointerTracker.getState());
    }

    @Test
    public void textNumberTimeAndLogHelpers() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.out is swapped here and restored in finally so that later output is not captured.
        System.setOut(new PrintStream(log, true));
        try {
            ScriptRun.start(new engine.CommandRunner(null), "function Main_0;str S;int 1;str abcde;int 1;int 3;native -2061096091 3;put -2;"
                + "str R;int 1;str a1b22;str [0-9]+;str #;native -455417496 3;put -2;"
                + "str B;int 1;int 5;put -2;str B;int 1;refpath -2;int 1;bool 1;native 1388460607 3;pop;"
                + "str G;int 1;int 6;int 1;native 1949573066 2;put -2;"
                + "int 42;native -2055247305 1;pop;str N;int 1;int 1000;native -1966667477 1;put -2;"
                + "int 2;int 7;native -2055247304 2;pop;str N2;int 1;int 2;int 1000;native -1966667476 2;put -2;"
                + "str T;int 1;native -804281613 0;put -2;str U;int 1;native 207089077 0;put -2;"
                + "str logged;native 896593483 1;pop;null;ret");
            ScriptRun.steps(1);
        } finally {
            System.setOut(out);
        }
        // Start 1 and end 3 on abcde give "bc", so the end index is excluded.
        assertEquals("bc", global("S").getString());
        // Each run of digits becomes a single #, so a1b22 gives a#b#.
        assertEquals("a#b#", global("R").getString());
        // B starts at 5, and the call through its reference with 1 and true is expected to leave
        // 7.
        assertEquals(7, global("B").getScalar());
        assertTrue(global("G").isTruthy());
        // The seeded values must match java.util.Random: seed 42 then bound 1000 for N, and slot 2
        // with seed 7 for N2.
        assertEquals(new Random(42).nextInt(1000), global("N").getScalar());
        assertEquals(new Random(7).nextInt(1000), global("N2").getScalar());
        assertTrue(global("T").getScalar() >= 0);
        // U must be within 5 seconds of the current epoch seconds.
        assertTrue(Math.abs(global("U").getScalar() - System.currentTimeMillis() / 1000) < 5);
        assertTrue(log.toString().contains("] logged"));
    }
}
