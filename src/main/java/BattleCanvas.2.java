import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives every screen from the single state code. Each handle*Keys method ends with
 * GameController.clearKeys(), so a press is read by one handler only and is not seen again after
 * the state changes.
 */
public final class BattleCanvas extends BaseCanvas {
    public int state;
    public int previousState;
    public Stage stage;
    public LevelData levelData;
    public short cameraX;
    public short cameraY;
    public GameController controller;
    public Font font;
    /**
     * The intro background is drawn as bgColumns x bgRows tiles of 32 pixels, so 8 x 10 covers 256
     * x 320 pixels.
     */
    public static short bgColumns = 8;
    public static short bgRows = 10;
    public Sprite[] soundButtons;
    public static final short[] logoImages = {2987, 2988, 2990};
    public static final short[] menuItemImages = {3080, 3083, 3086, 3081, 3082, 3084, 3085, 3087, 3088, 3089};
    public static final short[] menuLabelImages = {3080, 3083, 3086, 3081, 3082, 3084, 3085, 3087, 3088, 3089};
    public Enumeration tableKeys;
    public Enumeration tableValues;
    public Enumeration listElements;
    public Panel mainPanel;
    public Sprite mainSprite;
    public Hashtable mainTable;
    public Vector mainList = new Vector<>();
    public int mainCount;
    public Panel sidePanel;
    public Sprite sideSprite;
    public Hashtable sideTable;
    public int sideCount;
    public Entity entity;
    public Sprite selectedSprite;
    public Profile profile;
    public Vector entities = new Vector<>();
    public Popup popup;
    public Vector popups = new Vector<>();
    public Sprite targetSprite;
    public Overlay overlay;
    public boolean paused = false;
    public MusicPlayer musicPlayer;
    public boolean soundOn = true;
    public String currentMusic = "";
    public static short[] introImages;
    public byte introPage;
    public String aboutText = "\u793a\u4f8b\u5de5\u4f5c\u5ba4 \n\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000 \n\u5ba2\u670d\u90ae\u7bb1\uff1aservice@studio.example \n";
    public TextInput textInput;
    public short aboutTitleImage = 2831;
    public String[] tipTexts = {"\u5c06\u5149\u6807\u79fb\u52a8\u5230\u95ea\u70c1\u533a\u57df",
            "\u6309\u4e0b\u786e\u8ba4\u952e\u53ef\u53ec\u5524\u91d1\u9497"};
    /**
     * Stays -1 until showTip is called. paintTip indexes tipTexts with it, so a tip must be shown
     * before that screen is painted.
     */
    public int tipIndex = -1;
    /**
     * There is one flag per entry of tipTexts. showTip clears the flag for the tip it shows.
     */
    public boolean[] tipPending = {true, true};
    public Image cachedImage;
    public int tipTimer;
    public SmsSender smsSender;
    public int smsState;
    public String chargeText;
    public String sentText = "\u77ed\u4fe1\u53d1\u9001\u6210\u529f";
    public int chargeItem;
    public int chargePrice;
    public boolean chargeComplete = false;
    public static short[] previewHints;
    public boolean scrollingBack;
    public boolean scrollingForward;
    public int scrollSpeed;
    public int gold;
    public Sprite cursor;
    public String statusText = "null";
    public Vector messages = new Vector<>();
    public Sprite tipCursor;
    public long lastTick = 0L;
    public long levelStartTime;
    public boolean finished = false;
    public boolean[] itemFlags = {false, false};
    public byte gameSpeed = 1;
    public Sprite[] iconSprites;
    public static short[] soundImages;
    public int loadMode;
    public int textBottom;
    public int lineHeight;
    public int scrollOffset;
    public String chargeKey = "goldChargeDL1.1";
    public static boolean firstSmsEnabled;
    public static byte requiredSmsCount;
    /**
     * These counters are static, so progress toward requiredSmsCount is shared across instances of
     * this canvas.
     */
    public static byte firstSmsSent;
    public static byte sentSmsCount;
    public static String firstSmsContent;
    public static String firstSmsNumber;
    public static String smsContent;
    public static String smsNumber;

    private void releaseLogo() {
        ImageCache.release(2989);
    }

    /**
     * The game is saved before the controller shuts down.
     */
    public final void shutdown() {
        saveGame();
        controller.shutdown();
    }

    public final void loadCommonResources() {
        Resources.load(2827);
        Resources.load(37);
    }

