import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Рабочий класс игры: загрузка уровней, спрайты, эффекты, состояние мира.
 */
public class GameDisplay {
    public static ImageSet iconImages;
    public static Player player = null;
    public static ImageSet[] cells;
    public static byte[] buffer;
    private static ImageSet pendingSheet = null;
    private static ImageSet spareSheet = null;
    public static int[] levelTileIds;
    public static char[] textBuffer = null;
    public static int sceneIndex = 0;
    public static short[] levelEntries = null;
    public static int firstObjectRef = -1;
    public static int counter = 0;
    public static Random random = null;
    public static int counterB;
    public static int[] intTable;
    public static int[] frameOffsets;
    public static short[] frameTable;
    public static byte[] byteBufferD;
    public static byte[] byteBufferE;
    public static byte[] byteBufferF;
    public static byte[] byteBufferI;
    public static int[] intTableD;
    public static ImageSet hudImage;
    public static Sprite menuSprite;
    public static Hero currentScreen;
    public static int[] intTableE;
    public static int defaultWidth;
    public static int gridCellW;
    public static Object[] objectArrayB;
    public static byte[] byteBufferJ;
    public static ImageSet[] frames;
    public static ImageSet[] cachedImages;
    public static byte[] byteBufferK;
    public static int[] effectKeys;
    public static int cellCount;
    public static int tileCell;
    public static int counterF;
    public static int[] effectValues;
    public static short[] shortTableE;
    public static short[] shortTableF;
    public static int[] intTableG;
    public static int[] intTableH;
    public static int[] intTableI;
    public static byte[] animData;
    public static int effectHead;
    public static int effectCount;
    public static Layer[] buttons = null;
    public static boolean loopMusic = false;
    public static Sprite currentLoader = null;
    public static int[] intTableN = null;
    public static Object[] imageBytes;

    public static int flags;
    public static int gridOffsetY;
    public static int layerW;
    public static int[] drawQueue;
    public static int drawCount;
    public static int scrollX;
    public static int scrollY;
    public static int cursorZ;
    public static int viewWidth;
    public static int viewHeight;
    public static int gaugeValue;
    public static int elapsedTicks;
    public static int cameraX;
    public static int cameraY;
    public static int lastMapIndex;
    public static int bitOffsetA;
    public static int cursorIndex;
    public static int bitOffsetD;
    public static int markerValue;
    public static int statusValue;
    public static int screenWidth;
    public static int screenHeight;
    public static int offsetX;
    public static int offsetY;
    public static int drawX;
    public static byte attributes;
    public static int pendingValue;
    public static int selectedValue;
    public static Sprite[] sprites;
    public static int dataOffset = -1;
    public static boolean flagA;
    public static char[] digitBuffer;
    public static byte[] byteBufferM;
    public static int currentLevelId = -1;
    public static int lastDrawnX;
    public static int lastDrawnY;

