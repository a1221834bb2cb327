/*
 * Runs one world sprite slot as a small state machine. spawn and initFrom build the slot from
 * GameDisplay's enemy and object tables, and configureType builds short-lived effects, pickups and
 * shots. beginMove then picks a waiting or walking state, and update runs once per frame to
 * advance whatever state action holds. Positions and velocities are fixed point with 8 fractional
 * bits (256 per pixel), and grid-bound walkers move tile by tile, landing on tile centres through
 * snapX and snapY. takeDamage can start a push, a knockback or death state 21, while despawn and
 * reset clear the live bit 0x10 that update and paint check first.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Represents an enemy or obstacle in the game world
 */
public class Character extends AnimatedSprite {	

	/**
	 * ownIndex is the slot number that spawn and configureType pass to GameDisplay.initSprite each
	 * time this sprite is rebuilt.
	 */
	public Character( int ownIndex ) {
		
		this.ownIndex = ownIndex;
	}
    
	/**
	 * Tile width comes from layerInfo[6]; it must be nonzero.
	 */
	public int snapX( int x ) {
		
		int tw = GameDisplay.layerInfo[6];
		// Converts to pixels, rounds down to the tile's left edge, adds half a tile and converts
		// back, giving the tile centre. Because << binds looser than +, the whole sum is shifted.
		// With tw = 16 and x = 37 pixels (9472): 37 / 16 = 2, 2 * 16 + 8 = 40, returned as 10240.
		return tw * ( (x >> 8) / tw ) + tw / 2 << 8;
	}

	/**
	 * Same as snapX, using the tile height from layerInfo[7].
	 */
	public int snapY( int y ) {
		int th = GameDisplay.layerInfo[7];
		// With th = 16, any y from 0 to 15 pixels gives 0 * 16 + 8 = 8 pixels, returned as 2048.
		return th * ( (y >> 8) / th ) + th / 2 << 8;
	}
	
	/**
	 * Puts the sprite back into a neutral movement state after an attack, stun, push or finished
	 * walk, then refreshes viewX and viewY. Objects (kind 3) replay their move record. Grid-bound
	 * enemies (kinds 1 and 2) wait or walk, chosen by bit 0x8000, and other enemies only wait.
	 */
	public void beginMove() {
		
		// takeDamage sets 0x40000 when health reaches zero, so a dying sprite keeps its death
		// state instead of being sent back to move.
		if( ( renderFlags & 0x40000 ) != 0 ) {
		
			return;
		}

		// The branches below set the state and counter again for enemies. Clearing 0x20 ends any
		// push or knockback, which takeDamage sets and update waits on.
		counter = action = 0;
		renderFlags &= ~0x20;
		
		// Bit 0x10 of stateBits marks a sprite that occupies its tile; the tile is marked again
		// here and cleared in despawn.
		if( ( stateBits & 0x10 ) != 0 ) {
			
			GameDisplay.setCollision( 0, snapX( posX ), snapY( posY ), (byte) 1 );
		}
				
		if ( spriteKind == 3 ) {
                            
            byte move;
            
            // This test always holds inside the enclosing branch, so the enemyTypes path below is
            // never taken.
            if ( spriteKind == 3 ) {
                
                // Byte 1 of the five-byte object record is the move record. A value of -1 keeps
                // the current animation.
                move = GameDisplay.objectTypes[ ( typeId * 5 ) + 1 ];
            }
            else {
            
                move = GameDisplay.enemyTypes[ ( typeId * 16 ) + 1 ];
            }                
            						
            if ( move != -1 ) {
					
                renderFlags &= ~4;
                // The mode is the bit for direction, and the flip value is read from this sprite's
                // flip row at that direction.
                setRecordAndMode( move & 255, (byte) ( 1 << direction ), GameDisplay.animRows[ flipRowOffset + direction ] );
            }
        }
		else if ( spriteKind == 1 || spriteKind == 2 ) {
					
			if ( ( flags & FLG_GRID_BOUND ) != 0 ) {

				// The sprite is recentred on its tile first, so the next walk step covers exactly
				// one tile.
				posX = snapX( posX );
				posY = snapY( posY );
						
				// Without 0x8000 the sprite waits (action 1) for a random time. With it, the sprite
				// walks (action 2) and the flag is cleared, so the next wait and walk alternate.
				if ( ( renderFlags & 0x8000 ) == 0 ) {
							
					action = 1;
					// counter is the wait length in frames, drawn by randomRange between cooldown
					// and cooldown + 8. timer is the number of tiles the next walk lasts, and
					// update counts it down at each tile.
					counter = GameDisplay.randomRange( cooldown, cooldown + 8 );
					timer = GameDisplay.randomRange( 2, 12 );
				}
				else {
							
					action = 2;
					
					// Walk speed is read from enemyTypes byte 4 minus 1, in fixed point. With 0x40
					// set (player seen), it is one pixel faster.
					speedX = speedY = ( GameDisplay.enemyTypes[ ( typeId * 16 ) + 4 ] & 255 ) - 1 << 8;

					if ( ( renderFlags & 64 ) != 0 ) {
								
						speedX += 256;
						speedY += 256;
					}

					// r is 0..255. r % 4 picks one of four four-entry groups in directionTable,
					// which sets the order in which chooseDirection tries the ways, and r is also
					// passed on as its mod.
					int r = GameDisplay.random.nextInt() & 255;

					chooseDirection( ( r % 4 ) * 4, r, facing );
					renderFlags &= ~0x8000;
				}
			}
			else {
			
				// Enemies that are not grid-bound never walk from here. They only wait, with the
				// same random counter and timer.
				action = 1;		
				counter = GameDisplay.randomRange( cooldown, cooldown + 8 );
				timer = GameDisplay.randomRange( 2, 12 );
			}

			// Picks the animation row for the new state and current facing.
			updateAnimation();
		}
        
        // The view position is refreshed last, after posX and posY may have been snapped.
        viewX = GameDisplay.toLocalXFixed( 0, posX );
        viewY = GameDisplay.toLocalYFixed( 0, posY );
	}
	
	
	/**
	 * Rebuilds this slot at x,y as a short-lived effect, pickup or projectile instead of a
	 * table-driven enemy. Each case sets a sprite set, the state that update runs, an animation
	 * record and a flip, and the shared code below creates the sprite and sets the view, state
	 * bits and depth. union means something different per type: an alternate sheet index, a pickup
	 * level, a record number or packed shot data. An unknown type only clears the live bit.
	 */
	public void configureType( int type, int x, int y, int depth, int union, int startupVel ) {
		
		stunTimer = 0;
		posX = x;
		posY = y;
	
		int 
			sprite = -1,
			spriteSet,
			record = 0,
			animFrame = -1,
			flip = 0,
			flags;
		
		// animType -1 marks the slot as not driven by an enemy or object record.
		animType = -1;
		
		// Assigning 1 drops every earlier bit, including push, death and live, and keeps only bit
		// 0x1, which the blinking states toggle.
		renderFlags = 1;
		this.flags = 0;
		
		// this.action is the state that update runs.
		switch( type ) {
		
		case 4:
			
			spriteSet = 2;
			sprite = union;
			this.action = 7;
			record = 11;
			animFrame = -1;
			flags = 0;
			// Flip 2 mirrors the effect when the hero faces direction 3, the way that takeDamage
			// treats as negative x.
			flip = ( GameDisplay.hero.direction == 3 ? 2 : 0 );
			break;
			
		case 6:
		
			this.pickupType = union;
			
			// Level is clamped to 0..2 so byteBufferG is read only at indices 16 to 18.
			if( this.pickupType < 0 ) {
				
				this.pickupType = 0;
			}
			else if( this.pickupType >= 3 ) {
				
				this.pickupType = 2;
			}
				
			spriteSet = 1;
			sprite = -1;
			this.action = 9;
			// The pickup lives 144 frames, and update blinks it once counter drops below
			// phaseLimit 48.
			counter = 144;
			phaseLimit = 48;
				
			record = GameDisplay.byteBufferG[ 16 + this.pickupType ] & 255;
			animFrame = -1;
			flags = 4;
			flip = 0;
			break;
		
		case 7:
			
			sprite = -1;
			this.action = 8;
			spriteSet = 2;
			record = 15;
			animFrame = -1;
			flags = 0;
			flip = ( GameDisplay.hero.direction == 3 ? 2 : 0 );
			break;
		
		case 8:
		case 15:
			
			spriteSet = 3;
			sprite = -1;
			this.action = 17;
			record = 0;
			animFrame = -1;
			// Types 8 and 15 share state 17. Type 15 also passes 2 as its low state bits.
			flags = ( type == 15 ? 2 : 0 );
			flip = 0;
			break;
		
		case 9:
			
			spriteSet = 1;
			sprite = -1;
			this.action = 11;
			record = 7;
			animFrame = -1;
			flags = 0;
			flip = 0;
			break;
		
		case 10:
		case 11:
			
			spriteSet = 5;
			this.action = 14;
			// Low byte of shotData picks the animation rows below, the second byte is the homing
			// speed and the third byte is the damage that computeDamage returns.
			shotData = union;
			
			// Each shot style owns four animRows entries starting at 516, so style 2 starts at
			// 524.
			animRowOffset = 516 + ( union & 255 ) * 4;
			flipRowOffset = 0;
			
			// Bit 0x1000 makes the shared code below set the frame through updateAnimation instead
			// of through record and flip.
			renderFlags |= 0x1000;
			state |= 0xc0000;
			
			if( type == 11 ) {
				
				// velX and velY hold a target point here, not a speed. Type 11 aims at where the
				// hero stands now, and update state 14 moves towards that point.
				velX = GameDisplay.hero.posX;
				velY = GameDisplay.hero.posY;
			}
			else {
				
				// startupVel packs a signed x direction in its high 16 bits and a signed y
				// direction in its low 16, each scaled by 192 pixels. For example 0x0001FFFF gives
				// a target 192 pixels along +x and 192 along -y from x,y.
				velX = posX + ( (short) ( startupVel >> 16 ) * 192 << 8 );
				velY = posY + ( (short) ( startupVel & 65535 ) * 192 << 8 );			
			}
			
			flags = 2;
			
			// A nonzero second byte of shotData is the homing speed used by update case 14.
			if( ( ( shotData >> 8 ) & 255 ) > 0 ) {
				
				flags |= 32;
			}
			
			facing = 1;
			// depth is forced to -1 here so drawDepth is computed from the position below.
			depth = -1;
			break;
		
		case 12:

			spriteSet = 1;
			sprite = -1;
			this.action = 9;
			record = union;
			animFrame = -1;
			flags = 0;
			flip = 0;
			// Type 12 lives 16 frames, and phaseLimit 17 makes it blink for its whole life.
			counter = 16;
			phaseLimit = counter + 1;
			break;
		
		case 13:
		
			spriteSet = 2;
			sprite = union;
			this.action = 16;
			record = 19;
			animFrame = -1;
			flags = 0;
			
			state |= 0xc0000;
				
			flip = ( GameDisplay.hero.direction == 3 ? 2 : 0 );
			break;
		
		case 14:
		
			sprite = -1;
			this.action = 8;
			spriteSet = 5;
			record = 236;
			animFrame = -1;
			flags = 0;
			break;
		
		default:
		
			// The slot stays dead: nothing below runs, and update and paint skip it.
			renderFlags &= ~0x10;
			return;
		}
						
		// An alternate sheet is passed only when a case set sprite to an index. Otherwise null is
		// passed.
		GameDisplay.initSprite( ownIndex, spriteSet, spriteSet, sprite == -1 ? null : GameDisplay.altSheets[ sprite ], null, type );
		
        viewX = GameDisplay.toLocalXFixed( 0, posX );
        viewY = GameDisplay.toLocalYFixed( 0, posY );		
		
		// Bit 0x10000 of state, which initFrom mirrors from enemy flag 2048, is cleared for every
		// configured type.
		state &= ~0x10000;
		// The local flags become the low six state bits. The field this.flags stays 0 from above.
		setStateBits( this, 63, flags );
		
		reset( -65536 );
		
		if( ( renderFlags & 0x1000 ) != 0 ) {
			
			updateAnimation();
		}
		else {
			
			int facingMask;
			
			if( flip == 0 ) {
				
				facingMask = 0;
			}
			else {
				
				// Flip 2 pairs with facing mask 8.
				facingMask = 8;
			}
			
			renderFlags &= ~4;
			setRecordAndMode( record, (byte) facingMask, (byte) flip );
			
			if( animFrame != -1 ) {
					
				setFrame( animFrame );
				renderFlags |= 4;
			}				
		}
		
		// Callers in this class all pass -1, so depth comes from updateDepth, which uses the
		// hitbox centre for shots in state 14.
		if( depth == -1 ) {
		
			this.drawDepth = updateDepth();
		}
		else {

			this.drawDepth = depth;
		}
		
		// Setting 0x10 last makes the slot live for update and paint.
		renderFlags |= 16;
	}
	
