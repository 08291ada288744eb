/*
 * Stand-in for the device's loading of the files the game server hands out (DexClassLoader and
 * PackageManager.getPackageArchiveInfo do not load classes under Robolectric): it tells the
 * package manager which class each downloaded file holds, as the file itself names it, so the
 * middleware's loading finds StandInLibrary and StandInSdkView.
 */
package host;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import java.io.File;

import static org.robolectric.Shadows.shadowOf;

public final class DeviceLoading {
    public static final String LIBRARY = "brivalio_library.jar";
    public static final String SDK = "brivalio_sdk.apk";

    /** Publishes both files on the game server and makes them loadable once downloaded. */
    public static void install(Context context, GameHttpServer server) {
        server.addLibrary(1, LIBRARY, "1.0", StandInLibrary.class.getName().getBytes());
        server.addLibrary(2, SDK, "1.0", StandInSdkView.class.getName().getBytes());
        register(context, LIBRARY, StandInLibrary.class.getName());
        register(context, SDK, StandInSdkView.class.getName());
    }

    private static void register(Context context, String file, String className) {
        PackageInfo info = new PackageInfo();
        ActivityInfo activity = new ActivityInfo();
        activity.name = className;
        info.activities = new ActivityInfo[] {activity};
        shadowOf(context.getPackageManager()).setPackageArchiveInfo(new File(context.getFilesDir(), file).getAbsolutePath(), info);
    }
}
