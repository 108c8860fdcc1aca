import javax.microedition.lcdui.Graphics;

/**
 * A drawable playing one action of a shared Animation. Frames advance by time, one per update at
 * most; a finite action (loops >= 0) ends with active false, holding its last frame.
 */
public final class Sprite
{
  public int x;
  public int y;
  public byte cell;
  public int state;
  public boolean active;
  public int frame;
  public int currentAction;
  /** 1 draws the "cannot act here" look: a red outline. */
  public int variant;
  public Animation anim;
  private int loops;
  private long frameStart;

  /** Idle on frame 0 of action 0 until setAnimation starts an action. */
  public Sprite(Animation a, int x, int y)
  {
    anim = a;
    this.x = x;
    this.y = y;
  }

  /** As Sprite(a, x, y): n is not used, every caller starts an action itself. */
  public Sprite(Animation a, int x, int y, int n)
  {
    this(a, x, y);
  }

  public final void update()
  {
    long now = System.currentTimeMillis();
    if (!active || now - frameStart < anim.frameTime(currentAction))
    {
      return;
    }
    frameStart = now;
    if (++frame < anim.frames(currentAction))
    {
      return;
    }
    if (loops == 0)
    {
      frame--;
      active = false;
      return;
    }
    if (loops > 0)
    {
      loops--;
    }
    frame = 0;
  }

  /**
   * Starts action from frame 0 and plays it loops more times after the first (-1 forever). An
   * action that is still running is left alone, so callers may repeat the call every tick.
   */
  public final void setAnimation(int action, int loops)
  {
    if (active && action == currentAction)
    {
      return;
    }
    currentAction = action;
    this.loops = loops;
    reset();
  }

  /** Draws the current frame centred on x, y. */
  public final void paint(Graphics g, int transform)
  {
    int w = anim.getWidth(frame);
    int h = anim.getHeight(frame);
    ImageBank.draw(g, anim.id, x - w / 2, y - h / 2, transform);
    if (variant == 1)
    {
      int color = g.getColor();
      g.setColor(0xFF0000);
      g.drawRect(x - w / 2, y - h / 2, w - 1, h - 1);
      g.setColor(color);
    }
  }

  /** Restarts the current action. */
  public final void reset()
  {
    frame = 0;
    active = true;
    frameStart = System.currentTimeMillis();
  }

  public final void moveBy(int dx, int dy)
  {
    x += dx;
    y += dy;
  }
}
