import static org.junit.Assert.*;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * The game model and its data: the copies Hero and Actor make, Scene.finish(), the map
 * sequence as the canvas walks it, and the data tables.
 */
public class ModelTest
{
  @Before
  public void setUp()
  {
    GameTestSupport.setUp();
  }

  private static Hero spawner(int i)
  {
    return (Hero) Scene.spawners.get(new Integer(i));
  }

  private static Hero unit(int typeId)
  {
    return (Hero) Scene.enemyTable.entries.get(new Short((short) typeId));
  }

  @Test
  public void heroCopyGivesOwnSpritesSkillFlagsAndCountsSpawns()
  {
    new Scene(14);
    Hero entry = spawner(0);
    entry.status = 3;
    entry.moving = false;
    entry.stepInterval = 180;
    Sprite body = entry.getSprites()[0];
    Hero enemy = entry.copyTo(new Hero());
    assertNotSame(body, enemy.getSprites()[0]);
    assertNotSame(entry.getSprites()[1], enemy.getSprites()[1]);
    assertEquals(0, enemy.spawnerIndex);
    assertEquals(100, enemy.typeId);
    assertEquals(-1, enemy.status);
    assertTrue(enemy.moving);
    assertEquals(90, enemy.stepInterval);
    // The entry had 30 to spawn, 3 alive at most; the type record counts what is still to come.
    assertEquals(29, entry.remaining);
    assertEquals(2, entry.quota);
    assertEquals(29, unit(100).remaining);

    Hero heroine = unit(4).copyTo(new Hero());
    assertEquals(2, heroine.skillReady.length);
    assertTrue(heroine.skillReady[0] && heroine.skillReady[1]);
    assertEquals(2, heroine.skillUnlocked.length);
    assertFalse(heroine.skillUnlocked[0] || heroine.skillUnlocked[1]);
    assertEquals(0, unit(4).remaining);

    // The countdown enemy: the canvas sets 1 and 1, then copies type 96.
    Hero puppet = unit(96);
    puppet.quota = 1;
    puppet.remaining = 1;
    puppet.copyTo(new Hero());
    assertEquals(0, puppet.quota);
    assertEquals(0, puppet.remaining);
  }

  @Test
  public void actorCopyKeepsLastUsedAndStartsFresh()
  {
    new Scene(0);
    Actor shot = (Actor) Scene.skillTable.entries.get(new Short((short) 27));
    Actor used = shot.copyTo(new Actor());
    used.lastUsed = 1234L;
    used.hitKeys.addElement(new Short((short) 5800));
    used.slot = 2;
    used.casterKind = 1;
    used.travel = 12;
    used.fromSkill = true;
    Actor copy = used.copyTo(new Actor());
    assertEquals(1234L, copy.lastUsed);
    assertEquals(-1, copy.effectId);
    assertTrue(copy.hitKeys.isEmpty());
    assertNotSame(used.hitKeys, copy.hitKeys);
    assertEquals(-1, copy.slot);
    assertEquals(0, copy.casterKind);
    assertEquals(0, copy.travel);
    assertFalse(copy.fromSkill);
    Sprite sprite = copy.getSprite();
    sprite.cell = 40;
    assertSame(sprite, copy.getSprite());
    assertNotSame(sprite, used.getSprite());
  }

  @Test
  public void finishLoadsTheNextMapAndItsSpawners()
  {
    Scene scene = new Scene(27);
    assertEquals(1, unit(104).remaining);
    spawner(0).remaining = 0;
    scene.finish();
    assertEquals(37, Scene.mapId);
    assertEquals(3, Scene.chapter);
    assertEquals(1, Scene.level);
    assertEquals(7, Scene.stageIndex);
    assertEquals(4, Scene.spawnerCount);
    assertEquals(40, spawner(0).remaining);
    assertEquals(0, unit(104).remaining);
    assertEquals(5, unit(103).remaining);
    assertEquals(3, spawner(3).spawnerIndex);
  }

  private static int record(int n) throws Exception
  {
    byte[] b = RecordStore.openRecordStore("twelveGirlsDL1.1", false).getRecord(n);
    return (b[0] << 24) | ((b[1] & 255) << 16) | ((b[2] & 255) << 8) | (b[3] & 255);
  }

  /** Runs the canvas to the stage through the screens between; true if it passed the loading screen. */
  private static boolean run(BattleCanvas c, int stage) throws Exception
  {
    boolean loaded = false;
    for (int i = 0; i < 2000 && c.currentStage != stage; i++)
    {
      // Stage 19 is the briefing: the run skips it (and its purchase notice on 1-2).
      if (c.currentStage == 19)
      {
        c.currentStage = 10;
        break;
      }
      loaded |= c.currentStage == 5;
      GameTestSupport.press(c.currentStage == 2 ? 0x20000 : c.currentStage == 7 ? 0x40000 : 0x10000);
      c.update();
      GameTestSupport.render(c);
      Thread.sleep(c.currentStage == 5 ? 20 : 0);
    }
    assertEquals(stage, c.currentStage);
    return loaded;
  }

