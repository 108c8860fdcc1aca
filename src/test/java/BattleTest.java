import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The battle (stage 10) of a new game, reached from the main menu entry "new game" through the
 * loading screen, the briefing and the map preview: cursor, summon grid, unit commands, the
 * full-screen skill effect, tutorial tips, the shop, and the rules the battle tick rests on.
 */
public class BattleTest
{
  private static final int FIRE = 0x10000;
  private BattleCanvas canvas;

  @Before
  public void start()
  {
    GameTestSupport.setUp();
    GameTestSupport.clearRecords();
    canvas = GameTestSupport.newCanvas();
  }

  @After
  public void stop() throws Exception
  {
    call("closeRecordStore");
  }

  private void call(String name) throws Exception
  {
    Method m = BattleCanvas.class.getDeclaredMethod(name);
    m.setAccessible(true);
    m.invoke(canvas);
  }

  private void frames(int n)
  {
    for (int i = 0; i < n; i++)
    {
      canvas.update();
      GameTestSupport.render(canvas);
    }
  }

  private void key(int bits)
  {
    GameTestSupport.press(bits);
    frames(1);
  }

  /**
   * New game from the main menu: loading (stage 5), briefing (19), map preview (13), battle (10).
   * With tutorialDone the tutorial step (record 2) is marked done first, as after a first battle.
   */
  private void enterBattle(boolean tutorialDone) throws Exception
  {
    if (tutorialDone)
    {
      call("markTutorialDone");
    }
    canvas.performAction(10);
    for (int i = 0; i < 5000 && canvas.currentStage == 5; i++)
    {
      frames(1);
      Thread.sleep(1);
    }
    assertEquals(19, canvas.currentStage);
    key(FIRE);
    assertEquals(13, canvas.currentStage);
    key(FIRE);
    assertEquals(10, canvas.currentStage);
  }

  private void moveTo(int cell)
  {
    while (canvas.boardCursor.cell / 16 != cell / 16)
    {
      key(canvas.boardCursor.cell / 16 < cell / 16 ? 2 : 1);
    }
    while (canvas.boardCursor.cell != cell)
    {
      key(canvas.boardCursor.cell < cell ? 8 : 4);
    }
  }

  /** Summons heroine 0, 1 or 2 (grid entries 2, 0, 1) on a free cell. */
  private Hero summon(int cell, int typeId)
  {
    moveTo(cell);
    key(FIRE);
    assertEquals(11, canvas.currentStage);
    assertEquals(2, canvas.modeIndex);
    for (int i = 0; i < (typeId + 2) % 3; i++)
    {
      key(8);
    }
    key(FIRE);
    return (Hero) canvas.placedHeroes.get(new Byte((byte) cell));
  }

  /** The countdown enemy (type 96) of the first wave; the tutorial map's first phase must end first. */
  private Hero countdownEnemy()
  {
    canvas.startTime -= 4000;
    frames(2);
    assertEquals(1, canvas.enemies.size());
    return (Hero) canvas.enemies.elements().nextElement();
  }

  /** Casts the unit's first skill from its command menu (stage 11 mode 3). */
  private void castFirstSkill(int cell)
  {
    moveTo(cell);
    key(FIRE);
    assertEquals(11, canvas.currentStage);
    assertEquals(3, canvas.modeIndex);
    key(FIRE);
  }

  /** Runs the full-screen skill effect (stage 17) until it hands back. */
  private void effectScreen() throws Exception
  {
    for (int i = 0; i < 2000 && canvas.currentStage == 17; i++)
    {
      frames(1);
      Thread.sleep(1);
    }
  }

