/*
 * Keeps sound data in a 17-slot cache and plays one sound at a time through a single static
 * Player. Cached streams are read from the pack by sound id and overwritten in ring order.
 * playSound limits starts to one per 370 ms: within that window ids 423, 424, 427, 431 and 432 are
 * queued, 434 and 436 wait, and all others are dropped. stopSound and releasePlayer both close the
 * Player; stopSound honours the timing window, while releasePlayer always closes it.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Sound manager that caches, plays, and manages audio resources

public final class SoundPlayer
{

	public static int soundLengths[] = {  
	1442
	, 1265
	, 370
	, 960
	, 626
	, 959
	, 370
	, 625, 474
	, 2165
	, 2571
	, 9485
	, 9000
	, 29319
	, 8229
	, 641
	};

	/**
	 * One-slot arrays; resetSlots sets their single entry to -1.
	 */
	public static short[] slotTags;
	public static byte[] slotFlags;
	/**
	 * Parallel to soundIds: slot i holds the stream of sound soundIds[i], and -1 marks an empty
	 * slot.
	 */
	public static ByteArrayInputStream[] soundStreams;
	public static short[] soundIds;
	/**
	 * Next slot to overwrite; it wraps from 16 back to 0.
	 */
	public static byte nextSlot;
	public static Player player;
	public static int currentSound;
	public static int queuedSound;
	public static boolean isPlaying;
	public static boolean replayRequested;
	public static boolean cacheEnabled;
	/**
	 * Time of the last start or stop, used as the base of the 370 ms window.
	 */
	public static long lastStartTime;
	public static boolean soundEnabled;
	public static int midiType;
	public static int wavType;
	public static int amrType;
	public static boolean soundQueued;
	
	static
	{
		// Creating an instance runs the constructor, which allocates the static arrays before the
		// fields below are set.
		new SoundPlayer();
		byte formatFlags[] = {
			  'M', 'R', '#', 'I'
		};
		String formatNames[] = {
			"audio/midi", "audio/wav", "audio/amr", "audio/mp3"
		};
		midiType = 0;
		wavType = midiType + 1;
		amrType = wavType + 1;
		currentSound = -1;
		soundQueued = false;
		queuedSound = -1;
		isPlaying = false;
		replayRequested = false;
		cacheEnabled = true;
	}

	public static void resetSlots()
	{//release all slots
		// The loop runs once, for the single slot.
		for (int index = 0; index < 1; index++)
		{
			slotTags[0] = -1;
			slotFlags[0] = -1;
		}
	}

	public static void cacheAllSounds()
	{//cache data
		// The sixteen ids 423 to 438 fit in 17 slots, so no cached entry is overwritten here.
		cacheSound(423);
		cacheSound(424);
		cacheSound(425);
		cacheSound(426);
		cacheSound(427);
		cacheSound(428);
		cacheSound(429);
		cacheSound(430);
		cacheSound(431);
		cacheSound(432);
		cacheSound(433);
		cacheSound(434);
		cacheSound(435);
		cacheSound(436);
		cacheSound(437);
		cacheSound(438);
	}

	private static void cacheSound(int sound)
	{//check if data is present in cache
		int cacheIndex = -1;
		// Linear search by id; a sound already cached is not read again.
		for (int i = 0; i < 17; i++)
		{
			if (soundIds[i] == sound)
			{
				cacheIndex = i;
				break;
			}
		}

		if (cacheIndex == -1)
		{
			// The data is read before cacheEnabled is checked, so with caching off the bytes are
			// loaded and then dropped.
			ByteArrayInputStream bais = new ByteArrayInputStream(GameCanvas.readPackBytes(sound));
			if (cacheEnabled)
			{//if data not in cache store it
				soundStreams[nextSlot] = bais;
				soundIds[nextSlot] = (short)sound;
				if (++nextSlot > 16)
					nextSlot = 0;
			}
		}
	}

	public static void playSound(int sound)
	{
		// No sound plays while sound is off, for an id outside the range of entryPackIds, or while
		// another sound is queued.
		if (!soundEnabled || sound < 0 || sound >= GameCanvas.entryPackIds.length || soundQueued)
			return;
		// within 370 ms of the last start some sounds are queued, others dropped, 436 and 434 wait
		if (System.currentTimeMillis() - lastStartTime < 370L && (sound == 424 || sound == 432 || sound == 431 || sound == 427 || sound == 423))
		{
			soundQueued = true;
			queuedSound = sound;
			return;
		}
		if (System.currentTimeMillis() - lastStartTime < 370L && sound != 436 && sound != 434)
			return;
		if (System.currentTimeMillis() - lastStartTime < 370L && (sound == 436 || sound == 434))
		{
			while (System.currentTimeMillis() - lastStartTime < 370L) ;
		}
		// stopSound is passed the new id, so it is not blocked by the 436 rule, though it may
		// still return early inside the 370 ms window.
		if (player != null)
			stopSound(sound);
		// The checks are repeated because stopSound updates lastStartTime when it stops a playing
		// sound, which opens a new 370 ms window.
		if (System.currentTimeMillis() - lastStartTime < 370L && (sound == 424 || sound == 432 || sound == 431 || sound == 427 || sound == 423))
		{
			soundQueued = true;
			queuedSound = sound;
			return;
		}
		if (System.currentTimeMillis() - lastStartTime < 370L && sound != 436 && sound != 434)
			return;
		if (System.currentTimeMillis() - lastStartTime < 370L && (sound == 436 || sound == 434))
		{
			while (System.currentTimeMillis() - lastStartTime < 370L) ;
		}
		try
		{
			// A Player left open because stopSound returned early is started again as it stands
			// rather than rebuilt.
			if (player == null)
			{
				int cacheIndex = -1;
				for (int i = 0; i < 17; i++)
				{
					if (soundIds[i] == sound)
					{
						cacheIndex = i;
						break;
					}
				}

				ByteArrayInputStream bais;
				bais = soundStreams[cacheIndex];
				// Rewinds the cached stream to its start, so each play reads the sound from the
				// beginning.
				bais.reset();
				// Players are always created with the audio/midi type.
				player = Manager.createPlayer(bais, "audio/midi");
				currentSound = sound;
			}
			currentSound = sound;
			System.out.println((new StringBuffer()).append("Starting sound ").append(sound).toString());
			player.start();
			isPlaying = true;
			lastStartTime = System.currentTimeMillis();
			return;
		}
		catch (Exception ex)
		{
			try {
				System.out.println("! ! ! E X C E P T I O N ! ! !");
			} catch (Exception ex2) {
			}
			ex.printStackTrace();
		}
		return;
	}

	public static void stopSound(int nextSound)
	{
		// Since && binds first, stopping is skipped when no next sound is given and 436 is
		// current, or at any time within 370 ms of the last start or stop.
		if (nextSound == -1 && currentSound == 436 || System.currentTimeMillis() - lastStartTime < 370L)
			return;
		try
		{
			if (player == null)
				return;
			if (player.getState() == Player.STARTED)
			{
				player.stop();
				isPlaying = false;
				System.out.println("Sound Stopped");
				// A stop restarts the 370 ms window, just as a start does.
				lastStartTime = System.currentTimeMillis();
			}
			if (player.getState() == Player.PREFETCHED)
			{
				player.deallocate();
				System.out.println("Sound Deallocated");
			}
			isPlaying = false;
			player.close();
			player = null;

			return;

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * Unlike stopSound it ignores the timing window. If 436 was playing, replayRequested is set,
	 * and the queue is cleared in every case.
	 */
	public static void releasePlayer()
	{
		if (player == null)
		{
			currentSound = -1;
			queuedSound = -1;
			isPlaying = false;
			soundQueued = false;
			return;
		}
		try
		{
			if (player.getState() == Player.STARTED)
				player.stop();
			if (player.getState() == Player.PREFETCHED)
				player.deallocate();
			player.close();
			player = null;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		if (currentSound == 436)
			replayRequested = true;
		queuedSound = -1;
		isPlaying = false;
		soundQueued = false;
		currentSound = -1;
	}


	public SoundPlayer()
	{
		slotTags = new short[1];
		slotFlags = new byte[1];
		soundStreams = new ByteArrayInputStream[17];
		soundIds = new short[17];
		nextSlot = 0;
		// Slots start empty, with id -1, so any real sound id misses them.
		for (int i = 0; i < 17; i++)
			soundIds[i] = -1;
		resetSlots();
	}
}
