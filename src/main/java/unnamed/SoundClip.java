package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * This class wraps a sound clip loaded from a resource file. Only one
 * clip is active at a time: when a clip is made active, the previously
 * active clip is released. Holds a volume setting which is applied
 * while the clip is active.
 */
public final class SoundClip
{
/** the currently active clip */
	private static SoundClip activeClip = null;
/** the file name reference for loading the array data */
	private String fileName = null;
/** a code value defining the clip's type: 1 for MIDI, 2 for WAV */
	private int type = 0;
/** flag indicating whether or not the clip is currently playing or not */
	private boolean playing = false;
/** the current volume setting for the clip, which only applies if the clip is active */
	private int volume = 0;
/** flag indicating whether or not the clip should be restarted when it finishes playing */
       	private boolean looping = false;
/** the byte array that holds the sound clip as loaded from the resource file (WAV or MIDI) */
	private byte[] data = null;
/** the player for this clip */
	private Player player = null;
/** the volume control reference for this clip when active */
	private VolumeControl volumeCtrl = null;
/**
 * The constructor for the object, storing the resource file name and
 * the type of the clip.
 */
	public SoundClip(String name, int type)
	{
/** store (internally) the name of the resource file and the type of the clip */
		fileName = name;
		// Only 1 (MIDI) and 2 (WAV) create a player. A clip of any other type can still become
		// active but never sounds.
		this.type = type;
	}
/**
 * Sets a volume level for the clip. Once set, the volume of this clip
 * remains at the same level until it is reset, but is only applied
 * while this clip is the active one.
 */
	public final void setVolume(int vol)
	{
/** assign the new volume level to the object and apply it if the clip is currently active */
		volume = vol;
		// The volume is stored even while the clip is inactive, and makeActive() applies it on the
		// next activation.
		applyVolume();
	}
/**
 * Sets the clip to either repeat itself when it ends or to just play
 * once. The looping setting of the clip remains the same until it is
 * reset, regardless of when the clip is played.
 */
	public final void setLooping(boolean loop)
	{
		// Only resume() reads this flag, so looping depends on resume() being called after the
		// clip ends.
		looping = loop;
	}
/**
 * Applies the current volume level for the clip. In order to be applied
 * the clip must have a player and a volume control reference.
 */
	private final void applyVolume()
	{
		// Without a volume control this does nothing. VolumeControl levels run from 0 to 100.
		if((player != null) && (volumeCtrl != null))
			volumeCtrl.setLevel(volume);
	}
/**
 * Loads the sound clip from the embedded resource file.
 */
	public final void load()
	{
/** open the MIDlet's file for binary reading */
		DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream("/"+ fileName));
		// The file is a 4-byte big-endian length followed by that many bytes. Every error is
		// swallowed, so load() never throws.
		try
		{
/** load the clip data into its byte array */
			data = new byte[is.readInt()];
			is.readFully(data);
/** clean up */
			is.close();
		}
		catch(Exception e) {}
	}
/**
 * Creates a player for the clip data with the given mime type, falling
 * back to the backup type if that fails, then realizes and prefetches it
 * and obtains its volume control.
 */
	private final void createPlayer(String type, String backUp)
	{
/** if no data has been loaded there is nothing to play */
		if(data == null)
			return;
/** if possible, create a player of the specified mime type for the clip */
		try
		{
			// Each attempt wraps the data in a new stream, so the backup attempt reads from the
			// first byte.
			player = Manager.createPlayer(new ByteArrayInputStream(data), type);
		}
		catch(Exception e) {}
/** if the player was not able to be created, try using the backup type if any */
		if(player == null)
		{
			// MIDI passes null as the backup, so the second attempt is made with a null type.
			try
			{
				player = Manager.createPlayer(new ByteArrayInputStream(data), backUp);
			}
			catch(Exception e) {}
		}
/** if the player is now set, then realize it and pre-fetch the data */
		if(player != null)
		{
			try
			{
				// realize() and prefetch() are in separate try blocks, so a failure in one does
				// not skip the other.
				player.realize();
			}
			catch(Exception e) {}	
			try
			{
				player.prefetch();
			}
			catch(Exception e) {}
/** get the volume control reference for the player */
			try
			{
				// getControl() returns null when the player has no volume control, and volumeCtrl
				// then stays null.
				volumeCtrl = (VolumeControl)player.getControl("VolumeControl");
			}
			catch(Exception e) {}
		}
	}
