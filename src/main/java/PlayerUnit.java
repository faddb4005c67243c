/**
 * Drives the player-controlled unit one frame at a time. updateState reads input and runs a state
 * machine keyed on the integer state, and moveBy tests the queued motion against tiles and the
 * static moveBounds. Shooting, reloading and weapon swaps share the stats array with the slotStats
 * table (seven ints per slot), so queueAction, autoReload, state 17 and switchSlot all read and
 * write the same magazine and reserve counters. Each frame scanAttackers rebuilds nearbyUnits and
 * picks target, which queueAction, beginStep and the retreat checks then use. Aiming (state 38 or
 * engaged) moves the camera instead of the unit and runs the strike through updateEngaged and
 * attackStep, which share the static lockedTarget and lockTimer.
 */
final class PlayerUnit extends MapState {
	/**
	 * Left, top, right and bottom movement limits in pixels, shared by every instance; isPassable
	 * compares the unit's edges, shifted right by 8 bits, against them.
	 */
	public static int[] moveBounds = new int[4];
	MapState target;
	/**
	 * Fixed at eight, so at most eight units are listed per scan.
	 */
	private static int unitSlotCount = 8;
	/**
	 * Number of filled entries at the front of nearbyUnits; it is static, so it holds the count
	 * from the last instance that scanned.
	 */
	public static int nearbyCount = 0;
	private MapState[] nearbyUnits = new MapState[PlayerUnit.unitSlotCount];
	boolean canAct = true;
	boolean facingLeft = false;
	/**
	 * While false, updateState clears key mask 16350 at the start of each frame, so every later
	 * check on that mask sees nothing.
	 */
	boolean idleReady = true;
	/**
	 * Static toggle that lets state 3 spawn a bullet only on alternate frames; it is shared across
	 * instances.
	 */
	private static boolean fireReady = true;
	/**
	 * 0 means none. 1 nudges the unit up and 2 nudges it down while it walks into a blocking tile;
	 * beginStep sets the value and moveBy applies it.
	 */
	private int wallFollow = 0;
	/**
	 * Row index into slotStats, or -1 for no weapon. autoReload does nothing with -1, and the
	 * walking code answers it with animation 69.
	 */
	int activeSlot = -1;
	int previousSlot = -1;
	/**
	 * 1 up, 2 left, 3 down, 4 right, as the sign of the step each value produces in state 1 shows;
	 * 0 means none.
	 */
	public int moveDir = 0;
	public int pendingCommand = 0;
	/**
	 * A negative value is a backstep window that counts up toward 0, and 0 means no window.
	 * updateState sets -10 when the target is near, and state 10 adds one per frame.
	 */
	private int retreatTimer = 0;
	public boolean flipped = false;
	public boolean inCombat = false;
	public int waitFrames = 0;
	public int spawnDelay = 0;
	/**
	 * Frames during which takeHit ignores damage. updateState counts it down once per call, and
	 * setEffectCooldown arms it only from zero.
	 */
	private int cooldown = 0;
	/**
	 * Seven ints per slot: [0] is the magazine capacity, [2] the reload wait copied to stats[13],
	 * [3] the rounds spent per shot (also passed as the shot animation's speed), and [4] the
	 * reserve granted by syncSlotStats and addSlotAmmo.
	 */
	static int[] slotStats;
	/**
	 * Scratch offsets written by aimAngleTo and read by scoreTarget right after that call; being
	 * static, they hold only the last call's result.
	 */
	private static int lastDx = 0, lastDy = 0;
	private int targetAngle;
	private int lastHeading;
	/**
	 * Thirteen shot animations indexed by (angle + 15) / 30 in queueAction, so an angle just under
	 * 360 lands on index 12.
	 */
	private static int[] attackFrames = { 9, 10, 38, 39, 38, 10, 9, 11, 36, 37, 36, 11, 9 };
	/**
	 * Indexed the same way as attackFrames; queueAction uses this table when nextState is 4.
	 */
	private static int[] moveFrames = { 12, 12, 16, 17, 16, 12, 12, 13, 14, 15, 14, 13, 12 };
	/**
	 * Seven animations indexed by (angle + 30) / 60 in setState(39).
	 */
	private static int[] facingFrames = { 65, 66, 66, 65, 64, 64, 65 };
	/**
	 * Frames after a hit before regenerateHealth restores health; takeHit sets it to 30.
	 */
	private static int hitPauseTimer = 0;
	/**
	 * takeHit sets this, together with alertTimer = 6, on the first hit of a type that has no
	 * reaction of its own.
	 */
	static boolean alertTriggered = false;
	static int alertTimer = 0;
	/**
	 * Step of updateEngaged: 0 free aim, 1 leave, 2 a short camera shake after a shot, 3 pan
	 * toward the target, 4 lock and strike; stopEngage sets -1.
	 */
	private int phase;
	public int strikeCount = 0;
	public boolean engaged = false;
	/**
	 * Strike sequence in attackStep: -1 idle, 0 locking, 1 spawn the effect, 2 wait for it, 3
	 * judge the result.
	 */
	public int attackState = -1;
	/**
	 * Effect spawned in strike step 1; while it is set, state 38 ignores pan keys.
	 */
	private MapState effectActor;
	/**
	 * Camera pan speed in pixels per frame. readPanInput sets ±7, and each frame without input
	 * halves it: 7, 3, 1, 0.
	 */
	private int velocityX = 0;
	private int velocityY = 0;
	private int jitterTimer = 0;
	/**
	 * Idle sway that updateEngaged adds to the camera every fourth frame.
	 */
	private int jitterY = 0, jitterX = 0;
	/**
	 * Reticle point in pixels: the view centre (cameraX + 120, cameraY + 160) raised by 42.
	 */
	private int reticleX = 0, reticleY = 0;
	/**
	 * Unit the strike is locked on. It is static and shared with lockTimer, which must count 10
	 * frames before the strike may start.
	 */
	private static MapState lockedTarget = null;
	public static int lockTimer = 0;

	/**
	 * Restores the movement limits to the full map. It also records the current position in
	 * stats[6] and stats[7], the slots state 16 later jumps to, and zeroes stats[8], the frame
	 * counter that state uses.
	 */
	public final void reset() {
		moveBounds[0] = 0;
		moveBounds[1] = 0;
		moveBounds[2] = GameScreen.mapBounds[2];
		moveBounds[3] = GameScreen.mapBounds[3];
		stats[5] = 0;
		stats[6] = posX;
		stats[7] = posY;
		stats[8] = 0;
		canAct = true;
	}

	/**
	 * For the active slot, loads a full magazine (slotStats[slot*7]) into stats[9] and the slot's
	 * reserve into stats[10]. With no slot, only the charge count is touched.
	 */
	private void syncSlotStats() {
		if (activeSlot != -1) {
			stats[9] = slotStats[activeSlot * 7];
			stats[10] = slotStats[(activeSlot * 7) + 4];
			GameScreen.dirty = true;
		}
		// Writes stats[11] of the shared player, whichever instance calls this. stats[11] is the
		// charge count that must be above zero before retreatStep is called, and setState(39)
		// spends it.
		GameScreen.player.stats[11] = 2;
	}

	/**
	 * Key mask 16416 is the shot input; every state uses this one check to decide whether to call
	 * queueAction.
	 */
	private static boolean isConfirmPressed() {
		if (GameScreen.isPressed(16416) == true) {
			return true;
		}
		return false;
	}

