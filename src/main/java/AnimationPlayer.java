import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * One animation: actions made of timed frames, each frame a frame definition of parts (sprite
 * modules, filled rectangles, text) placed relative to an anchor point. A play state is a short[2]
 * of {frame position in the action, ticks spent in it}; {0, 0} is both the start and the
 * finished state.
 */
public final class AnimationPlayer {
	/**
	 * Shared by every player, so a sprite part draws from whichever array was set last; callers
	 * set the right sheets before each draw.
	 */
	private static PaletteSprite[] sprites;

	public int actionCount;
	/**
	 * Per action: frame definition and duration in ticks for each frame, as pairs.
	 */
	private short[][] actions;
	/**
	 * Per frame definition: left, top, width and height relative to the anchor.
	 */
	private short[][] bounds;
	/**
	 * Per frame definition and part: the part kind (0 sprite module, 1 filled rectangle, 2 text).
	 */
	private byte[][] kinds;
	/**
	 * Per frame definition and part. Kind 0: sprite, module, dx, dy; kind 1: rgb, dx, dy, width,
	 * height; kind 2: rgb, dx, dy, anchor.
	 */
	private int[][][] values;
	private String[][] texts;

	/**
	 * Sprite sheets that sprite module parts draw from; callers switch it before drawing.
	 */
	public static void setSprites(PaletteSprite[] s) {
		sprites = s;
	}

	public static AnimationPlayer read(DataInputStream in) throws IOException {
		AnimationPlayer player = new AnimationPlayer();
		player.actionCount = in.readShort();
		player.actions = new short[player.actionCount][];

		for (int i = 0; i < player.actionCount; i++) {
			// Each frame is a pair of shorts (frame definition, duration), so the stored frame
			// count is doubled. A negative count fails here with NegativeArraySizeException.
			short[] frames = new short[in.readShort() << 1];

			for (int j = 0; j < frames.length; j++) {
				frames[j] = in.readShort();
			}

			player.actions[i] = frames;
		}

		int defCount = in.readShort();
		player.bounds = new short[defCount][4];
		player.kinds = new byte[defCount][];
		player.values = new int[defCount][][];
		player.texts = new String[defCount][];

		for (int i = 0; i < defCount; i++) {
			for (int k = 0; k < 4; k++) {
				player.bounds[i][k] = in.readShort();
			}

			int partCount = in.readShort();
			player.kinds[i] = new byte[partCount];
			player.values[i] = new int[partCount][];
			player.texts[i] = new String[partCount];

			for (int j = 0; j < partCount; j++) {
				byte kind = in.readByte();
				int[] part;

				switch (kind) {
				case 0:
					// The field order must match the layout documented on values. Kinds 1 and 2
					// start with a 32-bit colour, and the other fields are shorts.
					part = new int[] { in.readShort(), in.readShort(), in.readShort(), in.readShort() };
					break;

				case 1:
					part = new int[] { in.readInt(), in.readShort(), in.readShort(), in.readShort(), in.readShort() };
					break;

				case 2:
					part = new int[] { in.readInt(), in.readShort(), in.readShort(), in.readShort() };
					player.texts[i][j] = in.readUTF();
					break;

				default:
					// Parts carry no length prefix, so after an unknown kind the rest of the
					// stream cannot be parsed.
					throw new IOException("unknown part kind " + kind);
				}

				player.kinds[i][j] = kind;
				player.values[i][j] = part;
			}
		}

		return player;
	}

	/**
	 * Draws the frame the state points at, then advances the state.
	 */
	public void drawAction(Graphics g, int action, short[] state, int x, int y, boolean flip) {
		// An unknown action draws nothing and leaves the state untouched.
		if (hasAction(action)) {
			checkState(action, state);
			draw(g, action, state[0], x, y, flip, null);
			advance(action, state);
		}
	}

	/**
	 * Advances the state and returns the frame definition it now shows, or -1 for an unknown
	 * action.
	 */
	public int getFrame(int action, short[] state) {
		if (!hasAction(action)) {
			return -1;
		}

		updateFrame(action, state);
		// The state was advanced first, so this is the frame shown next. state[0] << 1 picks the
		// definition of the pair; for example, state {3, t} reads actions[action][6].
		return actions[action].length == 0 ? -1 : actions[action][state[0] << 1];
	}

	public void updateFrame(int action, short[] state) {
		if (hasAction(action)) {
			checkState(action, state);
			advance(action, state);
		}
	}

	public void draw(Graphics g, int action, int frame, int x, int y, boolean flip) {
		draw(g, action, frame, x, y, flip, null);
	}

	/**
	 * Draws position frame of the action; dimen, when given, receives the drawn bounds {left,
	 * top, width, height} on screen.
	 */
	public void draw(Graphics g, int action, int frame, int x, int y, boolean flip, short[] dimen) {
		// frame is a position in the action, not a definition; length >> 1 is the number of
		// frames.
		if (hasAction(action) && frame >= 0 && frame < actions[action].length >> 1) {
			int def = actions[action][frame << 1];
			drawFrame(g, def, x, y, flip);

			if (dimen != null && def >= 0 && def < bounds.length) {
				short[] b = bounds[def];
				// Mirroring puts the left edge at x - left - width. With x 100, left -10 and width
				// 30 this gives 80, so the box spans 80..110, the mirror of 90..120.
				dimen[0] = (short) (flip ? x - b[0] - b[2] : x + b[0]);
				dimen[1] = (short) (y + b[1]);
				dimen[2] = b[2];
				dimen[3] = b[3];
			}
		}
	}

