/*
 * Goes from the sound prompt, answered yes, through the title to the main menu, then tests the
 * save-slot screen (4). The first test writes a game into slot 1 and deletes it through the
 * confirmation screen (5); the second continues on screen 4 and starts a new game in the empty
 * slot 0.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The save-slot screen: deleting a used slot, and a new game in an empty one. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveSlotTest {

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		Emulator.waitForScreen(9);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(1);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(2);
	}

	static boolean used(int slot) {
		// Bit 0 of a slot's first field marks the slot as used.
		return (GameDisplay.readField(slot, 0, 8) & 1) != 0;
	}

	@Test
	public void a_zeroOnAUsedSlotAsksAndYesDeletesIt() throws Exception {
		// slot 1 holds a game, written the way a new game writes it
		GameDisplay.resetState();
		GameDisplay.copySlot(1, 1);
		GameDisplay.writeHeader();
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(4);
		assertTrue(used(1));
		// With the cursor on the empty slot 0, '0' leaves screen 4 showing.
		Emulator.press('0');
		assertEquals("0 on an empty slot does nothing", 4, GameCanvas.screenId);
		Emulator.press(Emulator.DOWN);
		// On the used slot 1, '0' opens the confirmation, and Fire answers yes.
		Emulator.press('0');
		Emulator.waitForScreen(5);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(4);
		assertFalse("deleted", used(1));
		// Deleting a slot must still leave the save store passing isValidSave.
		assertTrue("the save still checks out", GameDisplay.isValidSave());
	}

	@Test
	public void b_anEmptySlotStartsANewGame() throws Exception {
		assertFalse(used(0));
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(11);
		// lastScreen 8 shows the level was reached through the loading screen.
		assertEquals("through the loading screen", 8, GameCanvas.lastScreen);
		assertTrue("the slot is used now", used(0));
		assertEquals("every new game starts on level 219", 219, GameDisplay.saveState[27] & 0xff);
	}
}
