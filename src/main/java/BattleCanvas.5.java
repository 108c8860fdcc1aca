import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** 战斗画布。 */
public final class BattleCanvas extends BaseCanvas
{
	/** 画布状态。 */
	public int		screenState;

	public int		subState;
	public Stage	stage;
	public Layer	layer;

	public short	cursorX;
	public short	cursorY;
	public Font		font;
	public static short	spacing	= 10;
	public Sprite[]	sprites;

	public Random	random, randomB;

	public final static short[]		fontIds				= new short[]
	{ 3080, 3083, 3086, 3081, 3082, 3084, 3085, 3087, 3088, 3089 };

	public final static short[]		arrowImageIds		=
															new short[]
	{ 1354, 1355, 1356, 1357 };

	public Enumeration					entries, pageEnumeration;
	public Hashtable					loadedItems;
	/** 当前操作的单位 */
	public Hero								currentUnit2;

	public Vector						battleLog					= new Vector();
	public short[]					allowedIds, effectIds;

	public Actor						currentTask;

	public Sprite						focusSprite;
	public int								markedIndex			= -1;
	public int								stateCounter;

	public short							itemCount;

	public Sprite[]						pool;
	public boolean[]					activeFlags;
	public boolean						flashRequested		= false;
	public Sprite						anchor;
	public short						iconId;

	public boolean						active;

	/** 特效精灵的摆放坐标 */
	public int[][]						PUPIL_POSITION		=
	{
	{ 60, 80 },
	{ 120, 80 },
	{ 180, 80 },
	{ 60, 160 },
	{ 120, 160 },
	{ 180, 160 },
	{ 60, 240 },
	{ 120, 240 },
	{ 180, 240 } };
	/** 画面抖动的偏移序列 */
	public int[]							moveOffsets			= { 2, -2, 0 };
	public int								cursorRow;
	public short[]						bonusIds				= { 2349, 2852, 2853 };

	public int[][]						grid;
	public int								boardY;
	public int								boardX;
	public int								activeCount2;
	public int								mode2;
	/** 选项的标签 */
	public String[]					labels;
	public int								selectedIndex;
	public short[]						itemIds;
	public int								hpLimit				= 20;
	public boolean						dirty2				= false;
	public Sprite						cursor;