	/**
	 * One frame of player logic. Animations advance every call, even on early returns. When
	 * groundedOnly is set, an airborne unit stops after the timers update.
	 */
	public final void updateState(boolean groundedOnly) {
		// Extra motion is cleared before anything else, so only this frame's cases can set it.
		clearExtraMotion();
		int delta = GameScreen.frameDelta;
		// Slow motion divides the animation step: a delta of 4 with slowFactor 2 advances frames
		// by 2. Integer division can make it 0.
		if (GameScreen.slowMotion == true) {
			delta /= GameScreen.slowFactor;
		}
		if (animation != null) {
			animation.advance(delta);
		}
		if (shadow != null) {
			shadow.advance(delta);
		}
		// Once the screen overlay has finished, the unit freezes after advancing its animations
		// unless it is aiming; this return also skips postUpdate.
		if (GameScreen.overlay != null && (GameScreen.overlay.isFinished() == true) && !isBusy()) {
			return;
		}
		if (idleReady == false) {
			GameScreen.clearKeys(16350);
		}
		// Cooldown is clamped at zero so that setEffectCooldown, which only arms it from zero, can
		// start a new one.
		cooldown--;
		if (cooldown <= 0) {
			cooldown = 0;
		}
		if (overlay != null) {
			overlay.update();
			// An overlay that reports not ready is dropped here, so later code sees null.
			if (overlay.isReady() == false) {
				overlay = null;
			}
		}
		// Everything above runs even while the unit is not grounded, so the timers keep counting.
		if (groundedOnly && (isGrounded() == false)) {
			return;
		}
		if (stats[5] != 0) {
			stats[5] = 0;
		}
		// Order matters. autoReload may switch to state 17 and checkHazards may change state
		// through takeHit before the switch reads state. scanAttackers must also set target before
		// the backstep check uses it.
		autoReload();
		checkHazards();
		scanAttackers();
		// a near target opens a 10-frame backstep window
		if ((target != null) && (retreatTimer == 0) && (isNear(target) == true)) {
			retreatTimer = -10;
		}
		checkSwapKey();
		regenerateHealth();
		readDirectionInput();
		// wallFollow survives only in states 2, 41 and 43; any other state drops it, so walking
		// starts fresh.
		if ((state != 2) && (state != 41) && (state != 43)) {
			wallFollow = 0;
		}
		// A carried object of kind 5 moves the unit by its own motion this frame.
		if ((carried != null) && (carried.kind == 5)) {
			posX += carried.moveX;
			posY += carried.moveY;
		}
		// a plain break leaves the switch for the walking code below; break handled skips it
		handled: {
			switch (state) {
			// First frame: resets the limits and the anchor, equips slot 2 with a full magazine
			// and switches to standing.
			case 0: {
				reset();
				activeSlot = 2;
				syncSlotStats();
				state = 1;
				playAnim(0, -1);
				idleReady = true;
				canAct = true;
				break handled;
			}
			case 1: {
				height = 12800;
				// Animation 7 moves one tile (5120, that is 20 pixels << 8) spread over its
				// frames; with 8 frames each step is 640.
				if (currentAnim() == 7) {
					switch (moveDir) {
					case 1:
						moveY = -(5120 / frameCount());
						break;
					case 2:
						moveX = -(5120 / frameCount());
						break;
					case 3:
						moveY = 5120 / frameCount();
						break;
					case 4:
						moveX = 5120 / frameCount();
						break;
					default:
						break;
					}
					posY += moveY;
					// When the move ends, the direction and steps are cleared so the next frame
					// starts still.
					if (animation.isDone() == true) {
						playAnim(0, -1);
						moveDir = 0;
						moveY = 0;
						moveX = 0;
					} else {
						applyMovement();
					}
				}
				if ((currentAnim() != 62) && (currentAnim() != 60)) {
					// Walking from standing: probeTiles refreshes tileTypes, and tileTypes[8] must
					// be open before any direction is taken.
					if ((GameScreen.isPressed(16350) == true) && (currentAnim() != 7)) {
						probeTiles();
						int anim = 3;
						int facing = (flags & 1) != 0 ? 1 : 0;
						if (MapState.isOpen(tileTypes[8]) == true) {
							if (GameScreen.isPressed(4112) == true) {
								// Pressing mask 4112 while facing bit 0 is clear, with a target
								// and an open backstep window, steps back in state 10 instead of
								// turning.
								if ((target != null) && (retreatTimer < 0) && (facing == 0)) {
									anim = 2;
									state = 10;
									retreatTimer = 0;
								} else {
									// retreatTimer is reset only when it is not negative, so an
									// open backstep window survives a turn.
									if (retreatTimer >= 0) {
										retreatTimer = 0;
									}
									faceTo(true);
								}
							}
							if (GameScreen.isPressed(8256) == true) {
								if ((target != null) && (retreatTimer < 0) && (facing != 0)) {
									anim = 2;
									state = 10;
									retreatTimer = 0;
								} else {
									if (retreatTimer >= 0) {
										retreatTimer = 0;
									}
									faceTo(false);
								}
							}
							if (GameScreen.isPressed(130) == true) {
								if (retreatTimer >= 0) {
									retreatTimer = 0;
								}
								faceTo(true);
							}
							if (GameScreen.isPressed(520) == true) {
								if (retreatTimer >= 0) {
									retreatTimer = 0;
								}
								faceTo(false);
							}
							// Animation 2 is the backstep pose and 3 the walk. State 2 hands the
							// next frames to the walking code after the switch.
							playAnim(anim, -1);
							if (state == 10) {
								break handled;
							}
							state = 2;
						}
					}
					// With no shot, mask 262144 spends a retreat charge when the target is near,
					// and mask 1 asks for an action that returns to state 1. Both paths then run
					// the walking code through the plain break.
					if (isConfirmPressed() == false) {
						if (GameScreen.isHeld(262144) == true) {
							if ((target != null) && (isNear(target) == true) && (stats[11] > 0)) {
								retreatStep();
							}
							break;
						}
						if (GameScreen.isHeld(1) == true) {
							requestAction(1);
						}
						break;
					}
					// A shot stops the unit and fires; queueAction records 1 as the state to
					// return to.
					moveX = 0;
					moveY = 0;
					queueAction(1);
				}
				break handled;
			}
			// State 2 has no code of its own: the plain break runs the walking code below.
			case 2:
				break;
			// Shooting pose. Animation 0 or 5 means the pose was replaced, so the state follows it
			// and returns early, skipping postUpdate.
			case 3: {
				if (currentAnim() == 0) {
					state = 1;
					return;
				}
				if (currentAnim() == 5) {
					state = 4;
					return;
				}
				// At the end of the pose, a held shot key with rounds left fires again; passing 3
				// keeps nextState. Releasing mask 16350 returns to nextState; otherwise input is
				// cleared and the pose stays.
				if (animation.isDone() == true) {
					if ((isConfirmPressed() == true) && (stats[9] > 0)) {
						queueAction(3);
						break handled;
					}
					if (GameScreen.isPressed(16350) == false) {
						resumeNextState();
						break handled;
					}
					GameScreen.clearInput();
					break handled;
				}
				// An all-zero hitbox means the pose has no muzzle point this frame.
				if ((hitbox[1] == 0) && (hitbox[3] == 0) && (hitbox[0] == 0) && (hitbox[2] == 0)) {
					break handled;
				}
				// fires on every other frame of the shooting pose
				if (fireReady) {
					// The bullet leaves from the hitbox point along lastHeading, the angle
					// queueAction chose, with this unit's power.
					GameScreen.spawnBullet(0, lastHeading, hitbox[0], hitbox[1], power, posX, posY, 0);
					fireReady = false;
					break handled;
				}
				fireReady = true;
				break handled;
			}
			// The state that isOnStairs leads to. A type 1 tile under the unit ends it with a
			// one-tile move up.
			case 4: {
				probeTiles();
				if (tileTypes[8] == 1) {
					playAnim(7, 1);
					state = 1;
					moveDir = 1;
					return;
				}
				// 0x1400 (5120) is lower than the 0x3200 height used while walking.
				height = 0x1400;
				if ((currentAnim() == 4) || (currentAnim() == 5)) {
					moveX = 0;
					moveY = 0;
				}
				if (((currentAnim() == 4) || (currentAnim() == 59)) && (animation.isDone() == true)) {
					playAnim(5, -1);
				}
				if ((GameScreen.isPressed(16350) == true) && (currentAnim() != 4) && (currentAnim() != 24)
						&& (MapState.isOpen(tileTypes[8]) == true)) {
					// Position units to pixels, then divided by the 20-pixel tile: posX 0x2D00 is
					// 45 pixels, tile 2.
					int tileX = (posX >> 8) / 20;
					int tileY = (posY >> 8) / 20;
					// Tile types 4 to 7 are exits. With the matching key, an open neighbour up
					// (4), down (5), left (6) or right (7) starts a one-tile move in state 1; a
					// closed neighbour keeps the unit standing here.
					if ((GameScreen.isPressed(1038) == true) && (tileTypes[8] == 4)) {
						if (MapState.isOpen(GameScreen.tileAt(tileX, tileY - 1)) == true) {
							playAnim(7, 1);
							state = 1;
							moveDir = 1;
							return;
						}
						playAnim(5, -1);
						state = 4;
						return;
					}
					if ((GameScreen.isPressed(2944) == true) && (tileTypes[8] == 5)) {
						if (MapState.isOpen(GameScreen.tileAt(tileX, tileY + 1)) == true) {
							playAnim(7, 1);
							state = 1;
							moveDir = 3;
							return;
						}
						playAnim(5, -1);
						state = 4;
						return;
					}
					if (GameScreen.isPressed(4242) == true) {
						faceTo(true);
						if (tileTypes[8] == 6) {
							if (MapState.isOpen(GameScreen.tileAt(tileX - 1, tileY)) == true) {
								playAnim(7, 1);
								state = 1;
								moveDir = 2;
								return;
							}
							playAnim(5, -1);
							state = 4;
							return;
						}
					}
					if (GameScreen.isPressed(8776) == true) {
						faceTo(false);
						if (tileTypes[8] == 7) {
							if (MapState.isOpen(GameScreen.tileAt(tileX + 1, tileY)) == true) {
								playAnim(7, 1);
								state = 1;
								moveDir = 4;
								return;
							}
							playAnim(5, -1);
							state = 4;
							return;
						}
					}
					// Any other direction starts stair walking in state 5.
					playAnim(6, -1);
					state = 5;
				}
				if (isConfirmPressed() == true) {
					moveX = 0;
					moveY = 0;
					queueAction(4);
					break handled;
				}
				if (GameScreen.isHeld(1) == true) {
					requestAction(4);
					break handled;
				}
				// The order of checks makes a shot win over an action, and an action win over a
				// retreat.
				if ((GameScreen.isHeld(262144) == true) && (target != null) && (isNear(target) == true)
						&& (stats[11] > 0)) {
					retreatStep();
				}
				break handled;
			}
			// Moving on stairs: each frame probes tiles, and steps are 0x400 vertically and 0x600
			// sideways. Pressing away from a type 6 or 7 exit starts the grab state 13 instead.
			case 5: {
				height = 0x1400;
				if (GameScreen.isPressed(16350) == true) {
					probeTiles();
					if (MapState.isOpen(tileTypes[8]) == true) {
						moveX = 0;
						moveY = 0;
						int tileX = (posX >> 8) / 20;
						int tileY = (posY >> 8) / 20;
						if (GameScreen.isPressed(1038) == true) {
							if (tileTypes[8] == 4) {
								if (MapState.isOpen(GameScreen.tileAt(tileX, tileY - 1)) == true) {
									playAnim(7, 1);
									state = 1;
									moveDir = 1;
									return;
								}
								playAnim(5, -1);
								state = 4;
								return;
							}
							// On a down exit (type 5) the up key does not move the unit, and the
							// same holds for the down key on an up exit below.
							if (tileTypes[8] != 5) {
								moveY = -0x400;
							}
						}
						if (GameScreen.isPressed(2944) == true) {
							if (tileTypes[8] == 5) {
								if (MapState.isOpen(GameScreen.tileAt(tileX, tileY + 1)) == true) {
									playAnim(7, 1);
									state = 1;
									moveDir = 3;
									return;
								}
								playAnim(5, -1);
								state = 4;
								return;
							}
							if (tileTypes[8] != 4) {
								moveY = 0x400;
							}
						}
						if (GameScreen.isPressed(4242) == true) {
							faceTo(true);
							if (tileTypes[8] == 6) {
								if (MapState.isOpen(GameScreen.tileAt(tileX - 1, tileY)) == true) {
									playAnim(7, 1);
									state = 1;
									moveDir = 2;
									return;
								}
								playAnim(5, -1);
								state = 4;
								return;
							}
							if (tileTypes[8] == 7) {
								moveX = 0;
								moveY = 0;
								playAnim(26, 1);
								state = 13;
								return;
							}
							moveX = -0x600;
						}
						if (GameScreen.isPressed(8776) == true) {
							faceTo(false);
							if (tileTypes[8] == 7) {
								if (MapState.isOpen(GameScreen.tileAt(tileX + 1, tileY)) == true) {
									playAnim(7, 1);
									state = 1;
									moveDir = 4;
									return;
								}
								playAnim(5, -1);
								state = 4;
								return;
							}
							if (tileTypes[8] == 6) {
								moveX = 0;
								moveY = 0;
								playAnim(26, 1);
								state = 13;
								return;
							}
							moveX = 0x600;
						}
						playAnim(6, -1);
						applyMovement();
					}
					// A type 1 tile ends stair movement.
					if (tileTypes[8] == 1) {
						playAnim(7, 1);
						state = 1;
						return;
					}
				} else {
					// Releasing the keys stops the unit on the stairs in state 4.
					moveX = 0;
					moveY = 0;
					playAnim(5, -1);
					state = 4;
				}
				if (isConfirmPressed() == true) {
					moveX = 0;
					moveY = 0;
					queueAction(4);
					break handled;
				}
				if (GameScreen.isHeld(1) == true) {
					requestAction(4);
				}
				break handled;
			}
			// Continues the hold only while the key matching moveDir is pressed; releasing it
			// falls back to state 7.
			case 6: {
				if (((moveDir == 3) && (GameScreen.isPressed(2944) == true))
						|| ((moveDir == 1) && (GameScreen.isPressed(1038) == true))
						|| ((moveDir == 2) && (GameScreen.isPressed(4242) == true))
						|| ((moveDir == 4) && (GameScreen.isPressed(8776) == true))) {
					if (animation.isDone() == true) {
						// stats[3] holds an animation to play and stats[4] a bit index. moveBy
						// sets stats[3] to -1 when it enters this state.
						if (stats[3] != -1) {
							// The bit becomes a key mask. Four single-bit values are replaced by
							// larger masks (1 << 2 = 4 becomes 1028); any other value is used as
							// is.
							int keys = 1 << stats[4];
							if (keys == 4) {
								keys = 1028;
							} else if (keys == 256) {
								keys = 2304;
							} else if (keys == 16) {
								keys = 4112;
							} else if (keys == 64) {
								keys = 8256;
							}
							if (GameScreen.isPressed(keys) == true) {
								playAnim(stats[3], 1);
								GameScreen.playSound(13);
								state = 12;
								return;
							}
						} else if (((moveDir == 2) && (GameScreen.isPressed(4242) == true))
								|| ((moveDir == 4) && (GameScreen.isPressed(8776) == true))) {
							playAnim(7, 1);
							state = 1;
						} else {
							playAnim(26, 1);
						}
					}
					probeTiles();
					// Triggers at the current position are checked on every frame of this state
					// and of state 7.
					if (checkTrigger(-1, posX, posY) == true) {
						handleTrigger();
					}
				} else {
					playAnim(26, -1);
					state = 7;
				}
				if (isConfirmPressed() == true) {
					moveX = 0;
					moveY = 0;
					queueAction(7);
					break handled;
				}
				if (GameScreen.isHeld(1) == true) {
					requestAction(7);
				}
				break handled;
			}
			// A stored animation whose key is pressed jumps to state 12. Pressing the moveDir key
			// again restarts the one-tile move, and any other direction goes to stair walking.
			case 7: {
				if (checkTrigger(-1, posX, posY) == true) {
					handleTrigger();
				}
				if (stats[3] != -1) {
					int keys = 1 << stats[4];
					if (keys == 4) {
						keys = 1028;
					} else if (keys == 256) {
						keys = 2304;
					} else if (keys == 16) {
						keys = 4112;
					} else if (keys == 64) {
						keys = 8256;
					}
					if (GameScreen.isPressed(keys) == true) {
						playAnim(stats[3], 1);
						GameScreen.playSound(13);
						state = 12;
						return;
					}
				}
				if (GameScreen.isPressed(16350) == true) {
					if (((moveDir != 3) || (GameScreen.isPressed(2944) == false))
							&& ((moveDir != 1) || (GameScreen.isPressed(1038) == false))
							&& ((moveDir != 2) || (GameScreen.isPressed(4242) == false))
							&& ((moveDir != 4) || (GameScreen.isPressed(8776) == false))) {
						playAnim(6, -1);
						state = 5;
						return;
					}
					playAnim(7, 1);
					state = 1;
				} else {
					playAnim(26, -1);
				}
				if (isConfirmPressed() == true) {
					moveX = 0;
					moveY = 0;
					queueAction(7);
					break handled;
				}
				if (GameScreen.isHeld(1) == true) {
					requestAction(7);
				}
				break handled;
			}
			case 8: {
				// Sound 11 plays while the animation is at phase 3.
				if (animation.phase() == 3) {
					GameScreen.playSound(11);
				}
				if (animation.isDone() == true) {
					GameScreen.dirty2 = 8;
					// At the end of animation 24, the position moves 75 pixels (0x4B00 >> 8)
					// toward the facing side.
					if (currentAnim() == 24) {
						if ((flags & 1) != 0) {
							posX -= 0x4B00;
						} else {
							posX += 0x4B00;
						}
					}
					probeTiles();
					// Off the stairs, moveDir 2 or 4 with its key held keeps walking in state 2;
					// the same moveDir with only other keys held stands.
					if (isOnStairs() != true) {
						if (GameScreen.isPressed(16350) == true) {
							switch (moveDir) {
							case 2:
								if (GameScreen.isPressed(4112) == true) {
									if (facingLeft == true) {
										setState(2);
										return;
									}
									playAnim(1, -1);
									state = 2;
									return;
								}
								playAnim(0, -1);
								state = 1;
								return;
							case 4:
								if (GameScreen.isPressed(8256) == true) {
									if (facingLeft == true) {
										setState(2);
										return;
									}
									playAnim(1, -1);
									state = 2;
									return;
								}
								playAnim(0, -1);
								state = 1;
								return;
							default:
								// Any other moveDir with keys held leaves the state as it is for
								// this frame.
								break handled;
							}
						}
						playAnim(0, -1);
						state = 1;
						return;
					}
					playAnim(5, -1);
					state = 4;
				}
				break handled;
			}
			case 9: {
				// Hit reaction: the knockback from takeHit is applied until the animation ends.
				if (animation.isDone() == true) {
					moveX = 0;
					moveY = 0;
					probeTiles();
					if (isOnStairs() == true) {
						playAnim(5, -1);
						state = 4;
						break handled;
					}
					playAnim(0, -1);
					state = 1;
					break handled;
				}
				applyMovement();
				break handled;
			}
			case 10: {
				// Backstep: moves 0x400 per frame toward the held side while retreatTimer is
				// negative. From -10 that allows at most 10 frames before standing.
				if (GameScreen.isPressed(12368) == true) {
					if (retreatTimer < 0) {
						if (GameScreen.isPressed(4112) == true) {
							moveX = -0x400;
						} else if (GameScreen.isPressed(8256) == true) {
							moveX = 0x400;
						}
						playAnim(2, -1);
						applyMovement();
					} else {
						moveX = 0;
						moveY = 0;
						playAnim(0, -1);
						state = 1;
					}
					retreatTimer++;
					break handled;
				}
				moveX = 0;
				moveY = 0;
				playAnim(0, -1);
				state = 1;
				break handled;
			}
			case 12: {
				// Animation 55 slides 0x800 per frame toward the facing side. When any animation
				// ends, the unit returns to the stairs or to standing.
				if ((currentAnim() == 55) && (animation.isDone() == false)) {
					moveX = 0x800;
					if ((flags & 1) != 0) {
						moveX = -2048;
					}
					applyMovement();
				}
				if (animation.isDone() == true) {
					moveX = 0;
					moveY = 0;
					probeTiles();
					if (isOnStairs() == true) {
						playAnim(5, -1);
						state = 4;
					} else {
						playAnim(0, -1);
						state = 1;
					}
				}
				break handled;
			}
			case 13: {
				// Grab: when the animation ends with a key pressed, tryGrab may start a lunge into
				// state 8; otherwise the pose repeats. With none of masks 32, 64 or 16350 active,
				// the unit returns to state 4.
				if (GameScreen.isPressed(16350) == true) {
					if (animation.isDone() == true) {
						if (tryGrab() == true) {
							state = 8;
							return;
						}
						playAnim(26, 1);
					}
					break handled;
				}
				if ((GameScreen.isHeld(32) != true) && (GameScreen.isHeld(64) != true)
						&& (GameScreen.isPressed(16350) != true)) {
					playAnim(5, -1);
					state = 4;
				}
				break handled;
			}
			case 16: {
				// Slide started by startSlide. After 10 frames the position is set exactly to
				// stats[6] and stats[7], which corrects what the /10 step lost: a difference of
				// 5125 moves 512 per frame, 5120 in all, 5 short.
				playAnim(6, -1);
				stats[8]++;
				if (stats[8] >= 10) {
					probeTiles();
					posX = stats[6];
					posY = stats[7];
					moveX = 0;
					moveY = 0;
					if (isOnStairs() == true) {
						if (GameScreen.isPressed(16350) == true) {
							playAnim(6, -1);
							state = 5;
						} else {
							playAnim(5, -1);
							state = 4;
						}
					} else {
						playAnim(0, -1);
						state = 1;
					}
					stats[8] = 0;
				}
				break handled;
			}
			case 17: {
				// Reload wait: stats[13] counts down from the slot's reload time. Below zero the
				// magazine refills from the reserve: with capacity 12, 3 loaded and 20 in reserve,
				// 9 move across and 11 remain; with 5 in reserve, all 5 move; a reserve of -1
				// fills the magazine and stays -1.
				stats[13]--;
				if (stats[13] < 0) {
					if ((stats[10] <= (slotStats[activeSlot * 7] - stats[9])) && (stats[10] != -1)) {
						stats[9] += stats[10];
						stats[10] = 0;
					} else {
						if (stats[10] != -1) {
							stats[10] -= slotStats[activeSlot * 7] - stats[9];
						}
						stats[9] = slotStats[activeSlot * 7];
					}
					GameScreen.dirty = true;
					resumeNextState();
					// Clearing shadow removes the reload effect that autoReload started.
					shadow = null;
				}
				break handled;
			}
			case 18: {
				// updateEngaged drives this state; with engaged false it does nothing.
				if (engaged == true) {
					updateEngaged();
				}
				break handled;
			}
			case 19: {
				// Death: all motion is held at zero, and the camera resets when the animation
				// ends. setState refuses to leave this state.
				moveX = 0;
				moveY = 0;
				extraX = 0;
				extraY = 0;
				if (animation.isDone() == true) {
					GameScreen.resetCamera();
				}
				break handled;
			}
			case 20: {
				// Melee strike begun by queueAction; it returns to standing once the animation
				// ends or is 0.
				if ((GameScreen.player.animation.currentAnim() == 18)
						&& (GameScreen.player.animation.phase() == 3)) {
					GameScreen.playSound(31);
				}
				if ((animation.isDone() == false) && (currentAnim() != 0)) {
					break handled;
				}
				state = 1;
				playAnim(0, -1);
				break handled;
			}
			case 23: {
				// pendingCommand 1 uses animation 45. Values other than 2 and 4 start animation 44
				// at once, while 2 and 4 wait for animation 42 to finish.
				if (pendingCommand == 1) {
					state = 24;
					playAnim(45, 1);
					break handled;
				}
				if ((pendingCommand != 2) && (pendingCommand != 4)) {
					readDirectionInput();
					state = 24;
					playAnim(44, 1);
					break handled;
				}
				if ((currentAnim() == 42) && (animation.isDone() == true)) {
					readDirectionInput();
					state = 24;
					playAnim(44, 1);
				}
				break handled;
			}
			case 24: {
				// Dash: unless pendingCommand is 1, moves 0xE00 per frame toward the facing side.
				// At the end, an open tile lands in state 12 and a closed one falls in state 29.
				if (pendingCommand != 1) {
					if ((flags & 1) != 0) {
						moveX = -0xe00;
					} else {
						moveX = 0xe00;
					}
				}
				if (animation.isDone() == true) {
					probeTiles();
					if (MapState.isOpen(tileTypes[8]) == true) {
						moveX = 0;
						moveY = 0;
						playAnim(55, 1);
						state = 12;
					} else {
						state = 29;
						playAnim(52, -1);
					}
				}
				break handled;
			}
			case 25: {
				// When the animation ends, dirty2 is set to 16 and the unit goes to the stairs
				// state or slides out through state 12.
				if (animation.isDone() == true) {
					GameScreen.dirty2 = 16;
					probeTiles();
					if (isOnStairs() == true) {
						playAnim(5, -1);
						state = 4;
					} else {
						GameScreen.playSound(13);
						playAnim(55, 1);
						state = 12;
					}
				}
				GameScreen.setHudMode(1);
				break handled;
			}
			case 26: {
				// States 26 to 28 chain: 26 waits for its animation, 27 starts animation 49 and
				// moves on at once, and 28 sets power 20 at phase 2.
				if (animation.isDone() == true) {
					state = 27;
					int anim = 47;
					if (currentAnim() == 53) {
						anim = 54;
					}
					playAnim(anim, -1);
				}
				break handled;
			}
			case 27: {
				state = 28;
				playAnim(49, 1);
				break handled;
			}
			case 28: {
				if (animPhase() == 2) {
					power = 20;
				}
				if (animation.isDone() == true) {
					GameScreen.dirty2 = 32;
					// When done, the unit moves 16 pixels (0x1000) toward the facing side.
					if (isFacingLeft() == true) {
						posX -= 0x1000;
					} else {
						posX += 0x1000;
					}
					int tileX = (posX >> 8) / 20, tileY = (posY >> 8) / 20;
					// snap back onto an open tile below or above
					if (MapState.isOpen(GameScreen.tileAt(tileX, tileY)) != true) {
						if (MapState.isOpen(GameScreen.tileAt(tileX, tileY + 1)) == true) {
							// Centre of the tile below: tileY 3 gives ((4 * 20) + 10) << 8 =
							// 23040.
							posY = (((tileY + 1) * 20) + 10) << 8;
						} else if (MapState.isOpen(GameScreen.tileAt(tileX, tileY - 1)) == true) {
							posY = (((tileY - 1) * 20) + 10) << 8;
						}
					}
					state = 1;
					playAnim(0, -1);
				}
				break handled;
			}
			case 29: {
				// Falling: extraY pushes 0x200 per frame until probeTiles finds an open tile, then
				// the unit lands in state 25.
				this.extraY = 0x200;
				probeTiles();
				if (MapState.isOpen(tileTypes[8]) == true) {
					moveX = 0;
					moveY = 0;
					extraX = 0;
					this.extraY = 0;
					state = 25;
					playAnim(46, 1);
					GameScreen.setHudMode(1);
				}
				break handled;
			}
			case 30: {
				// After the animation, the unit moves one tile (0x1400, 20 pixels) down and
				// forward, then falls.
				if (animation.isDone() == true) {
					posY += 0x1400;
					if (isFacingLeft()) {
						posX -= 0x1400;
					} else {
						posX += 0x1400;
					}
					state = 29;
					playAnim(52, -1);
				}
				break handled;
			}
			case 34: {
				// Free movement: state 35 moves 1792 sideways or 1280 vertically while mask 16350
				// is pressed, and releasing it returns to 34.
				moveX = 0;
				if (GameScreen.isPressed(16350) == true) {
					state = 35;
					playAnim(3, -1);
				}
				if (isConfirmPressed() == true) {
					moveX = 0;
					moveY = 0;
					queueAction(34);
					break handled;
				}
				if (GameScreen.isHeld(1) == true) {
					requestAction(34);
				}
				break handled;
			}
			case 35: {
				if (GameScreen.isPressed(16350) == true) {
					moveX = 0;
					moveY = 0;
					if (GameScreen.isPressed(4112) == true) {
						moveX = -1792;
						faceTo(true);
					} else if (GameScreen.isPressed(8256) == true) {
						moveX = 1792;
						faceTo(false);
					} else if (GameScreen.isPressed(1028) == true) {
						moveY = -1280;
					} else if (GameScreen.isPressed(2304) == true) {
						moveY = 1280;
					}
					playAnim(3, -1);
				} else {
					moveX = 0;
					moveY = 0;
					state = 34;
					playAnim(0, -1);
				}
				if (isConfirmPressed() == true) {
					moveX = 0;
					moveY = 0;
					queueAction(34);
					break handled;
				}
				if (GameScreen.isHeld(1) == true) {
					requestAction(34);
				}
				break handled;
			}
			case 38: {
				// Aiming with the camera: pan keys count only when nothing is paused, no overlay
				// is running, HUD mode is not 8 and no strike effect exists. The camera then moves
				// by the velocity.
				if ((GameScreen.isPressed(16350) == true) && (GameScreen.paused != true)
						&& ((GameScreen.overlay == null)
								|| ((GameScreen.overlay != null) && (GameScreen.overlay.isFinished() != true)))
						&& (GameScreen.getHudMode() != 8) && (effectActor == null)) {
					readPanInput();
				} else {
					velocityX /= 2;
					velocityY /= 2;
				}
				GameScreen.cameraX += velocityX;
				GameScreen.cameraY += velocityY;
				// Holding the raw shot key starts engagement through requestAction(38), but only
				// when no strike is running.
				if ((GameScreen.paused != true)
						&& ((GameScreen.overlay == null)
								|| ((GameScreen.overlay != null) && (GameScreen.overlay.isFinished() != true)))
						&& (GameScreen.getHudMode() != 8) && (GameScreen.isHeldRaw(16416) == true)
						&& (attackState == -1) && (ModalState.active != true)) {
					requestAction(38);
				}
				if (attackState != -1) {
					attackStep();
				}
				break handled;
			}
			case 39:
			case 40: {
				// Retreat shot: when pose 2 has a muzzle point, sound 8 plays and a shot goes to
				// the target, or 120 pixels ahead when there is none.
				if (animation.isDone() == true) {
					if (isOnStairs() == true) {
						setState(4);
					} else {
						setState(1);
					}
					GameScreen.dirty = true;
					break handled;
				}
				loadPose(2);
				if ((hitbox[1] == 0) && (hitbox[3] == 0) && (hitbox[0] == 0) && (hitbox[2] == 0)) {
					break handled;
				}
				GameScreen.playSound(8);
				if (target != null) {
					shootAt(8, target.posX, target.posY);
					break handled;
				}
				// The offset is in pixels and shifted into position units: 120 << 8 = 30720.
				int offset = 120;
				if (isFacingLeft()) {
					offset = -120;
				}
				shootAt(8, posX + (offset << 8), posY);
				break handled;
			}
			case 50: {
				// When the animation ends, the unit stands and gets 32 frames in which takeHit
				// ignores damage, unless a cooldown is already running.
				if (animation.isDone() == true) {
					moveX = 0;
					moveY = 0;
					setState(1);
					setEffectCooldown(32);
				}
				applyMovement();
				break handled;
			}
			case 71: {
				// Leaves as soon as animation 67 ends or is replaced.
				moveY = 0;
				moveX = 0;
				if ((animation.isDone() == true) || (currentAnim() != 67)) {
					setState(1);
				}
				break handled;
			}
			case 72: {
				// Steers lockedUnit. stats[18] and stats[19] hold its aim point, which scrolls
				// with the screen each frame and moves 0xD00 (13 pixels) for each pressed
				// direction.
				lockedUnit.stats[18] += GameScreen.scrollSpeed << 8;
				if (GameScreen.isPressed(16350) == true) {
					int aimX = lockedUnit.stats[18], aimY = lockedUnit.stats[19];
					if (GameScreen.isPressed(8776) == true) {
						aimX += 0xD00;
					}
					if (GameScreen.isPressed(4242) == true) {
						aimX -= 0xD00;
					}
					if (GameScreen.isPressed(1038) == true) {
						aimY -= 0xD00;
					}
					if (GameScreen.isPressed(2944) == true) {
						aimY += 0xD00;
					}
					// The aim point stays 3584 (14 pixels) inside the view. The top margin adds
					// 10752 (42 pixels), the same offset that is subtracted when the angle and
					// rect checks use the point.
					int clampedX = GameScreen.clamp(aimX, GameScreen.viewBounds[0] + 3584,
							GameScreen.viewBounds[2] - 3584);
					int clampedY = GameScreen.clamp(aimY, GameScreen.viewBounds[1] + 10752 + 3584,
							GameScreen.viewBounds[3] - 3584);
					lockedUnit.stats[18] = clampedX;
					lockedUnit.stats[19] = clampedY;
					lockedUnit.posX = posX;
					lockedUnit.posY = posY;
				}
				// Animations 5 and up fire: a nonzero muzzle point sends a bullet from it toward
				// the aim point.
				if (lockedUnit.animation.currentAnim() >= 5) {
					lockedUnit.loadPose(2);
					if ((lockedUnit.hitbox != null) && (lockedUnit.hitbox[0] != 0) && (lockedUnit.hitbox[1] != 0)) {
						lastHeading = GameScreen.angleTo(lockedUnit.stats[18] - lockedUnit.hitbox[0],
								lockedUnit.stats[19] - lockedUnit.hitbox[1] - 10752);
						GameScreen.spawnBullet(0, lastHeading, lockedUnit.hitbox[0], lockedUnit.hitbox[1], power,
								lockedUnit.posX, lockedUnit.posY, 0);
					}
				}
				// Pose 10 is used when the aim point lies inside the unit's rect (with its bottom
				// raised 20 pixels) or within 5 pixels of the view's left edge. Otherwise the pose
				// is 5 or 6 beyond 120 pixels from that edge and 7 or 8 nearer, each pair split by
				// whether the aim point is below the rect's vertical middle.
				int pose = 10;
				lockedUnit.loadPose(1);
				if ((lockedUnit.rect != null) && (GameScreen.pointInRect(lockedUnit.stats[18], lockedUnit.stats[19] - 10752,
						lockedUnit.rect[0], lockedUnit.rect[1], lockedUnit.rect[2], lockedUnit.rect[3] - 5120) != true)
						&& (lockedUnit.stats[18] > (GameScreen.viewBounds[0] + 1280))) {
					if (lockedUnit.stats[18] > (GameScreen.viewBounds[0] + 30720)) {
						if ((lockedUnit.stats[19] - 10752) > ((lockedUnit.rect[1] + lockedUnit.rect[3]) >> 1)) {
							pose = 5;
						} else {
							pose = 6;
						}
					} else if ((lockedUnit.stats[19] - 10752) > ((lockedUnit.rect[1] + lockedUnit.rect[3]) >> 1)) {
						pose = 7;
					} else {
						pose = 8;
					}
				}
				if (lockedUnit.animation.currentAnim() != pose) {
					lockedUnit.playAnim(pose, -1);
				}
				break handled;
			}
			case 73: {
				// When animation 70 ends, the unit moves 50 pixels (12800) toward the facing side
				// and slides out in state 12.
				if ((animation.isDone() == true) && (animation.currentAnim() == 70)) {
					if (isFacingLeft()) {
						posX -= 12800;
					} else {
						posX += 12800;
					}
					playAnim(55, 1);
					GameScreen.setHudMode(1);
					state = 12;
				}
				GameScreen.setHudMode(4);
				break handled;
			}
			default:
				break handled;
			}
			// Walking code shared by state 2 and the plain breaks of state 1. Animations 60 and 62
			// block it, and height is 0x3200 while walking.
			if ((currentAnim() != 62) && (currentAnim() != 60)) {
				height = 0x3200;
				if (GameScreen.isPressed(16350) == true) {
					probeTiles();
					if (MapState.isOpen(tileTypes[8]) == true) {
						moveX = 0;
						moveY = 0;
						int anim = 3;
						// Keys combine. Masks 1028 and 2304 set a vertical step of 0x500, and 4112
						// and 8256 call beginStep with turnKeys true. The four single masks set a
						// vertical step and a sideways step with no backstep.
						if (GameScreen.isPressed(1028) == true) {
							moveY = -0x500;
							if (inCombat == true) {
								anim = 3;
							}
						}
						if (GameScreen.isPressed(2304) == true) {
							moveY = 0x500;
							if (inCombat == true) {
								anim = 3;
							}
						}
						if (GameScreen.isPressed(4112) == true) {
							anim = beginStep(true, true, 0x700);
						}
						if (GameScreen.isPressed(8256) == true) {
							anim = beginStep(false, true, 0x700);
						}
						if (GameScreen.isPressed(2) == true) {
							moveY = -0x500;
							beginStep(true, false, 0x700);
						}
						if (GameScreen.isPressed(128) == true) {
							moveY = 0x500;
							beginStep(true, false, 0x700);
						}
						if (GameScreen.isPressed(8) == true) {
							moveY = -0x500;
							beginStep(false, false, 0x700);
						}
						if (GameScreen.isPressed(512) == true) {
							moveY = 0x500;
							beginStep(false, false, 0x700);
						}
						// With no weapon, the plain walk (3) becomes animation 69; the backstep
						// (2) is kept.
						if ((GameScreen.player.activeSlot == -1) && (anim == 3)) {
							anim = 69;
						}
						playAnim(anim, -1);
						applyMovement();
					}
				} else {
					moveX = 0;
					moveY = 0;
					// Releasing the keys returns to standing unless animation 60, 62, 64, 65 or 66
					// is playing.
					if ((currentAnim() != 60) && (currentAnim() != 62) && (currentAnim() != 65) && (currentAnim() != 64)
							&& (currentAnim() != 66)) {
						playAnim(0, -1);
						state = 1;
					}
				}
				// A shot wins over an action when both are pressed.
				if (isConfirmPressed() == true) {
					moveX = 0;
					moveY = 0;
					queueAction(1);
				} else if (GameScreen.isHeld(1) == true) {
					requestAction(1);
				}
			}
		}
		// Cases that return instead of breaking skip postUpdate for this frame.
		postUpdate();
	}

