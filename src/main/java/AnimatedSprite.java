/*
 * Plays frame animations out of a packed byte table. A record sits at a 4-byte-aligned offset in
 * data and holds flags, a frame count, a box index and a per-frame index table, followed by frame
 * entries of 4, 8 or 12 bytes. setRecord picks a record and rewinds it, and advance moves ticks
 * and frames forward once per call. After changes, updateBoxes rebuilds the hit boxes, and drawAt
 * blits the current frame's rectangle from frameBounds onto sheet. Many other public fields are
 * only set to defaults here.
 */
import javax.microedition.lcdui.Graphics;

public class AnimatedSprite
{

	/**
	 * Bits of state. FLAG_FINISHED is set when a non-looping record passes its last frame. The two
	 * box flags copy record flag bits 0x20 and 0x10 and decide whether updateBoxes fills
	 * hitBoxes[0..3] and hitBoxes[8..11].
	 */
	public static final int FLAG_FINISHED = 1;
	public static final int FLAG_BODY_BOX = 2;
	public static final int FLAG_SECOND_BOX = 4;
	public SpriteSheet sheet = null;
	/**
	 * Four bytes per source rectangle (x, y, width, height), each stored halved and doubled on
	 * read, so coordinates run over even values up to 510.
	 */
	public byte[] frameBounds = null;
	public byte[] data = null;
	public byte[] maskData = null;
	public byte[] auxData = null;
	public int mode = 0;
	public byte flipBits;
	public int state;
	public int shiftX;
	public int shiftY;
	public int moveX;
	public int moveY;
	public int screenX;
	public int screenY;
	public int width;
	public int height;
	/**
	 * Three boxes of four 8.8 fixed-point ints (left, top, right, bottom): 0..3 come from the
	 * record's body box, 4..7 from the current frame and 8..11 from the record's second box.
	 */
	public int[] hitBoxes = new int[12];


	/**
	 * Byte offset of the current record in data, equal to the record id times four; -1 means no
	 * record is selected, and updateBoxes then does nothing.
	 */
	public int recordOffset;

	private int frameOffset;


	/**
	 * Ticks spent on the current frame, starting at 1 and compared with the entry's repeat count
	 * in advance.
	 */
	private byte frameTicks;

	private int frameFlags;

	private int frameCount;

	private byte frameIndex;

	public int posX;

	public int posY;

	public int shakeX;

	public int direction;

	public int viewX;

	public int viewY;

	public int speedX;

	public int speedY;

	public byte dirMask;

	public int renderFlags;

	public int stateBits;

	public int hitPoints;

	public int counter;

	public byte action;

	public int spriteKind;

	public int ownIndex;

	public int depth;

	public int slot;


	public AnimatedSprite()
	{
		reset(0);
		hitPoints = 0;
		spriteKind = 0;
		ownIndex = 0;
		viewY = 0;
		viewX = 0;
		dirMask = 4;
		initDefaults();
	}

	public void initFrom(int[] buffer)
	{
	}


	public void reset(int clearMask)
	{
		frameOffset = 0;
		frameTicks = 1;
		recordOffset = -1;
		mode = 0;
		flipBits = 0;
		shiftY = 0;
		shiftX = 0;
		moveY = 0;
		moveX = 0;
		// Only the state bits set in clearMask survive: reset(0) wipes every flag, while
		// initDefaults keeps the upper 16 bits.
		state &= clearMask;
		frameFlags = 0;
		frameCount = 0;
		frameIndex = 0;
	}


	public void dispose()
	{
		clear();
		hitBoxes = null;
	}


	public void clear()
	{
		sheet = null;
		frameBounds = null;
		data = null;
		maskData = null;
		auxData = null;
		reset(0);
	}


	public int getRecordId()
	{
		return recordOffset >> 2;
	}


	public static boolean isFinished(AnimatedSprite anim)
	{
		return (anim.state & FLAG_FINISHED) != 0;
	}


	public static boolean isFrameComplete(AnimatedSprite anim)
	{
		// Without a timing block (frame flag 4), getHoldTicks returns 0, while frameTicks starts
		// at 1.
		return (getHoldTicks(anim) == anim.frameTicks);
	}


	public boolean isLooping()
	{
		return (data[recordOffset + 0] & 0x80) != 0;
	}


	public static boolean hasExtra(AnimatedSprite anim)
	{
		return (anim.frameFlags & 8) != 0;
	}


