package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * This class wraps either an Image loaded from a resource, an offscreen
 * Image of a given size, or the screen's Graphics object. It keeps a clip
 * area that is applied to the Graphics object only before the next drawing
 * operation.
 */
public final class Surface
{
/** maps the flip flags (1 horizontal, 2 vertical) to Sprite transforms */
	private static final int[] flipFlags = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, 
		Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};
/** the path to this object's image resource if it has one */
	private String imagePath = null;
/** the buffer's pixel dimensions */
	private int width = 0;
	/**
	 * The size is set by the constructor for offscreen buffers, replaced by the image size on
	 * load(), or fixed by begin().
	 */
	private int height = 0;
/** the image object that holds the buffer's data */
	private Image image = null;
/** the graphics object used for drawing and the stored clip area */
	private Graphics graphics = null;
	/**
	 * These hold the requested clip, which reaches the Graphics object only through applyClip().
	 */
	private int clipX = 0;
	private int clipY = 0;
	private int clipWidth = 0;
	private int clipHeight = 0;
/**
 * The 'clip dirty' status is set when the stored clip area has changed and
 * has not yet been applied to the graphics object.
 */
	private boolean clipDirty = false;
/**
 * Constructor for an empty surface.
 */
	public Surface() {}
/**
 * Constructor storing the path of the image resource to load.
 */
	public Surface(String path)
	{
		// The image itself is created by load(), not here.
		imagePath = path;
	}
/**
 * Constructor that sets the dimensions of an offscreen buffer. It does not
 * create the image and graphics references until the buffer is loaded.
 * @param surfWidth  the width of the new object
 * @param surfHeight  the height of the new object
 */
	public Surface(int surfWidth, int surfHeight)
	{
/** store the width and height values */
		width = surfWidth;
		// A width or height of zero or less makes load() create nothing.
		height = surfHeight;
	}
/**
 * Loads the image resource and stores its dimensions, or, without a path,
 * creates an offscreen image of the stored size.
 */
	public final void load()
	{
/** if the image is already loaded then don't try loading it again */
		if(image != null)
			return;
/** load the image resource if there is one, otherwise create an offscreen image */
		if(imagePath != null)
		{
			try
			{
				// A resource image gets no graphics object, so such a surface can only be drawn
				// from, never drawn on.
				image = Image.createImage("/" + imagePath);
				width = image.getWidth();
				height = image.getHeight();
			}
			catch(IOException e)
			{
/** an image that can't be loaded fails here, not at its first drawing */
				throw new RuntimeException("/" + imagePath + ": " + e);
			}
		}
		else if((width > 0) && (height > 0))
		{
			image = Image.createImage(width, height);
			// Only an offscreen image of positive size gets a graphics object to draw on.
			graphics = image.getGraphics();
			// The stored clip starts at zero, so a positive size always differs from it and marks
			// the clip dirty.
			setClip(0, 0, width, height);
		}
	}
/** The function for discovering the width of the buffer. */
	public final int getWidth()
	{
		return width;
	}
/** The function for discovering the height of the buffer. */
        public final int getHeight()
        {
                return height;
        }
/**
 * Sets the given graphics object as the drawing target. The size and clip
 * area are always set to 176 by 208; the other parameters are not used.
 */
	public final void begin(Graphics gc, int screenWidth, int screenHeight)
	{
		// The passed width and height are ignored, and the size and clip are always 176 by 208.
		graphics = gc;
		width = 176;
		height = 208;
		// The flag is set directly rather than through setClip(), which would skip unchanged
		// values that the new Graphics object has not yet received.
		clipX = 0;
		clipY = 0;
		clipWidth = 176;
		clipHeight = 208;
/** the clip area has to be applied before the next drawing */
		clipDirty = true;
	}
/**
 * Applies the stored clip area to the graphics object if it has changed,
 * clamping negative sizes to zero.
 */
	private final void applyClip()
	{
		// The clip is applied lazily, only before fills and draws, so repeated setClip() calls
		// cost nothing until then.
		if(!clipDirty) 
			return;
/** check and prepare the clip size parameters */
		if(clipWidth < 0)
			clipWidth = 0;
		// Negative sizes come from a disjoint intersectClip(). A clip of 0 to 176 against x 200,
		// width 10 gives 176 - 200 = -24, clamped to 0.
		if(clipHeight < 0)
			clipHeight = 0;
/** actually reset the clip in the graphics object of the device */
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
/** and clear the clip dirty flag for the next trip around */
		clipDirty = false;
	}
/** The function for discovering the x position of the clip area of the buffer. */
        public final int getClipX()
        {
                return clipX;
        }
/** The function for discovering the y position of the clip area of the buffer. */
        public final int getClipY()
        {
                return clipY;
        }
/** The function for discovering the width of the clip area of the buffer. */
        public final int getClipWidth()
        {
                // This can be negative after a disjoint intersectClip() until the next drawing
                // clamps it.
                return clipWidth;
        }
/** The function for discovering the height of the clip area of the buffer. */
        public final int getClipHeight()
        {
                return clipHeight;
        }
