/*
 * Drives the player character: update() turns GameDisplay.heldActions into walking or an attack
 * combo, moveBy() applies each step with tile-corner and actor collision, and updateAttack() with
 * checkHits() resolves hits against the 16 actor slots at sprites[2..17] and against breakable
 * tiles. Stats persist in GameDisplay.saveState: level byte 1, energy short at 2, experience int
 * at 5, weapon byte 15, spare lives byte 24. The inherited renderFlags bits are the state the
 * methods share, such as 32 for attacking, 64 and 128 for blink and knockback, and 512 and 32768
 * for the effect parts frontPart and backPart. Positions are 8.8 fixed point, and placeAtEntry()
 * converts its pixel entry point into that form.
 */
import javax.microedition.lcdui.Graphics;

/**
 * posX/posY, direction, dirMask, action, counter, speedX/speedY, viewX/viewY, hitBoxes and
 * renderFlags are inherited. hitBoxes holds rectangles of four offsets from the position: 0 to 3
 * the body, 4 to 7 the close box used for contact and short-range hits, 8 to 11 the probe box
 * updateAttack tests in mode 3. Direction values 0 to 3 map to dirMask bits 1, 2, 4, 8; the
 * knockback in takeDamage shows 1 faces positive x, 3 negative x, 2 positive y and 0 negative y.
 */
public class Player2 extends AnimatedSprite {
  /**
   * Moves left before the walk speed 1280 switches to the run speed 1792; moveBy counts it down
   * per successful move, and reset() and each change of idle record set it back to 8.
   */
  public int runDelay;
  /**
   * Step within the combo: updateAttack adds it to baseRecord to pick the animation record and
   * caps it at 12, or at 2 while the probe box touches something; update() uses it to size the hit
   * freeze.
   */
  public int chargeLevel;
  /**
   * Equals level + 1 (see recalcStats) and caps the energy short at saveState offset 2 on every
   * heal, drain or refill.
   */
  public int maxEnergy;
  /**
   * Base power passed to GameDisplay.computeDamage when the player hits a kind 1 actor directly.
   */
  public int attackPower;
  /**
   * Passed to each touching actor's computeDamage in handleContacts to size contact damage.
   */
  public int defense;
  /**
   * Combo heat: +15 per renderFlags 8192 event in updateAttack while below 100, so at most 114.
   * update() takes 3 off any positive value each frame, so it can settle slightly below 0 (2
   * becomes -1). Its value divided by 5 is the target chargeLevel steps toward, and it is passed
   * into computeDamage.
   */
  public int comboMeter;
  /**
   * Knockback velocity in 8.8 units, set to plus or minus 3072 (12 pixels) by takeDamage and added
   * to each moveBy step while renderFlags 128 is set.
   */
  public int velX;
  public int velY;
  /**
   * Frames the direction freeze (renderFlags bit 4) lasts after a mode-0 hit; update() counts it
   * down and clears the bit at 0.
   */
  public int freezeTimer;
  /**
   * Last horizontal facing, 1 for positive x and 3 for negative x as set in update(); vertical
   * moves reuse it as the move direction, so the sprite keeps its side-on pose.
   */
  public int facing;
  /**
   * Player position captured in updateAttack when an effect part starts; update() offsets the
   * parts' hit boxes from it, so a part keeps hitting where it was launched even if the player
   * moves on.
   */
  public int attackX;
  public int attackY;
  /**
   * Screen-space 8.8 position captured with attackX/attackY (layer-local coordinates plus the
   * canvas margin); paint() and drawPart draw the parts from it.
   */
  public int attackViewX;
  public int attackViewY;
  /**
   * One bit per direction as 1 << direction: update() sets 1 for negative y, 4 for positive y, 8
   * for negative x and 2 for positive x, clearing the opposite bit of the same axis, so the last
   * horizontal choice persists. Bit 8 picks the camera lead's sign.
   */
  public int dirFlags;
  /**
   * Horizontal camera offset in 8.8 units added to posX when positioning layer 0, kept within plus
   * or minus 12288 (48 pixels).
   */
  public int cameraLead ;
  /**
   * Amount cameraLead moves per updateCamera call; set to 4096 on a horizontal turn and decaying
   * by 256 per call to a floor of 256.
   */
  public int leadSpeed ;
  /**
   * Two attack effect sprites sharing one sheet from loadSprites; each is active while its
   * renderFlags bit (512 front, 32768 back) is set.
   */
  public AnimatedSprite frontPart;
  public AnimatedSprite backPart;

  /**
   * Creates both effect parts here; loadSprites and updateAttack only assign their sheets and
   * records.
   */
  public Player2() {
    this.dirFlags = 0;
    this.cameraLead = 0;
    this.leadSpeed = 0;
    this.frontPart = new AnimatedSprite();
    this.backPart = new AnimatedSprite();
    // Starts facing positive x (direction 1).
    direction = 1;
  }

  /**
   * A null position leaves posX/posY unchanged; otherwise the first two elements are copied in as
   * given, without the shift to fixed point that placeAtEntry applies.
   */
  public void initFrom(int[] position) {
    if (position != null) {
      posX = position[0];
      posY = position[1];
    }

    // Bit 1 gates drawing the shadow and weapon lines in paint() and is the bit the blink toggles.
    renderFlags = 1;
    facing = 1;
  }

  /**
   * Restores a fresh state: walk delay, visible bit, idle action, empty combo, no shake.
   * recalcStats must run before the write because the energy short at offset 2 is refilled from
   * the maxEnergy it computes.
   */
  public void reset() {
    this.runDelay = 8;
    renderFlags |= 1;
    action = 0;
    comboMeter = 0;
    shakeX = 0;
    recalcStats();
    GameDisplay.writeShort(GameDisplay.saveState, 2, (short)maxEnergy);
  }

  public void loadSprites(boolean forceFull) {
    int altSheet = -1;
    int sheetIndex = 4;
    int dataIndex = 4;
    if (!forceFull && GameDisplay.saveState[15] == 0) {
      sheetIndex = 2;
      dataIndex = 2;
    }

    // Both parts share one sheet. Sheet 2 is used when saveState[15] is 0, unless forceFull is set.
    this.frontPart.sheet = this.backPart.sheet = GameDisplay.spriteSheets[sheetIndex];
    this.frontPart.frameBounds = this.backPart.frameBounds = (byte[])GameDisplay.spriteBounds[sheetIndex];
    this.frontPart.data = this.backPart.data = (byte[])GameDisplay.spriteAnims[dataIndex];
    if (altSheet != -1) {
      this.backPart.sheet = this.frontPart.sheet = GameDisplay.altSheets[altSheet];
    }

    this.frontPart.setFrame(-65536);
    this.backPart.setFrame(-65536);
    // Clearing 512 and 2048 (2560) stops drawPart from drawing the front part until updateAttack
    // launches it again.
    renderFlags &= ~2560;
  }

  /**
   * Adds experience to the int at saveState offset 5 and levels up at most once per call when the
   * total reaches levelUpThreshold; at level 98 or above nothing is added. On level-up the total
   * is also copied to offset 9, stats and the next threshold are recomputed, energy is refilled,
   * any attack is dropped, and a kind 9 actor spawns 2 pixels (512) below the player. Example:
   * level 3 has threshold 3*4*100 = 1200; reaching 1250 moves to level 4 with next threshold 2000.
   */
  public void gainExperience(int amount) {
    if ((GameDisplay.saveState[1] & 255) >= 98) {
    } else {
      GameDisplay.flags |= 2;
      int total = GameDisplay.readInt(GameDisplay.saveState, 5) + amount;
      GameDisplay.writeInt(GameDisplay.saveState, 5, total);
      if (total >= GameDisplay.levelUpThreshold) {
        if ((GameDisplay.saveState[1] & 255) < 255) {
          GameDisplay.saveState[1] = (byte)((GameDisplay.saveState[1] & 255) + 1);
        }

        GameDisplay.writeInt(GameDisplay.saveState, 9, total);
        GameDisplay.levelUpThreshold = (GameDisplay.saveState[1] & 255) * ((GameDisplay.saveState[1] & 255) + 1) * 100;
        this.recalcStats();
        GameDisplay.writeShort(GameDisplay.saveState, 2, (short)this.maxEnergy);
        action = 0;
        // 1824 clears bits 32, 256, 512 and 1024: attacking, pending hit freeze, front part active
        // and full charge.
        renderFlags &= ~1824;
        GameDisplay.addActor(this.posX, this.posY + 512, 9, -1, 1028, 0, -1);
      }
    }
  }

  /**
   * Derives stats from the level byte saveState[1] with integer division. Example: level 5 gives
   * maxEnergy 6, attackPower 1 + 64/10 = 7 plus 4 per saveState[13], defense 1 + 49/10 = 5 plus 6
   * per saveState[14], and a threshold of 5*6*100 = 3000. It only recomputes; callers write the
   * energy refill themselves.
   */
  public void recalcStats() {
    int level = GameDisplay.saveState[1] & 255;
    this.maxEnergy = level + 1;
    GameDisplay.levelUpThreshold = (GameDisplay.saveState[1] & 255) * ((GameDisplay.saveState[1] & 255) + 1) * 100;
    GameDisplay.flags |= 2;
    this.attackPower = 1 + (12 * level + 4) / 10 + 4 * (GameDisplay.saveState[13] & 255);
    this.defense = 1 + (9 * level + 4) / 10 + 6 * (GameDisplay.saveState[14] & 255);
  }

