/*
 * The host's part (Robolectric stands in for the device): builds the real start activity, marks
 * external storage mounted, places the game files in the update folder, delivers the surface
 * callbacks through Robolectric's fake surface holder, lets the real game thread run frames,
 * delivers touches and keys, and prints what the renderer stand-in was asked to draw and the
 * script globals.
 */
package host;

import adapter.AdaApplication;
import adapter.AdaContext;
import adapter.AdaResource;
import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import engine.ScriptThread;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import javax.microedition.khronos.egl.GLRecorder;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public ActivityController<? extends Activity> controller;
    public Activity activity;
    public AdaContext view;

    /** Options: --activity CLASS --game DIR --size WxH, then in order --frames N, --touch X,Y, --key CODE. */
    public static void main(String[] args) {
        System.setProperty("launcher.args", String.join("\n", args));
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("launcher.args", "").split("\n");
        String activity = "emulator.Emulator";
        File game = null;
        int width = 800, height = 480;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--activity")) activity = args[i + 1];
            if (args[i].equals("--game")) game = new File(args[i + 1]);
            if (args[i].equals("--size")) {
                width = Integer.parseInt(args[i + 1].split("x")[0]);
                height = Integer.parseInt(args[i + 1].split("x")[1]);
            }
        }
        Launcher host = start(Class.forName(activity).asSubclass(Activity.class), game, width, height);
        for (int i = 0; i + 1 < args.length; i += 2) {
            String[] value = args[i + 1].split(",");
            if (args[i].equals("--frames")) host.runFrames(Integer.parseInt(value[0]));
            if (args[i].equals("--touch")) host.touch(Integer.parseInt(value[0]), Integer.parseInt(value[1]));
            if (args[i].equals("--key")) host.key(Integer.parseInt(value[0]));
        }
        host.stop();
        System.out.println("frames shown: " + GLRecorder.frames());
        System.out.println("textures uploaded:");
        for (String line : GLRecorder.textures()) System.out.println("  " + line);
        System.out.println("last frame drew:");
        for (String line : GLRecorder.lastSummary()) System.out.println("  " + line);
        System.out.println("globals:");
        for (String line : globals()) System.out.println("  " + line);
    }

    /** Starts the activity on the game files of a folder (the stand-in game when null). */
    public static Launcher start(Class<? extends Activity> activity, File game, int width, int height) throws Exception {
        RuntimeEnvironment.setQualifiers("w" + width + "dp-h" + height + "dp");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AdaResource.initialize(RuntimeEnvironment.getApplication());
        ScriptAssembler.installAll(game != null ? game : new File("stubs/game"));
        Launcher host = new Launcher();
        host.controller = Robolectric.buildActivity(activity).setup();
        host.activity = host.controller.get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) host.activity.findViewById(android.R.id.content)).getChildAt(0);
        host.view = (AdaContext) layout.getChildAt(0);
        SurfaceHolder holder = shadowOf(host.view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(host.view).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        }
        return host;
    }

    /** Lets the game thread show n more frames (at most 20 s). */
    public void runFrames(int n) throws InterruptedException {
        int target = GLRecorder.frames() + n;
        long end = System.currentTimeMillis() + 20000;
        while (GLRecorder.frames() < target && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void touch(int x, int y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    public void key(int code) {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** Ends the game thread after its current frame. */
    public void stop() throws Exception {
        Field thread = AdaApplication.class.getDeclaredField("gameThread");
        thread.setAccessible(true);
        Object gameThread = thread.get(activity);
        java.lang.reflect.Method exit = gameThread.getClass().getDeclaredMethod("exitAndWait");
        exit.setAccessible(true);
        exit.invoke(gameThread);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static List<String> globals() {
        List<String> lines = new ArrayList<>();
        for (Enumeration<?> names = ScriptThread.globals.elements(); names.hasMoreElements(); ) {
            String name = (String) names.nextElement();
            lines.add(name + " = " + ScriptThread.getGlobal(name));
        }
        Collections.sort(lines);
        return lines;
    }
}
