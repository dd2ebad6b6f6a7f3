import com.emag.open.GameCenter;

/**
 * Signs in, then opens the "more games" page, like LoginTask does for the challenge.
 */
final class MoreGameTask implements Runnable {

	public final void run() {
		GameCenter.login();

		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}

		GameCenter.call_MoreGame(CMIDlet.instance);
	}
}