  /**
   * Places the player on entering a level by scanning levelEntries, which holds levelEntryCount
   * records of five shorts: a header, then a pixel rectangle left, top, right, bottom. The
   * header's top three bits (mask 57344) give the record type: 32768 with bits 5 to 10 equal to 29
   * is a fixed start, 16384 is a door. With entrySide (the high half of entryInfo) nonzero the
   * door is chosen by the map edge it lies near; with entrySide 0 it is matched by number against
   * saveState[28]. Without a match the player is centred on the layer.
   */
  public void placeAtEntry() {
    int targetDoor;
    // A saveState[28] byte of -1 means no target door; no door can match -1, since door numbers
    // are compared as 11-bit values.
    if (GameDisplay.saveState[28] != -1) {
      targetDoor = GameDisplay.saveState[28] & 255;
    } else {
      targetDoor = -1;
    }

    int entryMode = 0;
    boolean found = false;
    int offset = 0;
    int rectStart = -1;
    int entrySide = GameDisplay.entryInfo >> 16;
    this.counter = 0;
    // Clears the after-move bit 16384 so update() does not start the stop animation, and makes the
    // player visible.
    renderFlags &= ~16384;
    renderFlags |= 1;

    for (int index = 0; index < GameDisplay.levelEntryCount; index++) {
      if ((GameDisplay.levelEntries[offset] & 57344) == 32768) {
        if ((GameDisplay.levelEntries[offset] & 2016) >> 5 == 29) {
          direction = 1;
          entryMode = 3;
          rectStart = offset + 1;
          found = true;
        }
      } else if ((GameDisplay.levelEntries[offset] & 57344) == 16384) {
        if (entrySide != 0) {
          // enter through the door lying on the side the player came from
          int centerX = GameDisplay.levelEntries[offset + 1] + GameDisplay.levelEntries[offset + 3] >> 1;
          int centerY = GameDisplay.levelEntries[offset + 2] + GameDisplay.levelEntries[offset + 4] >> 1;
          // A door whose centre is within 36 pixels of an edge counts for that edge: 1 top, 3
          // bottom, 4 left, 2 right, tested in that order, so a corner door counts for top or
          // bottom.
          if (centerY <= 36) {
            if (entrySide == 1) {
              found = true;
            }
          } else if (centerY >= GameDisplay.layerInfo[5] - 36) {
            if (entrySide == 3) {
              found = true;
            }
          } else if (centerX <= 36) {
            if (entrySide == 4) {
              found = true;
            }
          } else if (centerX >= GameDisplay.layerInfo[4] - 36 && entrySide == 2) {
            found = true;
          }

          if (found) {
            rectStart = offset + 1;
            break;
          }
        } else {
          // The low 11 bits are the door number; bit 4096 marks an animated entry (entryMode 1),
          // and bit 2048 additionally plays exit record 144 via renderFlags 65536. A door with
          // 4096 replaces an earlier match; otherwise the first match is kept.
          int doorBits = GameDisplay.levelEntries[offset] & 8191;
          if ((doorBits & 2047) == targetDoor) {
            if (rectStart == -1 || (doorBits & 4096) != 0) {
              if ((doorBits & 4096) != 0) {
                entryMode = 1;
                if ((doorBits & 2048) != 0) {
                  renderFlags |= 65536;
                }
              }

              rectStart = offset + 1;
            }

            found = true;
          }
        }
      }

      offset += 5;
    }

    if (found && rectStart != -1) {
      short rectLeft = GameDisplay.levelEntries[rectStart++];
      short rectTop = GameDisplay.levelEntries[rectStart++];
      short rectRight = GameDisplay.levelEntries[rectStart++];
      short rectBottom = GameDisplay.levelEntries[rectStart++];
      // Rectangles in levelEntries are in pixels; the centre is converted to 8.8 fixed point further
      // down by shifting left 8.
      this.posX = rectRight + rectLeft >> 1;
      this.posY = rectBottom + rectTop >> 1;
      if (entryMode == 0) {
        // step out of the door on the side facing the nearest map edge
        int best = (GameDisplay.layerInfo[4] - this.posX) * (GameDisplay.layerInfo[4] - this.posX) + ((GameDisplay.layerInfo[5] >> 1) - this.posY) * ((GameDisplay.layerInfo[5] >> 1) - this.posY);
        // The candidate positions place the player on the door's side away from the nearest edge.
        // Example: on a 320x240 layer with a door centred at (300,120), the squared distance to
        // the right-edge midpoint (320,120) is 400, below 90000 for the left and 34000 for the top
        // and bottom midpoints, so the player stands 12 pixels left of the door.
        int newX = rectLeft - 12;
        int newY = this.posY;
        int dist = (0 - this.posX) * (0 - this.posX) + ((GameDisplay.layerInfo[5] >> 1) - this.posY) * ((GameDisplay.layerInfo[5] >> 1) - this.posY);
        if (dist < best) {
          best = dist;
          newX = rectRight + 12;
          newY = this.posY;
        }

        dist = ((GameDisplay.layerInfo[4] >> 1) - this.posX) * ((GameDisplay.layerInfo[4] >> 1) - this.posX) + (0 - this.posY) * (0 - this.posY);
        if (dist < best) {
          best = dist;
          newY = rectBottom + 12;
          newX = this.posX;
        }

        dist = ((GameDisplay.layerInfo[4] >> 1) - this.posX) * ((GameDisplay.layerInfo[4] >> 1) - this.posX) + (GameDisplay.layerInfo[5] - this.posY) * (GameDisplay.layerInfo[5] - this.posY);
        if (dist < best) {
          newY = rectTop - 12;
          newX = this.posX;
        }

        this.posX = newX;
        this.posY = newY;
      } else {
        // Animated entries keep the door's centre and play an entry record: 144 when bit 65536 is
        // set, else 3, each indexed as record * 4 + direction.
        this.setModes((byte)(1 << direction), GameDisplay.animRows[0 + direction]);
        int record;
        if ((renderFlags & 65536) != 0) {
          record = 144;
        } else {
          record = 3;
        }

        this.selectRecord(GameDisplay.animRows[record * 4 + direction]);
      }
    } else {
      // No usable entry: centre of the layer, facing positive x, in idle record 3 (animRows 12 +
      // direction).
      direction = 1;
      facing = 1;
      this.setRecordAndMode(GameDisplay.animRows[12 + direction], (byte)2, GameDisplay.animRows[0 + direction]);
      this.posX = GameDisplay.layerInfo[4] >> 1;
      this.posY = GameDisplay.layerInfo[5] >> 1;
    }

    // dirFlags is not reset here, so a negative-x bit (8) from earlier movement flips the starting
    // camera lead to -48 pixels.
    this.dirFlags |= 1 << direction;
    if ((this.dirFlags & 8) != 0) {
      this.cameraLead = -12288;
    } else {
      this.cameraLead = 12288;
    }

    this.posX <<= 8;
    this.posY <<= 8;
    // The camera leads the player by cameraLead, plus or minus 48 pixels (12288 over 256), and sits
    // 36 pixels above (9216 over 256).
    GameDisplay.setLayerPosition(0, (this.posX + this.cameraLead) >> 8, (this.posY - 9216) >> 8, false, true);
    // Walk speed 1280 is 5 pixels per step in 8.8; viewX/viewY are the screen position,
    // layer-local coordinates plus the canvas margin.
    speedY = 1280;
    speedX = 1280;
    viewX = (GameCanvas.marginX << 8) + GameDisplay.toLocalXFixed(0, this.posX);
    viewY = (GameCanvas.marginY << 8) + GameDisplay.toLocalYFixed(0, this.posY);
    // Loads the effect parts with forceFull false, so the sheet follows the current weapon byte,
    // and leaves the player idle.
    this.loadSprites(false);
    action = 0;
  }

