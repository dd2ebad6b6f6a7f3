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
   * Draws at fixed x 120, horizontally centred; x, anchor, outline and rgb are ignored.
   */
  public static void drawCenteredText(Graphics g, String text, int x, int y, int anchor, int outline, int rgb) {
    Painter.drawText(g, text, 120, y, Graphics.HCENTER | Graphics.TOP, 255, 0xFFFFFF);
  }
}
