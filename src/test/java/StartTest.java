/*
 * Drives the game canvas from launch through the start screens and host-side events: each test
 * presses key bits, steps frames through GameTestSupport, then checks currentStage, returnStage,
 * the music name and the save store "twelveGirlsDL1.1". setUp closes and clears that store so
 * every test begins as a first run. tearDown puts back the context class loader, which
 * playOnSilentDevice replaces so Java Sound finds a mixer without an audio device. The helpers
 * build on each other: toSoundQuestion, then toMainMenu, then toBattle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Group 3, the start and the host side: logo and splash, the sound question, first and later run,
 * the save store, exit through the confirm, and the MIDlet's pause.
 */
public class StartTest
{
  /**
   * Context class loader as it was before the test, kept so that the loader swapped in by
   * playOnSilentDevice does not carry over into later tests.
   */
  private ClassLoader loader;

  @Before
  public void setUp()
  {
    GameTestSupport.setUp();
    // A first run: the last canvas's store is closed, so that clearRecords deletes it.
    try
    {
      // Opening with create set to false throws when no store exists yet, as before the first
      // canvas, so the exception is ignored.
      store().closeRecordStore();
    }
    catch (Exception e)
    {
    }
    GameTestSupport.clearRecords();
    loader = Thread.currentThread().getContextClassLoader();
  }

  @After
  public void tearDown()
  {
    Thread.currentThread().setContextClassLoader(loader);
  }

  @Test
  public void logoWaitsOneSecondThenSplashRunsToSoundQuestion() throws Exception
  {
    BattleCanvas canvas = GameTestSupport.newCanvas();
    GameTestSupport.render(canvas);
    GameTestSupport.update(canvas, 1);
    assertEquals(0, canvas.currentStage);
    assertEquals(0, canvas.logoPhase);
    // Slightly more than one second, so the logo's wait has surely passed when the next frame
    // runs.
    Thread.sleep(1050);
    GameTestSupport.update(canvas, 1);
    assertEquals(1, canvas.logoPhase);
    // At most 1500 frames of about 10 ms each; the loop stops as soon as the splash leaves stage
    // 0.
    for (int i = 0; i < 1500 && canvas.currentStage == 0; i++)
    {
      GameTestSupport.render(canvas);
      GameTestSupport.update(canvas, 1);
      Thread.sleep(10);
    }
    assertEquals(2, canvas.currentStage);
    assertEquals(0, canvas.returnStage);
    assertEquals("menu", canvas.currentMusic);
    GameTestSupport.render(canvas);
  }

  @Test
  public void logoKeyStartsSplashAndSecondKeySkipsIt()
  {
    BattleCanvas canvas = GameTestSupport.newCanvas();
    // On the logo, the first key only advances logoPhase to the splash; the stage stays 0.
    key(canvas, 0x10000);
    assertEquals(0, canvas.currentStage);
    assertEquals(1, canvas.logoPhase);
    GameTestSupport.render(canvas);
    key(canvas, 0x20000);
    assertEquals(2, canvas.currentStage);
    assertNotNull(canvas.soundButtons);
    // the splash pictures go as when the splash runs out
    assertEquals(null, BattleCanvas.splashImage);
  }

  @Test
  public void soundQuestionSwitchesMusicOffAndOn() throws Exception
  {
    // Installed before the canvas is built, so the canvas's audio player can open the silent mixer
    // and report that it is playing.
    playOnSilentDevice();
    BattleCanvas canvas = toSoundQuestion();
    assertTrue(canvas.audioPlayer.isPlaying());
    // 0x40000 on the sound question turns sound off and stops the player at once.
    key(canvas, 0x40000);
    assertFalse(canvas.soundEnabled);
    assertFalse(canvas.audioPlayer.isPlaying());
    key(canvas, 0x10000);
    assertEquals(1, canvas.currentStage);
    assertFalse(canvas.audioPlayer.isPlaying());
    // Sound is entry 4 of the main menu, four to the right of New game.
    key(canvas, 8);
    key(canvas, 8);
    key(canvas, 8);
    key(canvas, 8);
    key(canvas, 0x10000);
    assertEquals(2, canvas.currentStage);
    GameTestSupport.render(canvas);
    // Reached from the main menu, 0x20000 turns sound back on and returns to the main menu with
    // its music.
    key(canvas, 0x20000);
    assertTrue(canvas.soundEnabled);
    assertEquals(1, canvas.currentStage);
    assertEquals("menu", canvas.currentMusic);
    assertTrue(canvas.audioPlayer.isPlaying());
  }

