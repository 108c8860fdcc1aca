import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Single canvas driving every screen as a state machine. currentStage picks the branch in both
 * update and render, so a new stage code needs a case in both switches.
 */
public final class BattleCanvas extends BaseCanvas
{
  public int currentStage;
  public int subState;
  public Scene scene;
  public Level level;
  public short cursorX;
  public short cursorY;
  public KeyInput gameHost;
  public Font font;
  /**
   * Besides its name, this is the column count of the 32-pixel background tiles in renderConfirm:
   * 8 columns make 256 pixels.
   */
  public static short cellSize = 8;
  /**
   * Row count of the 32-pixel background tiles in renderConfirm: 10 rows make 320 pixels.
   */
  public static short tileRows = 10;
  public Sprite[] sprites;
  public static final short[] buttonSprites = new short[] {2987, 2988, 2990};
  public static final short[] fontIds = new short[] {3080, 3083, 3086, 3081, 3082, 3084, 3085, 3087, 3088, 3089};
  public static final short[] altItemIds = new short[] {3080, 3083, 3086, 3081, 3082, 3084, 3085, 3087, 3088, 3089};
  public Image bgImage = null;
  public static final short[] charIds = new short[] {2815, 2816, 2817, 2818, 2819, 2820, 2821, 2822, 2823, 2824, 2825, 2826};
  public static final short[] arrowImageIds = new short[] {1354, 1355, 1356, 1357};
  public static final short[] costIds;
  public Enumeration entries;
  public Enumeration itemEnumeration;
  public Enumeration pageEnumeration;
  public Enumeration effectKeys;
  public Hashtable loadedItems;
  public int count;
  public Hero selectedHero;
  public Sprite selectedHeroSprite;
  public Hashtable lookup;
  public Vector pending = new Vector();
  public int pendingCount;
  public Hero hero;
  public Sprite focusSprite;
  public Hashtable indexMap;
  public int counter;
  public Actor actor;
  public Sprite actorSprite;
  public RecordStore2 store;
  public Vector battleLog = new Vector();
  public ChapterDef chapterDef;
  public Vector badgeViews = new Vector();
  public Sprite badgeView;
  public Vector damageTexts = new Vector();
  public Sprite currentUnit;
  public Hashtable cache = new Hashtable();
  public Sprite selectedSprite;
  public GameRandom random;
  public GameRandom randomB;
  public int markedIndex = -1;
  public boolean resumeRequested = false;
  public static boolean autoPlay;
  public static int frameCount;
  public Image backdrop;
  public long lastTickTime;
  public int logoPhase;
  public byte menuChoice;
  public AudioPlayer audioPlayer;
  public boolean soundEnabled = true;
  public String currentMusic = "";
  public static short[] iconIds;
  public byte subMode;
  public String aboutText = "\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4 \n\u5ba2\u670d\u7535\u8bdd\uff1a000-0000000 \n\u5ba2\u670d\u90ae\u7bb1\uff1aservice@studio.example \n";
  public Animator animator;
  public short titleId = 2831;
  public String[] hintTexts = new String[] {"\u5c06\u5149\u6807\u79fb\u52a8\u5230\u95ea\u70c1\u533a\u57df",
      "\u6309\u4e0b\u786e\u8ba4\u952e\u53ef\u53ec\u5524\u91d1\u9497"};
  public int hoverIndex = -1;
  public boolean[] pressedFlags = new boolean[] {true, true};
  public Image backgroundImage;
  public int animTick;
  public MenuPanel menuPanel;
  public int frameCounter;
  public String messageText;
  public String smsSentText = "\u77ed\u4fe1\u53d1\u9001\u6210\u529f";
  public String[] roleNames = new String[] {"\u5267\u60c5\u6536\u8d39", "\u5929\u4f7f\u773c\u6cea",
      "\u53cc\u500d\u521d\u59cb\u80fd\u91cf", "\u6e1d\u706d\u4e4b\u6307", "\u79e6\u53ef\u537f",
      "\u6797\u9edb\u7389", "\u859b\u5b9d\u9497"};
  public int scrollX;
  public int scrollY;
  public boolean menuRequested = false;
  public static short[] attackIds;
  public boolean battleOver;
  public boolean bossDefeated;
  public int fadeAlpha;
  public static final short[] dialogSprites;
  public int actionCount;
  public Sprite attackerUnit;
  public Sprite anchor;
  public int damage;
  public int[] glyphOffsets = new int[] {7, 51, 64, 76, 88, 95, 98, 99, 102, 112, 105, 102, 132, 145, 219, 0, 14};
  public int animFrame;
  public int baseScore;
  public int extraCount;
  public int restartStep = 0;
  /**
   * This is the four-letter text "null", not a null reference.
   */
  public String lastCommand = "null";
  public int menuDepth = 0;
  public Vector effectLog = new Vector();
  public Vector cartItems = new Vector();
  public Sprite buttonSprite;
  public boolean animating = true;
  public int pageIndex = 0;
  public boolean paused = false;
  public long completeTime = 0L;
  public long startTime;
  public boolean flashRequested = false;
  public boolean[] buttonStates = new boolean[] {false, false};
  public byte difficulty = 1;
  public Image overlayImage = null;
  public short iconId;
  public Sprite[] slots;
  public boolean[] activeFlags;
  public boolean idleArmed = false;
  public boolean dirty;
  /**
   * Nine points in row-major order on a 3x3 grid, 60 pixels apart across and 80 down. Index 4 is
   * the centre, (120, 160).
   */
  public int[][] spawnPoints = new int[][] {{60, 80}, {120, 80}, {180, 80}, {60, 160}, {120, 160}, {180, 160}, {60, 240}, {120, 240},
      {180, 240}};
  public int[] moveOffsets = new int[] {2, -2, 0};
  public int cursorRow;
  public short[] bonusIds = new short[] {2349, 2852, 2853};
  public int[][] gridCells;
  public int boardX;
  public int boardY;
  public int activeCount;
  public int modeIndex;
  public String[] menuLabels;
  public int menuCount;
  public short[] itemIds;
  public short itemCount;
  public static final short[] menuItemIds;
  public int hpLimit = 20;
  public short[] unlockIds;
  public short[] allowedIds;
  public boolean hasItem = false;
  public Sprite cursor;
  public short[] allItemIds;
  public static final short[] baseItemIds;
  public int bonusTotal;
  public byte[] rawFlags;
  public short codeSeed = 2661;
  public int cartStep;
  public short[] effectIds;
  public static short[] buttonImageIds;
  public static short[] starIds;
  public static short[] charmIds;
  public int menuCursor;
  public static short[] hpIds;
  public static short[] atkIds;
  public String helpText = "1.\u65b9\u5411\u952e\u6216\u6570\u5b57\u952e2,4,6,8 \u63a7\u5236\u5149\u6807\u79fb\u52a8\n2.\u4e2d\u5fc3\u952e\u6216\u6570\u5b57\u952e 5 \u4e3a\u786e\u8ba4\u952e\n3.\u5de6\u8f6f\u952e\u53ef\u6253\u5f00\u5546\u57ce\uff0c\u53f3\u8f6f\u952e\u83dc\u5355 / \u8fd4\u56de\n4.\u91d1\u9497\u53ec\u5524\u9700\u8981\u6d88\u8017\u80fd\u91cf\u503c\uff0c\u80fd\u91cf\u503c\u4e0d\u591f\u5c06\u65e0\u6cd5\u53ec\u5524\n5.\u5149\u6807\u53d8\u6210\u7ea2\u65f6\uff0c\u4ee3\u8868\u6b64\u5904\u4e0d\u53ef\u64cd\u4f5c\n6.\u91d1\u9497\u6280\u80fd\u4f1a\u6d88\u8017\u80fd\u91cf\n7.\u80fd\u91cf\u53ea\u53ef\u901a\u8fc7\u654c\u4eba\u6b7b\u4ea1\u83b7\u5f97\n8.'*'\u952e\u7528\u6765\u5207\u6362\u8840\u6761\u663e\u793a\n";
  public static short hintCode;
  public static short tipCode;
  public String currentText;
  public static final short[] categoryIconIds;
  public int costIndex;
  public short[] pageIds = new short[] {140, 499, 188, 534, 2637, 2638, 2639};
  public short[] coinIds = new short[] {103, 191, 537, 2611, 2612, 2613, 2614};
  public int selectedIndex;
  public short costType;
  public Sprite startSprite;
  public Sprite[] choiceSprites;
  public Sprite[] confirmSprites;
  public byte dialogMode;
  public short timeIndex;
  public short[] notifyIds = new short[] {488, 2634, 44, 2607, 2608, 2632, 2633, 571, 2636, 2635, 1772, 2609};
  public final String[] tipLines = new String[] {"\u5408\u7406\u53ec\u5524\u91d1\u9497\u662f\u5236\u80dc\u7684\u5173\u952e",
      "\u591a\u4f7f\u7528\u91d1\u9497\u7684\u6280\u80fd\u53ef\u4ee5\u9006\u8f6c\u4e7e\u5764",
      "\u540e\u671f\u91d1\u9497\u5a01\u529b\u5927", "BOSS\u4e5f\u4f1a\u4f7f\u7528\u5f3a\u5927\u7684\u6280\u80fd",
      "\u5546\u5e97\u4e2d\u7684\u9053\u5177\u80fd\u591f\u8ba9\u4f60\u8f7b\u677e\u5bf9\u4ed8\u654c\u4eba",
      "\u80fd\u91cf\u7684\u5408\u7406\u4f7f\u7528\u4f1a\u8ba9\u6e38\u620f\u66f4\u52a0\u7b80\u5355",
      "\u67d0\u4e9b\u7279\u6b8a\u91d1\u9497\u7684\u666e\u901a\u653b\u51fb\u4f1a\u9644\u5e26\u7279\u6b8a\u6548\u679c",
      "\u5f88\u591a\u91d1\u9497\u90fd\u6709\u81ea\u5df1\u72ec\u7279\u7684\u661f\u5ea7\u6280\u80fd"};
  public byte tipIndex;
  public short[] optionIds = new short[] {2834, 2835, 2836, 2837};
  public byte colorType;
  public static short[] mapIds;
  public static short[] menuLabelsFocused;
  public byte colorIndex;
  public byte phase;
  public int chapter = 0;
  public byte lastChoice = -1;
  public static short[] footerIds;
  public static short[] doorIds;
  public Sprite[] panelSprites;
  public int panelCount;
  public short[] goldIds = new short[] {2673, 1426, 876, 1027, 1428};
  public short[] highlightIds = new short[] {488, 2632, 2609, 1772};
  public Sprite[] menuSprites;
  public Sprite[] finalSprites;
  public Sprite[] tips;
  public Sprite banner;
  public int castCount;
  public int castIndex;
  public int progress = 0;
  public int selectedSlot;
  public Sprite bossHelper;
  public int[][] chances;
  public int[] gemIds = new int[] {2759, 2760, 2761, 2762, 2763};
  public String introText = "     \u5929\u5143\u7eaa32\u5e74.\u51a5\u754c\u4e4b\u4e3b\u66f9\u64cd\u4f7f\u7528\u51a5\u529b\u5c06\u5149\u660e\u754c\u4e0e\u51a5\u754c\u7684\u7ed3\u754c\u7834\u788e,\u800c\u540e\u5e26\u9886\u65e0\u6570\u51a5\u754c\u5c06\u58eb\u5bf9\u5149\u660e\u754c\u53d1\u52a8\u4e86\u6218\u4e89.\u4e00\u65f6\u95f4\u5149\u660e\u754c\u751f\u7075\u6d82\u70ad,\u6218\u706b\u7eb7\u98de\u2026\n    \u5929\u5143\u7eaa33\u5e74\uff0c\u51a5\u754c\u5927\u519b\u5c06\u5149\u660e\u4e3b\u57ce--\u7075\u5149\u57ce\u56e2\u56e2\u5305\u56f4.\u5c31\u5728\u5149\u660e\u754c\u4f17\u4eba\u7edd\u671b\u4e4b\u65f6,\u5149\u660e\u754c\u957f\u8001\u4ee5\u727a\u7272\u81ea\u5df1\u751f\u547d\u4e3a\u4ee3\u4ef7,\u6253\u5f00\u4e86\u901a\u5f80\u5f02\u754c\u7684\u96a7\u9053.\u53ec\u5524\u51fa\u5341\u4e8c\u540d\u7f8e\u82e5\u5929\u4ed9\u5973\u5b50--\u5341\u4e8c\u91d1\u9497.\u5e0c\u671b\u80fd\u591f\u501f\u52a9\u5979\u4eec\u7684\u80fd\u529b\u5c06\u51a5\u754c\u5927\u519b\u51fb\u9000\u2026\u2026\u5149\u660e\u754c\u4e0e\u51a5\u754c\u4e4b\u95f4\u7684\u6218\u6597\u518d\u6b21\u7206\u53d1\u3002\n";
  public String endingText = "  \u9ece\u541f\u56e0\u4e3a\u4f7f\u7528\u4e86\u65f6\u7a7a\u53ec\u5524\u7684\u80fd\u529b\uff0c\u81ea\u8eab\u7684\u7075\u9b42\u6c38\u8fdc\u7684\u7559\u5728\u4e86\u94a5\u5319\u4e4b\u4e2d\u2026\u2026\n\u6ca1\u6709\u4eba\u77e5\u9053\u8fd9\u573a\u6218\u6597\u7684\u8d77\u56e0\u662f\u4ec0\u4e48\uff0c\u4e5f\u6ca1\u6709\u4eba\u77e5\u9053\u8fd9\u573a\u6218\u6597\u4e3a\u4f55\u7a81\u7136\u7ed3\u675f\u4e86\u3002\u4e00\u5207\u5c31\u50cf\u6ca1\u6709\u53d1\u751f\u4f3c\u7684\u3002\u552f\u4e00\u80fd\u8bc1\u660e\u7684\u53ea\u6709\u90a3\u4e9b\u574d\u584c\u7684\u5efa\u7b51\u2026\u2026\n\u5929\u7eaa35\u5e74\uff0c\u5149\u660e\u754c\u4e0e\u51a5\u754c\u4e4b\u6218\u7ed3\u675f\u540e\u76842\u5e74\uff0c\u5149\u660e\u754c\u7684\u751f\u6d3b\u53c8\u5f52\u4e8e\u5e73\u9759\u3002\u53ea\u662f\u5728\u8fd9\u573a\u6218\u5f79\u4e2d\u901d\u53bb\u7684\u4eba\uff0c\u6c38\u8fdc\u90fd\u770b\u4e0d\u5230\u5982\u6b64\u5b89\u8be6\u7684\u60c5\u666f\u4e86\u3002";
  public int creditPage;
  public long creditTimer;
  public boolean creditDone;
  public int creditRow;
  public Sprite[] buttons;
  public Sprite creditUnit;
  public long creditTime;
  public int bossHp;
  public int totalWeight;
  public static int layoutX;
  public static int layoutY;
  public static int layoutWidth;
  public static int layoutHeight;
  public static int layoutSpacing;
  public static int layoutRows;
  public static int layoutColumns;
  public static byte splashStep;
  public static byte splashFrame;
  public static short splashImageId;
  public static long splashStartTime;
  public static Image splashImage;
  public static Image splashOverlay;
  public static Image splashTitle;
  public static Image splashFooter;
  public static byte splashIndex;
  public static long splashTimer;
  public static long splashDelay;
  public static short[] splashIds;
  public static boolean splashDone;
  public static int splashCounter;
  public String[] rankNames = new String[] {"player", "player", "player", "player", "player", "player", "player", "player", "player",
      "player"};
  /**
   * Ten entries in descending order, kept parallel with rankNames and rankLevels. All three arrays
   * must stay length 10.
   */
  public int[] rankScores = new int[] {90000, 80000, 70000, 60000, 50000, 40000, 30000, 20000, 15000, 10000};
  public byte[] rankLevels = new byte[] {2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
  public static String storeName;
  private RecordStore recordStore;
  public RecordHelper recordHelper = new RecordHelper();
  /**
   * MIDP record store names may be 1 to 32 characters; this name fits.
   */
  public String chargeStoreName = "goldChargeDL1.1";
  public static boolean sendPending;
  public static byte sendState;
  public static byte sendType;
  public static byte sendCount;
  public static int sendResult;
  public static String smsAddress;
  public static String smsBody;
  public static String smsPrompt;
  public static String smsTitle;
  public static String smsNote;

  static
  {
    short[] reservedIds = {66, 67, 1356};
    costIds = new short[] {10, 11, 6, 1859, 3049};
    autoPlay = false;
    frameCount = 0;
    iconIds = new short[] {3092, 3093};
    attackIds = new short[] {3050, 3051, 3052, 3053};
    dialogSprites = new short[] {72, 2838};
    // Holds each of 0 to 11 exactly once, so it reorders a 12-entry table without dropping or
    // repeating an entry.
    menuItemIds = new short[] {1, 2, 0, 9, 4, 5, 3, 10, 7, 8, 6, 11};
    baseItemIds = new short[] {2, 7, 8};
    short[] altIconIds = {3077, 3076};
    buttonImageIds = new short[] {2662, 2047};
    starIds = new short[] {10, 1, 2, 8, 4, 3, 5, 6, 7};
    charmIds = new short[] {1, 3, 4, 8, 9};
    hpIds = new short[] {3015, 3016, 3017, 3018, 3019, 3020, 3021, 3022, 3023, 3024, 3025};
    atkIds = new short[] {3004, 3005, 3006, 3007, 3008, 3009, 3010, 3011, 3012, 3013, 3014};
    hintCode = 1318;
    tipCode = 2906;
    categoryIconIds = new short[] {68, 70, 71};
    mapIds = new short[] {3105, 3105, 3106};
    menuLabelsFocused = new short[] {3112, 3112, 3114};
    footerIds = new short[] {3104, 3104, 3106};
    doorIds = new short[] {3110, 3110, 3114};
    splashIndex = 0;
    splashTimer = 0L;
    splashDelay = 5L;
    splashDone = false;
    splashCounter = 0;
    // Record store name, subject to the same 1 to 32 character limit.
    storeName = "twelveGirlsDL1.1";
    sendPending = false;
    sendState = 0;
    sendType = 0;
    sendCount = 0;
    sendResult = 0;
    smsAddress = null;
    smsBody = null;
    smsPrompt = null;
    smsTitle = null;
    smsNote = null;
  }

  public BattleCanvas()
  {
    init();
  }

  /**
   * Runs once from the constructor. The asset cache is set up before the store is opened and
   * images are preloaded. The logo comes last so its one-second timer starts only after all of
   * this setup has finished.
   */
  public final void init()
  {
    AssetCache.init(null, 10, 1000000);
    AssetCache.prepare();
    gameHost = KeyInput.getInstance();
    // MIDP constants: FACE_PROPORTIONAL (64), STYLE_PLAIN (0), SIZE_SMALL (8).
    font = Font.getFont(64, 0, 8);
    random = new GameRandom();
    randomB = new GameRandom();
    randomB.setSeed(System.currentTimeMillis());
    // Both generators read the clock a moment apart, so their seeds are equal or differ by the few
    // milliseconds between the two calls.
    random.setSeed(System.currentTimeMillis());
    openOrCreateStore();
    preloadImages();
    initSession();
    // Stage 0 selects the logo branch in both update and render.
    currentStage = 0;
    loadLogo();
  }

  /**
   * Per-frame logic for the current stage. Unknown codes fall to default and do nothing. Stage 15
   * has no logic here and draws nothing in render.
   */
  public final void update()
  {
    switch (currentStage) {
      case -1:
        handleConfirmInput();
        break;
      case 0:
        waitForLogoTimeout();
        handleLogoInput();
        break;
      case 1:
        handleMenuInput();
        break;
      case 2:
        handleInput();
        updateOverlay();
        break;
      case 3:
      // Stages 3 and 18 share input handling, and render draws both with paintTitle.
      case 18:
        updateScreenInput();
        break;
      case 4:
        updateTransition();
        break;
      case 5:
        updateAnimation();
        pollInput();
        break;
      case 6:
        handlePanel();
        break;
      case 7:
        updateStarfield();
        handleStarfieldInput();
        break;
      case 8:
        refreshSceneMap();
        handleSceneMapInput();
        break;
      case 9:
        updateMenu();
        break;
      case 10:
        prepareBattle();
        startBattle();
        break;
      case 11:
        updateState();
        leaveMode();
        break;
      case 12:
        resetHelp();
        handleSelect();
        break;
      case 13:
        resetScroll();
        updateScroll();
        break;
      case 14:
        handleSceneMenuInput();
        updateScene();
        break;
      case 15:
        break;
      case 16:
        resumeGame();
        break;
      case 17:
        tick();
        finishStage();
        break;
      case 19:
        updateButtons();
        handleDialogInput();
        break;
      case 20:
        handleGameStart();
        break;
      case 21:
        enterGameState();
        break;
      case 22:
        clearPaused();
        handleBack();
        break;
      case 23:
        restoreBattle();
        processInput();
        break;
      case 24:
        handleMenuPageInput();
        break;
      default:
        break;
    }
  }

  /**
   * The colour is reset to black and the font set on every frame, so no stage inherits drawing
   * state from the last frame. renderConfirm's fillRect relies on the black set here.
   */
  public final void render(Graphics graphics)
  {
    graphics.setColor(0);
    graphics.setFont(font);
    switch (currentStage) {
      case -1:
        renderConfirm(graphics);
        break;
      case 0:
        renderLogo(graphics);
        break;
      case 1:
        paintMenuMode(graphics);
        break;
      case 2:
        paintLoading(graphics);
        break;
      case 3:
      case 18:
        paintTitle(graphics);
        break;
      case 4:
        paintRankings(graphics);
        break;
      case 5:
        drawTipDialog(graphics);
        break;
      case 6:
        paintAbout(graphics);
        break;
      case 7:
        drawCredits(graphics);
        break;
      case 8:
        drawGameScreen(graphics);
        break;
      case 9:
        drawStartMenu(graphics);
        break;
      case 10:
        paintIntro(graphics);
        break;
      case 11:
        paintScreen(graphics);
        break;
      case 12:
        paintMainMenu(graphics);
        break;
      case 13:
        paintScrollBackground(graphics);
        break;
      case 14:
        paintScene(graphics);
        break;
      case 15:
        break;
      case 16:
        paintSendResult(graphics);
        break;
      case 17:
        paintScoreBoard(graphics);
        break;
      case 19:
        drawDialog(graphics);
        break;
      case 20:
        paintMenuBackground(graphics);
        break;
      case 21:
        paintPaused(graphics);
        break;
      case 22:
        paintNameInput(graphics);
        break;
      case 23:
        paintResult(graphics);
        break;
      case 24:
        drawMenu(graphics);
        break;
      default:
        break;
    }
  }

  private void loadLogo()
  {
    backdrop = ScreenInfo.loadImage("/dlogo.png");
    // Start of the one-second wait checked by waitForLogoTimeout.
    lastTickTime = System.currentTimeMillis();
    logoPhase = 0;
  }

  private void waitForLogoTimeout()
  {
    // after one second on the logo, act as if the confirm key was pressed
    if (System.currentTimeMillis() - lastTickTime > 1000L && logoPhase == 0) {
      // 0x20000 is 131072, the same bit handleLogoInput tests. This fires only while logoPhase is
      // 0, and handleLogoInput moves to phase 1 on that same frame, so it is injected once.
      KeyInput.pressedKeys |= 0x20000;
    }
  }

  private void handleLogoInput()
  {
    // 131072 (0x20000) is the confirm bit; 65536 (0x10000) also advances. The first press loads
    // the splash images; a second press skips the splash.
    if (KeyInput.isPressed(131072) || KeyInput.isPressed(65536)) {
      if (logoPhase == 0) {
        logoPhase = 1;
        loadSplashImages();
      }
      else if (logoPhase == 1) {
        // Same exit as in renderLogo when the splash finishes. The two paths must stay in step:
        // drop the logo, set subState 0, go to stage 2, build buttons, start menu music.
        releaseLogo();
        subState = 0;
        currentStage = 2;
        createButtons();
        if (soundEnabled) {
          playMusic("menu", 255, -1);
        }
      }
    }
    // Keys are cleared every frame, so a press that changes stage does not also count as input on
    // the next screen.
    KeyInput.clearKeys();
  }

  private void renderLogo(Graphics graphics)
  {
    if (logoPhase == 1) {
      // drawSplash returning true means the splash has ended and the screen leaves on its own,
      // without a key.
      if (drawSplash(graphics)) {
        releaseLogo();
        subState = 0;
        currentStage = 2;
        createButtons();
        if (soundEnabled) {
          playMusic("menu", 255, -1);
          return;
        }
      }
    }
    else if (logoPhase == 0) {
      // Centred on screen. A 200x100 image on a 240x320 screen lands at (20, 110). An image larger
      // than the screen gets a negative offset and is cropped evenly. backdrop is never null here,
      // because it is only released once logoPhase is 1.
      graphics.drawImage(backdrop, (ScreenInfo.width - backdrop.getWidth()) / 2, (ScreenInfo.height - backdrop.getHeight()) / 2, 0);
    }
  }

  private void releaseLogo()
  {
    // Drops the only reference held here so the image can be reclaimed.
    backdrop = null;
  }

  private void setMenuChoice(int choice)
  {
    // Narrowed to a byte: values outside -128 to 127 wrap. handleConfirmInput treats 1 as return
    // to the main menu and any other value as exit.
    menuChoice = (byte) choice;
  }

  /**
   * Input for the confirm dialog (stage -1). subState must already hold the stage to return to
   * before this stage is entered.
   */
  private void handleConfirmInput()
  {
    // 131072 confirms; 262144 (0x40000) is handled below as back.
    if (KeyInput.isPressed(131072)) {
      if (menuChoice == 1) {
        currentStage = 1;
        initMainMenu();
        // The game is reset before the cursor and chapter are cleared, so the menu opens on its
        // first entry at chapter 0.
        resetGame();
        setMenuCursor(0);
        chapter = 0;
        currentMusic = "menu";
        if (soundEnabled) {
          playMusic(currentMusic, 255, -1);
        }
        KeyInput.clearKeys();
        if (resumeRequested) {
          resumeRequested = false;
          // The running flag is set before the session resumes. The resume request is consumed
          // here, so it applies once.
          gameHost.running = true;
          gameHost.session.resume();
        }
        else {
          // Without a resume request, restartStep goes back to 0.
          restartStep = 0;
        }
      }
      else {
        exitGame();
      }
      // Runs on both confirm branches, including after exitGame.
      closeConfirm();
    }
    else if (KeyInput.isPressed(262144)) {
      // back key returns to the screen the dialog was opened from
      currentStage = subState;
      // Returning to stage 10 switches the track back to "game". Any other stage keeps whatever
      // music is playing.
      if (currentStage == 10) {
        currentMusic = "game";
        if (soundEnabled) {
          playMusic(currentMusic, 255, -1);
        }
      }
      closeConfirm();
    }
    KeyInput.clearKeys();
  }

  /**
   * The screen is filled with black from render, then covered by an 8x10 grid of 32-pixel tiles.
   * The dialog image is centred, with two images anchored to the bottom-left and bottom-right
   * corners.
   */
  private void renderConfirm(Graphics graphics)
  {
    graphics.fillRect(0, 0, ScreenInfo.width, ScreenInfo.height);
    for (int row = 0; row < tileRows; row++) {
      for (int col = 0; col < cellSize; col++) {
        ImageBank.draw(graphics, 1322, col * 32, row * 32, 0);
      }
    }
    // Affects only primitives drawn later, not the images below.
    graphics.setColor(255, 255, 255);
    ImageBank.draw(graphics, 2989, (ScreenInfo.width - ImageBank.get(2989).getWidth()) / 2, (ScreenInfo.height - ImageBank.get(2989).getHeight()) / 2, 0);
    ImageBank.draw(graphics, 54, 0, ScreenInfo.height - ImageBank.get(54).getHeight(), 0);
    ImageBank.draw(graphics, 51, ScreenInfo.width - ImageBank.get(51).getWidth(), ScreenInfo.height - ImageBank.get(51).getHeight(), 0);
  }
}
