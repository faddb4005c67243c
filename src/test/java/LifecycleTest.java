/*
 * Runs the MIDlet through its lifecycle and its platform calls: centring a small game on a larger
 * screen, pausing and resuming the loop, destroying and rebuilding the game, the support key's
 * platform request caught by a proxy host, and the background resource loader. Loop activity is
 * judged by sampling the frame counter after sleeps measured in game frames.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class LifecycleTest {
	/**
	 * Polls every 20 ms for up to 2 seconds and returns quietly on timeout, leaving the asserts
	 * after it to catch a flag that was never set.
	 */
	private static void waitFor(boolean[] flag) throws InterruptedException {
		for (int i = 0; i < 100 && !flag[0]; i++) {
			Thread.sleep(20);
		}
	}

	@Test
	public void aScreenLargerThanTheGameShowsItCentred() throws Exception {
		Game.fresh();
		// the host's screen is larger than a 100x120 game
		int width = Game.screen.getWidth(), height = Game.screen.getHeight();
		AppHelper.init(GloftMC4M.instance, Game.screen, 100, 120);
		// The new position is applied later, so this waits until positionPending clears.
		for (int i = 0; i < 100 && GameScreen.positionPending; i++) {
			Thread.sleep(20);
		}
		assertFalse(GameScreen.positionPending);
		Image frame = Image.createImage(width, height);
		Game.screen.paint(frame.getGraphics());
		// The game's offset on the screen; for example, a 240-wide screen gives (240 - 100) / 2 =
		// 70.
		int left = (width - 100) / 2, top = (height - 120) / 2;
		int[] pixel = new int[1];
		frame.getRGB(pixel, 0, 1, left - 1, top + 40, 1, 1);
		assertEquals("black margin", 0, pixel[0] & 0xFFFFFF);
		// the map's wall border starts at the offset
		frame.getRGB(pixel, 0, 1, left + 5, top + 40, 1, 1);
		// 0x303030 is the wall border's colour, just inside the game area, while the pixel left of
		// it is black margin.
		assertEquals(0x303030, pixel[0] & 0xFFFFFF);
		// Puts the game back at the origin so that later cases paint it unshifted.
		GameScreen.applyPosition(0, 0);
	}

	@Test
	public void pauseStopsTheLoopAndStartAppResumesWithoutASecondInit() throws Exception {
		Game.show();
		GameScreen screen = GloftMC4M.gameScreen;
		PlayerUnit player = GameScreen.player;
		// A second startApp must not rebuild the game, which the same screen and player afterwards
		// confirm.
		GloftMC4M.instance.startApp();
		GloftMC4M.instance.pauseApp();
		// Three frames of waiting let a tick already running finish before the counter is sampled.
		Thread.sleep(3 * GameScreen.FRAME_MS);
		int frames = GameScreen.frameCounter;
		Thread.sleep(10 * GameScreen.FRAME_MS);
		assertEquals(frames, GameScreen.frameCounter);
		GloftMC4M.instance.startApp();
		Thread.sleep(10 * GameScreen.FRAME_MS);
		assertTrue(GameScreen.frameCounter > frames);
		assertSame(screen, GloftMC4M.gameScreen);
		assertSame(player, GameScreen.player);
	}

	@Test
	public void destroyEndsTheLoopAndFreesTheGame() throws Exception {
		Game.show();
		GloftMC4M.instance.startApp();
		GloftMC4M.instance.destroyApp(true);
		// Destroy clears the static screen and player at once. The counter staying still
		// afterwards shows that the loop has ended.
		assertNull(GloftMC4M.gameScreen);
		assertNull(GameScreen.player);
		int frames = GameScreen.frameCounter;
		Thread.sleep(5 * GameScreen.FRAME_MS);
		assertEquals(frames, GameScreen.frameCounter);
		// a later start builds the game anew
		Game.start();
		assertNotNull(GameScreen.player);
		assertNotNull(GloftMC4M.gameScreen);
	}

	@Test
	public void theSupportKeyAsksThePlatformForTheSupportPage() throws Exception {
		Game.fresh();
		final MicroEmulator host = MIDletBridge.getMicroEmulator();
		final String[] asked = new String[1];
		final boolean[] done = new boolean[1];
		// The proxy host records the URL of a platform request and returns false for it,
		// forwarding every other call to the real host.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { MicroEmulator.class }, (proxy, method, args) -> {
					if (method.getName().equals("platformRequest")) {
						asked[0] = (String) args[0];
						done[0] = true;
						return Boolean.FALSE;
					}
					return method.invoke(host, args);
				}));
		try {
			Game.tap(Game.SUPPORT);
			waitFor(done);
		} finally {
			// The real host is put back in finally, so later cases use it even if the tap throws.
			MIDletBridge.setMicroEmulator(host);
		}
		assertEquals("http://localhost/support", asked[0]);
	}

	@Test
	public void resourcesLoadOffTheUiThreadIntoTheCacheAndAMissingOneIsSwallowed() throws Exception {
		Game.start();
		// a resource that init does not read, so only the loader can have cached it
		java.lang.reflect.Field field = AppHelper.class.getDeclaredField("cache");
		field.setAccessible(true);
		java.util.Hashtable cache = (java.util.Hashtable) field.get(null);
		// Init never reads the manifest, so a cache entry afterwards can only come from the
		// loader.
		assertFalse(cache.containsKey("/META-INF/MANIFEST.MF"));
		Thread loader = new Thread(new ResourceLoader("/META-INF/MANIFEST.MF"));
		loader.start();
		// join waits for the loader thread to end, so the cache check sees its result.
		loader.join();
		assertTrue(cache.containsKey("/META-INF/MANIFEST.MF"));
		// Running the loader on a missing file swallows the error, while a direct load still
		// throws IOException.
		new ResourceLoader("/no-such-file").run();
		try {
			AppHelper.loadResource("/no-such-file");
			fail();
		} catch (java.io.IOException expected) {
		}
	}
}
