/*
 * Exercises the script VM on assembled source: each test installs a script through ScriptRun, runs
 * frames with steps, and checks the globals it wrote or the exception it raised. In this source
 * str Name;int 1;value;put -2 stores value in global Name, set n and local n store and load
 * locals, and native h n calls a native with n arguments. ScriptRun.setUp destroys threads a
 * previous test left alive.
 */
package engine;

import static engine.ScriptRun.global;
import static engine.ScriptRun.start;
import static engine.ScriptRun.steps;
import static host.ScriptAssembler.nativeName;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import engine.value.Value;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScriptThreadTest {
    /**
     * Ends the thread's work for the current step; the waits test shows code after it running on
     * the next stepAll.
     */
    private static final String WAIT_FRAME = "native 1252859529 0;pop";
    /**
     * Shared runner for the tests that pass one; the others start their root thread with null.
     */
    private final CommandRunner runner = new CommandRunner(null);

    @Before
    public void setUp() {
        ScriptRun.setUp();
    }

    @Test
    public void functionCallsAnotherAndSetsGlobal() throws Exception {
        // Arguments are popped last first: set 1 takes 22 and set 0 takes 20, so the sum is 42.
        start(null, "function Main_0;int 20;int 22;call Add_2 1;set 0;str total;int 1;local 0;put -2;ret;"
            + "function Add_2;set 1;set 0;local 0;local 1;bin +;ret");
        steps(1);
        assertEquals(42, global("total").getScalar());
    }

    @Test
    public void operatorsConditionsAndSwitch() throws Exception {
        start(null, "function Main_0;"
            + "str A;int 1;int 7;int 6;bin *;int 2;bin -;int 4;bin /;put -2;"
            + "str B;int 1;int 17;int 5;bin %;int 3;bin <;put -2;"
            + "str C;int 1;bool 1;bool 0;bin &&;unary !;put -2;"
            + "str D;int 1;str ab;int 12;bin +;put -2;"
            + "str E;int 1;int 5;unary neg;put -2;"
            + "str F;int 1;int 3;int 2;bin >;jf no;str yes;jmp end;no:;str no;end:;put -2;"
            + "str G;int 1;int 2;int 1;case one;int 2;case two;pop;str none;jmp done;one:;str one;jmp done;two:;str two;done:;put -2;"
            + "ret");
        steps(1);
        assertEquals(10, global("A").getScalar());
        assertTrue(global("B").isTruthy());
        assertTrue(global("C").isTruthy());
        assertEquals("ab12", global("D").getString());
        assertEquals(-5, global("E").getScalar());
        assertEquals("yes", global("F").getString());
        assertEquals("two", global("G").getString());
    }

    @Test
    public void scriptVariablesListPathsAndStructs() throws Exception {
        start(null, "function Main_0;"
            + "str v;int 1;int 5;put -1;call Other_0 0;pop;"
            + "int 10;append 0;int 20;append 0;int 30;append 0;"
            + "int 1;int 1;int 99;put 0;str I;int 1;int 1;int 1;get 0;put -2;"
            + "str Point;str x,y;native 557520195 2;pop;ref 1;str Point;native 1600144837 2;pop;"
            + "str y;int 1;int 7;put 1;str J;int 1;str y;int 1;get 1;put -2;"
            + "str K;int 1;local 1;native 1256577949 1;put -2;ret;"
            + "function Other_0;str H;int 1;str v;int 1;get -1;int 1;bin +;put -2;null;ret");
        steps(1);
        assertEquals(6, global("H").getScalar());
        assertNull(global("v"));
        assertEquals(99, global("I").getScalar());
        assertEquals(7, global("J").getScalar());
        assertEquals("Point", global("K").getString());
    }

    @Test
    public void scriptNativeAndIndirectCalls() throws Exception {
        start(null, "function Main_0;"
            + "str L;int 1;int 4;call Square_1 2;put -2;"
            + "str M;int 1;str Square;int 5;call " + nativeName(-1442983380, 2) + " 2;put -2;"
            + "str N;int 1;int 3;native -611829181 1;put -2;ret;"
            + "function Square_1;set 0;local 0;local 0;bin *;ret");
        steps(1);
        assertEquals(16, global("L").getScalar());
        assertEquals(25, global("M").getScalar());
        assertEquals("number", global("N").getString());
    }

    @Test
    public void callDepthLimitIsAScriptError() throws Exception {
        // Deep_0 recurses with no base case until the call depth limit raises an
        // AnimationException; finally destroys the thread.
        ScriptThread thread = start(null, "function Main_0;call Deep_0 0;ret;function Deep_0;call Deep_0 0;ret");
        try {
            steps(1);
            fail();
        } catch (AnimationException e) {
            assertTrue(e.getMessage().contains("Function stack overflow"));
        } finally {
            thread.destroy();
        }
    }

    @Test
    public void listBuiltinsAndConversions() throws Exception {
        start(runner, "function Main_0;int 1;append 0;int 2;append 0;int 3;append 0;"
            + "ref 0;int 0;native -335570487 2;pop;ref 0;int 9;native 1261970595 2;pop;"
            + "ref 0;int 2;int 7;native 606431309 3;pop;ref 0;int 3;native -448178345 2;pop;"
            + "ref 0;native 1346376399 1;pop;"
            + "str O;int 1;ref 0;native -2113664436 1;put -2;"
            + "str P;int 1;ref 0;native -907012468 1;put -2;"
            + "str Q;int 1;ref 0;native 1145431326 1;put -2;"
            + "str R;int 1;ref 0;native -1704881250 1;put -2;"
            + "str S;int 1;local 0;native 2001045816 1;put -2;"
            + "str T;int 1;str 42;native 86957174 1;int 1;bin +;put -2;"
            + "str U;int 1;int 5;native -526561474 1;put -2;"
            + "str V;int 1;local 0;native -611829181 1;put -2;"
            + "str X;int 1;str a-b-c;str -;native -2001811379 2;native 2001045816 1;put -2;ret");
        steps(1);
        assertEquals(3, global("O").getScalar());
        assertEquals(0, global("P").getScalar());
        assertEquals(1, global("Q").getScalar());
        assertEquals(7, global("R").getScalar());
        assertEquals(2, global("S").getScalar());
        // The string "42" converts to 42 before adding 1, giving 43.
        assertEquals(43, global("T").getScalar());
        assertEquals("5", global("U").getString());
        assertEquals("arrays", global("V").getString());
        // Splitting "a-b-c" on "-" gives three parts.
        assertEquals(3, global("X").getScalar());
    }

    @Test
    public void threeSpawnKinds() throws Exception {
        ScriptThread root = start(runner, "function Main_0;"
            + "str Worker;int 5;native " + (-28462028 + 2) + " 2;pop;str A;int 1;str Done;int 1;get -2;put -2;"
            + "str Counter;native " + (-1161610553 + 1) + " 1;pop;call Helper_0 0;pop;loop:;" + WAIT_FRAME + ";jmp loop;"
            + "function Worker_1;set 0;str Done;int 1;local 0;put -2;ret;"
            + "function Counter_0;loop:;str Count;int 1;int 1;int 11;opput -2;" + WAIT_FRAME + ";jmp loop;"
            + "function Helper_0;str Ticker;native " + (-791767489 + 1) + " 1;pop;null;ret;"
            + "function Ticker_0;str Ticks;int 1;bool 1;put -2;ret");
        steps(3);
        assertEquals(5, global("A").getScalar());
        // Counter adds to Count once per frame, so three steps give at least 2.
        assertTrue(global("Count").getScalar() >= 2);
        // Ticker, spawned from Helper_0 which returns at once, is expected never to set Ticks.
        assertNull(global("Ticks"));
        root.destroy();
    }

    @Test
    public void pauseResumeStopAndFocus() throws Exception {
        ScriptThread root = start(runner, "function Main_0;"
            + "str Counter;native " + (-1161610553 + 1) + " 1;set 0;int 2;native 1252859530 1;pop;"
            + "local 0;native -615940232 1;pop;str P1;int 1;str Count;int 1;get -2;put -2;"
            + "int 3;native 1252859530 1;pop;str P2;int 1;str Count;int 1;get -2;put -2;"
            + "local 0;native -771474775 1;pop;int 2;native 1252859530 1;pop;str P3;int 1;str Count;int 1;get -2;put -2;"
            + "local 0;native 464674174 1;pop;str RootActive;int 1;native -1144064034 0;put -2;"
            + "str Focus;native " + (-1161610553 + 1) + " 1;pop;" + WAIT_FRAME + ";"
            + "str RootActive2;int 1;native -1144064034 0;put -2;loop:;" + WAIT_FRAME + ";jmp loop;"
            + "function Counter_0;loop:;str Count;int 1;int 1;int 11;opput -2;" + WAIT_FRAME + ";jmp loop;"
            + "function Focus_0;native -240364744 0;pop;str ChildActive;int 1;native -1144064034 0;put -2;loop:;" + WAIT_FRAME + ";jmp loop");
        steps(12);
        assertEquals(global("P1").getScalar(), global("P2").getScalar());
        assertTrue(global("P3").getScalar() > global("P2").getScalar());
        assertTrue(global("RootActive").isTruthy());
        assertTrue(global("ChildActive").isTruthy());
        assertFalse(global("RootActive2").isTruthy());
        root.destroy();
    }

    @Test
    public void sizesApplyToTheNextChild() throws Exception {
        // The root was made with 8, 16, 32 in ScriptRun.startScript; the sizes 30, 16, 32 set here
        // go to the next child, which must fit 21 nested Deep_1 calls, 20 down to 0.
        ScriptThread root = start(runner, "function Main_0;int 30;int 16;int 32;native 168237322 3;pop;"
            + "str Deep;int 20;native " + (-1161610553 + 2) + " 2;pop;loop:;" + WAIT_FRAME + ";jmp loop;"
            + "function Deep_1;set 0;local 0;int 0;bin >;jf done;local 0;int 1;bin -;call Deep_1 1;pop;done:;"
            + "str DeepDone;int 1;bool 1;put -2;null;ret");
        steps(2);
        assertTrue(global("DeepDone").isTruthy());
        root.destroy();
    }

    @Test
    public void waitsInMillisecondsFramesAndNextFrame() throws Exception {
        GsConfig.setNumber("FramesPerSecond", 30);
        // 100 ms at 30 frames a second is three frames of about 33 ms, so W1 first appears on the
        // fourth step; the two-frame wait puts W2 on the sixth step and WAIT_FRAME puts W3 on the
        // seventh.
        start(null, "function Main_0;int 100;native 1541639476 1;pop;str W1;int 1;bool 1;put -2;"
            + "int 2;native 1252859530 1;pop;str W2;int 1;bool 1;put -2;" + WAIT_FRAME + ";str W3;int 1;bool 1;put -2;ret");
        steps(3);
        assertNull(global("W1"));
        steps(1);
        assertTrue(global("W1").isTruthy());
        steps(1);
        assertNull(global("W2"));
        steps(1);
        assertTrue(global("W2").isTruthy());
        assertNull(global("W3"));
        steps(1);
        assertTrue(global("W3").isTruthy());
    }

    /**
     * Fails the test instead of hanging if the wait inside Destroy_0 never completes.
     */
    @Test(timeout = 60000)
    public void destroyRunsAWaitingDestroyFunctionToItsEnd() throws Exception {
        // Main_0 returns at once, yet Destroy_0 runs past its frame wait and sets D within one
        // step.
        start(null, "function Main_0;null;ret;function Destroy_0;" + WAIT_FRAME + ";str D;int 1;bool 1;put -2;null;ret");
        steps(1);
        assertTrue(global("D").isTruthy());
    }

    @Test
    public void aMissingStructMemberIsReported() throws Exception {
        start(null, "function Main_0;str Point;str x,y;native 557520195 2;pop;ref 1;str Point;native 1600144837 2;pop;"
            + "str zz;int 1;int 7;put 1;null;ret");
        // zz is not a member of Point (x, y), and the error message must name it.
        assertTrue(assertThrows(AnimationException.class, () -> steps(1)).getMessage().contains("zz"));
    }

    @Test
    public void includeOverrideAndExcludeModules() throws Exception {
        String lib = ScriptRun.install("function Twice_1;set 0;local 0;int 2;bin *;ret");
        String override = ScriptRun.install("function Main_0;str Overridden;int 1;bool 1;put -2;ret");
        // Includes lib by script name, calls its Twice_1 (21*2 = 42), checks Twice_1 exists,
        // excludes lib and checks it is gone; State is expected as three comma-separated numbers.
        String main = ScriptRun.install("function Main_0;str " + lib + ";native 205528677 1;pop;"
            + "str Y;int 1;int 21;call Twice_1 1;put -2;str Z1;int 1;str Twice_1;native 1264181185 1;put -2;"
            + "str " + lib + ";native 2004637079 1;pop;str Z2;int 1;str Twice_1;native 1264181185 1;put -2;"
            + "str State;int 1;native -232486942 0;put -2;ret");
        ScriptRun.startScript(null, main);
        steps(1);
        assertEquals(42, global("Y").getScalar());
        assertTrue(global("Z1").isTruthy());
        assertFalse(global("Z2").isTruthy());
        assertTrue(global("State").getString().matches("\\d+,\\d+,\\d+"));
        // A global named after the main script, holding the override's name, makes the next start
        // of main run the override's Main_0.
        ScriptThread.setGlobal(main, new Value(override));
        ScriptRun.startScript(null, main);
        steps(1);
        assertTrue(global("Overridden").isTruthy());
    }

    @Test
    public void hostCallsAScriptFunction() throws Exception {
        ScriptThread thread = start(null, "function Main_0;ret;function Sum_2;set 1;set 0;local 0;local 1;bin +;ret");
        // The host calls Sum_2 directly, with no step, and gets 2 + 3.
        assertEquals(5, thread.callFunction("Sum_2", new Value[] {new Value(2), new Value(3)}).getScalar());
    }
}
