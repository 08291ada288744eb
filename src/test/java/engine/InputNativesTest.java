/*
 * Checks key and pen input as scripts see it. The script sets key or pointer state through
 * natives, the test advances hold timers or steps threads, and the globals the script writes are
 * compared with the expected query results.
 */
package engine;

import static engine.ScriptRun.global;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputNativesTest {

    @Before
    public void setUp() {
        ScriptRun.setUp();
        KeyState.setKeyMaps(new int[] {19, 20, 21, 22, 23}, new int[] {1, 12, 2, 18});
    }

    @Test
    public void keyStateSetByScriptRepeatsAfterItsDelayAndClears() throws Exception {
        ScriptRun.start(new CommandRunner(null), "function Main_0;str Key_Down;bool 1;native -1045834073 2;pop;loop:;"
            + "str R;int 1;str Key_Down;int 3;int 2;native -1819965284 3;put -2;"
            + "str A;int 1;str Act_Down;native -1819965286 1;put -2;str F;int 1;native -1819965287 0;put -2;"
            + "str Clear;int 1;get -2;jf w;native 1931033070 0;pop;w:;native 1252859529 0;pop;jmp loop");
        List<Boolean> repeats = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            KeyState.advanceHoldTimers();
            ScriptThread.stepAll();
            repeats.add(global("R").isTruthy());
        }
        // Held from the first tick with delay 3 and interval 2, the key reports on ticks 0, 3 and
        // 5: at the press, after three ticks, then every two.
        assertEquals(List.of(true, false, false, true, false, true), repeats);
        assertTrue(global("A").isTruthy());
        assertEquals("Key_Down", global("F").getString());
        // The script's loop tests Clear each frame and then calls the clearing native, so within
        // two steps Act_Down no longer reads as held.
        GsConfig.setBoolean("Clear", true);
        ScriptRun.steps(2);
        assertFalse(global("A").isTruthy());
    }

    @Test
    public void aKeyTappedWithinAFrameIsReportedOnce() throws Exception {
        ScriptRun.start(new CommandRunner(null), "function Main_0;str Key_Up;bool 1;native -1045834073 2;pop;"
            + "str Key_Up;bool 0;native -1045834073 2;pop;str T;int 1;str Key_Up;int 3;int 2;native -1819965284 3;put -2;null;ret");
        ScriptRun.steps(1);
        // Press and release both happen before the query, yet the query still reports the key.
        assertTrue(global("T").isTruthy());
    }

    @Test
    public void penStateSetByScriptIsQueriedAndCleared() throws Exception {
        ScriptRun.start(new CommandRunner(null), "function Main_0;int 30;int 40;bool 1;native 275521198 3;pop;"
            + "int 60;int 40;native 275521197 2;pop;str S;int 1;native -498610017 0;put -2;"
            + "str X;int 1;native 704152902 0;put -2;str Y;int 1;native 704153863 0;put -2;"
            + "native 1931033070 0;pop;native 1252859529 0;pop;str S2;int 1;native -498610017 0;put -2;null;ret");
        ScriptRun.steps(1);
        PointerTracker.clearPrevious();
        ScriptRun.steps(1);
        assertEquals(2, global("S").getScalar());
        assertEquals(60, global("X").getScalar());
        assertEquals(40, global("Y").getScalar());
        // A press at (30, 40) then a move to (60, 40) gives state 2 and that position; after the
        // clearing native the state reads 0.
        assertEquals(0, global("S2").getScalar());
    }
}
