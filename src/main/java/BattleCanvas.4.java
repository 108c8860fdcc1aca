import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends BaseCanvas {
    public int screenState;
    public int subState;
    public Stage stage;
    public short cursorX;
    public short cursorY;
    public Font font;
    public static short textHeight = 8;
    public static final short[] worldSpriteId = {2987, 2988, 2990};
    public static final short[] weaponIconIds = {3080, 3083, 3086, 3081, 3082, 3084, 3085, 3087, 3088, 3089};
    public Image hpBarImage = null;
    public static final short[] damageIconIds;
    public Enumeration heroKeys;
    public Enumeration projectileKeys;
    public Hashtable enemyUnits;
    public int spawnCount;
    public Hero enemyUnit;
    public Sprite enemySprite;
    public Hashtable heroUnits;
    public Vector drawOrder = new Vector<>();
    public Hero heroUnit;
    public Sprite heroSprite;
    public Hashtable projectiles;
    public int projectileCount;
    public Projectile projectile;
    public Sprite projectileSprite;
    public Vector lowerSprites = new Vector<>();
    public Sprite lowerSprite;
    public Vector upperSprites = new Vector<>();
    public Sprite upperSprite;
    public Hashtable buffSprites = new Hashtable<>();
    public Sprite buffSprite;
    public Panel panel;
    public static boolean autoPlay;
    public static int turnCount;
    public String[] hintMessages = {"\u5c06\u5149\u6807\u79fb\u52a8\u5230\u95ea\u70c1\u533a\u57df",
            "\u6309\u4e0b\u786e\u8ba4\u952e\u53ef\u53ec\u5524\u91d1\u9497"};
    /**
     * -1 means no hint is shown; otherwise this indexes hintMessages.
     */
    public int selectedHintIndex = -1;
    public boolean[] helpVisible = {true, true};
    public Image backgroundImage2;
    public int backgroundAnimTimer;
    public static short[] bannerIds;
    public static final short[] hudIconIds;
    public int actionCount;
    public Sprite hudSprite;
    public Sprite cursorUnit;
    public int waveTimer;
    /**
     * Frame lengths per wave, indexed by waveIndex. An entry of 0 hides the progress bar.
     */
    public int[] waveLengths = {7, 51, 64, 76, 88, 95, 98, 99, 102, 112, 105, 102, 132, 145, 219, 0, 14};
    public int waveIndex;
    public int baseScore;
    public Vector floatingNumbers = new Vector<>();
    public Vector pendingSprites = new Vector<>();
    public Sprite hintSprite;
    public boolean showHpBars = true;
    public int lifeCount = 0;
    public boolean stageEnded = false;
    public long phaseStartTime;
    /**
     * Index 0 is the flashing placement phase and index 1 is the banner phase that follows it.
     */
    public boolean[] warningPhases = {false, false};
    public byte tutorialStep = 1;
    public Image separatorImage = null;

    // Places a sprite at the centre of its tile, relative to the camera.
    public final void setSpritePixelPosition(Sprite sprite) {
        // Tile indices are row-major: column = index % columns, row = index / columns. With 10
        // columns and 24-pixel tiles, index 23 gives column 3 and x = 3*24 + 12 - cursorX = 84 -
        // cursorX.
        sprite.screenX = sprite.tileIndex % stage.map.layer.grid.cells[0].length * stage.map.layer.grid.tileWidth
                + stage.map.layer.grid.tileWidth / 2 - cursorX;
        sprite.screenY = sprite.tileIndex / stage.map.layer.grid.cells[0].length * stage.map.layer.grid.tileHeight
                + stage.map.layer.grid.tileHeight / 2 - cursorY;
    }

    public final int getTerrain(int tile) {
        return stage.terrain[tile];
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
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        enemyUnits = new Hashtable<>();
        heroUnits = new Hashtable<>();
        projectiles = new Hashtable<>();
        projectileCount = 0;
        spawnCount = 0;
        hudSprite.setAction(0, -1);
        loadUnits();
        cursorX = 0;
        cursorY = 0;
        lifeCount = 3;
        stageEnded = false;
        // The same start time drives both warning phases and the auto-play countdown.
        phaseStartTime = System.currentTimeMillis();
        resetWave();
        warningPhases[0] = false;
        // The tutorial level starts with a flashing placement hint.
        if (stage.levelType == 0) {
            tutorialStep = (byte) getTutorialStep();
            // The overlay is 2 pixels smaller than a tile in each direction. It is only built for
            // level type 0 and is dropped when phase 0 ends.
            backgroundImage2 = createTranslucentImage(stage.map.layer.grid.tileWidth - 2,
                    stage.map.layer.grid.tileHeight - 2, 1);
            warningPhases[0] = true;
        }
    }

    private void updateBattle() {
        updateUnits();
        // The counter is wrapped back to 0 so it stays bounded.
        if (projectileCount > 10000) {
            projectileCount = 0;
        }
        if (helpVisible[1] && tutorialStep == 0 && selectedHintIndex == 0
                && cursorUnit.tileIndex == (byte) (5 * stage.map.layer.grid.cells[0].length + 3)) {
            screenState = 16;
            showHint(1);
        }
        // Once enemies are on the field, the warning ends and every hero may act.
        if (warningPhases[1] && enemyUnits.size() > 0) {
            warningPhases[1] = false;
            heroKeys = heroUnits.keys();
            while (heroKeys.hasMoreElements()) {
                heroUnit = (Hero) heroUnits.get((Integer) heroKeys.nextElement());
                heroUnit.canAct = true;
            }
            if (tutorialStep == 0) {
                advanceTutorial();
                tutorialStep = (byte) getTutorialStep();
            }
            if (hintSprite != null) {
                hintSprite.animation.stop();
            }
            // The hint animation assets are only needed while the warning lasts, so they are let
            // go here.
            assets.unload(3048);
            assets.release(3048);
            assets.release(3058);
            hintSprite = null;
            return;
        }
    }

    private void handleBattleInput() {
        int keyCode = 0;
        if (input.isPressed(131072)) {
            subState = 10;
            screenState = 12;
            openPauseMenu();
        } else if (input.isPressed(65536)) {
            // Placement needs the tutorial to be past step 0, or hint 1 to be active, and a
            // non-negative terrain code under the cursor. Terrain 0 opens menu 2, or menu 5 once
            // 30 enemies exist. Terrain 2 opens menu 3, and any other code does nothing.
            if ((getTutorialStep() >= 1 || selectedHintIndex == 1) && getTerrain(cursorUnit.tileIndex) >= 0) {
                if (getTerrain(cursorUnit.tileIndex) == 0) {
                    if (enemyUnits.size() < 30) {
                        openMenu(2);
                        subState = 10;
                        screenState = 11;
                    } else {
                        openMenu(5);
                        subState = 10;
                        screenState = 11;
                    }
                    if (selectedHintIndex == 1 && tutorialStep == 0) {
                        advanceTutorial();
                        tutorialStep = (byte) getTutorialStep();
                        refreshHint();
                    }
                } else if (getTerrain(cursorUnit.tileIndex) != 1 && getTerrain(cursorUnit.tileIndex) == 2) {
                    openMenu(3);
                    subState = 10;
                    screenState = 11;
                }
            }
        } else if (input.isPressed(262144)) {
            subState = 10;
            screenState = 1;
            leaveBattle(1);
        } else if (input.isPressed(16384)) {
            showHpBars = !showHpBars;
        } else if (!input.isPressed(32768) && input.keyCode != 0) {
            keyCode = input.keyCode;
        }
        if (keyCode != 0 && stage != null) {
            moveCursor(keyCode);
        }
        // Input is cleared every frame so a single press is handled only once.
        input.clear();
    }

    private void drawBattle(Graphics graphics) {
        stage.map.draw(graphics, cursorX, cursorY);
        if (!lowerSprites.isEmpty()) {
            // Lower sprites are drawn last-to-first, below the units. A sprite is skipped when it
            // lies more than one frame width outside the screen.
            for (int i = lowerSprites.size() - 1; i >= 0; i--) {
                lowerSprite = (Sprite) lowerSprites.elementAt(i);
                if (lowerSprite.screenX + lowerSprite.animation.getWidth(0) > 0
                        && lowerSprite.screenX - lowerSprite.animation.getWidth(0) < Screen.width) {
                    lowerSprite.draw(graphics, 0);
                }
            }
        }
        if (drawOrder.size() > 0) {
            // Units are painted in drawOrder sequence, so later keys appear on top of earlier
            // ones.
            for (int i = 0; i < drawOrder.size(); i++) {
                Integer key = (Integer) drawOrder.elementAt(i);
                if (heroUnits.containsKey(key)) {
                    heroUnit = (Hero) heroUnits.get(key);
                    heroSprite = heroUnit.getSprites()[0];
                    if (heroSprite != null && heroSprite.screenX + stage.map.layer.grid.tileWidth / 2 >= 0
                            && heroSprite.screenX - stage.map.layer.grid.tileWidth / 2 < Screen.width) {
                        // Shadow, then the hero itself
                        heroUnit.getSprites()[1].draw(graphics, 0);
                        heroSprite.draw(graphics, 0);
                        if (heroUnit.buffState == 1 && buffSprites.containsKey(new Short(heroUnit.buffId))) {
                            buffSprite = (Sprite) buffSprites.get(new Short(heroUnit.buffId));
                            buffSprite.draw(graphics, 0);
                        }
                        if (heroUnit.showName == 1) {
                            // Hashtable matches keys with equals, so the key type must match the
                            // type used when storing: an Integer 5 does not find a Short 5.
                            String name = ((Hero) stage.heroTemplates.get(new Integer(heroUnit.templateId))).name;
                            graphics.drawString(name, heroSprite.screenX - font.stringWidth(name) / 2,
                                    heroSprite.screenY - 70, 0);
                        }
                        if (showHpBars) {
                            int maxHp = 0;
                            if ((Hero) stage.heroStats.table.get(new Short(heroUnit.typeId)) != null) {
                                maxHp = ((Hero) stage.heroStats.table.get(new Short(heroUnit.typeId))).hp;
                            }
                            if (heroUnit.hp > 0 && maxHp > 0 && heroUnit.hp <= maxHp) {
                                // The bar is 24 pixels at full health. For example, hp 30 of 120
                                // draws 6 pixels. The guard above keeps maxHp non-zero and stops
                                // the bar growing past 24.
                                ImageBank.drawRegion(graphics, hpBarImage, 0, 0, 24 * heroUnit.hp / maxHp, 2, 0,
                                        heroSprite.screenX - 10, heroSprite.screenY - 50, 0);
                            }
                        }
                    }
                    // Marker for a hero beyond the right edge of the screen
                    if (heroSprite.screenX > Screen.width) {
                        ImageBank.draw(graphics, 2813, Screen.width - ImageBank.get(2813).getWidth(),
                                heroSprite.tileIndex / stage.map.layer.grid.cells[0].length
                                        * stage.map.layer.grid.tileHeight - cursorY, 0);
                    }
                    // For the first 2 seconds of phase 1, the banner is shown and each hero drawn
                    // is blocked from acting. Heroes are only released in updateBattle once
                    // enemies exist. After 2 seconds in the tutorial, hint 0 is opened instead.
                    if (warningPhases[1] && System.currentTimeMillis() - phaseStartTime <= 2000L) {
                        ImageBank.draw(graphics, bannerIds[3],
                                (Screen.width - ImageBank.get(bannerIds[3]).getWidth()) / 2,
                                (Screen.height - ImageBank.get(bannerIds[3]).getHeight()) / 2, 0);
                        heroUnit.canAct = false;
                    } else if (warningPhases[1] && System.currentTimeMillis() - phaseStartTime >= 2000L
                            && tutorialStep == 0 && helpVisible[0]) {
                        screenState = 16;
                        showHint(0);
                    }
                } else {
                    // Enemy keys are stored as a byte id times 100 plus an index.
                    byte enemyKey = (byte) (key.shortValue() / 100);
                    if (enemyUnits.containsKey(new Byte(enemyKey))) {
                        enemyUnit = (Hero) enemyUnits.get(new Byte(enemyKey));
                        enemySprite = enemyUnit.getSprites()[0];
                        if (enemySprite != null && enemySprite.screenX + stage.map.layer.grid.tileWidth / 2 > 0
                                && enemySprite.screenX - stage.map.layer.grid.tileWidth / 2 < Screen.width) {
                            enemySprite.draw(graphics, 0);
                            if (showHpBars) {
                                int maxHp = 0;
                                if ((Hero) stage.enemyStats.get(new Short(enemyUnit.typeId)) != null) {
                                    maxHp = ((Hero) stage.enemyStats.get(new Short(enemyUnit.typeId))).hp;
                                }
                                if (enemyUnit.hp > 0 && maxHp > 0 && enemyUnit.hp <= maxHp) {
                                    ImageBank.drawRegion(graphics, hpBarImage, 0, 0, 24 * enemyUnit.hp / maxHp, 2, 0,
                                            enemySprite.tileIndex % stage.map.layer.grid.cells[0].length
                                                    * stage.map.layer.grid.tileWidth + 10 - cursorX,
                                            enemySprite.tileIndex / stage.map.layer.grid.cells[0].length
                                                    * stage.map.layer.grid.tileHeight - 30 - cursorY, 0);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (!upperSprites.isEmpty()) {
            for (int i = upperSprites.size() - 1; i >= 0; i--) {
                upperSprite = (Sprite) upperSprites.elementAt(i);
                if (upperSprite.screenX + upperSprite.animation.getWidth(0) > 0
                        && upperSprite.screenX - upperSprite.animation.getWidth(0) < Screen.width) {
                    upperSprite.draw(graphics, 0);
                }
            }
        }
        // Floating numbers: {tile, value, remaining frames}
        for (int i = floatingNumbers.size() - 1; i >= 0; i--) {
            int[] entry = (int[]) floatingNumbers.elementAt(i);
            int column = entry[0] % stage.map.layer.grid.cells[0].length;
            int row = entry[0] / stage.map.layer.grid.cells[0].length;
            if (column * stage.map.layer.grid.tileWidth - cursorX > 0
                    && column * stage.map.layer.grid.tileWidth - cursorX < Screen.width) {
                ImageBank.drawRegion(graphics, ImageBank.get(damageIconIds[3]).getImage(), 80, 0, 8, 12, 0,
                        column * stage.map.layer.grid.tileWidth - cursorX - 8,
                        (row - 1) * stage.map.layer.grid.tileHeight + entry[2] * 2 - cursorY, 0);
                drawNumber(entry[1], graphics, column * stage.map.layer.grid.tileWidth - cursorX,
                        (row - 1) * stage.map.layer.grid.tileHeight + entry[2] * 2 - cursorY, 3, 0);
            }
            entry[2]--;
            if (entry[2] < 0) {
                floatingNumbers.removeElementAt(i);
            }
        }
        projectileKeys = projectiles.keys();
        // At most projectileCount entries are visited. Hashtable enumeration order is not
        // insertion order, so which projectiles fall within that count is not fixed.
        for (int i = 0; i < projectileCount && projectileKeys.hasMoreElements(); i++) {
            Integer key = (Integer) projectileKeys.nextElement();
            projectile = (Projectile) projectiles.get(key);
            if (projectile.state == 0) {
                projectileSprite = projectile.getSprite();
                if (projectileSprite != null && projectileSprite.screenX + projectileSprite.animation.getWidth(0) > 0
                        && projectileSprite.screenX - projectileSprite.animation.getWidth(0) < Screen.width) {
                    // Facing 1 uses draw mode 2 instead of 0, except for kinds 20, 25 and 28,
                    // which always use mode 0.
                    if (projectile.facing == 1 && projectile.kind != 20 && projectile.kind != 28
                            && projectile.kind != 25) {
                        projectileSprite.draw(graphics, 2);
                    } else {
                        projectileSprite.draw(graphics, 0);
                    }
                }
            }
        }
        hudSprite.draw(graphics, 0);
        drawNumber(actionCount, graphics, ImageBank.get(47).getWidth() - ImageBank.get(48).getWidth() / 2 - 3, 3, 2, 1);
        ImageBank.draw(graphics, 8, 0, Screen.height - ImageBank.get(8).getHeight(), 0);
        ImageBank.draw(graphics, 8, ImageBank.get(8).getWidth(), Screen.height - ImageBank.get(8).getHeight(), 2);
        // Wave progress bar
        if (waveLengths[waveIndex] > 0 && waveTimer > 0) {
            // The clip is saved and then narrowed to a 5-pixel strip as wide as image 5. The image
            // is slid left by the share of the wave already elapsed. With width 80, length 100 and
            // timer 25, it moves 60 pixels left and 20 pixels stay visible. The old clip is
            // restored afterwards so later HUD drawing is not cut off.
            int[] clip = {graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()};
            graphics.setClip((Screen.width - ImageBank.get(5).getWidth()) / 2,
                    Screen.height - ImageBank.get(8).getHeight() + 14, ImageBank.get(5).getWidth(), 5);
            ImageBank.draw(graphics, 5, (Screen.width - ImageBank.get(5).getWidth()) / 2
                    - ImageBank.get(5).getWidth() * (waveLengths[waveIndex] - waveTimer) / waveLengths[waveIndex],
                    Screen.height - ImageBank.get(8).getHeight() + 14, 0);
            graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
        }
        ImageBank.draw(graphics, hudIconIds[0], (Screen.width - 2 * ImageBank.get(hudIconIds[0]).getWidth() - 33) / 2,
                Screen.height - ImageBank.get(8).getHeight() - 2, 0);
        if (stage.chapter == 6) {
            // In chapter 6, the number shown is the survival wave plus 10 per turn. It is shifted
            // to 22 pixels once it has three digits, otherwise 17.
            drawNumber(stage.survivalWave + turnCount * 10, graphics,
                    (Screen.width - 2 * ImageBank.get(hudIconIds[0]).getWidth() - 33) / 2
                            + ImageBank.get(hudIconIds[0]).getWidth()
                            + (stage.survivalWave + turnCount * 10 > 99 ? 22 : 17),
                    Screen.height - ImageBank.get(8).getHeight() - 2, 2, 1);
        } else {
            drawNumber(stage.chapter, graphics, (Screen.width - 2 * ImageBank.get(hudIconIds[0]).getWidth() - 33) / 2
                    + ImageBank.get(hudIconIds[0]).getWidth() + 2, Screen.height - ImageBank.get(8).getHeight() - 2, 2, 1);
            graphics.drawImage(separatorImage, (Screen.width - 2 * ImageBank.get(hudIconIds[0]).getWidth() - 33) / 2
                    + ImageBank.get(hudIconIds[0]).getWidth() + 13, Screen.height - ImageBank.get(8).getHeight() - 2, 0);
            drawNumber(stage.level, graphics, (Screen.width - 2 * ImageBank.get(hudIconIds[0]).getWidth() - 33) / 2
                    + ImageBank.get(hudIconIds[0]).getWidth() + 24, Screen.height - ImageBank.get(8).getHeight() - 2, 2, 1);
        }
        ImageBank.draw(graphics, hudIconIds[1], (Screen.width - 2 * ImageBank.get(hudIconIds[0]).getWidth() - 33) / 2
                + ImageBank.get(hudIconIds[0]).getWidth() + 35, Screen.height - ImageBank.get(8).getHeight() - 2, 0);
        if (screenState == 10) {
            ImageBank.draw(graphics, 53, 5, Screen.height - ImageBank.get(53).getHeight() + 2, 0);
            // Prompt depends on the terrain under the cursor
            if (stage.terrain[cursorUnit.tileIndex] == 2) {
                cursorUnit.variant = 0;
                ImageBank.draw(graphics, worldSpriteId[0], (Screen.width - ImageBank.get(worldSpriteId[0]).getWidth()) / 2,
                        Screen.height - ImageBank.get(worldSpriteId[0]).getHeight(), 0);
            } else if (stage.terrain[cursorUnit.tileIndex] == 0) {
                cursorUnit.variant = 0;
                ImageBank.draw(graphics, worldSpriteId[2], (Screen.width - ImageBank.get(worldSpriteId[2]).getWidth()) / 2,
                        Screen.height - ImageBank.get(worldSpriteId[2]).getHeight(), 0);
            } else {
                cursorUnit.variant = 1;
                ImageBank.draw(graphics, worldSpriteId[1], (Screen.width - ImageBank.get(worldSpriteId[1]).getWidth()) / 2,
                        Screen.height - ImageBank.get(worldSpriteId[1]).getHeight(), 0);
            }
            ImageBank.draw(graphics, 12, Screen.width - ImageBank.get(12).getWidth() - 5,
                    Screen.height - ImageBank.get(12).getHeight() + 2, 0);
        }
        cursorUnit.draw(graphics, 0);
        // Countdown before an auto-play wave starts
        if (autoPlay && stage.levelType == 4 && System.currentTimeMillis() - phaseStartTime <= 33000L
                && screenState == 10) {
            // The cast applies before the division; both values are whole milliseconds, so the
            // result is the same. For the first 3 seconds, secondsLeft is above 30 and image 3070
            // is shown. After that, the count runs from 30 down to 0.
            int secondsLeft = 33 - (int) (System.currentTimeMillis() - phaseStartTime) / 1000;
            if (secondsLeft > 30) {
                ImageBank.draw(graphics, 3070, (Screen.width - ImageBank.get(3070).getWidth()) / 2,
                        (Screen.height - ImageBank.get(3070).getHeight()) / 2, 0);
            } else {
                drawNumber(secondsLeft, graphics, Screen.width / 2, Screen.height / 2, 1, 1);
            }
        }
        // Phase 0 lasts 2 seconds from phaseStartTime. The overlay blinks on every third frame
        // over five tiles in one column, starting at row 2. After that, phase 1 begins and the
        // overlay image is dropped. Both branches only run while screenState is 10, so the switch
        // waits for that screen.
        if (warningPhases[0]) {
            if (System.currentTimeMillis() - phaseStartTime < 2000L && screenState == 10) {
                backgroundAnimTimer++;
                if (backgroundAnimTimer % 3 == 0) {
                    for (int i = 0; i < 5; i++) {
                        graphics.drawImage(backgroundImage2, stage.map.layer.grid.tileWidth - cursorX,
                                (2 + i) * stage.map.layer.grid.tileHeight, 0);
                    }
                }
                ImageBank.draw(graphics, bannerIds[1], Screen.width - ImageBank.get(bannerIds[1]).getWidth() - cursorX,
                        (Screen.height - ImageBank.get(bannerIds[1]).getHeight()) / 2, 0);
            } else if (System.currentTimeMillis() - phaseStartTime >= 2000L && screenState == 10) {
                warningPhases[0] = false;
                warningPhases[1] = true;
                backgroundImage2 = null;
            }
        }
        if (selectedHintIndex >= 0 && tutorialStep == 0 && hintSprite != null) {
            hintSprite.update();
            setSpritePixelPosition(hintSprite);
            hintSprite.draw(graphics, 0);
            drawPanelFrame(graphics, 2, 7, 15, Screen.height * 6 / 7 - 10, 2, 0);
            graphics.setColor(16777215);
            // Text wraps to the screen width minus 50 pixels, with at most three lines of height.
            drawWrappedText(graphics, hintMessages[selectedHintIndex], 25, Screen.height * 6 / 7 + 10,
                    Screen.width - 50, 3 * font.getHeight(), 0, 1);
        }
    }

    /**
     * This clears transient effects and projectiles but keeps the units, drawOrder and stage, so a
     * battle can continue afterwards.
     */
    private void resetBattleState() {
        projectile = null;
        projectileSprite = null;
        heroUnit = null;
        heroSprite = null;
        enemyUnit = null;
        enemySprite = null;
        buffSprite = null;
        upperSprite = null;
        lowerSprite = null;
        pendingSprites.removeAllElements();
        upperSprites.removeAllElements();
        lowerSprites.removeAllElements();
        floatingNumbers.removeAllElements();
        buffSprites.clear();
        projectiles.clear();
    }

    /**
     * This drops everything, including stage and hudSprite. initBattle recreates hudSprite, but
     * stage must be set again before the next draw.
     */
    private void freeEntities() {
        enemyUnits.clear();
        heroUnits.clear();
        projectiles.clear();
        drawOrder.removeAllElements();
        pendingSprites.removeAllElements();
        upperSprites.removeAllElements();
        lowerSprites.removeAllElements();
        floatingNumbers.removeAllElements();
        projectileSprite = null;
        heroSprite = null;
        enemySprite = null;
        buffSprite = null;
        upperSprite = null;
        lowerSprite = null;
        hudSprite = null;
        enemyUnit = null;
        heroUnit = null;
        actionCount = 0;
        stage = null;
        projectile = null;
        cursorUnit = null;
        baseScore = 0;
        // turnCount is only reset when auto-play was on.
        if (autoPlay) {
            autoPlay = false;
            turnCount = 0;
        }
        // Leaving during tutorial step 0 advances the tutorial and restores both hints for the
        // next visit.
        if (getTutorialStep() == 0) {
            advanceTutorial();
            selectedHintIndex = -1;
            helpVisible[0] = true;
            helpVisible[1] = true;
            if (hintSprite != null) {
                hintSprite.animation.release();
                hintSprite = null;
            }
        }
        assets.release(37);
        assets.release(163);
        assets.release(168);
        assets.flush();
        // The GC request follows the asset releases so the freed images can actually be collected.
        System.gc();
    }
}
