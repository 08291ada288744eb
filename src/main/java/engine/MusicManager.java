/*
 * Loads WAV resources into audio players and keeps them in two most-recent-first lists: channel 1
 * for background music, and every other channel for effects. Every loaded track is also added to a
 * shared memory cache sized by initPlaylist, which must run before any play call because loading
 * adds to that cache. The play methods look a track up by resource name; a hit is moved to the
 * front, and a miss is loaded and put at the front. isEvicted reports true for any track not at
 * the front of its list, and dispose releases the player and drops the track from its list. Volume
 * levels and the mute flag are static and are re-applied to players on play, on volume change and
 * on resume.
 */
package engine;

import adapter.AdaMusic;
import adapter.AdaResource;
import engine.value.Cacheable;
import engine.value.MemoryCache;
import util.CircularList;
import util.ObjectList;

import java.io.InputStream;

public final class MusicManager implements Cacheable
{
	private static int			bgmVolume;
	private static int			sfxVolume;
	private static boolean		muted;

	/**
	 * Read from config once, when the class loads, and passed to every new player.
	 */
	private static int			musicRate	= GsConfig.getNumber("MusicRate");
	/**
	 * Tracks saved by pauseAll for resumeAll; a non-empty list means a pause is in effect.
	 */
	private static ObjectList	pausedTracks;
	/**
	 * Channel-1 tracks, most recently used first; isEvicted treats only the front entry as in use.
	 */
	private static CircularList	bgmTracks;
	private static CircularList	sfxTracks;
	/**
	 * Null until initPlaylist runs.
	 */
	private static MemoryCache	playlist;

	/**
	 * Track playing as background music, or null after stopBgm.
	 */
	private static MusicManager	currentBgm;

	static
	{
		pausedTracks = new ObjectList();
		bgmTracks = new CircularList();
		sfxTracks = new CircularList();
		bgmVolume = 100;
		sfxVolume = 100;
	}

	private int			channel;
	private int			length;
	private AdaMusic	player;
	private String		resourceName;

	/**
	 * Reads the resource, reserves memory for its full size and hands the audio body to a new
	 * player. length keeps the whole stream size, header included, as the size the cache sees. Any
	 * failure is printed and rethrown as AnimationException, so no partly built track is returned.
	 */
	private MusicManager(String name, boolean loop, int ch)
	{
		InputStream fis;
		try
		{
			fis = AdaResource.getResourceContent(name);
			resourceName = name;
			channel = ch;
			length = fis.available();
			MemoryManager.ensureFree(length);
			// Skip the 44-byte WAV header and drop the last 2 bytes
			fis.skip(44L);
			// If available() reports the rest of the stream, a 1,046-byte file gives 1,046 - 44 -
			// 2 = 1,000 bytes.
			byte[] audioData = new byte[fis.available() - 2];
			fis.read(audioData);
			fis.close();
			player = AdaMusic.createMusicPlayer(audioData, loop, musicRate);
		}
		catch (Exception ex)
		{
			ex.printStackTrace(System.out);
			throw new AnimationException(1, "Don't load music " + name);
		}
	}

	/**
	 * Size in KiB comes from MusicMemory, with 1024 used when the setting is 0; e.g. 1024 << 10 =
	 * 1,048,576 bytes, and half of that, 524,288, is the first MemoryCache argument.
	 */
	public static void initPlaylist()
	{
		int szMemory = 1024;
		if (GsConfig.getNumber("MusicMemory") != 0)
		{
			szMemory = GsConfig.getNumber("MusicMemory");
		}
		szMemory = szMemory << 10; // Octets
		playlist = new MemoryCache(szMemory / 2, szMemory);
		MemoryManager.register(playlist);
	}

	/**
	 * Pushes the level, or 0 while muted, to every channel-1 track, not only the one playing.
	 */
	public static void setBgmVolume(int volume)
	{
		bgmVolume = volume;
		int tmpVol = (muted ? 0 : bgmVolume);
		for (int i = 0; i < bgmTracks.size(); i++)
		{
			((MusicManager) bgmTracks.get(i)).player.setVolume(tmpVol);
		}
	}

	public static void playLayer(int idx, String resName, boolean loop)
	{
		// The lookup uses the channel's list. A track found on another channel is dropped from the
		// cache and reloaded. Nothing is started here.
		MusicManager music = (MusicManager) (idx == 1 ? bgmTracks : sfxTracks).moveToFront(resName);
		// A hit is reused only on the same channel; e.g. idx 3 searches the effects list, so a
		// channel-2 hit fails this test and is reloaded as channel 3.
		if (music == null || music.channel != idx)
		{
			if (music != null)
			{
				playlist.remove(music.resourceName);
			}
			music = new MusicManager(resName, loop, idx);
			music.player.setVolume(muted ? 0 : bgmVolume);
			playlist.add(music);
			if (idx == 1)
			{
				bgmTracks.addFirst(music);
			}
			else
			{
				sfxTracks.addFirst(music);
			}
		}
	}

