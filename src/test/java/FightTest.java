import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.nokia.mid.ui.DeviceControl;

/**
 * Fighting in the first level (219): the hero's blow, an enemy's death and its experience, the
 * level-up, an enemy that notices the hero and comes to strike, a spitter's shot, vibration, the
 * hero's death and his return to the last save; then the damage rule. The tests run in name order,
 * each going on from where the last stopped. An enemy is moved next to the hero and made to wait
 * (its state 1 with a long count) where a test needs it there.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {

	/**
	 * The hero's start position in the first level.
	 */
	static final int WHITE = 0xffffff, START_X = 276, START_Y = 300;

	@BeforeClass
	public static void newGame() throws Exception {
		Emulator.newGame();
	}

	@Test
	public void a_fireNextToAnEnemyHurtsItShowsTheDamageAndKnocksItBack() throws Exception {
		Character goblin = enemy(0);
		// The goblin is placed 24 pixels to the right of the hero, who faces right. A wait of 200
		// frames keeps it still while the blow lands.
		place(goblin, START_X + 24, START_Y, 200);
		int health = goblin.hitPoints;
		assertTrue("the hero faces right", hero().direction == 1);
		// FIRE is held by hand rather than pressed, so the loop can stop on the first loss of
		// health, before a second blow.
		GameCanvas.instance.keyPressed(Emulator.FIRE);
		for (int i = 0; i < 10 && goblin.hitPoints == health; i++) {
			Emulator.frames(1);
		}
		GameCanvas.instance.keyReleased(Emulator.FIRE);
		int damage = health - goblin.hitPoints;
		assertTrue("hurt: " + damage, damage > 0);
		assertEquals("its damage number", damage, shownDamage());
		Emulator.frames(1);
		// The box runs 30 pixels to each side of the goblin and 70 pixels above it, where its
		// number rises.
		assertTrue("drawn in white over it", shows(WHITE, x(goblin) - 30, y(goblin) - 70, 60, 70));
		Emulator.frames(8);
		// The goblin is pushed right, away from the hero.
		assertTrue("knocked back: " + x(goblin), x(goblin) > START_X + 24);
	}

	@Test
	public void b_anEnemyDiesAtZeroHealthAndGivesExperience() throws Exception {
		Character goblin = enemy(0);
		int max = goblin.maxHealth;
		// The goblin is placed again before each blow, because knock-back moves it out of reach.
		// The loop stops once it dies or loses its enemy kind, and after 12 blows at most.
		for (int blow = 0; blow < 12 && goblin.spriteKind == 1 && goblin.hitPoints > 0; blow++) {
			place(goblin, x(hero()) + 24, y(hero()), 200);
			Emulator.press(Emulator.FIRE);
			Emulator.frames(6);
		}
		Emulator.frames(2);
		assertNotEquals("gone", 1, goblin.spriteKind);
		assertEquals("twice its health in experience", 2 * max, experience());
		// the first experience ends level 0 (its threshold is 0 x 1 x 100)
		assertEquals("level", 1, GameDisplay.saveState[1]);
		assertEquals("energy", 2, energy());
	}

	@Test
	public void c_enoughExperienceRaisesTheLevelAndTheStats() throws Exception {
		Player2 hero = hero();
		// This brings experience to 199, one short of level 1's threshold of 1 x 2 x 100 = 200.
		hero.gainExperience(199 - experience());
		assertEquals("199 of 200", 1, GameDisplay.saveState[1]);
		hero.gainExperience(1);
		assertEquals("level", 2, GameDisplay.saveState[1]);
		assertEquals("previous threshold", 200, GameDisplay.readInt(GameDisplay.saveState, 9));
		assertEquals("next threshold, 2 x 3 x 100", 600, GameDisplay.levelUpThreshold);
		assertEquals("maximum energy", 3, hero.maxEnergy);
		assertEquals("energy refilled", 3, energy());
		assertEquals("attack, 1 + 28 / 10 + 4", 7, hero.attackPower);
		assertEquals("defence, 1 + 22 / 10 + 6", 9, hero.defense);
	}

	@Test
	public void d_anEnemyNoticesTheHeroComesAndStrikesAndTheDeviceVibrates() throws Exception {
		// Bit 0 of cursorIndex turns vibration on here; test e clears it.
		GameDisplay.cursorIndex = 1;
		// The stub's record is reset, so only a vibration asked for in this test counts.
		DeviceControl.lastVibraDuration = 0;
		Character goblin = enemy(0);
		// The goblin starts 48 pixels to the hero's left. A counter of 1 ends its wait next frame,
		// and clearing 0x40 makes it notice the hero afresh.
		place(goblin, x(hero()) - 48, y(hero()), 200);
		goblin.counter = 1;
		goblin.renderFlags &= ~0x40;
		Emulator.frames(2);
		assertTrue("noticed", (goblin.renderFlags & 0x40) != 0);
		int inReach = -1, blow = -1;
		// The loop runs until the hero first loses energy, or for up to 300 frames, about 21
		// seconds.
		for (int i = 0; i < 300 && energy() == 3; i++) {
			Emulator.frames(1);
			if (inReach < 0 && (goblin.renderFlags & 0x200) != 0) {
				inReach = GameCanvas.frameCount;
			}
			if (blow < 0 && goblin.action >= 4 && goblin.action <= 6) {
				blow = GameCanvas.frameCount;
			}
		}
		int damage = 3 - energy();
		assertTrue("struck: " + damage, damage > 0);
		// within reach, it strikes from its walk, not after the 32 frames of its cooldown
		assertTrue("a blow on arrival: " + (blow - inReach), blow - inReach < 32);
		assertTrue("came: " + x(goblin), Math.abs(x(goblin) - x(hero())) <= 30 && Math.abs(y(goblin) - y(hero())) <= 30);
		assertEquals("the damage number", damage, shownDamage());
		assertEquals("vibration asked", 1000, DeviceControl.lastVibraDuration);
	}

	@Test
	public void e_aSpittersShotHurtsAndWithVibrationOffTheDeviceRests() throws Exception {
		GameDisplay.cursorIndex = 0;
		DeviceControl.lastVibraDuration = 0;
		// The goblin is parked far away for 1000 frames, so only the spitter's shot can hurt the
		// hero.
		place(enemy(0), 60, 492, 1000);
		Emulator.frames(8);
		// Energy is set back to 3, so the loop condition catches the shot's hit.
		GameDisplay.writeShort(GameDisplay.saveState, 2, (short) 3);
		Character spitter = enemy(1);
		place(spitter, x(hero()) + 72, y(hero()), 200);
		// A cooldown of 1 makes the spitter shoot almost at once.
		spitter.cooldown = 1;
		Character shot = null;
		for (int i = 0; i < 100 && energy() == 3; i++) {
			Emulator.frames(1);
			// The first shot seen is kept, since its slot may be reused once it hits.
			for (int j = 2; j < 18 && shot == null; j++) {
				Character c = (Character) GameDisplay.sprites[j];
				if ((c.renderFlags & 0x10) != 0 && c.spriteKind == 10) {
					shot = c;
				}
			}
		}
		assertNotNull("shot", shot);
		assertEquals("the shot's damage", 2, energy());
		assertTrue("the shot is gone (its slot free, or taken by the hit's spark)", (shot.renderFlags & 0x10) == 0 || shot.spriteKind != 10);
		assertEquals("no vibration", 0, DeviceControl.lastVibraDuration);
	}

	@Test
	public void f_theHerosDeathPlaysEvent307AndHeStartsAgainFromTheSave() throws Exception {
		Emulator.frames(10);
		// With 1 energy left, one shot kills the hero.
		GameDisplay.writeShort(GameDisplay.saveState, 2, (short) 1);
		Character spitter = enemy(1);
		place(spitter, x(hero()) + 72, y(hero()), 200);
		spitter.cooldown = 1;
		for (int i = 0; i < 150 && (GameDisplay.flags & 0x80) == 0; i++) {
			Emulator.frames(1);
		}
		assertEquals("dead", 0, energy());
		assertEquals("the death event", 307, GameDisplay.dialogTextId);
		// FIRE pages through the death event until bit 0x80 clears, with at most 6 presses.
		for (int i = 0; i < 6 && (GameDisplay.flags & 0x80) != 0; i++) {
			Emulator.press(Emulator.FIRE);
		}
		Emulator.waitForLevel();
		assertEquals("at the start", START_X, x(hero()));
		assertEquals("at the start", START_Y, y(hero()));
		assertEquals("the saved level", GameDisplay.readField(0, 1, 8), GameDisplay.saveState[1]);
		assertEquals("the saved experience", 0, experience());
		assertEquals("full energy", hero().maxEnergy, energy());
		// Both goblins of the level are back after the restart, however many had died.
		assertEquals("both goblins back", 2, count(0));
	}

	@Test
	public void g_damageRolls50To75PercentOrMoreForAComboAndAWeaponsBonus() throws Exception {
		// Damage is rolled, so each case runs 50 times to cover its range.
		for (int i = 0; i < 50; i++) {
			// (level / 5 + attack) x attack / defence / 20 x (1 + 1) + 1 = 3 at level 0, attack 5,
			// defence 1
			int plain = GameDisplay.computeDamage(0, 5, 1, -1, false, 0, 0, 0);
			// 50 to 75 % of 3 is 1.5 to 2.25, so the result is 1 or 2.
			assertTrue("plain: " + plain, plain >= 1 && plain <= 2);
			assertEquals("white", 0, GameDisplay.damageColor);
			int sure = GameDisplay.computeDamage(0, 5, 1, -1, true, 0, 0, 0);
			// 90 to 100 % of 3 is 2.7 to 3, so the result is 2 or 3.
			assertTrue("90-100 %: " + sure, sure >= 2 && sure <= 3);
			// a combo of 60 triples the first term and adds 60 / 10: 6 + 6 + 1 = 13
			int combo = GameDisplay.computeDamage(0, 5, 1, -1, false, 60, 0, 0);
			// 50 to 75 % of 13 is 6.5 to 9.75.
			assertTrue("combo: " + combo, combo >= 6 && combo <= 9);
			// Attack 127 with the sure flag exceeds 999, so the result is held at 999.
			assertEquals("capped", 999, GameDisplay.computeDamage(0, 127, 1, -1, true, 0, 0, 0));
		}
		// The value is restored after the loop, because the tests that follow go on from this
		// state.
		byte level = GameDisplay.saveState[17];
		GameDisplay.saveState[17] = 1;
		for (int i = 0; i < 50; i++) {
			// weapon 2 at level 1 against an enemy flagged 8: (2 + 1)^2 x (2 << 10) / (1 + 150 /
			// 100) >> 10 = 9, plus 2 / 2 = 10, and a half of +2 after the roll
			int bonus = GameDisplay.computeDamage(0, 0, 150, 8, false, 0, 2, 1);
			// 50 to 75 % of 10 is 5 to 7.5, and adding the half of 2 gives 6 to 8.
			assertTrue("bonus: " + bonus, bonus >= 6 && bonus <= 8);
			assertEquals("red", 9, GameDisplay.damageColor);
			// flagged 4, the same weapon heals: -10, rolled and less a half of 2
			int heal = GameDisplay.computeDamage(0, 0, 150, 4, false, 0, 2, 1);
			// -10 rolls to -5 to -7.5, and taking away 1 more gives -6 to -8.
			assertTrue("heal: " + heal, heal >= -8 && heal <= -6);
			assertEquals("yellow", 27, GameDisplay.damageColor);
			int blow = GameDisplay.computeDamage(0, 5, 1, 8, false, 0, 2, 0);
			assertTrue("a blow (mode 0) has no bonus: " + blow, blow >= 1 && blow <= 2);
		}
		GameDisplay.saveState[17] = level;
	}


	@Test
	public void h_aWalkerThatHasNotSeenTheHeroPausesWhenItsTilesRunOut() throws Exception {
		Character goblin = enemy(0);
		// The goblin waits a single frame, far from the hero, so it starts walking on its own.
		place(goblin, 60, 492, 1);
		goblin.renderFlags &= ~0x40;
		goblin.timer = 1;
		boolean walked = false;
		// The loop stops once the goblin has walked (action 2) and is back at action 1.
		for (int i = 0; i < 60 && !(walked && goblin.action == 1); i++) {
			Emulator.frames(1);
			walked |= goblin.action == 2;
		}
		assertTrue("walked", walked);
		assertEquals("then waits", 1, goblin.action);
	}

	static Player2 hero() {
		return GameDisplay.hero;
	}

	/** The first live enemy of the given type (0 goblin, 1 spitter). */
	static Character enemy(int type) {
		return Emulator.actor(1, type);
	}

	static int count(int type) {
		int n = 0;
		for (int i = 2; i < 18; i++) {
			Character c = (Character) GameDisplay.sprites[i];
			if ((c.renderFlags & 0x10) != 0 && c.spriteKind == 1 && c.typeId == type) {
				n++;
			}
		}
		return n;
	}

	/** Puts an enemy at a point, waiting (state 1) for the given number of frames. */
	static void place(Character c, int x, int y, int frames) {
		// Positions are fixed point with 8 fractional bits; 300 << 8 = 76800.
		c.posX = x << 8;
		c.posY = y << 8;
		c.action = 1;
		c.counter = frames;
		// Setting the cooldown as well holds back a spitter's shot for the same number of frames.
		c.cooldown = frames;
	}

	static int x(AnimatedSprite s) {
		return s.posX >> 8;
	}

	static int y(AnimatedSprite s) {
		return s.posY >> 8;
	}

	static int energy() {
		return GameDisplay.readShort(GameDisplay.saveState, 2);
	}

	static int experience() {
		return GameDisplay.readInt(GameDisplay.saveState, 5);
	}

	/** The sum of the rising numbers showing (one a hit). */
	static int shownDamage() {
		int sum = 0;
		for (int i = 0; i < GameDisplay.effectPositions.length; i++) {
			int v = GameDisplay.effectValues[i];
			// A number counts when bits 14 and 15 of its value are clear; the number sits in the
			// top 16 bits, so 0x00050000 shows 5.
			if (GameDisplay.effectPositions[i] != -1 && (v >> 14 & 3) == 0) {
				sum += v >>> 16;
			}
		}
		return sum;
	}

	/** The colour shows somewhere in the level's rectangle (in level pixels) on the screen. */
	static boolean shows(int colour, int x, int y, int w, int h) {
		// Level pixels map to the screen by adding the offset and margin and taking away the view
		// position.
		int sx = GameDisplay.offsetX + GameCanvas.marginX + x - GameDisplay.layerInfo[10];
		int sy = GameDisplay.offsetY + GameCanvas.marginY + y - GameDisplay.layerInfo[11];
		int[] pixel = new int[1];
		for (int i = Math.max(0, sx); i < Math.min(GameDisplay.screenWidth, sx + w); i++) {
			for (int j = Math.max(0, sy); j < Math.min(GameDisplay.screenHeight, sy + h); j++) {
				Emulator.screen.getRGB(pixel, 0, 1, i, j, 1, 1);
				if ((pixel[0] & 0xffffff) == colour) {
					return true;
				}
			}
		}
		return false;
	}
}
