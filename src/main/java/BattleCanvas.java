import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Single canvas driving every screen as a state machine. currentStage picks the branch in both
 * update and render, so a new stage code needs a case in both switches.
 */
public final class BattleCanvas extends BaseCanvas
{
  public int currentStage;
  public int returnStage;
  public Scene scene;
  public Level cartoonMap;
  public short cameraX;
  public short cameraY;
  public KeyInput gameHost;
  public Font font;
  /**
   * Column count of the 32-pixel background tiles in renderConfirm:
   * 8 columns make 256 pixels.
   */
  public static short tileColumns = 8;
  /**
   * Row count of the 32-pixel background tiles in renderConfirm: 10 rows make 320 pixels.
   */
  public static short tileRows = 10;
  public Sprite[] soundButtons;
  public static final short[] terrainPromptIds = new short[] {2987, 2988, 2990};
  public static final short[] panelLayoutTileIds = new short[] {3080, 3083, 3086, 3081, 3082, 3084, 3085, 3087, 3088, 3089};
  public static final short[] panelTileIds = new short[] {3080, 3083, 3086, 3081, 3082, 3084, 3085, 3087, 3088, 3089};
  public Image hpBarImage = null;
  public static final short[] charIds = new short[] {2815, 2816, 2817, 2818, 2819, 2820, 2821, 2822, 2823, 2824, 2825, 2826};
  public static final short[] arrowImageIds = new short[] {1354, 1355, 1356, 1357};
  public static final short[] digitImageIds;
  public Enumeration enemyKeys;
  public Enumeration targetKeys;
  public Enumeration shotKeys;
  public Enumeration heroEnumeration;
  public Hashtable placedHeroes;
  public int placedCount;
  public Hero selectedHero;
  public Sprite selectedHeroSprite;
  public Hashtable enemies;
  public Vector drawOrder = new Vector();
  public int spawnedCount;
  public Hero enemy;
  public Sprite enemySprite;
  public Hashtable shots;
  public int nextShotKey;
  public Actor actor;
  public Sprite actorSprite;
  public RecordStore2 effectDef;
  public Vector activeEffects = new Vector();
  public ChapterDef itemDef;
  public Vector deathSprites = new Vector();
  public Sprite deathSprite;
  public Vector hitSprites = new Vector();
  public Sprite hitSprite;
  public Hashtable statusMarkers = new Hashtable();
  public Sprite statusMarker;
  public GameRandom random;
  public GameRandom laneRandom;
  public int lastSpawnLane = -1;
  public boolean nameEntryPending = false;
  public static boolean autoPlay;
  public static int survivalLoops;
  public Image logoImage;
  public long logoStartTime;
  public int logoPhase;
  public byte confirmAction;
  public AudioPlayer audioPlayer;
  public boolean soundEnabled = true;
  public String currentMusic = "";
  public static short[] startPromptIds;
  public byte startPromptPage;
  public String aboutText = "\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4 \n\u5ba2\u670d\u7535\u8bdd\uff1a000-0000000 \n\u5ba2\u670d\u90ae\u7bb1\uff1aservice@studio.example \n";
  public Animator animator;
  public short titleId = 2831;
  public String[] hintTexts = new String[] {"\u5c06\u5149\u6807\u79fb\u52a8\u5230\u95ea\u70c1\u533a\u57df",
      "\u6309\u4e0b\u786e\u8ba4\u952e\u53ef\u53ec\u5524\u91d1\u9497"};
  public int hintIndex = -1;
  public boolean[] hintPending = new boolean[] {true, true};
  public Image highlightImage;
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
  public boolean scrollingBack;
  public boolean scrollingForward;
  public int scrollSpeed;
  public static final short[] dialogSprites;
  public int energy;
  public Sprite hudSprite;
  public Sprite boardCursor;
  public int enemiesLeft;
  public int[] stageEnemyCounts = new int[] {7, 51, 64, 76, 88, 95, 98, 99, 102, 112, 105, 102, 132, 145, 219, 0, 14};
  public int stageCountIndex;
  public int baseScore;
  public int unitsLost;
  public int runScore = 0;
  /**
   * This is the four-letter text "null", not a null reference.
   */
  public String playerName = "null";
  public int stageScore = 0;
  public Vector damageNumbers = new Vector();
  public Vector cartItems = new Vector();
  public Sprite hintMarker;
  public boolean showHpBars = true;
  public int countdownLeft = 0;
  public boolean spawningStarted = false;
  public long completeTime = 0L;
  public long startTime;
  public boolean stageCleared = false;
  public boolean[] warningPhases = new boolean[] {false, false};
  public byte tutorialStep = 1;
  public Image separatorImage = null;
  public short effectImageId;
  public Sprite[] effectSprites;
  public boolean[] activeFlags;
  public boolean flashing = false;
  public boolean dirty;
  /**
   * Nine points in row-major order on a 3x3 grid, 60 pixels apart across and 80 down. Index 4 is
   * the centre, (120, 160).
   */
  public int[][] gridPoints = new int[][] {{60, 80}, {120, 80}, {180, 80}, {60, 160}, {120, 160}, {180, 160}, {60, 240}, {120, 240},
      {180, 240}};
  public int[] moveOffsets = new int[] {2, -2, 0};
  public int shakeStep;
  public short[] particleImageIds = new short[] {2349, 2852, 2853};
  public int[][] particlePoints;
  public int startedCount;
  public int endTicks;
  public int activeCount;
  public int modeIndex;
  public String[] menuLabels;
  public int skillCursor;
  public short[] menuSkillIds;
  public short summonCursor;
  public static final short[] menuItemIds;
  public int skillScrollX = 20;
  public short[] unlockIds;
  public short[] allowedIds;
  public boolean energyNoticeShown = false;
  public Sprite unitPreview;
  public short[] allItemIds;
  public static final short[] baseItemIds;
  public int itemCursor;
  public byte[] rawFlags;
  public short mainMenuImageId = 2661;
  public int menuIndex;
  public short[] menuEntries;
  public static short[] buttonImageIds;
  public static short[] mainMenuEntries;
  public static short[] battleMenuEntries;
  public int menuMode;
  public static short[] hpIds;
  public static short[] atkIds;
  public String helpText = "1.\u65b9\u5411\u952e\u6216\u6570\u5b57\u952e2,4,6,8 \u63a7\u5236\u5149\u6807\u79fb\u52a8\n2.\u4e2d\u5fc3\u952e\u6216\u6570\u5b57\u952e 5 \u4e3a\u786e\u8ba4\u952e\n3.\u5de6\u8f6f\u952e\u53ef\u6253\u5f00\u5546\u57ce\uff0c\u53f3\u8f6f\u952e\u83dc\u5355 / \u8fd4\u56de\n4.\u91d1\u9497\u53ec\u5524\u9700\u8981\u6d88\u8017\u80fd\u91cf\u503c\uff0c\u80fd\u91cf\u503c\u4e0d\u591f\u5c06\u65e0\u6cd5\u53ec\u5524\n5.\u5149\u6807\u53d8\u6210\u7ea2\u65f6\uff0c\u4ee3\u8868\u6b64\u5904\u4e0d\u53ef\u64cd\u4f5c\n6.\u91d1\u9497\u6280\u80fd\u4f1a\u6d88\u8017\u80fd\u91cf\n7.\u80fd\u91cf\u53ea\u53ef\u901a\u8fc7\u654c\u4eba\u6b7b\u4ea1\u83b7\u5f97\n8.'*'\u952e\u7528\u6765\u5207\u6362\u8840\u6761\u663e\u793a\n";
  public static short helpTitleId;
  public static short aboutTitleId;
  public String currentText;
  public static final short[] categoryIconIds;
  public int sceneLoadMode;
  public short[] pageIds = new short[] {140, 499, 188, 534, 2637, 2638, 2639};
  public short[] coinIds = new short[] {103, 191, 537, 2611, 2612, 2613, 2614};
  public int loadingProgress;
  public short loadStep;
  public Sprite startSprite;
  public Sprite[] choiceSprites;
  public Sprite[] confirmSprites;
  public byte dialogMode;
  public short tipLineIndex;
  public short[] notifyIds = new short[] {488, 2634, 44, 2607, 2608, 2632, 2633, 571, 2636, 2635, 1772, 2609};
  public final String[] tipLines = new String[] {"\u5408\u7406\u53ec\u5524\u91d1\u9497\u662f\u5236\u80dc\u7684\u5173\u952e",
      "\u591a\u4f7f\u7528\u91d1\u9497\u7684\u6280\u80fd\u53ef\u4ee5\u9006\u8f6c\u4e7e\u5764",
      "\u540e\u671f\u91d1\u9497\u5a01\u529b\u5927", "BOSS\u4e5f\u4f1a\u4f7f\u7528\u5f3a\u5927\u7684\u6280\u80fd",
      "\u5546\u5e97\u4e2d\u7684\u9053\u5177\u80fd\u591f\u8ba9\u4f60\u8f7b\u677e\u5bf9\u4ed8\u654c\u4eba",
      "\u80fd\u91cf\u7684\u5408\u7406\u4f7f\u7528\u4f1a\u8ba9\u6e38\u620f\u66f4\u52a0\u7b80\u5355",
      "\u67d0\u4e9b\u7279\u6b8a\u91d1\u9497\u7684\u666e\u901a\u653b\u51fb\u4f1a\u9644\u5e26\u7279\u6b8a\u6548\u679c",
      "\u5f88\u591a\u91d1\u9497\u90fd\u6709\u81ea\u5df1\u72ec\u7279\u7684\u661f\u5ea7\u6280\u80fd"};
  public byte resultMode;
  public short[] scoreLabelIds = new short[] {2834, 2835, 2836, 2837};
  public byte savedChapter;
  public static short[] continueOptionIds;
  public static short[] continueOptionFocusIds;
  public byte savedLevel;
  public byte resultPage;
  public int chapterStartMapId = 0;
  public byte optionCursor = -1;
  public static short[] retryOptionIds;
  public static short[] retryOptionFocusIds;
  public Sprite[] panelSprites;
  public int panelCount;
  public short[] goldIds = new short[] {2673, 1426, 876, 1027, 1428};
  public short[] highlightIds = new short[] {488, 2632, 2609, 1772};
  public Sprite[] menuSprites;
  public Sprite[] finalSprites;
  public Sprite[] tips;
  public Sprite banner;
  public int castCount;
  public int cartoonPhase;
  public int progress = 0;
  public int storyIndex;
  public Sprite bossHelper;
  public int[][] starPositions;
  public int[] gemIds = new int[] {2759, 2760, 2761, 2762, 2763};
  public String introText = "     \u5929\u5143\u7eaa32\u5e74.\u51a5\u754c\u4e4b\u4e3b\u66f9\u64cd\u4f7f\u7528\u51a5\u529b\u5c06\u5149\u660e\u754c\u4e0e\u51a5\u754c\u7684\u7ed3\u754c\u7834\u788e,\u800c\u540e\u5e26\u9886\u65e0\u6570\u51a5\u754c\u5c06\u58eb\u5bf9\u5149\u660e\u754c\u53d1\u52a8\u4e86\u6218\u4e89.\u4e00\u65f6\u95f4\u5149\u660e\u754c\u751f\u7075\u6d82\u70ad,\u6218\u706b\u7eb7\u98de\u2026\n    \u5929\u5143\u7eaa33\u5e74\uff0c\u51a5\u754c\u5927\u519b\u5c06\u5149\u660e\u4e3b\u57ce--\u7075\u5149\u57ce\u56e2\u56e2\u5305\u56f4.\u5c31\u5728\u5149\u660e\u754c\u4f17\u4eba\u7edd\u671b\u4e4b\u65f6,\u5149\u660e\u754c\u957f\u8001\u4ee5\u727a\u7272\u81ea\u5df1\u751f\u547d\u4e3a\u4ee3\u4ef7,\u6253\u5f00\u4e86\u901a\u5f80\u5f02\u754c\u7684\u96a7\u9053.\u53ec\u5524\u51fa\u5341\u4e8c\u540d\u7f8e\u82e5\u5929\u4ed9\u5973\u5b50--\u5341\u4e8c\u91d1\u9497.\u5e0c\u671b\u80fd\u591f\u501f\u52a9\u5979\u4eec\u7684\u80fd\u529b\u5c06\u51a5\u754c\u5927\u519b\u51fb\u9000\u2026\u2026\u5149\u660e\u754c\u4e0e\u51a5\u754c\u4e4b\u95f4\u7684\u6218\u6597\u518d\u6b21\u7206\u53d1\u3002\n";
  public String endingText = "  \u9ece\u541f\u56e0\u4e3a\u4f7f\u7528\u4e86\u65f6\u7a7a\u53ec\u5524\u7684\u80fd\u529b\uff0c\u81ea\u8eab\u7684\u7075\u9b42\u6c38\u8fdc\u7684\u7559\u5728\u4e86\u94a5\u5319\u4e4b\u4e2d\u2026\u2026\n\u6ca1\u6709\u4eba\u77e5\u9053\u8fd9\u573a\u6218\u6597\u7684\u8d77\u56e0\u662f\u4ec0\u4e48\uff0c\u4e5f\u6ca1\u6709\u4eba\u77e5\u9053\u8fd9\u573a\u6218\u6597\u4e3a\u4f55\u7a81\u7136\u7ed3\u675f\u4e86\u3002\u4e00\u5207\u5c31\u50cf\u6ca1\u6709\u53d1\u751f\u4f3c\u7684\u3002\u552f\u4e00\u80fd\u8bc1\u660e\u7684\u53ea\u6709\u90a3\u4e9b\u574d\u584c\u7684\u5efa\u7b51\u2026\u2026\n\u5929\u7eaa35\u5e74\uff0c\u5149\u660e\u754c\u4e0e\u51a5\u754c\u4e4b\u6218\u7ed3\u675f\u540e\u76842\u5e74\uff0c\u5149\u660e\u754c\u7684\u751f\u6d3b\u53c8\u5f52\u4e8e\u5e73\u9759\u3002\u53ea\u662f\u5728\u8fd9\u573a\u6218\u5f79\u4e2d\u901d\u53bb\u7684\u4eba\uff0c\u6c38\u8fdc\u90fd\u770b\u4e0d\u5230\u5982\u6b64\u5b89\u8be6\u7684\u60c5\u666f\u4e86\u3002";
  public int storyScrollY;
  public long storyScrollTime;
  public boolean storyScrolling;
  public int lastTextRowY;
  public Sprite[] faceSprites;
  public Sprite creditUnit;
  public long creditTime;
  public int briefingOffsetY;
  public int textScroll;
  public static int splashHalfWidth;
  public static int splashHeight;
  public static int overlayFrameWidth;
  public static int overlayHeight;
  public static int titleStepWidth;
  public static int titleHeight;
  public static int footerHeight;
  public static byte splashStep;
  public static byte splashFrame;
  public static short splashFrameDelay;
  public static long splashStartTime;
  public static Image splashImage;
  public static Image splashOverlay;
  public static Image splashTitle;
  public static Image splashFooter;
  public static byte transitionType;
  public static long transitionStartTime;
  public static long transitionStepTime;
  public static short[] transitionGrid;
  public static boolean transitionDirection;
  public static int transitionWaveDelay;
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
    digitImageIds = new short[] {10, 11, 6, 1859, 3049};
    autoPlay = false;
    survivalLoops = 0;
    startPromptIds = new short[] {3092, 3093};
    attackIds = new short[] {3050, 3051, 3052, 3053};
    dialogSprites = new short[] {72, 2838};
    // Holds each of 0 to 11 exactly once, so it reorders a 12-entry table without dropping or
    // repeating an entry.
    menuItemIds = new short[] {1, 2, 0, 9, 4, 5, 3, 10, 7, 8, 6, 11};
    baseItemIds = new short[] {2, 7, 8};
    buttonImageIds = new short[] {2662, 2047};
    mainMenuEntries = new short[] {10, 1, 2, 8, 4, 3, 5, 6, 7};
    battleMenuEntries = new short[] {1, 3, 4, 8, 9};
    hpIds = new short[] {3015, 3016, 3017, 3018, 3019, 3020, 3021, 3022, 3023, 3024, 3025};
    atkIds = new short[] {3004, 3005, 3006, 3007, 3008, 3009, 3010, 3011, 3012, 3013, 3014};
    helpTitleId = 1318;
    aboutTitleId = 2906;
    categoryIconIds = new short[] {68, 70, 71};
    continueOptionIds = new short[] {3105, 3105, 3106};
    continueOptionFocusIds = new short[] {3112, 3112, 3114};
    retryOptionIds = new short[] {3104, 3104, 3106};
    retryOptionFocusIds = new short[] {3110, 3110, 3114};
    transitionType = 0;
    transitionStartTime = 0L;
    transitionStepTime = 5L;
    transitionDirection = false;
    transitionWaveDelay = 0;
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
    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    random = new GameRandom();
    laneRandom = new GameRandom();
    laneRandom.setSeed(System.currentTimeMillis());
    // Both generators read the clock a moment apart, so their seeds are equal or differ by the few
    // milliseconds between the two calls.
    random.setSeed(System.currentTimeMillis());
    initRecords();
    loadCommonResources();
    loadHighScores();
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
        handleSoundScreenKeys();
        updateSoundScreen();
        break;
      case 3:
      // Stages 3 and 18 share input handling, and render draws both with paintTextScreen.
      case 18:
        handleTextScreenKeys();
        break;
      case 4:
        handleRankingsKeys();
        break;
      case 5:
        updateLoading();
        pollInput();
        break;
      case 6:
        handleTextInputKeys();
        break;
      case 7:
        updateStoryText();
        handleStoryTextKeys();
        break;
      case 8:
        updateResultScreen();
        handleResultKeys();
        break;
      case 9:
        handleRetryKeys();
        break;
      case 10:
        updateBattle();
        handleBattleInput();
        break;
      case 11:
        handleUnitMenuKeys();
        updateUnitMenu();
        break;
      case 12:
        resetHudSprite();
        handleShopKeys();
        break;
      case 13:
        handleMapPreviewKeys();
        updateMapPreview();
        break;
      case 14:
        updateCartoon();
        handleCartoonKeys();
        break;
      case 15:
        break;
      case 16:
        handleTipKeys();
        break;
      case 17:
        updateSkillEffect();
        finishSkillEffect();
        break;
      case 19:
        updateBriefing();
        handleBriefingKeys();
        break;
      case 20:
        handleStartPromptKeys();
        break;
      case 21:
        handlePauseKeys();
        break;
      case 22:
        clearNameEntryPending();
        handleExitKeys();
        break;
      case 23:
        updateSms();
        handleSmsKeys();
        break;
      case 24:
        handleContinueMenuKeys();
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
        paintSoundScreen(graphics);
        break;
      case 3:
      case 18:
        paintTextScreen(graphics);
        break;
      case 4:
        paintRankings(graphics);
        break;
      case 5:
        paintLoading(graphics);
        break;
      case 6:
        paintTextInput(graphics);
        break;
      case 7:
        paintStoryText(graphics);
        break;
      case 8:
        paintResultScreen(graphics);
        break;
      case 9:
        paintRetryMenu(graphics);
        break;
      case 10:
        drawBattle(graphics);
        break;
      case 11:
        paintUnitMenu(graphics);
        break;
      case 12:
        paintShop(graphics);
        break;
      case 13:
        paintMapPreview(graphics);
        break;
      case 14:
        paintCartoon(graphics);
        break;
      case 15:
        break;
      case 16:
        paintTip(graphics);
        break;
      case 17:
        paintSkillEffect(graphics);
        break;
      case 19:
        paintBriefing(graphics);
        break;
      case 20:
        paintStartPrompt(graphics);
        break;
      case 21:
        paintPause(graphics);
        break;
      case 22:
        paintNameInput(graphics);
        break;
      case 23:
        paintSms(graphics);
        break;
      case 24:
        paintContinueMenu(graphics);
        break;
      default:
        break;
    }
  }

  private void loadLogo()
  {
    logoImage = ScreenInfo.loadImage("/dlogo.png");
    // Start of the one-second wait checked by waitForLogoTimeout.
    logoStartTime = System.currentTimeMillis();
    logoPhase = 0;
  }

  private void waitForLogoTimeout()
  {
    // after one second on the logo, act as if the confirm key was pressed
    if (System.currentTimeMillis() - logoStartTime > 1000L && logoPhase == 0) {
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
        // drop the logo and the splash images, set returnStage 0, go to stage 2, build buttons, start
        // menu music.
        releaseLogo();
        releaseSplashImages();
        returnStage = 0;
        currentStage = 2;
        initSoundScreen();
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
        returnStage = 0;
        currentStage = 2;
        initSoundScreen();
        if (soundEnabled) {
          playMusic("menu", 255, -1);
          return;
        }
      }
    }
    else if (logoPhase == 0) {
      // Centred on screen. A 200x100 image on a 240x320 screen lands at (20, 110). An image larger
      // than the screen gets a negative offset and is cropped evenly. logoImage is never null here,
      // because it is only released once logoPhase is 1.
      graphics.drawImage(logoImage, (ScreenInfo.width - logoImage.getWidth()) / 2, (ScreenInfo.height - logoImage.getHeight()) / 2, 0);
    }
  }

  private void releaseLogo()
  {
    // Drops the only reference held here so the image can be reclaimed.
    logoImage = null;
  }

  private void setConfirmAction(int choice)
  {
    // Narrowed to a byte: values outside -128 to 127 wrap. handleConfirmInput treats 1 as return
    // to the main menu and any other value as exit.
    confirmAction = (byte) choice;
  }

  /**
   * Input for the confirm dialog (stage -1). returnStage must already hold the stage to return to
   * before this stage is entered.
   */
  private void handleConfirmInput()
  {
    // 131072 confirms; 262144 (0x40000) is handled below as back.
    if (KeyInput.isPressed(131072)) {
      if (confirmAction == 1) {
        currentStage = 1;
        releaseAssets();
        // The game is reset before the cursor and chapter are cleared, so the menu opens on its
        // first entry at chapter 0.
        freeEntities();
        setMenuMode(0);
        chapterStartMapId = 0;
        currentMusic = "menu";
        if (soundEnabled) {
          playMusic(currentMusic, 255, -1);
        }
        KeyInput.clearKeys();
        if (nameEntryPending) {
          nameEntryPending = false;
          // The ready flag is set before the host takes the high score's name, as handleRetryKeys does.
          // The request is consumed here, so it applies once.
          gameHost.ready = true;
          gameHost.handler.openNameEntry();
        }
        else {
          // Without a pending name entry, runScore goes back to 0.
          runScore = 0;
        }
      }
      else {
        shutdown();
      }
      // Runs on both confirm branches, including after shutdown.
      closeConfirm();
    }
    else if (KeyInput.isPressed(262144)) {
      // back key returns to the screen the dialog was opened from
      currentStage = returnStage;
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
      for (int col = 0; col < tileColumns; col++) {
        ImageBank.draw(graphics, 1322, col * 32, row * 32, 0);
      }
    }
    // Affects only primitives drawn later, not the images below.
    graphics.setColor(255, 255, 255);
    ImageBank.draw(graphics, 2989, (ScreenInfo.width - ImageBank.get(2989).getWidth()) / 2, (ScreenInfo.height - ImageBank.get(2989).getHeight()) / 2, 0);
    ImageBank.draw(graphics, 54, 0, ScreenInfo.height - ImageBank.get(54).getHeight(), 0);
    ImageBank.draw(graphics, 51, ScreenInfo.width - ImageBank.get(51).getWidth(), ScreenInfo.height - ImageBank.get(51).getHeight(), 0);
  }

    private void closeConfirm() {
        AssetCache.release(2989);
    }

    /**
     * The game is saved before the gameHost shuts down.
     */
    public final void shutdown() {
        closeRecordStore();
        gameHost.shutdown();
    }

    public final void loadCommonResources() {
        AssetCache.load(2827);
        AssetCache.load(37);
    }

    /**
     * Whenever sound is on and the track has stopped, currentMusic is started again.
     */
    private void updateSoundScreen() {
        if (soundButtons != null) {
            soundButtons[0].update();
            soundButtons[1].update();
        }
        if (soundEnabled && !audioPlayer.isPlaying()) {
            playMusic(currentMusic, 255, -1);
        }
        if (!soundEnabled) {
            audioPlayer.stop();
        }
    }

    /**
     * If the sound screen opened at startup (returnStage 0), a first run goes to the cartoon and
     * any later run goes to the menu. If it came from state 10, play resumes. Any other origin
     * returns to the menu.
     */
    private void handleSoundScreenKeys() {
        if (KeyInput.isPressed(131072)) {
            soundEnabled = true;
            if (returnStage == 0) {
                if (isFirstLaunch()) {
                    currentStage = 14;
                    // returnStage is set to 14 as well, so later screens that return to
                    // returnStage come back to the cartoon.
                    returnStage = currentStage;
                    startCartoon();
                    currentMusic = "carton";
                } else {
                    currentStage = 1;
                    setMenuMode(0);
                    currentMusic = "menu";
                }
                if (soundEnabled) {
                    playMusic(currentMusic, 255, -1);
                }
            } else if (returnStage != 10) {
                currentStage = 1;
                currentMusic = "menu";
                if (soundEnabled) {
                    playMusic(currentMusic, 255, -1);
                }
            } else if (returnStage == 10) {
                currentStage = returnStage;
                currentMusic = "game";
                if (soundEnabled) {
                    playMusic(currentMusic, 255, -1);
                }
            }
            // This runs after the state has changed. soundButtons is null from here on, which is
            // why updateSoundScreen checks it.
            releaseSoundScreen();
        } else if (KeyInput.isPressed(262144)) {
            soundEnabled = false;
            if (returnStage == 0) {
                if (isFirstLaunch()) {
                    currentStage = 14;
                    returnStage = currentStage;
                    startCartoon();
                    currentMusic = "carton";
                } else {
                    currentStage = 1;
                    setMenuMode(0);
                }
            } else if (returnStage != 10) {
                // Sound is off, yet currentMusic is still recorded, so turning sound on later
                // plays the track that matches the screen.
                currentStage = 1;
                currentMusic = "menu";
            } else {
                currentStage = returnStage;
                currentMusic = "game";
                releaseMainMenuImages();
            }
            releaseSoundScreen();
        }
        KeyInput.clearKeys();
    }

    private void paintSoundScreen(Graphics graphics) {
        ImageBank.draw(graphics, 3099, (ScreenInfo.width - ImageBank.get(3099).getWidth()) / 2, ScreenInfo.height - ImageBank.get(3099).getHeight(), 0);
        ImageBank.draw(graphics, 80, (ScreenInfo.width - ImageBank.get(80).getWidth()) / 2 + 5, (ScreenInfo.height - ImageBank.get(80).getHeight()) / 2 - 10, 0);
        soundButtons[0].paint(graphics, 0);
        soundButtons[1].paint(graphics, 0);
    }

    private void initSoundScreen() {
        soundButtons = new Sprite[2];
        soundButtons[0] = new Sprite(ImageBank.loadAnimation(84), ImageBank.get(55).getWidth(), ScreenInfo.height - ImageBank.get(55).getHeight(), 0);
        soundButtons[1] = new Sprite(ImageBank.loadAnimation(84), ScreenInfo.width - ImageBank.get(55).getWidth(), ScreenInfo.height - ImageBank.get(55).getHeight(), 0);
        soundButtons[0].setAnimation(0, -1);
        soundButtons[1].setAnimation(1, -1);
    }

    private void releaseSoundScreen() {
        soundButtons[0].anim.release();
        soundButtons[1].anim.release();
        soundButtons = null;
        AssetCache.release(3099);
        AssetCache.release(80);
        AssetCache.release(buttonImageIds[0]);
        AssetCache.release(buttonImageIds[1]);
    }

    /**
     * The player is created on first use. It is stopped before loading so the old track does not
     * keep playing.
     */
    public final void playMusic(String music, int volume, int loopCount) {
        if (audioPlayer == null) {
            audioPlayer = new AudioPlayer();
        }
        currentMusic = music;
        audioPlayer.stop();
        audioPlayer.load(0, music, loopCount);
        audioPlayer.play();
    }

    private void setStartPromptPage(int page) {
        startPromptPage = (byte) page;
    }

    /**
     * Confirm starts the first stage only on page 0. The stage is loaded before resetSavedHeroes, and
     * music starts before releaseMainMenuImages. Back returns to the menu from any page.
     */
    private void handleStartPromptKeys() {
        if (KeyInput.isPressed(131072)) {
            if (startPromptPage == 0) {
                currentStage = 5;
                startLoading((byte) 1);
                sceneLoadMode = 1;
                currentMusic = "game";
                saveMapId(0);
                saveProgress(0);
                resetSavedHeroes();
                if (soundEnabled) {
                    playMusic(currentMusic, 255, -1);
                }
                releaseMainMenuImages();
                releaseStartPrompt();
            }
        } else if (KeyInput.isPressed(262144)) {
            currentStage = 1;
            setMenuMode(0);
            releaseStartPrompt();
        }
        KeyInput.clearKeys();
    }

    private void paintStartPrompt(Graphics graphics) {
        for (int row = 0; row < tileRows; row++) {
            for (int column = 0; column < tileColumns; column++) {
                ImageBank.draw(graphics, 1322, column * 32, row * 32, 0);
            }
        }
        if (startPromptPage == 0) {
            ImageBank.draw(graphics, startPromptIds[0], (ScreenInfo.width - ImageBank.get(startPromptIds[0]).getWidth()) / 2, ScreenInfo.height / 2 - ImageBank.get(startPromptIds[0]).getHeight(), 0);
            ImageBank.draw(graphics, startPromptIds[1], (ScreenInfo.width - ImageBank.get(startPromptIds[1]).getWidth()) / 2, ScreenInfo.height / 2, 0);
            ImageBank.draw(graphics, 3095, 0, ScreenInfo.height - ImageBank.get(3095).getHeight(), 0);
            ImageBank.draw(graphics, 3096, ScreenInfo.width - ImageBank.get(3096).getWidth(), ScreenInfo.height - ImageBank.get(3096).getHeight(), 0);
            return;
        }
        ImageBank.draw(graphics, 3102, (ScreenInfo.width - ImageBank.get(3102).getWidth()) / 2, (ScreenInfo.height - ImageBank.get(3102).getHeight()) / 2, 0);
        ImageBank.draw(graphics, 51, ScreenInfo.width - ImageBank.get(51).getWidth(), ScreenInfo.height - ImageBank.get(51).getHeight(), 0);
    }

    private void releaseStartPrompt() {
        AssetCache.release(3091);
        AssetCache.release(3094);
        AssetCache.release(1322);
    }

    /**
     * Any of the listed keys resumes play in state 10.
     */
    private void handlePauseKeys() {
        if (KeyInput.isPressed(65536) || KeyInput.isPressed(131072) || KeyInput.isPressed(262144) || KeyInput.isPressed(1) || KeyInput.isPressed(2) || KeyInput.isPressed(4) || KeyInput.isPressed(8)) {
            currentStage = 10;
        }
        KeyInput.clearKeys();
    }

    private void paintPause(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, ScreenInfo.width, ScreenInfo.height);
        graphics.setColor(16777215);
        graphics.drawString("\u6682\u505c\u4e2d...", (ScreenInfo.width - font.stringWidth("\u6682\u505c\u4e2d...")) / 2,
                ScreenInfo.height / 2 - font.getHeight(), 0);
        graphics.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de",
                (ScreenInfo.width - font.stringWidth("\u6309\u4efb\u610f\u952e\u8fd4\u56de")) / 2, ScreenInfo.height / 2, 0);
    }

    public final void clearNameEntryPending() {
        if (nameEntryPending) {
            nameEntryPending = false;
        }
    }

    public final void handleExitKeys() {
        if (KeyInput.isPressed(262144)) {
            gameHost.exit();
        }
        KeyInput.clearKeys();
    }

    public final void paintNameInput(Graphics graphics) {
        graphics.setColor(0);
        graphics.drawString("\u8f93\u5165\u540d\u5b57", ScreenInfo.width / 2, ScreenInfo.height / 2, 0);
    }

    /**
     * Raw key states go to the text input before the back key is checked. Back restores
     * returnStage and drops the input and the run's total, which the name entry has stored.
     */
    private void handleTextInputKeys() {
        if (animator != null) {
            animator.handleKeys(KeyInput.pressedKeys);
        }
        if (KeyInput.isPressed(262144)) {
            currentStage = returnStage;
            closeTextInput();
            runScore = 0;
        }
        if (!KeyInput.isPressed(2)) {
            KeyInput.isPressed(1);
        }
        KeyInput.clearKeys();
    }

    /**
     * In every state except 18, this paints animator, so animator must be non-null there.
     */
    private void paintTextInput(Graphics graphics) {
        if (currentStage == 18) {
            ImageBank.draw(graphics, 3099, 0, 0, 0);
            ImageBank.draw(graphics, titleId, (ScreenInfo.width - ImageBank.get(titleId).getWidth()) / 2, 5, 0);
            drawPanelFrame(graphics, 10, 8, 0, ImageBank.get(panelTileIds[5]).getHeight(), 1, 0);
            graphics.setColor(255, 255, 255);
            drawWrappedText(graphics, aboutText, 10, 50, ScreenInfo.width - 10, ScreenInfo.height - ImageBank.get(51).getHeight() - 50, textScroll, 0);
            ImageBank.draw(graphics, 51, ScreenInfo.width - ImageBank.get(51).getWidth(), ScreenInfo.height - ImageBank.get(51).getHeight(), 0);
            return;
        }
        animator.paint(graphics, ScreenInfo.width, ScreenInfo.height);
    }

    private void closeTextInput() {
        AssetCache.release(3099);
        animator = null;
    }

    /**
     * hintIndex must be 0 or 1 to match hintTexts and hintPending. Tip 0 places a cursor at row 5,
     * column 3 of the map.
     */
    public final void showTip(int hintIndex) {
        briefingOffsetY = font.getHeight();
        this.hintIndex = hintIndex;
        animTick = 0;
        hintPending[this.hintIndex] = false;
        if (this.hintIndex == 0) {
            hintMarker = new Sprite(ImageBank.loadAnimation(3064), 0, 0, -1);
            // This is row * columns + column, stored in a byte. It fits only while 5 * columns + 3
            // stays below 128.
            hintMarker.cell = (byte) (5 * Scene.board.layer.grid.cells[0].length + 3);
            hintMarker.setAnimation(0, -1);
        }
        briefingOffsetY = font.getHeight();
    }

    public final void handleTipKeys() {
        if (KeyInput.isPressed(65536)) {
            currentStage = 10;
            briefingOffsetY = font.getHeight();
        }
        KeyInput.clearKeys();
    }

    /**
     * The tip panel is drawn over the running game view.
     */
    public final void paintTip(Graphics graphics) {
        drawBattle(graphics);
        drawPanelFrame(graphics, 2, 7, 15, ScreenInfo.height * 6 / 7 - 10, 2, 0);
        graphics.setColor(16777215);
        drawWrappedText(graphics, hintTexts[hintIndex], 25, ScreenInfo.height * 6 / 7 + 10, ScreenInfo.width - 50, 3 * font.getHeight(), 0, 1);
    }

    private void releaseCachedImage() {
        highlightImage = null;
    }

    /**
     * Resets the scroll, the step and the completion flag before the first message of a new
     * charge.
     */
    private void openSmsCharge(int chargeItem, int chargePrice) {
        lastTextRowY = ScreenInfo.height;
        textScroll = 0;
        frameCounter = 0;
        menuRequested = false;
        this.scrollX = chargeItem;
        this.scrollY = chargePrice;
    }

    // frameCounter: 0 = confirm text, 1 = sending, 2 = result shown
    private void updateSms() {
        switch (frameCounter) {
            case 1:
                if (menuPanel != null && !menuPanel.busy) {
                    if (menuPanel.result == 0) {
                        // The first message does not add to sendCount. For example, with
                        // sendState 2 and a first message enabled, three successful sends
                        // are needed before menuRequested.
                        if (sendPending && sendType == 0) {
                            sendType = 1;
                            saveChargeState(chargeStoreName, scrollX);
                            messageText = buildChargeText(roleNames[scrollX], (short) scrollX, scrollY);
                        } else {
                            sendCount++;
                            if (sendCount >= sendState) {
                                menuRequested = true;
                                deleteChargeState(chargeStoreName, scrollX);
                            } else {
                                saveChargeState(chargeStoreName, scrollX);
                                messageText = buildChargeText(roleNames[scrollX], (short) scrollX, scrollY);
                            }
                        }
                        frameCounter = 2;
                        return;
                    }
                    if (menuPanel.result != 1 && menuPanel.result != 2) {
                        break;
                    }
                    frameCounter = 0;
                    menuPanel = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Confirm in step 0 sends; the first number and content are used while the first message is
     * still pending. In step 2 this either applies the reward or returns to step 0 for the next
     * message. Back only leaves from step 0.
     */
    private void handleSmsKeys() {
        if (!KeyInput.isPressed(131072) && !KeyInput.isPressed(65536)) {
            if (KeyInput.isPressed(262144)) {
                switch (frameCounter) {
                    case 0:
                        currentStage = returnStage;
                        // Item 0 cannot go back to the previous state. It clears the game and the
                        // briefing's faces and opens the menu instead, with its music and the
                        // run's total handed on as the other ways back to the menu do.
                        if (scrollX == 0) {
                            currentStage = 1;
                            freeEntities();
                            setMenuMode(0);
                            releaseBriefing();
                            currentMusic = "menu";
                            if (soundEnabled) {
                                playMusic(currentMusic, 255, -1);
                            }
                            if (nameEntryPending) {
                                nameEntryPending = false;
                                gameHost.ready = true;
                                gameHost.handler.openNameEntry();
                            } else {
                                runScore = 0;
                            }
                        }
                        break;
                    default:
                        break;
                }
                AssetCache.release(1322);
            } else if (KeyInput.isPressed(2)) {
                // textScroll is zero or negative and moves in steps of 3. Scrolling up stops at
                // 0.
                if (lastTextRowY > ScreenInfo.height * 3 / 4) {
                    textScroll -= 3;
                }
            } else if (KeyInput.isPressed(1) && textScroll < 0) {
                textScroll += 3;
            }
        } else {
            switch (frameCounter) {
                case 0:
                    if (sendPending && sendType == 0) {
                        menuPanel = new MenuPanel(smsAddress, smsBody, 1);
                    } else {
                        menuPanel = new MenuPanel(smsPrompt, smsTitle, 1);
                    }
                    menuPanel.send();
                    frameCounter = 1;
                    break;
                case 2:
                    if (menuRequested) {
                        currentStage = returnStage;
                        // Rewards by item: above 3 unlocks scrollX + 5 (item 4 unlocks 9), 1
                        // and 3 add items 37 and 39, 2 adds one coinValue of gold if allowed, and
                        // 0 restarts the level through the map preview.
                        if (scrollX > 3) {
                            markOwned(scrollX + 5);
                        } else if (scrollX != 1 && scrollX != 3) {
                            if (scrollX == 2) {
                                if (addPurchase()) {
                                    energy += Scene.coinValue;
                                }
                            } else if (scrollX == 0) {
                                setUnlocked();
                                currentStage = 13;
                                startMapPreview();
                                releaseBriefing();
                                startTime = System.currentTimeMillis();
                            }
                        } else {
                            addFiveCharges(36 + scrollX);
                        }
                        AssetCache.release(1322);
                        break;
                    }
                    frameCounter = 0;
                    break;
                default:
                    break;
            }
            // Any confirm press, even during sending, scrolls the text back to the top.
            textScroll = 0;
            lastTextRowY = ScreenInfo.height;
        }
        KeyInput.clearKeys();
    }

    private void paintSms(Graphics graphics) {
        for (int row = 0; row < tileRows; row++) {
            for (int column = 0; column < tileColumns; column++) {
                ImageBank.draw(graphics, 1322, column * ImageBank.get(1322).getWidth(), row * ImageBank.get(1322).getHeight(), 0);
            }
        }
        graphics.setColor(16777215);
        switch (frameCounter) {
            case 0:
                drawWrappedText(graphics, messageText, 20, 20, ScreenInfo.width - 40, ScreenInfo.height - 20 - ImageBank.get(54).getHeight(), textScroll, 0);
                ImageBank.draw(graphics, 54, 0, ScreenInfo.height - ImageBank.get(54).getHeight(), 0);
                ImageBank.draw(graphics, 51, ScreenInfo.width - ImageBank.get(51).getWidth(), ScreenInfo.height - ImageBank.get(51).getHeight(), 0);
                return;
            case 1:
                graphics.drawString("\u53d1\u9001\u4e2d\u3002\u3002\u3002\u3002",
                        (ScreenInfo.width - font.stringWidth("\u53d1\u9001\u4e2d\u3002\u3002\u3002\u3002")) / 2, ScreenInfo.height / 2, 0);
                return;
            case 2:
                drawWrappedText(graphics, smsSentText, 20, 20, ScreenInfo.width - 40, ScreenInfo.height - 20 - ImageBank.get(54).getHeight(), textScroll, 0);
                ImageBank.draw(graphics, 54, 0, ScreenInfo.height - ImageBank.get(54).getHeight(), 0);
                break;
            default:
                break;
        }
    }

    /**
     * Stage 0 scrolls forward at 8 pixels a frame and other stages at 12. The way back is always
     * 12.
     */
    private void startMapPreview() {
        scrollingBack = false;
        scrollingForward = true;
        boardCursor.cell = (byte) (3 * Scene.board.layer.grid.cells[0].length + 3);
        scrollSpeed = 12;
        if (Scene.stageIndex == 0) {
            scrollSpeed = 8;
        }
    }

    private void updateMapPreview() {
        if (scrollingForward) {
            // cameraX is a short, and the compound assignment narrows the sum silently.
            cameraX += scrollSpeed;
            // The direction reverses once the right edge of the screen reaches the scene width.
            if (cameraX + ScreenInfo.width >= Scene.board.getWidth()) {
                scrollingForward = false;
                scrollingBack = true;
                scrollSpeed = 12;
            }
        }
        if (scrollingBack) {
            cameraX -= scrollSpeed;
            // The injected 0x10000 bit is the same bit handleMapPreviewKeys reads as
            // isPressed(65536). That handler resets the camera to 0 and enters state 10.
            if (cameraX <= 0) {
                // back at the start: simulate the fire key to leave the preview
                KeyInput.pressedKeys |= 0x10000;
            }
        }
        updateView();
    }

    private void handleMapPreviewKeys() {
        if (KeyInput.isPressed(262144) || KeyInput.isPressed(65536)) {
            scrollingForward = false;
            scrollingBack = false;
            cameraX = 0;
            currentStage = 10;
            startTime = System.currentTimeMillis();
        }
        KeyInput.clearKeys();
    }

    private void paintMapPreview(Graphics graphics) {
        drawBattle(graphics);
        // The hint appears on stage 0 only, once the camera has passed a quarter of the scene
        // width.
        if (Scene.stageIndex == 0 && cameraX > Scene.board.getWidth() / 4) {
            ImageBank.draw(graphics, attackIds[0], (ScreenInfo.width - ImageBank.get(attackIds[0]).getWidth()) / 2, (ScreenInfo.height - ImageBank.get(attackIds[0]).getHeight()) / 2, 0);
        }
    }

    /**
     * The cursor starts at row 3, column 3, centered in the tile. With 16-pixel tiles and 20
     * columns, the index is 63 and x is 3 * 16 + 8 = 56. The byte index fits only while 3 *
     * columns + 3 stays below 128.
     */
    public final void initCursor() {
        if (boardCursor == null) {
            boardCursor = new Sprite(ImageBank.loadAnimation(95), 0, 0, -1);
        }
        boardCursor.cell = (byte) (3 * Scene.board.layer.grid.cells[0].length + 3);
        boardCursor.x = boardCursor.cell % Scene.board.layer.grid.cells[0].length * Scene.board.layer.grid.cellWidth + Scene.board.layer.grid.cellWidth / 2;
        boardCursor.y = boardCursor.cell / Scene.board.layer.grid.cells[0].length * Scene.board.layer.grid.cellHeight + Scene.board.layer.grid.cellHeight / 2;
        // Starting energy is coinValue * (double-energy purchases + 1). A saved game (sceneLoadMode
        // 4) replaces it, and sceneLoadMode becomes -1 so the load happens once.
        energy = Scene.coinValue * (getPurchaseCount() + 1);
        if (sceneLoadMode == 4) {
            loadHeroes();
            energy = getSavedEnergy();
            sceneLoadMode = -1;
        }
    }

    /**
     * Bit 2 moves down a row and bit 1 moves up. Bit 4 moves left and bit 8 moves right. cell
     * must change by one row or column whenever the cursor or the camera moves, so it always names
     * the tile under the cursor.
     */
    public final void moveCursor(int keys) {
        int tileWidth = Scene.board.layer.grid.cellWidth;
        int tileHeight = Scene.board.layer.grid.cellHeight;
        // The cursor may not go below the area covered by image 8 at the bottom, nor above row 2.
        if ((keys & 2) > 0 && boardCursor.y + tileHeight <= ScreenInfo.height - ImageBank.get(8).getHeight()) {
            boardCursor.y += tileHeight;
            boardCursor.cell += Scene.board.layer.grid.cells[0].length;
        }
        if ((keys & 1) > 0 && boardCursor.y - tileHeight >= 2 * tileHeight) {
            boardCursor.y -= tileHeight;
            boardCursor.cell -= Scene.board.layer.grid.cells[0].length;
        }
        if ((keys & 4) > 0) {
            if (boardCursor.x + cameraX - tileWidth >= tileWidth) {
                // In the left half of the screen, the camera scrolls instead of the cursor while
                // the camera can still move a full tile.
                if (cameraX >= tileWidth && boardCursor.x < ScreenInfo.width / 2) {
                    cameraX -= tileWidth;
                    boardCursor.cell--;
                } else {
                    boardCursor.x -= tileWidth;
                    boardCursor.cell--;
                }
            } else if (cameraX <= tileWidth) {
                // Near the left edge, the remaining camera offset is folded into boardCursor.x, so the
                // cursor keeps its world position while the camera snaps to 0.
                boardCursor.x += cameraX;
                cameraX = 0;
            }
        }
        if ((keys & 8) > 0) {
            if (boardCursor.x + cameraX + tileWidth <= Scene.board.layer.pixelWidth) {
                // This mirrors the left move. In the right half of the screen, the camera scrolls
                // while a full tile of scene remains to the right.
                if (cameraX + ScreenInfo.width + tileWidth <= Scene.board.getWidth() && boardCursor.x > ScreenInfo.width / 2) {
                    cameraX += tileWidth;
                    boardCursor.cell++;
                    return;
                }
                boardCursor.x += tileWidth;
                boardCursor.cell++;
                return;
            }
            if (cameraX + ScreenInfo.width >= Scene.board.getWidth() - tileWidth) {
                // When no full tile step is left, the camera is clamped to the scene's right edge
                // and the cursor shifts back by the same distance.
                boardCursor.x -= Scene.board.getWidth() - (cameraX + ScreenInfo.width);
                cameraX = (short) (Scene.board.getWidth() - ScreenInfo.width);
            }
        }
    }

    // One battle tick: placed units fire, enemies spawn and walk, shots and skills resolve,
    // timed effects run out, and the death and damage animations advance.
    public final void updateFrame() {
        heroEnumeration = placedHeroes.elements();
        while (heroEnumeration.hasMoreElements()) {
            selectedHero = (Hero) heroEnumeration.nextElement();
            selectedHeroSprite = selectedHero.getSprites()[0];
            // State 2 with the sprite no longer active means the attack animation has run out.
            // Setting state 0 below makes each attack animation fire exactly one shot.
            if (selectedHeroSprite.state == 2 && !selectedHeroSprite.active) {
                actor = new Actor();
                // Shots are built from skill table entry 27. Every field set below goes to the
                // object returned by copyTo.
                actor = ((Actor) scene.skillTable.entries.get(new Short(Short.parseShort("27")))).copyTo(actor);
                actor.levels = new byte[1];
                actor.percents = new byte[1];
                actor.levels[0] = 1;
                actor.percents[0] = 100;
                actorSprite = actor.getSprite();
                actorSprite.cell = selectedHeroSprite.cell;
                actor.originCell = selectedHeroSprite.cell;
                actor.pierce = selectedHero.pierce;
                if (selectedHero.effectIds.length > 0) {
                    short effectId = selectedHero.effectIds[random.nextInt(selectedHero.effectIds.length)];
                    // nextInt(100) is 0..99 and the test is <=. A chance of 30 attaches the effect
                    // on 31 of 100 rolls, and a chance of 99 or more always does.
                    if (random.nextInt(100) <= ((RecordStore2) scene.effectTable.entries.get(new Short(effectId))).chance) {
                        actor.effectId = effectId;
                    }
                }
                // Shot power is template power times attackScale, plus attack, plus up to 19% of
                // attack, truncated. Example: power 2, scale 3, attack 50, roll 10 gives 6 + 50 +
                // 5 = 61.
                actor.power = actor.power * selectedHero.attackScale + selectedHero.attack
                        + selectedHero.attack * random.nextInt(20) / 100;
                // The shot flies one cell less than the unit's detection range, counted from
                // originCell in the range check where shots move.
                actor.range = Hero.ranges[selectedHero.rangeLevel] - 1;
                actorSprite.setAnimation(selectedHero.projectileAnim, -1);
                shots.put(new Integer(nextShotKey), actor);
                nextShotKey++;
                selectedHeroSprite.state = 0;
                selectedHeroSprite.setAnimation(0, -1);
            }
            enemyKeys = enemies.keys();
            for (int i = 0; i < spawnedCount && enemyKeys.hasMoreElements(); i++) {
                Integer key = (Integer) enemyKeys.nextElement();
                enemy = (Hero) enemies.get(key);
                enemySprite = enemy.getSprites()[0];
                // Cells are compared as plain numbers. The enemy must be at the unit's cell or up
                // to ranges[rangeLevel] cells to its right. lastAttackTime is reset on the first
                // match, so later enemies fail the interval test and one attack starts per
                // interval.
                if (selectedHeroSprite.cell + Hero.ranges[selectedHero.rangeLevel] >= enemySprite.cell
                        && selectedHeroSprite.cell <= enemySprite.cell
                        && System.currentTimeMillis() - selectedHero.lastAttackTime > Hero.attackIntervals[selectedHero.attackRate]) {
                    selectedHero.lastAttackTime = System.currentTimeMillis();
                    selectedHero.getSprites()[0].state = 2;
                    selectedHero.getSprites()[0].setAnimation(selectedHero.getSprites()[0].state, 0);
                }
            }
            for (int i = 0; i < selectedHero.skillUnlocked.length; i++) {
                if (selectedHero.skillUnlocked[i] && selectedHero.skillReady[i]) {
                    actor = new Actor();
                    actor = selectedHero.skills[i].copyTo(actor);
                    // The cooldown is read from the fresh copy, but lastUsed is written back to
                    // skills[i]. That keeps the template holding the time for the next check.
                    if (energy >= actor.cost && System.currentTimeMillis() - actor.lastUsed >= actor.cooldown) {
                        selectedHero.skills[i].lastUsed = System.currentTimeMillis();
                        actorSprite = actor.getSprite();
                        actorSprite.cell = selectedHeroSprite.cell;
                        actor.originCell = selectedHeroSprite.cell;
                        actor.power = actor.power * selectedHero.attackScale + selectedHero.attack;
                        actor.range = 10;
                        actor.fromSkill = true;
                        // The slot stays unavailable until this shot hits something or expires
                        // (the range check where shots move). Both look the unit up by originCell, so the slot is
                        // not restored if the unit is gone.
                        selectedHero.skillReady[i] = false;
                        actor.slot = (short) i;
                        actorSprite.setAnimation(0, -1);
                        shots.put(new Integer(nextShotKey), actor);
                        nextShotKey++;
                        // energy is the spendable pool. Skills take their cost from it and
                        // kills add each enemy's reward to it.
                        energy -= actor.cost;
                    }
                }
            }
            if (selectedHeroSprite != null) {
                setSpritePixelPosition(selectedHeroSprite);
                selectedHeroSprite.update();
            }
        }
        if (hudSprite != null) {
            hudSprite.update();
        }
        if (boardCursor != null) {
            boardCursor.setAnimation(boardCursor.state, -1);
            setSpritePixelPosition(boardCursor);
            boardCursor.update();
        }
        // A countdown of enemy type 96, one per 4 s, runs while countdownLeft > 0. It needs button 0
        // up, no enemies on the board and autoPlay off.
        if (!warningPhases[0] && countdownLeft > 0 && System.currentTimeMillis() - startTime >= 4000L && enemies.isEmpty() && !autoPlay) {
            startTime = System.currentTimeMillis();
            countdownLeft--;
            ((Hero) scene.enemyTable.entries.get(new Short(Short.parseShort("96")))).quota = 1;
            ((Hero) scene.enemyTable.entries.get(new Short(Short.parseShort("96")))).remaining = 1;
            enemy = new Hero();
            enemy = ((Hero) scene.enemyTable.entries.get(new Short(Short.parseShort("96")))).copyTo(enemy);
            enemySprite = enemy.getSprites()[0];
            enemy.walkOffset = 20;
            // countdownLeft is decremented before this, so the new value picks the row. With 10
            // columns and countdownLeft now 1, the row is 5 and the cell is 58, second to last in the
            // row. The byte cast wraps anything above 127.
            enemySprite.cell = (byte) ((4 + countdownLeft) * scene.board.layer.grid.cells[0].length - 2);
            enemySprite.state = 1;
            enemySprite.setAnimation(1, -1);
            if (enemy.kind == 1) {
                enemy.getSprites()[1].setAnimation(1, -1);
            }
            Integer key;
            // Enemy keys are cell*100 plus the first free offset. For cell 58 the key is 5800, or
            // 5801 if that is taken. A byte cell is at most 127, so the key is at most 12799 and
            // fits the short in enemy.key.
            for (key = new Integer(enemySprite.cell * 100); enemies.containsKey(key); key = new Integer(key.intValue() + 1)) {}
            enemy.key = key.shortValue();
            // drawOrder is kept in ascending order. The new key goes before the first larger key,
            // or at the end if none is larger.
            if (!drawOrder.isEmpty()) {
                for (int i = 0; i < drawOrder.size(); i++) {
                    if (((Integer) drawOrder.elementAt(i)).intValue() > key.intValue()) {
                        drawOrder.insertElementAt(key, i);
                        break;
                    }
                    if (i + 1 == drawOrder.size()) {
                        drawOrder.addElement(key);
                        break;
                    }
                }
            } else {
                drawOrder.addElement(key);
            }
            enemies.put(key, enemy);
            spawnedCount++;
            // enemiesLeft counts spawns down. The spawner path posts event 5 once it reaches 0 or less.
            enemiesLeft--;
        } else if (!autoPlay && scene.spawnerCount > 0 && spawningStarted && System.currentTimeMillis() - startTime >= 3000L
                || autoPlay && System.currentTimeMillis() - startTime >= 33000L && scene.stageType == 4
                || autoPlay && scene.stageType != 4 && System.currentTimeMillis() - startTime >= 3000L) {
            for (int i = 0; i < scene.spawnerCount; i++) {
                if (((Hero) scene.spawners.get(new Integer(i))).remaining > 0 && ((Hero) scene.spawners.get(new Integer(i))).quota > 0) {
                    // A timer of 0 or less means the spawner has not started. The clock starts on
                    // its first eligible tick, so the first spawn waits spawnDelay +
                    // spawnInterval.
                    if (((Hero) scene.spawners.get(new Integer(i))).spawnTimer <= 0L) {
                        ((Hero) scene.spawners.get(new Integer(i))).spawnTimer = System.currentTimeMillis();
                    }
                    if (System.currentTimeMillis() - ((Hero) scene.spawners.get(new Integer(i))).spawnTimer
                            >= ((Hero) scene.spawners.get(new Integer(i))).spawnDelay + ((Hero) scene.spawners.get(new Integer(i))).spawnInterval) {
                        ((Hero) scene.spawners.get(new Integer(i))).spawnDelay = 0L;
                        ((Hero) scene.spawners.get(new Integer(i))).spawnInterval = ((Hero) scene.spawners.get(new Integer(i))).minInterval
                                + (((Hero) scene.spawners.get(new Integer(i))).maxInterval - ((Hero) scene.spawners.get(new Integer(i))).minInterval) * random.nextInt(100)
                                / 100L;
                        ((Hero) scene.spawners.get(new Integer(i))).spawnTimer = System.currentTimeMillis();
                        enemy = new Hero();
                        enemiesLeft--;
                        if (enemiesLeft <= 0) {
                            Events.post(5);
                        }
                        enemy = ((Hero) scene.spawners.get(new Integer(i))).copyTo(enemy);
                        enemySprite = enemy.getSprites()[0];
                        enemy.walkOffset = 20;
                        enemy.lastStepTime = System.currentTimeMillis();
                        // Pick a lane other than the last one used.
                        if (scene.laneMode == 0) {
                            int lane;
                            // A lane equal to lastSpawnLane is drawn again. With two lanes this
                            // alternates strictly. lastSpawnLane of -1 accepts any lane.
                            for (lane = laneRandom.nextInt(2); lane == lastSpawnLane; lane = laneRandom.nextInt(2)) {}
                            lastSpawnLane = lane;
                            // Lanes 0..1 map to rows 5..6, placed in the second-to-last column.
                            // With 10 columns, lane 1 gives cell 68.
                            enemySprite.cell = (byte) ((5 + lastSpawnLane) * scene.board.layer.grid.cells[0].length - 2);
                        } else if (scene.laneMode == 1) {
                            int lane;
                            for (lane = laneRandom.nextInt(3); lane == lastSpawnLane; lane = laneRandom.nextInt(3)) {}
                            lastSpawnLane = lane;
                            // Lanes 0..2 map to rows 4..6. With 10 columns, lane 2 gives cell 68.
                            enemySprite.cell = (byte) ((4 + lastSpawnLane) * scene.board.layer.grid.cells[0].length - 2);
                        } else if (scene.laneMode == 2) {
                            int lane;
                            for (lane = laneRandom.nextInt(5); lane == lastSpawnLane; lane = laneRandom.nextInt(5)) {}
                            lastSpawnLane = lane;
                            // Lanes 0..4 map to rows 3..7. With 10 columns, lane 4 gives cell 78.
                            enemySprite.cell = (byte) ((3 + lastSpawnLane) * scene.board.layer.grid.cells[0].length - 2);
                        } else {
                            int lane;
                            for (lane = laneRandom.nextInt(5); lane == lastSpawnLane; lane = laneRandom.nextInt(5)) {}
                            lastSpawnLane = lane;
                            // Any other laneMode uses the same five lanes as laneMode 2.
                            enemySprite.cell = (byte) ((3 + lastSpawnLane) * scene.board.layer.grid.cells[0].length - 2);
                        }
                        enemySprite.state = 1;
                        enemySprite.setAnimation(1, -1);
                        if (enemy.kind == 1) {
                            enemy.getSprites()[1].setAnimation(1, -1);
                        }
                        Integer key;
                        // Same key scheme as above, cell*100 plus the first free offset. Keys stay
                        // unique per enemy and sort by cell.
                        for (key = new Integer(enemySprite.cell * 100); enemies.containsKey(key); key = new Integer(key.intValue()
                                + 1)) {}
                        enemy.key = key.shortValue();
                        // Same sorted insert as for the countdown enemy, so drawOrder stays in
                        // ascending order.
                        if (!drawOrder.isEmpty()) {
                            for (int j = 0; j < drawOrder.size(); j++) {
                                if (((Integer) drawOrder.elementAt(j)).intValue() > key.intValue()) {
                                    drawOrder.insertElementAt(key, j);
                                    break;
                                }
                                if (j + 1 == drawOrder.size()) {
                                    drawOrder.addElement(key);
                                    break;
                                }
                            }
                        } else {
                            drawOrder.addElement(key);
                        }
                        enemies.put(key, enemy);
                        spawnedCount++;
                        if (enemy.kind == 1) {
                            // kind 1 enemies get one skill per skillIds entry except the last.
                            // The enemy cast roll picks only from that same shortened range.
                            enemy.skills = new Actor[enemy.skillIds.length - 1];
                            for (int j = 0; j < enemy.skillIds.length - 1; j++) {
                                enemy.skills[j] = new Actor();
                                enemy.skills[j] = ((Actor) scene.skillTable.entries.get(new Short(enemy.skillIds[j]))).copyTo(enemy.skills[j]);
                            }
                        }
                    }
                }
            }
        }
        shotKeys = shots.keys();
        // Once a shot or cast is removed below, the unlabelled break leaves this loop, so the
        // remaining skills wait for the next tick. The loop also stops after nextShotKey passes, and
        // nextShotKey only grows.
        for (int i = 0; i < nextShotKey && shotKeys.hasMoreElements(); i++) {
            Integer key = (Integer) shotKeys.nextElement();
            actor = (Actor) shots.get(key);
            actorSprite = actor.getSprite();
            resolve: {
                // Area skills resolve in a single tick and are removed right after. Damage needs a
                // positive result, so a blow that defense fully absorbs shows no number.
                if (actor.mode == 1 && !enemies.isEmpty() && actor.casterKind != 1) {
                    // Area attack: hits every enemy, or only those in its row for ids 8 and 9.
                    enemyKeys = enemies.keys();
                    while (enemyKeys.hasMoreElements()) {
                        Integer targetKey = (Integer) enemyKeys.nextElement();
                        enemy = (Hero) enemies.get(targetKey);
                        enemySprite = enemy.getSprites()[0];
                        if (actor.id != 8 && actor.id != 9
                                || actorSprite.cell / scene.board.layer.grid.cells[0].length == enemySprite.cell / scene.board.layer.grid.cells[0].length) {
                            int dealt;
                            // Damage is power minus twice defense. Power 40 against defense 5
                            // deals 30.
                            if ((dealt = actor.power - enemy.defense * 2) > 0) {
                                enemy.hp -= dealt;
                                baseScore += dealt;
                                damageNumbers.addElement(new int[]{enemy.getSprites()[0].cell, dealt, 15});
                                hitSprite = new Sprite(ImageBank.loadAnimation(1492), 0, 0);
                                hitSprite.x = enemySprite.x - 15;
                                hitSprite.y = enemySprite.y;
                                hitSprite.cell = enemySprite.cell;
                                // Past 20 px of walking the enemy is drawn over the cell to its
                                // left, so the damage text is tagged with that cell.
                                if (enemy.walkOffset > 20) {
                                    hitSprite.cell--;
                                }
                                hitSprite.setAnimation(0, 0);
                                hitSprites.addElement(hitSprite);
                            }
                            if (enemy.hp <= 0) {
                                deathSprite = new Sprite(ImageBank.loadAnimation(617), 0, 0);
                                deathSprite.x = enemySprite.x;
                                deathSprite.y = enemySprite.y;
                                deathSprite.setAnimation(0, 0);
                                deathSprites.addElement(deathSprite);
                                // A negative spawnerIndex belongs to no spawner. Otherwise the
                                // spawner gets one quota back, capped at the type's maxQuota.
                                if (enemy.spawnerIndex >= 0) {
                                    ((Hero) scene.spawners.get(new Integer(enemy.spawnerIndex))).quota++;
                                    if (((Hero) scene.spawners.get(new Integer(enemy.spawnerIndex))).quota > ((Hero) scene.enemyTable.entries.get(new Short(enemy.typeId))).maxQuota) {
                                        ((Hero) scene.spawners.get(new Integer(enemy.spawnerIndex))).quota = ((Hero) scene.enemyTable.entries.get(new Short(enemy.typeId))).maxQuota;
                                    }
                                }
                                if (statusMarkers.containsKey(new Short(enemy.key))) {
                                    statusMarkers.remove(new Short(enemy.key));
                                }
                                energy += enemy.reward;
                                // Every death removes the key from both enemies and
                                // drawOrder, so the two stay in step.
                                enemies.remove(targetKey);
                                drawOrder.removeElement(targetKey);
                                if (((Hero) scene.enemyTable.entries.get(new Short(enemy.typeId))).remaining == 0) {
                                    enemySprite.anim.release();
                                }
                                // A null enemy tells the pierce step below that the target died,
                                // so it is not added to hitKeys.
                                enemy = null;
                            }
                        }
                    }
                    actorSprite.anim.release();
                    shots.remove(key);
                    actor = null;
                } else if (actor.mode == 0 && actor.casterKind != 1) {
                    // Projectile: hits enemies in its cell or the next two, then may pierce on.
                    enemyKeys = enemies.keys();
                    while (true) {
                        if (!enemyKeys.hasMoreElements()) {
                            // If the enumeration runs out before pierce goes below 0, this
                            // labelled break skips the removal after the loop. The projectile
                            // stays in shots and keeps flying.
                            break resolve;
                        }
                        Integer targetKey = (Integer) enemyKeys.nextElement();
                        enemy = (Hero) enemies.get(targetKey);
                        enemySprite = enemy.getSprites()[0];
                        // A projectile hits enemies in its own cell or the next two to the right.
                        // Enemies already in hitKeys are skipped, so a piercing shot strikes each
                        // enemy once.
                        if (actorSprite.cell + 1 != enemySprite.cell && actorSprite.cell + 2 != enemySprite.cell
                                && actorSprite.cell != enemySprite.cell || actor.hitKeys.contains(new Short(enemy.key))) {
                            continue;
                        }
                        int dealt;
                        // Unlike area hits, a zero-damage projectile hit still counts. It shows
                        // the number, applies its effect and uses up pierce.
                        if ((dealt = actor.power - enemy.defense * 2) < 0) {
                            dealt = 0;
                        }
                        enemy.hp -= dealt;
                        baseScore += dealt;
                        damageNumbers.addElement(new int[]{enemy.getSprites()[0].cell, dealt, 15});
                        // Effects attach only for ids 0..7 and only to a target that survives the
                        // hit.
                        if (actor.effectId >= 0 && actor.effectId < 8 && enemy.hp > 0) {
                            effectDef = (RecordStore2) scene.effectTable.entries.get(new Short(actor.effectId));
                            switch (actor.effectId) {
                                case 0:
                                case 5:
                                case 6:
                                    // The last field holds the enemy's key (cell*100 + n, at least
                                    // 100 for any cell of 1 or more). That sends these entries to
                                    // the single-target branches of the timed-effect pass.
                                    activeEffects.addElement(new long[]{2L, effectDef.duration, effectDef.value, 0L, 10L, System.currentTimeMillis(), enemy.key});
                                    break;
                                case 1:
                                    // Status 1 allows only one such effect per enemy. It becomes a
                                    // type 0 entry that deals 10 damage per second, so
                                    // 5000 ms of duration deals 50.
                                    if (enemy.status != 1) {
                                        enemy.status = 1;
                                        activeEffects.addElement(new long[]{0L, effectDef.duration, 10L, 0L, 10L, System.currentTimeMillis(), enemy.key});
                                        // The marker floats 30 px above the enemy. It is stored by
                                        // enemy key so the enemy pass can move it and each death can
                                        // drop it.
                                        statusMarker = new Sprite(ImageBank.loadAnimation(3063), 0, 0, -1);
                                        statusMarker.x = enemySprite.x;
                                        statusMarker.y = enemySprite.y - 30;
                                        statusMarker.setAnimation(0, -1);
                                        statusMarkers.put(new Short(enemy.key), statusMarker);
                                    }
                                    break;
                                case 2:
                                case 4:
                                    activeEffects.addElement(new long[]{1L, effectDef.duration, effectDef.value, 0L, 10L, System.currentTimeMillis(), enemy.key});
                                    break;
                                case 7:
                                    {
                                        // The extra hit uses the current, possibly pierce-reduced
                                        // power. Power 30 against defense 5 adds 120 - 10 = 110.
                                        int bonus = 4 * actor.power - enemy.defense * 2;
                                        enemy.hp -= bonus;
                                        damageNumbers.addElement(new int[]{enemy.getSprites()[0].cell, bonus, 15});
                                        baseScore += bonus;
                                        hitSprite = new Sprite(ImageBank.loadAnimation(1493), 0, 0);
                                        hitSprite.x = enemySprite.x - 15;
                                        hitSprite.y = enemySprite.y;
                                        hitSprite.cell = enemySprite.cell;
                                        if (enemy.walkOffset > 20) {
                                            hitSprite.cell--;
                                        }
                                        hitSprite.setAnimation(0, 0);
                                        hitSprites.addElement(hitSprite);
                                        break;
                                    }
                                default:
                                    break;
                            }
                        }
                        hitSprite = new Sprite(ImageBank.loadAnimation(1492), 0, 0);
                        hitSprite.x = enemySprite.x - 15;
                        hitSprite.y = enemySprite.y;
                        hitSprite.setAnimation(0, 0);
                        hitSprite.cell = enemySprite.cell;
                        if (enemy.walkOffset > 20) {
                            hitSprite.cell--;
                        }
                        hitSprites.addElement(hitSprite);
                        if (enemy.hp <= 0) {
                            deathSprite = new Sprite(ImageBank.loadAnimation(617), 0, 0);
                            deathSprite.x = enemySprite.x;
                            deathSprite.y = enemySprite.y;
                            deathSprite.setAnimation(0, 0);
                            deathSprites.addElement(deathSprite);
                            if (statusMarkers.containsKey(new Short(enemy.key))) {
                                statusMarkers.remove(new Short(enemy.key));
                            }
                            if (enemy.spawnerIndex >= 0) {
                                ((Hero) scene.spawners.get(new Integer(enemy.spawnerIndex))).quota++;
                                if (((Hero) scene.spawners.get(new Integer(enemy.spawnerIndex))).quota > ((Hero) scene.enemyTable.entries.get(new Short(enemy.typeId))).maxQuota) {
                                    ((Hero) scene.spawners.get(new Integer(enemy.spawnerIndex))).quota = ((Hero) scene.enemyTable.entries.get(new Short(enemy.typeId))).maxQuota;
                                }
                            }
                            energy += enemy.reward;
                            enemies.remove(targetKey);
                            drawOrder.removeElement(targetKey);
                            if (((Hero) scene.enemyTable.entries.get(new Short(enemy.typeId))).remaining == 0) {
                                enemySprite.anim.release();
                            }
                            enemy = null;
                        }
                        // A skill shot frees its unit's slot on its first hit. Later hits set the
                        // same flag again.
                        if (actor.slot >= 0 && actor.fromSkill) {
                            selectedHero = (Hero) placedHeroes.get(new Byte(actor.originCell));
                            if (selectedHero != null) {
                                selectedHero.skillReady[actor.slot] = true;
                            }
                        }
                        // pierce counts extra targets. With pierce 0 the shot stops after one hit,
                        // and with pierce 2 it can hit three enemies.
                        actor.pierce--;
                        if (actor.pierce < 0) {
                            break;
                        }
                        if (enemy != null) {
                            actor.hitKeys.addElement(new Short(enemy.key));
                        }
                        // Each pass-through keeps 35% of the power. Once that falls below 35% of
                        // the template power it is cut by 35% again. Template 100 gives 35 after
                        // the first hit, then 12, cut again to 4.
                        actor.power = actor.power * 35 / 100;
                        if (actor.power < ((Actor) scene.skillTable.entries.get(new Short(actor.id))).power * 35 / 100) {
                            actor.power = actor.power * 35 / 100;
                        }
                    }
                    // Entry 27 shots take their animation from the unit's projectileAnim, and that
                    // animation is not released here.
                    if (actor.id != 27) {
                        actorSprite.anim.release();
                    }
                    shots.remove(key);
                    actor = null;
                } else if (actor.casterKind == 1) {
                    // Cast by an enemy: strikes the placed units.
                    switch (actor.targetType) {
                        case 0:
                        case 1:
                            // Slot value 2 marks a cell holding a placed unit. The hit lands only
                            // on the tick the shot enters a cell, when travel is 0.
                            if (actor.travel == 0 && scene.slots[actorSprite.cell - 1] == 2) {
                                // The key goes through a string so Byte.parseByte can read it.
                                // Byte.parseByte throws for values above 127, so any cell looked
                                // up this way must stay below 128.
                                selectedHero = (Hero) placedHeroes.get(new Byte(Byte.parseByte(new StringBuffer().append(actorSprite.cell - 1)
                                        .append("").toString())));
                                int dealt;
                                if ((dealt = actor.power - selectedHero.defense * 2) > 0) {
                                    selectedHero.hp -= dealt;
                                    damageNumbers.addElement(new int[]{selectedHero.getSprites()[0].cell, dealt, 15});
                                    hitSprite = new Sprite(ImageBank.loadAnimation(1492), 0, 0);
                                    hitSprite.x = selectedHero.getSprites()[0].x;
                                    hitSprite.y = selectedHero.getSprites()[0].y;
                                    hitSprite.setAnimation(0, 0);
                                    hitSprite.cell = selectedHero.getSprites()[0].cell;
                                    hitSprites.addElement(hitSprite);
                                }
                                if (selectedHero.hp <= 0) {
                                    deathSprite = new Sprite(ImageBank.loadAnimation(1672), 0, 0);
                                    deathSprite.x = selectedHero.getSprites()[0].x;
                                    deathSprite.y = selectedHero.getSprites()[0].y;
                                    deathSprite.setAnimation(0, 0);
                                    deathSprites.addElement(deathSprite);
                                    placedHeroes.remove(new Byte(Byte.parseByte(new StringBuffer().append(actorSprite.cell - 1).append("")
                                            .toString())));
                                    drawOrder.removeElement(new Integer(selectedHero.getSprites()[0].cell * 100));
                                    // Clearing the slot stops enemies from stopping at and
                                    // targeting this cell.
                                    scene.slots[actorSprite.cell - 1] = 0;
                                    selectedHero = null;
                                    // unitsLost counts placed units lost.
                                    unitsLost++;
                                }
                                // Target type 1 ends on its first hit. Type 0 keeps flying until
                                // blocked or out of range.
                                if (actor.targetType == 1) {
                                    actorSprite.anim.release();
                                    shots.remove(key);
                                    actor = null;
                                }
                            }
                            break;
                        case 2:
                            // Target types 2 and 4 deal damage only after their cast animation
                            // finishes. Type 2 strikes every placed unit and type 4 only those in
                            // the cast's row.
                            if (!actorSprite.active) {
                                for (int j = 0; j < scene.slots.length; j++) {
                                    if (scene.slots[j] == 2) {
                                        selectedHero = (Hero) placedHeroes.get(new Byte(Byte.parseByte(new StringBuffer().append(j)
                                                .append("").toString())));
                                        selectedHeroSprite = selectedHero.sprites[0];
                                        int dealt;
                                        if ((dealt = actor.power - selectedHero.defense * 2) > 0) {
                                            selectedHero.hp -= dealt;
                                            damageNumbers.addElement(new int[]{selectedHero.getSprites()[0].cell, dealt, 15});
                                            hitSprite = new Sprite(ImageBank.loadAnimation(1492), 0, 0);
                                            hitSprite.x = selectedHero.getSprites()[0].x;
                                            hitSprite.y = selectedHero.getSprites()[0].y;
                                            hitSprite.cell = selectedHero.getSprites()[0].cell;
                                            hitSprite.setAnimation(0, 0);
                                            hitSprites.addElement(hitSprite);
                                        }
                                        if (selectedHero.hp <= 0) {
                                            deathSprite = new Sprite(ImageBank.loadAnimation(1672), 0, 0);
                                            deathSprite.x = selectedHero.getSprites()[0].x;
                                            deathSprite.y = selectedHero.getSprites()[0].y;
                                            deathSprite.setAnimation(0, 0);
                                            deathSprites.addElement(deathSprite);
                                            scene.slots[selectedHeroSprite.cell] = 0;
                                            placedHeroes.remove(new Byte(selectedHeroSprite.cell));
                                            drawOrder.removeElement(new Integer(selectedHero.getSprites()[0].cell * 100));
                                            selectedHero = null;
                                            unitsLost++;
                                        }
                                    }
                                }
                                actorSprite.anim.release();
                                shots.remove(key);
                                actor = null;
                            }
                            break;
                        // Type 3 deals no damage. The cast is dropped once its animation ends.
                        case 3:
                            if (!actorSprite.active) {
                                actorSprite.anim.release();
                                shots.remove(key);
                                actor = null;
                            }
                            break;
                        case 4:
                            if (!actorSprite.active) {
                                for (int j = 0; j < scene.slots.length; j++) {
                                    if (j / scene.board.layer.grid.cells[0].length == actorSprite.cell / scene.board.layer.grid.cells[0].length && scene.slots[j] == 2) {
                                        selectedHero = (Hero) placedHeroes.get(new Byte(Byte.parseByte(new StringBuffer().append(j)
                                                .append("").toString())));
                                        selectedHeroSprite = selectedHero.sprites[0];
                                        int dealt;
                                        if ((dealt = actor.power - selectedHero.defense * 2) > 0) {
                                            selectedHero.hp -= dealt;
                                            damageNumbers.addElement(new int[]{selectedHero.getSprites()[0].cell, dealt, 15});
                                            hitSprite = new Sprite(ImageBank.loadAnimation(1492), 0, 0);
                                            hitSprite.x = selectedHero.getSprites()[0].x;
                                            hitSprite.y = selectedHero.getSprites()[0].y;
                                            hitSprite.cell = selectedHero.getSprites()[0].cell;
                                            hitSprite.setAnimation(0, 0);
                                            hitSprites.addElement(hitSprite);
                                        }
                                        if (selectedHero.hp <= 0) {
                                            deathSprite = new Sprite(ImageBank.loadAnimation(1672), 0, 0);
                                            deathSprite.x = selectedHero.getSprites()[0].x;
                                            deathSprite.y = selectedHero.getSprites()[0].y;
                                            deathSprite.setAnimation(0, 0);
                                            deathSprites.addElement(deathSprite);
                                            scene.slots[selectedHeroSprite.cell] = 0;
                                            placedHeroes.remove(new Byte(selectedHeroSprite.cell));
                                            drawOrder.removeElement(new Integer(selectedHero.getSprites()[0].cell * 100));
                                            selectedHero = null;
                                            unitsLost++;
                                        }
                                    }
                                }
                                actorSprite.anim.release();
                                shots.remove(key);
                                actor = null;
                            }
                            break;
                        default:
                            break;
                    }
                    if (actor == null) {
                        // This break is not inside the switch, so it leaves the skill loop. After
                        // an enemy cast resolves, the other skills this tick are skipped.
                        break;
                    }
                }
            }
            if (actor != null && actor.mode == 0 && actor.casterKind != 1) {
                // Shots move 6 px per tick and step one cell right each time travel reaches
                // cellWidth. With cellWidth 24 that is 4 ticks per cell. In the last column travel
                // is pinned at 40.
                actor.travel += 6;
                if (actor.travel >= scene.board.layer.grid.cellWidth) {
                    if (actorSprite.cell % scene.board.layer.grid.cells[0].length == scene.board.layer.grid.cells[0].length - 1) {
                        actor.travel = 40;
                    } else {
                        actorSprite.cell++;
                        actor.travel = 0;
                    }
                }
                setSpritePixelPosition(actorSprite);
                actorSprite.x += actor.travel;
                actorSprite.update();
                // The shot ends on a blocked cell ahead or after range cells. Origin 31 with range
                // 3 stops at cell 34.
                if (scene.blocked[actorSprite.cell + 1] == 1 || actorSprite.cell - actor.originCell >= actor.range) {
                    if (actor.slot >= 0 && actor.fromSkill) {
                        selectedHero = (Hero) placedHeroes.get(new Byte(actor.originCell));
                        if (selectedHero != null) {
                            selectedHero.skillReady[actor.slot] = true;
                        }
                    }
                    if (actor.id != 27) {
                        actorSprite.anim.release();
                    }
                    shots.remove(key);
                    actor = null;
                    // This break leaves the whole skill loop, not just this shot.
                    break;
                }
            } else if (actor != null && actor.mode == 1 && actor.casterKind != 1) {
                actorSprite.update();
            } else if (actor != null && actor.casterKind == 1) {
                if (actor.targetType != 0 && actor.targetType != 1) {
                    if (actor.targetType == 3) {
                        setSpritePixelPosition(actorSprite);
                        actorSprite.update();
                    } else {
                        actorSprite.update();
                    }
                } else {
                    // Enemy shots mirror the above but move left. In column 0 travel is pinned at
                    // 40.
                    actor.travel += 6;
                    if (actor.travel >= scene.board.layer.grid.cellWidth) {
                        if (actorSprite.cell % scene.board.layer.grid.cells[0].length == 0) {
                            actor.travel = 40;
                        } else {
                            actorSprite.cell--;
                            actor.travel = 0;
                        }
                    }
                    setSpritePixelPosition(actorSprite);
                    actorSprite.x -= actor.travel;
                    actorSprite.y -= scene.board.layer.grid.cellHeight / 2;
                    actorSprite.update();
                    // Enemy shots end on a blocked cell behind them or after 11 cells, the range
                    // set when the enemy casts.
                    if (scene.blocked[actorSprite.cell - 1] == 1 || actor.originCell - actorSprite.cell >= actor.range) {
                        actorSprite.anim.release();
                        shots.remove(key);
                        actor = null;
                        // This break also leaves the whole skill loop for this tick.
                        break;
                    }
                }
            }
        }
        if (!stageCleared) {
            // The loop only goes on while each spawner has nothing left to spawn. Completion is
            // reached at the last spawner with the board empty. With no spawners it never fires.
            for (int i = 0; i < scene.spawnerCount && ((Hero) scene.spawners.get(new Integer(i))).remaining <= 0; i++) {
                if (((Hero) scene.spawners.get(new Integer(i))).remaining <= 0 && i == scene.spawnerCount - 1 && enemies.isEmpty()) {
                    completeTime = System.currentTimeMillis();
                    stageCleared = true;
                }
            }
        }
        // The result screen opens 3 s after completion.
        if (stageCleared && System.currentTimeMillis() - completeTime >= 3000L) {
            if (scene.battleType == 0 && scene.battleSubtype == 1) {
                currentStage = 8;
                initResultScreen(1);
                tallyScore();
            } else if (scene.battleType == 0 && scene.battleSubtype == 0) {
                currentStage = 8;
                initResultScreen(0);
                tallyScore();
            } else if (scene.battleType == 1) {
                currentStage = 8;
                initResultScreen(2);
                if (scene.laneMode == 2) {
                    AssetCache.load(168);
                }
                tallyScore();
            }
            KeyInput.clearKeys();
        }
        // startTime 0 makes the spawners' 3 s test pass at once, so spawning starts on the next
        // tick after the board clears.
        if (enemies.isEmpty() && !spawningStarted && countdownLeft == 0) {
            spawningStarted = true;
            startTime = 0L;
        }
        enemyKeys = enemies.keys();
        for (int i = 0; i < spawnedCount && enemyKeys.hasMoreElements(); i++) {
            Integer key = (Integer) enemyKeys.nextElement();
            enemy = (Hero) enemies.get(key);
            enemySprite = enemy.getSprites()[0];
            setSpritePixelPosition(enemySprite);
            // Sprite 1 is kept on top of sprite 0. The walk offset shifts the enemy left within
            // its cell.
            enemy.getSprites()[1].y = enemySprite.y;
            enemySprite.x -= enemy.walkOffset;
            enemy.getSprites()[1].x = enemySprite.x;
            enemy.getSprites()[1].update();
            if (enemy.moving) {
                enemySprite.update();
            }
            // Status 2 and 3, set by timed effects 5 and 3, skip casting, attacking and walking
            // entirely.
            if (enemy.status != 2 && enemy.status != 3) {
                if (enemy.status == 1 && statusMarkers.containsKey(new Short(enemy.key))) {
                    statusMarker = (Sprite) statusMarkers.get(new Short(enemy.key));
                    statusMarker.x = enemySprite.x;
                    statusMarker.update();
                }
                // Rolls 81..99 pass, so a kind 1 enemy tries to cast on about 19 ticks in 100.
                if (enemy.kind == 1 && random.nextInt(100) > 80) {
                    int skillIndex;
                    if (enemy.skillIds.length - 1 > 1) {
                        skillIndex = random.nextInt(enemy.skillIds.length - 1);
                    } else {
                        skillIndex = 0;
                    }
                    if (skillIndex >= 0 && enemy.skills[skillIndex].cost <= enemy.mana
                            && System.currentTimeMillis() - enemy.skills[skillIndex].lastUsed >= enemy.skills[skillIndex].cooldown) {
                        actor = new Actor();
                        actor = enemy.skills[skillIndex].copyTo(actor);
                        // Mana is spent before the switch, even when id 21 heals nothing.
                        enemy.mana -= actor.cost;
                        switch (actor.id) {
                            case 21:
                                // Id 21 heals only at or below 70% of the spawner's template hp.
                                // It adds 20% of that hp, capped at full. Max 500 at hp 300 heals
                                // to 400.
                                if (enemy.hp > ((Hero) scene.spawners.get(new Integer(enemy.spawnerIndex))).hp * 70 / 100) {
                                    break;
                                }
                                enemy.hp += ((Hero) scene.spawners.get(new Integer(enemy.spawnerIndex))).hp * 20 / 100;
                                if (enemy.hp > ((Hero) scene.spawners.get(new Integer(enemy.spawnerIndex))).hp) {
                                    enemy.hp = ((Hero) scene.spawners.get(new Integer(enemy.spawnerIndex))).hp;
                                }
                                break;
                            case 23:
                                enemy.attack += 15;
                                break;
                            case 24:
                                enemy.defense += 2;
                                break;
                            default:
                                break;
                        }
                        actor.lastUsed = System.currentTimeMillis();
                        enemy.skills[skillIndex].lastUsed = System.currentTimeMillis();
                        actorSprite = actor.getSprite();
                        // Enemy casts start one cell left of the caster. originCell stays on the
                        // caster for the range count.
                        actorSprite.cell = (byte) (enemySprite.cell - 1);
                        actor.originCell = enemySprite.cell;
                        // Only skills with positive power are scaled by the caster's attack.
                        if (actor.power > 0) {
                            actor.power = actor.power * enemy.attackScale + enemy.attack;
                        }
                        actor.range = 11;
                        if (actor.targetType != 0 && actor.targetType != 1) {
                            if (actor.targetType == 2) {
                                actorSprite.x = ScreenInfo.width / 2;
                                actorSprite.y = ScreenInfo.height * 3 / 4;
                                actorSprite.setAnimation(0, 0);
                            } else if (actor.targetType == 3) {
                                actorSprite.x = enemySprite.x;
                                actorSprite.y = enemySprite.y;
                                actorSprite.setAnimation(0, 0);
                            } else if (actor.targetType == 4) {
                                actorSprite.x = enemySprite.x;
                                actorSprite.y = enemySprite.y;
                                actorSprite.setAnimation(0, 0);
                            }
                        } else {
                            actorSprite.setAnimation(0, -1);
                        }
                        shots.put(new Integer(nextShotKey), actor);
                        // casterKind takes the enemy's kind, which is 1 here, so the cast goes down
                        // the enemy branch of the skill loop.
                        actor.casterKind = enemy.kind;
                        nextShotKey++;
                    }
                }
                // An attacking enemy first strikes a charmed enemy within its range.
                if (enemySprite.state == 2 && System.currentTimeMillis() - enemy.lastHitTime > Hero.attackIntervals[enemy.attackRate]) {
                    targetKeys = enemies.keys();
                    Integer targetKey = new Integer(0);
                    while (targetKeys.hasMoreElements()) {
                        targetKey = (Integer) targetKeys.nextElement();
                        // The first status 2 enemy found, from the attacker's own cell up to its
                        // range to the left, takes full attack with no defense.
                        if (((Hero) enemies.get(targetKey)).status != 2 || ((Hero) enemies.get(targetKey)).getSprites()[0].cell > enemySprite.cell
                                || ((Hero) enemies.get(targetKey)).getSprites()[0].cell < enemySprite.cell - Hero.ranges[enemy.rangeLevel]) {
                            continue;
                        }
                        int dealt = enemy.attack;
                        ((Hero) enemies.get(targetKey)).hp -= dealt;
                        baseScore += dealt;
                        damageNumbers.addElement(new int[]{((Hero) enemies.get(targetKey)).getSprites()[0].cell, dealt, 15});
                        hitSprite = new Sprite(ImageBank.loadAnimation(1492), 0, 0);
                        hitSprite.x = ((Hero) enemies.get(targetKey)).getSprites()[0].x;
                        hitSprite.y = ((Hero) enemies.get(targetKey)).getSprites()[0].y;
                        hitSprite.cell = ((Hero) enemies.get(targetKey)).getSprites()[0].cell;
                        if (((Hero) enemies.get(targetKey)).walkOffset > 20) {
                            hitSprite.cell--;
                        }
                        hitSprite.setAnimation(0, 0);
                        hitSprites.addElement(hitSprite);
                        enemy.lastHitTime = System.currentTimeMillis();
                        break;
                    }
                    if (targetKey.intValue() > 0 && ((Hero) enemies.get(targetKey)).hp <= 0) {
                        deathSprite = new Sprite(ImageBank.loadAnimation(1672), 0, 0);
                        deathSprite.x = ((Hero) enemies.get(targetKey)).getSprites()[0].x;
                        deathSprite.y = ((Hero) enemies.get(targetKey)).getSprites()[0].y;
                        deathSprite.setAnimation(0, 0);
                        deathSprites.addElement(deathSprite);
                        if (((Hero) enemies.get(targetKey)).spawnerIndex >= 0) {
                            ((Hero) scene.spawners.get(new Integer(((Hero) enemies.get(targetKey)).spawnerIndex))).quota++;
                            if (((Hero) scene.spawners.get(new Integer(((Hero) enemies.get(targetKey)).spawnerIndex))).quota
                                    > ((Hero) scene.enemyTable.entries.get(new Short(((Hero) enemies.get(targetKey)).typeId))).maxQuota) {
                                ((Hero) scene.spawners.get(new Integer(((Hero) enemies.get(targetKey)).spawnerIndex))).quota = ((Hero) scene.enemyTable.entries.get(new Short(((Hero) enemies.get(targetKey)).typeId))).maxQuota;
                            }
                        }
                        if (statusMarkers.containsKey(new Short(enemy.key))) {
                            statusMarkers.remove(new Short(enemy.key));
                        }
                        if (((Hero) scene.enemyTable.entries.get(new Short(enemy.typeId))).remaining == 0) {
                            enemySprite.anim.release();
                        }
                        energy += ((Hero) enemies.get(targetKey)).reward;
                        drawOrder.removeElement(targetKey);
                        enemies.remove(targetKey);
                        // After a kill this break ends the enemy pass for this tick.
                        break;
                    }
                }
                // Then it strikes the nearest placed unit within its range.
                if (enemySprite.state == 2 && System.currentTimeMillis() - enemy.lastHitTime > Hero.attackIntervals[enemy.attackRate]) {
                    // Cells are scanned from the enemy's own cell leftward, so the nearest placed
                    // unit in range is hit. If none is found, the enemy goes back to walking.
                    for (int j = 0; j <= Hero.ranges[enemy.rangeLevel]; j++) {
                        if (scene.slots[enemySprite.cell - j] == 2) {
                            selectedHero = (Hero) placedHeroes.get(new Byte(Byte.parseByte(new StringBuffer().append(enemySprite.cell - j).append("")
                                    .toString())));
                            int dealt;
                            // Enemy blows on placed units are clamped at 0, but the number is
                            // still shown.
                            if ((dealt = enemy.attack - selectedHero.defense * 2) < 0) {
                                dealt = 0;
                            }
                            damageNumbers.addElement(new int[]{selectedHero.getSprites()[0].cell, dealt, 15});
                            selectedHero.hp -= dealt;
                            hitSprite = new Sprite(ImageBank.loadAnimation(1492), 0, 0);
                            hitSprite.x = selectedHero.getSprites()[0].x;
                            hitSprite.y = selectedHero.getSprites()[0].y;
                            hitSprite.cell = selectedHero.getSprites()[0].cell;
                            hitSprite.setAnimation(0, 0);
                            hitSprites.addElement(hitSprite);
                            if (selectedHero.hp <= 0) {
                                deathSprite = new Sprite(ImageBank.loadAnimation(1672), 0, 0);
                                deathSprite.x = selectedHero.getSprites()[0].x;
                                deathSprite.y = selectedHero.getSprites()[0].y;
                                deathSprite.setAnimation(0, 0);
                                deathSprites.addElement(deathSprite);
                                placedHeroes.remove(new Byte(Byte.parseByte(new StringBuffer().append(enemySprite.cell - j).append("")
                                        .toString())));
                                drawOrder.removeElement(new Integer(selectedHero.getSprites()[0].cell * 100));
                                scene.slots[enemySprite.cell - j] = 0;
                                selectedHero = null;
                                unitsLost++;
                            }
                            enemy.lastHitTime = System.currentTimeMillis();
                            break;
                        }
                        if (j == Hero.ranges[enemy.rangeLevel]) {
                            enemySprite.state = 1;
                            enemySprite.setAnimation(enemySprite.state, -1);
                        }
                    }
                }
                if (enemy != null && enemySprite.state == 1) {
                    // Every stepInterval ms the enemy walks moveSteps[moveSpeed] px. Timed effect
                    // type 2 swaps stepInterval between values such as 180 and 90.
                    if (System.currentTimeMillis() - enemy.lastStepTime >= enemy.stepInterval && enemy.moving) {
                        enemy.lastStepTime = System.currentTimeMillis();
                        enemy.walkOffset = (short) (enemy.walkOffset + Hero.moveSteps[enemy.moveSpeed]);
                    }
                    if (enemy.walkOffset >= scene.board.layer.grid.cellWidth) {
                        // Completing a step while in column 1 ends the battle with currentStage 9.
                        // With 10 columns that is cells 31, 41 and so on.
                        if (enemySprite.cell % scene.board.layer.grid.cells[0].length == 1) {
                            // The enemy has reached the last column.
                            enemy.walkOffset = 40;
                            currentStage = 9;
                            tallyScore();
                            KeyInput.clearKeys();
                            break;
                        }
                        enemySprite.cell--;
                        enemy.walkOffset = 0;
                    }
                    // After moving, the enemy stops to attack if a placed unit or a status 2 enemy
                    // lies within its range to its left.
                    for (int j = 0; j <= Hero.ranges[enemy.rangeLevel]; j++) {
                        if (scene.slots[enemySprite.cell - j] == 2) {
                            enemySprite.state = 2;
                            enemySprite.setAnimation(enemySprite.state, -1);
                            break;
                        }
                    }
                    targetKeys = enemies.keys();
                    while (targetKeys.hasMoreElements()) {
                        Integer targetKey = (Integer) targetKeys.nextElement();
                        if (((Hero) enemies.get(targetKey)).status != 2) {
                            continue;
                        }
                        for (int j = 0; j <= Hero.ranges[enemy.rangeLevel]; j++) {
                            if (enemySprite.cell - j == ((Hero) enemies.get(targetKey)).getSprites()[0].cell) {
                                enemySprite.state = 2;
                                enemySprite.setAnimation(enemySprite.state, -1);
                                break;
                            }
                        }
                        if (enemySprite.state == 2) {
                            break;
                        }
                    }
                }
            }
        }
        // Timed effects: {type, duration, value, applied flag, parameter, start time, target}.
        if (!activeEffects.isEmpty()) {
            // The list is walked backwards so that removeElement does not skip the entry after the
            // one removed.
            for (int i = activeEffects.size() - 1; i >= 0; i--) {
                long[] effect = (long[]) activeEffects.elementAt(i);
                switch ((int) effect[0]) {
                    case 0:
                        if (effect[3] == 0L) {
                            // Target 0 heals every placed unit once, by value percent of its
                            // template hp, capped at that hp. Value 20 with template hp 500 heals
                            // 100.
                            if (effect[6] == 0L) {
                                for (int j = 0; j < scene.slots.length; j++) {
                                    if (scene.slots[j] == 2) {
                                        selectedHero = (Hero) placedHeroes.get(new Byte(Byte.parseByte(new StringBuffer().append(j)
                                                .append("").toString())));
                                        selectedHero.hp = (int) (selectedHero.hp + ((Hero) scene.heroTable.get(new Short(selectedHero.typeId))).hp * effect[2] / 100L);
                                        if (selectedHero.hp > ((Hero) scene.heroTable.get(new Short(selectedHero.typeId))).hp) {
                                            selectedHero.hp = ((Hero) scene.heroTable.get(new Short(selectedHero.typeId))).hp;
                                        }
                                    }
                                }
                                effect[3] = 1L;
                            } else if (effect[6] == 1L) {
                                for (int j = 0; j < scene.slots.length; j++) {
                                    if (scene.slots[j] == 2) {
                                        selectedHero = (Hero) placedHeroes.get(new Byte(Byte.parseByte(new StringBuffer().append(j)
                                                .append("").toString())));
                                        // Target 1 heals by (value - 100) percent of baseScore.
                                        // Value 110 with baseScore 1200 heals 120, capped at
                                        // template hp.
                                        selectedHero.hp = (int) (selectedHero.hp + baseScore * (effect[2] - 100L) / 100L);
                                        if (selectedHero.hp > ((Hero) scene.heroTable.get(new Short(selectedHero.typeId))).hp) {
                                            selectedHero.hp = ((Hero) scene.heroTable.get(new Short(selectedHero.typeId))).hp;
                                        }
                                    }
                                }
                                effect[3] = 1L;
                            } else if (effect[6] == 2L) {
                                // Target 2 adds value percent of baseScore to energy. Value
                                // 10 with baseScore 1200 adds 120.
                                energy = (int) (energy + baseScore * effect[2] / 100L);
                                effect[3] = 1L;
                            } else if (effect[6] == 3L) {
                                // Target 3 heals once a second. Each tick takes 1000 ms off the
                                // duration, and the entry ends when that reaches 0 or less.
                                if (System.currentTimeMillis() - effect[5] >= 1000L) {
                                    effect[5] = System.currentTimeMillis();
                                    effect[1] -= 1000L;
                                    for (int j = 0; j < scene.slots.length; j++) {
                                        if (scene.slots[j] == 2) {
                                            selectedHero = (Hero) placedHeroes.get(new Byte(Byte.parseByte(new StringBuffer().append(j)
                                                    .append("").toString())));
                                            selectedHero.hp = (int) (selectedHero.hp + ((Hero) scene.heroTable.get(new Short(selectedHero.typeId))).hp * effect[2] / 100L);
                                            if (selectedHero.hp > ((Hero) scene.heroTable.get(new Short(selectedHero.typeId))).hp) {
                                                selectedHero.hp = ((Hero) scene.heroTable.get(new Short(selectedHero.typeId))).hp;
                                            }
                                        }
                                    }
                                    if (effect[1] <= 0L) {
                                        effect[3] = 1L;
                                    }
                                }
                            } else if (effect[6] == 3L) {
                                if (System.currentTimeMillis() - effect[5] >= 1000L) {
                                    effect[5] = System.currentTimeMillis();
                                    effect[1] -= 1000L;
                                    if (!enemies.isEmpty()) {
                                        enemyKeys = enemies.keys();
                                        while (enemyKeys.hasMoreElements()) {
                                            Integer key = (Integer) enemyKeys.nextElement();
                                            enemy = (Hero) enemies.get(key);
                                            if (enemy.status == 1) {
                                                continue;
                                            }
                                            enemy.status = 1;
                                            enemy.hp = (int) (enemy.hp - effect[2]);
                                            damageNumbers.addElement(new int[]{enemy.getSprites()[0].cell, (int) effect[2], 15});
                                            baseScore = (int) (baseScore + effect[2]);
                                        }
                                    }
                                    if (effect[1] <= 0L) {
                                        effect[3] = 1L;
                                        enemy = null;
                                    }
                                }
                            } else if (effect[6] >= 4L && System.currentTimeMillis() - effect[5] >= 1000L) {
                                effect[5] = System.currentTimeMillis();
                                effect[1] -= 1000L;
                                enemy = (Hero) enemies.get(new Integer(Integer.parseInt(new StringBuffer().append(effect[6]).append("")
                                        .toString())));
                                if (enemy != null && enemy.status == 1) {
                                    enemy.hp = (int) (enemy.hp - effect[2]);
                                    damageNumbers.addElement(new int[]{enemy.getSprites()[0].cell, (int) effect[2], 15});
                                    baseScore = (int) (baseScore + effect[2]);
                                }
                                if (enemy == null || effect[1] <= 0L) {
                                    effect[3] = 1L;
                                    if (enemy != null) {
                                        statusMarkers.remove(new Short(enemy.key));
                                    }
                                    enemy = null;
                                }
                            }
                        }
                        if (effect[3] == 1L) {
                            activeEffects.removeElement(effect);
                        }
                        break;
                    case 1:
                        if (effect[6] == 0L) {
                            if (effect[3] == 0L) {
                                for (int j = 0; j < scene.slots.length; j++) {
                                    if (scene.slots[j] == 2) {
                                        selectedHero = (Hero) placedHeroes.get(new Byte(Byte.parseByte(new StringBuffer().append(j)
                                                .append("").toString())));
                                        // Defense is scaled by value percent and cast to byte.
                                        // Defense 10 at value 50 becomes 5. It is restored from
                                        // the template after duration ms.
                                        selectedHero.defense = (byte) (int) (selectedHero.defense * effect[2] / 100L);
                                    }
                                }
                                effect[3] = 1L;
                            }
                            if (System.currentTimeMillis() - effect[5] >= effect[1]) {
                                for (int j = 0; j < scene.slots.length; j++) {
                                    if (scene.slots[j] == 2) {
                                        selectedHero = (Hero) placedHeroes.get(new Byte(Byte.parseByte(new StringBuffer().append(j)
                                                .append("").toString())));
                                        selectedHero.defense = ((Hero) scene.heroTable.get(new Short(selectedHero.typeId))).defense;
                                    }
                                }
                                activeEffects.removeElement(effect);
                            }
                            break;
                        }
                        if (effect[6] == 1L) {
                            if (effect[3] == 0L) {
                                if (!enemies.isEmpty()) {
                                    enemyKeys = enemies.keys();
                                    for (int j = 0; j < spawnedCount && enemyKeys.hasMoreElements(); j++) {
                                        Integer key = (Integer) enemyKeys.nextElement();
                                        enemy = (Hero) enemies.get(key);
                                        enemy.defense = (byte) (int) (enemy.defense * effect[2] / 100L);
                                    }
                                }
                                effect[3] = 1L;
                            }
                            if (System.currentTimeMillis() - effect[5] >= effect[1]) {
                                if (!enemies.isEmpty()) {
                                    enemyKeys = enemies.keys();
                                    for (int j = 0; j < spawnedCount && enemyKeys.hasMoreElements(); j++) {
                                        Integer key = (Integer) enemyKeys.nextElement();
                                        enemy = (Hero) enemies.get(key);
                                        enemy.defense = ((Hero) scene.enemyTable.entries.get(new Short(enemy.typeId))).defense;
                                    }
                                }
                                activeEffects.removeElement(effect);
                            }
                            break;
                        }
                        if (effect[6] >= 2L) {
                            if (effect[3] == 0L) {
                                // Single-enemy defense is lowered by value. It is raised back only
                                // if still below the type's defense, so an enemy that took over a
                                // dead one's key keeps its own.
                                enemy = (Hero) enemies.get(new Integer(Integer.parseInt(new StringBuffer().append(effect[6]).append("")
                                        .toString())));
                                if (enemy != null) {
                                    enemy.defense = (byte) (int) (enemy.defense - effect[2]);
                                }
                                effect[3] = 1L;
                            }
                            if (effect[3] == 1L && System.currentTimeMillis() - effect[5] >= effect[1]) {
                                enemy = (Hero) enemies.get(new Integer(Integer.parseInt(new StringBuffer().append(effect[6]).append("")
                                        .toString())));
                                if (enemy != null && enemy.defense < ((Hero) scene.enemyTable.entries.get(new Short(enemy.typeId))).defense) {
                                    enemy.defense = (byte) (int) (enemy.defense + effect[2]);
                                }
                                activeEffects.removeElement(effect);
                            }
                        }
                        break;
                    case 2:
                        if (effect[3] == 0L) {
                            if (effect[6] == 0L) {
                                for (int j = 0; j < scene.slots.length; j++) {
                                    if (scene.slots[j] == 2) {
                                        selectedHero = (Hero) placedHeroes.get(new Byte(Byte.parseByte(new StringBuffer().append(j)
                                                .append("").toString())));
                                        selectedHero.attackRate = 3;
                                    }
                                }
                                effect[3] = 1L;
                            }
                            if (effect[6] == 1L) {
                                if (!enemies.isEmpty()) {
                                    enemyKeys = enemies.keys();
                                    while (enemyKeys.hasMoreElements()) {
                                        Integer key = (Integer) enemyKeys.nextElement();
                                        enemy = (Hero) enemies.get(key);
                                        enemySprite = enemy.getSprites()[0];
                                        // A parameter of 0 slows every enemy. Otherwise only
                                        // enemies in that row, cell / columns, are slowed.
                                        if (effect[4] != 0L && enemySprite.cell / scene.board.layer.grid.cells[0].length != effect[4]) {
                                            continue;
                                        }
                                        enemy.stepInterval = 180L;
                                    }
                                }
                                effect[3] = 1L;
                            }
                            if (effect[6] == 2L) {
                                if (!enemies.isEmpty()) {
                                    enemyKeys = enemies.keys();
                                    while (enemyKeys.hasMoreElements()) {
                                        Integer key = (Integer) enemyKeys.nextElement();
                                        enemy = (Hero) enemies.get(key);
                                        enemySprite = enemy.getSprites()[0];
                                        // Each enemy is slowed when the roll beats the parameter.
                                        // A parameter of 10 slows about 89 in 100.
                                        if (random.nextInt(100) > effect[4]) {
                                            enemy.stepInterval = effect[2];
                                        }
                                    }
                                }
                                effect[3] = 1L;
                            }
                            if (effect[6] > 2L) {
                                enemy = (Hero) enemies.get(new Integer(Integer.parseInt(new StringBuffer().append(effect[6]).append("")
                                        .toString())));
                                if (enemy != null) {
                                    enemy.stepInterval = effect[2];
                                }
                                effect[3] = 1L;
                            }
                        }
                        if (effect[3] == 1L) {
                            if (effect[6] == 0L && System.currentTimeMillis() - effect[5] >= effect[1]) {
                                for (int j = 0; j < scene.slots.length; j++) {
                                    if (scene.slots[j] == 2) {
                                        selectedHero = (Hero) placedHeroes.get(new Byte(Byte.parseByte(new StringBuffer().append(j)
                                                .append("").toString())));
                                        selectedHero.attackRate = ((Hero) scene.heroTable.get(new Short(selectedHero.typeId))).attackRate;
                                    }
                                }
                                activeEffects.removeElement(effect);
                                break;
                            }
                            // Single-enemy slows end by setting stepInterval 90 on that enemy
                            // alone.
                            if (effect[6] != 1L && effect[6] != 2L) {
                                if (effect[6] > 2L && System.currentTimeMillis() - effect[5] >= effect[1]) {
                                    enemy = (Hero) enemies.get(new Integer(Integer.parseInt(new StringBuffer().append(effect[6])
                                            .append("").toString())));
                                    if (enemy != null) {
                                        enemy.stepInterval = 90L;
                                    }
                                    activeEffects.removeElement(effect);
                                }
                                break;
                            }
                            // Group slows end by setting every enemy's stepInterval to 90.
                            if (!enemies.isEmpty() && System.currentTimeMillis() - effect[5] >= effect[1]) {
                                enemyKeys = enemies.keys();
                                while (enemyKeys.hasMoreElements()) {
                                    Integer key = (Integer) enemyKeys.nextElement();
                                    enemy = (Hero) enemies.get(key);
                                    enemy.stepInterval = 90L;
                                }
                            }
                            if (System.currentTimeMillis() - effect[5] >= effect[1]) {
                                activeEffects.removeElement(effect);
                            }
                        }
                        break;
                    case 3:
                        if (effect[3] == 0L) {
                            if (!enemies.isEmpty()) {
                                enemyKeys = enemies.keys();
                                for (int j = 0; j < spawnedCount && enemyKeys.hasMoreElements(); j++) {
                                    Integer key = (Integer) enemyKeys.nextElement();
                                    enemy = (Hero) enemies.get(key);
                                    // Type 3 stops every enemy until duration runs out. Status 3
                                    // also skips their turns in the enemy pass.
                                    enemy.moving = false;
                                    enemy.status = 3;
                                }
                            }
                            effect[3] = 1L;
                        }
                        if (System.currentTimeMillis() - effect[5] >= effect[1]) {
                            if (!enemies.isEmpty()) {
                                enemyKeys = enemies.keys();
                                for (int j = 0; j < spawnedCount && enemyKeys.hasMoreElements(); j++) {
                                    Integer key = (Integer) enemyKeys.nextElement();
                                    enemy = (Hero) enemies.get(key);
                                    enemy.moving = true;
                                    enemy.status = -1;
                                }
                            }
                            activeEffects.removeElement(effect);
                        }
                        break;
                    case 4:
                        if (effect[6] == 0L) {
                            if (effect[3] == 0L) {
                                for (int j = 0; j < scene.slots.length; j++) {
                                    if (scene.slots[j] == 2) {
                                        selectedHero = (Hero) placedHeroes.get(new Byte(Byte.parseByte(new StringBuffer().append(j)
                                                .append("").toString())));
                                        // Unit attack is scaled by value percent and restored from
                                        // heroTable after duration ms.
                                        selectedHero.attack = (int) (selectedHero.attack * effect[2]) / 100;
                                    }
                                }
                                effect[3] = 1L;
                            }
                            if (System.currentTimeMillis() - effect[5] >= effect[1]) {
                                for (int j = 0; j < scene.slots.length; j++) {
                                    if (scene.slots[j] == 2) {
                                        selectedHero = (Hero) placedHeroes.get(new Byte(Byte.parseByte(new StringBuffer().append(j)
                                                .append("").toString())));
                                        selectedHero.attack = ((Hero) scene.heroTable.get(new Short(selectedHero.typeId))).attack;
                                    }
                                }
                                activeEffects.removeElement(effect);
                            }
                        }
                        break;
                    case 5:
                        if (effect[3] == 0L) {
                            if (!enemies.isEmpty()) {
                                enemyKeys = enemies.keys();
                                while (enemyKeys.hasMoreElements()) {
                                    Integer key = (Integer) enemyKeys.nextElement();
                                    enemy = (Hero) enemies.get(key);
                                    // kind 1 enemies are never turned to status 2. Other enemies
                                    // are turned on rolls above the parameter.
                                    if (random.nextInt(100) > effect[4] && enemy.kind != 1) {
                                        enemy.moving = false;
                                        enemy.status = 2;
                                    }
                                }
                            }
                            effect[3] = 1L;
                        }
                        if (System.currentTimeMillis() - effect[5] >= effect[1]) {
                            if (!enemies.isEmpty()) {
                                enemyKeys = enemies.keys();
                                while (enemyKeys.hasMoreElements()) {
                                    Integer key = (Integer) enemyKeys.nextElement();
                                    enemy = (Hero) enemies.get(key);
                                    enemy.moving = true;
                                    enemy.status = -1;
                                }
                            }
                            activeEffects.removeElement(effect);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        if (!deathSprites.isEmpty()) {
            for (int i = deathSprites.size() - 1; i >= 0; i--) {
                deathSprite = (Sprite) deathSprites.elementAt(i);
                deathSprite.update();
                if (!deathSprite.active) {
                    deathSprites.removeElement(deathSprite);
                    // Only badges made from animation 1672 are released when they finish.
                    if (deathSprite.anim.id == 1672) {
                        deathSprite.anim.release();
                    }
                }
            }
        }
        if (!hitSprites.isEmpty()) {
            for (int i = hitSprites.size() - 1; i >= 0; i--) {
                hitSprite = (Sprite) hitSprites.elementAt(i);
                setSpritePixelPosition(hitSprite);
                hitSprite.update();
                if (!hitSprite.active) {
                    // Of the damage texts, only those made from 1493 are released when they
                    // finish.
                    if (hitSprite.anim.id == 1493) {
                        hitSprite.anim.release();
                    }
                    hitSprites.removeElement(hitSprite);
                }
            }
            return;
        }
    }

    // Places a sprite at the centre of its tile, relative to the camera.
    public final void setSpritePixelPosition(Sprite sprite) {
        // Tile indices are row-major: column = index % columns, row = index / columns. With 10
        // columns and 24-pixel tiles, index 23 gives column 3 and x = 3*24 + 12 - cameraX = 84 -
        // cameraX.
        sprite.x = sprite.cell % scene.board.layer.grid.cells[0].length * scene.board.layer.grid.cellWidth
                + scene.board.layer.grid.cellWidth / 2 - cameraX;
        sprite.y = sprite.cell / scene.board.layer.grid.cells[0].length * scene.board.layer.grid.cellHeight
                + scene.board.layer.grid.cellHeight / 2 - cameraY;
    }

    public final int getTerrain(int tile) {
        return scene.slots[tile];
    }

    private void initBattle() {
        if (hudSprite == null) {
            hudSprite = new Sprite(ImageBank.loadAnimation(61), 0, 0, 0);
        }
        if (hpBarImage == null) {
            hpBarImage = ImageBank.get(2908).getImage();
        }
        if (separatorImage == null) {
            try {
                // This crops an 8x10 region at x=80 from image 6. If cropping fails, the error is
                // printed and separatorImage stays null.
                separatorImage = Image.createImage(ImageBank.get(6).getImage(), 80, 0, 8, 10, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        placedHeroes = new Hashtable<>();
        enemies = new Hashtable<>();
        shots = new Hashtable<>();
        nextShotKey = 0;
        placedCount = 0;
        hudSprite.setAnimation(0, -1);
        initCursor();
        cameraX = 0;
        cameraY = 0;
        countdownLeft = 3;
        spawningStarted = false;
        stageCleared = false;
        // The same start time drives both warning phases and the auto-play countdown.
        startTime = System.currentTimeMillis();
        resetWave();
        warningPhases[0] = false;
        // The tutorial level starts with a flashing placement hint.
        if (scene.stageType == 0) {
            tutorialStep = (byte) getTutorialStep();
            // The overlay is 2 pixels smaller than a tile in each direction. It is only built for
            // level type 0 and is dropped when phase 0 ends.
            highlightImage = createTranslucentImage(scene.board.layer.grid.cellWidth - 2,
                    scene.board.layer.grid.cellHeight - 2, 1);
            warningPhases[0] = true;
        }
    }

    private void updateBattle() {
        updateFrame();
        // nextShotKey is wrapped back to 0 so it stays bounded.
        if (nextShotKey > 10000) {
            nextShotKey = 0;
        }
        if (hintPending[1] && tutorialStep == 0 && hintIndex == 0
                && boardCursor.cell == (byte) (5 * scene.board.layer.grid.cells[0].length + 3)) {
            currentStage = 16;
            showTip(1);
        }
        // Once a unit is placed, the warning ends and every enemy may move.
        if (warningPhases[1] && placedHeroes.size() > 0) {
            warningPhases[1] = false;
            enemyKeys = enemies.keys();
            while (enemyKeys.hasMoreElements()) {
                enemy = (Hero) enemies.get(enemyKeys.nextElement());
                enemy.moving = true;
            }
            if (tutorialStep == 0) {
                markTutorialDone();
                tutorialStep = (byte) getTutorialStep();
            }
            if (hintMarker != null) {
                hintMarker.anim.release();
            }
            // The hint animation assets are only needed while the warning lasts, so they are let
            // go here.
            AssetCache.release(3048);
            AssetCache.release(3048);
            AssetCache.release(3058);
            hintMarker = null;
            return;
        }
    }

    private void handleBattleInput() {
        int keys = 0;
        if (KeyInput.isPressed(131072)) {
            returnStage = 10;
            currentStage = 12;
            initItemIds();
        } else if (KeyInput.isPressed(65536)) {
            // Placement needs the tutorial to be past step 0, or hint 1 to be active, and a
            // non-negative terrain code under the cursor. Terrain 0 opens menu 2, or menu 5 once
            // 30 units are placed. Terrain 2 opens menu 3, and any other code does nothing.
            if ((getTutorialStep() >= 1 || hintIndex == 1) && getTerrain(boardCursor.cell) >= 0) {
                if (getTerrain(boardCursor.cell) == 0) {
                    if (placedHeroes.size() < 30) {
                        setUnitMenuMode(2);
                        returnStage = 10;
                        currentStage = 11;
                    } else {
                        setUnitMenuMode(5);
                        returnStage = 10;
                        currentStage = 11;
                    }
                    if (hintIndex == 1 && tutorialStep == 0) {
                        markTutorialDone();
                        tutorialStep = (byte) getTutorialStep();
                        dismissHint();
                    }
                } else if (getTerrain(boardCursor.cell) != 1 && getTerrain(boardCursor.cell) == 2) {
                    setUnitMenuMode(3);
                    returnStage = 10;
                    currentStage = 11;
                }
            }
        } else if (KeyInput.isPressed(262144)) {
            returnStage = 10;
            currentStage = 1;
            setMenuMode(1);
        } else if (KeyInput.isPressed(16384)) {
            showHpBars = !showHpBars;
        } else if (!KeyInput.isPressed(32768) && KeyInput.pressedKeys != 0) {
            keys = KeyInput.pressedKeys;
        }
        if (keys != 0 && scene != null) {
            moveCursor(keys);
        }
        // Input is cleared every frame so a single press is handled only once.
        KeyInput.clearKeys();
    }

    private void drawBattle(Graphics graphics) {
        scene.board.paint(graphics, cameraX, cameraY);
        if (!deathSprites.isEmpty()) {
            // Lower sprites are drawn last-to-first, below the units. A sprite is skipped when it
            // lies more than one frame width outside the screen.
            for (int i = deathSprites.size() - 1; i >= 0; i--) {
                deathSprite = (Sprite) deathSprites.elementAt(i);
                if (deathSprite.x + deathSprite.anim.getWidth(0) > 0
                        && deathSprite.x - deathSprite.anim.getWidth(0) < ScreenInfo.width) {
                    deathSprite.paint(graphics, 0);
                }
            }
        }
        if (drawOrder.size() > 0) {
            // Units are painted in drawOrder sequence, so later keys appear on top of earlier
            // ones.
            for (int i = 0; i < drawOrder.size(); i++) {
                Integer key = (Integer) drawOrder.elementAt(i);
                if (enemies.containsKey(key)) {
                    enemy = (Hero) enemies.get(key);
                    enemySprite = enemy.getSprites()[0];
                    if (enemySprite != null && enemySprite.x + scene.board.layer.grid.cellWidth / 2 >= 0
                            && enemySprite.x - scene.board.layer.grid.cellWidth / 2 < ScreenInfo.width) {
                        // Shadow, then the enemy itself
                        enemy.getSprites()[1].paint(graphics, 0);
                        enemySprite.paint(graphics, 0);
                        if (enemy.status == 1 && statusMarkers.containsKey(new Short(enemy.key))) {
                            statusMarker = (Sprite) statusMarkers.get(new Short(enemy.key));
                            statusMarker.paint(graphics, 0);
                        }
                        if (enemy.showName == 1) {
                            // Hashtable matches keys with equals, so the key type must match the
                            // type used when storing: an Integer 5 does not find a Short 5.
                            String name = ((Hero) scene.spawners.get(new Integer(enemy.spawnerIndex))).name;
                            graphics.drawString(name, enemySprite.x - font.stringWidth(name) / 2,
                                    enemySprite.y - 70, 0);
                        }
                        if (showHpBars) {
                            int maxHp = 0;
                            if (scene.enemyTable.entries.get(new Short(enemy.typeId)) != null) {
                                maxHp = ((Hero) scene.enemyTable.entries.get(new Short(enemy.typeId))).hp;
                            }
                            if (enemy.hp > 0 && maxHp > 0 && enemy.hp <= maxHp) {
                                // The bar is 24 pixels at full health. For example, hp 30 of 120
                                // draws 6 pixels. The guard above keeps maxHp non-zero and stops
                                // the bar growing past 24.
                                ImageBank.drawRegion(graphics, hpBarImage, 0, 0, 24 * enemy.hp / maxHp, 2, 0,
                                        enemySprite.x - 10, enemySprite.y - 50, 0);
                            }
                        }
                    }
                    // Marker for an enemy beyond the right edge of the screen
                    if (enemySprite.x > ScreenInfo.width) {
                        ImageBank.draw(graphics, 2813, ScreenInfo.width - ImageBank.get(2813).getWidth(),
                                enemySprite.cell / scene.board.layer.grid.cells[0].length
                                        * scene.board.layer.grid.cellHeight - cameraY, 0);
                    }
                    // For the first 2 seconds of phase 1, the banner is shown and each enemy drawn
                    // is blocked from acting. Enemies are only released in updateBattle once
                    // a unit is placed. After 2 seconds in the tutorial, hint 0 is opened instead.
                    if (warningPhases[1] && System.currentTimeMillis() - startTime <= 2000L) {
                        ImageBank.draw(graphics, attackIds[3],
                                (ScreenInfo.width - ImageBank.get(attackIds[3]).getWidth()) / 2,
                                (ScreenInfo.height - ImageBank.get(attackIds[3]).getHeight()) / 2, 0);
                        enemy.moving = false;
                    } else if (warningPhases[1] && System.currentTimeMillis() - startTime >= 2000L
                            && tutorialStep == 0 && hintPending[0] && currentStage == 10) {
                        currentStage = 16;
                        showTip(0);
                    }
                } else {
                    // Enemy keys are stored as a byte id times 100 plus an index.
                    byte unitCell = (byte) (key.shortValue() / 100);
                    if (placedHeroes.containsKey(new Byte(unitCell))) {
                        selectedHero = (Hero) placedHeroes.get(new Byte(unitCell));
                        selectedHeroSprite = selectedHero.getSprites()[0];
                        if (selectedHeroSprite != null && selectedHeroSprite.x + scene.board.layer.grid.cellWidth / 2 > 0
                                && selectedHeroSprite.x - scene.board.layer.grid.cellWidth / 2 < ScreenInfo.width) {
                            selectedHeroSprite.paint(graphics, 0);
                            if (showHpBars) {
                                int maxHp = 0;
                                if (scene.heroTable.get(new Short(selectedHero.typeId)) != null) {
                                    maxHp = ((Hero) scene.heroTable.get(new Short(selectedHero.typeId))).hp;
                                }
                                if (selectedHero.hp > 0 && maxHp > 0 && selectedHero.hp <= maxHp) {
                                    ImageBank.drawRegion(graphics, hpBarImage, 0, 0, 24 * selectedHero.hp / maxHp, 2, 0,
                                            selectedHeroSprite.cell % scene.board.layer.grid.cells[0].length
                                                    * scene.board.layer.grid.cellWidth + 10 - cameraX,
                                            selectedHeroSprite.cell / scene.board.layer.grid.cells[0].length
                                                    * scene.board.layer.grid.cellHeight - 30 - cameraY, 0);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (!hitSprites.isEmpty()) {
            for (int i = hitSprites.size() - 1; i >= 0; i--) {
                hitSprite = (Sprite) hitSprites.elementAt(i);
                if (hitSprite.x + hitSprite.anim.getWidth(0) > 0
                        && hitSprite.x - hitSprite.anim.getWidth(0) < ScreenInfo.width) {
                    hitSprite.paint(graphics, 0);
                }
            }
        }
        // Floating numbers: {tile, value, remaining frames}
        for (int i = damageNumbers.size() - 1; i >= 0; i--) {
            int[] entry = (int[]) damageNumbers.elementAt(i);
            int column = entry[0] % scene.board.layer.grid.cells[0].length;
            int row = entry[0] / scene.board.layer.grid.cells[0].length;
            if (column * scene.board.layer.grid.cellWidth - cameraX > 0
                    && column * scene.board.layer.grid.cellWidth - cameraX < ScreenInfo.width) {
                ImageBank.drawRegion(graphics, ImageBank.get(digitImageIds[3]).getImage(), 80, 0, 8, 12, 0,
                        column * scene.board.layer.grid.cellWidth - cameraX - 8,
                        (row - 1) * scene.board.layer.grid.cellHeight + entry[2] * 2 - cameraY, 0);
                drawNumber(entry[1], graphics, column * scene.board.layer.grid.cellWidth - cameraX,
                        (row - 1) * scene.board.layer.grid.cellHeight + entry[2] * 2 - cameraY, 3, 0);
            }
            entry[2]--;
            if (entry[2] < 0) {
                damageNumbers.removeElementAt(i);
            }
        }
        shotKeys = shots.keys();
        // At most nextShotKey entries are visited. Hashtable enumeration order is not
        // insertion order, so which projectiles fall within that count is not fixed.
        for (int i = 0; i < nextShotKey && shotKeys.hasMoreElements(); i++) {
            Integer key = (Integer) shotKeys.nextElement();
            actor = (Actor) shots.get(key);
            if (actor.mode == 0) {
                actorSprite = actor.getSprite();
                if (actorSprite != null && actorSprite.x + actorSprite.anim.getWidth(0) > 0
                        && actorSprite.x - actorSprite.anim.getWidth(0) < ScreenInfo.width) {
                    // Facing 1 uses draw mode 2 instead of 0, except for kinds 20, 25 and 28,
                    // which always use mode 0.
                    if (actor.casterKind == 1 && actor.id != 20 && actor.id != 28
                            && actor.id != 25) {
                        actorSprite.paint(graphics, 2);
                    } else {
                        actorSprite.paint(graphics, 0);
                    }
                }
            }
        }
        hudSprite.paint(graphics, 0);
        drawNumber(energy, graphics, ImageBank.get(47).getWidth() - ImageBank.get(48).getWidth() / 2 - 3, 3, 2, 1);
        ImageBank.draw(graphics, 8, 0, ScreenInfo.height - ImageBank.get(8).getHeight(), 0);
        ImageBank.draw(graphics, 8, ImageBank.get(8).getWidth(), ScreenInfo.height - ImageBank.get(8).getHeight(), 2);
        // Wave progress bar
        if (stageEnemyCounts[stageCountIndex] > 0 && enemiesLeft > 0) {
            // The clip is saved and then narrowed to a 5-pixel strip as wide as image 5. The image
            // is slid left by the share of the wave already elapsed. With width 80, length 100 and
            // timer 25, it moves 60 pixels left and 20 pixels stay visible. The old clip is
            // restored afterwards so later HUD drawing is not cut off.
            int[] clip = {graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()};
            graphics.setClip((ScreenInfo.width - ImageBank.get(5).getWidth()) / 2,
                    ScreenInfo.height - ImageBank.get(8).getHeight() + 14, ImageBank.get(5).getWidth(), 5);
            ImageBank.draw(graphics, 5, (ScreenInfo.width - ImageBank.get(5).getWidth()) / 2
                    - ImageBank.get(5).getWidth() * (stageEnemyCounts[stageCountIndex] - enemiesLeft) / stageEnemyCounts[stageCountIndex],
                    ScreenInfo.height - ImageBank.get(8).getHeight() + 14, 0);
            graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
        }
        ImageBank.draw(graphics, dialogSprites[0], (ScreenInfo.width - 2 * ImageBank.get(dialogSprites[0]).getWidth() - 33) / 2,
                ScreenInfo.height - ImageBank.get(8).getHeight() - 2, 0);
        if (scene.chapter == 6) {
            // In chapter 6, the number shown is the survival wave plus 10 per turn. It is shifted
            // to 22 pixels once it has three digits, otherwise 17.
            drawNumber(scene.survivalWave + survivalLoops * 10, graphics,
                    (ScreenInfo.width - 2 * ImageBank.get(dialogSprites[0]).getWidth() - 33) / 2
                            + ImageBank.get(dialogSprites[0]).getWidth()
                            + (scene.survivalWave + survivalLoops * 10 > 99 ? 22 : 17),
                    ScreenInfo.height - ImageBank.get(8).getHeight() - 2, 2, 1);
        } else {
            drawNumber(scene.chapter, graphics, (ScreenInfo.width - 2 * ImageBank.get(dialogSprites[0]).getWidth() - 33) / 2
                    + ImageBank.get(dialogSprites[0]).getWidth() + 2, ScreenInfo.height - ImageBank.get(8).getHeight() - 2, 2, 1);
            graphics.drawImage(separatorImage, (ScreenInfo.width - 2 * ImageBank.get(dialogSprites[0]).getWidth() - 33) / 2
                    + ImageBank.get(dialogSprites[0]).getWidth() + 13, ScreenInfo.height - ImageBank.get(8).getHeight() - 2, 0);
            drawNumber(scene.level, graphics, (ScreenInfo.width - 2 * ImageBank.get(dialogSprites[0]).getWidth() - 33) / 2
                    + ImageBank.get(dialogSprites[0]).getWidth() + 24, ScreenInfo.height - ImageBank.get(8).getHeight() - 2, 2, 1);
        }
        ImageBank.draw(graphics, dialogSprites[1], (ScreenInfo.width - 2 * ImageBank.get(dialogSprites[0]).getWidth() - 33) / 2
                + ImageBank.get(dialogSprites[0]).getWidth() + 35, ScreenInfo.height - ImageBank.get(8).getHeight() - 2, 0);
        if (currentStage == 10) {
            ImageBank.draw(graphics, 53, 5, ScreenInfo.height - ImageBank.get(53).getHeight() + 2, 0);
            // Prompt depends on the terrain under the cursor
            if (scene.slots[boardCursor.cell] == 2) {
                boardCursor.variant = 0;
                ImageBank.draw(graphics, terrainPromptIds[0], (ScreenInfo.width - ImageBank.get(terrainPromptIds[0]).getWidth()) / 2,
                        ScreenInfo.height - ImageBank.get(terrainPromptIds[0]).getHeight(), 0);
            } else if (scene.slots[boardCursor.cell] == 0) {
                boardCursor.variant = 0;
                ImageBank.draw(graphics, terrainPromptIds[2], (ScreenInfo.width - ImageBank.get(terrainPromptIds[2]).getWidth()) / 2,
                        ScreenInfo.height - ImageBank.get(terrainPromptIds[2]).getHeight(), 0);
            } else {
                boardCursor.variant = 1;
                ImageBank.draw(graphics, terrainPromptIds[1], (ScreenInfo.width - ImageBank.get(terrainPromptIds[1]).getWidth()) / 2,
                        ScreenInfo.height - ImageBank.get(terrainPromptIds[1]).getHeight(), 0);
            }
            ImageBank.draw(graphics, 12, ScreenInfo.width - ImageBank.get(12).getWidth() - 5,
                    ScreenInfo.height - ImageBank.get(12).getHeight() + 2, 0);
        }
        boardCursor.paint(graphics, 0);
        // Countdown before an auto-play wave starts
        if (autoPlay && scene.stageType == 4 && System.currentTimeMillis() - startTime <= 33000L
                && currentStage == 10) {
            // The cast applies before the division; both values are whole milliseconds, so the
            // result is the same. For the first 3 seconds, secondsLeft is above 30 and image 3070
            // is shown. After that, the count runs from 30 down to 0.
            int secondsLeft = 33 - (int) (System.currentTimeMillis() - startTime) / 1000;
            if (secondsLeft > 30) {
                ImageBank.draw(graphics, 3070, (ScreenInfo.width - ImageBank.get(3070).getWidth()) / 2,
                        (ScreenInfo.height - ImageBank.get(3070).getHeight()) / 2, 0);
            } else {
                drawNumber(secondsLeft, graphics, ScreenInfo.width / 2, ScreenInfo.height / 2, 1, 1);
            }
        }
        // Phase 0 lasts 2 seconds from startTime. The overlay blinks on every third frame
        // over five tiles in one column, starting at row 2. After that, phase 1 begins and the
        // overlay image is dropped. Both branches only run while currentStage is 10, so the switch
        // waits for that screen.
        if (warningPhases[0]) {
            if (System.currentTimeMillis() - startTime < 2000L && currentStage == 10) {
                animTick++;
                if (animTick % 3 == 0) {
                    for (int i = 0; i < 5; i++) {
                        graphics.drawImage(highlightImage, scene.board.layer.grid.cellWidth - cameraX,
                                (2 + i) * scene.board.layer.grid.cellHeight, 0);
                    }
                }
                ImageBank.draw(graphics, attackIds[1], ScreenInfo.width - ImageBank.get(attackIds[1]).getWidth() - cameraX,
                        (ScreenInfo.height - ImageBank.get(attackIds[1]).getHeight()) / 2, 0);
            } else if (System.currentTimeMillis() - startTime >= 2000L && currentStage == 10) {
                warningPhases[0] = false;
                warningPhases[1] = true;
                highlightImage = null;
            }
        }
        if (hintIndex >= 0 && tutorialStep == 0 && hintMarker != null) {
            hintMarker.update();
            setSpritePixelPosition(hintMarker);
            hintMarker.paint(graphics, 0);
            drawPanelFrame(graphics, 2, 7, 15, ScreenInfo.height * 6 / 7 - 10, 2, 0);
            graphics.setColor(16777215);
            // Text wraps to the screen width minus 50 pixels, with at most three lines of height.
            drawWrappedText(graphics, hintTexts[hintIndex], 25, ScreenInfo.height * 6 / 7 + 10,
                    ScreenInfo.width - 50, 3 * font.getHeight(), 0, 1);
        }
    }

    /**
     * This clears transient effects and projectiles but keeps the units, drawOrder and scene, so a
     * battle can continue afterwards.
     */
    private void resetBattleState() {
        actor = null;
        actorSprite = null;
        enemy = null;
        enemySprite = null;
        selectedHero = null;
        selectedHeroSprite = null;
        statusMarker = null;
        hitSprite = null;
        deathSprite = null;
        cartItems.removeAllElements();
        hitSprites.removeAllElements();
        deathSprites.removeAllElements();
        damageNumbers.removeAllElements();
        statusMarkers.clear();
        shots.clear();
    }

    /**
     * This drops everything, including scene and hudSprite. initBattle recreates hudSprite, but
     * scene must be set again before the next draw.
     */
    private void freeEntities() {
        placedHeroes.clear();
        enemies.clear();
        shots.clear();
        drawOrder.removeAllElements();
        cartItems.removeAllElements();
        hitSprites.removeAllElements();
        deathSprites.removeAllElements();
        damageNumbers.removeAllElements();
        activeEffects.removeAllElements();
        actorSprite = null;
        enemySprite = null;
        selectedHeroSprite = null;
        statusMarker = null;
        hitSprite = null;
        deathSprite = null;
        hudSprite = null;
        selectedHero = null;
        enemy = null;
        energy = 0;
        scene = null;
        actor = null;
        boardCursor = null;
        baseScore = 0;
        // survivalLoops is only reset when auto-play was on.
        if (autoPlay) {
            autoPlay = false;
            survivalLoops = 0;
        }
        // Leaving during tutorial step 0 advances the tutorial and restores both hints for the
        // next visit.
        if (getTutorialStep() == 0) {
            markTutorialDone();
            hintIndex = -1;
            hintPending[0] = true;
            hintPending[1] = true;
            if (hintMarker != null) {
                hintMarker.anim.release();
                hintMarker = null;
            }
        }
        AssetCache.release(37);
        AssetCache.release(163);
        AssetCache.release(168);
        AssetCache.clearImages();
        // The GC request follows the asset releases so the freed images can actually be collected.
        System.gc();
    }

	/**
	 * Picks the effect layout from the skill's image id and sizes effectSprites for it;
	 * updateSkillEffect, paintSkillEffect and releaseSkillEffect all assume the effectSprites shape
	 * built here. Sets boardCursor before icons 1858 and 1988, and random before 2357, 2385 and 2393.
	 */
	public final void startSkillEffect(Actor skill)
	{
		actor = skill;
		effectImageId = actor.imageId;

		dirty = true;
		flashing = false;

		if (effectImageId == 2335)
		{
			shakeStep = 0;
			effectSprites = new Sprite[15];
			activeFlags = new boolean[15];

			for (int i = 0; i < 15; ++i)
			{
				activeFlags[i] = true;
				effectSprites[i] = new Sprite(ImageBank.loadAnimation(2335), 0, 0);

				if (i < 5)
				{
					effectSprites[i].setAnimation(0, -1);
				}
				else if (i >= 5 && i < 10)
				{
					effectSprites[i].setAnimation(1, 0);
					effectSprites[i].x = gridPoints[i - 5][0];
					effectSprites[i].y = gridPoints[i - 5][1];
				}
				else
				{
					activeFlags[i] = false;
				}
			}
			// Even indices 0, 2, 4, 6, 8 of the 3x3 grid are the four corners and the centre, so
			// this group and 10..14 form an X. Sprites 5..9 take cells 0..4.
			effectSprites[0].x = gridPoints[0][0];
			effectSprites[0].y = gridPoints[0][1];
			effectSprites[1].x = gridPoints[2][0];
			effectSprites[1].y = gridPoints[2][1];
			effectSprites[2].x = gridPoints[4][0];
			effectSprites[2].y = gridPoints[4][1];
			effectSprites[3].x = gridPoints[6][0];
			effectSprites[3].y = gridPoints[6][1];
			effectSprites[4].x = gridPoints[8][0];
			effectSprites[4].y = gridPoints[8][1];
			effectSprites[10].x = gridPoints[0][0];
			effectSprites[10].y = gridPoints[0][1];
			effectSprites[11].x = gridPoints[2][0];
			effectSprites[11].y = gridPoints[2][1];
			effectSprites[12].x = gridPoints[4][0];
			effectSprites[12].y = gridPoints[4][1];
			effectSprites[13].x = gridPoints[6][0];
			effectSprites[13].y = gridPoints[6][1];
			effectSprites[14].x = gridPoints[8][0];
			effectSprites[14].y = gridPoints[8][1];
		}
		if (effectImageId == 2357)
		{
			endTicks = 0;
			effectSprites = new Sprite[5];

			for (int i = 0; i < 5; ++i)
			{
				effectSprites[i] = new Sprite(ImageBank.loadAnimation(2357), 0, 0);
				effectSprites[i].setAnimation(0, 0);
			}

			effectSprites[0].x = gridPoints[0][0];
			effectSprites[0].y = gridPoints[0][1] + 20;
			effectSprites[1].x = gridPoints[2][0];
			effectSprites[1].y = gridPoints[2][1] + 20;
			effectSprites[2].x = gridPoints[4][0];
			effectSprites[2].y = gridPoints[4][1] + 20;
			effectSprites[3].x = gridPoints[6][0];
			effectSprites[3].y = gridPoints[6][1] + 20;
			effectSprites[4].x = gridPoints[8][0];
			effectSprites[4].y = gridPoints[8][1] + 20;

			// Holds 90 points in three groups of 30, each drawn with its own particleImageIds image. The
			// second group is shifted 20 px down and the third 20 px right.
			particlePoints = new int[90][2];

			for (int i = 0; i < 90; ++i)
			{
				particlePoints[i][1] = random.nextInt(ScreenInfo.height);
				particlePoints[i][0] = random.nextInt(ScreenInfo.width);

				// 第二、第三组错开位置
				if (i >= 30 && i < 60)
					particlePoints[i][1] += 20;
				else if (i >= 60 && i < 90) particlePoints[i][0] += 20;
			}
		}
		if (effectImageId == 2385 || effectImageId == 2393)
		{
			startedCount = 1;
			effectSprites = new Sprite[10];

			for (int i = 0; i < effectSprites.length; ++i)
			{
				effectSprites[i] = new Sprite(ImageBank.loadAnimation(effectImageId), 0, 0);

				int offset;
				if (effectImageId == 2385)
				{
					// Gives y in [h, height - h) with h the frame height, so the sprite stays
					// fully on screen. nextInt needs a positive bound, so ScreenInfo.height must
					// exceed 2h.
					offset = random.nextInt(ScreenInfo.height - 2 * effectSprites[i].anim
							.getHeight(0));
					effectSprites[i].y = offset + effectSprites[i].anim.getHeight(0);
				}
				else if (effectImageId == 2393)
				{
					offset = random.nextInt(3 * ScreenInfo.height
							/ 4);
					// Gives y from height/6 to just under height/6 + 3*height/4.
					effectSprites[i].y = offset + ScreenInfo.height / 6;
				}

				// Puts x in eight columns: with a width of 240 the step is 24, so x runs from w to
				// 168 + w.
				offset = random.nextInt(8);
				effectSprites[i].x = offset * (ScreenInfo.width / 10) +
						effectSprites[i].anim.getWidth(0);
			}

			effectSprites[1].setAnimation(0, 0);
		}
		if (effectImageId == 2323 || effectImageId == 2415 || effectImageId == 1858 || effectImageId == 1988)
		{
			effectSprites = new Sprite[1];
			effectSprites[0] = new Sprite(ImageBank.loadAnimation(effectImageId), 0, 0);
			if (effectImageId == 1858)
			{
				effectSprites[0].x = boardCursor.x;
				effectSprites[0].y = boardCursor.y;
			}
			else if (effectImageId == 1988)
			{
				effectSprites[0].x = ScreenInfo.width / 2;
				effectSprites[0].y = boardCursor.y;
			}
			else if (effectImageId == 2323 || effectImageId == 2415)
			{
				effectSprites[0].x = ScreenInfo.width / 2;
				effectSprites[0].y = ScreenInfo.height / 2;
			}

			if (effectImageId == 2323 || effectImageId == 1988)
			{
				effectSprites[0].setAnimation(0, 0);
			}
			else if (effectImageId == 2415)
			{
				effectSprites[0].setAnimation(2, 0);
			}
			else if (effectImageId == 1858)
			{
				effectSprites[0].setAnimation(0, -1);
			}
		}
		if (effectImageId == 2037 || effectImageId == 2305 || effectImageId == 2372 || effectImageId == 2431)
		{
			effectSprites = new Sprite[6];

			for (int i = 0; i < 6; ++i)
			{
				effectSprites[i] = new Sprite(ImageBank.loadAnimation(effectImageId), 0, 0);
				effectSprites[i].setAnimation(0, 1);
			}

			if (effectImageId == 2037)
			{
				effectSprites[0].x = ScreenInfo.width / 2;
				effectSprites[1].x = ScreenInfo.width / 2;
				effectSprites[0].y = ScreenInfo.height / 2 + 90;
				effectSprites[1].y = ScreenInfo.height / 2 + 60;
				// Only the first activeCount sprites are updated and drawn. The rest of the six
				// stay idle unless the count is 6.
				activeCount = 2;
			}
			else if (effectImageId == 2305)
			{
				effectSprites[0].x = ScreenInfo.width / 4;
				effectSprites[1].x = ScreenInfo.width * 3 / 4;
				effectSprites[0].y = ScreenInfo.height / 2 + 30;
				effectSprites[1].y = ScreenInfo.height / 2 + 30;
				activeCount = 2;
			}
			else if (effectImageId == 2372)
			{
				effectSprites[0].x = ScreenInfo.width / 3;
				effectSprites[1].x = ScreenInfo.width * 2 / 3;
				effectSprites[2].x = ScreenInfo.width / 2;

				effectSprites[0].y = ScreenInfo.height * 2 / 3;
				effectSprites[1].y = ScreenInfo.height * 2 / 3;
				effectSprites[2].y = ScreenInfo.height / 3;
				activeCount = 6;
			}
			else if (effectImageId == 2431)
			{
				effectSprites[0].x = ScreenInfo.width / 3;
				effectSprites[1].x = ScreenInfo.width * 2 / 3;

				effectSprites[0].y = ScreenInfo.height / 2;
				effectSprites[1].y = ScreenInfo.height / 2;
				activeCount = 2;
			}
		}
	}

	public final void updateSkillEffect()
	{
		if (dirty)
		{
			if (effectImageId == 2335)
			{
				// Every effect below ends by setting bit 0x10000 in KeyInput.pressedKeys, which
				// finishSkillEffect checks.
				for (int i = 0; i < 15; ++i)
					effectSprites[i].update();
				if (activeFlags[0])
				{
					// Adds 2, -2, 0 in turn, so cameraY shakes and returns to its start every
					// three ticks.
					cameraY += moveOffsets[shakeStep];
					++shakeStep;
					if (shakeStep > 2)
					{
						shakeStep = 0;
					}
				}
				if (effectSprites[7].active)
				{
					flashing = effectSprites[7].frame % 3 == 0;
					// At frame 3 of sprite 7 the first X is hidden and the second X starts with
					// action 2 or 3, chosen at random.
					if (effectSprites[7].frame == 3)
					{
						for (int i = 0; i < 5; ++i)
						{
							activeFlags[i] = false;
						}
						for (int i = 10; i < 15; ++i)
						{
							effectSprites[i].state = (byte) (2 + random.nextInt(2));
							effectSprites[i].setAnimation(effectSprites[i].state, 0);
							activeFlags[i] = true;
						}
					}
				}
				if (!effectSprites[7].active)
				{
					for (int i = 5; i < 14; ++i)
					{
						activeFlags[i] = false;
					}
				}
				// The state check waits until the frame-3 step has given the second X an
				// action. It then plays action 5 once, and the effect ends when that finishes.
				if (!effectSprites[14].active && effectSprites[14].state > 0)
				{
					if (effectSprites[14].currentAction != 5)
					{
						for (int i = 10; i < 15; ++i)
						{
							effectSprites[i].state = 5;
							effectSprites[i].setAnimation(5, 0);
						}
					}
					else
					{
						flashing = true;
						for (int i = 10; i < 15; ++i)
							activeFlags[i] = false;
						// 标记特效结束
						KeyInput.pressedKeys |= 0x10000;
					}
				}
			}
			if (effectImageId == 2357)
			{
				for (int i = 0; i < 5; ++i)
					effectSprites[i].update();

				for (int i = 0; i < 90; ++i)
				{
					// Stars fall 1 px per tick and wrap to the top at ScreenInfo.height.
					++particlePoints[i][1];
					if (particlePoints[i][1] >= ScreenInfo.height)
						particlePoints[i][1] = 0;
				}

				flashing = effectSprites[2].frame % 3 == 0;
				if (!effectSprites[4].active)
				{
					// Counts ticks after sprite 4 stops; the effect ends on the 16th.
					endTicks++;
					if (endTicks > 15)
						KeyInput.pressedKeys |= 0x10000;
				}
			}
			if (effectImageId == 2385 || effectImageId == 2393)
			{
				for (int i = 0; i < startedCount; ++i)
					effectSprites[i].update();

				// startedCount is 1..10 here, so the flash fires when 3 or 7 sprites are running.
				flashing = startedCount % 4 == 3;

				// 每帧多启动一个精灵
				if (startedCount < effectSprites.length)
				{
					++startedCount;
					if (startedCount > effectSprites.length)
						startedCount = effectSprites.length;
					effectSprites[startedCount - 1].setAnimation(
							0, 0);
				}
				// Ends only once all ten have started and the last one has stopped.
				if (startedCount == effectSprites.length &&
						!effectSprites[startedCount - 1].active)
				{
					KeyInput.pressedKeys |= 0x10000;
				}
			}
			if (effectImageId == 2323 || effectImageId == 2415
					|| effectImageId == 1858 || effectImageId == 1988)
			{
				effectSprites[0].update();

				if (!effectSprites[0].active)
				{
					KeyInput.pressedKeys |= 0x10000;
				}

				if (effectImageId == 1858)
				{
					// Moves 7 px right per tick. It also ends once it passes cameraX +
					// ScreenInfo.width, even if the animation is still playing.
					effectSprites[0].x += 7;

					if (effectSprites[0].x > cameraX + ScreenInfo.width)
					{
						KeyInput.pressedKeys |= 0x10000;
					}
				}
			}
			if (effectImageId == 2037 || effectImageId == 2305
					|| effectImageId == 2372 || effectImageId == 2431)
			{
				for (int i = 0; i < activeCount; ++i)
				{
					effectSprites[i].update();
				}

				if (!effectSprites[0].active)
				{
					KeyInput.pressedKeys |= 0x10000;
				}

				// 两个精灵上下分开
				if (effectImageId == 2037)
				{
					effectSprites[0].y -= 4;
					effectSprites[1].y += 4;
				}
				else if (effectImageId == 2372)
				{
					// At frame 3, sprites 3..5 are placed 30 px right and 50 px below sprites
					// 0..2.
					if (effectSprites[0].frame == 3)
					{
						effectSprites[3].x = ScreenInfo.width / 3 + 30;
						effectSprites[4].x = ScreenInfo.width * 2 / 3 + 30;
						effectSprites[5].x = ScreenInfo.width / 2 + 30;
						effectSprites[3].y = ScreenInfo.height * 2 / 3 + 50;
						effectSprites[4].y = ScreenInfo.height * 2 / 3 + 50;
						effectSprites[5].y = ScreenInfo.height / 3 + 50;
					}
				}
			}
		}
	}

	public final void finishSkillEffect()
	{
		if (KeyInput.isPressed(65536))
		{
			// With no braces, the whole else-if chain belongs to this test, so nothing is logged
			// when returnStage is 14. Each entry is a long[7] with the current time in slot 5, except
			// for icon 2037.
			if (returnStage != 14)
				if (effectImageId == 2385)
				{
					activeEffects.addElement(new long[]
					{ 3, 15000, 0, 0, 0, System.currentTimeMillis(), 1 });
				}
				else if (effectImageId == 1988)
				{
					activeEffects.addElement(new long[]
					{ 2, 10000, 20, 0, boardCursor.cell / Scene.board.layer.grid.cells[0].length,
							System.currentTimeMillis(), 1 });
				}
				else if (effectImageId == 2305)
				{
					activeEffects.addElement(new long[]
					{ 4, 15000, 200, 0, 0, System.currentTimeMillis(), 0 });
				}
				else if (effectImageId == 2431)
				{
					activeEffects.addElement(new long[]
					{ 1, 15000, 200, 0, 0, System.currentTimeMillis(), 0 });
				}
				else if (effectImageId == 2037)
				{
					activeEffects.addElement(new long[]
					{ 0, 0, 30, 0, 0, 0, 0 });
				}
				else if (effectImageId == 2372)
				{
					activeEffects.addElement(new long[]
					{ 1, 15000, 50, 0, 0, System.currentTimeMillis(), 1 });
				}
				else if (effectImageId == 2415)
				{
					activeEffects.addElement(new long[]
					{ 4, 15000, 50, 0, 0, System.currentTimeMillis(), 1 });
				}
				else if (effectImageId == 2393)
				{
					activeEffects.addElement(new long[]
					{ 4, 5000, 20, 0, 0, System.currentTimeMillis(), 3 });
				}
				else if (effectImageId == 2323)
				{
					activeEffects.addElement(new long[]
					{ 5, 35000, 0, 0, 50, System.currentTimeMillis(), 0 });
				}
				else if (effectImageId == 2357)
				{
					activeEffects.addElement(new long[]
					{ 2, 5000, 1000, 0, 120, System.currentTimeMillis(), 2 });
				}

			if (returnStage == 14)
			{
				startTransition((byte) 0, true);
			}

			currentStage = returnStage;
			releaseSkillEffect();
		}
		// The flags are cleared on every call, whether or not the effect finished.
		KeyInput.clearKeys();
	}

	public final void paintSkillEffect(Graphics graphics)
	{
		if (returnStage == 10)
		{
			// The playfield is skipped on a flash tick, so the fill below is not overdrawn.
			if (!flashing)
				drawBattle(graphics);
		}
		else if (returnStage == 14)
		{
			paintCartoon(graphics);
		}

		if (dirty)
		{
			if (effectImageId == 2335)
			{
				// 闪屏
				if (flashing)
				{
					graphics.setColor(0xFFB90F);
					graphics.fillRect(0, 0, ScreenInfo.width,
							ScreenInfo.height);
					// The flash is cleared after one painted frame, so a flash lasts one frame
					// even if updateSkillEffect kept it set.
					flashing = false;
				}

				for (int i = 0; i < 5; ++i)
				{
					if (activeFlags[i])
						effectSprites[i].paint(graphics, 0);
				}
				for (int i = 5; i < 15; ++i)
				{
					if (activeFlags[i])
						effectSprites[i].paint(graphics, 0);
				}
			}
			if (effectImageId == 2357)
			{
				if (effectSprites[0].active)
				{
					if (flashing)
					{
						graphics.setColor(0xFFFF);
						graphics.fillRect(0, 0, ScreenInfo.width, ScreenInfo.height);
					}
					for (int i = 0; i < 5; ++i)
						effectSprites[i].paint(graphics, 0);
				}

				// Stars appear from frame 2 of sprite 4, and stay after the sprites stop playing.
				if (effectSprites[4].frame >= 2 || !effectSprites[0].active)
				{
					for (int i = 0; i < 90; ++i)
					{
						if (i < 30)
							ImageBank.draw(graphics, particleImageIds[0], particlePoints[i][0],
									particlePoints[i][1], 0);
						else if (i >= 30 && i < 60)
							ImageBank.draw(graphics,
									particleImageIds[1], particlePoints[i][0], particlePoints[i][1],
									0);
						else if (i >= 60 && i < 90)
							ImageBank.draw(graphics,
									particleImageIds[2], particlePoints[i][0], particlePoints[i][1],
									0);
					}
				}
			}
			if (effectImageId == 2385 || effectImageId == 2393)
			{
				if (effectImageId == 2393 && flashing)
				{
					graphics.setColor(0xFFB90F);
					graphics.fillRect(0, 0, ScreenInfo.width,
							ScreenInfo.height);
					flashing = false;
				}

				for (int i = 0; i < startedCount; ++i)
				{
					if (effectSprites[i].active)
						effectSprites[i].paint(graphics, 0);
				}
			}
			if (effectImageId == 2323 || effectImageId == 2415
					|| effectImageId == 1858 || effectImageId == 1988)
			{
				if (effectSprites[0].active)
					effectSprites[0].paint(graphics, 0);
			}
			if (effectImageId == 2037 || effectImageId == 2305
					|| effectImageId == 2372 || effectImageId == 2431)
			{
				for (int i = 0; i < activeCount; ++i)
				{
					// The first 2037 sprite is drawn with mode 1; all others use mode 0.
					if (effectImageId == 2037 && i == 0)
						effectSprites[i].paint(graphics, 1);
					else
						effectSprites[i].paint(graphics, 0);
				}
			}
		}
	}

	/**
	 * 将维护资源回收。
	 */
	private void releaseSkillEffect()
	{
		if (effectSprites != null)
		{
			// Releases only the first sprite's animation. Its position before effectSprites is nulled
			// matters, since effectSprites is needed to reach it.
			effectSprites[0].anim.release();
		}

		AssetCache.release(effectImageId);

		actor = null;

		effectSprites = null;
		// With effectImageId -1 no effect branch in updateSkillEffect or paintSkillEffect matches,
		// even while dirty stays true.
		effectImageId = -1;
	}

	/** 存储物品ID是否允许再使用 */
	public final boolean isAllowed(int id)
	{
		// Needs allowedIds built by setUnitMenuMode(2) first.
		for (int i = 0; i < allowedIds.length; ++i)
			if (allowedIds[i] == id)
				return true;
		return false;
	}

	/** 切换面板模式并准备对应的数据 */
	private void setUnitMenuMode(int mode)
	{
		this.modeIndex = mode;

		energyNoticeShown = false;

		if (modeIndex == 2)
		{
			summonCursor = 0;

			if (getOwnedItems() != null)
			{
				// Lists summon ids first, then owned item ids. With 3 summons and 2 items the
				// length is 5, and slots 3 and 4 come from unlockIds[0] and [1].
				allowedIds = new short[Scene.summonIds.length
						+ (unlockIds = getOwnedItems()).length];
				for (int i = 0; i < allowedIds.length; ++i)
				{
					if (i < Scene.summonIds.length)
						allowedIds[i] = Scene.summonIds[i];
					else
						allowedIds[i] = unlockIds[i -
								Scene.summonIds.length];
				}
			}
			else
				allowedIds = Scene.summonIds;

			menuLabels = new String[1];
			menuLabels[0] = "召唤";
			menuSkillIds = new short[1];
		}
		else if (modeIndex == 3)
		{
			// Looks up the unit by boardCursor.cell boxed as a Byte, so the table keys must be Byte.
			selectedHero = (Hero) placedHeroes
					.get(new Byte(boardCursor.cell));
			menuSkillIds = selectedHero.skillIds;
			skillCursor = 0;
			skillScrollX = 20;

			unitPreview = new Sprite(
					ImageBank.loadAnimation(
							selectedHero.imageId), 0,
					0);
			unitPreview.x = ScreenInfo.width / 3
					+ ImageBank.get(
							arrowImageIds[3])
							.getWidth()
					+ ImageBank.get(
							panelLayoutTileIds[0]).getWidth();
			unitPreview.y = ScreenInfo.height / 3
					+ 2
					* ImageBank.get(
							panelLayoutTileIds[0]).getHeight()
					- 15;
			unitPreview.setAnimation(0, 0);
		}
	}

	/** 退出模式后重置 */
	private void updateUnitMenu()
	{
		if (modeIndex == 3 && currentStage == 11 && unitPreview != null)
			unitPreview.update();

		// Raises flag 0x40000 when the anchored unit's stock is zero. This happens before
		// resetHudSprite.
		if (modeIndex == 3 && Scene.slots[boardCursor.cell] == 0 && currentStage == 11)
			KeyInput.pressedKeys |= 0x40000;

		resetHudSprite();
	}

	/**
	 * Confirm and cancel are handled first, then the four direction keys. KeyInput.clearKeys() runs
	 * last, so every branch sees the same key state.
	 */
	private void handleUnitMenuKeys() {
		if (KeyInput.isPressed(65536) || KeyInput.isPressed(131072)) {
			if (modeIndex == 2) {
				selectedHero = new Hero();
				// summonCursor stays within 0..11 because grid navigation wraps, so it always indexes
				// one of the 12 menu entries.
				selectedHero = ((Hero) Scene.heroTable.get(new Short(menuItemIds[summonCursor]))).copyTo(selectedHero);
				// Summoning needs both enough points and an allowed role. The else-if branches
				// below are checked in order when either test fails.
				if (energy >= selectedHero.cost && isAllowed(selectedHero.roleId)) {
					selectedHero.summonTime = System.currentTimeMillis();
					selectedHeroSprite = selectedHero.getSprites()[0];
					selectedHeroSprite.cell = boardCursor.cell;
					selectedHeroSprite.setAnimation(0, -1);
					Scene.slots[boardCursor.cell] = 2;
					// The last skill id gets no Actor. In mode 3 that last position is the recall
					// entry, so skills[i] exists only for i < skillIds.length - 1.
					selectedHero.skills = new Actor[selectedHero.skillIds.length - 1];
					for (int i = 0; i < selectedHero.skillIds.length - 1; i++) {
						selectedHero.skills[i] = new Actor();
						selectedHero.skills[i] = ((Actor) Scene.skillTable.entries.get(new Short(selectedHero.skillIds[i]))).copyTo(selectedHero.skills[i]);
					}
					// keys are kept in ascending order
					final Integer key = new Integer(selectedHeroSprite.cell * 100);
					// Keys are slot * 100. A new key goes before the first larger key, and after
					// any equal ones. Example: with [2200, 2500], slot 23 inserts 2300 at index 1.
					if (!drawOrder.isEmpty()) {
						for (int i = 0; i < drawOrder.size(); i++) {
							if (((Integer) drawOrder.elementAt(i)).intValue() > key.intValue()) {
								drawOrder.insertElementAt(key, i);
								break;
							}
							if (i + 1 == drawOrder.size()) {
								drawOrder.addElement(key);
								break;
							}
						}

					} else {
						drawOrder.addElement(key);
					}
					// Keyed by Byte. Lookups elsewhere must also build a Byte, or get() misses.
					placedHeroes.put(new Byte(boardCursor.cell), selectedHero);
					placedCount++;
					energy -= selectedHero.cost;
					currentStage = 10;
				} else if (!isAllowed(selectedHero.roleId)
						&& selectedHero.roleId > 8) {
					returnStage = 10;
					currentStage = 23;
					// roleId - 5 is the index, so roleId 9 maps to 4.
					openSmsCharge(selectedHero.roleId - 5, 2);
					messageText = buildChargeText(roleNames[selectedHero.roleId - 5], (short) (selectedHero.roleId - 5),2);
				}

				else if (energy < selectedHero.cost && !energyNoticeShown) {
					energyNoticeShown = true;
					modeIndex = 4;
				}

				else {
					selectedHero = null;
					currentStage = 10;
				}
			}

			else if (modeIndex == 3) {
				// Indices below menuSkillIds.length - 1 are skills. The last index is recall, handled
				// in the else-if.
				if (skillCursor >= 0 && skillCursor < menuSkillIds.length - 1) {
					selectedHero = (Hero) placedHeroes.get(new Byte(boardCursor.cell));
					if (!selectedHero.skillUnlocked[skillCursor]) {
						actor = new Actor();
						actor = selectedHero.skills[skillCursor]
								.copyTo(actor);
						// Both the cost and the cooldown are checked. lastUsed is written on the
						// unit's own skill, not on the working copy, so the cooldown persists.
						if (energy >= actor.cost
								&& System.currentTimeMillis()
										- actor.lastUsed >= actor.cooldown) {
							selectedHero.skills[skillCursor].lastUsed = System
									.currentTimeMillis();
							actorSprite = actor.getSprite();
							// mode 1 moves to state 17 to pick a target. mode 0 takes
							// effect at once and clears the skill's active flags.
							if (actor.mode == 1) {
								actorSprite.cell = boardCursor.cell;
								actor.originCell = boardCursor.cell;
								currentStage = 17;
								startSkillEffect(actor);
								returnStage = 10;
							} else if (actor.mode == 0) {
								actorSprite.cell = boardCursor.cell;
								actor.originCell = boardCursor.cell;
								currentStage = 10;
								selectedHero.skillUnlocked[skillCursor] = false;
								selectedHero.skillReady[skillCursor] = false;
								actor.fromSkill = true;
								actor.slot = (short) skillCursor;
							}
							// Example: power 10, attackScale 2 and attack 5 give 10 * 2 + 5 = 25.
							actor.power = actor.power
									* selectedHero.attackScale + selectedHero.attack;
							actor.range = 10;
							if (actor.mode == 1) {
								actorSprite.setAnimation(0, 0);
							} else if (actor.mode == 0) {
								actorSprite.setAnimation(0, -1);
							}
							shots.put(new Integer(nextShotKey),
									actor);
							nextShotKey++;
							energy -= actor.cost;
						} else if (energy < actor.cost
								&& !energyNoticeShown) {
							energyNoticeShown = true;
							modeIndex = 4;
						}
					} else if (selectedHero.skillUnlocked[skillCursor]) {
						selectedHero.skillUnlocked[skillCursor] = false;
						selectedHero.skillReady[skillCursor] = false;
						currentStage = 10;
					}
				} else if (skillCursor == menuSkillIds.length - 1) {
					// Recall frees the slot and drops the hero from placedHeroes.
					Scene.slots[boardCursor.cell] = 0;
					placedHeroes.remove(new Byte(boardCursor.cell));
					drawOrder.removeElement(new Integer(boardCursor.cell * 100));
					currentStage = 10;
				}
			} else if (modeIndex == 4 || modeIndex == 5) {
				currentStage = 10;
				energyNoticeShown = false;
			}
			// Runs after every confirm, even when modeIndex has just switched to 4, so selectedHero is
			// always null afterwards.
			releaseResources();
		} else if (KeyInput.isPressed(262144)) {
			currentStage = 10;
			releaseResources();
		}
		if (KeyInput.isPressed(2)) {
			if (modeIndex == 2) {
				// Moves one row (+4) and wraps over the 12 cells. Example: 9 becomes 1.
				if (summonCursor + 4 <= 11) {
					summonCursor += 4;
				} else {
					summonCursor = (short) (summonCursor + 4 - 12);
				}
			}
			if (modeIndex == 3) {
				// Jumps to the next higher slot whose state is 2, meaning it holds a summoned
				// unit. Nothing happens if there is none.
				for (int i = boardCursor.cell + 1; i < Scene.slots.length; i++) {
					if (Scene.slots[i] == 2) {
						selectedHero = (Hero) placedHeroes.get(new Byte(Byte.parseByte(new StringBuffer().append(i).append("").toString())));
						boardCursor.cell = selectedHero.getSprites()[0].cell;
						skillCursor = 0;
						menuSkillIds = selectedHero.skillIds;
						skillScrollX = 20;
						unitPreview = new Sprite(ImageBank.loadAnimation(selectedHero.imageId), ScreenInfo.width / 3 + ImageBank.get(arrowImageIds[3]).getWidth() + 17, ScreenInfo.height / 3 + 12);
						unitPreview.x = (ScreenInfo.width / 3 + ImageBank.get(arrowImageIds[3]).getWidth() + ImageBank.get(panelLayoutTileIds[0]).getWidth());
						unitPreview.y = (ScreenInfo.height / 3 + 2 * ImageBank.get(panelLayoutTileIds[0]).getHeight() - 15);
						unitPreview.setAnimation(0, 0);
						break;
					}
				}

			}
		}
		if (KeyInput.isPressed(1)) {
			if (modeIndex == 2) {
				if (summonCursor - 4 >= 0) {
					summonCursor -= 4;
				} else {
					summonCursor = (short) (12 - (4 - summonCursor));
				}
			}
			if (modeIndex == 3) {
				// Downward scan stops above 22, so slots 21 and lower are never selected this way.
				for (int i = boardCursor.cell - 1; i > 21; i--) {
					if (Scene.slots[i] == 2) {
						selectedHero = (Hero) placedHeroes.get(new Byte(Byte.parseByte(new StringBuffer().append(i).append("").toString())));
						boardCursor.cell = selectedHero.getSprites()[0].cell;
						skillCursor = 0;
						menuSkillIds = selectedHero.skillIds;
						skillScrollX = 20;
						unitPreview = new Sprite(ImageBank.loadAnimation(selectedHero.imageId), ScreenInfo.width / 3 + ImageBank.get(arrowImageIds[3]).getWidth() + 17, ScreenInfo.height / 3 + 12);
						unitPreview.x = (ScreenInfo.width / 3 + ImageBank.get(arrowImageIds[3]).getWidth() + ImageBank.get(panelLayoutTileIds[0]).getWidth());
						unitPreview.y = (ScreenInfo.height / 3 + 2 * ImageBank.get(panelLayoutTileIds[0]).getHeight() - 15);
						unitPreview.setAnimation(0, 0);
						break;
					}
				}
			}
		}
		if (KeyInput.isPressed(4)) {
			if (modeIndex == 2) {
				// Wraps within the row: the first column goes to the last column of the same row.
				if (summonCursor == 0) {
					summonCursor = 3;
				} else if (summonCursor == 4) {
					summonCursor = 7;
				} else if (summonCursor == 8) {
					summonCursor = 11;
				} else {
					summonCursor--;
				}
			}
			if (modeIndex == 3) {
				if (skillCursor > 0) {
					// skillScrollX is the x offset of the skill icon row. It shifts by one icon width
					// only once the selection passes index 3, since four icons fit before the row
					// scrolls.
					if (skillScrollX < 20 && skillCursor > 3) {
						skillScrollX += ImageBank.get(2724).getWidth();
					}
					skillCursor--;
				} else {
					skillCursor = menuSkillIds.length - 1;
					if ((menuSkillIds.length - 1) >= 4) {
						skillScrollX -= (menuSkillIds.length - 3) * ImageBank.get(2724).getWidth();
					}
				}
			}
		}
		if (KeyInput.isPressed(8)) {
			if (modeIndex == 2) {
				// Wraps within the row: the last column goes back to the first column of the same
				// row.
				if (summonCursor == 11) {
					summonCursor = 8;
				} else if (summonCursor == 7) {
					summonCursor = 4;
				} else if (summonCursor == 3) {
					summonCursor = 0;
				} else {
					summonCursor++;
				}
			}
			if (modeIndex == 3) {
				if (skillCursor < menuSkillIds.length - 1) {
					if (skillCursor >= 3) {
						skillScrollX -= ImageBank.get(2724).getWidth();
					}
					skillCursor++;
				} else {
					skillCursor = 0;
					// Undoes the scroll built up while moving right. Example: 7 entries at index 6
					// gives skillScrollX = 20 - 3w, and wrapping adds 3w to return to 20.
					if (menuSkillIds.length - 1 >= 4) {
						skillScrollX += (menuSkillIds.length - 4) * ImageBank.get(2724).getWidth();
					}
				}
			}
		}
		KeyInput.clearKeys();
	}

	private void paintUnitMenu(Graphics g) {
		drawBattle(g);
		if (modeIndex == 3) {
			// Paints nothing for mode 3 unless a hero is stored for boardCursor.cell.
			if (placedHeroes.get(new Byte(boardCursor.cell)) != null) {
				g.setColor(255, 255, 255);
				drawPanelFrame(g, 3, 3, ScreenInfo.width / 3 + ImageBank.get(arrowImageIds[3]).getWidth() - 11, ScreenInfo.height / 4 + 25, 1, 0);
				unitPreview.paint(g, 0);
				ImageBank.draw(g, charIds[((Hero) placedHeroes.get(new Byte(boardCursor.cell))).roleId], ScreenInfo.width / 3 + ImageBank.get(arrowImageIds[3]).getWidth() + 18, ScreenInfo.height / 4 + 25 + 62, 0);
				drawPanelFrame(g, 4, 8, 0, ScreenInfo.height * 6 / 10 + 12, 1, 0);
				selectedHero = (Hero) placedHeroes.get(new Byte(boardCursor.cell));
				for (int i = 0; i < menuSkillIds.length - 1; i++) {
					if (skillCursor == i) {
						// The selected icon is drawn 7 px higher (13 vs 20) than the others.
						ImageBank.draw(g, selectedHero.skills[i].iconId, ImageBank.get(panelLayoutTileIds[0]).getWidth() + skillScrollX + i * ImageBank.get(2724).getWidth() + 4 - 5, 2 * ScreenInfo.height / 3 - 18 + 13, 0);
						if (selectedHero.skills[i].cooldown > 0L && selectedHero.skills[i].lastUsed > 0L) {
							// remaining cooldown shown as a shrinking overlay
							int coverHeight = (int) (ImageBank.get(2724).getHeight() * (selectedHero.skills[i].cooldown - (System.currentTimeMillis() - selectedHero.skills[i].lastUsed)) / selectedHero.skills[i].cooldown);
							fillTranslucentRect(g, ImageBank.get(2724).getWidth(), coverHeight, ImageBank.get(panelLayoutTileIds[0]).getWidth() + skillScrollX + i * ImageBank.get(2724).getWidth() + 4 - 5, ImageBank.get(2724).getHeight() - coverHeight + 2 * ScreenInfo.height / 3 - 18 + 13, 1);
						}
					} else {
						ImageBank.draw(g, selectedHero.skills[i].iconId, ImageBank.get(panelLayoutTileIds[0]).getWidth() + skillScrollX + i * ImageBank.get(2724).getWidth() + 4 - 5, 2 * ScreenInfo.height / 3 - 18 + 20, 0);
						if (selectedHero.skills[i].cooldown > 0L && selectedHero.skills[i].lastUsed > 0L) {
							int coverHeight = (int) (ImageBank.get(2724).getHeight() * (selectedHero.skills[i].cooldown - (System.currentTimeMillis() - selectedHero.skills[i].lastUsed)) / selectedHero.skills[i].cooldown);
							fillTranslucentRect(g, ImageBank.get(2724).getWidth(), coverHeight, ImageBank.get(panelLayoutTileIds[0]).getWidth() + skillScrollX + i * ImageBank.get(2724).getWidth() + 4 - 5, ImageBank.get(2724).getHeight() - coverHeight + 2 * ScreenInfo.height / 3 - 18 + 20, 1);
						}
					}
				}

				if (skillCursor == menuSkillIds.length - 1) {
					// The recall entry uses the frame image itself, placed after the last skill
					// icon.
					ImageBank.draw(g, 2724, ImageBank.get(panelLayoutTileIds[0]).getWidth() + skillScrollX + (menuSkillIds.length - 1) * ImageBank.get(2724).getWidth() + 4 - 5, 2 * ScreenInfo.height / 3 - 18 + 13, 0);
				} else {
					ImageBank.draw(g, 2724, ImageBank.get(panelLayoutTileIds[0]).getWidth() + skillScrollX + (menuSkillIds.length - 1) * ImageBank.get(2724).getWidth() + 4 - 5, 2 * ScreenInfo.height / 3 - 18 + 20, 0);
				}
				if (skillCursor >= 0 && skillCursor < menuSkillIds.length - 1) {
					g.setColor(16776026);
					drawWrappedText(g, ((Actor) Scene.skillTable.entries.get(new Short(menuSkillIds[skillCursor]))).name, 20, 2 * ScreenInfo.height / 3 - 18 + ImageBank.get(2724).getHeight() + 25, ScreenInfo.width - 40, 2 * font.getHeight() + 4, 0, 0);
					ImageBank.draw(g, 3042, ScreenInfo.width / 2, 2 * ScreenInfo.height / 3 - 18 + ImageBank.get(2724).getHeight() + 25, 0);
					drawWrappedText(g, new StringBuffer().append(((Actor) Scene.skillTable.entries.get(new Short(menuSkillIds[skillCursor]))).cost).append("").toString(), ScreenInfo.width / 2 + ImageBank.get(3042).getWidth() + 10, 2 * ScreenInfo.height / 3 - 18 + ImageBank.get(2724).getHeight() + 25, ScreenInfo.width - 40, 2 * font.getHeight() + 4, 0, 0);
					g.setColor(16777215);
					drawWrappedText(g, ((Actor) Scene.skillTable.entries.get(new Short(menuSkillIds[skillCursor]))).description, 20, 2 * ScreenInfo.height / 3 - 18 + ImageBank.get(2724).getHeight() + font.getHeight() + 25, ScreenInfo.width - 40, 2 * font.getHeight() + 4, 0, 0);
				} else {
					g.setColor(16776026);
					drawWrappedText(g, "\u53ec\u56de", 20, 2 * ScreenInfo.height / 3 - 18 + ImageBank.get(2724).getHeight() + 25, ScreenInfo.width - 40, 3 * font.getHeight(), 0, 0);
					ImageBank.draw(g, 3042, ScreenInfo.width / 2, 2 * ScreenInfo.height / 3 - 18 + ImageBank.get(2724).getHeight() + 25, 0);
					drawWrappedText(g, "0", ScreenInfo.width / 2 + ImageBank.get(3042).getWidth() + 10, 2 * ScreenInfo.height / 3 - 18 + ImageBank.get(2724).getHeight() + 25, ScreenInfo.width - 40, 3 * font.getHeight(), 0, 0);
					g.setColor(16777215);
					drawWrappedText(g, "\u53ec\u56de\u91d1\u9497", 20, 2 * ScreenInfo.height / 3 - 18 + ImageBank.get(2724).getHeight() + font.getHeight() + 29, ScreenInfo.width - 40, 2 * font.getHeight(), 0, 0);
				}
				ImageBank.draw(g, arrowImageIds[0], ScreenInfo.width / 3 - 15, 100, 0);
				ImageBank.draw(g, arrowImageIds[1], ScreenInfo.width / 3 - 15, 180, 0);
				ImageBank.draw(g, arrowImageIds[2], ImageBank.get(panelLayoutTileIds[0]).getWidth() - ImageBank.get(arrowImageIds[2]).getWidth(), ScreenInfo.height - 2 * ImageBank.get(panelLayoutTileIds[0]).getHeight() - 20, 0);
				ImageBank.draw(g, arrowImageIds[3], ScreenInfo.width - ImageBank.get(panelLayoutTileIds[0]).getWidth(), ScreenInfo.height - 2 * ImageBank.get(panelLayoutTileIds[0]).getHeight() - 20, 0);
			}
		}
		if (modeIndex == 2) {
			drawPanelFrame(g, 5, 6, ScreenInfo.width / 7 - 5, ScreenInfo.height / 4, 1, 0);
			// 4 x 3 selection grid
			for (int i = 0; i < 12; i++) {
				// Cell pitch is the icon size plus 4 px. The highlight is drawn 2 px up and to the
				// left of the icon.
				int col = i % 4;
				int row = i / 4;
				if (summonCursor == i) {
					ImageBank.draw(g, 1319, ScreenInfo.width / 6 + 15 + col * (ImageBank.get(2724).getWidth() + 4) - 2, ScreenInfo.height / 4 + 15 + row * (ImageBank.get(2724).getHeight() + 4) - 2, 0);
				}
				if (isAllowed(menuItemIds[i])) {
					ImageBank.draw(g, ((Hero) Scene.enemyTable.entries.get(new Short(Short.parseShort(new StringBuffer().append(menuItemIds[i]).append("").toString())))).iconId, ScreenInfo.width / 6 + 15 + col * (ImageBank.get(2724).getWidth() + 4), ScreenInfo.height / 4 + 15 + row * (ImageBank.get(2724).getHeight() + 4), 0);
				} else if (menuItemIds[i] >= 9) {
					ImageBank.draw(g, 2855, ScreenInfo.width / 6 + 15 + col * (ImageBank.get(2724).getWidth() + 4), ScreenInfo.height / 4 + 15 + row * (ImageBank.get(2724).getHeight() + 4), 0);
				} else {
					ImageBank.draw(g, 2854, ScreenInfo.width / 6 + 15 + col * (ImageBank.get(2724).getWidth() + 4), ScreenInfo.height / 4 + 15 + row * (ImageBank.get(2724).getHeight() + 4), 0);
				}
			}

			drawPanelFrame(g, 3, 8, 0, 4 * ScreenInfo.height / 5 - 18, 1, 0);
			g.setColor(255, 255, 255);
			if (isAllowed(menuItemIds[summonCursor])) {
				// This is the catalog entry itself, so setting its sprite position changes the
				// catalog's sprite too.
				selectedHero = (Hero) Scene.enemyTable.entries.get(new Short(Short.parseShort(new StringBuffer().append(menuItemIds[summonCursor]).append("").toString())));
				selectedHero.getSprites()[0].x = 40;
				selectedHero.getSprites()[0].y = ScreenInfo.height - 20;
				selectedHero.getSprites()[0].paint(g, 0);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
				g.setColor(12648254);
				g.drawString(selectedHero.name, ScreenInfo.width / 2 - Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).stringWidth(selectedHero.name) + 10, 245, 0);
				g.setFont(font);
				ImageBank.draw(g, 3042, 150, 247, 0);
				g.drawString(new StringBuffer().append(selectedHero.cost).append("").toString(), 150 + ImageBank.get(3042).getWidth() + 17, 247, 0);
				ImageBank.draw(g, 3040, 80, 270, 0);
				ImageBank.draw(g, 3043, 150, 270, 0);
				ImageBank.draw(g, 3044, 82, 295, 0);
				ImageBank.draw(g, 3041, 150, 295, 0);
				g.setColor(16744192);
				g.drawString(new StringBuffer().append(Hero.ranges[selectedHero.rangeLevel]).append("\u683c").toString(), 80 + ImageBank.get(3040).getWidth() + 10, 275, 0);
				g.drawString(new StringBuffer().append(selectedHero.hp).append("").toString(), 80 + ImageBank.get(3044).getWidth() + 15, 295, 0);
				g.drawString(new StringBuffer().append(selectedHero.attack).append("").toString(), 150 + ImageBank.get(3043).getWidth() + 13, 275, 0);
				g.drawString(new StringBuffer().append(selectedHero.defense).append("").toString(), 150 + ImageBank.get(3041).getWidth() + 18, 295, 0);
			}
		}
		if (modeIndex == 4) {
			drawPanelFrame(g, 2, 4, (ScreenInfo.width - 120) / 2, ScreenInfo.height / 2, 2, 0);
			ImageBank.draw(g, 3054, (ScreenInfo.width - ImageBank.get(3054).getWidth()) / 2, ScreenInfo.height / 2 + 10, 0);
			ImageBank.draw(g, 55, (ScreenInfo.width - ImageBank.get(55).getWidth()) / 2, ScreenInfo.height / 2 + 30, 0);
		}
		if (modeIndex == 5) {
			drawPanelFrame(g, 2, 6, (ScreenInfo.width - 180) / 2, ScreenInfo.height / 2, 2, 0);
			ImageBank.draw(g, 3073, (ScreenInfo.width - ImageBank.get(3073).getWidth()) / 2, ScreenInfo.height / 2 + 10, 0);
			ImageBank.draw(g, 55, (ScreenInfo.width - ImageBank.get(55).getWidth()) / 2, ScreenInfo.height / 2 + 30, 0);
		}
	}

	/**
	 * Runs after every confirm or cancel, releasing popup assets and dropping the menu's unit
	 * reference.
	 */
	private void releaseResources() {
		AssetCache.release(3073);
		AssetCache.release(3054);
		AssetCache.release(34);
		menuLabels = null;
		selectedHero = null;
	}

	private void initItemIds() {
		itemCursor = 0;
		rawFlags = new byte[3];
		for (int i = 0; i < 3; i++) {
			// Reads records 37, 38 and 39.
			rawFlags[i] = (byte) readValue(37 + i);
		}
		if (getMissingItems() != null) {
			// Base ids come first, then the extra ids. Example: 5 base plus 2 extra gives 7, with
			// the extras at 5 and 6.
			allItemIds = new short[getMissingItems().length + baseItemIds.length];
			for (int i = 0; i < allItemIds.length; i++) {
				if (i < baseItemIds.length) {
					allItemIds[i] = baseItemIds[i];
				} else {
					allItemIds[i] = getMissingItems()[i - baseItemIds.length];
				}
			}

		} else {
			// With no extras this points at the static array itself, so writing to allItemIds
			// would change baseItemIds.
			allItemIds = baseItemIds;
		}
	}

	private void resetHudSprite() {
		hudSprite.reset();
	}

    private void handleShopKeys() {
        if (!KeyInput.isPressed(65536)
            && !KeyInput.isPressed(131072)) {
            if (KeyInput.isPressed(262144)) {
                currentStage = 10;
                unloadBackground();
            }
        } else {
            // Indexes at or beyond baseItemIds.length are heroes, looked up in enemyTable; lower
            // indexes are items in itemTable. The else-if order matters: an index caught by an
            // earlier test never reaches the itemCursor == 1 or 2 checks.
            if (itemCursor >= baseItemIds.length
                && getMissingItems() != null) {
                // When the entry can't be used, returnStage 10 is saved as the return screen and
                // state 23 shows a purchase message; the role index passed is the hero id minus 5.
                returnStage = 10;
                currentStage = 23;
                openSmsCharge(allItemIds[itemCursor] - 5, 2);
                messageText = buildChargeText(roleNames[allItemIds[itemCursor] - 5],
                        (short) (allItemIds[itemCursor] - 5), 2);
            } else if (itemCursor < baseItemIds.length - 2) {
                // Record 37 acts as a stock count: one unit is spent before the effect is queued,
                // and nothing happens to it when it is 0.
                if (readValue(37) > 0) {
                    useCharge(37);
                    itemDef = (ChapterDef) Scene.itemTable.entries.get(new Short(allItemIds[itemCursor]));
                    // Effect entry layout: effectType, duration in milliseconds (duration 3 becomes
                    // 3000), power, 0, type, start time, param.
                    activeEffects.addElement(new long[]
                                {
                                    itemDef.effectType, itemDef.duration * 1000, itemDef.power, 0,
                                    itemDef.type, System.currentTimeMillis(), itemDef.param
                    }
                                        );
                    itemDef = null;
                    currentStage = 10;
                } else {
                    returnStage = 10;
                    currentStage = 23;
                    openSmsCharge(1, 2);
                    messageText = buildChargeText(roleNames[1], (short) 1, 2);
                }
            } else if (itemCursor == 1) {
                // A play count of 9 or more sends this entry straight back to state 10 with no
                // purchase prompt.
                if (getPurchaseCount() >= 9) {
                    currentStage = 10;
                } else {
                    returnStage = 10;
                    currentStage = 23;
                    openSmsCharge(2, 2);
                    messageText = buildChargeText(roleNames[2], (short) 2, 2);
                }
            } else if (itemCursor == 2) {
                // Record 39 is a stock count spent once per use; the loop below clears every entry
                // in enemies.
                if (readValue(39) > 0) {
                    useCharge(39);

                    // 清除场上所有敌人
                    enemyKeys = enemies.keys();
                    while (enemyKeys.hasMoreElements()) {
                        Integer key = (Integer) enemyKeys.nextElement();
                        enemy = (Hero) enemies.get(key);

                        enemySprite = enemy.getSprites()[0];
                        damageNumbers.addElement(new int[]
                                    {
                                        enemy.getSprites()[0].cell, enemy.hp, 15
                                    }
                                            );

                        // The remaining hp is logged and added to baseScore before it is
                        // overwritten with -1; swapping these steps would record -1 instead.
                        // Because hp becomes -1, the hp <= 0 branch below always runs, so every
                        // enemy is removed.
                        baseScore += enemy.hp;
                        enemy.hp = -1;
                        hitSprite = new Sprite(ImageBank.loadAnimation(1492), 0, 0);
                        hitSprite.x = enemySprite.x;
                        hitSprite.y = enemySprite.y;
                        hitSprite.setAnimation(0, 0);
                        hitSprites.addElement(hitSprite);

                        if (enemy.hp <= 0) {
                            deathSprite = new Sprite(ImageBank.loadAnimation(617), 0, 0);
                            deathSprite.x = enemySprite.x;
                            deathSprite.y = enemySprite.y;
                            deathSprite.setAnimation(0, 0);
                            deathSprites.addElement(deathSprite);

                            // A negative spawnerIndex means no owning hero. Otherwise the owner's
                            // quota goes up by one and is clamped to maxQuota of this
                            // enemy's type, so a limit of 5 holds the quota at 5.
                            if (enemy.spawnerIndex >= 0) {
                                ((Hero) Scene.spawners.get(new Integer(enemy.spawnerIndex))).quota++;
                                if (((Hero) Scene.spawners.get(new Integer(enemy.spawnerIndex))).quota
                                    > ((Hero) Scene.enemyTable.entries.get(new Short(enemy.typeId))).maxQuota) {
                                    ((Hero) Scene.spawners.get(new Integer(enemy.spawnerIndex))).quota = ((Hero) Scene.enemyTable.entries.get(new Short(enemy.typeId))).maxQuota;
                                }
                            }
                            // Only enemies whose type has remaining 0 get their sprite animation
                            // stopped.
                            if (((Hero) Scene.enemyTable.entries.get(new Short(enemy.typeId))).remaining == 0) {
                                enemySprite.anim.release();
                            }

                            // Each removed enemy adds its reward to energy and is dropped
                            // from both enemies and drawOrder, keeping the two matched.
                            energy += enemy.reward;
                            enemies.remove(key);
                            drawOrder.removeElement(key);

                            enemy = null;
                        }
                    }
                    currentStage = 10;
                } else {
                    returnStage = 10;
                    currentStage = 23;
                    openSmsCharge(3, 2);
                    messageText = buildChargeText(roleNames[3], (short) 3, 2);
                }
            }
            // Background asset 46 is released after any confirm, whichever branch ran.
            unloadBackground();
        }

        KeyInput.isPressed(2);
        KeyInput.isPressed(1);

        // Left at index 0 wraps to the last entry; right at the last entry wraps to 0.
        if (KeyInput.isPressed(4)) {
            if (itemCursor > 0) {
                itemCursor--;
            } else {
                itemCursor = allItemIds.length - 1;
            }
        }

        if (KeyInput.isPressed(8)) {
            if (itemCursor < allItemIds.length - 1) {
                itemCursor++;
            } else {
                itemCursor = 0;
            }
        }

        KeyInput.clearKeys();
    }

    private void paintShop(Graphics graphics) {
        drawBattle(graphics);

        graphics.setColor(255, 255, 255);
        ImageBank.draw(graphics, 1316,
            0,
            ScreenInfo.height * 3 / 5 - ImageBank.get(1316).getHeight(), 0);
        drawPanelFrame(graphics, 5, 8, 0,
            ScreenInfo.height * 3 / 5, 1, 0);

        // Six slots per row. The step is the width of image 2724 plus 5 across and its height plus
        // 25 down, from x 18 and y three fifths of screen height plus 10. Index 7 lands in column
        // 1, row 1.
        for (int i = 0; i < allItemIds.length; i++) {
            int column = i % 6;
            int row = i / 6;

            // The cursor frame 1319 sits 3 pixels up and left of its slot.
            if (itemCursor == i) {
                ImageBank.draw(graphics,
                    1319,
                    18 + column * (ImageBank.get(2724).getWidth() + 5) - 3,
                    ScreenInfo.height * 3 / 5 + 10
                        + row * (ImageBank.get(2724).getHeight() + 25) - 3, 0);
            }
            // Hero slots show only the icon; item slots also show their rawFlags count in the
            // slot's lower-right corner.
            if (i >= baseItemIds.length) {
                ImageBank.draw(graphics, ((Hero) Scene.enemyTable.entries.get(new Short(allItemIds[i]))).iconId,
                    18 + column * (ImageBank.get(2724).getWidth() + 5),
                    ScreenInfo.height * 3 / 5 + 10
                        + row * (ImageBank.get(2724).getHeight() + 25), 0);
            } else {
                ImageBank.draw(graphics, ((ChapterDef) Scene.itemTable.entries.get(new Short(allItemIds[i]))).iconId,
                    18 + column * (ImageBank.get(2724).getWidth() + 5),
                    ScreenInfo.height * 3 / 5 + 10
                        + row * (ImageBank.get(2724).getHeight() + 25), 0);

                // Index 1 skips the 7x10 piece cut from x 70 of the digitImageIds[4] image beside its
                // count.
                if (i != 1) {
                    ImageBank.drawRegion(graphics,
                        ImageBank.get(digitImageIds[4]).getImage(), 70, 0, 7, 10, 0,
                        18 + column * (ImageBank.get(2724).getWidth() + 5)
                            + ImageBank.get(2724).getWidth() - 14,
                        ScreenInfo.height * 3 / 5 + 10
                            + row * (ImageBank.get(2724).getHeight() + 25)
                            + ImageBank.get(2724).getHeight() - 10, 0);
                }

                drawNumber(rawFlags[i], graphics,
                    18 + column * (ImageBank.get(2724).getWidth() + 5)
                        + ImageBank.get(2724).getWidth() - 7,
                    ScreenInfo.height * 3 / 5 + 10
                        + row * (ImageBank.get(2724).getHeight() + 25)
                        + ImageBank.get(2724).getHeight() - 10, 4, 0);
            }
        }
        if (itemCursor >= baseItemIds.length) {
            graphics.setColor(0xFFFB5A);
            // The name is centred by its font width; the description below wraps within the screen
            // width minus 20.
            drawWrappedText(graphics,
                ((Hero) Scene.enemyTable.entries.get(new Short(allItemIds[itemCursor]))).name,
                (ScreenInfo.width - font.stringWidth(((Hero) Scene.enemyTable.entries
                    .get(new Short(allItemIds[itemCursor]))).name)) / 2,
                ImageBank.get(panelLayoutTileIds[5]).getHeight() * 3 + 145 + 3,
                font.stringWidth(((Hero) Scene.enemyTable.entries.get(new Short(allItemIds[itemCursor]))).name),
                2 * font.getHeight() + 4,
                0, 0);
            graphics.setColor(0xFFFFFF);
            drawWrappedText(graphics,
                ((Hero) Scene.enemyTable.entries.get(new Short(allItemIds[itemCursor]))).description, 10,
                ImageBank.get(panelLayoutTileIds[5]).getHeight() * 3 + 145 + font.getHeight() + 3,
                ScreenInfo.width - 20,
                2 * font.getHeight() + 4,
                0, 0);
        } else {
            graphics.setColor(0xFFFB5A);
            drawWrappedText(graphics, ((ChapterDef) Scene.itemTable.entries.get(new Short(allItemIds[itemCursor]))).name,
                (ScreenInfo.width - font.stringWidth(((ChapterDef) Scene.itemTable.entries
                    .get(new Short(allItemIds[itemCursor]))).name)) / 2,
                ImageBank.get(panelLayoutTileIds[5]).getHeight() * 3 + 145 + 3,
                font.stringWidth(((ChapterDef) Scene.itemTable.entries.get(new Short(allItemIds[itemCursor]))).name),
                2 * font.getHeight() + 4,
                0, 0);
            graphics.setColor(0xFFFFFF);
            drawWrappedText(graphics, ((ChapterDef) Scene.itemTable.entries.get(new Short(allItemIds[itemCursor]))).description, 10,
                    ImageBank.get(panelLayoutTileIds[5]).getHeight() * 3 + 145 + font.getHeight() + 3, ScreenInfo.width - 20,
                    2 * font.getHeight() + 4, 0, 0);
        }
        // Soft key 3101 appears only for index 0 or 2 while its rawFlags count is above 0;
        // otherwise key 52 is drawn.
        if (itemCursor == 0 || itemCursor == 2) {
            if (rawFlags[itemCursor] > 0) {
                ImageBank.draw(graphics, 3101, 5,
                        ScreenInfo.height - ImageBank.get(3101).getHeight(), 0);
            } else {
                ImageBank.draw(graphics, 52, 5,
                        ScreenInfo.height - ImageBank.get(52).getHeight(), 0);
            }
        } else {
            ImageBank.draw(graphics, 52, 5,
                    ScreenInfo.height - ImageBank.get(52).getHeight(), 0);
        }
        ImageBank.draw(graphics, 51, ScreenInfo.width - ImageBank.get(51).getWidth() - 5,
                ScreenInfo.height - ImageBank.get(51).getHeight(), 0);
    }

    private void unloadBackground() {
        AssetCache.release(46);
    }

    /**
     * Here mode is the menu mode: 0 uses mainMenuEntries, any other value battleMenuEntries. The cursor
     * menuIndex starts at 0, or at 1 in mode 0 when loadProgress() is above 0 and not 65.
     */
    private void setMenuMode(int mode) {
        menuIndex = 0;
        this.menuMode = mode;

        if (mode == 0) {
            menuEntries = mainMenuEntries;
            returnStage = 1;
            if (loadProgress() > 0
                && loadProgress() != 65) {
                menuIndex = 0x1;
            }
        } else {
            menuEntries = battleMenuEntries;
        }
    }

    /**
     * Up/left and down/right move menuIndex with wraparound over menuEntries; the wrap relies
     * on menuIndex staying within 0 to length - 1. Back works only in mode 1, returning to state
     * 10 with the "game" music.
     */
    private void handleMenuInput() {
        if (KeyInput.isPressed(4)
            || KeyInput.isPressed(1)) {
            if (menuIndex > 0) {
                menuIndex--;
            } else if (menuIndex == 0) {
                menuIndex = menuEntries.length - 1;
            }
        } else if (KeyInput.isPressed(8)
            || KeyInput.isPressed(2)) {
            if (menuIndex < menuEntries.length - 0x1) {
                menuIndex++;
            } else if (menuIndex == menuEntries.length - 0x1) {
                menuIndex = 0x0;
            }
        }

        if (KeyInput.isPressed(65536)
            || KeyInput.isPressed(131072)) {
            // Confirm passes the id stored in menuEntries, not the cursor index, to
            // performAction.
            performAction(menuEntries[menuIndex]);
        } else if (KeyInput.isPressed(262144)) {
            if (menuMode == 0x1) {
                currentStage = 10;
                returnStage = currentStage;
                currentMusic = "game";
                if (soundEnabled) {
                    playMusic(currentMusic, 255, -1);
                }
                releaseMainMenuImages();
            }
        }
        KeyInput.clearKeys();
    }

    private void paintMenuMode(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        if (menuMode == 0) {
            ImageBank.draw(graphics, mainMenuImageId,
                (ScreenInfo.width - ImageBank.get(mainMenuImageId).getWidth()) / 2,
                (ScreenInfo.height - ImageBank.get(mainMenuImageId).getHeight()) / 2, 0);
            ImageBank.draw(graphics, 2994,
                (ScreenInfo.width - ImageBank.get(2994).getWidth()) / 2,
                ScreenInfo.height
                    - 2 * (ImageBank.get(buttonImageIds[0]).getHeight() / 8) - 5, 0);
            // mainMenuEntries[menuIndex] is used as an index into the icon group chosen by
            // buttonImageIds[0], so mainMenuEntries values must be valid indexes there.
            drawIcon(graphics, buttonImageIds[0], mainMenuEntries[menuIndex],
                (ScreenInfo.width - ImageBank.get(buttonImageIds[0]).getWidth()) / 2,
                ScreenInfo.height - 2 * (ImageBank.get(buttonImageIds[0]).getHeight() / 8));
            ImageBank.draw(graphics, arrowImageIds[2],
                (ScreenInfo.width - ImageBank.get(2994).getWidth()) / 2
                    - ImageBank.get(arrowImageIds[2]).getWidth() * 2,
                ScreenInfo.height - 2 * (ImageBank.get(buttonImageIds[0]).getHeight() / 8) + 5, 0);
            ImageBank.draw(graphics, arrowImageIds[3],
                (ScreenInfo.width + ImageBank.get(2994).getWidth()) / 2
                    + ImageBank.get(arrowImageIds[2]).getWidth(),
                ScreenInfo.height - 2 * (ImageBank.get(buttonImageIds[1]).getHeight() / 8) + 5, 0);
        } else if (menuMode == 0x1) {
            drawBattle(graphics);
            drawPanelFrame(graphics,
                6, 5, (ScreenInfo.width - 150) / 2, ScreenInfo.height / 4, 1, 0);
            // Mode 1 lists battleMenuEntries in a panel 150 wide, centred, rows 30 pixels apart from a
            // quarter of screen height plus 20; on a 240-wide screen the icons sit at x 75. The
            // selected row uses group buttonImageIds[1].
            for (int i = 0; i < battleMenuEntries.length; i++) {
                if (i == menuIndex) {
                    drawIcon(graphics, buttonImageIds[1], battleMenuEntries[menuIndex],
                        (ScreenInfo.width - 150) / 2 + 30,
                        ScreenInfo.height / 4 + 20 + i * 30);
                } else {
                    drawIcon(graphics, buttonImageIds[0],
                        battleMenuEntries[i],
                        (ScreenInfo.width - 150) / 2 + 30,
                        ScreenInfo.height / 4 + 20 + i * 30);
                }
            }
            ImageBank.draw(graphics, 54, 5,
                ScreenInfo.height - ImageBank.get(54).getHeight() + 2, 0);
            ImageBank.draw(graphics, 51, ScreenInfo.width - ImageBank.get(51).getWidth() - 5,
                ScreenInfo.height - ImageBank.get(51).getHeight() + 2, 0);
        }
    }

    /**
     * This only releases or discards cached images; nothing is loaded here.
     */
    private void releaseMainMenuImages() {
        AssetCache.release(2994);
        AssetCache.release(mainMenuImageId);
        AssetCache.release(buttonImageIds[0]);
        AssetCache.release(buttonImageIds[1]);
    }

    /**
     * Runs the menu entry with the given id. Several entries save the return screen in returnStage or
     * set sceneLoadMode, which prepareScene later reads to pick the stage.
     */
    public final void performAction(int entryId) {
        switch (entryId) {
            case 1:
                if (menuMode == 1) {
                    currentStage = 10;
                    returnStage = currentStage;
                    currentMusic = "game";
                    releaseMainMenuImages();
                    if (soundEnabled) {
                        playMusic(currentMusic, 255, -1);
                    }
                } else {
                    // In mode 0 entry 1 leads to state 24 only when a previous selection exists;
                    // otherwise nothing changes.
                    if (menuMode == 0) {
                        if (loadProgress() > 0
                            || getSavedMapId() > 0) {
                            currentStage = 24;
                            initContinueMenu();
                            return;
                        }
                    }
                }
                break;
            case 2:
                if (!isBonusEnabled()) {
                    currentStage = 20;
                    setStartPromptPage(1);
                } else {
                    // sceneLoadMode 0 makes prepareScene build Scene(4); entry 10 below uses sceneLoadMode 1
                    // for Scene(0).
                    autoPlay = true;
                    currentStage = 5;
                    startLoading((byte) 1);
                    sceneLoadMode = 0;
                    currentMusic = "game";
                    if (soundEnabled) {
                        playMusic(currentMusic, 255, -1);
                    }
                    releaseMainMenuImages();
                }
                break;
            case 3:
                currentStage = 3;
                refreshText();
                if (menuMode == 1) {
                    releaseMainMenuImages();
                }
                break;
            case 4:
                currentStage = 2;
                initSoundScreen();
                if (menuMode == 1) {
                    releaseMainMenuImages();
                }
                break;
            case 5:
                // platformRequest can throw ConnectionNotFoundException; the failure is only
                // printed and the screen stays as it is.
                try {
                    ((MIDlet) gameHost.midlet).platformRequest(
                        "http://www.vendor.example");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 6:
                currentStage = 18;
                refreshText();
                if (menuMode == 1) {
                    releaseMainMenuImages();
                }
                break;
            case 7:
                returnStage = 1;
                currentStage = -1;
                setConfirmAction(0);
                break;
            case 8:
                currentStage = 4;
                if (menuMode == 1) {
                    releaseMainMenuImages();
                }
                break;
            case 9:
                returnStage = 10;
                currentStage = -1;
                setConfirmAction(1);
                releaseMainMenuImages();
                break;
            case 10:
                if (loadProgress() > 0
                    || getSavedMapId() > 0) {
                    currentStage = 20;
                    setStartPromptPage(0);
                } else {
                    currentStage = 5;
                    startLoading((byte) 1);
                    sceneLoadMode = 1;
                    currentMusic = "game";
                    if (soundEnabled) {
                        playMusic(currentMusic, 255, -1);
                    }
                    releaseMainMenuImages();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 绘制指定图标组中指定序号的图标
     *
     * @param graphics 画笔
     * @param resourceGroupId 图标组，2662 为生命图标，其他为攻击力图标
     * @param iconId 组内序号
     * @param x 横坐标
     * @param y 纵坐标
     */
    public final void drawIcon(Graphics graphics, int resourceGroupId, int iconId, int x, int y) {
        // Any group id other than 2662 falls to atkIds; iconId must be within the chosen array.
        short[] resourceIds;
        if (resourceGroupId == 2662) {
            resourceIds = hpIds;
        } else {
            resourceIds = atkIds;
        }
        ImageBank.draw(graphics, resourceIds[iconId], x, y, 0);
    }

    /**
     * Resets scrolling; states 3 and 18 choose help or about text, and any other state leaves
     * currentText unchanged.
     */
    public final void refreshText() {
        textScroll = 0;

        if (currentStage == 3) {
            currentText = helpText;
            return;
        }
        if (currentStage == 18) {
            currentText = aboutText;
        }
    }

    private void handleTextScreenKeys() {
        // 方向键滚动文字
        if (KeyInput.isPressed(65536)
            && currentStage == 3) {
            if (textScroll == 0) {
                textScroll = -4;
            } else if (textScroll == -4) {
                textScroll = 0;
            }
        }
        if (KeyInput.isPressed(2)) {
            if (currentStage == 3
                && textScroll == 0) {
                textScroll = -4;
            }
        } else if (KeyInput.isPressed(1)) {
           if (currentStage == 3
               && textScroll == -4) {
               textScroll = 0;
           }
       }

        // 返回上一界面
        if (KeyInput.isPressed(262144))
        {
          // Back restores the saved screen; the "game" music restarts only when that screen is 10.
          currentStage = returnStage;
          releaseTextScreenImages();

            if (currentStage == 10) {
              currentMusic = "game";
              releaseMainMenuImages();
              if (soundEnabled) {
                  playMusic("game", 255, -1);
              }
            }
        }
        KeyInput.clearKeys();
    }

    private void paintTextScreen(Graphics graphics) {
        ImageBank.draw(graphics, 3099,
            (ScreenInfo.width - ImageBank.get(3099).getWidth()) / 2,
            (ScreenInfo.height - ImageBank.get(3099).getHeight()) / 2, 0);

        drawPanelFrame(graphics, 10, 8, 0, ImageBank.get(panelLayoutTileIds[5]).getHeight(),
                1, 0);

        if (currentStage == 3) {
            ImageBank.draw(graphics, helpTitleId,
                (ScreenInfo.width - ImageBank.get(helpTitleId).getWidth()) / 2, 10, 0);
            // The arrow image shows which way the help text can still scroll.
            if (textScroll == 0) {
                ImageBank.draw(graphics, 1355,
                    (ScreenInfo.width - ImageBank.get(1355).getWidth()) / 2,
                    ScreenInfo.height - ImageBank.get(1355).getHeight(), 0);
            } else {
                ImageBank.draw(graphics, 1354,
                    (ScreenInfo.width - ImageBank.get(1354).getWidth()) / 2,
                    ScreenInfo.height - ImageBank.get(1354).getHeight(), 0);
            }
        } else if (currentStage == 18) {
            ImageBank.draw(graphics, aboutTitleId,
                (ScreenInfo.width - ImageBank.get(helpTitleId).getWidth()) / 2, 10, 0);
        }

        graphics.setColor(255, 255, 255);
        // The text area starts at y 50 and stops above the height of soft key 51; textScroll
        // shifts the text within it.
        drawWrappedText(graphics, currentText, 10, 50, ScreenInfo.width - 20,
                ScreenInfo.height - ImageBank.get(51).getHeight() - 50, textScroll,
                0);

        ImageBank.draw(graphics, 51, ScreenInfo.width
                - ImageBank.get(51).getWidth(), ScreenInfo.height
            - ImageBank.get(51).getHeight(), 0);
    }

    private void releaseTextScreenImages() {
        AssetCache.release(46);
        AssetCache.release(3099);
        AssetCache.release(buttonImageIds[0]);
        AssetCache.release(buttonImageIds[1]);
    }

    private void handleRankingsKeys() {
        // Either key returns to returnStage; music resumes for any target screen while sound is on.
        if (KeyInput.isPressed(131072)
            || KeyInput.isPressed(262144)) {
            currentStage = returnStage;
            releaseRankImages();
            if (currentStage == 10) {
                currentMusic = "game";
                releaseMainMenuImages();
            }
            if (soundEnabled) {
                playMusic(currentMusic, 255, -1);
            }
        }
        KeyInput.clearKeys();
    }

    /**
     * Only the first nine of the ten rankNames and rankScores entries are drawn, one row every
     * 22 pixels.
     */
    private void paintRankings(Graphics graphics) {
        ImageBank.draw(graphics, 3099, 0, 0, 0);
        ImageBank.draw(graphics, 64,
            (ScreenInfo.width - ImageBank.get(64).getWidth()) / 2, 15, 0);
        drawPanelFrame(graphics, 9, 8, 0, ImageBank.get(panelLayoutTileIds[5]).getHeight() + 15, 1, 0);

        int iconWidth = ImageBank.get(categoryIconIds[0]).getWidth();
        for (int i = 0; i < categoryIconIds.length; i++) {
            ImageBank.draw(graphics, categoryIconIds[i],
                20 + i * (iconWidth + 45),
                ImageBank.get(panelTileIds[5]).getHeight() * 2 + 10,
                0);
        }
        // Rank numbers run 1 to 9; number i shares a row band with entry i - 1.
        for (int i = 1; i < 10; i++) {
            drawNumber(i, graphics,
                ScreenInfo.width / 8,
                ImageBank.get(panelLayoutTileIds[5]).getHeight() * 2 + 17 + i * 22, 0, 0);
        }

        ImageBank.draw(graphics, 51, ScreenInfo.width - ImageBank.get(51).getWidth(),
            ScreenInfo.height - ImageBank.get(51).getHeight(), 0);
        graphics.setColor(0);
        for (int i = 0; i < 9; i++) {
            graphics.drawString(rankNames[i], ScreenInfo.width * 3 / 7 - 10,
                ImageBank.get(panelLayoutTileIds[5]).getHeight() * 2 + 35 + i * 22, 0);
            drawNumber(rankScores[i], graphics,
                ScreenInfo.width * 7 / 8,
                ImageBank.get(panelLayoutTileIds[5]).getHeight() * 2 + 37 + i * 22, 0, 1);
        }
    }

  private void releaseRankImages() {
        AssetCache.release(digitImageIds[0]);
        AssetCache.release(65);
        AssetCache.release(3099);
        AssetCache.release(64);
  }

    /**
     * Builds the stage from sceneLoadMode only when none exists, then preloads its images and derives
     * enemiesLeft. If scene is null, sceneLoadMode must be 0 to 4, or Scene.notices fails.
     */
    public final void prepareScene() { //关卡选择进入
        if (scene == null) {
            // 0 builds Scene(4), 1 Scene(0), 2 the selected index, 3 the chapter's start map, 4 the
            // last selection; every case but 4 resets sceneLoadMode to -1.
            switch (sceneLoadMode) {
                case 0:
                    scene = new Scene(4);
                    sceneLoadMode = -1;
                    break;
                case 1:
                    scene = new Scene(0);
                    sceneLoadMode = -1;
                    break;
                case 2:
                    scene = new Scene(loadProgress());
                    sceneLoadMode = -1;
                    break;
                case 3:
                    scene = new Scene(chapterStartMapId);
                    // Chapter 4 also turns on autoPlay.
                    if (chapterStartMapId == 4) {
                      autoPlay = true;
                    }
                    sceneLoadMode = -1;
                    break;
                case 4:
                    scene = new Scene(getSavedMapId());
                    break;
                default:
                    break;
            }
        }

        // Each notice value indexes notifyIds, so it must be 0 to 11.
        for (int i = 0; i < Scene.notices.length; i++) {
            AssetCache.load(notifyIds[Scene.notices[i]]);
        }

        for (int i = 0; i < pageIds.length; i++) {
            AssetCache.release(pageIds[i]);
        }

        for (int i = 0; i < coinIds.length; i++) {
            AssetCache.release(coinIds[i]);
        }

        // Heroes are keyed 0 to spawnerCount - 1. Only remaining above 0 gets its image preloaded, and
        // kind 1 heroes also preload the actor image of every action except the last.
        for (int i = 0; i < Scene.spawnerCount; i++) {
            if (((Hero) Scene.spawners.get(new Integer(i))).remaining > 0) {
                AssetCache.load(((Hero) Scene.spawners.get(new Integer(i))).imageId);

                if (((Hero) Scene.spawners.get(new Integer(i))).kind == 0x1) {
                    for (int j = 0; j < ((Hero) Scene.spawners.get(new Integer(i))).skillIds.length - 0x1; j++) {
                        short skillId = ((Hero) Scene.spawners.get(new Integer(i))).skillIds[j];
                        AssetCache.load(((Actor) Scene.skillTable.entries.get(new Short(skillId))).imageId);
                    }
                }
            }
        }

        // stageCountIndex picks the stageEnemyCounts entry: chapter 0 takes the last index 16,
        // chapter 6 index 15, any other (chapter - 1) * 3 + level - 1. Chapter 2 level 3 gives
        // index 5 and enemiesLeft 95. The result must stay within 0 to 16.
        if (Scene.chapter == 0) {
            stageCountIndex = stageEnemyCounts.length - 1;
        } else {
            if (Scene.chapter == 6) {
                stageCountIndex = 0xF;
            } else {
                stageCountIndex = (Scene.chapter - 0x1) * 3
                    + Scene.level - 0x1;
            }
        }

        enemiesLeft = stageEnemyCounts[stageCountIndex];
        // Per-stage counters restart at 0.
        baseScore = 0;
        unitsLost = 0;
    }

    private void startLoading(byte dialogMode) {
        // A new tip index is chosen each time the loading dialog opens. paintLoading reads it.
        tipLineIndex = (short) random.next(tipLines.length - 1);
        this.dialogMode = dialogMode;
        startSprite = new Sprite(ImageBank.loadAnimation(1330), 0, 0);
        startSprite.x = (ScreenInfo.width) / 2;
        startSprite.y = (ScreenInfo.height - ImageBank.get(1321).getHeight()) / 2;
        startSprite.setAnimation(0, -1);
        loadingProgress  = 0;
        // -1 holds the loader idle until the choice animation finishes in updateLoading.
        loadStep = -1;
        confirmSprites   = null;
        choiceSprites    = new Sprite[2];
        choiceSprites[0] = new Sprite(ImageBank.loadAnimation(44), 0, 0);
        choiceSprites[0].x = ScreenInfo.width / 8;
        choiceSprites[0].y = 2 * ScreenInfo.height / 3 + 24;
        choiceSprites[1] = new Sprite(ImageBank.loadAnimation(44), 0, 0);
        choiceSprites[1].x = 6 * ScreenInfo.width / 7 - 20;
        choiceSprites[1].y = 2 * ScreenInfo.height / 3 + 24;
        choiceSprites[0].setAnimation(2, 0);
        choiceSprites[1].setAnimation(2, 0);
    }
    
    private void updateLoading() {
        if (startSprite != null) {
            startSprite.update();
        }
        if (choiceSprites != null) {
            choiceSprites[0].update();
            choiceSprites[1].update();
            // The confirm pair is created exactly once, when the first choice sprite stops
            // animating. Setting loadStep to 0 here is what starts the map load, so the load never
            // begins before this intro animation ends.
            if (!choiceSprites[0].active && confirmSprites == null) {
                confirmSprites = new Sprite[2];
                confirmSprites[0] = new Sprite(ImageBank.loadAnimation(2651), 0, 0);
                confirmSprites[0].y = 2 * ScreenInfo.height / 3 + 20;
                confirmSprites[1] = new Sprite(ImageBank.loadAnimation(2651), 0, 0);
                confirmSprites[1].y = 2 * ScreenInfo.height / 3 + 20;
                confirmSprites[0].setAnimation(3, -1);
                confirmSprites[1].setAnimation(3, -1);
                loadStep = 0;
            }
        }
        if (confirmSprites != null) {
            // Both sprites slide with loadingProgress 0..100. On a 240 px wide screen the left one moves
            // from x -8 to 52, and the right one from 154 down to 114.
            confirmSprites[0].x = ScreenInfo.width / 4 * loadingProgress / 100 - 8;
            confirmSprites[1].x = 3 * ScreenInfo.width / 5 + 10 - ScreenInfo.width / 6
                    * loadingProgress / 100;
            confirmSprites[0].update();
            confirmSprites[1].update();
        }
        if (loadStep == 0) {
            try {
                prepareScene();
                loadStep = 1;
                // Map loaded. The bar restarts at 30..39 from the clock's last digit. If
                // prepareScene throws, the catch leaves loadingProgress where startLoading put it (0), so
                // the bar then runs from empty.
                loadingProgress = (int) (System.currentTimeMillis() % 10L) + 30;
            } catch (Exception exception) {
                exception.printStackTrace();
                loadStep = 1;
                System.out.print("GameMapInfo err!");
            }
        } else if (loadStep == 1) {
            if (loadingProgress == 100) {
                if (loadStep == 1) {
                    if (dialogMode == 1)
                        initBattle();
                    if (Scene.chapter == 1 && Scene.stageIndex == 1) {
                        currentStage = 7;
                        initStoryText(0);
                    } else {
                        currentStage = 19;
                        initBriefing();
                    }
                } else
                    currentStage = 1;
                releaseLoading();
            }
            // Adds a step of 0..9 from the clock each update. The step can be 0, so progress may
            // stall for a frame. The value is clamped to exactly 100, the only value the check
            // above reacts to. That check runs before this step, so the screen switch happens one
            // update after the clamp.
            loadingProgress += (int) (System.currentTimeMillis() % 10L);
            
            if (loadingProgress >= 100)
                loadingProgress = 100;
        }
    }
 
    private void pollInput() {
        KeyInput.clearKeys();
    }

    private void paintLoading(Graphics g) {
        ImageBank.draw(g, 3099, 0, 0, 0);
        startSprite.paint(g, 0);
        int titleWidth = font.stringWidth("提示");
        g.setColor(0xFF, 0xFF, 0xFF);
        g.drawString("提示", (ScreenInfo.width - titleWidth) / 2, 30, 0);
        // tipLineIndex was picked in startLoading and selects which tip line is shown.
        drawWrappedText(g, tipLines[tipLineIndex], 30, 50, ScreenInfo.width - 60, ScreenInfo.height / 4, 0x3, 1);
        g.setColor(3278168);
        g.fillRect(0, 3 * ScreenInfo.height / 4, ScreenInfo.width, 20);
        g.setColor(11212507);
        g.fillRect(0, 3 * ScreenInfo.height / 4 + 2, ScreenInfo.width, 16);
        g.setColor(14646779);
        g.fillRect(0, 3 * ScreenInfo.height / 4 + 13, ScreenInfo.width, 5);
        if (choiceSprites != null) {
            choiceSprites[0].paint(g, 0);
            choiceSprites[1].paint(g, 2);
        }
        if (confirmSprites != null) {
            confirmSprites[0].paint(g, 0);
            confirmSprites[1].paint(g, 2);
        }
    }

    /**
     * Relies on choiceSprites, confirmSprites and startSprite all being non-null. That holds here
     * because loadStep only reaches 1 after the confirm pair exists. Only index 0 of each pair is
     * released; both entries in a pair were built from the same animation id.
     */
    private void releaseLoading() {
        AssetCache.release(3099);
        AssetCache.release(1322);
        choiceSprites[0].anim.release();
        confirmSprites[0].anim.release();
        startSprite.anim.release();
        choiceSprites = null;
        confirmSprites = null;
        startSprite = null;
    }

  /**
   * finish() rebuilds the slot codes from the next map's layout. The heroines still on the board
   * take their cells back, as loadHeroes marks them; after a chapter result none are left.
   */
  private final void markPlacedHeroes()
  {
    for (Enumeration e = placedHeroes.elements(); e.hasMoreElements();)
    {
      Scene.slots[((Hero) e.nextElement()).getSprites()[0].cell] = 2;
    }
  }

    private void updateResultScreen() {
        if (resultPage == 1 && resultMode != 0) {
            // With no heroes, this sets the 0x10000 bit that paintResultScreen checks before drawing
            // the hero page, so that page is skipped. A negative first id leaves selectedHero
            // unchanged.
            if (Scene.heroIds.length == 0)
                KeyInput.pressedKeys |= 0x10000;
            else if (Scene.heroIds[0] >= 0) {
                selectedHero = (Hero) Scene.heroTable.get(new Short(Scene.heroIds[0]));
            }
        }
        // In mode 0 the loaded item sprites keep animating, and the hero lookup above does not
        // apply.
        if (resultMode == 0 && !placedHeroes.isEmpty()) {
            heroEnumeration = placedHeroes.keys();
            while (heroEnumeration.hasMoreElements()) {
                selectedHero = (Hero) placedHeroes.get(heroEnumeration.nextElement());
                if (selectedHero != null) {
                    selectedHero.getSprites()[0].update();
                }
            }
            return;
        }
    }

    private void handleResultKeys() {
        if (KeyInput.isPressed(65536) || KeyInput.isPressed(131072)) {
            if (resultMode == 0) {
                if (getTutorialStep() == 0) {
                    markTutorialDone();
                }
                currentStage = 10;
                startTime = System.currentTimeMillis();
                scene.finish();
                markPlacedHeroes();
                unloadStage();
            } else if (resultMode == 1 && autoPlay) {
                // On map 0x52 under autoPlay, each finish also advances the static survivalLoops.
                if (Scene.mapId == 0x52) {
                    survivalLoops++;
                }
                unloadStage();
                currentStage = 10;
                scene.finish();
                markPlacedHeroes();
                stageCountIndex   = 15;
                startTime   = System.currentTimeMillis();
            } else if (resultMode == 2 && resultPage == 1) {
                energy = 0;
                placedHeroes.clear();
                if (getTutorialStep() == 0) {
                    markTutorialDone();
                }
                currentStage = 5;
                startLoading((byte) 1);
                loadStageAssets();
                // A stored progress value is restored only when it is ahead of the current
                // selection and the map is not 0x3F.
                if (Scene.progress > 0 && Scene.mapId != 0x3F && Scene.progress > loadProgress()) {
                    saveProgress(Scene.progress);
                    saveMapId(Scene.progress);
                    saveChapterLevel((byte) (Scene.chapter + 1), (byte) 1);
                }
                if (Scene.progress > 0
                		&& Scene.mapId != 0x3F) {
                    chapterStartMapId = Scene.progress;
                }
            }
            
            // resultPage 0 only advances to the hero page. On later presses, map 0x3F ends the run. Any
            // other map finishes the stage, and for mode 1 also saves the selection and level and
            // opens screen 19.
            if (resultPage > 0) {
                if (Scene.mapId != 0x3F) {
                    scene.finish();
                    markPlacedHeroes();
                    if (resultMode == 1) {
                        saveHeroes();
                        saveEnergy(energy);
                        saveMapId(Scene.mapId);
                        saveChapterLevel((byte) Scene.chapter, (byte) Scene.level);
                        unloadStage();
                        currentStage = 19;
                        initBriefing();
                        if (Scene.chapter == 0) {
                            // The index into stageEnemyCounts (17 entries) is (chapter - 1) * 3 +
                            // level - 1. Example: chapter 2, level 3 gives 5, so enemiesLeft is 95.
                            // Chapter 0 uses the last entry. The index must stay below 17.
                            stageCountIndex = stageEnemyCounts.length - 1;
                        } else {
                            stageCountIndex = (Scene.chapter - 1) * 3 + Scene.level - 1;
                        }
                        enemiesLeft = stageEnemyCounts[stageCountIndex];
                    }
                } else {
                    freeEntities();
                    returnStage = 7;
                    currentStage = 7;
                    initStoryText(1);
                    enableBonus();
                    KeyInput.clearKeys();
                    // Same threshold as tallyScore. Once the total passes rankScores[8], control
                    // goes to gameHost and nameEntryPending is cleared. Otherwise the run is over
                    // and its total is reset to 0.
                    if (runScore > rankScores[8]) {
                        gameHost.ready = true;
                        nameEntryPending = false;
                        gameHost.handler.openNameEntry();
                    } else {
                        runScore = 0;
                    }
                }                
            } else {
                resultPage++;
            }
        }
        KeyInput.clearKeys();
        return;
    }

    private void initResultScreen(int mode) {
        selectedHero = null;
        stageCleared = false;
        resultPage  = 0;
        resultMode   = (byte) mode;
        // Only mode 2, and mode 1 while autoPlay is set, earn a round score. Other modes leave
        // stageScore and runScore unchanged.
        if (resultMode == 2 || (resultMode == 1 && autoPlay)) {
            // Round score for scored modes only. Example: baseScore 12000, energy 3,
            // unitsLost 2 gives 1200 + 30 + (5 - 2) * 100 = 1530. With unitsLost 5 or more the
            // last term is 0. The result also adds into the running total in runScore.
            stageScore = baseScore/10 + energy*10 + (unitsLost<5? (5-unitsLost)*100:0);
            runScore += stageScore;
        }
        return;

    }

    private void paintResultScreen(Graphics g) {
    	// Mode 0, and mode 1 on its first page without autoPlay, show a single centred image
    	// instead of the score or hero pages.
    	if (resultMode == 0 || (resultMode == 1 && resultPage == 0 && !autoPlay)) {
	        g.fillRect(0, 0, ScreenInfo.width, ScreenInfo.height);
	        drawBattle(g);
	        ImageBank.draw(g, 2839, (ScreenInfo.width - ImageBank.get(2839).getWidth()) / 2, (ScreenInfo.height - ImageBank.get(2839).getHeight()) / 2, 0);
	        ImageBank.draw(g, 54, 5, ScreenInfo.height - ImageBank.get(54).getHeight() + 2, 0);
	        return;
    	}
    	drawBattle(g);
        switch (resultPage) {
        default:
            break;

        case 0:
        	ImageBank.draw(g, 1317, (ScreenInfo.width - ImageBank.get(1317).getWidth()) / 2, ImageBank.get(1317).getHeight()/2, 0);
            drawPanelFrame(g, 4, 8, 0, ImageBank.get(panelLayoutTileIds[5]).getHeight(), 1, 0);
            ImageBank.draw(g, scoreLabelIds[1], ImageBank.get(panelLayoutTileIds[5]).getWidth(), ImageBank.get(panelLayoutTileIds[5]).getHeight()*3/2, 0);
            drawNumber(baseScore, g, ImageBank.get(panelLayoutTileIds[5]).getWidth() + ImageBank.get(scoreLabelIds[1]).getWidth(), ImageBank.get(panelLayoutTileIds[5]).getHeight()*3/2, 1, 0);
            ImageBank.draw(g, scoreLabelIds[2], ImageBank.get(panelLayoutTileIds[5]).getWidth(), ImageBank.get(panelLayoutTileIds[5]).getHeight()*5/2, 0);
            drawNumber(energy, g, ImageBank.get(panelLayoutTileIds[5]).getWidth() + ImageBank.get(scoreLabelIds[1]).getWidth(), ImageBank.get(panelLayoutTileIds[5]).getHeight()*5/2, 1, 0);
            ImageBank.draw(g, scoreLabelIds[3], ImageBank.get(panelLayoutTileIds[5]).getWidth(), ImageBank.get(panelLayoutTileIds[5]).getHeight()*7/2, 0);
            drawNumber(unitsLost, g, ImageBank.get(panelLayoutTileIds[5]).getWidth() + ImageBank.get(scoreLabelIds[1]).getWidth(), ImageBank.get(panelLayoutTileIds[5]).getHeight()*7/2, 1, 0);
            //最终得分
            if (Scene.mapId == 0x3f) {
	            drawPanelFrame(g, 4, 7, (ScreenInfo.width - 210) / 2, ScreenInfo.height / 2, 1, 0);
	            ImageBank.draw(g, 3097, (ScreenInfo.width - ImageBank.get(3097).getWidth()) / 2, ScreenInfo.height / 2+85, 0);
            } else {
	            drawPanelFrame(g, 3, 4, (ScreenInfo.width - 120) / 2, ScreenInfo.height / 2, 1, 0);
            }
            ImageBank.draw(g, scoreLabelIds[0], (ScreenInfo.width - ImageBank.get(scoreLabelIds[0]).getWidth()) / 2, ScreenInfo.height / 2+15, 0);
            // Centres the number assuming 16 px per digit. Example: 1530 has 4 digits, so it is
            // drawn 64 px wide at x = (width - 64) / 2.
            drawNumber(stageScore, g, (ScreenInfo.width - String.valueOf(stageScore).length()*16) / 2, ScreenInfo.height/2+45, 1, 0);
            break;

        case 1:
            // The hero page is skipped when the 0x10000 bit is set or the stage has no heroes.
            // Only ids above 0 are looked up here.
            if ((KeyInput.pressedKeys & 0x10000) > 0 || Scene.heroIds.length == 0)
                break;
            if (Scene.heroIds[0] > 0) {
                selectedHero = (Hero) Scene.heroTable.get(new Short(Scene.heroIds[0]));
            }
            ImageBank.draw(g, 2776, (ScreenInfo.width - ImageBank.get(2776).getWidth()) / 2, ImageBank.get(2776).getHeight(), 0);
            drawPanelFrame(g, 3, 3, (ScreenInfo.width - 84) / 2, ScreenInfo.height / 5 + 25,1, 0);
            if (selectedHero != null) {
                selectedHeroSprite = selectedHero.getSprites()[0];
                drawSlider(g, 0, 0, ScreenInfo.height * 3 / 5 - ImageBank.get(22).getHeight());
                ImageBank.draw(g, charIds[selectedHero.roleId], 3, 3 * ScreenInfo.height / 5 + 3 - ImageBank.get(22).getHeight(), 0); 
				drawPanelFrame(g, 3, 8, 0, ScreenInfo.height * 3 / 5, 1, 0);
                selectedHeroSprite.x    = ScreenInfo.width / 3
                        + ImageBank.get(arrowImageIds[3]).getWidth() + 32;
                selectedHeroSprite.y    = ScreenInfo.height / 5
                        + ImageBank.get(arrowImageIds[3]).getWidth() + 75;
                selectedHeroSprite.update();
                selectedHeroSprite.paint(g, 0);
                g.setColor(0xff, 0xff, 0xff);
                drawWrappedText(g, selectedHero.description, 10,
                    ScreenInfo.height * 3 / 5 + 15, ScreenInfo.width - 20,
                    4 * font.getHeight() + 4, 0, 0);
            }
            break;
        }
        ImageBank.draw(g, 54, 5, ScreenInfo.height - ImageBank.get(54).getHeight() + 2, 0);
        return;
    }

    private void unloadStage() {
        AssetCache.release(2839);
        // Only the first hero's sprite animation is released here. Hero images are released in the
        // loop below.
        AssetCache.release(2776);
        AssetCache.release(22);
        if (Scene.heroIds.length != 0 && Scene.heroIds[0] > 0) {
            selectedHero = (Hero) Scene.heroTable.get(new Short(Scene.heroIds[0]));
            if (selectedHero != null) {
                selectedHeroSprite = selectedHero.getSprites()[0];
                selectedHeroSprite.anim.release();
            }
            selectedHero = null;
            selectedHeroSprite = null;
        }
        // Expects a Hero entry for every Integer key from 0 to spawnerCount - 1; a missing key
        // throws. Heroes with remaining 0 keep their images.
        for (int unitIndex = 0; unitIndex < Scene.spawnerCount; unitIndex++) {
            if (((Hero) Scene.spawners.get(new Integer(unitIndex))).remaining > 0) {
                AssetCache.release(((Hero) Scene.spawners.get(new Integer(unitIndex))).imageId);
                if (((Hero) Scene.spawners.get(new Integer(unitIndex))).kind == 1) {
                    // For kind 1, every actor image except the one for the last entry of skillIds
                    // is released.
                    for (int skillIndex = 0; skillIndex < ((Hero) Scene.spawners.get(new Integer(unitIndex))).skillIds.length - 1; skillIndex++) {
                        short skillId = ((Hero) Scene.spawners.get(new Integer(unitIndex))).skillIds[skillIndex];
                        AssetCache.release(((Actor) Scene.skillTable.entries.get(new Short(skillId))).imageId);
                    }
                }
            }
        }
        System.gc();
    }

    private void loadStageAssets() {
        // Clears the cache before preloading the chapter's images. Chapters outside 1..4 start
        // with an empty cache.
        AssetCache.clear();
        if (Scene.chapter == 1)
            AssetCache.load(2827);
        if (Scene.chapter == 2) {
            AssetCache.load(2827);
            AssetCache.load(41);
            AssetCache.load(37);
        }
        if (Scene.chapter == 3) {
            AssetCache.load(160);
            AssetCache.load(1237);
            AssetCache.load(1516);
            AssetCache.load(1522);
        }
        if (Scene.chapter == 4) {
            AssetCache.load(739);
            AssetCache.load(1028);
            AssetCache.load(1300);
            AssetCache.load(1533);
        }
        System.gc();
        return;

    }

    private void initContinueMenu() {
        optionCursor      = 0;
        // Reads only the first two bytes of the returned array. savedChapter 1 hides option 0, so the
        // cursor starts on option 1.
        byte[] savedChapterLevel = loadChapterLevel();
        savedChapter        = savedChapterLevel[0];
        savedLevel        = savedChapterLevel[1];
        
        if (savedChapter == 1)
            optionCursor      = 1;
    }

    private void handleContinueMenuKeys() {
        if (KeyInput.isPressed(65536) || KeyInput.isPressed(131072)) {
            switch (optionCursor) {
            case 0:
                // Option 0 does nothing while it is hidden (savedChapter 1), even if selected.
                if(savedChapter!=1){
                currentStage = 5;
                startLoading((byte) 1);
                sceneLoadMode   = 2;
                
                releaseMainMenuImages();
                currentMusic = "game";                
                if (soundEnabled) {
                        playMusic(currentMusic, 0xff, -1);
                }

                
                }
                break;
            case 1:
                currentStage = 5;
                startLoading((byte) 1);
                
                // savedLevel 1 hides option 1 in the menu but also selects sceneLoadMode 2 here.
                if(savedLevel==1)
                sceneLoadMode  = 2;
                else
                 sceneLoadMode  = 4;
                releaseMainMenuImages();
                currentMusic = "game";
                if (soundEnabled) {
                    playMusic(currentMusic, 0xff, -1);
                }
                break;
            case 2:
                currentStage = 1;
                break;
            }
        } else if (KeyInput.isPressed(262144)) {
            currentStage = 1;
        } else if (KeyInput.isPressed(2)
                || KeyInput.isPressed(8)) {
            if (optionCursor < 2) {
                optionCursor++;
                // option 1 is skipped when it is not available
                if (optionCursor == 1  && savedLevel==1) {
                    optionCursor++;
                }
            } else {
                optionCursor = 0;
                if(savedChapter==1) optionCursor = 1 ;
            }
        } else if (KeyInput.isPressed(1)
                || KeyInput.isPressed(4)) {
            if (optionCursor > 0) {
                optionCursor--;
                
                if (optionCursor == 1 && savedLevel==1) {
                    optionCursor--;
                }
                // Moving back onto the hidden option 0 wraps to 2.
                if(savedChapter==1 && optionCursor==0) optionCursor=2;
            } else {
                optionCursor = 2;
            }
        }
        // Runs on every poll, whether or not a key was pressed.
        releaseContinueMenu();
        KeyInput.clearKeys();
    }

    private void paintContinueMenu(Graphics g) {
        // Fills a tileRows x tileColumns grid with 32 px tiles. With the defaults that is 8 x 10
        // tiles, or 256 x 320 px.
        for (int row = 0; row < tileRows; row++) {
            for (int column = 0; column < tileColumns; column++) {
                ImageBank.draw(g, 1322, column * 32, row * 32, 0);
            }
        }
        short[] labelIds = null;
        for (int option = 0; option < 3; option++) {
            if (optionCursor == option) {
                labelIds = continueOptionFocusIds;
            } else {
                labelIds = continueOptionIds;
            }
            // Option 2 is always drawn centred. Options 0 and 1 end at the screen centre and are
            // drawn only while available.
            if (option == 2) {
                ImageBank.draw(g, labelIds[option], (ScreenInfo.width
                        - ImageBank.get(labelIds[option]).getWidth()) / 2, ScreenInfo.height / 2
                        + (option + 1) * (6 + (ImageBank.get(labelIds[option])).getHeight()), 0);
            } else if( ( option==0 && savedChapter!=1 ||  option==1 && savedLevel!=1 ) ){
                ImageBank.draw(g, labelIds[option], ScreenInfo.width / 2
                        - ImageBank.get(labelIds[option]).getWidth(), ScreenInfo.height / 2
                        + (option + 1) * (4 + (ImageBank.get(labelIds[option])).getHeight()), 0);
            }
        }
        // Each visible option gets two numbers separated by an 8 x 10 region taken from image 6 at
        // x 80.
        if(savedChapter!=1) {
	    		drawNumber(savedChapter, g,
	                ScreenInfo.width / 2,
	                ScreenInfo.height / 2 + (ImageBank.get(continueOptionIds[0])).getHeight()
	                        + 5, 2, 1);
            ImageBank.drawRegion(g, ImageBank.get(6).getImage(), 80, 0, 8, 10, 0,
                    ScreenInfo.width / 2 + 8, ScreenInfo.height / 2
                            + ImageBank.get(continueOptionIds[0])
                                    .getHeight() + 4, 0);
	        drawNumber(1, g,
	                	ScreenInfo.width / 2 + 16,
	                	    ScreenInfo.height / 2 + (ImageBank.get(continueOptionIds[0])).getHeight()
	                            + 5, 2, 1);
         }
        if(savedLevel!=1) {
	    		drawNumber(savedChapter, g,
	                ScreenInfo.width / 2,
	                ScreenInfo.height / 2 + 2*((ImageBank.get(continueOptionIds[0])).getHeight()
	                        + 5), 2, 1);
            ImageBank.drawRegion(g, ImageBank.get(6).getImage(), 80, 0, 8, 10, 0,
                    ScreenInfo.width / 2 + 8, ScreenInfo.height / 2
                            + 2*( ImageBank.get(continueOptionIds[0])
                                    .getHeight() + 5), 0);
	        drawNumber(savedLevel, g,
	                	ScreenInfo.width / 2 + 16,
	                	ScreenInfo.height / 2 + 2*((ImageBank.get(continueOptionIds[0])).getHeight()
	                                 + 5), 2, 1);
        }
        ImageBank.draw(g, 54, 0, ScreenInfo.height - ImageBank.get(54).getHeight(), 0);
        ImageBank.draw(g, arrowImageIds[0], (ScreenInfo.width - ImageBank.get(arrowImageIds[0])
                .getWidth()) / 2, ScreenInfo.height / 2, 0);
       ImageBank.draw(g, arrowImageIds[1], (ScreenInfo.width - ImageBank.get(arrowImageIds[0])
               .getWidth()) / 2, ScreenInfo.height / 2+ 4*(ImageBank.get(retryOptionIds[0]).getHeight()+6), 0);
    }

    private void releaseContinueMenu() {
        AssetCache.release(1320);
        AssetCache.release(1322);
        // Pairs with the assets drawn by paintContinueMenu. Only the first three label ids of each array
        // are unloaded.
        AssetCache.release(digitImageIds[2]);
        for (int i = 0; i < 3; i++) {
            AssetCache.release(continueOptionIds[i]);
            AssetCache.release(continueOptionFocusIds[i]);
        }
    }

    private void tallyScore() {
        // Example: baseScore 12000 adds 120 to runScore. The nameEntryPending flag is set once the total
        // passes rankScores[8] (15000), and it stays set until handleRetryKeys hands off to gameHost.
        runScore         += baseScore / 100;
        if (runScore          > rankScores[8]) {
            nameEntryPending = true;
        }
        // Resets the cursor to the first option; the round score from initResultScreen stays for the
        // result page.
        optionCursor = 0;
    }

    private void handleRetryKeys() {
        if (KeyInput.isPressed(262144)) {
            currentStage = 1;
            setMenuMode(0);
            freeEntities();
            releaseAssets();
            chapterStartMapId = 0;
            currentMusic = "menu";
            if (soundEnabled) {
                playMusic(currentMusic, 0xff, -1);
            }
            KeyInput.clearKeys();
            // The total score survives going back to the menu only until it is handed to gameHost.
            // Otherwise it is reset to 0.
            if (nameEntryPending == true) {
                gameHost.ready = true;
                nameEntryPending = false;
                gameHost.handler.openNameEntry();
            } else {
                runScore = 0;
            }
        } else if (KeyInput.isPressed(131072) || KeyInput.isPressed(65536)) {
            // On chapter 1, stage 1, or under autoPlay, confirm always acts as option 0, whatever
            // is highlighted.
            if (autoPlay || (Scene.chapter == 1 && Scene.stageIndex == 1)) {
                optionCursor = 0;
            }
            switch (optionCursor) {            
            case 0:
                currentStage = 5;
                startLoading((byte) 1);
                sceneLoadMode   = 2;
                currentMusic = "game";
                releaseAssets();
                if (soundEnabled) {
                    playMusic(currentMusic, 0xff, -1);
                }
                break;

            case 1:
                currentStage = 5;
                startLoading((byte) 1);
                // Option 1 is unreachable at level 1, since navigation below skips it. It uses
                // sceneLoadMode 3 or 4 here.
                if(Scene.level==1)
                sceneLoadMode  = 3;
                else
                 sceneLoadMode  = 4;
                
                currentMusic = "game";
                releaseAssets();
                if (soundEnabled) {
                    playMusic(currentMusic, 0xff, -1);
                }
                break;

            case 2:
                currentStage = 1;
                setMenuMode(0);
                releaseAssets();
                chapterStartMapId = 0;
                currentMusic = "menu";            
                if (soundEnabled) {
                    playMusic(currentMusic, 0xff, -1);
                }
                KeyInput.clearKeys();
                if (nameEntryPending == true) {
                    gameHost.ready = true;
                    nameEntryPending = false;
                    gameHost.handler.openNameEntry();
                } else {
                    runScore = 0;
                }
                break;
            }

            // Runs after every confirm choice, including option 2, which has already done its own
            // menu reset.
            freeEntities();

        } else if (KeyInput.isPressed(2)
                || KeyInput.isPressed(8)) {
            if (optionCursor < 2) {
                optionCursor++;
                // Level 1 hides option 1, so forward and back navigation step over it.
                if (optionCursor == 1 && Scene.level==1) {
                    optionCursor++;
                }
            } else {
                optionCursor = 0;
            }
        } else if (KeyInput.isPressed(1)
                || KeyInput.isPressed(4)) {
            if (optionCursor > 0) {
                optionCursor--;
                if (optionCursor == 1 && Scene.level==1) {
                    optionCursor--;
                }
            } else {
                optionCursor = 2;
            }
        }
        KeyInput.clearKeys();
    }

    private void paintRetryMenu(Graphics graphics) {
        // Eight columns by ten rows of 32 px tiles cover 256 by 320 px.
        for (int i = 0; i < tileRows; i++) {
            for (int j = 0; j < tileColumns; j++) {
                ImageBank.draw(graphics, 1322, j * 32, i * 32, 0);
            }
        }
        graphics.setColor(0xFFFFFF);
        ImageBank.draw(graphics, 3037, (ScreenInfo.width - ImageBank.get(3037).getWidth()) / 2, ScreenInfo.height / 2 - ImageBank.get(3037).getHeight(), 0);
        // The choice list shows only when autoPlay is off and Scene.chapter and Scene.stageIndex are not both
        // 1. Otherwise just the two corner images are drawn.
        if (!autoPlay && (Scene.chapter != 1 || Scene.stageIndex != 1)) {
            for (int i = 0; i < 3; i++) {
                // the chosen entry is drawn with its highlighted image
                short[] ids = optionCursor == i ? retryOptionFocusIds : retryOptionIds;
                // Positions use the retryOptionIds sizes even when a retryOptionFocusIds image is
                // drawn, so both sets need matching dimensions.
                if (i == 2) {
                    ImageBank.draw(graphics, ids[i], (ScreenInfo.width - ImageBank.get(retryOptionIds[i]).getWidth()) / 2, ScreenInfo.height / 2 + (i + 1) * (ImageBank.get(retryOptionIds[i]).getHeight() + 4), 0);
                    continue;
                }
                // Entry 1 is drawn only when Scene.level is not 1, matching the second number row
                // below. Entry 2 is centred, while entries 0 and 1 end at the screen centre.
                if (i != 0 && (i != 1 || Scene.level == 1)) continue;
                ImageBank.draw(graphics, ids[i], ScreenInfo.width / 2 - ImageBank.get(retryOptionIds[i]).getWidth(), ScreenInfo.height / 2 + (i + 1) * (ImageBank.get(retryOptionIds[i]).getHeight() + 4), 0);
            }
            drawNumber(Scene.chapter, graphics, ScreenInfo.width / 2, ScreenInfo.height / 2 + ImageBank.get(retryOptionIds[0]).getHeight() + 4, 2, 1);
            ImageBank.drawRegion(graphics, ImageBank.get(6).getImage(), 80, 0, 8, 10, 0, ScreenInfo.width / 2 + 8, ScreenInfo.height / 2 + ImageBank.get(retryOptionIds[0]).getHeight() + 4, 0);
            drawNumber(1, graphics, ScreenInfo.width / 2 + 16, ScreenInfo.height / 2 + ImageBank.get(retryOptionIds[0]).getHeight() + 4, 2, 1);
            if (Scene.level != 1) {
                drawNumber(Scene.chapter, graphics, ScreenInfo.width / 2, ScreenInfo.height / 2 + 2 * (ImageBank.get(retryOptionIds[0]).getHeight() + 4), 2, 1);
                ImageBank.drawRegion(graphics, ImageBank.get(6).getImage(), 80, 0, 8, 10, 0, ScreenInfo.width / 2 + 8, ScreenInfo.height / 2 + 2 * (ImageBank.get(retryOptionIds[0]).getHeight() + 4), 0);
                drawNumber(Scene.level, graphics, ScreenInfo.width / 2 + 16, ScreenInfo.height / 2 + 2 * (ImageBank.get(retryOptionIds[0]).getHeight() + 4), 2, 1);
            }
            ImageBank.draw(graphics, 54, 0, ScreenInfo.height - ImageBank.get(54).getHeight(), 0);
            // The arrow row follows optionCursor. The default -1 puts it at exactly half the screen
            // height, above entry 0.
            ImageBank.draw(graphics, arrowImageIds[3], ScreenInfo.width / 2 - ImageBank.get(retryOptionIds[0]).getWidth() - ImageBank.get(arrowImageIds[3]).getWidth(), ScreenInfo.height / 2 + (optionCursor + 1) * (ImageBank.get(retryOptionIds[0]).getHeight() + 4), 0);
        } else {
            ImageBank.draw(graphics, 51, ScreenInfo.width - ImageBank.get(51).getWidth(), ScreenInfo.height - ImageBank.get(51).getHeight(), 0);
            ImageBank.draw(graphics, 2991, 0, ScreenInfo.height - ImageBank.get(2991).getHeight(), 0);
        }
    }

    private void releaseAssets() {
        AssetCache.release(37);
        AssetCache.release(163);
        AssetCache.release(168);
        // Asks the VM to reclaim the released images once the cache is cleared.
        AssetCache.clearImages();
        System.gc();
    }

    private void startCartoon() {
        cartoonPhase = 0;
        cartoonMap = new Level(ImageBank.loadBackgroundData(43));
        menuSprites = new Sprite[goldIds.length];
        panelSprites = new Sprite[goldIds.length];
        for (int i = 0; i < goldIds.length; ++i) {
            menuSprites[i] = new Sprite(ImageBank.loadAnimation(goldIds[i]), 0, 0);
            menuSprites[i].state = 0;
        }
        for (int i = 0; i < goldIds.length; i++) {
            if (i == 0) {
                panelSprites[i] = new Sprite(ImageBank.loadAnimation(1672), 0, 0);
                // panelSprites[0] sits three tiles plus 15 px in from the right edge. The others
                // stand two tiles in, on tile rows 3 to 6. Half the width of image 1662 is taken
                // off each x.
                panelSprites[i].x = ScreenInfo.width - 3 * cartoonMap.layer.grid.cellWidth - 15 - ImageBank.get(1662).getWidth() / 2;
                panelSprites[i].y = ScreenInfo.height / 2;
                panelSprites[i].update();
                continue;
            }
            panelSprites[i] = new Sprite(ImageBank.loadAnimation(1672), 0, 0);
            panelSprites[i].x = ScreenInfo.width - 2 * cartoonMap.layer.grid.cellWidth - ImageBank.get(1662).getWidth() / 2;
            panelSprites[i].y = (2 + i) * cartoonMap.layer.grid.cellHeight;
            panelSprites[i].update();
        }
        panelCount = 0;
        // panelCount of 0 means only panelSprites[0] is updated, painted and started.
        panelSprites[0].setAnimation(0, 0);
    }

    private void updateCartoon() {
        if (cartoonPhase == 0) {
            if (menuSprites != null) {
                // Only menuSprites up to panelCount are updated, which staggers their start.
                for (int i = 0; i <= panelCount; i++) {
                    menuSprites[i].update();
                }
                // After menuSprites[0] finishes the animation started below, the remaining panelSprites
                // start, and all five are updated and painted.
                if (!menuSprites[0].active && menuSprites[0].state == 2 && panelSprites != null) {
                    menuSprites[0].state = 0;
                    panelCount = goldIds.length - 1;
                    for (int i = 1; i < menuSprites.length; i++) {
                        panelSprites[i].setAnimation(0, 0);
                    }
                }
                // With panelSprites gone, each menuSprites entry reaching frame 3 lets the next one update, up to
                // index 4.
                if (panelSprites == null && menuSprites[panelCount].frame == 3 && panelCount != 4) {
                    ++panelCount;
                }
                if (panelSprites == null && !menuSprites[4].active && panelCount == 4) {
                    // Steps of 8 from 0 go from 96 to 104, so the "> 100" test fires on the
                    // thirteenth tick. A step that lands exactly on 100 would stop both tests and
                    // hang this phase.
                    if (progress < 100) {
                        progress += 8;
                    }
                    if (progress > 100) {
                        progress = 100;
                        // progress goes back to 0 straight after clamping, so the triangle cover
                        // of the next phase starts empty.
                        cartoonPhase = 1;
                        panelCount = 0;
                        progress = 0;
                        banner = new Sprite(ImageBank.loadAnimation(1882), 0, 0);
                        banner.x = ScreenInfo.width / 2;
                        banner.y = ScreenInfo.height / 2;
                        banner.setAnimation(0, 0);
                    }
                }
            }
            if (panelSprites != null) {
                for (int i = 0; i <= panelCount; i++) {
                    panelSprites[i].update();
                }
                // When panelSprites[0] finishes, menuSprites[0] takes its place, and state 2 records
                // that its entry animation is running.
                if (!panelSprites[0].active && panelCount == 0) {
                    menuSprites[0].setAnimation(2, 0);
                    menuSprites[0].x = panelSprites[0].x;
                    menuSprites[0].y = panelSprites[0].y;
                    menuSprites[0].state = 2;
                }
                // Once all panelSprites are out and panelSprites[3] has stopped, the menuSprites take
                // their positions and the panelSprites array is dropped. The count restarts at 0 for the
                // staggered menuSprites sequence.
                if (panelCount == goldIds.length - 1 && !panelSprites[3].active) {
                    for (int i = 0; i < menuSprites.length; i++) {
                        menuSprites[i].x = panelSprites[i].x;
                        menuSprites[i].y = panelSprites[i].y;
                        menuSprites[i].setAnimation(2, 0);
                    }
                    panelCount = 0;
                    panelSprites[3].anim.release();
                    panelSprites = null;
                    return;
                }
            }
        } else if (cartoonPhase == 1) {
            if (banner != null) {
                banner.update();
                if (banner.frame == 5) {
                    finalSprites = new Sprite[4];
                    int[][] positions = {{ScreenInfo.width / 2, 3 * cartoonMap.layer.grid.cellHeight}, {ScreenInfo.width / 2 - cartoonMap.layer.grid.cellWidth, ScreenInfo.height / 2}, {ScreenInfo.width / 2, 5 * cartoonMap.layer.grid.cellHeight}, {ScreenInfo.width / 2 + cartoonMap.layer.grid.cellWidth, ScreenInfo.height / 2}};
                    for (int i = 0; i < 4; i++) {
                        finalSprites[i] = new Sprite(ImageBank.loadAnimation(highlightIds[i]), 0, 0);
                        finalSprites[i].x = positions[i][0];
                        finalSprites[i].y = positions[i][1];
                        finalSprites[i].setAnimation(0, -1);
                        finalSprites[i].state = 0;
                    }
                }
                // finalSprites is created only while the banner shows frame 5, so the banner must
                // pass that frame before it stops playing for this read to find the array.
                if (!banner.active && finalSprites[0].state == 0) {
                    for (int i = 0; i < 4; i++) {
                        finalSprites[i].setAnimation(2, 0);
                        finalSprites[i].state = 2;
                    }
                }
            }
            if (finalSprites != null) {
                for (int i = 0; i < 4; i++) {
                    finalSprites[i].update();
                }
                // state on finalSprites[0] goes 0, then 2 while the entry animation runs, then 1
                // after animation 0 is restarted; only state 1 lets the wipe begin.
                if (!finalSprites[0].active && finalSprites[0].state == 2) {
                    for (int i = 0; i < 4; i++) {
                        finalSprites[i].setAnimation(0, 1);
                        finalSprites[0].state = 1;
                    }
                }
                if (!finalSprites[0].active && finalSprites[0].state == 1) {
                    // Same rule as the first phase: progress must overshoot 100 to advance, which
                    // steps of 8 from 0 do at 104.
                    if (progress < 100) {
                        progress += 8;
                    }
                    if (progress > 100) {
                        progress = 100;
                        panelCount = 1;
                        banner.anim.release();
                        banner = new Sprite(ImageBank.loadAnimation(1747), 0, 0);
                        cartoonMap = new Level(ImageBank.loadBackgroundData(42));
                        AssetCache.release(163);
                        AssetCache.release(163);
                        panelCount = 0;
                        cartoonPhase = 2;
                        // menuSprites[1..4] pair with finalSprites[0..3]. menuSprites start at the
                        // right edge and loop animation 1, while the finalSprites stack one tile
                        // apart from row 3.
                        for (int i = 0; i < finalSprites.length; i++) {
                            finalSprites[i].x = ScreenInfo.width / 3 - 20;
                            finalSprites[i].y = (3 + i) * cartoonMap.layer.grid.cellHeight;
                            menuSprites[i + 1].x = ScreenInfo.width;
                            finalSprites[i].setAnimation(0, -1);
                            menuSprites[i + 1].setAnimation(1, -1);
                            finalSprites[i].state = 0;
                        }
                        banner.x = finalSprites[1].x + 20;
                        banner.y = menuSprites[2].y;
                        banner.setAnimation(0, -1);
                    }
                }
            }
        } else if (cartoonPhase == 2) {
            if (panelCount == 0) {
                if (progress > 0) {
                    // Counts down from 100 in steps of 8 to -4, which is clamped to 0 on the
                    // thirteenth tick. paintCartoon uses this value to open the shutter bands.
                    progress -= 8;
                }
                if (progress <= 0) {
                    progress = 0;
                    panelCount = 1;
                    castCount = 0;
                }
            } else if (panelCount == 1) {
                if (banner != null) {
                    banner.update();
                    // Once the banner is within 10 px of menuSprites[2], it is replaced by a new sprite
                    // on that spot and menuSprites[2] is dropped. Every later access to
                    // menuSprites[1..4] must allow for null.
                    if (menuSprites[2] != null && banner.x >= menuSprites[2].x - 10) {
                        banner = new Sprite(ImageBank.loadAnimation(617), 0, 0);
                        banner.x = menuSprites[2].x;
                        banner.y = menuSprites[2].y;
                        banner.setAnimation(0, 0);
                        menuSprites[2] = null;
                    }
                }
                for (int i = 0; i < finalSprites.length; i++) {
                    finalSprites[i].update();
                    if (menuSprites[i + 1] != null) {
                        menuSprites[i + 1].update();
                        menuSprites[i + 1].x = menuSprites[i + 1].x - 2;
                    }
                    // This runs once per loop pass, so while menuSprites[2] exists the banner gains 8 px
                    // per tick against the menuSprites' 2 px, closing the gap by 10 px per tick.
                    if (banner == null || menuSprites[2] == null) continue;
                    banner.x = banner.x + 2;
                }
                // menuSprites slide left 2 px per tick from the right edge. When menuSprites[1] passes four
                // fifths of the width, the finalSprites start their state-2 animation once,
                // guarded by state 0.
                if (menuSprites[1].x < 4 * ScreenInfo.width / 5 && finalSprites[0].state == 0) {
                    for (int i = 0; i < finalSprites.length; i++) {
                        finalSprites[i].setAnimation(2, 0);
                        finalSprites[i].state = 2;
                    }
                }
                // Fires when finalSprites[0] shows frame 8 of its state-2 animation.
                // castCount was zeroed on entering this step, so the first firing already meets
                // the limit of 1.
                if (finalSprites[0].state == 2 && finalSprites[0].frame == 8) {
                    currentStage = 17;
                    actor = new Actor();
                    actor.imageId = 2357;
                    actor.id = 8;
                    startSkillEffect(actor);
                    returnStage = 14;
                    ++castCount;
                    if (castCount >= 1) {
                        panelCount = 2;
                        tips = new Sprite[3];
                        for (int i = 0; i < 3; i++) {
                            tips[i] = new Sprite(ImageBank.loadAnimation(1492), 0, 0);
                            tips[i].setAnimation(0, 0);
                            // tips sit on menuSprites 1, 3 and 4; menuSprites[2] is the one the
                            // banner replaces and may already be null.
                            if (i == 0) {
                                tips[i].x = menuSprites[i + 1].x;
                                tips[i].y = menuSprites[i + 1].y;
                                continue;
                            }
                            tips[i].x = menuSprites[i + 2].x;
                            tips[i].y = menuSprites[i + 2].y;
                        }
                    }
                }
            } else if (panelCount == 2) {
                for (int i = 0; i < 3; i++) {
                    tips[i].update();
                }
                if (tips[0].frame == 4) {
                    for (int i = 0; i < 3; i++) {
                        tips[i].moveBy(0, 4);
                    }
                    progress += 6;
                    // progress is 0 on entry; in steps of 6 it passes 198 and clamps 204 to 200,
                    // so the fall takes 34 ticks on which tips[0] shows frame 4,
                    // dropping the sprites 136 px.
                    if (progress >= 200) {
                        progress = 200;
                        currentStage = 1;
                        // This is the same exit as the key skip in handleCartoonKeys, with menu
                        // music started only when sound is on.
                        markLaunched();
                        setMenuMode(0);
                        releaseCartoon();
                        currentMusic = "menu";
                        if (soundEnabled) {
                            playMusic(currentMusic, 255, -1);
                        }
                    }
                }
            }
        }
    }

    private void handleCartoonKeys() {
        // Either key leaves this sequence for the menu. Keys are reset on every call, so a press
        // counts for one tick only.
        if (KeyInput.isPressed(262144) || KeyInput.isPressed(65536)) {
            currentStage = 1;
            releaseCartoon();
            setMenuMode(0);
            markLaunched();
            currentMusic = "menu";
            if (soundEnabled) {
                playMusic(currentMusic, 255, -1);
            }
        }
        KeyInput.clearKeys();
    }

    private void paintCartoon(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, ScreenInfo.width, ScreenInfo.height);
        if (cartoonPhase == 0) {
            cartoonMap.paint(graphics, cartoonMap.getWidth() - ScreenInfo.width - 40, 0);
            if (menuSprites != null) {
                // While menuSprites[0] plays its state-2 animation over panelSprites, the background just
                // painted is blanked again.
                if (menuSprites[0].active && menuSprites[0].state == 2 && panelSprites != null) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, ScreenInfo.width, ScreenInfo.height);
                }
                for (int j = 0; j < menuSprites.length; j++) {
                    menuSprites[j].paint(graphics, 0);
                }
            }
            if (panelSprites != null) {
                for (int i = 0; i <= panelCount; i++) {
                    panelSprites[i].paint(graphics, 0);
                }
            }
            for (int i = 0; i < 6; i++) {
                // Each of six strips is width*progress/600 wide, so at 100 every strip is one
                // sixth of the screen and together they black it out. At width 240 and progress 50
                // each strip is 20 px.
                graphics.fillRect(i * ScreenInfo.width / 6, 0, ScreenInfo.width * progress / 600, ScreenInfo.height);
            }
        } else if (cartoonPhase == 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, ScreenInfo.width, ScreenInfo.height);
            if (finalSprites != null) {
                for (int i = 0; i < 4; i++) {
                    finalSprites[i].paint(graphics, 0);
                }
            }
            if (banner != null) {
                banner.paint(graphics, 0);
            }
            // At progress 0 each triangle's third point equals its second, so nothing is drawn. At
            // 100 the eight triangles tile the whole screen.
            if (progress < 100) {
                // eight triangles closing in from the screen border towards the centre
                int[][] points = {{0, 0}, {0, ScreenInfo.height / 2}, {0, ScreenInfo.height}, {ScreenInfo.width / 2, ScreenInfo.height}, {ScreenInfo.width, ScreenInfo.height}, {ScreenInfo.width, ScreenInfo.height / 2}, {ScreenInfo.width, 0}, {ScreenInfo.width / 2, 0}};
                for (int i = 0; i < 8; i++) {
                    if (i < 2) {
                        graphics.fillTriangle(ScreenInfo.width / 2, ScreenInfo.height / 2, points[i][0], points[i][1], 0, points[i][1] + ScreenInfo.height / 2 * progress / 100);
                        continue;
                    }
                    if (i == 2 || i == 3) {
                        graphics.fillTriangle(ScreenInfo.width / 2, ScreenInfo.height / 2, points[i][0], points[i][1], points[i][0] + ScreenInfo.width / 2 * progress / 100, ScreenInfo.height);
                        continue;
                    }
                    if (i == 4 || i == 5) {
                        graphics.fillTriangle(ScreenInfo.width / 2, ScreenInfo.height / 2, points[i][0], points[i][1], ScreenInfo.width, points[i][1] - ScreenInfo.height / 2 * progress / 100);
                        continue;
                    }
                    if (i != 6 && i != 7) continue;
                    graphics.fillTriangle(ScreenInfo.width / 2, ScreenInfo.height / 2, points[i][0], points[i][1], points[i][0] - ScreenInfo.width / 2 * progress / 100, 0);
                }
            }
        } else if (cartoonPhase == 2) {
            if (panelCount == 0) {
                cartoonMap.paint(graphics, 100, 0);
                ImageBank.draw(graphics, 8, 0, ScreenInfo.height - ImageBank.get(8).getHeight(), 0);
                ImageBank.draw(graphics, 8, ImageBank.get(8).getWidth(), ScreenInfo.height - ImageBank.get(8).getHeight(), 2);
                for (int i = 0; i < 4; i++) {
                    finalSprites[i].paint(graphics, 0);
                    menuSprites[i + 1].paint(graphics, 0);
                }
                graphics.setColor(0);
                for (int i = 0; i < 8; i++) {
                    if (i % 2 == 0) {
                        // Even bands shrink from the left, odd bands from the right. At progress
                        // 100 each spans the full width; at 0 nothing is covered.
                        graphics.fillRect(0, ScreenInfo.height * i / 8, ScreenInfo.width * progress / 100, ScreenInfo.height / 8);
                        continue;
                    }
                    graphics.fillRect(ScreenInfo.width - ScreenInfo.width * progress / 100, ScreenInfo.height * i / 8, ScreenInfo.width * progress / 100, ScreenInfo.height / 8);
                }
            } else {
                cartoonMap.paint(graphics, 100, 0);
                ImageBank.draw(graphics, 8, 0, ScreenInfo.height - ImageBank.get(8).getHeight(), 0);
                ImageBank.draw(graphics, 8, ImageBank.get(8).getWidth(), ScreenInfo.height - ImageBank.get(8).getHeight(), 2);
                for (int i = 0; i < 4; i++) {
                    finalSprites[i].paint(graphics, 0);
                    if (menuSprites[i + 1] == null) continue;
                    menuSprites[i + 1].paint(graphics, 0);
                }
                if (banner != null) {
                    banner.paint(graphics, 0);
                }
                if (panelCount == 2 && currentStage == 14) {
                    for (int i = 0; i < 3; i++) {
                        tips[i].paint(graphics, 0);
                    }
                    drawTransition(graphics);
                }
            }
        }
        // Phases 0 and 1 are letterboxed with a 40 px bar at the top and a 42 px bar at the
        // bottom.
        if (cartoonPhase != 2) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, ScreenInfo.width, 40);
            graphics.fillRect(0, ScreenInfo.height - 42, ScreenInfo.width, 42);
        }
        ImageBank.draw(graphics, 3026, ScreenInfo.width - ImageBank.get(3026).getWidth(), ScreenInfo.height - ImageBank.get(3026).getHeight(), 0);
    }

    private void releaseCartoon() {
        // References are dropped before clear and gc so the collector can reclaim the sprites
        // and their images.
        cartoonMap = null;
        menuSprites = null;
        panelSprites = null;
        finalSprites = null;
        tips = null;
        banner = null;
        actor = null;
        AssetCache.clear();
        AssetCache.clearImages();
        System.gc();
    }

    private void initStoryText(int storyIndex) {
        this.storyIndex = storyIndex;
        // storyScrollY starts at mid-height for the text and lastTextRowY at full height. storyScrolling
        // starts true so scrolling begins at once.
        storyScrollY = ScreenInfo.height / 2;
        bossHelper = new Sprite(ImageBank.loadAnimation(2764), 0, 0);
        bossHelper.x = 0;
        bossHelper.y = 0;
        bossHelper.setAnimation(0, 0);
        starPositions = new int[50][2];
        for (int i = 0; i < starPositions.length; i++) {
            starPositions[i][0] = random.nextInt(ScreenInfo.width * 3 / 2);
            // The new array holds zeros, so each star's y is just the random value negated.
            starPositions[i][1] = starPositions[i][1] - random.nextInt(ScreenInfo.height / 2);
        }
        storyScrollTime = System.currentTimeMillis();
        storyScrolling = true;
        lastTextRowY = ScreenInfo.height;
    }

    private void updateStoryText() {
        bossHelper.update();
        for (int i = 0; i < starPositions.length; i++) {
            // Stars drift 2 px down and 1 px left per tick. On reaching half the screen height
            // they restart at y 0 with a fresh x.
            starPositions[i][1] = starPositions[i][1] + 2;
            starPositions[i][0] = starPositions[i][0] - 1;
            if (starPositions[i][1] >= ScreenInfo.height / 2) {
                starPositions[i][1] = 0;
                starPositions[i][0] = random.nextInt(ScreenInfo.width * 3 / 2);
            }
        }
        if (!bossHelper.active) {
            bossHelper.setAnimation(1, -1);
        }
        // Scrolling stops once lastTextRowY is at or below four fifths of the screen height.
        // storyScrollTime then no longer advances, so the two-second wait counts from the last scroll
        // step.
        if (lastTextRowY <= ScreenInfo.height * 4 / 5) {
            storyScrolling = false;
            // ORs in 0x40000, which equals the 262144 tested by isPressed in handleStoryTextKeys, two
            // seconds after scrolling has stopped.
            if (System.currentTimeMillis() - storyScrollTime >= 2000L) {
                KeyInput.pressedKeys |= 0x40000;
            }
        }
        // While storyScrolling is true the text row moves up 3 px every 60 ms, about 50 px per second.
        if (System.currentTimeMillis() - storyScrollTime >= 60L && storyScrolling) {
            storyScrollTime = System.currentTimeMillis();
            storyScrollY -= 3;
        }
    }

    private void handleStoryTextKeys() {
        // storyIndex 0 moves on to state 19 with the faceSprites set up. Any other storyIndex returns to
        // the menu with menuIndex 2 and menu music. In both cases the starfield assets are released first.
        if (KeyInput.isPressed(262144)) {
            if (storyIndex == 0) {
                currentStage = 19;
                releaseStoryText();
                initBriefing();
            } else {
                currentStage = 1;
                releaseStoryText();
                setMenuMode(0);
                menuIndex = 2;
                currentMusic = "menu";
                if (soundEnabled) {
                    playMusic(currentMusic, 255, -1);
                }
            }
        }
        KeyInput.clearKeys();
    }

    private void paintStoryText(Graphics graphics) {
        for (int i = 0; i < tileRows; i++) {
            for (int j = 0; j < tileColumns; j++) {
                ImageBank.draw(graphics, 1322, j * 32, i * 32, 0);
            }
        }
        graphics.setColor(0xFFFFFF);
        if (storyIndex == 0) {
            drawWrappedText(graphics, introText, 15, ScreenInfo.height / 2, ScreenInfo.width - 30, ScreenInfo.height / 2 - ImageBank.get(51).getHeight(), storyScrollY, 1);
        } else {
            drawWrappedText(graphics, endingText, 15, ScreenInfo.height / 2, ScreenInfo.width - 30, ScreenInfo.height / 2 - ImageBank.get(51).getHeight(), storyScrollY, 1);
        }
        graphics.setColor(0);
        ImageBank.draw(graphics, 3026, ScreenInfo.width - ImageBank.get(3026).getWidth(), ScreenInfo.height - ImageBank.get(3026).getHeight(), 0);
        graphics.setColor(0);
        // Blacking out the upper part hides text that has scrolled above height/2 - 10 and leaves
        // a plain backdrop for the starfield.
        graphics.fillRect(0, 0, ScreenInfo.width, ScreenInfo.height / 2 - 10);
        // The clip is saved and restored so the starfield band limit does not affect later
        // drawing.
        int[] oldClip = new int[]{graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()};
        graphics.setClip(0, 5, ScreenInfo.width, ScreenInfo.height / 2 - 20);
        bossHelper.paint(graphics, 0);
        // Stars 0-9 use the last gem image and 10-19 the first. Indices outside the listed bands
        // fall through to gemIds[3].
        for (int i = 0; i < starPositions.length; i++) {
            if (i < 10) {
                ImageBank.draw(graphics, gemIds[4], starPositions[i][0], starPositions[i][1], 0);
                continue;
            }
            if (i >= 10 && i < 20) {
                ImageBank.draw(graphics, gemIds[0], starPositions[i][0], starPositions[i][1], 0);
                continue;
            }
            if (i >= 20 && i < 29) {
                ImageBank.draw(graphics, gemIds[1], starPositions[i][0], starPositions[i][1], 0);
                continue;
            }
            if (i >= 30 && i < 39) {
                ImageBank.draw(graphics, gemIds[2], starPositions[i][0], starPositions[i][1], 0);
                continue;
            }
            ImageBank.draw(graphics, gemIds[3], starPositions[i][0], starPositions[i][1], 0);
        }
        graphics.setClip(oldClip[0], oldClip[1], oldClip[2], oldClip[3]);
    }

    private void releaseStoryText() {
        if (bossHelper != null) {
            bossHelper.anim.release();
        }
        AssetCache.release(2751);
        AssetCache.release(2764);
        AssetCache.release(3026);
        AssetCache.release(1322);
        storyScrollTime = 0L;
        // starPositions and bossHelper end up null, so updateStoryText and paintStoryText must not run
        // until initStoryText is called again.
        starPositions = null;
        bossHelper = null;
    }

	////////////////////////////////////////////////////////////////////////
	//// ボタンの初期化
	//// -------------------------------------------------- //
	////////////////////////////////////////////////////////////////////////
	private void initBriefing() {
		briefingOffsetY = 0;
		// With no heroes the screen goes straight to state 13, the same steps as confirming in
		// handleBriefingKeys.
		if (Scene.heroIds.length == 0) {
			currentStage = 13;
			startMapPreview();
			releaseBriefing();
			startTime = System.currentTimeMillis();
		} else {
			faceSprites = new Sprite[Scene.heroIds.length];
			for (int i = 0; i < faceSprites.length; i++) {
				// Every id in Scene.heroIds must be a key in Scene.enemyTable.entries.
				short imageId = ((Hero) Scene.enemyTable.entries
						.get(new Short(Scene.heroIds[i]))).imageId;

				faceSprites[i] = new Sprite(ImageBank.loadAnimation(imageId), 0, 0,
						-1);
				faceSprites[i].setAnimation(2, -1);
				faceSprites[i].x = ScreenInfo.width / 2;
				// Faces are stacked 55 px apart.
				faceSprites[i].y = ScreenInfo.height / 5 + i * 55 + 50 + briefingOffsetY;
				// If several heroes have creditFlag 1, creditUnit ends up on the last of them.
				if (((Hero) Scene.enemyTable.entries
						.get(new Short(Scene.heroIds[i]))).creditFlag == 1) {
					creditUnit = new Sprite(ImageBank.loadAnimation(1429), 0, 0);
					creditUnit.x = faceSprites[i].x;
					creditUnit.y = faceSprites[i].y;
					creditUnit.setAnimation(1, -1);
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////////
	//// ボタンの更新
	//// -------------------------------------------------- //
	////////////////////////////////////////////////////////////////////////
	/**
	 * ボタンの更新
	 * <P>
	 * ボタンの内容の更新を行う.
	 */
	private void updateBriefing() {
		// Valid only while faceSprites is non-null; releaseBriefing sets it to null.
		for (int i = 0; i < faceSprites.length; i++)
			faceSprites[i].update();
		if (creditUnit != null)
			creditUnit.update();
	}

	private void handleBriefingKeys() {
		if (KeyInput.isPressed(65536) || KeyInput.isPressed(131072)) {
			// In this case the purchase message is shown in state 23 instead of moving on.
			if (isLocked() && Scene.chapter == 1 && Scene.level == 2) {
				returnStage = 1;
				currentStage = 23;
				openSmsCharge(0, 4);

				messageText = buildChargeText(roleNames[0], (short) 0, 4);
			} else {
				currentStage = 13;
				startMapPreview();
				releaseBriefing();
				startTime = System.currentTimeMillis();
			}
		}
		KeyInput.isPressed(2);
		KeyInput.isPressed(1);
		// Keys are cleared on every call so a press is not handled again next frame.
		KeyInput.clearKeys();
	}

	private void paintBriefing(Graphics g) {
		drawBattle(g);

		BattleCanvas.drawPanelFrame(g, 7, 7, 15, ScreenInfo.height / 15, 1, 0);
		ImageBank.draw(g, 54, 5, ScreenInfo.height
				- ImageBank.get(54).getHeight() + 2, 0);

		// 文字描画
		g.setColor(0xffffff);
		if (creditUnit != null)
			creditUnit.paint(g, 0);

		if (faceSprites != null) {
			faceSprites[0].paint(g, 0);
			// The description starts 20 px below the first face and is limited to four lines.
			if(((Hero) Scene.enemyTable.entries.get(new Short(Scene.heroIds[0]))).description!=null)
			drawWrappedText(g, ((Hero) Scene.enemyTable.entries
					.get(new Short(Scene.heroIds[0]))).description, 30,
					ScreenInfo.height / 5 + 60 + 10 + briefingOffsetY,
					ScreenInfo.width - 60, 4 * font.getHeight() + 10, 0,
					1);
		}
	}

	private void releaseBriefing() {
		if (faceSprites != null && faceSprites[0] != null)
			faceSprites[0].anim.release();
		if (creditUnit != null)
			creditUnit.anim.release();
		// Nulling after release makes paintBriefing skip the faces and keeps the same actors from
		// being released again.
		faceSprites = null;
		creditUnit = null;
	}

	public final void startDeadline() {
		// The deadline is set only once: 180000 ms, 3 minutes from the first call. Later calls
		// change nothing until creditTime is back to 0.
		if (creditTime == 0) {
			creditTime = System.currentTimeMillis();
			creditTime += 180000;
		}
	}

	////////////////////////////////////////////////////////////////////////
	//// 文字列描画
	//// -------------------------------------------------- //
	////////////////////////////////////////////////////////////////////////
	/**
	 * 文字列の描画
	 * <p>
	 * 文字列を表示領域内に描画する. 横幅を超えると折り返し, \nで改行する. \nは描画されない.
	 * 
	 * @param g
	 *            描画用グラフィック
	 * @param message
	 *            表示文字列
	 * @param startX
	 *            表示開始X座標
	 * @param startY
	 *            表示開始Y座標
	 * @param maxWidth
	 *            表示領域の横幅
	 * @param maxHeight
	 *            表示領域の縦幅
	 * @param offset
	 *            開始位置の下へのずらし量
	 * @param offsetUnit
	 *            ずらし量の単位. 0なら行数, 1ならドット数
	 */
	public final void drawWrappedText(Graphics g, String message, int startX,
			int startY, int maxWidth, int maxHeight, int offset, int offsetUnit) {
		// Text is clipped to the box, two pixels shorter than maxHeight, so the caller's clip is
		// saved here and restored at the end.
		int[] clip = { g.getClipX(), g.getClipY(), g.getClipWidth(),
				g.getClipHeight() };
		g.setClip(startX, startY, maxWidth, maxHeight - 2);
		g.setFont(font);

		int drawX = startX;
		int drawY = startY;
		if (offsetUnit == 0)
			drawY += font.getHeight() * offset;
		else if (offsetUnit == 1)
			drawY += offset;

		// 文字描画
		char[] chars = message.toCharArray();

		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == '\n') {
				drawX = startX;
				// An explicit newline adds 2 px of extra spacing; an automatic wrap does not.
				drawY += font.getHeight() + 2;
				continue;
			}
			// Wraps before a character that would pass maxWidth. A character wider than maxWidth
			// is still drawn, alone on its row.
			if (drawX + font.charWidth(chars[i]) - startX > maxWidth) {
				drawX = startX;
				drawY += font.getHeight();
			}
			g.drawChar(chars[i], drawX, drawY, Graphics.LEFT | Graphics.TOP);
			drawX += font.charWidth(chars[i]);

		}
		// Top Y of the last row drawn, for placing content below the text.
		lastTextRowY = drawY;

		g.setClip(clip[0], clip[1], clip[2], clip[3]);
	}

	///
	///////////////////////////////////////////////////////////////
	//// 数字の表示
	///
	///////////////////////////////////////////////////////////////

	/**
	 * 数字を描画
	 * <p>
	 * 数字を画像で描画する
	 * 
	 * @param n
	 *            描画する数値
	 * @param g
	 *            描画用グラフィック
	 * @param x
	 *            描画するx座標
	 * @param y
	 *            描画するy座標
	 * @param digitStyle
	 *            使う数字画像の種類(0--4)
	 * @param alignment
	 *            0なら先頭の桁から右へ, それ以外は末尾の桁から左へ描画する
	 * @return 桁数の13倍
	 */
	public static final int drawNumber(int n, Graphics g, int x, int y,
			int digitStyle, int alignment) {
		char[] digits = String.valueOf(n).toCharArray();
		int dx = 0;
		int width = 13;
		int height = 17;
		Image numberImage = null;
		if (digitStyle == 0) {
			width = 10;
			height = 10;
			numberImage = ImageBank.get(digitImageIds[0]).getImage();
		} else if (digitStyle == 1) {
			width = 16;
			height = 15;
			numberImage = ImageBank.get(digitImageIds[1]).getImage();
		}
		if (digitStyle == 2) {
			width = 8;
			height = 10;
			numberImage = ImageBank.get(digitImageIds[2]).getImage();
		}
		if (digitStyle == 3) {
			width = 8;
			height = 12;
			numberImage = ImageBank.get(digitImageIds[3]).getImage();
		}
		if (digitStyle == 4) {
			width = 7;
			height = 10;
			numberImage = ImageBank.get(digitImageIds[4]).getImage();
		}

		if (alignment == 0) {
			for (int i = 0; i < digits.length; i++) {
				// Skips anything that is not a digit, such as the minus sign of a negative n,
				// without moving dx.
				int digit = digits[i] - '0';
				if (0 <= digit && digit <= 9) {
					// The glyph strip holds digits 0 to 9 left to right, each width pixels wide.
					ImageBank.drawRegion(g, numberImage, digit * width, 0, width,
							height, 0, x + dx, y, 0);
					dx += width;
				}
			}
		} else {
			// Right-aligned mode: the last digit sits at x and earlier digits go leftwards.
			for (int i = digits.length - 1; i >= 0; i--) {
				int digit = digits[i] - '0';
				if (0 <= digit && digit <= 9) {
					ImageBank.drawRegion(g, numberImage, digit * width, 0, width,
							height, 0, x + dx, y, 0);
					dx -= width;
				}
			}
		}
		// Always 13 per character, a minus sign included, whatever glyph width was used.
		return ((13) * (digits.length));
	}

	////////////////////////////////////////////////////////////////////////
	//// 特殊描画関数
	//// -------------------------------------------------- //
	////////////////////////////////////////////////////////////////////////
	/**
	 * 半透明の長方形を描画
	 * <p>
	 * 半透明の画像を作成し, 指定位置に描画する.
	 * 
	 * @param width
	 *            作成する半透明画像の横幅
	 * @param height
	 *            作成する半透明画像の縦幅
	 * @param x
	 *            描画するX座標
	 * @param y
	 *            描画するY座標
	 * @param colorType
	 *            色の種類. 0なら白, 1なら赤
	 */
	public static final void fillTranslucentRect(Graphics g, int width, int height,
			int x, int y, int colorType) {
		// Zero or negative sizes draw nothing. Otherwise a new width * height buffer and image are
		// built on every call.
		if (width > 0 && height > 0) {
			Image image = null;
			int[] buffer = new int[width * height];
			for (int i = 0; i < buffer.length; i++) {
				// Alpha 0x50 is 80 of 255, about 31% opacity. Any other colorType leaves pixels at
				// 0, fully transparent.
				if (colorType == 0)
					buffer[i] = 0x50FFFFFF;
				else if (colorType == 1)
					buffer[i] = 0x50ff0000;
			}
			try {
				image = Image.createRGBImage(buffer, width, height, true);
				g.drawImage(image, x, y, 0);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * 半透明の画像を作成する. 色の種類は0なら白, 1なら赤.
	 */
	public static final Image createTranslucentImage(int width, int height, int colorType) {
		if (width > 0 && height > 0) {
			Image image = null;
			int[] buffer = new int[width * height];
			for (int i = 0; i < buffer.length; i++) {
				if (colorType == 0)
					buffer[i] = 0x50FFFFFF;
				else if (colorType == 1)
					buffer[i] = 0x50ff0000;
			}
			try {
				image = Image.createRGBImage(buffer, width, height, true);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return image;
		}
		// Also returns null when image creation throws.
		return null;
	}

	/**
	 * スライダ(ゲージ)の描画.
	 * <p>
	 * num で指定した数だけゲージを表示する.
	 * 
	 * @param g
	 *            描画用グラフィック
	 * @param num
	 *            表示するゲージの数
	 * @param x
	 *            描画するx座標
	 * @param y
	 *            描画するy座標
	 */
	public static final void drawSlider(Graphics g, int num, int x, int y) {
		Image image = null;
		// ゲージ
		if (num > 0) {
			image = ImageBank.get(22).getImage();
			// Segments sit 15 px apart, starting one frame-height in pixels right of x.
			for (int i = 0; i < num; i++) {
				ImageBank.drawRegion(g, image, 0, 5, ImageBank.get(22)
						.getWidth(), 20, 0, x
						+ ImageBank.get(22).getHeight() + i * 15, y, 0);
			}
		}
		ImageBank.draw(g, 22, x, y, 0);
		// A negative num draws no segments and puts the end piece at half that offset.
		if (num < 0)
			ImageBank.draw(g, 22,
					x + ImageBank.get(22).getHeight() / 2, y, 2);
		else
			ImageBank.draw(g, 22, x + ImageBank.get(22).getHeight()
					+ num * 15, y, 2);

	}

	/**
	 * パネル枠の描画.
	 * <p>
	 * パネルの縦横と左上のX座標、左上のY座標、タイプを指定すると パネルを描画する.
	 * 
	 * @param g
	 *            描画用グラフィック
	 * @param rows
	 *            縦の数
	 * @param columns
	 *            横の数
	 * @param x
	 *            描画するX座標
	 * @param y
	 *            描画するY座標
	 * @param mirroredCorner
	 *            上辺の左端(2)または右端(1)の描き方の指定
	 * @param kind
	 *            タイプの指定(0か1)
	 * 
	 */
	public static final void drawPanelFrame(Graphics g, int rows, int columns,
			int x, int y, int mirroredCorner, int kind) {
		short[] table = null;
		if (kind == 0)
			table = panelTileIds;
		else if (kind == 1)
			table = panelTileIds;
		// Tiles step 31 px across and 32 px down. table slots: 0 top-left, 1 top edge, 2
		// top-right, 3 left edge, 4 bottom-left, 5 interior, 6 bottom edge, 7 right edge, 8
		// bottom-right. Slot 9 is an extra piece drawn only on panels of at least 4x4 tiles.
		for (int v = 0; v < rows; v++) {
			for (int h = 0; h < columns; h++) {
				// 頂点の場合や端の場合などそれぞれのケースについて場合分け
				if (v == 0 && h == 0) {
					if (mirroredCorner != 2)
						ImageBank.draw(g, table[0], x, y, 0);
					else {
						ImageBank.draw(g, table[2], x + 1, y, 2);
						ImageBank.draw(g, table[1], x + 5, y, 2);
					}
				} else if (v == 0 && h == columns - 1) {
					// The right column is shifted 2 px left so it overlaps its neighbour.
					if (mirroredCorner != 1)
						ImageBank.draw(g, table[2], x + h * 31 - 2, y, 0);
					else
						ImageBank.draw(g, table[0], x + h * 31 - 10, y, 2);
				} else if (v == 0)
					ImageBank.draw(g, table[1], x + h * 31, y, 0);
				else if (h == 0 && v != 0 && v != rows - 1)
					ImageBank.draw(g, table[3], x, y + v * 32, 0);
				else if (h == columns - 1 && v != 0 && v != rows - 1)
					ImageBank.draw(g, table[7], x + h * 31 - 2, y + v
							* 32, 0);
				else if (v == rows - 1 && h == 0)
					ImageBank.draw(g, table[4], x, y + v * 32, 0);
				else if (v == rows - 1 && h == columns - 1) {
					ImageBank.draw(g, table[8], x + h * 31 - 2, y + v
							* 32, 0);
					if (columns >= 4 && rows >= 4)
						ImageBank.draw(g, table[9], x + (h - 2) * 31
								- 4, y + (v - 2) * 32 - 1, 0);
				} else if (v == rows - 1)
					ImageBank
							.draw(g, table[6], x + h * 31, y + v * 32, 0);
				else
					ImageBank.draw(g, table[5], x + h * 31, y + v * 32, 0);
			}
		}
	}

	//// スプラッシュ画面の画像のロード
	/**
	 * スプラッシュ画面の画像を読み込み, 表示位置を計算する.
	 */
	public static final boolean loadSplashImages() {

		// イメージの読み込み
		splashStep = 0;
		splashFrame = 0;
		// Resetting phase and frame above makes every splash start from phase 0.
		splashImage = ScreenInfo.loadImage("/L0.png");
		splashOverlay = ScreenInfo.loadImage("/L1.png");
		splashTitle = ScreenInfo.loadImage("/L2.png");
		splashFooter = ScreenInfo.loadImage("/L4.png");
		// オフセット算出
		splashHalfWidth = splashImage.getWidth() / 2;
		splashHeight = splashImage.getHeight();
		overlayFrameWidth = splashOverlay.getWidth() / 6;
		overlayHeight = splashOverlay.getHeight();
		titleStepWidth = splashTitle.getWidth() / 8;
		titleHeight = splashTitle.getHeight();
		footerHeight = splashFooter.getWidth();
		footerHeight = splashFooter.getHeight();
		splashFrameDelay = 120;
		splashStartTime = System.currentTimeMillis();
		return true;
	}

	////////////////////////////////////////////////////////////////////////
	//// スプラッシュ画面の描画
	//// -------------------------------------------------- //
	////////////////////////////////////////////////////////////////////////
	/**
	 * スプラッシュ画面の描画. <br>
	 * 段階ごとにロゴを描画し, 最後の段階が終わったらtrueを返す.
	 */
	public static final boolean drawSplash(Graphics g) {
		// 背景クリア
		g.setColor(0xffffff);
		g.fillRect(0, 0, ScreenInfo.width, ScreenInfo.width);
		// splashStep is the splash phase and splashFrame the frame within it. Phase 0 draws nothing and
		// phase 2 lasts one tick. Phases 1, 3, 4, 5 and 6 step through 3, 6, 10, 9 and 3 frames.
		switch (splashStep) {
		case 1: {
			Image logo = ScreenInfo.withAlpha(splashImage, 25 * (splashFrame + 1));
			Image foot = ScreenInfo.withAlpha(splashFooter, 25 * (splashFrame + 1));
			// Phases 1 to 4 draw the right half of splashImage; phases 5 to 7 draw the left half.
			ImageBank.drawRegion(g, logo, splashHalfWidth, 0, splashHalfWidth,
					splashHeight, 0,
					(ScreenInfo.width - splashHalfWidth) / 2, (ScreenInfo.height - splashHeight) / 2,
					0);
			g.drawImage(foot, 0, ScreenInfo.height - footerHeight, 0);

			break;
		}
		case 2:
			// ロゴ
			ImageBank.drawRegion(g, splashImage, splashHalfWidth, 0, splashHalfWidth,
					splashHeight, 0,
					(ScreenInfo.width - splashHalfWidth) / 2, (ScreenInfo.height - splashHeight) / 2,
					0);
			g.drawImage(splashFooter, 0, ScreenInfo.height - footerHeight, 0);
			break;
		case 3:
			ImageBank.drawRegion(g, splashImage, splashHalfWidth, 0, splashHalfWidth,
					splashHeight, 0,
					(ScreenInfo.width - splashHalfWidth) / 2, (ScreenInfo.height - splashHeight) / 2,
					0);
			g.drawImage(splashFooter, 0, ScreenInfo.height - footerHeight, 0);

			// splashOverlay holds 6 frames side by side, matching the width / 6 in loadSplashImages
			// and the 6 frames of phase 3.
			ImageBank.drawRegion(g, splashOverlay, overlayFrameWidth * splashFrame, 0,
					overlayFrameWidth, overlayHeight, 0,
					(ScreenInfo.width + splashHalfWidth) / 2 - overlayFrameWidth - 19,
					(ScreenInfo.height - splashHeight) / 2, 0);
			break;
		case 4:
			// ロゴ
			ImageBank.drawRegion(g, splashImage, splashHalfWidth, 0, splashHalfWidth,
					splashHeight, 0,
					(ScreenInfo.width - splashHalfWidth) / 2, (ScreenInfo.height - splashHeight) / 2,
					0);
			g.drawImage(splashFooter, 0, ScreenInfo.height - footerHeight, 0);
			ImageBank.drawRegion(g, ScreenInfo.withAlpha(splashImage, 10
					* (splashFrame + 1)), 0, 0, splashHalfWidth,
					splashHeight, 0,
					(ScreenInfo.width - splashHalfWidth) / 2, (ScreenInfo.height - splashHeight) / 2,
					0);
			break;
		case 5:
		case 6:
		case 7:
			// ロゴ
			ImageBank.drawRegion(g, splashImage, 0, 0, splashHalfWidth, splashHeight,
					0, (ScreenInfo.width - splashHalfWidth) / 2,
					(ScreenInfo.height - splashHeight) / 2, 0);
			g.drawImage(splashFooter, 0, ScreenInfo.height - footerHeight, 0);

			if (splashStep == 5)
				ImageBank.drawRegion(g, splashTitle, 0, 0, splashFrame * titleStepWidth,
						titleHeight, 0, (ScreenInfo.width - splashTitle
								.getWidth())
								/ 2 + splashHalfWidth / 8,
						(ScreenInfo.height + splashHeight) / 2 - titleHeight * 2
								/ 3, 0);
			else
				g.drawImage(splashTitle, (ScreenInfo.width - splashTitle.getWidth())
						/ 2 + splashHalfWidth / 8,
						(ScreenInfo.height + splashHeight) / 2 - titleHeight * 2
								/ 3, 0);

			break;
		default:
			break;
		}
		// Frames advance at most once per splashFrameDelay (120 ms), however often this is called.
		if (System.currentTimeMillis() - splashStartTime >= splashFrameDelay) {

			if (splashStep == 3) {

				splashFrame++;
				if (splashFrame == 6) {
					splashStep++;
					splashFrame = 0;
				}
			} else if (splashStep == 4) {
				splashFrame++;
				if (splashFrame == 10) {
					splashStep++;
					splashFrame = 0;
				}
			} else if (splashStep == 5) {
				splashFrame++;
				if (splashFrame == 9) {
					splashStep++;
					splashFrame = 0;
				}
			} else if (splashStep == 6) {
				splashFrame++;
				if (splashFrame > 2) {
					// The images are released when the splash ends, so loadSplashImages must run
					// again before another splash.
					splashStep = 0;
					splashFrame = 0;
					releaseSplashImages();
					return true;
				}
			} else {
				if (splashStep == 1) {
					splashFrame++;
					if (splashFrame == 3) {

						splashStep++;
						splashFrame = 0;
					}
				} else
					splashStep++;
			}

			splashStartTime = System.currentTimeMillis();
		}
		return false;
	}

	////////////////////////////////////////////////////////////////////////
	//// 画像の解放処理
	//// -------------------------------------------------- //
	////////////////////////////////////////////////////////////////////////
	/**
	 * スプラッシュ画面の画像を解放する.
	 */
	public static final void releaseSplashImages() {

		// 各イメージの解放を行う
		splashImage = null;
		splashOverlay = null;
		splashTitle = null;
		splashFooter = null;
	}

	/**
	 * 画面切り替え効果の開始. 0はブロック, 1は横帯, 2は縦帯.
	 */
	public static final void startTransition(byte type, boolean direction) {
		// 保存
		transitionType = type;
		transitionDirection = direction;

		switch (transitionType) {
		case 0: {
			// 準備
			if (transitionGrid != null)
				transitionGrid = null;
			transitionStepTime = 30L;
			transitionWaveDelay = 4;
			// 計算
			short columns = (short) (ScreenInfo.width / 35 + (ScreenInfo.width % 35 != 0 ? 1
					: 0));
			short rows = (short) (ScreenInfo.height / 35 + (ScreenInfo.height
					% 35 != 0 ? 1 : 0));
			transitionGrid = new short[] { 35, 35, columns, rows };
			break;
		}
		case 1: {
			// 準備
			if (transitionGrid != null)
				transitionGrid = null;
			transitionStepTime = 50L;
			transitionWaveDelay = 2;
			// 計算
			short rows = (short) (ScreenInfo.height / 20 + (ScreenInfo.height % 20 != 0 ? 1
					: 0));
			transitionGrid = new short[] { ScreenInfo.width, 20, 1, rows };
			break;
		}
		case 2: {
			// 準備
			if (transitionGrid != null)
				transitionGrid = null;
			transitionStepTime = 50L;
			transitionWaveDelay = 2;
			// 計算
			short columns = (short) (ScreenInfo.width / 20 + (ScreenInfo.width % 20 != 0 ? 1
					: 0));
			transitionGrid = new short[] { 20, ScreenInfo.height, columns, 1 };
			break;
		}
		default:
			break;
		}
		transitionStartTime = System.currentTimeMillis();
	}

	/**
	 * 画面切り替え効果の描画. 効果が終わったらfalseを返す.
	 */
	public static final boolean drawTransition(Graphics g) {

		// deltaTime counts steps of transitionStepTime ms since startTransition, which must run
		// first. It sets transitionStepTime (the divisor), transitionWaveDelay (the step delay
		// between neighbouring diagonals) and transitionGrid as {cell width, cell height, columns,
		// rows}.
		int deltaTime = (int) ((System.currentTimeMillis() - transitionStartTime) / transitionStepTime);
		g.setColor(0x000000);
		switch (transitionType) {
		case 0:
			if (transitionDirection) {
				for (int i = 0; i < transitionGrid[2 + 1]; i++) {
					for (int j = 0; j < transitionGrid[2]; j++) {
						// Cells start on a diagonal wave from the top-left. Cell (i, j) waits (i +
						// j) * transitionWaveDelay steps, then grows from its centre by one pixel per step
						// until it fills the cell.
						int dt = deltaTime - (i + j) * transitionWaveDelay;
						if (dt > 0) {
							int width = (dt > transitionGrid[0] ? transitionGrid[0] : dt);
							int height = (dt > transitionGrid[1] ? transitionGrid[1] : dt);
							g.fillRect(j * transitionGrid[0] + (transitionGrid[0] - width)
									/ 2, i * transitionGrid[1]
									+ (transitionGrid[1] - height) / 2, width, height);
						}
					}
				}
			} else {
				for (int i = 0; i < transitionGrid[2 + 1]; i++) {
					for (int j = 0; j < transitionGrid[2]; j++) {
						// In the other direction the wave starts at the bottom-right cell, whose
						// delay works out to 0. Each cell starts fully drawn and shrinks to
						// nothing.
						int dt = deltaTime
								- (transitionGrid[2 + 1] - i + transitionGrid[2] - j - 2)
								* transitionWaveDelay;
						if (dt <= 0) {
							g.fillRect(j * transitionGrid[0], i * transitionGrid[1],
									transitionGrid[0], transitionGrid[1]);
							continue;
						}
						int width = transitionGrid[0]
								- (dt > transitionGrid[0] ? transitionGrid[0] : dt);
						int height = transitionGrid[1]
								- (dt > transitionGrid[1] ? transitionGrid[1] : dt);
						g.fillRect(j * transitionGrid[0] + (transitionGrid[0] - width) / 2, i
								* transitionGrid[1] + (transitionGrid[1] - height) / 2, width,
								height);
					}
				}
			}
			// 最後のブロックまで変化し終わったら終了
			if (deltaTime - (transitionGrid[2 + 1] + transitionGrid[2] - 2) * transitionWaveDelay >= transitionGrid[0]
					&& deltaTime - (transitionGrid[2 + 1] + transitionGrid[2] - 2) * transitionWaveDelay >= transitionGrid[1])
				return false;
			break;

		case 1:
			if (transitionDirection) {
				for (int i = 0; i < transitionGrid[2 + 1]; i++) {
					for (int j = 0; j < transitionGrid[2]; j++) {
						int dt = deltaTime - (i + j) * transitionWaveDelay;
						if (dt > 0) {
							int width = transitionGrid[0];
							int height = (dt > transitionGrid[1] ? transitionGrid[1] : dt);
							g.fillRect(j * transitionGrid[0] + (transitionGrid[0] - width)
									/ 2, i * transitionGrid[1]
									+ (transitionGrid[1] - height) / 2, width, height);
						}
					}
				}
			} else {
				for (int i = 0; i < transitionGrid[2 + 1]; i++) {
					for (int j = 0; j < transitionGrid[2]; j++) {
						int dt = deltaTime
								- (transitionGrid[2 + 1] - i + transitionGrid[2] - j - 2)
								* transitionWaveDelay;
						if (dt <= 0) {
							g.fillRect(j * transitionGrid[0], i * transitionGrid[1],
									transitionGrid[0], transitionGrid[1]);
							continue;
						}
						int width = transitionGrid[0];
						int height = transitionGrid[1]
								- (dt > transitionGrid[1] ? transitionGrid[1] : dt);
						g.fillRect(j * transitionGrid[0] + (transitionGrid[0] - width) / 2, i
								* transitionGrid[1] + (transitionGrid[1] - height) / 2, width,
								height);
					}
				}
			}
			// Bands span the whole cell width, so only the height has to finish.
			if (deltaTime - (transitionGrid[2 + 1] + transitionGrid[2] - 2) * transitionWaveDelay >= transitionGrid[1])
				return false;
			break;

		case 2:
			if (transitionDirection) {
				for (int i = 0; i < transitionGrid[2 + 1]; i++) {
					for (int j = 0; j < transitionGrid[2]; j++) {
						int dt = deltaTime - (i + j) * transitionWaveDelay;
						if (dt > 0) {
							int width = (dt > transitionGrid[0] ? transitionGrid[0] : dt);
							int height = transitionGrid[1];
							g.fillRect(j * transitionGrid[0] + (transitionGrid[0] - width)
									/ 2, i * transitionGrid[1]
									+ (transitionGrid[1] - height) / 2, width, height);
						}
					}
				}
			} else {
				for (int i = 0; i < transitionGrid[2 + 1]; i++) {
					for (int j = 0; j < transitionGrid[2]; j++) {
						int dt = deltaTime
								- (transitionGrid[2 + 1] - i + transitionGrid[2] - j - 2)
								* transitionWaveDelay;
						if (dt <= 0) {
							g.fillRect(j * transitionGrid[0], i * transitionGrid[1],
									transitionGrid[0], transitionGrid[1]);
							continue;
						}
						int width = transitionGrid[0]
								- (dt > transitionGrid[0] ? transitionGrid[0] : dt);
						int height = transitionGrid[1];
						g.fillRect(j * transitionGrid[0] + (transitionGrid[0] - width) / 2, i
								* transitionGrid[1] + (transitionGrid[1] - height) / 2, width,
								height);
					}
				}
			}
			// Bands span the whole cell height, so only the width has to finish.
			if (deltaTime - (transitionGrid[2 + 1] + transitionGrid[2] - 2) * transitionWaveDelay >= transitionGrid[0])
				return false;
			break;

		default:
			break;
		}
		return true;
	}

	private void saveProgress(int value) {
		// Negative values are never written to slot 1.
		if (value >= 0)
			writeInt(1, value);
	}

	private int loadProgress() {
		return readInt(1);
	}

	private void markTutorialDone() {
		writeInt(2, 1);
	}

    private int getTutorialStep() {
        return readInt(2);
    }

    // Item ids 9..11 are kept in records 3..5.
    private short[] getOwnedItems() {
        int count = 0;
        for (int i = 0; i < 3; i++) {
            if (readInt(i + 3) > 0) {
                count++;
            }
        }
        if (count > 0) {
            short[] items = new short[count];
            int index = 0;
            for (int i = 0; i < 3; i++) {
                if (readInt(i + 3) > 0) {
                    items[index] = (short) (9 + i);
                    index++;
                }
            }
            return items;
        }
        return null;
    }

    /**
     * This returns null when all three items are owned. An unreadable record counts as missing.
     */
    private short[] getMissingItems() {
        int count = 0;
        for (int i = 0; i < 3; i++) {
            if (readInt(i + 3) == 0) {
                count++;
            }
        }
        if (count > 0) {
            short[] items = new short[count];
            int index = 0;
            for (int i = 0; i < 3; i++) {
                if (readInt(i + 3) == 0) {
                    items[index] = (short) (9 + i);
                    index++;
                }
            }
            return items;
        }
        return null;
    }

    private void markOwned(int itemId) {
        writeInt(itemId - 6, 1);
    }

    private void setUnlocked() {
        writeInt(6, 1);
    }

    private boolean isLocked() {
        if (readInt(6) > 0) {
            return false;
        }
        return true;
    }

    private void loadHighScores() {
        for (int i = 7; i < 17; i++) {
            rankNames[i - 7] = readString(i);
        }
        for (int i = 17; i < 27; i++) {
            rankScores[i - 17] = readInt(i);
        }
        for (int i = 27; i < 37; i++) {
            rankLevels[i - 27] = (byte) readInt(i);
        }
    }

    /**
     * This walks up from the bottom. Each slot the score beats moves down one place, and the score
     * takes its position, so the old last entry drops out. For example, 55000 against the default
     * table stops below 60000 and ends in slot 4. A tie does not move above the existing entry.
     */
    public final void insertHighScore() {
        for (int i = 8; i >= 0; i--) {
            if (runScore <= rankScores[i]) {
                saveHighScores();
                return;
            }
            rankScores[i + 1] = rankScores[i];
            rankNames[i + 1] = rankNames[i];
            // Entries pushed down get flag 1, and the new entry gets flag 0.
            rankLevels[i + 1] = 1;
            rankScores[i] = runScore;
            rankNames[i] = playerName;
            rankLevels[i] = 0;
        }
        saveHighScores();
    }

    private void saveHighScores() {
        for (int i = 7; i < 17; i++) {
            writeString(i, rankNames[i - 7]);
        }
        for (int i = 17; i < 27; i++) {
            writeInt(i, rankScores[i - 17]);
        }
        for (int i = 27; i < 37; i++) {
            writeInt(i, rankLevels[i - 27]);
        }
    }

    private int getPurchaseCount() {
        return readInt(38);
    }

    /**
     * The count is capped at 9. Once it reaches 9 this returns false without writing.
     */
    private boolean addPurchase() {
        int count = readInt(38);
        if (count >= 9) {
            return false;
        }
        writeInt(38, count + 1);
        return true;
    }

    private int readValue(int index) {
        return readInt(index);
    }

    /**
     * No upper limit is applied to the total.
     */
    private void addFiveCharges(int index) {
        writeInt(index, readInt(index) + 5);
    }

    /**
     * The count never goes below 0, and nothing is written when it is already 0.
     */
    private void useCharge(int index) {
        int count = readInt(index);
        if (count > 0) {
            writeInt(index, count - 1);
        }
    }

    /**
     * Once set, the flag is not rewritten.
     */
    private void enableBonus() {
        if (readInt(40) >= 1) {
            return;
        }
        writeInt(40, 1);
    }

    private boolean isBonusEnabled() {
        if (readInt(40) >= 1) {
            return true;
        }
        return false;
    }

    private boolean isFirstLaunch() {
        if (readInt(41) >= 1) {
            return false;
        }
        return true;
    }

    private void markLaunched() {
        writeInt(41, 1);
    }

    // Each hero is stored as three shorts: sprite id, type id, level.
    private void saveHeroes() {
        short[] values = new short[3 * placedHeroes.size()];
        int index = 0;
        heroEnumeration = placedHeroes.elements();
        while (heroEnumeration.hasMoreElements()) {
            selectedHero = (Hero) heroEnumeration.nextElement();
            values[index] = selectedHero.getSprites()[0].cell;
            values[index + 1] = selectedHero.typeId;
            values[index + 2] = (short) selectedHero.level;
            index += 3;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < values.length; i++) {
                out.writeShort(values[i]);
            }
            out.flush();
            byte[] data = bytes.toByteArray();
            recordStore.setRecord(43, data, 0, data.length);
            bytes.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadHeroes() {
        byte[] data = {0};
        short[] values = new short[0];
        try {
            data = recordStore.getRecord(43);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            // An odd trailing byte is ignored. If the record could not be read, `data` stays one
            // byte long, and the int 0 that resetSavedHeroes writes holds no whole hero either, so
            // this returns and leaves placedHeroes untouched.
            if ((values = new short[data.length / 2]).length < 3) {
                return;
            }
            for (int i = 0; i < values.length; i++) {
                values[i] = in.readShort();
            }
            in.close();
            bytes.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        placedHeroes.clear();
        // This steps three shorts per hero: sprite id, type id, level.
        for (int i = 0; i < values.length; i += 2, i++) {
            selectedHero = new Hero();
            selectedHero = ((Hero) scene.heroTable.get(new Short(Short.parseShort(new StringBuffer().append(values[i + 1]).append("").toString()))))
                    .copyTo(selectedHero);
            selectedHero.summonTime = System.currentTimeMillis();
            selectedHeroSprite = selectedHero.getSprites()[0];
            // The id was saved as a short but is narrowed to a byte here, and the map key below is
            // parsed as a byte. Ids must lie in -128..127 or parseByte throws.
            selectedHeroSprite.cell = (byte) values[i];
            selectedHeroSprite.setAnimation(0, -1);
            scene.slots[selectedHeroSprite.cell] = 2;
            selectedHero.skills = new Actor[selectedHero.skillIds.length];
            for (int j = 0; j < selectedHero.skillIds.length; j++) {
                selectedHero.skills[j] = new Actor();
                selectedHero.skills[j] = ((Actor) scene.skillTable.entries.get(new Short(selectedHero.skillIds[j]))).copyTo(selectedHero.skills[j]);
            }
            // Keep drawOrder sorted ascending.
            Integer order = new Integer(selectedHeroSprite.cell * 100);
            if (!drawOrder.isEmpty()) {
                for (int j = 0; j < drawOrder.size(); j++) {
                    if (((Integer) drawOrder.elementAt(j)).intValue() > order.intValue()) {
                        drawOrder.insertElementAt(order, j);
                        break;
                    }
                    if (j + 1 == drawOrder.size()) {
                        drawOrder.addElement(order);
                        break;
                    }
                }
            } else {
                drawOrder.addElement(order);
            }
            placedCount++;
            selectedHero.level = values[i + 2];
            placedHeroes.put(new Byte(Byte.parseByte(new StringBuffer().append(values[i]).append("").toString())), selectedHero);
        }
    }

    /**
     * This overwrites records 42 to 47 with a 4-byte int 0, including records 43 and 47, which
     * otherwise hold hero triples and the two position bytes.
     */
    private void resetSavedHeroes() {
        for (int i = 42; i < 48; i++) {
            writeInt(i, 0);
        }
    }

    private void saveMapId(int value) {
        writeInt(44, value);
    }

    private int getSavedMapId() {
        return readInt(44);
    }

    private void saveEnergy(int value) {
        // A negative value is ignored and the previously stored energy is kept.
        if (value >= 0) {
            writeInt(45, value);
        }
    }

    private int getSavedEnergy() {
        return readInt(45);
    }

    /**
     * Record 47 holds two raw bytes, not an int, so it must not be read with readInt.
     */
    private void saveChapterLevel(byte chapterNumber, byte levelNumber) {
        byte[] data = new byte[2];
        data[0] = chapterNumber;
        data[1] = levelNumber;
        try {
            recordStore.setRecord(47, data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This returns null if the record cannot be read.
     */
    private byte[] loadChapterLevel() {
        byte[] data = null;
        try {
            data = recordStore.getRecord(47);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    // Creates the record layout with default values on first run.
    public final void initRecords() {
        // Opening with create set to false throws when the store does not exist, which is how a
        // first run is detected.
        if (!openExisting(storeName)) {
            openOrCreate(storeName);
            addEmptyRecord();
            writeInt(1, 0);
            for (int i = 2; i < 7; i++) {
                addEmptyRecord();
                writeInt(i, 0);
            }
            for (int i = 7; i < 17; i++) {
                addEmptyRecord();
                writeString(i, "player");
            }
            for (int i = 17; i < 27; i++) {
                addEmptyRecord();
                writeInt(i, rankScores[i - 17]);
            }
            for (int i = 27; i < 37; i++) {
                addEmptyRecord();
                writeInt(i, 2);
            }
            addEmptyRecord();
            writeInt(37, 2);
            addEmptyRecord();
            writeInt(38, 0);
            addEmptyRecord();
            writeInt(39, 2);
            for (int i = 40; i < 48; i++) {
                addEmptyRecord();
                writeInt(i, 0);
            }
            return;
        }
        openOrCreate(storeName);
    }

    private boolean openExisting(String name) {
        try {
            recordStore = RecordStore.openRecordStore(name, false);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void openOrCreate(String name) {
        try {
            recordStore = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void closeRecordStore() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int addEmptyRecord() {
        byte[] data = {0};
        try {
            return recordStore.addRecord(data, 0, data.length);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The string is stored with writeUTF, which puts a 2-byte length before the text, so it must
     * be read back with readUTF. A failure to set the record is silently dropped.
     */
    private void writeString(int index, String value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(value);
            byte[] data = bytes.toByteArray();
            try {
                recordStore.setRecord(index, data, 0, data.length);
            } catch (Exception e) {}
            bytes.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void writeInt(int index, int value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(value);
            out.flush();
            byte[] data = bytes.toByteArray();
            recordStore.setRecord(index, data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any failure, including a record shorter than 4 bytes, yields 0. Callers cannot tell a stored
     * 0 from an error.
     */
    private int readInt(int index) {
        try {
            byte[] record = recordStore.getRecord(index);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bytes);
            return in.readInt();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    private String readString(int index) {
        try {
            byte[] record = recordStore.getRecord(index);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bytes);
            String value = in.readUTF();
            bytes.close();
            in.close();
            return value;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // Updates the charge record of the given item, or appends a new one.
    public final void saveChargeState(String storeName, int itemId) {
        if (!recordHelper.open(storeName)) {
            recordHelper.create(storeName);
        }
        int index = 2;
        // Charge records start at ID 2, and the scan stops at the first ID with no record. Each
        // record holds: short item id, boolean free flag, then (only when the flag is set) a byte
        // of free messages sent and two UTF strings, then a byte of paid messages sent, a byte of
        // paid message count, an int price and three UTF strings.
        for (byte[] data = recordHelper.getRecord(2); data != null; data = recordHelper.getRecord(index)) {
            if (data != null) {
                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(bytes);
                try {
                    if (in.readShort() == itemId) {
                        // Only the two sent counters are replaced. Every other field is read and
                        // copied back in the written order, so the field order here must match the
                        // write path below and loadChargeState.
                        boolean hasFree = in.readBoolean();
                        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
                        DataOutputStream out = new DataOutputStream(outBytes);
                        out.writeShort(itemId);
                        out.writeBoolean(hasFree);
                        if (hasFree) {
                            in.readByte();
                            out.writeByte(sendType);
                            out.writeUTF(in.readUTF());
                            out.writeUTF(in.readUTF());
                        }
                        in.readByte();
                        out.writeByte(sendCount);
                        out.writeByte(in.readByte());
                        out.writeInt(in.readInt());
                        out.writeUTF(in.readUTF());
                        out.writeUTF(in.readUTF());
                        out.writeUTF(in.readUTF());
                        recordHelper.setRecord(index, outBytes.toByteArray());
                        try {
                            in.close();
                            out.close();
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            index++;
        }
        // No record matched, so `index` is the first empty ID after the run and the new record is
        // appended there.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeShort(itemId);
            if (sendPending) {
                out.writeBoolean(true);
                out.writeByte(sendType);
                out.writeUTF(smsAddress);
                out.writeUTF(smsBody);
            } else {
                out.writeBoolean(false);
            }
            out.writeByte(sendCount);
            out.writeByte(sendState);
            out.writeInt(sendResult);
            out.writeUTF(smsPrompt);
            out.writeUTF(smsTitle);
            out.writeUTF(smsNote);
            recordHelper.setRecord(index, bytes.toByteArray());
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        recordHelper.close();
    }

    public final boolean loadChargeState(String storeName, int itemId) {
        boolean found = false;
        if (!recordHelper.open(storeName)) {
            recordHelper.create(storeName);
        }
        int index = 2;
        for (byte[] data = recordHelper.getRecord(2); data != null; data = recordHelper.getRecord(index)) {
            if (data != null) {
                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(bytes);
                try {
                    // Fields must be read in exactly the order saveChargeState writes them. A
                    // record for another item is skipped after reading only its id.
                    if (in.readShort() == itemId) {
                        sendPending = in.readBoolean();
                        if (sendPending) {
                            sendType = in.readByte();
                            smsAddress = in.readUTF();
                            smsBody = in.readUTF();
                        }
                        sendCount = in.readByte();
                        sendState = in.readByte();
                        sendResult = in.readInt();
                        smsPrompt = in.readUTF();
                        smsTitle = in.readUTF();
                        smsNote = in.readUTF();
                        found = true;
                        try {
                            in.close();
                            break;
                        } catch (IOException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            index++;
        }
        recordHelper.close();
        return found;
    }

    // Removes the item's record by shifting the following records down one place.
    public final void deleteChargeState(String storeName, int itemId) {
        if (!recordHelper.open(storeName)) {
            recordHelper.create(storeName);
        }
        int index = 2;
        for (byte[] data = recordHelper.getRecord(2); data != null; data = recordHelper.getRecord(index)) {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            try {
                if (in.readShort() == itemId) {
                    int next = index + 1;
                    for (byte[] nextData = recordHelper.getRecord(next); nextData != null; nextData = recordHelper.getRecord(next)) {
                        recordHelper.setRecord(next - 1, nextData);
                        next++;
                    }
                    recordHelper.deleteRecord(next - 1);
                    try {
                        in.close();
                        break;
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            index++;
        }
        recordHelper.close();
    }

    public final String buildChargeText(String itemName, short itemId, int price) {
        StringBuffer buffer = new StringBuffer();
        // With no stored state for this item, the charge data is fetched again and both sent
        // counters restart at 0.
        if (!loadChargeState(chargeStoreName, itemId)) {
            String itemCode = null;
            // Only ids 0 to 6 get a code; any other id passes null as the item code.
            switch (itemId) {
                case 0:
                    itemCode = "00";
                    break;
                case 1:
                    itemCode = "01";
                    break;
                case 2:
                    itemCode = "02";
                    break;
                case 3:
                    itemCode = "03";
                    break;
                case 4:
                    itemCode = "04";
                    break;
                case 5:
                    itemCode = "05";
                    break;
                case 6:
                    itemCode = "06";
                    break;
                default:
                    break;
            }
            String serviceCode = "581";
            String channelCode = "005";
            ChargeInfo info = Billing.getChargeInfo(serviceCode, channelCode, itemCode, "108", String.valueOf(price));
            sendPending = info.freeNumber != null;
            smsAddress = info.freeNumber;
            sendType = 0;
            smsBody = info.freeContent;
            sendCount = 0;
            sendResult = info.price;
            sendState = (byte) info.messageCount;
            smsPrompt = info.paidNumber;
            smsTitle = info.paidContent;
            smsNote = info.notice;
        }
        buffer.append("\u8d2d\u4e70");
        buffer.append(itemName);
        buffer.append("\uff0c\u60a8\u9700\u8981\u82b1\u8d39");
        buffer.append(price);
        buffer.append("\u5143\uff0c\u9700\u53d1\u9001");
        if (sendPending) {
            buffer.append("1");
            buffer.append("\u6761\u514d\u8d39\u77ed\u4fe1\u548c");
        }
        buffer.append(sendState);
        buffer.append("\u6761\u6536\u8d39\u77ed\u4fe1\uff0c");
        buffer.append(sendResult);
        buffer.append("\u5143/\u6761\uff0c\u5408\u8ba1");
        buffer.append(price);
        buffer.append("\u5143(\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c");
        buffer.append("\u5ba2\u670d\u7535\u8bdd\uff1a0000-1234567\n");
        buffer.append(new StringBuffer().append(smsNote).append("\n").toString());
        buffer.append("\u60a8\u5df2\u7ecf\u53d1\u9001");
        // The byte operands are promoted to int by `+`, so the count is appended as digits rather
        // than as a character.
        buffer.append((sendPending ? sendType : (byte) 0) + sendCount);
        buffer.append("\u6761\u77ed\u4fe1");
        if (sendPending) {
            buffer.append("\uff0c\u7b2c\u4e00\u6761\u514d\u8d39\u77ed\u4fe1\u662f\u7528\u6765\u63a5\u6536\u514d\u8d39\u6e38\u620f\u4fe1\u606f\u3002");
            buffer.append("\u8fd8\u9700\u53d1\u9001");
            // The free message counts as one extra message. For example, with 2 paid messages, 1
            // free sent and 1 paid sent, 2 + 1 - 1 - 1 = 1 message is still due.
            buffer.append(sendState + 1 - sendType - sendCount);
            buffer.append("\u6761\u77ed\u4fe1\n");
        } else {
            buffer.append("\u3002");
            buffer.append("\u8fd8\u9700\u53d1\u9001");
            buffer.append(sendState - sendCount);
            buffer.append("\u6761\u77ed\u4fe1\n");
        }
        return buffer.toString();
    }

  /**
   * Places the cursor and every placed unit for the current camera, as the battle tick does, so the
   * map preview shows them where they stand while it scrolls.
   */
  private final void updateView()
  {
    setSpritePixelPosition(boardCursor);
    heroEnumeration = placedHeroes.elements();
    while (heroEnumeration.hasMoreElements()) {
      setSpritePixelPosition(((Hero) heroEnumeration.nextElement()).getSprites()[0]);
    }
  }

  /**
   * Ends the tutorial hint once the player has acted on it: no hint is shown and its cursor goes.
   */
  private final void dismissHint()
  {
    hintIndex = -1;
    if (hintMarker != null) {
      hintMarker.anim.release();
      hintMarker = null;
    }
  }

  /**
   * Clears the second warning phase left from an earlier battle; initBattle sets the first itself.
   */
  private final void resetWave()
  {
    warningPhases[1] = false;
  }
}
