import java.util.Vector;

/**
 * A skill: the table record, a unit's own copy, and a shot or cast in flight. Skill 27 is the
 * basic shot of every placed unit.
 */
public final class Actor
{
  public short id;
  public String name;
  public String description;
  public short iconId;
  public short imageId;
  public int cost;
  public long cooldown;
  public long lastUsed;
  public int power;
  public int mode;
  public int targetType;
  public int casterKind;
  public short effectId = -1;
  public int pierce;
  public int range;
  public byte originCell;
  public int travel;
  public boolean fromSkill;
  public short slot = -1;
  public Vector hitKeys = new Vector();
  public byte[] levels;
  public byte[] percents;
  private Sprite sprite;

  /** Copies the record into dst; dst keeps its own empty hitKeys and gets its own sprite. */
  public final Actor copyTo(Actor dst)
  {
    dst.id = id;
    dst.name = name;
    dst.description = description;
    dst.iconId = iconId;
    dst.imageId = imageId;
    dst.cost = cost;
    dst.cooldown = cooldown;
    dst.lastUsed = lastUsed;
    dst.power = power;
    dst.mode = mode;
    dst.targetType = targetType;
    dst.effectId = effectId;
    dst.levels = levels;
    dst.percents = percents;
    return dst;
  }

  /** The one sprite of this skill, made from imageId on first use. */
  public final Sprite getSprite()
  {
    if (sprite == null)
    {
      sprite = new Sprite(ImageBank.loadAnimation(imageId), 0, 0);
    }
    return sprite;
  }
}
