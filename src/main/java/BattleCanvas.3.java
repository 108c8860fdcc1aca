import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends BaseCanvas {
    public int screenState;
    public Stage stage;
    public Background background2;
    public short cursorX, cursorY;
    public KeyInput gameHost;
    public Font font;
    public static short cellSize = 8, tileRows = 10;
    public Sprite[] sprites;
    public static final short[] fontIds = {3080, 3083, 3086, 3081, 3082, 3084, 3085, 3087, 3088, 3089},
            altItemIds = {3080, 3083, 3086, 3081, 3082, 3084, 3085, 3087, 3088, 3089},
            arrowImageIds = {1354, 1355, 1356, 1357},
            costIds;
    public Enumeration entries, itemEnumeration, pageEnumeration, effectKeys;
    /**
     * Placed units, keyed by their cell as a Byte.
     */
    public Hashtable loadedItems;
    public int count;
    public Hero currentUnit2;
    public Sprite currentSprite2;
    /**
     * Enemies on the board, keyed by cell*100 plus a free offset.
     */
    public Hashtable activeItems;
    /**
     * The same enemy keys in ascending order.
     */
    public Vector activeKeys = new Vector<>();
    public int activeCount;
    public Hero animD;
    public Sprite currentSprite;
    /**
     * Shots and casts in flight, keyed by the ever-increasing counter.
     */
    public Hashtable activeSkills;
    public int counter;
    public Actor currentTask;
    public Sprite currentTaskSprite;
    public RecordStore2 painter;
    /**
     * Timed effects as long[7]: {type, duration, value, applied, parameter, start time, target}.
     */
    public Vector battleLog = new Vector<>();
    public ChapterDef background;
    public Vector badgeViews = new Vector<>();
    public Sprite badgeView;
    public Vector damageTexts = new Vector<>();
    public Sprite currentUnit;
    /**
     * Status markers, keyed by enemy key as a Short.
     */
    public Hashtable cache = new Hashtable<>();
    public Sprite markerSprite;
    public Random random, randomB;
    /**
     * The last lane used for a spawn. -1 means none yet.
     */
    public int lastSlot = -1;
    public boolean dirty = false;
    public static boolean autoPlay;
    public static int frameCount;
    public Image backdrop;
    public String messageText;
    public int actionCount;
    public Sprite attackerUnit, anchor;
    /**
     * damage counts spawns down, baseScore sums the damage enemies take, and extraCount counts
     * placed units lost.
     */
    public int damage, baseScore, extraCount;
    public Vector damageLog = new Vector<>();
    public int pageIndex = 0;
    public boolean idleArmed = false;
    public long completeTime = 0L, startTime;
    public boolean paused = false;
    public boolean[] buttonStates = {false, false};

    // One battle tick: placed units fire, enemies spawn and walk, shots and skills resolve,
    // timed effects run out, and the death and damage animations advance.
    public final void updateFrame() {
        effectKeys = loadedItems.elements();
        while (effectKeys.hasMoreElements()) {
            currentUnit2 = (Hero) effectKeys.nextElement();
            currentSprite2 = currentUnit2.getSprites()[0];
            // State 2 with the sprite no longer active means the attack animation has run out.
            // Setting state 0 below makes each attack animation fire exactly one shot.
            if (currentSprite2.state == 2 && !currentSprite2.active) {
                currentTask = new Actor();
                // Shots are built from skill table entry 27. Every field set below goes to the
                // object returned by copyTo.
                currentTask = ((Actor) stage.skillTable.entries.get(new Short(Short.parseShort("27")))).copyTo(currentTask);
                currentTask.levels = new byte[1];
                currentTask.percents = new byte[1];
                currentTask.levels[0] = 1;
                currentTask.percents[0] = 100;
                currentTaskSprite = currentTask.getSprite();
                currentTaskSprite.cell = currentSprite2.cell;
                currentTask.originCell = currentSprite2.cell;
                currentTask.pierce = currentUnit2.pierce;
                if (currentUnit2.effectIds.length > 0) {
                    short effectId = currentUnit2.effectIds[random.nextInt(currentUnit2.effectIds.length)];
                    // nextInt(100) is 0..99 and the test is <=. A chance of 30 attaches the effect
                    // on 31 of 100 rolls, and a chance of 99 or more always does.
                    if (random.nextInt(100) <= ((RecordStore2) stage.effectTable.entries.get(new Short(effectId))).chance) {
                        currentTask.effectId = effectId;
                    }
                }
                // Shot power is template power times attackScale, plus attack, plus up to 19% of
                // attack, truncated. Example: power 2, scale 3, attack 50, roll 10 gives 6 + 50 +
                // 5 = 61.
                currentTask.power = currentTask.power * currentUnit2.attackScale + currentUnit2.attack
                        + currentUnit2.attack * random.nextInt(20) / 100;
                // The shot flies one cell less than the unit's detection range, counted from
                // originCell at line 578.
                currentTask.range = Hero.ranges[currentUnit2.rangeLevel] - 1;
                currentTaskSprite.setAnimation(currentUnit2.projectileAnim, -1);
                activeSkills.put(new Integer(counter), currentTask);
                counter++;
                currentSprite2.state = 0;
                currentSprite2.setAnimation(0, -1);
            }
            entries = activeItems.keys();
            for (int i = 0; i < activeCount && entries.hasMoreElements(); i++) {
                Integer key = (Integer) entries.nextElement();
                animD = (Hero) activeItems.get(key);
                currentSprite = animD.getSprites()[0];
                // Cells are compared as plain numbers. The enemy must be at the unit's cell or up
                // to ranges[rangeLevel] cells to its right. lastAttackTime is reset on the first
                // match, so later enemies fail the interval test and one attack starts per
                // interval.
                if (currentSprite2.cell + Hero.ranges[currentUnit2.rangeLevel] >= currentSprite.cell
                        && currentSprite2.cell <= currentSprite.cell
                        && System.currentTimeMillis() - currentUnit2.lastAttackTime > Hero.attackIntervals[currentUnit2.attackRate]) {
                    currentUnit2.lastAttackTime = System.currentTimeMillis();
                    currentUnit2.getSprites()[0].state = 2;
                    currentUnit2.getSprites()[0].setAnimation(currentUnit2.getSprites()[0].state, 0);
                }
            }
            for (int i = 0; i < currentUnit2.skillUnlocked.length; i++) {
                if (currentUnit2.skillUnlocked[i] && currentUnit2.skillReady[i]) {
                    currentTask = new Actor();
                    currentTask = currentUnit2.skills[i].copyTo(currentTask);
                    // The cooldown is read from the fresh copy, but lastUsed is written back to
                    // skills[i]. That keeps the template holding the time for the next check.
                    if (actionCount >= currentTask.cost && System.currentTimeMillis() - currentTask.lastUsed >= currentTask.cooldown) {
                        currentUnit2.skills[i].lastUsed = System.currentTimeMillis();
                        currentTaskSprite = currentTask.getSprite();
                        currentTaskSprite.cell = currentSprite2.cell;
                        currentTask.originCell = currentSprite2.cell;
                        currentTask.power = currentTask.power * currentUnit2.attackScale + currentUnit2.attack;
                        currentTask.range = 10;
                        currentTask.fromSkill = true;
                        // The slot stays unavailable until this shot hits something (line 414) or
                        // expires (line 579). Both look the unit up by originCell, so the slot is
                        // not restored if the unit is gone.
                        currentUnit2.skillReady[i] = false;
                        currentTask.slot = (short) i;
                        currentTaskSprite.setAnimation(0, -1);
                        activeSkills.put(new Integer(counter), currentTask);
                        counter++;
                        // actionCount is the spendable pool. Skills take their cost from it and
                        // kills add each enemy's reward to it.
                        actionCount -= currentTask.cost;
                    }
                }
            }
            if (currentSprite2 != null) {
                advanceSprite(currentSprite2);
                currentSprite2.update();
            }
        }
        if (attackerUnit != null) {
            attackerUnit.update();
        }
        if (anchor != null) {
            anchor.setAnimation(anchor.state, -1);
            advanceSprite(anchor);
            anchor.update();
        }
        // A countdown of enemy type 96, one per 4 s, runs while pageIndex > 0. It needs button 0
        // up, no enemies on the board and autoPlay off.
        if (!buttonStates[0] && pageIndex > 0 && System.currentTimeMillis() - startTime >= 4000L && activeItems.isEmpty() && !autoPlay) {
            startTime = System.currentTimeMillis();
            pageIndex--;
            ((Hero) stage.enemyTable.entries.get(new Short(Short.parseShort("96")))).quota = 1;
            ((Hero) stage.enemyTable.entries.get(new Short(Short.parseShort("96")))).remaining = 1;
            animD = new Hero();
            animD = ((Hero) stage.enemyTable.entries.get(new Short(Short.parseShort("96")))).copyTo(animD);
            currentSprite = animD.getSprites()[0];
            animD.walkOffset = 20;
            // pageIndex is decremented before this, so the new value picks the row. With 10
            // columns and pageIndex now 1, the row is 5 and the cell is 58, second to last in the
            // row. The byte cast wraps anything above 127.
            currentSprite.cell = (byte) ((4 + pageIndex) * stage.board.map.grid.cells[0].length - 2);
            currentSprite.state = 1;
            currentSprite.setAnimation(1, -1);
            if (animD.kind == 1) {
                animD.getSprites()[1].setAnimation(1, -1);
            }
            Integer key;
            // Enemy keys are cell*100 plus the first free offset. For cell 58 the key is 5800, or
            // 5801 if that is taken. A byte cell is at most 127, so the key is at most 12799 and
            // fits the short in animD.key.
            for (key = new Integer(currentSprite.cell * 100); activeItems.containsKey(key); key = new Integer(key.intValue() + 1)) {}
            animD.key = key.shortValue();
            // activeKeys is kept in ascending order. The new key goes before the first larger key,
            // or at the end if none is larger.
            if (!activeKeys.isEmpty()) {
                for (int i = 0; i < activeKeys.size(); i++) {
                    if (((Integer) activeKeys.elementAt(i)).intValue() > key.intValue()) {
                        activeKeys.insertElementAt(key, i);
                        break;
                    }
                    if (i + 1 == activeKeys.size()) {
                        activeKeys.addElement(key);
                        break;
                    }
                }
            } else {
                activeKeys.addElement(key);
            }
            activeItems.put(key, animD);
            activeCount++;
            // damage counts spawns down. The spawner path posts event 5 once it reaches 0 or less.
            damage--;
        } else if (!autoPlay && stage.spawnerCount > 0 && idleArmed && System.currentTimeMillis() - startTime >= 3000L
                || autoPlay && System.currentTimeMillis() - startTime >= 33000L && stage.stageType == 4
                || autoPlay && stage.stageType != 4 && System.currentTimeMillis() - startTime >= 3000L) {
            for (int i = 0; i < stage.spawnerCount; i++) {
                if (((Hero) stage.spawners.get(new Integer(i))).remaining > 0 && ((Hero) stage.spawners.get(new Integer(i))).quota > 0) {
                    // A timer of 0 or less means the spawner has not started. The clock starts on
                    // its first eligible tick, so the first spawn waits spawnDelay +
                    // spawnInterval.
                    if (((Hero) stage.spawners.get(new Integer(i))).spawnTimer <= 0L) {
                        ((Hero) stage.spawners.get(new Integer(i))).spawnTimer = System.currentTimeMillis();
                    }
                    if (System.currentTimeMillis() - ((Hero) stage.spawners.get(new Integer(i))).spawnTimer
                            >= ((Hero) stage.spawners.get(new Integer(i))).spawnDelay + ((Hero) stage.spawners.get(new Integer(i))).spawnInterval) {
                        ((Hero) stage.spawners.get(new Integer(i))).spawnDelay = 0L;
                        ((Hero) stage.spawners.get(new Integer(i))).spawnInterval = ((Hero) stage.spawners.get(new Integer(i))).minInterval
                                + (((Hero) stage.spawners.get(new Integer(i))).maxInterval - ((Hero) stage.spawners.get(new Integer(i))).minInterval) * random.nextInt(100)
                                / 100L;
                        ((Hero) stage.spawners.get(new Integer(i))).spawnTimer = System.currentTimeMillis();
                        animD = new Hero();
                        damage--;
                        if (damage <= 0) {
                            Events.post(5);
                        }
                        animD = ((Hero) stage.spawners.get(new Integer(i))).copyTo(animD);
                        currentSprite = animD.getSprites()[0];
                        animD.walkOffset = 20;
                        animD.lastStepTime = System.currentTimeMillis();
                        // Pick a lane other than the last one used.
                        if (stage.laneMode == 0) {
                            int lane;
                            // A lane equal to lastSlot is drawn again. With two lanes this
                            // alternates strictly. lastSlot of -1 accepts any lane.
                            for (lane = randomB.nextInt(2); lane == lastSlot; lane = randomB.nextInt(2)) {}
                            lastSlot = lane;
                            // Lanes 0..1 map to rows 5..6, placed in the second-to-last column.
                            // With 10 columns, lane 1 gives cell 68.
                            currentSprite.cell = (byte) ((5 + lastSlot) * stage.board.map.grid.cells[0].length - 2);
                        } else if (stage.laneMode == 1) {
                            int lane;
                            for (lane = randomB.nextInt(3); lane == lastSlot; lane = randomB.nextInt(3)) {}
                            lastSlot = lane;
                            // Lanes 0..2 map to rows 4..6. With 10 columns, lane 2 gives cell 68.
                            currentSprite.cell = (byte) ((4 + lastSlot) * stage.board.map.grid.cells[0].length - 2);
                        } else if (stage.laneMode == 2) {
                            int lane;
                            for (lane = randomB.nextInt(5); lane == lastSlot; lane = randomB.nextInt(5)) {}
                            lastSlot = lane;
                            // Lanes 0..4 map to rows 3..7. With 10 columns, lane 4 gives cell 78.
                            currentSprite.cell = (byte) ((3 + lastSlot) * stage.board.map.grid.cells[0].length - 2);
                        } else {
                            int lane;
                            for (lane = randomB.nextInt(5); lane == lastSlot; lane = randomB.nextInt(5)) {}
                            lastSlot = lane;
                            // Any other laneMode uses the same five lanes as laneMode 2.
                            currentSprite.cell = (byte) ((3 + lastSlot) * stage.board.map.grid.cells[0].length - 2);
                        }
                        currentSprite.state = 1;
                        currentSprite.setAnimation(1, -1);
                        if (animD.kind == 1) {
                            animD.getSprites()[1].setAnimation(1, -1);
                        }
                        Integer key;
                        // Same key scheme as above, cell*100 plus the first free offset. Keys stay
                        // unique per enemy and sort by cell.
                        for (key = new Integer(currentSprite.cell * 100); activeItems.containsKey(key); key = new Integer(key.intValue()
                                + 1)) {}
                        animD.key = key.shortValue();
                        // Same sorted insert as for the countdown enemy, so activeKeys stays in
                        // ascending order.
                        if (!activeKeys.isEmpty()) {
                            for (int j = 0; j < activeKeys.size(); j++) {
                                if (((Integer) activeKeys.elementAt(j)).intValue() > key.intValue()) {
                                    activeKeys.insertElementAt(key, j);
                                    break;
                                }
                                if (j + 1 == activeKeys.size()) {
                                    activeKeys.addElement(key);
                                    break;
                                }
                            }
                        } else {
                            activeKeys.addElement(key);
                        }
                        activeItems.put(key, animD);
                        activeCount++;
                        if (animD.kind == 1) {
                            // kind 1 enemies get one skill per skillIds entry except the last.
                            // Line 678 picks only from that same shortened range.
                            animD.skills = new Actor[animD.skillIds.length - 1];
                            for (int j = 0; j < animD.skillIds.length - 1; j++) {
                                animD.skills[j] = new Actor();
                                animD.skills[j] = ((Actor) stage.skillTable.entries.get(new Short(animD.skillIds[j]))).copyTo(animD.skills[j]);
                            }
                        }
                    }
                }
            }
        }
        pageEnumeration = activeSkills.keys();
        // Once a shot or cast is removed below, the unlabelled break leaves this loop, so the
        // remaining skills wait for the next tick. The loop also stops after counter passes, and
        // counter only grows.
        for (int i = 0; i < counter && pageEnumeration.hasMoreElements(); i++) {
            Integer key = (Integer) pageEnumeration.nextElement();
            currentTask = (Actor) activeSkills.get(key);
            currentTaskSprite = currentTask.getSprite();
            resolve: {
                // Area skills resolve in a single tick and are removed right after. Damage needs a
                // positive result, so a blow that defense fully absorbs shows no number.
                if (currentTask.mode == 1 && !activeItems.isEmpty() && currentTask.caster != 1) {
                    // Area attack: hits every enemy, or only those in its row for ids 8 and 9.
                    entries = activeItems.keys();
                    while (entries.hasMoreElements()) {
                        Integer targetKey = (Integer) entries.nextElement();
                        animD = (Hero) activeItems.get(targetKey);
                        currentSprite = animD.getSprites()[0];
                        if (currentTask.id != 8 && currentTask.id != 9
                                || currentTaskSprite.cell / stage.board.map.grid.cells[0].length == currentSprite.cell / stage.board.map.grid.cells[0].length) {
                            int dealt;
                            // Damage is power minus twice defense. Power 40 against defense 5
                            // deals 30.
                            if ((dealt = currentTask.power - animD.defense * 2) > 0) {
                                animD.hp -= dealt;
                                baseScore += dealt;
                                damageLog.addElement(new int[]{animD.getSprites()[0].cell, dealt, 15});
                                currentUnit = new Sprite(Assets.get(1492), 0, 0);
                                currentUnit.x = currentSprite.x - 15;
                                currentUnit.y = currentSprite.y;
                                currentUnit.cell = currentSprite.cell;
                                // Past 20 px of walking the enemy is drawn over the cell to its
                                // left, so the damage text is tagged with that cell.
                                if (animD.walkOffset > 20) {
                                    currentUnit.cell--;
                                }
                                currentUnit.setAnimation(0, 0);
                                damageTexts.addElement(currentUnit);
                            }
                            if (animD.hp <= 0) {
                                badgeView = new Sprite(Assets.get(617), 0, 0);
                                badgeView.x = currentSprite.x;
                                badgeView.y = currentSprite.y;
                                badgeView.setAnimation(0, 0);
                                badgeViews.addElement(badgeView);
                                // A negative spawnerIndex belongs to no spawner. Otherwise the
                                // spawner gets one quota back, capped at the type's maxQuota.
                                if (animD.spawnerIndex >= 0) {
                                    ((Hero) stage.spawners.get(new Integer(animD.spawnerIndex))).quota++;
                                    if (((Hero) stage.spawners.get(new Integer(animD.spawnerIndex))).quota > ((Hero) stage.enemyTable.entries.get(new Short(animD.typeId))).maxQuota) {
                                        ((Hero) stage.spawners.get(new Integer(animD.spawnerIndex))).quota = ((Hero) stage.enemyTable.entries.get(new Short(animD.typeId))).maxQuota;
                                    }
                                }
                                if (cache.containsKey(new Short(animD.key))) {
                                    cache.remove(new Short(animD.key));
                                }
                                actionCount += animD.reward;
                                // Every death removes the key from both activeItems and
                                // activeKeys, so the two stay in step.
                                activeItems.remove(targetKey);
                                activeKeys.removeElement(targetKey);
                                if (((Hero) stage.enemyTable.entries.get(new Short(animD.typeId))).remaining == 0) {
                                    currentSprite.anim.release();
                                }
                                // A null animD tells the pierce step below that the target died,
                                // so it is not added to hitKeys.
                                animD = null;
                            }
                        }
                    }
                    currentTaskSprite.anim.release();
                    activeSkills.remove(key);
                    currentTask = null;
                } else if (currentTask.mode == 0 && currentTask.caster != 1) {
                    // Projectile: hits enemies in its cell or the next two, then may pierce on.
                    entries = activeItems.keys();
                    while (true) {
                        if (!entries.hasMoreElements()) {
                            // If the enumeration runs out before pierce goes below 0, this
                            // labelled break skips the removal after the loop. The projectile
                            // stays in activeSkills and keeps flying.
                            break resolve;
                        }
                        Integer targetKey = (Integer) entries.nextElement();
                        animD = (Hero) activeItems.get(targetKey);
                        currentSprite = animD.getSprites()[0];
                        // A projectile hits enemies in its own cell or the next two to the right.
                        // Enemies already in hitKeys are skipped, so a piercing shot strikes each
                        // enemy once.
                        if (currentTaskSprite.cell + 1 != currentSprite.cell && currentTaskSprite.cell + 2 != currentSprite.cell
                                && currentTaskSprite.cell != currentSprite.cell || currentTask.hitKeys.contains(new Short(animD.key))) {
                            continue;
                        }
                        int dealt;
                        // Unlike area hits, a zero-damage projectile hit still counts. It shows
                        // the number, applies its effect and uses up pierce.
                        if ((dealt = currentTask.power - animD.defense * 2) < 0) {
                            dealt = 0;
                        }
                        animD.hp -= dealt;
                        baseScore += dealt;
                        damageLog.addElement(new int[]{animD.getSprites()[0].cell, dealt, 15});
                        // Effects attach only for ids 0..7 and only to a target that survives the
                        // hit.
                        if (currentTask.effectId >= 0 && currentTask.effectId < 8 && animD.hp > 0) {
                            painter = (RecordStore2) stage.effectTable.entries.get(new Short(currentTask.effectId));
                            switch (currentTask.effectId) {
                                case 0:
                                case 5:
                                case 6:
                                    // The last field holds the enemy's key (cell*100 + n, at least
                                    // 100 for any cell of 1 or more). That sends these entries to
                                    // the single-target branches of the timed-effect pass.
                                    battleLog.addElement(new long[]{2L, painter.duration, painter.value, 0L, 10L, System.currentTimeMillis(), animD.key});
                                    break;
                                case 1:
                                    // Status 1 allows only one such effect per enemy. It becomes a
                                    // type 0 entry that deals 10 damage per second (line 951), so
                                    // 5000 ms of duration deals 50.
                                    if (animD.status != 1) {
                                        animD.status = 1;
                                        battleLog.addElement(new long[]{0L, painter.duration, 10L, 0L, 10L, System.currentTimeMillis(), animD.key});
                                        // The marker floats 30 px above the enemy. It is stored by
                                        // enemy key so line 670 can move it and each death can
                                        // drop it.
                                        markerSprite = new Sprite(Assets.get(3063), 0, 0, -1);
                                        markerSprite.x = currentSprite.x;
                                        markerSprite.y = currentSprite.y - 30;
                                        markerSprite.setAnimation(0, -1);
                                        cache.put(new Short(animD.key), markerSprite);
                                    }
                                    break;
                                case 2:
                                case 4:
                                    battleLog.addElement(new long[]{1L, painter.duration, painter.value, 0L, 10L, System.currentTimeMillis(), animD.key});
                                    break;
                                case 7:
                                    {
                                        // The extra hit uses the current, possibly pierce-reduced
                                        // power. Power 30 against defense 5 adds 120 - 10 = 110.
                                        int bonus = 4 * currentTask.power - animD.defense * 2;
                                        animD.hp -= bonus;
                                        damageLog.addElement(new int[]{animD.getSprites()[0].cell, bonus, 15});
                                        baseScore += bonus;
                                        currentUnit = new Sprite(Assets.get(1493), 0, 0);
                                        currentUnit.x = currentSprite.x - 15;
                                        currentUnit.y = currentSprite.y;
                                        currentUnit.cell = currentSprite.cell;
                                        if (animD.walkOffset > 20) {
                                            currentUnit.cell--;
                                        }
                                        currentUnit.setAnimation(0, 0);
                                        damageTexts.addElement(currentUnit);
                                        break;
                                    }
                                default:
                                    break;
                            }
                        }
                        currentUnit = new Sprite(Assets.get(1492), 0, 0);
                        currentUnit.x = currentSprite.x - 15;
                        currentUnit.y = currentSprite.y;
                        currentUnit.setAnimation(0, 0);
                        currentUnit.cell = currentSprite.cell;
                        if (animD.walkOffset > 20) {
                            currentUnit.cell--;
                        }
                        damageTexts.addElement(currentUnit);
                        if (animD.hp <= 0) {
                            badgeView = new Sprite(Assets.get(617), 0, 0);
                            badgeView.x = currentSprite.x;
                            badgeView.y = currentSprite.y;
                            badgeView.setAnimation(0, 0);
                            badgeViews.addElement(badgeView);
                            if (cache.containsKey(new Short(animD.key))) {
                                cache.remove(new Short(animD.key));
                            }
                            if (animD.spawnerIndex >= 0) {
                                ((Hero) stage.spawners.get(new Integer(animD.spawnerIndex))).quota++;
                                if (((Hero) stage.spawners.get(new Integer(animD.spawnerIndex))).quota > ((Hero) stage.enemyTable.entries.get(new Short(animD.typeId))).maxQuota) {
                                    ((Hero) stage.spawners.get(new Integer(animD.spawnerIndex))).quota = ((Hero) stage.enemyTable.entries.get(new Short(animD.typeId))).maxQuota;
                                }
                            }
                            actionCount += animD.reward;
                            activeItems.remove(targetKey);
                            activeKeys.removeElement(targetKey);
                            if (((Hero) stage.enemyTable.entries.get(new Short(animD.typeId))).remaining == 0) {
                                currentSprite.anim.release();
                            }
                            animD = null;
                        }
                        // A skill shot frees its unit's slot on its first hit. Later hits set the
                        // same flag again.
                        if (currentTask.slot >= 0 && currentTask.fromSkill) {
                            currentUnit2 = (Hero) loadedItems.get(new Byte(currentTask.originCell));
                            if (currentUnit2 != null) {
                                currentUnit2.skillReady[currentTask.slot] = true;
                            }
                        }
                        // pierce counts extra targets. With pierce 0 the shot stops after one hit,
                        // and with pierce 2 it can hit three enemies.
                        currentTask.pierce--;
                        if (currentTask.pierce < 0) {
                            break;
                        }
                        if (animD != null) {
                            currentTask.hitKeys.addElement(new Short(animD.key));
                        }
                        // Each pass-through keeps 35% of the power. Once that falls below 35% of
                        // the template power it is cut by 35% again. Template 100 gives 35 after
                        // the first hit, then 12, cut again to 4.
                        currentTask.power = currentTask.power * 35 / 100;
                        if (currentTask.power < ((Actor) stage.skillTable.entries.get(new Short(currentTask.id))).power * 35 / 100) {
                            currentTask.power = currentTask.power * 35 / 100;
                        }
                    }
                    // Entry 27 shots take their animation from the unit's projectileAnim at line
                    // 89, and that animation is not released here.
                    if (currentTask.id != 27) {
                        currentTaskSprite.anim.release();
                    }
                    activeSkills.remove(key);
                    currentTask = null;
                } else if (currentTask.caster == 1) {
                    // Cast by an enemy: strikes the placed units.
                    switch (currentTask.targetType) {
                        case 0:
                        case 1:
                            // Slot value 2 marks a cell holding a placed unit. The hit lands only
                            // on the tick the shot enters a cell, when travel is 0.
                            if (currentTask.travel == 0 && stage.slots[currentTaskSprite.cell - 1] == 2) {
                                // The key goes through a string so Byte.parseByte can read it.
                                // Byte.parseByte throws for values above 127, so any cell looked
                                // up this way must stay below 128.
                                currentUnit2 = (Hero) loadedItems.get(new Byte(Byte.parseByte(new StringBuffer().append(currentTaskSprite.cell - 1)
                                        .append("").toString())));
                                int dealt;
                                if ((dealt = currentTask.power - currentUnit2.defense * 2) > 0) {
                                    currentUnit2.hp -= dealt;
                                    damageLog.addElement(new int[]{currentUnit2.getSprites()[0].cell, dealt, 15});
                                    currentUnit = new Sprite(Assets.get(1492), 0, 0);
                                    currentUnit.x = currentUnit2.getSprites()[0].x;
                                    currentUnit.y = currentUnit2.getSprites()[0].y;
                                    currentUnit.setAnimation(0, 0);
                                    currentUnit.cell = currentUnit2.getSprites()[0].cell;
                                    damageTexts.addElement(currentUnit);
                                }
                                if (currentUnit2.hp <= 0) {
                                    badgeView = new Sprite(Assets.get(1672), 0, 0);
                                    badgeView.x = currentUnit2.getSprites()[0].x;
                                    badgeView.y = currentUnit2.getSprites()[0].y;
                                    badgeView.setAnimation(0, 0);
                                    badgeViews.addElement(badgeView);
                                    loadedItems.remove(new Byte(Byte.parseByte(new StringBuffer().append(currentTaskSprite.cell - 1).append("")
                                            .toString())));
                                    activeKeys.removeElement(new Integer(currentUnit2.getSprites()[0].cell * 100));
                                    // Clearing the slot stops enemies from stopping at and
                                    // targeting this cell.
                                    stage.slots[currentTaskSprite.cell - 1] = 0;
                                    currentUnit2 = null;
                                    // extraCount counts placed units lost.
                                    extraCount++;
                                }
                                // Target type 1 ends on its first hit. Type 0 keeps flying until
                                // blocked or out of range.
                                if (currentTask.targetType == 1) {
                                    currentTaskSprite.anim.release();
                                    activeSkills.remove(key);
                                    currentTask = null;
                                }
                            }
                            break;
                        case 2:
                            // Target types 2 and 4 deal damage only after their cast animation
                            // finishes. Type 2 strikes every placed unit and type 4 only those in
                            // the cast's row.
                            if (!currentTaskSprite.active) {
                                for (int j = 0; j < stage.slots.length; j++) {
                                    if (stage.slots[j] == 2) {
                                        currentUnit2 = (Hero) loadedItems.get(new Byte(Byte.parseByte(new StringBuffer().append(j)
                                                .append("").toString())));
                                        currentSprite2 = currentUnit2.sprites[0];
                                        int dealt;
                                        if ((dealt = currentTask.power - currentUnit2.defense * 2) > 0) {
                                            currentUnit2.hp -= dealt;
                                            damageLog.addElement(new int[]{currentUnit2.getSprites()[0].cell, dealt, 15});
                                            currentUnit = new Sprite(Assets.get(1492), 0, 0);
                                            currentUnit.x = currentUnit2.getSprites()[0].x;
                                            currentUnit.y = currentUnit2.getSprites()[0].y;
                                            currentUnit.cell = currentUnit2.getSprites()[0].cell;
                                            currentUnit.setAnimation(0, 0);
                                            damageTexts.addElement(currentUnit);
                                        }
                                        if (currentUnit2.hp <= 0) {
                                            badgeView = new Sprite(Assets.get(1672), 0, 0);
                                            badgeView.x = currentUnit2.getSprites()[0].x;
                                            badgeView.y = currentUnit2.getSprites()[0].y;
                                            badgeView.setAnimation(0, 0);
                                            badgeViews.addElement(badgeView);
                                            stage.slots[currentSprite2.cell] = 0;
                                            loadedItems.remove(new Byte(currentSprite2.cell));
                                            activeKeys.removeElement(new Integer(currentUnit2.getSprites()[0].cell * 100));
                                            currentUnit2 = null;
                                            extraCount++;
                                        }
                                    }
                                }
                                currentTaskSprite.anim.release();
                                activeSkills.remove(key);
                                currentTask = null;
                            }
                            break;
                        // Type 3 deals no damage. The cast is dropped once its animation ends.
                        case 3:
                            if (!currentTaskSprite.active) {
                                currentTaskSprite.anim.release();
                                activeSkills.remove(key);
                                currentTask = null;
                            }
                            break;
                        case 4:
                            if (!currentTaskSprite.active) {
                                for (int j = 0; j < stage.slots.length; j++) {
                                    if (j / stage.board.map.grid.cells[0].length == currentTaskSprite.cell / stage.board.map.grid.cells[0].length && stage.slots[j] == 2) {
                                        currentUnit2 = (Hero) loadedItems.get(new Byte(Byte.parseByte(new StringBuffer().append(j)
                                                .append("").toString())));
                                        currentSprite2 = currentUnit2.sprites[0];
                                        int dealt;
                                        if ((dealt = currentTask.power - currentUnit2.defense * 2) > 0) {
                                            currentUnit2.hp -= dealt;
                                            damageLog.addElement(new int[]{currentUnit2.getSprites()[0].cell, dealt, 15});
                                            currentUnit = new Sprite(Assets.get(1492), 0, 0);
                                            currentUnit.x = currentUnit2.getSprites()[0].x;
                                            currentUnit.y = currentUnit2.getSprites()[0].y;
                                            currentUnit.cell = currentUnit2.getSprites()[0].cell;
                                            currentUnit.setAnimation(0, 0);
                                            damageTexts.addElement(currentUnit);
                                        }
                                        if (currentUnit2.hp <= 0) {
                                            badgeView = new Sprite(Assets.get(1672), 0, 0);
                                            badgeView.x = currentUnit2.getSprites()[0].x;
                                            badgeView.y = currentUnit2.getSprites()[0].y;
                                            badgeView.setAnimation(0, 0);
                                            badgeViews.addElement(badgeView);
                                            stage.slots[currentSprite2.cell] = 0;
                                            loadedItems.remove(new Byte(currentSprite2.cell));
                                            activeKeys.removeElement(new Integer(currentUnit2.getSprites()[0].cell * 100));
                                            currentUnit2 = null;
                                            extraCount++;
                                        }
                                    }
                                }
                                currentTaskSprite.anim.release();
                                activeSkills.remove(key);
                                currentTask = null;
                            }
                            break;
                        default:
                            break;
                    }
                    if (currentTask == null) {
                        // This break is not inside the switch, so it leaves the skill loop. After
                        // an enemy cast resolves, the other skills this tick are skipped.
                        break;
                    }
                }
            }
            if (currentTask != null && currentTask.mode == 0 && currentTask.caster != 1) {
                // Shots move 6 px per tick and step one cell right each time travel reaches
                // cellWidth. With cellWidth 24 that is 4 ticks per cell. In the last column travel
                // is pinned at 40.
                currentTask.travel += 6;
                if (currentTask.travel >= stage.board.map.grid.cellWidth) {
                    if (currentTaskSprite.cell % stage.board.map.grid.cells[0].length == stage.board.map.grid.cells[0].length - 1) {
                        currentTask.travel = 40;
                    } else {
                        currentTaskSprite.cell++;
                        currentTask.travel = 0;
                    }
                }
                advanceSprite(currentTaskSprite);
                currentTaskSprite.x += currentTask.travel;
                currentTaskSprite.update();
                // The shot ends on a blocked cell ahead or after range cells. Origin 31 with range
                // 3 stops at cell 34.
                if (stage.blocked[currentTaskSprite.cell + 1] == 1 || currentTaskSprite.cell - currentTask.originCell >= currentTask.range) {
                    if (currentTask.slot >= 0 && currentTask.fromSkill) {
                        currentUnit2 = (Hero) loadedItems.get(new Byte(currentTask.originCell));
                        if (currentUnit2 != null) {
                            currentUnit2.skillReady[currentTask.slot] = true;
                        }
                    }
                    if (currentTask.id != 27) {
                        currentTaskSprite.anim.release();
                    }
                    activeSkills.remove(key);
                    currentTask = null;
                    // This break leaves the whole skill loop, not just this shot.
                    break;
                }
            } else if (currentTask != null && currentTask.mode == 1 && currentTask.caster != 1) {
                currentTaskSprite.update();
            } else if (currentTask != null && currentTask.caster == 1) {
                if (currentTask.targetType != 0 && currentTask.targetType != 1) {
                    if (currentTask.targetType == 3) {
                        advanceSprite(currentTaskSprite);
                        currentTaskSprite.update();
                    } else {
                        currentTaskSprite.update();
                    }
                } else {
                    // Enemy shots mirror the above but move left. In column 0 travel is pinned at
                    // 40.
                    currentTask.travel += 6;
                    if (currentTask.travel >= stage.board.map.grid.cellWidth) {
                        if (currentTaskSprite.cell % stage.board.map.grid.cells[0].length == 0) {
                            currentTask.travel = 40;
                        } else {
                            currentTaskSprite.cell--;
                            currentTask.travel = 0;
                        }
                    }
                    advanceSprite(currentTaskSprite);
                    currentTaskSprite.x -= currentTask.travel;
                    currentTaskSprite.y -= stage.board.map.grid.cellHeight / 2;
                    currentTaskSprite.update();
                    // Enemy shots end on a blocked cell behind them or after 11 cells, the range
                    // set at line 715.
                    if (stage.blocked[currentTaskSprite.cell - 1] == 1 || currentTask.originCell - currentTaskSprite.cell >= currentTask.range) {
                        currentTaskSprite.anim.release();
                        activeSkills.remove(key);
                        currentTask = null;
                        // This break also leaves the whole skill loop for this tick.
                        break;
                    }
                }
            }
        }
        if (!paused) {
            // The loop only goes on while each spawner has nothing left to spawn. Completion is
            // reached at the last spawner with the board empty. With no spawners it never fires.
            for (int i = 0; i < stage.spawnerCount && ((Hero) stage.spawners.get(new Integer(i))).remaining <= 0; i++) {
                if (((Hero) stage.spawners.get(new Integer(i))).remaining <= 0 && i == stage.spawnerCount - 1 && activeItems.isEmpty()) {
                    completeTime = System.currentTimeMillis();
                    paused = true;
                }
            }
        }
        // The result screen opens 3 s after completion.
        if (paused && System.currentTimeMillis() - completeTime >= 3000L) {
            if (stage.battleType == 0 && stage.battleSubtype == 1) {
                screenState = 8;
                setGameMode(1);
                tallyScore();
            } else if (stage.battleType == 0 && stage.battleSubtype == 0) {
                screenState = 8;
                setGameMode(0);
                tallyScore();
            } else if (stage.battleType == 1) {
                screenState = 8;
                setGameMode(2);
                if (stage.laneMode == 2) {
                    Assets.mark(168);
                }
                tallyScore();
            }
            KeyInput.clearKeys();
        }
        // startTime 0 makes the 3 s test at line 177 pass at once, so spawning starts on the next
        // tick after the board clears.
        if (activeItems.isEmpty() && !idleArmed && pageIndex == 0) {
            idleArmed = true;
            startTime = 0L;
        }
        entries = activeItems.keys();
        for (int i = 0; i < activeCount && entries.hasMoreElements(); i++) {
            Integer key = (Integer) entries.nextElement();
            animD = (Hero) activeItems.get(key);
            currentSprite = animD.getSprites()[0];
            advanceSprite(currentSprite);
            // Sprite 1 is kept on top of sprite 0. The walk offset shifts the enemy left within
            // its cell.
            animD.getSprites()[1].y = currentSprite.y;
            currentSprite.x -= animD.walkOffset;
            animD.getSprites()[1].x = currentSprite.x;
            animD.getSprites()[1].update();
            if (animD.moving) {
                currentSprite.update();
            }
            // Status 2 and 3, set by timed effects 5 and 3, skip casting, attacking and walking
            // entirely.
            if (animD.status != 2 && animD.status != 3) {
                if (animD.status == 1 && cache.containsKey(new Short(animD.key))) {
                    markerSprite = (Sprite) cache.get(new Short(animD.key));
                    markerSprite.x = currentSprite.x;
                    markerSprite.update();
                }
                // Rolls 81..99 pass, so a kind 1 enemy tries to cast on about 19 ticks in 100.
                if (animD.kind == 1 && random.nextInt(100) > 80) {
                    int skillSlot = 0;
                    int skillIndex;
                    if (animD.skillIds.length - 1 > 1) {
                        skillIndex = random.nextInt(animD.skillIds.length - 1);
                    } else {
                        skillIndex = 0;
                    }
                    if (skillIndex >= 0 && animD.skills[skillIndex].cost <= animD.mana
                            && System.currentTimeMillis() - animD.skills[skillIndex].lastUsed >= animD.skills[skillIndex].cooldown) {
                        currentTask = new Actor();
                        currentTask = animD.skills[skillIndex].copyTo(currentTask);
                        // Mana is spent before the switch, even when id 21 heals nothing.
                        animD.mana -= currentTask.cost;
                        switch (currentTask.id) {
                            case 21:
                                // Id 21 heals only at or below 70% of the spawner's template hp.
                                // It adds 20% of that hp, capped at full. Max 500 at hp 300 heals
                                // to 400.
                                if (animD.hp > ((Hero) stage.spawners.get(new Integer(animD.spawnerIndex))).hp * 70 / 100) {
                                    break;
                                }
                                animD.hp += ((Hero) stage.spawners.get(new Integer(animD.spawnerIndex))).hp * 20 / 100;
                                if (animD.hp > ((Hero) stage.spawners.get(new Integer(animD.spawnerIndex))).hp) {
                                    animD.hp = ((Hero) stage.spawners.get(new Integer(animD.spawnerIndex))).hp;
                                }
                                break;
                            case 23:
                                animD.attack += 15;
                                break;
                            case 24:
                                animD.defense += 2;
                                break;
                            default:
                                break;
                        }
                        currentTask.lastUsed = System.currentTimeMillis();
                        animD.skills[skillIndex].lastUsed = System.currentTimeMillis();
                        currentTaskSprite = currentTask.getSprite();
                        // Enemy casts start one cell left of the caster. originCell stays on the
                        // caster for the range count.
                        currentTaskSprite.cell = (byte) (currentSprite.cell - 1);
                        currentTask.originCell = currentSprite.cell;
                        // Only skills with positive power are scaled by the caster's attack.
                        if (currentTask.power > 0) {
                            currentTask.power = currentTask.power * animD.attackScale + animD.attack;
                        }
                        currentTask.range = 11;
                        if (currentTask.targetType != 0 && currentTask.targetType != 1) {
                            if (currentTask.targetType == 2) {
                                currentTaskSprite.x = Screen.width / 2;
                                currentTaskSprite.y = Screen.height * 3 / 4;
                                currentTaskSprite.setAnimation(0, 0);
                            } else if (currentTask.targetType == 3) {
                                currentTaskSprite.x = currentSprite.x;
                                currentTaskSprite.y = currentSprite.y;
                                currentTaskSprite.setAnimation(0, 0);
                            } else if (currentTask.targetType == 4) {
                                currentTaskSprite.x = currentSprite.x;
                                currentTaskSprite.y = currentSprite.y;
                                currentTaskSprite.setAnimation(0, 0);
                            }
                        } else {
                            currentTaskSprite.setAnimation(0, -1);
                        }
                        activeSkills.put(new Integer(counter), currentTask);
                        // caster takes the enemy's kind, which is 1 here, so the cast goes down
                        // the enemy branch of the skill loop.
                        currentTask.caster = animD.kind;
                        counter++;
                    }
                }
                // An attacking enemy first strikes a charmed enemy within its range.
                if (currentSprite.state == 2 && System.currentTimeMillis() - animD.lastHitTime > Hero.attackIntervals[animD.attackRate]) {
                    itemEnumeration = activeItems.keys();
                    Integer targetKey = new Integer(0);
                    while (itemEnumeration.hasMoreElements()) {
                        targetKey = (Integer) itemEnumeration.nextElement();
                        // The first status 2 enemy found, from the attacker's own cell up to its
                        // range to the left, takes full attack with no defense.
                        if (((Hero) activeItems.get(targetKey)).status != 2 || ((Hero) activeItems.get(targetKey)).getSprites()[0].cell > currentSprite.cell
                                || ((Hero) activeItems.get(targetKey)).getSprites()[0].cell < currentSprite.cell - Hero.ranges[animD.rangeLevel]) {
                            continue;
                        }
                        int dealt = animD.attack;
                        ((Hero) activeItems.get(targetKey)).hp -= dealt;
                        baseScore += dealt;
                        damageLog.addElement(new int[]{((Hero) activeItems.get(targetKey)).getSprites()[0].cell, dealt, 15});
                        currentUnit = new Sprite(Assets.get(1492), 0, 0);
                        currentUnit.x = ((Hero) activeItems.get(targetKey)).getSprites()[0].x;
                        currentUnit.y = ((Hero) activeItems.get(targetKey)).getSprites()[0].y;
                        currentUnit.cell = ((Hero) activeItems.get(targetKey)).getSprites()[0].cell;
                        if (((Hero) activeItems.get(targetKey)).walkOffset > 20) {
                            currentUnit.cell--;
                        }
                        currentUnit.setAnimation(0, 0);
                        damageTexts.addElement(currentUnit);
                        animD.lastHitTime = System.currentTimeMillis();
                        break;
                    }
                    if (targetKey.intValue() > 0 && ((Hero) activeItems.get(targetKey)).hp <= 0) {
                        badgeView = new Sprite(Assets.get(1672), 0, 0);
                        badgeView.x = ((Hero) activeItems.get(targetKey)).getSprites()[0].x;
                        badgeView.y = ((Hero) activeItems.get(targetKey)).getSprites()[0].y;
                        badgeView.setAnimation(0, 0);
                        badgeViews.addElement(badgeView);
                        if (((Hero) activeItems.get(targetKey)).spawnerIndex >= 0) {
                            ((Hero) stage.spawners.get(new Integer(((Hero) activeItems.get(targetKey)).spawnerIndex))).quota++;
                            if (((Hero) stage.spawners.get(new Integer(((Hero) activeItems.get(targetKey)).spawnerIndex))).quota
                                    > ((Hero) stage.enemyTable.entries.get(new Short(((Hero) activeItems.get(targetKey)).typeId))).maxQuota) {
                                ((Hero) stage.spawners.get(new Integer(((Hero) activeItems.get(targetKey)).spawnerIndex))).quota = ((Hero) stage.enemyTable.entries.get(new Short(((Hero) activeItems.get(targetKey)).typeId))).maxQuota;
                            }
                        }
                        if (cache.containsKey(new Short(animD.key))) {
                            cache.remove(new Short(animD.key));
                        }
                        if (((Hero) stage.enemyTable.entries.get(new Short(animD.typeId))).remaining == 0) {
                            currentSprite.anim.release();
                        }
                        actionCount += ((Hero) activeItems.get(targetKey)).reward;
                        activeKeys.removeElement(targetKey);
                        activeItems.remove(targetKey);
                        // After a kill this break ends the enemy pass for this tick.
                        break;
                    }
                }
                // Then it strikes the nearest placed unit within its range.
                if (currentSprite.state == 2 && System.currentTimeMillis() - animD.lastHitTime > Hero.attackIntervals[animD.attackRate]) {
                    // Cells are scanned from the enemy's own cell leftward, so the nearest placed
                    // unit in range is hit. If none is found, the enemy goes back to walking.
                    for (int j = 0; j <= Hero.ranges[animD.rangeLevel]; j++) {
                        if (stage.slots[currentSprite.cell - j] == 2) {
                            currentUnit2 = (Hero) loadedItems.get(new Byte(Byte.parseByte(new StringBuffer().append(currentSprite.cell - j).append("")
                                    .toString())));
                            int dealt;
                            // Enemy blows on placed units are clamped at 0, but the number is
                            // still shown.
                            if ((dealt = animD.attack - currentUnit2.defense * 2) < 0) {
                                dealt = 0;
                            }
                            damageLog.addElement(new int[]{currentUnit2.getSprites()[0].cell, dealt, 15});
                            currentUnit2.hp -= dealt;
                            currentUnit = new Sprite(Assets.get(1492), 0, 0);
                            currentUnit.x = currentUnit2.getSprites()[0].x;
                            currentUnit.y = currentUnit2.getSprites()[0].y;
                            currentUnit.cell = currentUnit2.getSprites()[0].cell;
                            currentUnit.setAnimation(0, 0);
                            damageTexts.addElement(currentUnit);
                            if (currentUnit2.hp <= 0) {
                                badgeView = new Sprite(Assets.get(1672), 0, 0);
                                badgeView.x = currentUnit2.getSprites()[0].x;
                                badgeView.y = currentUnit2.getSprites()[0].y;
                                badgeView.setAnimation(0, 0);
                                badgeViews.addElement(badgeView);
                                loadedItems.remove(new Byte(Byte.parseByte(new StringBuffer().append(currentSprite.cell - j).append("")
                                        .toString())));
                                activeKeys.removeElement(new Integer(currentUnit2.getSprites()[0].cell * 100));
                                stage.slots[currentSprite.cell - j] = 0;
                                currentUnit2 = null;
                                extraCount++;
                            }
                            animD.lastHitTime = System.currentTimeMillis();
                            break;
                        }
                        if (j == Hero.ranges[animD.rangeLevel]) {
                            currentSprite.state = 1;
                            currentSprite.setAnimation(currentSprite.state, -1);
                        }
                    }
                }
                if (animD != null && currentSprite.state == 1) {
                    // Every stepInterval ms the enemy walks moveSteps[moveSpeed] px. Timed effect
                    // type 2 swaps stepInterval between values such as 180 and 90.
                    if (System.currentTimeMillis() - animD.lastStepTime >= animD.stepInterval && animD.moving) {
                        animD.lastStepTime = System.currentTimeMillis();
                        animD.walkOffset = (short) (animD.walkOffset + Hero.moveSteps[animD.moveSpeed]);
                    }
                    if (animD.walkOffset >= stage.board.map.grid.cellWidth) {
                        // Completing a step while in column 1 ends the battle with screenState 9.
                        // With 10 columns that is cells 31, 41 and so on.
                        if (currentSprite.cell % stage.board.map.grid.cells[0].length == 1) {
                            // The enemy has reached the last column.
                            animD.walkOffset = 40;
                            screenState = 9;
                            endBattle();
                            break;
                        }
                        currentSprite.cell--;
                        animD.walkOffset = 0;
                    }
                    // After moving, the enemy stops to attack if a placed unit or a status 2 enemy
                    // lies within its range to its left.
                    for (int j = 0; j <= Hero.ranges[animD.rangeLevel]; j++) {
                        if (stage.slots[currentSprite.cell - j] == 2) {
                            currentSprite.state = 2;
                            currentSprite.setAnimation(currentSprite.state, -1);
                            break;
                        }
                    }
                    itemEnumeration = activeItems.keys();
                    while (itemEnumeration.hasMoreElements()) {
                        Integer targetKey = (Integer) itemEnumeration.nextElement();
                        if (((Hero) activeItems.get(targetKey)).status != 2) {
                            continue;
                        }
                        for (int j = 0; j <= Hero.ranges[animD.rangeLevel]; j++) {
                            if (currentSprite.cell - j == ((Hero) activeItems.get(targetKey)).getSprites()[0].cell) {
                                currentSprite.state = 2;
                                currentSprite.setAnimation(currentSprite.state, -1);
                                break;
                            }
                        }
                        if (currentSprite.state == 2) {
                            break;
                        }
                    }
                }
            }
        }
        // Timed effects: {type, duration, value, applied flag, parameter, start time, target}.
        if (!battleLog.isEmpty()) {
            // The list is walked backwards so that removeElement does not skip the entry after the
            // one removed.
            for (int i = battleLog.size() - 1; i >= 0; i--) {
                long[] effect = (long[]) battleLog.elementAt(i);
                switch ((int) effect[0]) {
                    case 0:
                        if (effect[3] == 0L) {
                            // Target 0 heals every placed unit once, by value percent of its
                            // template hp, capped at that hp. Value 20 with template hp 500 heals
                            // 100.
                            if (effect[6] == 0L) {
                                for (int j = 0; j < stage.slots.length; j++) {
                                    if (stage.slots[j] == 2) {
                                        currentUnit2 = (Hero) loadedItems.get(new Byte(Byte.parseByte(new StringBuffer().append(j)
                                                .append("").toString())));
                                        Hero unit = currentUnit2;
                                        unit.hp = (int) (unit.hp + ((Hero) stage.heroTable.get(new Short(currentUnit2.typeId))).hp * effect[2] / 100L);
                                        if (currentUnit2.hp > ((Hero) stage.heroTable.get(new Short(currentUnit2.typeId))).hp) {
                                            currentUnit2.hp = ((Hero) stage.heroTable.get(new Short(currentUnit2.typeId))).hp;
                                        }
                                    }
                                }
                                effect[3] = 1L;
                            } else if (effect[6] == 1L) {
                                for (int j = 0; j < stage.slots.length; j++) {
                                    if (stage.slots[j] == 2) {
                                        currentUnit2 = (Hero) loadedItems.get(new Byte(Byte.parseByte(new StringBuffer().append(j)
                                                .append("").toString())));
                                        Hero unit = currentUnit2;
                                        // Target 1 heals by (value - 100) percent of baseScore.
                                        // Value 110 with baseScore 1200 heals 120, capped at
                                        // template hp.
                                        unit.hp = (int) (unit.hp + baseScore * (effect[2] - 100L) / 100L);
                                        if (currentUnit2.hp > ((Hero) stage.heroTable.get(new Short(currentUnit2.typeId))).hp) {
                                            currentUnit2.hp = ((Hero) stage.heroTable.get(new Short(currentUnit2.typeId))).hp;
                                        }
                                    }
                                }
                                effect[3] = 1L;
                            } else if (effect[6] == 2L) {
                                // Target 2 adds value percent of baseScore to actionCount. Value
                                // 10 with baseScore 1200 adds 120.
                                actionCount = (int) (actionCount + baseScore * effect[2] / 100L);
                                effect[3] = 1L;
                            } else if (effect[6] == 3L) {
                                // Target 3 heals once a second. Each tick takes 1000 ms off the
                                // duration, and the entry ends when that reaches 0 or less.
                                if (System.currentTimeMillis() - effect[5] >= 1000L) {
                                    effect[5] = System.currentTimeMillis();
                                    effect[1] -= 1000L;
                                    for (int j = 0; j < stage.slots.length; j++) {
                                        if (stage.slots[j] == 2) {
                                            currentUnit2 = (Hero) loadedItems.get(new Byte(Byte.parseByte(new StringBuffer().append(j)
                                                    .append("").toString())));
                                            Hero unit = currentUnit2;
                                            unit.hp = (int) (unit.hp + ((Hero) stage.heroTable.get(new Short(currentUnit2.typeId))).hp * effect[2] / 100L);
                                            if (currentUnit2.hp > ((Hero) stage.heroTable.get(new Short(currentUnit2.typeId))).hp) {
                                                currentUnit2.hp = ((Hero) stage.heroTable.get(new Short(currentUnit2.typeId))).hp;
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
                                    if (!activeItems.isEmpty()) {
                                        entries = activeItems.keys();
                                        while (entries.hasMoreElements()) {
                                            Integer key = (Integer) entries.nextElement();
                                            animD = (Hero) activeItems.get(key);
                                            if (animD.status == 1) {
                                                continue;
                                            }
                                            animD.status = 1;
                                            Hero target = animD;
                                            target.hp = (int) (target.hp - effect[2]);
                                            damageLog.addElement(new int[]{animD.getSprites()[0].cell, (int) effect[2], 15});
                                            baseScore = (int) (baseScore + effect[2]);
                                        }
                                    }
                                    if (effect[1] <= 0L) {
                                        effect[3] = 1L;
                                        animD = null;
                                    }
                                }
                            } else if (effect[6] >= 4L && System.currentTimeMillis() - effect[5] >= 1000L) {
                                effect[5] = System.currentTimeMillis();
                                effect[1] -= 1000L;
                                animD = (Hero) activeItems.get(new Integer(Integer.parseInt(new StringBuffer().append(effect[6]).append("")
                                        .toString())));
                                if (animD != null && animD.status == 1) {
                                    Hero target = animD;
                                    target.hp = (int) (target.hp - effect[2]);
                                    damageLog.addElement(new int[]{animD.getSprites()[0].cell, (int) effect[2], 15});
                                    baseScore = (int) (baseScore + effect[2]);
                                }
                                if (animD == null || effect[1] <= 0L) {
                                    effect[3] = 1L;
                                    if (animD != null) {
                                        cache.remove(new Short(animD.key));
                                    }
                                    animD = null;
                                }
                            }
                        }
                        if (effect[3] == 1L) {
                            battleLog.removeElement(effect);
                        }
                        break;
                    case 1:
                        if (effect[6] == 0L) {
                            if (effect[3] == 0L) {
                                for (int j = 0; j < stage.slots.length; j++) {
                                    if (stage.slots[j] == 2) {
                                        currentUnit2 = (Hero) loadedItems.get(new Byte(Byte.parseByte(new StringBuffer().append(j)
                                                .append("").toString())));
                                        // Defense is scaled by value percent and cast to byte.
                                        // Defense 10 at value 50 becomes 5. It is restored from
                                        // the template after duration ms.
                                        currentUnit2.defense = (byte) (int) (currentUnit2.defense * effect[2] / 100L);
                                    }
                                }
                                effect[3] = 1L;
                            }
                            if (System.currentTimeMillis() - effect[5] >= effect[1]) {
                                for (int j = 0; j < stage.slots.length; j++) {
                                    if (stage.slots[j] == 2) {
                                        currentUnit2 = (Hero) loadedItems.get(new Byte(Byte.parseByte(new StringBuffer().append(j)
                                                .append("").toString())));
                                        currentUnit2.defense = ((Hero) stage.heroTable.get(new Short(currentUnit2.typeId))).defense;
                                    }
                                }
                                battleLog.removeElement(effect);
                            }
                            break;
                        }
                        if (effect[6] == 1L) {
                            if (effect[3] == 0L) {
                                if (!activeItems.isEmpty()) {
                                    entries = activeItems.keys();
                                    for (int j = 0; j < activeCount && entries.hasMoreElements(); j++) {
                                        Integer key = (Integer) entries.nextElement();
                                        animD = (Hero) activeItems.get(key);
                                        animD.defense = (byte) (int) (animD.defense * effect[2] / 100L);
                                    }
                                }
                                effect[3] = 1L;
                            }
                            if (System.currentTimeMillis() - effect[5] >= effect[1]) {
                                if (!activeItems.isEmpty()) {
                                    entries = activeItems.keys();
                                    for (int j = 0; j < activeCount && entries.hasMoreElements(); j++) {
                                        Integer key = (Integer) entries.nextElement();
                                        animD = (Hero) activeItems.get(key);
                                        animD.defense = ((Hero) stage.spawners.get(new Integer(animD.spawnerIndex))).defense;
                                    }
                                }
                                battleLog.removeElement(effect);
                            }
                            break;
                        }
                        if (effect[6] >= 2L) {
                            if (effect[3] == 0L) {
                                // Single-enemy defense is lowered by value. It is raised back only
                                // if still at or below the type's defense.
                                animD = (Hero) activeItems.get(new Integer(Integer.parseInt(new StringBuffer().append(effect[6]).append("")
                                        .toString())));
                                if (animD != null) {
                                    Hero target = animD;
                                    target.defense = (byte) (int) (target.defense - effect[2]);
                                }
                                effect[3] = 1L;
                            }
                            if (effect[3] == 1L && System.currentTimeMillis() - effect[5] >= effect[1]) {
                                animD = (Hero) activeItems.get(new Integer(Integer.parseInt(new StringBuffer().append(effect[6]).append("")
                                        .toString())));
                                if (animD != null && animD.defense <= ((Hero) stage.enemyTable.entries.get(new Short(animD.typeId))).defense) {
                                    Hero target = animD;
                                    target.defense = (byte) (int) (target.defense + effect[2]);
                                }
                                battleLog.removeElement(effect);
                            }
                        }
                        break;
                    case 2:
                        if (effect[3] == 0L) {
                            if (effect[6] == 0L) {
                                for (int j = 0; j < stage.slots.length; j++) {
                                    if (stage.slots[j] == 2) {
                                        currentUnit2 = (Hero) loadedItems.get(new Byte(Byte.parseByte(new StringBuffer().append(j)
                                                .append("").toString())));
                                        currentUnit2.attackRate = 3;
                                    }
                                }
                                effect[3] = 1L;
                            }
                            if (effect[6] == 1L) {
                                if (!activeItems.isEmpty()) {
                                    entries = activeItems.keys();
                                    while (entries.hasMoreElements()) {
                                        Integer key = (Integer) entries.nextElement();
                                        animD = (Hero) activeItems.get(key);
                                        currentSprite = animD.getSprites()[0];
                                        // A parameter of 0 slows every enemy. Otherwise only
                                        // enemies in that row, cell / columns, are slowed.
                                        if (effect[4] != 0L && currentSprite.cell / stage.board.map.grid.cells[0].length != effect[4]) {
                                            continue;
                                        }
                                        animD.stepInterval = 180L;
                                    }
                                }
                                effect[3] = 1L;
                            }
                            if (effect[6] == 2L) {
                                if (!activeItems.isEmpty()) {
                                    entries = activeItems.keys();
                                    while (entries.hasMoreElements()) {
                                        Integer key = (Integer) entries.nextElement();
                                        animD = (Hero) activeItems.get(key);
                                        currentSprite = animD.getSprites()[0];
                                        // Each enemy is slowed when the roll beats the parameter.
                                        // A parameter of 10 slows about 89 in 100.
                                        if (random.nextInt(100) > effect[4]) {
                                            animD.stepInterval = effect[2];
                                        }
                                    }
                                }
                                effect[3] = 1L;
                            }
                            if (effect[6] > 2L) {
                                animD = (Hero) activeItems.get(new Integer(Integer.parseInt(new StringBuffer().append(effect[6]).append("")
                                        .toString())));
                                if (animD != null) {
                                    animD.stepInterval = effect[2];
                                }
                                effect[3] = 1L;
                            }
                        }
                        if (effect[3] == 1L) {
                            if (effect[6] == 0L && System.currentTimeMillis() - effect[5] >= effect[1]) {
                                for (int j = 0; j < stage.slots.length; j++) {
                                    if (stage.slots[j] == 2) {
                                        currentUnit2 = (Hero) loadedItems.get(new Byte(Byte.parseByte(new StringBuffer().append(j)
                                                .append("").toString())));
                                        currentUnit2.attackRate = ((Hero) stage.heroTable.get(new Short(currentUnit2.typeId))).attackRate;
                                    }
                                }
                                battleLog.removeElement(effect);
                                break;
                            }
                            // Single-enemy slows end by setting stepInterval 90 on that enemy
                            // alone.
                            if (effect[6] != 1L && effect[6] != 2L) {
                                if (effect[6] > 2L && System.currentTimeMillis() - effect[5] >= effect[1]) {
                                    animD = (Hero) activeItems.get(new Integer(Integer.parseInt(new StringBuffer().append(effect[6])
                                            .append("").toString())));
                                    if (animD != null) {
                                        animD.stepInterval = 90L;
                                    }
                                    battleLog.removeElement(effect);
                                }
                                break;
                            }
                            // Group slows end by setting every enemy's stepInterval to 90.
                            if (!activeItems.isEmpty() && System.currentTimeMillis() - effect[5] >= effect[1]) {
                                entries = activeItems.keys();
                                while (entries.hasMoreElements()) {
                                    Integer key = (Integer) entries.nextElement();
                                    animD = (Hero) activeItems.get(key);
                                    animD.stepInterval = 90L;
                                }
                            }
                            battleLog.removeElement(effect);
                        }
                        break;
                    case 3:
                        if (effect[3] == 0L) {
                            if (!activeItems.isEmpty()) {
                                entries = activeItems.keys();
                                for (int j = 0; j < activeCount && entries.hasMoreElements(); j++) {
                                    Integer key = (Integer) entries.nextElement();
                                    animD = (Hero) activeItems.get(key);
                                    // Type 3 stops every enemy until duration runs out. Status 3
                                    // also skips their turns at line 669.
                                    animD.moving = false;
                                    animD.status = 3;
                                }
                            }
                            effect[3] = 1L;
                        }
                        if (System.currentTimeMillis() - effect[5] >= effect[1]) {
                            if (!activeItems.isEmpty()) {
                                entries = activeItems.keys();
                                for (int j = 0; j < activeCount && entries.hasMoreElements(); j++) {
                                    Integer key = (Integer) entries.nextElement();
                                    animD = (Hero) activeItems.get(key);
                                    animD.moving = true;
                                    animD.status = -1;
                                }
                            }
                            battleLog.removeElement(effect);
                        }
                        break;
                    case 4:
                        if (effect[6] == 0L) {
                            if (effect[3] == 0L) {
                                for (int j = 0; j < stage.slots.length; j++) {
                                    if (stage.slots[j] == 2) {
                                        currentUnit2 = (Hero) loadedItems.get(new Byte(Byte.parseByte(new StringBuffer().append(j)
                                                .append("").toString())));
                                        // Unit attack is scaled by value percent and restored from
                                        // heroTable after duration ms.
                                        currentUnit2.attack = (int) (currentUnit2.attack * effect[2]) / 100;
                                    }
                                }
                                effect[3] = 1L;
                            }
                            if (System.currentTimeMillis() - effect[5] >= effect[1]) {
                                for (int j = 0; j < stage.slots.length; j++) {
                                    if (stage.slots[j] == 2) {
                                        currentUnit2 = (Hero) loadedItems.get(new Byte(Byte.parseByte(new StringBuffer().append(j)
                                                .append("").toString())));
                                        currentUnit2.attack = ((Hero) stage.heroTable.get(new Short(currentUnit2.typeId))).attack;
                                    }
                                }
                                battleLog.removeElement(effect);
                            }
                        }
                        break;
                    case 5:
                        if (effect[3] == 0L) {
                            if (!activeItems.isEmpty()) {
                                entries = activeItems.keys();
                                while (entries.hasMoreElements()) {
                                    Integer key = (Integer) entries.nextElement();
                                    animD = (Hero) activeItems.get(key);
                                    // kind 1 enemies are never turned to status 2. Other enemies
                                    // are turned on rolls above the parameter.
                                    if (random.nextInt(100) > effect[4] && animD.kind != 1) {
                                        animD.moving = false;
                                        animD.status = 2;
                                    }
                                }
                            }
                            effect[3] = 1L;
                        }
                        if (System.currentTimeMillis() - effect[5] >= effect[1]) {
                            if (!activeItems.isEmpty()) {
                                entries = activeItems.keys();
                                while (entries.hasMoreElements()) {
                                    Integer key = (Integer) entries.nextElement();
                                    animD = (Hero) activeItems.get(key);
                                    animD.moving = true;
                                    animD.status = -1;
                                }
                            }
                            battleLog.removeElement(effect);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        if (!badgeViews.isEmpty()) {
            for (int i = badgeViews.size() - 1; i >= 0; i--) {
                badgeView = (Sprite) badgeViews.elementAt(i);
                badgeView.update();
                if (!badgeView.active) {
                    badgeViews.removeElement(badgeView);
                    // Only badges made from animation 1672 are released when they finish.
                    if (badgeView.anim.id == 1672) {
                        badgeView.anim.release();
                    }
                }
            }
        }
        if (!damageTexts.isEmpty()) {
            for (int i = damageTexts.size() - 1; i >= 0; i--) {
                currentUnit = (Sprite) damageTexts.elementAt(i);
                advanceSprite(currentUnit);
                currentUnit.update();
                if (!currentUnit.active) {
                    // Of the damage texts, only those made from 1493 are released when they
                    // finish.
                    if (currentUnit.anim.id == 1493) {
                        currentUnit.anim.release();
                    }
                    damageTexts.removeElement(currentUnit);
                }
            }
            return;
        }
    }
}
