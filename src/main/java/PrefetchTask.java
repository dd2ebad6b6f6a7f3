/**
 * Loads the world's unit sprites, once, while LoadTask makes the game ready; a loaded game and a
 * new one use the same sprites.
 */
final class PrefetchTask implements Runnable {

	PrefetchTask(int mode) {
	}

	public final void run() {
		if (Dialog.players == null) {
			AnimationPlayer[] loaded = new AnimationPlayer[4];
			Dialog.loadResources("unit_1.bin", new int[] { 0, 1, 2, 3 }, loaded, Dialog.sprites);
			AnimationPlayer.setSprites(Dialog.sprites);
			Dialog.animations = loaded;
			// Set last: LoadTask waits for it.
			Dialog.players = loaded;
		}
	}
}
