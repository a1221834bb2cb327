import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game in the first level (entry 219): the hero is placed, walks, stops at the pillar right
 * of his start and the view follows him; the HUD, the level's music, pause and resume, and
 * continuing a used slot. The tests run in name order, each going on from where the last stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameplayTest {

	/**
	 * HERO is the figure's colour at the point heroShown samples.
	 */
	static final int HERO = 0xd03030, RED = 0xff0000, GREEN = 0x00ff00, WHITE = 0xffffff;

	@Test
	public void a_newGameShowsTheFirstLevelWithTheHeroAndTheHud() throws Exception {
		Emulator.newGame();
		assertEquals("level", 219, GameDisplay.saveState[27] & 0xff);
		assertEquals("start x", 276, x());
		assertEquals("start y", 300, y());
		assertTrue("hero drawn", heroShown());
		// The pixel at (40, 5) lies inside the energy bar and is red while the bar is full.
		assertEquals("energy bar full", RED, rgb(40, 5));
		// the digits are flat white 8x9 cells; the level digit's starts at row 9, so stop above it
		assertTrue("energy digit", shows(WHITE, 13, 1, 12, 8));
		assertTrue("level digit", shows(WHITE, 13, 10, 12, 9));
		assertEquals("level music", 3, GameDisplay.currentTrack);
	}

	@Test
	public void b_anArrowMovesTheHeroAndTheViewFollows() throws Exception {
		int x = x(), viewX = GameDisplay.layerInfo[10];
		hold(Emulator.RIGHT, 8);
		assertTrue("moved right", x() > x + 20);
		// The view moves by exactly as many pixels as the hero, so he keeps his place on the
		// screen.
		assertEquals("view follows", x() - x, GameDisplay.layerInfo[10] - viewX);
		assertTrue("hero drawn", heroShown());
	}

	@Test
	public void c_theHeroStopsAtAnObstacle() throws Exception {
		hold(Emulator.RIGHT, 30);
		int x = x();
		// The hero's right edge is x + 8, so it must end within 10 pixels of the pillar's edge at
		// 360.
		assertTrue("stopped before the pillar at 360: " + x, x + 8 <= 360 && x + 8 > 350);
		hold(Emulator.RIGHT, 5);
		assertEquals("still stopped", x, x());
		assertEquals("same row", 300, y());
	}

	@Test
	public void d_theDiagonalKeysMoveTheHero() throws Exception {
		// The hero steps back first, so moving right is not blocked by the pillar.
		hold(Emulator.LEFT, 8);
		// Each entry holds a keypad digit, then the expected sign of the x and y change; y grows
		// downward.
		int[][] keys = {{'1', -1, -1}, {'3', 1, -1}, {'9', 1, 1}, {'7', -1, 1}};
		for (int[] k : keys) {
			int x = x(), y = y(), viewY = GameDisplay.layerInfo[11];
			hold(k[0], 4);
			assertEquals((char) k[0] + " x", k[1], Integer.signum(x() - x));
			assertEquals((char) k[0] + " y", k[2], Integer.signum(y() - y));
			assertEquals((char) k[0] + " view", y() - y, GameDisplay.layerInfo[11] - viewY);
		}
	}

	@Test
	public void e_pauseThenResumeComesBackToTheLevel() throws Exception {
		int x = x(), y = y();
		Emulator.midlet.pauseApp();
		Emulator.frames(5);
		assertEquals("music stopped", -1, GameDisplay.currentTrack);
		Emulator.midlet.startApp();
		Emulator.frames(3);
		assertEquals("screen", 11, GameCanvas.screenId);
		assertEquals("level", 219, GameDisplay.saveState[27] & 0xff);
		assertEquals("x", x, x());
		assertEquals("y", y, y());
		assertTrue("hero drawn", heroShown());
		assertEquals("level music again", 3, GameDisplay.currentTrack);
		hold(Emulator.DOWN, 4);
		assertTrue("plays on", y() > y);
	}

	@Test
	public void f_aUsedSlotContinuesAtItsSavedLevel() throws Exception {
		assertEquals("new game saved in slot 0", 1, GameDisplay.readField(0, 0, 8) & 1);
		assertEquals("saved level", 219, GameDisplay.readField(0, 25, 8));
		// the hero reaches level 3, a quarter of the way to level 4, and the game is saved, as
		// the in-game save does
		GameDisplay.saveState[1] = 2;
		// Experience of 300 between the thresholds 200 and 600 is (300 - 200) / (600 - 200), a
		// quarter.
		GameDisplay.writeInt(GameDisplay.saveState, 5, 300);
		GameDisplay.writeInt(GameDisplay.saveState, 9, 200);
		GameDisplay.saveGame();
		// quit to the title, as the in-game menu's quit does
		GameCanvas.gameState = 8;
		Emulator.waitForScreen(1);
		assertNull("level released", GameDisplay.sprites);
		Emulator.playFirstSlot();
		assertEquals("level", 219, GameDisplay.saveState[27] & 0xff);
		assertEquals("hero level kept", 2, GameDisplay.saveState[1]);
		// A quarter fill from x 24 covers 8 pixels, 24 to 31, so 31 is green and 32 is not.
		assertEquals("experience bar a quarter full", GREEN, rgb(24 + 7, 13));
		assertFalse("only a quarter", GREEN == rgb(24 + 8, 13));
		assertEquals("start x", 276, x());
		assertTrue("hero drawn", heroShown());
		hold(Emulator.LEFT, 4);
		assertTrue("moves", x() < 276);
	}


	static void hold(int key, int frames) throws InterruptedException {
		GameCanvas.instance.keyPressed(key);
		Emulator.frames(frames);
		GameCanvas.instance.keyReleased(key);
		// The two frames after the release let the hero stop before the next position is read.
		Emulator.frames(2);
	}

	static int x() {
		return GameDisplay.hero.posX >> 8;
	}

	static int y() {
		return GameDisplay.hero.posY >> 8;
	}

	/** The hero's colour at the middle of his figure, where the view puts him on the screen. */
	static boolean heroShown() {
		int sx = GameDisplay.offsetX + GameCanvas.marginX + x() - GameDisplay.layerInfo[10];
		int sy = GameDisplay.offsetY + GameCanvas.marginY + y() - GameDisplay.layerInfo[11];
		// The sample is taken 15 pixels above the hero's position, inside his figure.
		return rgb(sx, sy - 15) == HERO;
	}

	static int rgb(int x, int y) {
		int[] pixel = new int[1];
		Emulator.screen.getRGB(pixel, 0, 1, x, y, 1, 1);
		// The alpha byte is dropped, so results compare against plain RGB constants.
		return pixel[0] & 0xffffff;
	}

	static boolean shows(int colour, int x, int y, int w, int h) {
		for (int i = 0; i < w; i++) {
			for (int j = 0; j < h; j++) {
				if (rgb(x + i, y + j) == colour) {
					return true;
				}
			}
		}
		return false;
	}
}