  /**
   * Runs one frame of the attack combo. The probe box (hitBoxes 8 to 11) is tested with checkHits
   * mode 3 first; a hit switches to the short combo at record 195 capped at 2 steps. comboMeter
   * and chargeLevel then pick the next body record, a held direction or an empty meter cancels,
   * and at each frame boundary one or both effect parts are launched. It ends with a mode-0 check
   * of the close box, whose hits feed the hit freeze.
   */
  public void updateAttack() {
    byte weapon = GameDisplay.saveState[15];
    int hitLeft = this.posX + hitBoxes[8];
    int hitTop = this.posY + hitBoxes[9];
    int hitRight = this.posX + hitBoxes[10];
    int hitBottom = this.posY + hitBoxes[11];
    int baseRecord;
    int maxCharge;
    if (this.checkHits(hitLeft, hitTop, hitRight, hitBottom, null, 3)) {
      baseRecord = 195;
      renderFlags |= 262144;
      maxCharge = 2;
    } else {
      renderFlags &= ~262144;
      maxCharge = 12;
      baseRecord = 5;
    }

    // Bit 8192 is consumed here: each occurrence adds 15 to comboMeter while it is below 100, so
    // the meter tops out at 114.
    if ((renderFlags & 8192) != 0) {
      if (this.comboMeter < 100) {
        this.comboMeter += 15;
      }

      renderFlags &= ~8192;
    }

    // comboMeter only counts down here while it is at least 15, so a small leftover stays until
    // update() reduces it by 3 each frame.
    if (this.comboMeter >= 15) {
      --this.comboMeter;
    }

    if (AnimatedSprite.isFinished(this) && (renderFlags & 4096) != 0) {
      // Charge moves by one step toward comboMeter divided by 5 each time an animation ends, and
      // never goes below 0.
      if (this.chargeLevel <= this.comboMeter / 5) {
        ++this.chargeLevel;
      } else {
        --this.chargeLevel;
      }

      if (this.chargeLevel < 0) {
        this.chargeLevel = 0;
      }
    }

    // Going past the cap on record 195 wraps charge and comboMeter back to 0; otherwise it is
    // clamped to the cap.
    if (this.chargeLevel > maxCharge) {
      if (baseRecord == 195) {
        this.chargeLevel = 0;
        this.comboMeter = 0;
      } else {
        this.chargeLevel = maxCharge;
      }
    }

    // Bit 1024 marks full charge; it makes the next launch start both effect parts together.
    if (this.chargeLevel >= maxCharge) {
      renderFlags |= 1024;
    } else {
      renderFlags &= ~1024;
    }

    boolean cancel = false;
    // The animation table holds 4 entries per record, one for each value of direction.
    int recordIndex = baseRecord * 4 + this.chargeLevel * 4;
    // Example: baseRecord 5, chargeLevel 2 and direction 1 read animRows[29]; with the cap of 12
    // the normal combo spans records 5 to 17.
    int record = GameDisplay.animRows[recordIndex + direction] & 255;
    // While the combo runs (4096): a finished animation clears the hit-freeze request and ends the
    // combo if comboMeter is used up, and any held direction (heldActions 4, 8, 16 or 32, mask 60)
    // ends it at once.
    if ((renderFlags & 4096) != 0) {
      if (AnimatedSprite.isFinished(this)) {
        renderFlags &= ~256;
        if (this.comboMeter <= 0) {
          cancel = true;
        }
      }

      if ((GameDisplay.heldActions & 60) != 0) {
        renderFlags &= ~256;
        cancel = true;
      }

      if (cancel) {
        this.comboMeter = 0;
        this.chargeLevel = 0;
        action = 0;
        // 267552 clears 32, 256, 1024, 4096 and 262144, so update() moves again once attack is not
        // held; effect parts already launched keep their own bits and play on.
        renderFlags &= ~267552;
        return;
      }

      // The next record is chosen only when the current one ends, so chargeLevel changes show at
      // animation boundaries.
      if (AnimatedSprite.isFinished(this)) {
        this.selectRecord(record);
      }
    }

    // First frame of an attack: marks attacking (32) and combo (4096), clears 256, 1024 and 131072
    // so the front part launches first, and starts the record at once.
    if ((renderFlags & 32) == 0) {
      renderFlags |= 4128;
      renderFlags &= ~132352;
      action = 3;
      this.selectRecord(record);
    }

    int effectBase = 76;
    int effectIndex;
    if (weapon != GameDisplay.saveState[0]) {
      // Weapon levels are read from saveState starting at byte 16 (weapon - 1 is the offset); a
      // level byte of 0 is treated as level 1.
      int weaponLevel = GameDisplay.saveState[16 + weapon - 1] - 1;
      if (weaponLevel < 0) {
        weaponLevel = 0;
      }

      // Example: weapon 2 with level byte 3 gives weaponLevel 2 and index 76 + 4*(2 + 2*5) +
      // direction = 124 + direction; each weapon and level owns a block of four entries, one per
      // direction.
      effectIndex = effectBase + 4 * (weapon + weaponLevel * 5) + direction;
    } else {
      effectIndex = effectBase + direction;
    }

    // Sub-parts start only on a frame boundary. The position is snapshotted into attackX/Y, so hit
    // boxes in update() use where the attack began.
    if (AnimatedSprite.isFrameComplete(this) && (renderFlags & 262144) == 0) {
      this.attackX = this.posX;
      this.attackY = this.posY;
      this.attackViewX = (GameCanvas.marginX << 8) + GameDisplay.toLocalXFixed(0, this.posX);
      this.attackViewY = (GameCanvas.marginY << 8) + GameDisplay.toLocalYFixed(0, this.posY);
      // Without full charge the parts alternate: bit 131072 says the front part went last, so the
      // next launch uses the back part if it is idle. Each part stays busy until drawPart clears
      // its own bit.
      if ((renderFlags & 1024) == 0) {
        if ((renderFlags & 131072) == 0 && (renderFlags & 512) == 0) {
          this.frontPart.flipBits = GameDisplay.animRows[0 + direction];
          this.frontPart.setRecord(GameDisplay.animRows[effectIndex] & 255);
          renderFlags |= 512;
          renderFlags |= 131072;
        } else if ((renderFlags & 32768) == 0) {
          renderFlags &= ~131072;
          this.backPart.flipBits = GameDisplay.animRows[0 + direction];
          this.backPart.setRecord(GameDisplay.animRows[effectIndex] & 255);
          renderFlags |= 32768;
        }
      } else {
        this.frontPart.flipBits = GameDisplay.animRows[0 + direction];
        this.frontPart.setRecord(GameDisplay.animRows[effectIndex] & 255);
        this.backPart.flipBits = GameDisplay.animRows[0 + direction];
        this.backPart.setRecord(GameDisplay.animRows[effectIndex] & 255);
        renderFlags |= 33280;
        renderFlags |= 131072;
      }

      // With weapon 2 the back part gets dirMask 1 << direction and a mode value of 1 for
      // direction 1, else 3.
      if (GameDisplay.saveState[15] == 2) {
        if (direction != 1) {
          this.backPart.setModes((byte)(1 << direction), (byte)3);
        } else {
          this.backPart.setModes((byte)(1 << direction), (byte)1);
        }
      }
    }

    // Tested on every attack frame, not only at frame boundaries.
    this.checkHits(this.posX + hitBoxes[4], this.posY + hitBoxes[5], this.posX + hitBoxes[6], this.posY + hitBoxes[7], null, 0);
  }

