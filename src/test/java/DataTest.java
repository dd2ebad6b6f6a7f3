/*
 * Checks that the data files hold what the game code reads, and that the readers, players and
 * painters built on them give the expected results. Each test first calls a Phone setup method,
 * then loads or opens what it checks. Private fields are read through get, by reflection. graphics
 * supplies an off-screen 240x320 canvas with the small font set.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * UI forms, animations and sprites: the data files hold what the code reads, and the readers,
 * players and painters of it work.
 */
public class DataTest {
	/**
	 * Per page the code uses, its highest cell (Inventory's draw and update code, MagePlayer).
	 */
	private static final int[][] CELLS = { { 0, 16 }, { 1, 10 }, { 2, 10 }, { 3, 12 }, { 4, 13 }, { 5, 8 },
			{ 6, 14 }, { 11, 14 }, { 12, 8 }, { 13, 7 }, { 14, 5 }, { 15, 7 }, { 16, 12 }, { 17, 10 }, { 18, 6 },
			{ 20, 15 } };

	@Test
	public void formsHoldEveryCellAndTheActionsTheyPlay() throws Exception {
		Phone.boot();
		short[][][] table = (short[][][]) get(AnimationManager.class, null, "spriteTable");
		AnimationPlayer[] anims = (AnimationPlayer[]) get(AnimationManager.class, null, "animations");
		for (int[] page : CELLS) {
			// The highest cell of each page is looked up through getRect before the table row is
			// read, so that lookup must not throw either.
			AnimationManager.getRect(page[0], page[1]);
			for (int i = 0; i <= page[1]; i++) {
				short[] cell = table[page[0]][i];
				// A negative animation index in cell[2] means the cell plays nothing. Otherwise
				// the action in cell[3] must exist in that animation.
				if (cell[2] >= 0) {
					assertTrue(page[0] + ":" + i, cell[3] < anims[cell[2]].actionCount);
				}
			}
		}
	}

	@Test
	public void everyScreenDraws() {
		Phone.newGame();
		Dialog.player.addBuff(FishItem.findItem((short) 5, (short) 0));
		Graphics g = graphics();
		int[] screens = { 3, 4, 5, 6, 7, 8, 9, 12, 13, 14, 15, 111 };
		for (int screen : screens) {
			try {
				// Each screen is opened from state 4 with difficulty 5 and sub-menu 0, then run
				// four frames and drawn. A RuntimeException is rethrown with the screen number so
				// the failing screen is named.
				Dialog.changeState((byte) 4);
				Dialog.difficulty = 5;
				Inventory.setSubMenu((byte) 0);
				Dialog.openScreen(screen);
				Phone.frames(4);
				Inventory.render(g);
				Inventory.drawHud(g);
			} catch (RuntimeException e) {
				throw new AssertionError("screen " + screen, e);
			}
		}
	}

	@Test
	public void animationsHoldTheActionsTheCodePlays() throws Exception {
		Phone.newGame();
		AnimationPlayer[] ui = (AnimationPlayer[]) get(AnimationManager.class, null, "animations");
		// Digits 0-9, then + - / % : D U.
		assertTrue(ui[0].getActionRect((byte) 1, 0, 16)[2] > 0);
		// The digit frames end at 16, so frame 17 must have zero width.
		assertEquals(0, ui[0].getActionRect((byte) 1, 0, 17)[2]);
		// The fish swim in four directions and turn twelve ways.
		for (int a = 4; a <= 8; a++) {
			for (int action = 0; action < 16; action++) {
				assertTrue(a + ":" + action, ui[a].getActionRect((byte) 1, action, 0)[2] > 0);
			}
		}
		// Level up over the player.
		assertTrue(Dialog.animations[1].getActionRect((byte) 1, 50, 0)[2] > 0);
	}

	@Test
	public void anActionPlayedToItsEndReturnsToTheStart() {
		Phone.start();
		AnimationPlayer[] ui = new AnimationPlayer[1];
		Dialog.loadResources("uires_1.bin", new int[] { 9 }, ui, new PaletteSprite[5]);
		short[] state = { 0, 0 };
		int ticks = 0;
		// One tick always runs before the test. The loop stops once the state is back to {0, 0},
		// and the cap of 100 ends an action that never returns.
		do {
			ui[0].updateFrame(1, state);
			ticks++;
		} while ((state[0] | state[1]) != 0 && ticks < 100);
		assertEquals(12, ticks); // the hit effect: six rings of two ticks
	}

