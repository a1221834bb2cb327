import com.nokia.mid.ui.DirectGraphics;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/*************************************************************************************/
/***                                                                               ***/
/***                                   Display                                   ***/
/***                                                                               ***/
/*************************************************************************************/
public class GameDisplay
{
    //
    // button definitions
    static final int             BUTTON_L                               = -6;
    static final int             BUTTON_C                               = -7;

    private static int[]         indexes                                = null;
    private static byte[]        fileBuffer                             = null;

    //
    // large static variables to preload type
    public static Player         playerBuffer                           = null;

    //
    // sound states
    public static boolean        soundOn                                = true;
    public static boolean        loopPlaying                            = false;

    //
    // timing in ms
    public static int            frameSpeed;

    //
    // graphics
    public static DirectGraphics directGraphics;

    //
    // buffered drawing
    private static SpriteSheet   buffereddirectGraphicsMutator          = null;
    private static DirectGraphics buffereddirectGraphics                = null;
    private static SpriteSheet   wideMenuSections                       = null;
    private static Graphics      buffereddirectGraphicsTemp             = null;
    public static int            dropTimer                              = 0;

    //
    // key offsets for scrolling attract text buffer
    private static int[]         scrollCursorX                          = null;
    private static int[]         scrollCursorY                          = null;

    //
    // random number generator
    public static Random         RAND                                   = null;

    //
    // read and write bits of bitBuffer
    public static int            bitPosition;
    public static byte[]         bitBuffer;

    //
    // MMAPI calls
    public static int            currentTrack                           = -1;
    /**
     * -1 means nothing has been started, so the next request always plays.
     */
    private static int           lastTrack                              = -1;
    /**
     * Bit 1 marks a request from playTrack not yet played.
     */
    private static int           musicState                             = 0;

    //
    // scene images
    public static SpriteSheet    wRobotStats;
    public static SpriteSheet    wStar;
    public static AnimatedSprite wMenuThingyBobber;

    //
    // per-screen parameter table, slot 3 holds the screen flags
    public static int[]          table;
    /**
     * One entry per menu line: the low byte is a text id, the higher bits the target screen.
     */
    public static short[]        lineOffsets;
    public static char[]         charBuffer                             = null;
    public static byte[]         indexBuffer                            = null;

    public static int[]          wUniformRange;
    public static byte[]         wSpriteFlags;
    public static short[]        wSpriteArray;
    public static short[]        wSortedBuffer;
    public static byte[]         wSparkle;
    public static byte[]         wBigBang;
    public static char[]         generalBuffer;
    public static SpriteSheet[]  sprite;
    public static Object[]       tempByteArrayArray;
    public static Object[]       tempDataArrayArray;
    public static byte[]         wStarX;
    public static byte[]         wStarY;
    public static int            wStarTotal                             = 0;
    public static int            wMenuScreen;
    public static int            wMenuScreenSpeed;

    //
    // screen setup
    public static int            screenWidth;
    public static int            screenHeight;
    public static int            viewWidth;
    public static int            barOffsetY;
    public static int            offsetX;
    public static int            offsetY;

    //
    // last game action of the pressed key
    public static byte           action;
    public static int            lineHeight;
    public static int            wAnimationFrameCounter;

    //
    // loading animation
    public static AnimatedSprite loaderAnimation                        = null;
    public static int            wScrollSpeed;