  @Test
  public void firstRunGoesToOpeningCartoon() throws Exception
  {
    BattleCanvas canvas = toSoundQuestion();
    key(canvas, 0x20000);
    assertEquals(14, canvas.currentStage);
    assertEquals(14, canvas.returnStage);
    assertEquals("carton", canvas.currentMusic);
    GameTestSupport.render(canvas);
    // Record 41 stays 0 while the cartoon shows and becomes 1 when it is left, marking the first
    // run as done.
    assertEquals(0, readInt(41));
    key(canvas, 0x10000);
    assertEquals(1, canvas.currentStage);
    assertEquals(1, readInt(41));
  }

  @Test
  public void laterRunGoesToMainMenu() throws Exception
  {
    // The first canvas goes through the cartoon and sets record 41, so the second canvas starts as
    // a later run.
    toMainMenu();
    BattleCanvas canvas = toSoundQuestion();
    key(canvas, 0x20000);
    assertEquals(1, canvas.currentStage);
    assertEquals(1, canvas.returnStage);
    assertEquals("menu", canvas.currentMusic);
    GameTestSupport.render(canvas);
  }

  @Test
  public void firstRunCreatesSaveStoreWithDefaults() throws Exception
  {
    GameTestSupport.newCanvas();
    assertEquals(47, store().getNumRecords());
    int[] scores = {90000, 80000, 70000, 60000, 50000, 40000, 30000, 20000, 15000, 10000};
    for (int id = 1; id <= 47; id++)
    {
      if (id >= 7 && id <= 16)
      {
        assertEquals("player", new DataInputStream(new ByteArrayInputStream(store().getRecord(id))).readUTF());
      }
      else
      {
        // Worked values: id 17 gives 90000 and id 26 gives 10000; ids 27 to 37 and 39 give 2; ids
        // 1 to 6, 38 and 40 to 47 give 0.
        int value = id >= 17 && id <= 26 ? scores[id - 17] : id >= 27 && id <= 37 || id == 39 ? 2 : 0;
        assertEquals("record " + id, value, readInt(id));
      }
    }
  }

  @Test
  public void laterRunReadsRankingsFromStore() throws Exception
  {
    // The first canvas creates the store with defaults; the writes below change it before the
    // second canvas reads it back.
    GameTestSupport.newCanvas();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new DataOutputStream(bytes).writeUTF("ace");
    store().setRecord(7, bytes.toByteArray(), 0, bytes.size());
    bytes.reset();
    new DataOutputStream(bytes).writeInt(99000);
    store().setRecord(17, bytes.toByteArray(), 0, 4);
    bytes.reset();
    new DataOutputStream(bytes).writeInt(1);
    // Record 36 shows up as rankLevels[9], the tenth rank's level, while that rank keeps its
    // default name.
    store().setRecord(36, bytes.toByteArray(), 0, 4);
    BattleCanvas canvas = GameTestSupport.newCanvas();
    assertEquals(47, store().getNumRecords());
    assertEquals("ace", canvas.rankNames[0]);
    assertEquals(99000, canvas.rankScores[0]);
    assertEquals(1, canvas.rankLevels[9]);
    assertEquals("player", canvas.rankNames[9]);
  }

