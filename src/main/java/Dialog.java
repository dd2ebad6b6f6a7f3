import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas and its loop. State 0 loads, 2 is the main menu, 3 shows Inventory's screens
 * (the game menu, state 14 there, is run from here), 4 is the world and 8 the fishing result.
 * Every frame OnlineGate's prompt comes first and draws last, over everything.
 */
public final class Dialog extends Canvas implements Runnable {
	public static MagePlayer player;
	/**
	 * Unit sprites by sprite id (1 holds the status icons and the level-up action 50).
	 */
	public static AnimationPlayer[] animations;
	public static PaletteSprite[] sprites = new PaletteSprite[8];
	public static Unit[] entities = new Unit[1];
	public static int[] order = new int[1];
	public static int count;
	/**
	 * Per unit type (props[0]); bit 1 means the type can be attacked.
	 */
	public static int[] entityFlags = { 0 };
	public static int[] colors = { 0x000000, 0xFFFFFF, 0x1E3C5A, 0x3C6E9B, 0x8CB4DC, 0xF0C864, 0x6A3A1A, 0xC89650,
			0x2E7D32, 0xC62828, 0x404040, 0x808080, 0xD0D0D0, 0x0A1E32, 0xFFE8A0, 0x5A2D82 };
	/**
	 * Game variables: 9 best difficulty caught, 10 fish caught, 11 gold (the HUD shows them), 60
	 * non-zero blocks saving, 75 target size level 0..4, 76 fishing result (1 caught, 2 escaped).
	 */
	public static int[] vars = new int[128];
	public static int difficulty = 1;
	/**
	 * Milliseconds of one frame.
	 */
	public static int frameTime = 50;
	public static int pageRow;
	public static byte returnState = 4;
	public static boolean startRequested;
	public static boolean soundEnabled = true;
	public static int musicIndex = -1;
	public static int musicLoop = -1;
	public static Player soundPlayer;
	/**
	 * Two strings a quest: the list row and the detail.
	 */
	public static String[] questTexts = { "初次垂钓", "在钓鱼点按5键，钓上你的第一条鱼。&完成后到商店交任务。", "小试身手",
			"一共钓上5条鱼，让大家看看你的本事。", "大赛预选", "一共钓上15条鱼，取得钓鱼大赛的参赛资格。", "钓鱼大赛",
			"一共钓上30条鱼，成为钓鱼大赛的冠军！" };
	/**
	 * 0 not opened, 99 done but not handed in, 100 handed in, other values open.
	 */
	public static int[] questStates = new int[4];
	private static final int[] questGoals = { 1, 5, 15, 30 };
	public static boolean[] saveExists = new boolean[2];
	private static String[] slotSummaries = new String[2];
	/**
	 * Where units may stand: {left, top, right, bottom}.
	 */
	public static final short[] placeRect = { 10, 136, 230, 282 };
	/**
	 * Index into UiResources.labels of the place the player is in.
	 */
	public static int place = 1;
	private static final short[] startProps = { 0, 0, 8, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 3, 4, 0, 0, 0, 0 };
	private static final Trigger[] triggers = { new Trigger(0, 1, 6, 122, 40, 34, 0),
			new Trigger(0, 2, 52, 122, 40, 34, 0), new Trigger(0, 3, 100, 122, 40, 34, 0),
			new Trigger(0, 4, 148, 122, 40, 34, 0), new Trigger(0, 5, 194, 122, 40, 34, 0),
			new Trigger(1, 0, 20, 240, 50, 44, 1), new Trigger(1, 1, 170, 240, 50, 44, 2) };
	private static final String[] mainMenu = { "开始游戏", "读取记录", "互动挑战", "更多游戏", "帮助", "退出" };
	/**
	 * Inventory states of the game menu's rows: 属性 物品 装备 特殊 技能 任务 存档 系统.
	 */
	private static final int[] menuStates = { 3, 4, 5, 6, 7, 8, 111, 9 };
	static byte state;
	private static int menuRow;
	private static int placeNameTimer;
	private static String resultText;
	static boolean running = true;

	public Dialog() {
		setFullScreenMode(true);
	}

