package engine;

import adapter.AdaResource;
import engine.value.Value;
import host.ScriptAssembler;
import org.robolectric.RuntimeEnvironment;

/** Runs scripts written in the stand-in assembly on the real VM. */
public final class ScriptRun {
    private static int scripts;
    private static final java.util.List<ScriptThread> started = new java.util.ArrayList<>();

    public static void setUp() {
        stopAll();
        AdaResource.initialize(RuntimeEnvironment.getApplication());
        AdaResource.useUpdate(true);
    }

    /** Installs the source as a new script and returns its name. */
    public static String install(String source) throws Exception {
        String name = "script" + (++scripts) + ".cs";
        ScriptAssembler.install(name, source);
        return name;
    }

    /** Installs the source and starts it as a root thread of the runner. */
    public static ScriptThread start(CommandRunner runner, String source) throws Exception {
        return startScript(runner, install(source));
    }

    public static ScriptThread startScript(CommandRunner runner, String name) {
        ScriptThread thread = ScriptThread.newThread(runner, 8, 16, 32, false);
        started.add(thread);
        thread.start(name);
        return thread;
    }

    /** Ends the threads that earlier scripts left running. */
    public static void stopAll() {
        for (ScriptThread thread : started) if (thread.isAlive()) thread.destroy();
        started.clear();
        ScriptThread.stepAll();
    }

    public static void steps(int n) {
        for (int i = 0; i < n; i++) ScriptThread.stepAll();
    }

    public static Value global(String name) {
        return ScriptThread.getGlobal(name);
    }
}
