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

    /** Music is muted while this is {@code true}; see {@link #setMuted}. */
    public static boolean musicMuted = true;

    public static boolean loopMusic = false;

    public static PlayerListener playerListener = null;

    // ── Rendering ────────────────────────────────────────────────────────

    /** Width of the game display surface in pixels, set during initialization. */
    public static int displayWidth;

    /** Height of the game display surface in pixels, set during initialization. */
    public static int displayHeight;

    /** DirectGraphics target used by {@link #drawImageFrame} for flipped draws. */
    public static DirectGraphics directGraphics;

    /** Off-screen buffer the size of one tile cell. */
    private static SpriteSheet tileScratch = null;

    /** DirectGraphics wrapper for the graphics context of {@link #tileScratch}. */
    private static DirectGraphics tileScratchGraphics = null;

    /** Off-screen back-buffer into which the tile layer is drawn. */
    private static SpriteSheet tileBuffer = null;

    /** Graphics context of the tile layer back-buffer. */
    private static Graphics graphics = null;

    /** Width of the off-screen tile back-buffer in pixels. */
    private static int tileBufferWidth;

    /** Height of the off-screen tile back-buffer in pixels. */
    private static int tileBufferHeight;

    // ── Game state ───────────────────────────────────────────────────────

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


    public static SpriteSheet iconImages;

    public static SpriteSheet hudImage;

    public static AnimatedSprite menuSprite;


    public static short[] menuLines;

    public static int slotToDelete;

    public static char[] charBufferA = null;

    public static byte[] byteBufferA = null;

    public static int initStep;

    public static int[] enemyInfo;

    public static int[] objectInfo;

    public static short[] spriteSets;

    public static byte[] animRows;

    public static byte[] directionTable;

    public static byte[] enemyTypes;

    public static byte[] objectTypes;

    public static byte[] byteBufferG;

    public static short[] overrideTable;

    public static short[] triggerRecords;

    public static byte[] portraitIds;

    public static byte[] eventRecords;

    public static char[] versionText;

    public static int[] intTable2;

    public static AnimatedSprite[] sprites;

    public static SpriteSheet[] spriteSheets;

    public static Object[] spriteBounds;

    public static int[] spawnArgs;

    public static int[] hitTiles;

    public static SpriteSheet[] altSheets;

    public static Object[] spriteAnims;

    public static byte[] loadedSetIds;

    public static SpriteSheet[] typeSheets;

    public static byte[] setSlots;

    public static int cellCount;
    public static int counterD;
    public static int entryCursor;
    public static int spawnCount;

    public static short[] spawnX;

    public static short[] spawnY;

    public static int[] spawnInfo;

    public static int[] spawnActors;

    public static int[] spawnSaveBits;

    public static int tableCount = 0;

    public static int[] effectPositions;

    public static int[] effectValues;

    public static int effectHead;

    public static int effectCount;

    public static int particleCount;

    public static int flags;

    public static int damageColor;

    public static int pendingTarget;

    public static int waitTicks;

    public static Player2 hero;

    public static int healthBarFill;
    public static int pendingEvent;
    public static int bossMaxHealth;
    public static int[] valueTable;
    public static int bossHealth;
    public static int chainCount;
    public static int elapsedTicks;
    public static int slotSize;
    public static int slotsSize;
    public static int saveSlot;
    public static int stateIndex;
    public static SpriteSheet[] sheetPool;
    public static boolean activeFlag;
    public static byte[] dataBytes;
    public static byte[] extraBytes;
    public static byte[] spareBytes;

    public static int firedEventsOffset;
    public static int defeatedEnemiesOffset;
    public static int keysOffset;
    public static int visitedLevelsOffset;
    public static int levelCount;
    public static int eventFlagCount;
    public static int objectFlagCount;
    public static int enemyFlagCount;
    public static int keyCount;
    public static int cursorIndex;
    public static int screenWidth;
    public static int screenHeight;
    public static int viewportHeight;
    public static int offsetX;
    public static int offsetY;
    public static int drawX;
    public static int drawY;
    public static int spriteIndex = 0;
    public static int lineHeight;
    public static int spacing;
    public static int lineGap;
    public static byte heldActions;
    public static char[] digitBuffer;
    public static SpriteSheet iconSheet;
    public static SpriteSheet fontSheet;
    public static char[] textChars;

    public static int[] lineRanges;

    public static int charsDrawn;

    public static int charLimit;
    public static int frameIndex;
    public static int frameCount;

    public static AnimatedSprite hudSprite = null;

    private static short[] shortTableG = null;

    private static Object[] objectArrayC = null;

    public static int dialogTextId;
    public static int defaultWidth;
    public static int itemIndex;
    public static int itemCount;
    public static int portraitIndex;
    public static int cellX;
    public static int cellW;

    public static int[] layerInfo = null;

    public static TileLayer[] layers = null;

    public static SpriteSheet[] layerSheets = null;

    public static byte[] collisionMap = null;

    private static byte[] dataBuffer = null;

    public static int levelEntryCount = 0;

    public static short[] levelEntries = null;

    public static int firstTileId = -1;

    /** The high half names the map edge (1 top, 2 right, 3 bottom, 4 left) the hero enters by. */
    public static int entryInfo = 0;

    public static int firstSpriteId = -1;

    public static int firstObjectRef = -1;

    public static int startEventIndex = -1;

    public static int levelTrack = -1;

    public static int layerCount = 0;

    private static byte[] levelData = null;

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

        try
        {
            stream.close();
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
            setImageAt(sheet, i, Image.createImage(bytes, 0, bytes.length));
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
    public static ByteReader openResource(int entryIndex)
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
    public static int readHeader(ByteReader reader)
    {
        // Java evaluates operands left to right, so the four post-increments read the bytes in
        // order from lowest to highest.
        return (reader.data[reader.position++] & 255)
             + ((reader.data[reader.position++] & 255) << 8)
             + ((reader.data[reader.position++] & 255) << 16)
             + ((reader.data[reader.position++] & 255) << 24);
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
        byte[] bytes = new byte[length];
        // Throws if fewer than length bytes remain after the cursor.
        System.arraycopy(reader.data, reader.position, bytes, 0, bytes.length);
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
     * Returns the current value of {@link #musicMuted}.
     *
     * @return {@code true} while music is muted
     */
    public static boolean isMuted() {
        return musicMuted;
    }

    /**
     * Toggles {@link #musicMuted} by writing the inverse of its current value.
     *
     * @return the new value of {@link #musicMuted}
     */
    public static boolean toggleSound() {
        return setMuted(!musicMuted);
    }

    /**
     * Sets {@link #musicMuted}. Setting it to {@code true} mutes music: the player is
     * closed, or only stopped when music loops. Setting it to {@code false} restarts a
     * looping player.
     *
     * @param muted the new value of {@link #musicMuted}
     * @return the new value of {@link #musicMuted}
     */
    public static synchronized boolean setMuted(boolean muted) {

        try {

            // Note the inverted meaning: true mutes. A looping player is only stopped, so unmuting
            // can restart it. A non-looping player is closed.
            if (muted) {

                musicMuted = true;

                if (!loopMusic) {
                    stopMusic();
                } else if (player != null) {
                    player.stop();
                }

            } else {

                musicMuted = false;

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

        return musicMuted;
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

            if (musicMuted) {
                return;
            }

            // Player states 0 and 300 are CLOSED and PREFETCHED. A player in any other state, such
            // as one that is playing, is left running and the request is ignored.
            if (player != null && player.getState() != Player.CLOSED && player.getState() != Player.PREFETCHED) {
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
     * @param tileWidth   forwarded to {@link #initTileBuffers} as the tile cell width in pixels
     * @param tileHeight  forwarded to {@link #initTileBuffers} as the tile cell height in pixels
     * @param reserved    forwarded to {@link #initTileBuffers}
     */
    public static void initialize(MIDlet midlet, int gameWidth, int gameHeight, int tileWidth, int tileHeight, int reserved) {

        if (!loadArchive(midlet)) {
            return;
        }

        random = new Random();
        initCrcTable();
        displayWidth = gameWidth;
        displayHeight = gameHeight;
        // Must come after displayWidth and displayHeight are set, because initTileBuffers sizes the tile
        // buffer from them.
        initTileBuffers(reserved, tileWidth, tileHeight);
    }

    /**
     * Full teardown: stops music, drops the RNG, bit buffer and CRC table,
     * releases the off-screen buffers and the archive.
     */
    public static void releaseEngine() {

        stopMusic();
        random = null;
        bitBuffer = null;
        crcTable = null;
        releaseTileBuffers();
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

            // Manipulation flags for the DirectGraphics draw call.
            int manipulation = 0;

            // Check for horizontal (left-right) flip
            if ((flip & 2) != 0) {
                manipulation |= DirectGraphics.FLIP_HORIZONTAL; // Set flip-left-right bit for final drawImage call
                // Mirror the source x offset to account for the flip
                adjustedX = image.images[0].getWidth() - (srcX + width);
            }

            // Check for vertical (top-bottom) flip
            if ((flip & 1) != 0) {
                manipulation |= DirectGraphics.FLIP_VERTICAL; // Set flip-top-bottom bit for final drawImage call
                // Mirror the source y offset to account for the flip
                adjustedY = image.images[0].getHeight() - (srcY + height);
            }

            // Mirrored offsets keep the same source region under the clip. Example: image width
            // 64, srcX 16, width 16 gives adjustedX 32. This path draws through directGraphics
            // rather than g, so the clip only applies when directGraphics wraps this same g.
            directGraphics.drawImage(image.images[0], x - adjustedX, y - adjustedY, anchor, manipulation);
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
        // Manipulation flags for the DirectGraphics draw call.
        int manipulation = 0;

        // Check for horizontal (left-right) flip
        if ((flip & 2) != 0) {
            manipulation |= DirectGraphics.FLIP_HORIZONTAL; // Set the flip-left-right flag for DirectGraphics
            // Mirror the region x offset for the upcoming flip.
            adjustedX = src.images[0].getWidth() - (srcX + width);
        }

        // Check for vertical (top-bottom) flip
        if ((flip & 1) != 0) {
            manipulation |= DirectGraphics.FLIP_VERTICAL; // Set the flip-top-bottom flag for DirectGraphics
            // Mirror the region y offset for the upcoming flip.
            adjustedY = src.images[0].getHeight() - (srcY + height);
        }

        // The coordinates are negated, and the flip is done by DirectGraphics.
        dg.drawImage(src.images[0], -adjustedX, -adjustedY, 20, manipulation);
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
    public static void initTileBuffers(int reserved, int tileWidth, int tileHeight) {

        if (tileBuffer != null) {
            return;
        }

        // Only tileBuffer is checked as the guard, so both buffers are created together or not at
        // all.
        tileScratch = createImageSet(tileWidth, tileHeight);
        tileScratchGraphics = DirectUtils.getDirectGraphics(tileScratch.images[0].getGraphics());
        // The buffer holds the whole tiles covering the screen, plus one more for a partial tile,
        // plus two tiles of margin for scrolling. Example: width 176, tile 16 gives (11 + 2 + 0) *
        // 16 = 208, and width 170 gives (10 + 2 + 1) * 16 = 208.
        tileBufferWidth = (displayWidth / tileWidth + 2 + (displayWidth % tileWidth > 0 ? 1 : 0)) * tileWidth;
        tileBufferHeight = (displayHeight / tileHeight + 2 + (displayHeight % tileHeight > 0 ? 1 : 0)) * tileHeight;
        tileBuffer = createImageSet(tileBufferWidth, tileBufferHeight);
        graphics = tileBuffer.images[0].getGraphics();
    }

    /**
     * Releases the two off-screen buffers, nulling the cached
     * references so they can be garbage-collected.
     */
    public static void releaseTileBuffers() {

        releaseImages(tileBuffer);
        tileBuffer = null;
        releaseImages(tileScratch);
        tileScratch = null;
        tileScratchGraphics = null;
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

        int bufferW = tileBuffer.images[0].getWidth();
        int bufferH = tileBuffer.images[0].getHeight();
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
        drawTileAt(layer, (layer.bufferX + (tileX - viewX) + bufferW) % bufferW, (layer.bufferY + (tileY - viewY) + bufferH) % bufferH, lo & 255, hi & 255);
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
     * @param w       target viewport width (clamped to {@link #displayWidth})
     * @param h       target viewport height (clamped to {@link #displayHeight})
     */
    public static void setViewport(TileLayer layer, int x, int y, int w, int h) {

        // The back-buffer only covers the screen plus a margin of tiles, so a larger view would
        // not fit in it.
        if (w > displayWidth) {
            w = displayWidth;
        }

        if (h > displayHeight) {
            h = displayHeight;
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
        if (layer.pieceW1 > 0 && layer.pieceH1 > 0) {
            drawImageFrame(g, tileBuffer, x, y, 20, layer.bufferX, layer.bufferY, layer.pieceW1, layer.pieceH1, 0);
        }

        if (layer.pieceW1 > 0 && layer.pieceH2 > 0) {
            drawImageFrame(g, tileBuffer, x, y + layer.pieceH1, 20, layer.bufferX, 0, layer.pieceW1, layer.pieceH2, 0);
        }

        if (layer.pieceW2 > 0 && layer.pieceH2 > 0) {
            drawImageFrame(g, tileBuffer, x + layer.pieceW1, y + layer.pieceH1, 20, 0, 0, layer.pieceW2, layer.pieceH2, 0);
        }

        if (layer.pieceW2 > 0 && layer.pieceH1 > 0) {
            drawImageFrame(g, tileBuffer, x + layer.pieceW1, y, 20, 0, layer.bufferY, layer.pieceW2, layer.pieceH1, 0);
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
                drawTileAt(layer, destX, destY, tile & 255, ((tile & 0xFF00) >> 8));
                destX += tileW;
            }

            rowStart += layer.config[0];
            destY += tileH;
        }

        // Tiles are drawn from tile boundaries, so the origin is advanced by the sub-tile part of
        // x. Example: x 37, tileW 16 adds 5.
        layer.bufferX += x % tileW;
        layer.bufferY += y % tileH;
        layer.pieceW1 = w;
        layer.pieceH1 = h;
        layer.pieceW2 = 0;
        layer.pieceH2 = 0;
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

        // The visible width is split at the buffer's right edge. pieceW1 runs from bufferX to the
        // edge and pieceW2 is the part that wraps to x = 0. Example: buffer 208, bufferX 180,
        // width 176 gives W1 28 and W2 148.
        if (dx != 0) {
            layer.pieceW1 = tileBufferWidth - layer.bufferX;
            if (layer.pieceW1 >= width) {
                layer.pieceW1 = width;
                layer.pieceW2 = 0;
            } else {
                layer.pieceW2 = width - layer.pieceW1;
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
                    drawTileAt(layer, columnBufferX, destY, tile & 255, (tile & 0xFF00) >> 8);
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
            layer.pieceH1 = tileBufferHeight - layer.bufferY;
            if (layer.pieceH1 >= height) {
                layer.pieceH1 = height;
                layer.pieceH2 = 0;
            } else {
                layer.pieceH2 = height - layer.pieceH1;
            }

            if (redrawRow) {
                int firstCol = left / tileW;
                int lastCol = (left + width - 1) / tileW;
                int destX = layer.bufferX;
                int rowStart = rowIndex * layer.config[0];

                for (int col = firstCol; col <= lastCol; ++col) {
                    short tile = layer.tiles[rowStart + col];
                    drawTileAt(layer, destX, rowBufferY, tile & 255, (tile & 0xFF00) >> 8);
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

    //
    // button definitions
    static final int             LEFT_SOFT_KEY                          = -6;
    static final int             RIGHT_SOFT_KEY                         = -7;

    private static int[]         indexes                                = null;
    private static byte[]        fileBuffer                             = null;

    //
    // large static variables to preload type

    //
    // sound states

    //
    // timing in ms
    public static int            frameSpeed;

    //
    // buffered drawing
    private static SpriteSheet   wideMenuSections                       = null;
    public static int            dropTimer                              = 0;

    //
    // key offsets for scrolling attract text buffer
    private static int[]         scrollCursorX                          = null;
    private static int[]         scrollCursorY                          = null;

    //
    // music
    /**
     * Bit 1 marks a request from playTrack not yet played.
     */
    private static int           musicState                             = 0;

    //
    // scene images
    public static SpriteSheet    menuIcons;
    public static SpriteSheet    screenPicture;
    public static AnimatedSprite wMenuThingyBobber;

    //
    // per-screen parameter table, slot 3 holds the screen flags
    public static int[]          table;
    /**
     * Nine bytes per menu screen (entry 371): next and alternate screen, title text, picture,
     * music, colours, body text and page range.
     */
    public static byte[]         screenRecords                          = null;

    public static int[]          wUniformRange;
    public static byte[]         wSpriteFlags;
    public static short[]        wSpriteArray;
    public static short[]        wSortedBuffer;
    public static byte[]         wSparkle;
    public static byte[]         wBigBang;
    public static char[]         generalBuffer;
    public static byte[]         wStarX;
    public static byte[]         wStarY;
    public static int            wStarTotal                             = 0;
    public static int            wMenuScreen;
    public static int            wMenuScreenSpeed;
    public static int            viewWidth;

    //
    // last game action of the pressed key
    public static int            wAnimationFrameCounter;

    //
    // loading animation
    public static int            wScrollSpeed;

    /**
     * Renders one tile into the scratch image, then copies it to its grid position.
     */
    private static void drawTileAt( final TileLayer layer, int destX, int destY, int tileId, int flip )
    {
        final int tileW = layer.config[ 2 ];
        final int tileH = layer.config[ 3 ];
        // tileId is 1-based.
        tileId--;
        // Snaps down to the tile grid; with 16-px tiles destX 37 becomes 32.
        destX = destX / tileW * tileW;
        destY = destY / tileH * tileH;
        // With a 128-px sheet and 16-px tiles there are 8 columns, so tileId 10 is index 9: row 1,
        // column 1.
        final int cols = layer.tileImages.images[ 0 ].getWidth() / tileW;
        int srcY = tileId / cols * tileH;
        int srcX = tileId % cols * tileW;
        drawImageFlipped( tileScratchGraphics, layer.tileImages, srcX, srcY, tileW, tileH, flip );
        // Anchor 20 is TOP | LEFT.
        graphics.drawImage( tileScratch.images[ 0 ], destX, destY, 20 );
    }

    public static void setImageAt( final SpriteSheet sheet, final int index, final Image value )
    {
        sheet.images[ index ] = value;
    }

    /**
     * Nulls each slot before dropping the array, so any other holder of the same array no longer
     * keeps the images reachable. A null sheet or null array does nothing.
     */
    public static void releaseImages( final SpriteSheet sheet )
    {
        if ( ( sheet != null ) && ( sheet.images != null ) )
        {
            for ( int i = 0; i < sheet.images.length; i++ )
            {
                sheet.images[ i ] = null;
            }

            sheet.images = null;
        }
    }

    /**
     * One mutable image, usable as a drawing target.
     */
    public static SpriteSheet createImageSet( final int w, final int h )
    {
        final SpriteSheet sheet = new SpriteSheet( 1 );
        setImageAt( sheet, 0, Image.createImage( w, h ) );
        return sheet;
    }

    /**
     * Makes one image per entry from geometrySheet.resourceId on, as many as geometrySheet has.
     * Any exception discards the partial results and returns geometrySheet itself rather than
     * null.
     */
    public static SpriteSheet applyPalette( final SpriteSheet geometrySheet, final byte[] paletteBytes, final int substitution )
    {
        try
        {
            final int length = geometrySheet.images.length;
            final SpriteSheet imageSetBuffer = new SpriteSheet( length );
            for ( int i = 0; i < length; i++ )
            {
                final byte[] data = buildImagePack( getEntryBytes( geometrySheet.resourceId + i ), paletteBytes, substitution );
                setImageAt( imageSetBuffer, i, Image.createImage( data, 0, data.length ) );
            }
            return imageSetBuffer;
        }
        catch ( Exception e )
        {
            return geometrySheet;
        }
    }

    /**
     * Rewrites the palette of a PNG held in imageData. Bytes 0..32 are the 8-byte signature plus
     * the 25-byte IHDR chunk, so the palette chunk is expected at byte 33, with its length at
     * 33..36 and its data from byte 41. paletteBytes must hold at least that many bytes. swap == -1 only
     * swaps the palette; any other value also inserts a tRNS chunk that makes palette entry swap
     * transparent.
     */
    public static byte[] buildImagePack( final byte[] imageData, final byte[] paletteBytes, final int swap )
    {
        int i;
        byte[] imagePack = null;
        // The chunk length is big-endian, as PNG stores it; for example 00 00 00 30 gives 48
        // bytes, which is 16 RGB entries.
        final int paletteLength = ( ( imageData[ 33 ] & 0xff ) << 24 ) + ( ( imageData[ 34 ] & 0xff ) << 16 ) + ( ( imageData[ 35 ] & 0xff ) << 8 ) + ( ( imageData[ 36 ] & 0xff ) );

        // keep the original image layout, only replace the palette
        if ( swap == -1 )
        {
            // copy input buffer
            imagePack = new byte[ imageData.length ];
            System.arraycopy( imageData, 0, imagePack, 0, imageData.length );
            System.arraycopy( paletteBytes, 0, imagePack, 33 + 8, paletteLength );
        }
        // replace the palette and add a transparency chunk
        else
        {
            // The chunk is 4 length bytes, 4 type bytes, swap + 1 entries and a 4-byte CRC, hence
            // 13 + swap bytes; swap 15 gives 28 bytes.
            final byte[] transparency = new byte[ 13 + swap ];
            for ( i = 0; i < transparency.length; i++ )
            {
                transparency[ i ] = 0;
            }
            // Only the low length byte is set. It is read back below as a signed byte for the CRC
            // span, so swap + 1 must stay under 128.
            transparency[ 3 ] = ( byte ) ( swap + 1 ); // chunk length
            transparency[ 4 ] = 't';
            transparency[ 5 ] = 'R';
            transparency[ 6 ] = 'N';
            transparency[ 7 ] = 'S';
            for ( i = 8; i < 8 + swap; i++ )
            {
                transparency[ i ] = ( byte ) 0xff;
            }
            // Entry swap is the transparent one; with swap 15 that is data byte 15, array index
            // 23.
            transparency[ i++ ] = 0; // last entry is transparent
            // poke transparency chunk into image pack
            imagePack = new byte[ imageData.length + transparency.length ];
            // The tRNS chunk goes in at byte 93. That directly follows the palette's CRC only when
            // the palette holds 48 bytes (41 + 48 + 4). PNG requires tRNS after PLTE and before
            // the image data.
            System.arraycopy( imageData, 0, imagePack, 0, 93 );
            System.arraycopy( transparency, 0, imagePack, 93, transparency.length );
            System.arraycopy( imageData, 93, imagePack, 93 + transparency.length, imageData.length - 93 );
            // The palette is copied after the insertion. Offset 41 lies before 93, so the shift
            // does not move it.
            System.arraycopy( paletteBytes, 0, imagePack, 33 + 8, paletteLength );

            // calculate transparency chunk CRC
            final int chunkCRC = crc32( transparency, 4, transparency[ 3 ] + 4 );
            // The CRC spans the type and data bytes (from offset 4, data length + 4) and fills the
            // last four bytes of the inserted chunk, big-endian.
            imagePack[ 93 + transparency.length - 4 ] = ( byte ) ( ( chunkCRC & 0xff000000 ) >> 24 );
            imagePack[ 93 + transparency.length - 3 ] = ( byte ) ( ( chunkCRC & 0x00ff0000 ) >> 16 );
            imagePack[ 93 + transparency.length - 2 ] = ( byte ) ( ( chunkCRC & 0x0000ff00 ) >> 8 );
            imagePack[ 93 + transparency.length - 1 ] = ( byte ) ( chunkCRC & 0x000000ff );
        }
        // seal palette with its true CRC
        final int crc = crc32( imagePack, 33 + 4, paletteLength + 4 );
        // The palette CRC covers type and data from byte 37 and sits right after the data; with 48
        // bytes that is bytes 89..92. It has to be recomputed because the data changed, or
        // decoders may reject the image.
        imagePack[ 33 + 8 + paletteLength ] = ( byte ) ( ( crc & 0xff000000 ) >> 24 );
        imagePack[ 33 + 8 + paletteLength + 1 ] = ( byte ) ( ( crc & 0x00ff0000 ) >> 16 );
        imagePack[ 33 + 8 + paletteLength + 2 ] = ( byte ) ( ( crc & 0x0000ff00 ) >> 8 );
        imagePack[ 33 + 8 + paletteLength + 3 ] = ( byte ) ( crc & 0x000000ff );
        return imagePack;
    }

    /**
     * Three bytes per entry at index * 3, alpha ignored; index 2 with 0x00692326 writes 0x69,
     * 0x23, 0x26 to bytes 6..8.
     */
    public static void setPaletteColor( final byte[] paletteBytes, final int index, final int rgb )
    {
        int i = index * 3;
        paletteBytes[ i ] = ( byte ) ( ( rgb & 0x00ff0000 ) >> 16 ); // red
        paletteBytes[ i + 1 ] = ( byte ) ( ( rgb & 0x0000ff00 ) >> 8 ); // green
        paletteBytes[ i + 2 ] = ( byte ) ( rgb & 0x000000ff ); // blue
    }

    /**
     * readBits and writeBits share this cursor, so switching between them continues from the same
     * position.
     */
    public static void setBitBuffer( final byte[] bitStream )
    {
        bitBuffer = bitStream;
        bitPosition = 0;
    }

    /**
     * Reads MSB-first from the shared cursor. For example, with buffer {0xA5} at position 0,
     * readBits(3) returns 5 (bits 101) and leaves the position at 3. There is no bounds check, so
     * reading past the end throws ArrayIndexOutOfBoundsException.
     */
    public static int readBits( final int numberOfBits )
    {
        int value = 0;
        int i;
        for ( i = 1; i <= numberOfBits; i++ )
        {
            final int bufferPosition = bitPosition >> 3;
            // This is the bit within the byte, 0 being the most significant; it equals bitPosition
            // & 7.
            final int scan = bitPosition - ( bufferPosition << 3 );
            final int bit = ( ( bitBuffer[ bufferPosition ] >> ( 7 - scan ) ) & 1 );
            value += ( bit << ( numberOfBits - i ) );
            bitPosition++;
        }
        return value;
    }

    /**
     * Writes the low numberOfBits bits of value MSB-first at the cursor, setting or clearing each
     * target bit. Other bits of the byte are left as they were, and higher bits of value are
     * ignored. writeBits(5, 3) at position 0 turns 0x00 into 0xA0.
     */
    public static void writeBits( int value, final int numberOfBits )
    {
        int i, bufferPosition, scan, bit;
        byte b;
        for ( i = 1; i <= numberOfBits; i++ )
        {
            bufferPosition = bitPosition >> 3;
            scan = bitPosition - ( bufferPosition << 3 );
            b = ( byte ) ( 1 << ( 7 - scan ) );

            bit = value & ( 1 << ( numberOfBits - i ) );
            if ( bit != 0 )
            { // set
                bitBuffer[ bufferPosition ] |= b;
            }
            else
            { // clear
                bitBuffer[ bufferPosition ] &= ( byte ) ~b;
            }

            bitPosition++;
        }
    }

    /**
     * Gives the collector 40 ms before returning; an interruption is ignored.
     */
    public static void collectGarbage()
    {
        try
        {
            System.gc();
            Thread.sleep( 40 );
        }
        catch ( Exception e )
        {
        }
    }

    /**
     * Only records a request; playPendingTrack does the loading. Flag 2 means loop, flag 4 forgets
     * the last track so the same track restarts. -1 means no music, leaves all state untouched and
     * returns false.
     */
    public static boolean playTrack( final int index, final int flags )
    {
        if ( index == -1 )
        {
            return false;
        }

        // set new music id
        currentTrack = index;

        // set new music active
        musicState |= 1;

        // playback behavior flags
        loopMusic = ( flags & 2 ) != 0;

        if ( ( flags & 4 ) != 0 )
        {
            lastTrack = -1;
        }

        return true;
    }

    /**
     * A looping track that was the last one started is not restarted when requested again, so it
     * keeps playing; non-looping requests always restart. The resource is "/m" plus the index, so
     * track 3 is "/m3".
     */
    public static void playPendingTrack()
    {
        // MIDP music
        if ( ( ( musicState & 1 ) != 0 ) && ( currentTrack != -1 ) && ( !loopMusic || ( currentTrack != lastTrack ) ) )
        {
            // clear active request
            musicState &= ~1;

            // setup new music ids
            lastTrack = currentTrack;

            // attempt to cleanup previous music
            stopMusic();

            // attempt to load requested track
            playMidi( GameCanvas.midlet, new StringBuffer( 4 ).append( "/m" ).append( lastTrack ).toString() );
        }
    }

    /**
     * Also forgets the last track, so the next request always starts playback.
     */
    public static void resetMusic()
    {
        stopMusic();

        loopMusic = false;
        lastTrack = -1;
        currentTrack = -1;
        musicState &= ~1;
    }

    public static void loadLevelTable()
    {
        screenRecords = loadByteArray( 371 );
    }

    public static void releaseLevelTable()
    {
        screenRecords = null;
    }

    public static void initMenuScreen()
    {
        // set view area
        viewWidth = screenWidth;
        viewportHeight = screenHeight;
        offsetX = 0;
        offsetY = 0;

        // allocate parameter table
        table = new int[ 32 ];

        // copy parameters, nine bytes per screen
        final int base = GameCanvas.screenId * 9;
        // These are signed bytes, so 0xff reads as -1, the "none" value tested for the alternate
        // screen, title text and music. Bytes 3 and 8 are masked to 0..255. Screen 4's record
        // occupies bytes 36..44.
        table[ 0 ] = screenRecords[ base + 0 ]; /* next screen */
        table[ 1 ] = screenRecords[ base + 1 ]; /* alternate screen */
        table[ 5 ] = screenRecords[ base + 2 ]; /* title text */
        table[ 6 ] = screenRecords[ base + 3 ] & 0x000000ff; /* HUD image */
        table[ 13 ] = screenRecords[ base + 6 ]; /* body text */
        table[ 14 ] = screenRecords[ base + 7 ];
        table[ 9 ] = screenRecords[ base + 8 ] & 0x000000ff; /* page range */
        table[ 25 ] = screenRecords[ base + 4 ]; /* music */

        // start music
        playTrack( table[ 25 ], 2 );

        // colors
        if ( screenRecords[ base + 5 ] == 0 )
        {
            table[ 8 ] = 0x00692326; /* color background */
        }
        else
        {
            table[ 8 ] = 0x00000000;
        }

        // screen specific setup
        switch ( GameCanvas.screenId )
        {
            case 0:
                // Flag bits of table[3] as tested in this class: 0x1 active, 0x2 go to table[0],
                // 0x4 go to table[1], 0x8 HUD image, 0x10 advance when the timer ends, 0x20 clear
                // background, 0x40 repaint, 0x1000 icons and frame, 0x2000 menu, 0x4000 yes/no,
                // 0x20000 scrolling text. Screen 2's 13312 is 0x3400: effects below the text,
                // framed icons, menu. table[7] is a frame countdown.
                table[ 3 ] = 24;
                table[ 7 ] = 32;
                // Bits of table[4]: 1 means select advances, 2 sends back to 0x4, 4 means back
                // advances.
                table[ 4 ] = 5;
                break;
            case 1:
            {
                // Caps the view at 240 x 240 and centres it; a 320 x 240 screen gives offsetX 40,
                // offsetY 0.
                viewWidth = Math.min( 240, screenWidth );
                viewportHeight = Math.min( 240, screenHeight );
                offsetX = ( screenWidth - viewWidth ) >> 1;
                offsetY = ( screenHeight - viewportHeight ) >> 1;
                table[ 3 ] = 272631688;
                table[ 4 ] = 1;

                // generate version text
                String temp = "1.0.7m";
                // One extra slot for a terminating 0 char.
                versionText = new char[ temp.length() + 1 ];
                int index;
                for ( index = 0; index < temp.length(); index++ )
                {
                    versionText[ index ] = temp.charAt( index );
                }
                versionText[ index ] = 0;
                break;
            }
            case 2:
                table[ 3 ] = 13312;
                table[ 4 ] = 2;
                // Ticker: table[20] is the first text id, table[21] the number of texts, table[22]
                // the mode; it is drawn when (mode - 1) & 2.
                table[ 21 ] = 2;
                table[ 22 ] = 3;
                table[ 20 ] = 11;
                break;
            case 3:
                table[ 3 ] = 135168;
                table[ 4 ] = 2;
                table[ 21 ] = 1;
                table[ 22 ] = 3;
                table[ 20 ] = 1;
                break;
            case 4:
                table[ 3 ] = 4265216;
                table[ 18 ] = 0;
                table[ 14 ] = 3;
                // 1 when a valid save exists.
                table[ 11 ] = isValidSave() ? 1 : 0;
                table[ 21 ] = 3;
                table[ 22 ] = 3;
                table[ 20 ] = ( GameCanvas.screenId == 4 ) ? 12 : 9;
                break;
            case 5:
                table[ 3 ] = 20480;
                break;
            case 6:
                table[ 3 ] = 8393728;
                table[ 4 ] = 2;
                table[ 7 ] = 48;
                table[ 21 ] = 1;
                table[ 22 ] = 3;
                table[ 20 ] = 1;
                break;
            case 7:
                table[ 3 ] = 21504;
                break;
            case 8:
                table[ 3 ] = 2228224;
                break;
            case 9:
                table[ 3 ] = 536891392;
                break;
            case 10:
                table[ 3 ] = 4265984;
                table[ 4 ] = 2;
                table[ 21 ] = 1;
                table[ 22 ] = 3;
                table[ 20 ] = 5;
                break;
            default:
                break;
        }

        // load region and configure defaults
        layoutMenuScreen();
    }

    /**
     * table goes null last; after that update, paint and key handling do nothing until initMenuScreen.
     * hudSprite is left in place.
     */
    public static void unloadMenuScreen()
    {
        // release version text
        versionText = null;

        // release menu icons
        releaseImages( menuIcons );
        menuIcons = null;

        // release HUD image
        releaseImages( screenPicture );
        screenPicture = null;

        // release animation
        if ( wMenuThingyBobber != null )
        {
            releaseImages( wMenuThingyBobber.sheet );
            wMenuThingyBobber.dispose();
            wMenuThingyBobber = null;
        }

        releaseMap();

        // clear parameter table
        table = null;
        menuLines = null;

        // release page range
        clearText();
    }

    /**
     * Builds the layout from table. maxOnDisplay is computed before the null check, so lineHeight
     * must be non-zero; viewportHeight 240 with lineHeight 16 gives 9 rows.
     */
    public static void layoutMenuScreen()
    {
        /**
         * Maximum rows of visible text in the display.
         */
        final int maxOnDisplay = ( viewportHeight - 72 ) / lineHeight - 1;

        // check for valid parameter table
        if ( table == null )
        {
            return;
        }

        // load menu icon image set
        if ( ( table[ 3 ] & 0x1000 ) != 0 )
        {
            menuIcons = loadImageSet( 66, 0 );
        }

        // load HUD image set
        if ( ( table[ 3 ] & 0x8 ) != 0 )
        {
            screenPicture = loadImageSet( table[ 6 ], 0 );

            // start above the screen when sliding in
            if ( ( table[ 3 ] & 0x80 ) != 0 )
            {
                // Starts fully above the screen and moves down 4 px per paint until it reaches
                // table[19].
                table[ 10 ] = -screenPicture.images[ 0 ].getHeight();
            }

            // calculate image screen position
            if ( table[ 19 ] == -1 )
            {
                // A value of -1 requests vertical centring.
                table[ 19 ] = ( viewportHeight - screenPicture.images[ 0 ].getHeight() ) >> 1;
            }
        }

        // load animation loader
        if ( ( table[ 3 ] & 0x2000000 ) != 0 )
        {
            hudSprite = new AnimatedSprite();
            hudSprite.sheet = spriteSheets[ 1 ];
            hudSprite.frameBounds = ( byte[] ) spriteBounds[ 1 ];
            hudSprite.data = ( byte[] ) spriteAnims[ 1 ];
        }

        // load special pages
        if ( table[ 9 ] != 0 )
        {
            loadText( table[ 9 ] );
        }

        if ( ( table[ 3 ] & 0xc00 ) != 0 )
        {
            prepareMenuScreen();
        }

        // parse menu items
        if ( ( table[ 3 ] & 0x2000 ) != 0 )
        {
            // 0x10000 makes up and down wrap through the lines; table[18] is the selected line.
            table[ 3 ] |= 0x10000;
            table[ 18 ] = 0;
            buildMenuLines();
            table[ 14 ] = menuLines.length;

            // assign screen coordinates
            if ( table[ 14 ] > maxOnDisplay )
            {
                table[ 17 ] = 42;
            }
            else
            {
                // Each row takes lineHeight + 13; 4 rows with lineHeight 16 and viewportHeight 240
                // give (240 - 116) / 2 = 62. A list longer than a page starts at a fixed 42.
                table[ 17 ] = ( viewportHeight - table[ 14 ] * ( lineHeight + 13 ) ) >> 1;
            }

            // find widest line
            table[ 16 ] = 0;

            int spare = 0;
            int i;
            for ( i = 0; i < menuLines.length; i++ )
            {
                int w = measureLine( menuLines[ i ] & 0x000000ff );
                if ( w > table[ 16 ] )
                {
                    table[ 16 ] = w;
                }
            }

            // assign screen position
            table[ 16 ] = ( viewWidth - table[ 16 ] ) >> 1;
        }
        // yes/no question
        else if ( ( table[ 3 ] & 0x4000 ) != 0 )
        {
            // Clears select-advances and back-to-0x4, so the answers go through selectMenuItem.
            table[ 4 ] &= ~3;

            // get text metrics
            table[ 14 ] = 1 + drawWrappedText( null, table[ 13 ], 0, 0, lineHeight << 8 | 0xb, viewWidth, 0 );

            // calculate top position beginning
            if ( table[ 14 ] > maxOnDisplay )
            {
                table[ 17 ] = 36;
            }
            else
            {
                table[ 17 ] = ( viewportHeight - ( 1 + table[ 14 ] ) * lineHeight ) >> 1;
            }

            table[ 18 ] = 0;
            // After the metrics, table[14] becomes the choice count 2, so up and down pick 0 or 1.
            table[ 14 ] = 2;
        }
        // scrollable text
        else if ( ( table[ 3 ] & 0x20000 ) != 0 )
        {
            // Packs the start line (bits 24..31), rows per page (bits 16..23) and width (low 16
            // bits) into one argument; 3, 9 and 240 give 0x030900F0.
            table[ 11 ] = ( table[ 14 ] & 0x000000ff ) << 24 | ( maxOnDisplay & 0x000000ff ) << 16 | viewWidth;
            table[ 15 ] = 0;

            // get text metrics
            table[ 14 ] = drawWrappedText( null, table[ 13 ], 0, 0, lineHeight << 8 | 0xb, table[ 11 ], 0 );

            // calculate top position beginning
            if ( table[ 14 ] >= maxOnDisplay )
            {
                table[ 17 ] = 36 + lineHeight;
                // table[14] becomes the largest scroll offset for table[15]. Exactly one page
                // gives 0 but still sets the scrollbar flag 0x40000.
                table[ 14 ] -= maxOnDisplay;
                table[ 3 ] |= 0x40000;
            }
            else
            {
                table[ 17 ] = ( viewportHeight - ( table[ 19 ] + table[ 14 ] * lineHeight ) ) >> 1;
                table[ 14 ] = 0;
            }
        }

        // horizontal ticker text
        if ( table[ 22 ] > 0 )
        {
            int spare = table[ 22 ] - 1;

            // count in the high half, first text in the low half
            table[ 29 ] = ( table[ 21 ] & 0x0000ffff ) << 16 | table[ 20 ] & 0x0000ffff;

            // clear scrolling index
            table[ 28 ] = 0;

            // set initial scroll state, 8.8 fixed point
            table[ 26 ] = viewWidth << 8;
            // x is kept in 8.8 fixed point and starts at the right edge. table[27], the negative
            // text width, marks where the text has fully left; viewWidth 240 gives 61440, and a
            // 100-px text gives -25600.
            table[ 27 ] = -measureLine( table[ 20 ] + table[ 28 ] ) << 8;
        }

        // flags to update
        table[ 3 ] |= 0x61;

        // reset key action
        heldActions = 0;
        // Clearing the painted bit 0x40 makes updateMenuScreen wait for a paint before advancing, so
        // every screen is shown at least once. The action reset keeps a held key from carrying
        // over.
        GameCanvas.stateFlags &= ~0x40;
    }

    /**
     * Runs once per frame. The music request 0x40000 stays set while table[25] is -1, since
     * playTrack then returns false. The frame counter table[24] counts even while hidden.
     */
    public static boolean updateMenuScreen()
    {
        // check for valid parameter table
        if ( table == null )
        {
            return false;
        }

        // perform music changes
        if ( ( ( GameCanvas.stateFlags & 0x40000 ) != 0 ) && playTrack( table[ 25 ], 6 ) )
        {
            // clear active request
            GameCanvas.stateFlags &= ~0x40000;
        }

        // frame counter
        table[ 24 ]++;

        // check for hidden mode
        if ( ( table[ 3 ] & 0x1 ) == 0 )
        {
            return false;
        }

        if ( ( table[ 3 ] & 0x8000000 ) != 0 )
        {
            prepareMenuScreen();
            return false;
        }

        if ( ( table[ 3 ] & 0x10000000 ) != 0 )
        {
            tickAnimation();
        }

        // count down the screen timer
        if ( table[ 7 ] > 0 )
        {
            table[ 7 ]--;
            if ( table[ 7 ] <= 0 )
            {
                table[ 7 ] = 0;
                if ( ( table[ 3 ] & 0x800000 ) != 0 )
                {
                    updateProgress();
                }
                if ( ( table[ 3 ] & 0x10 ) != 0 )
                {
                    table[ 3 ] |= 0x2;
                }
            }
        }

        // advance screen once it has been painted
        if ( ( ( GameCanvas.stateFlags & 0x40 ) != 0 ) && ( ( table[ 3 ] & 0x6 ) != 0 ) )
        {
            // force level request
            GameCanvas.stateFlags |= 0xa;

            // turn off scene and prevent double advance
            table[ 3 ] &= ~0x1;

            // select next screen
            if ( ( ( table[ 3 ] & 0x2 ) == 0 ) && ( table[ 1 ] != -1 ) )
            {
                // 0x4 without 0x2 picks the alternate screen when one is defined; 0x2, or a
                // missing alternate, uses table[0].
                GameCanvas.nextScreen = table[ 1 ];
            }
            else
            {
                GameCanvas.nextScreen = table[ 0 ];
            }

            // unload scene
            unloadMenuScreen();

            // return immediately, table is null
            if ( GameCanvas.nextScreen == -1 )
            {
                // force exit
                GameCanvas.stateFlags |= 0x100;
                // After unloadMenuScreen the table is null, so nothing after it may touch the table.
                return true;
            }
        }

        return false;
    }

    public static void paintMenuScreen( final Graphics graphics )
    {
        // check for hidden mode
        if ( ( table == null ) || ( ( table[ 3 ] & 0x1 ) == 0 ) )
        {
            return;
        }

        // mark scene as painted
        GameCanvas.stateFlags |= 0x40;

        // clear background
        if ( ( table[ 3 ] & 0x20 ) != 0 )
        {
            graphics.setColor( table[ 8 ] );
            graphics.fillRect( 0, 0, screenWidth, screenHeight );

            // one-shot color
            if ( ( table[ 3 ] & 0x200 ) == 0 )
            {
                // The background is cleared once unless 0x200 is set.
                table[ 3 ] &= ~0x20;
            }
        }

        // vertical scrollbar
        if ( ( table[ 3 ] & 0x40000 ) != 0 )
        {
            // up arrow
            if ( table[ 15 ] > 0 )
            {
                drawTaperedH( graphics, viewWidth - 6 - 1, 41, 6, -1, 0x00ff0000 );
            }

            // down arrow
            if ( table[ 15 ] < table[ 14 ] )
            {
                drawTaperedH( graphics, viewWidth - 6 - 1, viewportHeight - 40 + 1, 6, 1, 0x00ff0000 );
            }
        }

        // framed background with title
        if ( ( table[ 3 ] & 0x1000 ) != 0 )
        {
            if ( ( table[ 3 ] & 0x20000000 ) == 0 )
            {
                paintPageFrame( graphics, viewWidth, viewportHeight, false );
            }

            // title text
            if ( table[ 5 ] != -1 )
            {
                drawWrappedText( graphics, table[ 5 ], viewWidth >> 1, ( ( 36 - lineHeight ) >> 1 ) + 1, 11, 0, 0 );
            }

            // scrolling ticker text
            if ( ( table[ 22 ] > 0 ) && ( ( ( table[ 22 ] - 1 ) & 2 ) != 0 ) )
            {
                if ( ( table[ 3 ] & 0x20000000 ) == 0 )
                {
                    paintPageFrame( graphics, viewWidth, viewportHeight, true );
                }

                int count = 0;
                final int last = table[ 29 ] >> 16;
                final int y = viewportHeight - 24;
                // 1024 in 8.8 is 4 px per frame; with the numbers above, the next text starts
                // after about (61440 + 25600) / 1024 = 85 frames.
                table[ 26 ] -= 1024;

                // move on to the next text once the current one has left the screen
                if ( table[ 26 ] < table[ 27 ] )
                {
                    int next = 1;
                    table[ 28 ]++;
                    if ( table[ 28 ] >= last )
                    {
                        // Wraps after table[21] texts.
                        table[ 28 ] = 0;
                    }
                    table[ 26 ] = viewWidth << 8;
                    table[ 27 ] = -measureLine( ( table[ 29 ] & 0x0000ffff ) + table[ 28 ] ) << 8;
                }

                final int x = table[ 26 ] >> 8;
                drawWrappedText( graphics, table[ 28 ] + ( table[ 29 ] & 0x0000ffff ), x, y, 0, 0, 0 );
            }
        }

        // effects below the text
        if ( ( table[ 3 ] & 0x400 ) != 0 )
        {
            paintEffects( graphics );
        }

        // draw HUD image
        if ( ( table[ 3 ] & 0x8 ) != 0 )
        {
            if ( ( table[ 3 ] & 0x80 ) != 0 )
            {
                // slide in
                if ( table[ 10 ] < table[ 19 ] )
                {
                    table[ 10 ] += 4;
                }

                final int width = screenPicture.images[ 0 ].getWidth();
                graphics.drawImage( screenPicture.images[ 0 ], offsetX + ( ( viewWidth - width ) >> 1 ), offsetY + table[ 10 ], 20 );
            }
            else
            {
                drawCentered( graphics, screenPicture, ( byte ) 15 );
            }
        }

        // draw menu
        if ( ( table[ 3 ] & 0x2000 ) != 0 )
        {
            int spare = 0;
            int y = table[ 17 ] + 6;
            int i = 0;
            while ( i < menuLines.length )
            {
                // draw selection icon
                if ( i == table[ 18 ] )
                {
                    drawImageFrame( graphics, menuIcons, offsetX - 6 + table[ 16 ] - 24, offsetY + y - 11 + ( lineHeight >> 1 ), 20, 48, 0, 24, 24, 0 );
                }

                drawWrappedText( graphics, menuLines[ i ] & 0x000000ff, table[ 16 ], y, 0, 0, 0 );
                y += lineHeight + 13;
                i++;
                spare++;
            }
        }

        // draw question with two answers
        else if ( ( table[ 3 ] & 0x4000 ) != 0 )
        {
            final int gap = 30;
            final int yPos = table[ 17 ];
            final int y = drawWrappedText( graphics, table[ 13 ], viewWidth >> 1, yPos - 12, lineHeight << 8 | 0xb, viewWidth, 0 ) + ( ( lineHeight >> 1 ) + 7 );
            int x = ( ( viewWidth - measureLine( 2 ) ) / 2 ) - gap;

            // draw selection icon
            drawImageFrame( graphics, menuIcons, offsetX + x - 15, offsetY + y + ( ( lineHeight + 1 - 24 ) >> 1 ) + ( ( table[ 18 ] == 0 ) ? 0 : 1 ) * ( lineHeight + 13 ), 20, 48, 0, 24, 24, 0 );

            // answers
            x += gap;
            drawWrappedText( graphics, 1, x, y, 0, 0, 0 );
            drawWrappedText( graphics, 2, x, y + ( lineHeight + 1 + 13 ), 0, 0, 0 );
        }

        // scrollable text
        else if ( ( table[ 3 ] & 0x20000 ) != 0 )
        {
            table[ 23 ] = drawWrappedText( graphics, table[ 13 ], viewWidth >> 1, table[ 17 ], lineHeight << 8 | 0xb, table[ 11 ], table[ 15 ] );
        }

        // effects above the text
        if ( ( table[ 3 ] & 0x800 ) != 0 )
        {
            paintEffects( graphics );
        }

        // draw soft key icons
        if ( ( table[ 3 ] & 0x4000000 ) != 0 )
        {
            final int wPause = viewportHeight - 30;

            if ( menuIcons != null )
            {
                graphics.setColor( table[ 8 ] );
                // With viewWidth 240 the left icon sits at x 0 and the right at 216, so the 24-px
                // icons are flush with both edges.
                final int leftX = offsetX + ( viewWidth >> 1 ) - ( ( viewWidth - 48 ) >> 1 ) - 24;
                drawImageFrame( graphics, menuIcons, leftX, offsetY + wPause, 20, 48, 0, 24, 24, 2 );
                final int rightX = offsetX + ( viewWidth >> 1 ) + ( ( viewWidth - 48 ) >> 1 );
                drawImageFrame( graphics, menuIcons, rightX, offsetY + wPause, 20, 48, 0, 24, 24, 0 );
            }
        }

        // repaint only when requested
        if ( ( table[ 3 ] & 0x100 ) == 0 )
        {
            // 0x40 is cleared after the paint unless 0x100 keeps it.
            table[ 3 ] &= ~0x40;
        }

        // advance right after the first paint
        if ( ( table[ 3 ] & 0x200000 ) != 0 )
        {
            // updateMenuScreen acts on this because the painted bit has just been set.
            table[ 3 ] |= 0x2;
        }
    }

    public static void handleKeyMenu( final int key )
    {
        // check for hidden mode
        if ( ( table == null ) || ( ( table[ 3 ] & 0x1 ) == 0 ) )
        {
            return;
        }

        // detect hotkeys
        if ( ( ( table[ 3 ] & 0x400000 ) != 0 ) && handleHotkey( key, heldActions ) )
        {
            return;
        }

        // LEFT_SOFT_KEY and 42, the '*' key code, act as back; every other key navigates or selects.
        if ( ( key != LEFT_SOFT_KEY ) && ( key != 42 ) )
        {
            // previous item
            if ( heldActions == 4 )
            {
                if ( ( table[ 3 ] & 0x10000 ) != 0 )
                {
                    table[ 18 ]--;
                    if ( table[ 18 ] < 0 )
                    {
                        // Menus wrap to the last line, while scrolling text only clamps.
                        table[ 18 ] = table[ 14 ] - 1;
                    }
                }
                else if ( ( table[ 3 ] & 0x40000 ) != 0 )
                {
                    if ( table[ 15 ] > 0 )
                    {
                        table[ 15 ]--;
                    }
                }
                else if ( ( table[ 3 ] & 0x4000 ) != 0 )
                {
                    table[ 18 ] = 0;
                }
            }
            // next item
            else if ( heldActions == 8 )
            {
                if ( ( table[ 3 ] & 0x10000 ) != 0 )
                {
                    table[ 18 ]++;
                    if ( table[ 18 ] >= table[ 14 ] )
                    {
                        table[ 18 ] = 0;
                    }
                }
                else if ( ( table[ 3 ] & 0x40000 ) != 0 )
                {
                    if ( table[ 15 ] < table[ 14 ] )
                    {
                        table[ 15 ]++;
                    }
                }
                else if ( ( table[ 3 ] & 0x4000 ) != 0 )
                {
                    table[ 18 ] = 1;
                }
            }
            // select
            else if ( ( ( key == RIGHT_SOFT_KEY ) || ( heldActions == 1 ) ) && ( ( table[ 3 ] & 0x80000 ) == 0 ) )
            {
                // table[4] bit 1 advances on any select, ahead of the menu choice.
                if ( ( table[ 4 ] & 1 ) != 0 )
                {
                    table[ 3 ] |= 0x2;
                }
                else if ( ( table[ 3 ] & 0x2000 ) != 0 )
                {
                    // target screen of the selected menu line
                    table[ 0 ] = menuLines[ table[ 18 ] ] >> 8;
                    table[ 3 ] |= 0x2;
                }
                else if ( ( table[ 3 ] & 0x14000 ) != 0 )
                {
                    selectMenuItem();
                }
            }
        }
        // back
        else if ( ( ( table[ 3 ] & 0x180000 ) == 0 ) && ( ( table[ 4 ] & 2 ) == 0 ) )
        {
            // Here back advances only when table[4] bit 4 is set; otherwise nothing happens.
            if ( ( table[ 4 ] & 4 ) != 0 )
            {
                table[ 3 ] |= 0x2;
            }
        }
        else
        {
            // 0x4 picks the alternate screen table[1] when it is defined.
            table[ 3 ] |= 0x4;
        }

        // mark for update
        table[ 3 ] |= 0x60;
    }


	public static int experienceBarFill;

	public static int levelUpThreshold;

	public static int drawCount;

	public static int eventDelay;

	public static byte[] saveState;

	public static void buildMenuLines() {
		if (GameCanvas.screenId == 2) {
			menuLines = new short[5];
			menuLines[0] = 1028;
			menuLines[1] = 773;
			menuLines[2] = 2566;
			menuLines[3] = 1543;
			menuLines[4] = 1800;
		}
	}

	public static void selectMenuItem() {
		switch (GameCanvas.screenId) {
		case 4:
			saveSlot = table[18];
			// Bit 0 of a slot's field 0 marks it as used. An empty slot is reset and written fresh
			// instead.
			if ((table[11] != 0) && ((readField(saveSlot, 0, 8) & 0x1) != 0)) {
				copySlot(saveSlot, 0);
				// For a used slot, bytes 25 and 26 are copied into 27 and 28, which loadSpawns
				// reads as saveState[27].
				saveState[27] = saveState[25];
				saveState[28] = saveState[26];
			} else {
				resetState();
				copySlot(saveSlot, 1);
				writeHeader();
			}
			// Records whether the save data checks out; the slot screen only shows or loads slots
			// while this is nonzero.
			table[11] = ((isValidSave()) ? 1 : 0);
			table[0] = 8;
			table[3] |= 2;
			break;
		case 5:
		case 7:
		case 9:
			if (table[18] == 0) {
				if (GameCanvas.screenId == 5) {
					writeField(slotToDelete, 0, 0, 8);
					writeHeader();
					table[0] = 4;
				} else if (GameCanvas.screenId == 9) {
					setMuted(false);
					resetMusic();
				}
				table[3] |= 2;
			} else if (GameCanvas.screenId == 9) {
				setMuted(true);
				GameCanvas.requestMusic(true);
				table[3] |= 2;
			} else if (table[1] != -1) {
				table[3] |= 4;
			}
			break;
		default:
			break;
		}
	}

	public static void prepareMenuScreen() {
		if (GameCanvas.screenId == 1) {
			iconImages = loadImageSet(63, 0);
			// Scales a 320-pixel reference height to 24, e.g. 240 gives 18.
			table[19] = viewportHeight * 24 / 320;
			menuSprite = new AnimatedSprite();
			menuSprite.sheet = loadImageSet(68, 0);
			menuSprite.frameBounds = loadPayload(418);
			menuSprite.data = loadRaw(41);
			menuSprite.setRecord(0);
			loadNextLayer(213, -1);
			setLayerViewport(0, viewWidth, viewportHeight);
			setScrollOffset(layers[0], offsetX, offsetY);
			// The subtraction happens before the shift, so this halves the height difference. A
			// negative result is clamped to 0.
			table[12] = layerInfo[5] - viewportHeight >> 1;
			if (table[12] < 0) {
				table[12] = 0;
			}
			table[11] = 0;
			setLayerPosition(0, table[11], table[12], true, false);
		} else if (GameCanvas.screenId == 2) {
			loadNextLayer(210, -1);
			setLayerViewport(0, layerInfo[4], layerInfo[5]);
			setScrollOffset(layers[0], 0, 0);
			setLayerPosition(0, 0, 0, true, false);
		} else if (GameCanvas.screenId == 7) {
			loadNextLayer(211, -1);
			setLayerViewport(0, layerInfo[4], layerInfo[5]);
			setLayerPosition(0, 0, 0, true, false);
		} else if (GameCanvas.screenId == 6) {
			table[14] = lineRanges.length - 3;
			table[15] = 3;
			if ((GameCanvas.stateFlags & 0x4000) != 0) {
				table[0] = 2;
				GameCanvas.stateFlags &= ~0x4000;
			}
			fillPlaceholders(0, 0, 0, GameCanvas.midlet.getAppProperty("MIDlet-Version"));
		} else if (GameCanvas.screenId == 4) {
			loadNextLayer(212, -1);
			setLayerViewport(0, layerInfo[4], layerInfo[5]);
			setLayerPosition(0, 0, 0, true, false);
		} else if (GameCanvas.screenId == 10) {
			menuLines = new short[2];
			menuLines[0] = 3;
			menuLines[1] = 4;
			table[14] = menuLines.length;
		}
	}

	public static void updateProgress() {
		if (GameCanvas.screenId == 6) {
			table[3] |= 0x60;
			table[7] = 48;
			// Pages forward three lines at a time. Bit 2 is raised once the page start passes the
			// last line.
			table[15] += 3;
			if (table[15] >= lineRanges.length) {
				table[3] |= 2;
			}
		} else if (GameCanvas.screenId == 1) {
			table[3] &= ~0x1000000;
		}
	}

	public static void tickAnimation() {
		if (GameCanvas.screenId == 1) {
			setLayerPosition(0, table[11] >> 8, table[12], true, false);
			table[11] += 256;
			// table[11] is fixed point with 8 fractional bits. Each tick scrolls one pixel,
			// and it wraps after 240 pixels (240 << 8 = 61440).
			if (table[11] >= 61440) {
				table[11] = 0;
			}
			menuSprite.advance();
		}
	}

	public static boolean handleHotkey(int key, byte kind) {
		if (GameCanvas.screenId == 4) {
			if (key == 48) {
				if ((table[11] != 0) && ((readField(table[18], 0, 8) & 0x1) != 0)) {
					slotToDelete = table[18];
					table[0] = 5;
					table[3] |= 2;
				}
			} else if (GameCanvas.screenId == 4 && (key == LEFT_SOFT_KEY || key == 42)) {
				table[3] |= 4;
			}
		} else if (GameCanvas.screenId == 1) {
			if (key == 35) {
				// 0x1800000 sets bits 23 and 24 together.
				table[3] |= 0x1800000;
				table[7] = 48;
			}
		} else if (GameCanvas.screenId == 10) {
			if (key == RIGHT_SOFT_KEY || key == 8 || key == 53) {
				writeHeader();
			} else if (kind == 16 || kind == 32) {
				// Only the low byte of the entry selects the option.
				switch (menuLines[table[18]] & 0xFF) {
				case 3:
					if (!toggleSound()) {
						playTrack(table[25], 6);
					}
					break;
				case 4:
					// Only bit 0 matters; paintEffects reads cursorIndex & 1.
					cursorIndex ^= 1;
					break;
				}
			}
		}
		return false;
	}

	public static void paintEffects(Graphics g) {
		switch (GameCanvas.screenId) {
		case 1: {
			drawLayer(0, g, offsetX, offsetY, false);
			menuSprite.drawAt(g, viewWidth >> 1, viewportHeight - 10);
			int textWidth = iconImages.images[0].getWidth();
			int barY = viewportHeight - lineHeight;
			g.setColor(table[0]);
			g.fillRect(offsetX, offsetY + barY - 1 - 24, viewWidth, lineHeight + 3);
			g.drawImage(iconImages.images[0], offsetX + (viewWidth - textWidth >> 1), offsetY + barY - 4, 20);
			g.setColor(COLOR_BLACK);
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
			int barTop = viewportHeight - lineHeight;
			// Bit 24 is set by the '#' key in handleHotkey and cleared by updateProgress.
			if ((table[3] & 0x1000000) != 0 && charBufferA != null) {
				char[] savedChars = textChars;
				textChars = charBufferA;
				splitLines();
				// The menu text is swapped in only for this call. Restoring textChars and
				// splitting again keeps lineRanges matching the normal text for other screens.
				drawWrappedText(g, 0, viewWidth >> 1, barTop - 24, lineHeight << 8 | 0xB, viewWidth, 0);
				textChars = savedChars;
				splitLines();
			} else {
				drawWrappedText(g, 10, viewWidth >> 1, barTop - 24, lineHeight << 8 | 0xB, 65536 | viewWidth, 0);
			}
			break;
		}
		case 2: {
			int ox = viewWidth - layerInfo[4] >> 1;
			int oy = viewportHeight - layerInfo[5] >> 1;
			drawLayer(0, g, offsetX + ox, offsetY + oy, false);
			break;
		}
		case 4: {
			int ox = viewWidth - layerInfo[4] >> 1;
			int oy = viewportHeight - layerInfo[5] >> 1;
			drawLayer(0, g, offsetX + ox, offsetY + oy, false);
			for (int slot = 0; slot < 3; slot++) {
				if (slot == table[18]) {
					drawImageFrame(g, iconImages, offsetX + ox - 12, offsetY + oy, 20, 48, 0, 24, 24, 0);
				}
				if (table[11] != 0 && (readField(slot, 0, 8) & 0x1) != 0) {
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
			int ox = viewWidth - layerInfo[4] >> 1;
			int oy = viewportHeight - layerInfo[5] >> 1;
			drawLayer(0, g, offsetX + ox, offsetY + oy, false);
			break;
		}
		case 6: {
			// Centres three lines, each lineHeight + 2 tall, in the bar area.
			int ty = viewportHeight - 3 * (lineHeight + 2) >> 1;
			int line = 0;
			// Shows at most three lines starting at table[15], and stops early at the end
			// of lineRanges.
			while (table[15] + line < lineRanges.length && line < 3) {
				drawWrappedText(g, table[15] + line, viewWidth >> 1, ty, 11, 0, 0);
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
			while (idx < menuLines.length) {
				int rawLen = measureLine(menuLines[idx]);
				if (rawLen > nameLen) {
					nameLen = rawLen;
				}
				idx++;
			}
			int maxValueW = (nameRaw > nameCh) ? nameRaw : nameCh;
			int totalW = nameLen + maxValueW + 12 + 10 + 12;
			int vx = viewWidth - totalW >> 1;
			int itemH = 15;
			int itemN = menuLines.length;
			// Centres the list between 36-pixel top and bottom margins, e.g. height 200 with two
			// rows gives 36 + 49 = 85.
			int vy = 36 + (viewportHeight - 72 - itemN * itemH >> 1);
			int i = 0;
			// the option value is kept from the previous row when a row has no value of its own
			int opt = 0;
			while (i < menuLines.length) {
				int lx = vx;
				drawWrappedText(g, menuLines[i], lx, vy, 0, 0, 0);
				// Unselected rows get a null Graphics. The returned x is still used, so every row
				// is laid out the same way.
				int arrowEnd = drawTaperedV(table[18] == i ? g : null, lx + (nameLen + 10), vy + 2, 6, -1, 16711680);
				arrowEnd += 4;
				switch (menuLines[i]) {
				case 3:
					opt = (!isMuted()) ? 1 : 2;
					break;
				case 4:
					opt = ((cursorIndex & 1) != 0) ? 1 : 2;
					break;
				default:
					break;
				}
				int valueEnd = drawWrappedText(g, opt, arrowEnd, vy, 1 << 16, 0, 0);
				valueEnd += 4;
				drawTaperedV(table[18] == i ? g : null, valueEnd, vy + 2, 6, 1, 16711680);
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
	public static void paintPageFrame(Graphics g, int width, int height, boolean hideTop) {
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
		switch (initStep) {
		case 0:
			allocTables();
			loadCommonSprites();
			initEffects(10);
			initHero();
			break;
		case 1:
			startLevel();
			initSpawnTables();
			break;
		case 2:
			loadSpawns(false, false, true);
			loadSpawns(false, false, false);
			updateSpriteStates();
			break;
		case 3:
			setSlots = null;
			restartLevel();
			break;
		default:
			break;
		}
		// initStep always advances, so each call runs one step. Steps past 3 do nothing unless
		// loadSpawns stepped it back.
		initStep++;
	}

	public static void initSpawnTables() {
		int count = 0;
		int offset = 0;
		for (int i = 0; i < levelEntryCount; i++) {
			int type = levelEntries[offset] & 57344;
			// Counts the same entries that loadSpawns accepts, so the five tables below get one
			// slot per track.
			if (type == 32768 || (type == 49152 && (levelEntries[offset] & 4096) == 0)) {
				count++;
			}
			offset += 5;
		}

		spawnInfo = new int[count];
		spawnActors = new int[count];
		spawnSaveBits = new int[count];
		spawnX = new short[count];
		spawnY = new short[count];

		for (int i = 0; i < count; i++) {
			spawnInfo[i] = 1;
		}

		// Fills sprites[2..17]. This relies on allocTables having made sprites 18 long in step 0.
		for (int i = 0; i < 16; i++) {
			sprites[2 + i] = new Character(2 + i);
		}

		for (int i = 0; i < loadedSetIds.length; i++) {
			loadedSetIds[i] = -1;
		}

		typeSheets = new SpriteSheet[95];
		for (int i = 0; i < typeSheets.length; i++) {
			typeSheets[i] = null;
		}

		setSlots = new byte[42];
		for (int i = 0; i < setSlots.length; i++) {
			setSlots[i] = -1;
		}

		entryCursor = 0;
		cellCount = 0;
		counterD = -1;
		spawnCount = 0;
	}

	public static void allocTables() {
		spriteSheets = new SpriteSheet[16];
		spriteBounds = new Object[16];
		spawnArgs = new int[7];
		hitTiles = new int[16];
		altSheets = new SpriteSheet[9];
		sprites = new AnimatedSprite[18];
		spriteAnims = new Object[14];
		loadedSetIds = new byte[8];
		clearTables();
	}

	public static void clearTables() {
		int i;
		if (spriteSheets != null) {
			for (i = 0; i < spriteSheets.length; ++i) {
				releaseImages(spriteSheets[i]);
				spriteSheets[i] = null;
			}
		}
		if (spriteBounds != null) {
			for (i = 0; i < spriteBounds.length; ++i) {
				spriteBounds[i] = null;
			}
		}
		if (spawnArgs != null) {
			for (i = 0; i < spawnArgs.length; ++i) {
				spawnArgs[i] = 0;
			}
		}
		if (hitTiles != null) {
			for (i = 0; i < hitTiles.length; ++i) {
				hitTiles[i] = 0;
			}
		}
		if (altSheets != null) {
			for (i = 0; i < altSheets.length; ++i) {
				releaseImages(altSheets[i]);
				altSheets[i] = null;
			}
		}
		if (spriteAnims != null) {
			for (i = 0; i < spriteAnims.length; ++i) {
				spriteAnims[i] = null;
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
		if (typeSheets != null) {
			for (i = 0; i < typeSheets.length; ++i) {
				releaseImages(typeSheets[i]);
				typeSheets[i] = null;
			}
			typeSheets = null;
		}
		sprites = null;
		spriteSheets = null;
		spriteBounds = null;
		spawnArgs = null;
		hitTiles = null;
		altSheets = null;
		spriteAnims = null;
		loadedSetIds = null;
	}

	public static void loadTables() {
		enemyInfo = loadIntArray(366);
		objectInfo = loadIntArray(373);
		spriteSets = loadShortArray(370);
		animRows = loadByteArray(374);
		directionTable = loadByteArray(375);
		enemyTypes = loadByteArray(365);
		objectTypes = loadByteArray(372);
		byteBufferG = loadByteArray(363);
		overrideTable = loadShortArray(368);
		triggerRecords = loadShortArray(367);
		eventRecords = loadByteArray(364);
		portraitIds = loadByteArray(369);
	}

	public static void unloadTables() {
		enemyInfo = null;
		objectInfo = null;
		spriteSets = null;
		animRows = null;
		directionTable = null;
		enemyTypes = null;
		objectTypes = null;
		byteBufferG = null;
		portraitIds = null;
		overrideTable = null;
		triggerRecords = null;
		eventRecords = null;
		versionText = null;
		intTable2 = null;
	}

	public static void loadCommonSprites() {
		int index = 0;
		for (int i = 0; i < 6; i++) {
			// spriteSets holds four shorts per entry: image set, payload and raw data ids at
			// offsets 0, 1 and 2. loadTables must have run first.
			spriteSheets[i] = loadImageSet(spriteSets[index + 0], 0);
			index += 4;
		}

		spriteSheets[6] = loadImageSet(103, 0);
		spriteSheets[IMAGE_LABELS] = loadImageSet(102, 0);

		// altSheets[5] to altSheets[8] all refer to the same sheet as spriteSheets[4].
		altSheets[1] = spriteSheets[3];
		altSheets[3] = spriteSheets[0];
		altSheets[4] = spriteSheets[1];
		altSheets[5] = spriteSheets[4];
		altSheets[6] = spriteSheets[4];
		altSheets[7] = spriteSheets[4];
		altSheets[8] = spriteSheets[4];

		int offset = 0;
		for (int i = 0; i < 6; i++) {
			spriteBounds[i] = loadPayload(spriteSets[offset + 1]);
			offset += 4;
		}

		int offset2 = 0;
		for (int j = 0; j < 6; j++) {
			spriteAnims[j] = loadRaw(spriteSets[offset2 + 2]);
			offset2 += 4;
		}

		hudSprite = new AnimatedSprite();
		hudSprite.sheet = spriteSheets[1];
		hudSprite.frameBounds = (byte[]) spriteBounds[1];
		hudSprite.data = (byte[]) spriteAnims[1];

		sprites[0] = new Player2();
		initSprite(0, 0, 0, null, null, 0);
		spawnArgs[0] = 0;
		spawnArgs[1] = 0;
		sprites[0].initFrom(spawnArgs);
	}

	// Each level entry takes five shorts; only the two tile entry types are handled here.
	public static void loadSpawns(boolean reset, boolean preferAlt, boolean strict) {
		int total = 0;
		int offset = 0;
		int index = 0;
		int bitIndex = -1;
		int extra = 0;
		if (!reset) {
			entryCursor = 0;
			cellCount = 0;
			counterD = -1;
			spawnCount = 0;
			// setSlots must be allocated here; it is set to null in init step 3, so a non-reset
			// call after that would fail.
			for (int i = 0; i < setSlots.length; i++) {
				setSlots[i] = -1;
			}
		}
		int end = levelEntryCount * 5;
		// entryCursor is static and is only rewound when reset is false. With reset set, the loop
		// continues from wherever the previous call stopped.
		while (entryCursor < end) {
			int type = levelEntries[entryCursor] & 57344;
			// This filter must match the count in initSpawnTables: type 32768, or type 49152
			// without bit 4096. Otherwise the per-track tables sized there no longer match the
			// entries handled here.
			if (type != 32768 && type != 49152 || type == 49152 && (levelEntries[entryCursor] & 4096) != 0) {
				entryCursor += 5;
				continue;
			}
			int skip = 0;
			int kind;
			int tileIndex;
			if (type == 32768) {
				kind = 1;
				short rawX = levelEntries[entryCursor];
				// Bits 5..10 select the tile and bits 0..4 the bit index, e.g. 0x8000|(3<<5)|7
				// gives tile 3, index 7.
				tileIndex = (rawX & 2016) >> 5;
				if (tileIndex == 29) {
					skip = 1;
				} else {
					if ((enemyInfo[tileIndex * 4 + 3] & 1) == 0 && !preferAlt) {
						kind = 1;
						if (findTableValue(1, tileIndex) >= 0) {
							tileIndex = findTableValue(1, tileIndex);
						}
					} else {
						kind = 2;
					}
					// The & 0xFF reads the byte as unsigned before the subtraction.
					bitIndex = readOffsetB((saveState[27] & 0xFF) - 151, rawX & 31);
					if ((enemyInfo[tileIndex * 4 + 3] & 2) != 0) {
						flags |= 2048;
					}
					if (getBit(saveState, bitIndex, 0, 1, defeatedEnemiesOffset)) {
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
				short rawX = levelEntries[entryCursor];
				// Bits 6..10 select the tile and bits 0..5 the bit index.
				tileIndex = (rawX & 1984) >> 6;
				if ((objectInfo[tileIndex * 2 + 1] & 16384) != 0) {
					skip = 1;
				}
				bitIndex = readOffset16((saveState[27] & 0xFF) - 151, rawX & 63);
				if (getBit(saveState, bitIndex, 0, 1, 31)) {
					skip = 1;
				}
			}

			if (skip != 0) {
				entryCursor += 5;
				continue;
			}
			entryCursor++;
			short startX = levelEntries[entryCursor++];
			short startY = levelEntries[entryCursor++];
			int sumX = startX + levelEntries[entryCursor++];
			int y = levelEntries[entryCursor++];
			// x is the midpoint of the first and third coordinate shorts, e.g. 100 and 140 give
			// 120. y is the fourth short minus one.
			int x = sumX >> 1;
			y--;
			// entryCursor already points past this entry's five shorts, so a later call with reset
			// set resumes at the next entry. Decrementing initStep cancels the increment in
			// runInitStep, so the same init step runs again and picks up from there.
			if (addSpawn(kind, tileIndex, x, y, true, bitIndex, strict) && reset) {
				initStep--;
				break;
			}
			// A second tile is added only if counterD is no longer -1. It is always reset to -1
			// afterwards, so it never carries over to the next entry.
			if (counterD == -1) {
				continue;
			}
			if (addSpawn(1, counterD, 0, 0, false, bitIndex, strict) && reset) {
				counterD = -1;
				initStep--;
				break;
			}
			counterD = -1;
		}
	}

    private static SpriteSheet pendingSheet = null;
    private static SpriteSheet spareSheet = null;
    public static char[] textBuffer = null;
    public static byte[] byteBufferI;
    public static int[] intTableD;
    public static int deathSpawnType;
    public static int[] drawQueue;
    public static int markerValue;
    public static int statusValue;
    public static int pendingValue;
    public static int selectedValue;
    public static boolean dealPending;
    public static int lastDrawnX;
    public static int lastDrawnY;

    public static boolean addSpawn(int kind, int index, int x, int y, boolean valid, int stacked, boolean pickupStyle) {
        boolean hasBeenLoaded = false;
        int tileId;
        // pickups are cached after the first 63 slots
        int cacheOffset;
        // Kinds 1 and 2 read 16-byte records from enemyTypes. Other kinds read 5-byte records
        // from objectTypes, and their cached images start at index 63.
        if (kind != 1 && kind != 2) {
            tileId = objectTypes[index * 5 + 0] & 0xFF;
            cacheOffset = 63;
        }
        else {
            tileId = enemyTypes[index * 16 + 0] & 0xFF;
            cacheOffset = 0;
        }
        int slot = setSlots[tileId];
        if (kind == 1) {
            deathSpawnType = enemyTypes[index * 16 + 13];
            if (deathSpawnType != -1) {
                deathSpawnType &= 0xFF;
            }
        }
        // setSlots maps a tile id to its cell, with -1 meaning not loaded, and at most 8 cells
        // exist. The method returns true only when this call loaded a new cell.
        if (slot == -1 && cellCount < 8) {
            loadedSetIds[cellCount] = (byte) tileId;
            if (pickupStyle) {
                // Cell n uses spriteSheets and spriteBounds index 8 + n, or spriteAnims index 6 + n.
                // releaseSprites clears these same ranges.
                spriteSheets[8 + cellCount] = loadImageSet(spriteSets[tileId * 4 + 0], 0);
                spriteBounds[8 + cellCount] = loadPayload(spriteSets[tileId * 4 + 1]);
            }
            else {
                short rawId = spriteSets[tileId * 4 + 2];
                spriteAnims[6 + cellCount] = (rawId == -1) ? null : loadRaw(rawId);
            }
            setSlots[tileId] = (byte) cellCount;
            slot = cellCount++;
            hasBeenLoaded = true;
        }
        if (pickupStyle) {
            if (typeSheets[index + cacheOffset] == null) {
                int paletteId;
                if (kind != 1 && kind != 2) {
                    paletteId = objectInfo[index * 2 + 0];
                }
                else {
                    paletteId = enemyInfo[index * 4 + 0];
                }
                if (paletteId == -1) {
                    typeSheets[index + cacheOffset] = spriteSheets[8 + slot];
                }
                else {
                    typeSheets[index + cacheOffset] = applyPalette(spriteSheets[8 + slot], loadPalette(paletteId), -1);
                }
            }
        }
        else if (valid) {
            int extra = 0;
            if (kind == 1) {
                extra = 2 * (enemyTypes[index * 16 + 6] & 0xFF);
                applyEffect(1, null);
            }
            spawnX[spawnCount] = (short) x;
            spawnY[spawnCount] = (short) y;
            // Packed entry: slot in bits 24-31, kind in 16-23, index in 8-15. The low byte holds
            // state bits: 0x1 hidden, 0x2 spawned, 0x4 inside a visible area, 0x10 suppressed.
            // Slot 3, kind 1, index 12 gives 0x03010C00.
            spawnInfo[spawnCount] = ((slot & 0xFF) << 24 | (kind & 0xFF) << 16 | (index & 0xFF) << 8 | 0);
            // Bits 16 and up hold the hitPoints restored on spawn, and bits 8-15 the stacked value.
            // The low byte is replaced by the actor index once the entry is spawned.
            spawnActors[spawnCount] = (extra << 16 | (stacked & 0xFF) << 8 | 0);
            spawnSaveBits[spawnCount] = stacked;
            ++spawnCount;
        }
        return hasBeenLoaded;
    }

    public static void hideSprite(Character sprite) {
        if (sprite.slot != -1) {
            // Bit 0x1 excludes the entry from visibility, parking, spawning and
            // updateSpriteStates.
            spawnInfo[sprite.slot] |= 0x1;
        }
    }

    public static void updateSprites() {
        // layerInfo entries 10 to 13 give the view as x, y, width and height.
        int left = layerInfo[10];
        int top = layerInfo[11];
        int right = left + layerInfo[12];
        int bottom = top + layerInfo[13];
        for (int i = 0; i < spawnInfo.length; ++i) {
            spawnInfo[i] &= ~4;
        }
        int entry = 0;
        spawnCount = 0;
        for (int j = 0; j < levelEntryCount; ++j) {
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
                    for (int k = 0; k < spawnInfo.length; ++k) {
                        if ((spawnInfo[k] & 0x5) == 0x0 && spawnX[k] >= areaLeft && spawnX[k] <= areaRight && spawnY[k] >= areaTop && spawnY[k] <= areaBottom) {
                            spawnInfo[k] |= 0x4;
                        }
                    }
                }
            }
            else {
                entry += 5;
            }
        }
        // park active sprites that left the visible areas
        for (int k = 0; k < spawnInfo.length; ++k) {
            if ((spawnInfo[k] & 0x1) == 0x0 && (spawnInfo[k] & 0x2) != 0x0 && (spawnInfo[k] & 0x4) == 0x0) {
                int spriteIndex = spawnActors[k] & 0xFF;
                Character sprite = (Character) sprites[spriteIndex];
                // Actors with flag 0x100000 are never parked here.
                if ((sprite.flags & 0x100000) == 0x0) {
                    if ((sprite.flags & 0x10000) != 0x0 && sprite.action == 12) {
                        // Type 12 actors with flag 0x10000 have their position advanced by timer
                        // times velocity before they are parked.
                        sprite.posX += sprite.timer * sprite.velX;
                        sprite.posY += sprite.timer * sprite.velY;
                    }
                    spawnActors[sprite.slot] &= 0xFFFF;
                    spawnActors[sprite.slot] |= sprite.hitPoints << 16;
                    // Positions are 8-bit fixed point and only the integer part is stored here;
                    // spawning shifts it back up by 8.
                    spawnX[k] = (short) (sprite.posX >> 8);
                    spawnY[k] = (short) (sprite.posY >> 8);
                    sprite.reset();
                    applyEffect(-1, null);
                    spawnInfo[k] &= ~2;
                }
            }
        }
        // spawn parked sprites that became visible
        for (int k = 0; k < spawnInfo.length; ++k) {
            if ((spawnInfo[k] & 0x1) == 0x0 && (spawnInfo[k] & 0x2) == 0x0 && (spawnInfo[k] & 0x4) != 0x0) {
                int slot = spawnInfo[k] >> 24 & 0xFF;
                int kind = spawnInfo[k] >> 16 & 0xFF;
                int index = spawnInfo[k] >> 8 & 0xFF;
                // Bit 0x10 only blocks spawning and does not remove a live actor.
                if ((spawnInfo[k] & 0x10) == 0x0) {
                    int actorIndex = addActor(spawnX[k] << 8, spawnY[k] << 8, 1, kind, index, slot, 0);
                    if (actorIndex == -1) {
                        // With no free actor, the remaining entries stay parked and are retried on
                        // the next call.
                        return;
                    }
                    Character sprite = (Character) sprites[actorIndex];
                    sprite.slot = (byte) k;
                    sprite.saveBit = spawnSaveBits[k];
                    sprite.hitPoints = spawnActors[k] >> 16;
                    spawnActors[k] &= ~0xFF;
                    spawnActors[k] |= (actorIndex & 0xFF);
                    spawnInfo[k] |= 0x2;
                }
            }
        }
    }

    public static void releaseSprites() {
        if (typeSheets != null) {
            for (int n = 0; n < typeSheets.length; ++n) {
                releaseImages(typeSheets[n]);
                typeSheets[n] = null;
            }
            typeSheets = null;
        }
        // Sprites 2 to 17 are the level's actors; sprites[0], which initHero uses, is left alone.
        for (int n = 0; n < 16; ++n) {
            Character sprite = (Character) sprites[2 + n];
            if (sprite != null) {
                sprite.reset();
                sprite.recycle();
                sprites[2 + n] = null;
            }
        }
        for (int n = 0; n < 8; ++n) {
            spriteAnims[6 + n] = null;
            spriteBounds[8 + n] = null;
            releaseImages(spriteSheets[8 + n]);
            spriteSheets[8 + n] = null;
        }
        spawnInfo = null;
        spawnActors = null;
        spawnSaveBits = null;
        spawnX = null;
        spawnY = null;
    }

    public static void initSprite(int spriteIndex, int frameIndex, int sequenceIndex, SpriteSheet image, SpriteSheet altImage, int anim) {
        sprites[spriteIndex].spriteKind = anim;
        sprites[spriteIndex].sheet = spriteSheets[frameIndex];
        sprites[spriteIndex].frameBounds = (byte[]) spriteBounds[frameIndex];
        sprites[spriteIndex].data = (byte[]) spriteAnims[sequenceIndex];
        if (image != null) {
            sprites[spriteIndex].sheet = image;
        }
        sprites[spriteIndex].state = 2;
        sprites[spriteIndex].reset(-65536);
    }

    public static void initEffects(int size) {
        effectPositions = new int[size];
        effectValues = new int[size];
        for (int i = 0; i < effectPositions.length; ++i) {
            effectPositions[i] = -1;
        }
        effectHead = 0;
        effectCount = 0;
        particleCount = 0;
    }

    public static void addEffect(int amount, int x, int y, int style, int spread, int offset, int kind) {
        int i = 0;
        // Once three popups exist, the scan stops at the first slot whose stored kind bits are 0.
        // That is a popup or a slot not yet used, so popups reuse popup slots.
        if (kind == 0 && effectCount >= 3) {
            for (; i < effectPositions.length && (effectValues[effectHead] >> 14 & 0x3) != 0x0; ++i) {
                ++effectHead;
                if (effectHead >= effectPositions.length) {
                    effectHead = 0;
                }
            }
        }
        else {
            // Live particles are capped at 7, and particleCount counts them.
            if (kind != 0 && particleCount >= 7) {
                return;
            }
            // A full lap without a free slot leaves effectHead where it started, and that slot is
            // overwritten.
            for (; i < effectPositions.length && effectPositions[effectHead] != -1; ++i) {
                ++effectHead;
                if (effectHead >= effectPositions.length) {
                    effectHead = 0;
                }
            }
        }
        if (kind == 0) {
            effectValues[effectHead] = 10;
            int jitter = randomRange(0, spread) - (spread >> 1);
            effectPositions[effectHead] = ((x + jitter) << 16 | (y - offset & 0xFFFF));
            ++effectCount;
        }
        else {
            effectValues[effectHead] = (offset & 0xFF);
            effectPositions[effectHead] = (x << 16 | (y & 0xFFFF));
            ++particleCount;
        }
        // This must follow the plain assignment above, which wipes the previous occupant's fields.
        // The value layout is |amount|<<16, kind<<14, style<<8, then life or speed in the low
        // byte. Amount -25, kind 0, style 2, life 10 gives 0x0019020A.
        effectValues[effectHead] |= (((kind & 0x3) << 6 | (style & 0x3F)) << 8);
        effectValues[effectHead] |= ((Math.abs(amount) & 0xFFFF) << 16);
    }

    public static void drawEffects(Graphics g) {
        int shift = 0;
        for (int n = 0; n < effectPositions.length; ++n) {
            if (effectPositions[n] != -1) {
                // The signed shift keeps a negative x, while y comes back unsigned, 0 to 65535.
                int x = effectPositions[n] >> 16;
                int y = effectPositions[n] & 0xFFFF;
                int screenX = offsetX + GameCanvas.marginX + toLocalX(0, x);
                int screenY = offsetY + GameCanvas.marginY + toLocalY(0, y);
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
                        drawImageFrame(g, spriteSheets[IMAGE_LABELS], screenX + shift, screenY, 20, (digitBuffer[digits] - '0') * 8, style, 8, 9, 0);
                        shift += 5;
                    }
                    // Life starts at 10, so a popup is drawn ten times and rises 5 px after each
                    // of the first nine, 45 px in all.
                    if (--life <= 0) {
                        effectPositions[n] = -1;
                        --effectCount;
                    }
                    else {
                        y -= 5;
                        effectPositions[n] = ((effectPositions[n] & 0xFFFF0000) + (y & 0xFFFF));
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
                    drawFrame(g, GameCanvas.marginX + toLocalX(0, newX), GameCanvas.marginY + toLocalY(0, newY), 23, GameCanvas.frameCount & 0x1, true, 0, (byte[]) spriteAnims[2], (byte[]) spriteBounds[2], spriteSheets[2]);
                    // The amount field serves as the landing y. Reaching it spawns an actor of
                    // type 6 at the fixed-point position and frees the slot.
                    if (newY >= limit) {
                        addActor(newX << 8, newY << 8, 6, -1, -1, 0, -1);
                        effectPositions[n] = -1;
                        --particleCount;
                    }
                    else {
                        effectValues[n] = ((effectValues[n] & 0xFFFFFF00) + (speed & 0xFF));
                        effectPositions[n] = (newX << 16 | (newY & 0xFFFF));
                    }
                }
            }
        }
    }

    public static void updateSpriteStates() {
        for (int i = 0; i < spawnInfo.length; ++i) {
            if ((spawnInfo[i] & 0x1) == 0x0) {
                int kind = spawnInfo[i] >> 16 & 0xFF;
                int index = spawnInfo[i] >> 8 & 0xFF;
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
                    // entry unless it equals saveState[27], and clears suppression for other
                    // kinds.
                    switch (tableValue) {
                        case -2: {
                            spawnInfo[i] |= 0x10;
                            break;
                        }
                        case -1: {
                            spawnInfo[i] &= ~0x10;
                            break;
                        }
                        default: {
                            if (kind == 2 && (saveState[27] & 0xFF) != tableValue) {
                                spawnInfo[i] |= 0x10;
                                break;
                            }
                            spawnInfo[i] &= ~0x10;
                            break;
                        }
                    }
                }
            }
        }
    }

    public static void unloadGame() {
        unloadLevel(false);
        releaseMap();
        resetMusic();
        releaseTables();
        hero = null;
        GameCanvas.gameState = STATE_INIT;
        releasePortraits();
        stopMusic();
    }

    public static void loadGameData() {
        pendingEvent = -1;
        hero = null;
        loadLevelTable();
        loadTables();
    }

    public static void releaseGameData() {
        clearState();
        releaseLevelTable();
        unloadTables();
    }

    public static void initGameScreen() {
        GameCanvas.stateFlags &= ~0x4000;
        pendingTarget = 0;
        bossMaxHealth = 1;
        // 1027 is 0x403, which is bits 0x1, 0x2 and 0x400.
        flags = 1027;
        GameCanvas.gameState = STATE_INIT;
        initStep = 0;
        // The view is capped at 240 by 240 and centred. A 320 by 240 screen gives offsetX 40 and
        // offsetY 0.
        viewWidth = Math.min(240, screenWidth);
        viewportHeight = Math.min(240, screenHeight);
        offsetX = (screenWidth - viewWidth) >> 1;
        offsetY = (screenHeight - viewportHeight) >> 1;
    }

    public static void unloadLevel(boolean keepCounters) {
        drawQueue = null;
        if (!keepCounters) {
            releaseMap();
            releaseImages(altSheets[2]);
            altSheets[2] = null;
        }
        releaseSprites();
        flags |= 0x400;
        flushPendingSave();
    }

    public static boolean flushPendingSave() {
        // The request bit is cleared first, so only the first call after it was set saves and
        // returns true.
        if ((flags & 0x20000) != 0x0) {
            flags &= ~0x20000;
            saveState[25] = saveState[27];
            saveState[26] = -1;
            saveGame();
            return true;
        }
        return false;
    }

    public static boolean enterDoor(int target) {
        // Targets carrying bit 0x800 are refused, returning true, until restartLevel sets
        // 0x200000. Otherwise the low 11 bits become pendingTarget and 0x200000 is cleared again.
        if ((target & 0x800) != 0x0 && (flags & 0x200000) == 0x0) {
            return true;
        }
        pendingTarget = target & 0x7FF;
        flags |= 0x408;
        flags &= ~0x203000;
        hero.renderFlags &= ~0x28220;
        return false;
    }

    public static void startLevel() {
        if (saveState[27] == -1) {
            return;
        }
        flags &= ~0x18A00;
        applyTriggers(3, saveState[27] & 0xFF);
        saveState[30] = 0;
        // The bit index is the id minus 151.
        if (!getBit(saveState, (saveState[27] & 0xFF) - 151, 0, 1, visitedLevelsOffset)) {
            setBit(saveState, (saveState[27] & 0xFF) - 151, 0, 1, visitedLevelsOffset);
            saveState[4] += 0;
        }
        while (loadNextLayer(saveState[27] & 0xFF, -1)) {}
        setLayerViewport(0, viewWidth, viewportHeight);
        // Subtraction binds before the shift, so a 240-wide view and a 200-wide layer give 20.
        GameCanvas.marginX = viewWidth - layerInfo[12] >> 1;
        GameCanvas.marginY = viewportHeight - layerInfo[13] >> 1;
        setScrollOffset(layers[0], offsetX + GameCanvas.marginX, offsetY + GameCanvas.marginY);
        buildCollisionMap(0);
        eventDelay = 0;
        elapsedTicks = 0;
        if (startEventIndex == -1) {
            pendingEvent = -1;
        }
        else {
            pendingEvent = startEventIndex + 247;
        }
    }

    public static void initHero() {
        hero = (Player2) sprites[0];
        hero.reset();
        // With n = 3 this gives 3 * 4 * 100 = 1200.
        levelUpThreshold = (saveState[1] & 0xFF) * ((saveState[1] & 0xFF) + 1) * 100;
        flags |= 2;
    }

    public static void restartLevel() {
        flags &= ~4;
        flags |= 2;
        drawQueue = new int[20];
        drawCount = 0;
        hero.placeAtEntry();
        updateSprites();
        effectHead = 0;
        effectCount = 0;
        particleCount = 0;
        for (int i = 0; i < effectPositions.length; ++i) {
            effectPositions[i] = -1;
        }
        selectLevelState();
        if ((flags & 0x1) != 0x0) {
            // initGameScreen sets bit 0x1 and it is cleared just below, so heldActions is reset only on
            // the first restart after initGameScreen.
            heldActions = 0;
        }
        flags &= ~1;
        boolean playSound = true;
        if ((flags & 0x1000) == 0x0) {
            playSound = !playTrack(levelTrack, 2);
        }
        // Bit 0x1000 skips the track and sets 0x200000, which lets enterDoor accept 0x800 targets.
        if ((flags & 0x1000) != 0x0) {
            activatePending();
            flags |= 0x200000;
        }
        dealPending = false;
    }

    public static void handleKeyGame(int key) {
        if ((flags & 0x80) != 0x0) {
            dialogKeyPressed(key);
        }
        else if (GameCanvas.gameState == STATE_NORMAL || GameCanvas.gameState == STATE_OXYGEN) {
            // gameState is 1 or 10 here, so this applies only in state 1. 42 is Canvas.KEY_STAR.
            if ((key == LEFT_SOFT_KEY || key == 42) && GameCanvas.gameState != STATE_WORLD_MAP && GameCanvas.gameState != STATE_OXYGEN) {
                eventDelay = 0;
                pendingEvent = 262;
                return;
            }
            if (key != RIGHT_SOFT_KEY && (heldActions & 0x1) == 0x0) {
                if (key == 48) {
                    hero.renderFlags &= ~0x8220;
                    // cycle to the next owned slot, wrapping to 0
                    int slot = saveState[15];
                    // Bits 0 to 3 of saveState[0] mark usable slots, and wrapping to 0 stops
                    // without testing bit 0. With 0b1010 and slot 1, slot 3 is chosen; from slot 3
                    // it goes to 0.
                    do {
                        if (++slot >= 4) {
                            slot = 0;
                            break;
                        }
                    } while ((saveState[0] & 1 << slot) == 0x0);
                    saveState[15] = (byte) slot;
                    flags |= 2;
                    hero.loadSprites(false);
                    return;
                }
            }
            else if (firstObjectRef != -1 && (flags & 0x80) == 0x0 && (flags & 0x800000) != 0x0) {
                eventDelay = 0;
                pendingEvent = 247 + (firstObjectRef & 0xFFF);
                int tableValue = findTableValue(0, pendingEvent);
                // A table value of -2, or a bit already set, sets pendingEvent to -1 and raises screen
                // flag 0x2000. A non-negative value replaces pendingEvent.
                if (tableValue != -2 && !getBit(saveState, pendingEvent - 247, 0, 1, firedEventsOffset)) {
                    if (tableValue > -1) {
                        pendingEvent = tableValue;
                    }
                }
                else {
                    pendingEvent = -1;
                    hero.renderFlags |= 0x2000;
                }
            }
            else if ((hero.renderFlags & 0x20) != 0x0) {
                hero.renderFlags |= 0x2000;
            }
        }
    }


	private static final int STATE_INIT = 0;

	private static final int STATE_NORMAL = 1;

	private static final int STATE_RESTART = 4;

	private static final int STATE_DEATH_ANIM = 5;

	private static final int STATE_EXIT = 7;

	private static final int STATE_GAME_OVER = 8;

	private static final int STATE_WORLD_MAP = 9;

	private static final int STATE_OXYGEN = 10;

	private static final int FLAG_HIDE_HUD = 1048576;

	private static final int COLOR_BLACK = 0;

	private static final int IMAGE_LABELS = 7;

	public static boolean updateGameScreen() {
		// The request bit 0x40000 of GameCanvas.stateFlags stays set until playTrack succeeds, so
		// a failed start is retried every frame.
		if ((GameCanvas.stateFlags & 0x40000) != 0) {
			if (playTrack(levelTrack, 6)) {
				GameCanvas.stateFlags &= ~0x40000;
			}
		}

		// The state machine runs only while no menu is open, or while a menu is open and bit 1 of
		// dialogFlags is set. An unknown gameState skips straight to the menu handling below.
		stateUpdate: if ((flags & 0x80) == 0 || (flags & 0x80) != 0 && (dialogFlags & 0x1) != 0) {
			switch (GameCanvas.gameState) {
				case STATE_INIT:
					runInitStep();
					return true;
				case STATE_OXYGEN:
				case STATE_NORMAL:
					break;
				case STATE_RESTART:
					GameCanvas.nextScreen = 6;
					GameCanvas.stateFlags |= 0x400a;
					unloadGame();
					return true;
				case STATE_DEATH_ANIM:
					unloadLevel(false);
					// The value is captured before copySlot and written into slot 27 after it.
					byte savedLevel = saveState[25];
					copySlot(saveSlot, 0);
					saveState[27] = savedLevel;
					saveState[28] = saveState[26];
					hero.reset();
					initStep = 1;
					GameCanvas.gameState = STATE_INIT;
					flags &= ~0x10;
					return true;
				case STATE_EXIT:
					flags &= ~0x8;
					unloadLevel(false);
					saveState[28] = saveState[27];
					saveState[27] = (byte) (pendingTarget & 0xFF);
					initStep = 1;
					GameCanvas.gameState = STATE_INIT;
					return true;
				case STATE_GAME_OVER:
					flushPendingSave();
					GameCanvas.nextScreen = 1;
					GameCanvas.stateFlags |= 10;
					unloadGame();
					return true;
				case STATE_WORLD_MAP:
					hero.renderFlags = 2;
					flags |= FLAG_HIDE_HUD;
					break;

				default:
					break stateUpdate;
			}

			if ((flags & 4) == 0) {
				if ((flags & 0x80) != 0) {
					drawCount = 0;
					drawQueue[drawCount++] = (0 << 24) |
							(toLocalY(0, hero.posY >> 8)
							& 0xFFFF);

					for (int slot = 0; slot < 16; slot++) {
						Character actor = ((Character) sprites[2 + slot]);
						if ((actor.renderFlags & 0x10) == 0) {
							goto_: {
								continue;
							}
						}
						if (actor.drawDepth >= 1024) {
							goto_: {
								continue;
							}
						}
						// Actors at depth 1024 or more are not queued here. paintGameScreen paints
						// them after the queue, above everything else.
						drawQueue[drawCount++] = (((2 + slot) & 0xFF) << 24) |
								(0x00010000) | (actor.drawDepth & 0xFFFF);
					}

					flags |= 0x40;
				} else {
					if ((flags & 0x10) != 0) {
						// waitTicks counts wait frames down. The wait ends the first frame it
						// would go below zero.
						waitTicks--;
						if (waitTicks < 0) {
							waitTicks = 0;
							setWaitMode(false, 0, false);
						}
					}

					drawCount = 0;
					if ((flags & 0x4) == 0) {
						hero.update();
					}

					hero.updateCamera();
					// View coordinates are 8.8 fixed point: the pixel shift << 8 plus the
					// fixed-point local offset.
					hero.viewX = (GameCanvas.marginX << 8)
							+ toLocalXFixed(0, hero.posX);
					hero.viewY = (GameCanvas.marginY << 8)
							+ toLocalYFixed(0, hero.posY);
					drawQueue[drawCount++] = (0 << 24)
							| (toLocalY(0,
									hero.posY >> 8) & 0xFFFF);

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
								actor.viewX = (GameCanvas.marginX << 8)
										+ toLocalXFixed(0, actor.posX);
								actor.viewY = (GameCanvas.marginY << 8)
										+ toLocalYFixed(0, actor.posY);

								if ((actor.spriteKind == 3
										|| actor.spriteKind == 1 || actor.spriteKind == 2)
										&& actor.slot != -1
										&& (spawnInfo[actor.slot] & 0x1) == 0) {
									if (actor.action != 19) {
										// The tables store whole pixels; the fixed-point positions
										// carry 8 fraction bits.
										spawnX[actor.slot] = (short) (actor.posX >> 8);
										spawnY[actor.slot] = (short) (actor.posY >> 8);
									}
								}

								if (actor.drawDepth < 1024) {
									drawQueue[drawCount++] = (((2 + slot) & 0xFF) << 24) |
											(0x00010000) | (actor.drawDepth & 0xFFFF);
								}
							}
						}
					}

					if (GameCanvas.gameState == STATE_OXYGEN) {
						// -6 stored in a byte reads back as 250 unsigned, so this caps the value
						// at 250.
						if ((saveState[30] & 0xFF) >= 250) {
							saveState[30] = -6;
						}

						elapsedTicks++;
						if (elapsedTicks > 160 || (saveState[30] & 0xFF) >= 250) {
							elapsedTicks = 0;
							flags |= 0x200000;
							if ((saveState[27] & 0xFF) != 222) {
								triggerEvent(143 + 120);
							} else {
								triggerEvent(163 + 120);
							}
						}
					}

					// Bit 0x100 is set by triggerEvent when a screen sequence runs first. The menu
					// for the stored event in pendingTarget opens only once hero clears
					// renderFlags bit 0x800.
					if ((flags & 0x100) != 0) {
						if ((hero.renderFlags & 0x800) == 0) {
							if ((flags & 0x10) == 0) {
								flags |= 0x1000000;
								// The huge tick count keeps the wait running in practice. Bit
								// 0x1000000 records that this code started it, so finishEvent ends
								// only this wait.
								setWaitMode(true, 100000000, false);
							}

							hero.action = 0;
							flags &= ~0x100;
							flags |= 0x80;
							hero.renderFlags |= 0x2;
							openDialog(pendingTarget, -1, screenWidth);
						}
					} else {
						eventDelay--;
						if ((flags & 0x200) == 0 && eventDelay <= 0) {
							eventDelay = 0;
							flushPendingEvent();
						}
					}
					flags |= 0x40;

					if ((flags & 0x8) != 0) {
						GameCanvas.gameState = STATE_EXIT;
					}
				}
			}
		}

		if ((flags & 0x80) != 0) {
			if (!updateDialog()) {
				goto_: {
					if (dialogState == 31) {
						prepareImages();
						dialogState = 33;
					} else if (dialogState == 32) {
						// dialogSelection packs bits 16-23 (zero means true), 8-15 and 0-7; 0x000203
						// passes 2, 3, true.
						performMove(dialogTextId,
								(dialogSelection >> 8) & 0xFF,
								dialogSelection & 0xFF,
								((dialogSelection >> 16) & 0xFF) == 0);
					}
					break goto_;
				}
			} else {
				finishEvent();
			}
		}
		return false;
	}

	public static void paintGameScreen(Graphics graphics) {
		if ((flags & 0x400) != 0) {
			flags &= ~0x400;
			graphics.setColor(COLOR_BLACK);
			graphics.fillRect(0, 0, screenWidth, screenHeight);

			flags |= 0x800000;
		}

		if (GameCanvas.gameState == STATE_NORMAL || GameCanvas.gameState == STATE_WORLD_MAP
				|| GameCanvas.gameState == STATE_OXYGEN) {
			if ((flags & 0x40) != 0) {
				drawLayer(0, graphics,
						offsetX + GameCanvas.marginX,
						offsetY + GameCanvas.marginY, false);

				paintDrawQueue(graphics);
				drawEffects(graphics);

				for (int actorIndex = 0; actorIndex < 16; actorIndex++) {
					Character actor = (Character) sprites[2 + actorIndex];
					if ((actor.renderFlags & 0x10) != 0 && actor.drawDepth >= 1024) {
						actor.paint(graphics);
					}
				}

				graphics.setColor(COLOR_BLACK);
				int shiftX = offsetX + GameCanvas.marginX;
				// When the scene is shifted, black strips of shift + 1 pixels cover both edges.
				if (shiftX > 0) {
					graphics.fillRect(0, 0, shiftX + 1, screenHeight);
					graphics.fillRect(screenWidth
							- shiftX - 1, 0, shiftX + 1, screenHeight);
				}

				int shiftY = offsetY + GameCanvas.marginY;
				if (shiftY > 0) {
					graphics.fillRect(0, 0, screenWidth, shiftY + 1);
					graphics.fillRect(0, screenHeight
							- shiftY - 1, screenWidth, shiftY + 1);
				}

				if ((flags & FLAG_HIDE_HUD) == 0) {
					// The HUD is drawn at zero offset. The saved offsets are restored after it,
					// and the gauge uses them directly.
					int savedOffsetX = offsetX;
					int savedOffsetY = offsetY;
					offsetY = 0;
					offsetX = 0;

					hudSprite.drawFrame(graphics, 0, 1, 0, 0, true, 0);

					if (saveState[15] != 0) {
						hero.frontPart.drawFrame(graphics, 13, 20,
								0, saveState[15], true, 0);
					}

					if ((flags & 0x2) != 0) {
						// Subtraction binds tighter than ==, so this tests levelUpThreshold - value9 == 0,
						// which keeps the division from dividing by zero. Otherwise it maps value5
						// into 0..32 pixels; for example levelUpThreshold 100, value9 20 and value5 60 give
						// 40 * 32 / 80 = 16.
						experienceBarFill = levelUpThreshold
								- readInt(saveState, 9) == 0 ? 0
								: (readInt(saveState, 5)
												- readInt(saveState, 9)) * 32
												/ (levelUpThreshold
												- readInt(saveState, 9));

						// Gives 0..32 pixels; for example 50 of 100 energy is 16. maxEnergy must
						// be nonzero.
						healthBarFill = readShort(saveState, 2) * 32
								/ hero.maxEnergy;
					}

					int baseX = 13;
					int baseY = 1;

					int timerDigits = drawNumber(null, readShort(saveState, 2),
							0, 0, 0, false, -1);

					// Right-aligns one- or two-digit values in a 9-pixel field: one digit starts
					// at base + 4, two digits at base - 1. Glyphs are 8 pixels wide in
					// spriteSheets[IMAGE_LABELS] at digit * 8, but are spaced 5 pixels apart.
					int timerX = baseX + ((5 * (2 - timerDigits) - 1));

					// digitBuffer is read from its highest filled index down to 0, so that index
					// is the leftmost glyph.
					while (--timerDigits >= 0) {
						drawImageFrame(graphics,
							spriteSheets[IMAGE_LABELS],
							offsetX + timerX,
							offsetY + baseY, 20,
							(digitBuffer[timerDigits] - '0') * 8,
							0, 8, 9, 0);

						timerX += 5;
					}

					int scoreBaseX = 13;
					int scoreBaseY = 9;
					int scoreDigits = drawNumber(
							null,
							1 + (saveState[1] & 0xFF),
							0, 0, 0, false, -1);

					int scoreX = scoreBaseX + ((5 * (2 - scoreDigits) - 1));

					while (--scoreDigits >= 0) {
						drawImageFrame(graphics,
							spriteSheets[IMAGE_LABELS],
							offsetX + scoreX,
							offsetY + scoreBaseY, 20,
							(digitBuffer[scoreDigits] - '0') * 8,
							0, 8, 9, 0);

						scoreX += 5;
					}

					int rightX = offsetX + screenWidth
								- 64;

					hudSprite.drawFrame(graphics, rightX, 1, 0, 1, true, 0);
					rightX += 11;

					int rowY = 4;
					int field13Digits = drawNumber(null,
							saveState[13] & 0xFF,
							0, 0, 0, false, -1);

					int field13X = rightX + ((5 * (2 - field13Digits) - 1));

					while (--field13Digits >= 0) {
						drawImageFrame(graphics,
							spriteSheets[IMAGE_LABELS],
							offsetX + field13X,
							offsetY + rowY, 20,
							(digitBuffer[field13Digits] - '0') * 8,
							0, 8, 9, 0);

						field13X += 5;
					}

					int field14StartX = offsetX + screenWidth
							- 56 + 23;

					int field14Digits = drawNumber(null,
							saveState[14] & 0xFF,
							0, 0, 0, false, -1);

					int field14X = field14StartX + ((5 * (2 - field14Digits) - 1));

					while (--field14Digits >= 0) {
						drawImageFrame(graphics,
							spriteSheets[IMAGE_LABELS],
							offsetX + field14X,
							offsetY + rowY, 20,
							(digitBuffer[field14Digits] - '0') * 8,
							0, 8, 9, 0);

						field14X += 5;
					}

					int field24StartX = offsetX + screenWidth
							- 56 + 44;

					int field24Digits = drawNumber(null,
							saveState[24] & 0xFF,
							0, 0, 0, false, -1);

					int field24X = field24StartX + ((5 * (2 - field24Digits) - 1));

					while (--field24Digits >= 0) {
						drawImageFrame(graphics,
							spriteSheets[IMAGE_LABELS],
							offsetX + field24X,
							offsetY + rowY, 20,
							(digitBuffer[field24Digits] - '0') * 8,
							0, 8, 9, 0);

						field24X += 5;
					}

					int field20Digits = drawNumber(null,
							readInt(saveState, 20),
							0, 0, 0, false, -1);

					int field20X = offsetX + screenWidth
							- field20Digits * 5;

					int field20Y = 17;

					while (--field20Digits >= 0) {
						drawImageFrame(graphics,
							spriteSheets[IMAGE_LABELS],
							offsetX + field20X,
							offsetY + field20Y,
							20,
							(digitBuffer[field20Digits] - '0') * 8,
							0,
							8, 9, 0);

						field20X += 5;
					}

					graphics.setColor(0xFF0000);
					graphics.fillRect(offsetX + 24, offsetY + 4, healthBarFill, 3);
					graphics.setColor(0x00FF00);
					graphics.fillRect(
							offsetX + 24, offsetY + 12, experienceBarFill, 3);

					int barCenter = screenWidth / 2;
					int panelY = 1;

					graphics.setColor(0xFFFFFF);
					graphics.fillRect(
							offsetX + (barCenter
							- 28) - 2,
							offsetY + 1, 56,
							15);

					graphics.setColor(0x32245E);
					graphics.fillRect(
							offsetX + (barCenter
							- 28) - 1,
							offsetY + 2,
							54, 13);

					int barSize = 19;
					barCenter -= 47;

					for (int slot = 0; slot < 3; slot++) {
						if (getBit(saveState,
								slot, 0, 2,
								keysOffset)) {
							hudSprite.drawFrame(
									graphics,
									barCenter + barSize,
									1, 0, 2 + slot, true, 0);
						}

						barCenter += barSize;
					}

					if ((flags & 0x800) != 0) {
						if ((flags & 0x1000) == 0) {
							int barW = viewWidth - 16;
							int barX = 8;
							int barY = savedOffsetY
									+ viewportHeight - 7;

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
									barW * bossHealth / bossMaxHealth, 3);
						}
					}

					if (GameCanvas.gameState == STATE_OXYGEN) {
						int barX = (screenWidth >> 1) - 15;
						int barY = 24;
						int timeDigits = drawNumber(null,
								(160 - elapsedTicks) / 16,
								0, 0, 2, false, -1);

						while (--timeDigits >= 0) {
							drawImageFrame(graphics,
								spriteSheets[IMAGE_LABELS],
								offsetX + barX,
								offsetY + barY, 20,
								(digitBuffer[timeDigits] - '0') * 8,
								0, 8, 9, 0);
							barX += 5;
						}

						// Source x 80 is the glyph right after the ten digit glyphs in the strip.
						drawImageFrame(graphics,
								spriteSheets[IMAGE_LABELS],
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
								spriteSheets[IMAGE_LABELS],
								offsetX + barX,
								offsetY + barY, 20,
								(digitBuffer[fracDigits] - '0') * 8,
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
			drawDialog(graphics, GameCanvas.frameCount,
					-offsetX,
					-offsetY + screenHeight - dialogHeight);

			drawPortrait(graphics);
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
					hero.paint(graphics);
					break;
				case 1:
					((Character) sprites[spriteIndex]).paint(graphics);
					break;
				default:
					break;
			}
		}
	}

	/** The hero's death: the actors wait while his death animation runs, until event 307. */
	public static void startGameOver() {
		setWaitMode(true, 100000000, false);
	}

	public static void setWaitMode(boolean enable, int ticks, boolean forceWait) {
		if (enable) {
			// A non-positive tick count changes nothing, not even the actors' flags.
			if (ticks <= 0) {
				return;
			}
			waitTicks = ticks;
			flags |= 0x10;

			// Bit 0x20 records that this call, not something else, set renderFlags bit 2, so
			// disabling clears that bit only in that case.
			if (forceWait) {
				if ((hero.renderFlags & 2) == 0) {
					flags |= 0x20;
					hero.renderFlags |= 2;
				}
			}
		} else {
			if ((flags & 0x20) != 0) {
				hero.renderFlags &= ~2;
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
						actor.spawn(x, y,
								param,
								arg1);
					} else if (mode == 1) {
						// enemyTypes holds 16-byte records. Byte 13 links to another record, and
						// that record's type at byte 0 must appear in loadedSetIds.
						byte tileId = enemyTypes[param * 16
								+ 13];
						if (tileId == -1) {
							return -1;
						}

						int tileIndex = tileId & 0xFF;
						int tileType = enemyTypes[tileIndex * 16
								+ 0] & 0xFF;

						int typeIndex = -1;
						for (int k = 0; k < loadedSetIds.length; k++) {
							if (loadedSetIds[k] == tileType) {
								typeIndex = k;
								break;
							}
						}

						if (typeIndex == -1) {
							return -1;
						}

						actor.spawn(x, y, kind,
								tileIndex);
						actor.renderFlags |= 0x400;
						actor.slot = -1;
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
					&& actor.spriteKind == kind) {
				count++;
			}
		}

		return count;
	}

	public static void selectLevelState() {
		int code = saveState[27] & 0xFF;
		goto_: {
			// Codes 187 and 223 select the world map, with the HUD hidden; 165, 191, 200 and 222
			// select the oxygen countdown.
			if ((code == 187 || code == 223)) {
				GameCanvas.gameState = STATE_WORLD_MAP;
				flags |= FLAG_HIDE_HUD;
				break goto_;
			} else {
				flags &= ~FLAG_HIDE_HUD;
				if ((!(code == 165 || code == 191 || code == 200 || code == 222))) {
					GameCanvas.gameState = STATE_NORMAL;
					break goto_;
				}
				else{
					GameCanvas.gameState = STATE_OXYGEN;
				}

			}
		}
	}

	public static void flushPendingEvent() {
		if (pendingEvent != -1) {
			handleEvent(pendingEvent);
			pendingEvent = -1;
		}
	}

	public static void handleEvent(int eventId) {
		int doTrigger = 1;

		// When readFlag holds, the event fires only once: the first call sets its bit and later
		// calls skip the trigger.
		if (readFlag(eventId)) {
			if (getBit(saveState, eventId - 0xf7, 0, 1, firedEventsOffset)) {
				doTrigger = 0;
			} else {
				setBit(saveState, eventId - 0xf7, 0, 1, firedEventsOffset);
			}
		}

		if ((!getBit(saveState, eventId - 0xf7, 0, 1, firedEventsOffset))
				&& (eventId >= 0x100 && eventId < 0x116)) {
			// Events 0x100..0x115 each have a 16-byte record in eventRecords.
			int base = (eventId - 0x100) * 0x10;

			byte kind = eventRecords[0 + base];
			byte arg = eventRecords[0x04 + base];
			byte index = eventRecords[0x01 + base];
			int value = eventRecords[0x05 + base] & 0xFF;

			// Kind 4 fires when saveState[index] reaches arg. It stores value into slot 30,
			// marks the event done, adds 2 to slot 4 and redirects the trigger to event 263.
			if (kind == 4) {
				goto_: {
					if (arg <= saveState[index]) {
						saveState[30] = (byte) value;
						setBit(saveState, eventId - 0xf7, 0, 1, firedEventsOffset);
						saveState[4] += 2;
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
		hero.renderFlags &= ~0x8220;

		// Only byteBufferG[20] is consulted. A match plays a screen sequence first, and the menu
		// is deferred through bit 0x100.
		for (int i = 0; i < 1; i++) {
			if ((byteBufferG[20 + i] & 0xFF) == eventId) {
				found = 1;
				break;
			}
		}

		if (found != 0) {
			hero.action = 5;
			hero.loadSprites(true);

			hero.frontPart.flipBits = 0;
			hero.frontPart.setRecord(149);

			hero.renderFlags |= 0x800;
			pendingTarget = eventId;
			flags |= 0x100;
		} else {
			if ((flags & 0x10) == 0) {
				flags |= 0x1000000;
				setWaitMode(true, 100000000, false);
			}

			flags |= 0x80;
			hero.renderFlags |= 0x2;
			openDialog(eventId, -1, screenWidth);
		}
	}

	public static void finishEvent() {
		hero.loadSprites(false);

		if ((flags & 0x1000000) != 0) {
			flags &= ~0x1000000;
			setWaitMode(false, 0, false);
		}

		hero.renderFlags &= ~0x2;
		selectLevelState();

		// Event 307 takes priority over a pending game over, which stays flagged in bit 0x40000.
		if (dialogTextId == 307) {
			GameCanvas.gameState = STATE_DEATH_ANIM;
		} else if ((flags & 0x40000) != 0) {
			GameCanvas.gameState = STATE_GAME_OVER;
			flags &= ~0x40000;
		}

		flags &= ~0x80;
		// Bit 0x400 makes the next paint clear the whole screen to black.
		flags |= 0x400;
		releasePortraits();

		if (!dealPending) {
			applyTriggers(0, dialogTextId);
			updateSpriteStates();
		}

		flags &= ~0x800000;
	}

	
	public static SpriteSheet[] portraits;
	
	public static byte[] saveFormat;
	
	public static byte[] saveRecord;
	
	

    static {
    	spriteIndex = 0;
    }
    
    public static void prepareImages(){
    	if (textChars == null) return;
    	
    	portraits = new SpriteSheet[portraitIds.length];
    	
    	for (int i = 0; i < textChars.length; i++) {
			if (textChars[i] != '@') continue;
			
			// Pre-increment moves past the marker onto the letter that must follow it. OR 0x20
			// folds ASCII capitals, so "@B" and "@b" both give 1.
			int idx = (textChars[++i] | 0x20) - 'a';
			
			// The null check loads each set once even when a letter repeats.
			if (idx < portraits.length && portraits[idx] == null) {
				portraits[idx] = loadImageSet(portraitIds[idx] & 0xFF, 0);
			}
		}
    	
    	if (dialogTextId >= 256 && dialogTextId < 256 + 22){
    		// Events 256..277 each own a 16-byte record in eventRecords; event 258 starts at byte 32.
    		int base = (dialogTextId - 256) * 16;
    		
    		int queue = eventRecords[base + 0] & 0xFF;
    		int arg = eventRecords[base + 2] & 0xFF;
    		
    		// This byte is not masked, so -1 stays -1, meaning "no multiplier". Any other value
    		// indexes saveState.
    		int pos = eventRecords[base + 7];
    		int amount = eventRecords[base + 5] & 0xFF;
    		
    		if ((saveState[27] & 0xFF) == 165) amount = 2;
    		if ((saveState[27] & 0xFF) == 200) amount = 10;
    		
    		int multiplier = pos == -1 ? 1 : saveState[pos] & 0xFF;
    		
    		fillPlaceholders(0, 0, multiplier * amount, null);
    		
    		if (queue == 3 && arg == 20){
    			addScore(multiplier * amount);
    		}
    		
    		saveState[30] = 0;
    	}
    }
    
    public static void drawPortrait(Graphics g) {
    	if (portraitIndex < 0) return;
    	int y = screenHeight - dialogHeight;
    	
    	if (portraits != null && portraitIndex < portraits.length) {
    		int imgHeight = portraits[portraitIndex].images[0].getHeight();
    		g.drawImage(
    			portraits[portraitIndex].images[0],
    			screenWidth - imgHeight,
    			y - imgHeight,
    			20
    		);
    	}
    	
    	// Bit 8192 lets each track start once until that bit is cleared.
    	if (portraitIndex >= 0 && portraits != null && portraitIndex < portraits.length && (flags & 8192) == 0) {
    		if (portraitIndex == 11) {
    			flags |= 8192;
    			playTrack(10,  0);
    		} else if (portraitIndex == 12) {
    			flags |= 8192;
    			playTrack(13,  0);
    		}
    	}
    }
    
    public static void releasePortraits(){
    	if (portraits != null){
    		for (int i = 0; i < portraits.length; i++) {
    			releaseImages(portraits[i]);
    			portraits[i] = null;
    		}
    		
    		portraits = null;
    	}
    }
    
    public static void performMove(int index, int amount, int count, boolean allow) {
    	dealPending = true;
    	int base =  (index - 256) * 16;
    	
    	int desc = eventRecords[base + 0];
    	byte costOffset = eventRecords[base + 1];
    	
    	int funds;
    	
		if (costOffset == 20){
			// Offset 20 is the four-byte score read by addScore, so it is read whole. Other
			// offsets are single signed bytes.
			funds = readInt(saveState, costOffset);
		} else {
			funds = saveState[costOffset];
		}
    	
    	int held;
    	
    	byte gainOffset = eventRecords[base + 2];
    	
		if (gainOffset == 20){
			held = readInt(saveState, gainOffset);
		} else {
			held = saveState[gainOffset];
		}
    	
    	byte gain = eventRecords[base + 3];
    	int gate = eventRecords[base + 4] & 0xFF;
    	int value = eventRecords[base + 5] & 0xFF;
    	
    	int choiceTotal = eventRecords[base + 6] & 0xFF;
    	
    	byte pos = eventRecords[base + 7];
    	
    	byte multiplier = pos == -1 ? 1 : saveState[pos];
    	
    	if (allow){
    		// (amount - 1) * 2 picks a byte pair per amount: amount 1 reads bytes 8 and 9, amount
    		// 2 reads 10 and 11. allow takes the first byte of the pair.
    		elapsedTicks += eventRecords[base + 8 + (amount - 1 << 1)];
    	} else {
    		elapsedTicks += eventRecords[base + 9 + (amount - 1 << 1)];
    	}
    	
    	if (amount < count){
    		dialogAction = 2;
    		return;
    	}
    	
    	boolean accepted = false;
    	
    	if (funds >= value * multiplier && held < gate && elapsedTicks == choiceTotal){
    		
    		if (desc == 1|| desc == 0){
            	if (costOffset == 20){
        			addScore(-value * multiplier);
        		} else {
        			// The cast wraps on underflow.
        			saveState[costOffset] = (byte)(saveState[costOffset] - value * multiplier);
        		}
            	
        		if (gainOffset == 20){
        			addScore(gain);
        		} else {
        			if (gain == -1){
        				saveState[gainOffset]++;
        			} else {
        				saveState[gainOffset] = saveState[gain];
        			}
        		}
            }
        	
            dealPending = false;
            updateFlags();
            accepted = true;
    	}
    	
    	if (desc == 0){
    		switch (elapsedTicks) {
			case 0:
				flags |= 262144;
				break;
			case 1:
				flags |= 262144;
				saveGame();
				break;
			case 3:
				saveGame();
				break;
			}
    	}
    	
    	if (accepted) {
    		// dialogAction ends as 2 when amount is below count, 3 when the condition held and 4
    		// otherwise.
    		dialogAction = 3;
    	} else {
    		dialogAction = 4;
    	}
    	
    	hero.recalcStats();
    }
    
    public static void updateFlags(){
    	for (int i = 0; i < 5; i++) {
			if (saveState[i + 16] != 0){
				// This is 1 << (i + 1): slots 16..20 set bits 1..5. Bits are only set here, never
				// cleared.
				saveState[0] |= 1 << i + 1;
			}
		}
    }
    
    public static int computeDamage(int value, int diff, int attack, int flags, boolean topAngle, int iteration, int weapon, int mode){
    	damageColor = 0;
    	int num = weapon;
    	int base = 0;
    	int mask = 1;

    	// The flags parameter hides the static field, so these tests read the argument.
    	if (flags != -1 && num != 0 && mode == 1) {
    		base = 0;
    		switch (num) {
    		case 1:
    			if ((flags & 1) != 0) base = -2;
    			if ((flags & 2) != 0) base = 2;
    			break;
    		case 2:
    			if ((flags & 4) != 0) base = -2;
    			if ((flags & 8) != 0) base = 2;
    			break;
    		case 3:
    			if ((flags & 16) != 0) base = -2;
    			if ((flags & 32) != 0) base = 2;
    			break;
    		}

    		if (base != 0) {
    			mask = 2 + saveState[16 + num - 1];
    			// The division runs in fixed point with 10 fraction bits. With saveState[17] at
    			// 1, num 2, base 2 and attack 150: mask 3, (2 << 10) / 2 = 1024, 9 * 1024 >> 10 =
    			// 9, plus 1 gives 10.
    			mask = mask * mask * ((base << 10) / (1 + attack / 100)) >> 10;
    			mask += base / 2;
    			
    			damageColor = 9; 
    		}
    		
    		base /= 2;
    	}
    	
    	// attack must be nonzero, because it is used as a divisor twice.
    	int result = (value / 5 + diff) * diff * (1 + iteration / 30)
    			/ attack / 20 * (1 + mask) + iteration / (attack * 10) + mask;
    	
    	int appl = Math.abs(result);

    	int minV;
    	int maxV;
    	
    	// The roll takes 50-75% of the magnitude, or 90-100% when topAngle is set. With appl 200
    	// that is 100..150.
    	if (!topAngle) {
    		minV = 50 * appl / 100;
    		maxV = 75 * appl / 100;
    	} else {
    		minV = 90 * appl / 100;
    		maxV = 100 * appl / 100;
    	}
    	
    	int roll = randomRange(minV, maxV);
    	
    	// A negative result keeps its sign and sets damageColor 27, replacing 9. The final value is
    	// clamped to ±999.
    	if (result < 0){
    		result = -roll + base;
    		damageColor = 27;
    	} else {
    		result = roll + base;
    	}
    	
    	if (result > 999) return 999;
    	if (result < -999) return -999;
    	
    	return result;
    }
    
    public static void applyEffect(int value, Character iter){
    	if (iter != null){
    		if (value < 0){
            	if ((iter.flags & 2) != 0) {
            		setBit(saveState, iter.saveBit, 0, 1, defeatedEnemiesOffset);
            		saveState[4] += 3;
            		flags |= 4096;
            		activatePending();
            		applyTriggers(1, iter.typeId);
    				updateSpriteStates();
            	}
            }
    	}
    }
    
    public static void resetOffsets(int level) {
    	if (level >= 6) {
    		eventDelay = 0;
    		pendingEvent = 308;
    	}
    }
    
    public static void activatePending() {
    	int i, w, b, p;
    	
    	for (i = 0; i < collisionMap.length; i++) {
			p = collisionMap[i] & 0xFF;
			
			if ((p & 3) == 2) {
				// Shift binds looser than plus. This adds one to the count in bits 2-7 and clears
				// the two state bits: 0x0A becomes 0x0C. The count wraps within the byte.
				collisionMap[i] = (byte)((p >> 2) + 1 << 2);
				
				// i is a row-major index and layerInfo[1] is the row width, so b is the row and w
				// the column.
				b = i / layerInfo[1];
				w = i - b * layerInfo[1];
				
				setTileAndRefresh(layers[0], w, b, 0x3F, 0, true);
			}
		}
    }
    
    public static void applyTriggers(int type, int subtype) {
    	int i, dataIdx, a, b, s;
    	
    	for (i = 0; i < 31; i++) {
			dataIdx = i * 3;
						
			a = triggerRecords[dataIdx + 0];
			b = triggerRecords[dataIdx + 1];
			s = triggerRecords[dataIdx + 2];
			
			// triggerRecords holds 31 records of three shorts: type, subtype, step.
			if (b != subtype || a != type) continue;
			
			if (saveState[29] == i) {
				saveState[29] += s;
				saveState[4] += 2;
				flags |= 2097152; 
			} else if (s <= 0){
				saveState[29] -= s;
				
				flags |= 2097152;
			}
			
		}
    }
    
    public static int findTableValue(int desc, int type){
    	int i;
    	
    	int value = -1;
    	
    	for (i = 0; i < 38; i++) {
			// overrideTable is stored by rows of 38: row 0 desc, row 1 type, row 2 + saveState[29]
			// the value. The result is -1 when nothing matches.
			if (overrideTable[i + 0 * 38] == desc && overrideTable[i + 1 * 38] == type){
				value = overrideTable[i + (2 + saveState[29]) * 38];
				break;
			}
		}
    	
    	return value;
    }
    
    public static void addScore(int value){
    	int accum = readInt(saveState, 20);
    	
    	// Only the upper cap applies; a negative value can take the score below zero.
    	if (accum + value > 99999){
    		accum = 99999;
    	} else {
    		accum += value;
    	}
    	
    	writeInt(saveState, 20, accum);
    }
    
    public static void initSaveState() {
    	cursorIndex = 1;
    	
    	ByteReader active = openResource(43);
    	
    	if (active != null){
    		saveFormat = readBytes(active, readEntryLength(active));
        	
        	active.data = null;
        	
        	setBitBuffer(saveFormat);
        	
        	levelCount = readBits(8);
        	eventFlagCount = readBits(8);
        	
        	objectFlagCount = readBits(16);
        	enemyFlagCount = readBits(16);
        	
        	keyCount = 3;
        }
    	
    	// The save block is laid out as 31 header bytes and then bit fields, each rounded up to
    	// whole bytes by (n + 7) >> 3. With objectFlagCount 20 that is 3 bytes, so firedEventsOffset is 34. The
    	// final slotSize is one slot's size.
    	slotSize = 31 + ((1 * objectFlagCount + 7) >> 3);
        
        firedEventsOffset = slotSize;
        
        slotSize += (1 * eventFlagCount + 7) >> 3;
    	
        defeatedEnemiesOffset = slotSize;
        
        slotSize += (1 * enemyFlagCount + 7) >> 3;
        keysOffset = slotSize;
        
        slotSize += (keyCount * 2 + 7) >> 3;
        visitedLevelsOffset = slotSize;
        
        slotSize += (1 * levelCount + 7) >> 3;
        
        slotsSize = 3 * slotSize;
        
        // saveRecord holds 8 header bytes and then three slots of slotSize bytes each. If resource
        // 43 is absent, the counts keep their earlier static values.
        saveRecord = new byte[8 + slotsSize];
        saveState = new byte[slotSize];
        
        resetState();
    }
    
    public static void clearState() {
    	saveFormat = null;
    	
    	saveState = null;
    	saveRecord = null;
    }
    
    public static boolean isValidSave(){
    	setBitBuffer(saveRecord);
    	
    	bitPosition = 0;
    	byte magic1 = (byte)readBits(8);
    	byte magic2 = (byte)readBits(8);
    	byte magic3 = (byte)readBits(8);
    	
    	cursorIndex = (byte)readBits(8);
    	int number = readBits(16) << 16;
    	
    	number += readBits(16);
    	
    	// The header is three fixed bytes, the cursor byte and a 32-bit sum split into two 16-bit
    	// halves. This read order must match writeHeader.
    	return magic1 == 6 && magic2 == 2 && magic3 == -124 &&
    			checksum(8, slotsSize) == number;
    }
    
    public static void copySlot(int index, int dir) {
    	setBitBuffer(saveRecord);
    	
    	// Shift binds looser than plus, so this is (8 + index * slotSize) * 8, a bit position. With
    	// slotSize 50, slot 1 starts at byte 58, bit 464.
    	bitPosition = 8 + index * slotSize << 3;
    	
    	if (dir == 0) {
    		for (int i = 0; i < slotSize; i++) {
				saveState[i] = (byte)readBits(8);
			}
    	} else if (dir == 1) {
    		for (int i = 0; i < slotSize; i++) {
				writeBits(saveState[i] & 0xFF, 8);
			}
    	}
    }
    
    public static void loadSaveStore(){
		loadSaveData(saveRecord);
    }
    
    public static int readField(int slot, int offset, int width) {
		setBitBuffer(saveRecord);
		
		bitPosition = 8 + (slot * slotSize) + offset << 3;
		
		return readBits(width);
    }
    
    public static void writeField(int slot, int offset, int value, int width){
    	setBitBuffer(saveRecord);
		
		bitPosition = 8 + (slot * slotSize) + offset << 3;
		writeBits(value, width);
    }
    
    public static void writeHeader(){
    	setBitBuffer(saveRecord);
    	
    	bitPosition = 0;
    	
    	writeBits(6, 8);
    	writeBits(2, 8);
    	writeBits(-124, 8);
    	
    	writeBits(cursorIndex, 8);
    	int number = checksum(8, slotsSize);
    	
    	writeBits(number >> 16, 16);
    	writeBits(number & 0xFFFF, 16);
    	
    	saveData(saveRecord);
    }
    
    public static void saveGame(){
    	loadSaveStore();
    	
    	// The slot is written before writeHeader so that the checksum covers the new bytes.
    	copySlot(saveSlot, 1);
    	writeHeader();
    }
    
    public static int checksum(int offset, int length){
    	int i;
    	
    	int sum = 0;
    	
    	for (i = offset; i < offset + length; i++) {
			// The sum adds signed bytes, so values of 128 and up subtract. Writer and checker both
			// use this method, so they still agree.
			sum += saveRecord[i];
		}
    	
    	return sum;
    }
    
    public static boolean readFlag(int id){
    	setBitBuffer(saveFormat);
    	
    	// Flag ids start at 247, counted in bits after a byte offset of 6 + levelCount * 4.
    	bitPosition = (6 + levelCount * 4 << 3) + (id - 247); 
    	
    	return readBits(1) != 0;
    }
    
    public static int readOffset16(int id, int offset){
    	setBitBuffer(saveFormat);
    	
    	bitPosition = 6 + id * 2 << 3;
    	
    	return offset + readBits(16);
    }
    
    public static int readOffsetB(int id, int offset){
    	setBitBuffer(saveFormat);
    	
    	// The second 16-bit table starts after the first table's levelCount entries.
    	bitPosition = 6 + (levelCount * 2) + id * 2 << 3;
    	
    	return offset + readBits(16);
    }
    
    public static void resetState(){
    	int i;
    	
    	for (i = 0; i < saveState.length; i++) {
    		saveState[i] = (byte)0;
    	}
    	
    	saveState[0] = (byte)1;
    	saveState[1] = (byte)0;
    	
    	saveState[4] = (byte)0;
    	
    	saveState[13] = (byte)1;
    	saveState[14] = (byte)1;
    	saveState[15] = (byte)0;
    	
    	saveState[16] = (byte)0;
    	saveState[17] = (byte)0;
    	saveState[18] = (byte)0;
    	saveState[19] = (byte)0;
    	
    	saveState[25] = (byte)219;
    	saveState[26] = (byte)255;
    	
    	saveState[27] = (byte)219;
    	saveState[28] = (byte)255;
    	
    	writeInt(saveState, 20, 0);
    	
    	saveState[24] = (byte)0;
    	
    	writeInt(saveState, 9, 0);
    	writeInt(saveState, 5, 0);
    	
    	// saveState[1] was just zeroed, so levelUpThreshold is 0 here. The formula gives n * (n + 1) *
    	// 100, e.g. 1200 for n = 3.
    	levelUpThreshold = (saveState[1] & 0xFF) * (1 + (saveState[1] & 0xFF)) * 100;
    	writeShort(saveState, 2, (short)((saveState[1] & 0xFF) + 1));
    }
    
    public static void drawCentered(Graphics g, SpriteSheet sp, byte mode){
    	int imageWidth = sp.images[0].getWidth();
    	int imageHeight = sp.images[0].getHeight();
    	
    	int offset_y = 0;
    	int offset_x = 0;

    	if ((mode & 5) == 5){
    		// Both bits 1 and 4 are needed for vertical centring; shift binds looser, so this is
    		// (viewportHeight - h) / 2.
    		offset_y = viewportHeight - imageHeight >> 1;
    	}
    	
    	// Bits 2 and 8 together request horizontal centring.
    	if ((mode & 10) == 10){
    		offset_x = viewWidth - imageWidth >> 1;
    	}
    	
    	g.drawImage(sp.images[0], offset_x + GameDisplay.offsetX, offset_y + GameDisplay.offsetY, 20);
    }
    
    public static void setActionHeld(int type, boolean flag) {
    	int byteType;
    	int curAttribute = heldActions;
    	
    	byteType = 0;
    	
    	switch (type) {
		case 8:
		case 53:
			byteType = 1;
			break;
		case 1:
			byteType = 4;
			break;
		case 6:
			byteType = 8;
			break;
		case 2:
			byteType = 16;
			break;
		case 5:
			byteType = 32;
			break;
		case 49:
			byteType = 20;
			break;
		case 51:
			byteType = 36;
			break;
		case 55:
			byteType = 24;
			break;
		case 57:
			byteType = 40;
			break;
		}
    	
    	// Any type other than 8 or 53 clears bit 0 first. An unlisted type only does that clear,
    	// since byteType stays 0.
    	if (type != 8 && type != 53) {
			curAttribute &= 0xFE;
		}
    	
    	if (flag) {
			curAttribute |= byteType;
		} else {
			curAttribute &= ~byteType;
		}
    	
    	if (heldActions != curAttribute) {
			heldActions = (byte)curAttribute;
		}
    }
    
    public static int randomRange(int min, int max){
    	// Both ends are inclusive, and max must be at least min, or the modulus is zero or
    	// negative.
    	return min + Math.abs(random.nextInt()) % (max - min + 1);
    }
    
    public static int drawFrame(Graphics g, int ox, int oy, int code, int frameID, boolean flag, int dir, byte[] framesTable, byte[] stepsTable, SpriteSheet sp){
    	int base = code << 2;
    	
    	int frames = (framesTable[base + 1] & 0xFF) - 1;
    	
    	int offset;
    	int w, h, xo, yo, transform_code;
    	
    	// frameID is clamped to the last frame.
    	if (frameID >= frames) {
    		frameID = frames;
    	}
    	
    	int refIndex = base + (3 + (framesTable[base + 1] & 0xFF) + ((framesTable[base + 3 + frameID] & 0xFF) << 2));

		transform_code = framesTable[refIndex] & 0xFF;
		
		int mirrorFlag = 0;

		// This swaps the table's two mirror bits before dir is XORed in.
		if ((transform_code & 1) != 0) mirrorFlag |= 2;
		if ((transform_code & 2) != 0) mirrorFlag |= 1;
		
		transform_code = mirrorFlag;
    	
		transform_code ^= dir;
		
		++refIndex;
		
    	drawX = offsetX + ox;
    	drawY = offsetY + oy;
    	
    	if (!flag){
    		refIndex += 2;
    	} else {
        	offset = (framesTable[refIndex + 2] & 0xFF) * 4 + 2;
			
			// When mirrored, the offset is negated and the doubled width subtracted so the image
			// flips around the anchor.
			xo = (dir & 2) != 0 ?
					-framesTable[refIndex++] - (stepsTable[offset + 0] & 0xFF) * 2 :
						framesTable[refIndex++];
	    	
			yo = (dir & 1) != 0 ?
					-framesTable[refIndex++] - (stepsTable[offset + 1] & 0xFF) * 2 :
						framesTable[refIndex++];
	    	
	    	drawX += xo;
	    	drawY += yo;
    	}

    	// stepsTable records are 4 bytes (x, y, w, h), stored halved and doubled on read.
    	refIndex = (framesTable[refIndex] & 0xFF) * 4;
    	
    	int frameWidth = (stepsTable[refIndex + 2] & 0xFF) * 2;
    	
    	xo = (stepsTable[refIndex++] & 0xFF) * 2;
    	yo = (stepsTable[refIndex++] & 0xFF) * 2;
    	w = (stepsTable[refIndex++] & 0xFF) * 2;
    	h = (stepsTable[refIndex++] & 0xFF) * 2;
    	
    	drawImageFrame(
    			g, sp, drawX, drawY, 20,
    			xo, yo, w, h, transform_code
    	);
    	
    	return frameWidth;
    }
    
    public static int readInt(byte[] buf, int i){
    	// Bytes are little-endian; masking keeps the sign bit out, so + is safe.
    	return ((buf[i + 3] & 0xFF) << 24) + 
   				((buf[i + 2] & 0xFF) << 16) + 
   				((buf[i + 1] & 0xFF) << 8) + 
   				((buf[i + 0] & 0xFF));
    }
    
    public static int readShort(byte[] buf, int i){
    	return ((buf[i + 1] & 0xFF) << 8) + (buf[i + 0] & 0xFF);
    }
    
    public static void writeInt(byte[] buf, int i, int val){
    	buf[i + 3] = (byte)((val >> 24) & 0xFF);
    	buf[i + 2] = (byte)((val >> 16) & 0xFF);
    	buf[i + 1] = (byte)((val >> 8) & 0xFF);
    	buf[i + 0] = (byte)(val & 0xFF);
    }
    
    public static void writeShort(byte[] buf, int i, short val){
    	buf[i + 0] = (byte)(val & 0xFF);
    	buf[i + 1] = (byte)((val >> 8) & 0xFF);
    }
    
    public static boolean getBit(byte[] bits, int y, int x, int w, int offset){
    	int pos = w * y + x;
		
    	// Bits are taken most significant first: pos 0 is 0x80.
    	return (bits[offset + (pos >> 3)] & 1 << 7 - (pos % 8)) != 0;
	}
    
    public static void setBit(byte[] bits, int y, int x, int w, int offset){
		int pos = w * y + x;
		
		bits[offset + (pos >> 3)] |= 1 << 7 - (pos % 8);
	}

    public static void initFont(){
		lineGap = 2;
    	fontSheet = loadImageSet(42 + 22, 0);
    	lineHeight = 11;
		
    	digitBuffer = new char[10];
		
    	charLimit = 0;
    }
    
    public static void releaseFont(){
    	releaseImages(fontSheet);
    	fontSheet = null;
    	
    	releaseImages(iconSheet);
    	iconSheet = null;
    	
    	digitBuffer = null;

    	clearText();
    }
    
    public static void clearText(){
    	textChars = null;
    	lineRanges = null;
    }
    
    public static int loadText(int levelID){
    	ByteReader active = openResource(levelID);
    	
    	byte[] data = readBytes(active, readEntryLength(active));
    	
    	active.data = null;
    	
    	textChars = decodeText(data, data.length);
    	
    	data = null;
    	
    	return splitLines();
    }
    
    // Each entry of lineRanges holds the line's start offset in the low 16 bits
    // and its length in the high 16 bits.
    public static int splitLines(){
    	if (textChars == null) return 0;
    	
    	int j, k, next, size, lines;
    	
    	size = textChars.length;
    	
    	lines = 0;
    	
    	for (k = 0; k < size;) {
    		next = textChars[k++];
    		
			if (next == '\n'){
				++lines;
			} else if (next == 0){
				++lines;
				break;
			}
		}
    	
    	if (lines > 0){
    		lineRanges = new int[lines];
    		
    		j = 0;
    		k = 0;
    		
    		lineRanges[j] = k;
    		
    		while (k < size) {
    			next = textChars[k++];
    			
    			if (next != '\n' && next != 0) continue;
    			
    			// k is already past the terminator, hence the -1. For "ab\ncd" line 0 gets start 0
    			// and length 2. Text after the last '\n' or 0 is not counted as a line.
    			lineRanges[j] |= k - lineRanges[j] - 1 << 16;
    			
    			if (++j < lines){
    				lineRanges[j] = k;
    			}
    			
    			if (next == 0) break;
    		}
    	}
    	
    	return lines;
    }
    
    public static int measureLine(int index){
    	int i, j, k, tmp, stepX;
    	
    	if (textChars == null || lineRanges == null || index >= lineRanges.length){
    		return 0;
    	}
    	
    	i = lineRanges[index] >> 16;
    	j = lineRanges[index] & 0xFFFF;
    	
    	stepX = 0;
    	
    	for (k = 0; k < i; k++) {
    		tmp = textChars[j + k] - 33;
    		
    		// tmp 31 is '@'. It skips the following letter and adds 25 only when iconSheet is
    		// loaded.
    		if (tmp == 31){
    			if (iconSheet != null){
    				k = k + 1;
    				
                	stepX += 25;
    			} else {
    				k = k + 1;
    			}
    		}
    		
    		else if (tmp >= 0){
    			// Among printable codes, only 126 and 167 add no width.
    			if (tmp < 90 || textChars[j + k] != 167 && textChars[j + k] != 126) {
    				stepX += 6;
                }
    		}
    		
    		else if (tmp == -1) {
    			// A space adds 6; control codes add nothing.
    			stepX += 6;
    		}
    		
    	}
    	
    	return stepX;
    }


	public static short[] shortTable2;

	public static Object[] resources;


	public static int imageCount;


	public static boolean textTruncated;

	public static ByteReader currentResource = null;

	// Dialog box state
	public static int dialogState;
	/**
	 * Bit 0 requests a redraw and is cleared by drawDialog.
	 */
	public static int dialogFlags;
	public static int dialogStartLine;
	public static int dialogSelection;
	public static int dialogPage;
	public static int dialogPageCount;
	public static int dialogResult;
	public static int dialogActive;
	public static int dialogAction;
	public static int dialogWidth;
	public static int dialogHeight;
	public static int dialogReveal;

	/**
	 * Layout packs the logical line count in the top byte, a row limit in bits 16-23 and the wrap
	 * width in pixels in the low 16 bits. A zero wrap width draws one line unwrapped. In flags,
	 * the low byte is the alignment (11 centres horizontally, 15 also vertically), bits 8-15 are
	 * the row advance, and nonzero bits 16-23 return the last x instead of y. With a null
	 * Graphics, it returns the row count of the wrapped text.
	 */
	public static int drawWrappedText(Graphics g, int line, int x, int y, int flags, int layout, int skipLines) {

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
						if (textChars[lineStart + k] >= '\u001f') {
							char ch = textChars[lineStart + k];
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

						lastX = drawChars(g, textChars, lineStart + segStart, count, width, drawY);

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

			int textWidth = measureLine(line);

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
				lastX = drawChars(g, textChars, lineStart, lineLength, x, y);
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
			digitBuffer[index++] = '0';
		} else {
			while (value > 0) {
				digitBuffer[index++] = (char) ('0' + value % 10);
				value /= 10;
			}
		}

		// leading zeros
		if (digits > 0 && digits - index > 0) {
			int x0 = 0;
			// At most 10 padding zeros are added.
			while (x0 < Math.min(digits - index, 10)) {
				digitBuffer[index++] = '0';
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
				drawImageFrame(g, fontSheet, x1, y0, 20, (digitBuffer[index] - 33) * 6, 0, 6, 11, 0);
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
			// With a null Graphics, drawNumber only fills digitBuffer and returns the digit count.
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

				if (textChars[x1 + l] == '~') {

					if (placeholder == numId) {

						found = true;

						if (strNew == null) {
							if (--strLen1 >= 0) {
								textChars[x1 + l] = digitBuffer[strLen1];
							} else {
								textChars[x1 + l] = '\u00a7';
							}
						} else if (strLen1 < strNew.length()) {
							textChars[x1 + l] = strNew.charAt(strLen1++);
						} else {
							textChars[x1 + l] = '\u00a7';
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
			currentResource.data = null;
			currentResource = null;
		}
	}

	public static byte[] loadByteArray(int id) {
		ByteReader stream = openResource(id);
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
		ByteReader stream = openResource(id);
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
		ByteReader stream = openResource(id);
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

	public static ByteReader openStream(int id) {
		return openResource(id);
	}

	// Reads 16 RGB colours; the first one is stored without alpha
	public static byte[] loadPalette(int id) {
		ByteReader stream = openResource(id);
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
	public static byte[] loadPayload(int id) {
		ByteReader stream = openResource(id);
		for (int i = 0; i < 7; i++) {
			byte skipped = stream.data[stream.position++];
		}
		byte[] bytes = readBytes(stream, readEntryLength(stream) - 7);
		stream.data = null;
		return bytes;
	}

	public static byte[] loadRaw(int id) {
		ByteReader stream = openResource(id);
		byte[] bytes = readBytes(stream, readEntryLength(stream));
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
			setBitBuffer(data);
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
		dialogHeight = 8 + (lineHeight + lineGap) * 3;
	}

	public static void openDialog(int textId, int startLine, int width) {
		dialogWidth = width;
		dialogStartLine = startLine;
		dialogTextId = textId;
		dialogState = 30;
		dialogFlags = 0;
		dialogResult = -1;
		dialogReveal = 1;
	}

	public static void dialogKeyPressed(int keyCode) {
		if (dialogState == 33) {
			// During the reveal animation, the first press only finishes it and a later press
			// turns the page. dialogSelection == 0 binds only to heldActions == 8; the other tests
			// stand alone.
			if (dialogSelection == 0 && heldActions == 8 || heldActions == 1 || keyCode == RIGHT_SOFT_KEY || keyCode == LEFT_SOFT_KEY) {
				if (dialogReveal != 0) {
					dialogReveal = 0;
				} else {
					dialogPage++;
					dialogReveal = 1;
				}
				dialogFlags |= 1;
			} else if (dialogSelection != 16777216 && heldActions == 16) {
				dialogSelection &= 0xffff;
				dialogFlags |= 1;
			} else if (dialogSelection != 16777216 && heldActions == 32) {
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
				int titleLines = (textChars[2] | 0x20) - 97;
				int bodyLines = (textChars[3] | 0x20) - 97;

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

		if (dialogReveal != 0) {
			dialogReveal += 2;
		}

		// blinking "more" arrow
		if (dialogPageCount > 1 && dialogPage < dialogPageCount - 1 && (GameCanvas.frameCount & 7) != 0) {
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
		if ((dialogSelection & 0x1000000) == 0 && lineRanges[0] >> 16 >= 7 && textChars[0] == '@'
				&& (textChars[1] | 0x20) == 122) {
			int titleLines = (textChars[2] | 0x20) - 97;
			int bodyLines = (textChars[3] | 0x20) - 97;
			lineCount = (textChars[4] | 0x20) - 97;
			optionCount = (textChars[5] | 0x20) - 97;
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
				if (6 + option >= lineRanges[0] >> 16) {
					lineCount = 1;
				} else {
					lineCount = (textChars[6 + option] | 0x20) - 97;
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

			drawChars(g, textChars, lineRanges[1] & 0xffff, lineRanges[1] >> 16, x + 6 + 6, bottom);

			int rightWidth = measureLine(2);

			if (selected == 1) {
				drawTaperedV(g, x + dialogWidth - 6 - rightWidth - 6, bottom + 2, 6, 1, 16711680);
			}

			drawChars(g, textChars, lineRanges[2] & 0xffff, lineRanges[2] >> 16, x + dialogWidth - 6 - rightWidth, bottom);
		}

		return bottom;
	}


    private static SpriteSheet cachedSet = null;
    public static int lineMask;
    private static byte[] byteBufferP = null;

    // -------------------------------------------------------------------------
    // Text drawing
    // -------------------------------------------------------------------------

    public static int drawTextBlock(Graphics g, int x, int y, int startLine, int maxWidth, int firstLine, int lineCount) {
        int lineClosed = 0;
        int keepBlink = 0;
        int paragraph = firstLine;
        int lastLine = lineCount == -1 ? -1 : firstLine + lineCount - 1;
        charsDrawn = 0;
        charLimit = dialogReveal;
        int lineIndex = 0;
        int forceBreak = 0;
        int wrapCount = 0;

        do {
            // The high 16 bits hold the paragraph length and the low 16 bits its offset in
            // textChars: 40 characters at offset 120 is (40 << 16) | 120.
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
                        // An '@' in the first row of a group sets portraitIndex from the next
                        // character; later in a group it sets forceBreak, which closes the group
                        // without advancing col, so the row is laid out again as the first row of
                        // the next group, where the marker is read.
                        if (textChars[rowStart + pos] == '@') {
                            pos++;
                            int charSize = 0;
                            if (width + charSize < maxWidth) {
                                width += charSize;
                                if (wrapCount == 0) {
                                    // The letter after '@' is stored as portraitIndex
                                    if (g != null) {
                                        // OR 32 lowercases an ASCII letter and subtracting 97 maps
                                        // 'a' to 0.
                                        portraitIndex = (textChars[rowStart + pos] | 32) - 97;
                                    }
                                    pos++;
                                    continue;
                                }
                                forceBreak = 1;
                            }
                        } else {
                            int charSize;
                            if (textChars[rowStart + pos] == ' ') {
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
                            drawChars(g, textChars, rowStart + col, breakAt - col + 1, x, y);
                            if (textTruncated) {
                                keepBlink = 1;
                            }
                            y += lineHeight + lineGap;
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

        // dialogReveal is cleared after drawing unless keepBlink was set while a row was drawn.
        if (g != null && keepBlink == 0) {
            dialogReveal = 0;
        }

        // An unclosed final group still counts, so a one-row text gives 1.
        if (lineClosed == 0) {
            lineIndex++;
        }

        charsDrawn = 0;
        charLimit = 0;
        return g == null ? lineIndex : y;
    }

    public static void onShow() {
    }

    public static void onHide() {
    }

    public static void releaseMap() {
        levelEntries = null;
        levelEntryCount = 0;
        collisionMap = null;
        byteBufferP = null;
        if (layerSheets != null) {
            for (int i = 0; i < layerSheets.length; i++) {
                releaseImages(layerSheets[i]);
                layerSheets[i] = null;
            }
            layerSheets = null;
        }
        // Null layers are skipped.
        if (layers != null) {
            for (int i = 0; i < layers.length; i++) {
                if (layers[i] != null) {
                    clearTileLayer(layers[i]);
                }
                layers[i] = null;
            }
            layers = null;
        }
        layerInfo = null;
    }

    /**
     * Only layer 0 caps the view at the layer's pixel size. The largest offset is layer size minus
     * view size: 320 with a 176 view gives 144.
     */
    public static void setLayerViewport(int layerIndex, int viewWidth, int viewHeight) {
        int layerBase = layerIndex * 35;
        if (layerIndex == 0) {
            if (viewWidth > layerInfo[layerBase + 4]) {
                viewWidth = layerInfo[layerBase + 4];
            }
            if (viewHeight > layerInfo[layerBase + 5]) {
                viewHeight = layerInfo[layerBase + 5];
            }
        }
        layerInfo[layerBase + 12] = viewWidth;
        layerInfo[layerBase + 13] = viewHeight;
        layerInfo[layerBase + 8] = layerInfo[layerBase + 4] - layerInfo[layerBase + 12];
        layerInfo[layerBase + 9] = layerInfo[layerBase + 5] - layerInfo[layerBase + 13];
    }

    public static void setLayerPosition(int layerIndex, int x, int y, boolean isCentered, boolean clampToBounds) {
        int layerBase = layerIndex * 35;
        int slot = layerIndex;

        layerInfo[layerBase + 10] = x;
        layerInfo[layerBase + 11] = y;

        // With isCentered false, (x, y) is the view's center and moves to its top-left corner: x
        // 200 with a 176 view gives 112.
        if (!isCentered) {
            layerInfo[layerBase + 10] -= layerInfo[layerBase + 12] >> 1;
            layerInfo[layerBase + 11] -= layerInfo[layerBase + 13] >> 1;
        }

        // The bounds come from setLayerViewport, which must run first.
        if (clampToBounds) {
            if (layerInfo[layerBase + 10] < 0) {
                layerInfo[layerBase + 10] = 0;
            } else if (layerInfo[layerBase + 10] > layerInfo[layerBase + 8]) {
                layerInfo[layerBase + 10] = layerInfo[layerBase + 8];
            }
            if (layerInfo[layerBase + 11] < 0) {
                layerInfo[layerBase + 11] = 0;
            } else if (layerInfo[layerBase + 11] > layerInfo[layerBase + 9]) {
                layerInfo[layerBase + 11] = layerInfo[layerBase + 9];
            }
        }

        setViewport(layers[slot], layerInfo[layerBase + 10], layerInfo[layerBase + 11], layerInfo[layerBase + 12], layerInfo[layerBase + 13]);
    }

    public static void drawLayer(int layerIndex, Graphics g, int x, int y, boolean isCentered) {
        int layerBase = layerIndex * 35;
        int slot = layerIndex;
        if (isCentered) {
            x = x - (layerInfo[layerBase + 12] >> 1);
            y = y - (layerInfo[layerBase + 13] >> 1);
        }
        drawTileLayer(layers[slot], g, x, y);
    }

    public static int toLocalX(int layerIndex, int x) {
        return x - layerInfo[layerIndex * 35 + 10];
    }

    public static int toLocalY(int layerIndex, int y) {
        return y - layerInfo[layerIndex * 35 + 11];
    }

    /**
     * The fraction is dropped before the offset is removed: 18.5 pixels with offset 10 gives 2048.
     */
    public static int toLocalXFixed(int layerIndex, int x) {
        return (x >> 8) - layerInfo[layerIndex * 35 + 10] << 8;
    }

    public static int toLocalYFixed(int layerIndex, int y) {
        return (y >> 8) - layerInfo[layerIndex * 35 + 11] << 8;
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
        collisionMap = new byte[layerInfo[layerBase + 3]];
        for (int i = 0; i < collisionMap.length; i++) {
            collisionMap[i] = 1;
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
            while (scanIdx < levelEntryCount) {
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
                            int cellX0 = levelEntries[scanPos++] / layerInfo[layerBase + 6];
                            int cellY0 = levelEntries[scanPos++] / layerInfo[layerBase + 7];
                            int cellX1 = (levelEntries[scanPos++] + (layerInfo[layerBase + 6] >> 1)) / layerInfo[layerBase + 6];
                            int cellY1 = (levelEntries[scanPos++] + (layerInfo[layerBase + 7] >> 1)) / layerInfo[layerBase + 7];

                            // Clamp to the map size
                            if (cellX0 >= layerInfo[layerBase + 1]) {
                                cellX0 = layerInfo[layerBase + 1];
                            }
                            if (cellX1 >= layerInfo[layerBase + 1]) {
                                cellX1 = layerInfo[layerBase + 1];
                            }
                            if (cellY0 >= layerInfo[layerBase + 2]) {
                                cellY0 = layerInfo[layerBase + 2];
                            }
                            if (cellY1 >= layerInfo[layerBase + 2]) {
                                cellY1 = layerInfo[layerBase + 2];
                            }

                            // A bound equal to the map size is allowed because these loops stop
                            // before it.
                            for (int row = cellY0; row < cellY1; row++) {
                                for (int col = cellX0; col < cellX1; col++) {
                                    collisionMap[row * layerInfo[layerBase + 1] + col] = (byte) tileValue;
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
        int cellX = (x >> 8) / layerInfo[layerBase + 6];
        int cellY = (y >> 8) / layerInfo[layerBase + 7];
        if (cellX < 0) {
            cellX = 0;
        } else if (cellX >= layerInfo[layerBase + 1]) {
            cellX = layerInfo[layerBase + 1] - 1;
        }
        if (cellY < 0) {
            cellY = 0;
        } else if (cellY >= layerInfo[layerBase + 2]) {
            cellY = layerInfo[layerBase + 2] - 1;
        }
        int idx = cellY * layerInfo[layerBase + 1] + cellX;
        collisionMap[idx] = val;
    }

    /**
     * Off the map reads as 1; on it only the low two bits are returned, so 14 reads as 2 and pass
     * 2's value 4 reads as 0.
     */
    public static int getCollision(int layerIndex, int x, int y) {
        int layerBase = layerIndex * 35;
        int cellX = (x >> 8) / layerInfo[layerBase + 6];
        int cellY = (y >> 8) / layerInfo[layerBase + 7];
        if (cellX < 0 || cellX > layerInfo[layerBase + 1] - 1 || cellY < 0 || cellY > layerInfo[layerBase + 2] - 1) {
            return 1;
        }
        int idx = cellY * layerInfo[layerBase + 1] + cellX;
        return collisionMap[idx] & 3;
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

        cellX = (x >> 8) / layerInfo[layerBase + 6];
        cellY = (y >> 8) / layerInfo[layerBase + 7];

        // Check the center tile
        if (cellX < layerInfo[layerBase + 1] && cellY < layerInfo[layerBase + 2]) {
            tileValue = cellY * layerInfo[layerBase + 1] + cellX;
            if ((collisionMap[tileValue] & 3) == 0 || (collisionMap[tileValue] & 3) == 3 && allowGap) {
                result &= ~0x10;
            }
        }

        // Check above
        cellY--;
        if (cellY >= 0) {
            tileValue = cellY * layerInfo[layerBase + 1] + cellX;
            if ((collisionMap[tileValue] & 3) == 0 || (collisionMap[tileValue] & 3) == 3 && allowGap) {
                result &= ~0x1;
            }
        }

        // Check below
        cellY += 2;
        if (cellY < layerInfo[layerBase + 2]) {
            tileValue = cellY * layerInfo[layerBase + 1] + cellX;
            if ((collisionMap[tileValue] & 3) == 0 || (collisionMap[tileValue] & 3) == 3 && allowGap) {
                result &= ~0x4;
            }
        }

        // Check right
        cellY--;
        cellX++;
        if (cellY >= 0 && cellX < layerInfo[layerBase + 1]) {
            tileValue = cellY * layerInfo[layerBase + 1] + cellX;
            if ((collisionMap[tileValue] & 3) == 0 || (collisionMap[tileValue] & 3) == 3 && allowGap) {
                result &= ~0x2;
            }
        }

        // Check left
        cellX -= 2;
        if (cellY >= 0 && cellX >= 0 && cellX < layerInfo[layerBase + 1]) {
            tileValue = cellY * layerInfo[layerBase + 1] + cellX;
            if ((collisionMap[tileValue] & 3) == 0 || (collisionMap[tileValue] & 3) == 3 && allowGap) {
                result &= ~0x8;
            }
        }

        return result;
    }

    /**
     * Arguments are 8.8 fixed point, compared in whole pixels against entry bounds with edges
     * included. Records the first overlapping entry of type 16384 with bit 4096 clear, of type
     * 24576 and of type 40960, so the result is 0 to 3.
     */
    public static int countEntriesInRect(int x1, int y1, int x2, int y2) {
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

        while (scanIdx < levelEntryCount) {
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
                            firstObjectRef = scanIdx << 16 | (spriteId & 0xFFFF);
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
     * big-endian startEventIndex when flag 1 is set and a level id byte when flag 2 is set. A missing
     * resource or zero layers also give false.
     */
    public static boolean loadNextLayer(int imageSetId, int paletteId) {
        int byteRead;
        int layerIndex;
        if (levelData == null) {
            startEventIndex = -1;
            levelTrack = -1;
            ByteReader reader = openResource(imageSetId);
            if (reader == null) {
                return false;
            }
            levelData = readBytes(reader, readEntryLength(reader));
            reader.data = null;
            byteRead = 0;
            layerIndex = 0;
            parseCursor = 0;
            int parseFlags = ((levelData[byteRead] & 255) << 8) | (levelData[byteRead + 1] & 255);
            byteRead += 2;
            layerCount = levelData[byteRead++] & 255;
            if ((parseFlags & 1) != 0) {
                startEventIndex = ((levelData[byteRead] & 255) << 8) | (levelData[byteRead + 1] & 255);
                byteRead += 2;
            }
            if ((parseFlags & 2) != 0) {
                levelTrack = levelData[byteRead++] & 255;
            }
            layers = new TileLayer[layerCount];
            layerSheets = new SpriteSheet[layerCount];
            layerInfo = new int[layerCount * 35];
            // Only layer 0's flags word starts at 1; loadLayer then sets or clears the values 2
            // and 4.
            layerInfo[0] = 1;
        } else {
            byteRead = parseCursor & 65535;
            layerIndex = parseCursor >> 16;
        }

        if (layerCount == 0) {
            return false;
        }
        int layerSlot = layerIndex;
        // Each layer record: big-endian flags, big-endian map resource id, a sheet id byte, then a
        // big-endian palette index when flag 1 is set.
        int layerFlags = ((levelData[byteRead] & 255) << 8) | (levelData[byteRead + 1] & 255);
        byteRead += 2;

        int layerImageSetId = ((levelData[byteRead] & 255) << 8) | (levelData[byteRead + 1] & 255);
        byteRead += 2;
        int sheetId = levelData[byteRead++] & 255;

        SpriteSheet imageSet = loadImageSet(sheetId, 0);
        if ((layerFlags & 1) != 0) {
            int paletteIndex = ((levelData[byteRead] & 255) << 8) | (levelData[byteRead + 1] & 255);
            byteRead += 2;
            layerSheets[layerSlot] = applyPalette(imageSet, loadPalette(paletteIndex), paletteId);
            // With a palette the layer keeps the recoloured set and the set loaded from the sheet
            // is released.
            releaseImages(imageSet);
            imageSet = null;
        } else {
            layerSheets[layerSlot] = imageSet;
        }
        loadLayer(layerIndex, layerImageSetId, layerSheets[layerSlot]);
        layerInfo[(layerIndex * 35) + 34] = sheetId;

        // The sprite list follows layer 0's record only, so the cursor must pass it before the
        // next record.
        if (layerIndex == 0) {
            byteRead = readLevelEntries(levelData, byteRead);
        }

        int nextLayer = layerIndex + 1;
        if (nextLayer >= layerCount) {
            levelData = null;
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
    private static boolean loadLayer(int layerIndex, int imageSetId, SpriteSheet sheet) {
        int flags;
        int tileId;
        byte[] dataBuffer;
        int layerBase = layerIndex * 35;
        int layerSlot = layerIndex;

        ByteReader reader = openResource(imageSetId);
        dataBuffer = readBytes(reader, readEntryLength(reader));
        reader.data = null;

        setBitBuffer(dataBuffer);
        // The header is 7 bytes (width, height, rowHeight, tileBits, flags, cell width, cell
        // height), so the bit stream starts at bit 56.
        bitPosition = 56;

        byte cellW = dataBuffer[0];
        byte cellH = dataBuffer[1];
        byte rowHeight = dataBuffer[2];
        byte tileBits = dataBuffer[3];
        byte layerFlags = dataBuffer[4];

        layerInfo[layerBase + 6] = dataBuffer[5];
        layerInfo[layerBase + 7] = dataBuffer[6];
        // Flag 1 stores cell sizes as powers of two: a byte of 4 means 16 pixels.
        if ((layerFlags & 1) != 0) {
            layerInfo[layerBase + 6] = 1 << layerInfo[layerBase + 6];
            layerInfo[layerBase + 7] = 1 << layerInfo[layerBase + 7];
        }

        int flagBits = 2;
        // Flag 2 widens the per-cell flags from two bits to three, which is the only way flag 4
        // below can be set.
        if ((layerFlags & 2) != 0) {
            layerInfo[layerBase + 0] |= 2;
            flagBits++;
        }

        layerInfo[layerBase + 17] = 0;
        layerInfo[layerBase + 1] = cellW;
        layerInfo[layerBase + 2] = cellH;
        layerInfo[layerBase + 3] = cellW * cellH;
        layerInfo[layerBase + 4] = cellW * layerInfo[layerBase + 6];
        layerInfo[layerBase + 5] = cellH * layerInfo[layerBase + 7];

        layers[layerSlot] = new TileLayer(layerInfo[layerBase + 1], layerInfo[layerBase + 2], sheet, layerInfo[layerBase + 6], layerInfo[layerBase + 7]);
        layerInfo[layerBase + 10] = 0;
        layerInfo[layerBase + 11] = 0;

        // Cells are read row by row; with rowHeight 0 they carry tile bits only.
        if (rowHeight > 0) {
            layerInfo[layerBase + 0] |= 4;

            layerInfo[layerBase + 14] = sheet.images[0].getWidth() / layerInfo[layerBase + 6];
            int tilesDown = sheet.images[0].getHeight() / layerInfo[layerBase + 7];
            layerInfo[layerBase + 15] = ((rowHeight + 1) * layerInfo[layerBase + 6]) / layerInfo[layerBase + 6];

            // Each cell carries tile bits followed by flag bits
            for (int row = 0; row < layerInfo[layerBase + 2]; row++) {
                for (int col = 0; col < layerInfo[layerBase + 1]; col++) {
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
                        setTileAndRefresh(layers[layerSlot], col, row, tileId, packed, false);
                    }
                }
            }
        } else {
            layerInfo[layerBase + 0] &= ~4;
            for (int row = 0; row < layerInfo[layerBase + 2]; row++) {
                for (int col = 0; col < layerInfo[layerBase + 1]; col++) {
                    tileId = readBits(tileBits);
                    setTileAndRefresh(layers[layerSlot], col, row, tileId, 0, false);
                }
            }
        }

        setBitBuffer(null);
        return true;
    }

    // -------------------------------------------------------------------------
    // Sprite data parsing
    // -------------------------------------------------------------------------
    public static int readLevelEntries(byte[] data, int byteRead) {
        // The count is one byte, so at most 255 entries; each takes 7 bytes: a big-endian type
        // word, big-endian x and y, then width and height bytes.
        levelEntryCount = data[byteRead++] & 255;
        levelEntries = new short[levelEntryCount * 5];

        int scanIdx = 0;
        int scanPos = 0;

        // Parse each 5-word entry: type, x0, y0, x1, y1
        while (scanIdx < levelEntryCount) {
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

        cellX1 /= layerInfo[layerBase + 6];
        cellY1 /= layerInfo[layerBase + 7];
        cellX2 /= layerInfo[layerBase + 6];
        cellY2 /= layerInfo[layerBase + 7];

        if (cellX1 < 0) {
            cellX1 = 0;
        } else if (cellX1 >= layerInfo[layerBase + 1]) {
            cellX1 = layerInfo[layerBase + 1] - 1;
        }
        if (cellX2 < 0) {
            cellX2 = 0;
        } else if (cellX2 >= layerInfo[layerBase + 1]) {
            cellX2 = layerInfo[layerBase + 1] - 1;
        }
        if (cellY1 < 0) {
            cellY1 = 0;
        } else if (cellY1 >= layerInfo[layerBase + 2]) {
            cellY1 = layerInfo[layerBase + 2] - 1;
        }
        if (cellY2 < 0) {
            cellY2 = 0;
        } else if (cellY2 >= layerInfo[layerBase + 2]) {
            cellY2 = layerInfo[layerBase + 2] - 1;
        }

        int walkCount = 0;

        for (int row = cellY1; row <= cellY2; row++) {
            for (int col = cellX1; col <= cellX2; col++) {
                int idx = row * layerInfo[layerBase + 1] + col;
                int cellValue = collisionMap[idx] & 255;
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