/**
 * The setClip() method defines a new clip area for the buffer. If it differs
 * from the stored one, the new region replaces it and the clip dirty flag is set.
 * @param newX the x-origin of the new clip region
 * @param newY the y-origin of the new clip region
 * @param newWidth the width of the new clip region
 * @param newHeight the height of the new clip region
 */
	public final void setClip(int newX, int newY, int newWidth, int newHeight)
	{
/** if the clip parameters are unchanged, there is nothing to do */
		if((clipX == newX) && (clipY == newY) && (clipWidth == newWidth) && (clipHeight == newHeight))
			return;
/** reset all the stored clip parameters */
		clipX = newX;
		clipY = newY;
		clipWidth = newWidth;
		// Width and height may be negative here; applyClip() clamps them.
		clipHeight = newHeight;
/** we now need to reset the clip area */
		clipDirty = true;
	}
/**
 * Restricts the clip area to its intersection with the given rectangle and
 * returns whether the result is non-empty.
 */
	public final boolean intersectClip(int x, int y, int width, int height)
 	{
/** calculate the new x, y and width and height values */
		int startX = Math.max(clipX, x);
		int startY = Math.max(clipY, y);
		int newWidth = Math.min(clipX + clipWidth, x + width) - startX;
		// The clip 0, 0, 176, 208 intersected with 100, 50, 100, 100 gives 100, 50, 76, 100.
		int newHeight = Math.min(clipY + clipHeight, y + height) - startY;
/** store the intersection as the new clip area */
		setClip(startX, startY, newWidth, newHeight);
/** now return the clip result */
 		return ((newWidth > 0) && (newHeight > 0));
 	}
/**
 * This function sets the current colour being drawn by the buffer.
 */
	public final void setColor(int colour)
	{
		// The colour is set at once and does not depend on the clip.
		graphics.setColor(colour);
	}
/**
 * This function fills a rectangular region with the colour set by setColor().
 */
	public final void fillRect(int fillX, int fillY, int fillWidth, int fillHeight)
	{
/** check and apply drawing parameters to the graphics if needs be */
		applyClip();
		// Every drawing call must apply the clip first, or it would use a stale area.
		graphics.fillRect(fillX, fillY, fillWidth, fillHeight);
	}
/**
 * A function for drawing another Surface to the buffer with its top-left
 * pixel at the specified coordinates.
 * @param buffer the Surface to be copied to the buffer
 * @param toX the x-coordinate of the position to locate the top leftmost of the Surface on the buffer
 * @param toY the y-coordinate of the position to locate top leftmost of the Surface on the buffer
 */
	public final void drawSurface(Surface buffer, int toX, int toY)
	{
/** check and apply drawing parameters to the graphics if needs be */
		applyClip();
		// The whole source image is drawn, and a resource surface's image is never null after
		// load().
		graphics.drawImage(buffer.image, toX, toY, Graphics.LEFT | Graphics.TOP);
	}
/**
 * A function for drawing a region of another Surface to the buffer with its
 * top-left pixel at the specified coordinates, without flipping.
 * @param buffer the Surface to be copied to the buffer
 * @param toX the x-coordinate of the position to locate the top leftmost of the region on the buffer
 * @param toY the y-coordinate of the position to locate top leftmost of the region on the buffer
 * @param regionX the x-coordinate of the region in the source Surface
 * @param regionY the y-coordinate of the region in the source Surface
 * @param regionWidth the width of the region
 * @param regionHeight the height of the region
 */
	public final void drawSprite(Surface buffer, int toX, int toY, int regionX, int regionY, 
		int regionWidth, int regionHeight)
	{
		// Flip 0 maps to no transform.
		drawSpriteFrame(buffer, toX, toY, 0, regionX, regionY, regionWidth, regionHeight);
	}
/**
 * A function for drawing a region of another Surface to the buffer with its
 * top-left pixel at the specified coordinates, optionally flipped.
 * @param buffer the Surface to be copied to the buffer
 * @param toX the x-coordinate of the position to locate the top leftmost of the region on the buffer
 * @param toY the y-coordinate of the position to locate top leftmost of the region on the buffer
 * @param flip flags indicating how the region should be flipped: 1 horizontal, 2 vertical
 * @param regionX the x-coordinate of the region in the source Surface
 * @param regionY the y-coordinate of the region in the source Surface
 * @param regionWidth the width of the region
 * @param regionHeight the height of the region
 */
	public final void drawSpriteFrame(Surface buffer, int toX, int toY, int flip, 
		int regionX, int regionY, int regionWidth, int regionHeight)
	{
/** check and apply drawing parameters to the graphics if needs be */
		applyClip();
		// flip & 3 keeps the index within the four transforms. A value of 2 maps to mirror plus
		// 180 degrees, which is a vertical flip.
		graphics.drawRegion(buffer.image, regionX, regionY, regionWidth, regionHeight, 
			flipFlags[flip & 3], toX, toY, Graphics.LEFT | Graphics.TOP);
	}
/**
 * Releases the image and graphics references.
 */
	public final void release()
	{
		// The path and size are kept, so a later load() recreates the image.
		image = null;
		graphics = null;
	}
}
