import javax.microedition.lcdui.Graphics;

public final class MessageRenderer {

  public static MessageRenderer INSTANCE = new MessageRenderer();

  // two further instances are created and discarded
  static {
    new MessageRenderer();
    new MessageRenderer();
  }

  private MessageRenderer() {}

  /**
   * Draws at fixed x 120, horizontally centred; x, width, height and style are ignored.
   */
  public static void drawCenteredText(Graphics g, String text, int x, int y, int screenWidth, int screenHeight, int style) {
    Painter.drawText(g, text, 120, y, Graphics.HCENTER | Graphics.TOP, 255, 0xFFFFFF);
  }
}