	/**
	 * Repeating the call for the current track keeps it playing and only re-applies the volume;
	 * switching tracks stops the old one before the new one plays.
	 */
	public static void playBgm(String resName, boolean loop)
	{
		MusicManager music = (MusicManager) bgmTracks.moveToFront(resName);
		if (music == null)
		{
			music = new MusicManager(resName, loop, 1);
			playlist.add(music);
			bgmTracks.addFirst(music);
		}
		if (music != currentBgm)
		{
			if (currentBgm != null)
			{
				currentBgm.player.stop();
			}
			currentBgm = music;
			music.player.play();
		}
		music.player.setVolume(muted ? 0 : bgmVolume);
	}

	/**
	 * Re-runs both setters with their stored levels, so every loaded player gets either 0 or its
	 * level.
	 */
	public static void setMuted(boolean wantMuted)
	{
		muted = wantMuted;
		setBgmVolume(bgmVolume);
		setSfxVolume(sfxVolume);
	}

	public static void clearPlaylist()
	{
		playlist.clear();
	}

	public static void setSfxVolume(int volume)
	{
		sfxVolume = volume;
		int tmpVol = (muted ? 0 : sfxVolume);
		for (int i = 0; i < sfxTracks.size(); i++)
		{
			((MusicManager) sfxTracks.get(i)).player.setVolume(tmpVol);
		}
	}

	/**
	 * Unlike playBgm, play is called on every request, and other effects keep playing.
	 */
	public static void playSfx(String resName, boolean loop)
	{
		MusicManager music = (MusicManager) sfxTracks.moveToFront(resName);
		if (music == null)
		{
			music = new MusicManager(resName, loop, 2);
			playlist.add(music);
			sfxTracks.addFirst(music);
		}
		music.player.play();
		music.player.setVolume(muted ? 0 : sfxVolume);
	}

	/**
	 * Clearing currentBgm makes the next playBgm start its track, even the same one.
	 */
	public static void stopBgm()
	{
		if (null != currentBgm)
		{
			currentBgm.player.stop();
			currentBgm = null;
		}
	}

	public static void stopSfx()
	{
		for (int i = 0; i < sfxTracks.size(); i++)
		{
			((MusicManager) sfxTracks.get(i)).player.stop();
		}
	}

	/**
	 * Does nothing while a pause is already saved, so a second call before resumeAll can't
	 * overwrite it; only tracks playing at that moment are recorded.
	 */
	public static void pauseAll()
	{
		if (pausedTracks.size() <= 0)
		{
			pausedTracks.clear();
			if (currentBgm != null && currentBgm.player.isPlaying())
			{
				pausedTracks.append(currentBgm);
				currentBgm.player.pause();
			}
			int size = sfxTracks.size();
			for (int i = 0; i < size; i++)
			{
				MusicManager music = (MusicManager) sfxTracks.get(i);
				if (music.player.isPlaying())
				{
					pausedTracks.append(music);
					music.player.pause();
				}
			}
		}
	}

	/**
	 * Uses each channel's level as it stands now, so volume or mute changes made during the pause
	 * take effect; the list is then emptied so pauseAll works again.
	 */
	public static void resumeAll()
	{
		for (int i = 0; i < pausedTracks.size(); i++)
		{
			MusicManager music = (MusicManager) pausedTracks.get(i);
			music.player.play();
			if (music.channel == 1)
			{
				music.player.setVolume(muted ? 0 : bgmVolume);
			}
			else
			{
				music.player.setVolume(muted ? 0 : sfxVolume);
			}
		}
		pausedTracks.clear();
	}

	@Override
	public final boolean equals(Object other)
	{
		// True only for a String equal to resourceName, since String.equals rejects other types;
		// this lets a name string match a track.
		return resourceName.equals(other);
	}

	@Override
	public final boolean isEvicted()
	{
		// Evictable unless it heads its channel's list.
		if (channel == 1)
		{
			return bgmTracks.get(0) != this;
		}
		return sfxTracks.get(0) != this;
	}

	@Override
	public final int getMemorySize()
	{
		return length;
	}

	@Override
	public final void dispose()
	{
		// Removes the track from its list by name; length 0 then reports no memory.
		AdaMusic.removeMusicPlayer(player);
		length = 0;
		if (channel == 1)
		{
			bgmTracks.removeFirstMatch(resourceName);
		}
		else
		{
			sfxTracks.removeFirstMatch(resourceName);
		}
	}
}
