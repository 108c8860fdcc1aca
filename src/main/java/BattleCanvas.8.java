import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas
    extends BaseCanvas {
    // Stage / game state fields:
    public Stage        stage;                   // main game logic state
    public int          screenState;
    public int          subState;
    public short        itemId;
    public boolean[]    pressedFlags = {true, true};

    // UI / resource fields:
    public Font         font;                   // form text
    public static short cellSize                = 8; // number of tiles in one direction
    public static short tileRows                = 10; // number of tiles in the other direction
    public Sprite[]     sprites;                // custom sprite array
    public static short[] mapIds;
    public static short[] menuLabelsFocused;
    public static final short[] costIds;
    public static short[] footerIds;
    public static final short[] buttonSprites     = new short[]{
        2987, 2988, 2990
    };
    public static final short[] fontIds        = new short[]{
        3080, 3083, 3086, 3081, 3082, 3084, 3085, 3087, 3088, 3089
    };
    public static final short[] charIds = new short[]{
        2815, 2816, 2817, 2818, 2819, 2820, 2821, 2822, 2823, 2824, 2825, 2826
    };
    public static final short[] arrowImageIds = new short[]{
        1354, 1355, 1356, 1357
    };
    public static final short[] dialogSprites;
    public Enumeration entries;
    public Enumeration pageEnumeration;
    public Enumeration effectKeys;
    public Image       backgroundImage2;
    public short       titleId    = 2831;

    public Hashtable   loadedItems;
    public Hero         currentUnit2;
    public Sprite        currentSprite2;
    public Vector       damageTexts = new Vector();
    public String        currentMusic   = "";
    public String[] hintTexts     = {
        "将光标移动到闪烁区域", "按下确认键可召唤金钗"
    };

    public MenuPanel    menuPanel;
    public Random       random;                 // 随机数生成对象
    public int          frameCounter;
    public KeyInput     gameHost;

    public AudioPlayer  audioPlayer;
    public String       messageText;
    public String smsSentText    = "短信发送成功";
    public boolean      dirty = false;          // set once the total score passes rankScores[8]
    public int          screenMode;
    public boolean      soundEnabled = true;
    
    public static boolean autoPlay;
    public static int frameCount;
    
    public int          pageCount;              // loading progress, 0..100
    public int          animFrame;
    public int          cartStep;
    public short        tierId;                 // loading step: -1 waiting, 0 load map, 1 progress
    public short        timeIndex;
    public int          damage;
    public boolean      enabled = true;
    public long         startTime;
    public boolean      paused = false;
    public short        resourceId;
    public int          padding = 20;
    public int          chapter = 0;
    
    public int          menuDepth = 0;          // score of the current round
    public int          extraCount;
    public int          baseScore;               // 得分
    public int actionCount;
    public int          exitCode = 0;           // total score
    public Sprite       leaderUnit;
    public Sprite[]     choiceSprites;
    public Sprite[]     confirmSprites;
    public byte          dialogMode;
    public byte          costType;
    public byte         phase;
    public short[]      optionIds = {2834, 2835, 2836, 2837};
    public int[] glyphOffsets = {  7, 51, 64, 76, 88, 95, 98, 99, 102, 112, 105, 102, 132, 145, 219, 0, 14};
	/**
	 * Descending thresholds. Only index 8 (15000) is read here, as the total that triggers the
	 * gameHost handler.
	 */
	public int[] rankScores = {
			90000,
			80000,
			70000,
			60000,
			50000,
			40000,
			30000,
			20000,
			15000,
			10000
		};

    public byte colorType;
    public byte colorIndex;
    public byte lastChoice = -1;

    private void setupDialog(byte dialogMode) {
        // A new tip index is chosen each time the loading dialog opens. drawTipDialog reads it.
        timeIndex = (short) random.next(tipLines.length - 1);
        this.dialogMode = dialogMode;
        leaderUnit = new Sprite(ImageBank.getAnimation(1330), 0, 0);
        leaderUnit.x = (Display.width) / 2;
        leaderUnit.y = (Display.height - ImageBank.get(1321).getHeight()) / 2;
        leaderUnit.setAction(0, -1);
        pageCount  = 0;
        // -1 holds the loader idle until the choice animation finishes in updateAnimation.
        tierId = -1;
        confirmSprites   = null;
        choiceSprites    = new Sprite[2];
        choiceSprites[0] = new Sprite(ImageBank.getAnimation(44), 0, 0);
        choiceSprites[0].x = Display.width / 8;
        choiceSprites[0].y = 2 * Display.height / 3 + 24;
        choiceSprites[1] = new Sprite(ImageBank.getAnimation(44), 0, 0);
        choiceSprites[1].x = 6 * Display.width / 7 - 20;
        choiceSprites[1].y = 2 * Display.height / 3 + 24;
        choiceSprites[0].setAction(2, 0);
        choiceSprites[1].setAction(2, 0);
    }
    
    private void updateAnimation() {
        if (leaderUnit != null) {
            leaderUnit.update();
        }
        if (choiceSprites != null) {
            choiceSprites[0].update();
            choiceSprites[1].update();
            // The confirm pair is created exactly once, when the first choice sprite stops
            // animating. Setting tierId to 0 here is what starts the map load, so the load never
            // begins before this intro animation ends.
            if (!choiceSprites[0].animating && confirmSprites == null) {
                confirmSprites = new Sprite[2];
                confirmSprites[0] = new Sprite(ImageBank.getAnimation(2651), 0, 0);
                confirmSprites[0].y = 2 * Display.height / 3 + 20;
                confirmSprites[1] = new Sprite(ImageBank.getAnimation(2651), 0, 0);
                confirmSprites[1].y = 2 * Display.height / 3 + 20;
                confirmSprites[0].setAction(3, -1);
                confirmSprites[1].setAction(3, -1);
                tierId = 0;
            }
        }
        if (confirmSprites != null) {
            // Both sprites slide with pageCount 0..100. On a 240 px wide screen the left one moves
            // from x -8 to 52, and the right one from 154 down to 114.
            confirmSprites[0].x = Display.width / 4 * pageCount / 100 - 8;
            confirmSprites[1].x = 3 * Display.width / 5 + 10 - Display.width / 6
                    * pageCount / 100;
            confirmSprites[0].update();
            confirmSprites[1].update();
        }
        if (tierId == 0) {
            try {
                loadMapInfo();
                tierId = 1;
                // Map loaded. The bar restarts at 30..39 from the clock's last digit. If
                // loadMapInfo throws, the catch leaves pageCount where setupDialog put it (0), so
                // the bar then runs from empty.
                pageCount = (int) (System.currentTimeMillis() % 10L) + 30;
            } catch (Exception exception) {
                Exception caught = exception;
                caught.printStackTrace();
                tierId = 1;
                System.out.print("GameMapInfo err!");
            }
        } else if (tierId == 1) {
            if (pageCount == 100) {
                if (tierId == 1) {
                    if (dialogMode == 1)
                        grantBonus();
                    if (stage.chapter == 1 && stage.stageIndex == 1) {
                        screenState = 7;
                        initStarfield(0);
                    } else {
                        screenState = 19;
                        initButtons();
                    }
                } else
                    screenState = 1;
                releaseSprites();
            }
            // Adds a step of 0..9 from the clock each update. The step can be 0, so progress may
            // stall for a frame. The value is clamped to exactly 100, the only value the check
            // above reacts to. That check runs before this step, so the screen switch happens one
            // update after the clamp.
            pageCount += (int) (System.currentTimeMillis() % 10L);
            
            if (pageCount >= 100)
                pageCount = 100;
        }
    }
 
    private void pollInput() {
        KeyInput.clear();
    }

    private void drawTipDialog(Graphics g) {
        ImageBank.draw(g, 3099, 0, 0, 0);
        leaderUnit.paint(g, 0);
        int titleWidth = font.stringWidth("提示");
        g.setColor(0xFF, 0xFF, 0xFF);
        g.drawString("提示", (Display.width - titleWidth) / 2, 30, 0);
        // timeIndex was picked in setupDialog and selects which tip line is shown.
        drawWrappedText(g, tipLines[timeIndex], 30, 50, Display.width - 60, Display.height / 4, 0x3, 1);
        g.setColor(3278168);
        g.fillRect(0, 3 * Display.height / 4, Display.width, 20);
        g.setColor(11212507);
        g.fillRect(0, 3 * Display.height / 4 + 2, Display.width, 16);
        g.setColor(14646779);
        g.fillRect(0, 3 * Display.height / 4 + 13, Display.width, 5);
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
     * Relies on choiceSprites, confirmSprites and leaderUnit all being non-null. That holds here
     * because tierId only reaches 1 after the confirm pair exists. Only index 0 of each pair is
     * released; both entries in a pair were built from the same animation id.
     */
    private void releaseSprites() {
        AssetCache.unload(3099);
        AssetCache.unload(1322);
        choiceSprites[0].animation.release();
        confirmSprites[0].animation.release();
        leaderUnit.animation.release();
        choiceSprites = null;
        confirmSprites = null;
        leaderUnit = null;
    }

    private void refreshSceneMap() {
        if (phase == 1 && costType != 0) {
            // With no heroes, this sets the 0x10000 bit that drawGameScreen checks before drawing
            // the hero page, so that page is skipped. A negative first id leaves currentUnit2
            // unchanged.
            if (stage.heroIds.length == 0)
                KeyInput.keyState |= 0x10000;
            else if (stage.heroIds[0] >= 0) {
                currentUnit2 = (Hero) stage.heroesById.get(new Short(stage.heroIds[0]));
            }
        }
        // In mode 0 the loaded item sprites keep animating, and the hero lookup above does not
        // apply.
        if (costType == 0 && !loadedItems.isEmpty()) {
            effectKeys = loadedItems.keys();
            while (effectKeys.hasMoreElements()) {
                currentUnit2 = (Hero) loadedItems.get(effectKeys.nextElement());
                if (currentUnit2 != null) {
                    currentUnit2.getSprites()[0].update();
                }
            }
            return;
        }
    }

    private void handleInput3() {
        if (KeyInput.isPressed(65536) || KeyInput.isPressed(131072)) {
            if (costType == 0) {
                if (readVersion() == 0) {
                    selectFirstOption();
                }
                screenState = 10;
                startTime = System.currentTimeMillis();
                stage.finish();
                unloadStage();
            } else if (costType == 1 && autoPlay) {
                // On map 0x52 under autoPlay, each finish also advances the static frameCount.
                if (stage.mapId == 0x52) {
                    frameCount++;
                }
                unloadStage();
                screenState = 10;
                stage.finish();
                animFrame   = 15;
                startTime   = System.currentTimeMillis();
            } else if (costType == 2 && phase == 1) {
                actionCount = 0;
                loadedItems.clear();
                if (readVersion() == 0) {
                    selectFirstOption();
                }
                screenState = 5;
                setupDialog((byte) 1);
                loadStageAssets();
                // A stored progress value is restored only when it is ahead of the current
                // selection and the map is not 0x3F.
                if (stage.progress > 0 && stage.mapId != 0x3F && stage.progress > getSelectedIndex()) {
                    setProgress(stage.progress);
                    setLastSelection(stage.progress);
                    updateLevel((byte) (stage.chapter + 1), (byte) 1);
                }
                if (stage.progress > 0
                		&& stage.mapId != 0x3F) {
                    chapter = stage.progress;
                }
            }
            
            // phase 0 only advances to the hero page. On later presses, map 0x3F ends the run. Any
            // other map finishes the stage, and for mode 1 also saves the selection and level and
            // opens screen 19.
            if (phase > 0) {
                if (stage.mapId != 0x3F) {
                    stage.finish();
                    if (costType == 1) {
                        saveOwnedPlayers();
                        setChargeStep(actionCount);
                        setLastSelection(stage.mapId);
                        updateLevel((byte) stage.chapter, (byte) stage.level);
                        unloadStage();
                        screenState = 19;
                        initButtons();
                        if (stage.chapter == 0) {
                            // The index into glyphOffsets (17 entries) is (chapter - 1) * 3 +
                            // level - 1. Example: chapter 2, level 3 gives 5, so damage is 95.
                            // Chapter 0 uses the last entry. The index must stay below 17.
                            animFrame = glyphOffsets.length - 1;
                        } else {
                            animFrame = (stage.chapter - 1) * 3 + stage.level - 1;
                        }
                        damage = glyphOffsets[animFrame];
                    }
                } else {
                    resetRound();
                    subState = 7;
                    screenState = 7;
                    initStarfield(1);
                    ensureRewardFlag();
                    KeyInput.clear();
                    // Same threshold as tallyScore. Once the total passes rankScores[8], control
                    // goes to gameHost and dirty is cleared.
                    if (exitCode > rankScores[8]) {
                        gameHost.ready = true;
                        dirty = false;
                        gameHost.handler.handle();
                    }
                }                
            } else {
                phase++;
            }
        }
        KeyInput.clear();
        return;
    }

    private void setGameMode(int mode) {
        currentUnit2 = null;
        paused = false;
        phase  = 0;
        costType   = (byte) mode;
        // Only mode 2, and mode 1 while autoPlay is set, earn a round score. Other modes leave
        // menuDepth and exitCode unchanged.
        if (costType == 2 || (costType == 1 && autoPlay)) {
            // Round score for scored modes only. Example: baseScore 12000, actionCount 3,
            // extraCount 2 gives 1200 + 30 + (5 - 2) * 100 = 1530. With extraCount 5 or more the
            // last term is 0. The result also adds into the running total in exitCode.
            menuDepth = baseScore/10 + actionCount*10 + (extraCount<5? (5-extraCount)*100:0);
            exitCode += menuDepth;
        }
        return;

    }

    private void drawGameScreen(Graphics g) {
    	// Mode 0, and mode 1 on its first page without autoPlay, show a single centred image
    	// instead of the score or hero pages.
    	if (costType == 0 || (costType == 1 && phase == 0 && !autoPlay)) {
	        g.fillRect(0, 0, Display.width, Display.height);
	        drawBackdrop(g);
	        ImageBank.draw(g, 2839, (Display.width - ImageBank.get(2839).getWidth()) / 2, (Display.height - ImageBank.get(2839).getHeight()) / 2, 0);
	        ImageBank.draw(g, 54, 5, Display.height - ImageBank.get(54).getHeight() + 2, 0);
	        return;
    	}
    	drawBackdrop(g);
        switch (phase) {
        default:
            break;

        case 0:
        	ImageBank.draw(g, 1317, (Display.width - ImageBank.get(1317).getWidth()) / 2, ImageBank.get(1317).getHeight()/2, 0);
        	int i1 = 0;
            i1 = 0;
            drawPanelFrame(g, 4, 8, i1, ImageBank.get(fontIds[5]).getHeight(), 1, 0);
            i1 = 0;
            ImageBank.draw(g, optionIds[1], ImageBank.get(fontIds[5]).getWidth() - i1, ImageBank.get(fontIds[5]).getHeight()*3/2, 0);
            drawNumber(baseScore, g, ImageBank.get(fontIds[5]).getWidth() + ImageBank.get(optionIds[1]).getWidth() - i1, ImageBank.get(fontIds[5]).getHeight()*3/2, 1, 0);
            ImageBank.draw(g, optionIds[2], ImageBank.get(fontIds[5]).getWidth() - i1, ImageBank.get(fontIds[5]).getHeight()*5/2, 0);
            drawNumber(actionCount, g, ImageBank.get(fontIds[5]).getWidth() + ImageBank.get(optionIds[1]).getWidth() - i1, ImageBank.get(fontIds[5]).getHeight()*5/2, 1, 0);
            ImageBank.draw(g, optionIds[3], ImageBank.get(fontIds[5]).getWidth() - i1, ImageBank.get(fontIds[5]).getHeight()*7/2, 0);
            drawNumber(extraCount, g, ImageBank.get(fontIds[5]).getWidth() + ImageBank.get(optionIds[1]).getWidth() - i1, ImageBank.get(fontIds[5]).getHeight()*7/2, 1, 0);
            //最终得分
            if (stage.mapId == 0x3f) {
	            drawPanelFrame(g, 4, 7, (Display.width - 210) / 2, Display.height / 2, 1, 0);
	            ImageBank.draw(g, 3097, (Display.width - ImageBank.get(3097).getWidth()) / 2, Display.height / 2+85, 0);
            } else {
	            drawPanelFrame(g, 3, 4, (Display.width - 120) / 2, Display.height / 2, 1, 0);
            }
            ImageBank.draw(g, optionIds[0], (Display.width - ImageBank.get(optionIds[0]).getWidth()) / 2, Display.height / 2+15, 0);
            // Centres the number assuming 16 px per digit. Example: 1530 has 4 digits, so it is
            // drawn 64 px wide at x = (width - 64) / 2.
            drawNumber(menuDepth, g, (Display.width - String.valueOf(menuDepth).length()*16) / 2, Display.height/2+45, 1, 0);
            break;

        case 1:
            // The hero page is skipped when the 0x10000 bit is set or the stage has no heroes.
            // Only ids above 0 are looked up here.
            if ((KeyInput.keyState & 0x10000) > 0 || stage.heroIds.length == 0)
                break;
            if (stage.heroIds[0] > 0) {
                currentUnit2 = (Hero) stage.heroesById.get(new Short(stage.heroIds[0]));
            }
            ImageBank.draw(g, 2776, (Display.width - ImageBank.get(2776).getWidth()) / 2, ImageBank.get(2776).getHeight(), 0);
            drawPanelFrame(g, 3, 3, (Display.width - 84) / 2, Display.height / 5 + 25,1, 0);
            if (currentUnit2 != null) {
                currentSprite2 = currentUnit2.getSprites()[0];
                drawSlider(g, 0, 0, Display.height * 3 / 5 - ImageBank.get(22).getHeight());
                ImageBank.draw(g, charIds[currentUnit2.portraitIndex], 3, 3 * Display.height / 5 + 3 - ImageBank.get(22).getHeight(), 0); 
				drawPanelFrame(g, 3, 8, 0, Display.height * 3 / 5, 1, 0);
                currentSprite2.x    = Display.width / 3
                        + ImageBank.get(arrowImageIds[3]).getWidth() + 32;
                currentSprite2.y    = Display.height / 5
                        + ImageBank.get(arrowImageIds[3]).getWidth() + 75;
                currentSprite2.update();
                currentSprite2.paint(g, 0);
                g.setColor(0xff, 0xff, 0xff);
                drawWrappedText(g, currentUnit2.description, 10,
                    Display.height * 3 / 5 + 15, Display.width - 20,
                    4 * font.getHeight() + 4, 0, 0);
            }
            break;
        }
        ImageBank.draw(g, 54, 5, Display.height - ImageBank.get(54).getHeight() + 2, 0);
        return;
    }

    private void unloadStage() {
        AssetCache.unload(2839);
        // Only the first hero's sprite animation is released here. Hero images are released in the
        // loop below.
        AssetCache.unload(2776);
        AssetCache.unload(22);
        if (stage.heroIds.length != 0 && stage.heroIds[0] > 0) {
            currentUnit2 = (Hero) stage.heroesById.get(new Short(stage.heroIds[0]));
            if (currentUnit2 != null) {
                currentSprite2 = currentUnit2.getSprites()[0];
                currentSprite2.animation.release();
            }
            currentUnit2 = null;
            currentSprite2 = null;
        }
        // Expects a Hero entry for every Integer key from 0 to heroCount - 1; a missing key
        // throws. Heroes with count 0 keep their images.
        for (int unitIndex = 0; unitIndex < stage.heroCount; unitIndex++) {
            if (((Hero) stage.heroesByIndex.get(new Integer(unitIndex))).count > 0) {
                ImageBank.release(((Hero) stage.heroesByIndex.get(new Integer(unitIndex))).imageId);
                if (((Hero) stage.heroesByIndex.get(new Integer(unitIndex))).kind == 1) {
                    // For kind 1, every actor image except the one for the last entry of actorIds
                    // is released.
                    for (int equipIndex = 0; equipIndex < ((Hero) stage.heroesByIndex.get(new Integer(unitIndex))).actorIds.length - 1; equipIndex++) {
                        short equipId = ((Hero) stage.heroesByIndex.get(new Integer(unitIndex))).actorIds[equipIndex];
                        ImageBank.release(((Actor) stage.actors.table.get(new Short(equipId))).imageId);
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
        if (stage.chapter == 1)
            AssetCache.load(2827);
        if (stage.chapter == 2) {
            AssetCache.load(2827);
            AssetCache.load(41);
            AssetCache.load(37);
        }
        if (stage.chapter == 3) {
            AssetCache.load(160);
            AssetCache.load(1237);
            AssetCache.load(1516);
            AssetCache.load(1522);
        }
        if (stage.chapter == 4) {
            AssetCache.load(739);
            AssetCache.load(1028);
            AssetCache.load(1300);
            AssetCache.load(1533);
        }
        System.gc();
        return;

    }

    private void loadOptions() {
        lastChoice      = 0;
        // Reads only the first two bytes of the returned array. colorType 1 hides option 0, so the
        // cursor starts on option 1.
        byte[] menuAssets = readDeviceFlags();
        colorType        = menuAssets[0];
        colorIndex        = menuAssets[1];
        
        if (colorType == 1)
            lastChoice      = 1;
    }

    private void handleMenuInput2() {
        if (KeyInput.isPressed(65536) || KeyInput.isPressed(131072)) {
            switch (lastChoice) {
            case 0:
                // Option 0 does nothing while it is hidden (colorType 1), even if selected.
                if(colorType!=1){
                screenState = 5;
                setupDialog((byte) 1);
                cartStep   = 2;
                
                prepareStart();
                currentMusic = "game";                
                if (soundEnabled) {
                        showPage(currentMusic, 0xff, -1);
                }

                
                }
                break;
            case 1:
                screenState = 5;
                setupDialog((byte) 1);
                
                // colorIndex 1 hides option 1 in the menu but also selects cart step 2 here.
                if(colorIndex==1)
                cartStep  = 2;
                else
                 cartStep  = 4;
                prepareStart();
                currentMusic = "game";
                if (soundEnabled) {
                    showPage(currentMusic, 0xff, -1);
                }
                break;
            case 2:
                screenState = 1;
                break;
            }
        } else if (KeyInput.isPressed(262144)) {
            screenState = 1;
        } else if (KeyInput.isPressed(2)
                || KeyInput.isPressed(8)) {
            if (lastChoice < 2) {
                lastChoice++;
                // option 1 is skipped when it is not available
                if (lastChoice == 1  && colorIndex==1) {
                    lastChoice++;
                }
            } else {
                lastChoice = 0;
                if(colorType==1) lastChoice = 1 ;
            }
        } else if (KeyInput.isPressed(1)
                || KeyInput.isPressed(4)) {
            if (lastChoice > 0) {
                lastChoice--;
                
                if (lastChoice == 1 && colorIndex==1) {
                    lastChoice--;
                }
                // Moving back onto the hidden option 0 wraps to 2.
                if(colorType==1 && lastChoice==0) lastChoice=2;
            } else {
                lastChoice = 2;
            }
        }
        // Runs on every poll, whether or not a key was pressed.
        releaseMenuAssets();
        KeyInput.clear();
    }

    private void drawMenu(Graphics g) {
        // Fills a tileRows x cellSize grid with 32 px tiles. With the defaults that is 8 x 10
        // tiles, or 256 x 320 px.
        for (int j1 = 0; j1 < tileRows; j1++) {
            for (int i1 = 0; i1 < cellSize; i1++) {
                ImageBank.draw(g, 1322, i1 * 32, j1 * 32, 0);
            }
        }
        short[] arr1 = null;
        for (int k1 = 0; k1 < 3; k1++) {
            if (lastChoice == k1) {
                arr1 = menuLabelsFocused;
            } else {
                arr1 = mapIds;
            }
            // Option 2 is always drawn centred. Options 0 and 1 end at the screen centre and are
            // drawn only while available.
            if (k1 == 2) {
                ImageBank.draw(g, arr1[k1], (Display.width
                        - ImageBank.get(arr1[k1]).getWidth()) / 2, Display.height / 2
                        + (k1 + 1) * (6 + (ImageBank.get(arr1[k1])).getHeight()), 0);
            } else if( ( k1==0 && colorType!=1 ||  k1==1 && colorIndex!=1 ) ){
                ImageBank.draw(g, arr1[k1], Display.width / 2
                        - ImageBank.get(arr1[k1]).getWidth(), Display.height / 2
                        + (k1 + 1) * (4 + (ImageBank.get(arr1[k1])).getHeight()), 0);
            }
        }
        // Each visible option gets two numbers separated by an 8 x 10 region taken from image 6 at
        // x 80.
        if(colorType!=1) {
	    		drawNumber(colorType, g,
	                Display.width / 2,
	                Display.height / 2 + (ImageBank.get(mapIds[0])).getHeight()
	                        + 5, 2, 1);
            ImageBank.drawRegion(g, ImageBank.get(6).getImage(), 80, 0, 8, 10, 0,
                    Display.width / 2 + 8, Display.height / 2
                            + ImageBank.get(mapIds[0])
                                    .getHeight() + 4, 0);
	        drawNumber(1, g,
	                	Display.width / 2 + 16,
	                	    Display.height / 2 + (ImageBank.get(mapIds[0])).getHeight()
	                            + 5, 2, 1);
         }
        if(colorIndex!=1) {
	    		drawNumber(colorType, g,
	                Display.width / 2,
	                Display.height / 2 + 2*((ImageBank.get(mapIds[0])).getHeight()
	                        + 5), 2, 1);
            ImageBank.drawRegion(g, ImageBank.get(6).getImage(), 80, 0, 8, 10, 0,
                    Display.width / 2 + 8, Display.height / 2
                            + 2*( ImageBank.get(mapIds[0])
                                    .getHeight() + 5), 0);
	        drawNumber(colorIndex, g,
	                	Display.width / 2 + 16,
	                	Display.height / 2 + 2*((ImageBank.get(mapIds[0])).getHeight()
	                                 + 5), 2, 1);
        }
        ImageBank.draw(g, 54, 0, Display.height - ImageBank.get(54).getHeight(), 0);
        ImageBank.draw(g, arrowImageIds[0], (Display.width - ImageBank.get(arrowImageIds[0])
                .getWidth()) / 2, Display.height / 2, 0);
       ImageBank.draw(g, arrowImageIds[1], (Display.width - ImageBank.get(arrowImageIds[0])
               .getWidth()) / 2, Display.height / 2+ 4*(ImageBank.get(footerIds[0]).getHeight()+6), 0);
    }

    private void releaseMenuAssets() {
        AssetCache.unload(1320);
        AssetCache.unload(1322);
        // Pairs with the assets drawn by drawMenu. Only the first three label ids of each array
        // are unloaded.
        AssetCache.unload(costIds[2]);
        for (int i = 0; i < 3; i++) {
            AssetCache.unload(mapIds[i]);
            AssetCache.unload(menuLabelsFocused[i]);
        }
    }

    private void tallyScore() {
        // Example: baseScore 12000 adds 120 to exitCode. The dirty flag is set once the total
        // passes rankScores[8] (15000), and it stays set until updateMenu hands off to gameHost.
        menuDepth         = baseScore / 100;
        exitCode         += menuDepth;
        if (exitCode          > rankScores[8]) {
            dirty = true;
        }
        // Resets the cursor to the first option and clears the round score after adding it to the
        // total.
        lastChoice = 0;
        menuDepth = 0;
    }

    private void updateMenu() {
        if (KeyInput.isPressed(262144)) {
            screenState = 1;
            setMenuMode(0);
            resetRound();
            releaseAssets();
            chapter = 0;
            currentMusic = "menu";
            if (soundEnabled) {
                showPage(currentMusic, 0xff, -1);
            }
            KeyInput.clear();
            // The total score survives going back to the menu only until it is handed to gameHost.
            // Otherwise it is reset to 0.
            if (dirty == true) {
                gameHost.ready = true;
                dirty = false;
                gameHost.handler.handle();
            } else {
                exitCode = 0;
            }
        } else if (KeyInput.isPressed(131072) || KeyInput.isPressed(65536)) {
            // On chapter 1, stage 1, or under autoPlay, confirm always acts as option 0, whatever
            // is highlighted.
            if (autoPlay || (stage.chapter == 1 && stage.stageIndex == 1)) {
                lastChoice = 0;
            }
            switch (lastChoice) {            
            case 0:
                screenState = 5;
                setupDialog((byte) 1);
                cartStep   = 2;
                currentMusic = "game";
                releaseAssets();
                if (soundEnabled) {
                    showPage(currentMusic, 0xff, -1);
                }
                break;

            case 1:
                screenState = 5;
                setupDialog((byte) 1);
                // Option 1 is unreachable at level 1, since navigation below skips it. It uses
                // cart step 3 or 4 here.
                if(stage.level==1)
                cartStep  = 3;
                else
                 cartStep  = 4;
                
                currentMusic = "game";
                releaseAssets();
                if (soundEnabled) {
                    showPage(currentMusic, 0xff, -1);
                }
                break;

            case 2:
                screenState = 1;
                setMenuMode(0);
                releaseAssets();
                chapter = 0;
                currentMusic = "menu";            
                if (soundEnabled) {
                    showPage(currentMusic, 0xff, -1);
                }
                KeyInput.clear();
                if (dirty == true) {
                    gameHost.ready = true;
                    dirty = false;
                    gameHost.handler.handle();
                } else {
                    exitCode = 0;
                }
                break;
            }

            // Runs after every confirm choice, including option 2, which has already done its own
            // menu reset.
            resetRound();

        } else if (KeyInput.isPressed(2)
                || KeyInput.isPressed(8)) {
            if (lastChoice < 2) {
                lastChoice++;
                // Level 1 hides option 1, so forward and back navigation step over it.
                if (lastChoice == 1 && stage.level==1) {
                    lastChoice++;
                }
            } else {
                lastChoice = 0;
            }
        } else if (KeyInput.isPressed(1)
                || KeyInput.isPressed(4)) {
            if (lastChoice > 0) {
                lastChoice--;
                if (lastChoice == 1 && stage.level==1) {
                    lastChoice--;
                }
            } else {
                lastChoice = 2;
            }
        }
        KeyInput.clear();
    }

}
