import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu (event 262, on '*' or the left soft key): saving writes the slot and play goes
 * on; quitting leads to the title, and the slot then goes on from its save. Then the air cave
 * (level 200): its countdown, the event at zero (263) and the door that opens with it. The tests
 * run in name order, each going on from the last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldMenuTest {

	@Test
	public void a_theMenuSavesAndPlayGoesOn() throws Exception {
		Emulator.newGame();
		// the hero has earned 25 points
		GameDisplay.addScore(25);
		assertTrue("the menu", WorldTest.pressFor('*', 262));
		WorldTest.answer(true);
		WorldTest.answer(true);
		assertEquals("@aThe game is saved.", Emulator.line(GameDisplay.dialogStartLine));
		WorldTest.close();
		// Field 20 of slot 0 now holds the score of 25.
		assertEquals("saved in slot 0", 25, GameDisplay.readField(0, 20, 8));
		Emulator.frames(3);
		assertEquals("play goes on", 1, GameCanvas.gameState);
		assertEquals(11, GameCanvas.screenId);
	}

	@Test
	public void b_theMenuQuitsToTheTitleAndTheSlotGoesOnFromItsSave() throws Exception {
		// These 10 points are never saved, so the slot keeps 25.
		GameDisplay.addScore(10);
		assertTrue("the menu", WorldTest.pressFor(Emulator.SOFT_LEFT, 262));
		WorldTest.answer(false);
		WorldTest.answer(false);
		WorldTest.close();
		// Frames are ticked until the level screen is left, 30 at most.
		for (int i = 0; i < 30 && GameCanvas.screenId == 11; i++) {
			WorldTest.tick(1);
		}
		Emulator.waitForScreen(1);
		assertEquals("not saved", 25, GameDisplay.readField(0, 20, 8));
		Emulator.playFirstSlot();
		assertEquals("the saved score", 25, WorldTest.score());
	}

	@Test
	public void c_theAirCaveCountsDownAndAtZeroItsEventOpensTheDoor() throws Exception {
		// Going out to level 220 and back right enters the air cave, level 200.
		WorldTest.walkTo(Emulator.LEFT, 220);
		WorldTest.walkTo(Emulator.RIGHT, 200);
		assertEquals("the air countdown state", 10, GameCanvas.gameState);
		assertTrue("the cave's start event", WorldTest.dialog(260));
		WorldTest.close();
		int ticks = GameDisplay.elapsedTicks;
		Emulator.frames(10);
		assertTrue("counting", GameDisplay.elapsedTicks > ticks + 5);
		// The countdown is looked for in a box 30 pixels wide and 9 high, centred at row 24.
		assertTrue("shown at the top", GameplayTest.shows(0xffffff, GameDisplay.screenWidth / 2 - 15, 24, 30, 9));
		// the door back is shut while there is air
		WorldTest.hold(Emulator.LEFT, 10);
		assertEquals("still in the cave", 200, GameDisplay.saveState[27] & 0xff);
		// The countdown is given up to 250 ticks to reach zero.
		for (int i = 0; i < 250 && (GameDisplay.flags & 0x80) == 0; i++) {
			WorldTest.tick(1);
		}
		assertTrue("at zero, the air event", WorldTest.dialog(263));
		WorldTest.close();
		WorldTest.walkTo(Emulator.LEFT, 220);
		// back in, the count of slot 30 at its cap (250) fires the event at once
		WorldTest.walkTo(Emulator.RIGHT, 200);
		WorldTest.close();
		// Slot 30 is set to its cap of 250, so the event is due at once.
		GameDisplay.saveState[30] = (byte) 250;
		for (int i = 0; i < 20 && (GameDisplay.flags & 0x80) == 0; i++) {
			WorldTest.tick(1);
		}
		assertTrue("the air event at the cap", WorldTest.dialog(263));
		WorldTest.close();
	}
}
