import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

/**
 * Starts the MIDlet once in MicroEmulator's headless host and drives the game frame by frame: the
 * loop is paused, and each step is one tick of the game with the keys the test holds.
 */
final class Game {
	static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6,
			FIRE = Canvas.KEY_NUM5, ACTION = Canvas.KEY_NUM0, SWAP = Canvas.KEY_STAR, RETREAT = Canvas.KEY_POUND,
			NEXT_TARGET = -6, SUPPORT = -7;

	static GameScreen screen;
	static PlayerUnit player;

	static void start() throws Exception {
		// The MIDlet is started once per JVM; later calls only start a game that was destroyed.
		if (GloftMC4M.instance == null) {
			org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "GloftMC4M", "--propertiesjad",
					"src/main/resources/META-INF/MANIFEST.MF" });
		} else if (GloftMC4M.gameScreen == null) {
			GloftMC4M.instance.startApp();
		}
		// Waits up to 5 seconds (100 × 50 ms) for the game and its player to be built.
		for (int i = 0; i < 100 && (GloftMC4M.gameScreen == null || GameScreen.player == null); i++) {
			Thread.sleep(50);
		}
		screen = GloftMC4M.gameScreen;
	}

	/**
	 * Makes the game the current screen again, so that its loop runs.
	 */
	static void show() throws Exception {
		start();
		Display.getDisplay(GloftMC4M.instance).setCurrent(screen);
		for (int i = 0; i < 50 && !screen.isShown(); i++) {
			Thread.sleep(20);
		}
	}

	/**
	 * A fresh level with the player standing; the loop idles while another screen is shown, and
	 * the test steps the game itself.
	 */
	static PlayerUnit fresh() throws Exception {
		start();
		// Another screen stops the loop, so from here only step() ticks the game.
		Display.getDisplay(GloftMC4M.instance).setCurrent(new Form(""));
		for (int i = 0; i < 50 && screen.isShown(); i++) {
			Thread.sleep(20);
		}
		// Two frames' time lets a tick already under way finish before the level reloads.
		Thread.sleep(2 * GameScreen.FRAME_MS);
		GameScreen.paused = false;
		GameScreen.loadLevel();
		GameScreen.clearInput();
		player = GameScreen.player;
		step(1);
		return player;
	}

	private static Image frame;

	/**
	 * Frames of the game as the loop runs them: a tick, then a paint.
	 */
	static void step(int frames) {
		if (frame == null) {
			// An off-screen 240x320 image, so paint runs without a display.
			frame = Image.createImage(240, 320);
		}
		for (int i = 0; i < frames; i++) {
			screen.tick(GameScreen.FRAME_MS);
			screen.paint(frame.getGraphics());
		}
	}

	/**
	 * Steps until the condition holds, at most max frames; false when it never did.
	 */
	static boolean stepUntil(java.util.function.BooleanSupplier condition, int max) {
		for (int i = 0; i < max; i++) {
			if (condition.getAsBoolean()) {
				return true;
			}
			step(1);
		}
		// One last check after the final step.
		return condition.getAsBoolean();
	}

	static void press(int key) {
		screen.keyPressed(key);
	}

	static void release(int key) {
		screen.keyReleased(key);
	}

	/**
	 * Holds the key for the frames, then lets it go.
	 */
	static void hold(int key, int frames) {
		press(key);
		step(frames);
		release(key);
	}

	static void tap(int key) {
		hold(key, 1);
	}

	static void putPlayer(int tileX, int tileY) {
		// The centre of the tile in fixed point, e.g. tile 3 is pixel 70, 0x4600.
		player.posX = (tileX * 20 + 10) << 8;
		player.posY = (tileY * 20 + 10) << 8;
		player.updateHitboxes();
		// The camera follows the moved player, so screen positions agree.
		GameScreen.resetCamera();
	}

	static int tileX(MapState unit) {
		return (unit.posX >> 8) / 20;
	}

	static int tileY(MapState unit) {
		return (unit.posY >> 8) / 20;
	}
}
