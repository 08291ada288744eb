package engine;

import adapter.AdaEGL11;
import adapter.AdaResource;
import engine.value.Value;
import host.ScriptAssembler;
import java.util.List;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.GLRecorder;
import javax.microedition.khronos.opengles.GL11;
import org.robolectric.RuntimeEnvironment;

/** Runs scripts written in the stand-in assembly on the real VM. */
public final class ScriptRun {
    private static int scripts;
    private static boolean imagesReady;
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

    /** SpriteImage.init runs once a process, as at the game's start. */
    public static void initImages() {
        if (!imagesReady) {
            GsConfig.setNumber("ImageMemory", 4096);
            SpriteImage.init();
            imagesReady = true;
        }
    }

    /** Runs the script's Main_0 for a frame, replays what it queued on the renderer stand-in, and answers the GL calls. */
    public static List<String> draw(String source) throws Exception {
        RenderCommands.reset();
        start(new CommandRunner(null), source);
        steps(1);
        EGL10 swap = (EGL10) EGLContext.getEGL();
        swap.eglSwapBuffers(null, null);
        RenderCommands.execute(new AdaEGL11((GL11) GLRecorder.GL));
        swap.eglSwapBuffers(null, null);
        return GLRecorder.lastFrame();
    }

    /** A native call whose result is dropped. */
    public static String call(int hash, int arity) {
        return "native " + hash + " " + arity + ";pop;";
    }

    /** The last texture name bound in the calls. */
    public static String boundTexture(List<String> calls) {
        String bind = calls.stream().filter(c -> c.startsWith("glBindTexture(3553, ") && !c.endsWith(" 0)")).reduce((a, b) -> b).get();
        return bind.substring(20, bind.length() - 1);
    }

    public static long count(List<String> calls, String prefix) {
        return calls.stream().filter(c -> c.startsWith(prefix)).count();
    }
}