	private void checkSwapKey() {
		// Mask 65536 swaps back to previousSlot in mode 1, but not while the swap sprite still
		// exists.
		if ((GameScreen.isHeld(65536) == true) && (GameScreen.swapSprite == null)) {
			switchSlot(previousSlot, 1);
		}
	}

	public final boolean addSlotAmmo(int i) {
		// Adds one slot-2 reserve grant to whichever side holds slot 2: the active reserve
		// stats[10] or the stored one stats[18]. A reserve of -1 is left alone, yet the call still
		// returns true because slot 2 is equipped; false means slot 2 is in neither position.
		if ((2 != activeSlot) && (2 != previousSlot)) {
			return false;
		}
		if ((GameScreen.player.stats[10] != -1) && (2 == activeSlot)) {
			GameScreen.player.stats[10] += slotStats[(activeSlot * 7) + 4];
		} else if ((GameScreen.player.stats[18] != -1) && (2 == previousSlot)) {
			GameScreen.player.stats[18] += slotStats[(previousSlot * 7) + 4];
		}
		return true;
	}

	public final void switchSlot(int slot, int mode) {
		int allowed = 0;

		// Swaps only when slot 1 is in neither position and the state is one of those listed. Mode
		// 0 equips slot with a full load and stores the current counters in stats[17] and
		// stats[18] the first time. Mode 1 exchanges the counter pairs: active 5/20 with stored
		// 12/-1 becomes active 12/-1 with 5/20 stored.
		if ((activeSlot == 1) || (previousSlot == 1)) {
			allowed = 0;
		} else if ((state != 4) && (state != 1) && (state != 2) && (state != 3) && (state != 71)
				&& (state != 34) && (state != 35) && (state != 6) && (state != 7)) {
			allowed = 0;
		} else {
			allowed = 1;
		}
		if (allowed == 0) {
			return;
		}
		switch (mode) {
		case 0: {
			if (previousSlot == -1) {
				previousSlot = activeSlot;
				stats[17] = stats[9];
				stats[18] = stats[10];
			}
			activeSlot = slot;
			GameScreen.player.syncSlotStats();
			break;
		}
		case 1: {
			if (previousSlot == -1) {
				return;
			}
			previousSlot = activeSlot;
			activeSlot = slot;
			int savedAmmo = stats[17];
			int savedReserve = stats[18];
			stats[17] = stats[9];
			stats[18] = stats[10];
			stats[9] = savedAmmo;
			stats[10] = savedReserve;
			break;
		}
		default:
			break;
		}
		// checkSwapKey blocks further swaps while this sprite is non-null.
		if (GameScreen.swapSprite == null) {
			GameScreen.swapSprite = new Sprite(GameScreen.images[8], 0, 0);
		}
		int swapping = 0;
		// Slot 1 plays the standing animation; slot 2 plays 58 or 59 depending on the stairs.
		switch (slot) {
		case 1: {
			playAnim(0, -1);
			break;
		}
		case 2: {
			swapping = 1;
			break;
		}
		default:
			break;
		}
		GameScreen.playSound(9);
		if (swapping != 0) {
			if (isOnStairs() == true) {
				playAnim(59, 1);
			} else {
				playAnim(58, 1);
			}
		}
		GameScreen.swapSprite.play(0, 1);
		GameScreen.dirty = true;
	}

