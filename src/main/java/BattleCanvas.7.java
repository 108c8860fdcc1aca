import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/***********************************************************************************
 * 游戏画布。这里包括游戏界面元素的绘制、按键处理和关卡准备等
 **********************************************************************************/
public final class BattleCanvas extends BaseCanvas {

    public int screenState;                   // 当前界面状态
    public int subState;                      // 返回时恢复的界面状态
    public Stage stage;
    public Background background2;
    public short cursorX;
    public short cursorY;
    public KeyInput gameHost;
    public Font font;                         // 字体
    public static short cellSize = 8;
    public Sprite[] sprites;
    public static final short[] buttonSprites = new short[]//3
    {
        2987, 2988, 2990
    };
    public static final short[] fontIds = new short[]//10
    {
        3080, 3083, 3086, 3081, 3082, 3084, 3085, 3087, 3088, 3089
    };
    /**
     * Holds the same ids as fontIds in the same order.
     */
    public static final short[] altItemIds = new short[]//10
    {
        3080, 3083, 3086, 3081, 3082, 3084, 3085, 3087, 3088, 3089
    };
    public static final short[] charIds = new short[]//12
    {
        2815, 2816, 2817, 2818, 2819, 2820, 2821, 2822, 2823, 2824, 2825, 2826
    };
    public static final short[] arrowImageIds = new short[]//4
    {
        1354, 1355, 1356, 1357
    };
    public static final short[] costIds;
    public Enumeration entries;
    public Enumeration itemEnumeration;
    public Enumeration pageEnumeration;
    public Enumeration effectKeys;
    public int count;
    public Hashtable activeItems;
    /**
     * When an enemy is removed, its key is dropped here as well as from activeItems.
     */
    public Vector activeKeys = new Vector();
    public Hero animD;
    public Sprite currentSprite;
    public RecordStore2 painter;
    public Vector battleLog = new Vector();
    public ChapterDef background;
    public Vector badgeViews = new Vector();
    public Sprite badgeView;
    public Vector damageTexts = new Vector();
    public Sprite currentUnit;
    public Hashtable cache = new Hashtable();
    public static boolean autoPlay;
    public long lastTickTime;
    public int logoPhase;
    public byte menuChoice;
    public AudioPlayer audioPlayer;                  // 播放器
    public boolean soundEnabled = true;               // 是否播放声音
    public String currentMusic = "";                 // 当前播放的音乐
    public static short[] iconIds;
    public byte keyFlag;
    public String aboutText = "示例工作室 \n客服电话：000-00000000 \n客服邮箱：service@studio.example \n"; // 关于描述
    public int animTick;
    public String messageText;
    public int actionCount;
    public int damage;
    /**
     * Seventeen entries, one for each index prepareMenu can assign to animFrame (0 to 16).
     */
    public int[] glyphOffsets
        = new int[]
        {
            7, 51, 64, 76, 88, 95, 98, 99, 102, 112, 105, 102, 132, 145, 219, 0, 14
        };
    public int animFrame;
    public int baseScore;
    public int extraCount;
    public Vector damageLog = new Vector();
    public Vector cartItems = new Vector();
    public int pageIndex = 0;
    public Image backgroundImage = null;
    public short[] allItemIds;
    public static final short[] baseItemIds;
    public int expGain;
    public byte[] menuFlags;
    public short resultId = 2661;
    public int comboCount;
    public short[] currentMenuIds;
    public static short[] buttonImageIds;
    public static short[] starIds;
    public static short[] charmIds;
    public int bossHp;
    public static short[] hpIds;             //  生命的id
    public static short[] atkIds;             //  攻击力的id
    public static short giftId;
    public static short promptId;
    public String currentText;
    public static final short[] categoryIconIds;
    public int cartStep;
    /**
     * menuIds and preloadIdsB are released from the cache whenever a stage is prepared.
     */
    public short[] menuIds = new short[]//7
    {
        140, 499, 188, 534, 2637, 2638, 2639
    };
    public short[] preloadIdsB = new short[]//7
    {
        103, 191, 537, 2611, 2612, 2613, 2614
    };
    /**
     * Indexed by the values in stage.notices.
     */
    public short[] notifyIds = new short[]//12
    {
        488, 2634, 44, 2607, 2608, 2632, 2633, 571, 2636, 2635, 1772, 2609
    };
    /**
     * Also read by prepareMenu when cartStep is 3.
     */
    public int chapter = 0;//当前关卡数
    public int scrollOffset;//帮助文字滚动位置
    public String[] playerNames//名次列表,个数与rankScores一致
        = new String[]
        {
            "player", "player", "player", "player", "player", "player", "player", "player", "player", "player"
        };
    /**
     * Scores descend from 90000 to 10000 and match playerNames by index.
     */
    public int[] rankScores
        = new int[]
        {
            90000, 80000, 70000, 60000, 50000, 40000, 30000, 20000, 15000, 10000
        };

