/**
 * Game event hook. The battle posts 5 when the last scheduled enemy has spawned; nothing in the
 * game listens, so a post does nothing.
 */
public final class Events
{
  public static final void post(int code)
  {
  }
}
