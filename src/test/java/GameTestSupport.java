import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the game in a plain JUnit test. setUp() sets up MicroEmulator 2.0.4 once, as its Headless
 * start does but without starting a MIDlet (a 240x320 device with no window, records in memory), and
 * makes a host: a KeyInput whose MIDlet is {@link #midlet}. After it, new BattleCanvas() works;
 * newCanvas() also hands the canvas to the MIDlet, for the host's name entry. A test presses keys
 * by key bits, runs frames with update() and renders a frame into an offscreen image.
 */
public final class GameTestSupport
{
  public static GameMidlet midlet;
  private static boolean deviceReady;

  /**
   * Call before each test: a fresh host and no keys held. Records are kept; see clearRecords().
   */
  public static void setUp()
  {
    if (!deviceReady)
    {
      Vector params = new Vector();
      params.addElement("--rms");
      params.addElement("memory");
      params.addElement("--resizableDevice");
      params.addElement("240");
      params.addElement("320");
      new Common(new HeadlessContext()).initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
      deviceReady = true;
    }
    // Static state lasts as long as the process; a test starts as a fresh start of the game does.
    Scene.enemyTable = null;
    BattleCanvas.autoPlay = false;
    BattleCanvas.survivalLoops = 0;
    midlet = new GameMidlet();
    midlet.host = new KeyInput(midlet);
    KeyInput.clearKeys();
  }

  /**
   * A new canvas that the MIDlet of the host drives.
   */
  public static BattleCanvas newCanvas()
  {
    midlet.canvas = new BattleCanvas();
    return midlet.canvas;
  }

  /**
   * Deletes every record store, as on a first run. MicroEmulator does not count opens, so a store
   * that a canvas still holds is closed first.
   */
  public static void clearRecords()
  {
    String[] names = RecordStore.listRecordStores();
    for (int i = 0; names != null && i < names.length; i++)
    {
      try
      {
        RecordStore.openRecordStore(names[i], false).closeRecordStore();
        RecordStore.deleteRecordStore(names[i]);
      }
      catch (RecordStoreException e)
      {
      }
    }
  }

  /**
   * Presses keys: KeyInput bits, e.g. 0x10000 fire, 0x20000 left soft key, 0x40000 right soft key.
   */
  public static void press(int keyBits)
  {
    KeyInput.pressedKeys |= keyBits;
  }

  public static void update(BaseCanvas canvas, int frames)
  {
    for (int i = 0; i < frames; i++)
    {
      canvas.update();
    }
  }

  /**
   * One frame of the canvas, rendered into a new 240x320 image.
   */
  public static Image render(BaseCanvas canvas)
  {
    Image frame = Image.createImage(ScreenInfo.width, ScreenInfo.height);
    canvas.render(frame.getGraphics());
    return frame;
  }

  /**
   * The 0xRRGGBB colour at (x, y).
   */
  public static int pixel(Image image, int x, int y)
  {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }

  /**
   * The emulator context of MicroEmulator's Headless start: no window, resources from the class
   * path.
   */
  private static final class HeadlessContext implements EmulatorContext
  {
    private final DisplayComponent displayComponent = new NoUiDisplayComponent();
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fontManager = new J2SEFontManager();

    public DisplayComponent getDisplayComponent()
    {
      return displayComponent;
    }

    public InputMethod getDeviceInputMethod()
    {
      return inputMethod;
    }

    public DeviceDisplay getDeviceDisplay()
    {
      return deviceDisplay;
    }

    public FontManager getDeviceFontManager()
    {
      return fontManager;
    }

    public InputStream getResourceAsStream(String name)
    {
      return GameTestSupport.class.getResourceAsStream(name);
    }

    public boolean platformRequest(String url)
    {
      return false;
    }
  }
}