	/**
	 * Picks the effect layout from the task's icon id and sizes pool for it; tick, paintStage and
	 * release all assume the pool shape built here. Sets anchor before icons 1858 and 1988, and
	 * random before 2357, 2385 and 2393.
	 */
	public final void setLevelData(Actor task)
	{
		currentTask = task;
		iconId = currentTask.iconId;

		active = true;
		flashRequested = false;

		if (iconId == 2335)
		{
			cursorRow = 0;
			pool = new Sprite[15];
			activeFlags = new boolean[15];

			for (int i = 0; i < 15; ++i)
			{
				activeFlags[i] = true;
				pool[i] = new Sprite(ImageBank.load(2335), 0, 0);

				if (i < 5)
				{
					pool[i].setAnimation(0, -1);
				}
				else if (i >= 5 && i < 10)
				{
					pool[i].setAnimation(1, 0);
					pool[i].x = PUPIL_POSITION[i - 5][0];
					pool[i].y = PUPIL_POSITION[i - 5][1];
				}
				else
				{
					activeFlags[i] = false;
				}
			}
			// Even indices 0, 2, 4, 6, 8 of the 3x3 grid are the four corners and the centre, so
			// this group and 10..14 form an X. Sprites 5..9 take cells 0..4.
			pool[0].x = PUPIL_POSITION[0][0];
			pool[0].y = PUPIL_POSITION[0][1];
			pool[1].x = PUPIL_POSITION[2][0];
			pool[1].y = PUPIL_POSITION[2][1];
			pool[2].x = PUPIL_POSITION[4][0];
			pool[2].y = PUPIL_POSITION[4][1];
			pool[3].x = PUPIL_POSITION[6][0];
			pool[3].y = PUPIL_POSITION[6][1];
			pool[4].x = PUPIL_POSITION[8][0];
			pool[4].y = PUPIL_POSITION[8][1];
			pool[10].x = PUPIL_POSITION[0][0];
			pool[10].y = PUPIL_POSITION[0][1];
			pool[11].x = PUPIL_POSITION[2][0];
			pool[11].y = PUPIL_POSITION[2][1];
			pool[12].x = PUPIL_POSITION[4][0];
			pool[12].y = PUPIL_POSITION[4][1];
			pool[13].x = PUPIL_POSITION[6][0];
			pool[13].y = PUPIL_POSITION[6][1];
			pool[14].x = PUPIL_POSITION[8][0];
			pool[14].y = PUPIL_POSITION[8][1];
		}
		if (iconId == 2357)
		{
			boardX = 0;
			pool = new Sprite[5];

			for (int i = 0; i < 5; ++i)
			{
				pool[i] = new Sprite(ImageBank.load(2357), 0, 0);
				pool[i].setAnimation(0, 0);
			}

			pool[0].x = PUPIL_POSITION[0][0];
			pool[0].y = PUPIL_POSITION[0][1] + 20;
			pool[1].x = PUPIL_POSITION[2][0];
			pool[1].y = PUPIL_POSITION[2][1] + 20;
			pool[2].x = PUPIL_POSITION[4][0];
			pool[2].y = PUPIL_POSITION[4][1] + 20;
			pool[3].x = PUPIL_POSITION[6][0];
			pool[3].y = PUPIL_POSITION[6][1] + 20;
			pool[4].x = PUPIL_POSITION[8][0];
			pool[4].y = PUPIL_POSITION[8][1] + 20;

			// Holds 90 points in three groups of 30, each drawn with its own bonusIds image. The
			// second group is shifted 20 px down and the third 20 px right.
			grid = new int[90][2];

			for (int i = 0; i < 90; ++i)
			{
				grid[i][1] = random.nextInt(Display.height);
				grid[i][0] = random.nextInt(Display.width);

				// 第二、第三组错开位置
				if (i >= 30 && i < 60)
					grid[i][1] += 20;
				else if (i >= 60 && i < 90) grid[i][0] += 20;
			}
		}
		if (iconId == 2385 || iconId == 2393)
		{
			boardY = 1;
			pool = new Sprite[10];

			for (int i = 0; i < pool.length; ++i)
			{
				pool[i] = new Sprite(ImageBank.load(iconId), 0, 0);

				int offset;
				if (iconId == 2385)
				{
					// Gives y in [h, height - h) with h the frame height, so the sprite stays
					// fully on screen. nextInt needs a positive bound, so Display.height must
					// exceed 2h.
					offset = random.nextInt(Display.height - 2 * pool[i].animation
							.height(0));
					pool[i].y = offset + pool[i].animation.height(0);
				}
				else if (iconId == 2393)
				{
					offset = random.nextInt(3 * Display.height
							/ 4);
					// Gives y from height/6 to just under height/6 + 3*height/4.
					pool[i].y = offset + Display.height / 6;
				}

				// Puts x in eight columns: with a width of 240 the step is 24, so x runs from w to
				// 168 + w.
				offset = random.nextInt(8);
				pool[i].x = offset * (Display.width / 10) +
						pool[i].animation.width(0);
			}

			pool[1].setAnimation(0, 0);
		}
		if (iconId == 2323 || iconId == 2415 || iconId == 1858 || iconId == 1988)
		{
			pool = new Sprite[1];
			pool[0] = new Sprite(ImageBank.load(iconId), 0, 0);
			if (iconId == 1858)
			{
				pool[0].x = anchor.x;
				pool[0].y = anchor.y;
			}
			else if (iconId == 1988)
			{
				pool[0].x = Display.width / 2;
				pool[0].y = anchor.y;
			}
			else if (iconId == 2323 || iconId == 2415)
			{
				pool[0].x = Display.width / 2;
				pool[0].y = Display.height / 2;
			}

			if (iconId == 2323 || iconId == 1988)
			{
				pool[0].setAnimation(0, 0);
			}
			else if (iconId == 2415)
			{
				pool[0].setAnimation(2, 0);
			}
			else if (iconId == 1858)
			{
				pool[0].setAnimation(0, -1);
			}
		}
		if (iconId == 2037 || iconId == 2305 || iconId == 2372 || iconId == 2431)
		{
			pool = new Sprite[6];

			for (int i = 0; i < 6; ++i)
			{
				pool[i] = new Sprite(ImageBank.load(iconId), 0, 0);
				pool[i].setAnimation(0, 1);
			}

			if (iconId == 2037)
			{
				pool[0].x = Display.width / 2;
				pool[1].x = Display.width / 2;
				pool[0].y = Display.height / 2 + 90;
				pool[1].y = Display.height / 2 + 60;
				// Only the first activeCount2 sprites are updated and drawn. The rest of the six
				// stay idle unless the count is 6.
				activeCount2 = 2;
			}
			else if (iconId == 2305)
			{
				pool[0].x = Display.width / 4;
				pool[1].x = Display.width * 3 / 4;
				pool[0].y = Display.height / 2 + 30;
				pool[1].y = Display.height / 2 + 30;
				activeCount2 = 2;
			}
			else if (iconId == 2372)
			{
				pool[0].x = Display.width / 3;
				pool[1].x = Display.width * 2 / 3;
				pool[2].x = Display.width / 2;

				pool[0].y = Display.height * 2 / 3;
				pool[1].y = Display.height * 2 / 3;
				pool[2].y = Display.height / 3;
				activeCount2 = 6;
			}
			else if (iconId == 2431)
			{
				pool[0].x = Display.width / 3;
				pool[1].x = Display.width * 2 / 3;

				pool[0].y = Display.height / 2;
				pool[1].y = Display.height / 2;
				activeCount2 = 2;
			}
		}
	}

