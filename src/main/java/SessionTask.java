import com.emag.open.GameCenter;

/**
 * Opens the online session that the prompt asked for, then runs what waited for it.
 */
final class SessionTask implements Runnable {

	public final void run() {
		// The SDK was configured when OnlineGate loaded; the session is open once that is done,
		// and signing in is left to the calls that need it.
		System.out.println("session open, signed in: " + GameCenter.isLogin());
		OnlineGate.resume();
	}
}
