import static org.junit.Assert.*;

import org.junit.Test;

/** The start-up question, the splash and the title, as a player meets them. */
public class MenuTest {

	@Test
	public void startAsksForSoundThenShowsSplashAndTitle() throws Exception {
		Emulator.start();
		Emulator.waitForScreen(9);
		assertEquals("Enable sound?", Emulator.line(3));
		assertTrue("muted until asked", GameDisplay.isSoundOn());
		Emulator.press(Emulator.FIRE);
		assertFalse("yes unmutes", GameDisplay.isSoundOn());
		Emulator.waitForScreen(0);
		Emulator.waitForScreen(1);
	}
}