	/**
	 * Rebuilds this slot as the given object or enemy. It becomes live only if its animation set
	 * is in loadedSetIds. Otherwise it is configured but left without a sprite or a movement state.
	 */
	public void spawn( int x, int y, int kind, int id ) {
		
		// Clears any stun left over from the slot's previous occupant.
		stunTimer = 0;
		
		// Arguments go through the shared spawnArgs array, so initFrom reads x, y, kind and id
		// from indices 0 to 3.
		GameDisplay.spawnArgs[ 0 ] = x;
		GameDisplay.spawnArgs[ 1 ] = y;
		GameDisplay.spawnArgs[ 2 ] = kind;
		GameDisplay.spawnArgs[ 3 ] = id;
		
		initFrom( GameDisplay.spawnArgs );
		
		int anim, sheetOffset;
		
		if( spriteKind != 1 && spriteKind != 2 ) {
			
			anim = GameDisplay.objectTypes[ ( id * 5 ) + 0 ] & 255;
			// Object sheets start 63 entries after enemy sheets in typeSheets.
			sheetOffset = 63;
		}
		else {
			
			anim = GameDisplay.enemyTypes[ ( id * 16 ) + 0 ] & 255;
			sheetOffset = 0;
		}
		
		// Looks for the loaded animation set. Its index n selects sprite sets 8 + n and 6 + n and
		// is kept as variant, which paint uses for spriteSheets[8 + variant].
		for( int n = 0; n < GameDisplay.loadedSetIds.length; n++ ) {
			
			if( GameDisplay.loadedSetIds[ n ] == anim ) {
				
				GameDisplay.initSprite( ownIndex, 8 + n, 6 + n, GameDisplay.typeSheets[ typeId + sheetOffset ], null, spriteKind );
				variant = n;
				beginMove();
				return;
			}
		}
		
		renderFlags &= ~16;
	}
	
	/**
	 * Loads a sprite's stats from the type tables. args holds x, y, kind and id. Enemy records are
	 * 16 bytes and object records 5, and the info tables hold 4 and 2 bytes per entry. Kinds other
	 * than 1, 2 and 3 only get the shared fields below.
	 */
	public void initFrom( int[] args ) {
		
		// -1 means no variant has been chosen yet. spawn sets variant when it finds the animation
		// set.
		saveBit = variant = -1;
		
		spriteKind = (byte) args[ 2 ];
		typeId = args[ 3 ];
		
		renderFlags = 0x11;		
		flags = 0;
		
		// Cooldown is in frames: 16 per unit in enemyTypes byte 7. A value of 3 gives 48 frames.
		cooldown = ( GameDisplay.enemyTypes[ ( typeId * 16 ) + 7 ] & 255 ) * 16;
		
		if( spriteKind == 3 ) {

			animType = GameDisplay.objectTypes[ ( typeId * 5 ) + 0 ] & 255;
			flags = GameDisplay.objectInfo[ ( typeId * 2 ) + 1 ];
			setStateBits( this, 63, GameDisplay.objectTypes[ ( typeId * 5 ) + 2 ] & 255 );
			
			flipRowOffset = 0;
		}
		else if( spriteKind == 1 || spriteKind == 2 ) { 		
 
			animType = GameDisplay.enemyTypes[ ( typeId * 16 ) + 0 ] & 255;
			flags = GameDisplay.enemyInfo[ ( typeId * 4 ) + 3 ];
			
			setStateBits( this, 63, GameDisplay.enemyTypes[ ( typeId * 16 ) + 11 ] & 255 );			

			if( spriteKind == 2 ) {

				// Kind 2 gets maxHealth -1, which takeDamage treats as unhurtable and answers with
				// false.
				maxHealth = -1;
			}
			else {
		
				// Byte 6 holds half the health, so a value of 10 gives 20 hit points.
				maxHealth = ( GameDisplay.enemyTypes[ ( typeId * 16 ) + 6 ] & 255 ) * 2; 

				if( ( flags & FLG_BOSS_LIFEBAR ) != 0 ) {

					// A boss also fills the boss bar to full.
					GameDisplay.bossMaxHealth = maxHealth;
					GameDisplay.bossHealth = maxHealth;
				}				
			}
			
			// Clears bit 0x4, which configureType sets after fixing a frame and update sets while
			// stunned or dying.
			renderFlags &= ~4;
			
			// Each row block is four entries, one per direction, so a block number times 4 gives
			// its start. flipRowOffset likewise picks the per-direction flip values.
			animRowOffset = ( GameDisplay.enemyTypes[ ( typeId * 16 ) + 1 ] & 255 ) * 4;
			flipRowOffset = ( GameDisplay.enemyTypes[ ( typeId * 16 ) + 12 ] & 255 ) * 4;
		}
		
		// hitPoints holds the current health from here on.
		hitPoints = maxHealth;
		
		posX = args[ 0 ];
		posY = args[ 1 ];
		
		facing = direction = 2;
		
		// Enemy flag 2048 is mirrored into state bit 0x10000, which configureType always clears.
		if( ( flags & 2048 ) != 0 ) {
			
			state |= 0x10000;
		}
		else {

			state &= ~0x10000;
		}
		
		// Flag 4096 adds the same 0xc0000 state bits that shots get. This method never clears
		// them.
		if( ( flags & 4096 ) != 0 ) {
			
			state |= 0xc0000;
		}
	}
	
	/**
	 * Frees the slot by clearing the live bit, the state and the low six state bits. Finished
	 * effects end here, and so does the non-idle path of despawn.
	 */
	public void reset() {
		
		renderFlags &= ~0x10;
		action = 0;
		
		setStateBits( this, 63, 0 );
	}
	