  @Test
  public void exitFromMainMenuLeavesMidlet() throws Exception
  {
    BattleCanvas canvas = toMainMenu();
    // Set by hand, so the later assertFalse shows that confirming the exit cleared it.
    GameTestSupport.midlet.host.running = true;
    // Exit is the last entry: left from New game wraps to it.
    key(canvas, 4);
    key(canvas, 0x10000);
    // Stage -1 is the exit confirm; returnStage 1 is where the back key leads.
    assertEquals(-1, canvas.currentStage);
    assertEquals(1, canvas.returnStage);
    GameTestSupport.render(canvas);
    key(canvas, 0x20000);
    assertFalse(GameTestSupport.midlet.host.running);
    // MicroEmulator's MIDlet notes notifyDestroyed in its field "destroyed".
    Field destroyed = MIDlet.class.getDeclaredField("destroyed");
    destroyed.setAccessible(true);
    assertTrue(destroyed.getBoolean(GameTestSupport.midlet));
  }

  @Test
  public void exitConfirmBackKeyReturnsToMainMenu() throws Exception
  {
    BattleCanvas canvas = toMainMenu();
    GameTestSupport.midlet.host.running = true;
    key(canvas, 4);
    key(canvas, 0x10000);
    key(canvas, 0x40000);
    assertEquals(1, canvas.currentStage);
    assertTrue(GameTestSupport.midlet.host.running);
    GameTestSupport.render(canvas);
  }

  @Test
  public void pauseAppInBattleShowsPausedScreenUntilAKey() throws Exception
  {
    BattleCanvas canvas = toBattle();
    // In battle, pauseApp switches to stage 21; a frame with no key keeps it there, and key 8
    // returns to battle.
    GameTestSupport.midlet.pauseApp();
    assertEquals(21, canvas.currentStage);
    GameTestSupport.render(canvas);
    GameTestSupport.update(canvas, 1);
    assertEquals(21, canvas.currentStage);
    key(canvas, 8);
    assertEquals(10, canvas.currentStage);
  }

  @Test
  public void soundOffFromPauseMenuReturnsToSilentBattle() throws Exception
  {
    playOnSilentDevice();
    BattleCanvas canvas = toBattle();
    assertTrue(canvas.audioPlayer.isPlaying());
    // 0x40000 in battle opens the pause menu, and the two down presses move to its Sound entry.
    key(canvas, 0x40000);
    // Sound is entry 3 of the pause menu.
    key(canvas, 2);
    key(canvas, 2);
    key(canvas, 0x10000);
    assertEquals(2, canvas.currentStage);
    // Answering off on the sound question goes back to the battle, which still names "game" as its
    // music.
    key(canvas, 0x40000);
    assertEquals(10, canvas.currentStage);
    assertEquals("game", canvas.currentMusic);
    GameTestSupport.render(canvas);
    // Several frames run so the check covers the game loop as well as the moment of switching.
    GameTestSupport.update(canvas, 5);
    assertFalse(canvas.audioPlayer.isPlaying());
  }

  @Test
  public void pauseAppOutsideBattleKeepsScreen() throws Exception
  {
    BattleCanvas canvas = toMainMenu();
    GameTestSupport.midlet.pauseApp();
    // Outside battle, pauseApp leaves the current stage as it is.
    assertEquals(1, canvas.currentStage);
  }

  /**
   * press sets the bits that the single following frame reads.
   */
  private static void key(BattleCanvas canvas, int bits)
  {
    GameTestSupport.press(bits);
    GameTestSupport.update(canvas, 1);
  }

  /**
   * A new canvas taken by keys from the logo to the sound question.
   */
  private static BattleCanvas toSoundQuestion()
  {
    BattleCanvas canvas = GameTestSupport.newCanvas();
    // The first key starts the splash and the second skips it.
    key(canvas, 0x10000);
    key(canvas, 0x10000);
    assertEquals(2, canvas.currentStage);
    return canvas;
  }