  @Test
  public void cursorStarAndSoftKeysInBattle() throws Exception
  {
    enterBattle(true);
    assertEquals(51, canvas.boardCursor.cell);
    assertEquals(100, canvas.energy);
    assertEquals(0, canvas.boardCursor.variant);
    // Row 2 is not usable: the other cursor.
    key(1);
    assertEquals(35, canvas.boardCursor.cell);
    assertEquals(1, canvas.boardCursor.variant);
    key(1);
    assertEquals(35, canvas.boardCursor.cell);
    key(2);
    key(8);
    assertEquals(52, canvas.boardCursor.cell);
    assertEquals(0, canvas.boardCursor.variant);
    key(4);
    assertEquals(51, canvas.boardCursor.cell);
    key(0x4000);
    assertFalse(canvas.showHpBars);
    key(0x4000);
    assertTrue(canvas.showHpBars);
    key(0x40000);
    assertEquals(1, canvas.currentStage);
    assertEquals(1, canvas.menuMode);
    key(0x40000);
    assertEquals(10, canvas.currentStage);
    key(0x20000);
    assertEquals(12, canvas.currentStage);
    key(0x40000);
    assertEquals(10, canvas.currentStage);
  }

  @Test
  public void summonTakesTheCostAndFillsTheCell() throws Exception
  {
    enterBattle(true);
    Hero unit = summon(67, 1);
    assertEquals(10, canvas.currentStage);
    assertEquals(1, unit.typeId);
    assertEquals(40, canvas.energy);
    assertEquals(2, Scene.slots[67]);
    // A placed unit is not a free cell: fire opens its commands, not the grid.
    key(FIRE);
    assertEquals(3, canvas.modeIndex);
  }

  @Test
  public void unitCommandsCastWithCostAndCooldownAndRecall() throws Exception
  {
    enterBattle(true);
    summon(67, 0);
    assertEquals(50, canvas.energy);
    castFirstSkill(67);
    assertEquals(10, canvas.currentStage);
    assertEquals(20, canvas.energy);
    assertEquals(1, canvas.shots.size());
    Actor shot = (Actor) canvas.shots.elements().nextElement();
    assertEquals(1, shot.id);
    assertTrue(shot.fromSkill);
    // Power 20 * attackScale 2 + attack 30.
    assertEquals(70, shot.power);
    // Cooldown (8 s) not over: nothing is cast although energy suffices.
    canvas.energy = 100;
    castFirstSkill(67);
    assertEquals(11, canvas.currentStage);
    assertEquals(100, canvas.energy);
    // The last entry recalls her.
    key(4);
    key(FIRE);
    assertEquals(10, canvas.currentStage);
    assertEquals(0, Scene.slots[67]);
    assertNull(canvas.placedHeroes.get(new Byte((byte) 67)));
    assertFalse(canvas.drawOrder.contains(new Integer(6700)));
  }

  @Test
  public void areaSkillPlaysFullScreenEffectAndHeals() throws Exception
  {
    enterBattle(true);
    Hero unit = summon(67, 1);
    canvas.energy = 100;
    unit.hp = 100;
    castFirstSkill(67);
    assertEquals(17, canvas.currentStage);
    assertEquals(50, canvas.energy);
    effectScreen();
    assertEquals(10, canvas.currentStage);
    frames(1);
    // Heal 30 % of her 350 hp once, and the effect is gone.
    assertEquals(205, unit.hp);
    assertTrue(canvas.activeEffects.isEmpty());
  }

  @Test
  public void tutorialTipsWaitForFire() throws Exception
  {
    enterBattle(false);
    countdownEnemy();
    // Two seconds after the first enemy came, the first tip; not over the shop, but on leaving it.
    key(0x20000);
    canvas.startTime -= 2100;
    frames(1);
    assertEquals(12, canvas.currentStage);
    key(0x40000);
    assertEquals(16, canvas.currentStage);
    assertEquals(0, canvas.hintIndex);
    frames(3);
    assertEquals(16, canvas.currentStage);
    key(FIRE);
    assertEquals(10, canvas.currentStage);
    // Summoning is locked until the second tip.
    moveTo(67);
    key(FIRE);
    assertEquals(10, canvas.currentStage);
    moveTo(83);
    frames(1);
    assertEquals(16, canvas.currentStage);
    assertEquals(1, canvas.hintIndex);
    key(FIRE);
    assertEquals(10, canvas.currentStage);
    key(FIRE);
    assertEquals(11, canvas.currentStage);
    assertEquals(-1, canvas.hintIndex);
  }

