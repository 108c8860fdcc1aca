import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle screen canvas. mode2 picks the overlay: 2 is the 4 x 3 summon grid, 3 is the command menu
 * for the unit in anchor.slot, and 4 and 5 are popups that any confirm key closes.
 */
public final class BattleCanvas extends BaseCanvas {

	public int screenState;
	public int subState;
	public Background background;
	public Stage stage;
	public short sceneId;
	public Font font;
	/**
	 * Used as image ids for layout: the width and height of fontIds[0] set offsets in both menus.
	 */
	public static final short fontIds[] = { 3080, 3083, 3086, 3081, 3082, 3084, 3085, 3087, 3088, 3089 };
	/**
	 * Holds the same numbers as fontIds, but it is a separate array, so editing one leaves the
	 * other unchanged.
	 */
	public static final short altItemIds[] = { 3080, 3083, 3086, 3081, 3082, 3084, 3085, 3087, 3088, 3089 };
	/**
	 * Indexed by a hero's roleId when painting, so roleId must stay within 0..11.
	 */
	public static final short charIds[] = { 2815, 2816, 2817, 2818, 2819, 2820, 2821, 2822, 2823, 2824, 2825, 2826 };
	public static final short arrowImageIds[] = { 1354, 1355, 1356, 1357 };
	public int hpLimit = 20;
	public boolean dirty2 = false;
	public short allItemIds[];
	public static final short baseItemIds[];
	public int extraCount;
	public byte[] menuFlags;
	public Enumeration entries;
	public Enumeration enumHolder;
	public Hashtable loadedItems;
	public int count;
	public Hero currentUnit2;
	public Sprite currentSprite2;
	public Vector activeKeys = new Vector();
	public Hashtable activeSkills;
	public int counter;
	public Actor currentTask;
	public Sprite currentTaskSprite;
	public boolean dirty = false;
	public static boolean autoPlay;
	public static int frameCount;
	public Sprite cursor;
	public Image backdrop;
	public String messageText;
	public int actionCount;
	public Sprite helpSprite;
	public Sprite anchor;
	public int extraCount2;
	public int mode2;
	public String labels[];
	public int selectedIndex;
	public short itemIds[];
	public short itemCount;
	public static final short menuItemIds[];

