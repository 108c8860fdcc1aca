/*
 * Drives a BattleCanvas through its screens with scripted key presses and renders frames into
 * black offscreen images, checking placeholder outlines and text pixels by colour; the image
 * cache, animations and tile maps are also called directly. Each test starts from
 * GameTestSupport.setUp() with every record store deleted, so the canvas sees a first run. frame()
 * records the stage of each rendered frame in drawn, which everyReachableStageDraws checks at its
 * end. Private canvas methods are reached by reflection through call().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Images, animations and backdrops: every screen draws from its ids without a missing resource,
 * released ids load again, sprites end, and the tile maps paint.
 */
public class ImagesTest
{
  /**
   * The colour the asserts expect on placeholder outlines; their insides stay black.
   */
  private static final int GREY = 0x808080;
  /**
   * Per test instance, since JUnit makes a new ImagesTest for each test; holds boxed stage
   * numbers, duplicates included.
   */
  private Vector drawn = new Vector();

  @Before
  public void setUp() throws Exception
  {
    // midlet is static and still holds the previous test's canvas here; it is null before the
    // first test.
    if (GameTestSupport.midlet != null && GameTestSupport.midlet.canvas != null)
    {
      // the last test's store is closed, so clearRecords deletes it
      call(GameTestSupport.midlet.canvas, "closeRecordStore", null);
    }
    GameTestSupport.setUp();
    GameTestSupport.clearRecords();
  }

  /**
   * Presses the keys and runs one update, with no render.
   */
  private static void step(BattleCanvas c, int keys)
  {
    GameTestSupport.press(keys);
    GameTestSupport.update(c, 1);
  }

  /** A frame rendered over black, so blank placeholders stay black; checks it is 240x320. */
  private Image frame(BattleCanvas c)
  {
    Image image = Image.createImage(ScreenInfo.width, ScreenInfo.height);
    Graphics g = image.getGraphics();
    // Black first, so any pixel the canvas leaves alone reads 0.
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    c.render(g);
    assertEquals(240, image.getWidth());
    assertEquals(320, image.getHeight());
    drawn.addElement(new Integer(c.currentStage));
    return image;
  }

