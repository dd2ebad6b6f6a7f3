import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The phone for tests, without a window: MicroEmulator's default device with its record stores
 * in memory and the game as the current MIDlet, so that fonts, images, resources and record
 * stores work as in the emulator; and helpers that play frames with keys as Dialog's loop does.
 */
final class Phone {
	/**
	 * Set only after a successful start. A failed start throws and the next call tries again.
	 */
	private static boolean started;

	static synchronized void start() {
		if (!started) {
			try {
				// The emulator is not public on Headless, so it is reached by reflection to start
				// without a window.
				Field field = Headless.class.getDeclaredField("emulator");
				field.setAccessible(true);
				List<String> params = new ArrayList<String>();
				// Record stores live in memory, so they outlast one test but not the JVM.
				params.add("--rms");
				params.add("memory");
				((Common) field.get(new Headless())).initParams(params,
						new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
						J2SEDevice.class);
				// The game's resources are found through the current MIDlet, as in the emulator.
				MIDletBridge.setCurrentMIDlet(new CMIDlet());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			started = true;
		}
	}

	/**
	 * Starts the phone, loads the UI data as Dialog.run does, and opens the main menu.
	 */
	static void boot() {
		start();
		new AnimationManager();
		AnimationManager.loadAnimations();
		Dialog.changeState((byte) 2);
	}

	/**
	 * A new game in the world, as LoadTask and PrefetchTask make it.
	 */
	static void newGame() {
		boot();
		new PrefetchTask(1).run();
		new LoadTask(1).run();
	}

	/**
	 * One frame with the key pressed and released before it.
	 */
	static void press(int mask) {
		// Down and up both land before the tick, so the frame sees a single press with no key
		// held.
		Flags.keyDown(mask);
		Flags.keyUp(mask);
		Dialog.tick();
	}

	/**
	 * Frames with the key held down.
	 */
	static void hold(int mask, int frames) {
		// The key stays down through every frame and is released only after the last one.
		Flags.keyDown(mask);
		for (int i = 0; i < frames; i++) {
			Dialog.tick();
		}
		Flags.keyUp(mask);
	}

	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			Dialog.tick();
		}
	}

	/**
	 * The texts floating over a unit.
	 */
	static String[] messages(Unit unit) throws Exception {
		Field field = Unit.class.getDeclaredField("messages");
		field.setAccessible(true);
		return (String[]) field.get(unit);
	}

	/**
	 * Draws one frame of the canvas into a 240x320 image.
	 */
	static Image draw(Dialog canvas) {
		Image image = Image.createImage(240, 320);
		Graphics g = image.getGraphics();
		canvas.paint(g);
		return image;
	}
}
