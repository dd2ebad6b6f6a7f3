/*
 * Loads UI layout descriptors and animation resources into static tables, then draws layout items
 * as filled rectangles, animation cells, numbers and labels. The static initializer sizes
 * playState from the count in uires_1.bin. The constructor reads names and per-page item
 * descriptors from uiform_1.bin. loadAnimations must run next, before any drawing, so that
 * animations and playState are filled. Each method that draws an animation points
 * AnimationPlayer's shared sprite set at this class's images and sets it back to Dialog.sprites
 * afterwards, while animId, actionId and frameDef act as scratch state that every draw or query
 * call overwrites.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class AnimationManager {
	/**
	 * One short array per name, filled by readNames in step with names, so both arrays share the
	 * same index.
	 */
	private static short[][] nameIndices;
	private static String[] names;
	/**
	 * Indexed as [page][item], where each item is an 18-short descriptor read by readTables, and
	 * each getter below reads one fixed field of it.
	 */
	private static short[][][] spriteTable;

	static {
		try {
			DataInputStream reader = Dialog.openStream("uires_1.bin");
			// Only the first short is used, to set the outer length of playState; the second is
			// read and discarded. The inner arrays are built later by loadAnimations.
			short count = reader.readShort();
			reader.readShort();
			playState = new short[count][][];
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		scrollOffset = 0;
		activeSlot = 0;
		// Milliseconds a scrolling label waits before it starts to move, checked in drawLabel.
		scrollDelay = 1500;
		activeText = "";
		// Maps descriptor field 13 to the align value passed to drawLabel; in drawLabel, 17 gives
		// centered text at the top and every other value is inset from the top-left corner.
		anchors = new int[] { 20, 6, 36, 17, 3, 65, 33, 24, 10, 40 };
		// Filled by Dialog.loadResources in loadAnimations; the first ten resource indices are
		// loaded.
		animations = new AnimationPlayer[20];
		images = new PaletteSprite[35];
	}

	/**
	 * Each new instance reloads the shared static name and descriptor tables. A read failure is
	 * printed and swallowed, so the tables may be left partly filled.
	 */
	public AnimationManager() {
		cursor = 0;
		tickCount = 0;
		DataInputStream reader = null;

		try {
			reader = Dialog.openStream("uiform_1.bin");
			// Order matters because both readers consume the same stream one after the other.
			readNames(reader);
			readTables(reader);
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each record is a count, then that many shorts, then a UTF string; for example count 2,
	 * entries 3 and 7, then "OK" sets nameIndices[i] to {3, 7} and names[i] to "OK".
	 */
	private static void readNames(DataInputStream stream) throws IOException {
		short count = stream.readShort();
		names = new String[count];
		nameIndices = new short[count][];

		for (int i = 0; i < count; i++) {
			short idxCount = stream.readShort();
			nameIndices[i] = new short[idxCount];

			for (int j = 0; j < idxCount; j++) {
				nameIndices[i][j] = stream.readShort();
			}

			names[i] = stream.readUTF();
		}
	}

	/**
	 * Every item descriptor is exactly 18 shorts. Fields 2 to 6 hold animation, action, frame, fill
	 * and border indices; 9 to 12 the rectangle; 13 the anchor index; 14 the label mode.
	 */
	private static void readTables(DataInputStream stream) throws IOException {
		// Stream layout is a page count, then for each page an item count followed by that many
		// descriptors of 18 big-endian shorts each.
		short count = stream.readShort();
		spriteTable = new short[count][][];

		for (int i = 0; i < count; i++) {
			short size = stream.readShort();
			spriteTable[i] = new short[size][];

			for (int j = 0; j < size; j++) {
				spriteTable[i][j] = new short[18];

				for (int k = 0; k < 18; k++) {
					spriteTable[i][j][k] = stream.readShort();
				}
			}
		}
	}

	public static void loadAnimations() {
		// Resources are loaded only on the first call; every call resets each entry of playState
		// to zero. animations[i] must be non-null for every i below the count read from
		// uires_1.bin.
		if (animations[0] == null) {
			int[] indices = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
			Dialog.loadResources("uires_1.bin", indices, animations, images);
		}

		for (int i = 0; i < playState.length; i++) {
			// One two-short state entry per action of animation i.
			playState[i] = new short[animations[i].actionCount][2];

			for (int j = 0; j < playState[i].length; j++) {
				playState[i][j][0] = 0;
				playState[i][j][1] = 0;
			}
		}
	}

	private static short getAnimId(int page, int item) {
		return spriteTable[page][item][2];
	}

	private static short getActionId(int page, int item) {
		return spriteTable[page][item][3];
	}

	private static short getFrameDef(int page, int item) {
		return spriteTable[page][item][4];
	}

	private static int getFillColor(int page, int item) {
		// A negative field means no fill and maps to -1, which callers treat as "skip"; any other
		// value indexes Dialog.colors.
		return spriteTable[page][item][5] < 0 ? -1 : Dialog.colors[spriteTable[page][item][5]];
	}

	private static int getBorderColor(int page, int item) {
		return spriteTable[page][item][6] < 0 ? -1 : Dialog.colors[spriteTable[page][item][6]];
	}

	public static short[] getRect(int page, int item) {
		short[] rect = new short[4];
		// Fields 9 to 12 are x, y, width and height, copied into a new array so that callers can
		// change it freely.
		System.arraycopy(spriteTable[page][item], 9, rect, 0, 4);
		return rect;
	}

	public static void drawItem(Graphics g, int page, int item) {
		drawItemWithText(g, page, item, -1, -1, null);
	}

	/**
	 * Draws in layers: fill, then border, then the animation cell, then the text. Item -1 draws
	 * nothing. A textColor of -1 falls back to 0, and the text always uses align 0 and slot 0.
	 */
	public static void drawItemWithText(Graphics g, int page, int item, int outline, int textColor, String text) {
		if (item != -1) {
			if (getFillColor(page, item) != -1) {
				short[] rect = getRect(page, item);
				int overrideColor = -1;
				int color = overrideColor == -1 ? getFillColor(page, item) : overrideColor;

				if (color != -1) {
					g.setColor(color);
					g.fillRect(rect[0], rect[1], rect[2], rect[3]);
				}
			}

			if (getBorderColor(page, item) != -1) {
				// the override color is fixed at -1, so no border is drawn
				int overrideColor = -1;
				if (overrideColor != -1) {
					short[] rect = getRect(page, item);
					int borderColor = getBorderColor(page, item);
					int color = overrideColor == -1 ? borderColor : overrideColor;
					g.setColor(color);
					g.drawRect(rect[0], rect[1], rect[2] - 1, rect[3] - 1);
				}
			}

			// Only items with a non-negative animation index get an animation cell.
			if (getAnimId(page, item) >= 0) {
				drawCell(g, page, item);
			}

			if (text != null) {
				drawLabel(g, text, page, item, 0, textColor == -1 ? 0 : textColor, outline, 0);
			}
		}
	}

	private static short animId;
	private static int cursor;
	private static int tickCount;
	private static short actionId;
	private static short frameDef;

	/**
	 * The page and item arguments are ignored; the frame always comes from descriptor 20/4.
	 */
	public static void playAnimationAt(Graphics g, int page, int item, short animId, short actionId, short[] rect) {
		AnimationManager.animId = animId;
		AnimationManager.actionId = actionId;
		frameDef = getFrameDef(20, 4);

		if (AnimationManager.animId < 0) {
			System.out.println("\u52a8\u753bID\u4e0d\u5b58\u5728");
		} else {
			// Animations are drawn centered on the rect; for example, rect {10, 20, 40, 30} gives
			// x = 30 and y = 35.
			int x = rect[0] + rect[2] / 2;
			int y = rect[1] + rect[3] / 2;
			// The swap lasts only for this draw; Dialog.sprites is set back below so that other
			// drawing code keeps its own sprites.
			AnimationPlayer.setSprites(images);

			if (frameDef == -1) {
				// A negative frame other than -1 is passed to drawFrame.
				animations[AnimationManager.animId].drawAction(g, AnimationManager.actionId,
						playState[AnimationManager.animId][AnimationManager.actionId], x, y, false);
			} else {
				animations[AnimationManager.animId].drawFrame(g, frameDef, x, y, false);
			}

			AnimationPlayer.setSprites(Dialog.sprites);
		}
	}

	/**
	 * All three ids come from the given descriptor. A frameDef of -1 draws the action using its
	 * shared playState entry; any other value draws that single frame.
	 */
	public static void playAnimationInCell(Graphics g, int page, int item, short[] rect) {
		animId = getAnimId(page, item);
		actionId = getActionId(page, item);
		frameDef = getFrameDef(page, item);

		if (animId < 0) {
			System.out.println("\u52a8\u753bID\u4e0d\u5b58\u5728");
		} else {
			int x = rect[0] + rect[2] / 2;
			int y = rect[1] + rect[3] / 2;
			AnimationPlayer.setSprites(images);

			if (frameDef == -1) {
				animations[animId].drawAction(g, actionId, playState[animId][actionId], x, y, false);
			} else {
				animations[animId].drawFrame(g, frameDef, x, y, false);
			}

			AnimationPlayer.setSprites(Dialog.sprites);
		}
	}

	public static void playAnimationInRect(Graphics g, int page, int item, short[] state, int x, int y) {
		// Page and item are ignored; descriptor 20/5 is always used.
		animId = getAnimId(20, 5);
		actionId = getActionId(20, 5);
		frameDef = getFrameDef(20, 5);

		if (animId < 0) {
			System.out.println("\u52a8\u753bID\u4e0d\u5b58\u5728");
		} else {
			AnimationPlayer.setSprites(images);

			if (frameDef == -1) {
				// Uses the caller's state array instead of playState, so the caller owns this
				// action's progress.
				animations[animId].drawAction(g, actionId, state, x, y, false);
			} else {
				animations[animId].drawFrame(g, frameDef, x, y, false);
			}

			AnimationPlayer.setSprites(Dialog.sprites);
		}
	}

	public static void drawCell(Graphics g, int page, int item) {
		playAnimationInCell(g, page, item, getRect(page, item));
	}

	private static int scrollOffset;
	private static int activeSlot;
	private static int scrollDelay;
	private static long scrollStartTime;
	private static String activeText;

	/**
	 * Ignores page and item and tests descriptor 20/6. It is true when both shorts of that
	 * action's playState entry are zero, the same values loadAnimations resets them to.
	 */
	public static boolean isAnimDone(int page, int item) {
		animId = getAnimId(20, 6);
		actionId = getActionId(20, 6);
		frameDef = getFrameDef(20, 6);
		short[] state = playState[animId][actionId];
		return state[0] == 0 && state[1] == 0;
	}

	/**
	 * Same test as isAnimDone, but for the animation of descriptor 20/4 with the caller's action.
	 */
	public static boolean isFrameDone(int page, int item, short action) {
		animId = getAnimId(20, 4);
		actionId = action;
		frameDef = getFrameDef(20, 4);
		short[] state = playState[animId][actionId];
		return state[0] == 0 && state[1] == 0;
	}

	/**
	 * Descriptor field 14 picks the mode: 0 wraps text inside the rect, 1 scrolls wrapped text
	 * upward, and any other value draws one line of text.
	 */
	private static void drawLabel(Graphics g, String text, int page, int item, int align, int color, int outline,
			int slot) {
		short[] rect = getRect(page, item);
		switch (spriteTable[page][item][14]) {
		case 0:
			Painter.drawWrappedTextInRect(g, text, 0, rect, 20, color, outline);
			break;

		case 1:
			// All labels share one scroll state. It restarts when the slot changes or a different
			// String object arrives; the test compares references, so an equal but distinct string
			// also restarts it.
			if (activeSlot != slot || activeText != text) {
				activeText = text;
				scrollOffset = 0;
				activeSlot = slot;
				scrollStartTime = System.currentTimeMillis();
			}

			int textHeight = Painter.drawWrappedTextColored(g, text, scrollOffset, rect[0], rect[1], rect[2], rect[3],
					align, color, outline);

			// After scrollDelay ms, text taller than the rect moves up one pixel per call.
			if (System.currentTimeMillis() - scrollStartTime >= scrollDelay && textHeight > rect[3]) {
				scrollOffset--;
			}

			// Once the text has passed fully above the top, it restarts from below. For example,
			// 50-high text in a 30-high rect scrolls until the offset reaches -51, then jumps to
			// 30.
			if (-scrollOffset > textHeight) {
				scrollOffset = rect[3];
			}
			break;

		default:
			short[] bounds = getRect(page, item);
			int x;
			int y;
			// Align 17 centers on the top edge; every other align starts 2 pixels in from the
			// top-left corner.
			if (align == 17) {
				x = bounds[0] + bounds[2] / 2;
				y = bounds[1];
			} else {
				x = bounds[0] + 2;
				y = bounds[1] + 2;
			}

			// outline the text when an outline color is given
			if (outline >= 0) {
				// Four copies shifted one pixel each way form a halo, and the main text is then
				// drawn over them.
				g.setColor(outline);
				g.drawString(text, x + 1, y, align);
				g.drawString(text, x - 1, y, align);
				g.drawString(text, x, y + 1, align);
				g.drawString(text, x, y - 1, align);
			}

			g.setColor(color);
			g.drawString(text, x, y, align);
		}

	}

	private static int[] anchors;

	/**
	 * The align comes from anchors through descriptor field 13. Null text draws nothing.
	 */
	public static final void drawLabelAt(Graphics g, String text, int page, int item, int color, int outline,
			int slot) {
		if (text != null) {
			short anchorIdx = spriteTable[page][item][13];
			int anchor = anchors[anchorIdx];
			drawLabel(g, text, page, item, anchor, color, outline, slot);
		}
	}

	public static short[] getRectOf(short page, short item) {
		short[] rect = new short[4];
		System.arraycopy(spriteTable[page][item], 9, rect, 0, 4);
		return rect;
	}

	public static void drawNumber(Graphics g, int value, int x, int y) {
		// Values 0 to 1999 select one of four descriptors on page 13 and are reduced to 0 to 499.
		// For 2000 or more, or negative values, the previous animId and actionId are reused with
		// the value unchanged.
		switch (value / 500) {
		case 0:
			animId = getAnimId(13, 1);
			actionId = getActionId(13, 1);
			break;

		case 1:
			animId = getAnimId(13, 2);
			actionId = getActionId(13, 2);
			value -= 500;
			break;

		case 2:
			animId = getAnimId(13, 3);
			actionId = getActionId(13, 3);
			value -= 1000;
			break;

		case 3:
			animId = getAnimId(13, 4);
			actionId = getActionId(13, 4);
			value -= 1500;
		}

		if (animId < 0) {
			System.out.println("\u52a8\u753bID\u4e0d\u5b58\u5728");
		} else {
			AnimationPlayer.setSprites(images);
			// The value left after the reduction above is what the chosen action renders.
			animations[animId].drawNumber(g, actionId, value, x, y, false);
			AnimationPlayer.setSprites(Dialog.sprites);
		}
	}

	/**
	 * Draws each character through drawNumber, 6 pixels apart, right-aligned in rect and clipped
	 * to it. The align parameter is not used.
	 */
	public static final void drawText(Graphics g, String text, short[] rect, int align) {
		if (text != null) {
			int len = text.length();
			// For example, rect x 100, width 60 and 3 characters give x = 100 + (60 - 18) + 3 - 1
			// = 144, so the glyphs land at 144, 150 and 156.
			short x = (short) (rect[0] + (rect[2] - len * 6) + 3 - 1);
			short y = (short) (rect[1] + rect[3] / 2);
			g.setClip(rect[0], rect[1], rect[2], rect[3]);

			for (int i = 0; i < len; i++) {
				// digits map to frames 0-9, symbols to the frames after them
				int frame;
				switch (text.charAt(i)) {
				case '+':
					frame = 10;
					break;

				case '-':
					frame = 11;
					break;

				case '/':
					frame = 12;
					break;

				case '%':
					frame = 13;
					break;

				case ':':
					frame = 14;
					break;

				case 'U':
					frame = 16;
					break;

				case 'D':
					frame = 15;
					break;

				default:
					frame = text.charAt(i) - 48;
				}

				drawNumber(g, (short) frame, x, y);
				x += 6;
			}

			// The clip is reset to a fixed 240 by 320 area afterwards.
			g.setClip(0, 0, 240, 320);
		}
	}

	/**
	 * Returns getActionRect for the action, passing the first short of its playState entry; it
	 * also overwrites animId and actionId.
	 */
	public static short[] getFrameSize(short animId, short actionId) {
		AnimationManager.animId = animId;
		AnimationManager.actionId = actionId;
		return animations[AnimationManager.animId].getActionRect((byte) 1, AnimationManager.actionId,
				playState[AnimationManager.animId][AnimationManager.actionId][0]);
	}

	private static PaletteSprite[] images;
	private static AnimationPlayer[] animations;
	/**
	 * Indexed [animation][action], each entry two shorts. The outer length is set in the static
	 * initializer and the inner arrays by loadAnimations.
	 */
	private static short[][][] playState;
}
