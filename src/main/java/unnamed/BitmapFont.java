package unnamed;

import java.io.DataInputStream;

/**
 * This class describes a bitmap font whose characters are regions
 * of a single image. The font file gives the ascent, descent and,
 * for every character, its advance, image region and offsets.
 */
public final class BitmapFont
{
/** the graphical image for the bitmap font */
	private Surface sheet = null;
/** the gap between a line's base and its top */
	public int ascent = 0;
/** the gap between a line's base and its bottom */
	public int descent = 0;
/** the number of characters described */
	private int count = 0;
/** the character set being described */
	private char[] chars = null;
/** the advance spacings in the character set */
	private int[] advances = null;
/** the x-coordinate arrays for the characters representing the frame data in the image */
	private int[] srcX = null;
/** the y-coordinate arrays for the characters representing the frame data in the image */
	private int[] srcY = null;
/** the width arrays for the characters representing the frame data in the image */
	private int[] glyphWidths = null;
/** the height arrays for the characters representing the frame data in the image */
	private int[] glyphHeights = null;
/** the x drawing offsets of the characters */
	private int[] offsetX = null;
/** the y drawing offsets of the characters */
	private int[] offsetY = null;
/** the spacing added between letters */
	public int letterSpacing = 0;
/**
 * The constructor method for initialising the bitmap font. This assumes
 * that the information defining the font is in the named file.
 * @param buffer the Surface holding the font image
 * @param name the name of the resource file to load
 */
	public BitmapFont(Surface buffer, String name)
	{
		// The file holds three ints (ascent, descent, count), then for each character a 2-byte
		// char and seven ints. A font of 10 characters is 12 + 10 × 30 = 312 bytes.
		int index;
/** set the sheet Surface reference */
		sheet = buffer;
/** open the MIDlet's resource file for binary reading */
		DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream("/"+ name));
		try
		{
/** read in the font dimensions */
			ascent = is.readInt();
			descent = is.readInt();
/** read in the character count to allocate the arrays */
			count = is.readInt();
			// A negative count throws here and is rethrown below with the file name. A count of
			// zero leaves every lookup at -1, so nothing is ever drawn.
			chars = new char[count];			
			advances = new int[count];			
			srcX = new int[count];
			srcY = new int[count];
			glyphWidths = new int[count];
			glyphHeights = new int[count];
			offsetX = new int[count];
			offsetY = new int[count];
/** iterate through the arrays reading from the resource file */
			for(index = 0; index < chars.length; index++)
			{
				// These reads must follow the file's field order exactly, since one misplaced read
				// shifts every later value.
				chars[index] = is.readChar();				
				advances[index] = is.readInt();				
				srcX[index] = is.readInt();
				srcY[index] = is.readInt();
				glyphWidths[index] = is.readInt();
				glyphHeights[index] = is.readInt();
				offsetX[index] = is.readInt();
				offsetY[index] = is.readInt();
			}
/** clean up */
			is.close();
		}
		catch(Exception e)
		{
/** a font that can't be read fails here, not later as missing text */
			throw new RuntimeException("/" + name + ": " + e);
		}
	}
/**
 * A function for determining the index of a character in the font's
 * characters array.
 * @param c the character to be found
 */
	private final int indexOf(char c)
	{
/** iterate through the font's characters array to find the character */
		for(int index = 0; index < count; index++)
		{
			// This is a linear search and the first match wins, so a repeated character uses its
			// first entry.
			if(chars[index] == c)
				return index;
		}
/** the character isn't found in the font */
		return -1;
	}
/**
 * A function for determining the displayed width of a text string
 * when using the font as it stands.
 */
	public final int measure(String text)
	{
		// Characters not in the font add no width and no spacing. Advances 5, 6 and 7 with
		// letterSpacing 1 give 18 + 2 = 20.
		int totalWidth = 0, found = 0, idx, index, length = text.length();
/** iterate through the text characters, summing their advance widths */
		for(index = 0; index < length; index++)
		{
/** get the index of the character from the character list for advancing */
			if((idx = indexOf(text.charAt(index))) >= 0)
			{
				totalWidth += advances[idx];
				found++;
			}
		}
/** return the total sum, with the spacing between the drawn characters */
		return totalWidth + (Math.max(0, found - 1) * letterSpacing);
	}
/**
 * A function for drawing text using the bitmap font at the specified position.
 * An anchorX of 0 starts the text at toX, 1 centres it and 2 ends it there.
 * An anchorY of 0 places the text's top at toY, 2 its bottom and any other
 * value its baseline.
 * @param buffer the Surface to draw on
 * @param text the text to be drawn
 * @param toX the x-coordinate of the position to draw the text
 * @param toY the y-coordinate of the position to draw the text
 * @param anchorX the anchor defining the text's relationship to toX
 * @param anchorY the anchor defining the text's relationship to toY
 */
	public final void drawText(Surface buffer, String text, int toX, int toY, 
		int anchorX, int anchorY)
	{
		// The start is moved left by ((width + 1) × anchorX) >> 1. For a width of 20, anchorX 1
		// moves it by 10 and anchorX 2 by 21.
		int idx, index, length;
/** adjust the start position based on the width of the string */
		int x = toX - (((measure(text) + 1) * anchorX) >> 1);
/** adjust the start position based on the selected anchor */
		if(anchorY == 0)
			toY += ascent;
		// After this, toY is always the baseline, and each glyph is placed relative to it.
		if(anchorY == 2)
			toY -= descent;
/** draw each character found in the font and advance past it */
		for(index = 0, length = text.length(); index < length; index++)
		{
			// Missing characters are skipped without advancing, matching measure(). The offsets
			// are subtracted from the pen position to find the region's top-left corner.
			if((idx = indexOf(text.charAt(index))) >= 0)
			{
/** draw the character's region of the font image */
				buffer.drawSprite(sheet, x - offsetX[idx], toY - offsetY[idx], 
					srcX[idx], srcY[idx], glyphWidths[idx], glyphHeights[idx]);
/** update the spacing */
				x += advances[idx];
				// Spacing also follows the last character, which moves only the unused pen
				// position, so it does not contradict the found - 1 gaps counted by measure().
				x += letterSpacing;
			}
		}
	}
}