/**
 * The method which sets the clip as the active one, releasing the previously
 * active clip if switching to a new one. Returns false if no data is loaded.
 */
	private final boolean makeActive()
	{
/** if the clip is already active return true */
		if(activeClip == this) 
			return true;
/** only one clip may be active at a time, so release the current one */
		if(activeClip != null)
			activeClip.release();
/** if no data has been loaded for the clip, then clear any active clip */
		if(data == null)
		{
			// The previous active clip was already released above, so after this no clip is
			// active.
			activeClip = null;
			return false;
		}
/** depending on the clip's type, create the MIDI or WAV player if it hasn't already been done */
		switch(type)
		{
			// Activating another clip releases this player, so the player is rebuilt on each
			// reactivation.
			case 1 :
			{
/** create a MIDI player */
				if(player == null)
					createPlayer("audio/midi", null);
				break;
			}
			case 2 :
			{
/** try to create the player from a request for a WAV stream  */
				if(player == null)
					createPlayer("audio/x-wav", "audio/wav");
				break;
			}
		}
/** ensure that the volume is still set to level needed for the selected sound after the switch */
		applyVolume();
/** as we've now successfully been to set the clip as the active one, return true */
		activeClip = this;
		// The clip counts as active even if no player could be created, and play() then does
		// nothing.
		return true;
	}
/**
 * Makes the clip active so that its player is created ahead of playing.
 */
	public final void prepare()
	{
/** make the clip active in order to load and prepare the sound file reference for it */
		makeActive();
	}
/**
 * Plays the clip from its current position after making it the active clip.
 * Nothing is played if the clip cannot be made active. The parameter is not used;
 * MIDI clips always wait 50 milliseconds after starting.
 */
	public final void play(int delay)
	{
/** make the clip active to load the sound file reference for it */
		if(!makeActive()) 
			return;
/** stop the clip if it is playing */
		stop();
/** start the player */
		if(player != null)
		{
			try
			{
				player.start();
				// For MIDI this blocks the calling thread for 50 milliseconds after every start.
				if(type == 1)
					Thread.sleep(50);
				// The flag is only set when start() did not throw.
				playing = true;
			}
			catch(Exception e) {}
		}
	}
/**
 * Called for a clip flagged as playing whose player has dropped back to the
 * prefetched state: a looping clip is restarted, otherwise the playing flag
 * is cleared.
 */
	public final void resume()
	{
		// stop() clears playing, so a playing clip only reaches PREFETCHED by ending on its own.
		// This needs to be called repeatedly to notice that.
		if(playing && (player != null) && (player.getState() == Player.PREFETCHED))
		{
			if(looping)
			{
				try
				{
					player.start();
					if(type == 1)
						Thread.sleep(50);
				}
				catch(Exception e) {}
			}
			else playing = false;
		}
	}
/**
 * Stops the clip's player if it is started and clears the 'playing' status.
 */
	public final void stop()
	{
/** stop the current sound effect only when it is playing */
		if((player != null) && (player.getState() == Player.STARTED))
		{
			// stop() is only issued from STARTED, and the playing flag is cleared either way.
			try
			{
				player.stop();
			}
			catch(Exception e) {}
		}
/** clear the 'playing' status flag */
		playing = false;
	}
/**
 * Stops, deallocates and closes the player and clears its references.
 */
	private final void release()
	{
/** the operations required to shutdown the player before de-referencing it. */
		stop();
		// The data is kept, so a released clip can be made active again without reloading.
		if(player != null)
		{
			try
			{
				player.deallocate();
			}
			catch(Exception e) {}
			try
			{
				player.close();
			}
			catch(Exception e) {}
			// Clearing both references makes applyVolume() a no-op and makes makeActive() build a
			// new player.
			player = null;
			volumeCtrl = null;
		}
	}
/**
 * Frees all allocated and loaded resources for the clip.
 */
	public final void unload()
	{
/** if the active reference points to this clip, clear the reference */
		if(activeClip == this)
			activeClip = null;
/** shutdown and clear the player reference for the clip */
		release();
/** set the embedded byte array reference to null ready for garbage collection */
		data = null;
	}
}