	/**
	 * Removes this sprite from play. It is hidden unless bit 0x400 is set, and its tile collision
	 * mark is cleared if it has one. idle turns the slot into effect type 7 at the same spot,
	 * while false frees it. addExplosion adds four effects at the position shifted by moveX and
	 * moveY, the first two with 16 and the rest with 10 as their sixth argument.
	 */
	public void despawn( boolean idle, boolean addExplosion ) {
						
		if( ( renderFlags & 0x400 ) == 0 ) {

			GameDisplay.hideSprite( this );
		}
		
		if( ( stateBits & 0x10 ) != 0 ) {

			GameDisplay.setCollision( 0, snapX( posX ), snapY( posY ), (byte) 0 );
		}	
		
		if( idle ) {
			
			// Type 7 runs state 8, which resets the slot once its animation ends.
			configureType( 7, posX, posY, -1, -1, 0 );
		}
		else {
			
			reset();
		}
			
		if( addExplosion == true ) {
			
			for ( int i = 0; i < 4; i++ ) {
			
				GameDisplay.addEffect(  ( posY + moveY ) >> 8, 
						( posX + moveX ) >> 8, 
						( posY + moveY ) >> 8, i, 0, i < 2 ? 16 : 10, 1 );
			}
		}
	}
	
	/**
	 * Bits of flags, loaded from enemyInfo or objectInfo. FLG_PUSH lets knockback move the sprite,
	 * FLG_GRID_BOUND makes it walk tile by tile, and FLG_BOSS_LIFEBAR ties its health to the boss
	 * bar.
	 */
	static final int FLG_PUSH 			= ( 1 << 3 );
	static final int FLG_GRID_BOUND 	= ( 1 << 2 );
	static final int FLG_BOSS_LIFEBAR	= ( 1 << 1 );
	
	/**
	 * Applies one hit. It returns false only when maxHealth is -1, and true otherwise. It adds a
	 * hit effect at the hitbox centre, lowers hitPoints (not in gameState 10) and clamps them to
	 * 0..maxHealth, so negative damage heals up to the cap. It then starts death state 21, or may
	 * start a one-tile push (flag 0x10000) and a knockback (FLG_PUSH).
	 */
	public boolean takeDamage( int sourceX, int sourceY, int damage, boolean knockback, int effectStyle, int dist, int power ) {
		
		final int r = GameDisplay.random.nextInt() & 255;
		
		if( maxHealth == -1 ) {
			
			return false;
		}
		
		// hitBoxes 0 to 3 are left, top, right and bottom offsets, so averaging gives the centre
		// offset.
		int 
			cpx = ( hitBoxes[ 0 ] + hitBoxes[ 2 ] ) >> 1, 
			cpy = ( hitBoxes[ 1 ] + hitBoxes[ 3 ] ) >> 1;
		
		GameDisplay.addEffect( damage, ( posX + cpx ) >> 8, ( posY + cpy ) >> 8, effectStyle, this.width >> 1, height >> 1, 0 );
			
		if( GameCanvas.gameState != 10 ) {
				
			hitPoints -= damage;
		}
		
		if( hitPoints < 0 ) {
		
			hitPoints = 0;
		}
		else if( hitPoints > maxHealth ) {
			
			hitPoints = maxHealth;
		}
		
		// Global flag bit 2 is raised whenever the boss bar value changes.
		if( ( flags & FLG_BOSS_LIFEBAR ) != 0 ) {
			
			GameDisplay.bossHealth = hitPoints;
			GameDisplay.flags |= 2;
		}
		
		// saveState[30] counts damaging hits. A strong knockback below adds one more.
		if( damage > 0 ) {
		
			GameDisplay.saveState[ 30 ]++;
		}
		
		// Death state 21 runs on the next update. Bit 0x40000 stops beginMove, pushes and the
		// enemy AI from overriding it.
		if( hitPoints <= 0 ) {
			
			renderFlags |= 0x40000;
			stunTimer = 0;
			action = 21;
		}
		else {
			
			// A push needs flag 0x10000 and a state with neither bit 4 nor bit 8 set, which rules
			// out states 4 to 15 among others. The sprite moves one tile the way the hero faces.
			if( ( flags & 0x10000 ) != 0 && ( action & 12 ) == 0 ) {
					
				velY = velX = 0;
				
				if ( GameDisplay.hero.direction == 0 ) {
											
					velY = -( GameDisplay.layerInfo[ 7 ] << 8 );
				}
				else if ( GameDisplay.hero.direction == 2 ) {
										
					velY = GameDisplay.layerInfo[ 7 ] << 8;
				}
				else if ( GameDisplay.hero.direction == 3 ) {
										
					velX = -( GameDisplay.layerInfo[ 6 ] << 8 );
				}
				else if ( GameDisplay.hero.direction == 1 ) {
					
					velX = GameDisplay.layerInfo[ 6 ] << 8;
				}
				
				// A push happens only if the target tile is free. The collision mark moves to the
				// target tile, and state 12 then moves a quarter tile per frame for 4 frames. With
				// 16-pixel tiles, 4096 becomes 1024 per frame.
				if( GameDisplay.getCollision( 0, posX + velX, posY + velY ) == 0 ) {

					int x = snapX( posX );
					int y = snapY( posY );
					
					GameDisplay.setCollision( 0,  x, y, (byte) 0 );				
					GameDisplay.setCollision( 0,  x + velX, y + velY, (byte) 1 );
					
					action = 12;
					timer = 4;
					
					velX >>= 2;
					velY >>= 2;
				}
			}
			
			// Knockback needs FLG_PUSH and happens once until the current push ends and clears
			// 0x20.
			if ( knockback && ( flags & FLG_PUSH ) != 0 && ( renderFlags & 0x20 ) == 0 )
				{
					
					// t grows with dist. dist 0 gives (12 << 8) / 5 = 614. With power 60 the
					// divisor is 1 + 3 = 4, 614 / 4 = 153 is at least 23, so the hit is strong.
					int t = ( ( dist + 12 ) << 8 ) / 5;
					
					renderFlags |= 0x20;
					
					velY = 0;
					velX = 0;
					
					int v;
					
					if( 
						( t / ( 1 + power / 20 ) ) >= 23
						&& power >= 50
					) {
						
						// A strong hit sets 0x4000, which makes update treat the player as in
						// reach and apply the velocity during an attack.
						renderFlags |= 0x4000;
						v = 3072;
						GameDisplay.saveState[ 30 ]++;
					}
					else if( power < 50 ) {
						
						// Hits with power below 50 get the same 12-pixel speed without the strong
						// bit. Power 50 or more that misses the threshold gets no speed.
						v = 3072;
					}
					else {
						
						v = 0;												
					}
					// Knockback is horizontal only. Direction 3 sends the sprite towards -x and
					// any other direction towards +x.
					if ( GameDisplay.hero.direction == 3 ) {
					
						velX += -v;
					}
					else {
					
						velX += v;
					}
			}
		}
		
		return true;
	}
	
	/**
	 * Starts state 10, which steers the sprite to a point 48 pixels above the hero and resets it
	 * on arrival. speedX 3072 is the first step of 12 pixels, and update adds a pixel each frame.
	 */
	public void flyToPlayer() {
		
		setStateBits( this, 63, 0 );
		speedX = 3072;
		action = 10;
	}
	
