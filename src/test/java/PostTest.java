/*
 * Puts the player on posts at fixed tiles and checks what each post does. The tests cover the
 * aiming view, scope shots and which part of a soldier they hit, the two-round lock-on strike, the
 * mounted gun, scripted moves and the cover post. onPost builds a fresh game, places and turns the
 * player, and engages the post with one tap of the action key. Actors are found by kind through a
 * scan of GameScreen.actors. The tests check state numbers, camera and aim coordinates, unit stats
 * and bit 0x8000 of a unit's flags, which they treat as the broken or destroyed mark.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PostTest {
	private static PlayerUnit onPost(int tileX, int tileY) throws Exception {
		PlayerUnit p = Game.fresh();
		Game.putPlayer(tileX, tileY);
		// the post, not the way the player came, decides where its moves go
		p.faceTo(true);
		// One frame runs before the action tap so the player is settled on the post tile.
		Game.step(1);
		Game.tap(Game.ACTION);
		return p;
	}

	/**
	 * Returns the first actor whose kind matches, or null when none of the actorCount entries
	 * match.
	 */
	private static MapState unit(int kind) {
		for (int i = 0; i < GameScreen.actorCount; i++) {
			if (GameScreen.actors[i].kind == kind) {
				return GameScreen.actors[i];
			}
		}
		return null;
	}

	@Test
	public void aimingMovesTheViewAndTheScopeShotBreaksTheObject() throws Exception {
		PlayerUnit p = onPost(16, 21);
		// Post 16,21 enters state 38. Holding up lowers cameraY, which means the view moves up.
		assertEquals(38, p.state);
		int y = GameScreen.cameraY;
		Game.hold(Game.UP, 4);
		assertTrue(GameScreen.cameraY < y);
		Game.tap(Game.FIRE);
		// Fire switches to scope state 18 and sets engaged.
		assertEquals(18, p.state);
		assertTrue(p.engaged);
		// the view pans onto the shootable object; a nudge to the left, and the shot breaks it
		MapState object = unit(19);
		Game.step(15);
		Game.tap(Game.LEFT);
		Game.step(3);
		// a soldier the shot misses keeps its box: a bullet flying past 20 pixels beside it does not hurt it
		MapState soldier = unit(1);
		// The bullet starts 20 pixels to the left of the soldier's box edge and 20 pixels below
		// posY. With this test's numbers it passes beside the soldier, whose stats[9] stays at 30.
		GameScreen.spawnBullet(0, 270, soldier.bounds[0] - (20 << 8), soldier.posY + (20 << 8), 10, 0, 0, 0);
		Game.hold(Game.FIRE, 2);
		assertTrue((object.flags & 0x8000) != 0);
		assertEquals(30, soldier.stats[9]);
		Game.step(10);
		// The first action tap goes from the scope back to post state 38, and a second tap leaves
		// the post for state 1.
		Game.tap(Game.ACTION);
		Game.step(2);
		assertEquals(38, p.state);
		Game.tap(Game.ACTION);
		assertEquals(1, p.state);
	}

	@Test
	public void noAimingWhileADialogPanelIsOpen() throws Exception {
		PlayerUnit p = onPost(16, 21);
		// With HUD mode 8 set, neither the up key nor fire has any effect: cameraY and state 38
		// stay the same.
		GameScreen.setHudMode(8);
		int y = GameScreen.cameraY;
		Game.hold(Game.UP, 4);
		Game.tap(Game.FIRE);
		assertEquals(y, GameScreen.cameraY);
		assertEquals(38, p.state);
	}

	@Test
	public void scopeShotsHitTheSoldiersHeadBodyOrLegs() throws Exception {
		Game.fresh();
		MapState soldier = null;
		// There is no break, so the last soldier in hittables is the one used.
		for (int i = 0; i < GameScreen.hittableCount; i++) {
			if (GameScreen.hittables[i].kind == 1) {
				soldier = GameScreen.hittables[i];
			}
		}
		soldier.loadPose(0);
		// The box top and posY are converted to pixels, and pose 0 gives a height of 50. A hit on
		// zone 2 lowers stats[9] to 20, and a hit on zone 1 drops it to 0 and disables the
		// soldier.
		int top = soldier.lineBox[1] >> 8, bottom = soldier.posY >> 8;
		soldier.hitZone(2);
		assertEquals(20, soldier.stats[9]);
		soldier.hitZone(1);
		assertEquals(0, soldier.stats[9]);
		assertTrue(MapState.isDisabled(soldier));
		assertEquals(50, bottom - top);
	}

	@Test
	public void theLockOnStrikeDestroysTheTargetInTwoRounds() throws Exception {
		PlayerUnit p = onPost(20, 21);
		assertEquals(0, p.attackState);
		MapState vehicle = unit(11);
		// bring the reticle onto the vehicle and hold it there
		Game.hold(Game.RIGHT, 8);
		Game.hold(Game.UP, 6);
		// Fire only counts once lockTimer has reached 10, so the test waits for that before
		// tapping.
		assertTrue(Game.stepUntil(() -> PlayerUnit.lockTimer >= 10, 20));
		Game.tap(Game.FIRE);
		assertEquals(1, p.attackState);
		assertTrue(Game.stepUntil(() -> vehicle.stats[1] < 100, 20));
		// One round takes the vehicle from 100 to 50, so a second round is needed. attackState
		// then returns to 0.
		assertEquals(50, vehicle.stats[1]);
		Game.step(1);
		assertEquals("again", 0, p.attackState);
		assertTrue(Game.stepUntil(() -> PlayerUnit.lockTimer >= 10, 20));
		// with no room left for the strike's effect it waits for one
		while (GameScreen.spawnEffect(0, 0, 3, 0) != null) {
		}
		// Every effect slot was filled by the loop above, so the strike stays at attackState 1
		// until a slot is free. It then reaches 2, and after the player's return to state 1
		// attackState ends at -1.
		Game.tap(Game.FIRE);
		Game.step(1);
		assertEquals(1, p.attackState);
		assertTrue(Game.stepUntil(() -> p.attackState == 2, 30));
		assertTrue(Game.stepUntil(() -> p.state == 1, 30));
		assertEquals(-1, p.attackState);
		assertTrue((vehicle.flags & 0x8000) != 0);
	}

	@Test
	public void theMountedGunAimsWithTheKeysAndTheScrollAndFires() throws Exception {
		PlayerUnit p = onPost(3, 21);
		assertEquals(72, p.state);
		MapState gun = p.lockedUnit;
		assertEquals(MapState.KIND_GUN, gun.kind);
		int x = gun.stats[18];
		Game.step(1);
		// Each frame the aim x in stats[18] moves by scrollSpeed<<8.
		assertEquals("the scroll drifts the aim", x + (GameScreen.scrollSpeed << 8), gun.stats[18]);
		Game.hold(Game.RIGHT, 10);
		// Ten frames to the right move the aim more than 100 pixels, switch the gun to animation 5
		// or later, and leave at least one bullet among the actors.
		assertTrue(gun.stats[18] > x + (100 << 8));
		assertTrue(gun.currentAnim() >= 5);
		boolean fired = false;
		for (int i = 0; i < GameScreen.actorCount; i++) {
			fired |= GameScreen.actors[i].kind == MapState.KIND_BULLET;
		}
		assertTrue(fired);
		// the aim is kept inside the view
		Game.hold(Game.UP, 40);
		// The aim y is clamped at viewBounds[1] plus 10752 plus 3584, which is 42 plus 14 pixels
		// in fixed point.
		assertEquals(GameScreen.viewBounds[1] + 10752 + 3584, gun.stats[19]);
		Game.tap(Game.ACTION);
		assertEquals(1, p.state);
		assertNull(p.lockedUnit);
	}

	@Test
	public void scriptedMovesRunToTheirEnd() throws Exception {
		// post tile, state, and where the move ends
		int[][] moves = { { 2, 15, 73, 7, 15 }, { 2, 17, 23, 8, 17 }, { 2, 19, 26, 3, 19 }, { 12, 17, 30, 15, 20 },
				{ 8, 21, 50, 8, 21 }, { 10, 21, 71, 10, 21 } };
		// Each row gives the post tile, the state it enters, and the tile where the move ends. For
		// example, post 12,17 runs state 30 and must reach tile 15,20 within 60 frames.
		for (int i = 0; i < moves.length; i++) {
			int[] m = moves[i];
			PlayerUnit p = onPost(m[0], m[1]);
			assertEquals(m[2], p.state);
			assertTrue("state " + m[2], Game.stepUntil(() -> p.state == 1, 60));
			assertEquals("state " + m[2], m[3], Game.tileX(p));
			assertEquals("state " + m[2], m[4], Game.tileY(p));
		}
	}

	@Test
	public void theCoverPostMovesWithTheKeysAndTheActionKeyLeavesIt() throws Exception {
		PlayerUnit p = onPost(6, 21);
		assertEquals(34, p.state);
		int x = p.posX;
		Game.hold(Game.RIGHT, 3);
		// The cover post moves with the keys but keeps state 34, and the action key returns the
		// player to state 1.
		assertTrue(p.posX > x);
		Game.step(1);
		assertEquals(34, p.state);
		Game.tap(Game.ACTION);
		assertEquals(1, p.state);
	}
}