    private void handleSelect() {
        if (!KeyInput.isPressed(65536)
            && !KeyInput.isPressed(131072)) {
            if (KeyInput.isPressed(262144)) {
                screenState = 10;
                unloadBackground();
            }
        } else {
            // Indexes at or beyond baseItemIds.length are heroes, looked up in heroTable; lower
            // indexes are items in itemTable. The else-if order matters: an index caught by an
            // earlier test never reaches the expGain == 1 or 2 checks.
            if (expGain >= baseItemIds.length
                && getEmptyItemIds() != null) {
                // When the entry can't be used, subState 10 is saved as the return screen and
                // state 23 shows a purchase message; the role index passed is the hero id minus 5.
                subState = 10;
                screenState = 23;
                startTransition(allItemIds[expGain] - 5, 2);
                messageText = buildPurchaseMessage(roleNames[allItemIds[expGain] - 5],
                        (short) (allItemIds[expGain] - 5), 2);
            } else if (expGain < baseItemIds.length - 2) {
                // Record 37 acts as a stock count: one unit is spent before the effect is queued,
                // and nothing happens to it when it is 0.
                if (readRecordInt(37) > 0) {
                    decrementRecord(37);
                    background = (ChapterDef) stage.itemTable.map.get(new Short(allItemIds[expGain]));
                    // Effect entry layout: id, duration in milliseconds (duration 3 becomes 3000),
                    // power, 0, type, start time, param.
                    battleLog.addElement(new long[]
                                {
                                    background.id, background.duration * 1000, background.power, 0,
                                    background.type, System.currentTimeMillis(), background.param
                    }
                                        );
                    background = null;
                    screenState = 10;
                } else {
                    subState = 10;
                    screenState = 23;
                    startTransition(1, 2);
                    messageText = buildPurchaseMessage(roleNames[1], (short) 1, 2);
                }
            } else if (expGain == 1) {
                // A play count of 9 or more sends this entry straight back to state 10 with no
                // purchase prompt.
                if (readPlayCount() >= 9) {
                    screenState = 10;
                } else {
                    subState = 10;
                    screenState = 23;
                    startTransition(2, 2);
                    messageText = buildPurchaseMessage(roleNames[2], (short) 2, 2);
                }
            } else if (expGain == 2) {
                // Record 39 is a stock count spent once per use; the loop below clears every entry
                // in activeItems.
                if (readRecordInt(39) > 0) {
                    decrementRecord(39);

                    // 清除场上所有敌人
                    entries = activeItems.keys();
                    while (entries.hasMoreElements()) {
                        Integer integer = (Integer) entries.nextElement();
                        animD = (Hero) activeItems.get(integer);

                        currentSprite = animD.getSprites()[0];
                        damageLog.addElement(new int[]
                                    {
                                        animD.getSprites()[0].id, animD.hp, 15
                                    }
                                            );

                        // The remaining hp is logged and added to baseScore before it is
                        // overwritten with -1; swapping these steps would record -1 instead.
                        // Because hp becomes -1, the hp <= 0 branch below always runs, so every
                        // enemy is removed.
                        baseScore += animD.hp;
                        animD.hp = -1;
                        currentUnit = new Sprite(ImageBank.loadAnimation(1492), 0, 0);
                        currentUnit.x = currentSprite.x;
                        currentUnit.y = currentSprite.y;
                        currentUnit.setFrame(0, 0);
                        damageTexts.addElement(currentUnit);

                        if (animD.hp <= 0) {
                            badgeView = new Sprite(ImageBank.loadAnimation(617), 0, 0);
                            badgeView.x = currentSprite.x;
                            badgeView.y = currentSprite.y;
                            badgeView.setFrame(0, 0);
                            badgeViews.addElement(badgeView);

                            // A negative ownerId means no owning hero. Otherwise the owner's
                            // counter goes up by one and is clamped to counterLimit of this
                            // enemy's type, so a limit of 5 holds the counter at 5.
                            if (animD.ownerId >= 0) {
                                ((Hero) stage.heroes.get(new Integer(animD.ownerId))).counter++;
                                if (((Hero) stage.heroes.get(new Integer(animD.ownerId))).counter
                                    > ((Hero) stage.heroTable.map.get(new Short(animD.typeId))).counterLimit) {
                                    ((Hero) stage.heroes.get(new Integer(animD.ownerId))).counter = ((Hero) stage.heroTable.map.get(new Short(animD.typeId))).counterLimit;
                                }
                            }
                            // Only enemies whose type has kind 0 get their sprite animation
                            // stopped.
                            if (((Hero) stage.heroTable.map.get(new Short(animD.typeId))).kind == 0) {
                                currentSprite.animation.stop();
                            }

                            // Each removed enemy adds its reward to actionCount and is dropped
                            // from both activeItems and activeKeys, keeping the two matched.
                            actionCount += animD.reward;
                            activeItems.remove(integer);
                            activeKeys.removeElement(integer);

                            animD = null;
                        }
                    }
                    screenState = 10;
                } else {
                    subState = 10;
                    screenState = 23;
                    startTransition(3, 2);
                    messageText = buildPurchaseMessage(roleNames[3], (short) 3, 2);
                }
            }
            // Background asset 46 is released after any confirm, whichever branch ran.
            unloadBackground();
        }

        KeyInput.isPressed(2);
        KeyInput.isPressed(1);

        // Left at index 0 wraps to the last entry; right at the last entry wraps to 0.
        if (KeyInput.isPressed(4)) {
            if (expGain > 0) {
                expGain--;
            } else {
                expGain = allItemIds.length - 1;
            }
        }

        if (KeyInput.isPressed(8)) {
            if (expGain < allItemIds.length - 1) {
                expGain++;
            } else {
                expGain = 0;
            }
        }

        KeyInput.clear();
    }