  /**
   * Tests the rectangle (8.8 units, inclusive edges) against actor slots sprites[2..17] and then
   * against collision tiles, and returns whether anything counted as a hit. Mode 3 is a probe that
   * returns on the first actor overlap without harming it; modes 0 and 1 come from the player's
   * close box and effect parts; a non-null attacker means the hit comes from that actor. A
   * zero-width rectangle hits nothing.
   */
  public boolean checkHits(int left, int top, int right, int bottom, Character attacker, int mode) {
    byte weapon = GameDisplay.saveState[15];
    boolean hit = false;
    if (left == right) {
      return false;
    }

    for (int slot = 0; slot < 16; ++slot) {
      Character target = (Character)GameDisplay.sprites[2 + slot];
      // Candidates must differ from attacker, not be in action 16, have renderFlags 16, and have
      // stateBits 8, or stateBits 32 while inside the view.
      if (attacker != target && target.action != 16 && (target.renderFlags & 16) != 0 && ((target.stateBits & 8) != 0 || (target.stateBits & 32) != 0 && isInView(target))) {
        int boxOffset = 0;
        // boxOffset picks which hitBoxes rectangle is tested: 0 is the body, 4 the alternate, and 8
        // for kind 11 targets in modes 0 and 3.
        if (target.spriteKind == 11 && (mode == 3 || mode == 0)) {
          boxOffset = 8;
        } else if ((target.stateBits & 32) != 0) {
          boxOffset = 4;
        }

        // Overlap is inclusive on all edges, and a target whose chosen box has zero width is
        // skipped.
        if (target.posX + target.hitBoxes[2 + boxOffset] != target.posX + target.hitBoxes[0 + boxOffset] && target.posX + target.hitBoxes[2 + boxOffset] >= left && target.posY + target.hitBoxes[3 + boxOffset] >= top && target.posX + target.hitBoxes[0 + boxOffset] <= right && target.posY + target.hitBoxes[1 + boxOffset] <= bottom) {
          hit = true;
          // The probe returns on the first overlapping target, skipping the remaining slots and
          // all tiles: true with chargeLevel forced to 2 for a target flagged 2097152 or a kind 11
          // target while saveState[0] bit 16 is set, false for any other kind 11, and true
          // otherwise.
          if (mode == 3) {
            if (target.spriteKind == 11 && (GameDisplay.saveState[0] & 16) != 0 || (target.flags & 2097152) != 0) {
              this.chargeLevel = 2;
              return true;
            }

            if (target.spriteKind == 11) {
              return false;
            }

            return true;
          }

          // With an attacker set, the hit comes from another actor's projectile, and damage uses
          // the attacker's power; kinds 13 and 15 double the target's own power instead.
          if (attacker != null) {
            int power;
            if (attacker.spriteKind != 13 && attacker.spriteKind != 15) {
              power = GameDisplay.enemyInfo[attacker.typeId * 4 + 2];
            } else {
              power = GameDisplay.enemyInfo[target.typeId * 4 + 2] * 2;
            }

            int damage = GameDisplay.computeDamage(GameDisplay.saveState[1] & 255, power, GameDisplay.enemyInfo[target.typeId * 4 + 1], GameDisplay.enemyTypes[target.typeId * 16 + 5] & 255, attacker != null, this.comboMeter, 0, mode);
            // attacker is never null inside this branch, so the null test passed to computeDamage is
            // always true here.
            if (attacker.spriteKind == 8 && (target.flags & 2097152) != 0) {
              target.configureType(8, target.posX, target.posY, -1, -1, 0);
            } else if (attacker.spriteKind == 13 && target.spriteKind == 11) {
              target.configureType(13, target.posX, target.posY, -1, -1, 0);
            } else if ((target.flags & 8388608) != 0 && attacker.spriteKind == 15) {
              target.takeDamage(this.posX, this.posY, damage, this.chargeLevel >= 0, 0, 1, GameDisplay.enemyInfo[target.typeId * 4 + 1]);
            } else if ((target.flags & 8388608) == 0 && target.spriteKind == 1) {
              target.takeDamage(this.posX, this.posY, damage, this.chargeLevel >= 0, 9, 1, GameDisplay.enemyInfo[target.typeId * 4 + 1]);
            }
          } else {
            // Direct player hits: kind 3 actors are interacted with, kind 1 actors take damage,
            // kind 11 actors may be converted.
            if (target.spriteKind == 3) {
              this.interactWith(target);
            } else if (target.spriteKind == 1) {
              int damage = GameDisplay.computeDamage(GameDisplay.saveState[1] & 255, this.attackPower, GameDisplay.enemyInfo[target.typeId * 4 + 1], GameDisplay.enemyTypes[target.typeId * 16 + 5] & 255, attacker != null, this.comboMeter, weapon, mode);
              // A target flagged 8388608 is immune to direct hits: its damage is forced to 0.
              if ((target.flags & 8388608) != 0) {
                damage = 0;
              }

              // The stun lasts 5 for an effect-part hit (mode 1) and 2 otherwise.
              if (attacker == null) {
                if (mode == 1) {
                  target.stunTimer = 5;
                } else {
                  target.stunTimer = 2;
                }

                // Weapon 3 parts drain: a non-negative result damages the target and adds the same
                // amount to the player's energy, capped at maxEnergy. A negative result raises the
                // target's hit points instead and costs the player 1 energy; if that downs the
                // player, the remaining slots are skipped, though the tile pass below still runs.
                if (weapon == 3 && mode == 1) {
                  if (damage < 0) {
                    target.hitPoints += -damage;
                    target.action = 18;
                    if (target.hitPoints < 0) {
                      target.hitPoints = 0;
                    } else if (target.hitPoints > target.maxHealth) {
                      target.hitPoints = target.maxHealth;
                    }

                    GameDisplay.addEffect(-damage, target.posX + target.moveX >> 8, target.posY + target.moveY >> 8, GameDisplay.damageColor, target.width, target.height >> 1, 0);
                    if (this.takeDamage(1, false, 0)) {
                      weapon = 0;
                      break;
                    }
                  } else {
                    target.takeDamage(this.posX, this.posY, damage, this.chargeLevel >= 0, GameDisplay.damageColor, this.comboMeter, GameDisplay.enemyInfo[target.typeId * 4 + 1]);
                    GameDisplay.addEffect(damage, this.posX >> 8, this.posY >> 8, 27, this.width, this.height >> 1, 0);
                    int energy = GameDisplay.readShort(GameDisplay.saveState, 2) + damage;
                    if (energy < 0) {
                      energy = 0;
                    } else if (energy > this.maxEnergy) {
                      energy = this.maxEnergy;
                    }

                    GameDisplay.writeShort(GameDisplay.saveState, 2, (short)energy);
                    GameDisplay.flags |= 2;
                  }
                } else if (damage < 0) {
                  GameDisplay.addEffect(-damage, target.posX + target.moveX >> 8, target.posY + target.moveY >> 8, GameDisplay.damageColor, target.width, target.height >> 1, 0);
                  target.hitPoints -= damage;
                  if (target.hitPoints < 0) {
                    target.hitPoints = 0;
                  } else if (target.hitPoints > target.maxHealth) {
                    target.hitPoints = target.maxHealth;
                  }
                } else {
                  target.takeDamage(this.posX, this.posY, damage, this.chargeLevel >= 0, GameDisplay.damageColor, this.comboMeter, GameDisplay.enemyInfo[target.typeId * 4 + 1]);
                }
              } else {
                target.takeDamage(this.posX, this.posY, damage, this.chargeLevel >= 0, GameDisplay.damageColor, 12, GameDisplay.enemyInfo[target.typeId * 4 + 1]);
              }
            } else if (target.spriteKind == 11) {
              if (mode == 0 && (target.velX > 0 || target.velY > 0) && (GameDisplay.saveState[0] & 16) != 0) {
                target.configureType(13, target.posX, target.posY, -1, -1, 0);
              } else if (mode == 1 && weapon == 1) {
                target.configureType(15, target.posX, target.posY, -1, -1, 0);
              } else {
                // Any other overlap with a kind 11 target does not count as a hit.
                hit = false;
              }
            }

            if (hit) {
              // The spark (kind 4) for modes 0 to 2 sits on the target's edge nearest the player,
              // its left edge when facing positive x and its right edge otherwise, at the player's
              // height; higher modes place it at the target's position.
              if (mode <= 2) {
                if (this.direction == 1) {
                  GameDisplay.addActor(target.posX + target.hitBoxes[0 + boxOffset], this.posY, 4, -1, 1028, 0, 0);
                } else {
                  GameDisplay.addActor(target.posX + target.hitBoxes[2 + boxOffset], this.posY, 4, -1, 1028, 0, 0);
                }
              } else {
                GameDisplay.addActor(target.posX, target.posY, 4, -1, 1028, 0, 0);
              }
            }
          }
        }
      }
    }

    // collectWalkableTiles fills hitTiles with entries packing the tile type in the low 8 bits and
    // the cell index above, and returns how many it wrote.
    int tileCount = GameDisplay.collectWalkableTiles(0, GameDisplay.hitTiles, left, top, right, bottom);
    if (tileCount > 0) {
      for (int n = 0; n < tileCount; ++n) {
        int entry = GameDisplay.hitTiles[n];
        int tileType = entry & 255;
        int cell = entry >> 8;
        // Example: with 20 columns and 16-pixel tiles, cell 45 is row 2, column 5, and its centre
        // is (88, 40) pixels before the shift to 8.8.
        int row = cell / GameDisplay.layerInfo[1];
        int col = cell - row * GameDisplay.layerInfo[1];
        int centerX = col * GameDisplay.layerInfo[6] + (GameDisplay.layerInfo[6] >> 1) << 8;
        int centerY = row * GameDisplay.layerInfo[7] + (GameDisplay.layerInfo[7] >> 1) << 8;
        // Tile 23 is never broken.
        if (tileType != 23) {
          if (attacker != null) {
            // Actor attacks break tile 1 always, and tiles 19 and 20 only in modes 4 and 5; each
            // of 19 and 20 adds to saveState[30].
            if (tileType == 1 || (tileType == 19 || tileType == 20) && (mode == 4 || mode == 5)) {
              // Writing (tileType + 1) << 2 leaves the low two bits 0, which moveBy treats as
              // passable, so the broken cell stops blocking.
              GameDisplay.collisionMap[cell] = (byte)(tileType + 1 << 2);
              int newTile;
              switch (tileType) {
              case 19:
                newTile = 32;
                ++GameDisplay.saveState[30];
                break;
              case 20:
                newTile = 38;
                ++GameDisplay.saveState[30];
                break;
              default:
                newTile = 38;
                break;
              }

              GameDisplay.setTileAndRefresh(GameDisplay.layers[0], col, row, newTile, 0, true);
              GameDisplay.addActor(centerX, centerY, 8, -1, -1, 0, 0);
              hit = true;
            }
          } else if (tileType == 26 && weapon == 2 || tileType != 26 && tileType != 19 && tileType != 20) {
            GameDisplay.collisionMap[cell] = (byte)(tileType + 1 << 2);
            int newTile;
            switch (tileType) {
            case 26:
              newTile = 32;
              break;
            default:
              newTile = 38;
              break;
            }

            GameDisplay.setTileAndRefresh(GameDisplay.layers[0], col, row, newTile, 0, true);
            GameDisplay.addActor(centerX, centerY, 4, -1, 1028, 0, 0);
            // An extra kind 6 actor spawns for each broken tile other than 26.
            if (tileType != 26 && tileType != 19) {
              GameDisplay.addActor(centerX, centerY, 6, -1, -1, 0, -1);
            }

            hit = true;
          }
        }
      }
    }

    // A mode-0 hit sets 256, which update() turns into a toggle of bit 4 that freezes the
    // direction animation for freezeTimer frames.
    if (hit && (renderFlags & 2) == 0 && mode == 0) {
      renderFlags |= 256;
    }

    return hit;
  }

