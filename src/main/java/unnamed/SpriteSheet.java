package unnamed;

import java.io.DataInputStream;

/**
 * This class defines a sprite sheet in which the component frames
 * are accessed from a single image by transferring only the portion
 * of the 'sheet' image relating to a frame to the buffer when the
 * frame is drawn.
 */
public final class SpriteSheet
{
/** the Surface holding the sheet image */
	private Surface sheet = null;
/** the x-coordinate arrays for the frame data in the sheet Surface  */
	private int[] srcX = null;
/** the y-coordinate arrays for the frame data in the sheet Surface  */
	private int[] srcY = null;
/** the width arrays for the frame data in the sheet Surface  */
	public int[] widths = null;
/** the height arrays for the frame data in the sheet Surface  */
	private int[] heights = null;
/** the x-coordinate arrays for the frame item reference points  */
	private int[] offsetX = null;
/** the y-coordinate arrays for the frame item reference points  */
	private int[] offsetY = null;
/**
 * The constructor method for initialising the sprite sheet. This assumes
 * that the information defining the sheet is in the named file.
 * @param buffer the Surface holding the sheet image
 * @param name the name of the resource file to load
 */
	public SpriteSheet(Surface buffer, String name)
	{
		// The file is one frame count followed by six ints per frame. A sheet of 4 frames is 4 + 4
		// × 24 = 100 bytes.
		int index;
/** set the sheet Surface reference */
		sheet = buffer;
/** open the MIDlet's resource file for binary reading */
		DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream("/"+ name));
		try
		{
/** read in the number of frames to allocate the arrays */
			int num = is.readInt();
			// A negative count throws here and is rethrown below with the file name.
			srcX = new int[num];
			srcY = new int[num];
			widths = new int[num];
			heights = new int[num];
			offsetX = new int[num];
			offsetY = new int[num];
/** iterate through the arrays reading from the resource file */
			for(index = 0; index < srcX.length; index++)
			{
				srcX[index] = is.readInt();
				srcY[index] = is.readInt();
				widths[index] = is.readInt();
				heights[index] = is.readInt();
				offsetX[index] = is.readInt();
				offsetY[index] = is.readInt();
			}
/** clean up */
			is.close();
		}
		catch(Exception e)
		{
/** a sheet that can't be read fails here, not later as missing frames */
			throw new RuntimeException("/" + name + ": " + e);
		}
	}
/**
 * A function for drawing a defined frame on a buffer Surface at the 
 * specified position, optionally flipped. An anchor of 1 places the
 * frame's reference point at the position, 2 places its right or
 * bottom pixel there and any other value its left or top pixel.
 * Frames lying wholly outside the buffer's clip area are not drawn.
 * @param buffer the Surface to draw the frame on
 * @param toX the x-coordinate of the position to locate the frame on the buffer
 * @param toY the y-coordinate of the position to locate the frame on the buffer
 * @param anchorX the anchor defining the frame's relationship to toX
 * @param anchorY the anchor defining the frame's relationship to toY
 * @param frame the index of the frame to be drawn to the buffer
 * @param flipX pixels of the image are flipped back to front along the x-axis
 * @param flipY pixels of the image are flipped back to front along the y-axis
 */
	public final void drawFrame(Surface buffer, int toX, int toY, int anchorX, int anchorY,
		int frame, boolean flipX, boolean flipY)
	{
		// frame must lie in 0 to count - 1, otherwise the array reads throw.
		int dX, dY;
/** work out the offset of the anchor point within the frame */
		int frameW = widths[frame];
		int frameH = heights[frame];
		// Anchor 2 uses width - 1, so toX becomes the frame's rightmost pixel column rather than
		// one past it.
		if(anchorX == 1)
		{
			dX = offsetX[frame];
			// The reference point is mirrored with the frame. With a width of 16, an offsetX of 3
			// becomes 12.
			if(flipX)
				dX = frameW - 1 - dX;
		}
		else if(anchorX == 2)
			dX = frameW - 1;
		else
			dX = 0;
		// Vertical anchoring follows the same rules as horizontal, using the height and offsetY.
		if(anchorY == 1)
		{
			dY = offsetY[frame];
			if(flipY)
				dY = frameH - 1 - dY;
		}
		else if(anchorY == 2)
			dY = frameH - 1;
		else
			dY = 0;
/** set the position, 'fromX' and 'fromY', on the buffer Surface to start drawing the frame */
		int fromX = toX - dX;
		int fromY = toY - dY;
/** if the frame doesn't lie at all within the buffer's clip area, don't draw it */
		if(fromX + frameW <= buffer.getClipX()) 
			return;
		// The edges are half-open: a frame ending exactly at the clip's left edge covers no pixel
		// and is skipped.
		if(fromX >= buffer.getClipX() + buffer.getClipWidth()) 
			return;
		if(fromY + frameH <= buffer.getClipY()) 
			return;
		if(fromY >= buffer.getClipY() + buffer.getClipHeight()) 
			return;
/** create a 'flip' value from the transform flags: 1 horizontal, 2 vertical */
		int flip = 0;
		// The flip value indexes Surface's transform table. Both flags give 3, a 180-degree
		// rotation.
		if(flipX)
			flip = 1;
		if(flipY)
			flip |= 2;
/** get the coordinates of the frame's region in the sheet Surface */
		int x = srcX[frame];
		// The region is read unflipped from the sheet, and the draw call applies the transform.
		int y = srcY[frame];
/** call the transfer function */
		buffer.drawSpriteFrame(sheet, fromX, fromY, flip, x, y, frameW, frameH);
	}
}
