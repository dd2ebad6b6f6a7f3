import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The shop: buying through Inventory.update with real keys, and quests handed in there. */
public class ShopTest {
	private MagePlayer p;

	@Before
	public void setUp() {
		Phone.newGame();
		p = Dialog.player;
	}

	/** Stands on the shop's trigger and presses 5, as the game opens it. */
	private void openShop(int shop) {
		// Shop 0's trigger is at x 40 and shop 1's at x 190, both at y 260.
		p.pos[0] = (short) (shop == 0 ? 40 : 190);
		p.pos[1] = 260;
		Phone.press(16384);
		assertEquals(12, Inventory.stateId);
	}

	private static Field field(String name) throws Exception {
		Field f = Inventory.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static int count(java.util.Hashtable list, int row) {
		// The bags are keyed by the row as a string.
		return ((FishItem) list.get(String.valueOf(row))).getCount();
	}

	/** A fish caught as the fishing game ends it, and its result closed. */
	private static void catchFish() {
		Dialog.difficulty = 1;
		// 1 in vars[76] makes state 8 show a catch. The press closes the result as the player
		// would.
		Dialog.vars[76] = 1;
		Dialog.changeState((byte) 8);
		Phone.press(20480);
	}

	/**
	 * Catching the goal's number of fish finishes a quest; key 5 at a shop hands it in for gold
	 * with 任务完成 and opens the next. From the second quest on, the reward also has a special
	 * item, which the 特殊 screen lists.
	 */
	@Test
	public void finishedQuestsAreHandedInAtAShop() throws Exception {
		catchFish();
		assertEquals(99, Dialog.questStates[0]);
		assertEquals(0, Dialog.questStates[1]);
		openShop(0);
		assertEquals(100, Dialog.questStates[0]);
		assertEquals(1, Dialog.questStates[1]);
		// The first quest's reward is 20 gold and has no special item.
		assertEquals(20, p.stats[11]);
		assertTrue(Arrays.asList(Phone.messages(p)).contains("任务完成"));
		assertEquals(1, p.buffs.size()); // the fish alone
		Phone.press(8192);

		for (int i = 0; i < 3; i++) {
			catchFish();
		}
		// Four more catches leave the second quest open, and the fifth catch finishes it.
		assertEquals(1, Dialog.questStates[1]);
		catchFish(); // the fifth fish
		openShop(1);
		assertEquals(100, Dialog.questStates[1]);
		assertEquals(1, Dialog.questStates[2]);
		// The second quest adds 100 gold on top of the first 20.
		assertEquals(20 + 100, p.stats[11]);
		Phone.press(8192);

		Phone.press(4096); // the game menu's 特殊
		for (int i = 0; i < 3; i++) {
			Phone.press(2);
		}
		Phone.press(20480);
		assertEquals(6, Inventory.stateId);
		FishItem special = PagedMenu.INSTANCE.getItem(0);
		assertEquals(4, special.getType());
		assertSame(special, p.buffs.get(String.valueOf(special.getId())));
		// Only the one special item is owned, so the next row is empty.
		assertNull(PagedMenu.INSTANCE.getItem(1)); // the rest of the page shows ？？？？？
	}

	@Test
	public void aPurchaseOfSeveralUnitsAddsThemAndTakesTheGoldOnce() {
		openShop(1);
		p.addGold(1000);
		Phone.press(20480); // quantity box
		// Two presses of 8 raise the quantity from 1 to 3, so 3 * 20 = 60 gold is taken in one
		// purchase.
		Phone.press(8);
		Phone.press(8);
		Phone.press(20480); // buy 3 of row 20, price 20
		assertEquals(1, p.buffs.size());
		assertEquals(3, count(p.buffs, 20));
		assertEquals(1000 - 3 * 20, p.stats[11]);
		assertEquals(12, Inventory.stateId);
	}

	@Test
	public void equalItemsStackAndDistinctOnesDoNot() {
		openShop(0);
		p.addGold(1000);
		for (int i = 0; i < 2; i++) {
			Phone.press(20480);
			Phone.press(20480); // one of row 0, price 80
		}
		assertEquals(1, p.inventory.size());
		FishItem rod = (FishItem) p.inventory.elements().nextElement();
		// counts[1] is the row the item came from, and a second purchase of the same row adds to
		// its count.
		assertEquals(0, rod.counts[1]);
		assertEquals(2, rod.getCount());

		Phone.press(2); // row 1, price 300
		Phone.press(20480);
		Phone.press(20480);
		assertEquals(2, p.inventory.size());
		assertEquals(2, rod.getCount());
		assertEquals(1000 - 2 * 80 - 300, p.stats[11]);
	}

	@Test
	public void tooLittleGoldChangesNothing() throws Exception {
		openShop(0);
		p.addGold(79);
		Phone.press(20480);
		Phone.press(20480); // row 0 costs 80
		// 79 is one short of 80, so the purchase fails and the gold and bags stay unchanged.
		assertTrue((Boolean) field("buyFailed").get(null));
		assertEquals(79, p.stats[11]);
		assertTrue(p.inventory.isEmpty());
		assertTrue(p.buffs.isEmpty());
		Phone.press(8192); // closes the message, not the shop
		assertFalse((Boolean) field("buyFailed").get(null));
		assertEquals(12, Inventory.stateId);
	}

	@Test
	public void theQuantityStaysWithinOneTo999() throws Exception {
		openShop(1);
		Field quantity = field("buyQuantity");
		Phone.press(20480);
		Phone.press(4);
		assertEquals(1, quantity.getInt(null));
		// 998 + 1 reaches the cap of 999.
		quantity.setInt(null, 998);
		Phone.press(8);
		assertEquals(999, quantity.getInt(null));
		Phone.frames(10); // past the double-tap window
		Phone.press(8);
		assertEquals(999, quantity.getInt(null));
		Phone.press(8192); // cancel: back to 1, nothing bought
		// Cancelling resets the quantity to 1 for the next purchase.
		assertEquals(1, quantity.getInt(null));
		assertTrue(p.buffs.isEmpty());
		assertEquals(12, Inventory.stateId);
	}
}
