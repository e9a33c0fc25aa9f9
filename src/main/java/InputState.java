/**
 * Set by the canvas on each key press; ListPanel moves a menu selection only while it is set.
 */
public final class InputState {

	/**
	 * Cleared elsewhere once the press has been handled.
	 */
	public static boolean pending;
}