  private static int spawnTotal()
  {
    int total = 0;
    for (int i = 0; i < Scene.spawnerCount; i++)
    {
      total += spawner(i).remaining;
    }
    return total;
  }

  /** Clears the board as the last kill does, then lets the result screen open. */
  private static void win(BattleCanvas c)
  {
    for (int i = 0; i < Scene.spawnerCount; i++)
    {
      spawner(i).remaining = 0;
    }
    c.enemies.clear();
    c.update();
    c.completeTime -= 3100L;
    c.update();
    assertEquals(8, c.currentStage);
  }

  private static void confirm(BattleCanvas c)
  {
    GameTestSupport.press(0x10000);
    c.update();
  }

  @Test
  public void storyRunGoesFromTutorialThroughEveryLevelToTheEnding() throws Exception
  {
    GameTestSupport.clearRecords();
    BattleCanvas c = GameTestSupport.newCanvas();
    int[] maps = {0, 13, 14, 15, 25, 26, 27, 37, 38, 39, 49, 50, 51, 61, 62, 63};
    for (int m = 0; m < maps.length; m++)
    {
      boolean loaded = run(c, 10);
      assertEquals(maps[m], Scene.mapId);
      assertEquals(m == 0 ? 0 : (m + 2) / 3, Scene.chapter);
      assertEquals(m == 0 ? 1 : (m - 1) % 3 + 1, Scene.level);
      assertEquals(m, Scene.stageIndex);
      // The bar's total: the spawners, plus the three countdown enemies after the loading screen.
      assertEquals(loaded, Scene.level == 1);
      assertEquals(spawnTotal() + (loaded ? 3 : 0), c.enemiesLeft);
      win(c);
      assertEquals(Scene.level == 3 || m == 0 ? 2 : 1, c.resultMode);
      confirm(c);
      confirm(c);
      if (m == maps.length - 1)
      {
        break;
      }
      assertEquals(maps[m + 1], Scene.mapId);
      assertEquals(maps[m + 1], record(44));
      // Record 1 and the retry field hold the first map of the chapter reached.
      assertEquals(maps[m + 1 - (Scene.level - 1)], record(1));
      assertEquals(record(1), c.chapterStartMapId);
    }
    assertEquals(0x3F, Scene.mapId);
    assertEquals(7, c.currentStage);
    assertEquals(1, record(40));
    assertEquals(61, record(1));
  }

  @Test
  public void endlessRunGoesFrom4To0x52AndLapsTo73() throws Exception
  {
    GameTestSupport.clearRecords();
    BattleCanvas c = GameTestSupport.newCanvas();
    run(c, 1);
    // The story is cleared: record 40 opens the endless run, the third menu entry.
    RecordStore.openRecordStore("twelveGirlsDL1.1", false).setRecord(40, new byte[] {0, 0, 0, 1}, 0, 4);
    for (int i = c.menuIndex; i < 2; i++)
    {
      GameTestSupport.press(2);
      c.update();
    }
    run(c, 10);
    assertTrue(BattleCanvas.autoPlay);
    assertEquals(4, Scene.mapId);
    assertEquals(4, Scene.stageType);
    for (int wave = 1; wave <= 12; wave++)
    {
      assertEquals(wave == 1 ? 4 : 0x48 + (wave - 1) % 10 + 1, Scene.mapId);
      assertEquals(wave, Scene.survivalWave + BattleCanvas.survivalLoops * 10);
      assertEquals(6, Scene.chapter);
      assertTrue(spawnTotal() > 0);
      win(c);
      assertEquals(1, c.resultMode);
      confirm(c);
      assertEquals(10, c.currentStage);
      assertEquals(15, c.stageCountIndex);
    }
    assertEquals(1, BattleCanvas.survivalLoops);
  }
  /** Every map id, walking finish() from the tutorial and from the endless entry. */
  private static Vector mapIds()
  {
    Vector ids = new Vector();
    for (int start = 0; start <= 4; start += 4)
    {
      Scene scene = new Scene(start);
      while (!ids.contains(new Integer(Scene.mapId)))
      {
        ids.addElement(new Integer(Scene.mapId));
        scene.finish();
      }
    }
    assertEquals(27, ids.size());
    return ids;
  }

  private static void assertIn(Hashtable table, int id)
  {
    assertNotNull("id " + id, table.get(new Short((short) id)));
  }

