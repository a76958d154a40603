/*
 * Plays at most one looping sound at a time through a single Player slot, taking sounds from a
 * table of resource names and MIME indexes installed by setMedia. When play gets a different media
 * index, it creates and realizes a new player and closes the previous one; when the same index
 * repeats, it reuses the existing player. playingIndex records the index that last started, or -1
 * if none. stopPlayer closes the player and clears both the slot and that index; stopAll,
 * setEnabled(false) and setMedia use it.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	/**
	 * Indexed by the per-media byte given to setMedia: 0 selects MIDI, 1 WAV.
	 */
	private static final String[] MIME_TYPES = { "audio/midi", "audio/x-wav" };
	private boolean enabled = true;
	private boolean loaded;
	private int[] volumes;
	private Player[] players;
	private int[] playingIndex;
	private byte[] mediaData;
	private String[] resourceNames;
	private byte[] mimeIndexes;

	public SoundPlayer(int volume) {
		volumes = new int[1];
		players = new Player[1];
		playingIndex = new int[1];
		for (int i = 0; i < 1;) {
			volumes[i] = 100;
			playingIndex[i++] = -1;
		}
	}

	/**
	 * Returns a realized player, or null when opening, creating or realizing fails; the resource
	 * name is first passed through BundleManager.rewriteResource1.
	 */
	private Player createPlayer(Player player, String resource, int mimeIndex) {
		try {
			player = Manager.createPlayer(
					getClass().getResourceAsStream(
							BundleManager.rewriteResource1(resource)),
					MIME_TYPES[mimeIndex]);
			player.realize();
			return player;
		} catch (Throwable ex) {
			if (player != null) {
				player.close();
			}
		}
		return null;
	}

	public final boolean setMedia(String[] names, byte[] mimes, byte[] data) {
		if (loaded) {
			// The slot is stopped only when its recorded index is a valid position in the old
			// media data.
			for (int i = 0; i < mediaData.length; i++) {
				if (playingIndex[0] == i) {
					playingIndex[0] = -1;
					stopPlayer(0);
				}
			}
			this.mediaData = null;
			loaded = false;
		}

		// set new data
		this.mediaData = data;
		this.resourceNames = names;
		this.mimeIndexes = mimes;
		loaded = true;
		return true;
	}

	public final boolean play(int mediaIndex, int volume) {
		// Returns true for requests it skips (disabled, no media, a sound already running, zero
		// volume), and false only when a player cannot be created or started.
		if (!enabled || !loaded) {
			return true;
		}
		// A request made while a sound runs is ignored rather than restarted.
		if ((players[0] != null) && (players[0].getState() == Player.STARTED)) {
			return true;
		}
		if (volumes[0] == 0) {
			return true;
		}
		if (playingIndex[0] != mediaIndex) {
			stopPlayer(0);
			players[0] = createPlayer(players[0], resourceNames[mediaIndex],
					mimeIndexes[mediaIndex]);
		} else {
			try {
				players[0].stop();
				players[0].setMediaTime(-1L);
			} catch (Throwable ex) {
			}
		}
		if (players[0] == null) {
			return false;
		}
		// A loop count of -1 repeats the sound until it is stopped.
		players[0].setLoopCount(-1);
		boolean isPlaying = true;
		try {
			players[0].prefetch();
			VolumeControl volumeControl;
			if ((volumeControl = (VolumeControl) players[0]
					.getControl("VolumeControl")) != null) {
				volumeControl.setLevel(volumes[0]);
			}
			players[0].start();
		} catch (Throwable ex) {
			isPlaying = false;
			// A failed start clears the recorded index, so the next request for the same media
			// creates a fresh player.
			playingIndex[0] = -1;
		}

		if (isPlaying) {
			playingIndex[0] = mediaIndex;
			return true;
		}
		return false;
	}

	public final void stopAll() {
		for (int i = 0; i < 1; i++) {
			stopPlayer(0);
		}
	}

	private void stopPlayer(int index) {
		if (players[0] == null) {
			return;
		}
		try {
			int state;
			// Only prefetched or started players are stopped first. The player is
			// closed and the slot cleared either way.
			if (((state = players[0].getState()) == Player.PREFETCHED)
					|| (state == Player.STARTED)) {
				players[0].stop();
			}
		} catch (Throwable ex) {
		}
		players[0].close();
		players[0] = null;
		playingIndex[0] = -1;
	}

	public final void setEnabled(boolean isEnabled) {
		enabled = isEnabled;
		if (!isEnabled) {
			stopAll();
		}
	}

	public final boolean isPlaying(int index) {
		if (playingIndex[0] != -1) {
			return true;
		}
		return false;
	}
}
