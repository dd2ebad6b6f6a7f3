/*
 * Holds a sprite sheet decoded from PNG bytes, possibly in several palettes, and draws single
 * frames from it through Dialog.drawFrame. load reads the header, the optional frame size and
 * position tables, and then either one PNG or a palette block plus a PNG template. A palette
 * variant is built on demand by writing that palette into the template's PLTE chunk and
 * recomputing the chunk's CRC. copyFrom can borrow frame tables from another sprite, and
 * currentPalette with singleImage decides which image drawFrame uses.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PaletteSprite {
	/**
	 * True when the stream's first byte is 0; only then does load read size and position tables,
	 * and otherwise copyFrom supplies them.
	 */
	private boolean hasFrameTables;
	private short frameCount;
	private short[] frameSizes;
	private short[] framePositions;
	private byte paletteCount;
	/**
	 * Bytes per palette. A value of 0 or less means a single image with no palette switching.
	 */
	private short stride;
	private byte[] palettes;
	private byte[] pngData;
	private Image[] paletteImages;
	private Image[] frameImages;
	private int currentPalette;
	private Image singleImage;
	private static int[] crcTable;

	/**
	 * Makes paletteIdx current, either reusing its cached image or building one from the patched
	 * template. An index out of range throws IllegalArgumentException, and the current index
	 * changes nothing.
	 */
	private void setPaletteImages(int paletteIdx) {
		if (stride > 0) {
			if (paletteIdx != currentPalette) {
				if (paletteIdx < 0 || paletteIdx >= paletteCount) {
					throw new IllegalArgumentException("ContractionMLG->setPallette():Pallette index is illegal!");
				}

				if (paletteIdx != currentPalette) {
					currentPalette = paletteIdx;
					singleImage = null;

					if (paletteImages[currentPalette] != null) {
						singleImage = paletteImages[currentPalette];
					} else {
						patchPaletteChunk(pngData, palettes, currentPalette, stride);
						singleImage = paletteImages[currentPalette] = Image.createImage(pngData, 0, pngData.length);

						// the source data is dropped once every palette has its image
						for (int i = 0; i < paletteCount; i++) {
							if (paletteImages[i] == null) {
								return;
							}
						}

						palettes = null;
						pngData = null;
					}
				}

			}
		} else {
			return;
		}
	}

	// Copies the chosen palette into the PNG's PLTE chunk and rewrites the chunk's CRC.
	private static void patchPaletteChunk(byte[] png, byte[] palettes, int paletteIdx, int len) {
		// Starts after the 8-byte PNG signature and steps through chunks of length, type, data and
		// CRC; the loop ends only when it finds the PLTE chunk.
		int offset = 8;

		while (true) {
			int length = ((png[offset] & 255) << 24) + ((png[offset + 1] & 255) << 16) + ((png[offset + 2] & 255) << 8)
					+ (png[offset + 3] & 255);

			if (png[offset + 4] == 80 && png[offset + 5] == 76 && png[offset + 6] == 84 && png[offset + 7] == 69) {
				// Copies length bytes of palette paletteIdx, starting at paletteIdx * len, over
				// the chunk data.
				System.arraycopy(palettes, paletteIdx * len, png, offset + 4 + 4, length);
				// The CRC covers the 4 type bytes plus the data, hence the added 4.
				length = length + 4;
				int crcStart = offset + 4;
				int[] crcTable = null;
				int crc = -1;
				int crcEnd = crcStart + length;
				crcTable = PaletteSprite.crcTable;
				int[] table;
				if (crcTable != null) {
					table = crcTable;
				} else {
					// Builds the standard CRC-32 table used by PNG once, then caches it in the
					// static field for later calls.
					crcTable = new int[256];

					for (int i = 0; i < 256; i++) {
						int c = i;

						for (int k = 0; k < 8; k++) {
							if ((c & 1) == 1) {
								c = -306674912 ^ c >>> 1;
							} else {
								c >>>= 1;
							}
						}

						crcTable[i] = c;
					}

					table = PaletteSprite.crcTable = crcTable;
				}

				for (int i = crcStart; i < crcEnd; i++) {
					crc = table[(crc ^ png[i]) & 255] ^ crc >>> 8;
				}

				int checksum = ~crc;
				// Stores the inverted CRC big-endian right after the chunk data.
				png[crcEnd] = (byte) ((checksum & -16777216) >> 24);
				png[crcEnd + 1] = (byte) ((checksum & 16711680) >> 16);
				png[crcEnd + 2] = (byte) ((checksum & '\uff00') >> 8);
				png[crcEnd + 3] = (byte) (checksum & 255);
				break;
			}

			// Moves past 4 length bytes, 4 type bytes, the data and 4 CRC bytes, which is length +
			// 12 in total.
			offset += length + 8 + 4;
		}

	}

	/**
	 * Applies only to sprites loaded without their own tables. It shares src's arrays by reference
	 * and then switches palette.
	 */
	public final void copyFrom(PaletteSprite src, int paletteIdx) {
		if (!hasFrameTables) {
			frameSizes = src.frameSizes;
			framePositions = src.framePositions;
			setPaletteImages(paletteIdx);
		}
	}

	public final void drawFrame(Graphics g, int frameIdx, int x, int y, int transparent, int transform) {
		// Sizes and positions are stored as pairs, so frame n uses slots 2n and 2n+1.
		short w = frameSizes[frameIdx << 1];
		short h = frameSizes[(frameIdx << 1) + 1];

		if (singleImage == null) {
			// Without a single image, the frame comes from frameImages at frameIdx + frameCount *
			// currentPalette and is drawn from its origin; for example, frame 2 of palette 1 with
			// 10 frames is slot 12.
			Dialog.drawFrame(g, frameImages[frameIdx + frameCount * currentPalette], 0, 0, w, h, x, y, 20,
					transform);
		} else {
			// Otherwise the frame is cut from the sheet at its stored position.
			short sx = framePositions[frameIdx << 1];
			short sy = framePositions[(frameIdx << 1) + 1];
			Dialog.drawFrame(g, singleImage, sx, sy, w, h, x, y, 20, transform);
		}

	}

	public final int getFrameWidth(int frameIdx) {
		return frameSizes[frameIdx << 1];
	}

	public final int getFrameHeight(int frameIdx) {
		return frameSizes[(frameIdx << 1) + 1];
	}

	/**
	 * Any throwable, IOException included, leaves through sneakyThrow unchecked.
	 */
	public static PaletteSprite load(DataInputStream in) {
		try {
			PaletteSprite sprite = new PaletteSprite();
			sprite.hasFrameTables = in.readByte() == 0;
			sprite.frameCount = in.readShort();

			if (sprite.hasFrameTables) {
				sprite.frameSizes = new short[sprite.frameCount << 1];

				for (int i = 0; i < sprite.frameCount; i++) {
					sprite.frameSizes[i << 1] = in.readShort();
					sprite.frameSizes[(i << 1) + 1] = in.readShort();
				}

				sprite.framePositions = new short[sprite.frameCount << 1];

				for (int i = 0; i < sprite.frameCount; i++) {
					sprite.framePositions[i << 1] = in.readShort();
					sprite.framePositions[(i << 1) + 1] = in.readShort();
				}
			}

			sprite.paletteCount = in.readByte();
			sprite.paletteImages = new Image[sprite.paletteCount];
			sprite.stride = in.readShort();

			if (sprite.stride > 0) {
				sprite.palettes = new byte[sprite.paletteCount * sprite.stride];
				in.readFully(sprite.palettes);
				sprite.pngData = new byte[in.readInt()];
				in.readFully(sprite.pngData);
				sprite.frameImages = new Image[sprite.frameCount * sprite.paletteCount];
				// A currentPalette of -1 makes setPaletteImages(0) build palette 0 instead of
				// treating it as already current.
				sprite.currentPalette = -1;
				sprite.setPaletteImages(0);
			} else {
				byte[] png = new byte[in.readInt()];
				in.readFully(png);
				sprite.singleImage = Image.createImage(png, 0, png.length);
			}

			return sprite;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Drops every reference so the images can be collected; the sprite cannot draw afterwards.
	 */
	public final void release() {
		frameSizes = null;
		framePositions = null;
		palettes = null;
		pngData = null;
		paletteImages = null;
		frameImages = null;
		singleImage = null;
	}

	// Rethrows any throwable without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The return type lets callers write "throw sneakyThrow(...)", so the compiler sees the
		// statement end there.
		throw (T) thrown;
	}
}