	/**
	 * Runs one frame for this slot and always returns 0. The order matters: hit checks and
	 * finished-animation events come first, then stun shaking, then an active push, then the
	 * per-state switch, and last the enemy AI for kinds 1 and 2. States 7, 9 to 14, 16 and 19
	 * return early, skipping the AI and the final depth update.
	 */
	public int update() {
		
		// One random byte per frame feeds the attack choice and the projectile kind below.
		int r = GameDisplay.random.nextInt() & 255;
		
		// Dead slots (no 0x10) and sprites with bit 0x2 set do nothing.
		if( ( renderFlags & 0x10 ) == 0 || ( renderFlags & 2 ) != 0 ) {
			
			return 0;
		}
		
		// Flag 0x1000000 makes hitbox 4..7 an attack box that is tested against the hero every
		// frame. A box whose left equals its right is skipped.
		if( ( flags & 0x1000000 ) != 0 && hitBoxes[ 4 ] != hitBoxes[ 6 ] ) {
			
			GameDisplay.hero.checkHits( posX + hitBoxes[ 4 ], posY + hitBoxes[ 5 ], posX + hitBoxes[ 6 ], posY + hitBoxes[ 7 ], this, 5 );
		}
		
		if( GameCanvas.gameState == 9 && AnimatedSprite.isFinished( this ) ) {
			
			if( typeId == 18 ) {
				
				GameCanvas.gameState = 4;
			}
			else if( typeId == 8 ) {
				
				GameDisplay.triggerEvent( 214 );
			}
		}
		
		// Flag 0x100000 transforms the sprite when its animation ends. The spawnInfo entry is
		// marked unless 0x400 is set, and the sprite then becomes the enemy named in byte 13, or
		// effect 15 with flag 0x200000, or is removed.
		if( ( flags & 0x100000 ) != 0 && AnimatedSprite.isFinished( this ) ) {
			
			if( ( renderFlags & 0x400 ) == 0 ) {
				
				GameDisplay.spawnInfo[ slot ] |= 0x10;
			}
			
			stunTimer = 0;
			
			if( GameDisplay.enemyTypes[ ( typeId * 16 ) + 13 ] != -1 ) {
				
				spawn( posX, posY, 1, GameDisplay.enemyTypes[ ( typeId * 16 ) + 13 ] );
			}
			else if( ( flags & 0x200000 ) != 0 ) {
				
				configureType( 15, posX, posY, -1, -1, 0 );
			}
			else {
				
				despawn( false, false );
			}
		}
		
		if( stunTimer > 0 ) {
			
			// Sprites with flag 0x10000000 keep acting while stunned. Others switch to the hurt
			// row (state 3) when they have one, and shake.
			if( ( flags & 0x10000000 ) == 0 ) {
				
				if( GameDisplay.animRows[ animRowOffset + 8 + direction ] != -1 && action != 3 ) {
					
					action = 3;
					updateAnimation();
				}
				
				// Shake sideways while stunned
				renderFlags ^= 0x10000;
				
				// The bit flips every frame, so shakeX moves 12 pixels one way and back on
				// alternate frames.
				if( ( renderFlags & 0x10000 ) != 0 ) {
					
					shakeX += 3072;
				}
				else {
					
					shakeX -= 3072;
				}
				
				renderFlags |= 4;
			}
			
			// The stun does not count down during boss death state 13.
			if( action != 13 ) {
				
				stunTimer--;
				
				if( stunTimer <= 0 ) {
					
					stunTimer = 0;
					renderFlags &= ~4;
				}
			}
		}
		else {
			
			shakeX = 0;
		}
		
		// A push or knockback (0x20) moves through applyVelocity until it reports the velocity
		// spent. An off-grid sprite then slides back to its tile if grid-bound, or restarts
		// movement if not.
		if( ( renderFlags & 0x20 ) != 0 && ( renderFlags & 0x40000 ) == 0 && applyVelocity() ) {
			
			renderFlags &= ~0x20;
			
			if( posX != snapX( posX ) || posY != snapY( posY ) ) {
				
				if( ( flags & FLG_GRID_BOUND ) != 0 ) {
					
					// Slide back onto the tile grid
					action = 20;
					// The offset from the tile centre is split into four steps that state 20
					// subtracts. 8 pixels off gives 2048 >> 2 = 512, which is 2 pixels a frame for
					// 4 frames.
					speedX = posX - snapX( posX ) >> 2;
					speedY = posY - snapY( posY ) >> 2;
					timer = 4;
				}
				else {
					
					beginMove();
				}
			}
		}
		
		switch( action ) {
		
		case 18:
			
			// With flag 0x400000 and a finished animation, a sprite with no follow-up enemy
			// becomes effect 8. Otherwise its tile mark is cleared and the enemy from byte 13
			// spawns in its place.
			if( ( flags & 0x400000 ) != 0 && AnimatedSprite.isFinished( this ) ) {
				
				if( GameDisplay.enemyTypes[ ( typeId * 16 ) + 13 ] == -1 ) {
					
					configureType( 8, posX, posY, -1, -1, 0 );
				}
				else {
					
					if( GameDisplay.getCollision( 0, posX, posY ) != 0 ) {
						
						GameDisplay.setCollision( 0, snapX( posX ), snapY( posY ), (byte) 0 );
					}
					
					spawn( posX, posY, 1, GameDisplay.enemyTypes[ ( typeId * 16 ) + 13 ] );
				}
				break;
			}
			
			// 18 is 0x12, so this sets the state to 0 before falling into the state 3 check.
			action &= ~0x12;
			// fall through
			
		case 3:
			
			// The hurt state lasts until the stun ends.
			if( stunTimer <= 0 ) {
				
				beginMove();
			}
			break;
			
		case 4:
			
			// Type 14 stays in its melee state after the animation ends.
			if( AnimatedSprite.isFinished( this ) && typeId != 14 ) {
				
				beginMove();
			}
			break;
			
		case 5:
		case 6:
			
			if( AnimatedSprite.isFinished( this ) ) {
				
				// When a shot or summon animation ends, flag 2 sets or clears global 0x80000. The
				// AI reads this bit while global 0x800 is on.
				if( ( flags & 2 ) != 0 ) {
					
					GameDisplay.flags |= 0x80000;
				}
				else {
					
					GameDisplay.flags &= ~0x80000;
				}
				
				// Flag 0x40000000 sets 0x20000, which chooseAttack checks to rule out another
				// summon.
				if( ( flags & 0x40000000 ) != 0 ) {
					
					renderFlags |= 0x20000;
				}
				
				beginMove();
			}
			else if( AnimatedSprite.isFrameComplete( this ) && ( stunTimer == 0 || ( renderFlags & 0x4000 ) != 0 || ( flags & 0x10000000 ) != 0 ) ) {
				
				if( action == 5 ) {
					
					fireProjectile( r );
				}
				else {
					
					spawnMinions( r );
				}
			}
			
			// A strong knockback that lands during an attack is applied here once.
			if( ( renderFlags & 0x4000 ) != 0 ) {
				
				applyVelocity();
				renderFlags &= ~0x4000;
			}
			break;
			
		case 7:
		case 11:
			
			// States 7 and 11 only wait for the animation to end, and skip the AI.
			if( AnimatedSprite.isFinished( this ) ) {
				
				reset();
			}
			return 0;
			
		case 8:
			
			// State 8 resets when done but still runs the AI and depth code below.
			if( AnimatedSprite.isFinished( this ) ) {
				
				reset();
			}
			break;
			
		case 9:
			
			counter--;
			
			// Blink during the last phase
			if( counter < phaseLimit ) {
				
				renderFlags ^= 1;
			}
			
			if( counter <= 0 ) {
				
				reset();
			}
			return 0;
			
		case 10: {
			
			// The target is 48 pixels above the hero and is recomputed every frame as the hero
			// moves.
			int tx = GameDisplay.hero.posX;
			int ty = GameDisplay.hero.posY - 12288;
			
			speedX += 256;
			moveTowards( tx, ty, speedX );
			
			// Reaching the target height, or going above it, ends the flight.
			if( posY <= ty ) {
				
				reset();
			}
			
			// A fixed depth of 1028 replaces the position-based depth.
			drawDepth = 1028;
			return 0;
		}
			
		case 12:
			
			// State 12 is the one-tile push set up in takeDamage: a quarter tile per frame for 4
			// frames.
			posX += velX;
			posY += velY;
			timer--;
			
			if( timer <= 0 ) {
				
				timer = 0;
				beginMove();
			}
			
			drawDepth = GameDisplay.toLocalY( 0, posY >> 8 );
			return 0;
			
		case 13:
			
			// Boss death: tick counts up to phaseLimit 64 while an effect 8 actor is scattered
			// each frame. At the end, the global 0x200 and hero bit 2 set in state 21 are undone,
			// and the boss is removed.
			tick++;
			
			if( tick >= phaseLimit ) {
				
				GameDisplay.applyEffect( -1, this );
				GameDisplay.flags &= ~0x200;
				GameDisplay.hero.renderFlags &= ~2;
				GameDisplay.flags |= 0x1000;
				despawn( false, false );
			}
			else {
				
				// The offset is the hitbox centre plus a random pixel in about -width/2 to
				// +width/2, so width 32 gives about -16 to +16 pixels.
				int ox = ( ( hitBoxes[ 0 ] + hitBoxes[ 2 ] ) >> 1 ) + ( GameDisplay.randomRange( 0, width ) - ( width >> 1 ) << 8 );
				int oy = ( ( hitBoxes[ 1 ] + hitBoxes[ 3 ] ) >> 1 ) + ( GameDisplay.randomRange( 0, height ) - ( height >> 1 ) << 8 );
				
				GameDisplay.addActor( posX + ox, posY + oy, 8, -1, -1, 0, 0 );
			}
			return 0;
			
		case 14:
			
			// Shots take their depth from their hitbox centre.
			updateDepth();
			
			if( AnimatedSprite.isFinished( this ) ) {
				
				reset();
			}
			
			// Homing shots step towards the stored target at their speed byte in pixels per frame.
			// On arrival, or at a layer edge, they become effect 4.
			if( ( shotData >> 8 & 255 ) != 0 && moveTowards( velX, velY, ( shotData >> 8 & 255 ) << 8 ) ) {
				
				configureType( 4, posX, posY, -1, -1, 0 );
			}
			return 0;
			
		case 16:
			
			// cooldown serves as a frame counter here: values 0, 1, 2 mean an effect 14 actor is
			// added every third frame, moveX pixels along x.
			if( AnimatedSprite.isFinished( this ) ) {
				
				despawn( false, false );
			}
			else if( cooldown++ >= 2 ) {
				
				cooldown = 0;
				GameDisplay.addActor( posX + ( moveX << 8 ), posY, 14, -1, -1, -1, 0 );
			}
			
			// The 4..7 box hits the hero on every frame of this state.
			GameDisplay.hero.checkHits( posX + hitBoxes[ 4 ], posY + hitBoxes[ 5 ], posX + hitBoxes[ 6 ], posY + hitBoxes[ 7 ], this, 2 );
			return 0;
			
		case 17:
			
			if( spriteKind == 15 ) {
				
				GameDisplay.hero.checkHits( posX + hitBoxes[ 4 ], posY + hitBoxes[ 5 ], posX + hitBoxes[ 6 ], posY + hitBoxes[ 7 ], this, 4 );
			}
			
			if( AnimatedSprite.isFinished( this ) ) {
				
				reset();
			}
			break;
			
		case 19:
			
			if( ( renderFlags & 0x400 ) == 0 ) {
				
				GameDisplay.spawnInfo[ slot ] |= 0x10;
			}
			
			// tick is 1 on the first frame (set in state 21), so groundY is stored once.
			if( tick == 1 ) {
				
				groundY = posY;
				tick--;
			}
			
			// Jump up and fall back to the starting height
			fallSpeed -= 512;
			// fallSpeed starts at 24 pixels and drops 2 per frame, so the sprite rises for 12
			// frames and lands about 24 frames in.
			posY -= fallSpeed;
			
			if( posY >= groundY ) {
				
				renderFlags |= 1;
				posY = groundY;
				despawn( true, true );
				GameDisplay.applyEffect( -1, this );
			}
			else {
				
				// Bit 1 toggles each frame, so an effect 8 actor is added every other frame.
				if( ( renderFlags & 1 ) == 0 ) {
					
					GameDisplay.addActor( posX, posY, 8, -1, -1, 0, 0 );
				}
				
				renderFlags ^= 1;
			}
			return 0;
			
		case 20:
			
			// Slides towards the tile centre, then snaps exactly to absorb any rounding from the
			// >> 2.
			posX -= speedX;
			posY -= speedY;
			timer--;
			
			if( timer <= 0 ) {
				
				posX = snapX( posX );
				posY = snapY( posY );
				beginMove();
			}
			break;
			
		case 21: {
			
			renderFlags &= ~4;
			
			if( GameCanvas.gameState != 9 ) {
				
				// Experience is twice maxHealth, except in gameState 9.
				GameDisplay.hero.gainExperience( maxHealth * 2 );
			}
			
			// On a boss death, global 0x200 is set and the other live kinds 1, 10 and 11 in
			// sprites 2 to 17 (except type 8) become idle effects. The hero is locked with bit 2,
			// and state 13 runs.
			if( ( flags & FLG_BOSS_LIFEBAR ) != 0 ) {
				
				GameDisplay.flags |= 0x200;
				
				if( ( flags & FLG_BOSS_LIFEBAR ) != 0 ) {
					
					for( int n = 0; n < 16; n++ ) {
						
						Character other = (Character) GameDisplay.sprites[ 2 + n ];
						
						if( other != this && ( other.renderFlags & 0x10 ) != 0 && ( other.spriteKind == 1 || other.spriteKind == 10 || other.spriteKind == 11 )
								&& other.typeId != 8 ) {
							
							GameDisplay.applyEffect( -1, null );
							other.despawn( true, false );
						}
					}
				}
				
				GameDisplay.hero.renderFlags |= 2;
				setStateBits( this, 63, 0 );
				action = 13;
				counter = 0;
				tick = 1;
				phaseLimit = 64;
				renderFlags |= 4;
				GameDisplay.playTrack( 10, 0 );
				break;
			}
			
			// Flag 0x40000 makes the sprite hop in state 19 before it is despawned.
			if( ( flags & 0x40000 ) != 0 ) {
				
				setStateBits( this, 63, 0 );
				action = 19;
				counter = 0;
				tick = 1;
				phaseLimit = 64;
				renderFlags |= 4;
				fallSpeed = 6144;
				break;
			}
			
			GameDisplay.applyEffect( -1, this );
			
			// Type 17 despawns without the explosion.
			if( typeId != 17 ) {
				
				despawn( true, true );
				break;
			}
			
			despawn( true, false );
			break;
		}
			
		default:
			break;
		}
		
		// Box overlap with the player, using hitBoxes 8 to 11 as this sprite's solid box and
		// player hitBoxes 0 to 3.
		if( ( flags & 0x8000 ) != 0 && hitBoxes[ 8 ] != hitBoxes[ 10 ]
				&& GameDisplay.hero.posX + GameDisplay.hero.hitBoxes[ 2 ] >= posX + hitBoxes[ 8 ]
				&& GameDisplay.hero.posY + GameDisplay.hero.hitBoxes[ 3 ] >= posY + hitBoxes[ 9 ]
				&& GameDisplay.hero.posX + GameDisplay.hero.hitBoxes[ 0 ] <= posX + hitBoxes[ 10 ]
				&& GameDisplay.hero.posY + GameDisplay.hero.hitBoxes[ 1 ] <= posY + hitBoxes[ 11 ] ) {
			
			// Contact hands control to the hero and skips the AI for this frame.
			GameDisplay.hero.interactWith( this );
			return 0;
		}
		
		if( ( spriteKind == 1 || spriteKind == 2 ) && ( renderFlags & 0x40000 ) == 0 ) {
			
			// Bits 0x100 (player in sight) and 0x200 (player in reach) are recomputed every frame.
			renderFlags &= ~0x300;
			
			// Distances are in pixels and compared squared. With sight 40, dx 24 and dy 30 give
			// 576 + 900 = 1476, which is below 1600, so the player is in sight.
			int dx = Math.abs( ( posX >> 8 ) - ( GameDisplay.hero.posX >> 8 ) );
			int dy = Math.abs( ( posY >> 8 ) - ( GameDisplay.hero.posY >> 8 ) );
			int distSq = dx * dx + dy * dy;
			int sight = GameDisplay.enemyTypes[ ( typeId * 16 ) + 2 ] & 255;
			
			if( distSq < sight * sight ) {
				
				renderFlags |= 0x100;
				
				// Flag 0x400 uses the solid box 8..11 as the reach instead of the distance in byte
				// 3.
				if( ( flags & 0x400 ) != 0 ) {
					
					if( GameDisplay.hero.posX + GameDisplay.hero.hitBoxes[ 2 ] >= posX + hitBoxes[ 8 ]
							&& GameDisplay.hero.posY + GameDisplay.hero.hitBoxes[ 3 ] >= posY + hitBoxes[ 9 ]
							&& GameDisplay.hero.posX + GameDisplay.hero.hitBoxes[ 0 ] <= posX + hitBoxes[ 10 ]
							&& GameDisplay.hero.posY + GameDisplay.hero.hitBoxes[ 1 ] <= posY + hitBoxes[ 11 ] ) {
						
						renderFlags |= 0x200;
					}
				}
				else {
					
					int reach = GameDisplay.enemyTypes[ ( typeId * 16 ) + 3 ] & 255;
					
					if( distSq < reach * reach ) {
						
						renderFlags |= 0x200;
					}
				}
			}
			
			if( ( renderFlags & 0x4000 ) != 0 ) {
				
				renderFlags |= 0x200;
			}
			
			// 0x40 records that the player has been seen, and update does not clear it. From then
			// on, walks chase the player in chooseDirection and move faster in beginMove.
			if( ( renderFlags & 0x100 ) != 0 && ( renderFlags & 0x40 ) == 0 ) {
				
				renderFlags |= 0x40;
				updateAnimation();
			}
			
			if( cooldown < 0 ) {
				
				cooldown = 0;
			}
			
			// While waiting, counter is the time left to wait and cooldown the time until the next
			// attack, and both count down here.
			if( action == 1 ) {
				
				cooldown--;
				counter--;
				
				// When the wait is over, 0x8000 tells beginMove to start a walk.
				if( counter <= 0 ) {
					
					renderFlags |= 0x8000;
					beginMove();
				}
				else if( cooldown <= 0 && ( renderFlags & 0x200 ) != 0 ) {
					
					// With global 0x800 on, sprites with flag 0x8000000 attack in turns. Flag 2
					// sprites attack when 0x80000 is clear and no special actors exist, and the
					// others attack when it is set.
					if( ( GameDisplay.flags & 0x800 ) != 0 ) {
						
						if( ( flags & 0x8000000 ) == 0 ) {
							
							chooseAttack( r );
						}
						else if( ( flags & 2 ) != 0 && ( GameDisplay.flags & 0x80000 ) == 0 && GameDisplay.countSpecialActors() == 0
								|| ( flags & 2 ) == 0 && ( GameDisplay.flags & 0x80000 ) != 0 ) {
							
							chooseAttack( r );
						}
					}
					else {
						
						chooseAttack( r );
					}
				}
			}
			else if( action == 2 && ( renderFlags & 0x20 ) == 0 ) {
				
				int stepY = 0;
				int stepX = 0;
				
				// A stunned walker stands still.
				if( stunTimer > 0 ) {
					
					speedY = 0;
					speedX = 0;
				}
				else {
					
					speedX = speedY = ( GameDisplay.enemyTypes[ ( typeId * 16 ) + 4 ] & 255 ) << 8;
				}
				
				// dirMask holds one bit from chooseDirection: 1 is up, 2 right, 4 down and 8 left.
				if( ( dirMask & 1 ) != 0 ) {
					
					stepY = -speedY;
				}
				else if( ( dirMask & 4 ) != 0 ) {
					
					stepY = speedY;
				}
				
				if( ( dirMask & 8 ) != 0 ) {
					
					stepX = -speedX;
				}
				else if( ( dirMask & 2 ) != 0 ) {
					
					stepX = speedX;
				}
				
				// stepDistance starts at one tile height and drops by speedX even on vertical
				// moves, since speedX equals speedY here. With a 16-pixel tile and speed 2, 8
				// frames move 16 pixels and the 9th goes negative and snaps.
				stepDistance -= speedX;
				
				if( stepDistance >= 0 ) {
					
					posX += stepX;
					posY += stepY;
					
					// The position is kept inside the layer's pixel size from layerInfo 4 and 5.
					if( posX < 0 ) {
						
						posX = 0;
					}
					else if( posX > GameDisplay.layerInfo[ 4 ] << 8 ) {
						
						posX = GameDisplay.layerInfo[ 4 ] << 8;
					}
					
					if( posY < 0 ) {
						
						posY = 0;
					}
					else if( posY > GameDisplay.layerInfo[ 5 ] << 8 ) {
						
						posY = GameDisplay.layerInfo[ 5 ] << 8;
					}
				}
				else {
					
					// Reached the next tile
					posX = snapX( posX );
					posY = snapY( posY );
					stepDistance = 0;
					
					// held is set when an attack was chosen, which then skips the wait check.
					int held = 0;
					
					if( ( renderFlags & 0x200 ) != 0 && chooseAttack( r ) ) {
						
						held = 1;
					}
					
					if( held == 0 && ( renderFlags & 0x40 ) == 0 ) {
						
						// timer counts the tiles left to walk; the wait starts when it runs out.
						timer--;
						
						if( timer <= 0 ) {
							
							timer = GameDisplay.randomRange( 2, 12 );
							counter = GameDisplay.randomRange( 0, 8 );
							action = 1;
						}
					}
					
					// Still walking, so the next tile's way is chosen, starting the table group at
					// facing * 4.
					if( action == 2 ) {
						
						chooseDirection( facing * 4, r, facing );
					}
				}
				
				updateAnimation();
			}
		}
		
		updateDepth();
		return 0;
	}
	