  @Test
  public void shopUsesAngelTearsOrAsksToBuy() throws Exception
  {
    enterBattle(true);
    Hero unit = summon(67, 1);
    unit.hp = 10;
    key(0x20000);
    assertEquals(12, canvas.currentStage);
    // A first game holds two angel tears (record 37): one heals every heroine to full.
    assertEquals(2, canvas.rawFlags[0]);
    key(FIRE);
    assertEquals(10, canvas.currentStage);
    frames(1);
    assertEquals(350, unit.hp);
    key(0x20000);
    assertEquals(1, canvas.rawFlags[0]);
    // Double energy is not bought: the SMS purchase screen.
    key(8);
    key(FIRE);
    assertEquals(23, canvas.currentStage);
    assertEquals(10, canvas.returnStage);
  }

  /** Shoots the unit's first skill and runs the battle until the shot is gone. */
  private void shoot(int cell)
  {
    castFirstSkill(cell);
    for (int i = 0; i < 60 && !canvas.shots.isEmpty(); i++)
    {
      frames(1);
    }
    ((Hero) canvas.placedHeroes.get(new Byte((byte) cell))).skills[0].lastUsed = 0;
  }

  @Test
  public void damageIsPowerLessTwiceDefenseAndKillsGiveEnergy() throws Exception
  {
    enterBattle(true);
    summon(88, 0);
    canvas.energy = 100;
    Hero enemy = countdownEnemy();
    assertEquals(94, enemy.getSprites()[0].cell);
    enemy.hp = 500;
    enemy.defense = 5;
    // Skill power 20 * 2 + 30 = 70, less 2 * 5.
    shoot(88);
    assertEquals(440, enemy.hp);
    assertEquals(60, canvas.baseScore);
    // A shot weaker than the defense takes nothing.
    enemy.defense = 50;
    shoot(88);
    assertEquals(440, enemy.hp);
    enemy.defense = 0;
    enemy.hp = 60;
    shoot(88);
    assertTrue(canvas.enemies.isEmpty());
    // 100 - 3 * 30 for the skills, + 25 for the kill.
    assertEquals(35, canvas.energy);
  }

  @Test
  public void unitsShootOnlyInRangeAndEnemiesWalkAndStrike() throws Exception
  {
    enterBattle(true);
    Hero unit = summon(88, 0);
    Hero enemy = countdownEnemy();
    enemy.attack = 30;
    enemy.hp = 5000;
    Sprite body = unit.getSprites()[0];
    // Range 3 of cell 88 ends at 91: the enemy at 94 is out of it.
    frames(3);
    assertEquals(0, body.state);
    while (enemy.getSprites()[0].cell > 91)
    {
      enemy.walkOffset = 40;
      frames(1);
    }
    frames(1);
    assertEquals(2, body.state);
    for (int i = 0; i < 400 && canvas.shots.isEmpty(); i++)
    {
      frames(1);
      Thread.sleep(5);
    }
    assertEquals(27, ((Actor) canvas.shots.elements().nextElement()).id);
    // The enemy stops next to her (its range 1) and strikes: 30 - 2 * 3.
    while (enemy.getSprites()[0].cell > 89)
    {
      enemy.walkOffset = 40;
      frames(1);
    }
    frames(1);
    assertEquals(2, enemy.getSprites()[0].state);
    assertEquals(276, unit.hp);
  }

  @Test
  public void onHitEffectLowersDefenseUntilItExpires() throws Exception
  {
    enterBattle(true);
    summon(88, 0);
    Hero enemy = countdownEnemy();
    enemy.hp = 500;
    castFirstSkill(88);
    // Effect 2: defence - 3 for 5 s.
    ((Actor) canvas.shots.elements().nextElement()).effectId = 2;
    for (int i = 0; i < 60 && canvas.activeEffects.isEmpty(); i++)
    {
      frames(1);
    }
    frames(1);
    assertEquals(-3, enemy.defense);
    long[] effect = (long[]) canvas.activeEffects.elementAt(0);
    assertEquals(enemy.key, effect[6]);
    effect[5] -= 5000;
    frames(1);
    assertEquals(0, enemy.defense);
    assertTrue(canvas.activeEffects.isEmpty());
    // An entry whose enemy died ends on the next enemy under that key: it keeps its own defence.
    effect[3] = 1;
    canvas.activeEffects.addElement(effect);
    frames(1);
    assertEquals(0, enemy.defense);
  }