  /**
   * Subtracts amount from the energy short at saveState offset 2, clamped to 0..maxEnergy, and
   * returns true when the player is down. A negative amount, used for pure knockback, skips the
   * energy change, damage number, hit effect and vibration but still checks for death and applies
   * knockback. Vibration only runs when GameDisplay.cursorIndex has bit 1 set.
   */
  public boolean takeDamage(int amount, boolean knockback, int color) {
    if (amount >= 0) {
      int energy = GameDisplay.readShort(GameDisplay.saveState, 2) - amount;
      if (energy < 0) {
        energy = 0;
      } else if (energy > this.maxEnergy) {
        energy = this.maxEnergy;
      }

      GameDisplay.writeShort(GameDisplay.saveState, 2, (short)energy);
      GameDisplay.flags |= 2;
      GameDisplay.addEffect(amount, this.posX >> 8, this.posY >> 8, color, this.width, this.height >> 1, 0);
      GameDisplay.addActor(this.posX, this.posY, 4, -1, 1027, this.flipBits, -1);
      if ((GameDisplay.cursorIndex & 1) != 0) {
        GameDisplay.vibrate(GameCanvas.display);
      }
    }

    if (GameDisplay.readShort(GameDisplay.saveState, 2) <= 0) {
      // saveState[24] holds spare lives. At zero the game-over state starts; otherwise one life is
      // spent and energy refills to maxEnergy.
      if (GameDisplay.saveState[24] == 0) {
        GameDisplay.flags |= 16;
        GameDisplay.startGameOver();
        // counter 16 is the length of the death sequence that action 4 runs in update(), which
        // then triggers event 307; 33280 stops both effect parts.
        this.counter = 16;
        action = 4;
        renderFlags &= ~33280;
      } else {
        // spend a spare life and revive in place
        --GameDisplay.saveState[24];
        GameDisplay.writeShort(GameDisplay.saveState, 2, (short)this.maxEnergy);
        GameDisplay.flags |= 2;
        // Revive: blink (64) with bit 1 cleared, and action 6. update() decrements counter both in
        // its blink block and in case 6, so action 6 ends after 8 frames, and counter then
        // restarts at 16 for the rest of the blink.
        renderFlags |= 64;
        renderFlags &= ~1;
        this.counter = 16;
        action = 6;
        // The revive effect actor is sent towards the player only when addActor returned a slot
        // rather than -1.
        int effectSlot = GameDisplay.addActor(this.posX, this.posY, 6, 1, 1028, 0, -1);
        if (effectSlot != -1) {
          ((Character)GameDisplay.sprites[effectSlot]).flyToPlayer();
        }
      }

      return true;
    } else {
      // Knockback pushes 12 pixels (3072) per step against the facing direction, for example velX
      // -3072 when direction is 1, for counter 4 frames while moveBy decays it; blink
      // invulnerability (64) only follows real damage.
      if (knockback) {
        renderFlags |= 128;
        if (amount >= 0) {
          renderFlags |= 64;
        }

        this.velY = 0;
        this.velX = 0;
        if (this.direction == 0) {
          this.velY = 3072;
        } else if (this.direction == 2) {
          this.velY = -3072;
        } else if (this.direction == 3) {
          this.velX = 3072;
        } else if (this.direction == 1) {
          this.velX = -3072;
        }

        this.counter = 4;
      }

      return false;
    }
  }

  /**
   * Handles a direct hit on a kind 3 actor. Flag 67108864 despawns it. Flag 32768 marks a lock:
   * the key index (objectTypes, five bytes per type, index 3) is checked with getBit at
   * keysOffset. Without the key a kind 12 actor shows spriteSets[168 + keyIndex], but only when no
   * kind 12 actor exists, so one message shows at a time; with the key the object switches to its
   * open record from index 4 unless that is -1 or already showing.
   */
  public void interactWith(Character actor) {
    if ((actor.flags & 67108864) != 0) {
      actor.despawn(true, false);
    } else if ((actor.flags & 32768) != 0) {
      int keyIndex = GameDisplay.objectTypes[actor.typeId * 5 + 3] & 255;
      byte openRecord = GameDisplay.objectTypes[actor.typeId * 5 + 4];
      if (!GameDisplay.getBit(GameDisplay.saveState, keyIndex, 0, 2, GameDisplay.keysOffset)) {
        if (GameDisplay.countActorsOfKind(12) == 0) {
          short messageId = GameDisplay.spriteSets[168 + keyIndex];
          GameDisplay.addActor(actor.posX, actor.posY, 12, messageId, 1028, 0, -1);
        }
      } else if (openRecord != -1 && actor.getRecordId() != (openRecord & 255)) {
        actor.selectRecord(openRecord);
      }
    }
  }

  /**
   * Collects a touched pickup and returns 0 on every path. Kind 6 pickups act by pickupType: 0
   * heals half of maxEnergy (7 gives 7*50/100 = 3), 1 adds a spare life up to 255, 2 adds
   * byteBufferG[19] to the score, others do nothing. Other actors act by typeId, and each of them,
   * listed or not, then runs applyTriggers(2, typeId) and updateSpriteStates. Every item ends with
   * flyToPlayer.
   */
  public int activateObject(Character item) {
    int keySlot = 0;
    if (item.spriteKind == 6) {
      switch (item.pickupType & 255) {
      case 0: {
        int energy = GameDisplay.readShort(GameDisplay.saveState, 2) + this.maxEnergy * 50 / 100;
        if (energy > this.maxEnergy) {
          energy = this.maxEnergy;
        }

        GameDisplay.writeShort(GameDisplay.saveState, 2, (short)energy);
        GameDisplay.flags |= 2;
        break;
      }
      case 1:
        if ((GameDisplay.saveState[24] & 255) < 255) {
          ++GameDisplay.saveState[24];
        }
        break;
      case 2:
        GameDisplay.addScore(GameDisplay.byteBufferG[19 + ((item.pickupType & 255) - 2)] & 255);
        break;
      default:
        break;
      }
    } else {
      switch (item.typeId) {
      case 6:
      case 7:
      case 8:
        // Types 6, 7 and 8 reset offsets and then fall through into the shared collect code.
        GameDisplay.resetOffsets(item.typeId);
      case 5:
      case 11:
      case 12:
      case 13: {
        GameDisplay.playTrack(10, 0);
        // Item 5 adds 1 to the saveState[4] counter; the others add 3.
        GameDisplay.saveState[4] += item.typeId == 5 ? 1 : 3;
        if (item.saveBit != -1) {
          GameDisplay.setBit(GameDisplay.saveState, item.saveBit, 0, 1, 31);
        }

        // Types 5 to 8 raise a saveState byte capped at 255: 5 the spare lives at 24, and 7, 8, 6
        // the bytes 16, 17, 18 that updateAttack reads as the levels of weapons 1, 2, 3. Types 11,
        // 12, 13 set key bits 1, 0, 2, the same bits interactWith checks.
        int counterIndex = 0;
        switch (item.typeId) {
        case 5:
          counterIndex = 24;
          break;
        case 6:
          counterIndex = 18;
          break;
        case 7:
          counterIndex = 16;
          break;
        case 8:
          counterIndex = 17;
          break;
        case 11:
          keySlot = 1;
          break;
        case 12:
          keySlot = 0;
          break;
        case 13:
          keySlot = 2;
          break;
        default:
          break;
        }

        if (counterIndex == 0) {
          GameDisplay.setBit(GameDisplay.saveState, keySlot, 0, 2, GameDisplay.keysOffset);
          GameDisplay.saveState[4] += 0;
        } else if ((GameDisplay.saveState[counterIndex] & 255) + 1 <= 255) {
          GameDisplay.saveState[counterIndex] = (byte)((GameDisplay.saveState[counterIndex] & 255) + 1);
        }

        GameDisplay.flags |= 2;
        GameDisplay.hideSprite(item);
        break;
      }
      default:
        break;
      }

      GameDisplay.applyTriggers(2, item.typeId);
      GameDisplay.updateSpriteStates();
    }

    item.flyToPlayer();
    return 0;
  }

  public boolean isInView(Character actor) {
    // An actor is near when its position lies inside the view (layerInfo[10..13], in pixels).
    int x = actor.posX >> 8;
    int y = actor.posY >> 8;
    // Bounds are inclusive, so an actor exactly on the view's far edge still counts.
    return x >= GameDisplay.layerInfo[10] && y >= GameDisplay.layerInfo[11] && x <= GameDisplay.layerInfo[10] + GameDisplay.layerInfo[12] && y <= GameDisplay.layerInfo[11] + GameDisplay.layerInfo[13];
  }

  /**
   * Checks the player's body box against the close box of each actor in view. The first contact
   * with a damaging actor (stateBits 2) while not blinking applies damage and knockback and stops
   * the scan; pickups (stateBits 4) are collected on touch, including while blinking. Returns true
   * when damage was taken or the action changed, such as to 4 or 6 on death or revive.
   */
  public boolean handleContacts() {
    int left = this.posX + hitBoxes[0];
    int top = this.posY + hitBoxes[1];
    int right = this.posX + hitBoxes[2];
    int bottom = this.posY + hitBoxes[3];
    byte prevAction = this.action;
    boolean struck = false;

    for (int slot = 0; slot < 16; ++slot) {
      Character actor = (Character)GameDisplay.sprites[2 + slot];
      // Contact uses the player body box against each actor's alternate box (hitBoxes 4 to 7).
      if ((actor.renderFlags & 16) != 0 && isInView(actor) && actor.posX + actor.hitBoxes[6] >= left && actor.posY + actor.hitBoxes[7] >= top && actor.posX + actor.hitBoxes[4] <= right && actor.posY + actor.hitBoxes[5] <= bottom) {
        // While invulnerable (64) contact damage is skipped. gameState 10 turns the hit into pure
        // knockback with no damage.
        if ((renderFlags & 64) == 0 && (actor.stateBits & 2) != 0) {
          if (GameCanvas.gameState != 10) {
            this.takeDamage(actor.computeDamage(this.defense), true, GameDisplay.damageColor);
          } else {
            this.takeDamage(-1, true, -1);
          }

          struck = true;
          break;
        }

        if ((actor.stateBits & 4) != 0) {
          this.activateObject(actor);
        }
      }
    }

    return this.action != prevAction || struck;
  }