    /**
     * Whenever sound is on and the track has stopped, currentMusic is started again.
     */
    private void updateSoundScreen() {
        if (soundButtons != null) {
            soundButtons[0].update();
            soundButtons[1].update();
        }
        if (soundOn && !musicPlayer.isPlaying()) {
            playMusic(currentMusic, 255, -1);
        }
        if (!soundOn) {
            musicPlayer.stop();
        }
    }

    /**
     * If the sound screen opened at startup (previousState 0), a first run goes to the cartoon and
     * any later run goes to the menu. If it came from state 10, play resumes. Any other origin
     * returns to the menu.
     */
    private void handleSoundScreenKeys() {
        if (GameController.isKeyPressed(131072)) {
            soundOn = true;
            if (previousState == 0) {
                if (isFirstRun()) {
                    state = 14;
                    // previousState is set to 14 as well, so later screens that return to
                    // previousState come back to the cartoon.
                    previousState = state;
                    startCartoon();
                    currentMusic = "carton";
                } else {
                    state = 1;
                    openMenu(0);
                    currentMusic = "menu";
                }
                if (soundOn) {
                    playMusic(currentMusic, 255, -1);
                }
            } else if (previousState != 10) {
                state = 1;
                currentMusic = "menu";
                if (soundOn) {
                    playMusic(currentMusic, 255, -1);
                }
            } else if (previousState == 10) {
                state = previousState;
                currentMusic = "game";
                if (soundOn) {
                    playMusic(currentMusic, 255, -1);
                }
            }
            // This runs after the state has changed. soundButtons is null from here on, which is
            // why updateSoundScreen checks it.
            releaseSoundScreen();
        } else if (GameController.isKeyPressed(262144)) {
            soundOn = false;
            if (previousState == 0) {
                if (isFirstRun()) {
                    state = 14;
                    previousState = state;
                    startCartoon();
                    currentMusic = "carton";
                } else {
                    state = 1;
                    openMenu(0);
                }
            } else if (previousState != 10) {
                // Sound is off, yet currentMusic is still recorded, so turning sound on later
                // plays the track that matches the screen.
                state = 1;
                currentMusic = "menu";
            } else {
                state = previousState;
                currentMusic = "game";
                onEnterGame();
            }
            releaseSoundScreen();
        }
        GameController.clearKeys();
    }

    private void paintSoundScreen(Graphics graphics) {
        Resources.draw(graphics, 3099, (ScreenSize.width - Resources.getImage(3099).getWidth()) / 2, ScreenSize.height - Resources.getImage(3099).getHeight(), 0);
        Resources.draw(graphics, 80, (ScreenSize.width - Resources.getImage(80).getWidth()) / 2 + 5, (ScreenSize.height - Resources.getImage(80).getHeight()) / 2 - 10, 0);
        soundButtons[0].paint(graphics, 0);
        soundButtons[1].paint(graphics, 0);
    }

    private void initSoundScreen() {
        soundButtons = new Sprite[2];
        soundButtons[0] = new Sprite(Resources.getAnimation(84), Resources.getImage(55).getWidth(), ScreenSize.height - Resources.getImage(55).getHeight(), 0);
        soundButtons[1] = new Sprite(Resources.getAnimation(84), ScreenSize.width - Resources.getImage(55).getWidth(), ScreenSize.height - Resources.getImage(55).getHeight(), 0);
        soundButtons[0].setAction(0, -1);
        soundButtons[1].setAction(1, -1);
    }

    private void releaseSoundScreen() {
        soundButtons[0].animation.release();
        soundButtons[1].animation.release();
        soundButtons = null;
        ImageCache.release(3099);
        ImageCache.release(80);
        ImageCache.release(soundImages[0]);
        ImageCache.release(soundImages[1]);
    }

    /**
     * The player is created on first use. It is stopped before loading so the old track does not
     * keep playing.
     */
    public final void playMusic(String music, int volume, int loopCount) {
        if (musicPlayer == null) {
            musicPlayer = new MusicPlayer();
        }
        currentMusic = music;
        musicPlayer.stop();
        musicPlayer.load(0, music, loopCount);
        musicPlayer.play();
    }

    private void setIntroPage(int page) {
        introPage = (byte) page;
    }

