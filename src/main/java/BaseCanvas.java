import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas of the game: a key press sets its bit in KeyInput.pressedKeys, and painting
 * is the game's render. The MIDlet's loop calls update.
 */
public abstract class BaseCanvas extends Canvas
{
  public BaseCanvas()
  {
    setFullScreenMode(true);
  }

  public abstract void update();

  public abstract void render(Graphics g);

  protected final void paint(Graphics g)
  {
    render(g);
  }

  protected final void keyPressed(int keyCode)
  {
    KeyInput.pressedKeys |= keyBits(keyCode);
  }

  /**
   * Number keys and the soft keys (-6 left, -7 right, as on MicroEmulator's devices) by code, the
   * rest by game action.
   */
  private int keyBits(int keyCode)
  {
    switch (keyCode)
    {
      case KEY_NUM2:
        return 1;
      case KEY_NUM8:
        return 2;
      case KEY_NUM4:
        return 4;
      case KEY_NUM6:
        return 8;
      case KEY_STAR:
        return 0x4000;
      case KEY_POUND:
        return 0x8000;
      case KEY_NUM5:
        return 0x10000;
      case -6:
        return 0x20000;
      case -7:
        return 0x40000;
      default:
        break;
    }
    switch (getGameAction(keyCode))
    {
      case UP:
        return 1;
      case DOWN:
        return 2;
      case LEFT:
        return 4;
      case RIGHT:
        return 8;
      case FIRE:
        return 0x10000;
      default:
        return 0;
    }
  }
}
