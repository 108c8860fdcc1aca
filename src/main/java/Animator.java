import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The high-score name entry, driven by key bits: up and down change the last letter, right adds a
 * letter, left removes one, and fire or the left soft key confirms. Confirming stores the name in
 * the canvas's lastCommand, inserts the score into the rankings and presses back, which closes the
 * entry.
 */
public final class Animator
{
  private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
  private static final int MAX_LENGTH = 8;
  private final BattleCanvas canvas;
  private final StringBuffer name = new StringBuffer("A");

  public Animator(BattleCanvas canvas)
  {
    this.canvas = canvas;
  }

  public final void handleKeys(int keyMask)
  {
    int last = name.length() - 1;
    int letter = LETTERS.indexOf(name.charAt(last));
    if ((keyMask & 0x30000) != 0)
    {
      canvas.playerName = name.toString();
      canvas.insertHighScore();
      KeyInput.pressedKeys |= 0x40000;
    }
    else if ((keyMask & 1) != 0)
    {
      name.setCharAt(last, LETTERS.charAt((letter + 1) % LETTERS.length()));
    }
    else if ((keyMask & 2) != 0)
    {
      name.setCharAt(last, LETTERS.charAt((letter + LETTERS.length() - 1) % LETTERS.length()));
    }
    else if ((keyMask & 8) != 0 && name.length() < MAX_LENGTH)
    {
      name.append('A');
    }
    else if ((keyMask & 4) != 0 && last > 0)
    {
      name.setLength(last);
    }
  }

  /**
   * The panel background (image 3099), the title "输入名字" ("enter name") and the name, with the
   * letter being changed underlined.
   */
  public final void paint(Graphics g, int w, int h)
  {
    ImageBank.draw(g, 3099, 0, 0, 0);
    Font font = g.getFont();
    String text = name.toString();
    int x = (w - font.stringWidth(text)) / 2;
    int y = h / 2;
    g.setColor(16777215);
    g.drawString("\u8f93\u5165\u540d\u5b57", (w - font.stringWidth("\u8f93\u5165\u540d\u5b57")) / 2, y - 2 * font.getHeight(), 0);
    g.drawString(text, x, y, 0);
    int lastX = x + font.substringWidth(text, 0, text.length() - 1);
    g.drawLine(lastX, y + font.getHeight(), lastX + font.charWidth(text.charAt(text.length() - 1)), y + font.getHeight());
  }
}