    /**
     * Confirm starts the first stage only on page 0. The stage is loaded before initGame, and
     * music starts before onEnterGame. Back returns to the menu from any page.
     */
    private void handleIntroKeys() {
        if (GameController.isKeyPressed(131072)) {
            if (introPage == 0) {
                state = 5;
                setGameMode((byte) 1);
                loadMode = 1;
                currentMusic = "game";
                loadStage(0);
                initGame();
                if (soundOn) {
                    playMusic(currentMusic, 255, -1);
                }
                onEnterGame();
                releaseIntro();
            }
        } else if (GameController.isKeyPressed(262144)) {
            state = 1;
            openMenu(0);
            releaseIntro();
        }
        GameController.clearKeys();
    }

    private void paintIntro(Graphics graphics) {
        for (int row = 0; row < bgRows; row++) {
            for (int column = 0; column < bgColumns; column++) {
                Resources.draw(graphics, 1322, column * 32, row * 32, 0);
            }
        }
        if (introPage == 0) {
            Resources.draw(graphics, introImages[0], (ScreenSize.width - Resources.getImage(introImages[0]).getWidth()) / 2, ScreenSize.height / 2 - Resources.getImage(introImages[0]).getHeight(), 0);
            Resources.draw(graphics, introImages[1], (ScreenSize.width - Resources.getImage(introImages[1]).getWidth()) / 2, ScreenSize.height / 2, 0);
            Resources.draw(graphics, 3095, 0, ScreenSize.height - Resources.getImage(3095).getHeight(), 0);
            Resources.draw(graphics, 3096, ScreenSize.width - Resources.getImage(3096).getWidth(), ScreenSize.height - Resources.getImage(3096).getHeight(), 0);
            return;
        }
        Resources.draw(graphics, 3102, (ScreenSize.width - Resources.getImage(3102).getWidth()) / 2, (ScreenSize.height - Resources.getImage(3102).getHeight()) / 2, 0);
        Resources.draw(graphics, 51, ScreenSize.width - Resources.getImage(51).getWidth(), ScreenSize.height - Resources.getImage(51).getHeight(), 0);
    }

    private void releaseIntro() {
        ImageCache.release(3091);
        ImageCache.release(3094);
        ImageCache.release(1322);
    }

    /**
     * Any of the listed keys resumes play in state 10.
     */
    private void handlePauseKeys() {
        if (GameController.isKeyPressed(65536) || GameController.isKeyPressed(131072) || GameController.isKeyPressed(262144) || GameController.isKeyPressed(1) || GameController.isKeyPressed(2) || GameController.isKeyPressed(4) || GameController.isKeyPressed(8)) {
            state = 10;
        }
        GameController.clearKeys();
    }