  /**
   * Reacts to level entries under the rectangle, using the first* fields read after
   * countEntriesInRect. Returns true when entries were found and none of the cases below returned
   * early; update() discards the result.
   */
  public boolean checkTriggers(int left, int top, int right, int bottom) {
    if (GameDisplay.countEntriesInRect(left, top, right, bottom) != 0) {
      if (GameDisplay.firstTileId != -1 && GameDisplay.enterDoor(GameDisplay.firstTileId)) {
        return false;
      }

      // An object reference with bit 4096 queues event 247 plus its low 12 bits (4101 gives 252),
      // unless flags bit 128 is set; an event with no table entry (-2) or whose fired bit is
      // already set is dropped.
      if (GameDisplay.firstObjectRef != -1 && (GameDisplay.flags & 128) == 0 && (GameDisplay.firstObjectRef & 4096) != 0) {
        GameDisplay.eventDelay = 0;
        GameDisplay.pendingEvent = (GameDisplay.firstObjectRef & 4095) + 247;
        if (GameDisplay.findTableValue(0, GameDisplay.pendingEvent) == -2 || GameDisplay.getBit(GameDisplay.saveState, GameDisplay.pendingEvent - 247, 0, 1, GameDisplay.firedEventsOffset)) {
          GameDisplay.pendingEvent = -1;
          return false;
        }
      }

      if (GameDisplay.firstSpriteId != -1) {
        // Sprite id 2 sets flags 32768 and 131072 together (163840) unless 32768 is already set;
        // sprite id 1 sets 32768 and spawns a kind 6 actor every 8th frame.
        if (GameDisplay.firstSpriteId == 2) {
          if ((GameDisplay.flags & 32768) == 0) {
            GameDisplay.flags |= 163840;
          }

          return false;
        }

        if (GameDisplay.firstSpriteId == 1) {
          GameDisplay.flags |= 32768;
          if (GameCanvas.frameCount % 8 == 0) {
            GameDisplay.addActor(this.posX, this.posY, 6, 0, 1028, 0, -1);
          }

          return false;
        }
      }

      return true;
    } else {
      // Leaving every entry clears flags 32768 and 65536 (98304); while 65536 is set paint() draws
      // the player only on odd frames.
      GameDisplay.flags &= ~98304;
      return false;
    }
  }

  /**
   * Per-frame logic; returns 0 on every path. With renderFlags 2 set it does nothing. Otherwise it
   * resolves the hit freeze and the blink or knockback timer, decays comboMeter, then runs by
   * action: 4 is the death sequence, 5 idle with no input, 6 the revive pause, and any other value
   * the movement-or-attack branch followed by effect-part hits and contacts.
   */
  public int update() {
    if ((renderFlags & 2) != 0) {
      return 0;
    } else {
      // A pending hit toggles bit 4, which stops moveBy changing record and direction, for
      // freezeTimer frames: 0 below charge 1, otherwise 2. With 0 the next frame's countdown
      // clears it.
      if ((renderFlags & 256) != 0) {
        renderFlags ^= 4;
        renderFlags &= ~256;
        if (this.chargeLevel < 1) {
          this.freezeTimer = 0;
        } else if (this.chargeLevel > 1 && this.chargeLevel <= 10) {
          this.freezeTimer = 2;
        } else {
          this.freezeTimer = 2;
        }
      } else {
        --this.freezeTimer;
        if (this.freezeTimer <= 0) {
          renderFlags &= ~4;
          this.freezeTimer = 0;
        }
      }

      // While blinking (64) bit 1 toggles each frame; knockback alone (128) keeps the player
      // visible. When counter runs out both are cleared and the player shown.
      if ((renderFlags & 128) != 0 || (renderFlags & 64) != 0) {
        if ((renderFlags & 64) != 0) {
          renderFlags ^= 1;
        } else {
          renderFlags |= 1;
        }

        --this.counter;
        if (this.counter <= 0) {
          this.counter = 0;
          renderFlags &= ~192;
          renderFlags |= 1;
        }
      }

      if (this.comboMeter > 0) {
        this.comboMeter -= 3;
      }

      switch (action) {
      case 4: {
        renderFlags &= ~33312;
        direction = 1;
        // Death record 236 (animRows 944 + direction), set only when not already showing, plus a
        // kind 7 actor 24 pixels (6144) to the right every 4th frame.
        int record = GameDisplay.animRows[944 + direction] & 255;
        if (this.getRecordId() != record || dirMask != 1 << direction) {
          this.setRecordAndMode(record, (byte)(1 << direction), GameDisplay.animRows[0 + direction]);
        }

        if (GameCanvas.frameCount % 4 == 0) {
          GameDisplay.addActor(this.posX + 6144, this.posY, 7, -1, 1028, 0, -1);
        }

        --this.counter;
        if (this.counter <= 0) {
          renderFlags |= 1;
          GameDisplay.triggerEvent(307);
        }
        break;
      }
      case 5: {
        direction = 1;
        int record = GameDisplay.animRows[12 + direction] & 255;
        if (this.getRecordId() != record || dirMask != 1 << direction) {
          this.setRecordAndMode(record, (byte)(1 << direction), GameDisplay.animRows[0 + direction]);
        }
        break;
      }
      case 6:
        --this.counter;
        if (this.counter <= 0) {
          this.counter = 16;
          action = 0;
        }
        break;
      default: {
        // Movement runs when attack (heldActions 1) is not held and no attack is in progress (32),
        // and always during the door exit animation (65536), which ignores input.
        if ((GameDisplay.heldActions & 1) == 0 && (renderFlags & 32) == 0 || (renderFlags & 65536) != 0) {
          int moveDir = -1;
          int moveY = 0;
          int moveX = 0;
          if ((renderFlags & 65536) == 0) {
            // heldActions 4 and 8 step y by -speedY and +speedY, 16 and 32 step x by -speedX and
            // +speedX. A vertical move keeps the horizontal facing as its direction, a horizontal
            // key overrides it, and turning to a new side restarts the camera swing at leadSpeed
            // 4096.
            if ((GameDisplay.heldActions & 4) != 0) {
              this.dirFlags |= 1;
              this.dirFlags &= ~4;
              moveDir = this.facing;
              moveY = -speedY;
              renderFlags |= 16384;
            } else if ((GameDisplay.heldActions & 8) != 0) {
              this.dirFlags |= 4;
              this.dirFlags &= ~1;
              moveDir = this.facing;
              moveY = speedY;
              renderFlags |= 16384;
            }

            if ((GameDisplay.heldActions & 16) != 0) {
              if ((this.dirFlags & 8) == 0) {
                this.leadSpeed = 4096;
              }

              this.dirFlags |= 8;
              this.dirFlags &= ~2;
              moveDir = 3;
              moveX = -speedX;
              this.facing = 3;
              renderFlags |= 16384;
            } else if ((GameDisplay.heldActions & 32) != 0) {
              if ((this.dirFlags & 2) == 0) {
                this.leadSpeed = 4096;
              }

              this.dirFlags |= 2;
              this.dirFlags &= ~8;
              moveDir = 1;
              moveX = speedX;
              this.facing = 1;
              renderFlags |= 16384;
            }
          }

          // No input: stay idle with a stand record: 144 while the door exit plays, 18 (animRows
          // 72) to finish a stop after moving, else 3; each clears its bit when its animation
          // ends.
          if (moveDir == -1) {
            action = 0;
            int record;
            if ((renderFlags & 65536) != 0) {
              record = GameDisplay.animRows[576 + direction] & 255;
              if (AnimatedSprite.isFinished(this)) {
                renderFlags &= ~65536;
              }
            } else if ((renderFlags & 16384) != 0) {
              record = GameDisplay.animRows[72 + direction] & 255;
              if (AnimatedSprite.isFinished(this)) {
                renderFlags &= ~16384;
              }
            } else {
              record = GameDisplay.animRows[12 + direction] & 255;
            }

            // A new record also drops back to walking speed and restarts the run delay.
            if (this.getRecordId() != record) {
              speedY = 1280;
              speedX = 1280;
              this.runDelay = 8;
              this.selectRecord(record);
            }

            // Knockback still needs moveBy with a zero step to apply velX/velY.
            if ((renderFlags & 128) != 0) {
              moveBy(0, 0, direction, false);
            }
          } else {
            action = 1;
            // Moving sideways from the facing direction's dirMask halves the step.
            if (dirMask != 1 << moveDir) {
              moveX >>= 1;
              moveY >>= 1;
            }

            moveBy(moveX, moveY, moveDir, true);
          }

          this.checkTriggers(this.posX + hitBoxes[0], this.posY + hitBoxes[1], this.posX + hitBoxes[2], this.posY + hitBoxes[3]);
        } else {
          // While attacking, the rectangle is checked for a door first; a door tile under the
          // player lets the attack run only when enterDoor returns true.
          GameDisplay.countEntriesInRect(this.posX + hitBoxes[0], this.posY + hitBoxes[1], this.posX + hitBoxes[2], this.posY + hitBoxes[3]);
          if (GameDisplay.firstTileId != -1) {
            if (GameDisplay.enterDoor(GameDisplay.firstTileId)) {
              this.updateAttack();
            }
          } else {
            this.updateAttack();
          }

          // Clears the after-move bit so the stop animation does not play after an attack.
          renderFlags &= ~16384;
        }

        // Reach and lift in pixels place each effect part ahead of attackX/attackY; drawPart uses
        // the same values, so parts are tested where they are drawn. Weapon 2 uses 120 and -12 for
        // both.
        int frontReach = 110;
        int frontLift = 4;
        int backReach = 120;
        int backLift = -2;
        if (GameDisplay.saveState[15] == 2) {
          backReach = 120;
          frontReach = 120;
          backLift = -12;
          frontLift = -12;
        }

        // Parts are tested in mode 1 with their own close box from the launch snapshot; a hit sets
        // 524288 or 1048576, which makes drawPart stop that part after drawing it.
        if ((renderFlags & 33280) != 0) {
          int frontShift = ((this.frontPart.flipBits & 2) != 0 ? -frontReach : frontReach) << 8;
          int backShift = ((this.backPart.flipBits & 2) != 0 ? -backReach : backReach) << 8;
          if ((renderFlags & 512) != 0 && this.checkHits(this.attackX + this.frontPart.hitBoxes[4] + frontShift, this.attackY + this.frontPart.hitBoxes[5] + (frontLift << 8), this.attackX + this.frontPart.hitBoxes[6] + frontShift, this.attackY + this.frontPart.hitBoxes[7] + (frontLift << 8), null, 1)) {
            renderFlags |= 524288;
          }

          if ((renderFlags & 32768) != 0 && this.checkHits(this.attackX + this.backPart.hitBoxes[4] + backShift, this.attackY + this.backPart.hitBoxes[5] + (backLift << 8), this.attackX + this.backPart.hitBoxes[6] + backShift, this.attackY + this.backPart.hitBoxes[7] + (backLift << 8), null, 1)) {
            renderFlags |= 1048576;
          }
        }

        // When handleContacts reports a hit or an action change, triggers are checked again from
        // the current position before returning.
        if (this.handleContacts()) {
          this.checkTriggers(this.posX + hitBoxes[0], this.posY + hitBoxes[1], this.posX + hitBoxes[2], this.posY + hitBoxes[3]);
          return 0;
        }
        break;
      }
      }

      return 0;
    }
  }

