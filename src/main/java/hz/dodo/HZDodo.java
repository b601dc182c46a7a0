/*
 * Holds the touch slop that DHView and DSView use to tell taps from drags.
 */
package hz.dodo;

public class HZDodo {
	/** Pixels a touch may travel and still count as a tap. */
	public static int sill = 10;
}
