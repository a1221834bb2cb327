import com.nokia.mid.ui.DirectGraphics;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public class GameCore {

    public static Player player = null;
    public static boolean loopMusic = false;
    public static DirectGraphics directGraphics;

    private static ImageSet cachedSet = null;
    public static int counter = 0;
    public static int bitPosition;
    public static byte[] buffer;
    public static byte[] animData;
    public static ImageSet[] cells;
    public static Object[] objectArrayB;
    public static ImageSet[] cachedImages;
    public static boolean flagA;
    public static char[] charBufferD;
    public static int[] lineRanges;
    public static int lineHeight;
    public static int animTick;
    public static int animCount;
    public static int animLimit;
    public static boolean flagB;
    public static AnimatedSprite currentLoader = null;
    public static int dirtyFlags;
    public static int levelNumber;
    public static int defaultWidth;
    public static int activeLetter;
    public static int lineMask;
    public static int blinkPhase;

    // Per-layer settings, 35 ints for each layer
    public static int[] intTableN = null;
    public static TileLayer[] buttons = null;
    public static ImageSet[] imageSetArrayE = null;
    public static byte[] byteBufferO = null;
    private static byte[] byteBufferP = null;

    public static int sceneIndex = 0;
    public static short[] levelEntries = null;
    public static int firstTileId = -1;
    public static int firstSpriteId = -1;
    public static int firstObjectRef = -1;
    public static int dataOffset = -1;
    public static int currentLevelId = -1;
    public static int layerCount = 0;
    private static byte[] byteBufferQ = null;
    private static int parseCursor = 0;

    // -------------------------------------------------------------------------
    // Text drawing
    // -------------------------------------------------------------------------

    public static int drawText(Graphics g, int x, int y, int startLine, int maxWidth, int firstLine, int lineCount) {
        int lineClosed = 0;
        int keepBlink = 0;
        int paragraph = firstLine;
        int lastLine = lineCount == -1 ? -1 : firstLine + lineCount - 1;
        animCount = 0;
        animLimit = blinkPhase;
        int lineIndex = 0;
        int forceBreak = 0;
        int wrapCount = 0;

        do {
            // The high 16 bits hold the paragraph length and the low 16 bits its offset in
            // charBufferD: 40 characters at offset 120 is (40 << 16) | 120.
            int rowEnd = lineRanges[paragraph] >> 16;
            int rowStart = lineRanges[paragraph] & 0xFFFF;
            int col = 0;
            int breakAt = 0;

            // With a non-zero mask, only the paragraphs whose bit is set are laid out
            if (lineMask != 0 && (lineMask & (1 << paragraph)) == 0) {
                col = rowEnd;
            }

            rows:
            while (col < rowEnd) {
                lineClosed = 0;
                int width = 0;
                int pos = col;
                while (true) {
                    if (pos < rowEnd) {
                        // An '@' in the first row of a group sets activeLetter from the next
                        // character; later in a group it sets forceBreak, which closes the group
                        // without advancing col, so the row is laid out again as the first row of
                        // the next group, where the marker is read.
                        if (charBufferD[rowStart + pos] == '@') {
                            pos++;
                            int charSize = 0;
                            if (width + charSize < maxWidth) {
                                width += charSize;
                                if (wrapCount == 0) {
                                    // The letter after '@' is stored as activeLetter
                                    if (g != null) {
                                        // OR 32 lowercases an ASCII letter and subtracting 97 maps
                                        // 'a' to 0.
                                        activeLetter = (charBufferD[rowStart + pos] | 32) - 97;
                                    }
                                    pos++;
                                    continue;
                                }
                                forceBreak = 1;
                            }
                        } else {
                            int charSize;
                            if (charBufferD[rowStart + pos] == ' ') {
                                charSize = 6;
                                // breakAt is the character before the space, so col = breakAt + 2
                                // starts the next row after it.
                                breakAt = pos - 1;
                            } else {
                                charSize = 6;
                            }
                            // A character fits only while the total stays below maxWidth: with 60
                            // a row holds 9 characters.
                            if (width + charSize < maxWidth) {
                                width += charSize;
                                pos++;
                                continue;
                            }
                        }
                    }

                    if (pos >= rowEnd) {
                        breakAt = rowEnd - 1;
                    }
                    if (forceBreak == 0) {
                        if (g != null && lineIndex == startLine) {
                            drawChars(g, charBufferD, rowStart + col, breakAt - col + 1, x, y);
                            if (flagB) {
                                keepBlink = 1;
                            }
                            y += lineHeight + animTick;
                        }
                        col = breakAt + 2;
                    }

                    // Rows are grouped three to a lineIndex; only the group numbered startLine is
                    // drawn, so a call with a Graphics draws at most three rows.
                    if (++wrapCount < 3 && forceBreak == 0) {
                        continue rows;
                    }
                    wrapCount = 0;
                    forceBreak = 0;
                    lineIndex++;
                    lineClosed = 1;
                    if (g != null && lineIndex > startLine) {
                        break rows;
                    }
                    continue rows;
                }
            }

            if (g != null && lineIndex > startLine) break;
            paragraph++;
        } while (lastLine == -1 && paragraph < lineRanges.length || lastLine != -1 && paragraph <= lastLine);

        // blinkPhase is cleared after drawing unless flagB was set while a row was drawn.
        if (g != null && keepBlink == 0) {
            blinkPhase = 0;
        }

        // An unclosed final group still counts, so a one-row text gives 1.
        if (lineClosed == 0) {
            lineIndex++;
        }

        animCount = 0;
        animLimit = 0;
        return g == null ? lineIndex : y;
    }

    public static void onShow() {
    }

    public static void onHide() {
    }

    public static void release() {
        levelEntries = null;
        sceneIndex = 0;
        byteBufferO = null;
        byteBufferP = null;
        if (imageSetArrayE != null) {
            for (int i = 0; i < imageSetArrayE.length; i += 1) {
                for (int k = 0; k < 1; k++) {
                    releaseImages(imageSetArrayE[i + k]);
                    imageSetArrayE[i + k] = null;
                }
            }
            imageSetArrayE = null;
        }
        // Null layers are skipped.
        if (buttons != null) {
            for (int i = 0; i < buttons.length; i++) {
                if (buttons[i] != null) {
                    clearTileLayer(buttons[i]);
                }
                buttons[i] = null;
            }
            buttons = null;
        }
        intTableN = null;
    }

    /**
     * Only layer 0 caps the view at the layer's pixel size. The largest offset is layer size minus
     * view size: 320 with a 176 view gives 144.
     */
    public static void setLayerViewport(int layerIndex, int viewWidth, int viewHeight) {
        int layerBase = layerIndex * 35;
        if (layerIndex == 0) {
            if (viewWidth > intTableN[layerBase + 4]) {
                viewWidth = intTableN[layerBase + 4];
            }
            if (viewHeight > intTableN[layerBase + 5]) {
                viewHeight = intTableN[layerBase + 5];
            }
        }
        intTableN[layerBase + 12] = viewWidth;
        intTableN[layerBase + 13] = viewHeight;
        intTableN[layerBase + 8] = intTableN[layerBase + 4] - intTableN[layerBase + 12];
        intTableN[layerBase + 9] = intTableN[layerBase + 5] - intTableN[layerBase + 13];
    }

    public static void setLayerPosition(int layerIndex, int x, int y, boolean isCentered, boolean clampToBounds) {
        int layerBase = layerIndex * 35;
        int slot = layerIndex * 1;

        intTableN[layerBase + 10] = x;
        intTableN[layerBase + 11] = y;

        // With isCentered false, (x, y) is the view's center and moves to its top-left corner: x
        // 200 with a 176 view gives 112.
        if (!isCentered) {
            intTableN[layerBase + 10] -= intTableN[layerBase + 12] >> 1;
            intTableN[layerBase + 11] -= intTableN[layerBase + 13] >> 1;
        }

        // The bounds come from setLayerViewport, which must run first.
        if (clampToBounds) {
            if (intTableN[layerBase + 10] < 0) {
                intTableN[layerBase + 10] = 0;
            } else if (intTableN[layerBase + 10] > intTableN[layerBase + 8]) {
                intTableN[layerBase + 10] = intTableN[layerBase + 8];
            }
            if (intTableN[layerBase + 11] < 0) {
                intTableN[layerBase + 11] = 0;
            } else if (intTableN[layerBase + 11] > intTableN[layerBase + 9]) {
                intTableN[layerBase + 11] = intTableN[layerBase + 9];
            }
        }

        setViewport(buttons[slot], intTableN[layerBase + 10], intTableN[layerBase + 11], intTableN[layerBase + 12], intTableN[layerBase + 13]);
    }

    public static void drawLayer(int layerIndex, Graphics g, int x, int y, boolean isCentered) {
        int layerBase = layerIndex * 35;
        int slot = layerIndex * 1;
        if (isCentered) {
            x = x - intTableN[layerBase + 12] >> 1;
            y = y - intTableN[layerBase + 13] >> 1;
        }
        drawTileLayer(buttons[slot], g, x, y);
    }

    public static int toLocalX(int layerIndex, int x) {
        return x - intTableN[layerIndex * 35 + 10];
    }

    public static int toLocalY(int layerIndex, int y) {
        return y - intTableN[layerIndex * 35 + 11];
    }

    /**
     * The fraction is dropped before the offset is removed: 18.5 pixels with offset 10 gives 2048.
     */
    public static int toLocalXFixed(int layerIndex, int x) {
        return (x >> 8) - intTableN[layerIndex * 35 + 10] << 8;
    }

    public static int toLocalYFixed(int layerIndex, int y) {
        return (y >> 8) - intTableN[layerIndex * 35 + 11] << 8;
    }

    /**
     * Fills the map with 1, then paints entry rectangles in four passes, later passes overwriting
     * earlier ones: type 0 gives 0, type 8192 gives 1 or 3 by the id's low bit, type 0 with bit
     * 4096 gives 4, type 49152 with bit 4096 gives 2.
     */
    public static boolean buildCollisionMap(int layerIndex) {
        int layerBase = layerIndex * 35;
        int tileValue = 0;
        int typeFilter = 0;
        byteBufferO = new byte[intTableN[layerBase + 3]];
        for (int i = 0; i < byteBufferO.length; i++) {
            byteBufferO[i] = 1;
        }

        for (int pass = 0; pass < 4; pass++) {
            switch (pass) {
                case 0:
                    typeFilter = 0;
                    tileValue = 0;
                    break;
                case 1:
                    typeFilter = 8192;
                    tileValue = 1;
                    break;
                case 2:
                    typeFilter = 0;
                    tileValue = 4;
                    break;
                case 3:
                    typeFilter = 49152;
                    tileValue = 2;
            }

            int scanPos = 0;
            int scanIdx = 0;
            while (scanIdx < sceneIndex) {
                // The top three bits of the first word are the type; the low 13 bits are the id.
                if ((levelEntries[scanPos] & 57344) == typeFilter) {
                    if (pass != 2 || (levelEntries[scanPos] & 4096) != 0) {
                        if (pass != 3 || (levelEntries[scanPos] & 4096) != 0) {
                            if (pass == 1) {
                                tileValue = (levelEntries[scanPos] & 1) == 0 ? 1 : 3;
                            }
                            int spriteId = levelEntries[scanPos++] & 8191;
                            if (pass == 3) {
                                // Pass 3 keeps 2 in the low bits and stores id bits 6 to 10 above
                                // them: id 4288 gives 2 | 3 << 2 = 14, which collectWalkableTiles
                                // later reports as 3.
                                tileValue = (tileValue & 3) | (spriteId & 1984) >> 6 << 2;
                            }
                            // Left and top round down, right and bottom round to the nearest cell:
                            // with 16-pixel cells, 40 to 72 covers columns 2 to 4.
                            int cellX0 = levelEntries[scanPos++] / intTableN[layerBase + 6];
                            int cellY0 = levelEntries[scanPos++] / intTableN[layerBase + 7];
                            int cellX1 = (levelEntries[scanPos++] + (intTableN[layerBase + 6] >> 1)) / intTableN[layerBase + 6];
                            int cellY1 = (levelEntries[scanPos++] + (intTableN[layerBase + 7] >> 1)) / intTableN[layerBase + 7];

                            // Clamp to the map size
                            if (cellX0 >= intTableN[layerBase + 1]) {
                                cellX0 = intTableN[layerBase + 1];
                            }
                            if (cellX1 >= intTableN[layerBase + 1]) {
                                cellX1 = intTableN[layerBase + 1];
                            }
                            if (cellY0 >= intTableN[layerBase + 2]) {
                                cellY0 = intTableN[layerBase + 2];
                            }
                            if (cellY1 >= intTableN[layerBase + 2]) {
                                cellY1 = intTableN[layerBase + 2];
                            }

                            // A bound equal to the map size is allowed because these loops stop
                            // before it.
                            for (int row = cellY0; row < cellY1; row++) {
                                for (int col = cellX0; col < cellX1; col++) {
                                    byteBufferO[row * intTableN[layerBase + 1] + col] = (byte) tileValue;
                                }
                            }
                        } else {
                            // Skipped entries still span five words.
                            scanPos += 5;
                        }
                    } else {
                        scanPos += 5;
                    }
                } else {
                    scanPos += 5;
                }
                scanIdx++;
            }
        }
        return true;
    }

    /**
     * x and y are 8.8 fixed point; a point off the map writes the nearest border cell.
     */
    public static void setCollision(int layerIndex, int x, int y, byte val) {
        int layerBase = layerIndex * 35;
        int cellX = (x >> 8) / intTableN[layerBase + 6];
        int cellY = (y >> 8) / intTableN[layerBase + 7];
        if (cellX < 0) {
            cellX = 0;
        } else if (cellX >= intTableN[layerBase + 1]) {
            cellX = intTableN[layerBase + 1] - 1;
        }
        if (cellY < 0) {
            cellY = 0;
        } else if (cellY >= intTableN[layerBase + 2]) {
            cellY = intTableN[layerBase + 2] - 1;
        }
        int idx = cellY * intTableN[layerBase + 1] + cellX;
        byteBufferO[idx] = val;
    }

    /**
     * Off the map reads as 1; on it only the low two bits are returned, so 14 reads as 2 and pass
     * 2's value 4 reads as 0.
     */
    public static int getCollision(int layerIndex, int x, int y) {
        int layerBase = layerIndex * 35;
        int cellX = (x >> 8) / intTableN[layerBase + 6];
        int cellY = (y >> 8) / intTableN[layerBase + 7];
        if (cellX < 0 || cellX > intTableN[layerBase + 1] - 1 || cellY < 0 || cellY > intTableN[layerBase + 2] - 1) {
            return 1;
        }
        int idx = cellY * intTableN[layerBase + 1] + cellX;
        return byteBufferO[idx] & 3;
    }

    /**
     * Starts with every bit set and clears 16 for the cell itself, 1 above, 4 below, 2 right and 8
     * left when that cell is 0, or 3 with allowGap. A set bit means blocked; neighbours off the
     * map stay set, and bits above 16 are never cleared.
     */
    public static int getBlockedDirections(int layerIndex, int x, int y, boolean allowGap) {
        int result = -1;
        int cellX = 0;
        int cellY = 0;
        int layerBase = layerIndex * 35;
        int tileValue = 0;

        cellX = (x >> 8) / intTableN[layerBase + 6];
        cellY = (y >> 8) / intTableN[layerBase + 7];

        // Check the center tile
        if (cellX < intTableN[layerBase + 1] && cellY < intTableN[layerBase + 2]) {
            tileValue = cellY * intTableN[layerBase + 1] + cellX;
            if ((byteBufferO[tileValue] & 3) == 0 || (byteBufferO[tileValue] & 3) == 3 && allowGap) {
                result &= -17;
            }
        }

        // Check above
        cellY--;
        if (cellY >= 0) {
            tileValue = cellY * intTableN[layerBase + 1] + cellX;
            if ((byteBufferO[tileValue] & 3) == 0 || (byteBufferO[tileValue] & 3) == 3 && allowGap) {
                result &= -2;
            }
        }

        // Check below
        cellY += 2;
        if (cellY < intTableN[layerBase + 2]) {
            tileValue = cellY * intTableN[layerBase + 1] + cellX;
            if ((byteBufferO[tileValue] & 3) == 0 || (byteBufferO[tileValue] & 3) == 3 && allowGap) {
                result &= -5;
            }
        }

        // Check right
        cellY--;
        cellX++;
        if (cellY >= 0 && cellX < intTableN[layerBase + 1]) {
            tileValue = cellY * intTableN[layerBase + 1] + cellX;
            if ((byteBufferO[tileValue] & 3) == 0 || (byteBufferO[tileValue] & 3) == 3 && allowGap) {
                result &= -3;
            }
        }

        // Check left
        cellX -= 2;
        if (cellY >= 0 && cellX >= 0 && cellX < intTableN[layerBase + 1]) {
            tileValue = cellY * intTableN[layerBase + 1] + cellX;
            if ((byteBufferO[tileValue] & 3) == 0 || (byteBufferO[tileValue] & 3) == 3 && allowGap) {
                result &= -9;
            }
        }

        return result;
    }

    /**
     * Arguments are 8.8 fixed point, compared in whole pixels against entry bounds with edges
     * included. Records the first overlapping entry of type 16384 with bit 4096 clear, of type
     * 24576 and of type 40960, so the result is 0 to 3.
     */
    public static int countSpritesInRect(int x1, int y1, int x2, int y2) {
        int cellX1 = x1 >> 8;
        int cellX2 = x2 >> 8;
        int cellY1 = y1 >> 8;
        int cellY2 = y2 >> 8;
        int scanPos = 0;
        int scanIdx = 0;
        int out = 0;
        firstSpriteId = -1;
        firstTileId = -1;
        firstObjectRef = -1;

        while (scanIdx < sceneIndex) {
            int entryType = levelEntries[scanPos] & 57344;
            if (entryType == 0 || entryType == 8192 || entryType == 57344 || entryType == 32768) {
                // entries of these types are not counted
                scanPos += 5;
                scanIdx++;
                continue;
            }

            int spriteId = levelEntries[scanPos++] & 8191;
            short x0 = levelEntries[scanPos++];
            short y0 = levelEntries[scanPos++];
            short x1v = levelEntries[scanPos++];
            short y1v = levelEntries[scanPos++];

            if (cellX2 >= x0 && cellY2 >= y0 && cellX1 <= x1v && cellY1 <= y1v) {
                switch (entryType) {
                    case 16384:
                        if (firstTileId == -1) {
                            if ((spriteId & 4096) == 0) {
                                firstTileId = spriteId;
                                out++;
                            }
                        }
                        break;
                    case 24576:
                        if (firstSpriteId == -1) {
                            firstSpriteId = spriteId;
                            out++;
                        }
                        break;
                    case 40960:
                        if (firstObjectRef == -1) {
                            // Entry 5 with id 12 gives 0x5000C.
                            firstObjectRef = scanIdx << 16 | (spriteId & '\uffff');
                            out++;
                        }
                }
            }
            scanIdx++;
        }
        return out;
    }

    /**
     * Loads one layer per call and returns true while more remain, so the caller repeats it until
     * false. The first call reads the header: a big-endian flags word, a layer count byte, a
     * big-endian dataOffset when flag 1 is set and a level id byte when flag 2 is set. A missing
     * resource or zero layers also give false.
     */
    public static boolean loadNextLayer(int imageSetId, int paletteId) {
        int byteRead;
        int layerIndex;
        if (byteBufferQ == null) {
            dataOffset = -1;
            currentLevelId = -1;
            ByteReader reader = openResource(imageSetId);
            if (reader == null) {
                return false;
            }
            int byteLength = readEntryLength(reader);
            byteBufferQ = readBytes(reader, byteLength);
            reader.sourceBuffer = null;
            byteRead = 0;
            layerIndex = 0;
            parseCursor = 0;
            int parseFlags = ((byteBufferQ[byteRead] & 255) << 8) | (byteBufferQ[byteRead + 1] & 255);
            byteRead += 2;
            layerCount = byteBufferQ[byteRead++] & 255;
            if ((parseFlags & 1) != 0) {
                dataOffset = ((byteBufferQ[byteRead] & 255) << 8) | (byteBufferQ[byteRead + 1] & 255);
                byteRead += 2;
            }
            if ((parseFlags & 2) != 0) {
                currentLevelId = byteBufferQ[byteRead++] & 255;
            }
            buttons = new TileLayer[layerCount * 1];
            imageSetArrayE = new ImageSet[layerCount * 1];
            intTableN = new int[layerCount * 35];
            // Only layer 0's flags word starts at 1; loadLayer then sets or clears the values 2
            // and 4.
            intTableN[0] = 1;
        } else {
            byteRead = parseCursor & 65535;
            layerIndex = parseCursor >> 16;
        }

        if (layerCount == 0) {
            return false;
        }
        int layerSlot = layerIndex * 1;
        // Each layer record: big-endian flags, big-endian map resource id, a sheet id byte, then a
        // big-endian palette index when flag 1 is set.
        int layerFlags = ((byteBufferQ[byteRead] & 255) << 8) | (byteBufferQ[byteRead + 1] & 255);
        byteRead += 2;

        int layerImageSetId = ((byteBufferQ[byteRead] & 255) << 8) | (byteBufferQ[byteRead + 1] & 255);
        byteRead += 2;
        int sheetId = byteBufferQ[byteRead++] & 255;

        ImageSet imageSet = loadImageSet(sheetId, 0);
        if ((layerFlags & 1) != 0) {
            int paletteIndex = ((byteBufferQ[byteRead] & 255) << 8) | (byteBufferQ[byteRead + 1] & 255);
            byteRead += 2;
            imageSetArrayE[layerSlot] = applyPalette(imageSet, loadPalette(paletteIndex), paletteId);
            // With a palette the layer keeps the recoloured set and the set loaded from the sheet
            // is released.
            releaseImages(imageSet);
            imageSet = null;
        } else {
            imageSetArrayE[layerSlot] = imageSet;
        }
        loadLayer(layerIndex, layerImageSetId, imageSetArrayE[layerSlot]);
        intTableN[(layerIndex * 35) + 34] = sheetId;

        // The sprite list follows layer 0's record only, so the cursor must pass it before the
        // next record.
        if (layerIndex == 0) {
            byteRead = readSprites(byteBufferQ, byteRead);
        }

        int nextLayer = layerIndex + 1;
        if (nextLayer >= layerCount) {
            byteBufferQ = null;
            return false;
        }
        // The resume point packs the next layer index above the byte position, so only positions
        // below 65536 resume correctly.
        parseCursor = (nextLayer << 16) | (byteRead & 65535);
        return true;
    }

    /**
     * Per-layer slots at layerIndex * 35: 0 flags, 1 and 2 size in cells, 3 cell count, 4 and 5
     * size in pixels, 6 and 7 cell size, 8 and 9 largest view offset, 10 and 11 view offset, 12
     * and 13 view size, 14 sheet columns, 34 sheet id.
     */
    private static boolean loadLayer(int layerIndex, int imageSetId, ImageSet sheet) {
        int flags;
        int tileId;
        byte[] dataBuffer;
        int layerBase = layerIndex * 35;
        int layerSlot = layerIndex * 1;

        ByteReader reader = openResource(imageSetId);
        int byteLength = readEntryLength(reader);
        dataBuffer = readBytes(reader, byteLength);
        reader.sourceBuffer = null;

        setBitBuffer(dataBuffer);
        // The header is 7 bytes (width, height, rowHeight, tileBits, flags, cell width, cell
        // height), so the bit stream starts at bit 56.
        bitPosition = 56;

        byte cellW = dataBuffer[0];
        byte cellH = dataBuffer[1];
        byte rowHeight = dataBuffer[2];
        byte tileBits = dataBuffer[3];
        byte layerFlags = dataBuffer[4];

        intTableN[layerBase + 6] = dataBuffer[5];
        intTableN[layerBase + 7] = dataBuffer[6];
        // Flag 1 stores cell sizes as powers of two: a byte of 4 means 16 pixels.
        if ((layerFlags & 1) != 0) {
            intTableN[layerBase + 6] = 1 << intTableN[layerBase + 6];
            intTableN[layerBase + 7] = 1 << intTableN[layerBase + 7];
        }

        int flagBits = 2;
        // Flag 2 widens the per-cell flags from two bits to three, which is the only way flag 4
        // below can be set.
        if ((layerFlags & 2) != 0) {
            intTableN[layerBase + 0] |= 2;
            flagBits++;
        }

        intTableN[layerBase + 17] = 0;
        intTableN[layerBase + 1] = cellW;
        intTableN[layerBase + 2] = cellH;
        intTableN[layerBase + 3] = cellW * cellH;
        intTableN[layerBase + 4] = cellW * intTableN[layerBase + 6];
        intTableN[layerBase + 5] = cellH * intTableN[layerBase + 7];

        buttons[layerSlot] = new TileLayer(intTableN[layerBase + 1], intTableN[layerBase + 2], sheet, intTableN[layerBase + 6], intTableN[layerBase + 7]);
        intTableN[layerBase + 10] = 0;
        intTableN[layerBase + 11] = 0;

        // Cells are read row by row; with rowHeight 0 they carry tile bits only.
        if (rowHeight > 0) {
            intTableN[layerBase + 0] |= 4;

            intTableN[layerBase + 14] = sheet.images[0].getWidth() / intTableN[layerBase + 6];
            int tilesDown = sheet.images[0].getHeight() / intTableN[layerBase + 7];
            intTableN[layerBase + 15] = ((rowHeight + 1) * intTableN[layerBase + 6]) / intTableN[layerBase + 6];

            // Each cell carries tile bits followed by flag bits
            for (int row = 0; row < intTableN[layerBase + 2]; row++) {
                for (int col = 0; col < intTableN[layerBase + 1]; col++) {
                    tileId = readBits(tileBits);
                    flags = readBits(flagBits);
                    int packed = 0;
                    // Flag bit 1 becomes packed value 2 and flag bit 2 becomes packed value 1,
                    // only for non-zero tiles.
                    if (tileId != 0 && (flags & 3) != 0) {
                        if ((flags & 1) != 0) {
                            packed |= 2;
                        }
                        if ((flags & 2) != 0) {
                            packed |= 1;
                        }
                    }

                    // flag 4 leaves the cell unset
                    if ((flags & 4) == 0) {
                        setTileAndRefresh(buttons[layerSlot], col, row, tileId, packed, false);
                    }
                }
            }
        } else {
            intTableN[layerBase + 0] &= ~4;
            for (int row = 0; row < intTableN[layerBase + 2]; row++) {
                for (int col = 0; col < intTableN[layerBase + 1]; col++) {
                    tileId = readBits(tileBits);
                    setTileAndRefresh(buttons[layerSlot], col, row, tileId, 0, false);
                }
            }
        }

        setBitBuffer(null);
        return true;
    }

    // -------------------------------------------------------------------------
    // Sprite data parsing
    // -------------------------------------------------------------------------
    public static int readSprites(byte[] data, int byteRead) {
        // The count is one byte, so at most 255 entries; each takes 7 bytes: a big-endian type
        // word, big-endian x and y, then width and height bytes.
        sceneIndex = data[byteRead++] & 255;
        levelEntries = new short[sceneIndex * 5];

        int scanIdx = 0;
        int scanPos = 0;

        // Parse each 5-word entry: type, x0, y0, x1, y1
        while (scanIdx < sceneIndex) {
            levelEntries[scanPos] = (short) (((data[byteRead++] & 255) << 8) | (data[byteRead++] & 255));
            levelEntries[scanPos + 1] = (short) (((data[byteRead] & 255) << 8 | (data[byteRead + 1] & 255)) << 1);
            byteRead += 2;
            levelEntries[scanPos + 2] = (short) (((data[byteRead] & 255) << 8 | (data[byteRead + 1] & 255)) << 1);
            byteRead += 2;
            // Position and size are doubled and the far corner stored: x 100 with width 20 gives
            // 200 and 240. Words above 16383 wrap negative in the short.
            levelEntries[scanPos + 3] = (short) (levelEntries[scanPos + 1] + ((data[byteRead++] & 255) << 1));
            levelEntries[scanPos + 4] = (short) (levelEntries[scanPos + 2] + ((data[byteRead++] & 255) << 1));
            scanIdx++;
            scanPos += 5;
        }

        return byteRead;
    }

    /**
     * Coordinates are 8.8 fixed point; both corners are clamped to the map and the rectangle
     * includes both edges. Only cells whose low bits are 2 are reported.
     */
    public static int collectWalkableTiles(int layerIndex, int[] out, int x1, int y1, int x2, int y2) {
        int layerBase = layerIndex * 35;
        int cellX1 = x1 >> 8;
        int cellX2 = x2 >> 8;
        int cellY1 = y1 >> 8;
        int cellY2 = y2 >> 8;

        cellX1 /= intTableN[layerBase + 6];
        cellY1 /= intTableN[layerBase + 7];
        cellX2 /= intTableN[layerBase + 6];
        cellY2 /= intTableN[layerBase + 7];

        if (cellX1 < 0) {
            cellX1 = 0;
        } else if (cellX1 >= intTableN[layerBase + 1]) {
            cellX1 = intTableN[layerBase + 1] - 1;
        }
        if (cellX2 < 0) {
            cellX2 = 0;
        } else if (cellX2 >= intTableN[layerBase + 1]) {
            cellX2 = intTableN[layerBase + 1] - 1;
        }
        if (cellY1 < 0) {
            cellY1 = 0;
        } else if (cellY1 >= intTableN[layerBase + 2]) {
            cellY1 = intTableN[layerBase + 2] - 1;
        }
        if (cellY2 < 0) {
            cellY2 = 0;
        } else if (cellY2 >= intTableN[layerBase + 2]) {
            cellY2 = intTableN[layerBase + 2] - 1;
        }

        int walkCount = 0;

        for (int row = cellY1; row <= cellY2; row++) {
            for (int col = cellX1; col <= cellX2; col++) {
                int idx = row * intTableN[layerBase + 1] + col;
                int cellValue = byteBufferO[idx] & 255;
                if ((cellValue & 3) == 2) {
                    // With out null only a count is made, and the break leaves just the column
                    // loop, so each row adds at most one.
                    if (out == null) {
                        walkCount++;
                        break;
                    }
                    // A full out ends only the current row; later rows are still scanned.
                    if (walkCount >= out.length) {
                        break;
                    }
                    // Cell 37 holding 14 gives 37 << 8 | 3 = 9475.
                    out[walkCount++] = idx << 8 | cellValue >> 2;
                }
            }
        }
        return walkCount;
    }
}