    private void paintMainMenu(Graphics graphics) {
        drawBackground(graphics);

        graphics.setColor(255, 255, 255);
        ImageBank.draw(graphics, 1316,
            0,
            ScreenSize.height * 3 / 5 - ImageBank.get(1316).getHeight(), 0);
        drawPanelFrame(graphics, 5, 8, 0,
            ScreenSize.height * 3 / 5, 1, 0);

        // Six slots per row. The step is the width of image 2724 plus 5 across and its height plus
        // 25 down, from x 18 and y three fifths of screen height plus 10. Index 7 lands in column
        // 1, row 1.
        for (int i = 0; i < allItemIds.length; i++) {
            int column = i % 6;
            int i3 = i / 6;

            // The cursor frame 1319 sits 3 pixels up and left of its slot.
            if (expGain == i) {
                ImageBank.draw(graphics,
                    1319,
                    18 + column * (ImageBank.get(2724).getWidth() + 5) - 3,
                    ScreenSize.height * 3 / 5 + 10
                        + i3 * (ImageBank.get(2724).getHeight() + 25) - 3, 0);
            }
            // Hero slots show only the icon; item slots also show their menuFlags count in the
            // slot's lower-right corner.
            if (i >= baseItemIds.length) {
                ImageBank.draw(graphics, ((Hero) stage.heroTable.map.get(new Short(allItemIds[i]))).iconId,
                    18 + column * (ImageBank.get(2724).getWidth() + 5),
                    ScreenSize.height * 3 / 5 + 10
                        + i3 * (ImageBank.get(2724).getHeight() + 25), 0);
            } else {
                ImageBank.draw(graphics, ((ChapterDef) stage.itemTable.map.get(new Short(allItemIds[i]))).iconId,
                    18 + column * (ImageBank.get(2724).getWidth() + 5),
                    ScreenSize.height * 3 / 5 + 10
                        + i3 * (ImageBank.get(2724).getHeight() + 25), 0);

                // Index 1 skips the 7x10 piece cut from x 70 of the costIds[4] image beside its
                // count.
                if (i != 1) {
                    ImageBank.drawRegion(graphics,
                        ImageBank.get(costIds[4]).getImage(), 70, 0, 7, 10, 0,
                        18 + column * (ImageBank.get(2724).getWidth() + 5)
                            + ImageBank.get(2724).getWidth() - 14,
                        ScreenSize.height * 3 / 5 + 10
                            + i3 * (ImageBank.get(2724).getHeight() + 25)
                            + ImageBank.get(2724).getHeight() - 10, 0);
                }

                drawNumber(menuFlags[i], graphics,
                    18 + column * (ImageBank.get(2724).getWidth() + 5)
                        + ImageBank.get(2724).getWidth() - 7,
                    ScreenSize.height * 3 / 5 + 10
                        + i3 * (ImageBank.get(2724).getHeight() + 25)
                        + ImageBank.get(2724).getHeight() - 10, 4, 0);
            }
        }
        if (expGain >= baseItemIds.length) {
            graphics.setColor(0xFFFB5A);
            // The name is centred by its font width; the description below wraps within the screen
            // width minus 20.
            drawWrappedText(graphics,
                ((Hero) stage.heroTable.map.get(new Short(allItemIds[expGain]))).name,
                (ScreenSize.width - font.stringWidth(((Hero) stage.heroTable.map
                    .get(new Short(allItemIds[expGain]))).name)) / 2,
                ImageBank.get(fontIds[5]).getHeight() * 3 + 145 + 3,
                font.stringWidth(((Hero) stage.heroTable.map.get(new Short(allItemIds[expGain]))).name),
                2 * font.getHeight() + 4,
                0, 0);
            graphics.setColor(0xFFFFFF);
            drawWrappedText(graphics,
                ((Hero) stage.heroTable.map.get(new Short(allItemIds[expGain]))).description, 10,
                ImageBank.get(fontIds[5]).getHeight() * 3 + 145 + font.getHeight() + 3,
                ScreenSize.width - 20,
                2 * font.getHeight() + 4,
                0, 0);
        } else {
            graphics.setColor(0xFFFB5A);
            drawWrappedText(graphics, ((ChapterDef) stage.itemTable.map.get(new Short(allItemIds[expGain]))).name,
                (ScreenSize.width - font.stringWidth(((ChapterDef) stage.itemTable.map
                    .get(new Short(allItemIds[expGain]))).name)) / 2,
                ImageBank.get(fontIds[5]).getHeight() * 3 + 145 + 3,
                font.stringWidth(((ChapterDef) stage.itemTable.map.get(new Short(allItemIds[expGain]))).name),
                2 * font.getHeight() + 4,
                0, 0);
            graphics.setColor(0xFFFFFF);
            drawWrappedText(graphics, ((ChapterDef) stage.itemTable.map.get(new Short(allItemIds[expGain]))).description, 10,
                    ImageBank.get(fontIds[5]).getHeight() * 3 + 145 + font.getHeight() + 3, ScreenSize.width - 20,
                    2 * font.getHeight() + 4, 0, 0);
        }
        // Soft key 3101 appears only for index 0 or 2 while its menuFlags count is above 0;
        // otherwise key 52 is drawn.
        if (expGain == 0 || expGain == 2) {
            if (menuFlags[expGain] > 0) {
                ImageBank.draw(graphics, 3101, 5,
                        ScreenSize.height - ImageBank.get(3101).getHeight(), 0);
            } else {
                ImageBank.draw(graphics, 52, 5,
                        ScreenSize.height - ImageBank.get(52).getHeight(), 0);
            }
        } else {
            ImageBank.draw(graphics, 52, 5,
                    ScreenSize.height - ImageBank.get(52).getHeight(), 0);
        }
        ImageBank.draw(graphics, 51, ScreenSize.width - ImageBank.get(51).getWidth() - 5,
                ScreenSize.height - ImageBank.get(51).getHeight(), 0);
    }

