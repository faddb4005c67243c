/**
 * Set while a modal message (the game over screen) holds the game; no aiming starts then.
 */
final class ModalState {
	/**
	 * Static and shared by every screen; it stays set until the game clears it again.
	 */
	static boolean active = false;
}
