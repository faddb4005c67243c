import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

/**
 * The game canvas: loads the level, runs the loop and paints the 240x320 game. The world lives in
 * statics that the units read. The art is missing: every picture is a blank placeholder.
 */
final class GameScreen extends Canvas implements Runnable, DialogHandler {
	/**
	 * Target frame length in ms; run sleeps off whatever the frame leaves of it.
	 */
	static final int FRAME_MS = 60;
	// the level's units, pickups and bullets share these tables
	private static final int MAX_ACTORS = 64;

	static MIDlet midlet;
	static Display display;
	static Graphics graphics;
	static FontRenderer font;
	static String[] texts;
	static Image[] images;
	static Image[] spriteData;
	static Sprite swapSprite;

	static PlayerUnit player;
	static Object currentState;
	/**
	 * addActor gives null once all 64 slots are in use.
	 */
	static MapState[] actors = new MapState[MAX_ACTORS];
	static int actorCount;
	static MapState[] hittables = new MapState[MAX_ACTORS];
	static int hittableCount;
	static MapState[] pickups = new MapState[MAX_ACTORS];
	static int pickupCount;
	// {tile x, tile y, animation, key bit}
	static int[][] triggers = new int[MAX_ACTORS][];
	static int triggerCount;
	// {tile x, tile y, player state, animation, argument, facing (1 left)}
	private static int[][] posts = new int[MAX_ACTORS][];
	private static int postCount;
	// {tile x, tile y, first text, last text}; a tile x of -1 is a dialog already shown
	private static int[][] dialogs = new int[MAX_ACTORS][];
	private static int dialogCount;
	// the level's units in file order, for posts that name one
	private static MapState[] levelUnits = new MapState[MAX_ACTORS];

	static TextBubble mainBubble;
	static TextBubble overlay;
	static DialogHandler dialogHandler;

	/**
	 * map[row][column], one int per 20-pixel tile.
	 */
	static int[][] map;
	/**
	 * {left, top, right, bottom} in pixels; viewBounds uses the same order in fixed point (<< 8).
	 */
	static int[] mapBounds = new int[4];
	static int[] viewBounds = new int[4];
	static int cameraX, cameraY;
	static int scrollSpeed;
	static int[] counters = new int[8];
	static int frameDelta = FRAME_MS;
	static int frameCounter;
	static boolean slowMotion = false;
	static int slowFactor = 2;
	static boolean mapLocked = false;
	static volatile boolean paused = false;
	static boolean positionPending = false;
	private static int offsetX, offsetY;
	private static int hudMode;
	private static int shakeTimer;
	private static int hitFlash;
	private static boolean gameOver;
	private static boolean silent;

	// flags the units raise for the painter
	static boolean dirty, hudDirty, aimDirty, needsRepaint, layoutChanged, zoomChanged, repaintNeeded;
	static int dirty2;

	// key bits held now, gone down since the last frame (taken at the frame's start), and
	// gone down since the frame began
	private static int keysDown, keysNew, keysLatched;

	private static final Random rnd = new Random();
	// tan of 0 to 45 degrees, << 12
	private static final int[] TAN = new int[46];
	private static Thread loop;
	private static volatile boolean running;

	static {
		for (int i = 0; i <= 45; i++) {
			TAN[i] = (int) (Math.tan(Math.toRadians(i)) * 4096);
		}
	}

	GameScreen(MIDlet midlet, Display display) {
		GameScreen.midlet = midlet;
		GameScreen.display = display;
	}

