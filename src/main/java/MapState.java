/**
 * Base of the player and of every unit, bullet, effect and pickup on the map. Positions are 8-bit
 * fixed point (pixel << 8) with the unit standing at its position; tiles are 20 pixels.
 */
class MapState {
	static final int KIND_SOLDIER = 1;
	static final int KIND_BULLET = 2;
	static final int KIND_EFFECT = 3;
	static final int KIND_GUN = 20;
	// half the width of every unit's box: 8 pixels
	private static final int HALF_WIDTH = 2048;
	// the pose frames of the player that have a muzzle point
	private static final int[] SHOT_POSES = { 9, 10, 11, 12, 13, 14, 15, 16, 17, 36, 37, 38, 39, 57, 64, 65, 66 };
	static int feedbackTimer = 0;

	int posX, posY;
	int screenX, screenY;
	int moveX, moveY;
	int extraX, extraY;
	int[] stats = new int[36];
	int state;
	int nextState = -1;
	int flags;
	int kind;
	int id;
	int height;
	boolean elevated;
	int power;
	int stateId;
	Sprite animation;
	Sprite shadow;
	TextBubble overlay;
	int[] hitbox = new int[4];
	int[] rect = new int[4];
	int[] bounds = new int[4];
	int[] lineBox = new int[4];
	int[] tileTypes = new int[13];
	MapState carried;
	MapState lockedUnit;
	private int[] trigger;

	/**
	 * Asking again for a running animation keeps it going, a finished one starts over, and a
	 * one-shot animation plays to its end before a looping one replaces it.
	 */
	final void playAnim(int anim, int loops) {
		// A looping request (negative loops) never cuts off a one-shot animation that still has
		// loops to run.
		if (loops < 0 && !animation.isDone() && animation.loopsLeft() > 0) {
			return;
		}
		// The same animation still running is left alone, so asking for it every frame does not
		// reset its frame.
		if (animation.currentAnim() != anim || animation.isDone()) {
			animation.play(anim, loops);
		}
	}

	final int currentAnim() {
		return animation == null ? -1 : animation.currentAnim();
	}

	final int frameCount() {
		return Sprite.FRAMES;
	}

	final int animPhase() {
		return animation.phase();
	}

	final void faceTo(boolean left) {
		if (left) {
			flags |= 1;
		} else {
			flags &= ~1;
		}
	}

	final boolean isFacingLeft() {
		return (flags & 1) != 0;
	}

	/**
	 * True when the unit stands on the side this one faces.
	 */
	final boolean faceCheck(MapState unit) {
		// An equal x counts as faced whichever way the unit looks.
		return isFacingLeft() ? unit.posX <= posX : unit.posX >= posX;
	}

	final boolean isGrounded() {
		// Grounded means the tile under the feet is one a unit can stand on, as isOpen decides.
		return isOpen(GameScreen.tileAtPixel(posX >> 8, posY >> 8));
	}

	final boolean isOnStairs() {
		int tile = GameScreen.tileAtPixel(posX >> 8, posY >> 8);
		// Tiles 4 to 7 are the stairs, a subset of the open tiles.
		return tile >= 4 && tile <= 7;
	}

	/**
	 * Probes the tiles around the position: [0..3] left, up, right and down edges, [4,5] the upper
	 * corners, [6,7] the lower corners, [8] under the centre, [9..12] the tiles up, left, right,
	 * down. Returns the tile under the centre.
	 */
	final int probeTiles() {
		// Edge probes sit 10 pixels out, half a 20-pixel tile; the corner probes are 6 pixels to
		// either side of the centre.
		int x = posX >> 8, y = posY >> 8;
		tileTypes[0] = GameScreen.tileAtPixel(x - 10, y);
		tileTypes[1] = GameScreen.tileAtPixel(x, y - 10);
		tileTypes[2] = GameScreen.tileAtPixel(x + 10, y);
		tileTypes[3] = GameScreen.tileAtPixel(x, y + 10);
		tileTypes[4] = GameScreen.tileAtPixel(x - 6, y - 10);
		tileTypes[5] = GameScreen.tileAtPixel(x + 6, y - 10);
		tileTypes[6] = GameScreen.tileAtPixel(x - 6, y + 10);
		tileTypes[7] = GameScreen.tileAtPixel(x + 6, y + 10);
		tileTypes[8] = GameScreen.tileAtPixel(x, y);
		// Integer division gives the tile, e.g. pixel 45,30 is tile 2,1; a negative pixel rounds
		// toward zero, so -5 gives tile 0.
		int tileX = x / 20, tileY = y / 20;
		tileTypes[9] = GameScreen.tileAt(tileX, tileY - 1);
		tileTypes[10] = GameScreen.tileAt(tileX - 1, tileY);
		tileTypes[11] = GameScreen.tileAt(tileX + 1, tileY);
		tileTypes[12] = GameScreen.tileAt(tileX, tileY + 1);
		return tileTypes[8];
	}

	/**
	 * Screen position and boxes from the position. The box is HALF_WIDTH each side and height
	 * tall, at least 10 pixels.
	 */
	final void updateHitboxes() {
		screenX = (posX >> 8) - GameScreen.cameraX;
		screenY = (posY >> 8) - GameScreen.cameraY;
		// 2560 is 10 << 8, the 10-pixel minimum box height.
		int h = height > 2560 ? height : 2560;
		bounds[0] = posX - HALF_WIDTH;
		bounds[1] = posY - h;
		bounds[2] = posX + HALF_WIDTH;
		bounds[3] = posY;
		// The poses copy bounds, so bounds must be set before they load.
		loadPose(0);
		loadPose(1);
		loadPose(2);
	}

