/**
 * Makes the game ready and enters play: mode 1 starts a new game, mode 2 the game that
 * Dialog.loadGame read. Play starts once PrefetchTask has the world's sprites.
 */
final class LoadTask implements Runnable {
	private final int mode;

	LoadTask(int mode) {
		this.mode = mode;
	}

	public final void run() {
		if (mode == 1) {
			Dialog.newGame();
		}

		while (Dialog.animations == null) {
			try {
				Thread.sleep(Dialog.frameTime);
			} catch (InterruptedException e) {
				return;
			}
		}

		Dialog.enterPlay();
	}
}
