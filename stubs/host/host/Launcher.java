/*
 * The host's part (Robolectric stands in for the device): builds the real start activity, marks
 * external storage mounted, places the game files in the update folder, delivers the surface
 * callbacks through Robolectric's fake surface holder, lets the real game thread run frames,
 * delivers touches, keys, tilts and typing, and prints what the renderer stand-in was asked to
 * draw, the audio tracks and the script globals. Started from main, it also plays the rest of the
 * device: it runs the activities and services that the program starts, hands results back,
 * prints toasts, dialogs, notifications and intents that leave the program, and starts the
 * server stand-ins that the game talks to.
 */
package host;

import adapter.AdaApplication;
import adapter.AdaContext;
import adapter.AdaMusic;
import adapter.AdaResource;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import engine.ScriptThread;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public ActivityController<? extends Activity> controller;
    public Activity activity;
    /** The game view; null when the start activity is not a game activity. */
    public AdaContext view;
    /** When set, each step also runs what the program starts and prints what it shows. */
    public boolean device;
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Object> shown = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<AudioTrack, Long> tracks = new LinkedHashMap<>();
    private int toasts;
    private int serviceStarts;
    private Sensor accelerometer;

    /**
     * Options: --activity CLASS --game DIR --size WxH --tcp --files DIR, then in order --frames N,
     * --touch X,Y, --key CODE, --click TEXT, --tilt X,Y,Z, --type TEXT, --background SECONDS.
     */
    public static void main(String[] args) {
        System.setProperty("launcher.args", String.join("\n", args));
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            System.err.println("error on " + thread.getName() + ":");
            error.printStackTrace();
            System.exit(1);
        });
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
        List<AutoCloseable> servers = new ArrayList<>();
        List<String[]> steps = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            String option = args[i];
            String value = option.equals("--tcp") || i + 1 == args.length ? "" : args[++i];
            switch (option) {
                case "--activity": activity = value; break;
                case "--game": game = new File(value); break;
                case "--size":
                    width = Integer.parseInt(value.split("x")[0]);
                    height = Integer.parseInt(value.split("x")[1]);
                    break;
                case "--tcp":
                    GameServer tcp = new GameServer();
                    servers.add(tcp::close);
                    System.out.println("game server (TCP): " + tcp.host() + ":" + tcp.port());
                    break;
                case "--files":
                    FileServer files = new FileServer(new File(value));
                    servers.add(files::close);
                    System.out.println("file server: " + files.url(""));
                    break;
                default: steps.add(new String[] {option, value});
            }
        }
        Class<? extends Activity> start = Class.forName(activity).asSubclass(Activity.class);
        GameHttpServer store = null;
        if (!emulator.Emulator.class.isAssignableFrom(start)) {
            store = new GameHttpServer();
            servers.add(store::close);
            DeviceLoading.install(RuntimeEnvironment.getApplication(), store);
        }
        Launcher host = start(start, game, width, height);
        host.device = true;
        for (String[] step : steps) {
            if (host.activity.isFinishing()) break;
            String[] value = step[1].split(",");
            switch (step[0]) {
                case "--frames": host.runFrames(Integer.parseInt(value[0])); break;
                case "--touch": host.touch(Integer.parseInt(value[0]), Integer.parseInt(value[1])); break;
                case "--key": host.key(Integer.parseInt(value[0])); break;
                case "--click": host.click(step[1]); break;
                case "--tilt": host.tilt(Float.parseFloat(value[0]), Float.parseFloat(value[1]), Float.parseFloat(value[2])); break;
                case "--type": host.type(step[1]); break;
                case "--background": host.background(Integer.parseInt(value[0])); break;
                default: throw new IllegalArgumentException("unknown option " + step[0]);
            }
            host.device();
        }
        if (host.activity.isFinishing()) System.out.println("finished: " + host.activity.getClass().getName());
        host.stop();
        for (AutoCloseable server : servers) server.close();
        if (store != null) System.out.println("game server orders: " + store.orders + ", heartbeats: " + store.heartbeats);
        System.out.println("frames shown: " + GLRecorder.frames());
        System.out.println("textures uploaded:");
        for (String line : GLRecorder.textures()) System.out.println("  " + line);
        System.out.println("last frame drew:");
        for (String line : GLRecorder.lastSummary()) System.out.println("  " + line);
        System.out.println("audio tracks:");
        for (String line : host.tracks()) System.out.println("  " + line);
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
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        host.accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (host.accelerometer == null) {
            host.accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
            shadowOf(sensors).addSensor(host.accelerometer);
        }
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (host.tracks) {
                host.tracks.merge(track, (long) data.length, Long::sum);
            }
        });
        host.controller = Robolectric.buildActivity(activity).setup();
        host.activity = host.controller.get();
        host.running.add(host.controller);
        host.requestCodes.add(-1);
        if (host.activity instanceof AdaApplication) {
            ViewGroup layout = (ViewGroup) ((ViewGroup) host.activity.findViewById(android.R.id.content)).getChildAt(0);
            host.view = (AdaContext) layout.getChildAt(0);
            var holder = shadowOf(host.view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
            }
        }
        return host;
    }

    /** Lets the game thread show n more frames (at most 20 s); without a game, n frames' time. */
    public void runFrames(int n) throws Exception {
        int target = GLRecorder.frames() + n;
        long end = System.currentTimeMillis() + (view == null ? n * 33L : 20000);
        while ((view == null || GLRecorder.frames() < target) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (device) device();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void touch(int x, int y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * A key pressed and released on the front activity, as a device's window delivers it: with no
     * view focused, the first focusable view takes focus; the focused view sees the key before the
     * input method, then the activity dispatches it.
     */
    public void key(int code) {
        Activity front = front();
        View decor = front.getWindow().getDecorView();
        if (decor.findFocus() == null) decor.restoreDefaultFocus();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(action, code);
            if (!decor.dispatchKeyEventPreIme(event)) front.dispatchKeyEvent(event);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the view showing this text: in the front dialog if one shows, else on the front activity. */
    public void click(String text) {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
        Collections.reverse(dialogs);
        for (Dialog dialog : dialogs) if (dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        roots.add(front().getWindow().getDecorView());
        for (View root : roots) {
            for (View target : views(root)) {
                if (target instanceof TextView && target.isShown() && ((TextView) target).getText().toString().equals(text)) {
                    target.performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        throw new IllegalArgumentException("nothing shows the text " + text);
    }

    /** The view and all views inside it. */
    private static List<View> views(View view) {
        List<View> all = new ArrayList<>(List.of(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.addAll(views(((ViewGroup) view).getChildAt(i)));
        }
        return all;
    }

    /** The texts that the views show. */
    private static List<String> texts(View root) {
        return views(root).stream().filter(v -> v instanceof TextView && v.isShown())
            .map(v -> ((TextView) v).getText().toString()).filter(text -> !text.isEmpty()).toList();
    }

    /** The accelerometer reads these values. */
    public void tilt(float x, float y, float z) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(accelerometer).setValues(new float[] {x, y, z}).setTimestamp(System.nanoTime()).build());
    }

    /** Types the text into the front activity's input box and presses Done. */
    public void type(String text) {
        EditText box = (EditText) views(front().getWindow().getDecorView()).stream().filter(v -> v instanceof EditText).findFirst().get();
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends the start activity to the background for some seconds while the device runs on, then back. */
    public void background(int seconds) throws Exception {
        controller.pause().stop();
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            device();
            Thread.sleep(20);
        }
        controller.restart().resume();
    }

    private Activity front() {
        return running.get(running.size() - 1).get();
    }

    /**
     * The device's part between steps: creates each activity and service that the program
     * started, hands a finished activity's result back to its starter, stops services, and
     * prints toasts, dialogs and notifications as they appear and intents that leave the program.
     */
    public void device() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        ShadowActivity.IntentForResult started;
        // Only the start activity's requests are polled here, so an activity started by a later
        // activity is never created, unlike on a device, where any activity can start another.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            services(app);
            Class<?> target = handler(started.intent, false);
            if (target == null) {
                System.out.println("intent: " + started.intent.getAction() + " " + started.intent.getDataString());
            } else {
                // The new activity is set up while its starter stays resumed, whereas Android
                // first pauses the activity that starts another.
                running.add(Robolectric.buildActivity(target.asSubclass(Activity.class), new Intent(started.intent)).setup());
                requestCodes.add(started.requestCode);
            }
        }
        for (int i = running.size() - 1; i > 0; i--) {
            Activity child = running.get(i).get();
            if (!child.isFinishing()) continue;
            if (requestCodes.get(i) >= 0) {
                Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                result.setAccessible(true);
                result.invoke(running.get(i - 1).get(), requestCodes.get(i), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
            }
            running.remove(i).pause().stop().destroy();
            requestCodes.remove(i);
        }
        services(app);
        printShown(app);
    }

    /** Starts and stops services as requested; what was requested before an activity start comes before it. */
    private void services(android.app.Application app) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> target = handler(intent, true);
            if (target == null) {
                System.out.println("service intent: " + intent.getAction());
                continue;
            }
            ServiceController<? extends Service> service = services.get(target.getName());
            if (service == null) {
                service = Robolectric.buildService(target.asSubclass(Service.class), intent).create();
                services.put(target.getName(), service);
            }
            service.withIntent(intent).startCommand(0, ++serviceStarts);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            Class<?> target = handler(intent, true);
            ServiceController<? extends Service> service = target == null ? null : services.remove(target.getName());
            if (service != null) service.destroy();
        }
    }

    /** The program's class that handles the intent, or null. */
    private static Class<?> handler(Intent intent, boolean service) {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            ResolveInfo info = service ? RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0)
                : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            name = info == null ? null : service ? info.serviceInfo.name : info.activityInfo.name;
        }
        try {
            Class<?> type = name == null ? null : Class.forName(name);
            return type != null && (service ? Service.class : Activity.class).isAssignableFrom(type) ? type : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private void printShown(android.app.Application app) throws Exception {
        List<Toast> shownToasts = shadowOf(app).getShownToasts();
        for (; toasts < shownToasts.size(); toasts++) {
            Field text = ShadowToast.class.getDeclaredField("text");
            text.setAccessible(true);
            System.out.println("toast: " + text.get(Shadow.extract(shownToasts.get(toasts))));
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (shown.add(dialog)) {
                System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
            }
        }
        NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification note : shadowOf(notes).getAllNotifications()) {
            if (shown.add(note)) {
                System.out.println("notification: " + note.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + note.extras.getCharSequence(Notification.EXTRA_TEXT) + " (icon "
                    + app.getResources().getResourceEntryName(note.icon) + ", opens "
                    + shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName() + ")");
            }
        }
    }

    /** A line for each audio track the program wrote to: rate, volume, bytes, state. */
    public List<String> tracks() throws Exception {
        Field left = Class.forName("android.media.PlayerBase").getDeclaredField("mLeftVolume");
        left.setAccessible(true);
        Map<AudioTrack, Boolean> loops = new IdentityHashMap<>();
        for (Object music : AdaMusic.musicMap.values()) {
            Field player = music.getClass().getDeclaredField("player");
            Field loop = music.getClass().getDeclaredField("loop");
            player.setAccessible(true);
            loop.setAccessible(true);
            loops.put((AudioTrack) player.get(music), loop.getBoolean(music));
        }
        List<String> lines = new ArrayList<>();
        synchronized (tracks) {
            for (Map.Entry<AudioTrack, Long> track : tracks.entrySet()) {
                AudioTrack t = track.getKey();
                lines.add(String.format("rate %d volume %.2f bytes %d %s%s", t.getSampleRate(), left.getFloat(t), track.getValue(),
                    t.getPlayState() == AudioTrack.PLAYSTATE_PLAYING ? "playing" : "stopped",
                    Boolean.TRUE.equals(loops.get(t)) ? " looping" : ""));
            }
        }
        return lines;
    }

    /** Ends the game thread after its current frame. */
    public void stop() throws Exception {
        if (!(activity instanceof AdaApplication)) return;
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
        for (Enumeration<?> names = ScriptThread.globals.keys(); names.hasMoreElements(); ) {
            String name = (String) names.nextElement();
            lines.add(name + " = " + ScriptThread.getGlobal(name));
        }
        Collections.sort(lines);
        return lines;
    }
}