  /**
   * Matches by name and parameter count only, taking the first match; an Integer argument is
   * unboxed by invoke for an int parameter. The loop has no end test, so an unknown name fails
   * with an index exception.
   */
  private static Object call(BattleCanvas c, String name, Object arg) throws Exception
  {
    Method[] methods = BattleCanvas.class.getDeclaredMethods();
    for (int i = 0; ; i++)
    {
      if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == (arg == null ? 0 : 1))
      {
        methods[i].setAccessible(true);
        return methods[i].invoke(c, arg == null ? new Object[0] : new Object[] {arg});
      }
    }
  }

  /** Logo and splash by key, the sound question on a first run, then the cartoon skipped. */
  private static BattleCanvas toMenu()
  {
    BattleCanvas c = GameTestSupport.newCanvas();
    step(c, 0x10000);
    step(c, 0x10000);
    step(c, 0x20000);
    step(c, 0x40000);
    // Stage 1 is the main menu.
    assertEquals(1, c.currentStage);
    return c;
  }

  /** Runs main-menu entry n (0 New game ... 8 Exit). */
  private static void entry(BattleCanvas c, int n)
  {
    // Resetting the cursor makes n right presses land on entry n wherever the menu put it, e.g. on
    // Continue when a save exists.
    c.menuIndex = 0;
    for (int i = 0; i < n; i++)
    {
      step(c, 8);
    }
    step(c, 0x10000);
  }

  private static void runWhile(BattleCanvas c, int stage) throws Exception
  {
    // At most 3000 frames, with a 2 ms pause after each; it stops at the first stage change and
    // asserts nothing.
    for (int i = 0; i < 3000 && c.currentStage == stage; i++)
    {
      step(c, 0);
      Thread.sleep(2);
    }
  }

  @Test
  public void logoSplashConfirmAndMenuDrawTheirPlaceholdersAndText() throws Exception
  {
    BattleCanvas c = GameTestSupport.newCanvas();
    assertEquals(200, c.logoImage.getWidth());
    // The logo is a 200-wide placeholder, yet the centre pixel reads black.
    assertEquals(0, GameTestSupport.pixel(frame(c), 120, 160));
    step(c, 0x10000);
    for (int i = 0; i < 60 && c.currentStage == 0; i++)
    {
      // The static start time is zeroed before every frame; up to 60 frames must each show white
      // at the corner until the splash gives way to stage 2, the sound question.
      BattleCanvas.splashStartTime = 0;
      assertEquals(0xFFFFFF, GameTestSupport.pixel(frame(c), 0, 0));
    }
    assertEquals(2, c.currentStage);
    frame(c);
    // Left soft answers the sound question; right soft then skips the first-run cartoon.
    step(c, 0x20000);
    step(c, 0x40000);
    // the title 2661, a full-screen placeholder: its outline at the corner, black inside
    Image menu = frame(c);
    assertEquals(GREY, GameTestSupport.pixel(menu, 0, 0));
    assertEquals(0, GameTestSupport.pixel(menu, 60, 60));
    // Entry 8 is Exit, which opens the confirm dialog as stage -1.
    entry(c, 8);
    assertEquals(-1, c.currentStage);
    Image confirm = frame(c);
    assertEquals(GREY, GameTestSupport.pixel(confirm, 0, 0));
    assertEquals(0, GameTestSupport.pixel(confirm, 16, 16));
    assertEquals(GREY, GameTestSupport.pixel(confirm, 112, 152));
    assertEquals(GREY, GameTestSupport.pixel(confirm, 0, 304));
    // Right soft declines the dialog; entry 5 then opens help as stage 3.
    step(c, 0x40000);
    entry(c, 5);
    assertEquals(3, c.currentStage);
    Image help = frame(c);
    int white = 0;
    // Any white pixel on row 55 shows the help text was drawn.
    for (int x = 10; x < 230; x++)
    {
      white += GameTestSupport.pixel(help, x, 55) == 0xFFFFFF ? 1 : 0;
    }
    assertTrue(white > 0);
  }

  @Test
  public void everyReachableStageDraws() throws Exception
  {
    BattleCanvas c = GameTestSupport.newCanvas();
    frame(c);
    step(c, 0x10000);
    frame(c);
    step(c, 0x10000);
    frame(c);
    step(c, 0x20000);
    for (int i = 0; i < 30; i++)
    {
      frame(c);
      step(c, 0);
    }
    step(c, 0x40000);
    // Menu entries and the screens they open: 8 exit (-1), 3 rankings (4), 5 help (3), 7 about
    // (18), 4 sound (2), 2 endless, locked on a first run (20).
    int[] entries = {8, 3, 5, 7, 4, 2};
    for (int i = 0; i < entries.length; i++)
    {
      frame(c);
      entry(c, entries[i]);
      frame(c);
      step(c, 0x40000);
      step(c, 0x40000);
      // Forcing stage 1 and main-menu mode 0 resets the menu whichever screen the two right soft
      // presses left open.
      c.currentStage = 1;
      call(c, "setMenuMode", new Integer(0));
    }
    // A saved progress makes Continue (entry 1) open level select, stage 24, and makes New game
    // ask first (stage 20).
    call(c, "saveProgress", new Integer(1));
    entry(c, 1);
    assertEquals(24, c.currentStage);
    frame(c);
    step(c, 0x40000);
    entry(c, 0);
    assertEquals(20, c.currentStage);
    frame(c);
    // Left soft confirms overwriting the save and starts loading, stage 5.
    step(c, 0x20000);
    assertEquals(5, c.currentStage);
    frame(c);
    runWhile(c, 5);
    frame(c);
    step(c, 0x10000);
    frame(c);
    runWhile(c, 13);
    assertEquals(10, c.currentStage);
    frame(c);
    step(c, 0x40000);
    frame(c);
    step(c, 0x40000);
    step(c, 0x20000);
    assertEquals(12, c.currentStage);
    frame(c);
    step(c, 8);
    step(c, 0x10000);
    assertEquals(23, c.currentStage);
    frame(c);
    step(c, 0x40000);
    // Forces battle and pauses the MIDlet so the paused frame is drawn.
    c.currentStage = 10;
    GameTestSupport.midlet.pauseApp();
    frame(c);
    step(c, 1);
    call(c, "setUnitMenuMode", new Integer(2));
    c.currentStage = 11;
    frame(c);
    // showTip sets stage 10 over the 16 set before it; the tip screen is drawn as it would be
    call(c, "showTip", new Integer(1));
    c.currentStage = 16;
    frame(c);
    // The first skill in the table stands in as the cast; its sprite is put on the board cursor's
    // cell before startSkillEffect runs in stage 17, and returnStage is set for when the effect
    // ends.
    Enumeration skills = Scene.skillTable.entries.elements();
    Actor actor = (Actor) skills.nextElement();
    c.actorSprite = actor.getSprite();
    c.actorSprite.cell = c.boardCursor.cell;
    c.currentStage = 17;
    call(c, "startSkillEffect", actor);
    c.returnStage = 10;
    for (int i = 0; i < 10; i++)
    {
      frame(c);
      step(c, 0);
    }
    c.currentStage = 8;
    call(c, "initResultScreen", new Integer(1));
    call(c, "tallyScore", null);
    frame(c);
    // Works because newCanvas() handed this canvas to the MIDlet.
    GameTestSupport.midlet.openNameEntry();
    frame(c);
    c.currentStage = 9;
    call(c, "resetBattleState", null);
    frame(c);
    c.currentStage = 7;
    call(c, "initStoryText", new Integer(0));
    frame(c);
    // Every stage from -1 to 24 must have been rendered, apart from 15 and 22.
    for (int stage = -1; stage <= 24; stage++)
    {
      assertTrue("stage " + stage, stage == 15 || stage == 22 || drawn.contains(new Integer(stage)));
    }
  }

  private static Image black()
  {
    Image image = Image.createImage(240, 320);
    // A new mutable image is white and its Graphics draws black by default, so this fills it
    // black.
    image.getGraphics().fillRect(0, 0, 240, 320);
    return image;
  }

  @Test
  public void releasedIdsLoadAgainAndKeptOnesStayTheSame()
  {
    GameTestSupport.newCanvas();
    ImageEntry dialog = ImageBank.get(2989);
    Animation buttons = ImageBank.loadAnimation(84);
    assertSame(dialog, ImageBank.get(2989));
    assertSame(buttons, ImageBank.loadAnimation(84));
    // A second release of an id no longer cached is accepted.
    AssetCache.release(2989);
    AssetCache.release(2989);
    assertFalse(AssetCache.images.containsKey(new Integer(2989)));
    // Drawing a released id loads a new entry into the cache.
    ImageBank.draw(black().getGraphics(), 2989, 0, 0, 2);
    ImageEntry drawn = (ImageEntry) AssetCache.images.get(new Integer(2989));
    assertNotSame(dialog, drawn);
    assertSame(drawn, ImageBank.get(2989));
    buttons.release();
    Animation again = ImageBank.loadAnimation(84);
    assertNotSame(buttons, again);
    assertEquals(84, again.id);
    // clearImages drops cached images but not the animation, which stays the same object.
    AssetCache.clearImages();
    assertSame(again, ImageBank.loadAnimation(84));
    assertNotSame(drawn, ImageBank.get(2989));
  }

  @Test
  public void finiteActionsEndOnTheirLastFrameAndLoopsGoOn() throws Exception
  {
    GameTestSupport.newCanvas();
    // id 1492 plays 5 frames of 100 ms
    Sprite once = new Sprite(ImageBank.loadAnimation(1492), 0, 0);
    Sprite looping = new Sprite(ImageBank.loadAnimation(1492), 0, 0);
    // The second argument 0 plays the action once and -1 loops, as the asserts below require.
    once.setAnimation(0, 0);
    looping.setAnimation(0, -1);
    // Seven updates at 110 ms cover more than the 500 ms of five frames, so the one-shot has
    // stopped on frame 4, the last index.
    for (int i = 0; i < 7; i++)
    {
      Thread.sleep(110);
      once.update();
      looping.update();
      assertTrue(looping.active);
    }
    assertFalse(once.active);
    assertEquals(4, once.frame);
  }

  @Test
  public void drawRegionSkipsAnEmptyRegionAndTileMapsPaint()
  {
    GameTestSupport.newCanvas();
    Image image = black();
    Image tile = ImageBank.get(3900).getImage();
    // A zero width or a height of -1 draws nothing; only the 40x40 region marks the corner.
    ImageBank.drawRegion(image.getGraphics(), tile, 0, 0, 0, 40, 0, 0, 0, 20);
    ImageBank.drawRegion(image.getGraphics(), tile, 0, 0, 40, -1, 0, 0, 0, 20);
    assertEquals(0, GameTestSupport.pixel(image, 0, 0));
    ImageBank.drawRegion(image.getGraphics(), tile, 0, 0, 40, 40, 0, 0, 0, 20);
    assertEquals(GREY, GameTestSupport.pixel(image, 0, 0));
    // Background 300 is a 640-wide board of 8 rows; painted at x offset 20, column 30 of the top
    // row stays black while the bottom row is filled.
    Level board = new Level(ImageBank.loadBackgroundData(300));
    assertEquals(640, board.getWidth());
    assertEquals(8, board.layer.grid.cells.length);
    image = black();
    board.paint(image.getGraphics(), 20, 0);
    assertEquals(GREY, GameTestSupport.pixel(image, 19, 10));
    assertEquals(GREY, GameTestSupport.pixel(image, 20, 10));
    assertEquals(0, GameTestSupport.pixel(image, 30, 10));
    assertEquals(GREY, GameTestSupport.pixel(image, 30, 319));
    // Backdrops 42 and 43 are each 320 wide.
    for (int id = 42; id <= 43; id++)
    {
      Level backdrop = new Level(ImageBank.loadBackgroundData(id));
      assertEquals(320, backdrop.getWidth());
      image = black();
      backdrop.paint(image.getGraphics(), 0, 0);
      assertEquals(GREY, GameTestSupport.pixel(image, 32, 288));
      assertEquals(0, GameTestSupport.pixel(image, 48, 300));
    }
  }
}