	/**
	 * Draws one frame definition with its anchor at (x, y); flip mirrors it horizontally.
	 */
	public void drawFrame(Graphics g, int frameDef, int x, int y, boolean flip) {
		if (frameDef < 0 || frameDef >= bounds.length) {
			return;
		}

		// Colour and font are restored so the caller's own drawing is not affected.
		int color = g.getColor();
		Font font = g.getFont();

		for (int i = 0; i < kinds[frameDef].length; i++) {
			int[] part = values[frameDef][i];

			switch (kinds[frameDef][i]) {
			case 0:
				drawModule(g, part, x, y, flip);
				break;

			case 1:
				g.setColor(part[0]);
				// Same mirroring as the bounds: the rectangle's left edge becomes x - dx - width.
				g.fillRect(flip ? x - part[1] - part[3] : x + part[1], y + part[2], part[3], part[4]);
				break;

			default:
				drawString(g, texts[frameDef][i], part, x, y, flip);
			}
		}

		g.setColor(color);
		g.setFont(font);
	}

	/**
	 * Draws position value of the action, as used for digit and symbol glyphs; out of range draws
	 * nothing.
	 */
	public void drawNumber(Graphics g, int action, int value, int x, int y, boolean flip) {
		draw(g, action, value, x, y, flip, null);
	}

	/**
	 * Returns a new {left, top, width, height} of the frame definition at that position, relative to
	 * the anchor; an unknown action or position gives an empty rectangle.
	 */
	public short[] getActionRect(byte mode, int action, int position) {
		short[] rect = new short[4];

		if (hasAction(action) && position >= 0 && position < actions[action].length >> 1) {
			int def = actions[action][position << 1];

			if (def >= 0 && def < bounds.length) {
				// The rectangle is relative to the anchor and never mirrored. The array is new on
				// every call, so callers may keep or change it.
				System.arraycopy(bounds[def], 0, rect, 0, 4);
			}
		}

		return rect;
	}

	private boolean hasAction(int action) {
		return action >= 0 && action < actionCount;
	}

	/**
	 * A state left over from a longer action restarts this one.
	 */
	private void checkState(int action, short[] state) {
		// Runs before advance, so advance never reads a duration past the end of the frame list.
		if (state[0] < 0 || state[0] >= actions[action].length >> 1) {
			state[0] = 0;
			state[1] = 0;
		}
	}

	/**
	 * One tick: past the frame's duration the next frame starts, and past the last frame the
	 * state returns to {0, 0}.
	 */
	private void advance(int action, short[] state) {
		short[] frames = actions[action];

		if (frames.length == 0) {
			return;
		}

		state[1]++;

		// The duration sits in the odd slot of the pair. With duration 3 the counter goes 1, 2, 3
		// and the third tick moves on; durations 0 and 1 both last one tick.
		if (state[1] >= frames[(state[0] << 1) + 1]) {
			state[1] = 0;
			state[0]++;

			if (state[0] >= frames.length >> 1) {
				// The action loops, so a caller that plays it once sees the state return to {0,
				// 0}.
				state[0] = 0;
			}
		}
	}

	private static void drawModule(Graphics g, int[] part, int x, int y, boolean flip) {
		// A missing sheet array, an out-of-range sheet index or an empty slot skips the part
		// without error.
		if (sprites == null || part[0] < 0 || part[0] >= sprites.length || sprites[part[0]] == null) {
			return;
		}

		PaletteSprite sheet = sprites[part[0]];

		if (flip) {
			// The module's width is the first of its size pair.
			sheet.drawFrame(g, part[1], x - part[2] - sheet.getFrameWidth(part[1]), y + part[3], 0, Sprite.TRANS_MIRROR);
		} else {
			sheet.drawFrame(g, part[1], x + part[2], y + part[3], 0, Sprite.TRANS_NONE);
		}
	}

	private static void drawString(Graphics g, String text, int[] part, int x, int y, boolean flip) {
		Font font = UiResources.smallFont;
		int anchor = part[3];
		int dx = part[1];
		int ty = y + part[2];

		// drawString takes no VCENTER, so the line is moved up by half its height instead.
		if ((anchor & Graphics.VCENTER) != 0) {
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
			ty -= font.getHeight() >> 1;
		}

		if (flip) {
			// Mirroring negates the offset and swaps LEFT and RIGHT; HCENTER stays centred on the
			// mirrored point.
			dx = -dx;

			if ((anchor & Graphics.LEFT) != 0) {
				anchor = anchor & ~Graphics.LEFT | Graphics.RIGHT;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				anchor = anchor & ~Graphics.RIGHT | Graphics.LEFT;
			}
		}

		// A horizontal part alone is completed with TOP, a vertical part alone with LEFT.
		if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
			anchor |= Graphics.LEFT;
		}

		if ((anchor & (Graphics.TOP | Graphics.BASELINE | Graphics.BOTTOM)) == 0) {
			anchor |= Graphics.TOP;
		}

		g.setFont(font);
		g.setColor(part[0]);
		g.drawString(text, x + dx, ty, anchor);
	}
}