    public static boolean addTile(int kind, int index, int x, int y, boolean valid, int stacked, boolean pickupStyle) {
        boolean hasBeenLoaded = false;
        int tileId;
        // pickups are cached after the first 63 slots
        int cacheOffset;
        // Kinds 1 and 2 read 16-byte records from byteBufferE. Other kinds read 5-byte records
        // from byteBufferF, and their cached images start at index 63.
        if (kind != 1 && kind != 2) {
            tileId = byteBufferF[index * 5 + 0] & 0xFF;
            cacheOffset = 63;
        }
        else {
            tileId = byteBufferE[index * 16 + 0] & 0xFF;
            cacheOffset = 0;
        }
        int slot = byteBufferK[tileId];
        if (kind == 1) {
            tileCell = byteBufferE[index * 16 + 13];
            if (tileCell != -1) {
                tileCell &= 0xFF;
            }
        }
        // byteBufferK maps a tile id to its cell, with -1 meaning not loaded, and at most 8 cells
        // exist. The method returns true only when this call loaded a new cell.
        if (slot == -1 && cellCount < 8) {
            byteBufferJ[cellCount] = (byte) tileId;
            if (pickupStyle) {
                // Cell n uses frames and imageBytes index 8 + n, or objectArrayB index 6 + n.
                // releaseSprites clears these same ranges.
                frames[8 + cellCount] = loadImageSet(frameTable[tileId * 4 + 0], 0);
                imageBytes[8 + cellCount] = loadPayload(frameTable[tileId * 4 + 1]);
            }
            else {
                short rawId = frameTable[tileId * 4 + 2];
                objectArrayB[6 + cellCount] = (rawId == -1) ? null : loadRaw(rawId);
            }
            byteBufferK[tileId] = (byte) cellCount;
            slot = cellCount++;
            hasBeenLoaded = true;
        }
        if (pickupStyle) {
            if (cachedImages[index + cacheOffset] == null) {
                int paletteId;
                if (kind != 1 && kind != 2) {
                    paletteId = frameOffsets[index * 2 + 0];
                }
                else {
                    paletteId = intTable[index * 4 + 0];
                }
                if (paletteId == -1) {
                    cachedImages[index + cacheOffset] = frames[8 + slot];
                }
                else {
                    cachedImages[index + cacheOffset] = applyPalette(frames[8 + slot], loadPalette(paletteId), -1);
                }
            }
        }
        else if (valid) {
            int extra = 0;
            if (kind == 1) {
                extra = 2 * (byteBufferE[index * 16 + 6] & 0xFF);
                applyEffect(1, null);
            }
            shortTableE[counterF] = (short) x;
            shortTableF[counterF] = (short) y;
            // Packed entry: slot in bits 24-31, kind in 16-23, index in 8-15. The low byte holds
            // state bits: 0x1 hidden, 0x2 spawned, 0x4 inside a visible area, 0x10 suppressed.
            // Slot 3, kind 1, index 12 gives 0x03010C00.
            intTableG[counterF] = ((slot & 0xFF) << 24 | (kind & 0xFF) << 16 | (index & 0xFF) << 8 | 0);
            // Bits 16 and up hold the rotation restored on spawn, and bits 8-15 the stacked value.
            // The low byte is replaced by the actor index once the entry is spawned.
            intTableH[counterF] = (extra << 16 | (stacked & 0xFF) << 8 | 0);
            intTableI[counterF] = stacked;
            ++counterF;
        }
        return hasBeenLoaded;
    }

    public static void hideSprite(Actor sprite) {
        if (sprite.linkIndex != -1) {
            // Bit 0x1 excludes the entry from visibility, parking, spawning and
            // updateSpriteStates.
            intTableG[sprite.linkIndex] |= 0x1;
        }
    }

    public static void updateSprites() {
        // intTableN entries 10 to 13 give the view as x, y, width and height.
        int left = intTableN[10];
        int top = intTableN[11];
        int right = left + intTableN[12];
        int bottom = top + intTableN[13];
        for (int i = 0; i < intTableG.length; ++i) {
            intTableG[i] &= ~4;
        }
        int entry = 0;
        counterF = 0;
        for (int j = 0; j < sceneIndex; ++j) {
            // levelEntries is a run of 5-short records. Only records whose header has the top
            // three bits clear are areas (left, top, right, bottom); the others are skipped whole.
            if ((levelEntries[entry] & 0xE000) == 0x0) {
                ++entry;
                short areaLeft = levelEntries[entry++];
                short areaTop = levelEntries[entry++];
                short areaRight = levelEntries[entry++];
                short areaBottom = levelEntries[entry++];
                // This is an inclusive overlap test with the view. A sprite becomes visible by
                // lying inside an overlapping area, not by lying inside the view itself.
                if (right >= areaLeft && bottom >= areaTop && left <= areaRight && top <= areaBottom) {
                    for (int k = 0; k < intTableG.length; ++k) {
                        if ((intTableG[k] & 0x5) == 0x0 && shortTableE[k] >= areaLeft && shortTableE[k] <= areaRight && shortTableF[k] >= areaTop && shortTableF[k] <= areaBottom) {
                            intTableG[k] |= 0x4;
                        }
                    }
                }
            }
            else {
                entry += 5;
            }
        }
        // park active sprites that left the visible areas
        for (int k = 0; k < intTableG.length; ++k) {
            if ((intTableG[k] & 0x1) == 0x0 && (intTableG[k] & 0x2) != 0x0 && (intTableG[k] & 0x4) == 0x0) {
                int spriteIndex = intTableH[k] & 0xFF;
                Actor sprite = (Actor) sprites[spriteIndex];
                // Actors with flag 0x100000 are never parked here.
                if ((sprite.flags & 0x100000) == 0x0) {
                    if ((sprite.flags & 0x10000) != 0x0 && sprite.type == 12) {
                        // Type 12 actors with flag 0x10000 have their position advanced by timer
                        // times velocity before they are parked.
                        sprite.scaleX += sprite.timer * sprite.velX;
                        sprite.scaleY += sprite.timer * sprite.velY;
                    }
                    intTableH[sprite.linkIndex] &= 0xFFFF;
                    intTableH[sprite.linkIndex] |= sprite.rotation << 16;
                    // Positions are 8-bit fixed point and only the integer part is stored here;
                    // spawning shifts it back up by 8.
                    shortTableE[k] = (short) (sprite.scaleX >> 8);
                    shortTableF[k] = (short) (sprite.scaleY >> 8);
                    sprite.reset();
                    applyEffect(-1, null);
                    intTableG[k] &= ~2;
                }
            }
        }
        // spawn parked sprites that became visible
        for (int k = 0; k < intTableG.length; ++k) {
            if ((intTableG[k] & 0x1) == 0x0 && (intTableG[k] & 0x2) == 0x0 && (intTableG[k] & 0x4) != 0x0) {
                int slot = intTableG[k] >> 24 & 0xFF;
                int kind = intTableG[k] >> 16 & 0xFF;
                int index = intTableG[k] >> 8 & 0xFF;
                // Bit 0x10 only blocks spawning and does not remove a live actor.
                if ((intTableG[k] & 0x10) == 0x0) {
                    int actorIndex = addActor(shortTableE[k] << 8, shortTableF[k] << 8, 1, kind, index, slot, 0);
                    if (actorIndex == -1) {
                        // With no free actor, the remaining entries stay parked and are retried on
                        // the next call.
                        return;
                    }
                    Actor sprite = (Actor) sprites[actorIndex];
                    sprite.linkIndex = (byte) k;
                    sprite.prevAnim = intTableI[k];
                    sprite.rotation = intTableH[k] >> 16;
                    intTableH[k] &= ~0xFF;
                    intTableH[k] |= (actorIndex & 0xFF);
                    intTableG[k] |= 0x2;
                }
            }
        }
    }

