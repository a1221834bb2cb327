/*
 * Drives the game from a single static canvas. The MIDlet creates it, and initGame sizes and loads
 * everything, then starts a thread running run, which updates, repaints and stretches each frame
 * to at least 62 ms. Updates, paints and key presses go to GameDisplay's menu handlers when
 * screenId is below 11 and to its game handlers otherwise. stateFlags is the shared signal word:
 * bit 2 makes the loop switch to nextScreen, bit 256 with it shuts down, bit 8 drops key input,
 * and requestMusic sets bit 262144.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends FullCanvas implements Runnable, PlayerListener {

	public static MainApp midlet;

	public static Graphics screenGraphics = null;

	public static GameCanvas instance = null;

	public static Display display = null;

	public static boolean threadStopped = false;

	public static boolean paused = false;

	public static long startTime = 0L;

	public static long elapsedTime = 0L;

	public static boolean running = false;

	public GameCanvas(MainApp midlet) {
		this.midlet = midlet;
	}

	public static void initGame() {
		// Screen size must be known before GameDisplay.initialize, and reading it uses instance,
		// so the MIDlet sets instance before calling this.
		GameDisplay.screenWidth = getScreenWidth();
		GameDisplay.screenHeight = getScreenHeight();
		GameDisplay.initialize(midlet, GameDisplay.screenWidth,
				GameDisplay.screenHeight, 24, 24, 1);
		GameDisplay.playerListener = instance;
		GameDisplay.loadGameData();
		GameDisplay.initFont();
		GameDisplay.updateDialogHeight();
		stateFlags = 16;
		GameDisplay.initSaveState();
		GameDisplay.loadSaveStore();
		GameDisplay.isValidSave();
		setScreen(9);
		// The loop thread starts last, after screen 9 is set up.
		restartLoop(62);
	}

	public static void shutdownGame() {
		GameDisplay.resetMusic();
		GameDisplay.writeHeader();
		GameDisplay.stopMusic();
		GameDisplay.releaseGameData();
		GameDisplay.releaseFont();
		screenGraphics = null;
		GameDisplay.releaseEngine();
		GameDisplay.directGraphics = null;
		paused = true;
		instance = null;
		display = null;
	}

	public static void stopGame() {
		stopLoop();
		// Waits in 50 ms steps for run to leave its loop, so unloading starts only after the loop
		// thread has finished.
		while (!threadStopped) {
			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {
			}

		}

		// Screens below 11 are menu screens and the rest is gameplay; this split is used
		// throughout.
		if (screenId < 11) {
			GameDisplay.unloadMenuScreen();
		} else {
			GameDisplay.unloadGame();
		}

		shutdownGame();
	}

	public void run() {
		threadStopped = false;

		while (running) {
			if (paused) {
				try {
					Thread.sleep(500L);
				} catch (Exception e) {
				}

			} else {

				// Bit 1 marks a frame in progress; paint clears it, and so does an update that
				// skips drawing.
				stateFlags |= 1;

				long t = System.currentTimeMillis();

				if ((stateFlags & 2) == 0) {
					boolean isVisible = (stateFlags & 131072) != 0;

					if ((!isVisible || !isVisible) && isVisible) {
						stateFlags &= ~1;
					} else {
						boolean ok = false;
						frameCount++;

						if (screenId < 11) {
							ok = GameDisplay.updateMenuScreen();
						} else {
							ok = GameDisplay.updateGameScreen();
						}

						// A false result from the update leads to a synchronous repaint, while
						// true skips drawing for this frame.
						if (!ok) {
							GameDisplay.playPendingTrack();

							instance.repaint();

							instance.serviceRepaints();
						} else {
							stateFlags = stateFlags & ~1;
						}

						// Bit 131072 lasts for a single processed frame.
						if (isVisible) {
							stateFlags &= ~131072;
						}
					}

					t = System.currentTimeMillis() - t;

					// Keep each frame at least 62 ms long
					try {
						if (t < 62) {
							Thread.sleep(62L - t);
						}
					} catch (InterruptedException e) {
					}
				} else {
					stateFlags &= ~2;
					// With bit 256 also set, the loop shuts the game down instead of switching
					// screens.
					if ((stateFlags & 256) != 0) {
						stopLoop();
						shutdownGame();
						break;
					}

					setScreen(nextScreen);

					stateFlags = stateFlags & ~1;
				}
			}
		}

		// The midlet is destroyed whenever the loop ends, including after stopLoop from
		// destroyApp.
		threadStopped = true;
		midlet.notifyDestroyed();
	}

	public void paint(Graphics g) {
		if (!paused) {
			GameDisplay.directGraphics = DirectUtils
					.getDirectGraphics(g);

			g.setClip(0, 0, GameDisplay.screenWidth, GameDisplay.screenHeight);

			if (screenId < 11) {
				GameDisplay.paintMenuScreen(g);
			} else {
				GameDisplay.paintGameScreen(g);
			}

			stateFlags &= ~1;
		}
	}

	public void keyPressed(int key) {
		// Bit 8 drops all key input until setScreen clears it.
		if ((stateFlags & 8) != 0) {
			return;
		}
		int k = mapKey(key);
		GameDisplay.setActionHeld(k, true);

		// '#' toggles sound on every screen before the normal handling.
		if (k == 35) {
			GameDisplay.toggleSound();
			requestMusic(true);
		}

		if (screenId < 11) {
			GameDisplay.handleKeyMenu(k);
		} else {
			GameDisplay.handleKeyGame(k);
		}
	}

	public void keyReleased(int key) {
		if ((stateFlags & 8) != 0) {
			return;
		}
		int k = mapKey(key);
		GameDisplay.setActionHeld(k, false);
	}

	public static byte gameState = 0;

	public static int getScreenWidth() {
		// The canvas is treated as at least 176 by 208 even on smaller displays.
		return Math.max(176, instance.getWidth());
	}

	public static int getScreenHeight() {
		return Math.max(208, instance.getHeight());
	}

	public static void restartLoop(int msPerFrame) {
		stopLoop();
		running = true;

		new Thread(instance).start();
	}

	public static void stopLoop() {
		running = false;
	}

	public void showNotify() {
		paused = false;

		if (GameDisplay.table != null) {
			GameDisplay.table[3] |= 96;
		}
		if ((GameDisplay.flags & 128) != 0) {
			GameDisplay.dialogFlags |= 1;
		}
		requestMusic(true);
	}

	public void hideNotify() {
		paused = true;
	}

	public static void onPause() {
		instance.hideNotify();
		// Music is reset only while the loop thread is alive.
		if (!threadStopped) {
			GameDisplay.resetMusic();
		}
	}

	public void playerUpdate(Player p, String s, Object event) {
		// At the end of playback, requestMusic(false) sets the flag again only for tracks 10 and
		// 11.
		if (s == "endOfMedia") {
			requestMusic(false);
		}
	}

	public static int screenId = 0;

	public static int nextScreen = 0;

	public static int lastScreen = 0;

	public static int marginX = 0;

	public static int marginY = 0;

	public static int frameCount = 0;

	public static int stateFlags = 0;

	public static void requestMusic(boolean b) {
		if (screenId < 11 && b) {
			// On menu screens a repaint request is always accepted.
			stateFlags |= 262144;
			return;
		}

		// 00004000 is an octal literal, bit 2048; while that flag is set, no request is made.
		if ((!b && GameDisplay.currentTrack != 10 && GameDisplay.currentTrack != 11)
				|| (GameDisplay.flags & 00004000) != 0)
			return;
		stateFlags |= 262144;
	}

	public static void setScreen(int s) {
		lastScreen = screenId;
		screenId = s;
		// frameCount restarts at 0, so each new screen counts its own frames.
		frameCount = 0;
		stateFlags &= ~8;
		if (screenId < 11) {
			GameDisplay.initMenuScreen();
		} else {
			GameDisplay.initGameScreen();
		}
	}

	// Soft keys, '#', '*' and some digits are passed through; other keys become game actions
	public static int mapKey(int key) {
		switch (key) {
		case -7:
		case -6:
		case 35:
		case 42:
		case 48:
		case 49:
		case 51:
		case 55:
		case 57:
			return key;
		}

		return instance.getGameAction(key);
	}

}