	public final void setState(int newState) {
		// Plays the entry animation for the new state, then stores the state; from state 19 no
		// change is accepted. States without a case keep their current animation.
		if (state == 19) {
			return;
		}
		switch (newState) {
		case 1: {
			playAnim(0, -1);
			break;
		}
		case 2: {
			playAnim(1, -1);
			break;
		}
		case 4: {
			playAnim(5, -1);
			break;
		}
		case 17: {
			moveX = 0;
			moveY = 0;
			extraX = 0;
			extraY = 0;
			probeTiles();
			if (isOnStairs() == true) {
				playAnim(59, 1);
			} else {
				playAnim(58, 1);
			}
			break;
		}
		case 19: {
			playAnim(23, 1);
			break;
		}
		case 29: {
			playAnim(52, -1);
			break;
		}
		case 39:
		case 40: {
			moveX = 0;
			moveY = 0;
			extraX = 0;
			extraY = 0;
			int anim = 57;
			if (newState == 39) {
				// Each entry into state 39 spends one charge, clamped at zero.
				stats[11]--;
				if (stats[11] <= 0) {
					stats[11] = 0;
				}
				int angle = GameScreen.angleOf(targetAngle);
				// Sectors of 60 degrees rounded to the nearest: an angle of 100 gives 130 / 60 =
				// 2, which selects facingFrames[2].
				int sector = (angle + 30) / 60;
				anim = facingFrames[sector];
				GameScreen.aimDirty = true;
			}
			playAnim(anim, 1);
			break;
		}
		case 71: {
			playAnim(67, 1);
			break;
		}
		default:
			break;
		}
		state = newState;
	}

