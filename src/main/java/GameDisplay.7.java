import com.nokia.mid.ui.DirectGraphics;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public class GameDisplay {

	public static Player player = null;

	public static boolean loopMusic = false;

	public static int musicState;

	public static DirectGraphics directGraphics;

	public static int counter = 0;

	// Current read position of the bit reader, in bits
	public static int bitPosition;

	public static short[] shortTable;

	public static short[] shortTable2;

	public static byte[] buffer;

	public static char[] charBuffer;

	public static int[] intTable;

	public static Object[] resources;

	public static int[] intTable2;

	public static SpriteSheet[] spriteSheets;

	public static SpriteSheet[] cachedImages;

	public static int imageCount;

	public static Screen currentScreen;

	/**
	 * Added to every drawn coordinate; returned positions are relative to it.
	 */
	public static int offsetX;
	public static int offsetY;

	public static byte keyState;

	// Digits of a number, least significant first
	public static char[] charBuffer2;

	public static SpriteSheet iconSheet;
	public static SpriteSheet fontSheet;
	public static char[] charBufferD;

	// Per line: length in the high 16 bits, start offset in charBufferD in the low 16 bits
	public static int[] lineRanges;
	public static int lineHeight;
	public static int lineSpacing;

	public static int charsDrawn;
	public static int charLimit;
	public static boolean textTruncated;

	public static Resource currentResource = null;

	// Dialog box state
	public static int dialogState;
	/**
	 * Bit 0 requests a redraw and is cleared by drawDialog.
	 */
	public static int dialogFlags;
	public static int dialogTextId;
	public static int dialogStartLine;
	public static int dialogSelection;
	public static int dialogPage;
	public static int dialogPageCount;
	public static int dialogResult;
	public static int dialogActive;
	public static int dialogAction;
	public static int dialogWidth;
	public static int dialogHeight;
	public static int dialogAnim;

	public static Sprite[] sprites = null;

	/**
	 * Layout packs the logical line count in the top byte, a row limit in bits 16-23 and the wrap
	 * width in pixels in the low 16 bits. A zero wrap width draws one line unwrapped. In flags,
	 * the low byte is the alignment (11 centres horizontally, 15 also vertically), bits 8-15 are
	 * the row advance, and nonzero bits 16-23 return the last x instead of y. With a null
	 * Graphics, it returns the row count of the wrapped text.
	 */
	public static int drawText(Graphics g, int line, int x, int y, int flags, int layout, int skipLines) {

		// From packed params:
		int lineLimit = layout >> 24;          // number of logical lines
		int maxRows = layout >> 16 & 0xff;     // row count limit
		int wrapWidth = layout & 0xffff;       // pixel limit

		int endLine;
		if (lineLimit > 0 && line + lineLimit <= lineRanges.length) {
			endLine = lineLimit + line;
		} else {
			endLine = lineRanges.length;
		}

		int lineLength = lineRanges[line] >> 16;
		int lineStart = lineRanges[line] & 0xffff;
		int rows = 0;
		int lastX;

		if (wrapWidth != 0) {
			while (true) {
				int segStart = 0;
				int segEnd = 0;
				lastX = x;

				if (lineLength == 0) {
					// Rows before skipLines are counted but not drawn, which is how later pages
					// are reached.
					if (g != null && (endLine == 0 || endLine != 0 && rows >= skipLines)) {
						// An empty line still takes a row and counts against maxRows.
						y += flags >> 8 & 0xff;
						if (endLine != 0 && maxRows != 0 && --maxRows <= 0) {
							return (flags >> 16 & 0xff) == 0 ? y : lastX;
						}
					}
					rows++;
				}

				while (segStart < lineLength) {
					int drawY = y;
					int width = 0;
					int breakWidth = 0;
					lastX = 0;

					// measure up to the wrap width, remembering the last space
					int k;
					for (k = segStart; k < lineLength; k++) {
						if (charBufferD[lineStart + k] >= '\u001f') {
							char ch = charBufferD[lineStart + k];
							if (ch != '\u00a7' && ch != '~') {
								if (ch == '@') {
									k++;
									width += 24;
								} else if (ch == ' ') {
									breakWidth = width;
									// A wrap breaks before the last space seen, and breakWidth is
									// the width up to that space, used for centring.
									segEnd = k - 1;
									width += 6;
								} else {
									width += 6;
								}
								if (width >= wrapWidth) {
									break;
								}
							}
						}
					}

					// The rest of the line fits, so the segment runs to its end.
					if (k >= lineLength) {
						segEnd = lineLength - 1;
						breakWidth = width;
					}

					if (g != null && (endLine == 0 || endLine != 0 && rows >= skipLines)) {
						int count = segEnd - segStart + 1;

						switch (flags & 0xff) {
						case 11:
							// Centred start: with x 120 and breakWidth 60, drawing starts at 90.
							width = x - (breakWidth >> 1);
							break;

						case 15:
							width = x - (breakWidth >> 1);
							drawY = y - ((flags >> 8 & 0xff) >> 1);
							break;

						default:
							break;
						}

						lastX = drawChars(g, charBufferD, lineStart + segStart, count, width, drawY);

						y += flags >> 8 & 0xff;

						if (endLine != 0 && maxRows != 0 && --maxRows <= 0) {
							return (flags >> 16 & 0xff) == 0 ? y : lastX;
						}
					}

					// + 2 steps over the space the segment broke at.
					segStart = segEnd + 2;
					rows++;
				}

				if (++line >= endLine) {
					break;
				}

				lineLength = lineRanges[line] >> 16;
				lineStart = lineRanges[line] & 0xffff;
			}

		} else {
			lastX = x;

			int textWidth = lineWidth(line);

			switch (flags & 0xff) {
			case 11:
				x -= textWidth >> 1;
				break;

			case 15:
				x -= textWidth >> 1;
				y -= lineHeight + 1 >> 1;
				break;

			default:
				break;
			}

			if (g != null) {
				lastX = drawChars(g, charBufferD, lineStart, lineLength, x, y);
			}

			y += lineHeight + 1;
		}

		if (g != null) {
			return (flags >> 16 & 0xff) == 0 ? y : lastX;
		}

		// Without wrapping, rows stays 0.
		return rows;
	}

	public static int drawChars(Graphics g, char[] chars, int start, int count, int x, int y) {
		int drawX = x + offsetX;
		int drawY = y + offsetY;
		int end = count + start;

		textTruncated = false;

		for (int i = start; i < end; i++) {
			// The frame index is the low byte minus 33, so '!' is frame 0 and '@' is 31.
			int glyph = (chars[i] & 0xff) - 33;

			if (glyph == 31) {
				// '@' followed by a letter selects an icon
				i++;
				// 'a' picks icon 0, and each icon frame is 24 px wide. Without an icon sheet, the
				// icon takes no space.
				int icon = chars[i] - 97;
				if (iconSheet != null) {
					drawImageFrame(g, iconSheet, drawX, drawY - 2, 20, icon * 24, 0, 24, 24, 0);
					drawX += 25;
				}
			} else if (glyph >= 0) {
				if (glyph >= 90) {
					// These are slots emptied by fillPlaceholders and take no space.
					if (chars[i] == '\u00a7' || chars[i] == '~') {
						continue;
					}
					glyph = glyphIndex(chars[i]);
				}

				int frameX = glyph * 6;

				// Characters past charLimit still count and advance x but are not painted.
				// charsDrawn is not reset here, so the limit spans successive calls.
				if (charLimit != 0 && charsDrawn >= charLimit) {
					textTruncated = true;
				} else {
					drawImageFrame(g, fontSheet, drawX, drawY, 20, frameX, 0, 6, 11, 0);
				}

				charsDrawn++;
				drawX += 6;
			} else if (glyph == -1) {
				// space
				drawX += 6;
			}
		}

		return drawX - offsetX;
	}

	/**
	 * Draw rectangle taper (horizon)
	 *
	 * @param x          initial pos
	 * @param y          initial pos
	 * @param width      final pos
	 * @param density amount
	 * @param color      rgb
	 */
	public static int drawTaperedH(Graphics graphics, int x, int y, int width, int density, int color) {

		int y0 = 0;

		int initX = offsetX + x;
		int initY = offsetY + y;

		if (graphics != null) {
			graphics.setColor(color);

			// Draws width / 2 + 1 lines, each one pixel shorter at both ends and density pixels
			// lower. Width 6 gives lengths 6, 4, 2, 0, a downward triangle.
			for (int left = 0; left < (width >> 1) + 1; ++left) {
				graphics.drawLine(initX + left, initY + y0, initX + width - left, initY + y0);

				y0 += density;
			}
		}

		return (initX - offsetX) + width;
	}

	/**
	 * Draw rectangle taper (vertical)
	 *
	 * @param x          initial pos
	 * @param y          initial pos
	 * @param height     final pos
	 * @param density amount
	 * @param color      rgb
	 */
	public static int drawTaperedV(Graphics graphics, int x, int y, int height, int density, int color) {

		// This is the width returned when measuring: height 6 and density 1 give 3.
		int x0 = (height >> 1) * density;

		int initX = offsetX + x;
		int initY = offsetY + y;

		if (graphics != null) {
			graphics.setColor(color);

			x0 = 0;

			// Vertical lines shrinking from both ends and stepping right by density make a
			// right-pointing triangle.
			for (int top = 0; top < (height >> 1) + 1; ++top) {
				graphics.drawLine(initX + x0, initY + top, initX + x0, initY + height - top);

				// increase amount each line
				x0 += density;
			}
		}

		return (initX - offsetX) + Math.abs(x0);
	}

	public static int drawNumber(Graphics g, int value, int x, int y, int digits, boolean flag, int textWidth) {

		int index = 0;

		if (value == 0) {
			charBuffer2[index++] = '0';
		} else {
			while (value > 0) {
				charBuffer2[index++] = (char) ('0' + value % 10);
				value /= 10;
			}
		}

		// leading zeros
		if (digits > 0 && digits - index > 0) {
			int x0 = 0;
			// At most 10 padding zeros are added.
			while (x0 < Math.min(digits - index, 10)) {
				charBuffer2[index++] = '0';
				x0++;
			}
		}

		if (g != null) {
			int x1 = x + offsetX;
			int y0 = y + offsetY;

			if (textWidth != -1) {
				// Centres the digits within textWidth: 3 digits in 60 px start 21 px in.
				x1 += textWidth - (index * 6) >> 1;
			}

			// Drawn from the end of the buffer, so the most significant digit comes first.
			while (--index >= 0) {
				drawImageFrame(g, fontSheet, x1, y0, 20, (charBuffer2[index] - 33) * 6, 0, 6, 11, 0);
				x1 += 6;
			}

			return x1 - offsetX;
		}

		return index;
	}

	// Maps an accented or special character to its glyph in the font sheet
	public static int glyphIndex(char ch) {
		switch (ch) {
		case '~':
			return 114;
		case '\u00a1':
			return 95;
		case '\u00b0':
			return 96;
		case '\u00b1':
			return 97;
		case '\u00b2':
			return 119;
		case '\u00b4':
			return 116;
		case '\u00c0':
			return 126;
		case '\u00c1':
			return 138;
		case '\u00c2':
			return 127;
		case '\u00c4':
			return 122;
		case '\u00c7':
			return 128;
		case '\u00c8':
			return 130;
		case '\u00c9':
			return 129;
		case '\u00ca':
			return 131;
		case '\u00cb':
			return 132;
		case '\u00cc':
			return 98;
		case '\u00cd':
			return 99;
		case '\u00ce':
			return 133;
		case '\u00cf':
			return 100;
		case '\u00d1':
			return 124;
		case '\u00d2':
			return 117;
		case '\u00d3':
			return 134;
		case '\u00d4':
			return 135;
		case '\u00d6':
			return 123;
		case '\u00d9':
			return 139;
		case '\u00da':
			return 136;
		case '\u00db':
			return 137;
		case '\u00dc':
			return 125;
		case '\u00df':
			return 101;
		case '\u00e0':
			return 94;
		case '\u00e1':
			return 120;
		case '\u00e2':
			return 102;
		case '\u00e4':
			return 90;
		case '\u00e7':
			return 103;
		case '\u00e8':
			return 104;
		case '\u00e9':
			return 105;
		case '\u00ea':
			return 106;
		case '\u00eb':
			return 107;
		case '\u00ec':
			return 118;
		case '\u00ed':
			return 110;
		case '\u00ee':
			return 108;
		case '\u00f1':
			return 92;
		case '\u00f2':
			return 115;
		case '\u00f3':
			return 109;
		case '\u00f4':
			return 111;
		case '\u00f6':
			return 91;
		case '\u00f9':
			return 121;
		case '\u00fa':
			return 112;
		case '\u00fb':
			return 113;
		case '\u00fc':
			return 93;
		default:
			// 30 is the frame of '?', the fallback for unmapped characters.
			return 30;
		}
	}

	/**
	 * Replaces the run of '~' placeholders with the given number
	 * (when strNew is null) or string; unused slots become '\u00a7'.
	 */
	public static void fillPlaceholders(int lineId, int numId, int length, String strNew) {

		boolean found = false;
		boolean inPlaceholder = false;

		int strLen1;

		if (strNew == null) {
			// With a null Graphics, drawNumber only fills charBuffer2 and returns the digit count.
			strLen1 = drawNumber(null, length, 0, 0, 0, true, -1);
		} else {
			strLen1 = 0;
		}

		int placeholder = 0;

		// Filling replaces the '~' characters, so after one run is filled, the later runs shift
		// down by one number for the next call.
		for (int x = lineId; x < lineRanges.length; x++) {

			int y = lineRanges[x] >> 16;
			int x1 = lineRanges[x] & 0xffff;

			for (int l = 0; l < y; l++) {

				if (charBufferD[x1 + l] == '~') {

					if (placeholder == numId) {

						found = true;

						if (strNew == null) {
							if (--strLen1 >= 0) {
								charBufferD[x1 + l] = charBuffer2[strLen1];
							} else {
								charBufferD[x1 + l] = '\u00a7';
							}
						} else if (strLen1 < strNew.length()) {
							charBufferD[x1 + l] = strNew.charAt(strLen1++);
						} else {
							charBufferD[x1 + l] = '\u00a7';
						}

					} else if (!inPlaceholder) {
						inPlaceholder = true;
					}

				} else {

					// Stops at the first character after the matched run, even in mid-line.
					if (found) {
						break;
					}

					if (inPlaceholder) {
						placeholder++;
						inPlaceholder = false;
					}
				}
			}

			if (found) {
				return;
			}
		}
	}

	public static void releaseResource() {
		if (currentResource != null) {
			currentResource.release();
			currentResource = null;
		}
	}

	public static byte[] loadByteArray(int id) {
		DataStream stream = openResource(id);
		readHeader(stream);
		// A little-endian 32-bit length follows the header.
		byte[] bytes = readBytes(stream,
				(stream.data[stream.position++] & 0xff) + ((stream.data[stream.position++] & 0xff) << 8)
				+ ((stream.data[stream.position++] & 0xff) << 16) + ((stream.data[stream.position++] & 0xff) << 24));
		// Drops the stream buffer once its contents are copied.
		stream.data = null;
		return bytes;
	}

	public static short[] loadShortArray(int id) {
		DataStream stream = openResource(id);
		readHeader(stream);
		int count = (stream.data[stream.position++] & 0xff) + ((stream.data[stream.position++] & 0xff) << 8)
				+ ((stream.data[stream.position++] & 0xff) << 16) + ((stream.data[stream.position++] & 0xff) << 24);
		short[] values = new short[count];
		for (int i = 0; i < count; i++) {
			// Little-endian; values above 0x7fff come out negative.
			values[i] = (short) (stream.data[stream.position++] & 0xff);
			values[i] += (short) ((stream.data[stream.position++] & 0xff) << 8);
		}
		stream.data = null;
		return values;
	}

	public static int[] loadIntArray(int id) {
		DataStream stream = openResource(id);
		readHeader(stream);
		int count = (stream.data[stream.position++] & 0xff) + ((stream.data[stream.position++] & 0xff) << 8)
				+ ((stream.data[stream.position++] & 0xff) << 16) + ((stream.data[stream.position++] & 0xff) << 24);
		int[] values = new int[count];
		for (int i = 0; i < count; i++) {
			values[i] = stream.data[stream.position++] & 0xff;
			values[i] += (stream.data[stream.position++] & 0xff) << 8;
			values[i] += (stream.data[stream.position++] & 0xff) << 16;
			values[i] += (stream.data[stream.position++] & 0xff) << 24;
		}
		stream.data = null;
		return values;
	}

	public static DataStream openStream(int id) {
		return openResource(id);
	}

	// Reads 16 RGB colours; the first one is stored without alpha
	public static byte[] loadPalette(int id) {
		DataStream stream = openResource(id);
		readHeader(stream);
		byte[] rgb = readBytes(stream, 48);
		byte[] palette = new byte[48];
		setPaletteColor(palette, 0,
				(0xff000000 | (rgb[0] & 0xff) << 16 | (rgb[1] & 0xff) << 8 | rgb[2] & 0xff) & 0xffffff);
		for (int i = 1; i < 16; i++) {
			setPaletteColor(palette, i,
					0xff000000 | (rgb[i * 3] & 0xff) << 16 | (rgb[i * 3 + 1] & 0xff) << 8 | rgb[i * 3 + 2] & 0xff);
		}
		stream.data = null;
		return palette;
	}

	// Skips a 7-byte header and returns the rest
	public static byte[] loadDataSkipHeader(int id) {
		DataStream stream = openResource(id);
		for (int i = 0; i < 7; i++) {
			byte skipped = stream.data[stream.position++];
		}
		byte[] bytes = readBytes(stream, length(stream) - 7);
		stream.data = null;
		return bytes;
	}

	public static byte[] loadData(int id) {
		DataStream stream = openResource(id);
		byte[] bytes = readBytes(stream, length(stream));
		stream.data = null;
		return bytes;
	}

	/**
	 * Decodes a text block: either plain bytes, or characters coded as
	 * bit strings that index a table of characters stored after the header.
	 */
	public static char[] decodeText(byte[] data, int length) {
		int pos = 0;
		int tableStart = 4;
		byte tableSize = data[pos++];
		char[] chars;

		// A zero first byte marks plain text. The length includes that byte, so length - 1
		// characters are copied.
		if (tableSize == 0) {
			chars = new char[length + 1];
			for (int i = 0; i < length - 1; i++) {
				chars[i] = (char) (data[pos++] & 0xff);
			}
			chars[length] = '\0';
		} else {
			byte indexBits = data[pos++];
			// The character count is big-endian, unlike the counts in the resource loaders.
			int count = ((data[pos++] & 0xff) << 8) + (data[pos++] & 0xff);
			chars = new char[count + 1];
			initBitReader(data);
			// The bit stream starts right after the character table, and the shift applies to the
			// sum, so a 20-entry table puts it at bit (4 + 20) * 8 = 192.
			bitPosition = tableStart + tableSize << 3;
			int i;
			for (i = 0; i < count; i++) {
				// A 1 flag is followed by a table index indexBits wide. A 0 flag is followed by a
				// unary count, so table entry j costs j + 2 bits and the front entries are
				// cheapest.
				if (readBits(1) != 0) {
					chars[i] = (char) (data[tableStart + readBits(indexBits)] & 0xff);
				} else {
					// unary coded index
					int j;
					// Once indexBits zeros have been read, this stops without reading a
					// terminating 1.
					for (j = 0; j < indexBits && readBits(1) == 0; j++) {}
					chars[i] = (char) (data[tableStart + j] & 0xff);
				}
			}
			// The output is NUL-terminated.
			chars[i] = '\0';
		}

		return chars;
	}

	public static void updateDialogHeight() {
		// 4 px of padding above and below the text, plus three rows.
		dialogHeight = 8 + (lineHeight + lineSpacing) * 3;
	}

	public static void openDialog(int textId, int startLine, int width) {
		dialogWidth = width;
		dialogStartLine = startLine;
		dialogTextId = textId;
		dialogState = 30;
		dialogFlags = 0;
		dialogResult = -1;
		dialogAnim = 1;
	}

	public static void dialogKeyPressed(int keyCode) {
		if (dialogState == 33) {
			// During the reveal animation, the first press only finishes it and a later press
			// turns the page. dialogSelection == 0 binds only to keyState == 8; the other tests
			// stand alone.
			if (dialogSelection == 0 && keyState == 8 || keyState == 1 || keyCode == -7 || keyCode == -6) {
				if (dialogAnim != 0) {
					dialogAnim = 0;
				} else {
					dialogPage++;
					dialogAnim = 1;
				}
				dialogFlags |= 1;
			} else if (dialogSelection != 16777216 && keyState == 16) {
				dialogSelection &= 0xffff;
				dialogFlags |= 1;
			} else if (dialogSelection != 16777216 && keyState == 32) {
				dialogSelection = 0x10000 | dialogSelection & 0xffff;
				dialogFlags |= 1;
			}
		}
	}

	// Returns true once the dialog has been closed
	public static boolean updateDialog() {
		switch (dialogState) {
		case 30: {
			loadText(dialogTextId);
			dialogSelection = 0;
			dialogPageCount = drawDialogText(null, 0, 0, 0);
			dialogPage = 0;
			dialogFlags |= 1;
			dialogState = 31;
			break;
		}

		case 32:
			if (dialogAction != 0) {
				int optionCount = dialogSelection & 0xff;
				int option = dialogSelection >> 8 & 0xff;
				// 'a' stands for 0 and | 0x20 folds case, so 'C' and 'c' both give 2.
				int titleLines = (charBufferD[2] | 0x20) - 97;
				int bodyLines = (charBufferD[3] | 0x20) - 97;

				// Action 1 closes, 5 goes to state 34, 2 steps to the next option, and 3 and 4
				// show the title or body lines as plain text.
				if (dialogAction == 1) {
					dialogState = 38;
					break;
				}

				if (dialogAction == 5) {
					dialogState = 34;
					break;
				}

				if (dialogAction == 2) {
					option++;
					dialogSelection = (option & 0xff) << 8 | optionCount & 0xff;
				} else {
					// 0x1000000 disables header parsing, so the chosen lines show as plain text.
					dialogSelection = 16777216;
					if (dialogAction == 3 && titleLines != 0) {
						dialogStartLine = 3;
					} else if (dialogAction == 4 && bodyLines != 0) {
						dialogStartLine = 3 + titleLines;
					}
				}

				dialogPageCount = drawDialogText(null, 0, 0, 0);
				dialogPage = 0;
				dialogFlags |= 1;
				dialogState = 33;
				dialogAction = 0;
			}
			break;

		case 33:
			// Past the last page with options present, option 0 moves on to option 1; a valid
			// option then waits in state 32 for an action. Otherwise the dialog closes.
			if (dialogPage >= dialogPageCount) {
				int optionCount = dialogSelection & 0xff;
				if (optionCount != 0) {
					int option = dialogSelection >> 8 & 0xff;
					if (option <= optionCount) {
						if (option == 0) {
							option++;
							dialogSelection = (option & 0xff) << 8 | optionCount & 0xff;
							dialogPageCount = drawDialogText(null, 0, 0, 0);
							dialogPage = 0;
							dialogFlags |= 1;
							break;
						}
						dialogState = 32;
						break;
					}
				}
				dialogState = 38;
			}
			break;

		case 38:
			closeDialog();
			return true;

		default:
			break;
		}

		return false;
	}

	public static void closeDialog() {
		clearText();
		dialogActive = 0;
		dialogFlags = 0;
	}

	public static void drawDialog(Graphics g, int style, int x, int y) {
		g.setColor(7424473);
		g.fillRect(offsetX + x, offsetY + y, dialogWidth, dialogHeight);
		g.setColor(16777215);
		// drawRect covers width + 1 pixels, hence the -1 to match the filled area.
		g.drawRect(offsetX + x, offsetY + y, dialogWidth - 1, dialogHeight - 1);

		dialogFlags &= ~1;

		int page = dialogPage;
		// dialogPage can step one past the last page before updateDialog reacts, so drawing clamps
		// to the last page.
		if (page >= dialogPageCount) {
			page = dialogPageCount - 1;
		}

		drawDialogText(g, x + 4, y + 4, page);

		if (dialogAnim != 0) {
			dialogAnim += 2;
		}

		// blinking "more" arrow
		if (dialogPageCount > 1 && dialogPage < dialogPageCount - 1 && (Game.frameCounter & 7) != 0) {
			// Hidden one frame in eight. Width 6 and density 1 draw a small downward triangle.
			drawTaperedH(g, x + dialogWidth - 6 - 2, y + dialogHeight - 6 + 1, 6, 1, 16711680);
		}
	}

	/**
	 * Draws (or, with a null Graphics, measures) the dialog text. Text that
	 * starts with "@z" carries letter-coded line counts and a two-way choice.
	 */
	public static int drawDialogText(Graphics g, int x, int y, int page) {
		int optionCount = 0;
		int option = 0;
		int selected = 0;
		int lineCount;
		int firstLine;

		// The header is "@z" followed by letters, 'a' meaning 0 in either case: [2] title lines,
		// [3] body lines, [4] lines shown before the options, [5] option count, [6 + n] lines of
		// option n. Line 0 is this header, lines 1 and 2 are the left and right choice labels, and
		// the title starts at line 3.
		if ((dialogSelection & 0x1000000) == 0 && lineRanges[0] >> 16 >= 7 && charBufferD[0] == '@'
				&& (charBufferD[1] | 0x20) == 122) {
			int titleLines = (charBufferD[2] | 0x20) - 97;
			int bodyLines = (charBufferD[3] | 0x20) - 97;
			lineCount = (charBufferD[4] | 0x20) - 97;
			optionCount = (charBufferD[5] | 0x20) - 97;
			option = dialogSelection >> 8 & 0xff;
			selected = dialogSelection >> 16 & 0xff;

			if (option == 0) {
				firstLine = 3 + titleLines + bodyLines;
				// Option 0 also resets the selection to the right side, with the option count in
				// the low byte.
				dialogSelection = 0x10000 | optionCount;
			} else {
				if (option > optionCount) {
					return -1;
				}

				firstLine = 3 + lineCount + titleLines + bodyLines + (option - 1);

				// Falls back to one line when the header is too short to hold a count for this
				// option.
				if (4 + option >= lineRanges[0] >> 16) {
					lineCount = 1;
				} else {
					lineCount = (charBufferD[6 + option] | 0x20) - 97;
				}
			}
		} else if (dialogStartLine == -1) {
			firstLine = 0;
			lineCount = -1;
		} else {
			firstLine = dialogStartLine;
			lineCount = 1;
		}

		int bottom = drawTextBlock(g, x, y, page, dialogWidth - 8, firstLine, lineCount);

		// Choice labels appear only on the last page, with a red arrow before the selected one.
		if (g != null && optionCount != 0 && option > 0 && dialogPage >= dialogPageCount - 1) {
			x -= 4;

			if (selected == 0) {
				drawTaperedV(g, x + 6, bottom + 2, 6, 1, 16711680);
			}

			drawChars(g, charBufferD, lineRanges[1] & 0xffff, lineRanges[1] >> 16, x + 6 + 6, bottom);

			int rightWidth = lineWidth(2);

			if (selected == 1) {
				drawTaperedV(g, x + dialogWidth - 6 - rightWidth - 6, bottom + 2, 6, 1, 16711680);
			}

			drawChars(g, charBufferD, lineRanges[2] & 0xffff, lineRanges[2] >> 16, x + dialogWidth - 6 - rightWidth, bottom);
		}

		return bottom;
	}
}