	public final void tick()
	{
		if (active)
		{
			if (iconId == 2335)
			{
				// Every effect below ends by setting bit 0x10000 in KeyInput.flags, which
				// finishStage checks.
				for (int i = 0; i < 15; ++i)
					pool[i].update();
				if (activeFlags[0])
				{
					// Adds 2, -2, 0 in turn, so cursorY shakes and returns to its start every
					// three ticks.
					cursorY += moveOffsets[cursorRow];
					++cursorRow;
					if (cursorRow > 2)
					{
						cursorRow = 0;
					}
				}
				if (pool[7].playing)
				{
					flashRequested = pool[7].frame % 3 == 0;
					// At frame 3 of sprite 7 the first X is hidden and the second X starts with
					// action 2 or 3, chosen at random.
					if (pool[7].frame == 3)
					{
						for (int i = 0; i < 5; ++i)
						{
							activeFlags[i] = false;
						}
						for (int i = 10; i < 15; ++i)
						{
							pool[i].nextAction = (byte) (2 + random.nextInt(2));
							pool[i].setAnimation(pool[i].nextAction, 0);
							activeFlags[i] = true;
						}
					}
				}
				if (!pool[7].playing)
				{
					for (int i = 5; i < 14; ++i)
					{
						activeFlags[i] = false;
					}
				}
				// The nextAction check waits until the frame-3 step has given the second X an
				// action. It then plays action 5 once, and the effect ends when that finishes.
				if (!pool[14].playing && pool[14].nextAction > 0)
				{
					if (pool[14].currentAction != 5)
					{
						for (int i = 10; i < 15; ++i)
						{
							pool[i].nextAction = 5;
							pool[i].setAnimation(5, 0);
						}
					}
					else
					{
						flashRequested = true;
						for (int i = 10; i < 15; ++i)
							activeFlags[i] = false;
						// 标记特效结束
						KeyInput.flags |= 0x10000;
					}
				}
			}
			if (iconId == 2357)
			{
				for (int i = 0; i < 5; ++i)
					pool[i].update();

				for (int i = 0; i < 90; ++i)
				{
					// Stars fall 1 px per tick and wrap to the top at Display.height.
					++grid[i][1];
					if (grid[i][1] >= Display.height)
						grid[i][1] = 0;
				}

				flashRequested = pool[2].frame % 3 == 0;
				if (!pool[4].playing)
				{
					// Counts ticks after sprite 4 stops; the effect ends on the 16th.
					boardX++;
					if (boardX > 15)
						KeyInput.flags |= 0x10000;
				}
			}
			if (iconId == 2385 || iconId == 2393)
			{
				for (int i = 0; i < boardY; ++i)
					pool[i].update();

				// boardY is 1..10 here, so the flash fires when 3 or 7 sprites are running.
				flashRequested = boardY % 4 == 3;

				// 每帧多启动一个精灵
				if (boardY < pool.length)
				{
					++boardY;
					if (boardY > pool.length)
						boardY = pool.length;
					pool[boardY - 1].setAnimation(
							0, 0);
				}
				// Ends only once all ten have started and the last one has stopped.
				if (boardY == pool.length &&
						!pool[boardY - 1].playing)
				{
					KeyInput.flags |= 0x10000;
				}
			}
			if (iconId == 2323 || iconId == 2415
					|| iconId == 1858 || iconId == 1988)
			{
				pool[0].update();

				if (!pool[0].playing)
				{
					KeyInput.flags |= 0x10000;
				}

				if (iconId == 1858)
				{
					// Moves 7 px right per tick. It also ends once it passes cursorX +
					// Display.width, even if the animation is still playing.
					pool[0].x += 7;

					if (pool[0].x > cursorX + Display.width)
					{
						KeyInput.flags |= 0x10000;
					}
				}
			}
			if (iconId == 2037 || iconId == 2305
					|| iconId == 2372 || iconId == 2431)
			{
				for (int i = 0; i < activeCount2; ++i)
				{
					pool[i].update();
				}

				if (!pool[0].playing)
				{
					KeyInput.flags |= 0x10000;
				}

				// 两个精灵上下分开
				if (iconId == 2037)
				{
					pool[0].y -= 4;
					pool[1].y += 4;
				}
				else if (iconId == 2372)
				{
					// At frame 3, sprites 3..5 are placed 30 px right and 50 px below sprites
					// 0..2.
					if (pool[0].frame == 3)
					{
						pool[3].x = Display.width / 3 + 30;
						pool[4].x = Display.width * 2 / 3 + 30;
						pool[5].x = Display.width / 2 + 30;
						pool[3].y = Display.height * 2 / 3 + 50;
						pool[4].y = Display.height * 2 / 3 + 50;
						pool[5].y = Display.height / 3 + 50;
					}
				}
			}
		}
	}

