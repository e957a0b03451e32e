package unnamed;

/**
 * This class provides multi-tap text entry: pressing a key repeatedly
 * cycles through the characters assigned to it. The selection is
 * dropped after a timeout without key presses, which can be adjusted.
 */
public final class MultiTapInput
{
/**
 * The key codes that can receive multi-tap input, ordered from 1 upwards,
 * followed by 0 and the two remaining keys.
 */
	private static final int[] keyCodes = 
	{
		1,
		2,
		3,
		4,
		5,
		6,
		7,
		8,
		9,
		0,
		10,
		11,
	};
/** 
 * The default character sets for the keys.
 */
	private static final char[] keyStarChars = null;
	private static final char[] keyTwoChars = {'a', 'b', 'c'};
	private static final char[] keyThreeChars = {'d', 'e', 'f'};
	private static final char[] keyFourChars = {'g', 'h', 'i'};
	private static final char[] keyFiveChars = {'j', 'k', 'l'};
	private static final char[] keySixChars = {'m', 'n', 'o'};
	private static final char[] keySevenChars = {'p', 'q', 'r', 's'};
	private static final char[] keyEightChars = {'t', 'u', 'v'};
	private static final char[] keyNineChars = {'w', 'x', 'y', 'z'};
	private static final char[] keyHashChars = null;
	private static final char[] keyZeroChars = null;
	private static final char[] keyOneChars = null;
/**
 * The set of characters that can be selected for each key. The entries
 * map to the key codes above and can be extended with addKeyChars().
 */
	private char[][] keyCharTable = 
	{
		null,
		keyTwoChars,
		keyThreeChars,
		keyFourChars,
		keyFiveChars,
		keySixChars,
		keySevenChars,
		keyEightChars,
		keyNineChars,
		null,
		null,
		null,
	};
/** the character set of the currently selected key */
	private char[] currentChars = null;
/**
 * The index of the current character selected for the character set.
 * As the index is incremented, it rolls over to 0 according to the length of
 * the key's character set.
 */
	private int charIndex = 0;
/** the character currently selected */
	private char currentChar = (char)0;
/**
 * The time that has elapsed since the current key was pressed. If this
 * reaches the timeout, the current selection is dropped.
 */
	private long elapsedMillis = 0;
/**
 * The milliseconds needed to expire without any key presses before the
 * currently selected key input is reset.
 */
	private long timeoutMillis = 1000;
/**
 * Appends characters to the character set of the given key. Unknown keys
 * are ignored.
 * @param key the key for which the chars should be added
 * @param chars the characters to be added
 */
	public final void addKeyChars(int key, char[] chars)
	{
/** locate the key in the key code list */
		int index = 0, length = keyCodes.length;		
		for(; index < length; index++)
		{
			if(keyCodes[index] == key)
				break;
		}
/** if the key isn't found, do nothing */
		if(index == length)
			return;
/** find out how much space we need for recreating the array */
		char[] keyChars = keyCharTable[index];
		int keyLength = 0;
		if(keyChars != null)
			keyLength = keyChars.length;
		int charsLength = chars.length;
		char[] newKeyChars = new char[keyLength + charsLength];
/** copy the original array's contents to the new array */
		if(keyLength > 0)
			System.arraycopy(keyChars, 0, newKeyChars, 0, keyLength);
		System.arraycopy(chars, 0, newKeyChars, keyLength, charsLength);
/** insert the new array into the table */
		keyCharTable[index] = newKeyChars;
	}
/**
 * Set the value of the milliseconds needed to expire without any key presses
 * before the current selection is dropped.
 * @param delay the time in milliseconds for the delay
 */
       public final void setTimeout(long delay)
       {
	       timeoutMillis = delay;
       }
/**
 * The call that should be made in the game loop to check the input.
 * Returns 1 when a new key's first character is selected, 2 when the next
 * character of the same key is selected, 3 when the selection times out
 * and 0 otherwise.
 * @param deltaMillis the number of milliseconds which have passed since the last clock reading
 */
	public final int tick(long deltaMillis)
	{
/** look for the first pressed key that has a character set */
		int index = 0, length = keyCodes.length;		
		for(; index < length; index++)
		{
			char[] keyChars;
			if(Device.keyTyped(keyCodes[index]))
			{
/** keys without a character set are skipped */
				keyChars = keyCharTable[index];
				if(keyChars != null)
				{
/** restart the timeout */
					elapsedMillis = 0;
/** if this is a new key, start at its first character, otherwise move on to the 
    next character in the set */
					if(keyChars != currentChars)
					{
						currentChars = keyChars;
						charIndex = 0;
						currentChar = currentChars[charIndex];
						return 1;
					}
					else
					{
/** if we've reached the end of the character set, cycle around to the start */
						charIndex++;
						if(charIndex == currentChars.length)
							charIndex = 0;
						currentChar = currentChars[charIndex];
						return 2;
					}
				}
			}
		}
/** run the timeout counter if required */
		if(currentChars != null)
		{
/** if the timeout has expired, then clear the currently selected character set */
			elapsedMillis += deltaMillis;
			if(elapsedMillis >= timeoutMillis)
			{
				currentChars = null;
				return 3;
			}
		}
		return 0;
	}
/**
 * Get the character currently selected.
 */
	public final char getCurrentChar()
	{
		return currentChar;
	}
/**
 * Clears the current selection, the selected character and the timeout counter.
 */
	public final void reset()
	{
/** clear the current character set so that the same key can be selected again */
		currentChars = null;
/** set the character index back to its default position */
		charIndex = 0;
/** clear the currently selected character and the elapsed time */
		currentChar = (char)0;
		elapsedMillis = 0;
	}
}