  /**
   * On a first run: sound on, the cartoon skipped, the main menu.
   */
  private static BattleCanvas toMainMenu()
  {
    BattleCanvas canvas = toSoundQuestion();
    // 0x20000 answers yes to sound; on a first run this opens the cartoon, which 0x10000 then
    // leaves.
    key(canvas, 0x20000);
    key(canvas, 0x10000);
    assertEquals(1, canvas.currentStage);
    return canvas;
  }

  /**
   * From the main menu through New game, loading, story text, briefing and map preview to the
   * battle, confirming each screen.
   */
  private static BattleCanvas toBattle() throws Exception
  {
    BattleCanvas canvas = toMainMenu();
    key(canvas, 0x10000);
    // A key goes in only every fifth frame, so each screen has frames to settle between presses.
    // None goes in at stage 5, and stage 7 gets 0x40000 instead of confirm. The loop stops at 3000
    // frames or on reaching battle.
    for (int i = 0; i < 3000 && canvas.currentStage != 10; i++)
    {
      GameTestSupport.render(canvas);
      if (canvas.currentStage != 5 && i % 5 == 0)
      {
        GameTestSupport.press(canvas.currentStage == 7 ? 0x40000 : 0x10000);
      }
      GameTestSupport.update(canvas, 1);
      Thread.sleep(5);
    }
    assertEquals(10, canvas.currentStage);
    return canvas;
  }

  /**
   * The game's store: MicroEmulator hands out the one open instance, which must stay open.
   */
  private static RecordStore store() throws Exception
  {
    // Create is false, so the store has to exist already; a canvas creates it.
    return RecordStore.openRecordStore("twelveGirlsDL1.1", false);
  }

  private static int readInt(int id) throws Exception
  {
    return new DataInputStream(new ByteArrayInputStream(store().getRecord(id))).readInt();
  }

  /**
   * Java Sound finds mixers through the context class loader; this one adds SilentDevice, a
   * mixer whose clips accept every call, so MMAPI players start without an audio device.
   */
  private static void playOnSilentDevice() throws Exception
  {
    // Writes a service file under the temp directory naming SilentDevice as a MixerProvider. The
    // new loader's parent is this class's loader, so SilentDevice itself still resolves there.
    File dir = new File(System.getProperty("java.io.tmpdir"), "startTestMixer");
    File services = new File(dir, "META-INF/services");
    services.mkdirs();
    FileWriter out = new FileWriter(new File(services, MixerProvider.class.getName()));
    out.write(SilentDevice.class.getName() + "\n");
    out.close();
    Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {dir.toURI().toURL()}, StartTest.class.getClassLoader()));
  }

  /**
   * Gives one mixer whose instances are dynamic proxies, with every call answered by invoke.
   */
  public static final class SilentDevice extends MixerProvider implements InvocationHandler
  {
    public Mixer.Info[] getMixerInfo()
    {
      // The Mixer.Info constructor is protected, hence the empty anonymous subclass.
      return new Mixer.Info[] {new Mixer.Info("silent", "test", "", "1")
      {
      }};
    }

    public Mixer getMixer(Mixer.Info info)
    {
      // The proxy implements both Mixer and Clip, so a single object can serve as the mixer and as
      // the line it hands out.
      return (Mixer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Mixer.class, Clip.class}, this);
    }

    public Object invoke(Object proxy, Method method, Object[] args)
    {
      Class type = method.getReturnType();
      if (method.getName().equals("getLine"))
      {
        // Any getLine request returns the proxy itself, used as a Clip.
        return proxy;
      }
      // Boolean calls answer true and int calls answer -1, Java Sound's NOT_SPECIFIED. Long and
      // float calls answer zero; everything else, void included, gets null.
      return type == boolean.class ? Boolean.TRUE : type == int.class ? new Integer(-1) : type == long.class ? (Object) new Long(0) : type == float.class ? (Object) new Float(0) : null;
    }
  }
}