	/**
	 * Starts one attack that is possible now: option 1 is melee (row 12, state 4), option 2 is
	 * summon (state 6) and option 3 is shoot (state 5). The summon and shoot options both need row
	 * 16. It returns true and restarts cooldown only when a state was set.
	 */
	public boolean chooseAttack( int seed ) {
		
		boolean chosen = false;
		int count = 0;
		int shift = 0;
		int options = 0;
		// Summons and shots both need a free actor slot.
		int ready = GameDisplay.hasFreeActorSlot() ? 1 : 0;
		
		// Each available attack takes one byte of options
		if( ( flags & 0x30 ) != 0 && GameDisplay.countSpecialActors() == 0 && ready != 0 && ( renderFlags & 0x20000 ) == 0 ) {
			
			options = 2 << shift;
			shift += 8;
			count++;
		}
		
		// Shots are allowed only when no kind 10 or kind 11 actors exist.
		if( ( flags & 0x1c0 ) != 0 && GameDisplay.countActorsOfKind( 10 ) == 0 && GameDisplay.countActorsOfKind( 11 ) == 0 && ready != 0 ) {
			
			options |= 3 << shift;
			shift += 8;
			count++;
		}
		
		if( ( flags & 0x200 ) != 0 ) {
			
			options |= 1 << shift;
			count++;
		}
		
		if( count > 0 ) {
			
			// seed % count picks a byte. With summon and melee available, options is 0x0102, and
			// seed 7 gives 7 % 2 = 1, shifted by 8, selecting 1, the melee.
			switch( options >> ( seed % count << 3 ) & 255 ) {
			
			case 1:
				
				if( GameDisplay.animRows[ animRowOffset + 12 + facing ] != -1 ) {
					
					action = 4;
					chosen = true;
				}
				break;
				
			case 2:
				
				if( GameDisplay.animRows[ animRowOffset + 16 + facing ] != -1 ) {
					
					action = 6;
					chosen = true;
				}
				break;
				
			case 3:
				
				if( GameDisplay.animRows[ animRowOffset + 16 + facing ] != -1 ) {
					
					action = 5;
					chosen = true;
				}
				break;
				
			default:
				break;
			}
		}
		
		if( chosen ) {
			
			updateAnimation();
			cooldown = 16 * ( GameDisplay.enemyTypes[ ( typeId * 16 ) + 7 ] & 255 );
		}
		
		return chosen;
	}
	
