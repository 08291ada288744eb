/*
 * Checks the audio path from script to AudioTrack. The test writes small WAV files into the update
 * directory, runs scripts that start background music and a sound effect, and then reads each
 * player's AudioTrack by reflection. It checks the volumes, the total bytes written, muting, and
 * release after clearPlaylist. installWav and volumes are public static so that AndroidEventsTest
 * and StartTest can reuse them. setUp sets MusicRate and initialises the playlist only on its
 * first call.
 */
package engine;

import static org.junit.Assert.assertEquals;

import adapter.AdaMusic;
import adapter.AdaResource;
import android.media.AudioTrack;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    /**
     * Becomes true after the first setUp, so later calls skip the MusicRate setting and
     * MusicManager.initPlaylist.
     */
    private static boolean ready;

    /** A WAV file: the 44-byte header, then 16-bit mono PCM. */
    public static void installWav(String name, int samples) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        // DataOutputStream writes big-endian, but WAV fields are little-endian, so each int is
        // byte-reversed first. The RIFF size covers the 36 remaining header bytes plus the data,
        // so 2000 samples give 36 + 4000 = 4036.
        out.writeInt(Integer.reverseBytes(36 + samples * 2));
        out.writeBytes("WAVEfmt ");
        // Writes the fmt chunk length 16, then format 1 (PCM) and one channel, each as a
        // little-endian 16-bit value.
        out.write(new byte[] {16, 0, 0, 0, 1, 0, 1, 0});
        out.writeInt(Integer.reverseBytes(22050));
        // The byte rate is 22050 samples × 1 channel × 2 bytes = 44100. It is followed by a block
        // align of 2 and 16 bits per sample.
        out.writeInt(Integer.reverseBytes(44100));
        out.write(new byte[] {2, 0, 16, 0});
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples * 2));
        // Each sample is i*64 cast to short, so larger indices wrap: i = 512 gives 32768, which
        // becomes -32768.
        for (int i = 0; i < samples; i++) out.writeShort(Short.reverseBytes((short) (i * 64)));
        AdaResource.setFileContent(AdaResource.UpdateDirectory + "/" + name, bytes.toByteArray(), false);
    }

    /** Every player's AudioTrack, in creation order. */
    private static List<AudioTrack> tracks() throws Exception {
        List<AudioTrack> tracks = new ArrayList<>();
        // Each musicMap value must declare a field named player that holds an AudioTrack, or
        // reflection throws. The list follows the iteration order of musicMap.values().
        for (Object music : AdaMusic.musicMap.values()) {
            Field player = music.getClass().getDeclaredField("player");
            player.setAccessible(true);
            tracks.add((AudioTrack) player.get(music));
        }
        return tracks;
    }

    /** The left volume of every player's AudioTrack, in creation order. */
    public static List<Float> volumes() throws Exception {
        List<Float> volumes = new ArrayList<>();
        for (AudioTrack track : tracks()) {
            // mLeftVolume is declared on android.media.PlayerBase, a superclass of AudioTrack, so
            // it is looked up there rather than on the track's own class.
            Field left = Class.forName("android.media.PlayerBase").getDeclaredField("mLeftVolume");
            left.setAccessible(true);
            volumes.add(left.getFloat(track));
        }
        return volumes;
    }

    @Before
    public void setUp() throws Exception {
        ScriptRun.setUp();
        if (!ready) {
            GsConfig.setNumber("MusicRate", 22050);
            MusicManager.initPlaylist();
            ready = true;
        }
        // bgm.wav holds 2000 samples (4000 data bytes) and hit.wav holds 500 (1000 data bytes).
        installWav("bgm.wav", 2000);
        installWav("hit.wav", 500);
    }

    @Test
    public void musicAndEffectsPlayWithTheirVolumesAndStop() throws Exception {
        List<Integer> written = new ArrayList<>();
        // Records the length of every write that any shadowed track receives.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data.length));
        // The values 40 and 30 pushed here come back as left volumes 0.4 and 0.3, in the order the
        // players were created.
        ScriptRun.start(new CommandRunner(null), "function Main_0;int 40;native 1562633074 1;pop;str bgm.wav;bool 0;native -1905666137 2;pop;"
            + "int 30;native 1681701536 1;pop;str hit.wav;native 1878694584 1;pop;null;ret");
        ScriptRun.steps(1);
        assertEquals(List.of(0.4f, 0.3f), volumes());
        // Polls for up to 500 × 20 ms, about 10 s, because the writes keep arriving after steps
        // returns.
        for (int i = 0; i < 500 && written.stream().mapToInt(Integer::intValue).sum() < 4998; i++) Thread.sleep(20);
        // Each clip ends two bytes short of its data size: 4000 becomes 3998 and 1000 becomes 998.
        assertEquals(3998 + 998, written.stream().mapToInt(Integer::intValue).sum());
        ScriptRun.start(new CommandRunner(null), "function Main_0;native 1601973143 0;pop;native 1714749573 0;pop;"
            + "int 1;str bgm.wav;bool 0;native 1176175184 3;pop;int 2;str bgm.wav;bool 0;native 1176175184 3;pop;"
            + "int 2;str bgm.wav;bool 0;native 1176175184 3;pop;int 2;str bgm.wav;bool 0;native 1176175184 3;pop;null;ret");
        ScriptRun.steps(1);
        // The script makes four calls with bgm.wav, three of them with the same first argument 2,
        // and three players are expected afterwards.
        assertEquals(3, AdaMusic.musicMap.size());
        MusicManager.setMuted(true);
        ScriptRun.start(new CommandRunner(null), "function Main_0;str hit.wav;native 1878694584 1;pop;"
            + "str bgm.wav;bool 0;native -1905666137 2;pop;null;ret");
        ScriptRun.steps(1);
        assertEquals(List.of(0f, 0f, 0f), volumes());
        // The tracks are captured before clearPlaylist so the loop checks the players that existed
        // during playback.
        List<AudioTrack> tracks = tracks();
        MusicManager.clearPlaylist();
        for (AudioTrack track : tracks) assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
    }
}
