import java.util.Random;

/**
 * The game's random numbers, over java.util.Random.
 */
public final class GameRandom
{
  private final Random random = new Random();

  public final void setSeed(long seed)
  {
    random.setSeed(seed);
  }

  /**
   * Uniform in [0, n).
   */
  public final int nextInt(int n)
  {
    return random.nextInt(n);
  }

  /**
   * Uniform in [0, n], both ends included: next(tipLines.length - 1) can pick every tip line.
   */
  public final int next(int n)
  {
    return random.nextInt(n + 1);
  }
}
