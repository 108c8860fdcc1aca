import java.util.Enumeration;
import javax.microedition.lcdui.Graphics;

public final class BattleCanvas
extends BaseCanvas {
    public int screenState;
    public int subState;
    public Stage stage;
    public Background background2;
    public short windowStyle;
    public static short tileColumns = 8;
    public static short tileRows = 10;
    public AnimatedSprite[] sprites;
    public static final short[] panelImageIds = {2987, 2988, 2990};
    public static final short[] arrowImageIds = {1354, 1355, 1356, 1357};
    public Enumeration firstEntries;
    public Enumeration secondEntries;
    public int counter;
    public Element element;
    public AnimatedSprite currentSprite;
    public Actor currentTask;
    public Randomizer random;
    public static boolean autoPlay;
    public boolean soundEnabled = true;
    public String currentMusic = "";
    public int scrollX;
    public int scrollY;
    public boolean menuRequested = false;
    public static short[] attackIds;
    public boolean battleOver;
    public boolean bossDefeated;
    public int fadeAlpha;
    public static final short[] dialogSprites;
    public int exitCode = 0;
    public int comboCount;
    public byte lastChoice = -1;
    public static short[] footerIds;
    public static short[] doorIds;
    public AnimatedSprite[] menuSprites;
    public int activeCount3;
    public short[] goldIds = {2673, 1426, 876, 1027, 1428};
    public short[] buttonTextIds = {488, 2632, 2609, 1772};
    public AnimatedSprite[] panelSprites;
    public AnimatedSprite[] flyingSprites;
    public AnimatedSprite[] finalSprites;
    public AnimatedSprite banner;
    public int castCount;
    public int castIndex;
    public int progress = 0;
    public int level;
    public AnimatedSprite bossHelper;
    public int[][] chances;
    public int[] gemIds = {2759, 2760, 2761, 2762, 2763};
    public int creditRow;
    public long creditTime;
    public boolean creditDone;
    public int creditPage;

    private void drawStartMenu(Graphics graphics) {
        // Eight columns by ten rows of 32 px tiles cover 256 by 320 px.
        for (int i = 0; i < tileRows; i++) {
            for (int j = 0; j < tileColumns; j++) {
                ImageBank.drawImage(graphics, 1322, j * 32, i * 32, 0);
            }
        }
        graphics.setColor(0xFFFFFF);
        ImageBank.drawImage(graphics, 3037, (ScreenInfo.width - ImageBank.getImageEntry(3037).getWidth()) / 2, ScreenInfo.height / 2 - ImageBank.getImageEntry(3037).getHeight(), 0);
        // The choice list shows only when autoPlay is off and amount and baseAmount are not both
        // 1. Otherwise just the two corner images are drawn.
        if (!autoPlay && (stage.amount != 1 || stage.baseAmount != 1)) {
            for (int i = 0; i < 3; i++) {
                // the chosen entry is drawn with its highlighted image
                short[] ids = lastChoice == i ? doorIds : footerIds;
                // Positions use the footerIds sizes even when a doorIds image is drawn, so both
                // sets need matching dimensions.
                if (i == 2) {
                    ImageBank.drawImage(graphics, ids[i], (ScreenInfo.width - ImageBank.getImageEntry(footerIds[i]).getWidth()) / 2, ScreenInfo.height / 2 + (i + 1) * (ImageBank.getImageEntry(footerIds[i]).getHeight() + 4), 0);
                    continue;
                }
                // Entry 1 is drawn only when stage.factor is not 1, matching the second number row
                // below. Entry 2 is centred, while entries 0 and 1 end at the screen centre.
                if (i != 0 && (i != 1 || stage.factor == 1)) continue;
                ImageBank.drawImage(graphics, ids[i], ScreenInfo.width / 2 - ImageBank.getImageEntry(footerIds[i]).getWidth(), ScreenInfo.height / 2 + (i + 1) * (ImageBank.getImageEntry(footerIds[i]).getHeight() + 4), 0);
            }
            drawNumber(stage.amount, graphics, ScreenInfo.width / 2, ScreenInfo.height / 2 + ImageBank.getImageEntry(footerIds[0]).getHeight() + 4, 2, 1);
            ImageBank.drawRegion(graphics, ImageBank.getImageEntry(6).getImage(), 80, 0, 8, 10, 0, ScreenInfo.width / 2 + 8, ScreenInfo.height / 2 + ImageBank.getImageEntry(footerIds[0]).getHeight() + 4, 0);
            drawNumber(1, graphics, ScreenInfo.width / 2 + 16, ScreenInfo.height / 2 + ImageBank.getImageEntry(footerIds[0]).getHeight() + 4, 2, 1);
            if (stage.factor != 1) {
                drawNumber(stage.amount, graphics, ScreenInfo.width / 2, ScreenInfo.height / 2 + 2 * (ImageBank.getImageEntry(footerIds[0]).getHeight() + 4), 2, 1);
                ImageBank.drawRegion(graphics, ImageBank.getImageEntry(6).getImage(), 80, 0, 8, 10, 0, ScreenInfo.width / 2 + 8, ScreenInfo.height / 2 + 2 * (ImageBank.getImageEntry(footerIds[0]).getHeight() + 4), 0);
                drawNumber(stage.factor, graphics, ScreenInfo.width / 2 + 16, ScreenInfo.height / 2 + 2 * (ImageBank.getImageEntry(footerIds[0]).getHeight() + 4), 2, 1);
            }
            ImageBank.drawImage(graphics, 54, 0, ScreenInfo.height - ImageBank.getImageEntry(54).getHeight(), 0);
            // The arrow row follows lastChoice. The default -1 puts it at exactly half the screen
            // height, above entry 0.
            ImageBank.drawImage(graphics, arrowImageIds[3], ScreenInfo.width / 2 - ImageBank.getImageEntry(footerIds[0]).getWidth() - ImageBank.getImageEntry(arrowImageIds[3]).getWidth(), ScreenInfo.height / 2 + (lastChoice + 1) * (ImageBank.getImageEntry(footerIds[0]).getHeight() + 4), 0);
        } else {
            ImageBank.drawImage(graphics, 51, ScreenInfo.width - ImageBank.getImageEntry(51).getWidth(), ScreenInfo.height - ImageBank.getImageEntry(51).getHeight(), 0);
            ImageBank.drawImage(graphics, 2991, 0, ScreenInfo.height - ImageBank.getImageEntry(2991).getHeight(), 0);
        }
    }

    private void releaseAssets() {
        AssetCache.releaseImage(37);
        AssetCache.releaseImage(163);
        AssetCache.releaseImage(168);
        // Asks the VM to reclaim the released images once the cache is cleared.
        AssetCache.clearCache();
        System.gc();
    }

    private void initPanels() {
        castIndex = 0;
        background2 = new Background(ImageBank.loadBackgroundData(43));
        panelSprites = new AnimatedSprite[goldIds.length];
        menuSprites = new AnimatedSprite[goldIds.length];
        for (int i = 0; i < goldIds.length; ++i) {
            panelSprites[i] = new AnimatedSprite(ImageBank.loadSpriteData(goldIds[i]), 0, 0);
            panelSprites[i].mark = 0;
        }
        for (int i = 0; i < goldIds.length; i++) {
            if (i == 0) {
                menuSprites[i] = new AnimatedSprite(ImageBank.loadSpriteData(1672), 0, 0);
                // Menu sprite 0 sits three tiles plus 15 px in from the right edge. The others
                // stand two tiles in, on tile rows 3 to 6. Half the width of image 1662 is taken
                // off each x.
                menuSprites[i].x = ScreenInfo.width - 3 * background2.layer.tile.width - 15 - ImageBank.getImageEntry(1662).getWidth() / 2;
                menuSprites[i].y = ScreenInfo.height / 2;
                menuSprites[i].update();
                continue;
            }
            menuSprites[i] = new AnimatedSprite(ImageBank.loadSpriteData(1672), 0, 0);
            menuSprites[i].x = ScreenInfo.width - 2 * background2.layer.tile.width - ImageBank.getImageEntry(1662).getWidth() / 2;
            menuSprites[i].y = (2 + i) * background2.layer.tile.height;
            menuSprites[i].update();
        }
        activeCount3 = 0;
        // activeCount3 of 0 means only menu sprite 0 is updated, painted and started.
        menuSprites[0].setAnimation(0, 0);
    }

    private void updateScene() {
        if (castIndex == 0) {
            if (panelSprites != null) {
                // Only panels up to activeCount3 are updated, which staggers their start.
                for (int i = 0; i <= activeCount3; i++) {
                    panelSprites[i].update();
                }
                // After panel 0 finishes the animation started below, the remaining menu sprites
                // start, and all five are updated and painted.
                if (!panelSprites[0].playing && panelSprites[0].mark == 2 && menuSprites != null) {
                    panelSprites[0].mark = 0;
                    activeCount3 = goldIds.length - 1;
                    for (int i = 1; i < panelSprites.length; i++) {
                        menuSprites[i].setAnimation(0, 0);
                    }
                }
                // With the menu gone, each panel reaching frame 3 lets the next one update, up to
                // index 4.
                if (menuSprites == null && panelSprites[activeCount3].frame == 3 && activeCount3 != 4) {
                    ++activeCount3;
                }
                if (menuSprites == null && !panelSprites[4].playing && activeCount3 == 4) {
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
                        castIndex = 1;
                        activeCount3 = 0;
                        progress = 0;
                        banner = new AnimatedSprite(ImageBank.loadSpriteData(1882), 0, 0);
                        banner.x = ScreenInfo.width / 2;
                        banner.y = ScreenInfo.height / 2;
                        banner.setAnimation(0, 0);
                    }
                }
            }
            if (menuSprites != null) {
                for (int i = 0; i <= activeCount3; i++) {
                    menuSprites[i].update();
                }
                // When the first menu sprite finishes, panel 0 takes its place, and mark 2 records
                // that its entry animation is running.
                if (!menuSprites[0].playing && activeCount3 == 0) {
                    panelSprites[0].setAnimation(2, 0);
                    panelSprites[0].x = menuSprites[0].x;
                    panelSprites[0].y = menuSprites[0].y;
                    panelSprites[0].mark = 2;
                }
                // Once all menu sprites are out and menu sprite 3 has stopped, the panels take
                // their positions and the menu array is dropped. The count restarts at 0 for the
                // staggered panel sequence.
                if (activeCount3 == goldIds.length - 1 && !menuSprites[3].playing) {
                    for (int i = 0; i < panelSprites.length; i++) {
                        panelSprites[i].x = menuSprites[i].x;
                        panelSprites[i].y = menuSprites[i].y;
                        panelSprites[i].setAnimation(2, 0);
                    }
                    activeCount3 = 0;
                    menuSprites[3].data.release();
                    menuSprites = null;
                    return;
                }
            }
        } else if (castIndex == 1) {
            if (banner != null) {
                banner.update();
                if (banner.frame == 5) {
                    flyingSprites = new AnimatedSprite[4];
                    int[][] positions = {{ScreenInfo.width / 2, 3 * background2.layer.tile.height}, {ScreenInfo.width / 2 - background2.layer.tile.width, ScreenInfo.height / 2}, {ScreenInfo.width / 2, 5 * background2.layer.tile.height}, {ScreenInfo.width / 2 + background2.layer.tile.width, ScreenInfo.height / 2}};
                    for (int i = 0; i < 4; i++) {
                        flyingSprites[i] = new AnimatedSprite(ImageBank.loadSpriteData(buttonTextIds[i]), 0, 0);
                        flyingSprites[i].x = positions[i][0];
                        flyingSprites[i].y = positions[i][1];
                        flyingSprites[i].setAnimation(0, -1);
                        flyingSprites[i].mark = 0;
                    }
                }
                // flyingSprites is created only while the banner shows frame 5, so the banner must
                // pass that frame before it stops playing for this read to find the array.
                if (!banner.playing && flyingSprites[0].mark == 0) {
                    for (int i = 0; i < 4; i++) {
                        flyingSprites[i].setAnimation(2, 0);
                        flyingSprites[i].mark = 2;
                    }
                }
            }
            if (flyingSprites != null) {
                for (int i = 0; i < 4; i++) {
                    flyingSprites[i].update();
                }
                // Mark on flying sprite 0 goes 0, then 2 while the entry animation runs, then 1
                // after animation 0 is restarted; only mark 1 lets the wipe begin.
                if (!flyingSprites[0].playing && flyingSprites[0].mark == 2) {
                    for (int i = 0; i < 4; i++) {
                        flyingSprites[i].setAnimation(0, 1);
                        flyingSprites[0].mark = 1;
                    }
                }
                if (!flyingSprites[0].playing && flyingSprites[0].mark == 1) {
                    // Same rule as the first phase: progress must overshoot 100 to advance, which
                    // steps of 8 from 0 do at 104.
                    if (progress < 100) {
                        progress += 8;
                    }
                    if (progress > 100) {
                        progress = 100;
                        activeCount3 = 1;
                        banner.data.release();
                        banner = new AnimatedSprite(ImageBank.loadSpriteData(1747), 0, 0);
                        background2 = new Background(ImageBank.loadBackgroundData(42));
                        AssetCache.refreshImage(163);
                        AssetCache.releaseImage(163);
                        activeCount3 = 0;
                        castIndex = 2;
                        // panelSprites[1..4] pair with flyingSprites[0..3]. Panels start at the
                        // right edge and loop animation 1, while the flying sprites stack one tile
                        // apart from row 3.
                        for (int i = 0; i < flyingSprites.length; i++) {
                            flyingSprites[i].x = ScreenInfo.width / 3 - 20;
                            flyingSprites[i].y = (3 + i) * background2.layer.tile.height;
                            panelSprites[i + 1].x = ScreenInfo.width;
                            flyingSprites[i].setAnimation(0, -1);
                            panelSprites[i + 1].setAnimation(1, -1);
                            flyingSprites[i].mark = 0;
                        }
                        banner.x = flyingSprites[1].x + 20;
                        banner.y = panelSprites[2].y;
                        banner.setAnimation(0, -1);
                    }
                }
            }
        } else if (castIndex == 2) {
            if (activeCount3 == 0) {
                if (progress > 0) {
                    // Counts down from 100 in steps of 8 to -4, which is clamped to 0 on the
                    // thirteenth tick. paintScene uses this value to open the shutter bands.
                    progress -= 8;
                }
                if (progress <= 0) {
                    progress = 0;
                    activeCount3 = 1;
                    castCount = 0;
                }
            } else if (activeCount3 == 1) {
                if (banner != null) {
                    banner.update();
                    // Once the banner is within 10 px of panel 2, it is replaced by a new sprite
                    // on that spot and panel 2 is dropped. Every later access to
                    // panelSprites[1..4] must allow for null.
                    if (panelSprites[2] != null && banner.x >= panelSprites[2].x - 10) {
                        banner = new AnimatedSprite(ImageBank.loadSpriteData(617), 0, 0);
                        banner.x = panelSprites[2].x;
                        banner.y = panelSprites[2].y;
                        banner.setAnimation(0, 0);
                        panelSprites[2] = null;
                    }
                }
                for (int i = 0; i < flyingSprites.length; i++) {
                    flyingSprites[i].update();
                    if (panelSprites[i + 1] != null) {
                        panelSprites[i + 1].update();
                        AnimatedSprite[] spriteArray = panelSprites;
                        spriteArray[i + 1].x = spriteArray[i + 1].x - 2;
                    }
                    // This runs once per loop pass, so while panel 2 exists the banner gains 8 px
                    // per tick against the panels' 2 px, closing the gap by 10 px per tick.
                    if (banner == null || panelSprites[2] == null) continue;
                    AnimatedSprite sprite = banner;
                    sprite.x = sprite.x + 2;
                }
                // Panels slide left 2 px per tick from the right edge. When panel 1 passes four
                // fifths of the width, the flying sprites start their mark-2 animation once,
                // guarded by mark 0.
                if (panelSprites[1].x < 4 * ScreenInfo.width / 5 && flyingSprites[0].mark == 0) {
                    for (int i = 0; i < flyingSprites.length; i++) {
                        flyingSprites[i].setAnimation(2, 0);
                        flyingSprites[i].mark = 2;
                    }
                }
                // Fires when the first flying sprite shows frame 8 of its mark-2 animation.
                // castCount was zeroed on entering this step, so the first firing already meets
                // the limit of 1.
                if (flyingSprites[0].mark == 2 && flyingSprites[0].frame == 8) {
                    screenState = 17;
                    currentTask = new Actor();
                    currentTask.spriteId = 2357;
                    currentTask.kind = 8;
                    setLevelData(currentTask);
                    subState = 14;
                    ++castCount;
                    if (castCount >= 1) {
                        activeCount3 = 2;
                        finalSprites = new AnimatedSprite[3];
                        for (int i = 0; i < 3; i++) {
                            finalSprites[i] = new AnimatedSprite(ImageBank.loadSpriteData(1492), 0, 0);
                            finalSprites[i].setAnimation(0, 0);
                            // Final sprites sit on panels 1, 3 and 4; panel 2 is the one the
                            // banner replaces and may already be null.
                            if (i == 0) {
                                finalSprites[i].x = panelSprites[i + 1].x;
                                finalSprites[i].y = panelSprites[i + 1].y;
                                continue;
                            }
                            finalSprites[i].x = panelSprites[i + 2].x;
                            finalSprites[i].y = panelSprites[i + 2].y;
                        }
                    }
                }
            } else if (activeCount3 == 2) {
                for (int i = 0; i < 3; i++) {
                    finalSprites[i].update();
                }
                if (finalSprites[0].frame == 4) {
                    for (int i = 0; i < 3; i++) {
                        finalSprites[i].moveBy(0, 4);
                    }
                    progress += 6;
                    // progress is 0 on entry; in steps of 6 it passes 198 and clamps 204 to 200,
                    // so the fall takes 34 ticks on which the first final sprite shows frame 4,
                    // dropping the sprites 136 px.
                    if (progress >= 200) {
                        progress = 200;
                        screenState = 1;
                        // This is the same exit as the key skip in handleMenuInput3, with menu
                        // music started only when sound is on.
                        markFirstRun();
                        setMenuMode(0);
                        resetScreen();
                        currentMusic = "menu";
                        if (soundEnabled) {
                            showPage(currentMusic, 255, -1);
                        }
                    }
                }
            }
        }
    }

    private void handleMenuInput3() {
        // Either key leaves this sequence for the menu. Keys are reset on every call, so a press
        // counts for one tick only.
        if (KeyInput.isKeyPressed(262144) || KeyInput.isKeyPressed(65536)) {
            screenState = 1;
            resetScreen();
            setMenuMode(0);
            markFirstRun();
            currentMusic = "menu";
            if (soundEnabled) {
                showPage(currentMusic, 255, -1);
            }
        }
        KeyInput.resetKeys();
    }

    private void paintScene(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, ScreenInfo.width, ScreenInfo.height);
        if (castIndex == 0) {
            background2.paint(graphics, background2.getWidth() - ScreenInfo.width - 40, 0);
            if (panelSprites != null) {
                // While panel 0 plays its mark-2 animation over the menu, the background just
                // painted is blanked again.
                if (panelSprites[0].playing && panelSprites[0].mark == 2 && menuSprites != null) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, ScreenInfo.width, ScreenInfo.height);
                }
                for (int j = 0; j < panelSprites.length; j++) {
                    panelSprites[j].paint(graphics, 0);
                }
            }
            if (menuSprites != null) {
                for (int i = 0; i <= activeCount3; i++) {
                    menuSprites[i].paint(graphics, 0);
                }
            }
            for (int i = 0; i < 6; i++) {
                // Each of six strips is width*progress/600 wide, so at 100 every strip is one
                // sixth of the screen and together they black it out. At width 240 and progress 50
                // each strip is 20 px.
                graphics.fillRect(i * ScreenInfo.width / 6, 0, ScreenInfo.width * progress / 600, ScreenInfo.height);
            }
        } else if (castIndex == 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, ScreenInfo.width, ScreenInfo.height);
            if (flyingSprites != null) {
                for (int i = 0; i < 4; i++) {
                    flyingSprites[i].paint(graphics, 0);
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
        } else if (castIndex == 2) {
            if (activeCount3 == 0) {
                background2.paint(graphics, 100, 0);
                ImageBank.drawImage(graphics, 8, 0, ScreenInfo.height - ImageBank.getImageEntry(8).getHeight(), 0);
                ImageBank.drawImage(graphics, 8, ImageBank.getImageEntry(8).getWidth(), ScreenInfo.height - ImageBank.getImageEntry(8).getHeight(), 2);
                for (int i = 0; i < 4; i++) {
                    flyingSprites[i].paint(graphics, 0);
                    panelSprites[i + 1].paint(graphics, 0);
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
                background2.paint(graphics, 100, 0);
                ImageBank.drawImage(graphics, 8, 0, ScreenInfo.height - ImageBank.getImageEntry(8).getHeight(), 0);
                ImageBank.drawImage(graphics, 8, ImageBank.getImageEntry(8).getWidth(), ScreenInfo.height - ImageBank.getImageEntry(8).getHeight(), 2);
                for (int i = 0; i < 4; i++) {
                    flyingSprites[i].paint(graphics, 0);
                    if (panelSprites[i + 1] == null) continue;
                    panelSprites[i + 1].paint(graphics, 0);
                }
                if (banner != null) {
                    banner.paint(graphics, 0);
                }
                if (activeCount3 == 2 && screenState == 14) {
                    for (int i = 0; i < 3; i++) {
                        finalSprites[i].paint(graphics, 0);
                    }
                    drawTransition(graphics);
                }
            }
        }
        // Phases 0 and 1 are letterboxed with a 40 px bar at the top and a 42 px bar at the
        // bottom.
        if (castIndex != 2) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, ScreenInfo.width, 40);
            graphics.fillRect(0, ScreenInfo.height - 42, ScreenInfo.width, 42);
        }
        ImageBank.drawImage(graphics, 3026, ScreenInfo.width - ImageBank.getImageEntry(3026).getWidth(), ScreenInfo.height - ImageBank.getImageEntry(3026).getHeight(), 0);
    }

    private void resetScreen() {
        // References are dropped before clearAll and gc so the collector can reclaim the sprites
        // and their images.
        background2 = null;
        panelSprites = null;
        menuSprites = null;
        flyingSprites = null;
        finalSprites = null;
        banner = null;
        currentTask = null;
        AssetCache.clearAll();
        AssetCache.clearCache();
        System.gc();
    }

    private void initStarfield(int level) {
        this.level = level;
        // creditRow starts at mid-height for the text and creditPage at full height. creditDone
        // starts true so scrolling begins at once.
        creditRow = ScreenInfo.height / 2;
        bossHelper = new AnimatedSprite(ImageBank.loadSpriteData(2764), 0, 0);
        bossHelper.x = 0;
        bossHelper.y = 0;
        bossHelper.setAnimation(0, 0);
        chances = new int[50][2];
        for (int i = 0; i < chances.length; i++) {
            chances[i][0] = random.nextInt(ScreenInfo.width * 3 / 2);
            int n = i;
            // The new array holds zeros, so each star's y is just the random value negated.
            chances[n][1] = chances[n][1] - random.nextInt(ScreenInfo.height / 2);
        }
        creditTime = System.currentTimeMillis();
        creditDone = true;
        creditPage = ScreenInfo.height;
    }

    private void updateStarfield() {
        bossHelper.update();
        for (int i = 0; i < chances.length; i++) {
            // Stars drift 2 px down and 1 px left per tick. On reaching half the screen height
            // they restart at y 0 with a fresh x.
            chances[i][1] = chances[i][1] + 2;
            int n = i;
            chances[n][0] = chances[n][0] - 1;
            if (chances[i][1] >= ScreenInfo.height / 2) {
                chances[i][1] = 0;
                chances[i][0] = random.nextInt(ScreenInfo.width * 3 / 2);
            }
        }
        if (!bossHelper.playing) {
            bossHelper.setAnimation(1, -1);
        }
        // Scrolling stops once creditPage is at or below four fifths of the screen height.
        // creditTime then no longer advances, so the two-second wait counts from the last scroll
        // step.
        if (creditPage <= ScreenInfo.height * 4 / 5) {
            creditDone = false;
            // ORs in 0x40000, which equals the 262144 tested by isKeyPressed in handleSelect2, two
            // seconds after scrolling has stopped.
            if (System.currentTimeMillis() - creditTime >= 2000L) {
                int n = KeyInput.pressedKeys;
                KeyInput.pressedKeys = n | 0x40000;
            }
        }
        // While creditDone is true the text row moves up 3 px every 60 ms, about 50 px per second.
        if (System.currentTimeMillis() - creditTime >= 60L && creditDone) {
            creditTime = System.currentTimeMillis();
            creditRow -= 3;
        }
    }

    private void handleSelect2() {
        // Level 0 moves on to state 19 with the buttons set up. Any other level returns to the
        // menu with comboCount 2. In both cases the starfield assets are released first.
        if (KeyInput.isKeyPressed(262144)) {
            if (level == 0) {
                screenState = 19;
                releaseStarfield();
                initButtons();
            } else {
                screenState = 1;
                releaseStarfield();
                setMenuMode(0);
                comboCount = 2;
            }
        }
        KeyInput.resetKeys();
    }

    private void drawCredits(Graphics graphics) {
        for (int i = 0; i < tileRows; i++) {
            for (int j = 0; j < tileColumns; j++) {
                ImageBank.drawImage(graphics, 1322, j * 32, i * 32, 0);
            }
        }
        graphics.setColor(0xFFFFFF);
        if (level == 0) {
            drawWrappedText(graphics, introText, 15, ScreenInfo.height / 2, ScreenInfo.width - 30, ScreenInfo.height / 2 - ImageBank.getImageEntry(51).getHeight(), creditRow, 1);
        } else {
            drawWrappedText(graphics, endingText, 15, ScreenInfo.height / 2, ScreenInfo.width - 30, ScreenInfo.height / 2 - ImageBank.getImageEntry(51).getHeight(), creditRow, 1);
        }
        graphics.setColor(0);
        ImageBank.drawImage(graphics, 3026, ScreenInfo.width - ImageBank.getImageEntry(3026).getWidth(), ScreenInfo.height - ImageBank.getImageEntry(3026).getHeight(), 0);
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
        for (int i = 0; i < chances.length; i++) {
            if (i < 10) {
                ImageBank.drawImage(graphics, gemIds[4], chances[i][0], chances[i][1], 0);
                continue;
            }
            if (i >= 10 && i < 20) {
                ImageBank.drawImage(graphics, gemIds[0], chances[i][0], chances[i][1], 0);
                continue;
            }
            if (i >= 20 && i < 29) {
                ImageBank.drawImage(graphics, gemIds[1], chances[i][0], chances[i][1], 0);
                continue;
            }
            if (i >= 30 && i < 39) {
                ImageBank.drawImage(graphics, gemIds[2], chances[i][0], chances[i][1], 0);
                continue;
            }
            ImageBank.drawImage(graphics, gemIds[3], chances[i][0], chances[i][1], 0);
        }
        graphics.setClip(oldClip[0], oldClip[1], oldClip[2], oldClip[3]);
    }

    private void releaseStarfield() {
        if (bossHelper != null) {
            bossHelper.data.dispose();
        }
        AssetCache.releaseImage(2751);
        AssetCache.releaseImage(2764);
        AssetCache.releaseImage(3026);
        AssetCache.releaseImage(1322);
        creditTime = 0L;
        // chances and bossHelper end up null, so updateStarfield and drawCredits must not run
        // until initStarfield is called again.
        chances = null;
        bossHelper = null;
    }

}