    private void paintPause(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
        graphics.setColor(16777215);
        graphics.drawString("\u6682\u505c\u4e2d...", (ScreenSize.width - font.stringWidth("\u6682\u505c\u4e2d...")) / 2,
                ScreenSize.height / 2 - font.getHeight(), 0);
        graphics.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de",
                (ScreenSize.width - font.stringWidth("\u6309\u4efb\u610f\u952e\u8fd4\u56de")) / 2, ScreenSize.height / 2, 0);
    }

    public final void clearPaused() {
        if (paused) {
            paused = false;
        }
    }

    public final void handleExitKeys() {
        if (GameController.isKeyPressed(262144)) {
            controller.exit();
        }
        GameController.clearKeys();
    }

    public final void paintNameInput(Graphics graphics) {
        graphics.setColor(0);
        graphics.drawString("\u8f93\u5165\u540d\u5b57", ScreenSize.width / 2, ScreenSize.height / 2, 0);
    }

    /**
     * Raw key states go to the text input before the back key is checked. Back restores
     * previousState and drops the input.
     */
    private void handleTextInputKeys() {
        if (textInput != null) {
            textInput.handleKeys(GameController.keyStates);
        }
        if (GameController.isKeyPressed(262144)) {
            state = previousState;
            closeTextInput();
        }
        if (!GameController.isKeyPressed(2)) {
            GameController.isKeyPressed(1);
        }
        GameController.clearKeys();
    }

    /**
     * In every state except 18, this paints textInput, so textInput must be non-null there.
     */
    private void paintAbout(Graphics graphics) {
        if (state == 18) {
            Resources.draw(graphics, 3099, 0, 0, 0);
            Resources.draw(graphics, aboutTitleImage, (ScreenSize.width - Resources.getImage(aboutTitleImage).getWidth()) / 2, 5, 0);
            drawPanel(graphics, 10, 8, 0, Resources.getImage(menuLabelImages[5]).getHeight(), 1, 0);
            graphics.setColor(255, 255, 255);
            drawText(graphics, aboutText, 10, 50, ScreenSize.width - 10, ScreenSize.height - Resources.getImage(51).getHeight() - 50, scrollOffset, 0);
            Resources.draw(graphics, 51, ScreenSize.width - Resources.getImage(51).getWidth(), ScreenSize.height - Resources.getImage(51).getHeight(), 0);
            return;
        }
        textInput.paint(graphics, ScreenSize.width, ScreenSize.height);
    }

    private void closeTextInput() {
        ImageCache.release(3099);
        textInput = null;
    }

    /**
     * tipIndex must be 0 or 1 to match tipTexts and tipPending. Tip 0 places a cursor at row 5,
     * column 3 of the map.
     */
    public final void showTip(int tipIndex) {
        lineHeight = font.getHeight();
        this.tipIndex = tipIndex;
        tipTimer = 0;
        tipPending[this.tipIndex] = false;
        if (this.tipIndex == 0) {
            tipCursor = new Sprite(Resources.getAnimation(3064), 0, 0, -1);
            // This is row * columns + column, stored in a byte. It fits only while 5 * columns + 3
            // stays below 128.
            tipCursor.tileIndex = (byte) (5 * Sprite.scene.map.layer.tiles[0].length + 3);
            tipCursor.setAction(0, -1);
        }
        state = 10;
        lineHeight = font.getHeight();
    }

    public final void handleTipKeys() {
        if (GameController.isKeyPressed(65536)) {
            state = 10;
            lineHeight = font.getHeight();
        }
        GameController.clearKeys();
    }

    /**
     * The tip panel is drawn over the running game view.
     */
    public final void paintTip(Graphics graphics) {
        paintGame(graphics);
        drawPanel(graphics, 2, 7, 15, ScreenSize.height * 6 / 7 - 10, 2, 0);
        graphics.setColor(16777215);
        drawText(graphics, tipTexts[tipIndex], 25, ScreenSize.height * 6 / 7 + 10, ScreenSize.width - 50, 3 * font.getHeight(), 0, 1);
    }

    private void releaseCachedImage() {
        cachedImage = null;
    }

    /**
     * Resets the scroll, the step and the completion flag before the first message of a new
     * charge.
     */
    private void openSmsCharge(int chargeItem, int chargePrice) {
        textBottom = ScreenSize.height;
        scrollOffset = 0;
        smsState = 0;
        chargeComplete = false;
        this.chargeItem = chargeItem;
        this.chargePrice = chargePrice;
    }

    // smsState: 0 = confirm text, 1 = sending, 2 = result shown
    private void updateSms() {
        switch (smsState) {
            case 1:
                if (smsSender != null && !smsSender.busy) {
                    if (smsSender.result == 0) {
                        // The first message does not add to sentSmsCount. For example, with
                        // requiredSmsCount 2 and a first message enabled, three successful sends
                        // are needed before chargeComplete.
                        if (firstSmsEnabled && firstSmsSent == 0) {
                            firstSmsSent = 1;
                            recordCharge(chargeKey, chargeItem);
                            chargeText = buildChargeText(chargeTexts[chargeItem], (short) chargeItem, chargePrice);
                        } else {
                            sentSmsCount++;
                            if (sentSmsCount >= requiredSmsCount) {
                                chargeComplete = true;
                                finishCharge(chargeKey, chargeItem);
                            } else {
                                recordCharge(chargeKey, chargeItem);
                                chargeText = buildChargeText(chargeTexts[chargeItem], (short) chargeItem, chargePrice);
                            }
                        }
                        smsState = 2;
                        return;
                    }
                    if (smsSender.result != 1 && smsSender.result != 2) {
                        break;
                    }
                    smsState = 0;
                    smsSender = null;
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
        if (!GameController.isKeyPressed(131072) && !GameController.isKeyPressed(65536)) {
            if (GameController.isKeyPressed(262144)) {
                switch (smsState) {
                    case 0:
                        state = previousState;
                        // Item 0 cannot go back to the previous state. It clears the game and
                        // opens the menu instead.
                        if (chargeItem == 0) {
                            state = 1;
                            clearGame();
                            openMenu(0);
                        }
                        break;
                    default:
                        break;
                }
                ImageCache.release(1322);
            } else if (GameController.isKeyPressed(2)) {
                // scrollOffset is zero or negative and moves in steps of 3. Scrolling up stops at
                // 0.
                if (textBottom > ScreenSize.height * 3 / 4) {
                    scrollOffset -= 3;
                }
            } else if (GameController.isKeyPressed(1) && scrollOffset < 0) {
                scrollOffset += 3;
            }
        } else {
            switch (smsState) {
                case 0:
                    if (firstSmsEnabled && firstSmsSent == 0) {
                        smsSender = new SmsSender(firstSmsNumber, firstSmsContent, 1);
                    } else {
                        smsSender = new SmsSender(smsNumber, smsContent, 1);
                    }
                    smsSender.send();
                    smsState = 1;
                    break;
                case 2:
                    if (chargeComplete) {
                        state = previousState;
                        // Rewards by item: above 3 unlocks chargeItem + 5 (item 4 unlocks 9), 1
                        // and 3 add items 37 and 39, 2 adds one coinValue of gold if allowed, and
                        // 0 restarts the level through the map preview.
                        if (chargeItem > 3) {
                            unlockItem(chargeItem + 5);
                        } else if (chargeItem != 1 && chargeItem != 3) {
                            if (chargeItem == 2) {
                                if (canAddGold()) {
                                    gold += Sprite.coinValue;
                                }
                            } else if (chargeItem == 0) {
                                resetLevel();
                                state = 13;
                                startMapPreview();
                                prepareLevel();
                                levelStartTime = System.currentTimeMillis();
                            }
                        } else {
                            addItem(36 + chargeItem);
                        }
                        ImageCache.release(1322);
                        break;
                    }
                    smsState = 0;
                    break;
                default:
                    break;
            }
            // Any confirm press, even during sending, scrolls the text back to the top.
            scrollOffset = 0;
            textBottom = ScreenSize.height;
        }
        GameController.clearKeys();
    }

    private void paintSms(Graphics graphics) {
        for (int row = 0; row < bgRows; row++) {
            for (int column = 0; column < bgColumns; column++) {
                Resources.draw(graphics, 1322, column * Resources.getImage(1322).getWidth(), row * Resources.getImage(1322).getHeight(), 0);
            }
        }
        graphics.setColor(16777215);
        switch (smsState) {
            case 0:
                drawText(graphics, chargeText, 20, 20, ScreenSize.width - 40, ScreenSize.height - 20 - Resources.getImage(54).getHeight(), scrollOffset, 0);
                Resources.draw(graphics, 54, 0, ScreenSize.height - Resources.getImage(54).getHeight(), 0);
                Resources.draw(graphics, 51, ScreenSize.width - Resources.getImage(51).getWidth(), ScreenSize.height - Resources.getImage(51).getHeight(), 0);
                return;
            case 1:
                graphics.drawString("\u53d1\u9001\u4e2d\u3002\u3002\u3002\u3002",
                        (ScreenSize.width - font.stringWidth("\u53d1\u9001\u4e2d\u3002\u3002\u3002\u3002")) / 2, ScreenSize.height / 2, 0);
                return;
            case 2:
                drawText(graphics, sentText, 20, 20, ScreenSize.width - 40, ScreenSize.height - 20 - Resources.getImage(54).getHeight(), scrollOffset, 0);
                Resources.draw(graphics, 54, 0, ScreenSize.height - Resources.getImage(54).getHeight(), 0);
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
        cursor.tileIndex = (byte) (3 * Sprite.scene.map.layer.tiles[0].length + 3);
        scrollSpeed = 12;
        if (Sprite.stageIndex == 0) {
            scrollSpeed = 8;
        }
    }

    private void updateMapPreview() {
        if (scrollingForward) {
            // cameraX is a short, and the compound assignment narrows the sum silently.
            cameraX += scrollSpeed;
            // The direction reverses once the right edge of the screen reaches the scene width.
            if (cameraX + ScreenSize.width >= Sprite.scene.getWidth()) {
                scrollingForward = false;
                scrollingBack = true;
                scrollSpeed = 12;
            }
        }
        if (scrollingBack) {
            cameraX -= scrollSpeed;
            // The injected 0x10000 bit is the same bit handleMapPreviewKeys reads as
            // isKeyPressed(65536). That handler resets the camera to 0 and enters state 10.
            if (cameraX <= 0) {
                // back at the start: simulate the fire key to leave the preview
                GameController.keyStates |= 0x10000;
            }
        }
        updateView();
    }

    private void handleMapPreviewKeys() {
        if (GameController.isKeyPressed(262144) || GameController.isKeyPressed(65536)) {
            scrollingForward = false;
            scrollingBack = false;
            cameraX = 0;
            state = 10;
            levelStartTime = System.currentTimeMillis();
        }
        GameController.clearKeys();
    }

    private void paintMapPreview(Graphics graphics) {
        paintGame(graphics);
        // The hint appears on stage 0 only, once the camera has passed a quarter of the scene
        // width.
        if (Sprite.stageIndex == 0 && cameraX > Sprite.scene.getWidth() / 4) {
            Resources.draw(graphics, previewHints[0], (ScreenSize.width - Resources.getImage(previewHints[0]).getWidth()) / 2, (ScreenSize.height - Resources.getImage(previewHints[0]).getHeight()) / 2, 0);
        }
    }

    /**
     * The cursor starts at row 3, column 3, centered in the tile. With 16-pixel tiles and 20
     * columns, the index is 63 and x is 3 * 16 + 8 = 56. The byte index fits only while 3 *
     * columns + 3 stays below 128.
     */
    public final void initCursor() {
        if (cursor == null) {
            cursor = new Sprite(Resources.getAnimation(95), 0, 0, -1);
        }
        cursor.tileIndex = (byte) (3 * Sprite.scene.map.layer.tiles[0].length + 3);
        cursor.x = cursor.tileIndex % Sprite.scene.map.layer.tiles[0].length * Sprite.scene.map.layer.tileWidth + Sprite.scene.map.layer.tileWidth / 2;
        cursor.y = cursor.tileIndex / Sprite.scene.map.layer.tiles[0].length * Sprite.scene.map.layer.tileHeight + Sprite.scene.map.layer.tileHeight / 2;
        // Starting gold is coinValue * (stage + 1). A saved game (loadMode 4) replaces it, and
        // loadMode becomes -1 so the load happens once.
        gold = Sprite.coinValue * (getStageIndex() + 1);
        if (loadMode == 4) {
            loadSavedGame();
            gold = loadSavedGold();
            loadMode = -1;
        }
    }

    /**
     * Bit 2 moves down a row and bit 1 moves up. Bit 4 moves left and bit 8 moves right. tileIndex
     * must change by one row or column whenever the cursor or the camera moves, so it always names
     * the tile under the cursor.
     */
    public final void moveCursor(int keys) {
        int tileWidth = Sprite.scene.map.layer.tileWidth;
        int tileHeight = Sprite.scene.map.layer.tileHeight;
        // The cursor may not go below the area covered by image 8 at the bottom, nor above row 2.
        if ((keys & 2) > 0 && cursor.y + tileHeight <= ScreenSize.height - Resources.getImage(8).getHeight()) {
            cursor.y += tileHeight;
            cursor.tileIndex += Sprite.scene.map.layer.tiles[0].length;
        }
        if ((keys & 1) > 0 && cursor.y - tileHeight >= 2 * tileHeight) {
            cursor.y -= tileHeight;
            cursor.tileIndex -= Sprite.scene.map.layer.tiles[0].length;
        }
        if ((keys & 4) > 0) {
            if (cursor.x + cameraX - tileWidth >= tileWidth) {
                // In the left half of the screen, the camera scrolls instead of the cursor while
                // the camera can still move a full tile.
                if (cameraX >= tileWidth && cursor.x < ScreenSize.width / 2) {
                    cameraX -= tileWidth;
                    cursor.tileIndex--;
                } else {
                    cursor.x -= tileWidth;
                    cursor.tileIndex--;
                }
            } else if (cameraX <= tileWidth) {
                // Near the left edge, the remaining camera offset is folded into cursor.x, so the
                // cursor keeps its world position while the camera snaps to 0.
                cursor.x += cameraX;
                cameraX = 0;
            }
        }
        if ((keys & 8) > 0) {
            if (cursor.x + cameraX + tileWidth <= Sprite.scene.map.pixelWidth) {
                // This mirrors the left move. In the right half of the screen, the camera scrolls
                // while a full tile of scene remains to the right.
                if (cameraX + ScreenSize.width + tileWidth <= Sprite.scene.getWidth() && cursor.x > ScreenSize.width / 2) {
                    cameraX += tileWidth;
                    cursor.tileIndex++;
                    return;
                }
                cursor.x += tileWidth;
                cursor.tileIndex++;
                return;
            }
            if (cameraX + ScreenSize.width >= Sprite.scene.getWidth() - tileWidth) {
                // When no full tile step is left, the camera is clamped to the scene's right edge
                // and the cursor shifts back by the same distance.
                cursor.x -= Sprite.scene.getWidth() - (cameraX + ScreenSize.width);
                cameraX = (short) (Sprite.scene.getWidth() - ScreenSize.width);
            }
        }
    }
}
