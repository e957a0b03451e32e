package core;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Device;
import unnamed.MinerGame;

/**
 * The main MIDlet class for the game, extending the J2ME standard MIDlet class.
 */
public final class DCEGameMIDlet extends MIDlet
{
/** reference to the global MIDlet object */
	public static DCEGameMIDlet instance = null;
/** reference to the global Display object */
	private static Display display = null;
/** the game thread */
	private static Thread gameThread = null;

/**
 * Constructor for creating a MIDlet object, following the MIDP MIDlet launching
 * convention. The constructor stores the MIDlet and Display references and creates
 * a MinerGame object.
 */
	public DCEGameMIDlet()
	{
		instance = this;
		display = Display.getDisplay(this);
		new MinerGame();
	}
/**
 * The startApp() method. If the game thread doesn't yet exist, this creates it, sets
 * its priority and starts it. Following the MIDP convention, the Display is given a
 * reference to the game canvas and the Device.paused flag is cleared.
 */
	public final void startApp()
	{
		if(gameThread == null)
		{
			gameThread = new Thread(Device.canvas);
			gameThread.setPriority(Thread.MIN_PRIORITY);
			gameThread.start();
		}
		display.setCurrent(Device.canvas);
		Device.paused = false;
	}
/**
 * The pauseApp() method. Flags the game as paused and notifies the platform.
 */
	public final void pauseApp()
	{
		Device.paused = true;
		this.notifyPaused();
	}
/**
 * The destroyApp() method. Flags the game for shutdown, waits for the game thread
 * to finish and notifies the platform.
 */
	public final void destroyApp(boolean unconditional)
	{
		Device.destroyed = true;
		Device.shutdown = true;
		try
		{
			gameThread.join();
		}
		catch(InterruptedException e)
		{
		}
		this.notifyDestroyed();
	}
/** 
* Notifies the platform that the MIDlet has been destroyed.
*/
	public final void quit()
	{
		this.notifyDestroyed();
	}
}
