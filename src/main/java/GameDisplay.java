import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameDisplay {

    // ── Archive / resource I/O ───────────────────────────────────────────

    /** Archive offset table read from "/d"; entry i starts at {@code archiveOffsets[i]}. */
    private static int[] archiveOffsets = null;

    /** Raw concatenated bytes of all resource entries loaded from the "/d" JAR resource. */
    private static byte[] archiveData = null;

    // ── Global runtime configuration ─────────────────────────────────────

    /** CRC-32 lookup table (256 entries), built by {@link #initCrcTable}. */
    private static int[] crcTable;

    // ── Audio ────────────────────────────────────────────────────────────

    /** Currently active MIDI music player instance. */
    public static Player player = null;

    /** Music is muted while this is {@code true}; see {@link #setSoundEnabled}. */
    public static boolean soundEnabled = true;

    public static boolean loopMusic = false;

    public static PlayerListener playerListener = null;

    // ── Rendering ────────────────────────────────────────────────────────

    /** Width of the game display surface in pixels, set during initialization. */
    public static int frameRate;

    /** Height of the game display surface in pixels, set during initialization. */
    public static int playerState;

    /** DirectGraphics target used by {@link #drawImageFrame} for flipped draws. */
    public static DirectGraphics directGraphics;

    /** Off-screen buffer the size of one tile cell. */
    private static SpriteSheet activeMenu = null;

    /** DirectGraphics wrapper for the graphics context of {@link #activeMenu}. */
    private static DirectGraphics bufferDirectGraphics = null;

    /** Off-screen back-buffer into which the tile layer is drawn. */
    private static SpriteSheet activeLayer = null;

    /** Graphics context of the tile layer back-buffer. */
    private static Graphics graphics = null;

    /** Width of the off-screen tile back-buffer in pixels. */
    private static int tileBufferWidth;

    /** Height of the off-screen tile back-buffer in pixels. */
    private static int tileBufferHeight;

    // ── Game state (raw / unclassified) ──────────────────────────────────

    public static int counter = 0;

    private static int[] rowOffsets = null;

    private static int[] colOffsets = null;

    private static int[] cellOffsets = null;

    /** Shared pseudo-random number generator, created by {@link #initialize}. */
    public static Random random = null;

    public static int bitPosition;

    public static byte[] bitBuffer;

    public static int currentTrack = -1;

    private static int lastTrack = -1;

    private static int musicFlags = 0;

    public static SpriteSheet iconImages;

    public static SpriteSheet hudImage;

    public static AnimatedSprite menuSprite;

    public static int[] levelTileIds;

    public static short[] levelTileFlags;

    public static int counterA;

    public static char[] charBufferA = null;

    public static byte[] byteBufferA = null;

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

    public static short[] shortTableE;

    public static short[] shortTableF;

    public static int[] intTableG;

    public static int[] intTableH;

    public static int[] intTableI;

    public static int tableCount = 0;

    public static int[] effectKeys;

    public static int[] effectValues;

    public static int effectHead;

    public static int effectCount;

    public static int gridCellW;

    public static int flags;

    public static int effect;

    public static int gridOffsetY;

    public static int gridStride;

    public static Player2 currentScreen;

    public static int healthBarFill;
    public static int scrollY;
    public static int cursorZ;
    public static int[] valueTable;
    public static int gaugeValue;
    public static int elapsedTicks;
    public static int cameraX;
    public static int cameraY;
    public static int lastMapIndex;
    public static int stateIndex;
    public static SpriteSheet[] sheetPool;
    public static boolean activeFlag;
    public static byte[] dataBytes;
    public static byte[] extraBytes;
    public static byte[] spareBytes;

    public static int bitOffsetA;
    public static int bitOffsetB;
    public static int bitOffsetC;
    public static int bitOffsetD;
    public static int offsetJ;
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
    public static int drawY;
    public static int spriteIndex = 0;
    public static int lineHeight;
    public static int spacing;
    public static int animTick;
    public static byte attributes;
    public static char[] charBuffer2;
    public static SpriteSheet iconSheet;
    public static SpriteSheet fontSheet;
    public static char[] charBufferD;

    public static int[] lineRanges;

    public static int animCount;

    public static int animLimit;
    public static int frameIndex;
    public static int frameCount;
    public static boolean flagB;

    public static AnimatedSprite currentLoader = null;

    private static short[] shortTableG = null;

    private static Object[] objectArrayC = null;

    public static int phase;
    public static int dirtyFlags;
    public static int levelNumber;
    public static int defaultWidth;
    public static int cursorValue;
    public static int itemIndex;
    public static int itemCount;
    public static int activeLetter;
    public static int cellX;
    public static int cellY;
    public static int cellW;
    public static int bottomOffset;
    public static int blinkPhase;

    public static int[] intTableN = null;

    public static TileLayer[] buttons = null;

    public static SpriteSheet[] imageSetArrayE = null;

    public static byte[] byteBufferO = null;

    private static byte[] dataBuffer = null;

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

    /**
     * Loads the full game archive from the "/d" JAR resource into memory, unless it is already loaded.
     * Reads a header (an unused int, the entry count, then the offset table) followed by the raw data blob.
     *
     * @param midlet the MIDlet instance, used to obtain the class for resource loading
     * @return always {@code true} (I/O failures are silently swallowed)
     */
    public static boolean loadArchive(MIDlet midlet) {

        // Loaded once; later calls reuse the data already in memory.
        if (archiveData != null) {
            return true;
        }

        DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream("/d"));

        try
        {
            // The first little-endian int of the header is not used.
            stream.readByte();
            stream.readByte();
            stream.readByte();
            stream.readByte();
            int count = (stream.readByte() & 255)
                     + ((stream.readByte() & 255) << 8)
                     + ((stream.readByte() & 255) << 16)
                     + ((stream.readByte() & 255) << 24);
            // The header count is one less than the number of offsets. The extra offset marks the
            // end of the last entry.
            ++count;
            archiveOffsets = new int[count];

            int i;
            for(i = 0; i < archiveOffsets.length; ++i)
            {
                archiveOffsets[i] = (stream.readByte() & 255)
                                     + ((stream.readByte() & 255) << 8)
                                     + ((stream.readByte() & 255) << 16)
                                     + ((stream.readByte() & 255) << 24);
            }

            // Offsets are absolute file positions. Subtracting the first one gives the blob's size
            // and turns each offset into an index into archiveData.
            archiveData = new byte[archiveOffsets[i - 1] - archiveOffsets[0]];
            int offset = 0;
            int read;

            // A single read may return fewer bytes than asked, so reading repeats until the blob
            // is full or the stream ends.
            do
            {
                read = stream.read(archiveData, offset, archiveData.length - offset);
                offset += read;
            }
            while(read != -1 && offset < archiveData.length);
        }
        catch (IOException e)
        {
        }

        stream = null;
        collectGarbage();
        return true;
    }

    /**
     * Releases the in-memory archive data and offset table.
     */
    public static void clearArchive()
    {
        archiveOffsets = null;
        archiveData = null;
    }

    /**
     * Builds a SpriteSheet from consecutive archive entries, decoding each entry as an image.
     *
     * @param firstEntry index of the first entry
     * @param lastOffset offset of the last entry from {@code firstEntry}
     * @return the new SpriteSheet holding {@code lastOffset + 1} images
     */
    public static SpriteSheet loadImageSet(int firstEntry, int lastOffset)
    {
        int count = lastOffset + 1;
        SpriteSheet sheet = new SpriteSheet(count);

        // Reads entries firstEntry through firstEntry + lastOffset. Example: 10 and 2 load entries
        // 10, 11 and 12.
        for (int i = 0; i < count; i++) {
            byte[] bytes = readEntry(firstEntry + i);
            setImage(sheet, i, Image.createImage(bytes, 0, bytes.length));
        }

        sheet.resourceId = firstEntry;
        return sheet;
    }

    /**
     * Opens entry {@code entryIndex}, reads the entire blob into a new ByteReader.
     *
     * @param entryIndex the entry index
     * @return a ByteReader wrapping the entry bytes
     */
    public static ByteReader openEntry(int entryIndex)
    {
        return new ByteReader(readEntry(entryIndex), entryIndex);
    }

    /**
     * Returns the byte size of the entry being read by this cursor.
     *
     * @param reader the ByteReader cursor
     * @return the entry size in bytes
     */
    public static int readEntryLength(ByteReader reader)
    {
        return getEntrySize(reader.entryIndex);
    }

    /**
     * Reads 4 bytes little-endian from the cursor and advances by 4.
     *
     * @param reader the ByteReader cursor
     * @return the 32-bit value
     */
    public static int readIntLE(ByteReader reader)
    {
        // Java evaluates operands left to right, so the four post-increments read the bytes in
        // order from lowest to highest.
        return (reader.buffer[reader.position++] & 255)
             + ((reader.buffer[reader.position++] & 255) << 8)
             + ((reader.buffer[reader.position++] & 255) << 16)
             + ((reader.buffer[reader.position++] & 255) << 24);
    }

    /**
     * Extracts {@code length} bytes from the cursor's current position, copies them
     * into a new array, and advances the cursor.
     *
     * @param reader the ByteReader cursor
     * @param length number of bytes to read
     * @return a new byte array containing the read bytes
     */
    public static byte[] readBytes(ByteReader reader, int length)
    {
        byte[] bytes = null;
        bytes = new byte[length];
        // Throws if fewer than length bytes remain after the cursor.
        System.arraycopy(reader.buffer, reader.position, bytes, 0, bytes.length);
        reader.position += length;
        return bytes;
    }

    /**
     * Reads entry {@code entryIndex} from the archive and returns its raw bytes.
     * Convenience wrapper around the private readEntry helper.
     *
     * @param entryIndex the resource entry index
     * @return a new byte array containing the resource data
     */
    public static byte[] getEntryBytes(int entryIndex) {
        return readEntry(entryIndex);
    }

    /**
     * Returns the byte size of entry {@code entryIndex} in the archive.
     * If the next offset is zero (gap entry), skips one additional offset.
     *
     * @param entryIndex the resource entry index
     * @return the entry size in bytes
     */
    private static int getEntrySize(int entryIndex)
    {
        // A zero offset after an entry is skipped once, and the size is taken up to the offset
        // after it. Example: offsets {100, 160, 0, 220} give entry 1 a size of 220 - 160 = 60.
        return (archiveOffsets[entryIndex + 1] == 0 ? archiveOffsets[entryIndex + 2] : archiveOffsets[entryIndex + 1]) - archiveOffsets[entryIndex];
    }

    /**
     * Reads the raw bytes of a single entry from the in-memory archive data blob.
     *
     * @param entryIndex the resource entry index
     * @return a new byte array containing the entry's raw data
     */
    private static byte[] readEntry(int entryIndex)
    {
        byte[] bytes = new byte[getEntrySize(entryIndex)];
        // Source position is relative to archiveData, which starts at archiveOffsets[0].
        System.arraycopy(archiveData, archiveOffsets[entryIndex] - archiveOffsets[0], bytes, 0, bytes.length);
        return bytes;
    }

    /**
     * Initializes the CRC-32 lookup table used by {@link #crc32}.
     * Uses the standard IEEE 802.3 polynomial.
     */
    public static void initCrcTable() {

        crcTable = new int[256];

        for (int n = 0; n < 256; ++n) {

            int value = n;

            for (int bit = 8; bit > 0; --bit) {

                if ((value & 1) == 1) {
                    // The table is reflected, shifting right: whenever the low bit is set, the
                    // polynomial constant is XORed in after the shift.
                    value = value >>> 1 ^ -306674912;
                } else {
                    value >>>= 1;
                }
            }

            crcTable[n] = value;
        }
    }

    /**
     * Computes the CRC-32 checksum of a byte range using the lookup table.
     *
     * @param data the data buffer
     * @param offset starting offset into the buffer
     * @param length number of bytes to process
     * @return the CRC-32 checksum as an int
     */
    public static int crc32(byte[] data, int offset, int length) {

        // Starts from all ones and inverts at the end. A zero length therefore returns ~(-1) = 0.
        int crc = -1;

        while(true) {

            int remaining = length;
            length = remaining - 1;

            if (remaining == 0) {
                return ~crc;
            }

            // Table lookups require initCrcTable to have run first.
            crc = crc >>> 8 ^ crcTable[(crc ^ data[offset++]) & 255];
        }
    }

    /**
     * Returns the current value of {@link #soundEnabled}.
     *
     * @return {@code true} while music is muted
     */
    public static boolean isSoundOn() {
        return soundEnabled;
    }

    /**
     * Toggles {@link #soundEnabled} by writing the inverse of its current value.
     *
     * @return the new value of {@link #soundEnabled}
     */
    public static boolean toggleSound() {
        return setSoundEnabled(!soundEnabled);
    }

    /**
     * Sets {@link #soundEnabled}. Setting it to {@code true} mutes music: the player is
     * closed, or only stopped when music loops. Setting it to {@code false} restarts a
     * looping player.
     *
     * @param muted the new value of {@link #soundEnabled}
     * @return the new value of {@link #soundEnabled}
     */
    public static synchronized boolean setSoundEnabled(boolean muted) {

        try {

            // Note the inverted meaning: true mutes. A looping player is only stopped, so unmuting
            // can restart it. A non-looping player is closed.
            if (muted) {

                soundEnabled = true;

                if (!loopMusic) {
                    stopMusic();
                } else if (player != null) {
                    player.stop();
                }

            } else {

                soundEnabled = false;

                // Unmuting restarts only looping music. A stopped non-looping track stays silent
                // until playMidi is called again.
                if (loopMusic) {
                    player.prefetch();
                    player.setLoopCount(-1);
                    player.start();
                }
            }

        } catch (Exception e) {
        }

        return soundEnabled;
    }

    /**
     * Plays a MIDI track from a resource file, unless music is muted or the current player
     * is neither closed nor prefetched. Stops current music first, creates a new
     * Player via {@link Manager#createPlayer}, adds the player listener, prefetches,
     * sets loop count based on {@link #loopMusic}, and starts playback.
     *
     * @param midlet the MIDlet instance, used to obtain the class for resource loading
     * @param resourcePath the resource path of the MIDI file
     */
    public static synchronized void playMidi(MIDlet midlet, String resourcePath) {

        try {

            if (soundEnabled) {
                return;
            }

            // Player states 0 and 300 are CLOSED and PREFETCHED. A player in any other state, such
            // as one that is playing, is left running and the request is ignored.
            if (player != null && player.getState() != 0 && player.getState() != 300) {
                return;
            }

            // The old player is released before the new one is created.
            stopMusic();
            player = Manager.createPlayer(midlet.getClass().getResourceAsStream(resourcePath), "audio/midi");

            if (playerListener != null) {
                player.addPlayerListener(playerListener);
            }

            player.prefetch();

            if (loopMusic) {
                player.setLoopCount(-1);
            } else {
                player.setLoopCount(1);
            }

            player.start();

        } catch (Exception e) {
        }
    }

    /**
     * Stops the current music player: calls stop, deallocate, and close in sequence,
     * each wrapped in independent try/catch. Removes the player listener if set.
     */
    public static synchronized void stopMusic() {

        if (player == null) {
            return;
        }

        // Each step has its own try, so a failure in one still lets the rest run and player is
        // always cleared.
        try {
            player.stop();
        } catch (Exception e) {
        }

        try {
            player.deallocate();
        } catch (Exception e) {
        }

        try {
            player.close();
        } catch (Exception e) {
        }

        try {
            if (playerListener != null) {
                player.removePlayerListener(playerListener);
            }
        } catch (Exception e) {
        }

        player = null;
    }

    /**
     * Initializes the game engine: loads the archive, creates the RNG, sets up the
     * CRC table, stores the display size, and allocates the off-screen buffers.
     *
     * @param midlet      the MIDlet instance, forwarded to {@link #loadArchive}
     * @param gameWidth   the width of the game display surface in pixels
     * @param gameHeight  the height of the game display surface in pixels
     * @param tileWidth   forwarded to {@link #initBuffers} as the tile cell width in pixels
     * @param tileHeight  forwarded to {@link #initBuffers} as the tile cell height in pixels
     * @param reserved    forwarded to {@link #initBuffers}
     */
    public static void initialize(MIDlet midlet, int gameWidth, int gameHeight, int tileWidth, int tileHeight, int reserved) {

        if (!loadArchive(midlet)) {
            return;
        }

        random = new Random();
        initCrcTable();
        frameRate = gameWidth;
        playerState = gameHeight;
        // Must come after frameRate and playerState are set, because initBuffers sizes the tile
        // buffer from them.
        initBuffers(reserved, tileWidth, tileHeight);
    }

    /**
     * Full teardown: stops music, drops the RNG, bit buffer and CRC table,
     * releases the off-screen buffers and the archive.
     */
    public static void release2() {

        stopMusic();
        random = null;
        bitBuffer = null;
        crcTable = null;
        releaseBuffers2();
        clearArchive();
    }

    /**
     * Loads save data from the "savGF" RecordStore into {@code saveData}.
     * If the store is empty, the current contents of {@code saveData} are stored first.
     *
     * @param saveData the buffer to fill
     */
    public static void loadSaveData(byte[] saveData) {

        try {

            // Opening with true creates the store on first use.
            RecordStore rs = RecordStore.openRecordStore("savGF", true);

            // On first run, the values passed in are written as the initial record.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(saveData, 0, saveData.length);
            }

            // The store keeps a single record, which RMS numbers 1 as the first one added.
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            // Copies saveData.length bytes. A stored record shorter than that throws, the
            // exception is swallowed, and saveData keeps the values passed in.
            System.arraycopy(data, 0, saveData, 0, saveData.length);
            data = null;
            rs = null;
            collectGarbage();

        } catch (Exception e) {
        }
    }

    /**
     * Saves game data to a RecordStore entry.
     * Opens (or creates) the store, adds the record on first save,
     * and updates it on subsequent saves.
     *
     * @param saveData the byte array to persist
     */
    public static void saveData(byte[] saveData) {

        try {

            RecordStore rs = RecordStore.openRecordStore("savGF", true);

            if (rs.getNumRecords() == 0) {
                rs.addRecord(saveData, 0, saveData.length);
            } else {
                // Overwrites record 1 in place, so the store never grows beyond one record.
                rs.setRecord(1, saveData, 0, saveData.length);
            }

            rs.closeRecordStore();
            rs = null;
            collectGarbage();

        } catch (Exception e) {
        }
    }

    /**
     * Triggers device vibration for 1000 ms as a haptic feedback pulse.
     *
     * @param display the current display (unused)
     */
    public static void vibrate(Display display) {

        try {
            // Vibrates at level 100 for 1000 ms. A device that cannot vibrate throws
            // IllegalStateException, which is ignored.
            DeviceControl.startVibra(100, 1000L);
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Draws part of an image, clipped to the destination rectangle, with optional flipping.
     * Supports horizontal flip (bit 1 of {@code flip}) and vertical flip (bit 0 of {@code flip});
     * flipped draws go through {@link #directGraphics}.
     *
     * @param g the target graphics
     * @param image the source SpriteSheet
     * @param x destination x
     * @param y destination y
     * @param anchor anchor flags used for flipped draws
     * @param srcX source rectangle x offset
     * @param srcY source rectangle y offset
     * @param width source rectangle width
     * @param height source rectangle height
     * @param flip flip mode: 0=none, 1=vertical, 2=horizontal, 3=both
     */
    public static void drawImageFrame(Graphics g, SpriteSheet image, int x, int y, int anchor, int srcX, int srcY, int width, int height, int flip) {
        // The caller's clip is saved so it can be restored after the temporary narrowing below.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        // Apply a temporary clip to restrict drawing to the destination rectangle.
        g.clipRect(x, y, width, height);

        // Offsetting by the source origin puts (srcX, srcY) at (x, y), and the clip hides the rest
        // of the image.
        if (flip == 0) {
            // Simple case: just draw the source image with the position adjusted.
            g.drawImage(image.images[0], x - srcX, y - srcY, 20);
        } else {
            int adjustedX = srcX;
            int adjustedY = srcY;
            int frame = 0;

            // Manipulation flags for the DirectGraphics draw call.
            int manipulation = 0;

            // Check for horizontal (left-right) flip
            if ((flip & 2) != 0) {
                manipulation |= 8192; // Set flip-left-right bit for final drawImage call
                // Mirror the source x offset to account for the flip
                adjustedX = image.images[0].getWidth() - (srcX + width);
            }

            // Check for vertical (top-bottom) flip
            if ((flip & 1) != 0) {
                manipulation |= 16384; // Set flip-top-bottom bit for final drawImage call
                // Mirror the source y offset to account for the flip
                adjustedY = image.images[0].getHeight() - (srcY + height);
            }

            // Mirrored offsets keep the same source region under the clip. Example: image width
            // 64, srcX 16, width 16 gives adjustedX 32. This path draws through directGraphics
            // rather than g, so the clip only applies when directGraphics wraps this same g.
            directGraphics.drawImage(image.images[frame], x - adjustedX, y - adjustedY, anchor, manipulation);
        }

        // Restore the original clipping region on the graphics context.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Draws an image onto a DirectGraphics target, offset so the given source region
     * lands at the origin, with optional flip.
     * Supports horizontal flip (bit 1) and vertical flip (bit 0).
     *
     * @param dg the target DirectGraphics
     * @param src the source SpriteSheet
     * @param srcX region x
     * @param srcY region y
     * @param width region width (used for flip offset calculation)
     * @param height region height (used for flip offset calculation)
     * @param flip flip mode: 0=none, 1=vertical, 2=horizontal, 3=both
     */
    public static void drawImageFlipped(DirectGraphics dg, SpriteSheet src, int srcX, int srcY, int width, int height, int flip) {
        // Initialize local coordinates with the input region coordinates.
        int adjustedX = srcX;
        int adjustedY = srcY;
        int frame = 0;
        // Manipulation flags for the DirectGraphics draw call.
        int manipulation = 0;

        // Check for horizontal (left-right) flip
        if ((flip & 2) != 0) {
            manipulation |= 8192; // Set the flip-left-right flag for DirectGraphics
            // Mirror the region x offset for the upcoming flip.
            adjustedX = src.images[0].getWidth() - (srcX + width);
        }

        // Check for vertical (top-bottom) flip
        if ((flip & 1) != 0) {
            manipulation |= 16384; // Set the flip-top-bottom flag for DirectGraphics
            // Mirror the region y offset for the upcoming flip.
            adjustedY = src.images[0].getHeight() - (srcY + height);
        }

        // The coordinates are negated, and the flip is done by DirectGraphics.
        dg.drawImage(src.images[frame], -adjustedX, -adjustedY, 20, manipulation);
    }

    /**
     * Allocates the two off-screen buffers used for rendering, unless already allocated.
     * One buffer is sized to a single tile cell (tileWidth×tileHeight); the tile layer
     * buffer covers the screen plus two or three extra tiles on each axis.
     * Graphics and DirectGraphics wrappers are cached for the buffers.
     *
     * @param reserved not used
     * @param tileWidth tile cell width in pixels
     * @param tileHeight tile cell height in pixels
     */
    public static void initBuffers(int reserved, int tileWidth, int tileHeight) {

        if (activeLayer != null) {
            return;
        }

        // Only activeLayer is checked as the guard, so both buffers are created together or not at
        // all.
        activeMenu = createImageSet(tileWidth, tileHeight);
        bufferDirectGraphics = DirectUtils.getDirectGraphics(activeMenu.images[0].getGraphics());
        // The buffer holds the whole tiles covering the screen, plus one more for a partial tile,
        // plus two tiles of margin for scrolling. Example: width 176, tile 16 gives (11 + 2 + 0) *
        // 16 = 208, and width 170 gives (10 + 2 + 1) * 16 = 208.
        tileBufferWidth = (frameRate / tileWidth + 2 + (frameRate % tileWidth > 0 ? 1 : 0)) * tileWidth;
        tileBufferHeight = (playerState / tileHeight + 2 + (playerState % tileHeight > 0 ? 1 : 0)) * tileHeight;
        activeLayer = createImageSet(tileBufferWidth, tileBufferHeight);
        graphics = activeLayer.images[0].getGraphics();
    }

    /**
     * Releases the two off-screen buffers, nulling the cached
     * references so they can be garbage-collected.
     */
    public static void releaseBuffers2() {

        releaseImages(activeLayer);
        activeLayer = null;
        releaseImages(activeMenu);
        activeMenu = null;
        bufferDirectGraphics = null;
    }

    /**
     * Detaches the arrays from a TileLayer for cleanup.
     *
     * @param layer the TileLayer to clear
     */
    public static void clearTileLayer(TileLayer layer)
    {
        layer.tiles = null;
        layer.config = null;
        layer.tileImages = null;
    }

    /**
     * Replaces the tile at a map position and optionally redraws the affected cell.
     * The new tile data is encoded as two bytes: {@code lo} (low byte) and
     * {@code hi << 8} (high byte).
     *
     * @param layer    the target tile layer
     * @param locX     map x position (in tiles)
     * @param locY     map y position (in tiles)
     * @param lo       low byte of the tile value
     * @param hi       high byte of the tile value
     * @param redraw   if {@code true}, immediately renders the new tile into the off-screen buffer
     */
    public static void setTileAndRefresh(TileLayer layer, int locX, int locY, int lo, int hi, boolean redraw) {

        // The map is row-major with config[0] tiles per row. The low byte of the stored value is
        // lo and the high byte is hi.
        layer.tiles[locY * layer.config[0] + locX] = (short)((hi & 255) << 8 | lo & 255);

        if (!redraw) {
            return;
        }

        int bufferW = activeLayer.images[0].getWidth();
        int bufferH = activeLayer.images[0].getHeight();
        int tileW = layer.config[2];
        int tileH = layer.config[3];
        int tileX = locX * tileW;
        int tileY = locY * tileH;
        // Rounds the viewport's left edge down to a tile boundary. The buffer position is then
        // computed relative to that tile-aligned origin.
        int viewX = layer.config[4] / tileW * tileW;
        int viewY = layer.config[5] / tileH * tileH;
        // Converts the map position to a wrapped back-buffer position. Example: bufferX 200, tile
        // 32 px to the right of the view, buffer width 208 gives (200 + 32 + 208) % 208 = 24.
        drawTileAt(layer, (layer.bufferX + (tileX - viewX) + bufferW) % bufferW, (layer.bufferY + (tileY - viewY) + bufferH) % bufferH, lo & 255, (lo & '\uff00') >> 8);
    }

    /**
     * Sets the tile-layer viewport position and size, clamping width/height to the screen size.
     * Unless index 10 of {@link TileLayer#config} holds {@code Integer.MAX_VALUE},
     * the old position is saved at indices 10-11.
     * Finalizes via {@link #updateViewport}.
     *
     * @param layer   the tile layer to configure
     * @param x       target viewport left edge in pixels
     * @param y       target viewport top edge in pixels
     * @param w       target viewport width (clamped to {@link #frameRate})
     * @param h       target viewport height (clamped to {@link #playerState})
     */
    public static void setViewport(TileLayer layer, int x, int y, int w, int h) {

        // The back-buffer only covers the screen plus a margin of tiles, so a larger view would
        // not fit in it.
        if (w > frameRate) {
            w = frameRate;
        }

        if (h > playerState) {
            h = playerState;
        }

        // config[10..11] hold the previous position that updateViewport subtracts to get the
        // scroll delta. Integer.MAX_VALUE in config[10] leaves them untouched.
        if (layer.config[10] != Integer.MAX_VALUE) {
            layer.config[10] = layer.config[4];
            layer.config[11] = layer.config[5];
        }

        layer.config[4] = x;
        layer.config[5] = y;
        layer.config[6] = w;
        layer.config[7] = h;
        updateViewport(layer);
    }

    /**
     * Renders a tile layer from its off-screen back-buffer onto the target graphics.
     * Blits up to four rectangles, since the visible area may wrap around the buffer edges.
     * Does nothing if the viewport does not intersect the layer area.
     *
     * @param layer the tile layer to draw
     * @param g     the target graphics context
     * @param x     target x offset on screen
     * @param y     target y offset on screen
     */
    public static void drawTileLayer(TileLayer layer, Graphics g, int x, int y) {

        // config[8] and config[9] are the layer's extent in pixels. A view entirely outside it
        // draws nothing.
        if (layer.config[4] + layer.config[6] <= 0 || layer.config[4] >= layer.config[8]
                || layer.config[5] + layer.config[7] <= 0 || layer.config[5] >= layer.config[9]) {
            return;
        }

        // A view starting left of or above the layer shifts the drawing right or down by that
        // amount, so the layer's edge stays in place on screen.
        if (layer.config[4] < 0) {
            x -= layer.config[4];
        }

        if (layer.config[5] < 0) {
            y -= layer.config[5];
        }

        // The back-buffer wraps on both axes, so the view is drawn as up to four pieces. These are
        // top-left from (bufferX, bufferY), bottom-left from y = 0, bottom-right from (0, 0) and
        // top-right from x = 0. Pieces with zero width or height are skipped.
        if (layer.dirtyW1 > 0 && layer.dirtyH1 > 0) {
            drawImageFrame(g, activeLayer, x, y, 20, layer.bufferX, layer.bufferY, layer.dirtyW1, layer.dirtyH1, 0);
        }

        if (layer.dirtyW1 > 0 && layer.dirtyH2 > 0) {
            drawImageFrame(g, activeLayer, x, y + layer.dirtyH1, 20, layer.bufferX, 0, layer.dirtyW1, layer.dirtyH2, 0);
        }

        if (layer.dirtyW2 > 0 && layer.dirtyH2 > 0) {
            drawImageFrame(g, activeLayer, x + layer.dirtyW1, y + layer.dirtyH1, 20, 0, 0, layer.dirtyW2, layer.dirtyH2, 0);
        }

        if (layer.dirtyW2 > 0 && layer.dirtyH1 > 0) {
            drawImageFrame(g, activeLayer, x + layer.dirtyW1, y, 20, 0, layer.bufferY, layer.dirtyW2, layer.dirtyH1, 0);
        }
    }

    /**
     * Stores the pending position that {@link #redrawRegion} uses as the buffer origin.
     *
     * @param layer the tile layer
     * @param x     pending x position
     * @param y     pending y position
     */
    public static void setScrollOffset(TileLayer layer, int x, int y) {

        layer.pendingX = x;
        layer.pendingY = y;
    }

    /**
     * Computes and executes the scroll delta for a tile layer viewport.
     * Clamps the new viewport to the layer bounds, determines the scroll delta,
     * and if it is at most one tile calls {@link #scrollTileLayer} for a delta redraw,
     * otherwise {@link #redrawRegion} for a full buffer redraw.
     *
     * @param layer the tile layer to update
     */
    private static void updateViewport(TileLayer layer) {

        int tileW = layer.config[2];
        int tileH = layer.config[3];
        int left = layer.config[4];
        int top = layer.config[5];
        int width = layer.config[6];
        int height = layer.config[7];

        if (left >= layer.config[8] || top >= layer.config[9] || left + width <= 0 || top + height <= 0) {
            return;
        }

        int dx = left - layer.config[10];
        int dy = top - layer.config[11];

        // With no movement nothing is recorded or drawn, and config[10..11] stay as they were.
        if (dx == 0 && dy == 0) {
            return;
        }

        // Bits set when the view is clipped: 1 at the left edge, 2 at the right, 4 at the bottom
        // and 8 at the top. scrollTileLayer draws no new row or column at a flagged edge.
        int edgeMask = 0;

        if (left < 0) {
            width += left;
            left = 0;
            edgeMask |= 1;
        }

        if (top < 0) {
            height += top;
            top = 0;
            edgeMask |= 8;
        }

        // Uses >=, so a view that ends exactly at the layer's right edge also counts as being at
        // the boundary.
        if (left + width >= layer.config[8]) {
            width = layer.config[8] - left;
            edgeMask |= 2;
        }

        if (top + height >= layer.config[9]) {
            height = layer.config[9] - top;
            edgeMask |= 4;
        }

        // A jump of more than one tile on either axis cannot be patched by drawing a single row or
        // column, so the whole view is repainted instead.
        if (Math.abs(dx) > tileW || Math.abs(dy) > tileH) {
            redrawRegion(layer, left, top, width, height);
        } else {
            scrollTileLayer(layer, dx, dy, left, top, width, height, edgeMask);
        }

        // The clipped position is stored, not the raw one. The next delta is therefore measured
        // against what is actually in the back-buffer.
        layer.config[10] = left;
        layer.config[11] = top;
    }

    /**
     * Forces a full redraw of a viewport region into the back-buffer.
     * Iterates over all tiles in the visible area, renders each into the off-screen buffer,
     * and resets the wrap rectangles to a single full-size one.
     *
     * @param layer    the tile layer
     * @param x        viewport left edge
     * @param y        viewport top edge
     * @param w        viewport width
     * @param h        viewport height
     */
    private static void redrawRegion(TileLayer layer, int x, int y, int w, int h) {

        int tileW = layer.config[2];
        int tileH = layer.config[3];
        int firstCol = x / tileW;
        int lastCol = (x + w - 1) / tileW;
        int firstRow = y / tileH;
        int lastRow = (y + h - 1) / tileH;
        int rowStart = firstRow * layer.config[0];
        // The buffer origin is pendingX rounded up to a whole tile. Example: pendingX 5 with tileW
        // 16 gives 16, and pendingX 0 gives 0.
        layer.bufferX = (layer.pendingX + tileW - 1) / tileW * tileW;
        layer.bufferY = (layer.pendingY + tileH - 1) / tileH * tileH;
        int destY = layer.bufferY;

        for (int row = firstRow; row <= lastRow; ++row) {

            int destX = layer.bufferX;

            for (int col = firstCol; col <= lastCol; ++col) {

                short tile = layer.tiles[rowStart + col];
                drawTileAt(layer, destX, destY, tile & 255, ((tile & '\uff00') >> 8));
                destX += tileW;
            }

            rowStart += layer.config[0];
            destY += tileH;
        }

        // Tiles are drawn from tile boundaries, so the origin is advanced by the sub-tile part of
        // x. Example: x 37, tileW 16 adds 5.
        layer.bufferX += x % tileW;
        layer.bufferY += y % tileH;
        layer.dirtyW1 = w;
        layer.dirtyH1 = h;
        layer.dirtyW2 = 0;
        layer.dirtyH2 = 0;
        layer.dirtyLeft = x / tileW * tileW;
        layer.dirtyTop = y / tileH * tileH;
        // Rounds the right edge up to a tile multiple. Example: x + w = 170, tileW 16 gives (170 +
        // 16) / 16 * 16 = 176, while 160 stays 160.
        layer.dirtyRight = (x + w + ((x + w) % tileW > 0 ? tileW : 0)) / tileW * tileW;
        layer.dirtyBottom = (y + h + ((y + h) % tileH > 0 ? tileH : 0)) / tileH * tileH;
    }

    /**
     * Scrolls the rendering buffer of a TileLayer and redraws only
     * newly exposed tile rows/columns.
     *
     * @param layer    the tile layer
     * @param dx       horizontal delta (+ = right, - = left)
     * @param dy       vertical delta   (+ = down,  - = up)
     * @param left     current visible-region left edge (pixels)
     * @param top      current visible-region top  edge (pixels)
     * @param width    visible-region width  (pixels)
     * @param height   visible-region height (pixels)
     * @param edgeMask bitmask indicating which edges are at the level boundary
     *                 (bit 0 = left, bit 1 = right, bit 2 = bottom, bit 3 = top);
     *                 no new row/column is drawn at such an edge
     */
    private static void scrollTileLayer(TileLayer layer, int dx, int dy, int left, int top, int width, int height, int edgeMask) {

        boolean needRedraw = false;
        boolean redrawRow = false;
        int columnBufferX = 0;
        int columnIndex = 0;
        int rowBufferY = 0;
        int rowIndex = 0;
        int tileW = layer.config[2];
        int tileH = layer.config[3];
        // Moves the wrap origin by the scroll delta. Adding the buffer width keeps the left
        // operand non-negative for a leftward delta, because the caller only passes deltas of at
        // most one tile. Example: bufferX 4, dx -8, width 208 gives (4 - 8 + 208) % 208 = 204.
        layer.bufferX = (layer.bufferX + dx + tileBufferWidth) % tileBufferWidth;
        layer.bufferY = (layer.bufferY + dy + tileBufferHeight) % tileBufferHeight;

        if (dx > 0) {
            // Scrolling right: the tile column at the right edge of the view comes into sight
            needRedraw = (left >= layer.dirtyRight - width) && ((edgeMask & 2) == 0);
            columnIndex = (left + width) / tileW;
            columnBufferX = (layer.bufferX + width + tileBufferWidth) % tileBufferWidth;
        } else if (dx < 0) {
            // Scrolling left: the tile column at the left edge of the view comes into sight
            needRedraw = (left < layer.dirtyLeft) && ((edgeMask & 1) == 0);
            columnIndex = left / tileW;
            columnBufferX = layer.bufferX;
        }

        // The visible width is split at the buffer's right edge. dirtyW1 runs from bufferX to the
        // edge and dirtyW2 is the part that wraps to x = 0. Example: buffer 208, bufferX 180,
        // width 176 gives W1 28 and W2 148.
        if (dx != 0) {
            layer.dirtyW1 = tileBufferWidth - layer.bufferX;
            if (layer.dirtyW1 >= width) {
                layer.dirtyW1 = width;
                layer.dirtyW2 = 0;
            } else {
                layer.dirtyW2 = width - layer.dirtyW1;
            }

            // Only the single column entering the view is drawn. The other columns are already in
            // the back-buffer from earlier frames.
            if (needRedraw) {
                int firstRow = top / tileH;
                int lastRow = (top + height - 1) / tileH;
                int destY = layer.bufferY;
                int rowStart = firstRow * layer.config[0];

                for (int row = firstRow; row <= lastRow; ++row) {
                    short tile = layer.tiles[rowStart + columnIndex];
                    drawTileAt(layer, columnBufferX, destY, tile & 255, (tile & '\uff00') >> 8);
                    rowStart += layer.config[0];
                    // Rows wrap vertically in the back-buffer just as columns do, so a column can
                    // continue from the bottom edge to the top.
                    destY = (destY + tileH + tileBufferHeight) % tileBufferHeight;
                }

                // From here on needRedraw means "something was drawn". It decides below whether
                // the tile-aligned dirty bounds are recomputed.
                needRedraw = true;
            }
        }

        if (dy > 0) {
            // Scrolling down: the tile row at the bottom edge of the view comes into sight
            redrawRow = (top >= layer.dirtyBottom - height) && ((edgeMask & 4) == 0);
            rowIndex = (top + height) / tileH;
            rowBufferY = (layer.bufferY + height + tileBufferHeight) % tileBufferHeight;
        } else if (dy < 0) {
            // Scrolling up: the tile row at the top edge of the view comes into sight
            redrawRow = (top < layer.dirtyTop) && ((edgeMask & 8) == 0);
            rowIndex = top / tileH;
            rowBufferY = layer.bufferY;
        }

        if (dy != 0) {
            layer.dirtyH1 = tileBufferHeight - layer.bufferY;
            if (layer.dirtyH1 >= height) {
                layer.dirtyH1 = height;
                layer.dirtyH2 = 0;
            } else {
                layer.dirtyH2 = height - layer.dirtyH1;
            }

            if (redrawRow) {
                int firstCol = left / tileW;
                int lastCol = (left + width - 1) / tileW;
                int destX = layer.bufferX;
                int rowStart = rowIndex * layer.config[0];

                for (int col = firstCol; col <= lastCol; ++col) {
                    short tile = layer.tiles[rowStart + col];
                    drawTileAt(layer, destX, rowBufferY, tile & 255, (tile & '\uff00') >> 8);
                    destX = (destX + tileW + tileBufferWidth) % tileBufferWidth;
                }

                needRedraw = true;
            }
        }

        // The dirty bounds move only when a new row or column was drawn. Without a draw they keep
        // describing the last painted area, so the next scroll can still detect when a fresh edge
        // is reached.
        if (needRedraw) {
            layer.dirtyLeft = (left / tileW) * tileW;
            layer.dirtyTop = (top / tileH) * tileH;
            layer.dirtyRight = (left + width + ((left + width) % tileW > 0 ? tileW : 0)) / tileW * tileW;
            layer.dirtyBottom = (top + height + ((top + height) % tileH > 0 ? tileH : 0)) / tileH * tileH;
        }
    }

}
