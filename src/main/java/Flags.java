/**
 * Key state shared by the whole game, as bit masks: 1 up, 2 down, 4 left, 8 right, 16384 key 5,
 * 128 centre (fire), 4096 left soft key, 8192 right soft key, 32768 second back key (#), 1024
 * key 0, 32/64/256/512 keys 1, 3, 7, 9. Key events latch presses; each frame starts by taking
 * the latched presses, so a press between two frames is read exactly once.
 */
public final class Flags {
	private static int latched;
	private static int latchedDouble;
	private static int pressed;
	private static int doubleTapped;
	private static int held;
	private static int lastMask;
	private static long lastTime;

	/**
	 * Two presses of the same key closer than this many milliseconds are a double tap.
	 */
	private static final int DOUBLE_TAP_MS = 300;

	public static synchronized void keyDown(int mask) {
		long now = System.currentTimeMillis();
		if (mask == lastMask && now - lastTime < DOUBLE_TAP_MS) {
			latchedDouble |= mask;
		}
		lastMask = mask;
		lastTime = now;
		latched |= mask;
		held |= mask;
	}

	public static synchronized void keyUp(int mask) {
		held &= ~mask;
	}

	/**
	 * Called once at the start of every frame.
	 */
	public static synchronized void nextFrame() {
		pressed = latched;
		doubleTapped = latchedDouble;
		latched = 0;
		latchedDouble = 0;
	}

	public static boolean isPressed(int mask) {
		return (pressed & mask) != 0;
	}

	public static boolean isHeld(int mask) {
		return (held & mask) != 0;
	}

	public static boolean isDoubleTapped(int mask) {
		return (doubleTapped & mask) != 0;
	}

	/**
	 * Forgets this frame's presses, so the screen that comes next does not act on them again.
	 */
	public static synchronized void clear() {
		pressed = 0;
		doubleTapped = 0;
	}
}
