/*
 * Plays the menus and the screens around a battle the way the MIDlet does: each step() presses key
 * bits, runs one update and renders, so paint code runs too. Helpers chain into paths: start()
 * passes logo, splash and the sound question; menu() also skips the first-run cartoon; battle()
 * goes on to new game, loading and briefing until stage 10. Saves and rankings live in one record
 * store that the tests read and write through integer records, and fresh() deletes every store
 * first so each test begins as a first run.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The menus and the screens around the game: main and pause menu, new game, continue,
 * endless mode, rankings and name entry, sound, help, about, exit and the opening cartoon.
 */
public class MenusTest
{
  /**
   * Set by start() or newCanvas(); each test begins with its own.
   */
  private BattleCanvas canvas;

  @Before
  public void fresh() throws Exception
  {
    GameTestSupport.setUp();
    try
    {
      // Throws when the store does not exist, as on the first test; the exception is ignored.
      RecordStore.openRecordStore("twelveGirlsDL1.1", false).closeRecordStore();
    }
    catch (Exception e)
    {
    }
    GameTestSupport.clearRecords();
  }

  /** One frame as the MIDlet runs it: keys in, update, paint. */
  private void step(int keys)
  {
    GameTestSupport.press(keys);
    canvas.update();
    GameTestSupport.render(canvas);
  }

  /** Frames for up to ms milliseconds while the stage is one of stages. */
  private void run(long ms, int keys, int[] stages) throws Exception
  {
    // The stage is tested after each step, so at least one frame runs even when the stage is
    // already outside stages.
    long end = System.currentTimeMillis() + ms;
    boolean in = true;
    while (in && System.currentTimeMillis() < end)
    {
      step(keys);
      Thread.sleep(10);
      in = false;
      for (int i = 0; i < stages.length; i++)
      {
        in |= canvas.currentStage == stages[i];
      }
    }
  }

  /** A new start: logo, splash and the sound question answered off. */
  private void start()
  {
    canvas = GameTestSupport.newCanvas();
    // Left soft passes the logo and then the splash.
    step(0x20000);
    step(0x20000);
    assertEquals(2, canvas.currentStage);
    step(0x40000);
  }

  /** A first run to the main menu, the cartoon skipped at once. */
  private void menu()
  {
    start();
    assertEquals(14, canvas.currentStage);
    step(0x40000);
    assertEquals(1, canvas.currentStage);
  }

  /** New game from the menu without a save, through loading and briefing, to the battle. */
  private void battle() throws Exception
  {
    menu();
    newGame();
  }

  private void newGame() throws Exception
  {
    // With no save, New game goes straight to loading.
    step(0x10000);
    assertEquals(5, canvas.currentStage);
    long end = System.currentTimeMillis() + 20000;
    while (canvas.currentStage != 10 && System.currentTimeMillis() < end)
    {
      // Left soft is pressed only in every other 200 ms window, so it reads as separate presses
      // through the briefing; the loop gives up after 20 s and the assert then fails.
      step(System.currentTimeMillis() / 200 % 2 == 0 ? 0x20000 : 0);
      Thread.sleep(10);
    }
    assertEquals(10, canvas.currentStage);
  }

  /** In battle: the pause menu, its last entry (exit) and the confirm dialog's yes. */
  private void leaveFromPauseMenu()
  {
    // Right soft opens the pause menu, the next key moves to its last entry, fire picks Exit and
    // left soft answers yes.
    step(0x40000);
    step(1);
    step(0x10000);
    step(0x20000);
  }

  /** Moves the menu cursor to entry index i (right). */
  private void select(int i)
  {
    // Steps right, wrapping around, until the cursor lands on i.
    while (canvas.menuIndex != i)
    {
      step(8);
    }
  }

  private static RecordStore store() throws Exception
  {
    return RecordStore.openRecordStore("twelveGirlsDL1.1", false);
  }

  private static int readInt(int id) throws Exception
  {
    // The first four bytes of the record as a big-endian int.
    return new DataInputStream(new ByteArrayInputStream(store().getRecord(id))).readInt();
  }