	public final void finishStage()
	{
		if (KeyInput.isSet(65536))
		{
			// With no braces, the whole else-if chain belongs to this test, so nothing is logged
			// when subState is 14. Each entry is a long[7] with the current time in slot 5, except
			// for icon 2037.
			if (subState != 14)
				if (iconId == 2385)
				{
					battleLog.addElement(new long[]
					{ 3, 15000, 0, 0, 0, System.currentTimeMillis(), 1 });
				}
				else if (iconId == 1988)
				{
					battleLog.addElement(new long[]
					{ 2, 10000, 20, 0, anchor.id / Sprite.reference.animation.data.frames[0].length,
							System.currentTimeMillis(), 1 });
				}
				else if (iconId == 2305)
				{
					battleLog.addElement(new long[]
					{ 4, 15000, 200, 0, 0, System.currentTimeMillis(), 0 });
				}
				else if (iconId == 2431)
				{
					battleLog.addElement(new long[]
					{ 1, 15000, 200, 0, 0, System.currentTimeMillis(), 0 });
				}
				else if (iconId == 2037)
				{
					battleLog.addElement(new long[]
					{ 0, 0, 30, 0, 0, 0, 0 });
				}
				else if (iconId == 2372)
				{
					battleLog.addElement(new long[]
					{ 1, 15000, 50, 0, 0, System.currentTimeMillis(), 1 });
				}
				else if (iconId == 2415)
				{
					battleLog.addElement(new long[]
					{ 4, 15000, 50, 0, 0, System.currentTimeMillis(), 1 });
				}
				else if (iconId == 2393)
				{
					battleLog.addElement(new long[]
					{ 4, 5000, 20, 0, 0, System.currentTimeMillis(), 3 });
				}
				else if (iconId == 2323)
				{
					battleLog.addElement(new long[]
					{ 5, 35000, 0, 0, 50, System.currentTimeMillis(), 0 });
				}
				else if (iconId == 2357)
				{
					battleLog.addElement(new long[]
					{ 2, 5000, 1000, 0, 120, System.currentTimeMillis(), 2 });
				}

			if (subState == 14)
			{
				startTransition((byte) 0, true);
			}

			screenState = subState;
			release();
		}
		// The flags are cleared on every call, whether or not the effect finished.
		KeyInput.reset();
	}

