import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends BaseCanvas {
	////////////////////////////////////////////////////////////////////////
	//// 画面用変数
	//// -------------------------------------------------- //
	////////////////////////////////////////////////////////////////////////
	//// 画面状態
	public int screenState;
	public int subState;

	public Stage stage;
	public short cursorX;
	public short cursorY;
	public Font font;

	//// アイテムID
	public static final short[] buttonSprites = { 2987, 2988, 2990 };
	public static final short[] altItemIds = { 3080, 3083, 3086, 3081, 3082, 3084,
			3085, 3087, 3088, 3089 };
	public static final short[] charIds = { 2815, 2816, 2817, 2818, 2819, 2820, 2821,
			2822, 2823, 2824, 2825, 2826 };

	//// 数字画像のID
	public static short[] costIds;

	public Enumeration itemEnumeration;
	public Enumeration pageEnumeration;
	public Hashtable faceDefs;
	public ChapterDef background;
	public String messageText;
	public static short[] dialogSprites;

	public int count2;
	public Sprite attackerUnit;
	public Sprite anchor;

	public int damage; // HP減少量

	public int[] glyphOffsets = { 7, 51, 64, 76, 88, 95, 98, 99, 102, 112, 105, 102,
			132, 145, 219, 0, 14 };

	//// 再生フラグ
	public boolean idleArmed = false;

	long startTime;
	public Sprite[] finalSprites;
	//// 最後に描画した文字の行のY座標
	public int creditRow;

	//// ボタン(顔表示)
	public Sprite[] buttons;
	public Sprite creditUnit;
	public long creditTimer;

	//// 行間やオフセットなど
	public int buttonYOffset;

	//// スプラッシュ画面の表示位置・サイズ
	public static int logoHalfWidth, logoHeight, flameFrameWidth, difficulty2,
			cloudFrameWidth, cloudHeight, footerHeight;
	//// スプラッシュ画面の段階とコマ
	public static byte musicVolume;
	public static byte frame;
	public static short frameDelayMs;
	public static long phaseStartTime;

	////////////////////////////////////////////////////////////////////////
	//// スプラッシュ画面画像
	//// -------------------------------------------------- //
	////////////////////////////////////////////////////////////////////////
	//// 画像
	public static Image buttonImage; // .pngファイル
	public static Image flameImage;
	public static Image cloudImage;
	public static Image footImage;

	//// 画面切り替え効果用変数
	public static byte saveVersion;
	public static long lastSaveTime;
	public static long timeout;
	public static short[] hpTable; // ブロックのサイズ情報
	public static boolean networkOk;
	public static int netCode;

	////////////////////////////////////////////////////////////////////////
	//// ボタンの初期化
	//// -------------------------------------------------- //
	////////////////////////////////////////////////////////////////////////
	private void initButtons() {
		buttonYOffset = 0;
		// With no heroes the screen goes straight to state 13, the same steps as confirming in
		// handleInput2.
		if (stage.heroIds.length == 0) {
			screenState = 13;
			startCartScroll();
			releaseButtons2();
			startTime = System.currentTimeMillis();
		} else {
			buttons = new Sprite[stage.heroIds.length];
			for (int i = 0; i < buttons.length; i++) {
				// Every id in stage.heroIds must be a key in stage.assets.heroes.
				short imageId = ((Hero) stage.assets.heroes
						.get(new Short(stage.heroIds[i]))).imageId;

				buttons[i] = new Sprite(ImageBank.createSprite(imageId), 0, 0,
						-1);
				buttons[i].setAnimation(2, -1);
				buttons[i].x = Display.width / 2;
				// Faces are stacked 55 px apart.
				buttons[i].y = Display.height / 5 + i * 55 + 50 + buttonYOffset;
				// If several heroes have creditFlag 1, creditUnit ends up on the last of them.
				if (((Hero) stage.assets.heroes
						.get(new Short(stage.heroIds[i]))).creditFlag == 1) {
					creditUnit = new Sprite(ImageBank.createSprite(1429), 0, 0);
					creditUnit.x = buttons[i].x;
					creditUnit.y = buttons[i].y;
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
	private void updateButtons() {
		// Valid only while buttons is non-null; releaseButtons2 sets it to null.
		for (int i = 0; i < buttons.length; i++)
			buttons[i].update();
		if (creditUnit != null)
			creditUnit.update();
	}

	private void handleInput2() {
		if (KeyInput.hasKey(65536) || KeyInput.hasKey(131072)) {
			// In this case the purchase message is shown in state 23 instead of moving on.
			if (isTrialUnused() && stage.mode == 1 && stage.state == 2) {
				subState = 1;
				screenState = 23;
				prepareScreen(0, 4);

				messageText = buildPurchaseMessage(roleNames[0], (short) 0, 4);
			} else {
				screenState = 13;
				startCartScroll();
				releaseButtons2();
				startTime = System.currentTimeMillis();
			}
		}
		KeyInput.hasKey(2);
		KeyInput.hasKey(1);
		// Keys are cleared on every call so a press is not handled again next frame.
		KeyInput.clearKeys();
	}

	private void drawDialog(Graphics g) {
		paintBackdrop(g);

		BattleCanvas.drawPanelFrame(g, 7, 7, 15, Display.height / 15, 1, 0);
		ImageBank.drawById(g, 54, 5, Display.height
				- ImageBank.getFrame(54).getWidth() + 2, 0);

		// 文字描画
		g.setColor(0xffffff);
		if (creditUnit != null)
			creditUnit.draw(g, 0);

		if (buttons != null) {
			buttons[0].draw(g, 0);
			// The description starts 20 px below the first face and is limited to four lines.
			if(((Hero) stage.assets.heroes.get(new Short(stage.heroIds[0]))).description!=null)
			drawWrappedText(g, ((Hero) stage.assets.heroes
					.get(new Short(stage.heroIds[0]))).description, 30,
					Display.height / 5 + 60 + 10 + buttonYOffset,
					Display.width - 60, 4 * font.getHeight() + 10, 0,
					1);
		}
	}

	private void releaseButtons2() {
		if (buttons != null && buttons[0] != null)
			buttons[0].actor.release();
		if (creditUnit != null)
			creditUnit.actor.release();
		// Nulling after release makes drawDialog skip the faces and keeps the same actors from
		// being released again.
		buttons = null;
		creditUnit = null;
	}

	public final void startDeadline() {
		// The deadline is set only once: 180000 ms, 3 minutes from the first call. Later calls
		// change nothing until creditTimer is back to 0.
		if (creditTimer == 0) {
			creditTimer = System.currentTimeMillis();
			creditTimer += 180000;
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
	 * @param remainder
	 *            表示領域の縦幅
	 * @param centering
	 *            開始位置の下へのずらし量
	 * @param anchor
	 *            ずらし量の単位. 0なら行数, 1ならドット数
	 */
	public final void drawWrappedText(Graphics g, String message, int startX,
			int startY, int maxWidth, int remainder, int centering, int anchor) {
		// Text is clipped to the box, two pixels shorter than remainder, so the caller's clip is
		// saved here and restored at the end.
		int[] clip = { g.getClipX(), g.getClipY(), g.getClipWidth(),
				g.getClipHeight() };
		g.setClip(startX, startY, maxWidth, remainder - 2);
		g.setFont(font);

		int drawX = startX;
		int drawY = startY;
		if (anchor == 0)
			drawY += font.getHeight() * centering;
		else if (anchor == 1)
			drawY += centering;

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
		creditRow = drawY;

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
	 * @param kerningIdx
	 *            使う数字画像の種類(0--4)
	 * @param anchor
	 *            0なら先頭の桁から右へ, それ以外は末尾の桁から左へ描画する
	 * @return 桁数の13倍
	 */
	public static final int drawNumber(int n, Graphics g, int x, int y,
			int kerningIdx, int anchor) {
		String nString = String.valueOf(n);
		char[] nArray = nString.toCharArray();
		int dx = 0;
		int width = 13;
		int height = 17;
		Image numberImage = null;
		if (kerningIdx == 0) {
			width = 10;
			height = 10;
			numberImage = ImageBank.getFrame(costIds[0]).getImage();
		} else if (kerningIdx == 1) {
			width = 16;
			height = 15;
			numberImage = ImageBank.getFrame(costIds[1]).getImage();
		}
		if (kerningIdx == 2) {
			width = 8;
			height = 10;
			numberImage = ImageBank.getFrame(costIds[2]).getImage();
		}
		if (kerningIdx == 3) {
			width = 8;
			height = 12;
			numberImage = ImageBank.getFrame(costIds[3]).getImage();
		}
		if (kerningIdx == 4) {
			width = 7;
			height = 10;
			numberImage = ImageBank.getFrame(costIds[4]).getImage();
		}

		if (anchor == 0) {
			for (int i = 0; i < nArray.length; i++) {
				// Skips anything that is not a digit, such as the minus sign of a negative n,
				// without moving dx.
				int n2 = (int) (nArray[i] - '0');
				if (0 <= n2 && n2 <= 9) {
					// The glyph strip holds digits 0 to 9 left to right, each width pixels wide.
					ImageBank.drawRegion(g, numberImage, n2 * width, 0, width,
							height, 0, x + dx, y, 0);
					dx += width;
				}
			}
		} else {
			// Right-aligned mode: the last digit sits at x and earlier digits go leftwards.
			for (int i = nArray.length - 1; i >= 0; i--) {
				int n2 = (int) (nArray[i] - '0');
				if (0 <= n2 && n2 <= 9) {
					ImageBank.drawRegion(g, numberImage, n2 * width, 0, width,
							height, 0, x + dx, y, 0);
					dx -= width;
				}
			}
		}
		// Always 13 per character, a minus sign included, whatever glyph width was used.
		return ((13) * (nArray.length));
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
			image = ImageBank.getFrame(22).getImage();
			// Segments sit 15 px apart, starting one frame-height in pixels right of x.
			for (int i = 0; i < num; i++) {
				ImageBank.drawRegion(g, image, 0, 5, ImageBank.getFrame(22)
						.getWidth(), 20, 0, x
						+ ImageBank.getFrame(22).getHeight() + i * 15, y, 0);
			}
		}
		ImageBank.drawById(g, 22, x, y, 0);
		// A negative num draws no segments and puts the end piece at half that offset.
		if (num < 0)
			ImageBank.drawById(g, 22,
					x + ImageBank.getFrame(22).getHeight() / 2, y, 2);
		else
			ImageBank.drawById(g, 22, x + ImageBank.getFrame(22).getHeight()
					+ num * 15, y, 2);

	}

	/**
	 * パネル枠の描画.
	 * <p>
	 * パネルの縦横と左上のX座標、左上のY座標、タイプを指定すると パネルを描画する.
	 * 
	 * @param g
	 *            描画用グラフィック
	 * @param vertical
	 *            縦の数
	 * @param horizontal
	 *            横の数
	 * @param x
	 *            描画するX座標
	 * @param y
	 *            描画するY座標
	 * @param sitaSenZa
	 *            上辺の左端(2)または右端(1)の描き方の指定
	 * @param kind
	 *            タイプの指定(0か1)
	 * 
	 */
	public static final void drawPanelFrame(Graphics g, int vertical, int horizontal,
			int x, int y, int sitaSenZa, int kind) {
		short[] table = null;
		if (kind == 0)
			table = altItemIds;
		else if (kind == 1)
			table = altItemIds;
		// Tiles step 31 px across and 32 px down. table slots: 0 top-left, 1 top edge, 2
		// top-right, 3 left edge, 4 bottom-left, 5 interior, 6 bottom edge, 7 right edge, 8
		// bottom-right. Slot 9 is an extra piece drawn only on panels of at least 4x4 tiles.
		for (int v = 0; v < vertical; v++) {
			for (int h = 0; h < horizontal; h++) {
				// 頂点の場合や端の場合などそれぞれのケースについて場合分け
				if (v == 0 && h == 0) {
					if (sitaSenZa != 2)
						ImageBank.drawById(g, table[0], x, y, 0);
					else {
						ImageBank.drawById(g, table[2], x + 1, y, 2);
						ImageBank.drawById(g, table[1], x + 5, y, 2);
					}
				} else if (v == 0 && h == horizontal - 1) {
					// The right column is shifted 2 px left so it overlaps its neighbour.
					if (sitaSenZa != 1)
						ImageBank.drawById(g, table[2], x + h * 31 - 2, y, 0);
					else
						ImageBank.drawById(g, table[0], x + h * 31 - 10, y, 2);
				} else if (v == 0)
					ImageBank.drawById(g, table[1], x + h * 31, y, 0);
				else if (h == 0 && v != 0 && v != vertical - 1)
					ImageBank.drawById(g, table[3], x, y + v * 32, 0);
				else if (h == horizontal - 1 && v != 0 && v != vertical - 1)
					ImageBank.drawById(g, table[7], x + h * 31 - 2, y + v
							* 32, 0);
				else if (v == vertical - 1 && h == 0)
					ImageBank.drawById(g, table[4], x, y + v * 32, 0);
				else if (v == vertical - 1 && h == horizontal - 1) {
					ImageBank.drawById(g, table[8], x + h * 31 - 2, y + v
							* 32, 0);
					if (horizontal >= 4 && vertical >= 4)
						ImageBank.drawById(g, table[9], x + (h - 2) * 31
								- 4, y + (v - 2) * 32 - 1, 0);
				} else if (v == vertical - 1)
					ImageBank
							.drawById(g, table[6], x + h * 31, y + v * 32, 0);
				else
					ImageBank.drawById(g, table[5], x + h * 31, y + v * 32, 0);
			}
		}
	}

	//// スプラッシュ画面の画像のロード
	/**
	 * スプラッシュ画面の画像を読み込み, 表示位置を計算する.
	 */
	public static final boolean loadSplashImages() {

		// イメージの読み込み
		musicVolume = 0;
		frame = 0;
		// Resetting phase and frame above makes every splash start from phase 0.
		buttonImage = Display.LoadImage("/L0.png");
		flameImage = Display.LoadImage("/L1.png");
		cloudImage = Display.LoadImage("/L2.png");
		footImage = Display.LoadImage("/L4.png");
		// オフセット算出
		logoHalfWidth = buttonImage.getWidth() / 2;
		logoHeight = buttonImage.getHeight();
		flameFrameWidth = flameImage.getWidth() / 6;
		difficulty2 = flameImage.getHeight();
		cloudFrameWidth = cloudImage.getWidth() / 8;
		cloudHeight = cloudImage.getHeight();
		footerHeight = footImage.getWidth();
		footerHeight = footImage.getHeight();
		frameDelayMs = 120;
		phaseStartTime = System.currentTimeMillis();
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
		g.fillRect(0, 0, Display.width, Display.width);
		// musicVolume is the splash phase and frame the frame within it. Phase 0 draws nothing and
		// phase 2 lasts one tick. Phases 1, 3, 4, 5 and 6 step through 3, 6, 10, 9 and 3 frames.
		switch (musicVolume) {
		case 1: {
			Image logo = Display.getFrameImage(buttonImage, 25 * (frame + 1));
			Image foot = Display.getFrameImage(footImage, 25 * (frame + 1));
			// Phases 1 to 4 draw the right half of buttonImage; phases 5 to 7 draw the left half.
			ImageBank.drawRegion(g, logo, logoHalfWidth, 0, logoHalfWidth,
					logoHeight, 0,
					(Display.width - logoHalfWidth) / 2, (Display.height - logoHeight) / 2,
					0);
			g.drawImage(foot, 0, Display.height - footerHeight, 0);

			break;
		}
		case 2:
			// ロゴ
			ImageBank.drawRegion(g, buttonImage, logoHalfWidth, 0, logoHalfWidth,
					logoHeight, 0,
					(Display.width - logoHalfWidth) / 2, (Display.height - logoHeight) / 2,
					0);
			g.drawImage(footImage, 0, Display.height - footerHeight, 0);
			break;
		case 3:
			ImageBank.drawRegion(g, buttonImage, logoHalfWidth, 0, logoHalfWidth,
					logoHeight, 0,
					(Display.width - logoHalfWidth) / 2, (Display.height - logoHeight) / 2,
					0);
			g.drawImage(footImage, 0, Display.height - footerHeight, 0);

			// flameImage holds 6 frames side by side, matching the width / 6 in loadSplashImages
			// and the 6 frames of phase 3.
			ImageBank.drawRegion(g, flameImage, flameFrameWidth * frame, 0,
					flameFrameWidth, difficulty2, 0,
					(Display.width + logoHalfWidth) / 2 - flameFrameWidth - 19,
					(Display.height - logoHeight) / 2, 0);
			break;
		case 4:
			// ロゴ
			ImageBank.drawRegion(g, buttonImage, logoHalfWidth, 0, logoHalfWidth,
					logoHeight, 0,
					(Display.width - logoHalfWidth) / 2, (Display.height - logoHeight) / 2,
					0);
			g.drawImage(footImage, 0, Display.height - footerHeight, 0);
			ImageBank.drawRegion(g, Display.getFrameImage(buttonImage, 10
					* (frame + 1)), 0, 0, logoHalfWidth,
					logoHeight, 0,
					(Display.width - logoHalfWidth) / 2, (Display.height - logoHeight) / 2,
					0);
			break;
		case 5:
		case 6:
		case 7:
			// ロゴ
			ImageBank.drawRegion(g, buttonImage, 0, 0, logoHalfWidth, logoHeight,
					0, (Display.width - logoHalfWidth) / 2,
					(Display.height - logoHeight) / 2, 0);
			g.drawImage(footImage, 0, Display.height - footerHeight, 0);

			if (musicVolume == 5)
				ImageBank.drawRegion(g, cloudImage, 0, 0, frame * cloudFrameWidth,
						cloudHeight, 0, (Display.width - cloudImage
								.getWidth())
								/ 2 + logoHalfWidth / 8,
						(Display.height + logoHeight) / 2 - cloudHeight * 2
								/ 3, 0);
			else
				g.drawImage(cloudImage, (Display.width - cloudImage.getWidth())
						/ 2 + logoHalfWidth / 8,
						(Display.height + logoHeight) / 2 - cloudHeight * 2
								/ 3, 0);

			break;
		default:
			break;
		}
		// Frames advance at most once per frameDelayMs (120 ms), however often this is called.
		if (System.currentTimeMillis() - phaseStartTime >= frameDelayMs) {

			if (musicVolume == 3) {

				frame++;
				if (frame == 6) {
					musicVolume++;
					frame = 0;
				}
			} else if (musicVolume == 4) {
				frame++;
				if (frame == 10) {
					musicVolume++;
					frame = 0;
				}
			} else if (musicVolume == 5) {
				frame++;
				if (frame == 9) {
					musicVolume++;
					frame = 0;
				}
			} else if (musicVolume == 6) {
				frame++;
				if (frame > 2) {
					// The images are released when the splash ends, so loadSplashImages must run
					// again before another splash.
					musicVolume = 0;
					frame = 0;
					releaseSplashImages();
					return true;
				}
			} else {
				if (musicVolume == 1) {
					frame++;
					if (frame == 3) {

						musicVolume++;
						frame = 0;
					}
				} else
					musicVolume++;
			}

			phaseStartTime = System.currentTimeMillis();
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
		buttonImage = null;
		flameImage = null;
		cloudImage = null;
		footImage = null;
	}

	/**
	 * 画面切り替え効果の開始. 0はブロック, 1は横帯, 2は縦帯.
	 */
	public static final void startTransition(byte type, boolean direction) {
		// 保存
		saveVersion = type;
		networkOk = direction;

		switch (saveVersion) {
		case 0: {
			// 準備
			if (hpTable != null)
				hpTable = null;
			timeout = 30L;
			netCode = 4;
			// 計算
			short bp = (short) (Display.width / 35 + (Display.width % 35 != 0 ? 1
					: 0));
			short vp = (short) (Display.height / 35 + (Display.height
					% 35 != 0 ? 1 : 0));
			hpTable = new short[] { 35, 35, bp, vp };
			break;
		}
		case 1: {
			// 準備
			if (hpTable != null)
				hpTable = null;
			timeout = 50L;
			short Avp = Display.width;
			netCode = 2;
			// 計算
			short vp = (short) (Display.height / 20 + (Display.height % 20 != 0 ? 1
					: 0));
			hpTable = new short[] { Avp, 20, 1, vp };
			break;
		}
		case 2: {
			// 準備
			if (hpTable != null)
				hpTable = null;
			timeout = 50L;
			short Avp = Display.height;
			netCode = 2;
			// 計算
			short bp = (short) (Display.width / 20 + (Display.width % 20 != 0 ? 1
					: 0));
			hpTable = new short[] { 20, Avp, bp, 1 };
			break;
		}
		default:
			break;
		}
		lastSaveTime = System.currentTimeMillis();
	}

	/**
	 * 画面切り替え効果の描画. 効果が終わったらfalseを返す.
	 */
	public static final boolean drawTransition(Graphics g) {

		// deltaTime counts steps of timeout ms since startTransition, which must run first. It
		// sets timeout (the divisor), netCode (the step delay between neighbouring diagonals) and
		// hpTable as {cell width, cell height, columns, rows}.
		int deltaTime = (int) ((System.currentTimeMillis() - lastSaveTime) / timeout);
		g.setColor(0x000000);
		switch (saveVersion) {
		case 0:
			if (networkOk) {
				for (int i = 0; i < hpTable[2 + 1]; i++) {
					for (int j = 0; j < hpTable[2]; j++) {
						// Cells start on a diagonal wave from the top-left. Cell (i, j) waits (i +
						// j) * netCode steps, then grows from its centre by one pixel per step
						// until it fills the cell.
						int dt = deltaTime - (i + j) * netCode;
						if (dt > 0) {
							int width = (dt > hpTable[0] ? hpTable[0] : dt);
							int height = (dt > hpTable[1] ? hpTable[1] : dt);
							g.fillRect(j * hpTable[0] + (hpTable[0] - width)
									/ 2, i * hpTable[1]
									+ (hpTable[1] - height) / 2, width, height);
						}
					}
				}
			} else {
				for (int i = 0; i < hpTable[2 + 1]; i++) {
					for (int j = 0; j < hpTable[2]; j++) {
						// In the other direction the wave starts at the bottom-right cell, whose
						// delay works out to 0. Each cell starts fully drawn and shrinks to
						// nothing.
						int dt = deltaTime
								- (hpTable[2 + 1] - i + hpTable[2] - j - 2)
								* netCode;
						if (dt <= 0) {
							g.fillRect(j * hpTable[0], i * hpTable[1],
									hpTable[0], hpTable[1]);
							continue;
						}
						int width = hpTable[0]
								- (dt > hpTable[0] ? hpTable[0] : dt);
						int height = hpTable[1]
								- (dt > hpTable[1] ? hpTable[1] : dt);
						g.fillRect(j * hpTable[0] + (hpTable[0] - width) / 2, i
								* hpTable[1] + (hpTable[1] - height) / 2, width,
								height);
					}
				}
			}
			// 最後のブロックまで変化し終わったら終了
			if (deltaTime - (hpTable[2 + 1] + hpTable[2] - 2) * netCode >= hpTable[0]
					&& deltaTime - (hpTable[2 + 1] + hpTable[2] - 2) * netCode >= hpTable[1])
				return false;
			break;

		case 1:
			if (networkOk) {
				for (int i = 0; i < hpTable[2 + 1]; i++) {
					for (int j = 0; j < hpTable[2]; j++) {
						int dt = deltaTime - (i + j) * netCode;
						if (dt > 0) {
							int width = hpTable[0];
							int height = (dt > hpTable[1] ? hpTable[1] : dt);
							g.fillRect(j * hpTable[0] + (hpTable[0] - width)
									/ 2, i * hpTable[1]
									+ (hpTable[1] - height) / 2, width, height);
						}
					}
				}
			} else {
				for (int i = 0; i < hpTable[2 + 1]; i++) {
					for (int j = 0; j < hpTable[2]; j++) {
						int dt = deltaTime
								- (hpTable[2 + 1] - i + hpTable[2] - j - 2)
								* netCode;
						if (dt <= 0) {
							g.fillRect(j * hpTable[0], i * hpTable[1],
									hpTable[0], hpTable[1]);
							continue;
						}
						int width = hpTable[0];
						int height = hpTable[1]
								- (dt > hpTable[1] ? hpTable[1] : dt);
						g.fillRect(j * hpTable[0] + (hpTable[0] - width) / 2, i
								* hpTable[1] + (hpTable[1] - height) / 2, width,
								height);
					}
				}
			}
			// Bands span the whole cell width, so only the height has to finish.
			if (deltaTime - (hpTable[2 + 1] + hpTable[2] - 2) * netCode >= hpTable[1])
				return false;
			break;

		case 2:
			if (networkOk) {
				for (int i = 0; i < hpTable[2 + 1]; i++) {
					for (int j = 0; j < hpTable[2]; j++) {
						int dt = deltaTime - (i + j) * netCode;
						if (dt > 0) {
							int width = (dt > hpTable[0] ? hpTable[0] : dt);
							int height = hpTable[1];
							g.fillRect(j * hpTable[0] + (hpTable[0] - width)
									/ 2, i * hpTable[1]
									+ (hpTable[1] - height) / 2, width, height);
						}
					}
				}
			} else {
				for (int i = 0; i < hpTable[2 + 1]; i++) {
					for (int j = 0; j < hpTable[2]; j++) {
						int dt = deltaTime
								- (hpTable[2 + 1] - i + hpTable[2] - j - 2)
								* netCode;
						if (dt <= 0) {
							g.fillRect(j * hpTable[0], i * hpTable[1],
									hpTable[0], hpTable[1]);
							continue;
						}
						int width = hpTable[0]
								- (dt > hpTable[0] ? hpTable[0] : dt);
						int height = hpTable[1];
						g.fillRect(j * hpTable[0] + (hpTable[0] - width) / 2, i
								* hpTable[1] + (hpTable[1] - height) / 2, width,
								height);
					}
				}
			}
			// Bands span the whole cell height, so only the width has to finish.
			if (deltaTime - (hpTable[2 + 1] + hpTable[2] - 2) * netCode >= hpTable[0])
				return false;
			break;

		default:
			break;
		}
		return true;
	}

	private void saveRecordValue(int value) {
		// Negative values are never written to slot 1.
		if (value >= 0)
			writeIntRecord(1, value);
	}

	private int loadRecordValue() {
		return readIntRecord(1);
	}

	private void selectFirstOption() {
		writeIntRecord(2, 1);
	}

}
