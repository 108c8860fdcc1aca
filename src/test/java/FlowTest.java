import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * The level flow around the battle, played from the main menu: loading, story text, briefing, map
 * preview, result, retry, ending and continue (jobs J5, J6, J8-J11, J21-J24).
 */
public class FlowTest
{
  private BattleCanvas c;

  @Before
  public void toMenu() throws Exception
  {
    GameTestSupport.setUp();
    // The last canvas keeps its store open; close it so that the store is deleted.
    try
    {
      store().closeRecordStore();
    }
    catch (Exception e)
    {
    }
    GameTestSupport.clearRecords();
    c = GameTestSupport.newCanvas();
    // Not the first run, so the sound screen leads to the menu rather than the opening cartoon.
    setInt(41, 1);
    c.logoStartTime -= 2000;
    GameTestSupport.update(c, 1);
    key(0x10000);
    assertEquals(2, c.currentStage);
  }

  /** Sound off on the sound screen: the main menu, which reads the save as it opens. */
  private void menu()
  {
    key(0x40000);
    assertEquals(1, c.currentStage);
  }

  private void key(int bits)
  {
    GameTestSupport.press(bits);
    GameTestSupport.update(c, 1);
  }

  private static RecordStore store() throws Exception
  {
    return RecordStore.openRecordStore("twelveGirlsDL1.1", false);
  }

  private static void setRecord(int id, byte[] data) throws Exception
  {
    store().setRecord(id, data, 0, data.length);
  }

  private static byte[] getRecord(int id) throws Exception
  {
    return store().getRecord(id);
  }