	public final void run() {
		new AnimationManager();
		AnimationManager.loadAnimations();
		changeState((byte) 2);

		while (running) {
			long start = System.currentTimeMillis();
			tick();
			repaint();
			serviceRepaints();
			// The loop sleeps for what is left of frameTime, and at least 1 ms even when the work
			// overran: 30 ms of work sleeps 20, and 70 ms sleeps 1.
			long left = frameTime - (System.currentTimeMillis() - start);

			try {
				Thread.sleep(Math.max(1, left));
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * One frame of input and game logic.
	 */
	static void tick() {
		Flags.nextFrame();

		// While OnlineGate's prompt takes the frame, neither the dialog nor the state updates.
		if (OnlineGate.update()) {
			return;
		}

		// An open dialog takes all input, and the state below it does not update.
		if (Inventory.dialogOpen) {
			Inventory.updateDialog();
			return;
		}

		switch (state) {
		case 2:
			updateMainMenu();
			break;

		case 3:
			Inventory.advancePanel();
			if (Inventory.stateId == 14) {
				updateGameMenu();
			} else {
				Inventory.update();
			}
			break;

		case 4:
			updateWorld();
			break;

		case 8:
			if (Flags.isPressed(20480) || Flags.isPressed(128) || Flags.isPressed(8192)) {
				changeState((byte) 4);
			}
			break;
		}
	}

	protected final void paint(Graphics g) {
		// The clip is reset every frame, since drawing code may leave a smaller one.
		g.setClip(0, 0, 240, 320);
		g.setFont(UiResources.smallFont);

		switch (state) {
		case 0:
			drawScreenBackground(g);
			break;

		case 2:
			drawMainMenu(g);
			break;

		case 3:
			Inventory.render(g);
			break;

		case 4:
			drawWorld(g);
			break;

		case 8:
			drawWorld(g);
			Painter.drawMessageBox(g, resultText, "确定", null, 0, 16777215);
			break;
		}

		if (Inventory.dialogOpen) {
			Inventory.drawDialog(g);
		}

		OnlineGate.render(g);
	}

	/**
	 * 2 main menu, 3 Inventory's screens (their stack is kept), 4 the world, 8 the fishing
	 * result. Leaving the screens empties Inventory's stack.
	 */
	public static void changeState(byte newState) {
		if (newState != 3) {
			// Every screen is popped, so a later openScreen starts from an empty stack.
			while (Inventory.stateId != -1) {
				Inventory.popState();
			}
		}

		// The catch is taken only on entering the result, so calling this again while already in
		// state 8 gives nothing twice.
		if (newState == 8 && state != 8) {
			takeCatch();
		}

		if (newState == 2) {
			menuRow = 0;
			Painter.stopSound(soundPlayer);
		}

		state = newState;
	}

	/**
	 * Opens one of Inventory's screens over the current state.
	 */
	static void openScreen(int screen) {
		Inventory.enterState(screen);
		Inventory.startPanelAnim(0, 240);
		changeState((byte) 3);
	}

	private static void updateMainMenu() {
		// While the session opens for a start, the menu waits.
		if (startRequested) {
			return;
		}

		if (Flags.isPressed(1)) {
			// Adding length - 1 instead of subtracting 1 keeps the remainder non-negative: moving
			// up from row 0 goes to row 5.
			menuRow = (menuRow + mainMenu.length - 1) % mainMenu.length;
		} else if (Flags.isPressed(2)) {
			menuRow = (menuRow + 1) % mainMenu.length;
		} else if (Flags.isPressed(20480)) {
			Flags.clear();
			switch (menuRow) {
			case 0:
				// startGame's result is kept; while it is true the menu ignores input, and
				// enterPlay clears it.
				startRequested = OnlineGate.startGame(1);
				break;

			case 1:
				openScreen(13);
				break;

			case 2:
				OnlineGate.callChallenge();
				break;

			case 3:
				OnlineGate.callMoreGame();
				break;

			case 4:
				Inventory.showDialog(UiResources.helpText, "", "返回", 3);
				break;

			default:
				CMIDlet.instance.exit();
			}
		}
	}

	private static void drawMainMenu(Graphics g) {
		drawScreenBackground(g);
		g.setFont(UiResources.largeFont);
		Painter.drawOutlinedString(g, "钓鱼大赛", 120, 40, Graphics.HCENTER | Graphics.TOP, colors[5], colors[6]);
		g.setFont(UiResources.smallFont);

		for (int i = 0; i < mainMenu.length; i++) {
			int y = 100 + i * 30;
			if (i == menuRow) {
				g.setColor(colors[3]);
				g.fillRect(60, y - 4, 120, 24);
			}
			Painter.drawOutlinedString(g, mainMenu[i], 120, y, Graphics.HCENTER | Graphics.TOP,
					i == menuRow ? colors[5] : colors[1], colors[0]);
		}

		if (startRequested) {
			Painter.drawMessageBox(g, "正在进入游戏，请稍候……", null, null, 0, 16777215);
		}

		drawSoftKeys(g, "确定", null);
	}

	private static void updateGameMenu() {
		if (Flags.isPressed(1) || Flags.isPressed(2)) {
			// Wraps the same way as the main menu over the eight rows: moving up from row 0 goes
			// to row 7.
			pageRow = (pageRow + (Flags.isPressed(1) ? menuStates.length - 1 : 1)) % menuStates.length;
			short[] rect = AnimationManager.getRect(17, 3 + pageRow);
			// The marker target is the right edge, half way down, of the row's rectangle, read as
			// {left, top, width, height}.
			Inventory.setAnimTarget((short) (rect[0] + rect[2]), (short) (rect[1] + rect[3] / 2));
		} else if (Flags.isPressed(20480)) {
			// The save screen goes back to this menu, the shop to the world.
			returnState = 3;
			Inventory.enterState(menuStates[pageRow]);
			Flags.clear();
		} else if (Flags.isPressed(8192) || Flags.isPressed(32768)) {
			changeState((byte) 4);
		}
	}

	private static void updateWorld() {
		if (placeNameTimer > 0) {
			placeNameTimer--;
		}

		Trigger near = null;
		// When several triggers are in reach, the last one in the array wins.
		for (int i = 0; i < triggers.length; i++) {
			if (player.canHandle(triggers[i])) {
				near = triggers[i];
			}
		}

		// Running a trigger ends the frame, so units do not update on that frame.
		if (near != null && Flags.isPressed(16384)) {
			near.run();
			return;
		}

		if (Flags.isPressed(4096)) {
			pageRow = 0;
			openScreen(14);
			short[] rect = AnimationManager.getRect(17, 3);
			Inventory.initAnim((short) (rect[0] + rect[2]), (short) (rect[1] + rect[3] / 2));
			return;
		}

		if (Flags.isPressed(8192)) {
			openScreen(4);
			return;
		}

		// The icon over the player says that key 5 does something here.
		if (near != null && player.stats[43] < 0) {
			player.setStatusIcon(46);
		}

		for (int i = 0; i < count; i++) {
			if (entities[order[i]] != null) {
				entities[order[i]].update();
			}
		}

		// The HUD reads gold from vars[11], so it is copied from the player on every world frame.
		vars[11] = player.stats[11];
	}

	private static void drawWorld(Graphics g) {
		// Plain ground and water, the place's placeholders.
		drawBackground(g, 0x4E8A3E);
		g.setColor(0x2A5A9A);
		g.fillRect(0, 0, 240, 128);

		for (int i = 0; i < triggers.length; i++) {
			short[] area = triggers[i].area;
			// Each trigger's marker is frame 0 of its action, drawn centred on the trigger's area.
			animations[0].draw(g, triggers[i].marker, 0, area[0] + area[2] / 2, area[1] + area[3] / 2, false);
		}

		// Units further down the screen are drawn later, over the ones behind them.
		for (int i = 1; i < count; i++) {
			// Insertion sort by y, applied to order rather than entities. Ties keep their order,
			// and since positions change little per frame it usually makes few swaps.
			for (int j = i; j > 0 && entities[order[j]].getY() < entities[order[j - 1]].getY(); j--) {
				int swap = order[j];
				order[j] = order[j - 1];
				order[j - 1] = swap;
			}
		}

		for (int i = 0; i < count; i++) {
			Unit unit = entities[order[i]];
			unit.render(g, unit.getX(), unit.getY());
		}

		Inventory.drawHud(g);
		Inventory.drawKeyHint(g, 0);

		if (placeNameTimer > 0) {
			g.setFont(UiResources.boldFont);
			Painter.drawOutlinedString(g, UiResources.labels[place], 120, 150, Graphics.HCENTER | Graphics.TOP,
					colors[14], colors[0]);
			g.setFont(UiResources.smallFont);
		}
	}

	/**
	 * Entering the result: a catch gives the fish of the spot's difficulty and its experience.
	 */
	private static void takeCatch() {
		if (vars[76] == 1) {
			// difficulty must stay within 1..5. Difficulty 1 gives the first type-5 row, table row
			// 33, and there are five fish.
			FishItem fish = FishItem.findItem((short) 5, (short) (difficulty - 1));
			player.addBuff(fish);
			vars[10]++;
			vars[9] = Math.max(vars[9], difficulty);
			player.stats[10] += fish.getAttribute(3);
			player.levelUp();
			resultText = "钓到了" + fish.getName() + "！&经验+" + fish.getAttribute(3);

			for (int i = 0; i < questStates.length; i++) {
				// Only open quests (1..98) complete. The goal is compared with the total fish
				// count, so a quest opened after enough catches completes on the next catch.
				if (questStates[i] > 0 && questStates[i] < 99 && vars[10] >= questGoals[i]) {
					questStates[i] = 99;
				}
			}
		} else {
			resultText = "鱼跑掉了……";
		}
	}

	/**
	 * At a shop, quests that are done are handed in for gold (the later ones also give a special
	 * item), and the next quest opens.
	 */
	static void handInQuests() {
		for (int i = 0; i < questStates.length; i++) {
			if (questStates[i] == 99) {
				questStates[i] = 100;
				// Gold is 20 per fish of the goal, so the third quest (goal 15) gives 300. The
				// second to fourth quests also give rows 30..32, the three unsold charms.
				player.addGold(questGoals[i] * 20);
				if (i > 0) {
					player.addBuff(new FishItem(29 + i));
				}
				player.addMessage(0, "任务完成");

				// Only a quest that was never opened is opened. It gets 1, not 99, so the same
				// pass does not hand it in.
				if (i + 1 < questStates.length && questStates[i + 1] == 0) {
					questStates[i + 1] = 1;
				}
			}
		}
	}

	public static int[] activeQuests() {
		int n = 0;
		for (int i = 0; i < questStates.length; i++) {
			if (questStates[i] != 0) {
				n++;
			}
		}

		int[] active = new int[n];
		// The array is filled from the end so the indices come out ascending: states {100, 1, 0,
		// 0} give {0, 1}.
		for (int i = questStates.length - 1; i >= 0; i--) {
			if (questStates[i] != 0) {
				active[--n] = i;
			}
		}
		return active;
	}

	/**
	 * A new player at the start of the place, with the first quest open.
	 */
	static void newGame() {
		MagePlayer mage = new MagePlayer();
		System.arraycopy(startProps, 0, mage.props, 0, startProps.length);
		mage.pos[0] = 120;
		mage.pos[1] = 220;
		mage.initStats();
		// Besides the player, a new game resets skill levels, game variables and quests.
		SkillData.levels = new short[4];
		vars = new int[128];
		questStates = new int[questGoals.length];
		questStates[0] = 1;
		place = 1;
		player = mage;
	}

	/**
	 * Puts the current player into the world and enters play.
	 */
	static void enterPlay() {
		Inventory.setPlayerData(player);
		MagePlayer.loadTiles();
		entities[0] = player;
		order[0] = 0;
		count = 1;
		player.setAction((short) 0);
		placeNameTimer = 40;
		startRequested = false;
		playMusic(0, -1);
		changeState((byte) 4);
	}

	public static void startLoadedGame() {
		startRequested = OnlineGate.startGame(2);
		changeState((byte) 2);
	}

	public static DataInputStream openStream(String name) {
		return new DataInputStream(Dialog.class.getResourceAsStream("/" + name));
	}

	/**
	 * Reads a resource file of sprites and animations; anims[k] gets the file's animation
	 * indices[k], sprites[i] the file's sprite i.
	 */
	public static void loadResources(String file, int[] indices, AnimationPlayer[] anims, PaletteSprite[] sprites) {
		try {
			DataInputStream in = openStream(file);
			// The file layout is the animation count, the sprite count, the sprites, then every
			// animation. All animations are parsed because they are read in sequence, and only the
			// listed ones are kept.
			AnimationPlayer[] all = new AnimationPlayer[in.readShort()];
			short spriteCount = in.readShort();

			for (int i = 0; i < spriteCount; i++) {
				sprites[i] = PaletteSprite.load(in);
			}

			for (int i = 0; i < all.length; i++) {
				all[i] = AnimationPlayer.read(in);
			}

			for (int k = 0; k < indices.length; k++) {
				anims[k] = all[indices[k]];
			}
			in.close();
		} catch (IOException e) {
			// On a read error, the entries already filled stay filled and the others keep their
			// old values.
			e.printStackTrace();
		}
	}

	/**
	 * Draws the w x h region at (sx, sy) of a sheet.
	 */
	public static void drawFrame(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int anchor,
			int transform) {
		g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
	}

	public static void drawSoftKeys(Graphics g, String left, String right) {
		g.setFont(UiResources.smallFont);
		if (left != null) {
			Painter.drawOutlinedString(g, left, 3, 318, Graphics.LEFT | Graphics.BOTTOM, colors[1], colors[0]);
		}
		if (right != null) {
			Painter.drawOutlinedString(g, right, 237, 318, Graphics.RIGHT | Graphics.BOTTOM, colors[1], colors[0]);
		}
	}

	public static void drawBackground(Graphics g, int rgb) {
		g.setClip(0, 0, 240, 320);
		g.setColor(rgb);
		g.fillRect(0, 0, 240, 320);
	}

	public static void drawScreenBackground(Graphics g) {
		drawBackground(g, colors[13]);
		g.setColor(colors[3]);
		g.drawRect(2, 2, 235, 315);
	}

	/**
	 * The panel that Inventory.startPanelAnim and advancePanel size.
	 */
	public static void drawPanel(Graphics g) {
		if (Inventory.panelWidth > 0) {
			Painter.fillPanel(g, Inventory.panelX, Inventory.panelY, Inventory.panelWidth, Inventory.panelHeight, colors[2]);
			g.setColor(colors[5]);
			g.drawRect(Inventory.panelX, Inventory.panelY, Inventory.panelWidth - 1, Inventory.panelHeight - 1);
		}
	}

	/**
	 * Plays the place's music when sound is on; a player that cannot be made is skipped.
	 */
	public static void playMusic(int index, int loop) {
		musicIndex = index;
		musicLoop = loop;
		Painter.stopSound(soundPlayer);
		soundPlayer = null;

		if (soundEnabled) {
			try {
				soundPlayer = Manager.createPlayer(Dialog.class.getResourceAsStream("/music.wav"), "audio/x-wav");
				soundPlayer.setLoopCount(loop);
				soundPlayer.start();
			} catch (Exception e) {
				// Any failure, such as no WAV support, leaves no player, and stopSound is later
				// called with null.
				soundPlayer = null;
			}
		}
	}

	/**
	 * One record store a slot; the record is the saved game followed by a checksum of it.
	 */
	public static boolean saveGame(String name, int slot) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeShort(place);
			out.writeInt(player.stats[0]);
			out.writeShort(player.pos[0]);
			out.writeShort(player.pos[1]);
			Painter.writeArray(vars, out);
			Painter.writeArray(questStates, out);
			player.saveState(out);
			MagePlayer.saveSkillKeys(out);
			// The checksum covers every byte written so far and becomes the last four bytes;
			// readSlot strips them.
			out.writeInt(checksum(bytes.toByteArray(), bytes.size()));
			byte[] data = bytes.toByteArray();

			RecordStore store = RecordStore.openRecordStore(name + slot, true);
			// A store holds one record. The first add gives it id 1, and later saves overwrite it.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Replaces the current game only when the whole record reads back.
	 */
	public static boolean loadGame(String name, int slot) {
		byte[] data = readSlot(name + slot);
		if (data == null) {
			return false;
		}

		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			short savedPlace = in.readShort();
			// stats[0] is skipped here; only refreshSaveSlot shows it.
			in.readInt();
			short x = in.readShort();
			short y = in.readShort();
			int[] savedVars = Painter.readIntArray(in);
			int[] savedQuests = Painter.readIntArray(in);
			MagePlayer mage = new MagePlayer();
			mage.loadState(in);
			mage.loadSkillKeys(in);
			mage.pos[0] = x;
			mage.pos[1] = y;
			// The globals change only after the whole record has read back, so a failure leaves
			// the current game as it was.
			place = savedPlace;
			vars = savedVars;
			questStates = savedQuests;
			player = mage;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The slot's record without its checksum, or null when it is missing or damaged.
	 */
	private static byte[] readSlot(String storeName) {
		try {
			RecordStore store = RecordStore.openRecordStore(storeName, false);
			byte[] record = store.getRecord(1);
			store.closeRecordStore();
			// A record of four bytes or fewer fails the check and reads as missing.
			int length = record.length - 4;
			if (length > 0 && checksum(record, length) == new DataInputStream(new ByteArrayInputStream(record, length, 4)).readInt()) {
				byte[] data = new byte[length];
				System.arraycopy(record, 0, data, 0, length);
				return data;
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	private static int checksum(byte[] data, int length) {
		int sum = 0;
		for (int i = 0; i < length; i++) {
			// Bytes are signed and the int arithmetic wraps: bytes {1, 2} give 1 * 31 + 2 = 33.
			sum = sum * 31 + data[i];
		}
		return sum;
	}

	public static void refreshSaveSlots() {
		refreshSaveSlot(1);
		refreshSaveSlot(2);
	}

	/**
	 * Slots are numbered from 1; the summary is the place's name and the level.
	 */
	public static void refreshSaveSlot(int slot) {
		// Slots are 1 and 2, and the store name must match the name passed to saveGame for a save
		// to show here.
		byte[] data = readSlot("dwht_Name" + slot);
		saveExists[slot - 1] = data != null;
		slotSummaries[slot - 1] = "空记录";

		if (data != null) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				// Reads the first two fields saveGame wrote: the place and stats[0].
				slotSummaries[slot - 1] = "记录" + slot + "：" + UiResources.labels[in.readShort()] + " 等级" + in.readInt();
			} catch (IOException e) {
				saveExists[slot - 1] = false;
			}
		}
	}

	public static String[] saveSlotNames() {
		return slotSummaries;
	}

	protected final void keyPressed(int keyCode) {
		Flags.keyDown(keyMask(keyCode));
	}

	protected final void keyReleased(int keyCode) {
		Flags.keyUp(keyMask(keyCode));
	}

	/**
	 * Keypad codes are matched first. Other codes fall through to game actions, and a code
	 * getGameAction rejects gives 0, meaning no key.
	 */
	private int keyMask(int keyCode) {
		switch (keyCode) {
		case KEY_NUM2:
			return 1;
		case KEY_NUM8:
			return 2;
		case KEY_NUM4:
			return 4;
		case KEY_NUM6:
			return 8;
		case KEY_NUM5:
			return 16384;
		case KEY_NUM1:
			return 32;
		case KEY_NUM3:
			return 64;
		case KEY_NUM7:
			return 256;
		case KEY_NUM9:
			return 512;
		case KEY_NUM0:
			return 1024;
		case KEY_POUND:
			return 32768;
		case -6:
			return 4096;
		case -7:
			return 8192;
		}

		try {
			switch (getGameAction(keyCode)) {
			case UP:
				return 1;
			case DOWN:
				return 2;
			case LEFT:
				return 4;
			case RIGHT:
				return 8;
			case FIRE:
				return 128;
			}
		} catch (IllegalArgumentException e) {
		}
		return 0;
	}
}