	private void applyMovement() {
		// Both axes are tested from the same start point in separate moveBy calls, so a blocked
		// side zeroes only its own axis.
		int startX = posX, startY = posY;
		if (moveX != 0 || extraX != 0) {
			moveBy(startX, startY, moveX, 0, extraX, 0, true);
		}
		if (moveY != 0 || extraY != 0) {
			moveBy(startX, startY, 0, moveY, 0, extraY, false);
		}
	}

	/**
	 * Test move: integrate advances the position so tiles, hitboxes and sprite can be checked. The
	 * end then restores x and y (or a snapped tile centre) and keeps only the allowed steps in
	 * moveX, moveY, extraX and extraY.
	 */
	private void moveBy(int x, int y, int stepX, int stepY, int extraStepX, int extraStepY, boolean horizontal) {
		// tile is the value probeTiles returns for the start position; the state 5 rules below
		// read it.
		int tile = probeTiles(), snapped = 0;
		integrate(extraStepX, extraStepY, stepX, stepY);
		updateHitboxes();
		animation.setPosition(screenX, screenY);
		updateSprite();
		// Walking onto stairs snaps the unit to the tile centre, drops all steps and switches to
		// state 4.
		if (state == 2) {
			if (isOnStairs()) {
				// snap to the centre of the current tile and stand on the stairs
				int tileX = (posX >> 8) / 20;
				int tileY = (posY >> 8) / 20;
				// Tile centre: tileX 2 gives ((2 * 20) + 10) << 8 = 12800.
				x = ((tileX * 20) + 10) << 8;
				y = ((tileY * 20) + 10) << 8;
				stepX = 0;
				extraStepX = 0;
				stepY = 0;
				extraStepY = 0;
				playAnim(4, 1);
				state = 4;
				moveDir = 0;
				snapped = 1;
			}
		} else if (state == 5) {
			// Stair walking: the neighbour in the step's direction decides. A type 1, or 8 and
			// above, snaps to the tile centre, then, by the current exit type, starts a one-tile
			// move (state 1) or a hold (state 6) in the crossing direction.
			int tileX = (x >> 8) / 20;
			int tileY = (y >> 8) / 20;
			int dirX = 0;
			int dirY = 0;
			if (stepX > 0) {
				dirX = 1;
			} else if (stepX < 0) {
				dirX = -1;
			}
			if (stepY > 0) {
				dirY = 1;
			} else if (stepY < 0) {
				dirY = -1;
			}
			if ((GameScreen.tileAt(tileX + dirX, tileY + dirY) == 1) || (GameScreen.tileAt(tileX + dirX, tileY + dirY) >= 8)
					|| (GameScreen.tileAt(tileX + dirX, tileY + dirY) >= 10)) {
				x = ((tileX * 20) + 10) << 8;
				y = ((tileY * 20) + 10) << 8;
				switch (tile) {
				case 4:
				case 5: {
					if ((stepY < 0) && (tile == 4)) {
						stepX = 0;
						stepY = 0;
						extraStepX = 0;
						extraStepY = 0;
						playAnim(7, 1);
						moveDir = 1;
						state = 1;
						break;
					}

					if ((stepY > 0) && (tile == 5)) {
						stepX = 0;
						stepY = 0;
						extraStepX = 0;
						extraStepY = 0;
						playAnim(7, 1);
						moveDir = 3;
						state = 1;
						break;
					}

					if (stepX != 0) {
						if (stepX < 0) {
							moveDir = 2;
						} else if (stepX > 0) {
							moveDir = 4;
						}
						stepX = 0;
						stepY = 0;
						extraStepX = 0;
						extraStepY = 0;
						playAnim(26, 1);
						state = 6;
						// -1 tells state 6 there is no stored animation.
						stats[3] = -1;
					}
					break;

				}
				case 6:
				case 7: {
					if ((stepX < 0) && (tile == 6)) {
						stepX = 0;
						stepY = 0;
						extraStepX = 0;
						extraStepY = 0;
						playAnim(7, 1);
						moveDir = 2;
						state = 1;
						break;
					}

					if ((stepX > 0) && (tile == 7)) {
						stepX = 0;
						stepY = 0;
						extraStepX = 0;
						extraStepY = 0;
						playAnim(7, 1);
						moveDir = 4;
						state = 1;
						break;
					}

					if (stepY != 0) {
						if (stepY < 0) {
							moveDir = 1;
						} else if (stepY > 0) {
							moveDir = 3;
						}
						stepX = 0;
						stepY = 0;
						extraStepX = 0;
						extraStepY = 0;
						playAnim(26, 1);
						state = 6;
						stats[3] = -1;
					}
					break;

				}
				default:
					break;
				}
			}
			// From an exit tile of type 6 or 7, a blocking neighbour may open a diagonal slide
			// when a type 10 or 9 tile lies beside it. startSlide sets the position itself, so
			// these calls return early.
			if ((GameScreen.tileAt(tileX + dirX, tileY + dirY) == 3)
					|| (GameScreen.tileAt(tileX + dirX, tileY + dirY) == 2)
					|| (GameScreen.tileAt(tileX + dirX, tileY + dirY) >= 8)
					|| (GameScreen.tileAt(tileX + dirX, tileY + dirY) >= 10)) {
				if (tile == 6) {
					if ((dirY == -1) && (GameScreen.tileAt(tileX - 1, tileY) == 10)) {
						startSlide(-1, -1, x, y, tileX, tileY);
						return;
					}

					if ((dirY == 1) && (GameScreen.tileAt(tileX, tileY + 1) == 10)) {
						startSlide(1, 1, x, y, tileX, tileY);
						return;
					}

				} else if (tile == 7) {
					if ((dirY == -1) && (GameScreen.tileAt(tileX, tileY - 1) == 9)) {
						startSlide(-1, -1, x, y, tileX, tileY);
						return;
					}

					if ((dirY == 1) && (GameScreen.tileAt(tileX + 1, tileY) == 9)) {
						startSlide(1, 1, x, y, tileX, tileY);
						return;
					}

				}
			}
		}
		// The side is chosen by the sign of the fields moveX and moveY, checked against the tile
		// types probed at the start position.
		if (((this.moveX > 0) && (isPassable(2) == false)) || ((this.moveX < 0) && (isPassable(0) == false))) {
			stepX = 0;
			extraStepX = 0;
		}
		if (((this.moveY > 0) && (isPassable(3) == false)) || ((this.moveY < 0) && (isPassable(1) == false))) {
			stepY = 0;
			extraStepY = 0;
		}
		int tileX = (x >> 8) / 20, tileY = (y >> 8) / 20;
		int nudged = 0;
		// Walking into a wall with wallFollow set nudges 0x500 up (1) or down (2) when that
		// neighbour does not block; a snap suppresses the nudge.
		if (horizontal == true && (snapped == 0)) {
			if (wallFollow == 1) {
				if (!isBlockingTile(GameScreen.tileAt(tileX, tileY - 1))) {
					stepY = -0x500;
					nudged = 1;
				}
			} else if ((wallFollow == 2) && !isBlockingTile(GameScreen.tileAt(tileX, tileY + 1))) {
				stepY = 0x500;
				nudged = 1;
			}
		}
		if (horizontal == true) {
			this.moveX = stepX;
			extraX = extraStepX;
		}
		// A horizontal test writes moveY only when it makes a nudge while no vertical step is
		// queued, or after a snap; otherwise the vertical call keeps its own result.
		if (!horizontal || ((nudged != 0) && (this.moveY == 0)) || (snapped != 0)) {
			this.moveY = stepY;
			extraY = extraStepY;
		}
		posX = x;
		posY = y;
	}

	private void startSlide(int dirX, int dirY, int x, int y, int tileX, int tileY) {
		// Targets the centre of the diagonal tile and splits the distance into ten steps for state
		// 16: a 20-pixel move (5120) gives 512 per frame.
		stats[6] = (((tileX + dirX) * 20) + 10) << 8;
		stats[7] = (((tileY + dirY) * 20) + 10) << 8;
		moveX = (stats[6] - x) / 10;
		moveY = (stats[7] - y) / 10;
		posX = x;
		posY = y;
		stats[8] = 0;
		state = 16;
	}

	private boolean tryLunge(int direction) {
		// Lunge across a gap: the next tile must be type 3, and the tile 3 away (vertical) or 4
		// away (sideways) must be open. direction uses moveDir's 1 to 4 numbering; sideways lunges
		// use animation 24 and vertical ones 25.
		int tileX = (posX >> 8) / 20, tileY = (posY >> 8) / 20;
		int nearX = 0, nearY = 0, farX = 0, farY = 0, anim = 24;
		switch (direction) {
		case 1: {
			nearX = 0;
			nearY = -1;
			farX = 0;
			farY = -3;
			anim = 25;
			break;
		}
		case 2: {
			nearX = -1;
			nearY = 0;
			farX = -4;
			farY = 0;
			break;
		}
		case 3: {
			nearX = 0;
			nearY = 1;
			farX = 0;
			farY = 3;
			anim = 25;
			break;
		}
		case 4: {
			nearX = 1;
			nearY = 0;
			farX = 4;
			farY = 0;
			break;
		}
		default:
			break;
		}
		if ((GameScreen.tileAt(tileX + nearX, tileY + nearY) == 3)
				&& (MapState.isOpen(GameScreen.tileAt(tileX + farX, tileY + farY)) == true)) {
			if (direction == 4) {
				faceTo(false);
			} else if (direction == 2) {
				faceTo(true);
			}
			playAnim(anim, 1);
			moveDir = direction;
			return true;
		}
		return false;
	}

	private boolean tryGrab() {
		updateSprite();
		// Only the first pressed mask is tried, in the order 8256, 1028, 4112, 2304, each needing
		// type 3 in its tileTypes slot (11, 9, 10, 12).
		if (GameScreen.isPressed(8256) == true) {
			if (tileTypes[11] == 3) {
				return tryLunge(4);
			}
		} else if (GameScreen.isPressed(1028) == true) {
			if (tileTypes[9] == 3) {
				return tryLunge(1);
			}
		} else if (GameScreen.isPressed(4112) == true) {
			if (tileTypes[10] == 3) {
				return tryLunge(2);
			}
		} else if ((GameScreen.isPressed(2304) == true) && (tileTypes[12] == 3)) {
			return tryLunge(3);
		}
		return false;
	}

	private static boolean isBlockingTile(int tile) {
		// Types 0, 2 and 3 block, the same set isPassable rejects.
		if ((tile != 3) && (tile != 2) && (tile != 0)) {
			return false;
		}
		return true;
	}

