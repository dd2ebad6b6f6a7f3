import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Static drawing, geometry and stream helpers. In every text member "&" breaks the line; the
 * wrapped-text members also break a line where the next character would pass the box width, so
 * text without spaces (Chinese) wraps per character. One routine, drawLines, draws all of them.
 */
public final class Painter {
	/**
	 * Horizontal shift of the line that drawTextInRect scrolls: 0 at the start, then negative.
	 */
	public static int marqueeOffset;
	/**
	 * Calls drawTextInRect has waited at the start position before it scrolls.
	 */
	public static int marqueeTimer;

	// About one second at 50 ms a frame.
	private static final int MARQUEE_PAUSE = 20;
	private static final Random generator = new Random();

	/**
	 * A number from lo to hi, both included.
	 */
	public static int random(int lo, int hi) {
		return lo + generator.nextInt(hi - lo + 1);
	}

	/**
	 * Moves a rectangle {x, y, w, h} by dx, dy in place.
	 */
	public static void translate(short[] rect, int dx, int dy) {
		rect[0] = (short) (rect[0] + dx);
		rect[1] = (short) (rect[1] + dy);
	}

	/**
	 * True when the point lies inside the rectangle {x, y, w, h}.
	 */
	public static boolean containsPoint(int x, int y, short[] rect) {
		return x >= rect[0] && x < rect[0] + rect[2] && y >= rect[1] && y < rect[1] + rect[3];
	}

	/**
	 * True when two corner boxes {x1, y1, x2, y2} overlap.
	 */
	public static boolean intersects(short[] a, short[] b) {
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}

	/**
	 * True when the point is within range of the player on both axes.
	 */
	public static boolean inRange(int x, int y, int range) {
		return Math.abs(x - Dialog.player.getX()) <= range && Math.abs(y - Dialog.player.getY()) <= range;
	}