    public static void releaseSprites() {
        if (cachedImages != null) {
            for (int n = 0; n < cachedImages.length; ++n) {
                releaseImages(cachedImages[n]);
                cachedImages[n] = null;
            }
            cachedImages = null;
        }
        // Sprites 2 to 17 are the level's actors; sprites[0], which initMenu uses, is left alone.
        for (int n = 0; n < 16; ++n) {
            Actor sprite = (Actor) sprites[2 + n];
            if (sprite != null) {
                sprite.reset();
                sprite.recycle();
                sprites[2 + n] = null;
            }
        }
        for (int n = 0; n < 8; ++n) {
            objectArrayB[6 + n] = null;
            imageBytes[8 + n] = null;
            releaseImages(frames[8 + n]);
            frames[8 + n] = null;
        }
        intTableG = null;
        intTableH = null;
        intTableI = null;
        shortTableE = null;
        shortTableF = null;
    }

    public static void initSprite(int spriteIndex, int frameIndex, int sequenceIndex, ImageSet image, ImageSet altImage, int anim) {
        sprites[spriteIndex].animId = anim;
        sprites[spriteIndex].images = frames[frameIndex];
        sprites[spriteIndex].frameData = (byte[]) imageBytes[frameIndex];
        sprites[spriteIndex].sequenceData = (byte[]) objectArrayB[sequenceIndex];
        if (image != null) {
            sprites[spriteIndex].images = image;
        }
        sprites[spriteIndex].state = 2;
        sprites[spriteIndex].setTint(-65536);
    }

    public static void initEffects(int size) {
        effectKeys = new int[size];
        effectValues = new int[size];
        for (int i = 0; i < effectKeys.length; ++i) {
            effectKeys[i] = -1;
        }
        effectHead = 0;
        effectCount = 0;
        gridCellW = 0;
    }