	/**
	 * Starts a horizontal step and returns the animation to play: 2 for a backstep toward a target
	 * while retreatTimer is negative, otherwise 3. left true means moving left. It may also set
	 * wallFollow to steer around a blocked tile.
	 */
	private int beginStep(boolean left, boolean turnKeys, int speed) {
		// turning is set when the step goes against the current facing bit.
		int facing = (flags & 1) != 0 ? 1 : 0, turning = 0;
		if ((left == true && (facing == 0)) || (left == false && (facing != 0))) {
			turning = 1;
		}
		// A backstep only happens when turning away from a live target with the combined-direction
		// keys (turnKeys true); the diagonal callers pass false and always walk.
		if ((target != null) && (retreatTimer < 0) && (turning != 0) && (turnKeys == true)) {
			if (left == true) {
				moveX = -1024;
			} else {
				moveX = 1024;
			}
			state = 10;
			retreatTimer = 0;
			return 2;
		}
		if (retreatTimer >= 0) {
			retreatTimer = 0;
		}
		if (left == true) {
			moveX = -1792;
		} else {
			moveX = 1792;
		}
		faceTo(left);
		int ahead = 0;
		// tx is taken 10 pixels past the centre on the side of travel, and the tile beyond it is
		// the one checked.
		int tx = ((posX >> 8) + 10) / 20, ty = (posY >> 8) / 20;
		if (left == true) {
			tx = ((posX >> 8) - 10) / 20;
		}
		if (left == true) {
			ahead = GameScreen.tileAt(tx - 1, ty);
		} else {
			ahead = GameScreen.tileAt(tx + 1, ty);
		}
		// a blocking tile ahead: follow the wall away from the nearer blocking tile above or below
		if ((wallFollow == 0) && (isBlockingTile(ahead) == true)) {
			int up = 3;
			// up and down are the distances (1 or 2) to the nearest blocking tile above and below,
			// or 3 when none lies within two tiles, and equal distances choose down. A block
			// directly above (up 1) with none below (down 3) gives wallFollow 2, a downward nudge.
			for (int step = 1; step <= 2; step++) {
				if (isBlockingTile(GameScreen.tileAt(tx, ty - step)) == true) {
					up = step;
					break;
				}
			}
			int down = 3;
			if (wallFollow == 0) {
				for (int step = 1; step <= 2; step++) {
					if (isBlockingTile(GameScreen.tileAt(tx, ty + step)) == true) {
						down = step;
						break;
					}
				}
			}
			if (up <= down) {
				wallFollow = 2;
				return 3;
			}
			if (up > down) {
				wallFollow = 1;
			}
			return 3;
		}
		// An open tile ahead ends wall following, so the next wall ahead can choose a new
		// direction.
		if (isBlockingTile(ahead) != true) {
			wallFollow = 0;
		}
		return 3;
	}

	/**
	 * Index 0 is left, 1 up, 2 right, 3 down. It first checks the map bounds in moveBounds
	 * (pixels, hence >> 8), then the tile types around the unit. Tile types 0, 2 and 3 block.
	 */
	final boolean isPassable(int side) {
		// Map limits come first: sides 0 and 2 use rect's left and right, side 1 uses bounds' top
		// and side 3 uses rect's bottom.
		switch (side) {
		case 0: {
			if ((rect[0] >> 8) <= moveBounds[0]) {
				return false;
			}
			break;
		}
		case 1: {
			if ((bounds[1] >> 8) <= moveBounds[1]) {
				return false;
			}
			break;
		}
		case 2: {
			if ((rect[2] >> 8) >= moveBounds[2]) {
				return false;
			}
			break;
		}
		case 3: {
			if ((rect[3] >> 8) >= moveBounds[3]) {
				return false;
			}
			break;
		}
		default:
			break;
		}
		// Up and down each check three tile slots (1, 4, 5 and 3, 6, 7). A type 3 in a side slot
		// is allowed when the middle slot holds an exit of type 6 or 7.
		if (side == 1) {
			if ((tileTypes[1] != 0) && (tileTypes[1] != 2) && (tileTypes[1] != 3)
					&& (tileTypes[4] != 0) && (tileTypes[4] != 2)
					&& ((tileTypes[4] != 3) || ((tileTypes[4] == 3) && ((tileTypes[1] == 6) || (tileTypes[1] == 7))))
					&& (tileTypes[5] != 0) && (tileTypes[5] != 2)
					&& ((tileTypes[5] != 3) || ((tileTypes[5] == 3) && ((tileTypes[1] == 6) || (tileTypes[1] == 7))))) {
				return true;
			}
			return false;
		}
		if (side == 3) {
			if ((tileTypes[3] != 0) && (tileTypes[3] != 2) && (tileTypes[3] != 3)
					&& (tileTypes[6] != 0) && (tileTypes[6] != 2)
					&& ((tileTypes[6] != 3) || ((tileTypes[6] == 3) && ((tileTypes[3] == 6) || (tileTypes[3] == 7))))
					&& (tileTypes[7] != 0) && (tileTypes[7] != 2)
					&& ((tileTypes[7] != 3) || ((tileTypes[7] == 3) && ((tileTypes[3] == 6) || (tileTypes[3] == 7))))) {
				return true;
			}
			return false;
		}
		if ((tileTypes[side] != 0) && (tileTypes[side] != 2) && (tileTypes[side] != 3)) {
			return true;
		}
		return false;
	}

	private boolean isNear(MapState unit) {
		// Near means a distanceBetween result of at most 160; this test opens the backstep window
		// and allows retreat shots.
		if (GameScreen.distanceBetween(unit, this) <= 160) {
			return true;
		}
		return false;
	}

	private boolean canTarget(MapState unit) {
		// While aiming every unit counts; otherwise faceCheck decides.
		if (isBusy()) {
			return true;
		}
		return faceCheck(unit);
	}

	/**
	 * Returns distance from the player, or from the view centre while aiming, or -1 when out of
	 * range or outside the angle limit. The angle check uses the offsets to this unit that
	 * aimAngleTo leaves in lastDx and lastDy.
	 */
	private int scoreTarget(MapState unit, int range) {
		int fromX = posX;
		int fromY = posY;
		if (isBusy()) {
			// Operator precedence makes this (cameraX + 120) << 8, the view centre in position
			// units.
			fromX = GameScreen.cameraX + 120 << 8;
			fromY = GameScreen.cameraY + 160 << 8;
		}
		int distance;
		if ((distance = GameScreen.distanceTo(unit.posX, unit.posY, fromX, fromY)) > range) {
			return -1;
		}
		int limit = GameScreen.limitOf(180);
		// The angle limit applies only on foot; while aiming the view centre is used and the angle
		// is not tested.
		if (isBusy() != true) {
			aimAngleTo(unit, fromX, fromY);
			if (GameScreen.angleTo(GameScreen.abs(lastDx), GameScreen.abs(lastDy)) > limit) {
				return -1;
			}
		}
		return distance;
	}

	/**
	 * Returns the angle to a unit and stores the offsets in lastDx and lastDy. The aim point is
	 * raised for tall or partly hidden kinds; for kind 1 it scales with stats[11] as a
	 * percent.
	 */
	private static int aimAngleTo(MapState unit, int fromX, int fromY) {
		int raise = 0;
		if (unit.kind == 4) {
			raise = 7680;
		}
		if (unit.kind == MapState.KIND_SOLDIER) {
			if ((unit.stats[11] > 0) && (unit.stats[11] != 100)) {
				// Height 12800 with stats[11] at 40 raises the aim by 12800 * 60 / 100 = 7680; a
				// value of 0 or 100 keeps the earlier raise.
				raise = unit.height * (100 - unit.stats[11]) / 100;
			}
		} else if (unit.kind == 21) {
			raise = 5120;
		} else if (unit.kind == 12) {
			raise = 4096;
		} else if ((unit.kind == 19) && (unit.stats[0] == 9)) {
			// Half the bounds height, the vertical middle of the box.
			raise = (unit.bounds[3] - unit.bounds[1]) >> 1;
		}
		lastDx = unit.posX - fromX;
		lastDy = unit.posY - (fromY - raise);
		return GameScreen.angleTo(lastDx, lastDy);
	}

	private void scanAttackers() {
		boolean scanning = false;
		// No scan happens on foot in states 0, 8, 18 and 58; then the target is also dropped
		// unless the state is 18.
		if (!isBusy() && ((state == 0) || (state == 8) || (state == 18) || (state == 58))) {
			scanning = false;
		} else {
			scanning = true;
		}
		if (scanning) {
			if (target != null) {
				// Before the scan, the target is dropped if it has flag 0x8000, is a soldier with
				// stats[9] at 0 or less, or is a kind 11 with stats[1] at 0 or less.
				if (((target.flags & 0x8000) != 0) || ((target.kind == MapState.KIND_SOLDIER) && (target.stats[9] <= 0))
						|| ((target.kind == 11) && (target.stats[1] <= 0))) {
					target = null;
				}
			}
			// nearbyUnits holds 8 slots; units past the eighth are not listed.
			for (int i = 0; i < nearbyUnits.length; i++) {
				nearbyUnits[i] = null;
			}
			nearbyCount = 0;
			// The range is 240 on foot, or 100 from the view centre while aiming.
			int range = 240;
			if (isBusy() == true) {
				range = 100;
			}
			for (int index = 0; index < GameScreen.actorCount; index++) {
				if (GameScreen.actors[index] != null) {
					MapState unit = GameScreen.actors[index];
					int candidate = 0;
					int distance;
					if (isBusy() == true) {
						int centerX = GameScreen.cameraX + 120 << 8, centerY = GameScreen.cameraY + 160 << 8;
						distance = GameScreen.distanceTo(unit.posX, unit.posY, centerX, centerY);
					} else {
						distance = GameScreen.distanceBetween(unit, this);
					}
					candidate = 0;
					eligible: {
						// A unit qualifies if it is a soldier inside the view that is not in state
						// 7, has no flag 0x20 and has stats[35] other than 2. A kind 19 with
						// stats[0] 9 on animation 0 also qualifies while this unit stands still,
						// as do a kind 11 with stats[23] 1 and any kind 12 or 5.
						if (((unit.kind != MapState.KIND_SOLDIER) || !GameScreen.intersects(unit.bounds, GameScreen.viewBounds)
								|| (unit.stats[35] == 2) || (unit.state == 7) || ((unit.flags & 0x20) != 0))
								&& (!((unit.kind == 19) && (unit.animation != null) && (unit.stats[0] == 9)
										&& (unit.currentAnim() == 0) && (moveX == 0) && (moveY == 0))
										&& ((unit.kind != 11) || (unit.stats[23] != 1)) && (unit.kind != 12)
										&& (unit.kind != 5))) {
							break eligible;
						}
						if (MapState.isDead(unit) != true) {
							// Non-soldiers within 40 count even when canTarget fails.
							if ((canTarget(unit) == true) || ((unit.kind != MapState.KIND_SOLDIER) && (distance <= 40))) {
								candidate = 1;
							}
						}
					}
					if (candidate != 0) {
						int score = scoreTarget(GameScreen.actors[index], range);
						if ((score != -1) && (nearbyCount < nearbyUnits.length)) {
							nearbyUnits[nearbyCount++] = GameScreen.actors[index];
						}
					}
				}
			}
			// A kept target is checked again and dropped when it can no longer be targeted or when
			// no unit qualified.
			if (target != null) {
				if (canTarget(target) != true) {
					target = null;
				}
				if (nearbyCount < 1) {
					target = null;
				}
				int best;
				if ((isBusy() == true) && (nearbyCount > 0)) {
					best = -1;
					int centerX = GameScreen.cameraX + 120 << 8, centerY = GameScreen.cameraY + 160 << 8;
					int bestDistance = GameScreen.distanceTo(centerX, centerY, target.posX, target.posY);
					MapState bestUnit = target;
					// in aiming mode prefer the closest unit of type 9 with no state, then the closest one
					for (int j = 0; j < nearbyCount; j++) {
						int distance = GameScreen.distanceTo(centerX, centerY, nearbyUnits[j].posX, nearbyUnits[j].posY);
						if ((nearbyUnits[j].stats[0] == 9) && (nearbyUnits[j].stats[1] == 0)) {
							if ((bestUnit.stats[0] != 9) || (bestUnit.stats[1] != 0)) {
								bestDistance = distance;
								best = j;
								bestUnit = nearbyUnits[j];
								continue;
							}
							if (distance >= bestDistance) {
								continue;
							}
						} else if ((distance >= bestDistance) || ((bestUnit.stats[0] == 9) && (bestUnit.stats[1] == 0))) {
							continue;
						}
						bestDistance = distance;
						best = j;
						bestUnit = nearbyUnits[j];
					}
					if (best != -1) {
						target = nearbyUnits[best];
					}
				} else if ((target != null) && (nearbyCount > 1) && (GameScreen.isHeld(524288) == true)) {
					// cycle to the next unit farther away than the current target
					best = -1;
					int nearest = 240;
					int current = GameScreen.distanceTo(posX, posY, target.posX, target.posY);
					for (int j = 0; j < nearbyCount; j++) {
						int distance;
						if ((nearbyUnits[j] != null) && (nearbyUnits[j].id != target.id)
								&& ((distance = GameScreen.distanceTo(posX, posY, nearbyUnits[j].posX,
										nearbyUnits[j].posY)) >= current)
								&& (nearest > distance)) {
							nearest = distance;
							best = j;
						}
					}
					// If no unit lies at or beyond the current distance (nearest stays 240), the
					// nearest scoring unit is taken instead, which may be the current target.
					if (nearest == 240) {
						int limit = 240, score;
						// Each accepted score becomes the new range, so later units must be no
						// farther; the loop ends on the nearest, with ties going to the later
						// entry.
						for (int j = 0; j < nearbyCount; j++) {
							if ((nearbyUnits[j] != null) && (canTarget(nearbyUnits[j]) == true)
									&& ((score = scoreTarget(nearbyUnits[j], limit)) != -1)) {
								limit = score;
								best = j;
							}
						}
					}
					if (best == -1) {
						target = null;
					} else {
						target = nearbyUnits[best];
					}
				}
				if (target != null) {
					// targetAngle is refreshed on each scan for queueAction and setState(39).
					targetAngle = aimAngleTo(target, posX, posY);
				}
			}
			// With no target, the nearest scoring unit becomes one.
			if ((nearbyCount != 0) && (target == null)) {
				int limit = 240, score;
				int best = -1;
				for (int j = 0; j < nearbyCount; j++) {
					if ((nearbyUnits[j] != null) && (canTarget(nearbyUnits[j]) == true)
							&& ((score = scoreTarget(nearbyUnits[j], limit)) != -1)) {
						limit = score;
						best = j;
					}
				}
				if (best == -1) {
					target = null;
					return;
				}
				target = nearbyUnits[best];
				targetAngle = aimAngleTo(target, posX, posY);
			}
			return;
		}
		if (state != 18) {
			target = null;
		}
	}

