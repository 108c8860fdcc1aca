import javax.microedition.midlet.MIDlet;

/**
 * The game's key bits and its host. BaseCanvas sets a bit for each key press and the game clears
 * them once a frame: 1 up, 2 down, 4 left, 8 right, 0x4000 '*', 0x8000 '#', 0x10000 fire, 0x20000
 * left soft key, 0x40000 right soft key. The one instance links the game to the MIDlet that runs it.
 */
public final class KeyInput
{
  public static volatile int pressedKeys;
  private static KeyInput instance;
  /** The MIDlet, for platformRequest. */
  public Object midlet;
  /** Opens the high-score name entry. */
  public GameMidlet handler;
  /** The frame loop runs while this is set. */
  public volatile boolean running;
  public boolean ready;

  public KeyInput(GameMidlet midlet)
  {
    this.midlet = midlet;
    handler = midlet;
    instance = this;
  }

  public static final KeyInput getInstance()
  {
    return instance;
  }

  public static final boolean isPressed(int mask)
  {
    return (pressedKeys & mask) != 0;
  }

  public static final void clearKeys()
  {
    pressedKeys = 0;
  }

  /**
   * Ends the frame loop and the MIDlet. The game has saved already: it calls this last.
   */
  public final void shutdown()
  {
    running = false;
    ((MIDlet) midlet).notifyDestroyed();
  }

  public final void exit()
  {
    shutdown();
  }
}