	public static int getHoldTicks(AnimatedSprite anim)
	{
		// Frame flag 4 marks a 4-byte timing block: byte 4 is the repeat count, byte 5 is the hold
		// tick read here, and bytes 6 and 7 are a signed per-tick shift.
		return ((anim.frameFlags & 4) != 0) ? (anim.data[anim.frameOffset + 5] & 0xFF) : 0;
	}


	public void setFrame(int index)
	{
		if (index >= frameCount)
		{
			index = frameCount - 1;
		}
		else if (index < 0)
		{
			index = 0;
		}
		frameIndex = (byte) index;
		int offset = recordOffset + 3;
		// Index table bytes count 4-byte units from the end of the table. With recordOffset 40,
		// frameCount 3 and table byte 2, offset is 43, so frameOffset = 43 + 3 + 8 = 54.
		frameOffset = offset + frameCount + ((data[offset + index] & 0xFF) << 2);
		frameFlags = data[frameOffset];
	}


	public void setRecord(int id)
	{
		// Selecting the current record again restarts it only when it does not loop, so calling
		// this every tick keeps a looping animation running.
		if (recordOffset == (id << 2))
		{
			if (!isLooping())
			{
				resetFrame();
			}
		}
		else
		{
			recordOffset = id << 2;
			frameCount = data[recordOffset + 1] & 0xFF;
			resetFrame();
			if ((data[recordOffset + 0] & 0x20) != 0)
			{
				state |= FLAG_BODY_BOX;
			}
			else
			{
				state &= ~FLAG_BODY_BOX;
			}
			if ((data[recordOffset + 0] & 0x10) != 0)
			{
				state |= FLAG_SECOND_BOX;
			}
			else
			{
				state &= ~FLAG_SECOND_BOX;
			}
		}
		updateBoxes();
	}


	// Fills the three boxes (record, second record box, current frame) in 8.8 fixed point,
	// mirrored according to flipBits.
	public void updateBoxes()
	{
		int baseIndex = 0;
		boolean outerBox = false;

		if ((hitBoxes != null) && (recordOffset != -1))
		{
			for (int i = 0; i < 3; i++)
			{
				int outerSet = 0;
				int innerSet = 0;
				int offset = 0;
				if (i == 0)
				{
					outerBox = (state & FLAG_BODY_BOX) != 0;
					// The record's boxes lie data[recordOffset + 2] 4-byte units past the index
					// table; the second box follows the body box, hence the +4 when the body box
					// exists.
					baseIndex = recordOffset + ((data[recordOffset + 2] & 0xFF) << 2) + 3 + (frameCount);
					// State bits 0x40000, 0x100000 and 0x80000 offset the first, second and frame
					// box by the accumulated move or shift.
					if ((state & 0x40000) != 0)
					{
						outerSet = moveX;
						innerSet = moveY;
					}
				}
				else if (i == 1)
				{
					if (outerBox)
					{
						baseIndex += 4;
					}
					outerBox = (state & FLAG_SECOND_BOX) != 0;
					offset = 8;
					if ((state & 0x100000) != 0)
					{
						outerSet = moveX;
						innerSet = moveY;
					}
				}
				else
				{
					outerBox = (frameFlags & 8) != 0;
					// A frame's box follows its 4-byte header and, when present, the 4-byte timing
					// block.
					baseIndex = frameOffset + 4 + (((frameFlags & 4) != 0) ? 4 : 0);
					offset = 4;
					if ((state & 0x80000) != 0)
					{
						outerSet = shiftX;
						innerSet = shiftY;
					}
				}
				if (outerBox)
				{
					int bbIndex = baseIndex;
					int rx = data[bbIndex++] + outerSet;
					int ry = data[bbIndex++] + innerSet;
					// Signed x and y bytes and unsigned sizes become 8.8 fixed point: bytes 2,
					// -10, 6, 10 give left 512, top -2560, right 2048, bottom 0.
					rx <<= 8;
					ry <<= 8;
					int rw = data[bbIndex++] & 0xFF;
					int rh = data[bbIndex] & 0xFF;
					hitBoxes[offset + 0] = rx;
					hitBoxes[offset + 1] = ry;
					hitBoxes[offset + 2] = rx + (rw << 8);
					hitBoxes[offset + 3] = ry + (rh << 8);
					// A horizontal flip mirrors the box about x = 0 and swaps the edges so left
					// stays below right: 512..2048 becomes -2048..-512.
					if ((flipBits & 2) != 0)
					{
						int tmp = hitBoxes[offset + 2];
						hitBoxes[offset + 2] = -(hitBoxes[offset + 0]);
						hitBoxes[offset + 0] = -tmp;
					}
					if ((flipBits & 1) != 0)
					{
						int tmp = hitBoxes[offset + 3];
						hitBoxes[offset + 3] = -(hitBoxes[offset + 1]);
						hitBoxes[offset + 1] = -tmp;
					}
				}
				else
				{
					hitBoxes[offset + 0] = 0;
					hitBoxes[offset + 1] = 0;
					hitBoxes[offset + 2] = 0;
					hitBoxes[offset + 3] = 0;
				}
			}
		}
	}


