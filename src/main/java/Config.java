/**
 * Game constants.
 */
public final class Config {

	/**
	 * How far from the player, in pixels along each axis, a unit can be hit.
	 */
	public static final int range = 40;
}