	/**
	 * Confirm and cancel are handled first, then the four direction keys. KeyInput.clear() runs
	 * last, so every branch sees the same key state.
	 */
	private void updateState() {
		if (KeyInput.isPressed(65536) || KeyInput.isPressed(131072)) {
			if (mode2 == 2) {
				currentUnit2 = new Hero();
				// itemCount stays within 0..11 because grid navigation wraps, so it always indexes
				// one of the 12 menu entries.
				currentUnit2 = ((Hero) Sprite.heroTemplates.get(new Short(menuItemIds[itemCount]))).copyInto(currentUnit2);
				// Summoning needs both enough points and an allowed role. The else-if branches
				// below are checked in order when either test fails.
				if (actionCount >= currentUnit2.cost && isAllowed(currentUnit2.roleId)) {
					currentUnit2.summonTime = System.currentTimeMillis();
					currentSprite2 = currentUnit2.getSprites()[0];
					currentSprite2.slot = anchor.slot;
					currentSprite2.setAnimation(0, -1);
					Sprite.slotStates[anchor.slot] = 2;
					// The last skill id gets no Actor. In mode 3 that last position is the recall
					// entry, so skills[i] exists only for i < skillIds.length - 1.
					currentUnit2.skills = new Actor[currentUnit2.skillIds.length - 1];
					for (int i = 0; i < currentUnit2.skillIds.length - 1; i++) {
						currentUnit2.skills[i] = new Actor();
						currentUnit2.skills[i] = ((Actor) Sprite.skillCatalog.table.get(new Short(currentUnit2.skillIds[i]))).copyInto(currentUnit2.skills[i]);
					}
					// keys are kept in ascending order
					final Integer integer = new Integer(currentSprite2.slot * 100);
					// Keys are slot * 100. A new key goes before the first larger key, and after
					// any equal ones. Example: with [2200, 2500], slot 23 inserts 2300 at index 1.
					if (!activeKeys.isEmpty()) {
						for (int i = 0; i < activeKeys.size(); i++) {
							if (((Integer) activeKeys.elementAt(i)).intValue() > integer.intValue()) {
								activeKeys.insertElementAt(integer, i);
								break;
							}
							if (i + 1 == activeKeys.size()) {
								activeKeys.addElement(integer);
								break;
							}
						}

					} else {
						activeKeys.addElement(integer);
					}
					// Keyed by Byte. Lookups elsewhere must also build a Byte, or get() misses.
					loadedItems.put(new Byte(anchor.slot), currentUnit2);
					count++;
					actionCount -= currentUnit2.cost;
					screenState = 10;
				} else if (!isAllowed(currentUnit2.roleId)
						&& currentUnit2.roleId > 8) {
					subState = 10;
					screenState = 23;
					// roleId - 5 is the index, so roleId 9 maps to 4.
					startTransition(currentUnit2.roleId - 5, 2);
					messageText = buildPurchaseMessage(roleNames[currentUnit2.roleId - 5], (short) (currentUnit2.roleId - 5),2);
				}

				else if (actionCount < currentUnit2.cost && !dirty2) {
					dirty2 = true;
					mode2 = 4;
				}

				else {
					currentUnit2 = null;
					screenState = 10;
				}
			}

			else if (mode2 == 3) {
				// Indices below itemIds.length - 1 are skills. The last index is recall, handled
				// in the else-if.
				if (selectedIndex >= 0 && selectedIndex < itemIds.length - 1) {
					currentUnit2 = (Hero) loadedItems.get(new Byte(anchor.slot));
					if (!currentUnit2.skillActive[selectedIndex]) {
						currentTask = new Actor();
						currentTask = currentUnit2.skills[selectedIndex]
								.copyInto(currentTask);
						// Both the cost and the cooldown are checked. lastUsed is written on the
						// unit's own skill, not on the working copy, so the cooldown persists.
						if (actionCount >= currentTask.cost
								&& System.currentTimeMillis()
										- currentTask.lastUsed >= currentTask.cooldown) {
							currentUnit2.skills[selectedIndex].lastUsed = System
									.currentTimeMillis();
							currentTaskSprite = currentTask.createSprite();
							// targetMode 1 moves to state 17 to pick a target. targetMode 0 takes
							// effect at once and clears the skill's active flags.
							if (currentTask.targetMode == 1) {
								currentTaskSprite.slot = anchor.slot;
								currentTask.ownerSlot = anchor.slot;
								screenState = 17;
								setLevelData(currentTask);
								subState = 10;
							} else if (currentTask.targetMode == 0) {
								currentTaskSprite.slot = anchor.slot;
								currentTask.ownerSlot = anchor.slot;
								screenState = 10;
								currentUnit2.skillActive[selectedIndex] = false;
								currentUnit2.skillCharged[selectedIndex] = false;
								currentTask.bound = true;
								currentTask.skillIndex = (short) selectedIndex;
							}
							// Example: damage 10, damageScale 2 and attack 5 give 10 * 2 + 5 = 25.
							currentTask.damage = currentTask.damage
									* currentUnit2.damageScale + currentUnit2.attack;
							currentTask.lifetime = 10;
							if (currentTask.targetMode == 1) {
								currentTaskSprite.setAnimation(0, 0);
							} else if (currentTask.targetMode == 0) {
								currentTaskSprite.setAnimation(0, -1);
							}
							activeSkills.put(new Integer(counter),
									currentTask);
							counter++;
							actionCount -= currentTask.cost;
						} else if (actionCount < currentTask.cost
								&& !dirty2) {
							dirty2 = true;
							mode2 = 4;
						}
					} else if (currentUnit2.skillActive[selectedIndex]) {
						currentUnit2.skillActive[selectedIndex] = false;
						currentUnit2.skillCharged[selectedIndex] = false;
						screenState = 10;
					}
				} else if (selectedIndex == itemIds.length - 1) {
					// Recall frees the slot and drops the hero from loadedItems.
					Sprite.slotStates[anchor.slot] = 0;
					loadedItems.remove(new Byte(anchor.slot));
					screenState = 10;
				}
			} else if (mode2 == 4 || mode2 == 5) {
				screenState = 10;
				dirty2 = false;
			}
			// Runs after every confirm, even when mode2 has just switched to 4, so currentUnit2 is
			// always null afterwards.
			releaseResources();
		} else if (KeyInput.isPressed(262144)) {
			screenState = 10;
			releaseResources();
		}
		if (KeyInput.isPressed(2)) {
			if (mode2 == 2) {
				// Moves one row (+4) and wraps over the 12 cells. Example: 9 becomes 1.
				if (itemCount + 4 <= 11) {
					itemCount += 4;
				} else {
					itemCount = (short) (itemCount + 4 - 12);
				}
			}
			if (mode2 == 3) {
				// Jumps to the next higher slot whose state is 2, meaning it holds a summoned
				// unit. Nothing happens if there is none.
				for (int i = anchor.slot + 1; i < Sprite.slotStates.length; i++) {
					if (Sprite.slotStates[i] == 2) {
						currentUnit2 = (Hero) loadedItems.get(new Byte(Byte.parseByte(new StringBuffer().append(i).append("").toString())));
						anchor.slot = currentUnit2.getSprites()[0].slot;
						selectedIndex = 0;
						itemIds = currentUnit2.skillIds;
						hpLimit = 20;
						cursor = new Sprite(ImageBank.getFrames(currentUnit2.imageId), Display.width / 3 + ImageBank.get(arrowImageIds[3]).getWidth() + 17, Display.height / 3 + 12);
						cursor.x = (Display.width / 3 + ImageBank.get(arrowImageIds[3]).getWidth() + ImageBank.get(fontIds[0]).getWidth());
						cursor.y = (Display.height / 3 + 2 * ImageBank.get(fontIds[0]).getHeight() - 15);
						cursor.setAnimation(0, 0);
						break;
					}
				}

			}
		}
		if (KeyInput.isPressed(1)) {
			if (mode2 == 2) {
				if (itemCount - 4 >= 0) {
					itemCount -= 4;
				} else {
					itemCount = (short) (12 - (4 - itemCount));
				}
			}
			if (mode2 == 3) {
				// Downward scan stops above 22, so slots 21 and lower are never selected this way.
				for (int i = anchor.slot - 1; i > 21; i--) {
					if (Sprite.slotStates[i] == 2) {
						currentUnit2 = (Hero) loadedItems.get(new Byte(Byte.parseByte(new StringBuffer().append(i).append("").toString())));
						anchor.slot = currentUnit2.getSprites()[0].slot;
						selectedIndex = 0;
						itemIds = currentUnit2.skillIds;
						hpLimit = 20;
						cursor = new Sprite(ImageBank.getFrames(currentUnit2.imageId), Display.width / 3 + ImageBank.get(arrowImageIds[3]).getWidth() + 17, Display.height / 3 + 12);
						cursor.x = (Display.width / 3 + ImageBank.get(arrowImageIds[3]).getWidth() + ImageBank.get(fontIds[0]).getWidth());
						cursor.y = (Display.height / 3 + 2 * ImageBank.get(fontIds[0]).getHeight() - 15);
						cursor.setAnimation(0, 0);
						break;
					}
				}
			}
		}
		if (KeyInput.isPressed(4)) {
			if (mode2 == 2) {
				// Wraps within the row: the first column goes to the last column of the same row.
				if (itemCount == 0) {
					itemCount = 3;
				} else if (itemCount == 4) {
					itemCount = 7;
				} else if (itemCount == 8) {
					itemCount = 11;
				} else {
					itemCount--;
				}
			}
			if (mode2 == 3) {
				if (selectedIndex > 0) {
					// hpLimit is the x offset of the skill icon row. It shifts by one icon width
					// only once the selection passes index 3, since four icons fit before the row
					// scrolls.
					if (hpLimit < 20 && selectedIndex > 3) {
						hpLimit += ImageBank.get(2724).getWidth();
					}
					selectedIndex--;
				} else {
					selectedIndex = itemIds.length - 1;
					if ((itemIds.length - 1) >= 4) {
						hpLimit -= (itemIds.length - 3) * ImageBank.get(2724).getWidth();
					}
				}
			}
		}
		if (KeyInput.isPressed(8)) {
			if (mode2 == 2) {
				// Wraps within the row: the last column goes back to the first column of the same
				// row.
				if (itemCount == 11) {
					itemCount = 8;
				} else if (itemCount == 7) {
					itemCount = 4;
				} else if (itemCount == 3) {
					itemCount = 0;
				} else {
					itemCount++;
				}
			}
			if (mode2 == 3) {
				if (selectedIndex < itemIds.length - 1) {
					if (selectedIndex >= 3) {
						hpLimit -= ImageBank.get(2724).getWidth();
					}
					selectedIndex++;
				} else {
					selectedIndex = 0;
					// Undoes the scroll built up while moving right. Example: 7 entries at index 6
					// gives hpLimit = 20 - 3w, and wrapping adds 3w to return to 20.
					if (itemIds.length - 1 >= 4) {
						hpLimit += (itemIds.length - 4) * ImageBank.get(2724).getWidth();
					}
				}
			}
		}
		KeyInput.clear();
	}