	/**
	 * Fires from the offset in enemyTypes bytes 14 and 15, mirrored when the sprite is flipped.
	 * Data bytes 8 to 10 are packed into one int; -1 in byte 8 means no shot.
	 */
	public void fireProjectile( int seed ) {
		
		// The offsets are signed bytes, so negative values place the muzzle up or left.
		int ox = GameDisplay.enemyTypes[ ( typeId * 16 ) + 14 ] << 8;
		int oy = GameDisplay.enemyTypes[ ( typeId * 16 ) + 15 ] << 8;
		
		if( ( flipBits & 2 ) != 0 ) {
			
			ox = -ox;
		}
		
		int cx = ox + ( ( hitBoxes[ 0 ] + hitBoxes[ 2 ] ) >> 1 );
		int cy = oy + ( ( hitBoxes[ 1 ] + hitBoxes[ 3 ] ) >> 1 );
		int px = cx + posX;
		int py = cy + posY;
		int kind = 10;
		
		// Flags 0xc0 together with 0x100 pick the kind from the seed's low bit. 0x100 alone gives
		// kind 11.
		if( ( flags & 0xc0 ) != 0 && ( flags & 0x100 ) != 0 ) {
			
			kind = ( seed & 1 ) == 0 ? 10 : 11;
		}
		else if( ( flags & 0x100 ) != 0 ) {
			
			kind = 11;
		}
		
		byte shot = GameDisplay.enemyTypes[ ( typeId * 16 ) + 8 ];
		
		if( shot != -1 ) {
			
			// The low byte comes from byte 8, then byte 9, then byte 10, which is the layout
			// configureType reads from its union argument.
			int data = shot & 255 | ( GameDisplay.enemyTypes[ ( typeId * 16 ) + 9 ] & 255 ) << 8 | ( GameDisplay.enemyTypes[ ( typeId * 16 ) + 10 ] & 255 ) << 16;
			
			if( kind == 10 ) {
				
				int dir;
				
				// Flag 0x80000 aims along whichever axis has the larger distance to the player.
				// Without it, shots use table entry 22.
				if( ( flags & 0x80000 ) != 0 ) {
					
					// Aim along the dominant axis towards the player
					if( Math.abs( posX - GameDisplay.hero.posX ) < Math.abs( posY - GameDisplay.hero.posY ) ) {
						
						if( posY - GameDisplay.hero.posY > 0 ) {
							
							dir = 16;
						}
						else {
							
							dir = 28;
						}
					}
					else if( posX - GameDisplay.hero.posX > 0 ) {
						
						dir = 34;
					}
					else {
						
						dir = 22;
					}
				}
				else {
					
					dir = 22;
				}
				
				// A directionTable pair is packed as x in the high 16 bits and y in the low 16,
				// the form configureType unpacks from startupVel.
				GameDisplay.addActor( px, py, 10, data, ( GameDisplay.directionTable[ dir + 0 ] << 16 ) + ( GameDisplay.directionTable[ dir + 1 ] & 0xffff ), -1, 0 );
				
				// Flag 0x80 adds two more shots, using the next two pairs.
				if( ( flags & 0x80 ) != 0 ) {
					
					GameDisplay.addActor( px, py, 10, data, ( GameDisplay.directionTable[ dir + 2 ] << 16 ) + ( GameDisplay.directionTable[ dir + 3 ] & 0xffff ), -1, 0 );
					GameDisplay.addActor( px, py, 10, data, ( GameDisplay.directionTable[ dir + 4 ] << 16 ) + ( GameDisplay.directionTable[ dir + 5 ] & 0xffff ), -1, 0 );
				}
			}
			else {
				
				GameDisplay.addActor( px, py, 11, data, 1, -1, 0 );
			}
		}
		
		// Cooldown restarts at 16 frames per unit of byte 7, as in chooseAttack.
		cooldown = 16 * ( GameDisplay.enemyTypes[ ( typeId * 16 ) + 7 ] & 255 );
	}
	
	public void spawnMinions( int seed ) {
		
		// No minions are added once 6 special actors exist.
		int spawned = GameDisplay.countSpecialActors();
		
		if( spawned < 6 ) {
			
			int ox = GameDisplay.enemyTypes[ ( typeId * 16 ) + 14 ];
			byte oy = GameDisplay.enemyTypes[ ( typeId * 16 ) + 15 ];
			
			if( ( flipBits & 2 ) != 0 ) {
				
				ox = -ox;
			}
			
			int dx = ox << 8;
			int dy = oy << 8;
			
			// Kind 1 sprites other than type 12 spawn from their hitbox centre plus the offset.
			// Others spawn from their origin plus the offset.
			if( spriteKind == 1 && typeId != 12 ) {
				
				dx += ( hitBoxes[ 0 ] + hitBoxes[ 2 ] ) >> 1;
				dy += ( hitBoxes[ 1 ] + hitBoxes[ 3 ] ) >> 1;
			}
			
			int px = dx + posX;
			int py = dy + posY;
			
			if( px < 0 ) {
				
				px = 0;
			}
			else if( px >= GameDisplay.layerInfo[ 4 ] << 8 ) {
				
				px = GameDisplay.layerInfo[ 4 ] - 1 << 8;
			}
			
			// The loop stops at 6 actors, at the first addActor that returns -1, or after a single
			// call when flag 0x10 is set.
			for( int n = 0; n < 6 && GameDisplay.addActor( px, py, 1, typeId, -1, 0, 1 ) != -1 && ++spawned < 6 && ( flags & 0x10 ) == 0; n++ ) {}
		}
		
		cooldown = 16 * ( GameDisplay.enemyTypes[ ( typeId * 16 ) + 7 ] & 255 );
	}
	
