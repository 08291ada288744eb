/*
 * Plays raw 16-bit mono PCM byte arrays through streaming AudioTrack objects on eight worker
 * threads started at class load. Each AdaMusic is a handle holding an integer id into the static
 * musicMap, and its instance methods forward to static methods that flag the matching Music. play
 * puts a Music on a shared blocking queue; a worker takes it and runs Music.play, writing chunks
 * until stopped, paused or finished, while the volatile flags steer that loop from other threads.
 */
package adapter;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AdaMusic {
	public static final int MaxChannel = 8;
	/**
	 * Chunk size in bytes, overwritten by each createPlayer and used by every Music's write loop.
	 */
	public static int bufferSize;
	public static int serial;
	public static HashMap<Integer, Music> musicMap = new HashMap<Integer, Music>();
	public static PlayThread[] pool = new PlayThread[AdaMusic.MaxChannel];
	public static BlockingQueue<Music> list = new LinkedBlockingQueue<Music>();
	
	static {
		for (int i = 0; i < pool.length; i++) {
			pool[i] = new PlayThread();
			pool[i].start();
		}
	}
	
	private int id;

	private AdaMusic(int id) {
		this.id = id;
	}
	
	public static AdaMusic createMusicPlayer(byte[] data, boolean loop, int sampleRate) {
		return new AdaMusic(createPlayer(data, loop, sampleRate));
	}
	
	private static int createPlayer(byte[] data, boolean loop, int sampleRate) {
		bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioTrack player = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
		Music music = new Music(player, data, loop);
		// Ids start at 1 and are not reused.
		serial = serial + 1;
		musicMap.put(serial, music);
		return serial;
	}
	
	public static void destroy() {
		for (Music m : AdaMusic.musicMap.values()) {
			m.running = false;
			// release runs under syncObject, so it waits until a play loop holding that lock sees
			// running false and exits.
			synchronized (m.syncObject) { m.player.release(); }
		}
		for (int i = 0; i < AdaMusic.pool.length; i++) {
			AdaMusic.pool[i].running = false;
			// interrupt wakes a worker blocked in take; its loop then sees running false and ends.
			AdaMusic.pool[i].interrupt();
		}
	}
	
	private static boolean isPlaying(int id) {
		Music m = musicMap.get(id);
		return m == null? false: m.running;
	}
	
	private static void pause(int id) {
		Music m = musicMap.get(id);
		if (m != null)
			m.pause = true;
	}
	
	private static void play(int id) {
		Music m = musicMap.get(id);
		if (m != null) {
			try {
				// A queued Music is not queued twice; one already playing is restarted from its
				// start through reset instead.
				if (!m.running) {
					if (!list.contains(m))
						list.put(m);
				} else
					m.reset = true;
			} catch (Exception e) {
				e.printStackTrace(System.out);	
			}
		}
	}
	
	public static void removeMusicPlayer(AdaMusic ap) {
		removePlayer(ap.id);
	}
	
	private static void removePlayer(int id) {
		Music m = musicMap.get(id);
		if (m != null) {
			m.running = false;
			musicMap.remove(id);
			synchronized (m.syncObject) { m.player.release(); }
		}
	}
	
	private static void setVolume(int id, float volume) {
		Music m = musicMap.get(id);
		if (m != null)
			m.setVolume(volume);
	}
	
	private static void stop(int id) {
		Music m = musicMap.get(id);
		if (m != null)
			m.running = false;
	}
	
	public boolean isPlaying() {
		return isPlaying(this.id);
	}
	
	public void pause() {
		pause(this.id);
	}
	
	public void play() {
		play(this.id);
	}
	
	public void setVolume(int percent) {
		// Percent maps linearly to gain, e.g. 50 gives 0.5 on both channels.
		setVolume(this.id, percent / 100.0f);
	}
	
	public void stop() {
		stop(this.id);
	}
	
	private static class Music {
		public volatile boolean running, pause, reset, loop;
		public Object syncObject = new Object();
		public AudioTrack player;
		public byte[] data;
		public int start;

		public Music(AudioTrack player, byte[] data, boolean loop) {
			this.player = player;
			this.data = data;
			this.loop = loop;
		}

		public void play() {
			synchronized (syncObject) {
				running = true;
				pause = false;
				reset = false;
				player.play();
				while (running && start < data.length) {
					int writeSize = Math.min(bufferSize, data.length - start);
					player.write(data, start, writeSize);
					// start advances a whole chunk even after a short final write; e.g. 10000
					// bytes with 4096-byte chunks writes 4096, 4096, 1808, then start 12288 ends
					// the loop or wraps to 0 when looping.
					start += bufferSize;
					if (reset) {
						reset = false;
						start = 0;
					}
					if (start >= data.length && loop)
						start = 0;
					if (pause)
						break;
				}
				player.stop();
				// After a pause start is kept so the next play resumes there; otherwise it returns
				// to 0.
				if (!pause)
					start = 0;
				running = false;
			}
		}

		public void setVolume(float volume) {
			player.setStereoVolume(volume, volume);
		}
	}
	
	private static class PlayThread extends Thread {
		public volatile boolean running;
		
		public PlayThread() {
			running = true;
		}
		
		@Override
		public void run() {
			while (running) {
				try {
					AdaMusic.list.take().play();
				} catch (Exception e) {
				}
			}
		}
	}
}
