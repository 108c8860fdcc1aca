import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It builds the host (KeyInput) and the battle canvas, shows the canvas and runs the
 * frame loop: update, then paint, once every FRAME_MS while the host is running. It is also the
 * host's handler (the high-score name entry).
 */
public final class GameMidlet extends MIDlet implements Runnable
{
  private static final int FRAME_MS = 50;
  public KeyInput host;
  public BattleCanvas canvas;
  private Thread loop;

  protected final void startApp()
  {
    if (canvas == null)
    {
      host = new KeyInput(this);
      canvas = new BattleCanvas();
    }
    Display.getDisplay(this).setCurrent(canvas);
    host.running = true;
    resume();
  }

  /**
   * A battle goes to its paused screen (stage 21); a direction, fire or soft key there returns to
   * the battle.
   */
  protected final void pauseApp()
  {
    if (canvas.currentStage == 10)
    {
      canvas.currentStage = 21;
    }
  }

  /**
   * The canvas saves the game, then ends the loop through the host.
   */
  protected final void destroyApp(boolean unconditional)
  {
    canvas.shutdown();
  }

  /**
   * Starts the frame loop unless it is running.
   */
  public final void resume()
  {
    if (loop == null || !loop.isAlive())
    {
      loop = new Thread(this);
      loop.start();
    }
  }

  /**
   * Opens the high-score name entry (stage 6) over the current stage, which it returns to. The
   * Animator stores the name and the score when the player confirms.
   */
  public final void openNameEntry()
  {
    canvas.animator = new Animator(canvas);
    canvas.returnStage = canvas.currentStage;
    canvas.currentStage = 6;
  }

  public final void run()
  {
    while (host.running)
    {
      long start = System.currentTimeMillis();
      canvas.update();
      canvas.repaint();
      canvas.serviceRepaints();
      long rest = FRAME_MS - (System.currentTimeMillis() - start);
      if (rest > 0)
      {
        try
        {
          Thread.sleep(rest);
        }
        catch (InterruptedException e)
        {
        }
      }
    }
  }
}