	private void retreatStep() {
		// Enters state 39 through setState, which spends a charge; canAct false blocks it.
		if (canAct != true) {
			return;
		}
		setState(39);
	}

	/**
	 * Starts a shot (state 3) and remembers in nextState where to return; a returnState of 3 keeps
	 * the previous one. An empty magazine skips the shot.
	 */
	private void queueAction(int returnState) {
		if (canAct != true) {
			return;
		}
		state = 3;
		height = 0x3200;
		// A returnState of 3 comes from state 3 refiring, which must keep the state it will return
		// to.
		if (returnState != 3) {
			nextState = returnState;
		}
		int animSpeed = 0;
		if (activeSlot != -1) {
			animSpeed = slotStats[(activeSlot * 7) + 3];
		}
		if (target == null) {
			// With an empty magazine the state goes straight back and nothing is spent.
			if (stats[9] <= 0) {
				state = nextState;
				return;
			}
			if (nextState == 4) {
				playAnim(12, animSpeed);
			} else {
				playAnim(9, animSpeed);
			}
			// An untargeted shot aims at angle 0 or 180, chosen by the facing bit.
			targetAngle = GameScreen.limitOf(0);
			if ((flags & 1) != 0) {
				targetAngle = GameScreen.limitOf(180);
			}
		} else {
			int distance = GameScreen.distanceBetween(target, this);
			// a close enemy gets a melee strike instead of a shot
			if ((target.kind == MapState.KIND_SOLDIER) && (target.state != 31) && (distance <= 40)
					&& ((nextState == 1) || (nextState == 2) || (nextState == 4))) {
				moveX = 0;
				moveY = 0;
				if (faceCheck(target) != true) {
					if (isFacingLeft() == true) {
						faceTo(false);
					} else {
						faceTo(true);
					}
				}
				playAnim(18, 1);
				state = 20;
				target.state = 21;
				GameScreen.counters[3]++;
				return;
			}
			if (stats[9] <= 0) {
				state = nextState;
				return;
			}
			// Sectors of 30 degrees rounded to the nearest: an angle of 100 gives 115 / 30 = 3,
			// which selects attackFrames[3].
			int angle = GameScreen.angleOf(targetAngle), pose = (angle + 15) / 30;
			if (nextState == 4) {
				playAnim(moveFrames[pose], animSpeed);
			} else {
				playAnim(attackFrames[pose], animSpeed);
			}
			MapState.feedbackTimer = 2;
		}
		lastHeading = targetAngle;
		// Each shot spends slotStats[slot*7+3] rounds, the same value passed as the animation
		// speed. The melee path returns earlier and spends nothing.
		stats[9] -= slotStats[(activeSlot * 7) + 3];
		GameScreen.dirty = true;
	}

	private void autoReload() {
		if (activeSlot == -1) {
			return;
		}
		// With a weapon other than slot 1 and both counters at zero or less, the counters are
		// clamped to zero and no reload starts.
		if ((stats[10] <= 0) && (stats[9] <= 0) && (activeSlot != 1)) {
			stats[9] = 0;
			stats[10] = 0;
			return;
		}
		// An empty magazine starts a reload outside the listed states. In states 41 and 43 the
		// magazine refills at once; otherwise the unit stops, remembers stairs or standing in
		// nextState and waits in state 17.
		if ((stats[9] <= 0) && (state != 0) && (state != 17) && (state != 3) && (state != 20) && (state != 19)
				&& (state != 11) && (state != 53) && (state != 58) && (state != 59) && (isBusy() != true)) {
			GameScreen.playSound(9);
			if ((state != 41) && (state != 43)) {
				moveX = 0;
				moveY = 0;
				if (state == 4) {
					playAnim(5, -1);
					nextState = 4;
				} else {
					playAnim(0, -1);
					nextState = 1;
				}
				setState(17);
			} else {
				if ((stats[10] <= (slotStats[activeSlot * 7] - stats[9])) && (stats[10] != -1)) {
					stats[9] += stats[10];
					stats[10] = 0;
				} else {
					if (stats[10] != -1) {
						stats[10] -= slotStats[activeSlot * 7] - stats[9];
					}
					stats[9] = slotStats[activeSlot * 7];
				}
				GameScreen.dirty = true;
			}
			if (shadow == null) {
				shadow = new Sprite(GameScreen.images[4], screenX, screenY);
			} else if (shadow.getImage() != GameScreen.images[4]) {
				shadow.setImage(GameScreen.images[4]);
			}
			updateHitboxes();
			shadow.setPosition(screenX, screenY);
			shadow.play(16, 1);
			// Reload wait length that state 17 counts down.
			stats[13] = slotStats[(activeSlot * 7) + 2];
		}
	}

	private void resumeNextState() {
		// A negative nextState defaults to standing, and nextState is set to -1 afterwards so the
		// same value is not used twice.
		if (nextState < 0) {
			nextState = 1;
		}
		switch (nextState) {
		case 1:
			playAnim(0, -1);
			if (carried != null) {
				// Returning to standing releases a carried object of kind 104.
				if (carried.kind == 104) {
					carried = null;
				}

			}
			break;

		case 4: {
			playAnim(5, -1);
			break;
		}
		case 7: {
			playAnim(26, -1);
			break;
		}
		case 34: {
			playAnim(0, -1);
			break;
		}
		default: {
			break;
		}
		}
		state = nextState;
		nextState = -1;
	}

	private void checkHazards() {
		if (GameScreen.mapLocked == true) {
			return;
		}
		if ((state == 9) || (state == 19) || (state == 20) || (state == 39) || (state == 40) || (state == 24)
				|| (state == 18) || (state == 26) || (state == 28) || (state == 30) || (state == 29) || (state == 71)) {
			return;
		}
		// The first empty pickup slot ends the scan, so entries after a gap are not checked.
		for (int i = 0; i < GameScreen.pickupCount; i++) {
			if (GameScreen.pickups[i] == null) {
				return;
			}
			// Only the listed types hurt, and only when at or below this unit's height or not
			// elevated. Marking the pickup state 2 makes each one hit only once.
			if (((GameScreen.pickups[i].stats[0] == 1) || (GameScreen.pickups[i].stats[0] == 15)
					|| (GameScreen.pickups[i].stats[0] == 8) || (GameScreen.pickups[i].stats[0] == 9)
					|| (GameScreen.pickups[i].stats[0] == 5) || (GameScreen.pickups[i].stats[0] == 10)
					|| (GameScreen.pickups[i].stats[0] == 12))
					&& ((GameScreen.pickups[i].height <= height) || (GameScreen.pickups[i].elevated == false))) {
				// Pose 0 is loaded before lineBox is tested against the pickup.
				loadPose(0);
				if ((GameScreen.pickups[i].state != 2)
						&& (GameScreen.overlaps(GameScreen.pickups[i], lineBox) == true)) {
					int type = GameScreen.pickups[i].stats[0];
					takeHit(GameScreen.pickups[i], MapState.damageFor(type), type);
					GameScreen.pickups[i].state = 2;
				}
			}
		}
	}

	private void regenerateHealth() {
		// The timer counts down only while health is below maximum. After takeHit sets 30, health
		// starts rising one point per frame on the 32nd such call. State 72 holds regeneration
		// without resetting the timer.
		if ((stats[2] < stats[1]) && (hitPauseTimer-- < 0)) {
			if (GameScreen.player.state == 72) {
				return;
			}
			stats[2]++;
			GameScreen.hudDirty = true;
			return;
		}
		if (stats[2] >= stats[1]) {
			stats[2] = stats[1];
		}
	}

	/**
	 * Applies damage of the given type. Hits are ignored while locked, on cooldown, recovering,
	 * dead, or aiming. Damage is halved in state 72, and type 5 is always fatal.
	 */
	final void takeHit(MapState source, int damage, int type) {
		if (GameScreen.mapLocked == true) {
			return;
		}
		if (cooldown > 0) {
			return;
		}
		if ((state == 9) || (state == 19) || ((state == 18)
				&& ((GameScreen.player.lockedUnit == null) || (GameScreen.player.lockedUnit.kind != MapState.KIND_GUN)))
				|| (isBusy() == true)) {
			return;
		}
		GameScreen.shakeScreen(5);
		hitPauseTimer = 30;
		GameScreen.playSound(18);
		GameScreen.onPlayerHit();
		if (GameScreen.player.state == 72) {
			// A damage of 7 becomes 3.
			damage >>= 1;
		}
		stats[2] -= damage;
		GameScreen.hudDirty = true;
		if (type == 5) {
			stats[2] = 0;
		}
		if (stats[2] <= 0) {
			stats[2] = 0;
			setState(19);
			GameScreen.onPlayerDeath();
			return;
		}
		// States 8, 11, 13, 17 and 18 take the damage without a reaction.
		if ((state != 8) && (state != 11) && (state != 13) && (state != 17) && (state != 18)) {
			switch (type) {
			case 2: {
				if (source.posX < posX) {
					faceTo(true);
				} else {
					faceTo(false);
				}
				playAnim(21, 1);
				state = 9;
				break;
			}
			case 3: {
				playAnim(21, 1);
				state = 9;
				break;
			}
			case 7: {
				playAnim(21, 1);
				state = 9;
				break;
			}
			case 8: {
				playAnim(21, 1);
				state = 9;
				break;
			}
			case 9: {
				// knocked away from the source unless a wall blocks that side
				int pixelX = posX >> 8, pixelY = posY >> 8;
				// The push is 3584 (14 pixels) away from the source and happens only when the tile
				// 30 pixels that way is not 0, 2 or 3. A source above, level with the unit, or of
				// kind 5 pushes down.
				if ((source.posY > posY) && (source.kind != 5)) {
					int tile;
					if (((tile = GameScreen.tileAtPixel(pixelX, pixelY - 30)) != 0) && (tile != 3) && (tile != 2)) {
						extraY = -3584;
					}
					break;
				}
				int tile;
				if (((tile = GameScreen.tileAtPixel(pixelX, pixelY + 30)) != 0) && (tile != 3) && (tile != 2)) {
					extraY = 0xE00;
				}
				break;
			}
			default: {
				if (alertTriggered != true) {
					alertTriggered = true;
					alertTimer = 6;
				}
				// A bullet whose stats[3] sign matches the facing turns the unit around by
				// toggling flag bit 0 and drops the target.
				if ((source != null) && (source.kind == MapState.KIND_BULLET)
						&& (((source.stats[3] < 0) && (isFacingLeft() == true))
								|| ((source.stats[3] > 0) && (isFacingLeft() != true)))) {
					target = null;
					flags ^= 1;
				}
				break;
			}
			}
		}
		// In state 18 a hit that lands grants 5 frames of cooldown.
		if (state == 18) {
			setEffectCooldown(5);
		}
	}