	@Test
	public void wrappedTextBreaksAtAmpersandAndAtTheBoxWidth() {
		Phone.start();
		Graphics g = graphics();
		// drawLines spaces lines by lineHeight + 2. Anchor 20 is TOP | LEFT.
		int step = UiResources.lineHeight + 2;
		// "a&b&c" gives three lines from the two breaks. In the next assertion the wrap width is 3
		// * charWidth + 1, so a fourth character of width charWidth passes it: 12 characters make
		// 4 lines.
		assertEquals(3 * step, Painter.drawWrappedTextColored(g, "a&b&c", 0, 0, 0, 200, 100, 20, 0xFFFFFF, -1));
		// Twelve characters, three to a line.
		assertEquals(4 * step, Painter.drawWrappedTextColored(g, "钓鱼大赛钓鱼大赛钓鱼大赛", 0, 0, 0,
				3 * UiResources.charWidth + 1, 100, 20, 0xFFFFFF, -1));
	}

	@Test
	public void aPaletteChangeRebuildsAValidPng() throws Exception {
		Phone.start();
		PaletteSprite[] sprites = new PaletteSprite[5];
		Dialog.loadResources("uires_1.bin", new int[0], new AnimationPlayer[0], sprites);
		PaletteSprite fish = sprites[0];
		Method set = PaletteSprite.class.getDeclaredMethod("setPaletteImages", int.class);
		set.setAccessible(true);
		// Switches the sprite to palette 2. Its PLTE chunk must then hold bytes from 2 * stride of
		// palettes.
		set.invoke(fish, 2);

		byte[] png = (byte[]) get(PaletteSprite.class, fish, "pngData");
		byte[] palettes = (byte[]) get(PaletteSprite.class, fish, "palettes");
		int stride = (Short) get(PaletteSprite.class, fish, "stride");
		ByteBuffer bytes = ByteBuffer.wrap(png);
		// Chunks start after the 8-byte PNG signature. Each chunk is a 4-byte length, a 4-byte
		// type, the data and a 4-byte CRC, hence the skip of 12 + length.
		int at = 8;
		while (bytes.getInt(at + 4) != 0x504C5445) { // PLTE
			at += 12 + bytes.getInt(at);
		}
		int length = bytes.getInt(at);
		assertArrayEquals(Arrays.copyOfRange(palettes, 2 * stride, 2 * stride + length),
				Arrays.copyOfRange(png, at + 8, at + 8 + length));
		CRC32 crc = new CRC32();
		// The PNG CRC covers the chunk type and data, not the length. The mask reads the stored
		// int as unsigned, to compare with getValue.
		crc.update(png, at + 4, 4 + length);
		assertEquals(crc.getValue(), bytes.getInt(at + 8 + length) & 0xFFFFFFFFL);

		int[] pixel = new int[1];
		((Image) get(PaletteSprite.class, fish, "singleImage")).getRGB(pixel, 0, 1, 0, 0, 1, 1);
		assertEquals(ByteBuffer.wrap(new byte[] { 0, palettes[2 * stride], palettes[2 * stride + 1],
				palettes[2 * stride + 2] }).getInt(), pixel[0] & 0xFFFFFF);
	}

	@Test
	public void aSpriteReadAFewBytesAtATimeIsTheSameAsOneReadAtOnce() throws Exception {
		Phone.start();
		PaletteSprite[] sprites = new PaletteSprite[5];
		Dialog.loadResources("uires_1.bin", new int[0], new AnimationPlayer[0], sprites);
		// A jar's resource stream may hand out fewer bytes than asked for in one read.
		DataInputStream in = new DataInputStream(new FilterInputStream(Dialog.openStream("uires_1.bin")) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 3));
			}
		});
		in.readInt(); // the animation and sprite counts
		PaletteSprite fish = PaletteSprite.load(in);
		assertArrayEquals((byte[]) get(PaletteSprite.class, sprites[0], "pngData"),
				(byte[]) get(PaletteSprite.class, fish, "pngData"));
		assertArrayEquals((byte[]) get(PaletteSprite.class, sprites[0], "palettes"),
				(byte[]) get(PaletteSprite.class, fish, "palettes"));
	}

	private static Graphics graphics() {
		// createImage(w, h) gives a mutable image, the only kind whose getGraphics works.
		Graphics g = Image.createImage(240, 320).getGraphics();
		g.setFont(UiResources.smallFont);
		return g;
	}

	/**
	 * Pass null as owner for a static field.
	 */
	private static Object get(Class<?> type, Object owner, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