	/**
	 * Maps the state to one of five four-entry row groups (base 0, walk 4, hurt 8, melee 12,
	 * attack 16) and a direction 0..3. It sets the record only when the record or flip has
	 * changed, so a running animation is not restarted.
	 */
	public void updateAnimation() {
		
		int row;
		
		switch( action ) {
		
		case 2:
		case 20:
			row = 4;
			break;
			
		case 3:
		case 21:
			row = 8;
			break;
			
		case 4:
			row = 12;
			break;
			
		case 5:
		case 6:
			row = 16;
			break;
			
		case 14:
			row = 0;
			break;
			
		default:
			row = 0;
			break;
		}
		
		int dir;
		
		// A sprite that has seen the player turns towards it unless flag 0x2000 or 0x20000000 is
		// set. Flag 0x20000000 always faces direction 1. Directions are 0 up, 1 right, 2 down and
		// 3 left.
		if( ( renderFlags & 0x40 ) != 0 && ( flags & 0x2000 ) == 0 && ( flags & 0x20000000 ) == 0 ) {
			
			// Face the player
			int dx = posX - GameDisplay.hero.posX;
			int dy = posY - GameDisplay.hero.posY;
			
			if( Math.abs( dx ) < Math.abs( dy ) ) {
				
				if( dy > 0 ) {
					
					dir = 0;
				}
				else {
					
					dir = 2;
				}
			}
			else if( dx > 0 ) {
				
				dir = 3;
			}
			else {
				
				dir = 1;
			}
		}
		else if( ( flags & 0x20000000 ) != 0 ) {
			
			dir = 1;
		}
		else {
			
			dir = facing;
		}
		
		int record = GameDisplay.animRows[ animRowOffset + row + dir ] & 255;
		
		// Fall back to the base row when this row has no entry
		if( record == 255 ) {
			
			record = GameDisplay.animRows[ animRowOffset + 0 + dir ] & 255;
		}
		
		// The flip value comes from the flip row at this direction.
		if( getRecordId() != record || flipBits != ( GameDisplay.animRows[ flipRowOffset + dir ] & 255 ) ) {
			
			setRecordAndMode( record, dirMask, (byte) ( GameDisplay.animRows[ flipRowOffset + dir ] & 255 ) );
		}
	}
	
	/**
	 * stunTimer counts stunned frames, and update shakes the sprite while it is positive.
	 */
	public int stunTimer;
	/**
	 * pickupType is the pickup level, clamped to 0..2 in configureType.
	 */
	public int pickupType;
			
	/**
	 * Picks the next step direction and stores it as facing and as a one-bit mask in dirMask. If
	 * every way is blocked, the sprite falls back to waiting (action 1) for 10 to 20 frames.
	 */
	public void chooseDirection( int dirs, int mod, int dir ) {
		
		int pc;
		
		// Bit n of blockMask stands for way n, the same numbering used for dirMask.
		blockMask = GameDisplay.getBlockedDirections( 0, posX, posY, false );
		renderFlags &= ~0x80;
		// The step covers one tile height, and update counts it down.
		stepDistance = GameDisplay.layerInfo[ 7 ] << 8;

		// Before the player has been seen, ways are tried in the order of directionTable group
		// dirs, rotated by start.
		if ( ( renderFlags & 0x40 ) == 0 ) {		
			
			// Start one entry later when mod is a multiple of 6
			int start = ( mod % 6 == 0 ? 1 : 0 );
			
			int a,b,c,d;
				
			a = GameDisplay.directionTable[ dirs + ( (start + 0) % 4 ) ];
			b = GameDisplay.directionTable[ dirs + ( (start + 1) % 4 ) ];
			c = GameDisplay.directionTable[ dirs + ( (start + 2) % 4 ) ];
			d = GameDisplay.directionTable[ dirs + ( (start + 3) % 4 ) ];
			
			if ( ( blockMask & ( 1 << a ) ) == 0 ) {
			
				pc = a;
			}
			else if ( ( blockMask & ( 1 << b ) ) == 0 ) {
			
				pc = b;
			}
			else if ( ( blockMask & ( 1 << c ) ) == 0 ) {
			
				pc = c;
			}
			else if ( ( blockMask & ( 1 << d ) ) == 0 ) {
			
				pc = d;
			}
			else {
				
				pc = -1;
			}

		}
		else {
			
			final int nx, ny;
			
			// nx, ny is the centre of the hero's tile, computed the way snapX and snapY do.
			nx = ( ( GameDisplay.hero.posX >> 8 ) / GameDisplay.layerInfo[ 6 ] ) * GameDisplay.layerInfo[  6 ] + ( GameDisplay.layerInfo[ 6 ] >> 1 ) << 8;
			ny = ( ( GameDisplay.hero.posY >> 8 ) / GameDisplay.layerInfo[ 7 ] ) * GameDisplay.layerInfo[  7 ] + ( GameDisplay.layerInfo[ 7 ] >> 1 ) << 8;
			
			final int radiusX = Math.abs( posX - nx ), radiusY = Math.abs( posY - ny );

			// Within one step of the hero's tile on both axes, the sprite stops.
			if ( radiusX < stepDistance && radiusY < stepDistance ) {
															
				pc = -1;
			}
			else {

				int
					pc1, pc2,
					pc3, pc4;
				
				// pc3 is tried first. When x is the longer distance and mod is even, the x way
				// towards the hero comes first, otherwise the y way. pc1, pc2 and pc4 follow as
				// fallbacks.
				if ( radiusX > radiusY && ( mod & 1 ) == 0 ) {

					if ( posY < GameDisplay.hero.posY ) {
					
						pc1 = 2;
						pc2 = 0;
					}
					else {
					
						pc1 = 0;
						pc2 = 2;
					}

					if ( posX < GameDisplay.hero.posX ) {
								    	
						pc3 = 1;
						pc4 = 3;
					}
					else {

						pc3 = 3;
						pc4 = 1;
					}
				}
				else  {
								
			    	if ( posX < GameDisplay.hero.posX ) {
							    	
			    		pc1 = 1;
						pc2 = 3;
					}
					else {
								    	
			    		pc1 = 3;
			    		pc2 = 1;
					}

					if ( posY < GameDisplay.hero.posY ) {
					
						pc3 = 2;
						pc4 = 0;
					}
					else {
					
						pc3 = 0;
						pc4 = 2;
					}
				}
				
				if ( ( blockMask & ( 1 << pc3 ) ) == 0 ) {
				
					pc = pc3;
				}
				else if ( ( blockMask & ( 1 << pc1 ) ) == 0 ) {
				
					pc = pc1;
				}
				else if ( ( blockMask & ( 1 << pc2 ) ) == 0 ) {
				
					pc = pc2;
				}
				else if ( ( blockMask & ( 1 << pc4 ) ) == 0 ) {
				
					pc = pc4;
				}
				else {
					
					pc = -1;
				}
			}
		}

		
		// With no way open, 0x80 marks the step as blocked, direction takes dir, and the wait
		// lasts 10, 15 or 20 frames depending on mod % 3.
		if ( pc == -1 ) {
			
			renderFlags |= 0x80;
			stepDistance = 0;
			direction = dir;
			
			action = 1;
			counter = 10 + ( 5 * ( mod % 3 ));
		}
		else {

			facing = pc;
			dirMask = (byte) ( 1 << pc );
		}
	}
	
	/**
	 * Moves by the push velocity for one frame and slows it. Each axis is capped at 18 pixels
	 * (4608). Hitting collision or a bound reverses that axis and holds the position on it.
	 * Returns true when the moving axis comes to a stop.
	 */
	public boolean applyVelocity() {					
		
		boolean done = false;

		if ( velX >= 4608 ) {
		
			velX = 4608;
		}
		else if ( velX <= -4608 ) {
		
			velX = -4608;
		}

		if ( velY >= 4608 ) {
		
			velY = 4608;
		}
		else if ( velY <= -4608 ) {
		
			velY = -4608;
		}
		
		int px = posX + velX, py = posY + velY;
		
		// x bounces on collision, or, without flag 0x10000000, when outside the pixel range
		// layerInfo[10] to layerInfo[10] + layerInfo[12].
		if ( velX != 0  && 
				( ( GameDisplay.getCollision( 0, px, py ) != 0 || ( px >> 8 ) <= GameDisplay.layerInfo[ 10 ] 
				&& ( flags & 0x10000000 ) == 0 ) || ( px >> 8 ) >= ( GameDisplay.layerInfo[ 10 ] + GameDisplay.layerInfo[ 12 ] )
				&& ( flags & 0x10000000 ) == 0 ) ) {		
					
			px = posX;
			velX = -velX;
		}
            	
        // The y test uses px, which may already have been reset to posX above.
        if ( velY != 0 
        	&& ( ( GameDisplay.getCollision( 0, px, py ) != 0 || py >= ( GameDisplay.layerInfo[ 5 ] << 8 ) 
        		&& ( flags & 0x10000000 ) == 0 )
				|| py <= 0
        		&& ( flags & 0x10000000 ) == 0 ) ) {		
			
			py = posY;
        	velY = -velY;
           } 

		if ( px < 0 ) {
		
			px = 0;
		}
		else if ( px >= ( GameDisplay.layerInfo[ 4 ] << 8 ) ) {
		
			px = ( GameDisplay.layerInfo[ 4 ] - 1 ) << 8;
		}
		
		if ( py < 0 ) {
		
			py = 0;
		}
		else if ( py >= ( GameDisplay.layerInfo[ 5 ] << 8 ) ) {
		
			py = ( GameDisplay.layerInfo[ 5 ] - 1 ) << 8;
		}
		
		
		posX = px;
		posY = py;
		
		// Only x slows while it is nonzero, and y slows once x is done. Each frame removes 6
		// pixels, less than 7 pixels left becomes 1 pixel, and 1 pixel or less stops. So 3072 goes
		// to 1536, then 256, then 0 with done true.
		if( velX != 0 ) {
			
			if( Math.abs( velX ) <= 256 ) {
				
				done = true;
				velX = 0;
			}
			else if( ( Math.abs( velX ) - 1536 ) < 256 ) {
				
				velX = velX > 0 ? 256 : -256;
			}
			else {
			
				velX -= velX > 0 ? 1536 : -1536;					
			}
		}
		else if( velY != 0 ) {
			
			if( Math.abs( velY ) <= 256 ) {
				
				done = true;
				velY = 0;
			}
			else if( ( Math.abs( velY ) - 1536 ) < 256 ) {
				
				velY = velY > 0 ? 256 : -256;
			}
			else {
			
				velY -= velY > 0 ? 1536 : -1536;					
			}
		}
		
		return done;
	}
	
