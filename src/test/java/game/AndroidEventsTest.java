/*
 * Runs a full emulator game through Launcher and feeds it Android-side input: a key press, a
 * touch, an accelerometer event, and a pause and resume. The test then checks the globals the
 * game's loop writes each frame. flag builds script text that sets a global to true when a native
 * given a key name reports success. The test also checks that setting Lock stops a later key from
 * reaching the game. It checks that pause sets the music volume to 0 and unregisters sensor
 * listeners, and that resume restores both.
 */
package game;

import static engine.ScriptRun.global;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adapter.AdaResource;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import emulator.Emulator;
import engine.GsConfig;
import engine.SoundTest;
import host.Launcher;
import java.io.File;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class AndroidEventsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static String flag(String key, String global) {
        // The global's own name is used as the skip label, so each global must have a distinct
        // name within one script.
        return "str " + key + ";native -1819965286 1;jf " + global + ";str " + global + ";int 1;bool 1;put -2;" + global + ":;";
    }

    @Test
    public void keysTouchesSensorAndVisibilityReachTheGame() throws Exception {
        // Every pass of the loop updates the key flags, sets PenX and PenY only when a native
        // reports more than 0, and sets GX, GY and GZ. While Lock is truthy it also calls a native
        // with false, then ends the frame.
        File game = Games.withStart(folder.getRoot(), "function Main_0;str bgm.wav;bool 0;native -1905666137 2;pop;loop:;"
            + flag("Key_Up", "Up") + flag("Act_Up", "ActUp") + flag("Key_Down", "Down")
            + "native -498610017 0;int 0;bin >;jf nopen;str PenX;int 1;native 704152902 0;put -2;str PenY;int 1;native 704153863 0;put -2;nopen:;"
            + "str GX;int 1;native -1233137423 0;put -2;str GY;int 1;native -1233136462 0;put -2;str GZ;int 1;native -1233135501 0;put -2;"
            + "str Lock;int 1;get -2;jf go;bool 0;native -1220648455 1;pop;go:;native 1252859529 0;pop;jmp loop");
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added to the shadow SensorManager before Launcher.start.
        shadowOf(sensors).addSensor(accelerometer);
        AdaResource.initialize(RuntimeEnvironment.getApplication());
        SoundTest.installWav("bgm.wav", 1000);
        Launcher host = Launcher.start(Emulator.class, game, 1000, 480);
        // 19 is Android's KEYCODE_DPAD_UP; 20, used below, is KEYCODE_DPAD_DOWN.
        host.key(19);
        host.touch(500, 240);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(accelerometer).setValues(new float[] {1.5f, 2.5f, 9.8f}).setTimestamp(1).build());
        host.runFrames(3);
        assertTrue(global("Up").isTruthy());
        assertTrue(global("ActUp").isTruthy());
        assertEquals(426, global("PenX").getScalar());
        assertEquals(239, global("PenY").getScalar());
        // The event's values 1.5, 2.5 and 9.8 read back as 15, 25 and 98, ten times each float.
        assertEquals(List.of(15, 25, 98), List.of(global("GX").getScalar(), global("GY").getScalar(), global("GZ").getScalar()));
        // Once Lock is set, the later Down key must never create the Down global.
        GsConfig.setBoolean("Lock", true);
        host.runFrames(2);
        host.key(20);
        host.runFrames(2);
        assertNull(global("Down"));
        // Pausing must leave the single music player at volume 0 and no sensor listener
        // registered; resume brings back volume 1 and a listener.
        host.controller.pause();
        assertEquals(List.of(0f), SoundTest.volumes());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        host.controller.resume();
        assertEquals(List.of(1f), SoundTest.volumes());
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        host.stop();
    }
}
