import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

/**
 * Game menu and character screens: each screen played with keys through Dialog.tick and
 * Inventory.update on a new game.
 */
public class ScreensTest {
	private MagePlayer p;

	@Before
	public void setUp() {
		Phone.newGame();
		p = Dialog.player;
	}

	private static Object get(String name) throws Exception {
		Field f = Inventory.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** From the world: opens the game menu and confirms its row. */
	private static void menu(int row) {
		Phone.press(4096);
		for (int i = 0; i < row; i++) {
			Phone.press(2);
		}
		Phone.press(20480);
	}

	/** Draws the open screen and returns the text it writes; shapes and colours are dropped. */
	private static String drawnText() {
		final StringBuffer text = new StringBuffer();
		// Only text is kept. getFont gives a real font so that text width measurements still work.
		Inventory.render(new Graphics() {
			public void drawString(String s, int x, int y, int anchor) { text.append(s); }
			public Font getFont() { return UiResources.smallFont; }
			public void setFont(Font font) { }
			public void setColor(int rgb) { }
			public int getColor() { return 0; }
			public void setClip(int x, int y, int w, int h) { }
			public void fillRect(int x, int y, int w, int h) { }
			public void drawRect(int x, int y, int w, int h) { }
		});
		return text.toString();
	}

	/** Moves the shared list's selection down onto the item. */
	private static void select(FishItem item) {
		// Fails after ten presses instead of looping when the item is not in the list.
		for (int i = 0; PagedMenu.INSTANCE.getSelected() != item; i++) {
			assertTrue(i < 10);
			Phone.press(2);
		}
	}

	/** Answers the message box with the key once it is open, then lets the screen see it. */
	private static void answer(int key) {
		assertTrue(Inventory.dialogOpen);
		while (Inventory.dialogOpen) {
			Phone.press(key);
		}
		Phone.frames(1);
	}

	@Test
	public void statusEquipsWithPreviewRefusesHighLevelAndEquipmentScreenUnequips() throws Exception {
		FishItem rod = new FishItem(0); // attack +4
		FishItem hook = new FishItem(6); // level 3
		p.addItem(rod);
		p.addItem(hook);
		int attack = p.stats[8], defence = p.stats[9];
		menu(0);
		assertEquals(3, Inventory.stateId);

		// Row 0 of a slot's bag is the empty row, so the rod is row 1.
		Phone.press(20480); // slot 0 opens the bag of rods: the empty row, then the rod
		assertEquals(2, PagedMenu.INSTANCE.getItemCount());
		assertSame(rod, PagedMenu.INSTANCE.getItem(1));
		// The bag describes the highlighted row: nothing for the empty row, then the rod.
		assertFalse(drawnText().contains("轻便"));
		Phone.press(2);
		assertTrue(drawnText().contains("轻便"));
		// statDelta[5] previews the rod's attack +4 before it is equipped.
		assertEquals(4, ((short[]) get("statDelta"))[5]);
		Phone.press(20480);
		assertEquals(attack + 4, p.stats[8]);
		// stats[28] holds the equipped rod's id and goes back to -1 when the slot is emptied.
		assertEquals(rod.getId(), p.stats[28]);
		assertSame(rod, PagedMenu.INSTANCE.getItem(0));

		Phone.press(2);
		Phone.press(20480); // slot 1: lines and hooks
		select(hook);
		Phone.press(20480);
		// The level 3 hook is refused with a message, and attack and defence stay as they were.
		assertEquals(Boolean.TRUE, get("levelTooLowOpen"));
		assertEquals(-1, p.stats[29]);
		assertEquals(attack + 4, p.stats[8]);
		assertEquals(defence, p.stats[9]);
		// Each back closes one layer: the message, then the bag, then the screen.
		Phone.press(8192); // closes the message, then the bag, then the screen
		Phone.press(8192);
		Phone.press(8192);
		assertEquals(4, Dialog.state);

		menu(2);
		assertEquals(5, Inventory.stateId);
		select(rod);
		Phone.press(20480); // equipped: asks to unequip
		Phone.press(20480);
		assertEquals(attack, p.stats[8]);
		assertEquals(-1, p.stats[28]);
	}

	@Test
	public void itemsSellForHalfPriceAndConsumablesApplyButPotionsAreRefused() throws Exception {
		FishItem carp = new FishItem(34); // price 80
		FishItem pill = new FishItem(27); // attack +1
		FishItem potion = new FishItem(20);
		for (int i = 0; i < 3; i++) {
			// The same item added three times stacks to a count of 3.
			p.addBuff(carp);
		}
		p.addBuff(pill);
		p.addBuff(potion);
		int gold = p.stats[11], attack = p.stats[8], hp = p.stats[4];
		menu(1);
		assertEquals(4, Inventory.stateId);

		select(carp);
		Phone.press(20480);
		Phone.press(2); // 出售
		Phone.press(20480);
		// The quantity starts at 1. Three presses of 8 stop at 3 and the press of 4 brings it to
		// 2, so 2 * 80 / 2 = 80 gold.
		Phone.press(8);
		Phone.press(8);
		Phone.press(8); // capped at the count, 3
		Phone.press(4);
		Phone.press(20480);
		assertEquals(gold + 2 * 80 / 2, p.stats[11]);
		assertEquals(1, carp.getCount());

		select(pill);
		Phone.press(20480);
		Phone.press(20480); // 使用
		assertEquals(attack + 1, p.stats[8]);
		// A consumable used up is removed from buffs, which is keyed by its id as a string.
		assertNull(p.buffs.get(String.valueOf(pill.getId())));

		select(potion);
		Phone.press(20480);
		// The potion opens a refusal instead of the item menu and changes nothing.
		assertEquals(Boolean.TRUE, get("noUseOpen"));
		assertEquals(Boolean.FALSE, get("menuOpen"));
		assertEquals(1, potion.getCount());
		assertEquals(hp, p.stats[4]);
	}

	@Test
	public void skillPointsPastTheThresholdLevelUpAndReturnTheRestUnlearnedIsRefused() throws Exception {
		// 10 points to spend, and skill 0 needs one more point for level 1.
		p.stats[27] = 10;
		p.stats[54] = 29; // skill 0 levels up at 30
		menu(4);
		assertEquals(7, Inventory.stateId);

		Phone.press(20480); // invests 2: 31 points, 1 comes back
		assertEquals(1, SkillData.levels[0]);
		// 2 spent gives 31 of 30, so the extra point comes back: 10 - 2 + 1 = 9.
		assertEquals(10 - 2 + 1, p.stats[27]);
		assertEquals(Boolean.TRUE, get("skillUpgraded"));
		answer(4096);

		Phone.press(2);
		Phone.press(2);
		Phone.press(20480); // skill 2 is learned at level 6
		assertEquals(Boolean.TRUE, get("skillNotLearned"));
		assertEquals(0, SkillData.levels[2]);
		assertEquals(0, p.stats[56]);
		// A refused skill costs no points.
		assertEquals(9, p.stats[27]);
	}

	/** Opens the detail of the quest under the cursor and closes it; returns its list index. */
	private static int openedQuest() throws Exception {
		Phone.press(20480);
		assertEquals(Boolean.TRUE, get("pageMessageOpen"));
		int index = (Integer) get("pageIndex");
		Phone.press(8192);
		assertEquals(Boolean.FALSE, get("pageMessageOpen"));
		return index;
	}

	@Test
	public void questPagerWrapsOverPagesAndOpensTheDetail() throws Exception {
		String[] texts = new String[16];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = "q" + i;
		}
		Dialog.questTexts = texts;
		// Quest i's title is texts[2i] and its detail is texts[2i + 1]. State 0 is not listed, 1
		// shows 未完成, 99 shows 未提交 and 100 shows 已完成.
		Dialog.questStates = new int[] { 1, 0, 99, 100, 1, 1, 1, 1 }; // 7 open, 2 pages of 5
		menu(5);
		assertEquals(8, Inventory.stateId);
		String[][] rows = (String[][]) get("listRows");
		assertEquals(7, rows.length);
		assertEquals("q0(未完成)", rows[0][0]);
		assertEquals("q4(未提交)", rows[1][0]);
		assertEquals("q6(已完成)", rows[2][0]);
		assertEquals("q15", rows[6][1]);

		Phone.press(1); // from the first to the last
		assertEquals(6, openedQuest());
		Phone.press(2); // and back to the first
		assertEquals(0, openedQuest());
		// Six presses down from index 0 reach 6, crossing the page boundary at 5.
		for (int i = 0; i < 6; i++) {
			Phone.press(2);
		}
		assertEquals(6, openedQuest());
	}

	@Test
	public void optionsBackReturnsToTheMenuAndReturnToMainMenuAsks() {
		menu(7);
		assertEquals(9, Inventory.stateId);
		Phone.press(8192);
		assertEquals(14, Inventory.stateId);
		// Down from row 7 wraps round to row 0.
		Phone.press(2); // from 系统 round to 属性
		Phone.press(20480);
		assertEquals(3, Inventory.stateId);
		Phone.press(8192);
		assertEquals(4, Dialog.state);

		menu(7);
		Phone.press(2);
		Phone.press(2);
		Phone.press(20480); // 返回主菜单
		// Cancelling keeps the game in state 3 on the options screen.
		answer(8192); // 取消
		assertEquals(3, Dialog.state);
		assertEquals(9, Inventory.stateId);
		Phone.press(20480);
		answer(4096); // 确定
		assertEquals(2, Dialog.state);
		assertEquals(-1, Inventory.stateId);
	}
}