	/**
	 * Moves up to step (fixed point) towards nx, ny. It returns true on arrival, or when the
	 * result touches or passes a layer edge. A target less than 8 units off on one axis is
	 * approached straight along the other axis, by half the step.
	 */
	public boolean moveTowards( int nx, int ny, int step ) {
		
		boolean done = false;
				
		int bx, by;
		
		bx = posX;
		by = posY;
	
		final int
			diffX = nx - bx,
			diffY = ny - by
		;
		
		final int
			dirX = diffX < 0 ? -1 : 1,
			dirY = diffY < 0 ? -1 : 1;
		
		int 
			dx = Math.abs( diffX ),
			dy = Math.abs( diffY )
		;
		
		if ( dx == 0 && dy == 0 )	{
		
			done = true;
		}
		else if ( dx < 8 ) {
			
			int m = Math.min( dy, step >> 1 );
			
			if ( dy != 0 ) {
				
				by += m * dirY;
			}
		}
		else if( dy < 8 ) {
			
			int m = Math.min( dx, step >> 1 );
			
			if ( dx != 0 ) {
				
				bx += m * dirX;
			}
		}
		else {
			
			// Bresenham-style stepping, one pixel per step
			int cx = posX, cy = posY;
							
			final int 
				biasA = ( bx > nx ? -256 : 256 ), 
				biasB = ( by > ny ? -256 : 256 ); 	
				
			// steps is the budget in whole pixels. A straight pixel costs one and a diagonal pixel
			// costs two.
			int steps = step >> 8;
   			
			if ( dx >= dy ) {
				
	   			// bx and by keep the position from the start of the last loop pass, so the final
	   			// increment is not applied.
	   			int 
					e2 = ( dy << 1 ),
					e1 = ( e2 - ( dx << 1 ) ), 
					e = ( e2 - dx );

				for ( ; dx >= 0 && steps > 0; dx-- ) {
				
					bx = cx;
					by = cy;
					cx += biasA;
					
					steps--;
					
					if ( e > 0 ) {
						
						cy += biasB;
						steps--;
						e += e1;
					}
					else
					{
						e += e2;
					}
				}
				
				// Reaching or passing the target on the major axis counts as arrival and sets the
				// minor axis to the target.
				if ( biasA > 0 ) {
									
					if ( bx >= nx ) {
						
						done = true;
						by = ny;
					}
				}
				else if ( bx <= nx ) {

					done = true;
					by = ny;
				}					
			}
			else {
				
	   			int 
					e2 = ( dx << 1 ),
					e1 = ( e2 - ( dy << 1 ) ), 
					e = ( e2 - dy );

				for ( ; dy >= 0 && steps > 0; dy-- ) {
				
					bx = cx;
					by = cy;
					cy += biasB;
					
					steps--;
					
					if ( e > 0 ) {
						
						cx += biasA;
						steps--;
						e += e1;
					}
					else  {
						
						e += e2;
					}
				}
				
				if ( biasB > 0 ) {
					
					if ( by >= ny ) {

						done = true;
						bx = nx;
					}
				}
				else if ( by <= ny ) {

					done = true;
					bx = nx;
				}					
			}
		}

		
		// Touching an edge also returns true, which homing shots treat as arrival.
		if ( bx <= 0 ) { 
			done = true;
		}
		else if( bx >= ( GameDisplay.layerInfo[ 4 ] << 8 ) ) {
			
			done = true;
		}
		
		if ( by <= 0 ) { 			
			done = true;
		}
		else if ( by >= ( GameDisplay.layerInfo[ 5 ] << 8 ) ) {
			
			done = true;
		}

		posX = bx;
		posY = by;
		
		this.updateDepth();
		
		return done;
	}	
	
	/**
	 * Stores and returns drawDepth from a screen-space y. Type 12 and shots in state 14 use the
	 * centre of hitbox 4..7 plus viewY, and every other sprite uses its position.
	 */
	public int updateDepth() {
		
		if ( typeId == 12 || action == 14 ) {
	            
	            drawDepth = GameDisplay.toLocalY( 0, GameDisplay.offsetY + ( ( ( hitBoxes[ 5 ] + hitBoxes[ 7 ] ) >> 1 ) + viewY >> 8 ) );
			}
			else {
			
				drawDepth = GameDisplay.toLocalY( 0, posY >> 8 );
			}
		
			return drawDepth;
	}

	/**
	 * Draws only live sprites. Flag bit 17 (with kind 2 or hitPoints above 0), or a kind 11 shot
	 * with style 3, first draws image 0 of sheet 6 placed 12 pixels left and 7 up of the hitbox
	 * 4..7 centre. The sheet is then chosen before AnimatedSprite draws the sprite.
	 */
	public void paint( Graphics g ) {
	
		int px = 0, py = 0;
		
		final boolean canExplode = ( flags & 1 << 17 ) != 0;
		
		if ( ( renderFlags & 0x10 ) != 0 ) {

			if( 
					spriteKind == 2 
				&& canExplode 
				|| ( canExplode && hitPoints > 0 ) 
				|| ( spriteKind == 11 && ( shotData & 0x000000FF ) == 3 ) 
			) {
                           
				px = GameDisplay.offsetX + ( ( ( hitBoxes[ 4 ] + hitBoxes[ 6 ] ) >> 1 ) + viewX >> 8 ) - 12;    
				py = GameDisplay.offsetY + ( ( ( hitBoxes[ 5 ] + hitBoxes[ 7 ] ) >> 1 ) + viewY >> 8 ) - 7;
				
				g.drawImage( 
					GameDisplay.spriteSheets[ 6 ].images[ 0 ], 
					px, 
					py, 
					Graphics.TOP | Graphics.LEFT
				);				
			}

			if ( spriteKind == 1 ) {
				
				sheet = GameDisplay.typeSheets[ typeId ];
			}
			else if ( spriteKind == 3 && ( flags & 0x2000000 ) != 0 )
			{
				// Objects with flag 0x2000000 switch sheets on global 0x8000: the object sheet at
				// typeId + 63 when set, or the loaded set's sheet when clear.
				if ( ( GameDisplay.flags & 0x8000 ) != 0 ) {
					
					sheet = GameDisplay.typeSheets[ typeId + 63 ];
				}
				else {
				
					sheet = GameDisplay.spriteSheets[ 8 + variant ];
				}
			}

			super.paint( g );
		}
	}
   
	/**
	 * Kind 10 removes itself on hit and resets the chain. Both 10 and 11 deal the damage in the
	 * third byte of shotData.
	 */
	public int computeDamage( int baseDamage ) {

		if ( spriteKind == 10 ) {
			
			reset();
			// Both counter and the shared chainCount are zeroed.
			counter = GameDisplay.chainCount = 0;
			
			return ( shotData >> 16 ) & 0x000000FF;
		}
		else if ( spriteKind == 11 ) {
				
			GameDisplay.chainCount = 0;

			return ( shotData >> 16 ) & 0x000000FF;
		}
        else {
        
            // Other kinds pass byte 6 (half the max health), enemyInfo byte 2, the base damage and
            // the boss flag to GameDisplay.computeDamage.
            return GameDisplay.computeDamage( GameDisplay.enemyTypes[ ( typeId * 16 ) + 6 ] & 255, GameDisplay.enemyInfo[ ( typeId * 4 ) + 2 ], baseDamage, -1, ( ( flags & FLG_BOSS_LIFEBAR ) != 0 ? true : false ), 0, 0, 6 );
        }
	}
	/**
	 * typeId indexes the type tables, and facing is the last way chosen, 0..3.
	 */
	public int typeId, facing;
	
	public int stepDistance;

	public int blockMask;
	
	/**
	 * velX and velY are a push velocity for applyVelocity and state 12, but shots keep a target
	 * point in them. cooldown is also a frame counter in state 16. tick and phaseLimit time the
	 * blinking and death states.
	 */
	public int
		animType,
		timer,
		variant,
		saveBit,
		flags,
		
		animRowOffset,
		flipRowOffset,
		
		shotData,
		drawDepth,
		cooldown,
		maxHealth,
		phaseLimit,
		tick,
		velX,
		velY,
		fallSpeed,
		groundY;
}