	private void paintScreen(Graphics g) {
		paintBattleBackground(g);
		if (mode2 == 3) {
			// Paints nothing for mode 3 unless a hero is stored for anchor.slot.
			if ((Hero) loadedItems.get(new Byte(anchor.slot)) != null) {
				g.setColor(255, 255, 255);
				drawPanelFrame(g, 3, 3, Display.width / 3 + ImageBank.get(arrowImageIds[3]).getWidth() - 11, Display.height / 4 + 25, 1, 0);
				cursor.paint(g, 0);
				ImageBank.draw(g, charIds[((Hero) loadedItems.get(new Byte(anchor.slot))).roleId], Display.width / 3 + ImageBank.get(arrowImageIds[3]).getWidth() + 18, Display.height / 4 + 25 + 62, 0);
				drawPanelFrame(g, 4, 8, 0, Display.height * 6 / 10 + 12, 1, 0);
				int clip[] = { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() };
				Object sprite = null;
				int index = 0;
				currentUnit2 = (Hero) loadedItems.get(new Byte(anchor.slot));
				for (int i = 0; i < itemIds.length - 1; i++) {
					if (selectedIndex == i) {
						// The selected icon is drawn 7 px higher (13 vs 20) than the others.
						ImageBank.draw(g, currentUnit2.skills[i].iconId, ImageBank.get(fontIds[0]).getWidth() + hpLimit + i * ImageBank.get(2724).getWidth() + 4 - 5, 2 * Display.height / 3 - 18 + 13, 0);
						if (currentUnit2.skills[i].cooldown > 0L && currentUnit2.skills[i].lastUsed > 0L) {
							// remaining cooldown shown as a shrinking overlay
							int coverHeight = (int) (ImageBank.get(2724).getHeight() * (currentUnit2.skills[i].cooldown - (System.currentTimeMillis() - currentUnit2.skills[i].lastUsed)) / currentUnit2.skills[i].cooldown);
							fillTranslucentRect(g, ImageBank.get(2724).getWidth(), coverHeight, ImageBank.get(fontIds[0]).getWidth() + hpLimit + i * ImageBank.get(2724).getWidth() + 4 - 5, ImageBank.get(2724).getHeight() - coverHeight + 2 * Display.height / 3 - 18 + 13, 1);
						}
					} else {
						ImageBank.draw(g, currentUnit2.skills[i].iconId, ImageBank.get(fontIds[0]).getWidth() + hpLimit + i * ImageBank.get(2724).getWidth() + 4 - 5, 2 * Display.height / 3 - 18 + 20, 0);
						if (currentUnit2.skills[i].cooldown > 0L && currentUnit2.skills[i].lastUsed > 0L) {
							int coverHeight = (int) (ImageBank.get(2724).getHeight() * (currentUnit2.skills[i].cooldown - (System.currentTimeMillis() - currentUnit2.skills[i].lastUsed)) / currentUnit2.skills[i].cooldown);
							fillTranslucentRect(g, ImageBank.get(2724).getWidth(), coverHeight, ImageBank.get(fontIds[0]).getWidth() + hpLimit + i * ImageBank.get(2724).getWidth() + 4 - 5, ImageBank.get(2724).getHeight() - coverHeight + 2 * Display.height / 3 - 18 + 20, 1);
						}
					}
				}

				if (selectedIndex == itemIds.length - 1) {
					// The recall entry uses the frame image itself, placed after the last skill
					// icon.
					ImageBank.draw(g, 2724, ImageBank.get(fontIds[0]).getWidth() + hpLimit + (itemIds.length - 1) * ImageBank.get(2724).getWidth() + 4 - 5, 2 * Display.height / 3 - 18 + 13, 0);
				} else {
					ImageBank.draw(g, 2724, ImageBank.get(fontIds[0]).getWidth() + hpLimit + (itemIds.length - 1) * ImageBank.get(2724).getWidth() + 4 - 5, 2 * Display.height / 3 - 18 + 20, 0);
				}
				if (selectedIndex >= 0 && selectedIndex < itemIds.length - 1) {
					g.setColor(16776026);
					drawWrappedText(g, ((Actor) Sprite.skillCatalog.table.get(new Short(itemIds[selectedIndex]))).name, 20, 2 * Display.height / 3 - 18 + ImageBank.get(2724).getHeight() + 25, Display.width - 40, 2 * font.getHeight() + 4, 0, 0);
					ImageBank.draw(g, 3042, Display.width / 2, 2 * Display.height / 3 - 18 + ImageBank.get(2724).getHeight() + 25, 0);
					drawWrappedText(g, new StringBuffer().append(((Actor) Sprite.skillCatalog.table.get(new Short(itemIds[selectedIndex]))).cost).append("").toString(), Display.width / 2 + ImageBank.get(3042).getWidth() + 10, 2 * Display.height / 3 - 18 + ImageBank.get(2724).getHeight() + 25, Display.width - 40, 2 * font.getHeight() + 4, 0, 0);
					g.setColor(16777215);
					drawWrappedText(g, ((Actor) Sprite.skillCatalog.table.get(new Short(itemIds[selectedIndex]))).description, 20, 2 * Display.height / 3 - 18 + ImageBank.get(2724).getHeight() + font.getHeight() + 25, Display.width - 40, 2 * font.getHeight() + 4, 0, 0);
				} else {
					g.setColor(16776026);
					drawWrappedText(g, "\u53ec\u56de", 20, 2 * Display.height / 3 - 18 + ImageBank.get(2724).getHeight() + 25, Display.width - 40, 3 * font.getHeight(), 0, 0);
					ImageBank.draw(g, 3042, Display.width / 2, 2 * Display.height / 3 - 18 + ImageBank.get(2724).getHeight() + 25, 0);
					drawWrappedText(g, "0", Display.width / 2 + ImageBank.get(3042).getWidth() + 10, 2 * Display.height / 3 - 18 + ImageBank.get(2724).getHeight() + 25, Display.width - 40, 3 * font.getHeight(), 0, 0);
					g.setColor(16777215);
					drawWrappedText(g, "\u53ec\u56de\u91d1\u9497", 20, 2 * Display.height / 3 - 18 + ImageBank.get(2724).getHeight() + font.getHeight() + 29, Display.width - 40, 2 * font.getHeight(), 0, 0);
				}
				ImageBank.draw(g, arrowImageIds[0], Display.width / 3 - 15, 100, 0);
				ImageBank.draw(g, arrowImageIds[1], Display.width / 3 - 15, 180, 0);
				ImageBank.draw(g, arrowImageIds[2], ImageBank.get(fontIds[0]).getWidth() - ImageBank.get(arrowImageIds[2]).getWidth(), Display.height - 2 * ImageBank.get(fontIds[0]).getHeight() - 20, 0);
				ImageBank.draw(g, arrowImageIds[3], Display.width - ImageBank.get(fontIds[0]).getWidth(), Display.height - 2 * ImageBank.get(fontIds[0]).getHeight() - 20, 0);
			}
		}
		if (mode2 == 2) {
			drawPanelFrame(g, 5, 6, Display.width / 7 - 5, Display.height / 4, 1, 0);
			// 4 x 3 selection grid
			for (int i = 0; i < 12; i++) {
				// Cell pitch is the icon size plus 4 px. The highlight is drawn 2 px up and to the
				// left of the icon.
				int col = i % 4;
				int row = i / 4;
				if (itemCount == i) {
					ImageBank.draw(g, 1319, Display.width / 6 + 15 + col * (ImageBank.get(2724).getWidth() + 4) - 2, Display.height / 4 + 15 + row * (ImageBank.get(2724).getHeight() + 4) - 2, 0);
				}
				if (isAllowed(menuItemIds[i])) {
					ImageBank.draw(g, ((Hero) Sprite.heroCatalog.table.get(new Short(Short.parseShort(new StringBuffer().append(menuItemIds[i]).append("").toString())))).iconId, Display.width / 6 + 15 + col * (ImageBank.get(2724).getWidth() + 4), Display.height / 4 + 15 + row * (ImageBank.get(2724).getHeight() + 4), 0);
				} else if (menuItemIds[i] >= 9) {
					ImageBank.draw(g, 2855, Display.width / 6 + 15 + col * (ImageBank.get(2724).getWidth() + 4), Display.height / 4 + 15 + row * (ImageBank.get(2724).getHeight() + 4), 0);
				} else {
					ImageBank.draw(g, 2854, Display.width / 6 + 15 + col * (ImageBank.get(2724).getWidth() + 4), Display.height / 4 + 15 + row * (ImageBank.get(2724).getHeight() + 4), 0);
				}
			}

			drawPanelFrame(g, 3, 8, 0, 4 * Display.height / 5 - 18, 1, 0);
			g.setColor(255, 255, 255);
			if (isAllowed(menuItemIds[itemCount])) {
				// This is the catalog entry itself, so setting its sprite position changes the
				// catalog's sprite too.
				currentUnit2 = (Hero) Sprite.heroCatalog.table.get(new Short(Short.parseShort(new StringBuffer().append(menuItemIds[itemCount]).append("").toString())));
				currentUnit2.getSprites()[0].x = 40;
				currentUnit2.getSprites()[0].y = Display.height - 20;
				currentUnit2.getSprites()[0].paint(g, 0);
				g.setFont(Font.getFont(64, 0, 0));
				g.setColor(12648254);
				g.drawString(currentUnit2.name, Display.width / 2 - Font.getFont(64, 0, 0).stringWidth(currentUnit2.name) + 10, 245, 0);
				g.setFont(font);
				ImageBank.draw(g, 3042, 150, 247, 0);
				g.drawString(new StringBuffer().append(currentUnit2.cost).append("").toString(), 150 + ImageBank.get(3042).getWidth() + 17, 247, 0);
				ImageBank.draw(g, 3040, 80, 270, 0);
				ImageBank.draw(g, 3043, 150, 270, 0);
				ImageBank.draw(g, 3044, 82, 295, 0);
				ImageBank.draw(g, 3041, 150, 295, 0);
				g.setColor(16744192);
				g.drawString(new StringBuffer().append(Hero.ranges[currentUnit2.rangeIndex]).append("\u683c").toString(), 80 + ImageBank.get(3040).getWidth() + 10, 275, 0);
				g.drawString(new StringBuffer().append(currentUnit2.health).append("").toString(), 80 + ImageBank.get(3044).getWidth() + 15, 295, 0);
				g.drawString(new StringBuffer().append(currentUnit2.attack).append("").toString(), 150 + ImageBank.get(3043).getWidth() + 13, 275, 0);
				g.drawString(new StringBuffer().append(currentUnit2.defense).append("").toString(), 150 + ImageBank.get(3041).getWidth() + 18, 295, 0);
			}
		}
		if (mode2 == 4) {
			drawPanelFrame(g, 2, 4, (Display.width - 120) / 2, Display.height / 2, 2, 0);
			ImageBank.draw(g, 3054, (Display.width - ImageBank.get(3054).getWidth()) / 2, Display.height / 2 + 10, 0);
			ImageBank.draw(g, 55, (Display.width - ImageBank.get(55).getWidth()) / 2, Display.height / 2 + 30, 0);
		}
		if (mode2 == 5) {
			drawPanelFrame(g, 2, 6, (Display.width - 180) / 2, Display.height / 2, 2, 0);
			ImageBank.draw(g, 3073, (Display.width - ImageBank.get(3073).getWidth()) / 2, Display.height / 2 + 10, 0);
			ImageBank.draw(g, 55, (Display.width - ImageBank.get(55).getWidth()) / 2, Display.height / 2 + 30, 0);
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
		labels = null;
		currentUnit2 = null;
	}

	private void initItemIds() {
		extraCount = 0;
		menuFlags = new byte[3];
		for (int i = 0; i < 3; i++) {
			// Reads records 37, 38 and 39.
			menuFlags[i] = (byte) readRecordInt(37 + i);
		}
		if (getEmptyItemIds() != null) {
			// Base ids come first, then the extra ids. Example: 5 base plus 2 extra gives 7, with
			// the extras at 5 and 6.
			allItemIds = new short[getEmptyItemIds().length + baseItemIds.length];
			for (int i = 0; i < allItemIds.length; i++) {
				if (i < baseItemIds.length) {
					allItemIds[i] = baseItemIds[i];
				} else {
					allItemIds[i] = getEmptyItemIds()[i - baseItemIds.length];
				}
			}

		} else {
			// With no extras this points at the static array itself, so writing to allItemIds
			// would change baseItemIds.
			allItemIds = baseItemIds;
		}
	}

	private void resetHelp() {
		helpSprite.reset();
	}
}
