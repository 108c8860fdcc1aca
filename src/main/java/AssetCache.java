import java.util.Hashtable;

/**
 * Lifetime of the cached images and shared animations (one of each per id), and the size and
 * animation tables they are made from. A released id is made anew on its next use.
 */
public final class AssetCache
{
  static Hashtable images = new Hashtable();
  static Hashtable animations = new Hashtable();
  /** id -> {id, width, height} from /sizes.txt; id -1 holds the size of every other id. */
  static Hashtable sizes = new Hashtable();
  /** id -> {id, frames, ms, frames, ms, ...} from /animations.txt, a pair per action; -1 is the default. */
  static Hashtable actions = new Hashtable();

  /** Starts with an empty cache. Source, slot count and budget mean nothing to placeholder art. */
  public static final void init(Object src, int slots, int budget)
  {
    clear();
  }

  /** Reads the size and animation tables; runs before any image or animation is used. */
  public static final void prepare()
  {
    sizes = readTable("/sizes.txt");
    actions = readTable("/animations.txt");
  }

  public static final void load(int id)
  {
    ImageBank.get(id);
  }

  public static final void release(int id)
  {
    Integer key = new Integer(id);
    images.remove(key);
    animations.remove(key);
  }

  /** Drops every cached image; animations in use stay shared. */
  public static final void clearImages()
  {
    images.clear();
  }

  public static final void clear()
  {
    images.clear();
    animations.clear();
  }

  private static Hashtable readTable(String path)
  {
    int[][] lines = ImageBank.readLines(path);
    Hashtable table = new Hashtable();
    for (int i = 0; i < lines.length; i++)
    {
      table.put(new Integer(lines[i][0]), lines[i]);
    }
    return table;
  }
}
