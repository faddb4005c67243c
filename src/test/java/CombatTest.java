/*
 * Drives the game headlessly through the Game helpers, one tick and one paint per step, and checks
 * the player's combat. It covers shooting and melee against the nearest faced soldier, ammo and
 * reloads across weapon slots, target picking and cycling, the backstep and retreat shot, and
 * hazards, hits and death. Each case starts from a freshly loaded level, so the units and stats it
 * reads are that level's starting values.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CombatTest {
	// the east room: the player at 22,6 facing right, soldiers at 24,6, 26,4 and 27,8
	private static PlayerUnit inTheEastRoom() throws Exception {
		PlayerUnit p = Game.fresh();
		Game.putPlayer(22, 6);
		// Placing the player only moves the unit and the camera, so the game runs two steps to
		// pick a target from the new spot.
		Game.step(2);
		return p;
	}

	private static MapState soldierAt(int tileX, int tileY) {
		// Scans every actor for a soldier (kind 1) in the tile and returns the first match in list
		// order, or null when no soldier stands there.
		for (int i = 0; i < GameScreen.actorCount; i++) {
			MapState unit = GameScreen.actors[i];
			if (unit.kind == 1 && Game.tileX(unit) == tileX && Game.tileY(unit) == tileY) {
				return unit;
			}
		}
		return null;
	}

	@Test
	public void fireShootsTheTargetInTheAngledPoseAndSpendsAmmo() throws Exception {
		PlayerUnit p = inTheEastRoom();
		// From 21,6 the soldier at 24,6 is three tiles away, so fire shoots rather than giving the
		// melee strike that 23,6 gets.
		Game.putPlayer(21, 6);
		Game.step(1);
		MapState soldier = soldierAt(24, 6);
		assertSame(soldier, p.target);
		Game.tap(Game.FIRE);
		// State 3 is the shot, and the magazine drops from 10 to 9 at once. The soldier's health
		// falls only when the bullet arrives, within 12 frames.
		assertEquals(3, p.state);
		assertEquals("the level pose", 9, p.currentAnim());
		assertEquals(9, p.stats[9]);
		assertTrue(Game.stepUntil(() -> soldier.stats[9] < 30, 12));
		// One bullet leaves the soldier at 20 health.
		assertEquals(20, soldier.stats[9]);
		// a target straight below takes the downward pose
		soldier.posX = p.posX;
		// 60 pixels below the player, shifted into 8-bit fixed point.
		soldier.posY = p.posY + (60 << 8);
		Game.step(8);
		Game.tap(Game.FIRE);
		assertEquals(39, p.currentAnim());
	}

	@Test
	public void anEmptyWeaponDoesNotShoot() throws Exception {
		PlayerUnit p = inTheEastRoom();
		// With both magazine and reserve empty no reload can start, so fire must neither enter the
		// shot state nor put any bullet actor on the map.
		p.stats[9] = 0;
		p.stats[10] = 0;
		Game.tap(Game.FIRE);
		Game.step(8);
		assertNotEquals(3, p.state);
		for (int i = 0; i < GameScreen.actorCount; i++) {
			assertNotEquals(MapState.KIND_BULLET, GameScreen.actors[i].kind);
		}
	}

	@Test
	public void aCloseSoldierGetsTheMeleeStrike() throws Exception {
		PlayerUnit p = inTheEastRoom();
		MapState soldier = soldierAt(24, 6);
		Game.putPlayer(23, 6);
		Game.step(1);
		// The count is taken before the tap, so the check holds whatever value the counter already
		// had.
		int strikes = GameScreen.counters[3];
		Game.tap(Game.FIRE);
		// Melee state 20 raises the strike count by one and hurts the soldier directly. The
		// magazine stays full at 10, and the player is back in state 1 within 10 frames.
		assertEquals(20, p.state);
		assertEquals(strikes + 1, GameScreen.counters[3]);
		assertEquals(10, p.stats[9]);
		assertTrue(soldier.stats[9] < 30);
		assertTrue(Game.stepUntil(() -> p.state == 1, 10));
	}

	@Test
	public void anEmptyMagazineReloadsFromTheReserve() throws Exception {
		PlayerUnit p = Game.fresh();
		// An empty magazine with 4 in reserve starts reload state 17 on the next step, with a
		// shadow sprite that is gone once the player stands again. The whole reserve moves over,
		// so 0 and 4 become 4 and 0.
		p.stats[9] = 0;
		p.stats[10] = 4;
		Game.step(1);
		assertEquals(17, p.state);
		assertNotNull(p.shadow);
		assertTrue(Game.stepUntil(() -> p.state == 1, 20));
		assertEquals(4, p.stats[9]);
		assertEquals(0, p.stats[10]);
		assertNull(p.shadow);
		// a reserve larger than the gap tops the magazine up to capacity
		p.stats[9] = 0;
		p.stats[10] = 25;
		Game.step(1);
		assertTrue(Game.stepUntil(() -> p.state == 1, 20));
		// Capacity 10 leaves a gap of 10 - 0 = 10, so the reserve goes from 25 to 15.
		assertEquals(10, p.stats[9]);
		assertEquals(15, p.stats[10]);
	}

	@Test
	public void anUnlimitedReserveIsNeverSpent() throws Exception {
		PlayerUnit p = Game.fresh();
		// the weapon of slot 1 lies at 8,13; its reserve is -1
		Game.putPlayer(8, 13);
		Game.step(1);
		// Standing on the pickup switches to slot 1, whose reserve of -1 is unlimited. The reload
		// fills the magazine to that weapon's 30 and leaves -1 in place.
		assertEquals(1, p.activeSlot);
		assertEquals(-1, p.stats[10]);
		p.stats[9] = 0;
		Game.step(1);
		assertEquals(17, p.state);
		assertTrue(Game.stepUntil(() -> p.state == 1, 30));
		assertEquals(30, p.stats[9]);
		assertEquals(-1, p.stats[10]);
	}

	@Test
	public void pickupsArmAWeaponAndTheSwapKeyGoesBackWithItsAmmo() throws Exception {
		PlayerUnit p = Game.fresh();
		// The 7 rounds set here must come back when the swap key returns to slot 2, after the
		// pickup has armed slot 0 with 6 and 12.
		p.stats[9] = 7;
		Game.hold(Game.RIGHT, 5);
		assertEquals("the weapon pickup at 5,2", 0, p.activeSlot);
		assertEquals(6, p.stats[9]);
		assertEquals(12, p.stats[10]);
		assertNotNull(GameScreen.swapSprite);
		// The swap sprite shown on the pickup clears itself within 10 frames.
		assertTrue(Game.stepUntil(() -> GameScreen.swapSprite == null, 10));
		// the ammo pickup at 7,2 goes to the remembered slot 2
		Game.hold(Game.RIGHT, 5);
		// While slot 0 is armed, stats[18] holds slot 2's reserve, and the pickup raises it to 40
		// without touching the active stats[10].
		assertEquals(40, p.stats[18]);
		Game.step(2);
		Game.tap(Game.SWAP);
		assertEquals(2, p.activeSlot);
		assertEquals(7, p.stats[9]);
		assertEquals(40, p.stats[10]);
	}

	@Test
	public void theNearestTargetIsPickedAndTheKeyCyclesToTheNextFarther() throws Exception {
		PlayerUnit p = inTheEastRoom();
		MapState near = soldierAt(24, 6), middle = soldierAt(26, 4);
		// Cycling goes by distance: one press moves from the nearest soldier to the next farther,
		// and a second press to one farther still.
		assertSame(near, p.target);
		Game.tap(Game.NEXT_TARGET);
		assertSame(middle, p.target);
		Game.tap(Game.NEXT_TARGET);
		MapState farther = p.target;
		assertTrue(GameScreen.distanceBetween(farther, p) > GameScreen.distanceBetween(middle, p));
		// a gone target is dropped for the nearest one left
		farther.remove();
		// The removed unit is no longer a valid target, so the next step falls back to the nearest
		// soldier rather than continuing the cycle.
		Game.step(1);
		assertSame(near, p.target);
		// only what the player faces is targeted
		p.faceTo(true);
		// Facing left, the picked target must stand at or left of the player, as faceCheck
		// decides.
		Game.step(1);
		assertTrue(p.target.posX <= p.posX);
	}

	@Test
	public void moreThanEightUnitsInRangeStillGiveATarget() throws Exception {
		PlayerUnit p = inTheEastRoom();
		// the soldiers, the vehicle and the object all stand before the player
		int n = 0;
		for (int i = 0; i < GameScreen.actorCount; i++) {
			MapState unit = GameScreen.actors[i];
			if (unit.kind == 1 || unit.kind == 11 || unit.kind == 19) {
				// Lays the units out in rows of three, 40, 60 and 80 pixels ahead, in rows 30
				// pixels apart starting 40 above. For example, the fifth unit (n=4) lands 60
				// pixels ahead and 10 up. updateHitboxes refreshes the boxes for the moved
				// positions.
				unit.posX = p.posX + ((40 + n % 3 * 20) << 8);
				unit.posY = p.posY + ((n / 3 * 30 - 40) << 8);
				unit.updateHitboxes();
				n++;
			}
		}
		// More than eight candidates must still yield a target.
		assertTrue(n > 8);
		Game.step(1);
		assertNotNull(p.target);
	}

	@Test
	public void theNearestIsPickedWhereAFartherUnitComesFirstInTheList() throws Exception {
		PlayerUnit p = Game.fresh();
		// from 22,9 the soldiers at 24,6 and 26,4 come first and the vehicle at 23,11 is nearest
		Game.putPlayer(22, 9);
		Game.step(1);
		// The pick compares distances over the whole list instead of keeping the first unit found.
		assertEquals(11, p.target.kind);
	}

	@Test
	public void steppingBackFromANearTargetBacksteps() throws Exception {
		PlayerUnit p = inTheEastRoom();
		int x = p.posX;
		Game.press(Game.LEFT);
		Game.step(1);
		// Moving away from a near target enters backstep state 10, which moves the player left
		// while it keeps facing right toward the soldier.
		assertEquals(10, p.state);
		Game.step(4);
		Game.release(Game.LEFT);
		assertTrue(p.posX < x);
		assertFalse("still facing the target", p.isFacingLeft());
	}

	@Test
	public void theRetreatShotSpendsAChargeAndFiresAtTheTarget() throws Exception {
		PlayerUnit p = inTheEastRoom();
		MapState soldier = soldierAt(24, 6);
		// The player starts with two retreat charges. One tap spends one and enters state 39,
		// whose shot reaches the soldier; with no charges left the key does nothing.
		assertEquals(2, p.stats[11]);
		Game.tap(Game.RETREAT);
		assertEquals(39, p.state);
		assertEquals(1, p.stats[11]);
		assertTrue(Game.stepUntil(() -> soldier.stats[9] < 30, 12));
		assertTrue(Game.stepUntil(() -> p.state == 1, 12));
		p.stats[11] = 0;
		Game.tap(Game.RETREAT);
		assertNotEquals(39, p.state);
	}

	@Test
	public void hazardsHurtReactAndKnockBackThenHealthComesBack() throws Exception {
		PlayerUnit p = Game.fresh();
		// type 8 at 2,8: the hit reaction
		Game.putPlayer(2, 8);
		Game.step(1);
		// damageFor(8) is 10, so health goes from 100 to 90 and state 9 is the hit reaction.
		// Health holds for 25 frames and climbs back only after 15 more.
		assertEquals(9, p.state);
		assertEquals(90, p.stats[2]);
		Game.step(25);
		assertEquals(90, p.stats[2]);
		Game.step(15);
		assertTrue(p.stats[2] > 90);
		// type 9 at 4,8: knocked away, one frame of 14 pixels
		Game.putPlayer(4, 8);
		int y = p.posY;
		Game.step(1);
		// 0xE00 is 14 << 8, so the knock moves the player 14 pixels along y in the one step.
		assertEquals(y + 0xE00, p.posY);
	}

	@Test
	public void takeHitIgnoresHitsWhileLockedOrReactingAndHalvesThemOnTheGun() throws Exception {
		PlayerUnit p = Game.fresh();
		GameScreen.mapLocked = true;
		// A locked map drops the hit entirely.
		p.takeHit(p, 10, 3);
		GameScreen.mapLocked = false;
		assertEquals(100, p.stats[2]);
		p.takeHit(p, 10, 3);
		assertEquals(9, p.state);
		p.takeHit(p, 10, 3);
		assertEquals("no second hit while reacting", 90, p.stats[2]);
		p.state = 72;
		// State 72 is the gun, where a hit of 7 is halved by integer division to 3, giving 90 - 3
		// = 87.
		p.takeHit(p, 7, 0);
		assertEquals(87, p.stats[2]);
	}

	@Test
	public void aFatalHazardKillsAndFireStartsTheLevelAgain() throws Exception {
		PlayerUnit p = Game.fresh();
		Game.putPlayer(28, 1);
		Game.step(1);
		// The hazard at 28,1 is fatal: health drops to 0, the player enters death state 19 and the
		// modal game-over flag is set.
		assertEquals(19, p.state);
		assertEquals(0, p.stats[2]);
		assertTrue(ModalState.active);
		assertTrue(Game.stepUntil(() -> p.animation.isDone(), 10));
		Game.step(40);
		assertEquals("the dead do not heal", 0, p.stats[2]);
		// Fire on the game-over screen reloads the level: a new player object at 100 health, with
		// the modal flag cleared.
		Game.tap(Game.FIRE);
		assertNotSame(p, GameScreen.player);
		assertFalse(ModalState.active);
		assertEquals(100, GameScreen.player.stats[2]);
	}
}
