import com.nokia.mid.ui.DirectGraphics;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameDisplay {

	private static final int STATE_INIT = 0;

	private static final int STATE_NORMAL = 1;

	private static final int STATE_RESTART = 4;

	private static final int STATE_DEATH_ANIM = 5;

	private static final int STATE_EXIT = 7;

	private static final int STATE_GAME_OVER = 8;

	private static final int STATE_WORLD_MAP = 9;

	private static final int STATE_OXYGEN = 10;

	private static final int STATE_FLAG_USE_LEVEL_MUSIC = 1048576;

	private static final int COLOR_BLACK = 0;

	private static final int IMAGE_LABELS = 7;

	public static Player player = null;

	public static boolean loopMusic = false;

	public static PlayerListener playerListener = null;

	public static DirectGraphics directGraphics;

	private static SpriteSheet activeMenu = null;

	private static DirectGraphics bufferDirectGraphics = null;

	private static SpriteSheet activeLayer = null;

	public static int counter = 0;

	private static int[] cellOffsets = null;

	public static Random random = null;

	public static int bitPosition;

	public static byte[] bitBuffer;

	public static int currentTrack = -1;

	public static SpriteSheet iconImages;

	public static SpriteSheet hudImage;

	public static int[] levelTileIds;

	public static short[] levelTileFlags;

	public static int counterA;

	public static int counterB;

	public static int[] intTable;

	public static int[] frameOffsets;

	public static byte[] byteBufferD;

	public static byte[] byteBufferE;

	public static byte[] byteBufferG;

	public static byte[] buffer;

	public static byte[] animData;

	public static AnimatedSprite sprites[];

	public static SpriteSheet frames[];

	public static byte byteBufferJ[];

	public static int cellCount;

	public static short[] shortTableE;

	public static short[] shortTableF;

	public static int[] intTableG;

	public static int flags;

	public static int gridOffsetY;

	public static int gridStride;

	public static Player2 currentScreen;

	public static int healthBarFill;

	public static int layerY;

	public static int layerW;

	public static int drawQueue[];

	public static int drawCount;

	public static int scrollX;

	public static int scrollY;

	public static int cursorZ;

	public static int gaugeValue;

	public static int elapsedTicks;

	public static boolean flagA;

	public static byte[] byteBufferM;

	public static int cameraX;

	public static int cameraY;

	public static int lastMapIndex;

	public static int bitOffsetA;

	public static int bitOffsetB;

	public static int bitOffsetC;

	public static int countK;

	public static int countL;

	public static int countM;

	public static int countN;

	public static int cursorIndex;

	public static int screenWidth;

	public static int screenHeight;

	public static int barWidth;

	public static int barOffsetY;

	public static int offsetX;

	public static int offsetY;

	public static int drawX;

	public static char charBuffer2[];

	public static AnimatedSprite currentLoader = null;

	public static int phase;

	public static int dirtyFlags;

	public static int levelNumber;

	public static int cursorValue;

	public static int bottomOffset;

	public static int currentLevelId = -1;

	public static boolean updateFrame() {
		// The request bit in Game.len stays set until playTrack succeeds, so a failed start is
		// retried every frame.
		if ((Game.len & 0x40000) != 0) {
			if (playTrack(currentLevelId, 6)) {
				Game.len &= ~0x40000;
			}
		}

		// The state machine runs only while no menu is open, or while a menu is open and bit 1 of
		// dirtyFlags is set. An unknown keyState skips straight to the menu handling below.
		stateUpdate: if ((flags & 0x80) == 0 || (flags & 0x80) != 0 && (dirtyFlags & 0x1) != 0) {
			switch (Game.keyState) {
				case STATE_INIT:
					runInitStep();
					return true;
				case STATE_OXYGEN:
				case STATE_NORMAL:
					break;
				case STATE_RESTART:
					Game.nextScreen = 6;
					Game.len |= 0x400a;
					resetGame();
					return true;
				case STATE_DEATH_ANIM:
					unloadLevel(false);
					// The value is captured before loadSlot and written into slot 27 after it.
					byte _tmp = byteBufferM[25];
					loadSlot(lastMapIndex, 0);
					byteBufferM[27] = _tmp;
					byteBufferM[28] = byteBufferM[26];
					currentScreen.reset();
					counterB = 1;
					Game.keyState = STATE_INIT;
					flags &= ~0x10;
					return true;
				case STATE_EXIT:
					flags &= ~0x8;
					unloadLevel(false);
					byteBufferM[28] = byteBufferM[27];
					byteBufferM[27] = (byte) (gridOffsetY & 0xFF);
					counterB = 1;
					Game.keyState = STATE_INIT;
					return true;
				case STATE_GAME_OVER:
					flushPendingFlags();
					Game.nextScreen = 1;
					Game.len |= 10;
					resetGame();
					return true;
				case STATE_WORLD_MAP:
					currentScreen.renderFlags = 2;
					flags |= 0x100000;
					break;

				default:
					break stateUpdate;
			}

			if ((flags & 4) == 0) {
				if ((flags & 0x80) != 0) {
					drawCount = 0;
					drawQueue[drawCount++] = (0 << 24) |
							(toLocalY(0, currentScreen.scaleY >> 8)
							& 0xFFFF);

					for (int slot = 0; slot < 16; slot++) {
						Character actor = ((Character) sprites[2 + slot]);
						if ((actor.renderFlags & 0x10) == 0) {
							goto_: {
								continue;
							}
						}
						if (actor.depth2 >= 1024) {
							goto_: {
								continue;
							}
						}
						// Actors at depth 1024 or more are not queued here. paintScene2 paints
						// them after the queue, above everything else.
						drawQueue[drawCount++] = (((2 + slot) & 0xFF) << 24) |
								(0x00010000) | (actor.depth2 & 0xFFFF);
					}

					flags |= 0x40;
				} else {
					if ((flags & 0x10) != 0) {
						// gridStride counts wait frames down. The wait ends the first frame it
						// would go below zero.
						gridStride--;
						if (gridStride < 0) {
							gridStride = 0;
							setWaitMode(false, 0, false);
						}
					}

					drawCount = 0;
					if ((flags & 0x4) == 0) {
						currentScreen.updatePlayer();
					}

					currentScreen.updateCamera();
					// World coordinates are 8.8 fixed point: the pixel shift << 8 plus the
					// fixed-point local offset.
					currentScreen.worldX = (Game.pendingCount << 8)
							+ toLocalXFixed(0, currentScreen.scaleX);
					currentScreen.worldY = (Game.spareCount << 8)
							+ toLocalYFixed(0, currentScreen.scaleY);
					drawQueue[drawCount++] = (0 << 24)
							| (toLocalY(0,
									currentScreen.scaleY >> 8) & 0xFFFF);

					for (int slot = 0; slot < 16; slot++) {
						Character actor = ((Character) sprites[2 + slot]);
						if ((actor.renderFlags & 0x10) != 0) {
							// Actor updates pause while bit 0x4 or a pending event screen (0x100)
							// is set.
							if ((flags & 0x104) == 0) {
								actor.update();
							}

							// Checked again because update() can deactivate the actor.
							if ((actor.renderFlags & 0x10) != 0) {
								actor.worldX = (Game.pendingCount << 8)
										+ toLocalXFixed(0, actor.scaleX);
								actor.worldY = (Game.spareCount << 8)
										+ toLocalYFixed(0, actor.scaleY);

								if ((actor.kind == 3
										|| actor.kind == 1 || actor.kind == 2)
										&& actor.tableIndex != -1
										&& (intTableG[actor.tableIndex] & 0x1) == 0) {
									if (actor.type != 19) {
										// The tables store whole pixels; the fixed-point scale
										// values carry 8 fraction bits.
										shortTableE[actor.tableIndex] = (short) (actor.scaleX >> 8);
										shortTableF[actor.tableIndex] = (short) (actor.scaleY >> 8);
									}
								}

								if (actor.depth2 < 1024) {
									drawQueue[drawCount++] = (((2 + slot) & 0xFF) << 24) |
											(0x00010000) | (actor.depth2 & 0xFFFF);
								}
							}
						}
					}

					if (Game.keyState == STATE_OXYGEN) {
						// -6 stored in a byte reads back as 250 unsigned, so this caps the value
						// at 250.
						if ((byteBufferM[30] & 0xFF) >= 250) {
							byteBufferM[30] = -6;
						}

						elapsedTicks++;
						if (elapsedTicks > 160 || byteBufferM[30] >= 250) {
							elapsedTicks = 0;
							flags |= 0x200000;
							if ((byteBufferM[27] & 0xFF) != 222) {
								triggerEvent(143 + 120);
							} else {
								triggerEvent(163 + 120);
							}
						}
					}

					// Bit 0x100 is set by triggerEvent when a screen sequence runs first. The menu
					// for the stored event in gridOffsetY opens only once currentScreen clears
					// renderFlags bit 0x800.
					if ((flags & 0x100) != 0) {
						if ((currentScreen.renderFlags & 0x800) == 0) {
							if ((flags & 0x10) == 0) {
								flags |= 0x1000000;
								// The huge tick count keeps the wait running in practice. Bit
								// 0x1000000 records that this code started it, so finishEvent ends
								// only this wait.
								setWaitMode(true, 100000000, false);
							}

							currentScreen.type = 0;
							flags &= ~0x100;
							flags |= 0x80;
							currentScreen.renderFlags |= 0x2;
							initMenu(gridOffsetY, -1, screenWidth);
						}
					} else {
						scrollX--;
						if ((flags & 0x200) == 0 && scrollX <= 0) {
							scrollX = 0;
							flushPendingEvent();
						}
					}
					flags |= 0x40;

					if ((flags & 0x8) != 0) {
						Game.keyState = STATE_EXIT;
					}
				}
			}
		}

		if ((flags & 0x80) != 0) {
			if (!updateMenu()) {
				goto_: {
					if (phase == 31) {
						prepareImages();
						phase = 33;
					} else if (phase == 32) {
						// cursorValue packs bits 16-23 (zero means true), 8-15 and 0-7; 0x000203
						// passes 2, 3, true.
						performMove(levelNumber,
								(cursorValue >> 8) & 0xFF,
								cursorValue & 0xFF,
								((cursorValue >> 16) & 0xFF) == 0);
					}
					break goto_;
				}
			} else {
				finishEvent();
			}
		}
		return false;
	}

	public static void paintScene2(Graphics graphics) {
		if ((flags & 0x400) != 0) {
			flags &= ~0x400;
			graphics.setColor(COLOR_BLACK);
			graphics.fillRect(0, 0, screenWidth, screenHeight);

			flags |= 0x800000;
		}

		if (Game.keyState == STATE_NORMAL || Game.keyState == STATE_WORLD_MAP
				|| Game.keyState == STATE_OXYGEN) {
			if ((flags & 0x40) != 0) {
				drawLayer(0, graphics,
						offsetX + Game.pendingCount,
						offsetY + Game.spareCount, false);

				paintDrawQueue(graphics);
				drawEffects(graphics);

				for (int actorIndex = 0; actorIndex < 16; actorIndex++) {
					Character actor = (Character) sprites[2 + actorIndex];
					if ((actor.renderFlags & 0x10) != 0 && actor.depth2 >= 1024) {
						actor.paint(graphics);
					}
				}

				graphics.setColor(COLOR_BLACK);
				int shiftX = offsetX + Game.pendingCount;
				// When the scene is shifted, black strips of shift + 1 pixels cover both edges.
				if (shiftX > 0) {
					graphics.fillRect(0, 0, shiftX + 1, screenHeight);
					graphics.fillRect(screenWidth
							- shiftX - 1, 0, shiftX + 1, screenHeight);
				}

				int shiftY = offsetY + Game.spareCount;
				if (shiftY > 0) {
					graphics.fillRect(0, 0, screenWidth, shiftY + 1);
					graphics.fillRect(0, screenHeight
							- shiftY - 1, screenWidth, shiftY + 1);
				}

				if ((flags & 0x100000) == 0) {
					// The HUD is drawn at zero offset. The saved offsets are restored after it,
					// and the gauge uses them directly.
					int savedOffsetX = offsetX;
					int savedOffsetY = offsetY;
					offsetY = 0;
					offsetX = 0;

					currentLoader.drawFrame(graphics, 0, 1, 0, 0, true, 0);

					if (byteBufferM[15] != 0) {
						currentScreen.frontPart.drawFrame(graphics, 13, 20,
								0, byteBufferM[15], true, 0);
					}

					if ((flags & 0x2) != 0) {
						// Subtraction binds tighter than ==, so this tests layerW - value9 == 0,
						// which keeps the division from dividing by zero. Otherwise it maps value5
						// into 0..32 pixels; for example layerW 100, value9 20 and value5 60 give
						// 40 * 32 / 80 = 16.
						layerY = layerW
								- readInt(byteBufferM, 9) == 0 ? 0
								: (readInt(byteBufferM, 5)
												- readInt(byteBufferM, 9)) * 32
												/ (layerW
												- readInt(byteBufferM, 9));

						// Gives 0..32 pixels; for example 50 of 100 energy is 16. maxEnergy must
						// be nonzero.
						healthBarFill = readShort(byteBufferM, 2) * 32
								/ currentScreen.maxEnergy;
					}

					int baseX = 13;
					int baseY = 1;

					int timerDigits = drawNumber(null, readShort(byteBufferM, 2),
							0, 0, 0, false, -1);

					// Right-aligns one- or two-digit values in a 9-pixel field: one digit starts
					// at base + 4, two digits at base - 1. Glyphs are 8 pixels wide in
					// frames[IMAGE_LABELS] at digit * 8, but are spaced 5 pixels apart.
					int timerX = baseX + ((5 * (2 - timerDigits) - 1));

					// charBuffer2 is read from its highest filled index down to 0, so that index
					// is the leftmost glyph.
					while (--timerDigits >= 0) {
						drawImageFrame(graphics,
							frames[IMAGE_LABELS],
							offsetX + timerX,
							offsetY + baseY, 20,
							(charBuffer2[timerDigits] - '0') * 8,
							0, 8, 9, 0);

						timerX += 5;
					}

					int scoreBaseX = 13;
					int scoreBaseY = 9;
					int scoreDigits = drawNumber(
							null,
							1 + (byteBufferM[1] & 0xFF),
							0, 0, 0, false, -1);

					int scoreX = scoreBaseX + ((5 * (2 - scoreDigits) - 1));

					while (--scoreDigits >= 0) {
						drawImageFrame(graphics,
							frames[IMAGE_LABELS],
							offsetX + scoreX,
							offsetY + scoreBaseY, 20,
							(charBuffer2[scoreDigits] - '0') * 8,
							0, 8, 9, 0);

						scoreX += 5;
					}

					int rightX = offsetX + screenWidth
								- 64;

					currentLoader.drawFrame(graphics, rightX, 1, 0, 1, true, 0);
					rightX += 11;

					int rowY = 4;
					int field13Digits = drawNumber(null,
							byteBufferM[13] & 0xFF,
							0, 0, 0, false, -1);

					int field13X = rightX + ((5 * (2 - field13Digits) - 1));

					while (--field13Digits >= 0) {
						drawImageFrame(graphics,
							frames[IMAGE_LABELS],
							offsetX + field13X,
							offsetY + rowY, 20,
							(charBuffer2[field13Digits] - '0') * 8,
							0, 8, 9, 0);

						field13X += 5;
					}

					int field14StartX = offsetX + screenWidth
							- 56 + 23;

					int field14Digits = drawNumber(null,
							byteBufferM[14] & 0xFF,
							0, 0, 0, false, -1);

					int field14X = field14StartX + ((5 * (2 - field14Digits) - 1));

					while (--field14Digits >= 0) {
						drawImageFrame(graphics,
							frames[IMAGE_LABELS],
							offsetX + field14X,
							offsetY + rowY, 20,
							(charBuffer2[field14Digits] - '0') * 8,
							0, 8, 9, 0);

						field14X += 5;
					}

					int field24StartX = offsetX + screenWidth
							- (56) + 44;

					int field24Digits = drawNumber(null,
							byteBufferM[24] & 0xFF,
							0, 0, 0, false, -1);

					int field24X = field24StartX + ((5 * (2 - field24Digits) - 1));

					while (--field24Digits >= 0) {
						drawImageFrame(graphics,
							frames[IMAGE_LABELS],
							offsetX + field24X,
							offsetY + rowY, 20,
							(charBuffer2[field24Digits] - '0') * 8,
							0, 8, 9, 0);

						field24X += 5;
					}

					int field20Digits = drawNumber(null,
							readInt(byteBufferM, 20),
							0, 0, 0, false, -1);

					int field20X = offsetX + screenWidth
							- (56) + (56) - field20Digits * 5;

					int field20Y = 17;

					while (--field20Digits >= 0) {
						drawImageFrame(graphics,
							frames[IMAGE_LABELS],
							offsetX + field20X,
							offsetY + field20Y,
							20,
							(charBuffer2[field20Digits] - '0') * 8,
							0,
							8, 9, 0);

						field20X += 5;
					}

					graphics.setColor(0xFF0000);
					graphics.fillRect(offsetX + 24, offsetY + 4, healthBarFill, 3);
					graphics.setColor(0x00FF00);
					graphics.fillRect(
							offsetX + 24, offsetY + 12, layerY, 3);

					int barCenter = screenWidth / 2;
					int panelY = 1;

					graphics.setColor(0xFFFFFF);
					graphics.fillRect(
							offsetX + (barCenter
							- 28) - 2 + (0),
							offsetY + 1, 56,
							15);

					graphics.setColor(0x32245E);
					graphics.fillRect(
							offsetX + (barCenter
							- 28) - 1 + (0),
							offsetY + 1 + (1),
							54, 13);

					int barSize = 19;
					barCenter -= 47;

					for (int slot = 0; slot < 3; slot++) {
						if (getBit(byteBufferM,
								0 + slot, 0, 2,
								bitOffsetC)) {
							currentLoader.drawFrame(
									graphics,
									barCenter + barSize + (0),
									1, 0, 2 + slot, true, 0);
						}

						barCenter += barSize;
					}

					if ((flags & 0x800) != 0) {
						if ((flags & 0x1000) == 0) {
							int barW = barWidth - 16;
							int barX = 8;
							int barY = savedOffsetY
									+ barOffsetY - 7;

							graphics.setColor(0xFFFFFF);
							graphics.fillRect(
									savedOffsetX + barX - 1,
									barY - 1, barW + 4, 7);

							graphics.setColor(0xFF0000);
							graphics.fillRect(
									savedOffsetX + barX,
									barY, barW + 2, 5);

							graphics.setColor(0xFFFF00);
							graphics.fillRect(savedOffsetX + barX + 1,
									barY + 1,
									barW * gaugeValue / cursorZ, 3);
						}
					}

					if (Game.keyState == STATE_OXYGEN) {
						int barX = (screenWidth >> 1) - 15;
						int barY = 24;
						int timeDigits = drawNumber(null,
								(160 - elapsedTicks) / 16,
								0, 0, 2, false, -1);

						while (--timeDigits >= 0) {
							drawImageFrame(graphics,
								frames[IMAGE_LABELS],
								offsetX + barX,
								offsetY + barY, 20,
								(charBuffer2[timeDigits] - '0') * 8,
								0, 8, 9, 0);
							barX += 5;
						}

						// Source x 80 is the glyph right after the ten digit glyphs in the strip.
						drawImageFrame(graphics,
								frames[IMAGE_LABELS],
								offsetX + barX,
								offsetY + barY, 20, 80, 0, 8, 9, 0);

						barX += 5;
						// Whole ticks left become display units of 16 ticks, and the remainder
						// becomes two hundredths digits. With elapsedTicks 40: 120 / 16 = 7, then
						// ((120 << 8) / 16 - (7 << 8)) * 100 >> 8 = 128 * 100 >> 8 = 50, so "7", a
						// separator and "50" are shown.
						int secondsFixed = ((160 - elapsedTicks) / 16) << 8;
						int fracDigits = drawNumber(null,
								(((((160 - elapsedTicks) << 8) / 16)
										- secondsFixed) * 100) >> 8,
								0, 0, 2, false, -1);

						while (--fracDigits >= 0) {
							drawImageFrame(graphics,
								frames[IMAGE_LABELS],
								offsetX + barX,
								offsetY + barY, 20,
								(charBuffer2[fracDigits] - '0') * 8,
								0, 8, 9, 0);

							barX += 5;
						}
					}

					offsetX = savedOffsetX;
					offsetY = savedOffsetY;
				}

				// Bar lengths are recomputed only on frames where bit 0x2 has been set again.
				flags &= ~2;
			}
		}

		if ((flags & 0x80) != 0) {
			drawMenu(graphics, Game.frameCount,
					-offsetX,
					-offsetY + screenHeight - bottomOffset);

			drawCursor(graphics);
		}
	}

	public static void paintDrawQueue(Graphics graphics) {
		if (drawCount == 0) {
			return;
		}

		// entries are packed as slot << 24 | kind << 16 | depth; sort by depth
		for (int outer = 0; outer < drawCount - 1; outer++) {
			for (int inner = outer + 1; inner < drawCount; inner++) {
				int first = drawQueue[outer];
				int second = drawQueue[inner];

				if ((short) (first & 0xFFFF) > (short) (second
						& 0xFFFF)) {
					drawQueue[outer] = second;
					drawQueue[inner] = first;
				}
			}
		}

		for (int index = 0; index < drawCount; index++) {
			int entry = drawQueue[index];
			int kind = (entry >> 16) & 0xFF;
			int spriteIndex = entry >> 24;

			switch (kind) {
				case 0:
					currentScreen.paint(graphics);
					break;
				case 1:
					((Character) sprites[spriteIndex]).paint(graphics);
					break;
				default:
					break;
			}
		}
	}

	public static void setWaitMode(boolean enable, int ticks, boolean forceWait) {
		if (enable) {
			// A non-positive tick count changes nothing, not even the actors' flags.
			if (ticks <= 0) {
				return;
			}
			gridStride = ticks;
			flags |= 0x10;

			// Bit 0x20 records that this call, not something else, set renderFlags bit 2, so
			// disabling clears that bit only in that case.
			if (forceWait) {
				if ((currentScreen.renderFlags & 2) == 0) {
					flags |= 0x20;
					currentScreen.renderFlags |= 2;
				}
			}
		} else {
			if ((flags & 0x20) != 0) {
				currentScreen.renderFlags &= ~2;
			}

			flags &= ~0x30;
		}

		for (int actorIndex = 0; actorIndex < 16; actorIndex++) {
			Character actor = (Character) sprites[2 + actorIndex];
			if ((actor.renderFlags & 0x10) != 0) {
				if (enable) {
					actor.renderFlags |= 2;
				} else {
					actor.renderFlags &= ~2;
				}
			}
		}

	}

	public static int addActor(
			int x, int y,
			int kind,
			int param,
			int arg1, int arg2,
			int mode) {

		// Actor slots are sprites[2..17]. The return value is the sprite index, or -1 when no slot
		// is free or a lookup fails. Kinds not listed return a free index without configuring it.
		int slot = 0;
		while (slot < 16) {
			Character actor = (Character) sprites[2
															+ slot];
			if ((actor.renderFlags & 0x10) != 0) {
				slot++;
				continue;
			}

			switch (kind) {
				case 6:
					int spriteIdx;
					if (param == -1) {
						// Picks a random entry of byteBufferG; an entry of -1 means there is
						// nothing to spawn.
						int randomSlot = randomRange(0, 15);
						spriteIdx = byteBufferG[randomSlot];
					} else {
						spriteIdx = param;
					}

					if (spriteIdx == -1) {
						return -1;
					}

					actor.configureType(kind,
							x, y, 
							arg1,
							spriteIdx,
							0);
					break;
				case 4:
				case 7:
				case 8:
				case 9:
				case 14:
				case 15:
					actor.configureType(kind,
							x, y,
							arg1,
							mode, arg2);
					break;
				case 12:
					actor.configureType(kind,
							x, y,
							arg1, param, 0);
					break;
				case 10:
				case 11:
					actor.configureType(kind,
							x, y,
							arg2, param, arg1);
					break;
				case 1:
					if (mode == 0) {
						actor.placeAt(x, y,
								param,
								arg1);
					} else if (mode == 1) {
						// byteBufferE holds 16-byte records. Byte 13 links to another record, and
						// that record's type at byte 0 must appear in byteBufferJ.
						byte tileId = byteBufferE[param * 16
								+ 13];
						if (tileId == -1) {
							return -1;
						}

						int tileIndex = tileId & 0xFF;
						int tileType = byteBufferE[tileIndex * 16
								+ 0] & 0xFF;

						int typeIndex = -1;
						for (int k = 0; k < byteBufferJ.length; k++) {
							if (byteBufferJ[k] == tileType) {
								typeIndex = k;
								break;
							}
						}

						if (typeIndex == -1) {
							return -1;
						}

						actor.placeAt(x, y, kind,
								tileIndex);
						actor.renderFlags |= 0x400;
						actor.tableIndex = -1;
					}
					break;
				default:
					break;
			}
			return 2 + slot;
		}

		return -1;
	}

	public static boolean hasFreeActorSlot() {
		for (int index = 0; index < 16; index++) {
			if ((((Character) 
					sprites[2 + index]).renderFlags & 0x10) == 0) {
				return true;
			}
		}

		return false;
	}

	public static int countSpecialActors() {
		int count = 0;

		for (int index = 0; index < 16; index++) {
			if ((((Character) sprites[2
					+ index]).renderFlags
					& 0x410) == 1040) {
				count++;
			}
		}

		return count;
	}

	public static int countActorsOfKind(int kind) {
		int count = 0;

		for (int index = 0; index < 16; index++) {
			Character actor = (Character) sprites[2
														+ index];
			if ((actor.renderFlags & 0x10) != 0
					&& actor.kind == kind) {
				count++;
			}
		}

		return count;
	}

	public static void updateMusicForState() {
		int code = byteBufferM[27] & 0xFF;
		goto_: {
			// Codes 187 and 223 select the world map with level music; 165, 191, 200 and 222
			// select the oxygen countdown.
			if ((code == 187 || code == 223)) {
				Game.keyState = STATE_WORLD_MAP;
				flags |= STATE_FLAG_USE_LEVEL_MUSIC;
				break goto_;
			} else {
				flags &= ~STATE_FLAG_USE_LEVEL_MUSIC;
				if ((!(code == 165 || code == 191 || code == 200 || code == 222))) {
					Game.keyState = STATE_NORMAL;
					break goto_;
				}
				else{
					Game.keyState = STATE_OXYGEN;
				}

			}
		}
	}

	public static void flushPendingEvent() {
		if (scrollY != -1) {
			handleKeyEvent(scrollY);
			scrollY = -1;
		}
	}

	public static void handleKeyEvent(int eventId) {
		int doTrigger = 1;

		// When readFlag holds, the event fires only once: the first call sets its bit and later
		// calls skip the trigger.
		if (readFlag(eventId)) {
			if (getBit(byteBufferM, eventId - 0xf7, 0, 1, bitOffsetA)) {
				doTrigger = 0;
			} else {
				setBit(byteBufferM, eventId - 0xf7, 0, 1, bitOffsetA);
			}
		}

		if ((!getBit(byteBufferM, eventId - 0xf7, 0, 1, bitOffsetA))
				&& (eventId >= 0x100 && eventId < 0x116)) {
			// Events 0x100..0x115 each have a 16-byte record in animData.
			int base = (eventId - 0x100) * 0x10;

			byte kind = animData[0 + base];
			byte arg = animData[0x04 + base];
			byte index = animData[0x01 + base];
			int value = animData[0x05 + base] & 0xFF;

			// Kind 4 fires when byteBufferM[index] reaches arg. It stores value into slot 30,
			// marks the event done, adds 2 to slot 4 and redirects the trigger to event 263.
			if (kind == 4) {
				goto_: {
					if (arg <= byteBufferM[index]) {
						byteBufferM[30] = (byte) value;
						setBit(byteBufferM, eventId - 0xf7, 0, 1, bitOffsetA);
						byteBufferM[4] += 2;
						eventId = 263;
						break goto_;
					}
				}
			}
		}

		if (doTrigger != 0) {
			triggerEvent(eventId);
		}
	}

	public static void triggerEvent(int eventId) {
		int found = 0;
		elapsedTicks = 0;
		currentScreen.renderFlags &= ~0x8220;

		// Only byteBufferG[20] is consulted. A match plays a screen sequence first, and the menu
		// is deferred through bit 0x100.
		for (int i = 0; i < 1; i++) {
			if ((byteBufferG[20 + i] & 0xFF) == eventId) {
				found = 1;
				break;
			}
		}

		if (found != 0) {
			currentScreen.type = 5;
			currentScreen.loadSprites(true);

			currentScreen.frontPart.flipBits = 0;
			currentScreen.frontPart.setRecord(149);

			currentScreen.renderFlags |= 0x800;
			gridOffsetY = eventId;
			flags |= 0x100;
		} else {
			if ((flags & 0x10) == 0) {
				flags |= 0x1000000;
				setWaitMode(true, 100000000, false);
			}

			flags |= 0x80;
			currentScreen.renderFlags |= 0x2;
			initMenu(eventId, -1, screenWidth);
		}
	}

	public static void finishEvent() {
		boolean needInit = true;

		currentScreen.loadSprites(false);

		if ((flags & 0x1000000) != 0) {
			flags &= ~0x1000000;
			setWaitMode(false, 0, false);
		}

		currentScreen.renderFlags &= ~0x2;
		updateMusicForState();

		// Level 307 takes priority over a pending game over, which stays flagged in bit 0x40000.
		if (levelNumber == 307) {
			Game.keyState = STATE_DEATH_ANIM;
		} else if ((flags & 0x40000) != 0) {
			Game.keyState = STATE_GAME_OVER;
			flags &= ~0x40000;
		}

		flags &= ~0x80;
		// Bit 0x400 makes the next paint clear the whole screen to black.
		flags |= 0x400;
		releaseImages();

		if (flagA) {
			needInit = false;
		}

		if (needInit) {
			applyTriggers(0, levelNumber);
			updateSpriteStates();
		}

		flags &= ~0x800000;
	}

}
