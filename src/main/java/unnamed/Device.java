package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import core.DCEGameMIDlet;

/**
 * The base of the game. It runs the frame loop on the game's canvas, keeps
 * the keys pressed since the last frame and reads and writes the RMS records.
 * The key queries are static and share their names with the Canvas key
 * callbacks, so the canvas is the nested class View, which hands them on.
 */
public abstract class Device
{
/** the game's canvas, set by the constructor */
	public static View canvas = null;
/** set while the MIDlet is paused: the frame loop waits */
	public static boolean paused = false;
/** set by destroyApp(): the platform already knows that the MIDlet ends */
	public static boolean destroyed = false;
/** set to end the frame loop */
	public static boolean shutdown = false;
/** set while the canvas is hidden */
	public static boolean interrupted = false;
/** the game actions pressed since the last clearKeys(), one bit each */
	private static int pressedActions = 0;
/** the game actions held down, one bit each */
	private static int heldActions = 0;
/** the number keys pressed since the last clearKeys(): 0 to 9, 10 for '*' and 11 for '#' */
	private static int typedKeys = 0;
/** the soft keys pressed since the last clearKeys(): bit 0 left, bit 1 right */
	private static int softKeys = 0;
/** the time of the last frame in milliseconds */
	private static long frameTime = 0;
/** the random number generator */
	private static Random generator = new Random();
/**
 * The constructor creates the game's canvas.
 */
	public Device()
	{
		// The canvas is static, so a second Device replaces it, and all instances share the key
		// state below.
		canvas = new View(this);
	}
/** Loads the resources; called once by the game thread before the first frame. */
	public abstract void loadResources();
/** Advances the game by the given milliseconds. */
	public abstract void update(long deltaTime);
/** Draws the game on the given Surface. */
	public abstract void paint(Surface g);
/** Called when the game ends, with true to save the settings. */
	public abstract void onPause(boolean globalPause);
/**
 * Returns whether the given game action was pressed since the last clearKeys().
 */
	public static final boolean keyPressed(int action)
	{
		// The action is a bit index from 0 to 31. Java shifts an int by the low five bits only, so
		// 32 would test bit 0.
		return (pressedActions & (1 << action)) != 0;
	}
/**
 * Returns whether the given game action is held down.
 */
	public static final boolean keyDown(int action)
	{
		return (heldActions & (1 << action)) != 0;
	}
/**
 * Returns whether the given number key (10 for '*', 11 for '#') was pressed
 * since the last clearKeys().
 */
	public static final boolean keyTyped(int key)
	{
		// The key is a bit index from 0 to 11; '#' tests bit 11, that is 2048.
		return (typedKeys & (1 << key)) != 0;
	}
/**
 * Returns whether the given soft key (0 left, 1 right) was pressed since the
 * last clearKeys().
 */
	public static final boolean softKeyPressed(int n)
	{
		return (softKeys & (1 << n)) != 0;
	}
/**
 * Forgets the keys pressed so far.
 */
	public static final void clearKeys()
	{
		// heldActions is left alone, so a key held across frames stays down until keyReleased().
		pressedActions = 0;
		typedKeys = 0;
		softKeys = 0;
	}
/**
 * Restarts the frame clock, so that the time spent so far is not counted.
 */
	public static final void resetFrameTimer()
	{
		frameTime = System.currentTimeMillis();
	}
/**
 * Returns a random int.
 */
	public static final int random()
	{
		return generator.nextInt();
	}
/**
 * Ends the frame loop.
 */
	public static final void quit()
	{
		shutdown = true;
	}
/**
 * Returns the data of the named record store, or null when there is none.
 */
	public static final byte[] loadRecord(String name)
	{
		try
		{
			// With false, a missing store throws instead of being created, so the catch below
			// returns null.
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = null;
			// Only record 1 is read; an existing but empty store gives null.
			if(store.getNumRecords() > 0)
				data = store.getRecord(1);
			store.closeRecordStore();
			return data;
		}
		catch(Exception e)
		{
			// A missing store and a failed read both give null, and the caller can't tell them
			// apart.
			return null;
		}
	}
/**
 * Writes the data to the named record store.
 */
	public static final void saveRecord(String name, byte[] data)
	{
		// A failed save is dropped without a sign to the caller.
		try
		{
			// With true, the first save creates the store.
			RecordStore store = RecordStore.openRecordStore(name, true);
			try
			{
/** the first save adds the record, later ones replace it */
				if(store.getNumRecords() == 0)
					store.addRecord(data, 0, data.length);
				else
					store.setRecord(1, data, 0, data.length);
			}
			finally
			{
/** the store is closed even when the write fails */
				store.closeRecordStore();
			}
		}
		catch(Exception e) {}
	}
/**
 * The full screen canvas of the game: it runs the frame loop and hands the
 * key callbacks and the painting on to the game.
 */
	public static final class View extends Canvas implements Runnable
	{
/** the game */
		private Device game = null;
/** the Surface that the game paints on */
		private Surface screen = null;
/**
 * Creates the canvas for the given game.
 */
		private View(Device device)
		{
			game = device;
			screen = new Surface();
			// In full screen mode, getWidth() and getHeight() also cover the area the soft key
			// labels would take.
			setFullScreenMode(true);
		}
/**
 * The game thread: loads the resources, then advances and draws the game
 * until the loop is ended. The settings are saved at the end and, unless
 * destroyApp() ended the loop, the platform is told that the MIDlet ends.
 */
		public final void run()
		{
			// Loading comes before the clock starts, so the loading time doesn't become the first
			// frame's deltaTime.
			game.loadResources();
			resetFrameTimer();
			while(!shutdown)
			{
				try
				{
/** while paused, wait and don't count the time */
					if(paused)
					{
						Thread.sleep(100);
						resetFrameTimer();
						continue;
					}
					long now = System.currentTimeMillis();
					// The delta covers the last update, the paint and the 20 ms sleep; for
					// example, 30 ms of work plus the sleep gives about 50.
					long deltaTime = now - frameTime;
					frameTime = now;
/** the update and a system repaint don't overlap */
					synchronized(this)
					{
						game.update(deltaTime);
					}
					// serviceRepaints() blocks until paint() has run, so each update is drawn
					// before the next one starts.
					repaint();
					serviceRepaints();
					// The sleep leaves time for the key callbacks and keeps the loop under about
					// 50 frames a second.
					Thread.sleep(20);
				}
				catch(InterruptedException e) {}
			}
			// With true, the settings are saved even when shutdown came from quit().
			game.onPause(true);
			if(!destroyed)
				DCEGameMIDlet.instance.quit();
		}
/**
 * Begins the Surface on the Graphics object and lets the game paint on it.
 */
		protected final synchronized void paint(Graphics g)
		{
			// paint() synchronizes on this, like the update block in run(), so it never sees a
			// half-done update.
			screen.begin(g, getWidth(), getHeight());
			game.paint(screen);
		}
/**
 * Records a pressed key: a soft key, a number key or a game action.
 */
		protected final void keyPressed(int keyCode)
		{
			// The soft keys are tested first, then the number keys; any other code goes to
			// getGameAction().
			if(keyCode == -6)
				softKeys |= 1;
			else if(keyCode == -7)
				softKeys |= 2;
			else if((keyCode >= KEY_NUM0) && (keyCode <= KEY_NUM9))
				typedKeys |= 1 << (keyCode - KEY_NUM0);
			else if(keyCode == KEY_STAR)
				typedKeys |= 1 << 10;
			else if(keyCode == KEY_POUND)
				typedKeys |= 1 << 11;
			else
			{
				// Canvas game actions are 1 to 12, so they fit the int mask; a key without one
				// gives 0 and sets bit 0.
				int action = getGameAction(keyCode);
				// The pressed bit lasts until clearKeys(), so a tap released within one frame is
				// still seen.
				pressedActions |= 1 << action;
				heldActions |= 1 << action;
			}
		}
/**
 * Records a released game action.
 */
		protected final void keyReleased(int keyCode)
		{
			// Only game actions keep a held state; number and soft keys have none to clear.
			heldActions &= ~(1 << getGameAction(keyCode));
		}
/** The canvas is hidden. */
		protected final void hideNotify()
		{
			// This only sets the flag; run() tests paused, not interrupted, so the loop keeps
			// running.
			interrupted = true;
		}
/** The canvas is shown again. */
		protected final void showNotify()
		{
			interrupted = false;
		}
	}
}
