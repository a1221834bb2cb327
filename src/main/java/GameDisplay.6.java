import com.nokia.mid.ui.DirectGraphics;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public class GameDisplay {
	
	public static Player player = null;
	public static boolean loopMusic = false;

    public static DirectGraphics directGraphics;
    private static SpriteSheet activeMenu = null;
    private static SpriteSheet activeLayer = null;

    private static Graphics graphics = null;
    
	public static int counter = 0;

    public static Random random = null;
    
	public static int bitPosition;
	
	public static SpriteSheet hudImage;
	
	public static char[] charBufferA = null;
	
	public static byte[] byteBufferA = null;
	
	public static int[] intTable;
	
	public static short[] frameTable;
	
	public static byte[] byteBufferC;
	
	public static byte[] byteBufferF;
	
	public static byte[] byteBufferG;
	
	public static short[] shortTable;
	
	public static short[] glyphWidths;
	
	public static byte[] buffer;
	
	public static byte[] animData;
	
	public static AnimatedSprite[] sprites;
	
	public static SpriteSheet[] frames;
	
	public static SpriteSheet[] cells;
	
	public static int flags;
	
	public static int effect;

	public static Player2 currentScreen;
	
	public static int layerW;
	
	public static int scrollX;
	
	public static int scrollY;

	public static int elapsedTicks;
	
	public static SpriteSheet[] frameCache;
	
	public static boolean flagA;
	
	public static byte[] byteBufferL;
	
	public static byte[] byteBufferM;
	
	public static byte[] byteBufferN;
	
	public static int cameraX;

	public static int cameraY;
	
	public static int lastSlotIndex;
	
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
	
	public static int areaWidth;
	
	public static int barOffsetY;
	
	public static int offsetX;
	
	public static int offsetY;
	
	public static int drawX;
	
	public static int drawY;
	
	public static byte attributes;
	
	public static int spriteIndex;
	
	public static char[] charBuffer2;
	
	public static SpriteSheet iconSheet;
	
	public static SpriteSheet fontSheet;
	
	public static char[] charBufferD;
	
	public static int[] lineRanges;
	
	public static int lineHeight;
	
	public static int animTick;
	
	public static int animLimit;
	
	public static int levelNumber;

	public static int activeLetter;
	
	public static int cellY;
	
	public static int bottomOffset;
	
	public static int[] intTableN = null;
	
	public static TileLayer[] buttons = null;
	
	public static byte[] byteBufferO = null;

    static {
    	spriteIndex = 0;
    }
    
    public static void prepareImages(){
    	if (charBufferD == null) return;
    	
    	frameCache = new SpriteSheet[buffer.length];
    	
    	for (int i = 0; i < charBufferD.length; i++) {
			if (charBufferD[i] != '@') continue;
			
			// Pre-increment moves past the marker onto the letter that must follow it. OR 0x20
			// folds ASCII capitals, so "@B" and "@b" both give 1.
			int idx = (charBufferD[++i] | 0x20) - 'a';
			
			// The null check loads each set once even when a letter repeats.
			if (idx < frameCache.length && frameCache[idx] == null) {
				frameCache[idx] = loadImageSet(buffer[idx] & 0xFF, 0);
			}
		}
    	
    	if (levelNumber >= 256 && levelNumber < 256 + 22){
    		// Levels 256..277 each own a 16-byte record in animData; level 258 starts at byte 32.
    		int base_16 =  (levelNumber - 256) * 16 + 0;
    		
    		int queue = animData[base_16 + 0] & 0xFF;
    		int arg = animData[base_16 + 2] & 0xFF;
    		
    		// This byte is not masked, so -1 stays -1, meaning "no multiplier". Any other value
    		// indexes byteBufferM.
    		int pos = animData[base_16 + 7];
    		int amount = animData[base_16 + 5] & 0xFF;
    		
    		if ((byteBufferM[27] & 0xFF) == 165) amount = 2;
    		if ((byteBufferM[27] & 0xFF) == 200) amount = 10;
    		
    		int multiplier = pos == -1 ? 1 : byteBufferM[pos] & 0xFF;
    		
    		fillPlaceholders(0, 0, multiplier * amount, null);
    		
    		if (queue == 3 && arg == 20){
    			addScore(multiplier * amount);
    		}
    		
    		byteBufferM[30] = 0;
    	}
    }
    
    public static void drawCursor(Graphics g) {
    	if (activeLetter < 0) return;
    	int y = screenHeight - bottomOffset;
    	
    	if (frameCache != null && activeLetter < frameCache.length) {
    		int imgHeight = frameCache[activeLetter].images[0].getHeight();
    		g.drawImage(
    			frameCache[activeLetter].images[0],
    			screenWidth - imgHeight,
    			y - imgHeight,
    			20
    		);
    	}
    	
    	// Bit 8192 lets each track start once until that bit is cleared.
    	if (activeLetter >= 0 && activeLetter < frameCache.length && (flags & 8192) == 0) {
    		if (activeLetter == 11) {
    			flags |= 8192;
    			playTrack(10,  0);
    		} else if (activeLetter == 12) {
    			flags |= 8192;
    			playTrack(13,  0);
    		}
    	}
    }
    
    public static void releaseFrameCache(){
    	if (frameCache != null){
    		for (int i = 0; i < frameCache.length; i++) {
    			releaseImages(frameCache[i]);
    			frameCache[i] = null;
    		}
    		
    		frameCache = null;
    	}
    }
    
    public static void performMove(int index, int amount, int count, boolean allow) {
    	flagA = true;
    	int base_16 =  (index - 256) * 16;
    	
    	int desc = animData[base_16 + 0];
    	byte arg_b = animData[base_16 + 1];
    	
    	int target_value;
    	
		if (arg_b == 20){
			// Offset 20 is the four-byte score read by addScore, so it is read whole. Other
			// offsets are single signed bytes.
			target_value = readInt(byteBufferM, arg_b);
		} else {
			target_value = byteBufferM[arg_b];
		}
    	
    	int in_value;
    	
    	byte arg_c = animData[base_16 + 2];
    	
		if (arg_c == 20){
			in_value = readInt(byteBufferM, arg_c);
		} else {
			in_value = byteBufferM[arg_c];
		}
    	
    	byte arg_e = animData[base_16 + 3];
    	int gate = animData[base_16 + 4] & 0xFF;
    	int value = animData[base_16 + 5] & 0xFF;
    	
    	int animation_delay = animData[base_16 + 6] & 0xFF;
    	
    	byte pos = animData[7 + (levelNumber - 256) * 16];
    	
    	byte multiplier = pos == -1 ? 1 : byteBufferM[pos];
    	
    	if (allow){
    		// (amount - 1) * 2 picks a byte pair per amount: amount 1 reads bytes 8 and 9, amount
    		// 2 reads 10 and 11. allow takes the first byte of the pair.
    		elapsedTicks += animData[base_16 + 8 + (amount - 1 << 1)];
    	} else {
    		elapsedTicks += animData[base_16 + 9 + (amount - 1 << 1)];
    	}
    	
    	if (amount < count){
    		cellY = 2;
    		return;
    	}
    	
    	boolean error = false;
    	
    	if (target_value >= value * multiplier && in_value < gate && elapsedTicks == animation_delay){
    		
    		if (desc == 1|| desc == 0){
            	if (arg_b == 20){
        			addScore(-value * multiplier);
        		} else {
        			// The cast wraps on underflow.
        			byteBufferM[arg_b] = (byte)(byteBufferM[arg_b] - value * multiplier);
        		}
            	
        		if (arg_c == 20){
        			addScore(arg_e);
        		} else {
        			if (arg_e == -1){
        				byteBufferM[arg_c]++;
        			} else {
        				byteBufferM[arg_c] = byteBufferM[arg_e];
        			}
        		}
            }
        	
            flagA = false;
            updateFlags();
            error = true;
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
    	
    	if (error) {
    		// cellY ends as 2 when amount is below count, 3 when the condition held and 4
    		// otherwise.
    		cellY = 3;
    	} else {
    		cellY = 4;
    	}
    	
    	currentScreen.recalcStats();
    }
    
    public static void updateFlags(){
    	int val;
    	
    	for (int i = 0; i < 5; i++) {
			val = i + 16;
			
			if (byteBufferM[val] != 0){
				// This is 1 << (i + 1): slots 16..20 set bits 1..5. Bits are only set here, never
				// cleared.
				byteBufferM[0] |= 1 << i + 1;
			}
		}
    }
    
    public static int computeDamage(int value, int diff, int attack, int flags, boolean topAngle, int iteration, int rotation, int mode){
    	effect = 0;
    	int num = rotation;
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
    			mask = 2 + byteBufferM[16 + num - 1];
    			// The division runs in fixed point with 10 fraction bits. With byteBufferM[17] at
    			// 1, num 2, base 2 and attack 150: mask 3, (2 << 10) / 2 = 1024, 9 * 1024 >> 10 =
    			// 9, plus 1 gives 10.
    			mask = mask * mask * ((base << 10) / (1 + attack / 100)) >> 10;
    			mask += base / 2;
    			
    			effect = 9; 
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
    	
    	// A negative result keeps its sign and sets effect 27, replacing 9. The final value is
    	// clamped to ±999.
    	if (result < 0){
    		result = -roll + base;
    		effect = 27;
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
            		setBit(byteBufferM, iter.prevAnim, 0, 1, bitOffsetB);
            		byteBufferM[4] += 3;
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
    		scrollX = 0;
    		scrollY = 308;
    	}
    }
    
    public static void activatePending() {
    	int i, w, b, p;
    	
    	for (i = 0; i < byteBufferO.length; i++) {
			p = byteBufferO[i] & 0xFF;
			
			if ((p & 3) == 2) {
				// Shift binds looser than plus. This adds one to the count in bits 2-7 and clears
				// the two state bits: 0x0A becomes 0x0C. The count wraps within the byte.
				byteBufferO[i] = (byte)((p >> 2) + 1 << 2 | 0 << 0);
				
				// i is a row-major index and intTableN[1] is the row width, so b is the row and w
				// the column.
				b = i / intTableN[1];
				w = i - b * intTableN[1];
				
				setTileAndRefresh(buttons[0], w, b, 0x3F, 0, true);
			}
		}
    }
    
    public static void applyTriggers(int type, int subtype) {
    	int i, dataIdx, a, b, s;
    	
    	for (i = 0; i < 31; i++) {
			dataIdx = i * 3;
						
			a = glyphWidths[dataIdx + 0];
			b = glyphWidths[dataIdx + 1];
			s = glyphWidths[dataIdx + 2];
			
			// glyphWidths holds 31 records of three shorts: type, subtype, step.
			if (b != subtype || a != type) continue;
			
			if (byteBufferM[29] == i) {
				byteBufferM[29] += s;
				byteBufferM[4] += 2;
				flags |= 2097152; 
			} else if (s <= 0){
				byteBufferM[29] -= s;
				
				flags |= 2097152;
			}
			
		}
    }
    
    public static int findTableValue(int desc, int type){
    	int i;
    	
    	int value = -1;
    	
    	for (i = 0; i < 38; i++) {
			// shortTable is stored by rows of 38: row 0 desc, row 1 type, row 2 + byteBufferM[29]
			// the value. The result is -1 when nothing matches.
			if (shortTable[i + 0 * 38] == desc && shortTable[i + 1 * 38] == type){
				value = shortTable[i + (2 + byteBufferM[29]) * 38];
				break;
			}
		}
    	
    	return value;
    }
    
    public static void addScore(int value){
    	int temp = readInt(byteBufferM, 20);
    	int accum = temp;
    	
    	// Only the upper cap applies; a negative value can take the score below zero.
    	if (temp + value > 99999){
    		accum = 99999;
    	} else {
    		accum += value;
    	}
    	
    	writeInt(byteBufferM, 20, accum);
    }
    
    public static void initSaveState() {
    	cursorIndex = 1;
    	
    	ByteReader active = openResource(43);
    	
    	if (active != null){
    		byteBufferL = readBytes(active, readEntryLength(active));
        	
        	active.source = null;
        	
        	setBitBuffer(byteBufferL);
        	
        	offsetJ = readBits(8);
        	countK = readBits(8);
        	
        	countL = readBits(16);
        	countM = readBits(16);
        	
        	countN = 3;
        }
    	
    	// The save block is laid out as 31 header bytes and then bit fields, each rounded up to
    	// whole bytes by (n + 7) >> 3. With countL 20 that is 3 bytes, so bitOffsetA is 34. The
    	// final cameraX is one slot's size.
    	cameraX = 31 + ((1 * countL + 7) >> 3);
        
        bitOffsetA = cameraX;
        
        cameraX += (1 * countK + 7) >> 3;
    	
        bitOffsetB = cameraX;
        
        cameraX += (1 * countM + 7) >> 3;
        bitOffsetC = cameraX;
        
        cameraX += (countN * 2 + 7) >> 3;
        bitOffsetD = cameraX;
        
        cameraX += (1 * offsetJ + 7) >> 3;
        
        cameraY = 3 * cameraX;
        
        // byteBufferN holds 8 header bytes and then three slots of cameraX bytes each. If resource
        // 43 is absent, the counts keep their earlier static values.
        byteBufferN = new byte[8 + cameraY];
        byteBufferM = new byte[cameraX];
        
        resetState();
    }
    
    public static void clearState() {
    	byteBufferL = null;
    	
    	byteBufferM = null;
    	byteBufferN = null;
    }
    
    public static boolean isValidSave(){
    	setBitBuffer(byteBufferN);
    	
    	bitPosition = 0;
    	byte magic1 = (byte)readBits(8);
    	byte magic2 = (byte)readBits(8);
    	byte magic3 = (byte)readBits(8);
    	
    	cursorIndex = (byte)readBits(8);
    	int number = readBits(16) << 16;
    	
    	number += readBits(16);
    	
    	int hash = 8;
    	
    	// The header is three fixed bytes, the cursor byte and a 32-bit sum split into two 16-bit
    	// halves. This read order must match writeHeader.
    	return magic1 == 6 && magic2 == 2 && magic3 == -124 &&
    			checksum(hash, cameraY) == number;
    }
    
    public static void loadSlot(int index, int dir) {
    	setBitBuffer(byteBufferN);
    	
    	// Shift binds looser than plus, so this is (8 + index * cameraX) * 8, a bit position. With
    	// cameraX 50, slot 1 starts at byte 58, bit 464.
    	bitPosition = 8 + index * cameraX << 3;
    	
    	if (dir == 0) {
    		for (int i = 0; i < cameraX; i++) {
				byteBufferM[i] = (byte)readBits(8);
			}
    	} else if (dir == 1) {
    		for (int i = 0; i < cameraX; i++) {
				writeBits(byteBufferM[i] & 0xFF, 8);
			}
    	}
    }
    
    public static void finishWrite(){
		loadSaveData(byteBufferN);
    }
    
    public static int readField(int slot, int offset, int width) {
		setBitBuffer(byteBufferN);
		
		bitPosition = 8 + (slot * cameraX) + offset << 3;
		
		return readBits(width);
    }
    
    public static void writeField(int slot, int offset, int value, int width){
    	setBitBuffer(byteBufferN);
		
		bitPosition = 8 + (slot * cameraX) + offset << 3;
		writeBits(value, width);
    }
    
    public static void writeHeader(){
    	setBitBuffer(byteBufferN);
    	
    	bitPosition = 0;
    	
    	writeBits(6, 8);
    	writeBits(2, 8);
    	writeBits(-124, 8);
    	
    	writeBits(cursorIndex, 8);
    	int number = checksum(8, cameraY);
    	
    	writeBits(number >> 16, 16);
    	writeBits(number & 0xFFFF, 16);
    	
    	saveData(byteBufferN);
    }
    
    public static void saveGame(){
    	finishWrite();
    	
    	// The slot is written before writeHeader so that the checksum covers the new bytes.
    	loadSlot(lastSlotIndex, 1);
    	writeHeader();
    }
    
    public static int checksum(int offset, int length){
    	int i;
    	
    	int sum = 0;
    	
    	for (i = offset; i < offset + length; i++) {
			// The sum adds signed bytes, so values of 128 and up subtract. Writer and checker both
			// use this method, so they still agree.
			sum += byteBufferN[i];
		}
    	
    	return sum;
    }
    
    public static boolean readFlag(int id){
    	setBitBuffer(byteBufferL);
    	
    	// Flag ids start at 247, counted in bits after a byte offset of 6 + offsetJ * 4.
    	bitPosition = (6 + offsetJ * 4 << 3) + (id - 247); 
    	
    	return readBits(1) != 0;
    }
    
    public static int readOffset16(int id, int offset){
    	setBitBuffer(byteBufferL);
    	
    	bitPosition = 6 + id * 2 << 3;
    	
    	int work = offset + readBits(16);
    	
    	return work;
    }
    
    public static int readOffsetB(int id, int offset){
    	setBitBuffer(byteBufferL);
    	
    	// The second 16-bit table starts after the first table's offsetJ entries.
    	bitPosition = 6 + (offsetJ * 2) + id * 2 << 3;
    	
    	int work = offset + readBits(16);
    	
    	return work;
    }
    
    public static void resetState(){
    	int i;
    	
    	for (i = 0; i < byteBufferM.length; i++) {
    		byteBufferM[i] = (byte)0;
    	}
    	
    	byteBufferM[0] = (byte)1;
    	byteBufferM[1] = (byte)0;
    	
    	byteBufferM[4] = (byte)0;
    	
    	byteBufferM[13] = (byte)1;
    	byteBufferM[14] = (byte)1;
    	byteBufferM[15] = (byte)0;
    	
    	byteBufferM[16] = (byte)0;
    	byteBufferM[17] = (byte)0;
    	byteBufferM[18] = (byte)0;
    	byteBufferM[19] = (byte)0;
    	
    	byteBufferM[25] = (byte)219;
    	byteBufferM[26] = (byte)255;
    	
    	byteBufferM[27] = (byte)219;
    	byteBufferM[28] = (byte)255;
    	
    	writeInt(byteBufferM, 20, 0);
    	
    	byteBufferM[24] = (byte)0;
    	
    	writeInt(byteBufferM, 9, 0);
    	writeInt(byteBufferM, 5, 0);
    	
    	// byteBufferM[1] was just zeroed, so layerW is 0 here. The formula gives n * (n + 1) *
    	// 100, e.g. 1200 for n = 3.
    	layerW = (byteBufferM[1] & 0xFF) * (1 + (byteBufferM[1] & 0xFF)) * 100;
    	writeShort(byteBufferM, 2, (short)((byteBufferM[1] & 0xFF) + 1));
    }
    
    public static void drawCentered(Graphics g, SpriteSheet sp, byte mode){
    	int imageWidth = sp.images[0].getWidth();
    	int imageHeight = sp.images[0].getHeight();
    	
    	int offset_y = 0;
    	int offset_x = 0;

    	if ((mode & 5) == 5){
    		// Both bits 1 and 4 are needed for vertical centring; shift binds looser, so this is
    		// (barOffsetY - h) / 2.
    		offset_y = barOffsetY - imageHeight >> 1;
    	}
    	
    	// Bits 2 and 8 together request horizontal centring.
    	if ((mode & 10) == 10){
    		offset_x = areaWidth - imageWidth >> 1;
    	}
    	
    	int offsetA = offset_x + GameDisplay.offsetX;
    	int offsetB = offset_y + GameDisplay.offsetY;
    	
    	g.drawImage(sp.images[0], offsetA, offsetB, 20);
    }
    
    public static void setAttribute(int type, boolean flag) {
    	int byteType;
    	int curAttribute = attributes;
    	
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
    	
    	if (attributes != curAttribute) {
			attributes = (byte)curAttribute;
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

    public static void initBuffers(){
		animTick = 2;
    	fontSheet = loadImageSet(42 + 22, 0);
    	lineHeight = 11;
		
    	charBuffer2 = new char[10];
		
    	animLimit = 0;
    }
    
    public static void releaseBuffers(){
    	releaseImages(fontSheet);
    	fontSheet = null;
    	
    	releaseImages(iconSheet);
    	iconSheet = null;
    	
    	charBuffer2 = null;

    	clearLevelData();
    }
    
    public static void clearLevelData(){
    	charBufferD = null;
    	lineRanges = null;
    }
    
    public static int loadLevel(int levelID){
    	ByteReader active = openResource(levelID);
    	
    	byte[] data = readBytes(active, readEntryLength(active));
    	
    	active.source = null;
    	
    	charBufferD = unpackChars(data, data.length);
    	
    	data = null;
    	
    	return splitLines();
    }
    
    // Each entry of lineRanges holds the line's start offset in the low 16 bits
    // and its length in the high 16 bits.
    public static int splitLines(){
    	if (charBufferD == null) return 0;
    	
    	int j, k, next, size, lines;
    	
    	size = charBufferD.length;
    	
    	lines = 0;
    	
    	for (k = 0; k < size;) {
    		next = charBufferD[k++];
    		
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
    			next = charBufferD[k++];
    			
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
    	int i, j, k, tmp, tmp_b, stepX;
    	
    	if (charBufferD == null || index >= charBufferD.length){
    		return 0;
    	}
    	
    	i = lineRanges[index] >> 16;
    	j = lineRanges[index] & 0xFFFF;
    	
    	stepX = 0;
    	
    	for (k = 0; k < i; k++) {
    		tmp = charBufferD[j + k] - 33;
    		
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
    			tmp_b = tmp;
    			
    			// Among printable codes, only 126 and 167 add no width.
    			if (tmp_b < 90 || charBufferD[j + k] != 167 && charBufferD[j + k] != 126) {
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
	
}
