import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The world: walking, triggers, the backpack, the skill keys, levels. */
public class WorldTest {
	private MagePlayer p;

	@Before
	public void setUp() {
		// Each test starts from a new game, and p is read after it so that it is the player of
		// that game.
		Phone.newGame();
		p = Dialog.player;
	}

	/**
	 * Places the player directly, with no walk, so a test can stand on a trigger.
	 */
	private void at(int x, int y) {
		p.pos[0] = (short) x;
		p.pos[1] = (short) y;
	}

	@Test
	public void walkingMovesThePlayerAndStopsAtThePlacesEdge() {
		Phone.hold(8, 5);
		assertTrue("x " + p.pos[0], p.pos[0] > 120);
		assertEquals(1, p.props[15]);
		Phone.frames(10); // let the double-tap window pass before holding again
		// Held far longer than the first walk, x must end at placeRect[2] and not beyond it.
		Phone.hold(8, 80);
		assertEquals(Dialog.placeRect[2], p.pos[0]);
		assertEquals(220, p.pos[1]);
	}

	@Test
	public void keyFiveOpensTheTriggersScreenOnlyOnATrigger() {
		// Away from any trigger, key five leaves the walking state 4 as it is.
		Phone.press(16384);
		assertEquals(4, Dialog.state);
		assertEquals(-1, Inventory.stateId);

		at(120, 140); // fishing spot 3
		Phone.press(16384);
		assertEquals(3, Dialog.state);
		assertEquals(15, Inventory.stateId);
		assertEquals(3, Dialog.difficulty);

		// Back to state 4 first, since key five is tried from walking.
		Dialog.changeState((byte) 4);
		at(190, 260); // shop 1
		Phone.press(16384);
		assertEquals(3, Dialog.state);
		assertEquals(12, Inventory.stateId);
	}

	@Test
	public void theRightSoftKeyOpensTheBackpackAndBackReturns() {
		at(60, 200);
		Phone.press(8192);
		assertEquals(3, Dialog.state);
		assertEquals(4, Inventory.stateId);
		Phone.press(8192);
		assertEquals(4, Dialog.state);
		assertEquals(-1, Inventory.stateId);
		// Opening and closing the backpack must not move the player.
		assertArrayEquals(new short[] { 60, 200 }, p.pos);
	}

	/**
	 * A learned skill's key, pressed on the frame after a walk, casts: MP goes down by its cost
	 * and its cooldown starts. Within the cooldown the key only says 技能未就绪, and a skill not
	 * learned yet does nothing.
	 */
	@Test
	public void skillKeysCastAfterAWalkAndWaitForTheCooldown() throws Exception {
		// The field is private, and f.get returns the live array, so later asserts see the cast's
		// changes.
		Field f = MagePlayer.class.getDeclaredField("cooldowns");
		f.setAccessible(true);
		int[] cooldowns = (int[]) f.get(p);
		int mpLeft = p.stats[6] - SkillData.getMpCost((byte) 0);
		// Per the comment above, the cast comes on the frame after a walk.
		Phone.hold(8, 3);
		Phone.press(32); // key 1: skill 0, learned at level 1
		assertEquals(mpLeft, p.stats[6]);
		// The cooldown is counted in frames, for example 2 × 1000 / 100 = 20 when the value is 2
		// and frameTime is 100.
		assertEquals(SkillData.getValue((byte) 0, 12) * 1000 / Dialog.frameTime, cooldowns[0]);

		Phone.hold(4, 3);
		Phone.press(32);
		assertEquals(mpLeft, p.stats[6]);
		assertTrue(Arrays.toString(Phone.messages(p)), Arrays.asList(Phone.messages(p)).contains("技能未就绪"));

		// This copy lets the later compare show that no new message appeared.
		String[] shown = Phone.messages(p).clone();
		Phone.hold(8, 3);
		Phone.press(64); // key 3: skill 1 is learned at level 3
		assertEquals(mpLeft, p.stats[6]);
		assertEquals(0, cooldowns[1]);
		assertArrayEquals(shown, Phone.messages(p));
	}

	@Test
	public void levelGrowthIsRemovedAgainOnTheWayBack() {
		int[] base = growth();
		for (int level = 2; level <= 10; level++) {
			p.setLevel((short) level, false);
		}
		assertEquals(10, p.stats[0]);
		assertTrue(p.stats[5] > base[0]);
		// Stepping back down to level 1 must remove exactly the growth that was added.
		for (int level = 9; level >= 1; level--) {
			p.setLevel((short) level, false);
		}
		assertArrayEquals(base, growth());
		assertEquals(1, p.stats[0]);
	}

	private int[] growth() {
		return new int[] { p.stats[5], p.stats[7], p.stats[8], p.stats[9] };
	}

	@Test
	public void experiencePastTheThresholdLevelsUpWithTheMessage() throws Exception {
		assertEquals(50, p.stats[26]);
		int points = p.stats[27];
		// 70 over the threshold of 50 gives level 2 with 20 left over, and the next threshold is
		// 60.
		p.stats[10] += 70;
		assertEquals(2, p.levelUp());
		assertEquals(2, p.stats[0]);
		assertEquals(20, p.stats[10]);
		assertEquals(60, p.stats[26]);
		assertTrue(p.stats[27] > points);
		assertTrue(Arrays.toString(Phone.messages(p)), Arrays.asList(Phone.messages(p)).contains("升至2级"));

		p.stats[10] += 10; // 30 of 60: no level
		p.levelUp();
		assertEquals(2, p.stats[0]);
		assertEquals(30, p.stats[10]);
	}
}