	/**
	 * Reads what writeArray(short[], out) wrote: an int length (-1 for null), then the elements.
	 */
	public static short[] readArray(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 0) {
			return null;
		}
		short[] array = new short[length];
		for (int i = 0; i < length; i++) {
			array[i] = in.readShort();
		}
		return array;
	}

	/**
	 * Reads what writeArray(int[], out) wrote: an int length (-1 for null), then the elements.
	 */
	public static int[] readIntArray(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 0) {
			return null;
		}
		int[] array = new int[length];
		for (int i = 0; i < length; i++) {
			array[i] = in.readInt();
		}
		return array;
	}

	public static void writeArray(short[] array, DataOutputStream out) throws IOException {
		if (array == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(array.length);
		for (int i = 0; i < array.length; i++) {
			out.writeShort(array[i]);
		}
	}

	public static void writeArray(int[] array, DataOutputStream out) throws IOException {
		if (array == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(array.length);
		for (int i = 0; i < array.length; i++) {
			out.writeInt(array[i]);
		}
	}

	/**
	 * The PNG resource "/" + name + ".png", or null when it cannot be read.
	 */
	public static Image loadImage(String name) {
		try {
			return Image.createImage("/" + name + ".png");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Stops and closes a player; null and closed players are left alone.
	 */
	public static void stopSound(Player player) {
		if (player != null && player.getState() != Player.CLOSED) {
			try {
				player.stop();
			} catch (MediaException e) {
				// A player that fails to stop is closed all the same.
				player.close();
				return;
			}
			player.close();
		}
	}

	public static void fillPanel(Graphics g, int x, int y, int w, int h, int rgb) {
		g.setColor(rgb);
		g.fillRect(x, y, w, h);
	}

	/**
	 * Blends an ARGB colour over what is on screen, one row at a time.
	 */
	public static void fillAlphaRect(Graphics g, int x, int y, int w, int h, int argb) {
		if (w <= 0) {
			return;
		}
		int[] row = new int[w];
		for (int i = 0; i < w; i++) {
			row[i] = argb;
		}
		// An RGB image blends on every phone; drawRGB's alpha is not blended by all of them.
		Image line = Image.createRGBImage(row, w, 1, true);
		for (int j = 0; j < h; j++) {
			g.drawImage(line, x, y + j, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * drawOutlinedString with the two colours in the other order.
	 */
	public static void drawText(Graphics g, String text, int x, int y, int anchor, int outline, int rgb) {
		drawOutlinedString(g, text, x, y, anchor, rgb, outline);
	}

	/**
	 * Draws the outline colour at the four one-pixel neighbours, then the text; outline -1 draws
	 * none.
	 */
	public static void drawOutlinedString(Graphics g, String s, int x, int y, int anchor, int rgb, int outline) {
		if (s == null) {
			return;
		}
		if (outline != -1) {
			g.setColor(outline);
			g.drawString(s, x - 1, y, anchor);
			g.drawString(s, x + 1, y, anchor);
			g.drawString(s, x, y - 1, anchor);
			g.drawString(s, x, y + 1, anchor);
		}
		g.setColor(rgb);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * A box centred on the screen in the look of Inventory.drawDialog, with the wrapped text and
	 * the soft-key words (null: none) in its bottom corners. Type 0 is the four-line box of
	 * Inventory.showDialog type 0; other types are 145 pixels high.
	 */
	public static void drawMessageBox(Graphics g, String text, String left, String right, int type, int rgb) {
		int w = 210;
		int h = type == 0 ? (UiResources.lineHeight + 2 << 2) + 3 : 145;
		int x = 240 - w >> 1;
		int y = 320 - h >> 1;
		fillPanel(g, x + 3, y + 3, w - 4, h - 4, 7400946);
		g.setColor(2303268);
		g.drawRect(x, y, w, h);
		g.setColor(9496760);
		g.drawRect(x + 1, y + 1, w - 2, h - 2);
		g.setColor(1341075);
		g.drawRect(x + 2, y + 2, w - 4, h - 4);
		drawLines(g, text, 0, 0, x + 3, y + 5, w - 8, h - 22, w - 8, Graphics.TOP | Graphics.HCENTER, rgb, 0);
		if (left != null) {
			drawOutlinedString(g, left, x + 4, y + h - 2, Graphics.BOTTOM | Graphics.LEFT, rgb, 0);
		}
		if (right != null) {
			drawOutlinedString(g, right, x + w - 4, y + h - 2, Graphics.BOTTOM | Graphics.RIGHT, rgb, 0);
		}
	}

	/**
	 * Wrapped text in the graphics' current colour, without outline. Returns the text height.
	 */
	public static int drawWrappedText(Graphics g, String text, int offset, int x, int y, int w, int h, int anchor) {
		return drawLines(g, text, 0, offset, x, y, w, h, w, anchor, g.getColor(), -1);
	}

	/**
	 * Wrapped text in rgb with an outline (-1: none). Returns the text height.
	 */
	public static int drawWrappedTextColored(Graphics g, String text, int offset, int x, int y, int w, int h,
			int anchor, int rgb, int outline) {
		return drawLines(g, text, 0, offset, x, y, w, h, w, anchor, rgb, outline);
	}

	/**
	 * drawWrappedTextColored in the rectangle {x, y, w, h}.
	 */
	public static int drawWrappedTextInRect(Graphics g, String text, int offset, short[] rect, int anchor, int rgb,
			int outline) {
		return drawLines(g, text, 0, offset, rect[0], rect[1], rect[2], rect[3], rect[2], anchor, rgb, outline);
	}

	/**
	 * One line in the rectangle {x, y, w, h}. A line wider than the rectangle is drawn from its
	 * left edge shifted by marqueeOffset: after MARQUEE_PAUSE calls it moves one pixel a call, and
	 * once it has passed completely it starts again at 0 with a new pause.
	 */
	public static void drawTextInRect(Graphics g, String text, short[] rect, int anchor, int rgb, int outline) {
		if (text == null) {
			return;
		}
		int width = g.getFont().stringWidth(text);
		if (width <= rect[2]) {
			drawLines(g, text, 0, 0, rect[0], rect[1], rect[2], rect[3], Integer.MAX_VALUE, anchor, rgb, outline);
			return;
		}
		drawLines(g, text, marqueeOffset, 0, rect[0], rect[1], rect[2], rect[3], Integer.MAX_VALUE,
				anchor & ~(Graphics.HCENTER | Graphics.RIGHT), rgb, outline);
		if (marqueeTimer < MARQUEE_PAUSE) {
			marqueeTimer++;
		} else if (--marqueeOffset < -width) {
			marqueeOffset = 0;
			marqueeTimer = 0;
		}
	}

	/**
	 * The one text routine: splits text at "&" and where a line would pass wrapWidth, draws the
	 * lines every lineHeight + 2 pixels in the box {x, y, w, h}, shifted by dx and dy, clipped to
	 * the box, and returns the height of all lines. The anchor's horizontal part places each line
	 * (none: left); a block lower than the box is centred or bottom-aligned by its vertical part.
	 * The clip is reset to the full 240x320 screen afterwards.
	 */
	private static int drawLines(Graphics g, String text, int dx, int dy, int x, int y, int w, int h, int wrapWidth,
			int anchor, int rgb, int outline) {
		if (text == null) {
			return 0;
		}
		Font font = g.getFont();
		Vector lines = new Vector();
		int start = 0;
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '&') {
				lines.addElement(text.substring(start, i));
				start = i + 1;
				width = 0;
			} else {
				int charWidth = font.charWidth(c);
				if (width + charWidth > wrapWidth && i > start) {
					lines.addElement(text.substring(start, i));
					start = i;
					width = 0;
				}
				width += charWidth;
			}
		}
		if (start < text.length()) {
			lines.addElement(text.substring(start));
		}

		int step = UiResources.lineHeight + 2;
		int height = lines.size() * step;
		int top = y + dy;
		if (height < h) {
			if ((anchor & Graphics.VCENTER) != 0) {
				top += h - height >> 1;
			} else if ((anchor & Graphics.BOTTOM) != 0) {
				top += h - height;
			}
		}
		int lineX = x + dx;
		int lineAnchor = Graphics.TOP | Graphics.LEFT;
		if ((anchor & Graphics.HCENTER) != 0) {
			lineX += w >> 1;
			lineAnchor = Graphics.TOP | Graphics.HCENTER;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			lineX += w;
			lineAnchor = Graphics.TOP | Graphics.RIGHT;
		}

		g.setClip(x, y, w, h);
		for (int i = 0; i < lines.size(); i++) {
			int lineY = top + i * step;
			if (lineY + step > y && lineY < y + h) {
				drawOutlinedString(g, (String) lines.elementAt(i), lineX, lineY, lineAnchor, rgb, outline);
			}
		}
		g.setClip(0, 0, 240, 320);
		return height;
	}
}
