/*
 * Runs a turn-based tactics game on a 128-pixel-square canvas, with a 6 by 5 cell map view above a
 * status bar. run keeps a frame loop going through callSerially, and paint does more than draw: it
 * dispatches on transitionState, state and mode, and it also drives the enemy side's turn and the
 * move, warning and battle animations against gameTime. Key releases become keyAction codes that
 * processInput applies to the cursor and menus, while keyPressed handles the title, the text
 * screens, pause and the buy key. loadStage parses a stage code into the shared units table and
 * cellUnit grid, and the flood fill, target marking and path methods all write into the shared
 * moveRange, so the order of their calls decides what each one reads. When gold reaches certain
 * values, paint checks a stored payment step and can switch to an SMS prompt that takes over
 * drawing and keys.
 */
package solvafen;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Implements Runnable so that run can queue itself again with callSerially after each frame.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

	/**
	 * drawStatusBar draws only while this is set and then clears it; cursor moves and battle
	 * frames set it again.
	 */
	boolean statusDirty = true;

	// 7 bytes per unit: status (0 none, 1 ready, 2 done), type, x, y, hp, experience, mobile flag.
	// Slots 0..20 are the player's units, slots 21..41 the enemy's.
	byte[] units = new byte[21 * 14];

	/**
	 * Occupant of each map cell, indexed y * mapWidth + x: -1 empty, 0..20 a player slot, 21..41
	 * an enemy slot, -3 the special cell placed by an 'F' token.
	 */
	byte[] cellUnit = null;

	/**
	 * Shared per-cell scratch grid. Depending on the last writer it holds free reachable cells as
	 * 1, attack targets as -2, or path-fill distances. highlightMask often points at it, so
	 * rewriting it also changes what drawMap highlights.
	 */
	byte[] moveRange = null;

	/**
	 * Union of the free cells that ready player units can reach, built by openBuyMenu; cells equal
	 * to 1 are where a bought unit may be placed.
	 */
	byte[] purchaseMask = null;

	/**
	 * Path of a move: the first half holds x coordinates and the second half the matching y
	 * coordinates, in walking order, ending at the destination.
	 */
	byte[] movePath = null;

	/**
	 * Map size in cells, copied from mapData by loadStage; cell indices are y * mapWidth + x.
	 */
	int mapWidth = 0;

	int mapHeight = 0;

	/**
	 * Indices into actionLabels for the action menu rows; menuCount tells how many are in use.
	 */
	byte[] menuOptions = new byte[3];

	/**
	 * Title menu labels; keyPressed picks the action by comparing the selected label text.
	 */
	String[] menuItems;

	int menuIndex;

	/**
	 * Number of action menu rows and the highlighted row; setMenuCount sets both.
	 */
	int menuCount = 1;

	int menuCursor = 0;

	/**
	 * 14 while a stage is being played, 15 on every other screen; setScreen sets 15.
	 */
	byte state;

	/**
	 * Current screen or phase. In game: 0 free cursor, 1 choose attack target, 2 choose
	 * destination, 3 place a bought unit, 4 action menu, 5 buy menu, 6 choice dialog, 7 message, 8
	 * enemy side acting, 9 move animation, 10 battle, 23 enemy attack warning. Outside: 16 title,
	 * 17 and 18 briefings, 19 loading, 20 about, 21 key help, 24 rules.
	 */
	byte mode;

	/**
	 * Mode that the second choice of a choice dialog returns to; the value 22 sends the player
	 * back to the title instead.
	 */
	byte returnMode = 0;

	/**
	 * Mode entered when a message is confirmed or the first choice of a dialog is taken; 11 and 12
	 * lead to the next briefing and a stage restart.
	 */
	byte dialogNext = 0;

	/**
	 * Mode saved by openBuyMenu and restored when the buy menu is left or a bought unit is placed.
	 */
	byte prevMode = 0;

	/**
	 * Cap on player units, set to 21 by loadStage; openBuyMenu refuses a purchase when
	 * playerUnitCount equals it.
	 */
	int maxUnits = 0;

	/**
	 * Living units per side; drawBattle decrements them and checkObjectives treats zero as a win
	 * or a loss.
	 */
	int playerUnitCount;

	int enemyUnitCount;

	/**
	 * openBuyMenu shows a refusal message until loadStage has set this.
	 */
	boolean mapLoaded = false;

	String message = null;

	String prompt = null;

	String yesLabel, noLabel;

	/**
	 * Sprite of a soldier for each unit type, used by the buy menu rows and the battle scene.
	 */
	static byte[] unitIcons = {18, 14, 15};

	/**
	 * Price per buy-menu row, compared with gold before the purchase is confirmed and subtracted
	 * on placement.
	 */
	static byte[] unitCosts = {20, 35, 0};

	/**
	 * Cells with a nonzero entry are drawn with a highlight; this is pointed at moveRange or
	 * purchaseMask rather than filled separately.
	 */
	static byte[] highlightMask = null;

	/**
	 * Selected buy-menu row, 0..3, where row 3 leaves the menu.
	 */
	int buyIndex;

	/**
	 * Each flag makes its drawing method paint once and then clear the flag, so these boxes are
	 * redrawn only when their content or selection changes.
	 */
	boolean buyRedraw, messageDirty, dialogDirty;

	/**
	 * 0 selects the first dialog option, 1 the second.
	 */
	int dialogChoice;

	/**
	 * Makes the in-game paint redraw the map once before the current mode draws.
	 */
	boolean fullRedraw = false;

	/**
	 * gold grows by the enemy soldiers lost in each battle; turn counts completed rounds and is
	 * checked by several stage objectives.
	 */
	int gold, turn;

	/**
	 * Slot index of the unit currently acting, player or enemy.
	 */
	byte selectedUnit = 0;

	/**
	 * animTick counts 100 ms sub-steps within one cell of a move (0..3); pathIndex is the movePath
	 * entry reached, starting at -2.
	 */
	static byte animTick, pathIndex;

	/**
	 * Counts 100 ms frames of the enemy attack warning; the battle starts when it reaches 6.
	 */
	static int attackFrame;

	/**
	 * Toggled every 100 ms of gameTime; drawMap uses it to bob the selected unit.
	 */
	static boolean blink;

	/**
	 * Unit step direction of the current move animation, each -1, 0 or 1.
	 */
	int moveDx, moveDy;

	/**
	 * gameTime of the last battle frame; frames are drawn at most every 50 ms.
	 */
	public long battleFrameTime = 0;

	/**
	 * Slots of the two fighters: playerUnit is always the player-side unit, whichever side
	 * attacked.
	 */
	int playerUnit, enemyUnit;

	int playerHits, enemyHits;

	/**
	 * Set when an enemy unit attacked, which swaps which side fires first and which side takes the
	 * extra random hit.
	 */
	boolean enemyTurn;

	/**
	 * Shuffled order of the ten soldier positions; soldier i of a unit with hp h is drawn at
	 * position order[i] for i below h.
	 */
	static byte[] playerOrder = new byte[10];

	static byte[] enemyOrder = new byte[10];

	/**
	 * 0 attacker fires, 1 defender fires, 2 and 3 losses shown for each side, 4 pause before the
	 * result.
	 */
	int battlePhase = 0;

	int phaseTick;

	int phaseHits;

	/**
	 * Frames per battle phase; entries 2 and 3 are rewritten for each battle as three frames per
	 * hit.
	 */
	static int[] phaseLengths = {8, 8, 0, 0, 16};

	/**
	 * Cell index taken from the stage code's '9' token; enemy units walk toward it and stage 1
	 * measures progress against its row.
	 */
	int targetCell;

	/**
	 * Holds the character after 'F' in the stage code; checkObjectives later sets 'R' or 'B'.
	 */
	int specialFlag;

	/**
	 * Target chosen by findBestAttackCell, attacked after the move when pendingAttack is set.
	 */
	int bestTarget;

	/**
	 * Title screen position changed by up and down, kept within 0..9.
	 */
	int scrollPos = 0;

	/**
	 * Set when the action menu opens after a move; cancelling or attacking then marks the unit
	 * done, since it has already moved.
	 */
	boolean canUndo = false;

	/**
	 * Set when an enemy unit moves in order to attack; the move animation starts the battle on
	 * arrival.
	 */
	boolean pendingAttack = false;

	/**
	 * Defence factor per terrain type in the battle power formula; terrain 4 is never entered by
	 * the movement fill.
	 */
	static int[] terrainDefence = {0x64, 0x78, 0x5A, 0x96, 0, 0xC8, 0x78};

	static int MAX_VISIBLE_LINES = 6;

	static int LINE_HEIGHT = 6;

	/**
	 * Frames of the in-game sprite sheet, filled by loadSprites and addressed by index in
	 * drawSprite.
	 */
	static SpriteFrame[] sprites;

	static Image ingameImage;

	static Image digitImage;

	int helpPage;

	int textScroll;

	public volatile Thread gameThread = null;

	/**
	 * Milliseconds accumulated by updateClock; every animation and input timer compares against
	 * it.
	 */
	public static long gameTime = 0;

	public static long startTime;

	/**
	 * Set by setScreen; the briefing screens ignore keys until 1000 ms of gameTime have passed
	 * since then.
	 */
	private long lastInputTime;

	private LevelImages levelImages = new LevelImages();

	MapData mapData = null;

	public static long lastFrameTime;

	/**
	 * Loaded images keyed by resource path; releaseImages removes entries to free memory.
	 */
	public Hashtable imageCache;

	public Random random = new Random(System.currentTimeMillis());

	public int clipWidth = 128;

	public int clipHeight = 128;

	/**
	 * Stage number 0..9; selects the stage code and the briefing pages 2 * levelIndex and 2 *
	 * levelIndex + 1.
	 */
	int levelIndex = 0;

	/**
	 * Top-left cell of the visible 6 by 5 cell window.
	 */
	int cameraX = 0;

	int cameraY = 0;

	int transitionState = -10;//-10=splash,2=intro,100=running

	/**
	 * Both images are dropped once their screen has been shown, so they can be reclaimed.
	 */
	Image splashImage;

	Image introImage;

	/**
	 * Cursor position inside the view, 0..5 across and 0..4 down; the map cell is the camera plus
	 * this offset.
	 */
	public int cursorX = 0;

	public int cursorY = 0;

	/**
	 * Input code set by keyReleased: 1 up, 2 down, 3 left, 4 right, 5 up-left, 6 up-right, 8
	 * down-right, 9 action, 0 none.
	 */
	public byte keyAction = 0;

	/**
	 * processInput acts at most once every 150 ms of gameTime; keyReleased zeroes this so a
	 * release is never throttled.
	 */
	public long lastMoveTime = 0;

	public long lastAnimTime = 0;

	public long lastBlinkTime = 0;

	private static String[] helpRules;

	private static String[] keyHelp;

	private static String[][] briefings;

	private static String[] credits;

	private static String[] actionLabels;//操作菜单文字

	/**
	 * One code per stage: the first character names the map file /<char>.psm and the rest is
	 * parsed by loadStage.
	 */
	private static String[] stageCodes = {"1_09385_152_6D1G1E2D3_X", "2_44080C0_373B3_093_6A9C7D5E6_79BBAE9_9A5_X",
			"3_272_13252_0416181_797A6C6_68696B5C5_8E4E1_X",
			"2_21022_03133546561_114133563_692B2A6B6B4C3_7C9C7D8_8D5E4E3_F12R_X",
			"1_021326384_244_11040B3_46192_65878B9_7597968E8F9_839_969_X",
			"4_36474847585_402212040_50C1E4D7C9C_6071848_72569_82746_948_F38B_X",
			"3_0658494A3B2B5D4F6F2G2G1_5315372_63B4C5E6B_79A9CBBCDE9GA_81C2D_94B_X",
			"2_3A9BADBD7E8_47C8BB7C9E9_693A1B1_76770_854C2_994_X",
			"4_012205B7C7E_14274_26A5D_3080765767778_4334315_50D3D79_628394847_729_838_938_X",
			"3_0D4G5_2G3D308_37281_4011221324143061826_5345565_66C7B7A_797B7D7_84CF9_9G2_FH1R_X"};

	/**
	 * Frame tables from the gfx file, keyed by the image path each table belongs to, mapping frame
	 * id to SpriteFrame.
	 */
	public Hashtable frameTables;

	SpriteRenderer spriteRenderer = new SpriteRenderer();//sprite plotting engine

	/**
	 * While set, paint draws only the SMS prompt and keyPressed sends every key to
	 * handlePaymentKey.
	 */
	static boolean showingPayment = false;

	/**
	 * Counts paint calls on a splash screen; past 150 the next screen takes over.
	 */
	private int splashTimer = 0;

	/**
	 * First line shown by drawTextPage; paging adds MAX_VISIBLE_LINES and wraps past 11, so it
	 * cycles 0, 6, 0.
	 */
	private int pageOffset = 0;

	/**
	 * Payment point currently prompted for, 1..4, also used as the index into smsTexts.
	 */
	static byte payStep = 0;

	/**
	 * Characters per line when drawSmsPrompt wraps its text.
	 */
	static int charsPerLine = 9;

	/**
	 * Highest payment step known to be paid in this run, so checkPayment can skip the record
	 * store.
	 */
	static int paidLevel = 0;

	/**
	 * Size and top of the SMS prompt area.
	 */
	int msgWidth = 128;

	int msgHeight = 128;

	int msgTop = 40;

	/** Level unlock SMS prompts*/
	String[] smsTexts = {
		"欲知蓝天军怎么推翻暴君虎牙王的统治？点击确定1.5元即可继续游戏",
		"好样的，你过了第一关！想突破第二关请点击确定1.5元即可继续游戏",
		"好样的，你过了这关！想突破第5关请点击确定1.5元即可继续游戏",
		"欲知蓝天军怎么推翻暴君虎牙王的统治，点击确定1.5元即可通关",
	};

	/**
	 * SMS 连接对象
	 */
	private static MessageConnection smsConnection;

	/**
	 * Construction does nothing; initGame must run before the canvas is painted.
	 */
	public GameCanvas() {
	}

	/**
	* Initialise game resources: load images, sprite tables, and set up initial state
	*/
	public final void initGame() {
		// The renderer is given its owner before any images or frames are loaded through it.
		SpriteRenderer.owner = this;
		imageCache = new Hashtable();
		frameTables = new Hashtable();
		// The frame tables and caches are built before the sprite sheet is read, and the sheets
		// are loaded before the first paint can draw.
		loadFrameTables("/gfx.obj");
		sprites = new SpriteFrame[128];
		spriteRenderer.loadSprites("/ingame.png", sprites);
		ingameImage = loadImage("/ingame.png");
		digitImage = loadImage("/digits.png");
		splashImage = loadImage("/m.png");
		// Starts on the title screen, outside game state.
		state = 15;
		mode = 16;
		initStrings();
		initMenu();
	}

	/**
	* Update game timer
	*/
	private final void updateClock() {
		// Advances gameTime by the wall-clock time since the last call; lastFrameTime holds
		// milliseconds since startTime.
		long elapsed = System.currentTimeMillis() - startTime;

		if (lastFrameTime != elapsed) {
			gameTime += elapsed - lastFrameTime;
			lastFrameTime = elapsed;
		}
	}

	/**
	* Thread run loop - updates game state and schedules next frame
	*/
	public final void run() {
		// Each frame updates, paints and then queues this same Runnable again with callSerially,
		// which keeps the frame loop running.
		updateGame();
		updateClock();
		repaint();
		Display.getDisplay(Solvafen.getMidlet()).callSerially(this);
	}

	/**
	* Game update loop - handles input processing
	*/
	public final synchronized void updateGame() {
		// Polls input only during play; keyReleased clears keyAction after handling it, so this
		// call mostly sees 0.
		if (state == 14) {
			processInput();
		}
	}

	/**
	 * Draws the 6 by 5 cell window at 20 pixels per cell, with highlights, units, cursor and the
	 * action hint; the map area is 100 pixels tall.
	 */
	final void drawMap(Graphics g) {
		clipHeight = 100;
		spriteRenderer.drawLevel(levelImages, this.cameraX * 20, this.cameraY * 20, 0, 0, 128, 100, g);

		for (int row = 0; row < 5; row++) {
			for (int col = 0; col < 6; col++) {
				// Highlight cells marked in the current mask
				if (null != highlightMask && 0 != highlightMask[(this.cameraY + row) * mapWidth + this.cameraX + col]) {
					drawSpriteCentered(g, 0x1F, col * 20, row * 20, 20, 20);
				}

				byte unitId = cellUnit[(this.cameraY + row) * mapWidth + this.cameraX + col];

				if (-1 != unitId) {
					// The selected unit drops one pixel on blink frames while it is acting,
					// choosing a move or target, or showing its menu.
					int bob = 0;

					if (unitId == selectedUnit && (mode == 23 || mode == 2 || mode == 1 || mode == 4) && blink) {
						bob++;
					}

					int base = unitId * 7;

					if ((-3) == unitId) {
						int frame = 116;

						if ('R' == specialFlag) {
							frame = 117;
						}

						drawSpriteCentered(g, frame, col * 20, row * 20 + bob, 20, 20);
					} else {
						// A unit looks ready while its status is not 2, and slots from 21 up use
						// enemy sprites.
						drawUnitWithHp(g, unitSpriteIndex(units[base + 1], (units[base + 0] != 2), (unitId >= 21)), col * 20, row * 20 + bob, 20, 20, units[base + 4], (unitId >= 21));
					}
				}
			}
		}

		// The cursor is hidden while a move animates, while the action menu is open and while the
		// enemy side acts.
		if (mode != 9 && mode != 4 && mode != 8) {
			int cursorFrame = 0x1E;
			if (mode == 1) {
				cursorFrame = 0x7D;
			}

			drawSpriteCentered(g, cursorFrame, cursorX * 20, cursorY * 20, 20, 20);
		}

		drawActionMenu(g);
	}

	public final synchronized void paint(Graphics g) {
		// Payment steps are checked in order, and a frame that runs one of these checks draws
		// nothing else. Example: when gold becomes 4 and payStep is not yet 3, payStep turns 3
		// and, unless checkPayment finds it paid, the SMS prompt takes over from the next frame.
		if (GameCanvas.showingPayment) {
			drawSmsPrompt(g, payStep);
		} else if ((payStep != 1) && (gold == 0) && (this.mode == 8) && (levelIndex == 0)) {
			payStep = 1;
			if (!checkPayment(payStep)) {
				showingPayment = true;
			}
		} else if ((payStep != 2) && (gold == 1)) {
			payStep = 2;
			if (!checkPayment(payStep)) {
				showingPayment = true;
			}
		} else if ((payStep != 3) && (gold == 4)) {
			payStep = 3;
			if (!checkPayment(payStep)) {
				showingPayment = true;
			}
		} else if ((payStep != 4) && (gold == 8)) {
			payStep = 4;
			if (!checkPayment(payStep)) {
				showingPayment = true;
			}
		} else {
			switch (this.transitionState) {
				case -10: // Splash screen
					g.drawImage(this.splashImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
					g.setColor(0);
					splashTimer++;
					// About 150 paint calls keep the splash on screen before the game screens
					// start.
					if (splashTimer > 150) {
						splashTimer = 0;
						this.transitionState = 100;
						this.splashImage = null;
					}
					break;

				case 2:
					if (imageCache.containsKey("/m.png")) {
						imageCache.remove("/m.png");
					}
					g.setColor(255, 255, 255);
					g.fillRect(0, 0, getWidth(), getHeight());
					g.drawImage(this.introImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
					g.setColor(0);
					splashTimer++;
					if (splashTimer > 150) {
						System.gc();
						splashTimer = 0;
						this.transitionState = 100;
						this.introImage = null;
					}
					break;

				case 100: {
					g.setClip(0, 0, 128, 128);

					// Blink changes at most every 100 ms of gameTime.
					if (gameTime - lastBlinkTime >= 100) {
						lastBlinkTime = gameTime;
						blink = !blink;
					}

					if (state == 14) { // In-game
						if (fullRedraw) {
							fullRedraw = false;
							drawMap(g);
							clipHeight = 128;
						}

						if (this.mode == 8) { // AI processing
							// Picks the strongest enemy unit still marked ready; -1 means every
							// enemy has acted, which ends the round.
							selectedUnit = findReadyEnemy();
							if (-1 == selectedUnit) {
								// End of round: every living unit becomes ready again, and player
								// units on terrain 5 or 6 heal. Terrain 5 adds half the hp (6
								// becomes 9, 1 becomes 2); terrain 6 adds a quarter (8 becomes 10,
								// below 4 adds 1); hp is capped at 10.
								for (int i = 0; i < (21 * 14); i += 7) {
									if (units[i] != 0) {
										units[i] = 1;
										if (i < (21 * 7)) {
											int terrain = mapData.terrainAt(units[i + 2], units[i + 3]);
											byte hp = units[i + 4];
											if (terrain == 5) {
												if (1 == hp) {
													hp++;
												} else {
													hp += (hp >> 1);
												}
											}
											if (terrain == 6) {
												if (hp < 4) {
													hp++;
												} else {
													hp += (hp >> 2);
												}
											}
											if (10 < hp) {
												hp = 10;
											}
											units[i + 4] = hp;
										}
									}
								}

								turn++;

								// When no objective decided the stage, a round message is shown;
								// confirming it returns to mode 0 for the player.
								if (!checkObjectives()) {
									fullRedraw = true;
									clampCamera();
									showMessage((byte) 0, new StringBuffer().append("回合  ").append(turn).toString());
								}
							} else {
								int base = selectedUnit * 7;
								byte unitX = units[base + 2];
								byte unitY = units[base + 3];

								// An enemy next to a target attacks in place after a warning; the
								// marks left in moveRange are what findWeakestTarget reads when
								// the warning ends.
								if (0 != markAttackTargets(selectedUnit, unitX, unitY, true)) {
									attackFrame = -1;
									this.mode = 23;
									scrollCameraTo(unitX, unitY);
								} else {
									// Otherwise it moves to the cell with the best battle score
									// and attacks bestTarget on arrival.
									int cell = findBestAttackCell();
									if (-1 != cell) {
										moveUnitTo(selectedUnit, cell % mapWidth, cell / mapWidth);
										pendingAttack = true;
									} else if (0 == units[base + 6]) {
										units[base + 0] = 2;
									} else if (!findPathTo(unitX, unitY)) {
										units[base + 0] = 2;
									}
								}
							}
						} else if (this.mode == 10) { // Battle animation
							// Battle frames are rate-limited to one per 50 ms, and each one
							// repaints the whole battle scene.
							if (gameTime - battleFrameTime >= 50) {
								battleFrameTime = gameTime;
								drawBattle(g);
								statusDirty = true;
							}
						} else if (this.mode == 23) { // Enemy attack warning
							if (gameTime - lastAnimTime >= 100) {
								lastAnimTime = gameTime;
								attackFrame++;
								drawMap(g);

								// Starting from -1, the warning lasts seven 100 ms frames before
								// the weakest marked player unit is attacked.
								if (attackFrame == 6) {
									startBattle(findWeakestTarget(), selectedUnit, true);
								}
							}
						} else if (this.mode == 9) { // Movement animation
							if (gameTime - lastAnimTime >= 100) {
								lastAnimTime = gameTime;
								// Every 100 ms animTick advances; at 4 the unit reaches the next
								// path cell. moveUnitTo starts with animTick 3 and pathIndex -2,
								// so the first tick lands on index -1, which stands for the start
								// cell and sets the direction toward movePath[0].
								animTick++;

								int base = selectedUnit * 7;

								byte stepX = units[base + 2];
								byte stepY = units[base + 3];

								if (pathIndex >= 0) {
									stepX = movePath[pathIndex];
									stepY = movePath[pathIndex + (movePath.length >> 1)];
								}

								if (4 == animTick) {
									animTick = 0;
									pathIndex++;

									if (-1 != pathIndex) {
										stepX = movePath[pathIndex];
										stepY = movePath[pathIndex + (movePath.length >> 1)];
									}

									// The last path entry is the destination: the unit is written
									// into cellUnit and units only here, since moveUnitTo already
									// cleared its origin cell.
									if (pathIndex == (movePath.length >> 1) - 1) {
										cellUnit[stepY * mapWidth + stepX] = selectedUnit;
										units[base + 2] = stepX;
										units[base + 3] = stepY;
										if (base < (21 * 7)) {
											// A player unit with targets next to it gets an Attack
											// or Cancel menu, with the move highlight kept;
											// otherwise its turn ends.
											if (0 != markAttackTargets(selectedUnit, stepX, stepY, true)) {
												menuOptions[0] = 1;
												menuOptions[1] = 3;
												setMenuCount(2);
												highlightMask = moveRange;
												fullRedraw = true;
												canUndo = true;
												this.mode = 4;
											} else {
												units[base + 0] = 2;
												this.mode = 0;
											}
										} else if (pendingAttack) {
											pendingAttack = false;
											startBattle(bestTarget, selectedUnit, true);
										} else {
											// An enemy unit that moved without an attack is marked
											// done and control returns to the enemy turn loop.
											this.mode = 8;
											units[base + 0] = 2;
										}
									} else {
										// The step direction toward the next cell drives the pixel
										// interpolation, and the camera shifts one cell when that
										// cell would leave the view.
										byte nextX = movePath[pathIndex + 1];
										byte nextY = movePath[pathIndex + 1 + (movePath.length >> 1)];

										moveDx = nextX - stepX;
										moveDy = nextY - stepY;

										if (nextX < this.cameraX) {
											this.cameraX--;
										}

										if (nextY < this.cameraY) {
											this.cameraY--;
										}

										if (nextX >= this.cameraX + 6) {
											this.cameraX++;
										}

										if (nextY >= this.cameraY + 5) {
											this.cameraY++;
										}
									}
								}

								drawMap(g);
								// The moving unit is drawn between cells: the offset is animTick *
								// 20 / 4 pixels along the step direction, so animTick 2 places it
								// 10 pixels toward the next cell.
								drawUnitWithHp(g, unitSpriteIndex(units[base + 1], true, (base >= (21 * 7))), ((stepX - this.cameraX) * 20) + (moveDx * ((animTick * 20) / 4)), ((stepY - this.cameraY) * 20) + (moveDy * ((animTick * 20) / 4)), 20, 20, units[base + 4], (base >= (21 * 7)));
							}
						} else if ((this.mode == 0) || (this.mode == 2) || (this.mode == 1) || (this.mode == 3)) {
							drawMap(g);
						} else if (this.mode == 5) {
							drawBuyMenu(g);
						} else if (this.mode == 6) {
							drawChoiceDialog(g);
						} else if (this.mode == 7) { // Message box
							drawMessage(g);
						} else if (this.mode == 4) { // Action menu
							drawMap(g);
							drawActionMenu(g);
						}
						// The status bar draws below the map after every in-game mode, but only
						// when statusDirty is set.
						clipHeight = 128;
						drawStatusBar(g);
						return;
					}

					clipHeight = 128;
					// Outside play, each screen is drawn from its mode; modes 21 and 24 fall
					// through to the break.
					if (this.mode == 18 || this.mode == 17) {
						drawBriefing(g);
						return;
					}
					if (this.mode == 16) {
						drawTitle(g);
						return;
					}
					if (this.mode == 19) {
						drawLoading(g);
						return;
					}
					if (this.mode == 20) {
						drawTextPage(g, credits, 0);
						return;
					}
					if (this.mode == 21) {
						drawTextPage(g, keyHelp, helpPage);
					}
					if (this.mode == 24) {
						drawTextPage(g, helpRules, 0);
					}
					break;
				}

				default:
					break;
			}
		}
		// Wakes any thread waiting on this canvas's monitor once a frame has been painted.
		this.notify();
	}

	final synchronized void startGameThread() {
		// The new thread runs run once, and from then on callSerially keeps the frames going.
		gameThread = new Thread(this);
		gameThread.start();

		// The clock is reset so that gameTime counts from this start.
		startTime = System.currentTimeMillis();
		gameTime = 0;
		lastFrameTime = 0;
	}

	public final Image loadImage(String path) //if the image has been loaded from disk before, then return it from the hashtable
	{
		// A path is read from the jar only the first time it is requested; later calls return the
		// cached Image.
		Image image = (Image) this.imageCache.get(path);

		if (image == null) {
			try {
				image = Image.createImage(path);
			} catch (IOException e) {
			}

			this.imageCache.put(path, image);
		}

		return image;
	}

	public final void loadFrameTables(String path) {
		try {
			// The stream begins with a string that is read and ignored, then a table count; each
			// table holds a name, a frame count and five ints per frame (id, x, y, width, height).
			this.frameTables.clear();

			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));

			spriteRenderer.readString(stream);

			int tableCount = spriteRenderer.readInt(stream);

			for (int i = 0; i != tableCount; i++) {
				Hashtable table = new Hashtable();

				String tableName = spriteRenderer.readString(stream);

				int frameCount = spriteRenderer.readInt(stream);

				for (int j = 0; j != frameCount; j++) {
					int id = spriteRenderer.readInt(stream);
					int x = spriteRenderer.readInt(stream);
					int y = spriteRenderer.readInt(stream);
					int width = spriteRenderer.readInt(stream);
					int height = spriteRenderer.readInt(stream);

					table.put(new Integer(id), new SpriteFrame(x, y, width, height));
				}

				// The table name loses its last four characters and becomes an image path, so a
				// name like units.bmp would be stored under /units.png.
				String key = new StringBuffer().append("/").append(tableName.substring(0, tableName.length() - 4)).append(".png").toString();

				this.frameTables.put(key, table);
			}

			stream.close();
		} catch (IOException e) {
			System.err.println(e.toString());
		}
	}

	final boolean isActionKey(int keyCode, int gameAction) {
		// Keys 10 and 9, the FIRE game action, key 5 and code -6 all confirm; every other key
		// returns false.
		if (keyCode != 10 && keyCode != 9 && gameAction != FIRE && keyCode != KEY_NUM5 && keyCode != -6) {
			return false;
		}
		return true;
	}

	protected final synchronized void keyPressed(int keyCode) {
		// Payment prompt intercepts all keys when visible
		if (GameCanvas.showingPayment) {
			handlePaymentKey(keyCode);
			return;
		}

		// Milliseconds since the last setScreen, used to ignore key presses during the first
		// second of a briefing.
		int elapsed = (int) Math.abs(gameTime - lastInputTime);
		int gameAction = 0;

		// getGameAction throws IllegalArgumentException for codes that are not keys, so such keys
		// keep game action 0.
		try {
			gameAction = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			System.err.println(e.toString());
		}

		if (state == 14) {
			// The star key opens the buy menu.
			if (keyCode == KEY_STAR) {
				this.openBuyMenu();
			}

			if (keyCode == -7 && ((0 == this.mode) || (2 == this.mode) || (1 == this.mode) || (3 == this.mode))) {
				// The pause dialog returns to the current mode with its first choice, and
				// returnMode 22 sends the second choice to the title.
				showChoiceDialog((byte) 22, this.mode, "暂停  ", "回游戏   ", "回菜单   ");
				this.fullRedraw = true;
				return;
			}
		} else if (this.mode == 20) {
			if (keyCode == -7) {
				setScreen((byte) 16);
				this.pageOffset = 0;
				return;
			}

			// Up and down both page forward; the page offset wraps back to the first page.
			if ((keyCode == -2) || (keyCode == KEY_NUM8) || (keyCode == -1) || (keyCode == KEY_NUM2)) {
				this.pageOffset += MAX_VISIBLE_LINES;
				if (this.pageOffset > 11) {
					this.pageOffset = 0;
				}
				setScreen((byte) 20);
				return;
			}
		} else if (this.mode == 21) {
			if (keyCode == -7) {
				setScreen((byte) 16);
				this.pageOffset = 0;
				return;
			}

			if ((keyCode == -2) || (keyCode == KEY_NUM8) || (keyCode == -1) || (keyCode == KEY_NUM2)) {
				this.pageOffset += MAX_VISIBLE_LINES;
				if (this.pageOffset > 11) {
					this.pageOffset = 0;
				}
				setScreen((byte) 21);
				return;
			}
		} else if (this.mode == 17 && elapsed > 1000) {
			this.pageOffset = 0;
			if (gameAction == UP && 0 != textScroll) {
				textScroll--;
			}
			if (gameAction == DOWN) {
				textScroll++;
			}
			// Confirming the first briefing builds the stage, frees the briefing image and enters
			// play in mode 0.
			if (this.isActionKey(keyCode, gameAction) && this.mode == 17) {
				loadStage();
				if (imageCache.containsKey("/briefing.png")) {
					imageCache.remove("/briefing.png");
				}
				state = 14;
				this.mode = 0;
				return;
			}

			if ((keyCode == -2) || (keyCode == KEY_NUM8)) {
				this.pageOffset += MAX_VISIBLE_LINES;
				if (this.pageOffset > 11) {
					this.pageOffset = 0;
				}
				setScreen((byte) 17);
				return;
			}
			if (this.isActionKey(keyCode, gameAction) && this.mode == 18) {
				this.pageOffset = 0;
				// After the closing briefing of stage 9 the game returns to the title; otherwise
				// the next stage's opening briefing is shown.
				if (9 == this.levelIndex) {
					releaseImages();
					showLoadingScreen();
					setScreen((byte) 16);
					return;
				}
				this.levelIndex++;
				setScreen((byte) 17);
				return;
			}
		} else if (this.mode == 24) {
			if (keyCode == -7) {
				setScreen((byte) 16);
				this.pageOffset = 0;
				return;
			}

			if (this.isActionKey(keyCode, gameAction) && this.mode == 17) {
				loadStage();
				if (imageCache.containsKey("/briefing.png")) {
					imageCache.remove("/briefing.png");
				}
				state = 14;
				this.mode = 0;
				return;
			}

			if ((keyCode == -2) || (keyCode == KEY_NUM8)) {
				this.pageOffset += MAX_VISIBLE_LINES;
				if (this.pageOffset > 11) {
					this.pageOffset = 0;
				}
				setScreen((byte) 24);
				return;
			}
		} else if (this.mode == 18 && elapsed > 1000) {
			this.pageOffset = 0;
			if (gameAction == UP && 0 != textScroll) {
				textScroll--;
			}
			if (gameAction == DOWN) {
				textScroll++;
			}
			if (this.isActionKey(keyCode, gameAction) && this.mode == 17) {
				loadStage();
				if (imageCache.containsKey("/briefing.png")) {
					imageCache.remove("/briefing.png");
				}
				state = 14;
				this.mode = 0;
				return;
			}

			if ((keyCode == -2) || (keyCode == KEY_NUM8)) {
				this.pageOffset += MAX_VISIBLE_LINES;
				if (this.pageOffset > 11) {
					this.pageOffset = 0;
				}
				setScreen((byte) 18);
				return;
			}
			// Confirming a closing briefing advances to the next stage's opening briefing, or
			// returns to the title after the last stage.
			if (this.isActionKey(keyCode, gameAction) && this.mode == 18) {
				if (9 == this.levelIndex) {
					releaseImages();
					showLoadingScreen();
					setScreen((byte) 16);
					this.pageOffset = 0;
					return;
				}

				this.levelIndex++;
				setScreen((byte) 17);
				return;
			}
		} else if (this.mode == 16) {
			// Left and right cycle through the menu with wraparound: left from the first item
			// selects the last.
			if (LEFT == gameAction) {
				this.menuIndex--;

				if (this.menuIndex < 0) {
					this.menuIndex = this.menuItems.length - 1;
				}
			} else if (RIGHT == gameAction) {
				this.menuIndex++;

				if (this.menuIndex >= this.menuItems.length) {
					this.menuIndex = 0;
				}
			} else if (DOWN == gameAction) {
				if (9 != this.scrollPos) {
					this.scrollPos++;
				}
			} else if (UP == gameAction && 0 != this.scrollPos) {
				this.scrollPos--;
			}

			// Only key 5 and code -6 select a title menu item, and the item is recognised by its
			// label text.
			if (keyCode == KEY_NUM5 || keyCode == -6) {
				if (this.menuItems[this.menuIndex].equals("开始游戏")) {
					// A new game starts at stage 0, while loading resumes from the stage stored by
					// ProgressStore.
					this.levelIndex = 0;
					releaseImages();
					loadingTransition();
					this.mode = 17;
					return;
				}
				if (this.menuItems[this.menuIndex].equals("载入游戏")) {
					this.levelIndex = ProgressStore.loadLevel();
					releaseImages();
					loadingTransition();
					this.mode = 17;
					return;
				}
				if (this.menuItems[this.menuIndex].equals("关于")) {
					setScreen((byte) 20);
					return;
				}
				if (this.menuItems[this.menuIndex].equals("按键信息")) {
					setScreen((byte) 21);
					return;
				}
				if (this.menuItems[this.menuIndex].equals("游戏玩法")) {
					setScreen((byte) 24);
					return;
				}
				if (this.menuItems[this.menuIndex].equals("退出")) {
					try {
						Solvafen.getMidlet().notifyDestroyed();
						return;
					} catch (Exception e) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Translates the released key into keyAction and runs processInput at once; lastMoveTime is
	 * zeroed first so the 150 ms throttle lets this release through.
	 */
	protected final void keyReleased(int keyCode) {
		int gameAction = 0;
		try {
			gameAction = this.getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			System.err.println(e.toString());
		}

		if (this.state == 14) {
			switch (gameAction) {
				case UP:
					this.keyAction = 1;
					break;
				case LEFT:
					this.keyAction = 3;
					break;
				case RIGHT:
					this.keyAction = 4;
					break;
				case DOWN:
					this.keyAction = 2;
					break;
				default:
					break;
			}

			// Number keys override the game action; 1, 3 and 9 give the diagonal codes 5, 6 and 8.
			switch (keyCode) {
				case KEY_NUM1:
					this.keyAction = 5;
					break;
				case KEY_NUM2:
					this.keyAction = 1;
					break;
				case KEY_NUM3:
					this.keyAction = 6;
					break;
				case KEY_NUM4:
					this.keyAction = 3;
					break;
				case KEY_NUM6:
					this.keyAction = 4;
					break;
				case KEY_NUM8:
					this.keyAction = 2;
					break;
				case KEY_NUM9:
					this.keyAction = 8;
					break;
				default:
					break;
			}

			// A confirm key replaces any direction picked above.
			if (this.isActionKey(keyCode, gameAction)) {
				this.keyAction = 9;
			}
			this.lastMoveTime = 0L;
			this.processInput();
		}
		// Cleared even outside play, so the polling in updateGame never repeats a key.
		this.keyAction = 0;
	}

	final void initMenu() {
		// The load option is listed first, and therefore selected, whenever a stage number other
		// than 0 has been saved.
		if (ProgressStore.loadLevel() != 0) {
			this.menuItems = new String[]{"载入游戏", "开始游戏", "按键信息", "游戏玩法", "关于", "退出"};
		} else {
			this.menuItems = new String[]{"开始游戏", "按键信息", "游戏玩法", "关于", "退出"};
		}

		this.menuIndex = 0;
	}

	final synchronized void setScreen(byte screen) {
		// Every screen change restarts the one-second key delay of the briefings and the briefing
		// scroll.
		this.lastInputTime = gameTime;

		// The title holds no game, so no gold is left for paint's payment steps.
		if (screen == 16) {
			initMenu();
			gold = 0;
		}

		this.state = 15;
		this.textScroll = 0;
		this.mode = screen;
	}

	final void drawTitle(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		g.drawImage(this.loadImage("/cover.png"), 0, 0, 0);
		// drawLabel centres at x + width, so -62 + 128 puts the selected item's centre at x 66,
		// with its top at y 93.
		this.drawLabel(g, this.menuItems[this.menuIndex], -0x3e, 0x57, 128, LINE_HEIGHT);
	}

	/**
	 * Frees the menu and briefing images and the level tiles, then asks for garbage collection
	 * before a stage or the title is loaded.
	 */
	private final synchronized void releaseImages() {
		if (imageCache.containsKey("/cover.png")) {
			imageCache.remove("/cover.png");
		}

		if (imageCache.containsKey("/set.png")) {
			imageCache.remove("/set.png");
		}

		if (imageCache.containsKey("/briefing.png")) {
			imageCache.remove("/briefing.png");
		}

		if (imageCache.containsKey("/m.png")) {
			imageCache.remove("/m.png");
		}

		this.levelImages.tiles = null;
		this.levelImages.terrain = null;
		this.levelImages.mask = null;

		Runtime.getRuntime().gc();
	}

	private final void showLoadingScreen() {
		byte saved = this.mode;
		// Shows the loading screen at once through serviceRepaints, waits a second, preloads the
		// cover and restores the previous mode.
		this.mode = 19;
		this.repaint();
		this.serviceRepaints();

		try {
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
		}

		loadImage("/cover.png");
		// The clock is updated after the pause so the next frame does not treat the whole second
		// as one missing frame.
		this.updateClock();
		this.mode = saved;
	}

	private final void loadingTransition() {
		byte saved = this.mode;
		// Like showLoadingScreen, but frees the cached images instead of preloading the cover.
		this.mode = 19;
		this.repaint();
		this.serviceRepaints();

		try {
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
		}

		releaseImages();
		this.updateClock();
		this.mode = saved;
	}

	static final int hexValue(int c) {
		// Digits map to 0..9 and capital letters continue from 10, so '7' gives 7, 'A' gives 10
		// and 'G' gives 16.
		return c < 'A' ? c - '0' : c - 'A' + 10;
	}

	final void loadStage() {
		// Progress is saved when a stage beyond the stored one is entered.
		if (this.levelIndex > ProgressStore.loadLevel()) {
			ProgressStore.saveLevel((byte) this.levelIndex);
		}

		this.updateClock();

		// Only the status byte of each slot is cleared; status 0 marks a slot free for addUnit, so
		// the rest of the old data is simply overwritten later.
		for (int i = 0; i < 21; ++i) {
			this.units[i * 7] = 0;
			this.units[147 + i * 7] = 0;
		}

		String code = stageCodes[this.levelIndex];
		this.mapData = MapData.load(this.getClass().getResourceAsStream(new StringBuffer().append("/").append(code.charAt(0)).append(".psm").toString()));
		this.spriteRenderer.loadLevelImages(new StringBuffer().append("/").append(this.mapData.imageName).toString(), this.levelImages);
		this.mapWidth = this.mapData.width;
		this.mapHeight = this.mapData.height;
		this.cellUnit = new byte[this.mapWidth * this.mapHeight];

		for (int i = 0; i < this.cellUnit.length; ++i) {
			this.cellUnit[i] = -1;
		}

		// Stage code: unit groups (digit, then x/y hex pairs up to '_'), '9' target cell, 'F' special cell, 'X' end
		int pos = 2;
		int token = 0;

		while ('X' != token) {
			// A digit below '9' starts a unit group. Digits 0..5 put units on the enemy side, 6..8
			// on the player side; digits from 3 up make them mobile; the digit modulo 3 is the
			// type. Example: '4' gives an enemy, mobile unit of type 1.
			if ((token = code.charAt(pos++)) < '9') {
				token -= '0';
				int unitType = token % 3;
				int enemy = token >= 6 ? 0 : 1;
				int mobile = token >= 3 ? 1 : 0;

				char hexX = code.charAt(pos++);
				char hexY = code.charAt(pos++);

				// Reads x and y pairs until an x character is '_'; since the character after it
				// was also read as y, pos is moved back one so that it starts the next token.
				do {
					this.addUnit(1, unitType, hexValue(hexX), hexValue(hexY), mobile, enemy);
					hexX = code.charAt(pos++);
					hexY = code.charAt(pos++);
				} while ('_' != hexX);

				--pos;
				continue;
			}

			// A '9' gives the target cell from the next two characters, x first.
			if ('9' == token) {
				char hexX = code.charAt(pos++);
				char hexY = code.charAt(pos++);
				this.targetCell = hexValue(hexY) * this.mapWidth + hexValue(hexX);
				continue;
			}

			// An 'F' marks a special cell that blocks movement and stores the character after its
			// coordinates in specialFlag.
			if ('F' == token) {
				char hexX = code.charAt(pos++);
				char hexY = code.charAt(pos++);
				this.specialFlag = code.charAt(pos++);
				this.cellUnit[hexValue(hexY) * this.mapWidth + hexValue(hexX)] = -3;
			}
		}

		this.maxUnits = 21;
		this.mapLoaded = true;

		this.moveRange = new byte[this.mapWidth * this.mapHeight];
		this.playerUnitCount = 0;
		this.enemyUnitCount = 0;

		// Places every occupied slot on the grid and counts each side; enemy slots use indices 21
		// and up in cellUnit.
		for (int i = 0; i < 21; ++i) {
			int base = i * 7;
			if (this.units[base] != 0) {
				this.cellUnit[this.units[base + 3] * this.mapWidth + this.units[base + 2]] = (byte) i;
				++this.playerUnitCount;
			}

			int enemyBase = base + 147;
			if (this.units[enemyBase] != 0) {
				this.cellUnit[this.units[enemyBase + 3] * this.mapWidth + this.units[enemyBase + 2]] = (byte) (i + 21);
				++this.enemyUnitCount;
			}
		}

		// The view starts centred on player slot 0, with the cursor over it.
		byte startX = this.units[2];
		byte startY = this.units[3];
		this.cameraX = 0;
		this.cameraY = 0;
		this.scrollCameraTo(startX, startY);
		this.cursorX = startX - this.cameraX;
		this.cursorY = startY - this.cameraY;
		this.clampCamera();
		this.gold = 0;
		this.turn = 0;
		highlightMask = null;
	}

	final boolean checkObjectives() {
		// result stays -1 while undecided, 0 means lost and 1 means won; stage rules run after the
		// wipe-out checks and can override them.
		int result = -1;
		int i;

		if (0 == this.playerUnitCount) {
			result = 0;
		}

		if (0 == this.enemyUnitCount) {
			result = 1;
		}

		// Level-specific victory conditions
		if (1 == this.levelIndex) {
			// Stage 1: any living player unit in a row above the target cell's row wins.
			for (i = 0; i < 147; i += 7) {
				if ((this.units[i + 3] < (this.targetCell / this.mapWidth)) && (this.units[i] != 0)) {
					result = 1;
				}
			}
		} else if (2 == this.levelIndex) {
			// Stage 2: winning needs every enemy gone; with enemies left the stage is lost at
			// exactly turn 7 and undecided on other turns.
			result = 1;

			for (i = 147; i < 294; i += 7) {
				if (this.units[i] != 0) {
					result = 0;
				}
			}

			if ((7 != this.turn) && (0 == result)) {
				result = -1;
			}
		} else if (3 == this.levelIndex) {
			// Stage 3: a living player unit standing on cell (2, 2) wins.
			for (i = 0; i < 147; i += 7) {
				if ((this.units[i + 3] == 2) && (this.units[i + 2] == 2) && (this.units[i + 0] != 0)) {
					result = 1;
				}
			}
		} else if (4 == this.levelIndex) {
			// Stage 4: unless already lost, the stage is won once no living enemy of type 1
			// remains.
			if (0 != result) {
				result = 1;

				for (i = 147; i < 294; i += 7) {
					if ((this.units[i + 1] == 1) && (this.units[i] != 0)) {
						result = -1;
					}
				}
			}
		} else if (5 == this.levelIndex) {
			// Stage 5 is won by lasting to turn 9. An enemy on (4,8) loses it and sets specialFlag
			// 'R', which changes the special cell's sprite.
			if (9 == this.turn) {
				result = 1;
			}

			for (i = 147; i < 294; i += 7) {
				if ((this.units[i + 3] == 8) && (this.units[i + 2] == 4)) {
					result = 0;
					this.specialFlag = 'R';
				}
			}
		} else if (6 == this.levelIndex) {
			// Stage 6 is won by holding 100 gold or more.
			if (100 <= this.gold) {
				result = 1;
			}
		} else if (7 == this.levelIndex) {
			// Stage 7: a living enemy in row 4 or above loses the stage.
			for (i = 147; i < 294; i += 7) {
				if ((this.units[i + 3] <= 4) && (this.units[i] != 0)) {
					result = 0;
				}
			}
		} else if (8 == this.levelIndex) {
			// Stage 8 is won on reaching turn 8.
			if (8 <= this.turn) {
				result = 1;
			}
		} else if (9 == this.levelIndex) {
			// Stage 9: a player unit on cell 52 sets specialFlag 'B'. At turn 12 the stage is won
			// only with the flag set; an enemy on cell 52 after the flag was set loses it.
			if (12 <= this.turn) {
				if (this.specialFlag == 'B') {
					result = 1;
				} else {
					result = 0;
				}
			}

			byte occupant;
			// Cell 52 is a fixed map index; occupants 0..20 are player units, 21 and up enemies.
			if ((occupant = this.cellUnit[52]) >= 0 && occupant < 21) {
				this.specialFlag = 'B';
			} else if ((occupant >= 21) && (this.specialFlag == 'B')) {
				result = 0;
			}
		}

		if (-1 != result) {
			// A win shows a message leading to mode 11, the closing briefing; a loss offers a
			// retry through mode 12, or the title through returnMode 22.
			if (1 == result) {
				showMessage((byte) 11, "继续任务    ");
			} else {
				showChoiceDialog((byte) 22, (byte) 12, "任务失败    ", "重玩本关    ", "退回菜单    ");
			}

			this.fullRedraw = true;
			return true;
		}
		return false;
	}

	private final void drawBriefing(Graphics g) {
		// Two pages per stage: the opening briefing at 2 * levelIndex and the closing one just
		// after it.
		int page = this.levelIndex << 1;
		if (mode == 18) {
			page++;
		}

		// textScroll is kept between 0 and the page length minus 11; with 12-line pages that
		// allows 0 or 1.
		if (textScroll > briefings[page].length - 11) {
			textScroll = briefings[page].length - 11;
		}
		if (textScroll < 0) {
			textScroll = 0;
		}
		this.drawTextPage(g, briefings[page], textScroll);
	}

	private final void drawLoading(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 128, 128);
		this.drawLabel(g, "加载中...", 0, 0, 64, 64);
	}

	private final void drawTextPage(Graphics g, String[] lines, int scroll) {
		g.setColor(39321);
		g.fillRect(0, 0, 176, 32);
		g.drawImage(this.loadImage("/briefing.png"), 0, 0, 0);
		g.setColor(39321);
		g.fillRect(0, 32, 176, 208);
		this.drawFrame(g, 0, 32, 176, 208, true, true, true);

		for (int line = 0; line < MAX_VISIBLE_LINES; ++line) {
			if (scroll + line < lines.length && line + this.pageOffset < lines.length) {
				g.setColor(255, 255, 0);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
				g.drawString(lines[line + this.pageOffset], 68, 39 + line * 15, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	final void initStrings() {
		// Index order matters: menuOptions values 0..4 pick select, attack, end, cancel and move.
		actionLabels = new String[]{"  选 择", "  攻 击", "  结 束", "  取 消", "  移 动"};

		keyHelp = new String[]{"按键信息", " 右软件:菜单",
				"左软键:确定", "上键/2号键:向上移", " 下键/8号键:向下移", "左键/4号键:向左移", "右键/6号键:向右移", "＊键:购买队伍", "", "", "", ""};

		helpRules = new String[]{"游戏玩法", "随着关卡推进玩家可控", "制3种不同的部队游戏",
				"在游戏过程中尽可能大", "的利用地形 只有大炮", "才能进行1~3格的攻击", "其余只能攻击1格 ",
				"按*键打开购买界面", "可利用钱币购买新", "的部队", "秘籍:在能攻击敌部队时", "可全屏幕攻击,谨慎使用!"};

		credits = new String[]{"示例发行工作室", "PUBLISHER.EXAMPLE", "电话:00-0000-00000000", "QQ:10000000 10000001", "Email:", "contact@publisher.example", "", "", ""};

		briefings = new String[][]{
			{
				"第一关：起义",
				"阿米洛亚王国的虎", "牙王残暴不仁，任", "人唯亲，王国陷于",
				"四分五裂的边缘，", "民不聊生。于是义", "军四起，其中一支", "以蓝衣闻名，世人",
				"称之为“蓝天军”。", "……", "", ""
			},
			{
				"剿灭了几股危害地", "方的王国军势利后", "，蓝天军的势力迅", "速扩张，可是，意想",
				"不到的困难正在等", "着他们……", "……", "", "", "", "", ""
			},
			{
				"第二关：偷袭", "是年大荒，四方义军", "多因军无粮饷而陷于", "分裂。有鉴于此，蓝天", "军主帅决定偷袭王国", "军的粮仓，军粮得充", "的同时开仓济民。", "", "", "", "", ""
			},
			{
				"义军凭借出其不意的", "战术占领了粮仓，", "但同时也将王国军所", "有的注意力都吸引", "了过来……", "", "", "", "", "", "", ""
			},
			{
				"第三关：抵抗", "粮仓失陷，虎牙王", "震怒，派出最强的虎", "牙炮兵队猛攻义军。", "", "", "", "", "", "", "", ""
			},
			{
				"初遇炮兵队，义军几", "乎不知所措，好在及", "时稳定阵脚以后，终", "于还是打退了王国", "军的进攻。", "", "", "", "", "", "", ""
			},
			{
				"第四关：强攻", "打退了王国军的猛攻", "之后，义军决定兵", "行险招，趁着胜势一", "举攻下王国军的营寨，", "以求彻底解困。", "", "", "", "", "", ""
			},
			{
				"义军取得了战斗的胜", "利，但是这场战斗却", "被认为是一场失败的", "战斗，义军为此付出", "了惨重的代价，使得", "他们无力继续扩大", "胜果，接下来，该怎", "么走呢？", "", "", "", ""
			},
			{
				"第五关：退却", "义军攻下王国军营", "寨，同时却蒙受了巨", "大的人员损失，主帅", "决定退守自己的主城。", "撤退途中却遭到了另", "一队王国军的阻截。", "", "", "", "", ""
			},
			{
				"在王国军优势兵力的", "打击下，义军的主力", "几乎消耗殆尽，幸好剩", "余的部将出力死战，最", "终护着主帅安全脱离", "战场。", "", "", "", "", "", ""
			},
			{
				"第六关：包围", "在主帅退守的同时，", "粮仓方面也遭到了王国", "军的猛烈袭击，坚守粮", "仓的义军只能靠自己", "的力量争取胜利了。", "", "", "", "", "", ""
			},
			{
				"前线失利的同时，粮", "仓若再失守的话，义", "军势将一无所得。义", "军将是万众一心，抵", "抗住了王国军的三面", "围攻，保住了这最后", "的一丝希望。", "", "", "", "", ""
			},
			{
				"第七关：扩张", "义军退回主城，虽", "然军队损失过半，", "但是成功解决了军", "粮问题使得主城得", "以迅速发展。休养", "了一年之后，主帅决", "定再度出击，逐步", "蚕食王国军的势力范", "围，首当其冲的当然", "是附近的城池。", ""
			},
			{
				"义军以迅雷不及掩耳", "之势连夺数城，同", "时施以仁政，使得", "流落在外的难民纷纷", "来附，队伍不断地壮", "大……", "", "", "", "", "", ""
			},
			{
				"第八关：追击", "义军进展迅速，所", "到之处万民皆服，不", "久即攻陷了王城外", "围的卫星城。王国军残", "存军队四散逃窜，", "义军乘胜追击。", "", "", "", "", ""
			},
			{
				"义军势如破竹般占领", "了所有卫星城，王城", "近在眼前，能否一鼓", "作气攻下这坚固的", "堡垒呢？", "", "", "", "", "", "", ""
			},
			{
				"第九关：困兽", "虎牙王使出最后一", "招，召集残存的各部", "军队，猛攻义军后方的", "主城，这将是艰苦卓绝", "的一战，但是此战过", "后，大局将定。", "", "", "", "", ""
			},
			{
				"最后的困兽犹斗也", "没能引发奇迹，虎", "牙王的退位只是时间", "问题了。", "", "", "", "", "", "", "", ""
			},
			{
				"最终关：决战", "粉碎了王国军所有的", "进攻之后，义军已经", "直逼王城，虎牙王最后", "的部队倾巢而出，", "这是真正意义上的", "“最后一击”，阿米", "洛亚王国将揭开崭", "新的一页。", "", "", ""
			},
			{
				"蓝天军终于把虎牙", "王赶下拉他的皇帝", "宝座，永远的放逐了", "他......", "", "", "", "", "", "", "", ""
			}
		};
	}

	/**
	 * Centres the unit sprite in its cell, then draws hp from a 5-pixel-wide digit strip: player
	 * units on the right, enemy units on the left.
	 */
	final void drawUnitWithHp(Graphics g, int frameIndex, int x, int y, int width, int height, int hp, boolean enemy) {
		SpriteFrame frame = sprites[frameIndex];
		drawSprite(g, frameIndex, x + ((width - frame.width) >> 1), y + ((height - frame.height) >> 1));

		// Hit point digits go on the right for player units, on the left for enemy units
		if (!enemy) {
			if (hp < 10) {
				x += 13;
			} else {
				x += 8;
			}
		} else if (hp < 10) {
			x += 2;
		} else {
			x++;
		}

		y += 11;

		// Ten is drawn as the digit 1 followed by 0; other values use one digit at strip offset 5
		// * hp, so hp 7 reads from x 35.
		if (hp == 10) {
			spriteRenderer.drawRegion(g, digitImage, x, y, 5, 0, 5, 7);
			x += 5;
		}

		spriteRenderer.drawRegion(g, digitImage, x, y, 5 * (hp % 10), 0, 5, 7);
	}

	final void drawStatusBar(Graphics g) {
		int terrain = mapData.terrainAt(cameraX + cursorX, cameraY + cursorY);

		if (statusDirty) {
			statusDirty = false;
			drawSprite(g, 0, 0, 100);
			// The terrain under the cursor picks its icon through this table, indexed by terrain
			// type 0..6.
			drawSprite(g, (new byte[]{5, 3, 7, 4, 6, 2, 2})[terrain], 61, 107);

			byte unitId;
			// The experience of the unit under the cursor, if any, then gold and turn, each as a
			// two-digit counter.
			if ((unitId = cellUnit[cursorCell()]) >= 0) {
				drawCounter(units[unitId * 7 + 5], 20, 113, g);
			}

			drawCounter(gold, 47, 118, g);
			drawCounter(turn, 118, 115, g);
		}
	}

	private final void processInput() {
		// Throttled to one action per 150 ms of gameTime; modes 0 to 3 move the cursor, other
		// modes drive menus and dialogs.
		if (gameTime - lastMoveTime >= 150L) {
			lastMoveTime = gameTime;

			if (0 != this.mode && 2 != this.mode && 1 != this.mode && 3 != this.mode) {
				if (4 == this.mode) {
					// Up-type codes move the menu highlight up and down-type codes move it down,
					// within 0..menuCount - 1.
					if ((keyAction == 1 || keyAction == 5 || keyAction == 6) && 0 != menuCursor) {
						menuCursor--;
					}

					if ((keyAction == 2 || keyAction == 7 || keyAction == 8) && menuCount - 1 != menuCursor) {
						menuCursor++;
					}

					if (keyAction == 9) {
						byte option;
						// Cancel leaves the unit ready, unless it already moved, in which case it
						// is marked done.
						if ((option = menuOptions[menuCursor]) == 3) {
							this.mode = 0;
							highlightMask = null;
							if (canUndo) {
								canUndo = false;
								units[selectedUnit * 7 + 0] = 2;
								return;
							}
						} else {
							if (option == 4) {
								// Recomputes the free reachable cells, since the selection step
								// may have added attack marks to moveRange.
								computeMoveRange(moveRange, selectedUnit, true);
								fullRedraw = true;
								this.mode = 2;
								return;
							}

							if (option == 1) {
								// The cursor starts on the strongest marked target, and the marks
								// are rebuilt alone so the attack highlight shows only targets.
								byte target = findStrongestTarget();
								byte targetX = units[target * 7 + 2];
								byte targetY = units[target * 7 + 3];
								scrollCameraTo(targetX, targetY);
								cursorX = targetX - cameraX;
								cursorY = targetY - cameraY;
								clampCamera();
								markAttackTargets(selectedUnit, units[selectedUnit * 7 + 2], units[selectedUnit * 7 + 3], true);
								this.mode = 1;
							}
						}
						return;
					}
				} else if (5 == this.mode) {
					// Moves the buy-menu row within 0..3 and asks drawBuyMenu to repaint.
					if (keyAction == 1 || keyAction == 5 || keyAction == 6) {
						if (0 != buyIndex) {
							buyIndex--;
						}
						buyRedraw = true;
					}

					if (keyAction == 2 || keyAction == 7 || keyAction == 8) {
						if (3 != buyIndex) {
							buyIndex++;
						}
						buyRedraw = true;
					}

					if (keyAction == 9) {
						if (3 == buyIndex) {
							this.mode = prevMode;
							return;
						}

						// Too little gold shows a message whose dialogNext of 5 returns to the buy
						// menu.
						if (gold < unitCosts[buyIndex]) {
							showMessage((byte) 5, "不够$哦   ");
							return;
						}

						// Confirming leads to mode 3, placement; declining returns to mode 5.
						showChoiceDialog((byte) 5, (byte) 3, "确定吗?", null, null);
						return;
					}
				} else if (7 == this.mode) {
					if (keyAction == 9) {
						// Returning to the buy menu forces both the menu and the map to repaint;
						// mode 11, reached after a win, opens the closing briefing instead.
						if (dialogNext == 5) {
							buyRedraw = true;
							fullRedraw = true;
						} else if (dialogNext == 11) {
							releaseImages();
							setScreen((byte) 18);
							return;
						}
						this.mode = dialogNext;
						return;
					}
				} else if (6 == this.mode) {
					if (keyAction == 1 || keyAction == 5 || keyAction == 6) {
						dialogChoice = 0;
						dialogDirty = true;
						return;
					}

					if (keyAction == 2 || keyAction == 7 || keyAction == 8) {
						dialogChoice = 1;
						dialogDirty = true;
						return;
					}

					if (keyAction == 9) {
						// The first choice enters dialogNext: for 3 the purchase cells become the
						// highlight, for 12 the stage restarts through its briefing.
						if (0 == dialogChoice) {
							if (dialogNext == 3) {
								highlightMask = purchaseMask;
							} else if (dialogNext == 12) {
								releaseImages();
								setScreen((byte) 17);
								return;
							}
							this.mode = dialogNext;
							return;
						}

						// The second choice returns to returnMode, where 22 means back to the
						// title.
						if (returnMode == 22) {
							releaseImages();
							setScreen((byte) 16);
							return;
						}

						this.mode = returnMode;
						buyRedraw = true;
						fullRedraw = true;
					}
				}
			} else {
				// Cursor movement; the camera scrolls when the cursor reaches the edge
				if (keyAction == 1 || keyAction == 5 || keyAction == 6) {
					// The cursor stops one cell short of the view edge while the camera can
					// scroll. Example: cursorY 1 with cameraY 2 moves the camera to row 1 and
					// leaves the cursor; with cameraY 0 the cursor reaches row 0.
					if (cursorY > 1) {
						cursorY--;
					} else if (cursorY == 1 && cameraY != 0) {
						cameraY--;
					} else {
						cursorY = 0;
					}
				}

				if (keyAction == 2 || keyAction == 7 || keyAction == 8) {
					// Downward the camera scrolls until its bottom row is the last map row, after
					// which the cursor may reach row 4.
					if (cursorY < 3) {
						cursorY++;
					} else if (cursorY == 3 && cameraY + 5 != mapHeight) {
						cameraY++;
					} else {
						cursorY = 4;
					}
				}

				if (keyAction == 3 || keyAction == 7 || keyAction == 5) {
					if (cursorX > 1) {
						cursorX--;
					} else if (cursorX == 1 && cameraX != 0) {
						cameraX--;
					} else {
						cursorX = 0;
					}
				}

				if (keyAction == 4 || keyAction == 8 || keyAction == 6) {
					if (cursorX < 4) {
						cursorX++;
					} else if (cursorX == 4 && cameraX + 6 != mapWidth) {
						cameraX++;
					} else {
						cursorX = 5;
					}
				}

				statusDirty = true;

				if (keyAction == 9) {
					if (this.mode == 3) {
						// A bought unit may only go on a highlighted purchase cell; its slot is
						// written into cellUnit and the price is taken from gold.
						if (1 == highlightMask[cursorCell()]) {
							gold -= unitCosts[buyIndex];
							cellUnit[cursorCell()] = addUnit(3, buyIndex, cameraX + cursorX, cameraY + cursorY, 0, 0);
							highlightMask = null;
							this.mode = prevMode;
							playerUnitCount++;
							return;
						}
					} else {
						if (this.mode == 0) {
							byte unit;
							// Confirming on an empty cell or a done unit offers to end the turn:
							// yes enters mode 8, the enemy side, and no returns to mode 0.
							if ((unit = selectableUnitAtCursor()) == -1) {
								showChoiceDialog((byte) 0, (byte) 8, "回合结束    ", null, null);
								return;
							}

							selectedUnit = unit;
							int count = 0;

							// Builds the menu from what the unit can do: move when it has free
							// reachable cells, attack when targets are adjacent or in range, and
							// always cancel. Example: both gives options 4, 1, 3 and a count of 3.
							if (0 != computeMoveRange(moveRange, unit, true)) {
								count++;
								menuOptions[0] = 4;
							}

							if (0 != markAttackTargets(unit, units[unit * 7 + 2], units[unit * 7 + 3], false)) {
								menuOptions[count++] = 1;
							}

							menuOptions[count++] = 3;
							setMenuCount(count);
							highlightMask = moveRange;
							fullRedraw = true;
							this.mode = 4;
							return;
						}

						if (2 == this.mode) {
							int cell = cursorCell();
							// Choosing a cell outside the reachable area cancels the move.
							if (0 == highlightMask[cell]) {
								this.mode = 0;
								highlightMask = null;
								return;
							}

							moveUnitTo(selectedUnit, cameraX + cursorX, cameraY + cursorY);
							return;
						}

						if (1 == this.mode) {
							if (canUndo) {
								canUndo = false;
								units[selectedUnit * 7 + 0] = 2;
							}

							byte target;
							// Only an enemy slot (21 and up) under the cursor starts a battle; any
							// other cell cancels the attack.
							if ((target = cellUnit[cursorCell()]) >= 21) {
								startBattle(selectedUnit, target, false);
							} else {
								this.mode = 0;
							}

							highlightMask = null;
							return;
						}
					}
				}
			}
		}
	}

	final void setMenuCount(int count) {
		this.menuCount = count;
		menuCursor = 0;
	}

	final void drawActionMenu(Graphics g) {
		// Outside the action menu a single hint row is drawn: select or end in mode 0, move or
		// cancel in mode 2, attack or cancel in mode 1; other modes draw nothing.
		if (4 != this.mode) {
			menuOptions[0] = 3;
			menuCount = 1;
			int cell = cursorCell();
			byte unitId = cellUnit[cell];

			if (this.mode == 0) {
				if (unitId >= 0 && unitId < 21 && units[unitId * 7 + 0] != 2) {
					menuOptions[0] = 0;
				} else {
					menuOptions[0] = 2;
				}
			} else if (this.mode == 2) {
				if (1 == moveRange[cell]) {
					menuOptions[0] = 4;
				}
			} else {
				if (this.mode != 1) {
					return;
				}

				if (-2 == moveRange[cell]) {
					menuOptions[0] = 1;
				}
			}
		}

		SpriteFrame frame = sprites[1];
		// Rows stack upward from the status bar at the right edge, and are raised 20 pixels when
		// the cursor is in the bottom-right corner so they do not cover it.
		int top = 100 - frame.height * menuCount;

		if (cursorY == 4 && cursorX > 3) {
			top -= 20;
		}

		int left = 128 - frame.width;

		for (int i = 0; i < menuCount; i++) {
			int y = top + i * frame.height;
			drawSprite(g, 1, left, y);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
			g.drawString(actionLabels[menuOptions[i]], left + 5, y + 1, 0);
		}

		// The pointer sprite is drawn only when there is more than one option to choose from.
		if (1 != menuCount) {
			drawSprite(g, 8, left + 1, top + frame.height * menuCursor + 1);
		}
	}

	final int cursorCell() {
		return (cameraY + cursorY) * mapWidth + cameraX + cursorX;
	}

	private final int unitSpriteIndex(int type, boolean ready, boolean enemy) {
		// Twelve frames: player ready types 0..2, player done 3..5, enemy ready 6..8, enemy done
		// 9..11. Example: a done enemy of type 1 gives 1 + 6 + 3 = 10, frame 119.
		byte[] frames = {115, 113, 114, 124, 121, 122, 118, 111, 112, 123, 119, 120};

		if (enemy) {
			type += 6;
		}

		if (!ready) {
			type += 3;
		}

		return frames[type];
	}

	final void drawCounter(int value, int x, int y, Graphics g) {
		// Always two digits with the tens capped at 9: 7 shows as 07 and 123 as 93.
		int tens;
		if ((tens = value / 10) > 9) {
			tens = 9;
		}

		int nextX = x + drawCounterDigit(g, tens, x, y);
		drawCounterDigit(g, value % 10, nextX + 1, y);
	}

	private final int drawCounterDigit(Graphics g, int digit, int x, int y) {
		return drawSprite(g, (new byte[]{99, 90, 91, 92, 93, 94, 95, 96, 97, 98})[digit], x, y);
	}

	final int drawNumber(Graphics g, int value, int x, int y) {
		// Skips a leading zero and returns the x just past the last digit, so callers can draw
		// more after it.
		int tens;
		if ((tens = value / 10) != 0) {
			x += drawDigit(g, tens, x, y);
		}

		return x + drawDigit(g, value % 10, x + 1, y);
	}

	/**
	 * Draws one digit from the battle font and returns its width.
	 */
	final int drawDigit(Graphics g, int digit, int x, int y) {
		byte[] frames = {89, 80, 81, 82, 83, 84, 85, 86, 87, 88};
		SpriteFrame frame = sprites[frames[digit]];
		drawSprite(g, frames[digit], x, y);
		return frame.width;
	}

	private final void drawBuyMenu(Graphics g) {
		if (buyRedraw) {
			buyRedraw = false;

			// Three unit rows of 21 pixels and a back row at y 73; the selected row is filled with
			// the highlight colour.
			for (int i = 0; i < 3; i++) {
				g.setColor(39321);
				if (i == buyIndex) {
					g.setColor(120791);
				}
				g.fillRect(16, 10 + i * 21, 80, 21);
			}

			g.setColor(39321);
			if (3 == buyIndex) {
				g.setColor(120791);
			}
			g.fillRect(16, 73, 80, 17);

			for (int i = 0; i < 3; i++) {
				int overlap = 0;
				if (0 != i) {
					overlap = 2;
				}

				drawFrame(g, 16, 10 + i * 21 - overlap, 50, 21 + overlap, false, true, true);
				drawFrame(g, 64, 10 + i * 21 - overlap, 32, 21 + overlap, false, true, true);
				drawSpriteCentered(g, unitIcons[i], 16, 10 + i * 21, 50, 21);

				SpriteFrame digit = sprites[81];
				int digitsWidth = digit.width + digit.width + 2;
				int digitHeight = digit.height;
				// Centres the two-digit price plus the coin sprite in the 30-pixel price column;
				// the coin follows 4 pixels after the number.
				int priceX = 66 + ((30 - (digitsWidth + sprites[101].width)) >> 1);
				int priceY = 10 + i * 21 + ((21 - digitHeight) >> 1);
				drawSprite(g, 101, drawNumber(g, unitCosts[i], priceX, priceY) + 4, priceY);
			}

			drawFrame(g, 16, 71, 80, 19, false, true, true);
			drawSpriteCentered(g, 100, 16, 73, 80, 17);
			drawFrame(g, 16, 10, 80, 80, true, false, false);
		}
	}

	/**
	 * Up to three nested rectangles: black outer, coloured middle one pixel in, black inner two
	 * pixels in.
	 */
	final void drawFrame(Graphics g, int x, int y, int width, int height, boolean outer, boolean middle, boolean inner) {
		g.setColor(120791);
		if (middle) {
			g.drawRect(x + 1, y + 1, width - 2, height - 2);
		}

		g.setColor(0);
		if (outer) {
			g.drawRect(x, y, width, height);
		}

		if (inner) {
			g.drawRect(x + 2, y + 2, width - 4, height - 4);
		}
	}

	/**
	 * Draws a coloured line with optional black lines one pixel above and below.
	 */
	final void drawBevelLine(Graphics g, int x1, int y1, int x2, int y2, boolean above, boolean middle, boolean below) {
		g.setColor(120791);
		if (middle) {
			g.drawLine(x1, y1, x2, y2);
		}

		g.setColor(0);
		if (above) {
			g.drawLine(x1, y1 - 1, x2, y2 - 1);
		}

		if (below) {
			g.drawLine(x1, y1 + 1, x2, y2 + 1);
		}
	}

	final void drawLabel(Graphics g, String text, int x, int y, int width, int height) {
		g.setColor(255, 255, 100);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		// With HCENTER, x + width becomes the text's centre, which is why callers pass negative or
		// shifted x values.
		g.drawString(text, x + width, y + height, Graphics.HCENTER | Graphics.TOP);
	}

	final void drawSpriteCentered(Graphics g, int frameIndex, int x, int y, int width, int height) {
		SpriteFrame frame = sprites[frameIndex];
		// Centres a sprite inside the given box using its frame size.
		drawSprite(g, frameIndex, x + ((width - frame.width) >> 1), y + ((height - frame.height) >> 1));
	}

	final int drawSprite(Graphics g, int frameIndex, int x, int y) {
		SpriteFrame frame = sprites[frameIndex];
		// Clips to the frame so only that part of the sheet shows, then restores the full
		// 128-pixel clip; the returned width lets callers place the next sprite.
		g.setClip(x, y, frame.width, frame.height);
		spriteRenderer.drawRegion(g, ingameImage, x, y, frame.srcX, frame.srcY, frame.width, frame.height);
		g.setClip(0, 0, 128, 128);
		return frame.width;
	}

	/**
	 * Missing labels default to yes and no; the first choice leads to dialogNext and the second to
	 * returnMode.
	 */
	final void showChoiceDialog(byte returnMode, byte dialogNext, String prompt, String yesLabel, String noLabel) {
		if (null == yesLabel) {
			yesLabel = "是    ";
		}

		if (null == noLabel) {
			noLabel = "否    ";
		}

		this.returnMode = returnMode;
		this.dialogNext = dialogNext;
		this.prompt = prompt;
		this.yesLabel = yesLabel;
		this.noLabel = noLabel;
		dialogDirty = true;
		dialogChoice = 0;
		mode = 6;
	}

	private final void drawChoiceDialog(Graphics g) {
		if (dialogDirty) {
			dialogDirty = false;

			// The box is as wide as the widest of the three texts plus 8 pixels, centred on the
			// 128-pixel screen, with the highlight band at y 56 or 72.
			int width = spriteRenderer.textWidth(prompt);
			int yesWidth = spriteRenderer.textWidth(yesLabel);
			int noWidth = spriteRenderer.textWidth(noLabel);

			if (width < yesWidth) {
				width = yesWidth;
			}

			if (width < noWidth) {
				width = noWidth;
			}

			width += 8;
			int left = (128 - width) >> 1;

			g.setColor(39321);
			g.fillRect(left, 40, width + 4, 48);

			int selectedY = 56;
			if (0 != dialogChoice) {
				selectedY += 16;
			}

			g.setColor(120791);
			g.fillRect(left, selectedY, width + 4, 16);

			drawFrame(g, left, 40, width + 4, 16, true, true, true);
			drawFrame(g, left, 54, width + 4, 18, true, true, true);
			drawFrame(g, left, 70, width + 4, 18, true, true, true);
			drawFrame(g, left, 40, width + 4, 48, true, true, false);

			drawLabel(g, prompt, left - 17, 26, width, 16);
			drawLabel(g, yesLabel, left - 17, 40, width, 16);
			drawLabel(g, noLabel, left - 17, 56, width, 16);
		}
	}

	/**
	 * Confirming the message enters dialogNext.
	 */
	final void showMessage(byte dialogNext, String message) {
		this.dialogNext = dialogNext;
		this.message = message;
		messageDirty = true;
		mode = 7;
	}

	private final void drawMessage(Graphics g) {
		if (messageDirty) {
			messageDirty = false;

			// A two-row box sized to the text: the message on top and the confirm label on a
			// highlighted row below.
			int width = spriteRenderer.textWidth(message) + 8;
			int left = (128 - width) >> 1;

			g.setColor(39321);
			g.fillRect(left, 50, width + 5, 14);
			g.setColor(120791);
			g.fillRect(left, 64, width + 5, 14);

			drawFrame(g, left, 50, width + 5, 14, false, true, true);
			drawFrame(g, left, 62, width + 5, 16, false, false, true);
			drawFrame(g, left, 50, width + 5, 28, true, false, false);

			drawLabel(g, message, left - 15, 38, width, 14);
			drawLabel(g, "好", (128 - width) >> 1, 50, width - 15, 14);
		}
	}

	// Adds a neighbouring cell to the movement flood fill if the unit still has movement points left for it
	final boolean tryExpandMove(int x, int y, int unitType, byte[] range, byte[] queue, byte step, int slot, boolean enemy) {
		// range holds remaining movement points, starting at 61 on the unit's cell. A cell is
		// entered with the best neighbour's points minus its terrain cost. Example: type 0 on
		// terrain 0 pays 20, so 61 reaches cells at 41, 21 and 1, three cells in a row.
		if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
			int cell = y * mapWidth + x;

			// The special cell and terrain 4 are never entered, and cells holding the opposing
			// side block the path; own units can be passed.
			if (cellUnit[cell] == -3) {
				return false;
			}

			int terrain;
			if ((terrain = mapData.terrainAt(x, y)) != 4 && 0 == range[cell]) {
				// Terrains 5 and 6 cost the same as terrain 0, since the cost table has four
				// entries per type.
				if (terrain == 5 || terrain == 6) {
					terrain = 0;
				}

				if (!enemy && cellUnit[cell] >= 21) {
					return false;
				}

				if (enemy && cellUnit[cell] < 21 && cellUnit[cell] >= 0) {
					return false;
				}

				byte best = 0;

				if (y > 0 && range[cell - mapWidth] > 0) {
					best = range[cell - mapWidth];
				}

				if (x != mapWidth - 1 && range[cell + 1] > best) {
					best = range[cell + 1];
				}

				if (y != mapHeight - 1 && range[cell + mapWidth] > best) {
					best = range[cell + mapWidth];
				}

				if (x > 0 && range[cell - 1] > best) {
					best = range[cell - 1];
				}

				byte cost;
				if ((cost = (new byte[]{20, 30, 15, 60, 15, 20, 12, 65, 20, 60, 15, 65})[unitType * 4 + terrain]) > best) {
					return false;
				}

				range[cell] = (byte) (best - cost);
				// The queue holds x in the first 60 entries, y at offset 60 and the layer number
				// at offset 120.
				queue[slot] = (byte) x;
				queue[slot + 60] = (byte) y;
				queue[slot + 120] = step;
				return true;
			}

			return false;
		}

		return false;
	}

	final void clearArray(byte[] values) {
		for (int i = 0; i < values.length; i++) {
			values[i] = 0;
		}
	}

	// Marks attackable opposing units with -2 in moveRange and returns how many were found
	final int markAttackTargets(int unit, int x, int y, boolean clear) {
		// The opposing side's slot range: enemies for a player unit, player units for an enemy.
		int low = 21;
		int high = 42;

		if (unit >= 21) {
			low = 0;
			high = 21;
		}

		if (clear) {
			clearArray(moveRange);
		}

		int count = 0;
		int cell = y * mapWidth + x;

		// Unit types 0 and 1 only check the four adjacent cells; type 2 reaches further.
		if (units[unit * 7 + 1] != 2) {
			if (y > 0 && cellUnit[cell - mapWidth] >= low && cellUnit[cell - mapWidth] < high) {
				moveRange[cell - mapWidth] = -2;
				count++;
			}

			if (x != mapWidth - 1 && cellUnit[cell + 1] >= low && cellUnit[cell + 1] < high) {
				moveRange[cell + 1] = -2;
				count++;
			}

			if (y != mapHeight - 1 && cellUnit[cell + mapWidth] >= low && cellUnit[cell + mapWidth] < high) {
				moveRange[cell + mapWidth] = -2;
				count++;
			}

			if (x > 0 && cellUnit[cell - 1] >= low && cellUnit[cell - 1] < high) {
				moveRange[cell - 1] = -2;
				count++;
			}
		} else {
			// Artillery reaches every cell within a diamond of radius 3
			int halfWidth = 0;
			int row;

			// Rows above the unit widen by one cell per row (widths 1, 3, 5), then the unit's row
			// and those below narrow again, covering every cell within Manhattan distance 3.
			for (row = y - 3; row != y; row++) {
				for (int col = x - halfWidth; col < x + halfWidth + 1; col++) {
					if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight && cellUnit[row * mapWidth + col] >= low
							&& cellUnit[row * mapWidth + col] < high) {
						moveRange[row * mapWidth + col] = -2;
						count++;
					}
				}
				halfWidth++;
			}

			for (; row < y + 3 + 1; row++) {
				for (int col = x - halfWidth; col < x + halfWidth + 1; col++) {
					if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight && cellUnit[row * mapWidth + col] >= low
							&& cellUnit[row * mapWidth + col] < high) {
						moveRange[row * mapWidth + col] = -2;
						count++;
					}
				}
				halfWidth--;
			}
		}

		return count;
	}

	final int findBestAttackCell() {
		int bestScore = -1;
		int bestCell = -1;

		// Scores every free cell the unit can reach by each target it could attack from there,
		// keeping the highest; -1 when the unit cannot move.
		if (0 == computeMoveRange(moveRange, selectedUnit, true)) {
			return -1;
		}

		int base = selectedUnit * 7;
		byte hp = units[base + 4];
		byte experience = units[base + 5];
		byte type = units[base + 1];

		for (int cell = mapWidth * mapHeight - 1; cell >= 0; cell--) {
			if (1 == moveRange[cell]) {
				int terrainBonus = terrainDefence[mapData.terrainAt(cell % mapWidth, cell / mapWidth)];

				if (0 != markAttackTargets(selectedUnit, cell % mapWidth, cell / mapWidth, false)) {
					for (int target = mapWidth * mapHeight - 1; target >= 0; target--) {
						if (-2 == moveRange[target]) {
							// Each target mark is cleared once scored, so checking the next cell
							// does not count it again.
							moveRange[target] = 0;
							int targetBase = cellUnit[target] * 7;
							byte targetType = units[targetBase + 1];
							byte targetHp = units[targetBase + 4];
							byte targetExperience = units[targetBase + 5];
							int targetTerrainBonus = terrainDefence[mapData.terrainAt(target % mapWidth, target / mapWidth)];
							// Score is 1000 times the attacker's power over the target's power,
							// both computed as in startBattle. Example: 10 * 100 * 100 against 5 *
							// 100 * 120 scores 100000000 / 60000 = 1666.
							int score = (hp * attackModifier(type, cell, targetType, target) * terrainBonus + experience * 10000) * 1000
									/ (targetHp * attackModifier(targetType, target, type, cell) * targetTerrainBonus + targetExperience * 10000);

							// Strictly greater wins, so on a tie the first cell found scanning
							// downward from the highest index is kept.
							if (bestScore < score) {
								bestScore = score;
								bestCell = cell;
								bestTarget = cellUnit[target];
							}
						}
					}
				}
			}
		}

		return bestCell;
	}

	final int attackModifier(int attackerType, int attackerCell, int defenderType, int defenderCell) {
		// Table index is attackerType * 4 + defenderType. When the defender is type 2 and not
		// adjacent, the fourth column is used: a type 0 unit answering ranged type 2 fire gets 1
		// instead of 75, almost no power.
		byte[] modifiers = {100, 75, 75, 1, 125, 100, 100, 1, 125, 100, 100, 100};
		int index = attackerType * 4 + defenderType;

		if (defenderType == 2 && attackerCell != defenderCell - mapWidth && attackerCell != defenderCell + 1 && attackerCell != defenderCell + mapWidth && attackerCell != defenderCell - 1) {
			index++;
		}

		return modifiers[index];
	}

	// Flood fills the cells the unit can reach; with onlyFree the free cells are marked 1 and counted,
	// otherwise every reached cell holds its step number
	final int computeMoveRange(byte[] range, int unit, boolean onlyFree) {
		// A null range gets a local array, so only the returned count is usable then.
		if (null == range) {
			range = new byte[mapWidth * mapHeight];
		}

		clearArray(range);

		int base = unit * 7;
		byte type = units[base + 1];
		boolean enemy = unit >= 21;
		byte startX = units[base + 2];
		byte startY = units[base + 3];

		// The start cell gets 61 movement points; the layer numbers of the flood fill begin at 1
		// there.
		range[startY * mapWidth + startX] = 61;

		byte[] queue = new byte[180];
		queue[0] = startX;
		queue[60] = startY;
		queue[120] = 1;

		byte step = 2;
		int start = 0;
		int end = 1;
		int levelEnd = 0;

		// Expands breadth-first one layer at a time until a layer adds no new cell.
		while (levelEnd != end) {
			levelEnd = end;

			for (int i = start; i < levelEnd; i++) {
				byte x = queue[i];
				byte y = queue[60 + i];

				if (tryExpandMove(x, y - 1, type, range, queue, step, end, enemy)) {
					end++;
				}

				if (tryExpandMove(x + 1, y, type, range, queue, step, end, enemy)) {
					end++;
				}

				if (tryExpandMove(x, y + 1, type, range, queue, step, end, enemy)) {
					end++;
				}

				if (tryExpandMove(x - 1, y, type, range, queue, step, end, enemy)) {
					end++;
				}
			}

			start = levelEnd;
			step++;
		}

		int freeCells = end;

		// Without onlyFree every reached cell, start included, gets its layer number, which
		// moveUnitTo walks back along.
		if (!onlyFree) {
			for (int i = 0; i < end; i++) {
				range[queue[60 + i] * mapWidth + queue[i]] = queue[120 + i];
			}
			return 0;
		}

		for (int i = 0; i < end; i++) {
			int cell = queue[60 + i] * mapWidth + queue[i];

			// Occupied cells, including the unit's own start cell, are unmarked and not counted,
			// so a unit that cannot leave its cell returns 0.
			if (cellUnit[cell] == -1) {
				range[cell] = 1;
			} else {
				range[cell] = 0;
				freeCells--;
			}
		}

		return freeCells;
	}

	final void openBuyMenu() {
		// The buy menu opens only from the free cursor, move or attack modes; each refusal message
		// returns to the same mode.
		if (mode == 0 || mode == 2 || mode == 1) {
			dialogNext = mode;
			messageDirty = true;

			if (maxUnits == playerUnitCount) {
				showMessage(mode, "达到上限了    ");
				return;
			}

			if (!mapLoaded) {
				showMessage(mode, "这个不能买    ");
				return;
			}

			int freeCells = 0;
			purchaseMask = new byte[mapWidth * mapHeight];
			byte[] range = new byte[mapWidth * mapHeight];

			// Placement cells are the free cells reachable by ready player units. Counts of
			// overlapping areas are summed, but only a total of zero is tested.
			for (int unit = 0; unit < 21; unit++) {
				if (units[unit * 7 + 0] == 1) {
					int count = computeMoveRange(range, unit, true);

					if (0 != count) {
						for (int i = 0; i < purchaseMask.length; i++) {
							purchaseMask[i] |= range[i];
						}
						freeCells += count;
					}
				}
			}

			if (0 == freeCells) {
				showMessage(mode, "没地方了    ");
				return;
			}

			prevMode = mode;
			mode = 5;
			buyIndex = 0;
			buyRedraw = true;
		}
	}

	final byte selectableUnitAtCursor() {
		byte unit;

		// Returns the player slot under the cursor if that unit has not finished its turn, else
		// -1; empty and special cells give -1.
		if ((unit = cellUnit[cursorCell()]) != -1 && unit != -3 && unit < 21) {
			if (units[unit * 7 + 0] == 2) {
				return -1;
			}
			return unit;
		}

		return -1;
	}

	/**
	 * Turns a negative random int into its magnitude so callers can use % for a range.
	 */
	final int randomPositive() {
		int value = random.nextInt();

		if (0 < value) {
			return value;
		}

		return -value;
	}

	/**
	 * enemyTurn tells which side started. playerHits and enemyHits are the hits each side loses.
	 */
	final void startBattle(int player, int enemy, boolean enemyTurn) {
		playerUnit = player;
		enemyUnit = enemy;
		this.enemyTurn = enemyTurn;
		battlePhase = 0;
		phaseTick = 0;

		// Both soldier orders start as 0..9 and each position is swapped with a random one,
		// independently for each side.
		for (byte i = 0; i < 10; i++) {
			playerOrder[i] = i;
			enemyOrder[i] = i;
		}

		for (byte i = 0; i < 10; i++) {
			byte swap = (byte) (randomPositive() % 10);
			byte held = playerOrder[swap];
			playerOrder[swap] = playerOrder[i];
			playerOrder[i] = held;

			byte otherSwap = (byte) (randomPositive() % 10);
			byte otherHeld = enemyOrder[otherSwap];
			enemyOrder[otherSwap] = enemyOrder[i];
			enemyOrder[i] = otherHeld;
		}

		int base = player * 7;
		byte type = units[base + 1];
		byte hp = units[base + 4];
		byte x = units[base + 2];
		byte y = units[base + 3];
		byte experience = units[base + 5];

		int otherBase = enemy * 7;
		byte otherType = units[otherBase + 1];
		byte otherHp = units[otherBase + 4];
		byte otherX = units[otherBase + 2];
		byte otherY = units[otherBase + 3];
		byte otherExperience = units[otherBase + 5];

		// Power is hp times attack modifier times the defence factor of the unit's own terrain,
		// plus 10000 per experience point.
		int terrainBonus = terrainDefence[mapData.terrainAt(x, y)];
		int otherTerrainBonus = terrainDefence[mapData.terrainAt(otherX, otherY)];
		int otherModifier = attackModifier(otherType, otherX + otherY * mapWidth, type, x + y * mapWidth);
		int modifier = attackModifier(type, x + y * mapWidth, otherType, otherX + otherY * mapWidth);
		int otherPower = otherHp * otherModifier * otherTerrainBonus + otherExperience * 10000;
		int power = hp * modifier * terrainBonus + experience * 10000;

		// The stronger side takes proportionally fewer hits. Example: power 100000 against 54000
		// with the enemy losing 4 gives the player 4 * 54000 / 100000 = 2.
		if (otherPower > power) {
			// The stronger side inflicts (hp + 2) / 3 plus 0..2 hits; with 10 hp that is 4 to 6.
			// The losing count is capped at the loser's hp.
			playerHits = (otherHp + 2) / 3 + randomPositive() % 3;
			if (playerHits > hp) {
				playerHits = hp;
			}

			enemyHits = playerHits * power / otherPower;

			if (enemyTurn) {
				// The attacking side takes one extra hit half of the time; enemyTurn decides which
				// side that is.
				playerHits += randomPositive() % 2;
				if (playerHits > hp) {
					playerHits = hp;
				}
			}

			if (enemyHits > otherHp) {
				enemyHits = otherHp;
			}
		} else {
			enemyHits = (hp + 2) / 3 + randomPositive() % 3;
			if (enemyHits > otherHp) {
				enemyHits = otherHp;
			}

			playerHits = enemyHits * otherPower / power;

			if (!enemyTurn) {
				enemyHits += randomPositive() % 2;
				if (enemyHits > otherHp) {
					enemyHits = otherHp;
				}
			}

			if (playerHits > hp) {
				playerHits = hp;
			}
		}

		// Mode 10 makes paint call drawBattle every 50 ms until the battle ends.
		mode = 10;
	}

	final void moveUnitTo(byte unit, int x, int y) {
		byte[] range = new byte[mapWidth * mapHeight];
		// Layer numbers from the fill: the unit's cell is 1 and its neighbours 2.
		computeMoveRange(range, unit, false);

		// Walk back from the destination along decreasing step numbers to build the path
		byte steps = (byte) (range[y * mapWidth + x] - 1);
		// The destination's layer minus one is the number of path cells. Example: a cell two moves
		// away has layer 3, so steps is 2 and movePath has four entries, x at 0..1 and y at 2..3.
		movePath = new byte[steps * 2];

		for (int i = steps - 1; i >= 0; i--) {
			movePath[i] = (byte) x;
			movePath[i + steps] = (byte) y;
			int cell = y * mapWidth + x;

			if (y > 0 && range[cell - mapWidth] == i + 1) {
				y--;
			} else if (x != mapWidth - 1 && range[cell + 1] == i + 1) {
				x++;
			} else if (y != mapHeight - 1 && range[cell + mapWidth] == i + 1) {
				y++;
			} else if (x > 0 && range[cell - 1] == i + 1) {
				x--;
			}
		}

		// Starting one tick before a cell change with pathIndex -2 makes the first frame set the
		// direction from the start cell.
		animTick = 3;
		pathIndex = -2;

		byte fromX = units[unit * 7 + 2];
		byte fromY = units[unit * 7 + 3];
		scrollCameraTo(fromX, fromY);
		// The unit leaves the grid during the animation and is placed on its destination when it
		// arrives.
		cellUnit[fromY * mapWidth + fromX] = -1;
		highlightMask = null;
		mode = 9;
	}

	final void clampCamera() {
		// Pulls the cursor back from the view's edge row or column when the camera can still
		// scroll that way. Example: cursorX 5 with cameraX 0 on a 10-wide map gives cursorX 4 and
		// cameraX 1.
		if (cursorX == 5 && mapWidth != cameraX + 6) {
			cursorX--;
			cameraX++;
		}

		if (cursorX == 0 && 0 != cameraX) {
			cursorX++;
			cameraX--;
		}

		if (cursorY == 4 && mapHeight != cameraY + 5) {
			cursorY--;
			cameraY++;
		}

		if (cursorY == 0 && 0 != cameraY) {
			cursorY++;
			cameraY--;
		}
	}

	final void scrollCameraTo(int x, int y) {
		// Moves the camera only when the cell is outside the view, putting it at view column 3 and
		// row 2, clamped to the map. Example: x 9 on a 10-wide map gives 6, clamped to cameraX 4.
		if (x < this.cameraX || y < this.cameraY || y >= this.cameraY + 5 || x >= this.cameraX + 6) {
			x -= 3;
			y -= 2;

			if (x < 0) {
				x = 0;
			} else if (x > mapWidth - 6) {
				x = mapWidth - 6;
			}

			if (y < 0) {
				y = 0;
			} else if (y > mapHeight - 5) {
				y = mapHeight - 5;
			}

			this.cameraX = x;
			this.cameraY = y;
		}
	}

	final byte findWeakestTarget() {
		byte target = -1;
		byte lowestType = 3;
		byte lowestHp = 11;

		// Picks the marked target of the lowest type, then the lowest hp; with <= and a downward
		// scan, ties go to the lowest cell index. Returns -1 when nothing is marked.
		for (int i = moveRange.length - 1; i >= 0; i--) {
			if (-2 == moveRange[i]) {
				byte unit = cellUnit[i];
				byte type = units[unit * 7 + 1];
				byte hp = units[unit * 7 + 4];

				if (type < lowestType || type == lowestType && hp <= lowestHp) {
					lowestType = type;
					lowestHp = hp;
					target = unit;
				}
			}
		}

		return target;
	}

	final byte findStrongestTarget() {
		// Picks the marked target of the highest type, then the highest hp; returns slot 0 when
		// nothing is marked.
		byte highestType = -1;
		byte highestHp = 0;
		byte target = 0;

		for (int i = moveRange.length - 1; i >= 0; i--) {
			if (-2 == moveRange[i]) {
				byte unit = cellUnit[i];
				byte type = units[unit * 7 + 1];
				byte hp = units[unit * 7 + 4];

				if (type > highestType || type == highestType && hp >= highestHp) {
					highestType = type;
					highestHp = hp;
					target = unit;
				}
			}
		}

		return target;
	}

	final byte findReadyEnemy() {
		byte bestType = -1;
		byte bestHp = 0;
		byte bestExperience = 0;
		byte found = -1;

		// Among ready enemy units, prefers the highest type, then hp, then experience; a later
		// slot wins an exact tie.
		for (int i = 147; i < 294; i += 7) {
			if (units[i + 0] == 1) {
				byte type = units[i + 1];
				byte hp = units[i + 4];
				byte experience = units[i + 5];

				if (type > bestType || type == bestType && (hp > bestHp || hp == bestHp && experience >= bestExperience)) {
					bestType = type;
					bestHp = hp;
					bestExperience = experience;
					found = (byte) (i / 7);
				}
			}
		}

		return found;
	}

	/**
	 * Fills the first free slot on the chosen side with full hp 10 and no experience. The returned
	 * index counts from that side's first slot, so it matches the global slot only on the player
	 * side; -1 means the side is full.
	 */
	final byte addUnit(int status, int type, int x, int y, int mobile, int enemy) {
		int base = 0;

		if (1 == enemy) {
			base = 147;
		}

		byte slot = 0;

		while (slot < 21) {
			if (units[base + 0] == 0) {
				units[base + 0] = (byte) status;
				units[base + 1] = (byte) type;
				units[base + 2] = (byte) x;
				units[base + 3] = (byte) y;
				units[base + 4] = 10;
				units[base + 5] = 0;
				units[base + 6] = (byte) mobile;
				return slot;
			}

			slot++;
			base += 7;
		}

		return -1;
	}

	final void drawBattle(Graphics g) {
		// Ground frames per terrain, with a second set from index 7 for the diagonal seam tile.
		byte[] groundSprites = {21, 20, 24, 23, 0, 22, 22, 26, 25, 29, 28, 0, 27, 27};

		int base = playerUnit * 7;
		int otherBase = enemyUnit * 7;
		byte type = units[base + 1];
		byte otherType = units[otherBase + 1];
		byte hp = units[base + 4];
		byte otherHp = units[otherBase + 4];
		byte x = units[base + 2];
		byte otherX = units[otherBase + 2];
		byte y = units[base + 3];
		byte otherY = units[otherBase + 3];
		int terrain = mapData.terrainAt(x, y);
		int otherTerrain = mapData.terrainAt(otherX, otherY);

		// Background split diagonally between both units' terrain
		int diagonal = 0;
		int tileY = -16;

		while (tileY < 100) {
			int column = 0;
			int tileX = 0;

			while (tileX < 128) {
				int tileTerrain = otherTerrain;
				if (column < diagonal) {
					tileTerrain = terrain;
				}

				drawSprite(g, groundSprites[tileTerrain], tileX, tileY);

				if (column == diagonal) {
					drawSprite(g, groundSprites[terrain + 7], tileX, tileY);
				}

				tileX += 16;
				column++;
			}

			tileY += 16;
			diagonal++;
		}

		g.fillRect(7, 0, 29, 11);
		drawFrame(g, 7, 0, 29, 11, true, true, true);
		g.fillRect(7, 0, 29, 11);
		drawFrame(g, 7, 0, 29, 11, true, true, true);
		drawBevelLine(g, 15, 0, 115, 100, true, true, true);

		byte[] fireSprites = {107, 106, 105, 110, 109, 108};
		byte[] fireOffsetX = {9, 14, 15, -2, -1, 2};
		byte[] fireOffsetY = {-1, -3, -4, 7, 7, 3};
		byte[] enemySprites = {19, 17, 16};

		// One soldier per hp point: positions 0..5 lie on one diagonal 12 pixels apart, 6..9 on a
		// second diagonal.
		for (int i = 0; i < otherHp; i++) {
			byte slot = enemyOrder[i];
			int spriteX = 39 + slot * 12;
			int spriteY = 9 + slot * 12;

			if (slot >= 6) {
				spriteX = 66 + (slot - 6) * 12;
				spriteY = 9 + (slot - 6) * 12;
			}

			drawSprite(g, enemySprites[otherType], spriteX, spriteY);
		}

		for (int i = 0; i < hp; i++) {
			byte slot = playerOrder[i];
			int spriteX = 18 + slot * 12;
			int spriteY = 19 + slot * 12;

			if (slot >= 6) {
				spriteX = 10 + (slot - 6) * 12;
				spriteY = 42 + (slot - 6) * 12;
			}

			drawSprite(g, unitIcons[type], spriteX, spriteY);
		}

		// During phase 0 the attacking side fires and during phase 1 the defender answers; each
		// soldier shows a muzzle flash on about a quarter of frames.
		if (battlePhase == 0 && enemyTurn || battlePhase == 1 && !enemyTurn) {
			for (int i = 0; i < otherHp; i++) {
				byte slot = enemyOrder[i];
				int spriteX = 39 + slot * 12;
				int spriteY = 9 + slot * 12;

				if (slot >= 6) {
					spriteX = 66 + (slot - 6) * 12;
					spriteY = 9 + (slot - 6) * 12;
				}

				if (0 == (randomPositive() & 3)) {
					drawSprite(g, fireSprites[otherType + 3], spriteX + fireOffsetX[otherType + 3], spriteY + fireOffsetY[otherType + 3]);
				}
			}
		}

		if (battlePhase == 0 && !enemyTurn || battlePhase == 1 && enemyTurn) {
			for (int i = 0; i < hp; i++) {
				byte slot = playerOrder[i];
				int spriteX = 18 + slot * 12;
				int spriteY = 19 + slot * 12;

				if (slot >= 6) {
					spriteX = 10 + (slot - 6) * 12;
					spriteY = 42 + (slot - 6) * 12;
				}

				if (0 == (randomPositive() & 3)) {
					drawSprite(g, fireSprites[type], spriteX + fireOffsetX[type], spriteY + fireOffsetY[type]);
				}
			}
		}

		// In the loss phases the last living soldier of the side being hit cycles three hit
		// frames, and hp drops by one on the third, so hits * 3 frames remove exactly hits
		// soldiers.
		if (2 == battlePhase || 3 == battlePhase) {
			byte[] hitSprites = {104, 102, 103};

			if (2 == battlePhase && !enemyTurn || 3 == battlePhase && enemyTurn) {
				if (0 != otherHp) {
					byte slot = enemyOrder[otherHp - 1];
					int spriteX = 39 + slot * 12;
					int spriteY = 9 + slot * 12;

					if (slot >= 6) {
						spriteX = 66 + (slot - 6) * 12;
						spriteY = 9 + (slot - 6) * 12;
					}

					drawSprite(g, hitSprites[phaseTick % 3], spriteX, spriteY);

					if (2 == phaseTick % 3) {
						units[otherBase + 4]--;
					}
				}
			} else if (0 != hp) {
				byte slot = playerOrder[hp - 1];
				int spriteX = 18 + slot * 12;
				int spriteY = 19 + slot * 12;

				if (slot >= 6) {
					spriteX = 10 + (slot - 6) * 12;
					spriteY = 42 + (slot - 6) * 12;
				}

				drawSprite(g, hitSprites[phaseTick % 3], spriteX, spriteY);

				if (2 == phaseTick % 3) {
					units[base + 4]--;
				}
			}
		}

		// hp values were read at the start of the frame, so the counters lag one frame behind a
		// hit.
		int hpX = 9;
		if (hp < 10) {
			hpX += 2;
		}
		drawNumber(g, hp, hpX, 3);

		int otherHpX = 25;
		if (otherHp < 10) {
			otherHpX += 2;
		}
		drawNumber(g, otherHp, otherHpX, 3);

		drawFrame(g, 0, 0, 128, 100, true, true, true);

		// When a phase runs out of frames the next one starts; phase 4 ends the battle.
		if (++phaseTick == phaseLengths[battlePhase]) {
			phaseTick = 0;

			if (phaseLengths.length - 1 == battlePhase) {
				// Both units gain experience, dead units leave the grid and their side's count,
				// and gold grows by the enemy soldiers lost.
				units[base + 5]++;
				units[otherBase + 5]++;

				if (0 == hp) {
					units[base + 0] = 0;
					cellUnit[y * mapWidth + x] = -1;
					playerUnitCount--;
				}

				if (0 == otherHp) {
					units[otherBase + 0] = 0;
					cellUnit[otherY * mapWidth + otherX] = -1;
					enemyUnitCount--;
				}

				gold += enemyHits;

				// The attacker, if alive, is marked done; enemy attacks return to the enemy turn
				// loop and player attacks to the free cursor.
				if (enemyTurn) {
					if (0 != otherHp) {
						units[otherBase + 0] = 2;
					}
					mode = 8;
					return;
				}

				if (0 != hp) {
					units[base + 0] = 2;
				}
				mode = 0;
				return;
			}

			if (1 != battlePhase && 2 != battlePhase) {
				if (0 == battlePhase || 3 == battlePhase) {
					battlePhase++;
				}
			} else {
				// Phase 2 shows the losses of the side that was attacked and phase 3 those of the
				// attacker, each lasting three frames per hit; a side with no losses skips its
				// phase.
				if (enemyTurn && 1 == battlePhase || !enemyTurn && 2 == battlePhase) {
					phaseHits = playerHits;
				} else {
					phaseHits = enemyHits;
				}

				battlePhase++;
				phaseLengths[battlePhase] = phaseHits * 3;

				if (0 == phaseHits) {
					battlePhase++;

					if (3 == battlePhase) {
						if (enemyTurn) {
							phaseHits = enemyHits;
						} else {
							phaseHits = playerHits;
						}

						phaseLengths[battlePhase] = phaseHits * 3;
						return;
					}
				}
			}
		}
	}

	// Adds a neighbouring cell to the distance flood fill used for path finding
	final boolean tryExpandPath(int x, int y, int unitType, byte[] distance, byte[] queue, byte step, int slot) {
		// Plain breadth-first fill without movement costs or unit blocking; the special cell and
		// terrain 4 are closed to all, and terrain 3 only to type 0.
		if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
			int cell = y * mapWidth + x;

			if (cellUnit[cell] == -3) {
				return false;
			}

			int terrain;
			if ((terrain = mapData.terrainAt(x, y)) != 4 && 0 == distance[cell]) {
				if (terrain == 3 && unitType != 0) {
					return false;
				}

				distance[cell] = step;
				queue[slot] = (byte) x;
				queue[slot + mapWidth * mapHeight] = (byte) y;
				return true;
			}

			return false;
		}

		return false;
	}

	// Moves the selected unit to the reachable cell closest to the target cell
	final boolean findPathTo(byte fromX, byte fromY) {
		// moveRange receives distances from targetCell, starting at 1 there, which replaces any
		// highlight held in it.
		clearArray(moveRange);

		byte type = units[selectedUnit * 7 + 1];
		int cellCount = mapWidth * mapHeight;
		byte[] queue = new byte[cellCount * 2];
		// Fills distances outward from targetCell until fromCell gets one or no cell is left; units
		// don't block this fill.
		queue[0] = (byte) (targetCell % mapWidth);
		queue[cellCount] = (byte) (targetCell / mapWidth);

		byte step = 1;
		int fromCell = fromY * mapWidth + fromX;
		moveRange[targetCell] = 1;

		int end = 1;
		int levelEnd = 0;
		boolean reached = false;

		while (!reached && levelEnd != end) {
			int levelStart = levelEnd;
			levelEnd = end;
			step++;

			for (int i = levelStart; i < levelEnd; i++) {
				byte x = queue[i];
				byte y = queue[cellCount + i];

				if (tryExpandPath(x, y - 1, type, moveRange, queue, step, end)) {
					end++;
				}

				if (tryExpandPath(x + 1, y, type, moveRange, queue, step, end)) {
					end++;
				}

				if (tryExpandPath(x, y + 1, type, moveRange, queue, step, end)) {
					end++;
				}

				if (tryExpandPath(x - 1, y, type, moveRange, queue, step, end)) {
					end++;
				}

				// Stops as soon as the unit's own cell gets a distance, so only the area between
				// the target and the unit is filled.
				if (0 != moveRange[fromCell]) {
					reached = true;
					break;
				}
			}
		}

		byte[] reachable = new byte[mapWidth * mapHeight];
		// Among the free cells the unit can reach this turn, the one with the smallest distance
		// below the last layer's step is chosen. Example: reachable cells at distances 5 and 7
		// lead to the one at 5.
		computeMoveRange(reachable, selectedUnit, true);

		byte bestDistance = step;
		int bestCell = -1;

		for (int cell = mapWidth * mapHeight - 1; cell >= 0; cell--) {
			if (1 == reachable[cell] && moveRange[cell] != 0 && bestDistance > moveRange[cell]) {
				bestDistance = moveRange[cell];
				bestCell = cell;
			}
		}

		// No reachable cell is closer than the fill's last layer, so the caller marks the unit
		// done.
		if (-1 == bestCell) {
			return false;
		}

		moveUnitTo(selectedUnit, bestCell % mapWidth, bestCell / mapWidth);
		return true;
	}

	public final void drawSmsPrompt(Graphics g, int step) {
		g.setClip(0, 0, msgWidth, msgHeight);

		// Splits the prompt into lines of charsPerLine characters, 20 pixels apart; a 30-character
		// text gives lines of 9, 9, 9 and 3.
		if (step - 1 < smsTexts.length) {
			int length = smsTexts[step - 1].length();
			g.setColor(0, 0, 0);
			g.fillRect(0, msgTop - 30, 176, 20 * (length / charsPerLine + 1 + 40));
			g.setColor(255, 255, 255);

			int pos = 0;
			int line = 0;

			while (pos < length) {
				int count;

				if (length - pos > charsPerLine) {
					count = charsPerLine;
				} else {
					count = length - pos;
				}

				g.drawString(smsTexts[step - 1].substring(pos, pos + count), msgWidth >> 1, msgTop + 4 + line * 20 - 20, Graphics.HCENTER | Graphics.TOP);
				pos += charsPerLine;
				line++;
			}
		}

		g.setColor(0, 0, 0);
		g.fillRect(0, 128, 128, 128);
		g.setColor(255, 255, 255);
		// Left soft key label confirms sending, right soft key label declines, matching
		// handlePaymentKey.
		g.drawString("确定发送", 0, msgHeight, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("不发送", msgWidth, msgHeight, Graphics.BOTTOM | Graphics.RIGHT);
	}

	public final boolean checkPayment(int level) {
		try {
			// A step at or below paidLevel is accepted without opening the store.
			if (paidLevel >= level) {
				return true;
			}

			RecordStore store;
			byte[] record;

			// The first byte of record 1 in the paypoint store holds the highest paid step; a
			// value at least as high marks this step paid and caches it in paidLevel.
			if ((store = RecordStore.openRecordStore("paypoint", true)).getNumRecords() > 0
					&& (record = store.getRecord(1)) != null && record[0] >= level) {
				paidLevel = level;
				return true;
			}

			store.closeRecordStore();
		} catch (RecordStoreException e) {
		}

		return false;
	}

	/**
	 * Writes the paid step as a one-byte record 1, adding the record on the first save and
	 * overwriting it later.
	 */
	public static final void savePayment(byte level) {
		try {
			RecordStore store = RecordStore.openRecordStore("paypoint", true);
			byte[] record = new byte[1];
			record[0] = level;

			if (store.getNumRecords() <= 0) {
				store.addRecord(record, 0, 1);
			} else {
				store.setRecord(1, record, 0, 1);
			}

			store.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * Sends the text as one SMS; an IOException returns 0, and success records the current payStep
	 * as paid and returns 1.
	 */
	public static final int sendSms(String number, String text) {
		try {
			smsConnection = (MessageConnection) Connector.open(new StringBuffer().append("sms://").append(number).toString());
			TextMessage message = (TextMessage) smsConnection.newMessage("text");
			message.setPayloadText(text);
			smsConnection.send(message);
			smsConnection.close();
		} catch (IOException e) {
			return 0;
		}

		paidLevel = payStep;
		return 1;
	}

	public final void handlePaymentKey(int keyCode) {
		switch (keyCode) {
			// Declining resets the payment step, frees images and returns to the title.
			case -7:
				payStep = 0;
				showingPayment = false;
				releaseImages();
				setScreen((byte) 16);
				break;
			case -6:
			case -5:
				// Either confirm key sends the message; on success the prompt closes and the step
				// is stored, and a failed send is treated like declining.
				if (sendSms("00000", "PAYMENT_CODE") == 1) {
					showingPayment = false;
					savePayment(payStep);
					return;
				}

				payStep = 0;
				showingPayment = false;
				releaseImages();
				setScreen((byte) 16);
				return;
			default:
				break;
		}
	}
}