	private void resetFrame()
	{
		setFrame(0);
		frameTicks = 1;
		state &= ~FLAG_FINISHED;
		shiftY = 0;
		shiftX = 0;
		moveY = 0;
		moveX = 0;
	}


	public void drawAt(Graphics g, int x, int y)
	{
		// Frame flag 0x10 skips drawing and leaves screenX, screenY, width and height as the last
		// draw set them.
		if ((frameFlags & 0x10) != 0)
		{
			return;
		}
		int box = (data[frameOffset + 3] & 0xFF) << 2;
		int rectX = (frameBounds[box + 0] & 0xFF) << 1;
		int rectY = (frameBounds[box + 1] & 0xFF) << 1;
		int rectW = (frameBounds[box + 2] & 0xFF) << 1;
		int rectH = (frameBounds[box + 3] & 0xFF) << 1;
		int frameTransform = 0;
		if ((frameFlags & 1) != 0)
			frameTransform |= 2;
		if ((frameFlags & 2) != 0)
			frameTransform |= 1;
		// Frame flags 1 and 2 become transform bits 2 and 1; the XOR lets a sprite flip undo a
		// flip already stored in the frame.
		frameTransform ^= flipBits;
		// Under a horizontal flip the frame offset is mirrored about x: with x 100, offset -4 and
		// width 16, the image spans 96..112 unflipped and 88..104 flipped.
		int drawX = ((flipBits & 2) != 0) ? (x - (data[frameOffset + 1] + rectW + shiftX))
						: (x + data[frameOffset + 1] + shiftX);
		int drawY = ((flipBits & 1) != 0) ? (y - (data[frameOffset + 2] + rectH + shiftY))
						: (y + data[frameOffset + 2] + shiftY);
		screenX = GameDisplay.offsetX + drawX;
		screenY = GameDisplay.offsetY + drawY;
		width = rectW;
		height = rectH;
		// Anchor 20 is Graphics.TOP | Graphics.LEFT, so screenX and screenY are the top-left
		// corner.
		GameDisplay.drawImageFrame(g, sheet, screenX, screenY, 20, rectX, rectY, width, height, frameTransform);
		if ((state & 0x10000) != 0)
		{
			// Draw the mirrored second half next to the first one
			int mirrorX = screenX + ((flipBits & 2) == 0 ? width : -width);
			GameDisplay.drawImageFrame(g, sheet, mirrorX, screenY, 20, rectX, rectY, width, height,
							frameTransform ^ 2);
			width <<= 1;
		}
	}


	/**
	 * Draws any frame of any record without moving the animation cursor or the hit boxes, though
	 * it does overwrite screenX and screenY. When useOffsets is false the frame's x and y bytes
	 * are skipped, and transformMask is XORed with the frame's own flips.
	 */
	public void drawFrame(Graphics g, int x, int y, int recordId, int frameIdx, boolean useOffsets, int transformMask)
	{
		int recordOffset2 = recordId << 2;
		int frameBase = recordOffset2 + 3 + (data[recordOffset2 + 1] & 0xFF);
		int p = frameBase + ((data[recordOffset2 + 3 + frameIdx] & 0xFF) << 2);
		int displayBits = data[p++] & 0xFF;
		int mirror = 0;
		if ((displayBits & 1) != 0)
			mirror |= 2;
		if ((displayBits & 2) != 0)
			mirror |= 1;
		mirror ^= transformMask;
		screenX = x + GameDisplay.offsetX;
		screenY = y + GameDisplay.offsetY;
		if (useOffsets)
		{
			screenX += data[p++];
			screenY += data[p++];
		}
		else
			p += 2;
		int frameReference = (data[p] & 0xFF) << 2;
		int rectX = (frameBounds[frameReference++] & 0xFF) << 1;
		int rectY = (frameBounds[frameReference++] & 0xFF) << 1;
		int rectW = (frameBounds[frameReference++] & 0xFF) << 1;
		int rectH = (frameBounds[frameReference] & 0xFF) << 1;
		GameDisplay.drawImageFrame(g, sheet, screenX, screenY, 20, rectX, rectY, rectW, rectH, mirror);
	}


