/*
 * Parses the game's text resources into static tables and the current map, which all game code
 * reads from these fields. read() turns a UTF-8 file into arrays of blank-separated tokens.
 * loadTables() builds the unit, skill, effect and item tables keyed by Short, and keeps maps.txt
 * for later. load() finds a "map" line, takes the "spawn" lines right after it as spawners, then
 * fills slots and blocked from the named "layout" block. Because maps is read only inside
 * loadTables, a Scene must be constructed before finish() can run.
 */
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The current map and the game tables. All data fields are static: the first Scene loads the
 * tables (units, skills, effects, items), each Scene or finish() loads one map of maps.txt, whose
 * header documents the map ids.
 */
public final class Scene
{
  public static Level board;
  public static byte[] slots;
  public static byte[] blocked;
  public static Hashtable spawners;
  public static int spawnerCount;
  public static int stageType;
  public static int laneMode;
  public static int battleType;
  public static int battleSubtype;
  public static int mapId;
  public static int progress;
  public static int coinValue;
  public static int survivalWave;
  public static int chapter;
  public static int level;
  public static int stageIndex;
  public static short[] heroIds;
  public static short[] notices;
  public static short[] summonIds;
  public static DataTable enemyTable;
  public static DataTable skillTable;
  public static DataTable effectTable;
  public static DataTable itemTable;
  public static Hashtable heroTable;
  private static Vector maps;
  private static int nextMapId;

  public Scene(int mapId)
  {
    // enemyTable is null only before the first Scene, so the tables are parsed once and shared by
    // every later map.
    if (enemyTable == null)
    {
      loadTables();
    }
    load(mapId);
  }

  /** Moves on to the next map of the sequence. */
  public final void finish()
  {
    // nextMapId comes from column 10 of the map line that the previous load read.
    load(nextMapId);
  }

  private static void loadTables()
  {
    enemyTable = new DataTable();
    heroTable = new Hashtable();
    // read() splits at blanks, so every field, names and descriptions included, must be a single
    // blank-free token; a unit line needs at least 23 of them.
    Vector lines = read("units.txt");
    for (int i = 0; i < lines.size(); i++)
    {
      String[] t = (String[]) lines.elementAt(i);
      Hero h = new Hero();
      h.typeId = Short.parseShort(t[0]);
      h.name = t[1];
      h.iconId = Short.parseShort(t[2]);
      h.imageId = Short.parseShort(t[3]);
      h.roleId = Integer.parseInt(t[4]);
      h.cost = Integer.parseInt(t[5]);
      h.hp = Integer.parseInt(t[6]);
      h.attack = Integer.parseInt(t[7]);
      h.defense = Byte.parseByte(t[8]);
      h.attackScale = Integer.parseInt(t[9]);
      h.attackRate = Integer.parseInt(t[10]);
      h.rangeLevel = Integer.parseInt(t[11]);
      h.moveSpeed = Integer.parseInt(t[12]);
      h.pierce = Integer.parseInt(t[13]);
      h.projectileAnim = Integer.parseInt(t[14]);
      h.kind = Integer.parseInt(t[15]);
      h.mana = Integer.parseInt(t[16]);
      h.reward = Integer.parseInt(t[17]);
      h.maxQuota = Integer.parseInt(t[18]);
      h.creditFlag = Integer.parseInt(t[19]);
      h.effectIds = list(t[20]);
      h.skillIds = list(t[21]);
      h.description = t[22];
      enemyTable.entries.put(new Short(h.typeId), h);
      // Type ids below 12 are put in heroTable too, as the same Hero object that sits in
      // enemyTable.
      if (h.typeId < 12)
      {
        heroTable.put(new Short(h.typeId), h);
      }
    }
    skillTable = new DataTable();
    lines = read("skills.txt");
    for (int i = 0; i < lines.size(); i++)
    {
      String[] t = (String[]) lines.elementAt(i);
      Actor a = new Actor();
      a.id = Short.parseShort(t[0]);
      a.name = t[1];
      a.iconId = Short.parseShort(t[2]);
      a.imageId = Short.parseShort(t[3]);
      a.cost = Integer.parseInt(t[4]);
      a.cooldown = Long.parseLong(t[5]);
      a.power = Integer.parseInt(t[6]);
      a.mode = Integer.parseInt(t[7]);
      a.targetType = Integer.parseInt(t[8]);
      a.description = t[9];
      skillTable.entries.put(new Short(a.id), a);
    }
    effectTable = new DataTable();
    lines = read("effects.txt");
    for (int i = 0; i < lines.size(); i++)
    {
      String[] t = (String[]) lines.elementAt(i);
      RecordStore2 e = new RecordStore2();
      e.chance = Integer.parseInt(t[1]);
      e.duration = Long.parseLong(t[2]);
      e.value = Long.parseLong(t[3]);
      effectTable.entries.put(new Short(Short.parseShort(t[0])), e);
    }
    itemTable = new DataTable();
    lines = read("items.txt");
    for (int i = 0; i < lines.size(); i++)
    {
      String[] t = (String[]) lines.elementAt(i);
      ChapterDef c = new ChapterDef();
      c.effectType = Integer.parseInt(t[1]);
      c.duration = Integer.parseInt(t[2]);
      c.power = Integer.parseInt(t[3]);
      c.type = Integer.parseInt(t[4]);
      c.param = Integer.parseInt(t[5]);
      c.iconId = Short.parseShort(t[6]);
      c.name = t[7];
      c.description = t[8];
      itemTable.entries.put(new Short(Short.parseShort(t[0])), c);
    }
    maps = read("maps.txt");
  }

