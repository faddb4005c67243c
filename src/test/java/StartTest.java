import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void startAppBuildsTheGameAndTheLoopStepsThePlayer() throws Exception {
		// a start of its own: another test may have left the game built with another screen shown
		if (GloftMC4M.instance != null) {
			GloftMC4M.instance.destroyApp(true);
		}
		Game.start();
		assertNotNull(GloftMC4M.gameScreen);
		PlayerUnit player = GameScreen.player;
		assertEquals(100, player.stats[2]);
		int frames = GameScreen.frameCounter;
		// Twenty frame periods pass, but only more than five frames are required, which leaves
		// room for thread scheduling.
		Thread.sleep(20 * GameScreen.FRAME_MS);
		assertTrue("the loop runs", GameScreen.frameCounter > frames + 5);
		// state 0 armed the start weapon from the table
		assertEquals(2, player.activeSlot);
		// The slot table has 7 entries per slot, so slot 2 starts at index 14.
		assertEquals(PlayerUnit.slotStats[2 * 7], player.stats[9]);
		assertEquals(1, player.state);
	}
}
