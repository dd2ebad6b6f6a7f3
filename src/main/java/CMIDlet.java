import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game canvas full screen and runs its loop.
 */
public final class CMIDlet extends MIDlet {
	public static CMIDlet instance;
	private Dialog canvas;

	protected final void startApp() {
		// startApp is called again after each pause, but the canvas and its loop thread are made
		// only once.
		if (canvas == null) {
			instance = this;
			canvas = new Dialog();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
	}

	protected final void pauseApp() {
		Painter.stopSound(Dialog.soundPlayer);
	}

	protected final void destroyApp(boolean unconditional) {
		Dialog.running = false;
		Painter.stopSound(Dialog.soundPlayer);
	}

	/**
	 * Ends the MIDlet.
	 */
	public final void exit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
