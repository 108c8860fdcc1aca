/**
 * A shop item record (items.txt). effectType, duration (s), power, type and param fill the
 * timed-effect entry; iconId, name and description are shown in the shop.
 */
public final class ChapterDef
{
  public int effectType;
  public int duration;
  public int power;
  public int type;
  public int param;
  public short iconId;
  public String name;
  public String description;
}
