/*
 * Logs in through GameCenter, waits one second, then calls GameCenter with the midlet instance and
 * the challenge value.
 */
import com.emag.open.GameCenter;

final class LoginTask implements Runnable {

	/**
	 * 登陆线程。
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public final void run() {

		GameCenter.login();

		/* 登陆之后等一段时间再调用。 */
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}

		GameCenter
				.call(CMIDlet.instance, OnlineGate.challenge);
	}
}
