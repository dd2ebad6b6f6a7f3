import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import org.microemu.MIDletBridge;

import com.emag.open.ChallengeBack;
import com.emag.open.GameCenter;

/**
 * Build, start and CI: the online prompt, and the main menu's rows (开始游戏, 读取记录,
 * 互动挑战, 更多游戏, 帮助, 退出) with the tasks they start.
 */
public class StartTest {
	private Graphics g;

	/**
	 * OnlineGate and the game-center stand-in as the MIDlet finds them when it starts.
	 */
	@Before
	public void reset() throws Exception {
		// The phone starts once per JVM, so the statics of the gate, the game center and Dialog
		// are reset for every test.
		Phone.start();
		g = Image.createImage(240, 320).getGraphics();
		field(OnlineGate.class, "promptActive").set(null, false);
		field(OnlineGate.class, "connecting").set(null, false);
		field(OnlineGate.class, "state").set(null, 0);
		field(GameCenter.class, "loggedIn").set(null, false);
		Dialog.startRequested = false;
		Dialog.player = null;
		Inventory.dialogOpen = false;
	}

	@Test
	public void noPromptAtStartAndNoLeavesTheMenuWorking() {
		Phone.boot();
		assertFalse(OnlineGate.render(g));
		Phone.press(20480); // 开始游戏 without a session: the prompt
		// The open prompt consumes the key, so the menu cursor stays on 开始游戏 and two presses later
		// reach 读取记录.
		Phone.press(2); // the prompt takes the key
		assertTrue(OnlineGate.render(g));
		Phone.press(8192); // 否
		assertFalse(OnlineGate.render(g));
		assertFalse(OnlineGate.update());
		Phone.press(2);
		Phone.press(20480); // 读取记录
		assertEquals(3, Dialog.state);
		assertEquals(13, Inventory.stateId);
	}

	@Test
	public void startWithoutSessionPromptsThenTheSessionEntersTheWorld() throws Exception {
		Phone.boot();
		Phone.press(20480); // 开始游戏
		assertTrue(OnlineGate.render(g));
		assertEquals(2, Dialog.state);
		Phone.press(4096); // 是: SessionTask, then LoadTask and PrefetchTask
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Dialog.state == 4;
			}
		});
		assertNotNull(Dialog.player);
		assertSame(Dialog.player, Dialog.entities[0]);
		assertFalse(Dialog.startRequested);
	}

	@Test
	public void challengeAndMoreGamesSignInThenCallTheGameCenter() throws Exception {
		final String[] score = new String[1];
		// The callback stores the score string, which the wait below watches for.
		OnlineGate.challenge = new ChallengeBack() {
			public void doChallenge(String a_scoreString) {
				score[0] = a_scoreString;
			}
		};
		Phone.boot();
		Phone.press(2);
		Phone.press(2);
		Phone.press(20480); // 互动挑战 without a session: the prompt
		assertTrue(OnlineGate.render(g));
		Phone.press(4096); // 是: SessionTask, then LoginTask signs in and starts the challenge
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return score[0] != null;
			}
		});
		assertTrue(GameCenter.isLogin());

		// Signed out again, so 更多游戏 must sign in before calling the game center.
		field(GameCenter.class, "loggedIn").set(null, false);
		final ByteArrayOutputStream said = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// The game center reports MoreGame on System.out. The stream is restored in finally so
		// later output is not lost.
		System.setOut(new PrintStream(said, true));
		try {
			Phone.press(2);
			Phone.press(20480); // 更多游戏 with the session open: MoreGameTask, no prompt
			assertFalse(OnlineGate.render(g));
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return said.toString().contains("call_MoreGame");
				}
			});
		} finally {
			System.setOut(out);
		}
		assertTrue(GameCenter.isLogin());
	}

	@Test
	public void helpOpensScrollsDownAndBackAndClosesWithTheRightKey() throws Exception {
		Phone.boot();
		for (int i = 0; i < 4; i++) {
			Phone.press(2);
		}
		Phone.press(20480); // 帮助
		assertTrue(Inventory.dialogOpen);
		assertSame(UiResources.helpText, field(Inventory.class, "dialogTitle").get(null));
		// The help text's height depends on the phone's font (this one fits it), so the same box
		// is opened again with forty lines.
		StringBuffer text = new StringBuffer("1");
		for (int i = 2; i <= 40; i++) {
			text.append('&').append(i);
		}
		Inventory.showDialog(text.toString(), "", "返回", 3);
		Dialog canvas = new Dialog();
		// Seven frames let the box grow to its full size before the text is measured.
		Phone.frames(7); // grows to its full size, 238x318
		Phone.draw(canvas); // measures the text
		Field offset = field(Inventory.class, "scrollOffset");
		Phone.press(2);
		// One step scrolls by one line plus 2 px.
		assertEquals(-(UiResources.lineHeight + 2), offset.getInt(null));
		for (int i = 0; i < 40; i++) {
			Phone.draw(canvas);
			Phone.press(2);
		}
		// Scrolling stops once the text's end reaches the box's text height, 318 - 22.
		int end = offset.getInt(null);
		// 296 is the box's text height, 318 - 22.
		assertTrue(end < 0 && -end + 296 >= field(Inventory.class, "scrollMax").getInt(null));
		Phone.press(2);
		assertEquals(end, offset.getInt(null));
		for (int i = 0; i < 40; i++) {
			Phone.press(1);
		}
		assertEquals(0, offset.getInt(null));
		Phone.press(8192);
		assertFalse(Inventory.dialogOpen);
		assertEquals(2, Dialog.state);
	}

	/**
	 * 退出 ends the MIDlet: the game loop, run on its own thread as CMIDlet starts it, stops. Keys
	 * go to the canvas as the phone sends them.
	 */
	@Test
	public void exitEndsTheMidletAndItsLoop() throws Exception {
		// The exit path reaches the MIDlet through CMIDlet.instance, so it is set to the one made
		// current by Phone.start.
		CMIDlet.instance = (CMIDlet) MIDletBridge.getCurrentMIDlet();
		Dialog canvas = new Dialog();
		// State 0 makes the loop start from the beginning and reach the main menu, state 2.
		Dialog.state = 0;
		Thread loop = new Thread(canvas);
		loop.start();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Dialog.state == 2;
			}
		});
		int[] keys = { -7, -1, -6 }; // 否 on the prompt, up from 开始游戏 round to 退出, 确定
		for (int i = 0; i < keys.length; i++) {
			canvas.keyPressed(keys[i]);
			canvas.keyReleased(keys[i]);
			// The loop runs on its own thread, so the pause lets it take each key before the next
			// one arrives.
			Thread.sleep(250);
		}
		loop.join(5000);
		assertFalse(loop.isAlive());
	}

	/**
	 * Waits at most five seconds for a task thread.
	 */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		// 250 checks 20 ms apart make the five seconds.
		for (int i = 0; i < 250 && !done.call(); i++) {
			Thread.sleep(20);
		}
		// Checks once more so a timeout fails the test.
		assertTrue(done.call());
	}

	private static Field field(Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
