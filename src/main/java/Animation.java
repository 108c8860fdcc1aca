/**
 * One animation, shared per id (ImageBank.loadAnimation): a frame count and a frame time for each
 * action, from /animations.txt. Every frame is the placeholder image of the same id.
 */
public final class Animation
{
  public int id;
  /** {id, frames, ms, frames, ms, ...}: a pair per action. */
  private final int[] data;

  Animation(int id, int[] data)
  {
    this.id = id;
    this.data = data;
  }

  /** Drops the cached animation and image of this id; sprites holding it still play it. */
  public final void release()
  {
    AssetCache.release(id);
  }

  public final int getWidth(int frame)
  {
    return ImageBank.get(id).getWidth();
  }

  public final int getHeight(int frame)
  {
    return ImageBank.get(id).getHeight();
  }

  final int frames(int action)
  {
    return field(action, 1);
  }

  final int frameTime(int action)
  {
    return field(action, 2);
  }

  /** An action the line does not list takes the default line's first pair. */
  private int field(int action, int k)
  {
    int i = 2 * action + k;
    return i < data.length ? data[i] : ((int[]) AssetCache.actions.get(new Integer(-1)))[k];
  }
}