    /**
     * Renders one tile into the scratch image, then copies it to its grid position.
     */
    private static void drawTileAt( final TileLayer layer, int destX, int destY, int tileId, int flip )
    {
        final int tileW = layer.tileSize[ 2 ];
        final int tileH = layer.tileSize[ 3 ];
        // tileId is 1-based.
        tileId--;
        // Snaps down to the tile grid; with 16-px tiles destX 37 becomes 32.
        destX = destX / tileW * tileW;
        destY = destY / tileH * tileH;
        // With a 128-px sheet and 16-px tiles there are 8 columns, so tileId 10 is index 9: row 1,
        // column 1.
        final int cols = layer.tiles.images[ 0 ].getWidth() / tileW;
        int srcY = tileId / cols * tileW;
        int srcX = tileId % cols * tileH;
        drawImageFlipped( buffereddirectGraphics, layer.tiles, srcX, srcY, tileW, tileH, flip );
        // Anchor 20 is TOP | LEFT.
        buffereddirectGraphicsTemp.drawImage( buffereddirectGraphicsMutator.images[ 0 ], destX, destY, 20 );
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
     * Makes one image per entry from geometrySheet.firstIndex on, as many as geometrySheet has.
     * Any exception discards the partial results and returns geometrySheet itself rather than
     * null.
     */
    public static SpriteSheet loadImageSetWithPalette( final SpriteSheet geometrySheet, final byte[] stringMapKeyBuffer, final int substitution )
    {
        try
        {
            final int length = geometrySheet.images.length;
            final SpriteSheet imageSetBuffer = new SpriteSheet( length );
            for ( int i = 0; i < length; i++ )
            {
                final byte[] data = buildImagePack( getEntryBytes( geometrySheet.firstIndex + i ), stringMapKeyBuffer, substitution );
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
     * 33..36 and its data from byte 41. blobby must hold at least that many bytes. swap == -1 only
     * swaps the palette; any other value also inserts a tRNS chunk that makes palette entry swap
     * transparent.
     */
    public static byte[] buildImagePack( final byte[] imageData, final byte[] blobby, final int swap )
    {
        int i;
        byte[] imagePack = null;
        // The chunk length is big-endian, as PNG stores it; for example 00 00 00 30 gives 48
        // bytes, which is 16 RGB entries.
        final int imageLength = ( ( imageData[ 33 ] & 0xff ) << 24 ) + ( ( imageData[ 34 ] & 0xff ) << 16 ) + ( ( imageData[ 35 ] & 0xff ) << 8 ) + ( ( imageData[ 36 ] & 0xff ) );

        // keep the original image layout, only replace the palette
        if ( swap == -1 )
        {
            // copy input buffer
            imagePack = new byte[ imageData.length ];
            System.arraycopy( imageData, 0, imagePack, 0, imageData.length );
            System.arraycopy( blobby, 0, imagePack, 33 + 8, imageLength );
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
            System.arraycopy( blobby, 0, imagePack, 33 + 8, imageLength );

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
        final int crc = crc32( imagePack, 33 + 4, imageLength + 4 );
        // The palette CRC covers type and data from byte 37 and sits right after the data; with 48
        // bytes that is bytes 89..92. It has to be recomputed because the data changed, or
        // decoders may reject the image.
        imagePack[ 33 + 8 + imageLength ] = ( byte ) ( ( crc & 0xff000000 ) >> 24 );
        imagePack[ 33 + 8 + imageLength + 1 ] = ( byte ) ( ( crc & 0x00ff0000 ) >> 16 );
        imagePack[ 33 + 8 + imageLength + 2 ] = ( byte ) ( ( crc & 0x0000ff00 ) >> 8 );
        imagePack[ 33 + 8 + imageLength + 3 ] = ( byte ) ( crc & 0x000000ff );
        return imagePack;
    }

    /**
     * Three bytes per entry at index * 3, alpha ignored; index 2 with 0x00692326 writes 0x69,
     * 0x23, 0x26 to bytes 6..8.
     */
    public static void writeRgbPixel( final byte[] destinationByteBuffer, final int index, final int rgb )
    {
        int i = index * 3;
        destinationByteBuffer[ i ] = ( byte ) ( ( rgb & 0x00ff0000 ) >> 16 ); // red
        destinationByteBuffer[ i + 1 ] = ( byte ) ( ( rgb & 0x0000ff00 ) >> 8 ); // green
        destinationByteBuffer[ i + 2 ] = ( byte ) ( rgb & 0x000000ff ); // blue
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
        loopPlaying = ( flags & 2 ) != 0;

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
        if ( ( ( musicState & 1 ) != 0 ) && ( currentTrack != -1 ) && ( !loopPlaying || ( currentTrack != lastTrack ) ) )
        {
            // clear active request
            musicState &= ~1;

            // setup new music ids
            lastTrack = currentTrack;

            // attempt to cleanup previous music
            stopMusic();

            // attempt to load requested track
            playMusicResource( GameCanvas.instance, new StringBuffer( 4 ).append( "/m" ).append( lastTrack ).toString() );
        }
    }

    /**
     * Also forgets the last track, so the next request always starts playback.
     */
    public static void stopMusic2()
    {
        stopMusic();

        loopPlaying = false;
        lastTrack = -1;
        currentTrack = -1;
        musicState &= ~1;
    }

    public static void loadLevelTable()
    {
        indexBuffer = loadByteArray( 371 );
    }

    public static void releaseLevelTable()
    {
        indexBuffer = null;
    }

    public static void initScene()
    {
        // set view area
        viewWidth = screenWidth;
        barOffsetY = screenHeight;
        offsetX = 0;
        offsetY = 0;

        // allocate parameter table
        table = new int[ 32 ];

        // copy parameters, nine bytes per screen
        final int base = GameCanvas.screenId * 9;
        // These are signed bytes, so 0xff reads as -1, the "none" value tested for the alternate
        // screen, title text and music. Bytes 3 and 8 are masked to 0..255. Screen 4's record
        // occupies bytes 36..44.
        table[ 0 ] = indexBuffer[ base + 0 ]; /* next screen */
        table[ 1 ] = indexBuffer[ base + 1 ]; /* alternate screen */
        table[ 5 ] = indexBuffer[ base + 2 ]; /* title text */
        table[ 6 ] = indexBuffer[ base + 3 ] & 0x000000ff; /* HUD image */
        table[ 13 ] = indexBuffer[ base + 6 ]; /* body text */
        table[ 14 ] = indexBuffer[ base + 7 ];
        table[ 9 ] = indexBuffer[ base + 8 ] & 0x000000ff; /* page range */
        table[ 25 ] = indexBuffer[ base + 4 ]; /* music */

        // start music
        playTrack( table[ 25 ], 2 );

        // colors
        if ( indexBuffer[ base + 5 ] == 0 )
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
                barOffsetY = Math.min( 240, screenHeight );
                offsetX = ( screenWidth - viewWidth ) >> 1;
                offsetY = ( screenHeight - barOffsetY ) >> 1;
                table[ 3 ] = 272631688;
                table[ 4 ] = 1;

                // generate version text
                String temp = "1.0.7m";
                // One extra slot for a terminating 0 char.
                charBuffer = new char[ temp.length() + 1 ];
                int index;
                for ( index = 0; index < temp.length(); index++ )
                {
                    charBuffer[ index ] = temp.charAt( index );
                }
                charBuffer[ index ] = 0;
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
        layoutScene();
    }

    /**
     * table goes null last; after that update, paint and key handling do nothing until initScene.
     * loaderAnimation is left in place.
     */
    public static void unloadScene()
    {
        // release version text
        charBuffer = null;

        // release menu icons
        releaseImages( wRobotStats );
        wRobotStats = null;

        // release HUD image
        releaseImages( wStar );
        wStar = null;

        // release animation
        if ( wMenuThingyBobber != null )
        {
            releaseImages( wMenuThingyBobber.sheet );
            wMenuThingyBobber.dispose();
            wMenuThingyBobber = null;
        }

        releaseEffects();

        // clear parameter table
        table = null;
        lineOffsets = null;

        // release page range
        UnloadPageRange();
    }

    /**
     * Builds the layout from table. maxOnDisplay is computed before the null check, so lineHeight
     * must be non-zero; barOffsetY 240 with lineHeight 16 gives 9 rows.
     */
    public static void layoutScene()
    {
        /**
         * Maximum rows of visible text in the display.
         */
        final int maxOnDisplay = ( barOffsetY - 72 ) / lineHeight - 1;

        // check for valid parameter table
        if ( table == null )
        {
            return;
        }

        // load menu icon image set
        if ( ( table[ 3 ] & 0x1000 ) != 0 )
        {
            wRobotStats = loadImageSet( 66, 0 );
        }

        // load HUD image set
        if ( ( table[ 3 ] & 0x8 ) != 0 )
        {
            wStar = loadImageSet( table[ 6 ], 0 );

            // start above the screen when sliding in
            if ( ( table[ 3 ] & 0x80 ) != 0 )
            {
                // Starts fully above the screen and moves down 4 px per paint until it reaches
                // table[19].
                table[ 10 ] = -wStar.images[ 0 ].getHeight();
            }

            // calculate image screen position
            if ( table[ 19 ] == -1 )
            {
                // A value of -1 requests vertical centring.
                table[ 19 ] = ( barOffsetY - wStar.images[ 0 ].getHeight() ) >> 1;
            }
        }

        // load animation loader
        if ( ( table[ 3 ] & 0x2000000 ) != 0 )
        {
            loaderAnimation = new AnimatedSprite();
            loaderAnimation.sheet = sprite[ 1 ];
            loaderAnimation.frameBounds = ( byte[] ) tempByteArrayArray[ 1 ];
            loaderAnimation.data = ( byte[] ) tempDataArrayArray[ 1 ];
        }

        // load special pages
        if ( table[ 9 ] != 0 )
        {
            LoadPageRange( table[ 9 ] );
        }

        if ( ( table[ 3 ] & 0xc00 ) != 0 )
        {
            updateEffects();
        }

        // parse menu items
        if ( ( table[ 3 ] & 0x2000 ) != 0 )
        {
            // 0x10000 makes up and down wrap through the lines; table[18] is the selected line.
            table[ 3 ] |= 0x10000;
            table[ 18 ] = 0;
            buildMenuLines();
            table[ 14 ] = lineOffsets.length;

            // assign screen coordinates
            if ( table[ 14 ] > maxOnDisplay )
            {
                table[ 17 ] = 42;
            }
            else
            {
                // Each row takes lineHeight + 13; 4 rows with lineHeight 16 and barOffsetY 240
                // give (240 - 116) / 2 = 62. A list longer than a page starts at a fixed 42.
                table[ 17 ] = ( barOffsetY - table[ 14 ] * ( lineHeight + 13 ) ) >> 1;
            }

            // find widest line
            table[ 16 ] = 0;

            int spare = 0;
            int i;
            for ( i = 0; i < lineOffsets.length; i++ )
            {
                int w = measureLine( lineOffsets[ i ] & 0x000000ff );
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
                table[ 17 ] = ( barOffsetY - ( 1 + table[ 14 ] ) * lineHeight ) >> 1;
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
                table[ 17 ] = ( barOffsetY - ( table[ 19 ] + table[ 14 ] * lineHeight ) ) >> 1;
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
        action = 0;
        // Clearing the painted bit 0x40 makes updateScene wait for a paint before advancing, so
        // every screen is shown at least once. The action reset keeps a held key from carrying
        // over.
        GameCanvas.stateFlags &= ~0x40;
    }

    /**
     * Runs once per frame. The music request 0x40000 stays set while table[25] is -1, since
     * playTrack then returns false. The frame counter table[24] counts even while hidden.
     */
    public static boolean updateScene()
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
            updateEffects();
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
            unloadScene();

            // return immediately, table is null
            if ( GameCanvas.nextScreen == -1 )
            {
                // force exit
                GameCanvas.stateFlags |= 0x100;
                // After unloadScene the table is null, so nothing after it may touch the table.
                return true;
            }
        }

        return false;
    }

    public static void paintScene( final Graphics graphics )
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
                drawTaperedH( graphics, viewWidth - 6 - 1, barOffsetY - 40 + 1, 6, 1, 0x00ff0000 );
            }
        }

        // framed background with title
        if ( ( table[ 3 ] & 0x1000 ) != 0 )
        {
            if ( ( table[ 3 ] & 0x20000000 ) == 0 )
            {
                PaintBackground( graphics, viewWidth, barOffsetY, false );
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
                    PaintBackground( graphics, viewWidth, barOffsetY, true );
                }

                int count = 0;
                final int last = table[ 29 ] >> 16;
                final int y = barOffsetY - 24;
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

                final int width = wStar.images[ 0 ].getWidth();
                graphics.drawImage( wStar.images[ 0 ], offsetX + ( ( viewWidth - width ) >> 1 ), offsetY + table[ 10 ], 20 );
            }
            else
            {
                drawCentered( graphics, wStar, ( byte ) 15 );
            }
        }

        // draw menu
        if ( ( table[ 3 ] & 0x2000 ) != 0 )
        {
            int spare = 0;
            int y = table[ 17 ] + 6;
            int i = 0;
            while ( i < lineOffsets.length )
            {
                // draw selection icon
                if ( i == table[ 18 ] )
                {
                    drawImageFrame( graphics, wRobotStats, offsetX - 6 + table[ 16 ] - 24, offsetY + y - 11 + ( lineHeight >> 1 ), 20, 48, 0, 24, 24, 0 );
                }

                drawWrappedText( graphics, lineOffsets[ i ] & 0x000000ff, table[ 16 ] + 0, y, 0, 0, 0 );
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
            drawImageFrame( graphics, wRobotStats, offsetX + x - 15, offsetY + y + ( ( lineHeight + 1 - 24 ) >> 1 ) + ( ( table[ 18 ] == 0 ) ? 0 : 1 ) * ( lineHeight + 13 + 0 ), 20, 48, 0, 24, 24, 0 );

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
            final int wPause = barOffsetY - 30;

            if ( wRobotStats != null )
            {
                graphics.setColor( table[ 8 ] );
                // With viewWidth 240 the left icon sits at x 0 and the right at 216, so the 24-px
                // icons are flush with both edges.
                final int leftX = offsetX + ( viewWidth >> 1 ) - ( ( viewWidth - 48 ) >> 1 ) - 24;
                drawImageFrame( graphics, wRobotStats, leftX, offsetY + wPause, 20, 48, 0, 24, 24, 2 );
                final int rightX = offsetX + ( viewWidth >> 1 ) + ( ( viewWidth - 48 ) >> 1 );
                drawImageFrame( graphics, wRobotStats, rightX, offsetY + wPause, 20, 48, 0, 24, 24, 0 );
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
            // updateScene acts on this because the painted bit has just been set.
            table[ 3 ] |= 0x2;
        }
    }

    public static void handleKey( final int key )
    {
        // check for hidden mode
        if ( ( table == null ) || ( ( table[ 3 ] & 0x1 ) == 0 ) )
        {
            return;
        }

        // detect hotkeys
        if ( ( ( table[ 3 ] & 0x400000 ) != 0 ) && handleHotkey( key, action ) )
        {
            return;
        }

        // BUTTON_L and 42, the '*' key code, act as back; every other key navigates or selects.
        if ( ( key != BUTTON_L ) && ( key != 42 ) )
        {
            // previous item
            if ( action == 4 )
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
            else if ( action == 8 )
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
            else if ( ( ( key == BUTTON_C ) || ( action == 1 ) ) && ( ( table[ 3 ] & 0x80000 ) == 0 ) )
            {
                // table[4] bit 1 advances on any select, ahead of the menu choice.
                if ( ( table[ 4 ] & 1 ) != 0 )
                {
                    table[ 3 ] |= 0x2;
                }
                else if ( ( table[ 3 ] & 0x2000 ) != 0 )
                {
                    // target screen of the selected menu line
                    table[ 0 ] = lineOffsets[ table[ 18 ] ] >> 8;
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

}
