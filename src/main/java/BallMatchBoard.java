/*
 * Runs a 9×9 ball-matching board: it restores and saves an 81-byte state, turns key bits into
 * cursor moves and a fire edge, and on each tick selects balls, walks a moving ball along a route
 * from findPath, advances per-cell animation frames and turns matches into a score. Every cell
 * packs its ball value, flag bits and a saved copy used during moves into one int, and value
 * changes made through setCellValue set the repaint bit that paintBoard consumes. loadState must
 * run before tick or any paint call, since it creates the sprites and background. Mode 1 matches
 * 2×2 squares, mode 2 matches lines with color-cycling wildcard balls, and other modes match plain
 * lines; mode 3 also doubles points.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BallMatchBoard implements BoardGame {

	/**
	 * Set true when placeRandomBalls finds fewer empty cells than it needs after a move or a
	 * chained match.
	 */
	public boolean gameOver = false;

	/** 界面宽度（像素）*/
	private int screenWidth;
	/** 游戏版面的长度（像素）*/
	private int screenHeight;
	/** 界面区域矩形 */
	private int[] boardRect;
	/** 随机数对象*/
	private Random random = new Random();

	/** 关卡等级（游戏种类）*/
	private int mode;
	/**
	 * 游戏版面 cells[y][x]
	 * 低8位：	color*18+帧号，255 表示空
	 * 0x100：	预告的小球（尚未固定，可被移动的小球覆盖）
	 * 0x200：	消除该块
	 * 0x400：	将该块转到下一种颜色
	 * 0x800：	需要重绘
	 * 高16位：	移动动画时暂存的低16位
	 */
	private int[][] cells = new int[9][9];
	/** 每个格子的动画计时器 */
	private int[][] cellTimers = new int[9][9];

	/**
	 * Slot 0 is drawn as the cursor by paintCursor and sizes its footprint in paintCells; slot 1
	 * is the hint image in paintHint.
	 */
	private Image[] images;

	/** 游戏画面显示用的背景图片 */
	private Image backgroundImage = null;

	/** 描画小球时使用的AnimatedSprite */
	private AnimatedSprite ballSprite;
	/** 描画路径的AnimatedSprite */
	private AnimatedSprite pathSprite;
	/** 描画下一种小球的AnimatedSprite */
	private AnimatedSprite nextBallSprite;

	/** 光标所在的坐标（像素）*/
	public static int cursorX, cursorY;

	/** 上次按键状态 */
	public static int lastKeys;

	/** 是否选择了小球的标志（为-1表示没有选择小球）*/
	private int selectedX, selectedY;
	/** 路径数组*/
	private int[] movePath;

	/** 按住光标右键的帧数 */
	private int rightHoldFrames;
	/** 按住光标左键的帧数 */
	private int leftHoldFrames;
	/** 按住光标下键的帧数 */
	private int downHoldFrames;
	/** 按住光标上键的帧数 */
	private int upHoldFrames;
	/** 下一组小球的颜色*/
	private int[] nextColors = new int[3];
	/** 移动完成后的时间计数器 */
	private int reloadDelay;
	/** 是否按键按下的时刻*/
	private boolean keyPressedNow;

	/** TAG：是否需要刷屏处理 */
	private boolean needsBackground = true;

	/** 连续消除时的得分倍数表 */
	private static final int[] scoreMultipliers = new int[]
			{
					10, 15, 23, 34, 51, 76, 114, 171, 256
			};

	/** 文字渲染器 */
	private BitmapFont font;

	/** 移动方式标志 */
	private boolean moveStyleFlag;

	public BallMatchBoard(
			int screenWidth, int screenHeight,
			int[] boardRect, int reserved, int mode, Image[] images,
			BitmapFont font, boolean moveStyleFlag) {
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.boardRect = boardRect;
		this.mode = mode;
		this.images = images;
		this.font = font;
		// A stored MOVE_STYLE of 0, the default, selects the accelerating pixel cursor in
		// handleKeys; any other value moves the cursor one cell per frame a key is held.
		this.moveStyleFlag = UiUtils.getInt("MOVE_STYLE", 0) == 0;
	}
	/**
	 * Sprites and background are created only on the first call, so later calls reuse them; a null
	 * state starts a fresh board.
	 */
	public final boolean loadState(byte[] state) throws Exception {

		int i;

		if (backgroundImage == null) {
			backgroundImage = UiUtils.loadImage("/Back");
		}
		if (ballSprite == null) {
			Image image = UiUtils.loadImage("/Balls");
			ballSprite = new AnimatedSprite(image, 23, 23);
		}
		if (pathSprite == null) {
			pathSprite = new AnimatedSprite("/Path.png", 6, 1);
			pathSprite.setAnchor((pathSprite.getHeight() - 1) / 2, (pathSprite.getWidth() - 1) / 2);
		}
		if (nextBallSprite == null) {
			nextBallSprite = new AnimatedSprite("/SBBalls.png", 5, 1);
			nextBallSprite.setAnchor((nextBallSprite.getWidth() - 1) / 2, 0);
		}

		if (state == null) {
			for (int y = 0; y < 9; y++) {
				for (int x = 0; x < 9; x++) {
					// The low byte 255 marks the cell empty and the upper half also holds the
					// empty value, so restoreHigh leaves an empty cell behind once a ball moves
					// off it.
					cells[y][x] = 0x00ff00ff;
					cellTimers[y][x] = 0;
				}
			}
			// Three fixed balls (flag 0) and then three previews (flag 256); as num is 3 both
			// times, nextColors ends up holding the preview colors.
			placeRandomBalls(3, 0);
			placeRandomBalls(3, 256);
		} else {
			i = 0;
			for (int y = 0; y < 9; y++) {
				for (int x = 0; x < 9; x++) {

					cells[y][x] = 0x00ff00ff;
					cellTimers[y][x] = 0;

					int value;
					// Each byte is color*18+frame; 255 % 18 is also 3, hence the empty check
					// before treating frame 3 as a preview, whose colors fill nextColors in row
					// order. Frames 4 to 17 are transient and reset to 0; frames 0 to 2 are kept.
					int c = (value = state[y * 9 + x] & 0xff) % 18;

					if (value != 255 && c == 3) {
						addFlag(x, y, 0x100);
						nextColors[i++] = value / 18;
					} else if (c > 3 && c <= 8 || c >= 9 && c <= 17) {
						value = makeCellValue(value, 0);
					}
					setCellValue(x, y, value);
				}
			}
		}

		// 103 px lies in cell 4 (103 / 23), the center cell.
		cursorX = 102 + 1;
		cursorY = 102 + 1;
		selectedX = -1;
		selectedY = -1;
		movePath = null;
		keyPressedNow = false;
		reloadDelay = 0;

		// With every bit set, a FIRE already held while loading does not count as a new press on
		// the first handleKeys.
		lastKeys = -1;
		rightHoldFrames = 0;
		leftHoldFrames = 0;
		downHoldFrames = 0;
		upHoldFrames = 0;

		// Forces the background and all 81 cells to be redrawn on the next paintBoard.
		resetCells();
		return true;
	}
	/**
	 * One byte per cell in row-major order, low byte only; flag bits, timers, the selection and a
	 * move in progress are not kept, and loadState recognizes previews again by their frame 3.
	 */
	public final byte[] saveState() {
		byte[] state = new byte[9 * 9];

		for (int y = 0; y < 9; y++) {
			for (int x = 0; x < 9; x++) {
				state[y * 9 + x] = (byte) getCellValue(x, y);
			}
		}
		return state;
	}
	/**
	 * Expects GameCanvas key-state bits once per frame.
	 */
	public final void handleKeys(int keyData) {
		if (moveStyleFlag) {
			// Each counter grows by one per frame held and is capped at 10, so the step (n+1)/2
			// rises from 1 px to 5 px per frame; held for 3 frames the cursor moves 2 px.
			leftHoldFrames = (keyData & GameCanvas.LEFT_PRESSED) != 0 ? leftHoldFrames + 1 : 0;
			rightHoldFrames = (keyData & GameCanvas.RIGHT_PRESSED) != 0 ? rightHoldFrames + 1 : 0;
			upHoldFrames = (keyData & GameCanvas.UP_PRESSED) != 0 ? upHoldFrames + 1 : 0;
			downHoldFrames = (keyData & GameCanvas.DOWN_PRESSED) != 0 ? downHoldFrames + 1 : 0;

			if (leftHoldFrames > 10) {
				leftHoldFrames = 10;
			}
			if (rightHoldFrames > 10) {
				rightHoldFrames = 10;
			}
			if (upHoldFrames > 10) {
				upHoldFrames = 10;
			}
			if (downHoldFrames > 10) {
				downHoldFrames = 10;
			}

			// The range 0 to 206 covers the 207 px of nine 23-px cells.
			cursorX += (rightHoldFrames + 1) / 2 - (leftHoldFrames + 1) / 2;
			if (cursorX < 0) {
				cursorX = 0;
			}
			if (cursorX >= 207) {
				cursorX = 206;
			}

			cursorY += (downHoldFrames + 1) / 2 - (upHoldFrames + 1) / 2;
			if (cursorY < 0) {
				cursorY = 0;
			}
			if (cursorY >= 207) {
				cursorY = 206;
			}

		} else {

			// Moves a whole cell for each frame a direction bit is set.
			if ((keyData & GameCanvas.UP_PRESSED) != 0) {
				cursorY -= 23;
			}

			if ((keyData & GameCanvas.DOWN_PRESSED) != 0) {
				cursorY += 23;
			}

			if ((keyData & GameCanvas.LEFT_PRESSED) != 0) {
				cursorX -= 23;
			}

			if ((keyData & GameCanvas.RIGHT_PRESSED) != 0) {
				cursorX += 23;
			}

			// Values off the board snap to 11 or 196, inside the first or last cell.
			if (cursorX < 0) {
				cursorX = 23 / 2;
			}

			if (cursorX >= 207) {
				cursorX = 196;
			}

			if (cursorY < 0) {
				cursorY = 23 / 2;
			}

			if (cursorY >= 207) {
				cursorY = 196;
			}

		}

		// True only on the frame FIRE changes from up to down.
		keyPressedNow = (keyData & GameCanvas.FIRE_PRESSED) > (lastKeys & GameCanvas.FIRE_PRESSED);

		if (!moveStyleFlag) {
			GameScreen.canvas.keyReleased(0);
		}
		lastKeys = keyData;
	}
	/**
	 * Returns the points earned during this frame.
	 */
	public final int tick() throws Exception {
		int moveScore = 0;
		byte sound;

		//按键时，判断是移动小球还是选择小球
		if (keyPressedNow && movePath == null && reloadDelay == 0) {
			// Input is ignored while a ball is moving or the chain delay counts down; the cursor
			// pixel is turned into a cell by dividing by 23.
			int boardX = cursorX / 23;
			int boardY = cursorY / 23;
			//该位置有未固定的小球：选中它
			if (getCellValue(boardX, boardY) != 255 && !hasFlag(boardX, boardY, 256)) {
				// Pressing the selected ball again does nothing; otherwise the old selection
				// returns to frame 0 and the new ball starts its blinking frames 9 to 17.
				if (!hasFlag(boardX, boardY, 256) && (selectedX != boardX || selectedY != boardY)) {

					//取消原来选中小球的闪烁
					if (selectedX != -1 && selectedY != -1) {
						setCellValue(selectedX, selectedY, makeCellValue(getCellValue(selectedX, selectedY), 0));
						cellTimers[selectedY][selectedX] = 0;
					}
					setCellValue(boardX, boardY, makeCellValue(getCellValue(boardX, boardY), 9));
					// The timer is loaded with the delay of frame 9, so blinking starts after that
					// many ticks.
					cellTimers[boardY][boardX] = FRAME_DELAYS[9];
					selectedX = boardX;
					selectedY = boardY;

					//选中
					playSound(0);
				}

			} else if (selectedX != -1 && selectedY != -1) {
				//移动小球
				movePath = findPath(selectedX, selectedY, boardX, boardY);
				// A null result means no route exists; a route may pass over preview balls but not
				// fixed ones.
				if (movePath != null) {
					setCellValue(selectedX, selectedY, makeCellValue(getCellValue(selectedX, selectedY), 0));
					cellTimers[selectedY][selectedX] = 0;
					selectedX = -1;
					selectedY = -1;

					//移动开始
					sound = 4;

				} else {
					//无法到达
					sound = 1;
				}
				playSound(sound);
			}

		}

		//处理小球计时器和闪烁效果
		for (int y = 0; y < 9; y++) {
			// A cell changes frame only when its timer reaches 0, and each change reloads the
			// timer from FRAME_DELAYS for the new frame.
			for (int x = 0; x < 9; x++) {
				if (cellTimers[y][x] != 0) {
					cellTimers[y][x]--;
					continue;
				}

				int value;
				//帧号
				int colorValue = (value = getCellValue(x, y)) % 18;
				// Frames: 0 at rest, 1 and 2 match hints, 3 preview or newly placed ball, 4 to 8
				// growing or vanishing, 9 to 17 selected blink.
				if (value != 255) {
					// A wildcard (0x400) steps to the next of five colors on each frame change;
					// color 4 wraps to 0.
					if (hasFlag(x, y, 1024)) {
						//移动到下一系列
						value = (value / 18 + 1) % 5 * 18;
					}
					// A cell marked for removal outside frames 4 to 8 jumps to 8, then steps down;
					// on reaching 3 it empties, loses 0x200 and 0x400, and adds 10 points.
					if (hasFlag(x, y, 512)) {
						//块消失
						if (colorValue > 3 && colorValue <= 8) {
							colorValue--;
							if (colorValue <= 3) {
								value = 255;
								clearFlag(x, y, 1536);
								moveScore += 10;
							}
						} else {
							colorValue = 8;
						}
					} else if (colorValue >= 3 && colorValue <= 8 && !hasFlag(x, y, 256)) {
						//如果是active的石头或者固定下来的石头，会产生动画
						colorValue++;
						// A fixed ball that starts at frame 3 grows through 4 to 8 and then
						// settles at frame 0.
						if (colorValue > 8) {
							colorValue = 0;
						}
					} else if (colorValue >= 9 && colorValue <= 17) {
						///////小球动画
						if (++colorValue > 17) {
							colorValue = 9;
						}
					}
					if (value == 255) {
						cellTimers[y][x] = 0;
						setCellValue(x, y, value);
					} else {
						cellTimers[y][x] = FRAME_DELAYS[colorValue];
						setCellValue(x, y, makeCellValue(value, colorValue));
					}
				}
			}
		}

		//移动动画
		if (movePath != null) {
			// movePath[0] is the index of the current x; the next cell sits two entries later.
			int nextX = movePath[movePath[0] + 2];
			int nextY = movePath[movePath[0] + 3];

			// The next cell's contents are saved in its upper half, the ball's low 16 bits (value
			// and flags) are copied in, and the cell left behind gets back what it held before the
			// ball arrived, so preview balls passed over reappear.
			copyLowToHigh(nextX, nextY);
			setCellFlags(nextX, nextY, getCellFlags(movePath[movePath[0]],
					movePath[movePath[0] + 1]));
			restoreHigh(movePath[movePath[0]], movePath[movePath[0] + 1]);

			// Advances one cell per tick; the move ends when the index equals the destination
			// index in movePath[1].
			movePath[0] += 2;

			//动画结束
			if (movePath[0] == movePath[1]) {
				// 0x1000000 is the preview bit 0x100 in the saved upper half, so the destination
				// held a preview; the two calls keep the ball, reset the saved half to empty and
				// one new preview is placed.
				if (hasFlag(movePath[movePath[0]], movePath[movePath[0] + 1],
						0x1000000)) {
					copyLowToHigh(movePath[movePath[0]],
							movePath[movePath[0] + 1]);
					restoreHigh(movePath[movePath[0]],
							movePath[movePath[0] + 1]);
					//终点上原有的预告小球被覆盖，补投一个
					placeRandomBalls(1, 256);
				}
				MainCanvas.soundManager.stop();
				// After a match, mode 2 removes every wildcard and drops one new one, and mode 3
				// also fixes the previews and drops three more. With no match, previews become
				// fixed balls and three new previews are placed, ending the game if there is no
				// room.
				if (resolveMatches(mode)) {
					playSound(3);

					if (mode == 2) {
						for (int y = 0; y < 9; y++) {
							for (int x = 0; x < 9; x++) {
								if (hasFlag(x, y, 1024)) {
									cellTimers[y][x] = 0;
									addFlag(x, y, 512);
								}
							}
						}
						gameOver = !placeRandomBalls(1, 1024);
					}
					if (mode == 3) {
						clearAllFlags(256);
						gameOver = !placeRandomBalls(3, 256);
					}
				} else {
					clearAllFlags(256);
					gameOver = !placeRandomBalls(3, 256);
					if (!gameOver) {
						playSound(2);
					}
				}
				movePath = null;
				// 18 ticks pass before chained matches are checked; input stays blocked until
				// then.
				reloadDelay = 18;
			}
		}

		//延时结束后再次判断消除（连锁）
		if (reloadDelay != 0) {
			// Each time the delay runs out, one point is added and matches are checked again; a
			// new match restarts the delay.
			if (--reloadDelay == 0) {
				moveScore++;

				if (resolveMatches(mode)) {
					reloadDelay = 18;

					playSound(3);

					if (mode == 2) {
						clearAllFlags(1024);
						gameOver = !placeRandomBalls(1, 1024);
					}
				}
			}
		}

		// Totals above coef*10 are remapped. In mode 0 a total of 61 gives index 61/10 - 5 = 1 and
		// 1 + 5*15 = 76, while 50 stays 50; the index is capped at 8.
		int scoreCoef = mode != 1 ? 5 : 4;
		if (moveScore > scoreCoef * 10) {
			moveScore = (moveScore & 1) + scoreCoef * scoreMultipliers[moveScore / 10 - scoreCoef < 8 ? (moveScore / 10 - scoreCoef)
					: 8];
		}

		// Mode 3 doubles every result, including the remapped one.
		if (mode == 3) {
			moveScore *= 2;
		}

		return moveScore;
	}
	/**
	 * The background is drawn only after resetCells; then only cells whose 0x800 bit is set are
	 * painted, and the bit is cleared.
	 */
	public final void paintBoard(Graphics g) {
		//当进入游戏画面时绘制
		if (needsBackground) {
			g.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
			needsBackground = false;
		}

		for (int y = 0; y < 9; y++) {
			for (int x = 0; x < 9; x++) {
				if (hasFlag(x, y, 0x800)) {
					paintCell(g, x, y);
					this.clearFlag(x, y, 0x800);
				}
			}
		}
	}
	/**
	 * Draws the route still ahead, from the cell after the current one to the destination; the
	 * last cell uses the extra point findPath appends as its outgoing direction.
	 */
	public final void paintPath(Graphics g) {
		if (movePath == null) {
			return;
		}

		for (int i = movePath[0] + 2; i <= movePath[1]; i += 2) {
			// Steps are coded as dx + 2*dy: right 1, left -1, down 2, up -2.
			int inDirection = movePath[i] - movePath[i - 2] + (movePath[i + 1] - movePath[i - 1]) * 2;
			int outDirection = movePath[i + 2] - movePath[i] + (movePath[i + 3] - movePath[i + 1]) * 2;

			//把进入和离开的方向映射为0～3，再从表中取路径图片的帧号
			inDirection += ((inDirection >> 2) & 1) * 5;
			// Adding 5 when bit 2 is set turns -1 into 4 and -2 into 3, so both directions fall in
			// 1 to 4.
			outDirection += ((outDirection >> 2) & 1) * 5;

			// (in-1)*4 + (out-1) picks one of 16 four-bit slots in the packed constant and its low
			// 3 bits give the frame; entering right (1) and leaving down (2) uses slot 1, bits 4
			// to 6.
			pathSprite.setFrame((int) (1393371937891377729L >> (((inDirection - 1) << 2 | (outDirection - 1)) << 2) & 7L));
			// The board origin is at screen (16, 68); adding 11 centers the sprite in its 23-px
			// cell.
			pathSprite.setRefPixelPosition((movePath[i] * 23 + 16) + 11, (movePath[i + 1] * 23 + 68) + 11);
			pathSprite.paint(g);
		}
	}
	/**
	 * Repaints every cell the cursor image overlaps, from the cell holding cursorX/cursorY to the
	 * one holding its bottom-right pixel.
	 */
	public final void paintCells(Graphics g) {
		int minX, minY, maxX, maxY;

		minX = cursorX / 23;
		minY = cursorY / 23;

		//确定光标右侧是否超出游戏画面右侧
		maxX = (cursorX + images[0].getWidth() - 1) / 23;

		// Covers the cursor image's last pixel row, so a partly covered cell is included.
		maxY = (cursorY + images[0].getHeight() - 1) / 23;

		//光标超出右侧的处理
		if (maxX >= 9) {
			// Past the last column the background right of x 223 (16 + 207) is restored and the
			// range capped at column 8.
			clearToGameBackground(g, false);
			maxX = 8;
		}

		//光标超出下侧时的处理
		if (maxY >= 9) {
			// Below the last row the background under y 275 (68 + 207) is restored.
			clearToGameBackground(g, true);
			maxY = 8;
		}

		//砖块和小球画面描绘
		for (int cellY = minY; cellY <= maxY; cellY++) {
			for (int cellX = minX; cellX <= maxX; cellX++) {
				paintCell(g, cellX, cellY);
			}

		}
	}
	public final void paintCursor(Graphics g) {
		// Cursor coordinates are board-relative, so the board origin is added.
		g.drawImage(images[0], cursorX + 16, cursorY + 68, Graphics.TOP | Graphics.LEFT);
	}
	public final void paintNext(Graphics g, int score, int yOffset) {
		int[] clipBak = UiUtils.saveClip(g, false);
		// Clears a 122-px strip at y 42, tall enough for a text line or a preview sprite, before
		// the label and previews are redrawn.
		g.clipRect((screenWidth - 122) / 2, 42, 122, Math.max(font.getLineHeight(), nextBallSprite.getHeight()));
		g.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
		UiUtils.restoreClip(g, clipBak);

		// Mode 3 shows '#', other modes the character '[' + mode, followed by the score, centered
		// at x 145.
		font.drawAligned(g, new StringBuffer().append(mode != 3 ? (char) ('[' + mode) : '#').append(" ").append(score).toString(),
				150 - 5, 42 + yOffset, Graphics.TOP | Graphics.HCENTER);
		for (int i = 0; i < 3; i++) {
			nextBallSprite.setFrame(nextColors[i]);
			// Spacing uses the sprite height plus 4; the middle ball sits at x 86 and the others
			// one step left and right.
			nextBallSprite.setRefPixelPosition(86 - (nextBallSprite.getHeight() + 4) + i * (nextBallSprite.getHeight() + 4),
					42);
			nextBallSprite.paint(g);
		}
	}
	public final void paintHint(Graphics g) {
		// Chooses between the hint image at the board's bottom and the MENU text at the screen
		// corner, depending on screen and board sizes.
		if ((boardRect[3] < screenWidth + 8 && screenWidth < 300) || MainCanvas.screenHeight2 < 160 || (screenHeight > 300
				&& MainCanvas.screenHeight2 < 265) || (boardRect[3] < 286 && screenWidth < 300)) {
			g.drawImage(images[1], 220, boardRect[1] + boardRect[3] - 1, Graphics.BOTTOM | Graphics.HCENTER);
		} else {
			font.drawText(g, UiUtils.getString("MENU"), MainCanvas.screenWidth2 - 1, MainCanvas.screenHeight2 - 1, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * Marks all cells and the background for repainting, as after loading or returning to the game
	 * screen.
	 */
	public final void resetCells() {
		needsBackground = true;
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++) {
				this.addFlag(i, j, 0x800);
			}
		}
	}
	//重绘版面右侧（horizontal为false）或下侧（horizontal为true）的背景
	private final void clearToGameBackground(Graphics g, boolean horizontal) {
		// The right strip starts at x 223 and the bottom strip at y 275, just past the board, so
		// board cells are not overdrawn.
		int[] clip;
		if (!horizontal) {
			clip = UiUtils.saveClip(g, false);
			g.clipRect(223, 0, screenWidth - 223, screenHeight);
			g.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
		} else {
			clip = UiUtils.saveClip(g, false);
			g.clipRect(0, 275, screenWidth, screenHeight - 275);
			g.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER
					| Graphics.HCENTER);
		}
		UiUtils.restoreClip(g, clip);
	}
	/**
	 * Low 16 bits: ball value plus flag bits, without the saved upper half.
	 */
	private final int getCellFlags(int cellX, int cellY) {
		return (cells[cellY][cellX] & 0xffff);
	}
	private final void setCellFlags(int cellX, int cellY, int flags) {
		// Keeps the saved half, replaces the low half and marks the cell for repaint.
		cells[cellY][cellX] = (cells[cellY][cellX] & 0xffff0000) | flags | 0x800;
	}

	//取得游戏版面指定位置的数值，如果不存在则返回255
	private final int getCellValue(int cellX, int cellY) {
		// Off-board reads as empty, so line scans that step one past the edge see a gap.
		if (cellX < 0 || cellX >= 9 || cellY < 0 || cellY >= 9) {
			return 255;
		}
		return (cells[cellY][cellX] & 0xff);
	}

	private final int getColorIndex(int cellX, int cellY) {
		int value;
		if ((value = getCellValue(cellX, cellY)) == 255) {
			return 255;
		}
		return value / 18;
	}

	//取得指定位置已固定小球的颜色，否则返回255
	private final int getFreeColor(int cellX, int cellY) {
		int value;
		// Empty, preview and off-board cells all report 255, so previews never start or extend a
		// match.
		if ((value = getCellValue(cellX, cellY)) == 255 || hasFlag(cellX, cellY, 256)) {
			return 255;
		}
		return value / 18;
	}

	//设置指定位置的数值
	//数值变化时标记该位置需要重绘
	private final void setCellValue(int cellX, int cellY, int value) {
		// Writes only on change, so the repaint bit is set only when the visible value differs.
		if ((cells[cellY][cellX] & 0xff) != value) {
			cells[cellY][cellX] = (cells[cellY][cellX] & 0xffffff00) | value | 0x800;
		}
	}

	//拥有指定的cellFlags
	private final boolean hasFlag(int cellX, int cellY, int flag) {
		if (cellX < 0 || cellX >= 9 || cellY < 0 || cellY >= 9) {
			return false;
		}
		return (cells[cellY][cellX] & flag) != 0;
	}

	//取得cellFlags的第8～15位
	private final int getHighFlags(int x, int y) {
		// Bits 8 to 15 hold the preview bit 0x100, which canStep checks.
		return (cells[y][x] & 0xff00);
	}
	//指定位置添加指定的cellFlags
	private final void addFlag(int cellX, int cellY, int flag) {
		// Neither addFlag nor clearFlag checks bounds or marks the cell for repaint.
		cells[cellY][cellX] |= flag;
	}
	//清除指定flags
	private final void clearFlag(int cellX, int cellY, int flag) {
		cells[cellY][cellX] &= ~flag;
	}

	//将指定位置上的cellValue中的低位转移到高位
	private final void copyLowToHigh(int cellX, int cellY) {
		// Afterwards both halves equal the old low half.
		cells[cellY][cellX] &= 0xffff; //只保留低16位
		cells[cellY][cellX] |= (cells[cellY][cellX]) << 0x10; //把低16位复制到高16位
	}
	private final void restoreHigh(int cellX, int cellY) {
		// The saved half moves back down, the upper half is reset to the empty value 0x00ff, and
		// the repaint bit is set.
		cells[cellY][cellX] = (cells[cellY][cellX] >> 0x10) | 0xff0000 | 0x800;
	}

	private static int makeCellValue(int value, int color) {
		// Keeps the color and replaces the frame: value 40 (color 2, frame 4) with frame 0 gives
		// 36.
		return value / 18 * 18 + color;
	}

	//清空所有cell上面的旗标
	private final void clearAllFlags(int flag) {
		for (int cellX = 0; cellX < 9; cellX++) {
			for (int cellY = 0; cellY < 9; cellY++) {
				this.clearFlag(cellX, cellY, flag);
			}
		}
	}

	//播放指定音效
	private static void playSound(int n) {
		MainCanvas.soundManager.play(n, 1);
	}

	/**
	 * Returns false without changing the board when fewer than num cells are empty.
	 */
	private boolean placeRandomBalls(int num, int flag) {
		int count = 0;
		// 162 entries hold x, y pairs for all 81 cells.
		int[] emptyCells = new int[162];

		for (int y = 0; y < 9; y++) {
			for (int x = 0; x < 9; x++) {
				if (getCellValue(x, y) == 255) {
					emptyCells[count] = x;
					emptyCells[count + 1] = y;
					count += 2;
				}
			}
		}

		//如果空位不够
		if (count / 2 < num) {
			return false;
		}

		for (int i = 0; i < num; i++) {
			// Masking keeps the result non-negative and clearing bit 0 lands on an x entry; slots
			// already used are set to -1 and the draw is repeated.
			int p = (random.nextInt() & 0xffff) % count;
			p = p & ~0x1;
			if (emptyCells[p] == -1) {
				i--;
				continue;
			}

			// Color 0 to 4 at frame 3; flag 256 makes a preview, 1024 a wildcard, 0 a fixed ball.
			nextColors[i] = (random.nextInt() & 0xffff) % 5;
			setCellValue(emptyCells[p], emptyCells[p + 1], nextColors[i] * 18 + 3);
			addFlag(emptyCells[p], emptyCells[p + 1], flag);

			emptyCells[p] = -1;
		}
		// When fewer than three balls are placed, nextColors is rebuilt from the preview cells in
		// row order.
		if (num != 3) {
			int idx = 0;
			for (int y = 0; y < 9; y++) {
				for (int x = 0; x < 9; x++) {
					if (hasFlag(x, y, 256)) {
						nextColors[idx++] = getColorIndex(x, y);
					}
				}
			}
		}
		return true;
	}

	//绘制指定坐标的点
	private final void paintCell(Graphics g, int x, int y) {
		// Restores the background inside the cell's clip, then draws the ball using the raw cell
		// value as the sprite frame.
		int value = getCellValue(x, y);
		int[] clipBak = UiUtils.saveClip(g, false);
		g.clipRect(x * 23 + 16, y * 23 + 68, 23, 23);
		g.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
		UiUtils.restoreClip(g, clipBak);
		if (value != 255) {
			ballSprite.setFrame(value);
			ballSprite.setPosition(x * 23 + 16, y * 23 + 68);
			ballSprite.paint(g);
		}
	}

	//寻路算法
	private int[] findPath(int fromX, int fromY, int toX, int toY) {
		//路径栈：[0]为当前位置下标，[1]为终点下标
		int[] result = new int[162];
		// Depth-first search with a greedy choice of direction: the stack holds x, y pairs from
		// index 2, and cells proven to lead nowhere go into deadEnds.
		int sp = 0;
		//已确认走不通的格子
		int[] deadEnds = new int[162];
		int deadEndsPtr = 0;
		int current;
		// Slots 0 and 1 are filled only once the target is reached.
		result[0] = -1;
		result[1] = -1;
		sp += 2;
		while (true) {
			if (fromX == toX && fromY == toY) {
				break;
			}
			// Pushes the current cell; current - 2 then points at it, so canStep rejects only
			// earlier cells on the stack.
			result[sp] = fromX;
			result[sp + 1] = fromY;
			sp += 2;
			current = sp;
			int dx = toX - fromX;
			int dy = toY - fromY;
			// The axis with the larger distance goes first; the order is toward the target on that
			// axis, toward on the other, away on the other, then away on the first.
			if (Math.abs(dy) >= Math.abs(dx)) {
				if (dy != 0) {
					dy = dy / Math.abs(dy);
				}
				if (canStep(fromX, fromY + dy, result, current - 2, deadEnds, deadEndsPtr)) {
					fromY += dy;
				} else {
					if (dx != 0) {
						dx = dx / Math.abs(dx);
					} else {
						// In the target's column the sideways direction depends on the board half:
						// left of column 4 it tries right first.
						dx = fromX < 4 ? 1 : -1;
					}
					if (canStep(fromX + dx, fromY, result, current - 2, deadEnds, deadEndsPtr)) {
						fromX += dx;
					} else {
						if (canStep(fromX - dx, fromY, result, current - 2, deadEnds, deadEndsPtr)) {
							fromX -= dx;
						} else {
							if (canStep(fromX, fromY - dy, result, current - 2, deadEnds, deadEndsPtr)) {
								fromY -= dy;
							} else {
								// No exit: the cell is recorded as dead, and both it and the
								// previous cell are popped; the previous cell is pushed again next
								// pass, and an empty stack means no route.
								deadEnds[deadEndsPtr] = fromX;
								deadEnds[deadEndsPtr + 1] = fromY;
								deadEndsPtr += 2;
								fromX = result[sp - 4];
								fromY = result[sp - 4 + 1];
								sp -= 4;
								if (sp <= 0) {
									return null;
								}
							}
						}
					}
				}
			} else {
				dx = dx / Math.abs(dx);
				if (canStep(fromX + dx, fromY, result, current - 2, deadEnds, deadEndsPtr)) {
					fromX += dx;
				} else {
					if (dy != 0) {
						dy = dy / Math.abs(dy);
					} else {
						dy = fromX < 4 ? 1 : -1;
					}
					if (canStep(fromX, fromY + dy, result, current - 2, deadEnds, deadEndsPtr)) {
						fromY += dy;
					} else {
						if (canStep(fromX, fromY - dy, result, current - 2, deadEnds, deadEndsPtr)) {
							fromY -= dy;
						} else {
							if (canStep(fromX - dx, fromY, result, current - 2, deadEnds, deadEndsPtr)) {
								fromX -= dx;
							} else {
								deadEnds[deadEndsPtr] = fromX;
								deadEnds[deadEndsPtr + 1] = fromY;
								deadEndsPtr += 2;
								fromX = result[sp - 4];
								fromY = result[sp - 4 + 1];
								sp -= 4;
								if (sp <= 0) {
									return null;
								}
							}
						}
					}
				}
			}
		}
		result[sp] = fromX;
		result[sp + 1] = fromY;
		// An extra point continues the last step past the destination, giving paintPath an
		// outgoing direction for the final cell.
		result[sp + 2] = fromX * 2 - result[sp - 2];
		result[sp + 3] = fromY * 2 - result[sp - 1];
		// Slot 0 starts at the start cell and slot 1 holds the destination index; tick moves slot
		// 0 forward two at a time until they match.
		result[0] = 2;
		result[1] = sp;
		return result;
	}
	/**
	 * Rejects off-board cells, recorded dead ends, cells already on the path and occupied cells
	 * that are not previews.
	 */
	private boolean canStep(int x, int y, int[] path, int pathPtr, int[] deadEnds, int deadEndsPtr) {
		if (x < 0 || x >= 9 || y < 0 || y >= 9) {
			return false;
		}

		for (int i = 0; i < deadEndsPtr; i += 2) {
			if (x == deadEnds[i] && y == deadEnds[i + 1]) {
				return false;
			}
		}
		for (int i = 2; i < pathPtr; i += 2) {
			if (x == path[i] && y == path[i + 1]) {
				return false;
			}
		}
		if (getCellValue(x, y) != 255 && (getHighFlags(x, y) & 0x100) == 0) {
			return false;
		}
		return true;
	}

	//判断消除
	private boolean resolveMatches(int mode) {
		// Frames 1 and 2 are reset first, so the hints are recomputed from scratch on every call.
		for (int y = 0; y < 9; y++) {
			for (int x = 0; x < 9; x++) {
				int value;
				int v = (value = getCellValue(x, y)) % 18;
				if (v == 1 || v == 2) {
					setCellValue(x, y, makeCellValue(value, 0));
				}
			}
		}
		// Mode 1 uses squares, mode 2 lines with wildcards, any other mode plain lines.
		switch (mode) {
		case 1:
			return findSquares();
		case 2:
			return findLines(true);
		default:
			return findLines(false);
		}
	}

	/**
	 * Scans rows, columns and both diagonals for runs; runs of 2 or 3 get frame 1, 4 get frame 2,
	 * and 5 or more are marked for removal, which makes the result true.
	 */
	private boolean findLines(boolean withColorBall) {

		boolean result = false;
		// hasFlag with mask 0 is always false, so wildcards take part only in mode 2.
		int mask = withColorBall ? 1024 : 0;
		int nextCount;

		for (int y = 0; y < 9; y++) {
			int color = getFreeColor(0, y);
			// x runs to 9 so the off-board gap closes a run that reaches the edge.
			for (int numberOfBalls = 1, x = 1; x < 10; x++) {
				// A run breaks on a gap or a different color, unless the new cell is a wildcard,
				// which extends any run.
				int newColor = getFreeColor(x, y);

				if (color == 255 || (newColor != color && !hasFlag(x, y, mask))) {
					color = newColor;
					if (numberOfBalls <= 1) {
						nextCount = 1;
					} else {
						markCells(x - numberOfBalls, y, numberOfBalls, 1, numberOfBalls <= 3 ? 1 : 2);
						nextCount = 1;
					}
					if (numberOfBalls > 4) {
						result = markClear(x - numberOfBalls, y, numberOfBalls, 1);
						nextCount = 1;
					} else if (newColor != 255 && hasFlag(x - 1, y, mask)) {
						nextCount = 2;
					}
					numberOfBalls = nextCount;
				} else {
					numberOfBalls++;
				}
			}
		}

		for (int x = 0; x < 9; x++) {
			int color = getFreeColor(x, 0);
			for (int numberOfBalls = 1, y = 1; y < 10; y++) {
				int newColor = getFreeColor(x, y);

				if (color == 255 || (newColor != color && !hasFlag(x, y, mask))) {
					color = newColor;
					if (numberOfBalls <= 1) {
						nextCount = 1;
					} else {
						markCells(x, y - numberOfBalls, 1, numberOfBalls, numberOfBalls <= 3 ? 1 : 2);
						nextCount = 1;
					}
					if (numberOfBalls > 4) {
						result = markClear(x, y - numberOfBalls, 1, numberOfBalls);
						nextCount = 1;
					} else if (newColor != 255 && hasFlag(x, y - 1, mask)) {
						nextCount = 2;
					}
					numberOfBalls = nextCount;
				} else {
					numberOfBalls++;
				}
			}
		}

		// With y = x + i - 4, i from 0 to 8 covers the nine diagonals of five or more cells.
		for (int i = 0; i < 9; i++) {
			int color = getFreeColor(0, i - 4);
			int numberOfBalls = 1;

			for (int x = 1; x < 10; x++) {
				int y = i - 4 + x;
				int newColor = getFreeColor(x, y);
				if (color == 255 || (newColor != color && !hasFlag(x, y, mask))) {
					color = newColor;
					if (numberOfBalls > 1) {
						// Negative sizes mean a diagonal walk of |height| cells; markCells and
						// markClear handle the direction.
						markCells(x - numberOfBalls, y - numberOfBalls, -numberOfBalls, -numberOfBalls, numberOfBalls <= 3 ? 1 : 2);
					}
					if (numberOfBalls > 4) {
						result = markClear(x - numberOfBalls, y - numberOfBalls, -numberOfBalls, -numberOfBalls);
						numberOfBalls = 1;
					} else if (newColor != 255 && hasFlag(x - 1, y - 1, mask)) {
						numberOfBalls = 2;
					} else {
						numberOfBalls = 1;
					}
				} else {
					numberOfBalls++;
				}
			}
		}

		// With y = i + 4 - x, these are the rising diagonals of five or more cells.
		for (int i = 0; i < 9; i++) {
			int color = getFreeColor(0, i + 4);
			int numberOfBalls = 1;

			for (int x = 1; x < 10; x++) {
				int y = i + 4 - x;
				int newColor = getFreeColor(x, y);
				if (color == 255 || (newColor != color && !hasFlag(x, y, mask))) {
					color = newColor;
					if (numberOfBalls > 1) {
						markCells(x - numberOfBalls, y + numberOfBalls, -numberOfBalls, numberOfBalls, numberOfBalls <= 3 ? 1 : 2);
					}
					if (numberOfBalls > 4) {
						result = markClear(x - numberOfBalls, y + numberOfBalls, -numberOfBalls, numberOfBalls);
						numberOfBalls = 1;
					} else if (newColor != 255 && hasFlag(x - 1, y + 1, mask)) {
						numberOfBalls = 2;
					} else {
						numberOfBalls = 1;
					}
				} else {
					numberOfBalls++;
				}
			}
		}

		return result;
	}
	/**
	 * In each 2×2 window four equal colors are marked for removal; otherwise equal pairs in it
	 * only get hint frame 1.
	 */
	private boolean findSquares() {
		boolean result = false;
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				int color1 = getFreeColor(x, y);
				int color2 = getFreeColor(x + 1, y);
				int color3 = getFreeColor(x, y + 1);
				int color4 = getFreeColor(x + 1, y + 1);
				if (color1 != 255) {
					if (color1 == color2 && color1 == color3 && color1 == color4) {
						result = markClear(x, y, 2, 2);
						continue;
					}
					if (color1 == color2) {
						markCells(x, y, 2, 1, 1);
					}
					if (color1 == color3) {
						markCells(x, y, 1, 2, 1);
					}
					if (color1 == color4) {
						// (-2, -2) walks (x, y) then (x+1, y+1).
						markCells(x, y, -2, -2, 1);
					}
				}
				if (color2 == color3 && color2 != 255) {
					// (-2, 2) walks (x, y+1) then (x+1, y).
					markCells(x, y + 1, -2, 2, 1);
				}
			}
		}
		return result;
	}

	/**
	 * Zeroes the timers so the vanishing animation begins on the next tick; always returns true,
	 * which the callers store in their result.
	 */
	private boolean markClear(int startX, int startY, int width, int height) {
		if (width < 0 || height < 0) {
			for (int k = 0; k < Math.abs(height); k++) {
				int x = startX + k * -(width / Math.abs(width));
				int y = startY + k * -(height / Math.abs(height));
				if (x >= 0 && x < 9 && y >= 0 && y < 9) {
					cellTimers[y][x] = 0;
				}
				addFlag(x, y, 512);
			}
		} else {
			for (int y = startY; y < startY + height; y++) {
				for (int x = startX; x < startX + width; x++) {
					cellTimers[y][x] = 0;
					addFlag(x, y, 512);
				}
			}
		}
		return true;
	}
	/**
	 * Sets the given hint frame on a rectangle or, with negative sizes, on a diagonal.
	 */
	private void markCells(int startX, int startY, int width, int height, int colorValue) {
		int cell;
		if (width >= 0 && height >= 0) {
			for (int y = startY; y < startY + height; y++) {
				for (int x = startX; x < startX + width; x++) {
					// Cells already at frame 2 are skipped, so a shorter overlapping run cannot
					// lower a four-ball hint.
					if ((cell = getCellValue(x, y)) % 18 != 2) {
						setCellValue(x, y, makeCellValue(cell, colorValue));
					}
				}
			}
		} else {
			for (int k = 0; k < Math.abs(height); k++) {
				// Each step moves by minus the sign of the size: width -5 advances x by +1, height
				// 5 lowers y by 1.
				int x = startX + k * -(width / Math.abs(width));
				int y = startY + k * -(height / Math.abs(height));

				if ((cell = getCellValue(x, y)) % 18 != 2) {
					setCellValue(x, y, makeCellValue(cell, colorValue));
				}
			}
		}
	}
}