	public void advance()
	{
		// Without a timing block, each frame lasts one tick.
		int repeatCount = ((frameFlags & 4) != 0) ? (data[frameOffset + 4] & 0xFF) : 1;
		frameTicks++;
		if (frameTicks > repeatCount)
		{

			int endOffset = recordOffset + 3 + frameCount;
			// The last frame is the entry named by the final index-table byte, and passing it ends
			// the record.
			if (frameOffset == (endOffset + ((data[endOffset - 1] & 0xFF) << 2)))
			{
				moveX = 0;
				moveY = 0;
				// A non-looping record stays on its last frame with FLAG_FINISHED set; pinning
				// frameTicks makes every later call end up here again.
				if ((data[recordOffset + 0] & 0x80) == 0)
				{
					state |= FLAG_FINISHED;
					frameTicks = (byte) repeatCount;
					return;
				}
				// Looping restarts at the first entry stored after the index table.
				frameOffset = endOffset;
				frameFlags = data[frameOffset];
				frameIndex = 0;
			}
			else
			{
				// Frame entries are 4, 8 or 12 bytes long depending on their flags
				int skip = 1;
				if ((frameFlags & 4) != 0)
					skip++;
				if ((frameFlags & 8) != 0)
					skip++;
				frameOffset += skip << 2;
				frameFlags = data[frameOffset];
				frameIndex++;
			}
			frameTicks = 1;
			shiftY = 0;
			shiftX = 0;
			updateBoxes();
		}
		else
		{
			// While a frame holds, its signed per-tick deltas build up: shift moves the image, and
			// move is negated along any flipped axis.
			if ((frameFlags & 4) != 0)
			{
				shiftX += data[frameOffset + 6];
				shiftY += data[frameOffset + 7];
				if ((flipBits & 2) != 0)
					moveX += -data[frameOffset + 6];
				else
					moveX += data[frameOffset + 6];
				if ((flipBits & 1) != 0)
					moveY += -data[frameOffset + 7];
				else
					moveY += data[frameOffset + 7];
			}
			// 0x1c0000 covers the three box-offset bits, so boxes are rebuilt only when some box
			// follows shift or move.
			if ((state & 0x1c0000) != 0)
			{
				updateBoxes();
			}
		}
	}

	public void initDefaults()
	{
		depth = 2;
		action = 0;
		stateBits = 0;
		speedY = 0;
		speedX = 0;
		counter = 0;
		renderFlags = 1;
		dirMask = 2;
		flipBits = 0;
		reset(0xffff0000);
	}

	public void recycle()
	{
		clear();
	}

	public void setStateBits(AnimatedSprite entity, int mask, int value)
	{
		entity.stateBits = (entity.stateBits & ~mask) | value;
	}

	public void selectRecord(int spriteId)
	{
		setRecord(spriteId);
	}

	public void setRecordAndMode(int spriteId, byte newDirMask, byte newFlip)
	{
		this.dirMask = newDirMask;
		this.flipBits = newFlip;
		setRecord(spriteId);
	}

	public void setModes(byte newDirMask, byte newFlip)
	{
		this.dirMask = newDirMask;
		this.flipBits = newFlip;
		updateBoxes();
	}

	public void paint(Graphics g)
	{
		if ((renderFlags & 1) != 0)
		{
			// Positions are in 8.8 fixed point. The shift has lower precedence than +, so shakeX
			// is added before scaling.
			drawAt(g, viewX + shakeX >> 8, viewY >> 8);
		}
		// Render bit 1 draws; the animation advances only while bits 2 and 4 are both clear, so
		// either one freezes it.
		if ((renderFlags & 6) == 0)
		{
			advance();
		}
	}
}