  @Test
  public void everyIdTheDataNamesExists()
  {
    BattleCanvas c = GameTestSupport.newCanvas();
    Vector ids = mapIds();
    for (int i = 0; i < 12; i++)
    {
      assertIn(Scene.heroTable, i);
      // A skill shot finds its unit again by cell and slot, so whoever stands there has the slot.
      assertEquals(3, ((Hero) Scene.heroTable.get(new Short((short) i))).skillIds.length);
    }
    assertIn(Scene.enemyTable.entries, 96);
    assertIn(Scene.skillTable.entries, 27);
    assertEquals(8, Scene.effectTable.entries.size());
    for (int i = 0; i < BattleCanvas.baseItemIds.length; i++)
    {
      assertIn(Scene.itemTable.entries, BattleCanvas.baseItemIds[i]);
    }
    // The animations the full-screen effect knows, for area skills (mode 1).
    String effectScreen = " 2335 2357 2385 2393 2323 2415 1858 1988 2037 2305 2372 2431 ";
    for (Enumeration e = Scene.enemyTable.entries.elements(); e.hasMoreElements();)
    {
      Hero h = (Hero) e.nextElement();
      for (int i = 0; i < h.effectIds.length; i++)
      {
        assertIn(Scene.effectTable.entries, h.effectIds[i]);
      }
      // The last entry is the recall slot of the unit menu, not a skill.
      assertEquals(0, h.skillIds[h.skillIds.length - 1]);
      for (int i = 0; i < h.skillIds.length; i++)
      {
        assertIn(Scene.skillTable.entries, h.skillIds[i]);
        Actor a = (Actor) Scene.skillTable.entries.get(new Short(h.skillIds[i]));
        assertTrue(a.mode == 0 || effectScreen.indexOf(" " + a.imageId + " ") >= 0);
      }
    }
    for (int m = 0; m < ids.size(); m++)
    {
      new Scene(((Integer) ids.elementAt(m)).intValue());
      for (int i = 0; i < Scene.summonIds.length; i++)
      {
        assertIn(Scene.heroTable, Scene.summonIds[i]);
      }
      for (int i = 0; i < Scene.heroIds.length; i++)
      {
        assertIn(Scene.heroTable, Scene.heroIds[i]);
      }
      for (int i = 0; i < Scene.notices.length; i++)
      {
        assertTrue(Scene.notices[i] >= 0 && Scene.notices[i] < c.notifyIds.length);
      }
    }
  }

  /** The board rows the canvas spawns enemies in must each have a cell a heroine may hold. */
  @Test
  public void boardsFitTheCellByteAndEveryEnemyRowIsPlayable()
  {
    Vector ids = mapIds();
    int[] firstLane = {5, 4, 3};
    int[] lanes = {2, 3, 5};
    for (int m = 0; m < ids.size(); m++)
    {
      new Scene(((Integer) ids.elementAt(m)).intValue());
      int rows = Scene.board.layer.grid.cells.length;
      int cols = Scene.board.layer.grid.cells[0].length;
      assertTrue(rows >= 8 && rows * cols <= 128);
      Vector cells = new Vector();
      Vector enemyRows = new Vector();
      for (int lane = 0; lane < lanes[Scene.laneMode]; lane++)
      {
        cells.addElement(new Integer((firstLane[Scene.laneMode] + lane) * cols - 2));
      }
      // The countdown of initBattle, on every map played without autoPlay.
      for (int page = 0; page < 3 && Scene.chapter != 6; page++)
      {
        cells.addElement(new Integer((4 + page) * cols - 2));
      }
      for (int i = 0; i < cells.size(); i++)
      {
        int row = ((Integer) cells.elementAt(i)).intValue() / cols;
        int free = 0;
        for (int col = 0; col < cols; col++)
        {
          free += Scene.slots[row * cols + col] == 0 ? 1 : 0;
        }
        assertTrue("map " + Scene.mapId + " row " + row, free > 0);
        if (!enemyRows.contains(new Integer(row)))
        {
          enemyRows.addElement(new Integer(row));
        }
      }
      // Summoning alone holds them: the starting energy and the countdown's kill rewards buy the
      // cheapest heroine for each countdown row as its enemy comes, then for every row in use.
      int cheapest = Integer.MAX_VALUE;
      for (int i = 0; i < Scene.summonIds.length; i++)
      {
        cheapest = Math.min(cheapest, unit(Scene.summonIds[i]).cost);
      }
      for (int page = 0; page <= 3 && Scene.chapter != 6; page++)
      {
        assertTrue("map " + Scene.mapId, Scene.coinValue + page * unit(96).reward >= (page < 3 ? page + 1 : enemyRows.size()) * cheapest);
      }
    }
  }
}