    private void unloadBackground() {
        AssetCache.release(46);
    }

    /**
     * Here bossHp is the menu mode: 0 uses starIds, any other value charmIds. The cursor
     * comboCount starts at 0, or at 1 in mode 0 when getSelectedIndex() is above 0 and not 65.
     */
    private void setMenuMode(int bossHp) {
        comboCount = 0;
        this.bossHp = bossHp;

        if (bossHp == 0) {
            currentMenuIds = starIds;
            subState = 1;
            if (getSelectedIndex() > 0
                && getSelectedIndex() != 65) {
                comboCount = 0x1;
            }
        } else {
            currentMenuIds = charmIds;
        }
    }

    /**
     * Up/left and down/right move comboCount with wraparound over currentMenuIds; the wrap relies
     * on comboCount staying within 0 to length - 1. Back works only in mode 1, returning to state
     * 10 with the "game" music.
     */
    private void handleMenuInput() {
        if (KeyInput.isPressed(4)
            || KeyInput.isPressed(1)) {
            if (comboCount > 0) {
                comboCount--;
            } else if (comboCount == 0) {
                comboCount = currentMenuIds.length - 1;
            }
        } else if (KeyInput.isPressed(8)
            || KeyInput.isPressed(2)) {
            if (comboCount < currentMenuIds.length - 0x1) {
                comboCount++;
            } else if (comboCount == currentMenuIds.length - 0x1) {
                comboCount = 0x0;
            }
        }

        if (KeyInput.isPressed(65536)
            || KeyInput.isPressed(131072)) {
            // Confirm passes the id stored in currentMenuIds, not the cursor index, to
            // performAction.
            performAction(currentMenuIds[comboCount]);
        } else if (KeyInput.isPressed(262144)) {
            if (bossHp == 0x1) {
                screenState = 10;
                subState = screenState;
                currentMusic = "game";
                if (soundEnabled) {
                    showPage(currentMusic, 255, -1);
                }
                loadMenuImages();
            }
        }
        KeyInput.clear();
    }