    public static void addEffect(int amount, int x, int y, int style, int spread, int offset, int kind) {
        int i = 0;
        // Once three popups exist, the scan stops at the first slot whose stored kind bits are 0.
        // That is a popup or a slot not yet used, so popups reuse popup slots.
        if (kind == 0 && effectCount >= 3) {
            for (; i < effectKeys.length && (effectValues[effectHead] >> 14 & 0x3) != 0x0; ++i) {
                ++effectHead;
                if (effectHead >= effectKeys.length) {
                    effectHead = 0;
                }
            }
        }
        else {
            // Live particles are capped at 7, and gridCellW counts them.
            if (kind != 0 && gridCellW >= 7) {
                return;
            }
            // A full lap without a free slot leaves effectHead where it started, and that slot is
            // overwritten.
            for (; i < effectKeys.length && effectKeys[effectHead] != -1; ++i) {
                ++effectHead;
                if (effectHead >= effectKeys.length) {
                    effectHead = 0;
                }
            }
        }
        if (kind == 0) {
            effectValues[effectHead] = 10;
            int jitter = randomRange(0, spread) - (spread >> 1);
            effectKeys[effectHead] = ((x + jitter) << 16 | (y - offset & 0xFFFF));
            ++effectCount;
        }
        else {
            effectValues[effectHead] = (offset & 0xFF);
            effectKeys[effectHead] = (x << 16 | (y & 0xFFFF));
            ++gridCellW;
        }
        // This must follow the plain assignment above, which wipes the previous occupant's fields.
        // The value layout is |amount|<<16, kind<<14, style<<8, then life or speed in the low
        // byte. Amount -25, kind 0, style 2, life 10 gives 0x0019020A.
        effectValues[effectHead] |= (((kind & 0x3) << 6 | (style & 0x3F)) << 8);
        effectValues[effectHead] |= ((Math.abs(amount) & 0xFFFF) << 16);
    }

