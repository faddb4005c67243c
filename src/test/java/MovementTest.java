/*
 * Drives the player through scripted key input and frame steps, using the Game helpers, to check
 * its movement: eight-way walking and facing, wall blocking and sliding, the tile passability
 * rules, walking along and leaving stair runs, and the moves that start at a stair edge. Each test
 * starts from Game.fresh(), places the player by tile with putPlayer, holds or taps keys, and then
 * asserts on state numbers, tile coordinates or fixed-point positions. Positions carry 8
 * fractional bits and tiles are 20 pixels wide, so the centre of tile 12 is (12*20+10)<<8 =
 * 250<<8.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MovementTest {
	@Test
	public void walkingGoesEightWaysAndFacesTheWay() throws Exception {
		PlayerUnit p = Game.fresh();
		// The starting position is kept so that later moves can be measured against it.
		int x = p.posX, y = p.posY;
		Game.hold(Game.RIGHT, 3);
		assertTrue(p.posX > x);
		assertFalse(p.isFacingLeft());
		Game.hold(Game.LEFT, 3);
		assertTrue(p.isFacingLeft());
		x = p.posX;
		// key 3 is up and right
		Game.hold(Canvas.KEY_NUM3, 3);
		// Y shrinks while going up, so moving up and to the right gives a larger posX and a
		// smaller posY, and the player ends in state 2.
		assertTrue(p.posX > x);
		assertTrue(p.posY < y);
		assertEquals(2, p.state);
	}

	@Test
	public void wallsBlockAndAWallIsFollowedAround() throws Exception {
		PlayerUnit p = Game.fresh();
		Game.putPlayer(1, 3);
		Game.hold(Game.LEFT, 10);
		// Ten frames of pushing left from column 1 leave the player in that column.
		assertEquals(1, Game.tileX(p));
		// the wall block at 6,11 is passed below it
		Game.putPlayer(3, 11);
		// Twenty-five frames are enough to slide down to row 12 and get past column 6.
		Game.hold(Game.RIGHT, 25);
		assertTrue(Game.tileX(p) > 6);
		assertEquals(12, Game.tileY(p));
	}

	@Test
	public void passabilityRules() throws Exception {
		PlayerUnit p = Game.fresh();
		// the map's left bound blocks before any tile does
		p.posX = 8 << 8;
		// posX was written directly, so the hitboxes are updated before probeTiles samples the
		// tiles around the new spot.
		p.updateHitboxes();
		p.probeTiles();
		assertFalse(p.isPassable(0));
		Game.putPlayer(18, 2);
		p.probeTiles();
		assertFalse("the low wall below blocks", p.isPassable(3));
		assertTrue(p.isPassable(0));
		// going up, a low-wall corner passes only beside a side stair
		Game.putPlayer(3, 5);
		// probeTiles is not called again after these writes, so isPassable reads the hand-set
		// values in slots 1, 4 and 5. Changing only slot 1 from 1 to 6 turns the result from
		// blocked to passable.
		p.tileTypes[1] = 1;
		p.tileTypes[4] = 3;
		p.tileTypes[5] = 1;
		assertFalse(p.isPassable(1));
		p.tileTypes[1] = 6;
		assertTrue(p.isPassable(1));
	}

	@Test
	public void aStairRunIsWalkedAlongAndLeftAtItsEnd() throws Exception {
		PlayerUnit p = Game.fresh();
		Game.putPlayer(11, 5);
		Game.hold(Game.RIGHT, 2);
		assertEquals("snapped onto the stairs", 4, p.state);
		// Snapping puts the player on the centre of column 12: 12*20+10 = 250 pixels.
		assertEquals(250 << 8, p.posX);
		Game.step(6);
		Game.press(Game.RIGHT);
		Game.step(3);
		assertEquals(5, p.state);
		// Each wait is capped, at 12 frames for state 6 and at 8 frames for the return to state 1.
		assertTrue("the end of the run", Game.stepUntil(() -> p.state == 6, 12));
		assertTrue(Game.stepUntil(() -> p.state == 1, 8));
		Game.step(3);
		Game.release(Game.RIGHT);
		assertEquals(16, Game.tileX(p));
		assertFalse(p.isOnStairs());
	}

	@Test
	public void aStairIsLeftOnlyByItsOwnExitOntoOpenGround() throws Exception {
		PlayerUnit p = Game.fresh();
		// 12,5 leaves up, but a wall stands above it
		Game.putPlayer(11, 5);
		Game.hold(Game.RIGHT, 8);
		// Pressing up at 12,5 does nothing, and the player stays on the stairs in row 5.
		Game.hold(Game.UP, 3);
		assertTrue(p.isOnStairs());
		assertEquals(5, Game.tileY(p));
		// 13,5 has floor above: the climb takes it one tile up
		Game.hold(Game.RIGHT, 3);
		Game.step(3);
		Game.tap(Game.UP);
		// A tap of up starts animation 7, and eight frames later the player stands in row 4 in
		// state 1.
		assertEquals(7, p.currentAnim());
		Game.step(8);
		assertEquals(4, Game.tileY(p));
		assertEquals(1, p.state);
	}

	@Test
	public void hangingOnASideStairVaultsTheLowWall() throws Exception {
		PlayerUnit p = Game.fresh();
		Game.putPlayer(21, 3);
		p.faceTo(true);
		Game.hold(Game.LEFT, 6);
		Game.press(Game.LEFT);
		// Holding left moves the player through state 13 into state 8. Releasing the key ends
		// state 8, and the vault finishes in column 16.
		assertTrue(Game.stepUntil(() -> p.state == 13, 3));
		assertTrue(Game.stepUntil(() -> p.state == 8, 8));
		Game.release(Game.LEFT);
		assertTrue(Game.stepUntil(() -> p.state != 8, 8));
		assertEquals(16, Game.tileX(p));
	}

	@Test
	public void aTriggerAtTheEdgePlaysItsMoveOnItsKey() throws Exception {
		PlayerUnit p = Game.fresh();
		Game.putPlayer(11, 8);
		Game.hold(Game.RIGHT, 6);
		Game.press(Game.RIGHT);
		assertTrue(Game.stepUntil(() -> p.state == 6, 12));
		Game.step(1);
		// One frame after state 6 is reached, stats[3] holds 55.
		assertEquals(55, p.stats[3]);
		assertTrue(Game.stepUntil(() -> p.state == 12, 8));
		Game.release(Game.RIGHT);
		assertTrue(Game.stepUntil(() -> p.state == 1, 8));
		assertEquals(17, Game.tileX(p));
	}

	@Test
	public void releasingAtTheEdgeWaitsAndTheExitKeyClimbsOff() throws Exception {
		PlayerUnit p = Game.fresh();
		Game.putPlayer(21, 3);
		p.faceTo(true);
		Game.hold(Game.LEFT, 6);
		Game.hold(Game.UP, 8);
		// After eight frames of holding up the player is in state 6. The next frame moves it to
		// state 7, where it waits for the exit key.
		assertEquals(6, p.state);
		Game.step(1);
		assertEquals(7, p.state);
		Game.tap(Game.UP);
		Game.step(8);
		assertEquals(1, Game.tileY(p));
	}

	@Test
	public void aSideStairBesideASlideTileSlidesDiagonallyOntoTheTileCentre() throws Exception {
		PlayerUnit p = Game.fresh();
		Game.putPlayer(25, 13);
		p.faceTo(true);
		Game.hold(Game.LEFT, 6);
		Game.press(Game.UP);
		Game.step(6);
		Game.release(Game.UP);
		assertEquals(16, p.state);
		Game.step(10);
		assertEquals(1, p.state);
		// The slide ends centred on tile 23,11: 23*20+10 = 470 and 11*20+10 = 230 pixels, both
		// shifted by 8.
		assertEquals((23 * 20 + 10) << 8, p.posX);
		assertEquals((11 * 20 + 10) << 8, p.posY);
	}
}