    private void paintMenuMode(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        if (bossHp == 0) {
            ImageBank.draw(graphics, resultId,
                (ScreenSize.width - ImageBank.get(resultId).getWidth()) / 2,
                (ScreenSize.height - ImageBank.get(resultId).getHeight()) / 2, 0);
            ImageBank.draw(graphics, 2994,
                (ScreenSize.width - ImageBank.get(2994).getWidth()) / 2,
                ScreenSize.height
                    - 2 * (ImageBank.get(buttonImageIds[0]).getHeight() / 8) - 5, 0);
            // starIds[comboCount] is used as an index into the icon group chosen by
            // buttonImageIds[0], so starIds values must be valid indexes there.
            drawIcon(graphics, buttonImageIds[0], starIds[comboCount],
                (ScreenSize.width - ImageBank.get(buttonImageIds[0]).getWidth()) / 2,
                ScreenSize.height - 2 * (ImageBank.get(buttonImageIds[0]).getHeight() / 8));
            ImageBank.draw(graphics, arrowImageIds[2],
                (ScreenSize.width - ImageBank.get(2994).getWidth()) / 2
                    - ImageBank.get(arrowImageIds[2]).getWidth() * 2,
                ScreenSize.height - 2 * (ImageBank.get(buttonImageIds[0]).getHeight() / 8) + 5, 0);
            ImageBank.draw(graphics, arrowImageIds[3],
                (ScreenSize.width + ImageBank.get(2994).getWidth()) / 2
                    + ImageBank.get(arrowImageIds[2]).getWidth(),
                ScreenSize.height - 2 * (ImageBank.get(buttonImageIds[1]).getHeight() / 8) + 5, 0);
        } else if (bossHp == 0x1) {
            drawBackground(graphics);
            drawPanelFrame(graphics,
                6, 5, (ScreenSize.width - 150) / 2, ScreenSize.height / 4, 1, 0);
            // Mode 1 lists charmIds in a panel 150 wide, centred, rows 30 pixels apart from a
            // quarter of screen height plus 20; on a 240-wide screen the icons sit at x 75. The
            // selected row uses group buttonImageIds[1].
            for (int i = 0; i < charmIds.length; i++) {
                if (i == comboCount) {
                    drawIcon(graphics, buttonImageIds[1], charmIds[comboCount],
                        (ScreenSize.width - 150) / 2 + 30,
                        ScreenSize.height / 4 + 20 + i * 30);
                } else {
                    drawIcon(graphics, buttonImageIds[0],
                        charmIds[i],
                        (ScreenSize.width - 150) / 2 + 30,
                        ScreenSize.height / 4 + 20 + i * 30);
                }
            }
            ImageBank.draw(graphics, 54, 5,
                ScreenSize.height - ImageBank.get(54).getHeight() + 2, 0);
            ImageBank.draw(graphics, 51, ScreenSize.width - ImageBank.get(51).getWidth() - 5,
                ScreenSize.height - ImageBank.get(51).getHeight() + 2, 0);
        }
    }