    public static void drawEffects(Graphics g) {
        int shift = 0;
        for (int n = 0; n < effectKeys.length; ++n) {
            if (effectKeys[n] != -1) {
                // The signed shift keeps a negative x, while y comes back unsigned, 0 to 65535.
                int x = effectKeys[n] >> 16;
                int y = effectKeys[n] & 0xFFFF;
                int screenX = offsetX + MainCanvas.pendingCount + toLocalX(0, x);
                int screenY = offsetY + MainCanvas.spareCount + toLocalY(0, y);
                int limit = (effectValues[n] & 0xFFFF0000) >> 16;
                int kind = effectValues[n] >> 14 & 0x3;
                int style = effectValues[n] >> 8 & 0x3F;
                if (kind == 0) {
                    // rising number popup
                    int life = effectValues[n] & 0xFF;
                    // Only the returned digit count is used here. digitBuffer is read from the
                    // last index down and drawn left to right, 5 px apart, from 8 by 9 cells at
                    // source x digit * 8.
                    int digits = drawNumber(null, limit, 0, 0, 0, false, -1);
                    shift = 0;
                    while (--digits >= 0) {
                        drawImageFrame(g, frames[7], screenX + shift, screenY, 20, (digitBuffer[digits] - '0') * 8, style, 8, 9, 0);
                        shift += 5;
                    }
                    // Life starts at 10, so a popup is drawn ten times and rises 5 px after each
                    // of the first nine, 45 px in all.
                    if (--life <= 0) {
                        effectKeys[n] = -1;
                        --effectCount;
                    }
                    else {
                        y -= 5;
                        effectKeys[n] = ((effectKeys[n] & 0xFFFF0000) + (y & 0xFFFF));
                        effectValues[n] = ((effectValues[n] & 0xFFFFFF00) + (life & 0xFF));
                    }
                }
                else {
                    // falling particle, spawns an actor when it lands
                    int speed = (byte) (effectValues[n] & 0xFF);
                    switch (style) {
                        case 0: {
                            shift = -3;
                            break;
                        }
                        case 1: {
                            shift = 3;
                            break;
                        }
                        case 2: {
                            shift = -5;
                            break;
                        }
                        case 3: {
                            shift = 5;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Speed drops by 2 per frame, so the particle rises and then falls. From y 100
                    // with speed 8 it goes to 92, 86, 82, 80, 80, 82 and so on.
                    int newY = y - speed;
                    speed -= 2;
                    int newX = x + shift;
                    drawFrame(g, MainCanvas.pendingCount + toLocalX(0, newX), MainCanvas.spareCount + toLocalY(0, newY), 23, MainCanvas.frameCount & 0x1, true, 0, (byte[]) objectArrayB[2], (byte[]) imageBytes[2], frames[2]);
                    // The amount field serves as the landing y. Reaching it spawns an actor of
                    // type 6 at the fixed-point position and frees the slot.
                    if (newY >= limit) {
                        addActor(newX << 8, newY << 8, 6, -1, -1, 0, -1);
                        effectKeys[n] = -1;
                        --gridCellW;
                    }
                    else {
                        effectValues[n] = ((effectValues[n] & 0xFFFFFF00) + (speed & 0xFF));
                        effectKeys[n] = (newX << 16 | (newY & 0xFFFF));
                    }
                }
            }
        }
    }

    public static void updateSpriteStates() {
        for (int i = 0; i < intTableG.length; ++i) {
            if ((intTableG[i] & 0x1) == 0x0) {
                int kind = intTableG[i] >> 16 & 0xFF;
                int index = intTableG[i] >> 8 & 0xFF;
                int table = -1;
                if (kind == 1) {
                    table = 1;
                }
                if (kind == 2) {
                    table = 4;
                }
                if (kind == 3) {
                    table = 2;
                }
                if (table != -1) {
                    int tableValue = findTableValue(table, index);
                    // -2 suppresses and -1 clears suppression. Any other value suppresses a kind 2
                    // entry unless it equals byteBufferM[27], and clears suppression for other
                    // kinds.
                    switch (tableValue) {
                        case -2: {
                            intTableG[i] |= 0x10;
                            break;
                        }
                        case -1: {
                            intTableG[i] &= ~0x10;
                            break;
                        }
                        default: {
                            if (kind == 2 && (byteBufferM[27] & 0xFF) != tableValue) {
                                intTableG[i] |= 0x10;
                                break;
                            }
                            intTableG[i] &= ~0x10;
                            break;
                        }
                    }
                }
            }
        }
    }

    public static void resetGame() {
        unloadLevel(false);
        release();
        stopSound();
        releaseTables();
        currentScreen = null;
        MainCanvas.keyState = 0;
        releaseGraphics();
        stopMusic();
    }

    public static void resetMenu() {
        scrollY = -1;
        currentScreen = null;
        loadLevelTable();
        loadTables();
    }

    public static void enterPlay() {
        clearState();
        releaseLevelTable();
        unloadTables();
    }

    public static void resetView() {
        MainCanvas.stateFlags &= ~0x4000;
        gridOffsetY = 0;
        cursorZ = 1;
        // 1027 is 0x403, which is bits 0x1, 0x2 and 0x400.
        flags = 1027;
        MainCanvas.keyState = 0;
        counterB = 0;
        // The view is capped at 240 by 240 and centred. A 320 by 240 screen gives offsetX 40 and
        // offsetY 0.
        viewWidth = Math.min(240, screenWidth);
        viewHeight = Math.min(240, screenHeight);
        offsetX = (screenWidth - viewWidth) >> 1;
        offsetY = (screenHeight - viewHeight) >> 1;
    }

    public static void unloadLevel(boolean keepCounters) {
        drawQueue = null;
        if (!keepCounters) {
            release();
            releaseImages(cells[2]);
            cells[2] = null;
        }
        releaseSprites();
        flags |= 0x400;
        flushPendingFlags();
    }

    public static boolean flushPendingFlags() {
        // The request bit is cleared first, so only the first call after it was set saves and
        // returns true.
        if ((flags & 0x20000) != 0x0) {
            flags &= ~0x20000;
            byteBufferM[25] = byteBufferM[27];
            byteBufferM[26] = -1;
            saveGame();
            return true;
        }
        return false;
    }

    public static boolean setScreen(int target) {
        // Targets carrying bit 0x800 are refused, returning true, until restartLevel sets
        // 0x200000. Otherwise the low 11 bits become gridOffsetY and 0x200000 is cleared again.
        if ((target & 0x800) != 0x0 && (flags & 0x200000) == 0x0) {
            return true;
        }
        gridOffsetY = target & 0x7FF;
        flags |= 0x408;
        flags &= ~0x203000;
        currentScreen.screenFlags &= ~0x28220;
        return false;
    }

    public static void startLevel() {
        if (byteBufferM[27] == -1) {
            return;
        }
        flags &= ~0x18A00;
        applyTriggers(3, byteBufferM[27] & 0xFF);
        byteBufferM[30] = 0;
        // The bit index is the id minus 151.
        if (!getBit(byteBufferM, (byteBufferM[27] & 0xFF) - 151, 0, 1, bitOffsetD)) {
            setBit(byteBufferM, (byteBufferM[27] & 0xFF) - 151, 0, 1, bitOffsetD);
            byteBufferM[4] += 0;
        }
        while (loadNextLayer(byteBufferM[27] & 0xFF, -1)) {}
        setLayerViewport(0, viewWidth, viewHeight);
        // Subtraction binds before the shift, so a 240-wide view and a 200-wide layer give 20.
        MainCanvas.pendingCount = viewWidth - intTableN[12] >> 1;
        MainCanvas.spareCount = viewHeight - intTableN[13] >> 1;
        setScrollOffset(buttons[0], offsetX + MainCanvas.pendingCount, offsetY + MainCanvas.spareCount);
        buildCollisionMap(0);
        scrollX = 0;
        elapsedTicks = 0;
        if (dataOffset == -1) {
            scrollY = -1;
        }
        else {
            scrollY = dataOffset + 247;
        }
    }

    public static void initMenu() {
        currentScreen = (Hero) sprites[0];
        currentScreen.reset();
        // With n = 3 this gives 3 * 4 * 100 = 1200.
        layerW = (byteBufferM[1] & 0xFF) * ((byteBufferM[1] & 0xFF) + 1) * 100;
        flags |= 2;
    }

    public static void restartLevel() {
        flags &= ~4;
        flags |= 2;
        drawQueue = new int[20];
        drawCount = 0;
        currentScreen.seekTarget();
        updateSprites();
        effectHead = 0;
        effectCount = 0;
        gridCellW = 0;
        for (int i = 0; i < effectKeys.length; ++i) {
            effectKeys[i] = -1;
        }
        updateMusicForState();
        if ((flags & 0x1) != 0x0) {
            // resetView sets bit 0x1 and it is cleared just below, so attributes is reset only on
            // the first restart after resetView.
            attributes = 0;
        }
        flags &= ~1;
        boolean playSound = true;
        if ((flags & 0x1000) == 0x0) {
            playSound = !playTrack(currentLevelId, 2);
        }
        // Bit 0x1000 skips the track and sets 0x200000, which lets setScreen accept 0x800 targets.
        if ((flags & 0x1000) != 0x0) {
            activatePending();
            flags |= 0x200000;
        }
        flagA = false;
    }

    public static void handleKey(int key) {
        if ((flags & 0x80) != 0x0) {
            handleOverlayKey(key);
        }
        else if (MainCanvas.keyState == 1 || MainCanvas.keyState == 10) {
            // keyState is 1 or 10 here, so this applies only in state 1. 42 is Canvas.KEY_STAR.
            if ((key == -6 || key == 42) && MainCanvas.keyState != 9 && MainCanvas.keyState != 10) {
                scrollX = 0;
                scrollY = 262;
                return;
            }
            if (key != -7 && (attributes & 0x1) == 0x0) {
                if (key == 48) {
                    currentScreen.screenFlags &= ~0x8220;
                    // cycle to the next owned slot, wrapping to 0
                    int slot = byteBufferM[15];
                    // Bits 0 to 3 of byteBufferM[0] mark usable slots, and wrapping to 0 stops
                    // without testing bit 0. With 0b1010 and slot 1, slot 3 is chosen; from slot 3
                    // it goes to 0.
                    do {
                        if (++slot >= 4) {
                            slot = 0;
                            break;
                        }
                    } while ((byteBufferM[0] & 1 << slot) == 0x0);
                    byteBufferM[15] = (byte) slot;
                    flags |= 2;
                    currentScreen.loadSprites(false);
                    return;
                }
            }
            else if (firstObjectRef != -1 && (flags & 0x80) == 0x0 && (flags & 0x800000) != 0x0) {
                scrollX = 0;
                scrollY = 247 + ((firstObjectRef & 0xFFFF) >> 0 & 0xFFF);
                int tableValue = findTableValue(0, scrollY);
                // A table value of -2, or a bit already set, sets scrollY to -1 and raises screen
                // flag 0x2000. A non-negative value replaces scrollY.
                if (tableValue != -2 && !getBit(byteBufferM, scrollY - 247, 0, 1, bitOffsetA)) {
                    if (tableValue > -1) {
                        scrollY = tableValue;
                    }
                }
                else {
                    scrollY = -1;
                    currentScreen.screenFlags |= 0x2000;
                }
            }
            else if ((currentScreen.screenFlags & 0x20) != 0x0) {
                currentScreen.screenFlags |= 0x2000;
            }
        }
    }

}