  /** Loads map id: its fields, its spawners and the slot codes of its layout. */
  private static void load(int id)
  {
    mapId = id;
    // The board is background 300 for every map; only the slot codes below differ from map to map.
    board = new Level(ImageBank.loadBackgroundData(300));
    spawners = new Hashtable();
    spawnerCount = 0;
    // Clearing remaining here lets the spawn loop add each spawner's count at 1364, so a type's
    // remaining ends up as its total over this map's spawners.
    for (Enumeration e = enemyTable.entries.elements(); e.hasMoreElements();)
    {
      ((Hero) e.nextElement()).remaining = 0;
    }
    String[] t;
    int i = 0;
    // The search has no bound: an id with no "map" line runs past the end of maps and elementAt
    // throws.
    do
    {
      t = (String[]) maps.elementAt(i++);
    }
    while (!t[0].equals("map") || Integer.parseInt(t[1]) != id);
    chapter = Integer.parseInt(t[2]);
    level = Integer.parseInt(t[3]);
    stageIndex = Integer.parseInt(t[4]);
    stageType = Integer.parseInt(t[5]);
    laneMode = Integer.parseInt(t[6]);
    battleType = Integer.parseInt(t[7]);
    battleSubtype = Integer.parseInt(t[8]);
    progress = Integer.parseInt(t[9]);
    nextMapId = Integer.parseInt(t[10]);
    survivalWave = Integer.parseInt(t[11]);
    coinValue = Integer.parseInt(t[12]);
    // layout names the "layout" block that is looked up at 1367.
    String layout = t[13];
    summonIds = list(t[14]);
    heroIds = list(t[15]);
    notices = list(t[16]);
    // A map owns only the unbroken run of "spawn" lines right after its own line. The loop stops
    // at the first other line or at the end of the file.
    for (; i < maps.size() && (t = (String[]) maps.elementAt(i))[0].equals("spawn"); i++)
    {
      Hero type = (Hero) enemyTable.entries.get(new Short(Short.parseShort(t[1])));
      // The table record is copied first, and the map's counts and timings then overwrite the
      // copy.
      Hero s = type.copyTo(new Hero());
      s.remaining = Integer.parseInt(t[2]);
      s.quota = Integer.parseInt(t[3]);
      s.spawnDelay = Long.parseLong(t[4]);
      s.minInterval = Long.parseLong(t[5]);
      s.maxInterval = Long.parseLong(t[6]);
      s.showName = Integer.parseInt(t[7]);
      // Spawner indexes run from 0 to spawnerCount - 1 and double as the keys of spawners.
      s.spawnerIndex = spawnerCount;
      type.remaining += s.remaining;
      spawners.put(new Integer(spawnerCount++), s);
    }
    // The layout's rows are the lines that follow its header line, one 16-character token per row.
    for (i = 0; !((String[]) maps.elementAt(i))[0].equals("layout") || !((String[]) maps.elementAt(i))[1].equals(layout); i++) {}
    slots = new byte[128];
    blocked = new byte[128];
    // The 128 cells form 8 rows of 16. For example, cell 37 reads line i + 1 + 2, column 5. '.'
    // gives slot 0, 'x' gives 1 and any other character gives -1, and only 'o' sets blocked.
    for (int cell = 0; cell < 128; cell++)
    {
      char c = ((String[]) maps.elementAt(i + 1 + cell / 16))[0].charAt(cell % 16);
      slots[cell] = (byte) (c == '.' ? 0 : c == 'x' ? 1 : -1);
      blocked[cell] = (byte) (c == 'o' ? 1 : 0);
    }
  }

  /** The lines of a resource file, split at blanks; empty and '#' lines are skipped. */
  private static Vector read(String name)
  {
    Vector lines = new Vector();
    Vector tokens = new Vector();
    StringBuffer token = new StringBuffer();
    try
    {
      // Decoding as UTF-8 keeps the non-ASCII names and descriptions intact.
      InputStreamReader in = new InputStreamReader(Scene.class.getResourceAsStream("/" + name), "UTF-8");
      int c;
      do
      {
        c = in.read();
        // Any character above a space, non-ASCII ones included, extends the token; spaces, tabs,
        // CR and LF end it.
        if (c > ' ')
        {
          token.append((char) c);
          continue;
        }
        if (token.length() > 0)
        {
          tokens.addElement(token.toString());
          token.setLength(0);
        }
        // The c < 0 test also flushes a last line that has no trailing newline.
        if ((c == '\n' || c < 0) && !tokens.isEmpty())
        {
          // Only a line whose first token starts with '#' is skipped; a '#' later in a line stays
          // a normal token.
          if (!((String) tokens.elementAt(0)).startsWith("#"))
          {
            String[] line = new String[tokens.size()];
            tokens.copyInto(line);
            lines.addElement(line);
          }
          tokens.removeAllElements();
        }
      }
      while (c >= 0);
      in.close();
    }
    catch (java.io.IOException e)
    {
      // A read error becomes an unchecked exception that carries the file name.
      throw new RuntimeException(name);
    }
    return lines;
  }

  /** "1,2,3" as shorts; "-" is the empty list. */
  private static short[] list(String s)
  {
    if (s.equals("-"))
    {
      return new short[0];
    }
    Vector v = new Vector();
    // The trailing comma ends the last item. For example, "4,7" becomes "4,7,", which yields 4 and
    // then 7. Because only "-" means an empty list, an empty field makes parseShort throw.
    s = s + ",";
    for (int start = 0, end; (end = s.indexOf(',', start)) >= 0; start = end + 1)
    {
      v.addElement(new Short(Short.parseShort(s.substring(start, end))));
    }
    short[] r = new short[v.size()];
    for (int i = 0; i < r.length; i++)
    {
      r[i] = ((Short) v.elementAt(i)).shortValue();
    }
    return r;
  }
}