    /**
     * This only releases or discards cached images; nothing is loaded here.
     */
    private void loadMenuImages() {
        AssetCache.release(2994);
        AssetCache.discard(resultId);
        AssetCache.release(buttonImageIds[0]);
        AssetCache.release(buttonImageIds[1]);
    }

    /**
     * Runs the menu entry with the given id. Several entries save the return screen in subState or
     * set cartStep, which prepareMenu later reads to pick the stage.
     */
    public final void performAction(int i) {
        switch (i) {
            case 1:
                if (bossHp == 1) {
                    screenState = 10;
                    subState = screenState;
                    currentMusic = "game";
                    loadMenuImages();
                    if (soundEnabled) {
                        showPage(currentMusic, 255, -1);
                    }
                } else {
                    // In mode 0 entry 1 leads to state 24 only when a previous selection exists;
                    // otherwise nothing changes.
                    if (bossHp == 0) {
                        if (getSelectedIndex() > 0
                            || getLastSelection() > 0) {
                            screenState = 24;
                            loadOptions();
                            return;
                        }
                    }
                }
                break;
            case 2:
                if (!isRewardFlagSet()) {
                    screenState = 20;
                    setMode(1);
                } else {
                    // cartStep 0 makes prepareMenu build Stage(4); entry 10 below uses cartStep 1
                    // for Stage(0).
                    autoPlay = true;
                    screenState = 5;
                    setupDialog((byte) 1);
                    cartStep = 0;
                    currentMusic = "game";
                    if (soundEnabled) {
                        showPage(currentMusic, 255, -1);
                    }
                    loadMenuImages();
                }
                break;
            case 3:
                screenState = 3;
                refreshText();
                if (bossHp == 1) {
                    loadMenuImages();
                }
                break;
            case 4:
                screenState = 2;
                createButtons();
                if (bossHp == 1) {
                    loadMenuImages();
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
                screenState = 18;
                refreshText();
                if (bossHp == 1) {
                    loadMenuImages();
                }
                break;
            case 7:
                subState = 1;
                screenState = -1;
                setMenuChoice(0);
                break;
            case 8:
                screenState = 4;
                if (bossHp == 1) {
                    loadMenuImages();
                }
                break;
            case 9:
                subState = 10;
                screenState = -1;
                setMenuChoice(1);
                loadMenuImages();
                break;
            case 10:
                if (getSelectedIndex() > 0
                    || getLastSelection() > 0) {
                    screenState = 20;
                    setMode(0);
                } else {
                    screenState = 5;
                    setupDialog((byte) 1);
                    cartStep = 1;
                    currentMusic = "game";
                    if (soundEnabled) {
                        showPage(currentMusic, 255, -1);
                    }
                    loadMenuImages();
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
        scrollOffset = 0;

        if (screenState == 3) {
            currentText = helpText;
            return;
        }
        if (screenState == 18) {
            currentText = aboutText;
        }
    }

    private void updateScreenInput() {
        // 方向键滚动文字
        if (KeyInput.isPressed(65536)
            && screenState == 3) {
            if (scrollOffset == 0) {
                scrollOffset = -4;
            } else if (scrollOffset == -4) {
                scrollOffset = 0;
            }
        }
        if (KeyInput.isPressed(2)) {
            if (screenState == 3
                && scrollOffset == 0) {
                scrollOffset = -4;
            }
        } else if (KeyInput.isPressed(1)) {
           if (screenState == 3
               && scrollOffset == -4) {
               scrollOffset = 0;
           }
       }

        // 返回上一界面
        if (KeyInput.isPressed(262144))
        {
          // Back restores the saved screen; the "game" music restarts only when that screen is 10.
          screenState = subState;
          releaseMenuImages();

            if (screenState == 10) {
              currentMusic = "game";
              loadMenuImages();
              if (soundEnabled) {
                  showPage("game", 255, -1);
              }
            }
        }
        KeyInput.clear();
    }

    private void paintTitle(Graphics graphics) {
        ImageBank.draw(graphics, 3099,
            (ScreenSize.width - ImageBank.get(3099).getWidth()) / 2,
            (ScreenSize.height - ImageBank.get(3099).getHeight()) / 2, 0);

        drawPanelFrame(graphics, 10, 8, 0, ImageBank.get(fontIds[5]).getHeight(),
                1, 0);

        if (screenState == 3) {
            ImageBank.draw(graphics, giftId,
                (ScreenSize.width - ImageBank.get(giftId).getWidth()) / 2, 10, 0);
            // The arrow image shows which way the help text can still scroll.
            if (scrollOffset == 0) {
                ImageBank.draw(graphics, 1355,
                    (ScreenSize.width - ImageBank.get(1355).getWidth()) / 2,
                    ScreenSize.height - ImageBank.get(1355).getHeight(), 0);
            } else {
                ImageBank.draw(graphics, 1354,
                    (ScreenSize.width - ImageBank.get(1354).getWidth()) / 2,
                    ScreenSize.height - ImageBank.get(1354).getHeight(), 0);
            }
        } else if (screenState == 18) {
            ImageBank.draw(graphics, promptId,
                (ScreenSize.width - ImageBank.get(giftId).getWidth()) / 2, 10, 0);
        }

        graphics.setColor(255, 255, 255);
        // The text area starts at y 50 and stops above the height of soft key 51; scrollOffset
        // shifts the text within it.
        drawWrappedText(graphics, currentText, 10, 50, ScreenSize.width - 20,
                ScreenSize.height - ImageBank.get(51).getHeight() - 50, scrollOffset,
                0);

        ImageBank.draw(graphics, 51, ScreenSize.width
                - ImageBank.get(51).getWidth(), ScreenSize.height
            - ImageBank.get(51).getHeight(), 0);
    }

    private void releaseMenuImages() {
        AssetCache.release(46);
        AssetCache.release(3099);
        AssetCache.release(buttonImageIds[0]);
        AssetCache.release(buttonImageIds[1]);
    }

    private void updateTransition() {
        // Either key returns to subState; music resumes for any target screen while sound is on.
        if (KeyInput.isPressed(131072)
            || KeyInput.isPressed(262144)) {
            screenState = subState;
            releaseRankImages();
            if (screenState == 10) {
                currentMusic = "game";
                loadMenuImages();
            }
            if (soundEnabled) {
                showPage(currentMusic, 255, -1);
            }
        }
        KeyInput.clear();
    }

    /**
     * Only the first nine of the ten playerNames and rankScores entries are drawn, one row every
     * 22 pixels.
     */
    private void paintRankings(Graphics graphics) {
        ImageBank.draw(graphics, 3099, 0, 0, 0);
        ImageBank.draw(graphics, 64,
            (ScreenSize.width - ImageBank.get(64).getWidth()) / 2, 15, 0);
        drawPanelFrame(graphics, 9, 8, 0, ImageBank.get(fontIds[5]).getHeight() + 15, 1, 0);

        int t = ImageBank.get(categoryIconIds[0]).getWidth();
        for (int i = 0; i < categoryIconIds.length; i++) {
            ImageBank.draw(graphics, categoryIconIds[i],
                20 + i * (t + 45),
                ImageBank.get(altItemIds[5]).getHeight() * 2 + 10,
                0);
        }
        // Rank numbers run 1 to 9; number i shares a row band with entry i - 1.
        for (int i = 1; i < 10; i++) {
            drawNumber(i, graphics,
                ScreenSize.width / 8,
                ImageBank.get(fontIds[5]).getHeight() * 2 + 17 + i * 22, 0, 0);
        }

        ImageBank.draw(graphics, 51, ScreenSize.width - ImageBank.get(51).getWidth(),
            ScreenSize.height - ImageBank.get(51).getHeight(), 0);
        graphics.setColor(0);
        for (int i = 0; i < 9; i++) {
            graphics.drawString(playerNames[i], ScreenSize.width * 3 / 7 - 10,
                ImageBank.get(fontIds[5]).getHeight() * 2 + 35 + i * 22, 0);
            drawNumber(rankScores[i], graphics,
                ScreenSize.width * 7 / 8,
                ImageBank.get(fontIds[5]).getHeight() * 2 + 37 + i * 22, 0, 1);
        }
    }

  private void releaseRankImages() {
        AssetCache.release(costIds[0]);
        AssetCache.release(65);
        AssetCache.release(3099);
        AssetCache.release(64);
  }

    /**
     * Builds the stage from cartStep only when none exists, then preloads its images and derives
     * damage. If stage is null, cartStep must be 0 to 4, or stage.notices fails.
     */
    public final void prepareMenu() { //关卡选择进入
        if (stage == null) {
            // 0 builds Stage(4), 1 Stage(0), 2 the selected index, 3 the current chapter, 4 the
            // last selection; every case but 4 resets cartStep to -1.
            switch (cartStep) {
                case 0:
                    stage = new Stage(4);
                    cartStep = -1;
                    break;
                case 1:
                    stage = new Stage(0);
                    cartStep = -1;
                    break;
                case 2:
                    int index = getSelectedIndex();
                    stage = new Stage(index);
                    cartStep = -1;
                    break;
                case 3:
                    stage = new Stage(chapter);
                    // Chapter 4 also turns on autoPlay.
                    if (chapter == 4) {
                      autoPlay = true;
                    }
                    cartStep = -1;
                    break;
                case 4:
                    stage = new Stage(getLastSelection());
                    break;
                default:
                    break;
            }
        }

        short id;
        // Each notice value indexes notifyIds, so it must be 0 to 11.
        for (int i = 0; i < stage.notices.length; i++) {
            id = notifyIds[stage.notices[i]];
            ImageBank.preload(id);
        }

        for (int i = 0; i < menuIds.length; i++) {
            AssetCache.release(menuIds[i]);
        }

        for (int i = 0; i < preloadIdsB.length; i++) {
            AssetCache.release(preloadIdsB[i]);
        }

        // Heroes are keyed 0 to heroCount - 1. Only kind above 0 gets its image preloaded, and
        // side 1 heroes also preload the actor image of every action except the last.
        for (int i = 0; i < stage.heroCount; i++) {
            if (((Hero) stage.heroes.get(new Integer(i))).kind > 0) {
                ImageBank.preload(((Hero) stage.heroes.get(new Integer(i))).imageId);

                if (((Hero) stage.heroes.get(new Integer(i))).side == 0x1) {
                    for (int j = 0; j < ((Hero) stage.heroes.get(new Integer(i))).actionIds.length - 0x1; j++) {
                        short actionId = ((Hero) stage.heroes.get(new Integer(i))).actionIds[j];
                        ImageBank.preload(((Actor) stage.actorTable.map.get(new Short(actionId))).imageId);
                    }
                }
            }
        }

        // animFrame picks the glyphOffsets entry: area 0 takes the last index 16, area 6 index 15,
        // any other (area - 1) * 3 + level - 1. Area 2 level 3 gives index 5 and damage 95. The
        // result must stay within 0 to 16.
        if (stage.area == 0) {
            animFrame = glyphOffsets.length - 1;
        } else {
            if (stage.area == 6) {
                animFrame = 0xF;
            } else {
                animFrame = (stage.area - 0x1) * 3
                    + stage.level - 0x1;
            }
        }

        damage = glyphOffsets[animFrame];
        // Per-stage counters restart at 0.
        baseScore = 0;
        extraCount = 0;
    }
}
