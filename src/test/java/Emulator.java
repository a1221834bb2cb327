import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.JadProperties;

/**
 * Starts the MIDlet in MicroEmulator's headless device (record stores in memory), as the emulator
 * does, and plays it: keys go to the canvas, and frames are painted onto an off-screen image,
 * since the headless device paints nothing itself. Each test class runs in its own JVM.
 */
public class Emulator {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static MainApp midlet;

	static Image screen;

	static synchronized void start() throws Exception {
		// Later callers in the same JVM reuse the MIDlet that is already running, so every test
		// class shares one game.
		if (midlet != null) {
			return;
		}
		Headless headless = new Headless();
		// Common sits in Headless's private field "emulator", so reflection is the only way to
		// reach it from here.
		Field emulator = Headless.class.getDeclaredField("emulator");
		emulator.setAccessible(true);
		Common common = (Common) emulator.get(headless);
		// Record stores are kept in memory, so each JVM starts with no saved games and no stored
		// options.
		common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		// The MIDlet's properties, as MicroEmulator reads them from the jar's manifest.
		Field jad = Common.class.getDeclaredField("jad");
		jad.setAccessible(true);
		JadProperties properties = new JadProperties();
		// The path is relative to the working directory, so the tests must run from the project
		// root after the classes are built.
		properties.read(new FileInputStream("target/classes/META-INF/MANIFEST.MF"));
		jad.set(common, properties);
		midlet = new MainApp();
		midlet.startApp();
		// The image is the size of the game's screen, so every pixel a test samples has been
		// painted.
		screen = Image.createImage(GameDisplay.screenWidth, GameDisplay.screenHeight);
		frames(2);
	}

	/** Lets the game loop run about n frames, painting each one. */
	static void frames(int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			// A frame is about 70 ms of the game loop's time; at that rate, the 140 steps of
			// waitForScreen come to about 10 seconds.
			Thread.sleep(70);
			GameCanvas canvas = GameCanvas.instance;
			try {
				if (canvas != null) {
					canvas.paint(screen.getGraphics());
				}
			} catch (RuntimeException e) {
				// this thread painted while the game thread was loading or releasing: a dropped frame
			}
		}
	}

	static void press(int key) throws InterruptedException {
		GameCanvas canvas = GameCanvas.instance;
		canvas.keyPressed(key);
		// The key is held for two frames so the game loop sees it down before the release.
		frames(2);
		canvas.keyReleased(key);
		frames(1);
	}

	/** Runs frames until the canvas shows screen id, or fails after about 10 seconds. */
	static void waitForScreen(int id) throws InterruptedException {
		for (int i = 0; i < 140 && GameCanvas.screenId != id; i++) {
			frames(1);
		}
		org.junit.Assert.assertEquals("screen", id, GameCanvas.screenId);
		frames(2);
	}

	/** Sound yes, then the first slot from the title: a new game, played until the level runs. */
	static void newGame() throws Exception {
		start();
		waitForScreen(9);
		press(FIRE);
		waitForScreen(1);
		playFirstSlot();
	}

	/** From the title: Play, the first slot, until its level runs. */
	static void playFirstSlot() throws Exception {
		press(FIRE);
		waitForScreen(2);
		press(FIRE);
		waitForScreen(4);
		press(FIRE);
		waitForScreen(11);
		waitForLevel();
	}

	/** Runs frames until the gameplay state is 1, playing. */
	static void waitForLevel() throws InterruptedException {
		for (int i = 0; i < 100 && GameCanvas.gameState != 1; i++) {
			frames(1);
		}
		org.junit.Assert.assertEquals("playing", 1, GameCanvas.gameState);
		frames(2);
	}

	/** The first live actor of the given kind (1 enemy, 3 object) and type, or a failure. */
	static Character actor(int kind, int type) {
		// Only slots 2 to 17 are searched; bit 0x10 of renderFlags marks a live actor.
		for (int i = 2; i < 18; i++) {
			Character c = (Character) GameDisplay.sprites[i];
			if ((c.renderFlags & 0x10) != 0 && c.spriteKind == kind && c.typeId == type) {
				return c;
			}
		}
		// fail throws, so the null below is never returned.
		org.junit.Assert.fail("no actor of kind " + kind + ", type " + type);
		return null;
	}

	/** The text of line n of the current text. */
	static String line(int n) {
		int range = GameDisplay.lineRanges[n];
		// The low 16 bits hold the start and the high bits the length; 0x000D0005 gives 13
		// characters from offset 5.
		return new String(GameDisplay.textChars, range & 0xffff, range >> 16);
	}
}