	/**
	 * Loads the texts, the weapon table, the level and the placeholder art, creates the player,
	 * the units and the dialog panel, and starts the loop.
	 */
	final void init() {
		// the level is read off the UI thread while the rest is built; loadLevel then finds it cached
		new Thread(new ResourceLoader("/level.txt")).start();
		// A line "12 Hello" sets texts[12] to "Hello". A line with no space is skipped, and a
		// number above 255 throws.
		texts = new String[256];
		String[] lines = readLines("/texts.txt");
		for (int i = 0; i < lines.length; i++) {
			int space = lines[i].indexOf(' ');
			if (space > 0) {
				texts[Integer.parseInt(lines[i].substring(0, space))] = lines[i].substring(space + 1);
			}
		}
		lines = readLines("/weapons.txt");
		// Seven numbers per weapon line; a line with fewer throws at the copy.
		PlayerUnit.slotStats = new int[lines.length * 7];
		for (int i = 0; i < lines.length; i++) {
			int[] row = parseInts(lines[i]);
			System.arraycopy(row, 0, PlayerUnit.slotStats, i * 7, 7);
		}
		// width, height and colour of each placeholder: the units, then the dialog panel's parts
		images = makeArt(new int[] { 16, 48, 0x3060C0, 16, 48, 0xC03030, 20, 40, 0x909090, 24, 24, 0xE0C020, 20,
				4, 0xFFFFFF, 4, 4, 0xFFFF80, 12, 12, 0x40C040, 24, 16, 0x707070, 40, 8, 0xFFFFFF });
		// Entries of width 0 stay null; entry 6 is 10x10 and entry 8 is 236x80.
		spriteData = makeArt(new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 10, 0xFFFFFF, 0, 0,
				0, 236, 80, 0x102040 });
		font = new FontRenderer();
		dialogHandler = this;
		loadLevel();
		running = true;
		paused = false;
		loop = new Thread(this);
		loop.start();
	}

	/**
	 * Triples of width, height and colour; a width of 0 leaves that entry null.
	 */
	private static Image[] makeArt(int[] sizes) {
		Image[] art = new Image[sizes.length / 3];
		for (int i = 0; i < art.length; i++) {
			if (sizes[i * 3] == 0) {
				continue;
			}
			int w = sizes[i * 3], h = sizes[i * 3 + 1];
			art[i] = Image.createImage(w, h);
			Graphics g = art[i].getGraphics();
			g.setColor(sizes[i * 3 + 2]);
			g.fillRect(0, 0, w, h);
			// a light corner on the right shows which way a unit faces
			if (h >= 16) {
				g.setColor(0xFFFFFF);
				g.fillRect(w - 5, 3, 4, 4);
			}
		}
		return art;
	}

	private static String[] readLines(String path) {
		try {
			String text = new String(AppHelper.loadResource(path), "UTF-8");
			int count = 0;
			// At most one line per character plus one.
			String[] lines = new String[text.length() + 1];
			int start = 0;
			while (start < text.length()) {
				int end = text.indexOf('\n', start);
				if (end < 0) {
					end = text.length();
				}
				// trim also drops a trailing \r, so CRLF files read the same. Blank lines and
				// lines starting with ';' are skipped.
				String line = text.substring(start, end).trim();
				if (line.length() > 0 && !line.startsWith(";")) {
					lines[count++] = line;
				}
				start = end + 1;
			}
			String[] result = new String[count];
			System.arraycopy(lines, 0, result, 0, count);
			return result;
		} catch (IOException e) {
			// A missing resource ends the start as an unchecked exception.
			throw new RuntimeException("missing resource " + path);
		}
	}

	private static int[] parseInts(String line) {
		int[] values = new int[line.length()];
		int count = 0, start = 0;
		while (start < line.length()) {
			int end = line.indexOf(' ', start);
			if (end < 0) {
				end = line.length();
			}
			// Repeated spaces give empty pieces, which are skipped.
			if (end > start) {
				values[count++] = Integer.parseInt(line.substring(start, end));
			}
			start = end + 1;
		}
		int[] result = new int[count];
		System.arraycopy(values, 0, result, 0, count);
		return result;
	}

	/**
	 * Builds the world from /level.txt: the map rows, the player, units, pickups, triggers, posts
	 * and dialogs, each a line of its own.
	 */
	static void loadLevel() {
		String[] lines = readLines("/level.txt");
		// Only the counts are reset; the old entries stay until a new level overwrites them.
		actorCount = hittableCount = pickupCount = triggerCount = postCount = dialogCount = 0;
		overlay = null;
		swapSprite = null;
		scrollSpeed = 0;
		gameOver = false;
		ModalState.active = false;
		hudMode = 0;
		mainBubble = new TextBubble();
		int row = 0, units = 0;
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			String word = line.indexOf(' ') > 0 ? line.substring(0, line.indexOf(' ')) : line;
			// A row line is not parsed as numbers, because its tiles are hex digits.
			int[] v = word.equals("row") ? null : parseInts(line.substring(word.length()).trim());
			if (word.equals("map")) {
				// The map line has to come before any row line. Width v[0] and height v[1] are in
				// tiles; 30x40 tiles give 600x800 pixels.
				map = new int[v[1]][v[0]];
				mapBounds[2] = v[0] * 20;
				mapBounds[3] = v[1] * 20;
			} else if (word.equals("row")) {
				// Skips "row "; one hex digit per tile, and the row must be at least as long as
				// the map is wide.
				String tiles = line.substring(4);
				for (int x = 0; x < map[row].length; x++) {
					map[row][x] = Character.digit(tiles.charAt(x), 16);
				}
				row++;
			} else if (word.equals("player")) {
				player = new PlayerUnit();
				place(player, 0, v[0], v[1], images[0]);
				// 0x3200 is 50 pixels in fixed point; 0x2800 below is 40.
				player.height = 0x3200;
				player.stats[1] = player.stats[2] = v[2];
				player.power = v[3];
			} else if (word.equals("unit")) {
				// unit kind x y health first-text last-text
				MapState unit = addActor(v[0], v[1], v[2], images[v[0] == MapState.KIND_SOLDIER ? 1
						: (v[0] == MapState.KIND_GUN ? 7 : 2)]);
				unit.height = v[0] == MapState.KIND_SOLDIER ? 0x3200 : 0x2800;
				if (healthIndex(v[0]) >= 0) {
					unit.stats[healthIndex(v[0])] = v[3];
				}
				if (v[0] == 11) {
					unit.stats[23] = 1;
				} else if (v[0] == 19) {
					unit.stats[0] = 9;
				} else if (v[0] == MapState.KIND_GUN) {
					unit.stats[18] = unit.posX;
					// The gun's aim point starts 60 pixels (0x3C00) above it.
					unit.stats[19] = unit.posY - 0x3C00;
				}
				unit.stats[32] = v[4];
				unit.stats[33] = v[5];
				if (v[0] == MapState.KIND_SOLDIER || v[0] == 19) {
					// Only soldiers and kind 19 can be struck in melee.
					hittables[hittableCount++] = unit;
				}
				// The index is the unit's order among the unit lines, which is what a post in
				// state 72 names.
				levelUnits[units++] = unit;
			} else if (word.equals("pickup")) {
				// pickup type x y argument (weapon slot)
				MapState pickup = new MapState();
				place(pickup, 0, v[1], v[2], null);
				pickup.stats[0] = v[0];
				pickup.stats[1] = v[3];
				pickups[pickupCount++] = pickup;
			} else if (word.equals("trigger")) {
				triggers[triggerCount++] = v;
			} else if (word.equals("post")) {
				posts[postCount++] = v;
			} else if (word.equals("dialog")) {
				dialogs[dialogCount++] = v;
			} else if (word.equals("scroll")) {
				scrollSpeed = v[0];
			}
		}
		currentState = player;
		player.state = 0;
		resetCamera();
	}

	private static void place(MapState unit, int kind, int tileX, int tileY, Image art) {
		unit.kind = kind;
		// Tile centre in fixed point: tile 3 gives (60 + 10) << 8 = 17920.
		unit.posX = (tileX * 20 + 10) << 8;
		unit.posY = (tileY * 20 + 10) << 8;
		// -1 means no text to show near the unit; updateActors only starts a text at 0 or above.
		unit.stats[32] = -1;
		if (art != null) {
			unit.animation = new Sprite(art, 0, 0);
			unit.animation.play(0, -1);
		}
		unit.updateHitboxes();
	}

	private static MapState addActor(int kind, int tileX, int tileY, Image art) {
		if (actorCount >= MAX_ACTORS) {
			return null;
		}
		MapState unit = new MapState();
		place(unit, kind, tileX, tileY, art);
		// Frame 3 and slot 5 give 3 * 64 + 5 = 197.
		unit.id = frameCounter * MAX_ACTORS + actorCount;
		actors[actorCount++] = unit;
		return unit;
	}

	/**
	 * Index of the health stat of a kind, -1 for kinds that cannot be hurt.
	 */
	static int healthIndex(int kind) {
		switch (kind) {
		case 1:
			return 9;
		case 11:
			return 1;
		case 5:
			return 2;
		default:
			return -1;
		}
	}

	static void hurt(MapState unit, int damage) {
		int i = healthIndex(unit.kind);
		// A dead unit takes no more damage, and health never goes below 0.
		if (i < 0 || MapState.isDead(unit)) {
			return;
		}
		unit.stats[i] -= damage;
		if (unit.stats[i] <= 0) {
			unit.stats[i] = 0;
			unit.remove();
		}
	}

	public final void run() {
		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			if (!paused && isShown()) {
				// A slow frame is counted as 200 ms at most, so one stall cannot move the world
				// far. Time spent paused is never counted, because last moves on every pass.
				int delta = (int) (now - last);
				tick(delta > 200 ? 200 : delta);
				repaint();
				serviceRepaints();
			}
			last = now;
			long spent = System.currentTimeMillis() - now;
			try {
				// Sleeps at least 1 ms so the other threads get time even on a slow frame.
				Thread.sleep(spent < FRAME_MS ? FRAME_MS - spent : 1);
			} catch (InterruptedException e) {
				// shutdown interrupts the loop to end it.
				return;
			}
		}
	}

	/**
	 * One frame of the game.
	 */
	final void tick(int delta) {
		frameDelta = delta;
		frameCounter++;
		synchronized (GameScreen.class) {
			// Presses that come during this frame go to keysLatched and are seen in the next one.
			// This is the same lock the key handlers use.
			keysNew = keysLatched;
			keysLatched = 0;
		}
		if (gameOver) {
			// the game over screen waits for the death animation, then fire starts the level again
			if (player.animation.isDone() && isHeld(16416)) {
				loadLevel();
				return;
			}
			player.animation.advance(delta);
			if (player.animation.isDone()) {
				resetCamera();
			}
			return;
		}
		player.updateState(false);
		player.stateId = player.state;
		usePost();
		for (int i = 0; i < pickupCount; i++) {
			MapState pickup = pickups[i];
			// State 2 marks a pickup that has been taken.
			if (pickup.state != 2 && overlaps(pickup, player.bounds)) {
				int slot = player.activeSlot;
				// A weapon pickup is taken only if the slot really changed; ammo only if
				// addSlotAmmo accepts it.
				if (pickup.stats[0] == 2) {
					player.switchSlot(pickup.stats[1], 0);
					if (player.activeSlot != slot) {
						pickup.state = 2;
					}
				} else if (pickup.stats[0] == 3 && player.addSlotAmmo(1)) {
					pickup.state = 2;
					dirty = true;
				}
			}
		}
		// Pixel tile: posX 17920 >> 8 is 70, and 70 / 20 is tile 3.
		int tileX = (player.posX >> 8) / 20, tileY = (player.posY >> 8) / 20;
		for (int i = 0; i < dialogCount; i++) {
			// Only while no panel is showing. The -1 keeps a shown dialog from matching that tile
			// again.
			if (overlay == null && dialogs[i][0] == tileX && dialogs[i][1] == tileY) {
				dialogs[i][0] = -1;
				mainBubble.show(null, font, false, dialogs[i][2], dialogs[i][3], 0);
				overlay = mainBubble;
			}
		}
		if (overlay != null) {
			overlay.update();
			if (!overlay.isReady()) {
				overlay = null;
			}
		}
		updateActors();
		if (swapSprite != null) {
			swapSprite.update(delta);
			if (swapSprite.isDone()) {
				swapSprite = null;
			}
		}
		if (MapState.feedbackTimer > 0) {
			MapState.feedbackTimer--;
		}
		if (shakeTimer > 0) {
			shakeTimer--;
		}
		if (hitFlash > 0) {
			hitFlash--;
		}
		// On a post in state 72 the camera scrolls by scrollSpeed pixels a frame instead of
		// following the player.
		if (player.state == 72) {
			cameraX += scrollSpeed;
		} else if (!player.isBusy()) {
			resetCamera();
		}
		clampCamera();
		// Hitboxes and sprites are refreshed after all movement, so the next frame's tests see the
		// new places.
		for (int i = 0; i < actorCount; i++) {
			actors[i].updateHitboxes();
			actors[i].updateSprite();
		}
		player.updateHitboxes();
		player.updateSprite();
	}

	/**
	 * The action key on a post's tile puts the player in the post's state; in 34, 38 and 72 it
	 * leaves for standing.
	 */
	private static void usePost() {
		// Bit 1 is the 0 key.
		if (!isHeld(1)) {
			return;
		}
		if (player.state == 34 || player.state == 38 || player.state == 72) {
			player.lockedUnit = null;
			player.attackState = -1;
			player.setState(1);
			return;
		}
		// A post can only be entered from states 1 and 2.
		if (player.state != 1 && player.state != 2) {
			return;
		}
		int tileX = (player.posX >> 8) / 20, tileY = (player.posY >> 8) / 20;
		for (int i = 0; i < postCount; i++) {
			int[] post = posts[i];
			if (post[0] == tileX && post[1] == tileY) {
				// Snaps the player to the post's tile centre.
				player.posX = (tileX * 20 + 10) << 8;
				player.posY = (tileY * 20 + 10) << 8;
				player.moveX = player.moveY = 0;
				player.state = post[2];
				player.faceTo(post[5] == 1);
				boolean held = post[2] == 34 || post[2] == 38 || post[2] == 72;
				// The held states loop their animation (-1); the others play it once.
				player.playAnim(post[3], held ? -1 : 1);
				if (post[2] == 23) {
					player.pendingCommand = post[4];
				} else if (post[2] == 38) {
					player.attackState = post[4];
				} else if (post[2] == 72) {
					player.lockedUnit = levelUnits[post[4]];
				}
				return;
			}
		}
	}

	/**
	 * Other units get their animation, bullets fly, struck soldiers are hurt, and the gone are
	 * dropped.
	 */
	private static void updateActors() {
		for (int i = 0; i < actorCount; i++) {
			MapState unit = actors[i];
			if (unit.animation != null) {
				unit.animation.advance(frameDelta);
			}
			if (unit.kind == MapState.KIND_BULLET) {
				moveBullet(unit);
			} else if (unit.kind == MapState.KIND_EFFECT && unit.animation.isDone()) {
				// An effect ends when its one run is done.
				unit.remove();
			} else if (unit.state == 21) {
				// the melee strike
				unit.state = 0;
				hurt(unit, player.power * 2);
			}
			// Setting stats[32] to -1 means each unit's text starts only once, the first time the
			// player comes within 50 pixels.
			if (unit.stats[32] >= 0 && unit.overlay == null && distanceBetween(unit, player) <= 50) {
				unit.overlay = new TextBubble();
				unit.overlay.show(unit, font, false, unit.stats[32], unit.stats[33], 15);
				unit.stats[32] = -1;
			}
			if (unit.overlay != null) {
				unit.overlay.update();
				if (!unit.overlay.isReady()) {
					unit.overlay = null;
				}
			}
		}
		// Units whose flags hold 0x8000 are dropped, and the others keep their order.
		int kept = 0;
		for (int i = 0; i < actorCount; i++) {
			if ((actors[i].flags & 0x8000) == 0) {
				actors[kept++] = actors[i];
			}
		}
		for (int i = kept; i < actorCount; i++) {
			// The tail is nulled so that dropped units are no longer referenced.
			actors[i] = null;
		}
		actorCount = kept;
		kept = 0;
		for (int i = 0; i < hittableCount; i++) {
			if ((hittables[i].flags & 0x8000) == 0) {
				hittables[kept++] = hittables[i];
			}
		}
		hittableCount = kept;
	}

	private static void moveBullet(MapState bullet) {
		bullet.posX += bullet.stats[3];
		bullet.posY += bullet.stats[4];
		// stats[5] counts the frames the bullet has left. mapBounds is in pixels, hence the shift.
		if (--bullet.stats[5] < 0 || !contains(bullet.posX >> 8, bullet.posY >> 8, mapBounds)) {
			bullet.remove();
			return;
		}
		for (int i = 0; i < actorCount; i++) {
			MapState unit = actors[i];
			// the owner is the unit standing where the shot was fired from
			if (healthIndex(unit.kind) >= 0 && !MapState.isDead(unit)
					&& (unit.posX != bullet.stats[6] || unit.posY != bullet.stats[7])
					&& contains(bullet.posX, bullet.posY, unit.bounds)) {
				// Only the first unit hit, in table order, is hurt.
				hurt(unit, bullet.power);
				bullet.remove();
				return;
			}
		}
	}

	/**
	 * A shot that flies at the angle from the owner's muzzle point and hurts the first unit it
	 * meets.
	 */
	static void spawnBullet(int type, int angle, int muzzleX, int muzzleY, int power, int ownerX, int ownerY,
			int flags) {
		MapState bullet = addActor(MapState.KIND_BULLET, 0, 0, images[5]);
		if (bullet == null) {
			return;
		}
		bullet.posX = muzzleX;
		bullet.posY = muzzleY;
		bullet.flags = flags;
		bullet.power = power;
		double rad = Math.toRadians(angle);
		// 12 pixels a frame for 25 frames
		bullet.stats[0] = type;
		// Angle 0 gives stats[3] 3072 (12 << 8) and stats[4] 0; 25 frames carry a bullet 300
		// pixels.
		bullet.stats[3] = (int) (Math.cos(rad) * 12 * 256);
		bullet.stats[4] = (int) (Math.sin(rad) * 12 * 256);
		bullet.stats[5] = 25;
		bullet.stats[6] = ownerX;
		bullet.stats[7] = ownerY;
		playSound(6);
	}

	/**
	 * An effect unit that plays the animation once and is then removed.
	 */
	static MapState spawnEffect(int x, int y, int type, int anim) {
		MapState effect = addActor(MapState.KIND_EFFECT, 0, 0, images[3]);
		if (effect == null) {
			return null;
		}
		effect.posX = x;
		effect.posY = y;
		effect.stats[0] = type;
		effect.animation.play(anim, 1);
		effect.updateHitboxes();
		return effect;
	}

	/**
	 * Hurts the units within radius pixels (-1: 60) by damage (0: 50); quiet plays no sound, still
	 * does not shake the screen, hurtsPlayer reaches the player too.
	 */
	static void spawnExplosion(int x, int y, int radius, boolean quiet, boolean still, boolean hurtsPlayer,
			int damage) {
		// Any damage of 0 or less becomes 50.
		int reach = radius < 0 ? 60 : radius;
		int amount = damage > 0 ? damage : 50;
		MapState effect = spawnEffect(x, y, MapState.KIND_EFFECT, 22);
		for (int i = 0; i < actorCount; i++) {
			// Kinds with no health index are passed to hurt and ignored there.
			if (distanceTo(actors[i].posX, actors[i].posY, x, y) <= reach) {
				hurt(actors[i], amount);
			}
		}
		// Hitting the player needs the effect as its source, so there is no hit when the table is
		// full.
		if (hurtsPlayer && effect != null && distanceTo(player.posX, player.posY, x, y) <= reach) {
			player.takeHit(effect, amount, 2);
		}
		if (!quiet) {
			playSound(21);
		}
		if (!still) {
			shakeScreen(8);
		}
	}

	static void shakeScreen(int frames) {
		shakeTimer = frames;
	}

	static void onPlayerHit() {
		hitFlash = 3;
	}

	static void onPlayerDeath() {
		gameOver = true;
		ModalState.active = true;
	}

	static void playSound(int id) {
		if (silent) {
			return;
		}
		try {
			// MIDI note 60 + id % 24 for 40 ms at volume 40: sound 6 is note 66, sound 21 note 81.
			Manager.playTone(60 + id % 24, 40, 40);
		} catch (Exception e) {
			// a phone without a tone generator plays the game silent
			silent = true;
		}
	}

	/**
	 * Centres the view on the player.
	 */
	static void resetCamera() {
		// 120 and 160 are half of the 240x320 game.
		cameraX = (player.posX >> 8) - 120;
		cameraY = (player.posY >> 8) - 160;
		clampCamera();
	}

	private static void clampCamera() {
		// A map smaller than the screen keeps the camera at 0. A map 600 pixels wide lets cameraX
		// run from 0 to 360.
		cameraX = clamp(cameraX, 0, mapBounds[2] - 240 > 0 ? mapBounds[2] - 240 : 0);
		cameraY = clamp(cameraY, 0, mapBounds[3] - 320 > 0 ? mapBounds[3] - 320 : 0);
		viewBounds[0] = cameraX << 8;
		viewBounds[1] = cameraY << 8;
		viewBounds[2] = (cameraX + 240) << 8;
		viewBounds[3] = (cameraY + 320) << 8;
	}

	static void applyPosition(int left, int top) {
		offsetX = left;
		offsetY = top;
	}

	// input

	private static int keyBit(Canvas canvas, int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			// Keys 0 to 9 are bits 0 to 9, the directions and FIRE bits 10 to 14, star 16, pound
			// 18, the left soft key 19.
			return 1 << (keyCode - KEY_NUM0);
		}
		if (keyCode == KEY_STAR) {
			return 65536;
		}
		if (keyCode == KEY_POUND) {
			return 262144;
		}
		if (keyCode == -6) {
			// the left soft key picks the next target
			return 524288;
		}
		int action = 0;
		try {
			action = canvas.getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
		switch (action) {
		case UP:
			return 1 << 10;
		case DOWN:
			return 1 << 11;
		case LEFT:
			return 1 << 12;
		case RIGHT:
			return 1 << 13;
		case FIRE:
			return 1 << 14;
		default:
			return 0;
		}
	}

	protected final void keyPressed(int keyCode) {
		if (keyCode == -7) {
			// the right soft key opens the support page
			new UrlOpener(this).start();
			return;
		}
		int bit = keyBit(this, keyCode);
		synchronized (GameScreen.class) {
			keysDown |= bit;
			// Latching keeps a press that is released before the next frame begins.
			keysLatched |= bit;
		}
	}

	protected final void keyReleased(int keyCode) {
		int bit = keyBit(this, keyCode);
		synchronized (GameScreen.class) {
			// A release clears only keysDown, so a quick tap still reaches the next frame through
			// keysLatched.
			keysDown &= ~bit;
		}
	}

	/**
	 * A key of the mask is down now, or went down this frame.
	 */
	static boolean isPressed(int mask) {
		return ((keysDown | keysNew) & mask) != 0;
	}

	/**
	 * A key of the mask went down since the last frame: one answer per press.
	 */
	static boolean isHeld(int mask) {
		return (keysNew & mask) != 0;
	}

	static boolean isKeyPressed(int mask) {
		return isHeld(mask);
	}

	static boolean isHeldRaw(int mask) {
		return isHeld(mask);
	}

	static void clearInput() {
		synchronized (GameScreen.class) {
			keysDown = keysNew = keysLatched = 0;
		}
	}

	/**
	 * Forgets the keys of the mask until they go down again.
	 */
	static void clearKeys(int mask) {
		synchronized (GameScreen.class) {
			// keysLatched is kept, so a press made during this frame still shows in the next one.
			keysDown &= ~mask;
			keysNew &= ~mask;
		}
	}

	protected final void showNotify() {
		paused = false;
	}

	protected final void hideNotify() {
		paused = true;
	}

	/**
	 * Ends the loop and frees the game, so that a later start builds it anew.
	 */
	static void shutdown() {
		running = false;
		// Not when called from the loop itself, which would wait on its own thread.
		if (loop != null && loop != Thread.currentThread()) {
			loop.interrupt();
			// CLDC's Thread has no timed join: wait at most a second for the loop to end
			for (int i = 0; i < 50 && loop.isAlive(); i++) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
			}
		}
		loop = null;
		TextBubble.clearSprites();
		player = null;
		currentState = null;
		mainBubble = overlay = null;
		dialogHandler = null;
		swapSprite = null;
		texts = null;
		images = spriteData = null;
		for (int i = 0; i < MAX_ACTORS; i++) {
			actors[i] = hittables[i] = pickups[i] = levelUnits[i] = null;
		}
		actorCount = hittableCount = pickupCount = 0;
		map = null;
		midlet = null;
		display = null;
		GloftMC4M.gameScreen = null;
	}

	// dialog handler: an open panel takes the HUD (mode 8)

	public final void onDialogOpen() {
		hudMode = 8;
	}

	public final void onDialogClose() {
		hudMode = 0;
	}

	static void setHudMode(int mode) {
		hudMode = mode;
	}

	static int getHudMode() {
		return hudMode;
	}

	// world and geometry

	static int tileAt(int tileX, int tileY) {
		// Anything outside the map reads as tile 0. The width comes from the first row.
		if (map == null || tileY < 0 || tileY >= map.length || tileX < 0 || tileX >= map[0].length) {
			return 0;
		}
		return map[tileY][tileX];
	}

	static int tileAtPixel(int x, int y) {
		// Needed because Java division truncates: -5 / 20 is 0, which would read tile 0 of the
		// row.
		if (x < 0 || y < 0) {
			return 0;
		}
		return tileAt(x / 20, y / 20);
	}

	static int abs(int v) {
		return v < 0 ? -v : v;
	}

	static int clamp(int v, int lo, int hi) {
		return v < lo ? lo : (v > hi ? hi : v);
	}

	static int random(int lo, int hi) {
		// Both ends are included: random(-2, 2) gives -2 to 2.
		return lo + rnd.nextInt(hi - lo + 1);
	}

	/**
	 * Fixed point in, pixels out.
	 */
	static int distanceTo(int x1, int y1, int x2, int y2) {
		// dx 7680 (30 px) and dy 10240 (40 px) give 50.
		double dx = (x1 - x2) / 256.0, dy = (y1 - y2) / 256.0;
		return (int) Math.sqrt(dx * dx + dy * dy);
	}

	static int distanceBetween(MapState a, MapState b) {
		return distanceTo(a.posX, a.posY, b.posX, b.posY);
	}

	/**
	 * Angles are degrees, 0 right, 90 down, 180 left.
	 */
	static int angleTo(int dx, int dy) {
		int ax = abs(dx), ay = abs(dy);
		if (ax == 0 && ay == 0) {
			return 0;
		}
		// Works in the first octant and mirrors out: dx -10, dy 10 gives 45 and then 135; dx 10,
		// dy -10 gives 315.
		int a = ax >= ay ? atan(ay, ax) : 90 - atan(ax, ay);
		if (dx < 0) {
			a = 180 - a;
		}
		if (dy < 0) {
			a = 360 - a;
		}
		// Turns 360 into 0: dx 1000, dy -1 rounds to 0, and the dy mirror gives 360.
		return a % 360;
	}

	// degrees of the angle whose tangent is small / large, 0 to 45
	private static int atan(int small, int large) {
		// small <= large, so ratio runs 0 to 4096 in 12-bit fixed point.
		long ratio = ((long) small << 12) / large;
		int d = 0;
		while (d < 45 && TAN[d + 1] <= ratio) {
			d++;
		}
		// Rounds to the nearest whole degree.
		if (d < 45 && TAN[d + 1] - ratio < ratio - TAN[d]) {
			d++;
		}
		return d;
	}

	static int limitOf(int degrees) {
		return degrees;
	}

	static int angleOf(int angle) {
		// Java's % keeps the sign, so angleOf(-90) needs the + 360 to give 270.
		return (angle % 360 + 360) % 360;
	}

	static boolean intersects(int[] a, int[] b) {
		// Boxes are {left, top, right, bottom} with right and bottom outside the box, so boxes
		// that only touch do not intersect.
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}

	static boolean contains(int x, int y, int[] box) {
		return pointInRect(x, y, box[0], box[1], box[2], box[3]);
	}

	static boolean pointInRect(int x, int y, int left, int top, int right, int bottom) {
		return x >= left && x < right && y >= top && y < bottom;
	}

	static boolean overlaps(MapState unit, int[] box) {
		return intersects(unit.bounds, box);
	}

	// texts and drawing

	static String getText(int i) {
		return texts[i] == null ? "" : texts[i];
	}

	/**
	 * The higher of the two places for a bubble, kept on the screen.
	 */
	static int computeBubbleY(int a, int b) {
		int y = a < b ? a : b;
		return y < -42 ? -42 : y;
	}

	static void setDrawMode(int color) {
		graphics.setColor(color & 0xFFFFFF);
	}

	static void fillBox(int x, int y, int w, int h, int arcW, int arcH) {
		graphics.fillRoundRect(x, y, w, h, arcW, arcH);
	}

	static void drawBoxBorder(int x, int y, int w, int h, int arcW, int arcH) {
		graphics.drawRoundRect(x, y, w, h, arcW, arcH);
	}

	static void fillLabelBackground(Graphics g, int x, int y, int w, int h) {
		g.setColor(0x406080);
		g.fillRect(x, y, w, h);
	}

	private static final int[] TILE_COLORS = { 0x000000, 0x506050, 0x303030, 0x806040, 0x7080A0, 0x7080A0,
			0x7080A0, 0x7080A0, 0x587058, 0x70A070, 0x70A070 };

	protected final void paint(Graphics g) {
		graphics = g;
		// Nothing is drawn until the game is positioned and a level is loaded.
		if (positionPending || player == null) {
			return;
		}
		// Black fills the canvas around a game drawn off the origin.
		if (offsetX > 0 || offsetY > 0) {
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		// While shaking, each axis jumps by up to 2 pixels a frame.
		int dx = offsetX + (shakeTimer > 0 ? random(-2, 2) : 0), dy = offsetY + (shakeTimer > 0 ? random(-2, 2) : 0);
		g.translate(dx, dy);
		// The clip is set after the translate, so it is the game's own 240x320 area.
		g.setClip(0, 0, 240, 320);
		drawMap(g);
		for (int i = 0; i < pickupCount; i++) {
			MapState p = pickups[i];
			if (p.state != 2) {
				// hazards red, a weapon blue, ammo green
				g.setColor(p.stats[0] == 2 ? 0x4080FF : (p.stats[0] == 3 ? 0x40E040 : 0xE04040));
				g.fillRect((p.posX >> 8) - cameraX - 5, (p.posY >> 8) - cameraY - 5, 10, 10);
			}
		}
		for (int i = 0; i < actorCount; i++) {
			actors[i].animation.paint();
		}
		player.animation.paint();
		if (player.shadow != null) {
			player.shadow.paint();
		}
		if (player.target != null && !player.isBusy()) {
			int[] b = player.target.bounds;
			g.setColor(0xFF2020);
			g.drawRect((b[0] >> 8) - cameraX - 2, (b[1] >> 8) - cameraY - 2, (b[2] - b[0] >> 8) + 3,
					(b[3] - b[1] >> 8) + 3);
		}
		if ((player.state == 6 || player.state == 7) && player.stats[3] != -1) {
			// a trigger's move waits for its key
			font.setPalette(0);
			font.drawText(g, "!", player.screenX, player.screenY - 56, Graphics.HCENTER | Graphics.TOP);
		}
		for (int i = 0; i < actorCount; i++) {
			if (actors[i].overlay != null) {
				actors[i].overlay.draw();
			}
		}
		drawAim(g);
		drawHud(g);
		if (overlay != null) {
			overlay.draw();
		}
		if (hitFlash > 0) {
			g.setColor(0xFF0000);
			g.drawRect(0, 0, 239, 319);
			g.drawRect(1, 1, 237, 317);
		}
		if (gameOver) {
			font.setPalette(0);
			font.drawText(g, "GAME OVER", 120, 150, Graphics.HCENTER | Graphics.TOP);
			if (player.animation.isDone()) {
				font.drawText(g, "5: play again", 120, 170, Graphics.HCENTER | Graphics.TOP);
			}
		}
		// Undoes the offset and shake so the next paint starts from the canvas origin.
		g.translate(-dx, -dy);
	}

	private static void drawMap(Graphics g) {
		// The <= bound takes one more tile so partly visible tiles at the edges are drawn.
		for (int ty = cameraY / 20; ty <= (cameraY + 320) / 20; ty++) {
			for (int tx = cameraX / 20; tx <= (cameraX + 240) / 20; tx++) {
				int tile = tileAt(tx, ty), x = tx * 20 - cameraX, y = ty * 20 - cameraY;
				g.setColor(TILE_COLORS[tile]);
				g.fillRect(x, y, 20, 20);
				g.setColor(0x202020);
				if (tile >= 4 && tile <= 7) {
					// a bar on the side a stair leaves by
					int[] side = { 2, 0, 16, 4, 2, 16, 16, 4, 0, 2, 4, 16, 16, 2, 4, 16 };
					int s = (tile - 4) * 4;
					g.fillRect(x + side[s], y + side[s + 1], side[s + 2], side[s + 3]);
				} else if (tile == 9 || tile == 10) {
					g.drawLine(x, y + 19, x + 19, y);
				} else if (tile == 3) {
					g.drawRect(x + 2, y + 2, 15, 15);
				}
			}
		}
		for (int i = 0; i < postCount; i++) {
			int x = posts[i][0] * 20 - cameraX, y = posts[i][1] * 20 - cameraY;
			g.setColor(0xFFD020);
			g.drawRect(x + 1, y + 1, 17, 17);
			g.drawString(String.valueOf(posts[i][2]), x + 10, y + 4, Graphics.HCENTER | Graphics.TOP);
		}
	}

	private static void drawAim(Graphics g) {
		int cx = 120, cy = 118;
		if (player.engaged) {
			// the scope: dark outside its circle
			g.setColor(0);
			// Four rectangles blank everything outside the 140-pixel square around the scope
			// centre at 120, 118.
			g.fillRect(0, 0, 240, cy - 70);
			g.fillRect(0, cy + 70, 240, 320 - cy - 70);
			g.fillRect(0, cy - 70, cx - 70, 140);
			g.fillRect(cx + 70, cy - 70, 240 - cx - 70, 140);
			g.setColor(0xFF2020);
			g.drawArc(cx - 70, cy - 70, 140, 140, 0, 360);
			g.drawLine(cx - 70, cy, cx + 70, cy);
			g.drawLine(cx, cy - 70, cx, cy + 70);
		} else if (player.state == 38) {
			g.setColor(0xFF2020);
			g.drawLine(cx - 10, cy, cx + 10, cy);
			g.drawLine(cx, cy - 10, cx, cy + 10);
			if (player.attackState == 0 && PlayerUnit.lockTimer > 0) {
				// Each step of lockTimer adds 36 degrees clockwise from the top, so 10 steps close
				// the circle.
				g.drawArc(cx - 14, cy - 14, 28, 28, 90, -36 * PlayerUnit.lockTimer);
			}
		} else if (player.state == 72 && player.lockedUnit != null) {
			// 10752 is 42 pixels in fixed point, so the mark sits 42 pixels above the locked
			// unit's aim point.
			int x = (player.lockedUnit.stats[18] >> 8) - cameraX, y = (player.lockedUnit.stats[19] - 10752 >> 8) - cameraY;
			g.setColor(0xFF2020);
			g.drawRect(x - 6, y - 6, 12, 12);
			g.drawLine(x - 9, y, x + 9, y);
			g.drawLine(x, y - 9, x, y + 9);
		}
	}

	private static void drawHud(Graphics g) {
		g.setColor(0);
		// The HUD uses the bottom 18 pixels of the 320-pixel game.
		g.fillRect(0, 302, 240, 18);
		font.setPalette(0);
		font.drawText(g, "HP " + player.stats[2] + "/" + player.stats[1], 4, 304, Graphics.LEFT | Graphics.TOP);
		// A negative reserve is shown as "--".
		String reserve = player.stats[10] < 0 ? "--" : String.valueOf(player.stats[10]);
		font.drawText(g, "W" + player.activeSlot + " " + player.stats[9] + "/" + reserve, 236, 304,
				Graphics.RIGHT | Graphics.TOP);
		if (swapSprite != null) {
			swapSprite.setPosition(120, 311);
			swapSprite.paint();
		}
	}
}