  /**
   * Moves by dx, dy in 8.8 units, resolves collision and returns true if the player moved.
   * Knockback velocity is added and decayed, the target is clamped into the layer, and the walk
   * record is updated unless frozen. With checkActors a solid actor stops the move (false); then
   * the box corners are tested against collision cells whose low two bits are 1 or 2 and the
   * position is pushed out.
   */
  public boolean moveBy(int dx, int dy, int dir, boolean checkActors) {
    int oldLeft = this.posX + hitBoxes[0];
    int oldRight = this.posX + hitBoxes[2];
    if ((renderFlags & 128) != 0) {
      dx += this.velX;
      dy += this.velY;
      // Only one axis decays per call, x first, by 768 while its magnitude exceeds 256. Example:
      // velX 3072 becomes 2304, 1536, then 768.
      if (Math.abs(this.velX) > 256) {
        this.velX -= this.velX > 0 ? 768 : -768;
        if (Math.abs(this.velX) < 256) {
          this.velX = this.velX > 0 ? 256 : -256;
        }
      } else if (Math.abs(this.velY) > 256) {
        this.velY -= this.velY > 0 ? 768 : -768;
        if (Math.abs(this.velY) < 256) {
          this.velY = this.velY > 0 ? 256 : -256;
        }
      }
    }

    int x = this.posX + dx;
    int y = this.posY + dy;
    // The position itself is clamped first; the box is kept inside the map separately below.
    if (x < 0) {
      x = 0;
    } else if (x > GameDisplay.layerInfo[4] << 8) {
      x = (GameDisplay.layerInfo[4] - 1) << 8;
    }

    if (y < 0) {
      y = 0;
    } else if (y > GameDisplay.layerInfo[5] << 8) {
      y = (GameDisplay.layerInfo[5] - 1) << 8;
    }

    int left = x + hitBoxes[0];
    int top = y + hitBoxes[1];
    int right = x + hitBoxes[2];
    int bottom = y + hitBoxes[3];
    // Unless the hit freeze (bit 4) holds, dir and walk record 4 (animRows 16 + dir) become
    // current.
    if ((renderFlags & 4) == 0) {
      byte record = GameDisplay.animRows[16 + dir];
      if (this.getRecordId() != record || dirMask != 1 << dir) {
        direction = dir;
        this.setRecordAndMode(record, (byte)(1 << direction), GameDisplay.animRows[0 + direction]);
      }
    }

    if (checkActors) {
      for (int slot = 0; slot < 16; ++slot) {
        Character actor = (Character)GameDisplay.sprites[2 + slot];
        // A solid actor (state 2, renderFlags 16, stateBits 1) overlapping the new box blocks the
        // move. Unless it has flag 268435456 the player gets a damage-free knockback, and an actor
        // with flag 4 is shoved along facing with bit 32 set.
        if ((actor.state & 2) != 0 && (actor.renderFlags & 16) != 0 && (actor.stateBits & 1) != 0 && actor.posX + actor.hitBoxes[2] >= left && actor.posY + actor.hitBoxes[3] >= top && actor.posX + actor.hitBoxes[0] <= right && actor.posY + actor.hitBoxes[1] <= bottom) {
          if ((actor.flags & 268435456) == 0) {
            this.takeDamage(-1, true, -1);
            if ((actor.flags & 4) != 0) {
              actor.velX = this.facing == 3 ? -3072 : 3072;
              if (this.facing != 3 && this.facing != 1) {
                actor.velY = this.facing == 0 ? -3072 : 3072;
              } else {
                actor.velY = 0;
              }

              actor.renderFlags |= 32;
              actor.velY <<= 8;
              actor.velX <<= 8;
            }
          }

          return false;
        }
      }
    }

    int cols = GameDisplay.layerInfo[1];
    int rows = GameDisplay.layerInfo[2];
    int tileW = GameDisplay.layerInfo[6];
    int tileH = GameDisplay.layerInfo[7];
    int minX = 0;
    int minY = 0;
    // maxX/maxY are the layer size in 8.8; the box is shifted back inside so the corner cells
    // below index within collisionMap.
    int maxX = cols * tileW << 8;
    int maxY = rows * tileH << 8;
    int shift;
    if (left < minX) {
      shift = left - minX;
      x -= shift;
      left -= shift;
      right -= shift;
    } else if (right >= maxX) {
      shift = right - maxX + 1;
      x -= shift;
      left -= shift;
      right -= shift;
    }

    if (top < minY) {
      shift = top - minY;
      y -= shift;
      top -= shift;
      bottom -= shift;
    } else if (bottom >= maxY) {
      shift = bottom - maxY + 1;
      y -= shift;
      top -= shift;
      bottom -= shift;
    }

    // Each corner's cell is column = pixel / tileW, row = pixel / tileH, index row * cols +
    // column.
    int leftCol = (left >> 8) / tileW;
    int topRow = (top >> 8) / tileH;
    int rightCol = (right >> 8) / tileW;
    int bottomRow = (bottom >> 8) / tileH;
    // blocked corners: 1 top-left, 2 top-right, 4 bottom-left, 8 bottom-right
    int blocked = 0;
    int cell = GameDisplay.collisionMap[topRow * cols + leftCol] & 3;
    if (cell == 1 || cell == 2) {
      blocked |= 1;
    }

    cell = GameDisplay.collisionMap[topRow * cols + rightCol] & 3;
    if (cell == 1 || cell == 2) {
      blocked |= 2;
    }

    cell = GameDisplay.collisionMap[bottomRow * cols + leftCol] & 3;
    if (cell == 1 || cell == 2) {
      blocked |= 4;
    }

    cell = GameDisplay.collisionMap[bottomRow * cols + rightCol] & 3;
    if (cell == 1 || cell == 2) {
      blocked |= 8;
    }

    int pushY = 0;
    int pushX = 0;
    // One blocked corner: the old edge shows whether the box entered across the tile's side or its
    // top or bottom. It is pushed out along the other axis, and if the overlap along the first is
    // at most 12 pixels it is also nudged 4 pixels (1024) off the corner to slide round. Example:
    // bottom-right (8) with tileW 16 and rightCol 5 has edge 80 pixels; if oldRight was already
    // past 80 the box came vertically, so bottom moves to just above row bottomRow and x moves
    // back 4 pixels when right overlaps by 12 or less.
    if (blocked != 0) {
      if (blocked == 8) {
        int edge = rightCol * tileW << 8;
        if (oldRight > edge) {
          int depth = right - edge;
          pushY = bottom - ((bottomRow * tileH - 1) << 8);
          if (depth >> 8 <= 12) {
            pushX = 1024;
          }
        } else {
          int depth = bottom - (bottomRow * tileH << 8);
          pushX = right - ((rightCol * tileW - 1) << 8);
          if (depth >> 8 <= 12) {
            pushY = 1024;
          }
        }
      } else if (blocked == 4) {
        int edge = leftCol * tileW + tileW - 1 << 8;
        if (oldLeft < edge) {
          int depth = edge - left;
          pushY = bottom - ((bottomRow * tileH - 1) << 8);
          if (depth >> 8 <= 12) {
            pushX = -1024;
          }
        } else {
          int depth = bottom - (bottomRow * tileH << 8);
          pushX = left - (leftCol * tileW + tileW << 8);
          if (depth >> 8 <= 12) {
            pushY = 1024;
          }
        }
      } else if (blocked == 2) {
        int edge = rightCol * tileW << 8;
        if (oldRight > edge) {
          int depth = right - edge;
          pushY = top - (topRow * tileH + tileH << 8);
          if (depth >> 8 <= 12) {
            pushX = 1024;
          }
        } else {
          int depth = (topRow * tileH + tileH - 1 << 8) - top;
          pushX = right - ((rightCol * tileW - 1) << 8);
          if (depth >> 8 <= 12) {
            pushY = -1024;
          }
        }
      } else if (blocked == 1) {
        int edge = leftCol * tileW + tileW - 1 << 8;
        if (oldLeft < edge) {
          int depth = edge - left;
          pushY = top - (topRow * tileH + tileH << 8);
          if (depth >> 8 <= 12) {
            pushX = -1024;
          }
        } else {
          int depth = (topRow * tileH + tileH - 1 << 8) - top;
          pushX = left - (leftCol * tileW + tileW << 8);
          if (depth >> 8 <= 12) {
            pushY = -1024;
          }
        }
      } else if (blocked == 12) {
        pushY = bottom - ((bottomRow * tileH - 1) << 8);
      } else if (blocked == 10) {
        pushX = right - ((rightCol * tileW - 1) << 8);
      } else if (blocked == 5) {
        pushX = left - (leftCol * tileW + tileW << 8);
      } else if (blocked == 3) {
        pushY = top - (topRow * tileH + tileH << 8);
      } else if (blocked == 11) {
        pushY = top - (topRow * tileH + tileH << 8);
        pushX = right - ((rightCol * tileW - 1) << 8);
      } else if (blocked == 14) {
        pushY = bottom - ((bottomRow * tileH - 1) << 8);
        pushX = right - ((rightCol * tileW - 1) << 8);
      } else if (blocked == 13) {
        pushY = bottom - ((bottomRow * tileH - 1) << 8);
        pushX = left - (leftCol * tileW + tileW << 8);
      } else {
        // The remaining patterns, two diagonal corners (6 or 9) or all four (15), leave the player
        // in place and return false.
        if (blocked != 7) {
          return false;
        }

        pushY = top - (topRow * tileH + tileH << 8);
        pushX = left - (leftCol * tileW + tileW << 8);
      }
    }

    y -= pushY;
    top -= pushY;
    bottom -= pushY;
    x -= pushX;
    left -= pushX;
    right -= pushX;
    this.posX = x;
    this.posY = y;
    // After 8 moving frames (runDelay starts at 8), the walk switches to the faster speed 1792 in
    // place of 1280.
    --this.runDelay;
    if (this.runDelay <= 0) {
      this.runDelay = 0;
      action = 2;
      speedY = 1792;
      speedX = 1792;
    }

    return true;
  }

