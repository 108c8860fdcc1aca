/**
 * An on-hit effect record (effects.txt): attach chance in percent, duration in ms and size.
 */
public final class RecordStore2
{
  public int chance;
  public long duration;
  public long value;
}
