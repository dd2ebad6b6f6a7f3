import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** Issue "Shop": buying through Inventory.update with real keys. */
public class ShopTest {
	private MagePlayer p;

	@Before
	public void setUp() {
		Phone.newGame();
		p = Dialog.player;
	}

	/** Stands on the shop's trigger and presses 5, as the game opens it. */
	private void openShop(int shop) {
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
		return ((FishItem) list.get(String.valueOf(row))).getCount();
	}

	@Test
	public void aPurchaseOfSeveralUnitsAddsThemAndTakesTheGoldOnce() {
		openShop(1);
		p.addGold(1000);
		Phone.press(20480); // quantity box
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
		quantity.setInt(null, 998);
		Phone.press(8);
		assertEquals(999, quantity.getInt(null));
		Phone.frames(10); // past the double-tap window
		Phone.press(8);
		assertEquals(999, quantity.getInt(null));
		Phone.press(8192); // cancel: back to 1, nothing bought
		assertEquals(1, quantity.getInt(null));
		assertTrue(p.buffs.isEmpty());
		assertEquals(12, Inventory.stateId);
	}
}
