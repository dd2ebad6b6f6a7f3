import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet that can recolor one embedded PNG with several palettes, building each palette's
 * image once on first use.
 */
public final class PaletteSprite {
	private boolean isSingleFrame;
	private short frameCount;
	private short[] srcCoords;
	private short[] dstCoords;
	private byte paletteCount;
	private short stride;
	private byte[] packedFrames;
	private byte[] pngData;
	private Image[] paletteImages;
	private Image[] frameImages;
	private int currentPalette;
	private Image singleImage;
	private static int[] crcTable;

	private void setPaletteImages(int paletteIdx) {
		if (stride > 0) {
			if (paletteIdx != currentPalette) {
				// Checked only when the palette changes, so the current palette is never
				// re-validated.
				if (paletteIdx < 0 || paletteIdx >= paletteCount) {
					throw new IllegalArgumentException("ContractionMLG->setPallette():Pallette index is illegal!");
				}

				if (paletteIdx != currentPalette) {
					currentPalette = paletteIdx;
					singleImage = null;

					if (paletteImages[currentPalette] != null) {
						singleImage = paletteImages[currentPalette];
					} else {
						// Changes pngData in place, so each palette's image must be created right
						// after its own patch.
						patchPaletteChunk(pngData, packedFrames, currentPalette, stride);
						singleImage = paletteImages[currentPalette] = Image.createImage(pngData, 0, pngData.length);

						// the source data is dropped once every palette has its image
						for (int i = 0; i < paletteCount; i++) {
							if (paletteImages[i] == null) {
								return;
							}
						}

						// After this, a palette with no image cannot be rebuilt, so this must run
						// only once all palettes exist.
						packedFrames = null;
						pngData = null;
					}
				}

			}
		} else {
			return;
		}
	}

	// Copies the chosen palette into the PNG's PLTE chunk and rewrites the chunk's CRC.
	private static void patchPaletteChunk(byte[] src, byte[] palettes, int paletteIdx, int len) {
		// Skips the 8-byte PNG signature; each chunk is a 4-byte length, 4-byte type, data and
		// 4-byte CRC. If there is no PLTE chunk the walk runs past the array.
		int offset = 8;

		while (true) {
			int length = ((src[offset] & 255) << 24) + ((src[offset + 1] & 255) << 16) + ((src[offset + 2] & 255) << 8)
					+ (src[offset + 3] & 255);

			// Bytes 80, 76, 84, 69 are the ASCII type "PLTE".
			if (src[offset + 4] == 80 && src[offset + 5] == 76 && src[offset + 6] == 84 && src[offset + 7] == 69) {
				// Copies length bytes from slot paletteIdx of stride len, so each stored palette
				// must be at least as long as the chunk.
				System.arraycopy(palettes, paletteIdx * len, src, offset + 4 + 4, length);
				// The CRC covers the type bytes plus the data.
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
					crcTable = new int[256];

					for (int i = 0; i < 256; i++) {
						int c = i;

						for (int k = 0; k < 8; k++) {
							if ((c & 1) == 1) {
								// Standard reflected CRC-32 polynomial 0xEDB88320 as a signed int;
								// the table is built once and cached.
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
					crc = table[(crc ^ src[i]) & 255] ^ crc >>> 8;
				}

				int checksum = ~crc;
				src[crcEnd] = (byte) ((checksum & -16777216) >> 24);
				src[crcEnd + 1] = (byte) ((checksum & 16711680) >> 16);
				src[crcEnd + 2] = (byte) ((checksum & '\uff00') >> 8);
				src[crcEnd + 3] = (byte) (checksum & 255);
				break;
			}

			offset += length + 8 + 4;
		}

	}

	/**
	 * Shares the coordinate arrays with src rather than copying them.
	 */
	public final void copyFrom(PaletteSprite src, int paletteIdx) {
		if (!isSingleFrame) {
			srcCoords = src.srcCoords;
			dstCoords = src.dstCoords;
			setPaletteImages(paletteIdx);
		}
	}

	public final void drawFrame(Graphics g, int frameIdx, int x, int y, int transparent, int anchor) {
		// Coordinates are stored as x,y pairs, so frame n uses slots 2n and 2n+1.
		short srcX = srcCoords[frameIdx << 1];
		short srcY = srcCoords[(frameIdx << 1) + 1];

		if (singleImage == null) {
			// Without a single image, images are laid out palette-major: frame n of palette p is
			// at n + frameCount*p.
			Dialog.drawFrame(g, frameImages[frameIdx + frameCount * currentPalette], 0, 0, srcX, srcY, x, y, 20,
					anchor);
		} else {
			short dstX = dstCoords[frameIdx << 1];
			short dstY = dstCoords[(frameIdx << 1) + 1];
			Dialog.drawFrame(g, singleImage, dstX, dstY, srcX, srcY, x, y, 20, anchor);
		}

	}

	public final int getSrcX(int frameIdx) {
		return srcCoords[frameIdx << 1];
	}

	public final int getSrcY(int frameIdx) {
		return srcCoords[(frameIdx << 1) + 1];
	}

	public static PaletteSprite load(DataInputStream in) {
		try {
			PaletteSprite mlg = new PaletteSprite();
			// A zero flag byte means coordinate tables follow.
			mlg.isSingleFrame = in.readByte() == 0;
			mlg.frameCount = in.readShort();

			if (mlg.isSingleFrame) {
				mlg.srcCoords = new short[mlg.frameCount << 1];

				for (int i = 0; i < mlg.frameCount; i++) {
					mlg.srcCoords[i << 1] = in.readShort();
					mlg.srcCoords[(i << 1) + 1] = in.readShort();
				}

				mlg.dstCoords = new short[mlg.frameCount << 1];

				for (int i = 0; i < mlg.frameCount; i++) {
					mlg.dstCoords[i << 1] = in.readShort();
					mlg.dstCoords[(i << 1) + 1] = in.readShort();
				}
			}

			mlg.paletteCount = in.readByte();
			mlg.paletteImages = new Image[mlg.paletteCount];
			mlg.stride = in.readShort();

			if (mlg.stride > 0) {
				mlg.packedFrames = new byte[mlg.paletteCount * mlg.stride];
				in.readFully(mlg.packedFrames);
				mlg.pngData = new byte[in.readInt()];
				in.readFully(mlg.pngData);
				mlg.frameImages = new Image[mlg.frameCount * mlg.paletteCount];
				// Set to -1 so the first setPaletteImages(0) call counts as a change and builds
				// palette 0.
				mlg.currentPalette = -1;
				mlg.setPaletteImages(0);
			} else {
				byte[] packedRows = new byte[in.readInt()];
				in.readFully(packedRows);
				mlg.singleImage = Image.createImage(packedRows, 0, packedRows.length);
			}

			return mlg;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public final void release() {
		srcCoords = null;
		dstCoords = null;
		packedFrames = null;
		pngData = null;
		paletteImages = null;
		frameImages = null;
		packedFrames = null;
		pngData = null;
		singleImage = null;
		frameImages = null;
	}

	// Rethrows any throwable without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
