import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The world past the first level: the door to the hall (220) and back, the hall's objects (a key
 * and a life picked up by walking onto them, a pot broken by a blow, a gate the key opens), its
 * talk events (a chest that pays once, a merchant's trade, a save crystal) and the star at the end
 * (223) that leads to the credits. The tests run in name order, each going on from the last.
 *
 * The harness paints from the test's thread while the game runs on its own, so these tests let the
 * game run without painting ({@link #tick}) wherever a dialog may be loading its text, and paint
 * only once it has.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {

	/** The HUD sheet's flat colour (its key icons too) and the item icons' (147); the energy bar. */
	static final int HUD = 0x283048, BLADE = 0xe0e0f0, RED = 0xff0000;

	@Test
	public void a_aDoorLeadsToTheHallAndAnotherBack() throws Exception {
		// Starts a fresh game; every later test goes on from where this one leaves the hero.
		Emulator.newGame();
		walkTo(Emulator.LEFT, 220);
		// Level numbers above 127 come back negative from a byte, so they are masked: 220 is
		// stored as -36, and -36 & 0xff is 220.
		assertEquals("came from", 219, GameDisplay.saveState[28] & 0xff);
		assertEquals("beside the door back, x", 60, x());
		assertEquals("beside the door back, y", 144, y());
		walkTo(Emulator.LEFT, 219);
		assertEquals("at the entry point by the door, x", 84, x());
		assertEquals("at the entry point by the door, y", 288, y());
		// Ends in the hall, where the next test expects the hero.
		walkTo(Emulator.LEFT, 220);
	}

	@Test
	public void b_walkingOntoTheKeyAndTheLifePicksThemUp() throws Exception {
		// With a screen 176 wide this is 88 - 47 + 19 + 4 = 64.
		int keyIcon = GameDisplay.screenWidth / 2 - 47 + 19 + 4;
		assertFalse("no key shown", rgb(keyIcon, 7) == HUD);
		goTo(84, 200);
		// Paints, so the HUD is redrawn before its pixel is read.
		Emulator.frames(3);
		assertTrue("key held", GameDisplay.getBit(GameDisplay.saveState, 0, 0, 2, GameDisplay.keysOffset));
		assertEquals("the HUD shows the key", HUD, rgb(keyIcon, 7));
		goTo(84, 100);
		Emulator.frames(3);
		// A new game starts with no extra lives, so one pickup gives 1.
		assertEquals("one more life", 1, GameDisplay.saveState[24]);
	}

	@Test
	public void c_aBlowBreaksThePotAndTheKeyOpensTheGate() throws Exception {
		// Taken before the blow, so the same object can be checked after it.
		Character pot = object(16);
		goTo(104, 214);
		// A one-frame press turns the hero to face the pot without walking far.
		hold(Emulator.RIGHT, 1);
		hold(Emulator.FIRE, 12);
		// Either the slot now holds a kind other than 3, or its 0x10 render flag is clear.
		assertTrue("the pot is gone", pot.spriteKind != 3 || (pot.renderFlags & 0x10) == 0);
		Character gate = object(17);
		// The gate counts as open once its record id differs from this one.
		int shut = gate.getRecordId();
		// Walking into the gate while holding the key opens it.
		goTo(192, 240);
		assertTrue("the gate opened", gate.getRecordId() != shut);
		assertEquals("and lets him by", 0, gate.state & 2);
	}

	@Test
	public void d_theChestPaysOnceAndTheMerchantSellsASword() throws Exception {
		// goTo moves along x before y, so the route is set by giving the corner first.
		goTo(258, 135);
		goTo(258, 110);
		assertTrue("the chest's event", fireAt(257));
		assertEquals("its text", "@aThe chest opens: 40 coins!", Emulator.line(0).replace("\u00a7", ""));
		close();
		// The chest's 40 coins, starting from none.
		assertEquals("coins", 40, score());
		assertFalse("only once", fireAt(257));
		goTo(258, 135);
		goTo(162, 135);
		goTo(162, 110);
		assertTrue("the merchant's event", fireAt(256));
		assertEquals("his welcome takes two pages", 2, GameDisplay.dialogPageCount);
		fire();
		assertEquals("fire turns the page", 1, GameDisplay.dialogPage);
		// 40 coins less the price leaves 10, so the sword costs 30.
		answer(true);
		assertEquals("thanks", "@bThank you! Press 0 to take the sword in hand.", Emulator.line(GameDisplay.dialogStartLine));
		close();
		assertEquals("the price taken", 10, score());
		assertEquals("a sword", 1, GameDisplay.saveState[16]);
		// Read before the sword is taken in hand, so the later match proves the change.
		assertFalse("nothing in hand", rgb(21, 25) == BLADE);
		Emulator.press('0');
		assertEquals("the sword in hand", 1, GameDisplay.saveState[15]);
		// Paints, so the HUD shows the hand.
		Emulator.frames(2);
		assertEquals("the HUD shows it", BLADE, rgb(21, 25));
		Emulator.press('0');
		assertEquals("back to bare hands", 0, GameDisplay.saveState[15]);
	}

	@Test
	public void e_theCrystalSavesTheGame() throws Exception {
		goTo(230, 230);
		goTo(300, 230);
		assertTrue("the crystal's event", fireAt(258));
		answer(true);
		assertEquals("saved", "@aThe game is saved.", Emulator.line(GameDisplay.dialogStartLine));
		close();
		// A slot keeps the offsets of saveState: coins at 20, the sword at 16, the level at 27.
		assertEquals("slot 0 has the coins", 10, GameDisplay.readField(0, 20, 8));
		assertEquals("and the sword", 1, GameDisplay.readField(0, 16, 8));
		assertEquals("in the hall", 220, GameDisplay.readField(0, 27, 8));
	}

	@Test
	public void f_theStarAtTheEndLeadsToTheCreditsAndTheMenu() throws Exception {
		goTo(192, 240);
		// Goes through the gate opened in the third test.
		walkTo(Emulator.DOWN, 223);
		assertEquals("the world-map state", 9, GameCanvas.gameState);
		assertFalse("no HUD", rgb(40, 5) == RED);
		assertEquals("the star", 18, object(18).typeId);
		for (int i = 0; i < 100 && GameCanvas.screenId == 11; i++) {
			tick(1);
		}
		Emulator.waitForScreen(6);
		// the credits turn their pages by themselves, then the main menu follows
		for (int i = 0; i < 400 && GameCanvas.screenId == 6; i++) {
			Emulator.frames(1);
		}
		assertEquals("main menu", 2, GameCanvas.screenId);
	}

	/** Holds the key until the hero is in the given level, then waits for it to be played. */
	static void walkTo(int key, int level) throws Exception {
		GameCanvas.instance.keyPressed(key);
		for (int i = 0; i < 120 && (GameDisplay.saveState[27] & 0xff) != level; i++) {
			tick(1);
		}
		// Released before the assert, so a failure does not leave the key held.
		GameCanvas.instance.keyReleased(key);
		assertEquals("level", level, GameDisplay.saveState[27] & 0xff);
		// Level 27 changes before the new level can be played, so states 0 and 7 are waited out.
		for (int i = 0; i < 60 && (GameCanvas.gameState == 0 || GameCanvas.gameState == 7); i++) {
			tick(1);
		}
		// a level's start event opens on its first frames
		tick(3);
		// Event -1 is given and the result is ignored. This only waits for the start event's text,
		// then paints.
		dialog(-1);
	}

	/** Walks the hero along x, then along y, to about (tx, ty). */
	static void goTo(int tx, int ty) throws Exception {
		for (int axis = 0; axis < 2; axis++) {
			for (int n = 0; n < 100; n++) {
				int d = axis == 0 ? tx - x() : ty - y();
				// Within 3 pixels counts as arrived. Each axis gives up after 100 steps.
				if (Math.abs(d) <= 3) {
					break;
				}
				int key = axis == 0 ? (d < 0 ? Emulator.LEFT : Emulator.RIGHT) : (d < 0 ? Emulator.UP : Emulator.DOWN);
				GameCanvas.instance.keyPressed(key);
				tick(1);
				GameCanvas.instance.keyReleased(key);
				if (Math.abs(d) <= 10) {
					tick(1);
				}
			}
		}
		Emulator.frames(2);
	}

	static void hold(int key, int frames) throws Exception {
		GameplayTest.hold(key, frames);
	}

	/** The live object of the given type. */
	static Character object(int type) {
		return Emulator.actor(3, type);
	}

	/** Lets the game run about n frames without painting. */
	static void tick(int n) throws InterruptedException {
		// About 70 ms a frame of wall time, so counts are approximate: tick(3) sleeps 210 ms.
		Thread.sleep(70 * n);
	}

	/**
	 * Waits, without painting, until an open dialog has loaded its text (state 33 on), then paints;
	 * true if the dialog of the given event is open.
	 */
	static boolean dialog(int event) throws Exception {
		// At most 3 s. Ends at once when no dialog is open.
		for (int i = 0; i < 300 && (GameDisplay.flags & 0x80) != 0 && GameDisplay.dialogState < 33; i++) {
			Thread.sleep(10);
		}
		Emulator.frames(2);
		return (GameDisplay.flags & 0x80) != 0 && GameDisplay.dialogTextId == event;
	}

	/** Presses a key that may open the given event's dialog, letting the game take it unpainted. */
	static boolean pressFor(int key, int event) throws Exception {
		GameCanvas.instance.keyPressed(key);
		// Waits up to 200 ms for a dialog to open. The key is held two more ticks, so the game
		// sees the press.
		for (int i = 0; i < 20 && (GameDisplay.flags & 0x80) == 0; i++) {
			Thread.sleep(10);
		}
		tick(2);
		GameCanvas.instance.keyReleased(key);
		return dialog(event);
	}

	/** Fire at what is ahead: true if it opens the given event's dialog. */
	static boolean fireAt(int event) throws Exception {
		return pressFor(Emulator.FIRE, event);
	}

	/**
	 * Fire, once the text has been revealed (a press during the reveal only completes it); the game
	 * takes it unpainted, as it may close the dialog.
	 */
	static void fire() throws Exception {
		for (int i = 0; i < 60 && GameDisplay.dialogReveal != 0; i++) {
			Emulator.frames(1);
		}
		GameCanvas.instance.keyPressed(Emulator.FIRE);
		tick(2);
		GameCanvas.instance.keyReleased(Emulator.FIRE);
		// The game acts on the release unpainted.
		tick(1);
	}

	/** Turns pages until a question shows with its answers, then picks the left or right one. */
	static void answer(boolean left) throws Exception {
		for (int i = 0; i < 10 && !asking(); i++) {
			fire();
		}
		Emulator.press(left ? Emulator.LEFT : Emulator.RIGHT);
		fire();
	}

	/** An option of an "@z" dialog on its last page, where its answers show. */
	static boolean asking() {
		int selection = GameDisplay.dialogSelection;
		// For example, 0x0200 has bit 24 clear and 2 in bits 8 to 15, so it counts as asking on
		// the last page.
		return (selection & 0x1000000) == 0 && (selection >> 8 & 0xff) != 0
				&& GameDisplay.dialogPage >= GameDisplay.dialogPageCount - 1;
	}

	static void close() throws Exception {
		for (int i = 0; i < 10 && (GameDisplay.flags & 0x80) != 0; i++) {
			fire();
		}
		assertEquals("dialog closed", 0, GameDisplay.flags & 0x80);
	}

	static int score() {
		return GameDisplay.readInt(GameDisplay.saveState, 20);
	}

	static int x() {
		return GameplayTest.x();
	}

	static int y() {
		return GameplayTest.y();
	}

	static int rgb(int x, int y) {
		return GameplayTest.rgb(x, y);
	}
}
