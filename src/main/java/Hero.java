/**
 * One unit in any of its roles: a unit-type record, a player template, a spawner entry or a live
 * unit on the board. Every copy is made with copyTo.
 */
public final class Hero
{
  /** Reach in cells, by rangeLevel. */
  public static int[] ranges = new int[] {1, 2, 3, 4, 6};
  /** Milliseconds between blows, by attackRate; 3 is the timed haste. */
  public static long[] attackIntervals = new long[] {1600L, 1200L, 900L, 500L};
  /** Pixels per walking step, by moveSpeed. */
  public static int[] moveSteps = new int[] {2, 3, 4, 6};
  /** Animation of the second sprite: the shadow, or the caster aura in action 1. */
  private static final int SHADOW_ID = 3260;

  public short typeId;
  public String name;
  public String description;
  public short iconId;
  public short imageId;
  public int roleId;
  public int cost;
  public int hp;
  public int attack;
  public byte defense;
  public int attackScale;
  public int attackRate;
  public int rangeLevel;
  public int moveSpeed;
  public int pierce;
  public short[] effectIds;
  public int projectileAnim;
  public short[] skillIds;
  public Actor[] skills;
  public boolean[] skillUnlocked;
  public boolean[] skillReady;
  public int kind;
  public int mana;
  public int reward;
  public int maxQuota;
  public int remaining;
  public int quota;
  public long spawnDelay;
  public long spawnInterval;
  public long minInterval;
  public long maxInterval;
  public long spawnTimer;
  public int spawnerIndex = -1;
  public short key;
  public short walkOffset;
  public long lastStepTime;
  public long stepInterval = 90L;
  public boolean moving = true;
  public int status = -1;
  public long lastAttackTime;
  public long lastHitTime;
  public int showName;
  public long summonTime;
  public int level;
  public int creditFlag;
  public Sprite[] sprites;

  /**
   * Copies the record into dst, which gets its own sprites and skill flags. Copying a spawner
   * entry or type 96 spawns one enemy, so their remaining and quota go down by one.
   */
  public final Hero copyTo(Hero dst)
  {
    dst.typeId = typeId;
    dst.name = name;
    dst.description = description;
    dst.iconId = iconId;
    dst.imageId = imageId;
    dst.roleId = roleId;
    dst.cost = cost;
    dst.hp = hp;
    dst.attack = attack;
    dst.defense = defense;
    dst.attackScale = attackScale;
    dst.attackRate = attackRate;
    dst.rangeLevel = rangeLevel;
    dst.moveSpeed = moveSpeed;
    dst.pierce = pierce;
    dst.effectIds = effectIds;
    dst.projectileAnim = projectileAnim;
    dst.skillIds = skillIds;
    dst.kind = kind;
    dst.mana = mana;
    dst.reward = reward;
    dst.maxQuota = maxQuota;
    dst.spawnDelay = spawnDelay;
    dst.minInterval = minInterval;
    dst.maxInterval = maxInterval;
    dst.spawnerIndex = spawnerIndex;
    dst.showName = showName;
    dst.creditFlag = creditFlag;
    dst.skillUnlocked = new boolean[skillIds.length - 1];
    dst.skillReady = new boolean[skillIds.length - 1];
    for (int i = 0; i < dst.skillReady.length; i++)
    {
      dst.skillReady[i] = true;
    }
    if (spawnerIndex >= 0)
    {
      ((Hero) Scene.enemyTable.entries.get(new Short(typeId))).remaining--;
    }
    if (spawnerIndex >= 0 || typeId == 96)
    {
      remaining--;
      quota--;
    }
    return dst;
  }

  /** Body sprite [0] and shadow sprite [1], made on first use. */
  public final Sprite[] getSprites()
  {
    if (sprites == null)
    {
      sprites = new Sprite[] {new Sprite(ImageBank.loadAnimation(imageId), 0, 0), new Sprite(ImageBank.loadAnimation(SHADOW_ID), 0, 0)};
      sprites[1].setAnimation(0, -1);
    }
    return sprites;
  }
}