  /**
   * Positions layer 0 from the current lead, then updates the lead, so each change shows on the
   * next call. Example: after turning to negative x, leadSpeed 4096 takes the lead from 12288 to
   * 8192, then 3840 takes it to 4352.
   */
  public void updateCamera() {
    GameDisplay.setLayerPosition(0, (this.posX + this.cameraLead) >> 8, (this.posY - 9216) >> 8, false, true);
    GameDisplay.updateSprites();
    if ((this.dirFlags & 8) != 0) {
      // The camera lead slides at leadSpeed, which falls by 1 pixel per frame down to a floor of
      // 1. It is clamped to plus or minus 48 pixels.
      this.cameraLead -= this.leadSpeed;
      if (this.cameraLead < -12288) {
        this.cameraLead = -12288;
      }
    } else {
      this.cameraLead += this.leadSpeed;
      if (this.cameraLead > 12288) {
        this.cameraLead = 12288;
      }
    }

    this.leadSpeed -= 256;
    if (this.leadSpeed < 256) {
      this.leadSpeed = 256;
    }

  }

  /**
   * Drawn on every call unless GameDisplay.flags 65536 is set, then only on odd frameCount values.
   * The shadow from spriteSheets[6] is drawn first so it sits under the player, centred under the
   * body box offset by 12 and 7 pixels; anchor 20 is Graphics.TOP | Graphics.LEFT.
   */
  public void paint(Graphics graphics) {
    if ((GameDisplay.flags & 65536) == 0 || (GameDisplay.flags & 65536) != 0 && (GameCanvas.frameCount & 1) != 0) {
      if ((renderFlags & 1) != 0) {
        int shadowX = GameDisplay.offsetX + ((this.hitBoxes[0] + this.hitBoxes[2] >> 1) + viewX >> 8) - 12;
        int shadowY = GameDisplay.offsetY + ((this.hitBoxes[1] + this.hitBoxes[3] >> 1) + viewY >> 8) - 7;
        graphics.drawImage(GameDisplay.spriteSheets[6].images[0], shadowX, shadowY, 20);
      }

      super.paint(graphics);
      // Weapon 2 adds lines from the launch snapshot, 120 pixels (30720) ahead like the parts'
      // reach; the vertical ends swap with flipBits bit 2 so the line slopes the other way when
      // mirrored.
      if ((renderFlags & 1) != 0 && GameDisplay.saveState[15] == 2) {
        int baseX = GameDisplay.offsetX + (this.attackViewX >> 8) << 8;
        int baseY = GameDisplay.offsetY + (this.attackViewY >> 8) << 8;
        int frontStart;
        int frontEnd;
        int backStart;
        int backEnd;
        if ((this.frontPart.flipBits & 2) != 0) {
          baseX -= 30720;
          frontStart = this.frontPart.hitBoxes[7];
          frontEnd = this.frontPart.hitBoxes[5];
          backStart = this.backPart.hitBoxes[5];
          backEnd = this.backPart.hitBoxes[7];
        } else {
          baseX += 30720;
          frontStart = this.frontPart.hitBoxes[5];
          frontEnd = this.frontPart.hitBoxes[7];
          backStart = this.backPart.hitBoxes[7];
          backEnd = this.backPart.hitBoxes[5];
        }

        this.drawLimb(graphics, this.frontPart, 512, baseX, baseY + frontStart, baseY + frontEnd);
        this.drawLimb(graphics, this.backPart, 32768, baseX, baseY + backStart, baseY + backEnd);
      }

      // Effect parts are skipped while renderFlags 2 is set.
      if ((renderFlags & 2) == 0) {
        this.drawPart(graphics, this.frontPart, 110, 4, 512, 524288);
        this.drawPart(graphics, this.backPart, 120, -2, 32768, 1048576);
      }

    }
  }

  /**
   * Draws only while the part's bit is set and its frame is complete: a white line with a green
   * line on either side, from (x1, endY) to (x2, startY), raised 12 pixels (3072).
   */
  public void drawLimb(Graphics graphics, AnimatedSprite part, int mask, int baseX, int startY, int endY) {
    if ((renderFlags & mask) != 0 && AnimatedSprite.isFrameComplete(part)) {
      int x1 = baseX + part.hitBoxes[4] >> 8;
      int y1 = startY - 3072 >> 8;
      int x2 = baseX + part.hitBoxes[6] >> 8;
      int y2 = endY - 3072 >> 8;
      graphics.setColor(16777215);
      graphics.drawLine(x1, y2, x2, y1);
      graphics.setColor(65280);
      graphics.drawLine(x1 + 1, y2, x2 + 1, y1);
      graphics.drawLine(x1 - 1, y2, x2 - 1, y1);
    }
  }

  /**
   * Draws a part at the launch snapshot plus reach, mirrored by flipBits bit 2, then advances it.
   * Its active bits clear when the animation finishes, or right after this draw when its hit bit
   * (doneMask) is set, so a part that hit something shows one last frame.
   */
  public void drawPart(Graphics graphics, AnimatedSprite part, int reach, int lift, int mask, int doneMask) {
    if (GameDisplay.saveState[15] == 2) {
      reach = 120;
      lift = -12;
    }

    if ((renderFlags & (mask | 2048)) != 0) {
      int shift = (part.flipBits & 2) != 0 ? -reach : reach;
      part.drawAt(graphics, (this.attackViewX >> 8) + shift, (this.attackViewY >> 8) + lift);
      if (AnimatedSprite.isFinished(part)) {
        renderFlags &= ~(mask | 2048);
      }

      part.advance();
      if ((renderFlags & doneMask) != 0) {
        renderFlags &= ~(mask | doneMask);
      }
    }

  }
}
