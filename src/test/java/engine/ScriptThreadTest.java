package engine;

import static org.junit.Assert.assertEquals;

import adapter.AdaResource;
import org.robolectric.RuntimeEnvironment;
import host.ScriptAssembler;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScriptThreadTest {

    @Before
    public void setUp() {
        AdaResource.initialize(RuntimeEnvironment.getApplication());
        AdaResource.useUpdate(true);
    }

    @Test
    public void functionCallsAnotherAndSetsGlobal() throws Exception {
        ScriptAssembler.install("calc.cs", String.join("\n",
            "function Main_0",
            "  int 20", "  int 22", "  call Add_2 1", "  set 0",
            "  str total", "  int 1", "  local 0", "  put -2", "  ret",
            "function Add_2",
            "  set 1", "  set 0", "  local 0", "  local 1", "  bin +", "  ret"));
        ScriptThread.newThread(null, 8, 16, 32, false).start("calc.cs");
        ScriptThread.stepAll();
        assertEquals(42, ScriptThread.getGlobal("total").getScalar());
    }
}
