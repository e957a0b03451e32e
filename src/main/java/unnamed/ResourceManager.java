package unnamed;

import java.util.Vector;

/**
 * This class manages loading and releasing the registered images
 * and sounds.
 */
public final class ResourceManager
{
/** reference to the list of managed images */
	private Vector images = null;
/** reference to the list of managed sounds */
       private Vector sounds = null;
/** counter for the number of registered resources */
       private int registeredCount = 0;
/** counter for the number of processed resources */
       private int processedCount = 0;
/**
 * The constructor method. 
 */
	public ResourceManager()
	{
/** create the lists */
		images = new Vector();
		sounds = new Vector();
	}
/**
 * This function adds a Surface object to the register of managed images.
 * @param buffer   the reference to be added to the managed image list
 */
	public final void addImage(Surface buffer)
	{
/** add the object to the collection */
		images.addElement(buffer);
/** increment the number of objects that have been registered to the resource manager */
		registeredCount++;
	}
/**
 * This function adds a SoundClip object to the register of managed sounds.
 * @param sound   the reference to be added to the managed sound list
 */
	public final void addSound(SoundClip sound)
	{
/** add the object to the collection */
		sounds.addElement(sound);
/** increment the number of objects that have been registered to the resource manager */
		registeredCount++;
	}
/**
 * Loads all registered images and then all registered sounds, running the
 * garbage collector after each one.
 */
	public final void loadAll()
	{
		System.gc();
/** load the registered images */
		int count = images.size();
		for(int index = 0; index < count; index++)
		{
			((Surface)(images.elementAt(index))).load();
			processedCount++;
			System.gc();
		}
/** load the registered sounds */
		count = sounds.size();
		for(int index = 0; index < count; index++)
		{
			((SoundClip)(sounds.elementAt(index))).load();
			processedCount++;
			System.gc();
		}
	}
/**
 * Calls resume() on every registered sound; each sound decides itself
 * whether it is restarted.
 */
	public final void resumeSounds()
	{
		int count = sounds.size();
		for(int index = 0; index < count; index++)
			((SoundClip)(sounds.elementAt(index))).resume();
	}
/**
 * Releases all registered images and unloads all registered sounds.
 */
	public final void releaseAll()
	{
/** unload the images and sounds */
		int count = images.size();
		for(int index = 0; index < count; index++)
		{
			((Surface)(images.elementAt(index))).release();
			processedCount--;
		}
		count = sounds.size();
		for(int index = 0; index < count; index++)
		{
			((SoundClip)(sounds.elementAt(index))).unload();
			processedCount--;
		}
		System.gc();
	}
}
