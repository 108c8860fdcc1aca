import java.util.Hashtable;

/**
 * A game table: Short id to record.
 */
public final class DataTable
{
  public Hashtable entries = new Hashtable();
}
