/**
 * Loads the world's unit sprites, once, while LoadTask makes the game ready; a loaded game and a
 * new one use the same sprites.
 */
final class PrefetchTask implements Runnable {

	PrefetchTask(int mode) {
	}

	public final void run() {
		if (Dialog.animations == null) {
			AnimationPlayer[] loaded = new AnimationPlayer[4];
			Dialog.loadResources("unit_1.bin", new int[] { 0, 1, 2, 3 }, loaded, Dialog.sprites);
			AnimationPlayer.setSprites(Dialog.sprites);
			// Set last: LoadTask waits for it.
			Dialog.animations = loaded;
		}
	}
}