	/**
	 * The sprite stands on the unit's screen position and mirrors with its flags.
	 */
	final void updateSprite() {
		if (animation != null) {
			// The sprite is drawn centred, so it is raised half the box height: the 2560 minimum
			// gives 2560 / 512 = 5 pixels.
			animation.setPosition(screenX, screenY - (height > 2560 ? height : 2560) / 512);
			animation.transform = flags & 3;
		}
	}

	final void integrate(int extraStepX, int extraStepY, int stepX, int stepY) {
		posX += stepX + extraStepX;
		posY += stepY + extraStepY;
	}

	final void postUpdate() {
		// Motion comes first so that the boxes and sprite follow the new position.
		posX += moveX + extraX;
		posY += moveY + extraY;
		updateHitboxes();
		updateSprite();
	}

	/**
	 * 0 the line box, 1 the rect, 2 the muzzle point of the current frame (all zero when the frame
	 * has none). Without art every pose is the unit's box, and a shot pose has its muzzle on frames
	 * 2 and 3.
	 */
	final void loadPose(int i) {
		switch (i) {
		case 0:
			System.arraycopy(bounds, 0, lineBox, 0, 4);
			break;
		case 1:
			System.arraycopy(bounds, 0, rect, 0, 4);
			break;
		default:
			hitbox[0] = hitbox[1] = hitbox[2] = hitbox[3] = 0;
			// Only frames 2 and 3 of a shot pose get a muzzle; every other frame leaves the point
			// at zero.
			if (animation != null && (animation.phase() == 2 || animation.phase() == 3) && isShotPose()) {
				// 3072 is 12 pixels in front of the unit, at three fifths of its height above the
				// feet; a height of 5120 (20 px) gives 3072, 12 px up.
				hitbox[0] = hitbox[2] = posX + (isFacingLeft() ? -3072 : 3072);
				hitbox[1] = hitbox[3] = posY - height * 3 / 5;
			}
			break;
		}
	}

	private boolean isShotPose() {
		int anim = currentAnim();
		if (kind == KIND_GUN) {
			// For the gun every animation from 5 up counts as a shot pose.
			return anim >= 5;
		}
		for (int i = 0; i < SHOT_POSES.length; i++) {
			if (SHOT_POSES[i] == anim) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A shot from the muzzle point of the current frame toward x, y.
	 */
	final void shootAt(int type, int x, int y) {
		GameScreen.spawnBullet(type, GameScreen.angleTo(x - hitbox[0], y - hitbox[1]), hitbox[0], hitbox[1], power,
				posX, posY, 0);
	}

	/**
	 * True when a level trigger with this id (-1 any) lies on the tile at x, y; handleTrigger then
	 * applies it.
	 */
	final boolean checkTrigger(int id, int x, int y) {
		// Fixed point to pixel to tile, e.g. 0x1E00 is pixel 30, which is tile 1.
		int tileX = (x >> 8) / 20, tileY = (y >> 8) / 20;
		for (int i = 0; i < GameScreen.triggerCount; i++) {
			int[] t = GameScreen.triggers[i];
			// The first match wins; an id other than -1 must equal the trigger's index in the
			// list.
			if (t[0] == tileX && t[1] == tileY && (id == -1 || id == i)) {
				// Kept for handleTrigger, which reads it and so must only follow a true return.
				trigger = t;
				return true;
			}
		}
		return false;
	}

	/**
	 * The trigger names the move to play (stats[3]) and the key bit that plays it (stats[4]).
	 */
	final void handleTrigger() {
		stats[3] = trigger[2];
		stats[4] = trigger[3];
	}

	/**
	 * In a scripted leap (23) the held left or right key picks the way; other states read the keys
	 * in their own code.
	 */
	final void readDirectionInput() {
		if (state != 23) {
			return;
		}
		if (GameScreen.isPressed(4112)) {
			faceTo(true);
		} else if (GameScreen.isPressed(8256)) {
			faceTo(false);
		}
	}

	/**
	 * Extra motion lasts one frame.
	 */
	final void clearExtraMotion() {
		extraX = 0;
		extraY = 0;
	}

	final void remove() {
		// Bit 0x8000 marks the unit removed, and isDead tests it before any health.
		flags |= 0x8000;
	}

	/**
	 * A scope hit: the head (0) takes all health, the body (1) 20 and the legs (2) 10.
	 */
	final void hitZone(int zone) {
		GameScreen.hurt(this, zone == 0 ? stats[9] : (zone == 1 ? 20 : 10));
		GameScreen.playSound(19);
	}

	final void react(int anim, int loops) {
		playAnim(anim, loops);
	}

	/**
	 * A unit can stand on floor (1, 8-10) and stairs (4-7); 0, 2 and 3 block.
	 */
	static boolean isOpen(int tile) {
		return tile == 1 || (tile >= 4 && tile <= 10);
	}

	static boolean isDead(MapState unit) {
		if ((unit.flags & 0x8000) != 0) {
			return true;
		}
		// A kind with no health stat (index below 0) dies only by removal.
		return GameScreen.healthIndex(unit.kind) >= 0 && unit.stats[GameScreen.healthIndex(unit.kind)] <= 0;
	}

	/**
	 * Dead, gone or hidden.
	 */
	static boolean isDisabled(MapState unit) {
		return isDead(unit) || (unit.flags & 0x20) != 0;
	}

	/**
	 * Damage of a hazard pickup by its type.
	 */
	static int damageFor(int type) {
		switch (type) {
		case 5:
			return 100;
		case 8:
		case 9:
			return 10;
		case 12:
		case 15:
			return 20;
		default:
			// Every other type deals 5.
			return 5;
		}
	}
}