	public final void paintStage(Graphics graphics)
	{
		if (subState == 10)
		{
			// The playfield is skipped on a flash tick, so the fill below is not overdrawn.
			if (!flashRequested)
				drawPlayfield(graphics);
		}
		else if (subState == 14)
		{
			paintScene(graphics);
		}

		if (active)
		{
			if (iconId == 2335)
			{
				// 闪屏
				if (flashRequested)
				{
					graphics.setColor(0xFFB90F);
					graphics.fillRect(0, 0, Display.width,
							Display.height);
					// The flash is cleared after one painted frame, so a flash lasts one frame
					// even if tick kept it set.
					flashRequested = false;
				}

				for (int i = 0; i < 5; ++i)
				{
					if (activeFlags[i])
						pool[i].draw(graphics, 0);
				}
				for (int i = 5; i < 15; ++i)
				{
					if (activeFlags[i])
						pool[i].draw(graphics, 0);
				}
			}
			if (iconId == 2357)
			{
				if (pool[0].playing)
				{
					if (flashRequested)
					{
						graphics.setColor(0xFFFF);
						graphics.fillRect(0, 0, Display.width, Display.height);
					}
					for (int i = 0; i < 5; ++i)
						pool[i].draw(graphics, 0);
				}

				// Stars appear from frame 2 of sprite 4, and stay after the sprites stop playing.
				if (pool[4].frame >= 2 || !pool[0].playing)
				{
					for (int i = 0; i < 90; ++i)
					{
						if (i < 30)
							ImageBank.draw(graphics, bonusIds[0], grid[i][0],
									grid[i][1], 0);
						else if (i >= 30 && i < 60)
							ImageBank.draw(graphics,
									bonusIds[1], grid[i][0], grid[i][1],
									0);
						else if (i >= 60 && i < 90)
							ImageBank.draw(graphics,
									bonusIds[2], grid[i][0], grid[i][1],
									0);
					}
				}
			}
			if (iconId == 2385 || iconId == 2393)
			{
				if (iconId == 2393 && flashRequested)
				{
					graphics.setColor(0xFFB90F);
					graphics.fillRect(0, 0, Display.width,
							Display.height);
					flashRequested = false;
				}

				for (int i = 0; i < boardY; ++i)
				{
					if (pool[i].playing)
						pool[i].draw(graphics, 0);
				}
			}
			if (iconId == 2323 || iconId == 2415
					|| iconId == 1858 || iconId == 1988)
			{
				if (pool[0].playing)
					pool[0].draw(graphics, 0);
			}
			if (iconId == 2037 || iconId == 2305
					|| iconId == 2372 || iconId == 2431)
			{
				for (int i = 0; i < activeCount2; ++i)
				{
					// The first 2037 sprite is drawn with mode 1; all others use mode 0.
					if (iconId == 2037 && i == 0)
						pool[i].draw(graphics, 1);
					else
						pool[i].draw(graphics, 0);
				}
			}
		}
	}

	/**
	 * 将维护资源回收。
	 */
	private void release()
	{
		if (pool != null)
		{
			// Releases only the first sprite's animation. Its position before pool is nulled
			// matters, since pool is needed to reach it.
			pool[0].animation.release();
		}

		AssetCache.release(iconId);

		currentTask = null;

		pool = null;
		// With iconId -1 no effect branch in tick or paintStage matches, even while active stays
		// true.
		iconId = -1;
	}

	/** 存储物品ID是否允许再使用 */
	public final boolean isAllowed(int id)
	{
		// Needs allowedIds built by setMode2(2) first.
		for (int i = 0; i < allowedIds.length; ++i)
			if (allowedIds[i] == id)
				return true;
		return false;
	}

	/** 切换面板模式并准备对应的数据 */
	private void setMode2(int mode)
	{
		this.mode2 = mode;

		dirty2 = false;

		if (mode2 == 2)
		{
			itemCount = 0;

			if (getOwnedItemIds() != null)
			{
				// Lists summon ids first, then owned item ids. With 3 summons and 2 items the
				// length is 5, and slots 3 and 4 come from effectIds[0] and [1].
				allowedIds = new short[Sprite.summonIds.length
						+ (effectIds = getOwnedItemIds()).length];
				for (int i = 0; i < allowedIds.length; ++i)
				{
					if (i < Sprite.summonIds.length)
						allowedIds[i] = Sprite.summonIds[i];
					else
						allowedIds[i] = effectIds[i -
								Sprite.summonIds.length];
				}
			}
			else
				allowedIds = Sprite.summonIds;

			labels = new String[1];
			labels[0] = "召唤";
			itemIds = new short[1];
		}
		else if (mode2 == 3)
		{
			// Looks up the unit by anchor.id boxed as a Byte, so the table keys must be Byte.
			currentUnit2 = (Hero) loadedItems
					.get(new Byte(anchor.id));
			itemIds = currentUnit2.itemIds;
			selectedIndex = 0;
			hpLimit = 20;

			cursor = new Sprite(
					ImageBank.load(
							currentUnit2.spriteId), 0,
					0);
			cursor.x = Display.width / 3
					+ ImageBank.get(
							arrowImageIds[3])
							.width()
					+ ImageBank.get(
							fontIds[0]).width();
			cursor.y = Display.height / 3
					+ 2
					* ImageBank.get(
							fontIds[0]).height()
					- 15;
			cursor.setFrame(0, 0);
		}
	}

	/** 退出模式后重置 */
	private void leaveMode()
	{
		if (mode2 == 3 && screenState == 11 && cursor != null)
			cursor.update();

		// Raises flag 0x40000 when the anchored unit's stock is zero. This happens before
		// resetState.
		if (mode2 == 3 && Sprite.stock[anchor.id] == 0 && screenState == 11)
			KeyInput.flags |= 0x40000;

		resetState();
	}
}
