import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameDisplay {
	private static int[] archiveOffsets = null;

	private static byte[] archiveData = null;

	public static Player player = null;

	public static boolean loopMusic = false;

	public static PlayerListener playerListener = null;

	public static int playerState;

	private static SpriteSheet activeMenu = null;

	private static SpriteSheet activeLayer = null;

	public static int counter = 0;

	private static int[] rowOffsets = null;

	private static int[] colOffsets = null;

	private static int[] cellOffsets = null;

	public static Random random = null;

	public static int bitPosition;

	public static SpriteSheet iconImages;

	public static AnimatedSprite menuSprite;

	public static int[] levelTileIds;

	public static short[] levelTileFlags;

	public static int counterA;

	public static char[] charBufferA = null;

	public static int counterB;

	public static int[] intTable;

	public static int[] frameOffsets;

	public static short[] frameTable;

	public static byte[] byteBufferC;

	public static byte[] byteBufferD;

	public static byte[] byteBufferE;

	public static byte[] byteBufferF;

	public static byte[] byteBufferG;

	public static short[] shortTable;

	public static short[] glyphWidths;

	public static byte[] buffer;

	public static byte[] animData;

	public static char[] charBuffer;

	public static int[] intTable2;

	public static AnimatedSprite[] sprites;

	public static SpriteSheet[] frames;

	public static Object[] imageBytes;

	public static int[] intTableE;

	public static int[] intTableF;

	public static SpriteSheet[] cells;

	public static Object[] objectArrayB;

	public static byte[] byteBufferJ;

	public static SpriteSheet[] cachedImages;

	public static byte[] byteBufferK;

	public static int cellCount;

	public static int counterD;

	public static int counterE;

	public static int counterF;

	public static int tableCount = 0;

	public static short[] shortTableE;

	public static short[] shortTableF;

	public static int[] intTableG;

	public static int[] intTableH;

	public static int[] intTableI;

	public static int effectCount;

	public static int flags;

	public static Player2 currentScreen;

	public static int healthBarFill;

	public static int layerY;

	public static int layerW;

	public static int drawCount;

	public static int scrollX;

	public static int scrollY;

	public static int cursorZ;

	public static byte[] byteBufferM;

	public static int cameraX;

	public static int lastMapIndex;

	public static int bitOffsetB;

	public static int bitOffsetC;

	public static int bitOffsetD;

	public static int offsetJ;

	public static int cursorIndex;

	public static int screenWidth;

	public static int screenHeight;

	public static int viewWidth;

	public static int barOffsetY;

	public static int offsetX;

	public static int offsetY;

	public static int drawY;

	public static char[] charBufferD;

	public static int[] lineRanges;

	public static int lineHeight;

	public static AnimatedSprite currentLoader = null;

	public static int[] intTableN = null;

	public static Buttons[] buttons = null;

	public static int sceneIndex = 0;

	public static short[] levelEntries = null;

	public static void initPalette() {
		if (GameCanvas.screenId == 2) {
			levelTileFlags = new short[5];
			levelTileFlags[0] = 1028;
			levelTileFlags[1] = 773;
			levelTileFlags[2] = 2566;
			levelTileFlags[3] = 1543;
			levelTileFlags[4] = 1800;
		}
	}

	public static void updateState() {
		switch (GameCanvas.screenId) {
		case 4:
			lastMapIndex = levelTileIds[18];
			// Bit 0 of a slot's field 0 marks it as used. An empty slot is reset and written fresh
			// instead.
			if ((levelTileIds[11] != 0) && ((readField(lastMapIndex, 0, 8) & 0x1) != 0)) {
				loadSlot(lastMapIndex, 0);
				// For a used slot, bytes 25 and 26 are copied into 27 and 28, which processTracks
				// reads as byteBufferM[27].
				byteBufferM[27] = byteBufferM[25];
				byteBufferM[28] = byteBufferM[26];
			} else {
				resetState();
				loadSlot(lastMapIndex, 1);
				writeHeader();
			}
			// Records whether the save data checks out; the slot screen only shows or loads slots
			// while this is nonzero.
			levelTileIds[11] = ((isValidSave()) ? 1 : 0);
			levelTileIds[0] = 8;
			levelTileIds[3] |= 2;
			break;
		case 5:
		case 7:
		case 9:
			if (levelTileIds[18] == 0) {
				if (GameCanvas.screenId == 5) {
					writeField(counterA, 0, 0, 8);
					writeHeader();
					levelTileIds[0] = 4;
				} else if (GameCanvas.screenId == 9) {
					setSoundEnabled(false);
					stopMusic2();
				}
				levelTileIds[3] |= 2;
			} else if (GameCanvas.screenId == 9) {
				setSoundEnabled(true);
				GameCanvas.setRepaintFlag(true);
				levelTileIds[3] |= 2;
			} else if (levelTileIds[1] != -1) {
				levelTileIds[3] |= 4;
			}
			break;
		default:
			break;
		}
	}

	public static void enterState() {
		if (GameCanvas.screenId == 1) {
			iconImages = loadImageSet(63, 0);
			// Scales a 320-pixel reference height to 24, e.g. 240 gives 18.
			levelTileIds[19] = barOffsetY * 24 / 320;
			menuSprite = new AnimatedSprite();
			menuSprite.sheet = loadImageSet(68, 0);
			menuSprite.frameBounds = loadPayload(418);
			menuSprite.data = loadRaw(41);
			menuSprite.setRecord(0);
			loadNextLayer(213, -1);
			setLayerViewport(0, viewWidth, barOffsetY);
			setScrollOffset(buttons[0], offsetX, offsetY);
			// The subtraction happens before the shift, so this halves the height difference. A
			// negative result is clamped to 0.
			levelTileIds[12] = intTableN[5] - barOffsetY >> 1;
			if (levelTileIds[12] < 0) {
				levelTileIds[12] = 0;
			}
			levelTileIds[11] = 0;
			setLayerPosition(0, levelTileIds[11], levelTileIds[12], true, false);
		} else if (GameCanvas.screenId == 2) {
			loadNextLayer(210, -1);
			setLayerViewport(0, intTableN[4], intTableN[5]);
			setScrollOffset(buttons[0], 0, 0);
			setLayerPosition(0, 0, 0, true, false);
		} else if (GameCanvas.screenId == 7) {
			loadNextLayer(211, -1);
			setLayerViewport(0, intTableN[4], intTableN[5]);
			setLayerPosition(0, 0, 0, true, false);
		} else if (GameCanvas.screenId == 6) {
			levelTileIds[14] = lineRanges.length - 3;
			levelTileIds[15] = 3;
			if ((GameCanvas.stateFlags & 0x4000) != 0) {
				levelTileIds[0] = 2;
				// -16385 is ~0x4000, so this clears that flag and nothing else.
				GameCanvas.stateFlags &= -16385;
			}
			fillPlaceholders(0, 0, 0, GameCanvas.midlet.getAppProperty("MIDlet-Version"));
		} else if (GameCanvas.screenId == 4) {
			loadNextLayer(212, -1);
			setLayerViewport(0, intTableN[4], intTableN[5]);
			setLayerPosition(0, 0, 0, true, false);
		} else if (GameCanvas.screenId == 10) {
			int length = 1;
			length++;
			levelTileFlags = new short[length];
			int index = 0;
			levelTileFlags[index++] = 3;
			levelTileFlags[index++] = 4;
			levelTileIds[14] = levelTileFlags.length;
		}
	}

	public static void updateProgress() {
		if (GameCanvas.screenId == 6) {
			levelTileIds[3] |= 0x60;
			levelTileIds[7] = 48;
			// Pages forward three lines at a time. Bit 2 is raised once the page start passes the
			// last line.
			levelTileIds[15] += 3;
			if (levelTileIds[15] >= lineRanges.length) {
				levelTileIds[3] |= 2;
			}
		} else if (GameCanvas.screenId == 1) {
			// -16777217 is ~0x1000000, so this clears bit 24 only.
			levelTileIds[3] &= -16777217;
		}
	}

	public static void tickAnimation() {
		if (GameCanvas.screenId == 1) {
			setLayerPosition(0, levelTileIds[11] >> 8, levelTileIds[12], true, false);
			levelTileIds[11] += 256;
			// levelTileIds[11] is fixed point with 8 fractional bits. Each tick scrolls one pixel,
			// and it wraps after 240 pixels (240 << 8 = 61440).
			if (levelTileIds[11] >= 61440) {
				levelTileIds[11] = 0;
			}
			menuSprite.advance();
		}
	}

	public static boolean handleKey(int key, byte kind) {
		if (GameCanvas.screenId == 4) {
			if (key == 48) {
				if ((levelTileIds[11] != 0) && ((readField(levelTileIds[18], 0, 8) & 0x1) != 0)) {
					counterA = levelTileIds[18];
					levelTileIds[0] = 5;
					levelTileIds[3] |= 2;
				}
			} else if (GameCanvas.screenId == 4 && (key == -6 || key == 42)) {
				levelTileIds[3] |= 4;
			}
		} else if (GameCanvas.screenId == 1) {
			if (key == 35) {
				// 0x1800000 sets bits 23 and 24 together.
				levelTileIds[3] |= 0x1800000;
				levelTileIds[7] = 48;
			}
		} else if (GameCanvas.screenId == 10) {
			if (key == -7 || key == 8 || key == 53) {
				writeHeader();
			} else if (kind == 16 || kind == 32) {
				// Only the low byte of the entry selects the option.
				switch (levelTileFlags[levelTileIds[18]] & 0xFF) {
				case 3:
					if (!toggleSound()) {
						playTrack(levelTileIds[25], 6);
					}
					break;
				case 4:
					// Only bit 0 matters; paintState reads cursorIndex & 1.
					cursorIndex ^= 1;
					break;
				}
			}
		}
		return false;
	}

	public static void paintState(Graphics g) {
		switch (GameCanvas.screenId) {
		case 1: {
			drawLayer(0, g, offsetX, offsetY, false);
			menuSprite.drawAt(g, viewWidth >> 1, barOffsetY - 10);
			int textWidth = iconImages.images[0].getWidth();
			int barY = barOffsetY - lineHeight;
			g.setColor(levelTileIds[0]);
			g.fillRect(offsetX, offsetY + barY - 1 - 24, viewWidth, lineHeight + 3);
			g.drawImage(iconImages.images[0], offsetX + (viewWidth - textWidth >> 1), offsetY + barY - 4, 20);
			g.setColor(0);
			int leftMargin = offsetX;
			if (leftMargin > 0) {
				g.fillRect(0, 0, leftMargin + 1, screenHeight);
				g.fillRect(screenWidth - leftMargin - 1, 0, leftMargin + 1, screenHeight);
			}
			int topMargin = offsetY;
			if (topMargin > 0) {
				g.fillRect(0, 0, screenWidth, topMargin + 1);
				g.fillRect(0, screenHeight - topMargin - 1, screenWidth, topMargin + 1);
			}
			int barTop = barOffsetY - lineHeight;
			// Bit 24 is set by the '#' key in handleKey and cleared by updateProgress.
			if ((levelTileIds[3] & 0x1000000) != 0 && charBufferA != null) {
				char[] savedChars = charBufferD;
				charBufferD = charBufferA;
				splitLines();
				// The menu text is swapped in only for this call. Restoring charBufferD and
				// splitting again keeps lineRanges matching the normal text for other screens.
				drawWrappedText(g, 0, viewWidth >> 1, barTop - 24, lineHeight << 8 | 0xB, viewWidth, 0);
				charBufferD = savedChars;
				splitLines();
			} else {
				drawWrappedText(g, 10, viewWidth >> 1, barTop - 24, lineHeight << 8 | 0xB, 65536 | viewWidth, 0);
			}
			break;
		}
		case 2: {
			int ox = viewWidth - intTableN[4] >> 1;
			int oy = barOffsetY - intTableN[5] >> 1;
			drawLayer(0, g, offsetX + ox, offsetY + oy, false);
			break;
		}
		case 4: {
			int ox = viewWidth - intTableN[4] >> 1;
			int oy = barOffsetY - intTableN[5] >> 1;
			drawLayer(0, g, offsetX + ox, offsetY + oy, false);
			for (int slot = 0; slot < 3; slot++) {
				if (slot == levelTileIds[18]) {
					drawImageFrame(g, iconImages, offsetX + ox - 12, offsetY + oy, 20, 48, 0, 24, 24, 0);
				}
				if (levelTileIds[11] != 0 && (readField(slot, 0, 8) & 0x1) != 0) {
					// Field 3 is the high byte and field 2 the low byte, e.g. 1 and 44 give 300.
					// Each drawing call returns the x where the next piece starts.
					int whole = ((readField(slot, 3, 8) & 0xFF) << 8) + (readField(slot, 2, 8) & 0xFF);
					// Field 1 is shown one higher than stored.
					drawNumber(g, (readField(slot, 1, 8) & 0xFF) + 1,
							drawWrappedText(g, 7,
							drawNumber(g, whole, drawWrappedText(g, 6, ox + 24, oy + 6, 65536, 0, 0), oy + 6, 0, false, -1),
							oy + 6, 65536, 0, 0), oy + 6, 0, false, -1);
					drawWrappedText(g, 8, drawNumber(g, readField(slot, 4, 8) & 0xFF, ox + 94, oy + 6, 0, false, 14), oy + 6,
							65536, 0, 0);
				} else {
					drawWrappedText(g, 5, ox + 16 + (66 - measureLine(5) >> 1), oy + 6, 0, 0, 0);
				}
				oy += 24;
			}
			break;
		}
		case 7: {
			int ox = viewWidth - intTableN[4] >> 1;
			int oy = barOffsetY - intTableN[5] >> 1;
			drawLayer(0, g, offsetX + ox, offsetY + oy, false);
			break;
		}
		case 6: {
			// Centres three lines, each lineHeight + 2 tall, in the bar area.
			int ty = barOffsetY - 3 * (lineHeight + 2) >> 1;
			int line = 0;
			// Shows at most three lines starting at levelTileIds[15], and stops early at the end
			// of lineRanges.
			while (levelTileIds[15] + line < lineRanges.length && line < 3) {
				drawWrappedText(g, levelTileIds[15] + line, viewWidth >> 1, ty, 11, 0, 0);
				line++;
				ty += lineHeight + 2;
			}
			break;
		}
		case 10: {
			int nameRaw = measureLine(1);
			int nameCh = measureLine(2);
			int nameLen = 0;
			int idx = 0;
			while (idx < levelTileFlags.length) {
				int rawLen = measureLine(levelTileFlags[idx]);
				if (rawLen > nameLen) {
					nameLen = rawLen;
				}
				idx++;
			}
			int maxValueW = (nameRaw > nameCh) ? nameRaw : nameCh;
			int totalW = nameLen + maxValueW + 12 + 10 + 12;
			int vx = viewWidth - totalW >> 1;
			int itemH = 15;
			int itemN = levelTileFlags.length;
			// Centres the list between 36-pixel top and bottom margins, e.g. height 200 with two
			// rows gives 36 + 49 = 85.
			int vy = 36 + (barOffsetY - 72 - itemN * itemH >> 1);
			int i = 0;
			// the option value is kept from the previous row when a row has no value of its own
			int opt = 0;
			while (i < levelTileFlags.length) {
				int lx = vx;
				drawWrappedText(g, levelTileFlags[i], lx, vy, 0, 0, 0);
				// Unselected rows get a null Graphics. The returned x is still used, so every row
				// is laid out the same way.
				int arrowEnd = drawText(levelTileIds[18] == i ? g : null, lx + (nameLen + 10), vy + 2, 6, -1, 16711680);
				arrowEnd += 4;
				switch (levelTileFlags[i]) {
				case 3:
					opt = (!isSoundOn()) ? 1 : 2;
					break;
				case 4:
					opt = ((cursorIndex & 1) != 0) ? 1 : 2;
					break;
				default:
					break;
				}
				int valueEnd = drawWrappedText(g, opt, arrowEnd, vy, 1 << 16, 0, 0);
				valueEnd += 4;
				drawText(levelTileIds[18] == i ? g : null, valueEnd, vy + 2, 6, 1, 16711680);
				i++;
				vy += itemH;
			}
			break;
		}
		default:
			break;
		}
	}

	// Draws the border tiles of a page; the top row and corners are left out when hideTop is set.
	public static void paintPages(Graphics g, int width, int height, boolean hideTop) {
		if (iconImages == null) {
			return;
		}
		// Rounds up so a partial column is still drawn, e.g. width 100 gives 5 columns.
		int columns = (width + 24 - 1) / 24;
		int x = 0;
		int n = 0;
		while (n < columns) {
			if (!hideTop) {
				drawImageFrame(g, iconImages, offsetX + x, offsetY, 20, 24, 0, 24, 36, 0);
			}
			drawImageFrame(g, iconImages, offsetX + x, offsetY + height - 36, 20, 24, 0, 24, 36, 1);
			n++;
			x += 24;
		}
		if (!hideTop) {
			drawImageFrame(g, iconImages, offsetX, offsetY, 20, 0, 0, 24, 36, 0);
			drawImageFrame(g, iconImages, offsetX + width - 24, offsetY, 20, 0, 0, 24, 36, 2);
		}
	}

	public static void runInitStep() {
		switch (counterB) {
		case 0:
			allocTables();
			initButtons();
			initEffects(10);
			initMenu();
			break;
		case 1:
			startLevel();
			initTrackTables();
			break;
		case 2:
			processTracks(false, false, true);
			processTracks(false, false, false);
			updateSpriteStates();
			break;
		case 3:
			byteBufferK = null;
			restartLevel();
			break;
		default:
			break;
		}
		// counterB always advances, so each call runs one step. Steps past 3 do nothing unless
		// processTracks stepped it back.
		counterB++;
	}

	public static void initTrackTables() {
		int count = 0;
		int offset = 0;
		for (int i = 0; i < sceneIndex; i++) {
			int type = levelEntries[offset] & 57344;
			// Counts the same entries that processTracks accepts, so the five tables below get one
			// slot per track.
			if (type == 32768 || (type == 49152 && (levelEntries[offset] & 4096) == 0)) {
				count++;
			}
			offset += 5;
		}

		intTableG = new int[count];
		intTableH = new int[count];
		intTableI = new int[count];
		shortTableE = new short[count];
		shortTableF = new short[count];

		for (int i = 0; i < count; i++) {
			intTableG[i] = 1;
		}

		// Fills sprites[2..17]. This relies on allocTables having made sprites 18 long in step 0.
		for (int i = 0; i < 16; i++) {
			sprites[2 + i] = new Character(2 + i);
		}

		for (int i = 0; i < byteBufferJ.length; i++) {
			byteBufferJ[i] = -1;
		}

		cachedImages = new SpriteSheet[95];
		for (int i = 0; i < cachedImages.length; i++) {
			cachedImages[i] = null;
		}

		byteBufferK = new byte[42];
		for (int i = 0; i < byteBufferK.length; i++) {
			byteBufferK[i] = -1;
		}

		counterE = 0;
		cellCount = 0;
		counterD = -1;
		counterF = 0;
	}

	public static void allocTables() {
		frames = new SpriteSheet[16];
		imageBytes = new Object[16];
		intTableE = new int[7];
		intTableF = new int[16];
		cells = new SpriteSheet[9];
		sprites = new AnimatedSprite[18];
		objectArrayB = new Object[14];
		byteBufferJ = new byte[8];
		clearTables();
	}

	public static void clearTables() {
		int i;
		if (frames != null) {
			for (i = 0; i < frames.length; ++i) {
				releaseImages(frames[i]);
				frames[i] = null;
			}
		}
		if (imageBytes != null) {
			for (i = 0; i < imageBytes.length; ++i) {
				imageBytes[i] = null;
			}
		}
		if (intTableE != null) {
			for (i = 0; i < intTableE.length; ++i) {
				intTableE[i] = 0;
			}
		}
		if (intTableF != null) {
			for (i = 0; i < intTableF.length; ++i) {
				intTableF[i] = 0;
			}
		}
		if (cells != null) {
			for (i = 0; i < cells.length; ++i) {
				releaseImages(cells[i]);
				cells[i] = null;
			}
		}
		if (objectArrayB != null) {
			for (i = 0; i < objectArrayB.length; ++i) {
				objectArrayB[i] = null;
			}
		}
		tableCount = 0;
	}

	public static void releaseTables() {
		int i;
		if (sprites != null) {
			for (i = 0; i < sprites.length; ++i) {
				if (sprites[i] != null) {
					sprites[i].dispose();
					sprites[i] = null;
				}
			}
			// Per-slot tables are cleared only when sprites exists. The references below are
			// dropped either way.
			clearTables();
		}
		if (cachedImages != null) {
			for (i = 0; i < cachedImages.length; ++i) {
				releaseImages(cachedImages[i]);
				cachedImages[i] = null;
			}
			cachedImages = null;
		}
		sprites = null;
		frames = null;
		imageBytes = null;
		intTableE = null;
		intTableF = null;
		cells = null;
		objectArrayB = null;
		byteBufferJ = null;
	}

	public static void loadTables() {
		intTable = loadIntArray(366);
		frameOffsets = loadIntArray(373);
		frameTable = loadShortArray(370);
		byteBufferC = loadByteArray(374);
		byteBufferD = loadByteArray(375);
		byteBufferE = loadByteArray(365);
		byteBufferF = loadByteArray(372);
		byteBufferG = loadByteArray(363);
		shortTable = loadShortArray(368);
		glyphWidths = loadShortArray(367);
		animData = loadByteArray(364);
		buffer = loadByteArray(369);
	}

	public static void unloadTables() {
		intTable = null;
		frameOffsets = null;
		frameTable = null;
		byteBufferC = null;
		byteBufferD = null;
		byteBufferE = null;
		byteBufferF = null;
		byteBufferG = null;
		buffer = null;
		shortTable = null;
		glyphWidths = null;
		animData = null;
		charBuffer = null;
		intTable2 = null;
	}

	public static void initButtons() {
		int index = 0;
		for (int i = 0; i < 6; i++) {
			// frameTable holds four shorts per entry: image set, payload and raw data ids at
			// offsets 0, 1 and 2. loadTables must have run first.
			frames[i] = loadImageSet(frameTable[index + 0], 0);
			index += 4;
		}

		frames[6] = loadImageSet(103, 0);
		frames[7] = loadImageSet(102, 0);

		// cells[5] to cells[8] all refer to the same sheet as frames[4].
		cells[1] = frames[3];
		cells[3] = frames[0];
		cells[4] = frames[1];
		cells[5] = frames[4];
		cells[6] = frames[4];
		cells[7] = frames[4];
		cells[8] = frames[4];

		int offset = 0;
		for (int i = 0; i < 6; i++) {
			imageBytes[i] = loadPayload(frameTable[offset + 1]);
			offset += 4;
		}

		int offset2 = 0;
		for (int j = 0; j < 6; j++) {
			objectArrayB[j] = loadRaw(frameTable[offset2 + 2]);
			offset2 += 4;
		}

		currentLoader = new AnimatedSprite();
		currentLoader.sheet = frames[1];
		currentLoader.frameBounds = (byte[]) imageBytes[1];
		currentLoader.data = (byte[]) objectArrayB[1];

		sprites[0] = new Player2();
		initSprite(0, 0, 0, null, null, 0);
		intTableE[0] = 0;
		intTableE[1] = 0;
		sprites[0].fillVertices(intTableE);
	}

	// Each level entry takes five shorts; only the two tile entry types are handled here.
	public static void processTracks(boolean reset, boolean preferAlt, boolean strict) {
		int total = 0;
		int offset = 0;
		int index = 0;
		int bitIndex = -1;
		int extra = 0;
		if (!reset) {
			counterE = 0;
			cellCount = 0;
			counterD = -1;
			counterF = 0;
			// byteBufferK must be allocated here; it is set to null in init step 3, so a non-reset
			// call after that would fail.
			for (int i = 0; i < byteBufferK.length; i++) {
				byteBufferK[i] = -1;
			}
		}
		int end = sceneIndex * 5;
		// counterE is static and is only rewound when reset is false. With reset set, the loop
		// continues from wherever the previous call stopped.
		while (counterE < end) {
			int type = levelEntries[counterE] & 57344;
			// This filter must match the count in initTrackTables: type 32768, or type 49152
			// without bit 4096. Otherwise the per-track tables sized there no longer match the
			// entries handled here.
			if (type != 32768 && type != 49152 || type == 49152 && (levelEntries[counterE] & 4096) != 0) {
				counterE += 5;
				continue;
			}
			int skip = 0;
			int kind;
			int tileIndex;
			if (type == 32768) {
				kind = 1;
				short rawX = levelEntries[counterE];
				// Bits 5..10 select the tile and bits 0..4 the bit index, e.g. 0x8000|(3<<5)|7
				// gives tile 3, index 7.
				tileIndex = (rawX & 2016) >> 5;
				if (tileIndex == 29) {
					skip = 1;
				} else {
					if ((intTable[tileIndex * 4 + 3] & 1) == 0 && !preferAlt) {
						kind = 1;
						if (findTableValue(1, tileIndex) >= 0) {
							tileIndex = findTableValue(1, tileIndex);
						}
					} else {
						kind = 2;
					}
					// The & 0xFF reads the byte as unsigned before the subtraction.
					bitIndex = readOffsetB((byteBufferM[27] & 0xFF) - 151, (rawX & 31) >> 0);
					if ((intTable[tileIndex * 4 + 3] & 2) != 0) {
						flags |= 2048;
					}
					if (getBit(byteBufferM, bitIndex, 0, 1, bitOffsetB)) {
						// Bit 2048 of flags is never cleared in this method. Once any earlier
						// entry set it, 4096 is also set for a later collected entry whose own
						// table bit is clear.
						if ((flags & 2048) != 0) {
							flags |= 4096;
						}
						skip = 1;
					}
				}
			} else {
				kind = 3;
				short rawX = levelEntries[counterE];
				// Bits 6..10 select the tile and bits 0..5 the bit index.
				tileIndex = (rawX & 1984) >> 6;
				if ((frameOffsets[tileIndex * 2 + 1] & 16384) != 0) {
					skip = 1;
				}
				bitIndex = readOffset16((byteBufferM[27] & 0xFF) - 151, (rawX & 63) >> 0);
				if (getBit(byteBufferM, bitIndex, 0, 1, 31)) {
					skip = 1;
				}
			}

			if (skip != 0) {
				counterE += 5;
				continue;
			}
			counterE++;
			short startX = levelEntries[counterE++];
			short startY = levelEntries[counterE++];
			int sumX = startX + levelEntries[counterE++];
			int y = levelEntries[counterE++];
			// x is the midpoint of the first and third coordinate shorts, e.g. 100 and 140 give
			// 120. y is the fourth short minus one.
			int x = sumX >> 1;
			y--;
			// counterE already points past this entry's five shorts, so a later call with reset
			// set resumes at the next entry. Decrementing counterB cancels the increment in
			// runInitStep, so the same init step runs again and picks up from there.
			if (addTile(kind, tileIndex, x, y, true, bitIndex, strict) && reset) {
				counterB--;
				break;
			}
			// A second tile is added only if counterD is no longer -1. It is always reset to -1
			// afterwards, so it never carries over to the next entry.
			if (counterD == -1) {
				continue;
			}
			if (addTile(1, counterD, 0, 0, false, bitIndex, strict) && reset) {
				counterD = -1;
				counterB--;
				break;
			}
			counterD = -1;
		}
	}
}