  private static void setInt(int id, int value) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new DataOutputStream(bytes).writeInt(value);
    setRecord(id, bytes.toByteArray());
  }

  private static int getInt(int id) throws Exception
  {
    return new DataInputStream(new ByteArrayInputStream(getRecord(id))).readInt();
  }

  /**
   * A saved game as a level win leaves it: chapter start map, last map, {chapter, level}, no units
   * (unless record 43 is already set); back to the menu, which reads it on entry.
   */
  private void saveGame(int first, int last, int chapter, int level) throws Exception
  {
    setInt(1, first);
    setInt(44, last);
    setRecord(47, new byte[] {(byte) chapter, (byte) level});
    menu();
  }

  /** Runs the loading screen (stage 5) to its end, rendering each frame. */
  private void load() throws Exception
  {
    assertEquals(5, c.currentStage);
    for (int i = 0; i < 2000 && c.currentStage == 5; i++)
    {
      GameTestSupport.update(c, 1);
      GameTestSupport.render(c);
      Thread.sleep(1);
    }
  }

  /** Runs the map preview (stage 13) until it hands on; returns the furthest camera x. */
  private int preview()
  {
    int furthest = 0;
    for (int i = 0; i < 2000 && c.currentStage == 13; i++)
    {
      GameTestSupport.update(c, 1);
      GameTestSupport.render(c);
      furthest = Math.max(furthest, c.cameraX);
    }
    return furthest;
  }

  /** Empties the spawners and the board; the real tick then ends the battle 3 s later. */
  private void clearSpawners()
  {
    for (int i = 0; i < Scene.spawnerCount; i++)
    {
      ((Hero) Scene.spawners.get(new Integer(i))).remaining = 0;
    }
    c.enemies.clear();
    c.countdownLeft = 0;
    GameTestSupport.update(c, 1);
    assertTrue(c.stageCleared);
    assertEquals(10, c.currentStage);
    c.completeTime -= 3000;
    GameTestSupport.update(c, 1);
    GameTestSupport.render(c);
  }

  /** Scrolls the story text by shifting its timer one 60 ms step per frame. */
  private void scrollText()
  {
    for (int i = 0; i < 3000 && c.currentStage == 7; i++)
    {
      c.storyScrollTime -= 60;
      GameTestSupport.render(c);
      GameTestSupport.update(c, 1);
    }
  }

  /** Continue (menu entry 1), then option 1 of stage 24: the saved level. */
  private void continueGame()
  {
    assertEquals(1, c.menuIndex);
    key(0x10000);
    assertEquals(24, c.currentStage);
    GameTestSupport.render(c);
    if (c.optionCursor == 0)
    {
      key(2);
    }
    key(0x10000);
  }

  @Test
  public void newGameLoadsTheTutorialThroughBriefingAndPreviewIntoBattle() throws Exception
  {
    menu();
    key(0x10000);
    load();
    assertEquals(0, Scene.mapId);
    assertEquals(19, c.currentStage);
    assertEquals(Scene.heroIds.length, c.faceSprites.length);
    GameTestSupport.render(c);
    key(0x20000);
    assertEquals(13, c.currentStage);
    assertTrue(preview() > 0);
    assertEquals(0, c.cameraX);
    assertEquals(10, c.currentStage);
  }

  @Test
  public void tutorialWinShowsTheRoundScoreSavesAndLoadsChapterOneStory() throws Exception
  {
    menu();
    key(0x10000);
    load();
    key(0x20000);
    key(0x10000);
    clearSpawners();
    assertEquals(8, c.currentStage);
    assertEquals(2, c.resultMode);
    // no damage, 100 energy left, no unit lost: 0 + 1000 + 500
    assertEquals(1500, c.stageScore);
    key(0x10000);
    assertEquals(1, c.resultPage);
    GameTestSupport.render(c);
    key(0x10000);
    assertEquals(13, getInt(1));
    assertEquals(13, getInt(44));
    assertArrayEquals(new byte[] {1, 1}, getRecord(47));
    load();
    assertEquals(13, Scene.mapId);
    assertEquals(7, c.currentStage);
    assertEquals(0, c.storyIndex);
  }

  @Test
  public void storyTextScrollsAndLeavesByItselfToTheBriefing() throws Exception
  {
    saveGame(13, 13, 1, 1);
    continueGame();
    load();
    assertEquals(7, c.currentStage);
    int start = c.storyScrollY;
    scrollText();
    assertTrue(c.storyScrollY < start);
    assertEquals(19, c.currentStage);
  }

  @Test
  public void rightSoftKeyLeavesTheStoryText() throws Exception
  {
    saveGame(13, 13, 1, 1);
    continueGame();
    load();
    GameTestSupport.render(c);
    key(0x40000);
    assertEquals(19, c.currentStage);
  }

  @Test
  public void levelWinShowsTheNewHeroineSavesProgressAndOpensTheNextBriefing() throws Exception
  {
    setInt(2, 1);
    saveGame(13, 13, 1, 1);
    continueGame();
    load();
    key(0x40000);
    key(0x20000);
    key(0x10000);
    assertEquals(10, c.currentStage);
    // heroine 1 (60 energy) on the starting cell stays on the board into the next level
    key(0x10000);
    key(0x10000);
    assertEquals(2, Scene.slots[51]);
    clearSpawners();
    assertEquals(8, c.currentStage);
    assertEquals(1, c.resultMode);
    key(0x10000);
    GameTestSupport.render(c);
    assertEquals(3, c.selectedHero.typeId);
    key(0x10000);
    assertEquals(19, c.currentStage);
    assertEquals(14, Scene.mapId);
    assertEquals(14, getInt(44));
    assertEquals(40, getInt(45));
    assertArrayEquals(new byte[] {1, 2}, getRecord(47));
    assertEquals(6, getRecord(43).length);
    assertEquals(2, Scene.slots[51]);
  }

  @Test
  public void continueRestoresSavedUnitsAndEnergy() throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(82);
    out.writeShort(1);
    out.writeShort(2);
    setRecord(43, bytes.toByteArray());
    setInt(45, 77);
    saveGame(25, 26, 2, 2);
    continueGame();
    load();
    assertEquals(26, Scene.mapId);
    assertEquals(77, c.energy);
    Hero unit = (Hero) c.placedHeroes.get(new Byte((byte) 82));
    assertEquals(1, unit.typeId);
    assertEquals(2, unit.level);
    assertEquals(2, Scene.slots[82]);
  }

  @Test
  public void continueAfterANewGameClearedTheSavePlacesNoUnit() throws Exception
  {
    saveGame(25, 26, 2, 2);
    // A first run and a new game write the int 0 into record 43; Continue finds no whole hero.
    setInt(43, 0);
    setInt(45, 77);
    continueGame();
    load();
    assertEquals(77, c.energy);
    assertTrue(c.placedHeroes.isEmpty());
    assertEquals(13, c.currentStage);
  }

  @Test
  public void finalMapWinEndsInTheEndingTextThatUnlocksEndlessMode() throws Exception
  {
    saveGame(61, 63, 5, 3);
    continueGame();
    load();
    assertEquals(63, Scene.mapId);
    assertEquals(13, c.currentStage);
    key(0x10000);
    clearSpawners();
    assertEquals(8, c.currentStage);
    assertEquals(2, c.resultMode);
    key(0x10000);
    // no new heroine: the hero page presses on by itself
    GameTestSupport.update(c, 1);
    assertEquals(7, c.currentStage);
    assertEquals(1, c.storyIndex);
    assertEquals(1, getInt(40));
    scrollText();
    assertEquals(1, c.currentStage);
    assertEquals(2, c.menuIndex);
    assertEquals(61, getInt(1));
    // a total under the table's last score is not carried into the next run
    assertEquals("menu", c.currentMusic);
    assertEquals(0, c.runScore);
  }

  /** Enters the battle of map 26 (chapter 2 level 2) from Continue and loses it. */
  private void lose() throws Exception
  {
    saveGame(25, 26, 2, 2);
    continueGame();
    load();
    key(0x10000);
    walkEnemyOut();
  }

  /** The real tick spawns a countdown enemy; put at column 1, its next step ends the battle. */
  private void walkEnemyOut()
  {
    assertEquals(10, c.currentStage);
    c.startTime -= 4000;
    GameTestSupport.update(c, 1);
    assertEquals(1, c.enemies.size());
    Hero enemy = (Hero) c.enemies.elements().nextElement();
    Sprite body = enemy.getSprites()[0];
    body.cell = (byte) (body.cell / 16 * 16 + 1);
    enemy.walkOffset = 40;
    // the right soft key pressed in that frame does not open the pause menu over the defeat
    key(0x40000);
    assertEquals(9, c.currentStage);
    GameTestSupport.render(c);
  }

  @Test
  public void enemyAtColumnOneEndsInTheRetryScreenWhereOptionZeroRestartsTheChapter() throws Exception
  {
    lose();
    // The battle's score is tallied and the cursor starts on the first option.
    assertEquals(0, c.optionCursor);
    key(0x10000);
    load();
    assertEquals(25, Scene.mapId);
  }

  @Test
  public void retryScreenOptionOneRetriesTheLevelAndOptionTwoGoesToTheMenu() throws Exception
  {
    lose();
    key(2);
    key(0x20000);
    load();
    assertEquals(26, Scene.mapId);
    key(0x10000);
    walkEnemyOut();
    key(2);
    key(2);
    assertEquals(2, c.optionCursor);
    key(0x10000);
    assertEquals(1, c.currentStage);
    assertEquals(0, c.runScore);
  }
}
