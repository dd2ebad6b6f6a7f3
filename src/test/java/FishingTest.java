/*
 * Plays the fishing mini-game with real key presses on a new game, using reflection on Inventory's
 * private static fields to drain the gauge, place the marker and read the hit window. fish() puts
 * the player on a spot and presses key 5 to reach state 15. frame() ticks once and, while
 * Dialog.state is 3, renders so the hit can resolve. pressAt() builds on both. The tests expect
 * end state 8, with vars[76] set to 1 for a catch and 2 for an escape.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Fishing: the mini-game of state 15 through Dialog and Inventory with real keys. */
public class FishingTest {
	private MagePlayer p;
	private Graphics g;

	@Before
	public void setUp() {
		Phone.newGame();
		p = Dialog.player;
		g = Image.createImage(240, 320).getGraphics();
	}

	private static Field field(String name) throws Exception {
		Field f = Inventory.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static short[] shorts(String name) throws Exception {
		return (short[]) field(name).get(null);
	}

	/** Opens the fishing spot of the difficulty with key 5. */
	private void fish(int difficulty) {
		// The spots are 47 px apart starting at x 26, so difficulty 3 stands at 26 + 2 * 47 = 120.
		p.pos[0] = (short) (26 + (difficulty - 1) * 47);
		p.pos[1] = 140;
		Phone.press(16384);
		assertEquals(15, Inventory.stateId);
		assertEquals(difficulty, Dialog.difficulty);
	}

	/** One frame as the game plays it: logic, then drawing (where the hit finishes). */
	private void frame(int keys, boolean holdFish) throws Exception {
		if (holdFish && Dialog.state == 3) {
			// Rewrites the first four entries of playerPos with the (20, 4) rectangle before each
			// tick. This keeps the fish inside the square; with holdFish false the first test
			// shows it escapes.
			System.arraycopy(AnimationManager.getRectOf((short) 20, (short) 4), 0, shorts("playerPos"), 0, 4);
		}
		if (keys != 0) {
			Phone.press(keys);
		} else {
			Phone.frames(1);
		}
		if (Dialog.state == 3) {
			Inventory.render(g);
		}
	}

	/** Runs out the gauge and presses 5 with the marker at x. */
	private void pressAt(int dx) throws Exception {
		// With the gauge at zero the key-5 press is judged at once. The marker's x is measured
		// from the gauge's left edge.
		field("gaugeLeft").setInt(null, 0);
		shorts("markerRect")[0] = (short) (shorts("gaugeBounds")[0] + dx);
		frame(16384, true);
	}

	@Test
	public void leavingTheSquareEndsAsEscaped() throws Exception {
		fish(5);
		for (int i = 0; i < 5000 && Dialog.state == 3; i++) {
			frame(0, false);
		}
		assertEquals(8, Dialog.state);
		assertEquals(2, Dialog.vars[76]);
		assertTrue(p.buffs.isEmpty());
		assertEquals(0, Dialog.vars[10]);
	}

	@Test
	public void aPressInTheWindowCatchesTheFishOnce() throws Exception {
		fish(2);
		for (int i = 0; i < 30; i++) {
			frame(0, true);
		}
		assertEquals(3, Dialog.state);
		pressAt(1);
		for (int i = 0; i < 200 && Dialog.state == 3; i++) {
			frame(0, true);
		}
		assertEquals(8, Dialog.state);
		assertEquals(1, Dialog.vars[76]);
		assertEquals(1, Dialog.vars[10]);
		assertEquals(1, p.buffs.size());
		FishItem carp = (FishItem) p.buffs.elements().nextElement();
		// counts[1] identifies the caught fish by comparison with the item that findItem(5, 1)
		// returns.
		assertEquals(FishItem.findItem((short) 5, (short) 1).counts[1], carp.counts[1]);
		assertEquals(1, carp.getCount());
		assertEquals(carp.getAttribute(3), p.stats[10]);

		for (int i = 0; i < 20; i++) {
			frame(0, true);
		}
		Phone.press(20480); // close the result
		frame(0, true);
		assertEquals(4, Dialog.state);
		// Closing the result and ticking again leaves the count and vars[10] at 1, so the catch is
		// counted only once.
		assertEquals(1, carp.getCount());
		assertEquals(1, Dialog.vars[10]);
	}

	@Test
	public void aPressOutsideTheWindowEndsAsEscaped() throws Exception {
		fish(1);
		// A window of width gaugeRangeW that starts at the gauge edge puts this marker 5 px past
		// its right end.
		pressAt((Short) field("gaugeRangeW").get(null) + 5);
		for (int i = 0; i < 5 && Dialog.state == 3; i++) {
			frame(0, true);
		}
		assertEquals(8, Dialog.state);
		assertEquals(2, Dialog.vars[76]);
		assertTrue(p.buffs.isEmpty());
	}

	@Test
	public void theHitWindowNarrowsBy10PxALevel() throws Exception {
		Dialog.difficulty = 1;
		Inventory.enterState(15);
		int first = (Short) field("gaugeRangeW").get(null);
		int width = shorts("gaugeBounds")[2];
		// This is half the width rounded up, so a width of 101 gives 51.
		assertEquals(width - width / 2, first);
		for (int d = 2; d <= 5; d++) {
			Dialog.difficulty = d;
			Inventory.enterState(15);
			assertEquals(first - 10 * (d - 1), (short) (Short) field("gaugeRangeW").get(null));
		}
		// At difficulty 5 the window is the first width minus 40, so it must still be positive.
		assertTrue(first - 40 > 0);
	}
}
