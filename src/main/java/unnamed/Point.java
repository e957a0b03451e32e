package unnamed;

/**
 * This is a simple class representing the concept of a two
 * dimensional point.
 */
public final class Point
{
/** stores the x-coordinate of the point */
	public int x = 0;
/** stores the y-coordinate of the point */
	public int y = 0;
}
