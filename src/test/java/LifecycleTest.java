/*
 * Starts the shared emulator at the sound prompt (screen 9) and answers no with Down then Fire, so
 * sound stays off, then goes through the title to the main menu (screen 2). The tests then run in
 * name order, each taking the state the last one left, and the last destroys the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The sound key, pause and resume, and the end of the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleTest {

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		Emulator.waitForScreen(9);
		// Down moves the prompt's choice off its first answer; Fire alone, as in the other tests,
		// answers yes.
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertTrue("no keeps the sound off", GameDisplay.isMuted());
		Emulator.waitForScreen(1);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(2);
	}

	@Test
	public void a_hashTogglesTheSound() throws Exception {
		Emulator.press('#');
		assertFalse("sound on", GameDisplay.isMuted());
		Emulator.frames(3);
		assertEquals("the screen's track is requested", GameDisplay.table[25], GameDisplay.currentTrack);
		Emulator.press('#');
		assertTrue("sound off", GameDisplay.isMuted());
		// A third press leaves the sound on, so the next test has music to stop and restart.
		Emulator.press('#');
	}

	@Test
	public void b_pauseStopsTheLoopAndTheMusicAndResumeRestartsThem() throws Exception {
		Emulator.frames(3);
		Emulator.midlet.pauseApp();
		Emulator.frames(10);
		// The count is read only after ten paused frames, so the loop has had time to stop; ten
		// more frames must leave it unchanged.
		int frame = GameCanvas.frameCount;
		assertEquals("music stopped", -1, GameDisplay.currentTrack);
		Emulator.frames(10);
		assertEquals("the loop waits", frame, GameCanvas.frameCount);
		Emulator.midlet.startApp();
		Emulator.frames(10);
		assertTrue("the loop runs again", GameCanvas.frameCount > frame);
		assertEquals("the music is requested again", GameDisplay.table[25], GameDisplay.currentTrack);
	}

	@Test
	public void c_destroyEndsCleanly() throws Exception {
		// This ends the shared game, so this test must stay last by name.
		Emulator.midlet.destroyApp(true);
		assertTrue("the loop ended", GameCanvas.threadStopped);
		assertNull(GameCanvas.instance);
		assertNull("the tables are released", GameDisplay.spriteSets);
	}
}
