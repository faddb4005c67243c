/**
 * Told when a key-driven dialog panel opens and closes.
 */
interface DialogHandler {
	/**
	 * GameScreen answers this by giving the HUD mode 8.
	 */
	void onDialogOpen();

	void onDialogClose();
}