	private void requestAction(int returnState) {
		// Records where to return, except 18, which is not stored; only 38 starts engagement, and
		// any other value only stops the unit.
		if (canAct != true) {
			return;
		}
		moveX = 0;
		moveY = 0;
		if (returnState != 18) {
			nextState = returnState;
		}
		if (returnState == 38) {
			beginEngage();
			return;
		}
	}

	private void readPanInput() {
		// Later assignments overwrite earlier ones, so the positive direction wins when both keys
		// of an axis are pressed.
		if (GameScreen.isPressed(4242) == true) {
			velocityX = -7;
		}
		if (GameScreen.isPressed(8776) == true) {
			velocityX = 7;
		}
		if (GameScreen.isPressed(1038) == true) {
			velocityY = -7;
		}
		if (GameScreen.isPressed(2944) == true) {
			velocityY = 7;
		}
	}

	private void updateEngaged() {
		switch (phase) {
		case 0: {
			// Free aim continues while key 1 is not held and HUD mode is not 8; either condition
			// sends it to phase 1, which leaves engagement on the next call.
			if ((GameScreen.isHeld(1) != true) && (GameScreen.getHudMode() != 8)) {
				if (GameScreen.isPressed(16350) == true) {
					jitterTimer = 0;
					jitterX = 0;
					jitterY = 0;
					readPanInput();
				} else {
					// idle sway of the view
					if (jitterTimer == 0) {
						jitterY = ((jitterY <= 0) ? 1 : -1);
						jitterX = ((jitterX <= 0) ? 1 : -1);
						jitterX *= GameScreen.random(1, 3);
					}
					jitterTimer++;
					velocityX /= 2;
					velocityY /= 2;
				}
				GameScreen.cameraX += velocityX;
				GameScreen.cameraY += velocityY;
				if ((GameScreen.frameCounter % 4) == 0) {
					GameScreen.cameraY += jitterY;
					GameScreen.cameraX += jitterX;
					if (jitterTimer > 5) {
						jitterTimer = 0;
					}
				}
				// A shot tests the reticle against every soldier that is not disabled. Kind 19
				// units with stats[0] 9 and stats[1] 0 are also tested; one covered by the reticle
				// is removed and leaves an effect.
				if (GameScreen.isPressed(16416) == true) {
					phase = 2;
					GameScreen.playSound(7);
					reticleX = GameScreen.cameraX + 120;
					reticleY = GameScreen.cameraY + 160;
					reticleY -= 42;
					for (int i = 0; i < GameScreen.hittableCount; i++) {
						MapState unit;
						if (((unit = GameScreen.hittables[i]).kind == MapState.KIND_SOLDIER) && !MapState.isDisabled(unit)) {
							int x = reticleX << 8, y = reticleY << 8;
							unit.loadPose(0);
							unit.loadPose(1);
							int[] box = unit.lineBox;
							// box is the unit's own lineBox array, so its bottom is overwritten
							// with rect's bottom.
							box[3] = unit.rect[3];
							int boxHeight = box[3] - box[1];
							// The top 30% of the box is zone 0, up to 60% is zone 1 and the rest
							// is zone 2. A box top of 0 and height 100 give limits 30 and 60, so y
							// 45 falls in zone 1.
							int headLimit = box[1] + boxHeight * 3 / 10;
							int bodyLimit = box[1] + boxHeight * 6 / 10;
							int legLimit = box[1] + boxHeight;
							int zone;
							if (GameScreen.contains(x, y, box)) {
								if (y < headLimit) {
									zone = 0;
								} else if ((y >= headLimit) && (y <= bodyLimit)) {
									zone = 1;
								} else if ((y > bodyLimit) && (y <= legLimit)) {
									zone = 2;
								} else {
									zone = 4;
								}
							} else {
								zone = 4;
							}
							if (zone != 4) {
								unit.hitZone(zone);
							} else {
								// A miss within 40 pixels (10240) of the bounds only sets
								// feedbackTimer.
								int[] area = new int[4];
								area[0] = unit.bounds[0] - 10240;
								area[1] = unit.bounds[1] - 10240;
								area[2] = unit.bounds[2] + 10240;
								area[3] = unit.bounds[3] + 10240;
								if (GameScreen.contains(reticleX << 8, reticleY << 8, area) == true) {
									MapState.feedbackTimer = 2;
								}
							}
						} else if ((unit.kind == 19) && (unit.stats[0] == 9) && (unit.stats[1] == 0)
								&& (GameScreen.contains(reticleX << 8, reticleY << 8, unit.bounds) == true)) {
							unit.remove();
							MapState effect;
							if ((effect = GameScreen.spawnEffect(unit.posX, unit.posY, 3, 0)) != null) {
								effect.flags = GameScreen.player.flags & 3;
							}
						}
					}
					// Sets up phase 2's shake: the camera moves -5 per frame while the counter is
					// 1 to 3, then +3 for counts 4 to 6, and the seventh frame returns to free
					// aim.
					jitterY = -5;
					jitterTimer = 0;
					return;
				}
				break;
			}
			phase = 1;
			return;
		}
		case 1: {
			stopEngage();
			break;
		}
		case 2: {
			if (GameScreen.isHeld(1) == true) {
				phase = 1;
				return;
			}
			jitterTimer++;
			if (jitterTimer > 3) {
				jitterY = 3;
			}
			if (jitterTimer > 6) {
				phase = 0;
				return;
			}
			GameScreen.cameraY += jitterY;
			return;
		}
		case 3: {
			// The view centre moves 5 pixels per axis per frame until it is within 5 pixels on
			// that axis. Each step starts at +5 and becomes -5 when the centre lies past the aim
			// point.
			int centerX = GameScreen.cameraX + 120 << 8, centerY = GameScreen.cameraY + 160 << 8, stepX = 5,
					stepY = 5;
			// pan the view toward the target before locking on
			if (target != null) {
				int aimX = target.posX;
				// The net aim point is 22 pixels below posY for a unit with stats[0] 9 and
				// stats[1] 0, and 2 pixels below otherwise.
				int aimY = target.posY + 10752;
				if ((target.stats[0] == 9) && (target.stats[1] == 0)) {
					aimY -= 5120;
				} else {
					aimY -= 10240;
				}
				int distance = GameScreen.distanceTo(centerX, centerY, aimX, aimY);
				int dx = centerX - aimX >> 8;
				int dy = centerY - aimY >> 8;
				if (GameScreen.abs(dx) <= 5) {
					stepX = 0;
				} else if (dx > 0) {
					stepX = -5;
				}
				if (GameScreen.abs(dy) <= 5) {
					stepY = 0;
				} else if (dy > 0) {
					stepY = -5;
				}
				if ((distance > 7) && ((stepX != 0) || (stepY != 0))) {
					GameScreen.cameraX += stepX;
					GameScreen.cameraY += stepY;
					return;
				}
			}
			// With no strike in progress the view returns to free aim; otherwise the target is
			// locked and phase 4 runs the strike.
			if (attackState == -1) {
				phase = 0;
				return;
			}
			lockTimer = 0;
			if (target != null) {
				lockedTarget = target;
			} else {
				lockedTarget = null;
			}
			phase = 4;
			return;
		}
		case 4: {
			if ((GameScreen.isHeld(1) == true) || (GameScreen.getHudMode() == 8)) {
				if (engaged == true) {
					stopEngage();
				} else {
					beginEngage();
				}
			}
			// Panning and sway work as in phase 0, but this phase runs attackStep instead of
			// firing.
			if (GameScreen.isPressed(16350) == true) {
				jitterTimer = 0;
				jitterX = 0;
				jitterY = 0;
				readPanInput();
			} else {
				if (jitterTimer == 0) {
					jitterY = ((jitterY <= 0) ? 1 : -1);
					jitterX = ((jitterX <= 0) ? 1 : -1);
					jitterX *= GameScreen.random(1, 3);
				}
				jitterTimer++;
				velocityX /= 2;
				velocityY /= 2;
			}
			GameScreen.cameraX += velocityX;
			GameScreen.cameraY += velocityY;
			attackStep();
			return;
		}
		default:
			break;
		}
	}

	final void stopEngage() {
		// Leaves aiming: sets HUD mode 7 unless 8 is showing, returns to nextState, and marks the
		// screen for repaint and relayout.
		if (GameScreen.getHudMode() != 8) {
			GameScreen.setHudMode(7);
		}
		resumeNextState();
		phase = -1;
		engaged = false;
		GameScreen.needsRepaint = true;
		GameScreen.layoutChanged = true;
	}

	private void attackStep() {
		switch (attackState) {
		case 0: {
			GameScreen.player.idleReady = true;
			// The lock range is 30 in state 38 and 15 otherwise, measured from the reticle.
			int range = 30;
			if (state != 38) {
				range = 15;
			}
			if (lockedTarget != null) {
				reticleX = GameScreen.cameraX + 120;
				reticleY = GameScreen.cameraY + 160;
				reticleY -= 42;
				if (GameScreen.distanceTo(reticleX << 8, reticleY << 8, lockedTarget.posX,
						lockedTarget.posY) > range) {
					lockedTarget = null;
					lockTimer = 0;
				}
			} else if (target != null) {
				reticleX = GameScreen.cameraX + 120;
				reticleY = GameScreen.cameraY + 160;
				reticleY -= 42;
				if (GameScreen.distanceTo(reticleX << 8, reticleY << 8, target.posX,
						target.posY) < range) {
					lockedTarget = target;
					lockTimer = 0;
				}
			}
			// Ten frames of lock arm the strike, and holding 16416 then starts it. A kind 11
			// target also reacts and enters state 4 with stats[5] set to 30.
			if ((lockedTarget != null) && (++lockTimer >= 10)) {
				lockTimer = 10;
				if (GameScreen.isHeld(16416) == true) {
					GameScreen.playSound(22);
					attackState = 1;
					if (lockedTarget.kind == 11) {
						lockedTarget.react(2, 1);
						lockedTarget.stats[5] = 30;
						lockedTarget.state = 4;
						return;
					}
				}
			}
			break;
		}
		case 1: {
			lockTimer = 0;
			effectActor = GameScreen.spawnEffect((Sprite.originX(0) << 8) - 2560, (255 + Sprite.originY(0) << 8) - 2560,
					3, 21);
			// a full effect pool leaves the strike waiting here for a free slot
			if (effectActor == null) {
				return;
			}
			attackState = 2;
			effectActor.stats[3] = 200;
			return;
		}
		case 2: {
			// The effect's stats[3] falls by 10 per frame from 200 down to 80.
			if (effectActor.stats[3] > 80) {
				effectActor.stats[3] -= 10;
			}
			if (effectActor.animation.isDone() == true) {
				effectActor.remove();
				effectActor = null;
				GameScreen.spawnExplosion(lockedTarget.posX, lockedTarget.posY + 10752, -1,
						false, false, false, 0);
				attackState = 3;
				return;
			}
			break;
		}
		case 3: {
			if (effectActor != null) {
				effectActor.remove();
				effectActor = null;
			}
			int destroyed = 0;
			// Kind 11 keeps its health in stats[1] and kind 5 in stats[2]. No other kind can count
			// as destroyed, so for those the sequence goes back to locking.
			if ((lockedTarget.kind == 11) || (lockedTarget.kind == 5)) {
				int health = 1;
				if (lockedTarget.kind == 5) {
					health = 2;
				}
				if (lockedTarget.stats[health] <= 0) {
					lockedTarget.stats[health] = 0;
					destroyed = 1;
				}
			}
			if (destroyed != 0) {
				attackState = -1;
				lockedTarget = null;
				nextState = -1;
				if (state == 38) {
					stopEngage();
					return;
				}
				setState(1);
				return;
			}
			attackState = 0;
			break;
		}
		default:
			break;
		}
	}

	final boolean isBusy() {
		// True in state 38 or while engaged; many checks in this class use the view centre instead
		// of the unit's position when this holds.
		if ((state != 38) && (engaged != true)) {
			return false;
		}
		return true;
	}

	static void setEffectCooldown(int frames) {
		// Arms a cooldown only when none is running, so a running one is not extended; it always
		// acts on the shared player.
		if ((GameScreen.player.cooldown <= 0) && (frames > 0)) {
			GameScreen.player.cooldown = frames;
		}
	}

	private void beginEngage() {
		// Phase 3 pans to the target first. With no target, the phase is 0, or 4 when a strike is
		// already under way.
		engaged = true;
		GameScreen.setHudMode(7);
		if (target == null) {
			if (attackState == -1) {
				phase = 0;
			} else {
				phase = 4;
			}
		} else {
			phase = 3;
		}
		state = 18;
		GameScreen.zoomChanged = true;
	}
}