  private static void writeInt(int id, int value) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new DataOutputStream(bytes).writeInt(value);
    // Overwrites an existing record, four bytes.
    store().setRecord(id, bytes.toByteArray(), 0, 4);
  }

  @Test
  public void mainMenuCarouselWrapsBothWays()
  {
    menu();
    assertEquals(0, canvas.menuIndex);
    // From index 0 this key wraps to the last entry, whose value is 7; two presses of key 1 then
    // land on index 8.
    step(4);
    assertEquals(7, canvas.menuEntries[canvas.menuIndex]);
    step(8);
    step(2);
    assertEquals(1, canvas.menuEntries[canvas.menuIndex]);
    step(1);
    step(1);
    assertEquals(8, canvas.menuIndex);
    step(0x40000);
    assertEquals(1, canvas.currentStage);
  }

  @Test
  public void newGameAsksBeforeOverwritingSave() throws Exception
  {
    menu();
    // Records 1 and 44 make it look like a save, so New game asks on page 0 of stage 20 and
    // confirming resets both to 0.
    writeInt(1, 3);
    writeInt(44, 5);
    select(0);
    step(0x10000);
    assertEquals(20, canvas.currentStage);
    assertEquals(0, canvas.startPromptPage);
    step(0x40000);
    assertEquals(1, canvas.currentStage);
    // back to the menu with progress: the cursor starts on Continue
    assertEquals(1, canvas.menuIndex);
    select(0);
    step(0x10000);
    step(0x20000);
    assertEquals(5, canvas.currentStage);
    assertEquals(0, readInt(44));
    assertEquals(0, readInt(1));
    run(5000, 0, new int[] {5});
    assertNotNull(canvas.scene);
    assertEquals(0, Scene.mapId);
    assertFalse(BattleCanvas.autoPlay);
  }

  @Test
  public void continueOpensLevelSelectOnlyWithSave() throws Exception
  {
    menu();
    select(1);
    step(0x10000);
    assertEquals(1, canvas.currentStage);
    writeInt(44, 2);
    // Record 44 and this two-byte record 47 make Continue open level select (24) with the cursor
    // on 1.
    store().setRecord(47, new byte[] {1, 2}, 0, 2);
    step(0x10000);
    assertEquals(24, canvas.currentStage);
    assertEquals(1, canvas.optionCursor);
    GameTestSupport.render(canvas);
    step(0x40000);
    assertEquals(1, canvas.currentStage);
  }

  @Test
  public void endlessModeLockedUntilRecord40ThenPlaysMap4() throws Exception
  {
    menu();
    select(2);
    step(0x10000);
    assertEquals(20, canvas.currentStage);
    // Page 1 is the locked-endless prompt; left soft leaves it open and right soft closes it.
    assertEquals(1, canvas.startPromptPage);
    step(0x20000);
    assertEquals(20, canvas.currentStage);
    step(0x40000);
    assertEquals(1, canvas.currentStage);
    // Record 40 set to 1 unlocks endless mode, which runs with autoPlay on map 4.
    writeInt(40, 1);
    select(2);
    step(0x10000);
    assertEquals(5, canvas.currentStage);
    assertTrue(BattleCanvas.autoPlay);
    run(5000, 0, new int[] {5});
    assertNotNull(canvas.scene);
    assertEquals(4, Scene.mapId);
  }

  @Test
  public void soundScreenFromMenuSetsSoundAndReturns()
  {
    menu();
    select(4);
    step(0x10000);
    // Left soft sets sound on and right soft sets it off; both go back to the menu.
    assertEquals(2, canvas.currentStage);
    step(0x20000);
    assertTrue(canvas.soundEnabled);
    assertEquals(1, canvas.currentStage);
    step(0x10000);
    step(0x40000);
    assertFalse(canvas.soundEnabled);
    assertEquals(1, canvas.currentStage);
  }

  @Test
  public void helpScrollsAndGoesBackToMenu()
  {
    menu();
    select(5);
    step(0x10000);
    assertEquals(3, canvas.currentStage);
    assertEquals(canvas.helpText, canvas.currentText);
    step(2);
    // Each scroll moves by 4 pixels; the key 1 step brings it back to 0, and fire scrolls again.
    assertEquals(-4, canvas.textScroll);
    GameTestSupport.render(canvas);
    step(1);
    assertEquals(0, canvas.textScroll);
    step(0x10000);
    assertEquals(-4, canvas.textScroll);
    step(0x40000);
    assertEquals(1, canvas.currentStage);
  }

  @Test
  public void aboutShowsItsTextAndGoesBack()
  {
    menu();
    select(7);
    step(0x10000);
    assertEquals(18, canvas.currentStage);
    // Checks a known piece of the about text, then counts white text pixels in a band.
    assertTrue(canvas.currentText.indexOf("service@studio.example") > 0);
    Image frame = GameTestSupport.render(canvas);
    int white = 0;
    for (int y = 50; y < 120; y++)
    {
      for (int x = 10; x < 230; x++)
      {
        white += GameTestSupport.pixel(frame, x, y) == 0xffffff ? 1 : 0;
      }
    }
    assertTrue(white > 20);
    step(0x20000);
    assertEquals(18, canvas.currentStage);
    step(0x40000);
    assertEquals(1, canvas.currentStage);
  }

  @Test
  public void moreGamesDoesNotThrow()
  {
    menu();
    select(6);
    step(0x10000);
    // Entry 6 leaves the stage on the menu.
    assertEquals(1, canvas.currentStage);
  }

  @Test
  public void pauseMenuInBattle() throws Exception
  {
    battle();
    step(0x40000);
    // Right soft in battle opens the menu in mode 1, the pause menu; right soft again returns, and
    // fire on entry 0 resumes.
    assertEquals(1, canvas.currentStage);
    assertEquals(1, canvas.menuMode);
    step(0x40000);
    assertEquals(10, canvas.currentStage);
    step(0x40000);
    step(0x10000);
    assertEquals(10, canvas.currentStage);
    // Pause entries 1 to 3 open help (3), sound (2) and rankings (4); right soft returns to
    // battle.
    int[] entries = {3, 2, 4};
    for (int i = 0; i < 3; i++)
    {
      step(0x40000);
      select(i + 1);
      step(0x10000);
      assertEquals(entries[i], canvas.currentStage);
      GameTestSupport.render(canvas);
      step(0x40000);
      assertEquals(10, canvas.currentStage);
    }
    step(0x40000);
    step(1);
    // The last pause entry holds value 9, Exit, which opens the confirm dialog.
    assertEquals(9, canvas.menuEntries[canvas.menuIndex]);
    step(0x10000);
    assertEquals(-1, canvas.currentStage);
    step(0x40000);
    assertEquals(10, canvas.currentStage);
    leaveFromPauseMenu();
    assertEquals(1, canvas.currentStage);
    assertEquals(0, canvas.menuMode);
  }

  @Test
  public void aWinLeftBeforeItsResultDoesNotEndTheNextBattle() throws Exception
  {
    battle();
    // Zeroing every spawner, the countdown and the enemy list clears the stage on the next frame.
    for (int i = 0; i < Scene.spawnerCount; i++)
    {
      ((Hero) Scene.spawners.get(new Integer(i))).remaining = 0;
    }
    canvas.countdownLeft = 0;
    canvas.enemies.clear();
    step(0);
    assertTrue(canvas.stageCleared);
    // to the main menu through the pause menu's exit before the result comes
    leaveFromPauseMenu();
    assertEquals(1, canvas.currentStage);
    // Moves the old clear time 3 s back so a result still pending for it would be due.
    canvas.completeTime -= 3000;
    newGame();
    step(0);
    assertEquals(10, canvas.currentStage);
  }

  @Test
  public void leavingARunFromThePauseMenuWithAHighTotalTakesTheName() throws Exception
  {
    battle();
    // A high run total and a pending name make leaving open name entry (stage 6); fire accepts the
    // name into slot 7.
    canvas.runScore = 25000;
    canvas.nameEntryPending = true;
    leaveFromPauseMenu();
    assertEquals(6, canvas.currentStage);
    step(0x10000);
    assertEquals(1, canvas.currentStage);
    assertEquals(25000, canvas.rankScores[7]);
    // stored once: the next run starts from 0
    assertEquals(0, canvas.runScore);
  }

  @Test
  public void highTotalGoesToNameEntryAndRankings() throws Exception
  {
    battle();
    // The defeat screen (stage 9) of a run whose total passed 15000, as tallyScore leaves it.
    canvas.runScore = 25000;
    canvas.nameEntryPending = true;
    canvas.currentStage = 9;
    step(0x40000);
    assertEquals(6, canvas.currentStage);
    assertNotNull(canvas.animator);
    // These two keys edit the default name into "BA".
    step(1);
    step(8);
    step(0x10000);
    assertEquals(1, canvas.currentStage);
    assertEquals("BA", canvas.rankNames[7]);
    select(3);
    step(0x10000);
    assertEquals(4, canvas.currentStage);
    step(0x40000);
    assertEquals(1, canvas.currentStage);
    // A new canvas reloads the rankings from the store; 15000 now sits in the last slot.
    canvas = GameTestSupport.newCanvas();
    assertEquals("BA", canvas.rankNames[7]);
    assertEquals(25000, canvas.rankScores[7]);
    assertEquals(15000, canvas.rankScores[9]);
  }

  @Test
  public void openingCartoonRunsToItsEndOnFirstRunOnly() throws Exception
  {
    start();
    assertEquals(14, canvas.currentStage);
    // Record 41 is 0 before the cartoon ends and 1 afterwards, so the next start goes straight to
    // the menu.
    assertEquals(0, readInt(41));
    run(20000, 0, new int[] {14, 17});
    assertEquals(1, canvas.currentStage);
    assertEquals(1, readInt(41));
    start();
    assertEquals(1, canvas.currentStage);
  }

  @Test
  public void skippingCartoonInItsLastPhaseGoesToMenu() throws Exception
  {
    for (int phase = 1; phase <= 2; phase++)
    {
      fresh();
      start();
      long end = System.currentTimeMillis() + 20000;
      // Waits for phase 2 with one panel, then with two, and skips from each.
      while (!(canvas.cartoonPhase == 2 && canvas.panelCount == phase && canvas.currentStage == 14) && System.currentTimeMillis() < end)
      {
        step(0);
        Thread.sleep(10);
      }
      step(0x40000);
      assertEquals(1, canvas.currentStage);
      assertEquals(1, readInt(41));
    }
  }

  @Test
  public void highScoreInsertKeepsOrderAndTenEntries() throws Exception
  {
    canvas = GameTestSupport.newCanvas();
    // The default table holds player at 90000 down to 30000 with level 1; 95000 goes first with
    // level 0, 60000 goes after the equal default, and 5000 is too low, so ten entries remain.
    int[] scores = {55000, 60000, 95000, 5000};
    for (int i = 0; i < scores.length; i++)
    {
      canvas.runScore = scores[i];
      canvas.playerName = "P" + i;
      canvas.insertHighScore();
    }
    String names = "";
    for (int i = 0; i < 10; i++)
    {
      names += canvas.rankNames[i] + canvas.rankScores[i] + canvas.rankLevels[i] + " ";
    }
    // Each entry reads name, score, level: P2 95000 0, then player 90000 1.
    assertEquals("P2950000 player900001 player800001 player700001 player600001 P1600001 P0550001 player500001 player400001 player300001 ", names);
    canvas = GameTestSupport.newCanvas();
    // The rankings were written to the store and read back by the new canvas.
    assertEquals("P1", canvas.rankNames[5]);
    assertEquals(30000, canvas.rankScores[9]);
  }

}
