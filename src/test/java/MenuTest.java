/*
 * Walks the menu screens on the shared emulator in name order, each test starting where the last
 * stopped. It goes from the sound prompt through splash and title to the main menu, whose cursor
 * line is GameDisplay.table[18]. The helpers open a menu line by pressing Down until that cursor
 * matches, and come back to the menu with the left soft key. The last test answers the exit prompt
 * and ends the MIDlet, so nothing can run after it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu screens 0-10, played in order from the start, as a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
	}

	/** Moves the main-menu cursor to line n and opens it. */
	static void open(int n, int screen) throws Exception {
		// open only works from the main menu (screen 2).
		assertEquals(2, GameCanvas.screenId);
		for (int i = 0; i < 5 && GameDisplay.table[18] != n; i++) {
			Emulator.press(Emulator.DOWN);
		}
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(screen);
	}

	static void back() throws Exception {
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitForScreen(2);
	}

	@Test
	public void a_startAsksForSoundThenShowsSplashAndTitle() throws Exception {
		Emulator.waitForScreen(9);
		assertEquals("Enable sound?", Emulator.line(3));
		assertTrue("muted until asked", GameDisplay.isMuted());
		Emulator.press(Emulator.FIRE);
		assertFalse("yes unmutes", GameDisplay.isMuted());
		Emulator.waitForScreen(0);
		Emulator.waitForScreen(1);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(2);
	}

	@Test
	public void b_mainMenuWrapsOpensEachEntryAndGoesBack() throws Exception {
		assertEquals(0, GameDisplay.table[18]);
		// The frame's bottom edge repaints the whole band under the scrolling line each frame.
		Graphics marker = Emulator.screen.getGraphics();
		// Magenta marks every pixel: any pixel of the band that the next frame leaves unpainted
		// keeps this colour.
		marker.setColor(0xFF00FF);
		marker.fillRect(0, 0, GameDisplay.screenWidth, GameDisplay.screenHeight);
		Emulator.frames(1);
		// The band is the viewport's bottom 36 rows, viewWidth wide, read from offsetX, offsetY +
		// viewportHeight - 36.
		int[] band = new int[GameDisplay.viewWidth * 36];
		Emulator.screen.getRGB(band, 0, GameDisplay.viewWidth, GameDisplay.offsetX,
				GameDisplay.offsetY + GameDisplay.viewportHeight - 36, GameDisplay.viewWidth, 36);
		for (int i = 0; i < band.length; i++) {
			assertNotEquals("a stale pixel in the bottom band", 0xFF00FF, band[i] & 0xFFFFFF);
		}
		Emulator.press(Emulator.UP);
		assertEquals("up from the first line wraps to the last", 4, GameDisplay.table[18]);
		Emulator.press(Emulator.DOWN);
		assertEquals("down from the last line wraps to the first", 0, GameDisplay.table[18]);
		int[] screens = {4, 3, 10, 6};
		for (int i = 0; i < screens.length; i++) {
			open(i, screens[i]);
			back();
		}
		open(4, 7);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(2);
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitForScreen(1);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(2);
	}

	@Test
	public void c_helpScrollsWithUpAndDown() throws Exception {
		open(1, 3);
		// Help starts at 0 in table[15]; two Downs take it to 2 and one Up back to 1.
		assertEquals(0, GameDisplay.table[15]);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		assertEquals(2, GameDisplay.table[15]);
		Emulator.press(Emulator.UP);
		assertEquals(1, GameDisplay.table[15]);
		back();
	}

	@Test
	public void d_aboutShowsTheVersionAndPages() throws Exception {
		open(3, 6);
		// unused placeholder places become '\u00a7', which is not drawn
		assertEquals("Version " + Emulator.midlet.getAppProperty("MIDlet-Version"), Emulator.line(3).replace("\u00a7", ""));
		// About starts with table[15] at 3, and its timer moves it on by three to 6 within 60
		// frames.
		assertEquals(3, GameDisplay.table[15]);
		Emulator.frames(60);
		assertEquals("the next three lines after the timer", 6, GameDisplay.table[15]);
		back();
	}

	@Test
	public void e_optionsToggleSoundAndVibrationAndKeepThem() throws Exception {
		open(2, 10);
		// The muted state is read, not assumed, because earlier tests have already set it.
		boolean muted = GameDisplay.isMuted();
		Emulator.press(Emulator.RIGHT);
		assertEquals(!muted, GameDisplay.isMuted());
		Emulator.press(Emulator.LEFT);
		assertEquals(muted, GameDisplay.isMuted());
		// Down moves to the vibration line, whose setting is bit 0 of cursorIndex.
		Emulator.press(Emulator.DOWN);
		int vibration = GameDisplay.cursorIndex & 1;
		Emulator.press(Emulator.RIGHT);
		assertEquals("vibration toggled", 1 - vibration, GameDisplay.cursorIndex & 1);
		Emulator.press(Emulator.FIRE);
		// After Fire, byte 3 of record 1 in the store named savGF holds the new vibration bit.
		RecordStore store = RecordStore.openRecordStore("savGF", false);
		assertEquals("kept in the record store", 1 - vibration, store.getRecord(1)[3]);
		store.closeRecordStore();
		// what start-up does after a restart
		GameDisplay.cursorIndex = vibration;
		// cursorIndex was set back to the old value first, so only the reload from the record
		// store can make the next assertion pass.
		GameDisplay.loadSaveStore();
		GameDisplay.isValidSave();
		assertEquals("back after a restart", 1 - vibration, GameDisplay.cursorIndex & 1);
		back();
	}

	@Test
	public void f_exitAsksThenEndsTheMidlet() throws Exception {
		open(4, 7);
		// Fire takes the exit prompt's first answer; the loop gets up to 50 frames to stop.
		Emulator.press(Emulator.FIRE);
		for (int i = 0; i < 50 && !GameCanvas.threadStopped; i++) {
			Emulator.frames(1);
		}
		assertTrue("the loop ended", GameCanvas.threadStopped);
		assertNull("the game shut down", GameCanvas.instance);
	}
}