  @Test
  public void timedEffectsLastTheirDurationAndEndWithTheBattle() throws Exception
  {
    enterBattle(true);
    Hero unit = summon(67, 1);
    Hero enemy = countdownEnemy();
    int own = unit.defense;
    // Her second skill doubles every heroine's defence for 15 s.
    canvas.energy = 100;
    moveTo(67);
    key(FIRE);
    key(8);
    key(FIRE);
    effectScreen();
    frames(1);
    assertEquals(2 * own, unit.defense);
    ((long[]) canvas.activeEffects.elementAt(0))[5] -= 15000;
    frames(1);
    assertEquals(own, unit.defense);
    // The enemies' defence halves for 15 s, then is their type's again, the countdown enemy's too.
    enemy.defense = 6;
    canvas.activeEffects.addElement(new long[] {1, 15000, 50, 0, 0, System.currentTimeMillis() - 15000, 1});
    frames(1);
    assertEquals(0, enemy.defense);
    // A row slow lasts its 10 s.
    canvas.activeEffects.addElement(new long[] {2, 10000, 20, 0, enemy.getSprites()[0].cell / 16, System.currentTimeMillis(), 1});
    frames(1);
    assertEquals(180, enemy.stepInterval);
    frames(1);
    assertEquals(180, enemy.stepInterval);
    ((long[]) canvas.activeEffects.elementAt(0))[5] -= 10000;
    frames(1);
    assertEquals(90, enemy.stepInterval);
    assertTrue(canvas.activeEffects.isEmpty());
    // Leaving for the menu drops what still runs.
    canvas.activeEffects.addElement(new long[] {2, 10000, 20, 0, 0, System.currentTimeMillis(), 1});
    key(0x40000);
    key(1);
    key(FIRE);
    key(0x20000);
    assertEquals(1, canvas.currentStage);
    assertTrue(canvas.activeEffects.isEmpty());
  }

  @Test
  public void spawnersUseTwoThreeOrFiveLanes() throws Exception
  {
    enterBattle(true);
    int[][] rows = {{4, 5}, {3, 4, 5}, {2, 3, 4, 5, 6}};
    canvas.countdownLeft = 0;
    frames(1);
    Hero spawner = (Hero) Scene.spawners.get(new Integer(0));
    for (int mode = 0; mode < 3; mode++)
    {
      Scene.laneMode = mode;
      boolean[] seen = new boolean[8];
      for (int i = 0; i < 30; i++)
      {
        canvas.enemies.clear();
        canvas.drawOrder.removeAllElements();
        spawner.remaining = 5;
        spawner.quota = 3;
        spawner.spawnTimer = 1;
        int left = canvas.enemiesLeft;
        frames(1);
        assertEquals(left - 1, canvas.enemiesLeft);
        seen[((Hero) canvas.enemies.elements().nextElement()).getSprites()[0].cell / 16] = true;
      }
      for (int r = 0; r < 8; r++)
      {
        assertEquals(java.util.Arrays.binarySearch(rows[mode], r) >= 0, seen[r]);
      }
    }
  }

  @Test
  public void shortEnergyAndFullBoardOpenPopups() throws Exception
  {
    enterBattle(true);
    summon(67, 1);
    summon(68, 1);
    assertEquals(11, canvas.currentStage);
    assertEquals(4, canvas.modeIndex);
    assertEquals(40, canvas.energy);
    key(FIRE);
    assertEquals(10, canvas.currentStage);
    assertEquals(0, Scene.slots[68]);
    canvas.energy = 100000;
    for (int cell = 49; canvas.placedHeroes.size() < 30; cell++)
    {
      if (Scene.slots[cell] == 0)
      {
        summon(cell, 0);
      }
    }
    moveTo(92);
    key(FIRE);
    assertEquals(11, canvas.currentStage);
    assertEquals(5, canvas.modeIndex);
    key(FIRE);
    assertEquals(10, canvas.currentStage);
    assertEquals(0, Scene.slots[92]);
  }
}
