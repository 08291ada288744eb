/*
 * Runs one script that stores values, saves, changes a value, loads, removes an entry and reloads.
 * The test then checks through globals that the values come back as saved.
 */
package app.sprite;

import static engine.ScriptRun.global;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import engine.CommandRunner;
import engine.ScriptRun;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaveDataTest {

    @Before
    public void setUp() {
        // Sets up the script engine again before each test, so no globals carry over from a
        // previous test.
        ScriptRun.setUp();
    }

    @Test
    public void recordValuesAreSavedLoadedRemovedAndSurviveAReload() throws Exception {
        // The script pushes 120 with "gold" before "Saved" is set and 5 with it after. The asserts
        // below expect the 120.
        ScriptRun.start(new CommandRunner(null), "function Main_0;str slot1;native 357096402 1;pop;native -863633313 0;pop;"
            + "str gold;int 120;native 142479327 2;pop;str bag;int 1;append 0;int 2;append 0;local 0;native 142479327 2;pop;"
            + "str tmp;bool 1;native 142479327 2;pop;str tmp;native -1320569657 1;pop;"
            + "str Saved;int 1;native 484543176 0;put -2;str gold;int 5;native 142479327 2;pop;"
            + "str Existed;int 1;native -863633313 0;put -2;str Gold;int 1;str gold;native 153060575 1;put -2;"
            + "str Bag;int 1;str bag;native 153060575 1;native 2001045816 1;put -2;str Tmp;int 1;str tmp;native 153060575 1;put -2;"
            + "native 1442756237 0;pop;str Gone;int 1;str slot1;native 357096402 1;put -2;null;ret");
        ScriptRun.steps(1);
        assertTrue(global("Saved").isTruthy());
        assertTrue(global("Existed").isTruthy());
        assertEquals(120, global("Gold").getScalar());
        assertEquals(2, global("Bag").getScalar());
        // Kind 0 means the "tmp" entry was not found after the reload.
        assertEquals(0, global("Tmp").getKind());
        // "Gone" repeats the first call on slot1 at the end and must now be false.
        assertFalse(global("Gone").isTruthy());
    }
}
