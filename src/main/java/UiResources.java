/*
 * Holds shared fonts, text metrics derived from the small font, help text, labels and messages,
 * all built once when the class loads.
 */
import javax.microedition.lcdui.Font;

public final class UiResources {

  public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  public static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
  public static final int lineHeight = smallFont.getHeight() - 1;
  /**
   * Width of one wide CJK character in the small font.
   */
  public static final int charWidth = smallFont.stringWidth("宽");
  private static final int baseline = smallFont.getBaselinePosition();
  /**
   * Baseline minus half the line height: with baseline 12 and line height 15, the offset is 12
   * minus 7, so 5.
   */
  public static final int textOffset = baseline - (lineHeight >> 1);
  private static String introPart = "<故事简介>&钓鱼之城开始了新的钓鱼大赛，很多人为了成为大赛冠军而努力，如果你有信心的话，一定要参加这次大赛哦&";

  /**
   * Sections start with an angle-bracketed title, and entries are separated by '&'.
   */
  public static final String helpText = 
    introPart + 
    "<菜单操作>&方向键：移动选项&左软键：确定，右软键：返回&" + 
    "<游戏操作>&5键：选择和对话&2,4,6,8键及方向键四方向移动&左软键：调出游戏菜单。&右软键：背包&" + 
    "<钓鱼操作>&" + 
    "在一定时间内，按2,4,6,8键控制鱼不要逃出范围。&" + 
    "时间到达根据上方力量条按5键拉杆钓鱼。" + 
    "&本游戏具有互动功能，使用互动功能将产生流量，流量资费按中国移动流量资费标准收取。";

  /**
   * Entry 0 and the last three entries are empty strings.
   */
  public static final String[] labels = {
    "", "卧龙岗", "草庐", "议政厅", "新野城", "新野北", "博望坡", "望夫谷", "神秘军营", "新野西", "望夫洞", "中军帐", "新野南", 
    "长坂坡(一)", "长坂坡(二)", "长板桥(一)", "长板桥(二)", "夏口北", "夏口城", "夏口西", "夏口南", "神秘山洞", "周瑜军营", "三江口", "东风台", 
    "赤壁战场", "乌林小道", "室内", "赤壁战场(二)", "", "", ""
  };

  public static String[] messages = { "游戏结束！" };
}
