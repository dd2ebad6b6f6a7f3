import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.TreeMap;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * Save and load: the slots are record stores of the headless phone's memory store.
 */
public class SaveTest {
	@Before
	public void setUp() {
		Phone.newGame();
		for (int slot = 1; slot <= 2; slot++) {
			try {
				// The phone starts once per JVM, so slots saved by earlier tests are still in
				// memory.
				RecordStore.deleteRecordStore("dwht_Name" + slot);
			} catch (Exception e) {
				// the slot was empty
			}
		}
	}

	/** A game that has been played: every saved part differs from a new game. */
	private static void play() {
		MagePlayer p = Dialog.player;
		FishItem rod = new FishItem(0);
		p.addItem(rod);
		p.addItem(new FishItem(5));
		p.addItem(new FishItem(5));
		p.equipItem(rod);
		p.addBuff(new FishItem(26));
		p.addBuff(new FishItem(26));
		p.addBuff(new FishItem(33));
		p.setLevel((short) 4, false);
		p.addGold(321);
		SkillData.levels = new short[] { 2, 1, 0, 0 };
		Dialog.questStates[0] = 99;
		Dialog.questStates[1] = 1;
		Dialog.vars[10] = 7;
		Dialog.place = 3;
		p.pos[0] = 60;
		p.pos[1] = 200;
	}

	/**
	 * Sorted by key, so the Hashtable's order cannot change the comparison.
	 */
	private static String items(Hashtable table) {
		TreeMap<Object, String> sorted = new TreeMap<Object, String>();
		for (Object key : table.keySet()) {
			sorted.put(key, Arrays.toString(((FishItem) table.get(key)).counts));
		}
		return sorted.toString();
	}

	/** Everything a save holds: level, gold, equipment slots are in stats; ids and counts in the bags. */
	private static String game() {
		MagePlayer p = Dialog.player;
		return Arrays.toString(p.props) + Arrays.toString(p.stats) + items(p.inventory) + items(p.buffs)
				+ Arrays.toString(SkillData.levels) + Arrays.toString(Dialog.questStates)
				+ Arrays.toString(Dialog.vars) + Dialog.place + Arrays.toString(p.pos);
	}

	@Test
	public void loadRestoresTheLastSaveOfTheSlot() throws Exception {
		assertTrue(Dialog.saveGame("dwht_Name", 1));
		play();
		String played = game();
		assertTrue(Dialog.saveGame("dwht_Name", 1)); // over the first save
		RecordStore store = RecordStore.openRecordStore("dwht_Name1", false);
		// Saving over a slot replaces its record and does not add a second one.
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();

		Dialog.newGame();
		// Makes sure the final comparison can only pass through the load.
		assertFalse(played.equals(game()));
		assertTrue(Dialog.loadGame("dwht_Name", 1));
		assertEquals(played, game());
	}

	@Test
	public void emptyOrDamagedSlotLoadsNothingAndShowsEmpty() throws Exception {
		assertTrue(Dialog.saveGame("dwht_Name", 1));
		play();
		MagePlayer p = Dialog.player;
		String now = game();
		assertFalse(Dialog.loadGame("dwht_Name", 2));

		RecordStore store = RecordStore.openRecordStore("dwht_Name1", false);
		byte[] record = store.getRecord(1);
		// Changes one byte of the saved record. The load must refuse it and leave the player
		// object and the whole game unchanged.
		record[20]++;
		store.setRecord(1, record, 0, record.length);
		store.closeRecordStore();
		assertFalse(Dialog.loadGame("dwht_Name", 1));
		assertSame(p, Dialog.player);
		assertEquals(now, game());

		Dialog.refreshSaveSlots();
		assertFalse(Dialog.saveExists[0]);
		// A slot whose record fails to load counts as empty.
		assertEquals("空记录", Dialog.saveSlotNames()[0]);
	}

	@Test
	public void slotSummariesFollowTheSaves() {
		Dialog.refreshSaveSlots();
		assertArrayEquals(new String[] { "空记录", "空记录" }, Dialog.saveSlotNames());
		play();
		assertTrue(Dialog.saveGame("dwht_Name", 2));
		Dialog.refreshSaveSlots();
		// The summary reads the slot number, the place's name and the player's level.
		assertArrayEquals(new String[] { "空记录", "记录2：议政厅 等级4" }, Dialog.saveSlotNames());
		assertFalse(Dialog.saveExists[0]);
		assertTrue(Dialog.saveExists[1]);
	}

	private static Object title() throws Exception {
		Field f = Inventory.class.getDeclaredField("dialogTitle");
		f.setAccessible(true);
		return f.get(null);
	}

	/** Answers the open message box with the key, then lets the screen see the answer. */
	private static void answer(int key) {
		assertTrue(Inventory.dialogOpen);
		// The box may not take the key on the first frame, so the key is pressed until the box
		// closes.
		while (Inventory.dialogOpen) {
			Phone.press(key);
		}
		Phone.frames(1);
	}

	/** From the world: the game menu's row 存档. */
	private static void openSaveScreen() {
		Phone.press(4096);
		// Two presses of 1 move up from row 0 and wrap round to 存档.
		Phone.press(1);
		Phone.press(1);
		Phone.press(20480);
		assertEquals(111, Inventory.stateId);
	}

	@Test
	public void saveScreenSavesAndLoadScreenStartsTheGame() throws Exception {
		Dialog.player.addGold(321);
		openSaveScreen();
		Phone.press(20480); // slot 1 is empty: saved without asking
		assertTrue(Dialog.saveExists[0]);
		assertEquals("保存成功！", title());
		answer(4096);
		Phone.press(8192); // back to the game menu
		assertEquals(14, Inventory.stateId);

		Dialog.changeState((byte) 2);
		Dialog.player.addGold(-321);
		Phone.press(2); // 读取记录
		Phone.press(20480);
		assertEquals(13, Inventory.stateId);
		Phone.press(20480);
		// stats[11] is the gold, so 321 shows the saved game was loaded.
		assertEquals(321, Dialog.player.stats[11]);
		// No session yet: the main menu shows the online prompt, whose 是 opens one and plays.
		assertEquals(2, Dialog.state);
		assertEquals(-1, Inventory.stateId);
		// Loading only fills the game. The world is entered once the online prompt's 是 opens a
		// session.
		assertTrue(OnlineGate.update());
		Phone.press(4096);
		// The wait is capped at about five seconds.
		for (int i = 0; i < 500 && Dialog.state != 4; i++) {
			Thread.sleep(10); // the session and load tasks run on their own threads
		}
		assertEquals(4, Dialog.state);
		assertSame(Dialog.player, Dialog.entities[0]);
		assertEquals(321, Dialog.player.stats[11]);
	}

	@Test
	public void failedOverwriteShowsTheErrorOnceAndLetsThePlayerLeave() throws Exception {
		assertTrue(Dialog.saveGame("dwht_Name", 1));
		openSaveScreen();
		MagePlayer p = Dialog.player;
		// Restored once the error box is answered, so the rest of the test runs with the player.
		Dialog.player = null; // saveGame now fails, as a full record store makes it fail
		Phone.press(20480); // slot 1 is taken: asks first
		answer(4096); // 覆盖
		assertEquals("保存时出现错误！", title());
		answer(4096); // 确认
		Dialog.player = p;
		assertFalse("the error box came back: the failed save was tried again", Inventory.dialogOpen);
		Phone.press(8192);
		assertEquals(14, Inventory.stateId);
	}
}
