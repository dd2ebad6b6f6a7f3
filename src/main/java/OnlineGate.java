/*
 * Gates the online features (challenge, more games, game start) behind a yes/no connect prompt
 * drawn over the screen. Until a connection has been started, each entry point only records its
 * action in state and raises the prompt. When the user accepts for the first time, update sets
 * connecting and starts a SessionTask thread. After that the entry points act directly, and
 * runPending, also reached through resume, replays the recorded action. update and render return
 * true while the prompt is up.
 */
import com.emag.open.ChallengeBack;
import com.emag.open.GameCenter;

import javax.microedition.lcdui.Graphics;

public final class OnlineGate
{
    // 类加载时先构造一次以完成SDK配置
    static
    {
        // Building one instance here makes the constructor's SDK configuration run when the class
        // loads, before any static method is used.
        new OnlineGate();
    }

    // 待执行的"已连接后"操作: 0=无, 1=挑战赛, 2=更多游戏, 3=进入游戏
    private static int state = 0;
    // 是否已发起联网
    private static boolean connecting = false;
    // 是否正在显示弹窗
    private static boolean promptActive = false;
    // 缓存 startGame 参数
    private static int mode = 1;

    public OnlineGate()
    {
        // 配置eMAG SDK
        GameCenter.setConfig(10612, "YOUR_CHANNEL_ID", "YOUR_APP_KEY");
        GameCenter.setKeyCode(-6, -7);
        // 进入浏览器时退出游戏
        GameCenter.setCloseGameWhenToBrowser(true);
    }

    // 挑战回调
    static ChallengeBack challenge = new NullChallengeBack();

    // 挑战赛: 弹窗 → 连接 → 回掉
    public static void callChallenge()
    {
        // connecting only becomes true after the user accepts the prompt, so until then the
        // request is just stored for later.
        if (!connecting)
        {
            promptActive = true;
            state = 1;
        }
        else
        {
            if (GameCenter.isLogin())
            {
                GameCenter.call(CMIDlet.instance, challenge);
            }
            else
            {
                // 登录
                LoginTask login = new LoginTask();
                new Thread(login).start();
            }
        }
    }

    // 更多游戏: 弹窗 → 连接 → 回掉
    public static void callMoreGame()
    {
        if (!connecting)
        {
            promptActive = true;
            state = 2;
        }
        else
        {
            if (GameCenter.isLogin())
            {
                GameCenter.call_MoreGame(CMIDlet.instance);
            }
            else
            {
                // 登录
                MoreGameTask more = new MoreGameTask();
                new Thread(more).start();
            }
        }
    }

    // 进入游戏: 未联网时先弹窗, 已联网则启动加载线程
    public static boolean startGame(int startMode)
    {
        // mode is cached before the check so runPending can replay startGame with the same
        // argument once the connection starts.
        mode = startMode;
        if (!connecting)
        {
            promptActive = true;
            state = 3;
            // false means only the prompt was raised; true means the load and prefetch threads
            // were started.
            return false;
        }
        else
        {
            LoadTask load = new LoadTask(startMode);
            new Thread(load).start();
            PrefetchTask task = new PrefetchTask(startMode);
            new Thread(task).start();
            return true;
        }
    }

    // 处理连接成功后的挂起动作
    private static void runPending()
    {
        // state keeps its value after running, so every later resume replays the same action; 0
        // matches no case and does nothing.
        switch (state)
        {
            case 1:
                callChallenge();
                break;
            case 2:
                callMoreGame();
                break;
            case 3:
                // 进入游戏
                startGame(mode);
                break;
        }
    }

    static void resume()
    {
        runPending();
    }

    // 更新
    public static boolean update()
    {
        if (promptActive)
        {
            if (Flags.isPressed(4096))
            {
                // 点击“是”
                promptActive = false;
                if (!connecting)
                {
                    // 首次联网
                    if (state == 3)
                    {
                        // Only a pending game start sets Dialog.startRequested, before the session
                        // thread begins.
                        Dialog.startRequested = true;
                    }
                    // Set before the thread starts, so a later accept goes to runPending instead
                    // of opening another session.
                    connecting = true;
                    SessionTask session = new SessionTask();
                    new Thread(session).start();
                }
                else
                {
                    // 已经连接
                    runPending();
                }
            }
            else if (Flags.isPressed(8192))
            {
                // 点击“否”
                promptActive = false;
            }
            // Returned even when no key was pressed, so input stays with the prompt for as long as
            // it is shown.
            return true;
        }
        return false;
    }

    // 渲染
    public static boolean render(Graphics g)
    {
        if (promptActive)
        {
            // The clip is reset to the full 240x320 area so the dimming overlay covers everything;
            // the text is centred at x 120.
            g.setClip(0, 0, 240, 320);
            // 背景遮罩
            Painter.fillAlphaRect(g, 0, 0, 240, 320, 0xAA000000);
            // 弹窗内容
            MessageRenderer.drawCenteredText(g, "需要联网才能使用互动功能，", 120, 160, 33, 0xFF, 0xFFFFFF);
            MessageRenderer.drawCenteredText(g, "是否立刻联网？", 120, 180, 33, 0xFF, 0xFFFFFF);
            Dialog.drawSoftKeys(g, "是", "否");
            return true;
        }
        return false;
    }

}
