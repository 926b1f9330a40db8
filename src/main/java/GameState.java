/*
 * Runs the game as a small state machine and holds the whole playfield: a tile grid, the player,
 * parallel enemy arrays and parallel timed-item arrays. A caller is expected to call exitState and
 * then enterState to move from state to nextState, and to drive updateState, handleInput,
 * handleFire and paintState, which dispatch on state. While playing, updatePlaying moves the
 * player, enemies and items in a fixed order, and checkWinLose sets nextState. Positions are
 * pixels, with column = x / 16 and row = (screenHeight - y) / 24 - 1, so row 0 sits at the bottom
 * and higher rows reach above the screen top, which applyScroll brings into view. Level, lives,
 * key, frame count, screen size, images and text panels are static GameCanvas fields shared with
 * this class.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameState {
	/**
	 * Owning canvas; this class writes its tableIndex and reads its state to choose the footer
	 * texts.
	 */
	public GameCanvas game;
	/**
	 * enterState copies this into state, so setting it from update or input code takes effect at
	 * the next transition rather than at once.
	 */
	public int        nextState;       // requested STATE_*
	public int        state;           // current STATE_*
	public boolean    bouncing;        // true while a bounce tile pushes the player up
	/**
	 * Read by updateWait once the wait screen has run; the menu sets it to 1.
	 */
	public int        exitMode;        // 0 = back to play, 1 = leave the game
	/**
	 * Index into the three-entry options array drawn by paintMenu; updateMenu keeps it between 3 -
	 * visibleOptions and 2.
	 */
	public int        menuIndex;
	/**
	 * The menu shows the last visibleOptions of its three entries; enterMenu sets 2, so entries 1
	 * and 2 are shown.
	 */
	public int        visibleOptions;
	/**
	 * Set to 0 or 1 by enterIntro; loadLevel2 to loadLevel4 choose their layout by it, and the
	 * other loaders ignore it.
	 */
	public int        variant = 0;     // which layout of a level is used
	/**
	 * Ticks of upward push left for the player, 6 px per tick; updatePlayerBounce sets 8 or 4.
	 */
	public int        bounceTimer = 0;
	/**
	 * Start offsets of the game-over image, reset by enterGameOver and moved 4 px per paint by
	 * paintGameOver.
	 */
	public int        gameOverX = -55;
	public int        gameOverY = 128;
	/**
	 * Score at the last level completion; restoreLevel copies it back into score.
	 */
	public int        savedScore = 0;
	/**
	 * Top y of the level-complete image; paintBanner slides it down from -42.
	 */
	public int        bannerY = -42;

	// level map
	public int[][] tiles;
	/**
	 * Rows of tiles, indexed [row][col]; row 0 is the bottom row at y = screenHeight - 24, each
	 * higher row is 24 px up and each column 16 px wide. Level 1 uses 5 rows, the others 8.
	 */
	public int rowCount;
	/**
	 * screenWidth / 16; the level loaders write columns 0 to 7, so it has to be at least 8.
	 */
	public int colCount;
	/**
	 * Collectable tiles (kinds 33, 34, 36 and 41) counted by countItems at level load;
	 * checkWinLose compares coinsCollected with it.
	 */
	public int itemCount = 0;

	// player
	public int playerX;
	/**
	 * playerX above is the left edge in pixels and wraps between -16 and screenWidth; playerY is
	 * the top edge and equals rowY(row) while the player stands on a row.
	 */
	public int playerY;
	/**
	 * Chooses the frame in drawPlayer; 15 marks a fall and is tested by handlePlayerInput, and 20
	 * switches to drawFlicker.
	 */
	public int playerPose;
	/**
	 * Ticks left during which enemy contact costs no life; 50 after resetPlayer and 40 after a
	 * hit, counted down in updatePlaying.
	 */
	public int hitCooldown;
	/**
	 * Pixels per player step and per fall tick; resetPlayer sets 4.
	 */
	public int moveStep;
	/**
	 * Movement permissions rebuilt by updatePlayerCollisions on each playing tick and cleared
	 * again by dropPlayer while falling.
	 */
	public boolean canMoveLeft;
	public boolean canMoveRight;
	public boolean canClimbUp;
	public boolean canClimbDown;
	/**
	 * False while the player stands column-aligned on a kind-30 tile; set by dropPlayer.
	 */
	public boolean supported;

	// enemies
	public int[] enemyX;
	/**
	 * enemyX above and the arrays from here to enemyTurned share one index and the length chosen
	 * in allocEnemies.
	 */
	public int[] enemyY;
	public int[] enemyPose;
	/**
	 * Next move for moveEnemy: 18 left, 19 right, 20 up, 21 down; 22 is set while stunned and
	 * matches no move.
	 */
	public int[] enemyAction;
	/**
	 * Position captured on even frames, so checkEnemyFall can tell on odd frames whether the enemy
	 * moved.
	 */
	public int[] prevEnemyX;
	public int[] prevEnemyY;
	/**
	 * Pixels per enemy step; allocEnemies sets 1.
	 */
	public int enemySpeed;
	public boolean[] enemyCanMoveLeft;
	public boolean[] enemyCanMoveRight;
	public boolean[] enemyCanClimbUp;
	public boolean[] enemyCanClimbDown;
	public boolean[] enemySupported;
	/**
	 * A stunned enemy takes action 22, which moveEnemy ignores, and costs no life on contact while
	 * lives remain.
	 */
	public boolean[] enemyStunned;
	/**
	 * Patrol direction flag for chooseEnemyMove: set on reaching the bottom row, cleared on
	 * reaching the top row.
	 */
	public boolean[] enemyTurned;
	/**
	 * Step of the three-paint blink in drawFlicker.
	 */
	public int flickerFrame = 0;
	public int score = 0;
	/**
	 * Collectable tiles cleared so far; fireAtTile adds one per fully cleared tile and countItems
	 * resets it.
	 */
	public int coinsCollected;
	/**
	 * Stun ticks left per enemy; 50 for the first stun after allocEnemies and 30 for later ones.
	 */
	public int[] stunTimer;
	/**
	 * Ticks of upward push left per enemy, 6 px each.
	 */
	public int[] enemyBounceTimer;

	// power-ups
	public int[] enemyKind;
	/**
	 * enemyKind above and the arrays from here to enemyAnimTicks are indexed by item, not by
	 * enemy, and share the length set by the loadItems methods; enemyKind holds kinds 41 to 45.
	 * This array and enemyStartY hold the item's cell in pixels.
	 */
	public int[] enemyStartX;
	public int[] enemyStartY;
	/**
	 * True for kinds 43 to 45, which checkPowerPickup stores for later; items with false act on
	 * contact in checkItemContact.
	 */
	public boolean[] enemyFlying;
	public int[] enemyMode;
	/**
	 * Ticks an item may stay shown; 100 at start, one less per tick while shown.
	 */
	public int[] enemyHealth;
	/**
	 * Value of timeCounter at which the item appears; initItems sets 120 to 300 in steps of 20.
	 */
	public int[] enemyTimeout;
	/**
	 * Paints of vanishing animation left for the item.
	 */
	public int[] enemyAnimTicks;

	/**
	 * Blink toggle shared by the vanishing animations of the items.
	 */
	public int animToggle = 0;
	/**
	 * Ticks since the last item appeared, held at 200; updateItemTimers resets it.
	 */
	public int timeCounter = 0;
	public int shieldTimer = 0;  // shield power-up timer (ticks)
	public int pendingPower;     // tile kind of the collected power-up waiting to be used
	/**
	 * Vertical shift set by applyScroll; the HUD and sky subtract it so they stay fixed on screen.
	 */
	public int scrollY = 0;
	public int jumpTimer = 0;    // jump power-up ticks
	/**
	 * Left x of the images[13] layer drifting in drawSky; it starts at the right screen edge.
	 */
	public int cloudX = GameCanvas.screenWidth;

	/**
	 * state -1 matches no STATE_* value, so the first enterState sees a change and, unless
	 * gameStarted is set, runs the intro entry.
	 */
	public GameState(GameCanvas game){
        this.game = game;
        state     = -1;
        nextState = STATE_INTRO;
        exitMode  = 0;
    }

	// === Core ======================================================================================
	public final void enterState() {
		// Runs the entry action of nextState and commits it as state. Nothing happens when
		// nextState equals state or while GameCanvas.gameStarted is true; the request then stays
		// pending in nextState. STATE_PLAYING has no case here and switches without an entry
		// action.
		if (nextState == state) {
			return;
		}
		
		if (GameCanvas.gameStarted) {
			return;
		}
		
		// Every state begins with its own frame count, so frame-based timeouts such as updateIntro
		// (more than 1) and updateWait (more than 10) count from the entry.
		GameCanvas.frameCount = 0;
		
		switch (nextState) {
			case STATE_INTRO:
				enterIntro();
				// restoreLevel runs after enterIntro because the level loaders read the variant
				// that enterIntro has just chosen.
				restoreLevel();
				break;
			case STATE_GAME_OVER:
				enterGameOver();
				break;
			case STATE_ALL_DONE:
				enterAllDone();
				break;
			case STATE_LOST_LIFE:
				enterLostLife();
				break;
			case STATE_BANNER:
				enterBanner();
				break;
			case STATE_WAIT:
				enterWait();
				break;
			case STATE_MENU:
				enterMenu();
				break;
		}

		// Committed last, so the entry actions above still run while state holds the old value.
		state = nextState;
	}

	/**
	 * Runs the exit action of the current state. It has to be called before enterState, which
	 * overwrites state; called afterwards it sees no change and does nothing. It shares
	 * enterState's early returns.
	 */
	public final void exitState() {
		if (nextState==state) return;
		
		if (GameCanvas.gameStarted) {
			return;
		}
		
		switch (state) {
			case STATE_INTRO:
				exitIntro();
				break;
			case STATE_GAME_OVER:
				exitGameOver();
				break;
			case STATE_ALL_DONE:
				exitAllDone();
				break;
			case STATE_LOST_LIFE:
				exitLostLife();
				break;
			case STATE_BANNER:
				exitBanner();
				break;
			case STATE_WAIT:
				exitWait();
				break;
		}
	}

	/**
	 * Advances the current state by one tick. The result is -1 or a code for the caller (1 from
	 * updateIntro, 3 from updatePlaying, 4 from updateGameOver and updateAllDone, 5 or 3 from
	 * updateWait, 1 or 5 from updateMenu); state changes go through nextState instead.
	 */
	public final int updateState()
	{
		switch (state) {
			case STATE_INTRO:
				return updateIntro();
			case STATE_PLAYING:
				return updatePlaying();
			case STATE_GAME_OVER:
				return updateGameOver();
			case STATE_ALL_DONE:
				return updateAllDone();
			case STATE_LOST_LIFE:
				return updateLostLife();
			case STATE_BANNER:
				return updateBanner();
			case STATE_WAIT:
				return updateWait();
			case STATE_MENU:
				int result = updateMenu();
				// A menu result equal to STATE_PLAYING is turned into a state request and the
				// caller gets -1.
				if (result == STATE_PLAYING) {
					nextState = result;
					return -1;
				}
				return result;
		}
		return -1;
	}

	/**
	 * Draws the current state with its own painter; a state with no case, such as the initial -1,
	 * draws nothing.
	 */
	public final void paintState(Graphics g) {
		switch (state) {
			case STATE_INTRO:
				paintIntro(g);
				break;
			case STATE_PLAYING:
				paintPlaying(g);
				break;
			case STATE_GAME_OVER:
				paintGameOver(g);
				break;
			case STATE_ALL_DONE:
				paintAllDone(g);
				break;
			case STATE_LOST_LIFE:
				paintLostLife(g);
				break;
			case STATE_BANNER:
				paintBanner(g);
				break;
			case STATE_WAIT:
				paintWait(g);
				break;
			case STATE_MENU:
				paintMenu(g);
				break;
		}
	}

	/**
	 * Routes polled key handling by state; during play this is the same handlePlayerInput that
	 * updatePlaying already calls.
	 */
	public final void handleInput() {
		switch (state) {
			case STATE_INTRO:
				handleIntroInput();
				break;
			case STATE_PLAYING:
				handlePlayerInput();
				break;
			case STATE_GAME_OVER:
				handleGameOverInput();
				break;
			case STATE_ALL_DONE:
				handleAllDoneInput();
				break;
			case STATE_LOST_LIFE:
				handleLostLifeInput();
				break;
			case STATE_BANNER:
				handleBannerInput();
				break;
			case STATE_WAIT:
				handleWaitInput();
				break;
			case STATE_MENU:
				handleMenuInput();
				break;
		}
	}

	/**
	 * Routes the fire action by state; during play key code 1 and Canvas.KEY_NUM3 act on the tile
	 * at the player via fireAtTile.
	 */
	public final void handleFire() {
		switch (state) {
			case STATE_INTRO:
				handleIntroFire();
				break;
			case STATE_PLAYING:
				handlePlayingFire();
				break;
			case STATE_GAME_OVER:
				handleGameOverFire();
				break;
			case STATE_ALL_DONE:
				handleAllDoneFire();
				break;
			case STATE_LOST_LIFE:
				handleLostLifeFire();
				break;
			case STATE_BANNER:
				handleBannerFire();
				break;
			case STATE_WAIT:
				handleWaitFire();
				break;
			case STATE_MENU:
				handleMenuFire();
				break;
		}
	}

	/**
	 * State ids compared directly with state and nextState; they need only differ from each other
	 * and from the initial -1.
	 */
	public static final int STATE_INTRO        = 50;
	public static final int STATE_PLAYING      = 51;
	public static final int STATE_GAME_OVER    = 52;
	public static final int STATE_ALL_DONE  = 53;
	public static final int STATE_LOST_LIFE    = 54;
	public static final int STATE_BANNER = 55;
	public static final int STATE_MENU = 59;
	public static final int STATE_WAIT = 57;

	// ===== intro ==========================================================
	private final void enterIntro() {
		// randomInt(2) gives 0 or 1, picking one of the two layouts of levels 2 to 4.
		variant = randomInt(2);
	}

	private final void exitIntro() {
	}

	private final int updateIntro() {
		// Leaves the intro once frameCount, reset to 0 on entry, exceeds 1. Setting gameStarted
		// makes enterState and exitState return early while it stays set, so the STATE_PLAYING
		// request waits for that flag to clear.
		if (GameCanvas.frameCount > 1) {
			GameCanvas.gameStarted = true;
			game.tableIndex = 1;
			nextState = STATE_PLAYING;
			return 1;
		}
		return -1;
	}

	private final void paintIntro(Graphics g) {

	}

	private final void handleIntroInput() {
		// A key requests play without touching gameStarted or returning a code to the caller.
		if (GameCanvas.keyCode != 0) {
			nextState = STATE_PLAYING;
		}
	}

	private final void handleIntroFire() {
	}

	public final void restoreLevel() {
    	// Reloads the level for the current mode, then restores the score saved at the last
    	// completion, so a restart keeps earlier levels' points; savedScore is 0 before any level
    	// is completed.
    	resetLevel();
    	score = savedScore;
    }

	private final void clearPending() {

	}

	// ===== Playing ===========================================================================================================
	private final int updatePlaying() {
		// Key code 10 ends the tick at once: nothing moves, the key is consumed so it acts once,
		// gameStarted is set and 3 goes to the caller.
		switch (GameCanvas.keyCode) {
			case 10:
				GameCanvas.gameStarted = true;
				GameCanvas.keyCode = 0;
				return 3;
			default:
				// Order matters. The bounce runs first so bouncing is current before input.
				// Collision flags are rebuilt before dropPlayer, which may clear them again while
				// falling, so input cannot move a falling player.
				updatePlayerBounce();
				updatePlayerCollisions();
				dropPlayer();
				handlePlayerInput();
				updateEnemies();
				// Item timers run before the pickup checks, so an item that appears on this tick
				// can be taken on the same tick.
				updateItemTimers();
				checkItemContact();
				checkPowerPickup();
				// timeCounter stops at 200. Item timeouts are compared against it for equality in
				// updateItemTimers.
				if (timeCounter < 200) {
					timeCounter++;
				}
				if (hitCooldown > 0) {
					hitCooldown--;
				}
				if (shieldTimer > 0) {
					shieldTimer--;
				}
				// The jump power-up lifts the player 6 px per tick; applyPower starts it at 8
				// ticks, 48 px, which is two rows.
				if (jumpTimer > 0) {
					playerY -= 6;
					jumpTimer--;
				}
				// Runs last so it sees this tick's pickups, hits and cleared tiles.
				checkWinLose();
				break;
		}
		return -1;
	}

	/**
	 * Draws the scrolled world, then removes the shift and draws a footer of two text lines taken
	 * from panel 0.
	 */
	private final void paintPlaying(Graphics g) {
		// applyScroll translates the Graphics, so it has to run before the world parts are drawn
		// for them to share one shift.
		applyScroll(g);

		drawSky(g);
		drawTiles(g);
		drawHud(g);
		drawEnemies(g);
		drawItems(g);
		drawPlayer(g);
		
		// Undoes the scroll so the footer is placed in screen coordinates.
		g.translate(0, -scrollY);

		// footer texts from the text panel
		String a = "", b = "";
        // Panel 0 is read line by line from its start, so the skip counts below pick lines: 13 and
        // 14 when game.state is 3, otherwise 10 and 12.
        GameCanvas.panels[0].rewind();
        
        if (game.state == 3) {
        	// The panel holds either byte lines or char lines; both branches read the same line
        	// positions.
        	if (!GameCanvas.panels[0].isUnicode()) {
                for (int i = 0; i < 12; i++) {
                	GameCanvas.panels[0].readByteLine();
                }
                a = new String(GameCanvas.panels[0].readByteLine());
                b = new String(GameCanvas.panels[0].readByteLine());
            } else {
            	for (int i = 0; i < 12; i++) {
            		GameCanvas.panels[0].readCharLine();
                }
                a = new String(GameCanvas.panels[0].readCharLine());
                b = new String(GameCanvas.panels[0].readCharLine());
            }
        }else{
        	if (!GameCanvas.panels[0].isUnicode()) {
                for (int i = 0; i < 9; i++) {
                	GameCanvas.panels[0].readByteLine();
                }
                a = new String(GameCanvas.panels[0].readByteLine());
                new String(GameCanvas.panels[0].readByteLine());
                b = new String(GameCanvas.panels[0].readByteLine());
        	}else{
        		for (int i = 0; i < 9; i++) {
                	GameCanvas.panels[0].readCharLine();
                }
                a = new String(GameCanvas.panels[0].readCharLine());
                new String(GameCanvas.panels[0].readCharLine());
                b = new String(GameCanvas.panels[0].readCharLine());
        	}
        }

        // Resets the clip left by the last sprite so the footer can reach the screen corners.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    	g.setColor(255, 255, 255);
    	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    	g.setFont(font);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT; the second string is right-aligned by
        // subtracting its width from the screen width.
        g.drawString(a, 0, GameCanvas.screenHeight - font.getHeight(), 20);
        g.drawString(b, GameCanvas.screenWidth - font.stringWidth(b), GameCanvas.screenHeight - font.getHeight(), 20);
        g.setFont(Font.getDefaultFont());	
	}

	/**
	 * Applies the held key to the player. While a bounce runs nothing here reacts, not even the
	 * menu key. An accepted step flips the pose between two frames, so holding a key animates the
	 * walk or climb.
	 */
	private final void handlePlayerInput() {
		if (bouncing)
			return;

		switch (GameCanvas.keyCode) {
			case 1:
			case Canvas.KEY_NUM3:
				// Fire and key 3 alternate between poses 18 and 19. Any other pose starts at 18.
				if (playerPose == 18) {
					playerPose = 19;
				} else if (playerPose == 19) {
					playerPose = 18;
				} else {
					playerPose = 18;
				}
				break;
			case 2:
				// Climbing up needs canClimbUp, which updatePlayerCollisions sets only on a
				// climbable tile with the player aligned to its column.
				if (canClimbUp) {
					playerY -= moveStep;
					if (playerPose == 13) {
						playerPose = 14;
					} else if (playerPose == 14) {
						playerPose = 13;
					} else {
						playerPose = 13;
					}
				}
				// Called even when the climb was refused, so the press also aligns the player with
				// a nearby climbable column.
				snapToTile(-1, playerRow(), playerCol());
				break;
			case 3:
				// Key code 3 opens the menu; clearing keyCode keeps updateMenu from seeing the
				// same press.
				nextState = STATE_MENU;
				GameCanvas.keyCode = 0;
				break;
			case 4:
				// Moving left is gated by canMoveLeft. updatePlayerCollisions sets it only when
				// the player is aligned to a row, or at the right edge next to tile 30.
				if (!bouncing && canMoveLeft) {
					playerX -= moveStep;
					if (playerPose == 9) {
						playerPose = 10;
					} else if (playerPose == 10) {
						playerPose = 9;
					} else {
						playerPose = 9;
					}
				}
				// Pose 15 is the falling pose set by dropPlayer, so a falling player is not pulled
				// onto a row.
				if (playerPose != 15) {
					snapToRow(playerRow());
				}
				// Leaving past the left edge re-enters from the right: at moveStep 4, x goes 0,
				// -4, ..., -16, then -20, which wraps to screenWidth.
				if (playerX < -16)
					playerX = GameCanvas.screenWidth;
				break;
			case 6:
				// Moving right is gated by canMoveRight, the mirror of the left-move rule.
				if (!bouncing && canMoveRight) {
					playerX += moveStep;
					if (playerPose == 11) {
						playerPose = 12;
					} else if (playerPose == 12) {
						playerPose = 11;
					} else {
						playerPose = 11;
					}
				}
				if (playerPose != 15) {
					snapToRow(playerRow());
				}
				// Mirror wrap: reaching screenWidth moves the player to -16, just off the left
				// edge.
				if (playerX >= GameCanvas.screenWidth)
					playerX = -16;
				break;
			case 8:
				// Climbing down needs canClimbDown, which is set when the tile in the row below is
				// climbable.
				if (canClimbDown) {
					playerY += moveStep;
					if (playerPose == 13) {
						playerPose = 14;
					} else if (playerPose == 14) {
						playerPose = 13;
					} else {
						playerPose = 13;
					}
				}
				// Same alignment as for climbing up, but toward a climbable column in the row
				// below.
				snapToTileBelow(-1, playerRow(), playerCol());
				break;
			case Canvas.KEY_NUM1:
				// Key 1 uses the stored power-up, if there is one.
				applyPower();
				break;
		}
	}

	private final void handlePlayingFire() {
		// Fire keys change the tile at the player's position, while handlePlayerInput flips the
		// pose for the same keys.
		switch (GameCanvas.keyCode) {
			case 1:
			case Canvas.KEY_NUM3:
				fireAtTile();
				break;
		}
	}

	// ===== game over ===========================================================
	private final void enterGameOver() {
		// Resets the image start positions so each game over animates from the same place.
		gameOverY = 128;
		gameOverX = -55;
	}

	private final void exitGameOver() {
		
	}

	private final int updateGameOver() {
		// A key ends the game-over screen: the score goes to GameCanvas.score, tableIndex is set
		// to 0 and 4 goes to the caller.
		if (GameCanvas.keyCode != 0) {
			GameCanvas.score = score;
			game.tableIndex = 0;
			return 4;
		}
		return -1;
	}

	private final void paintGameOver(Graphics g) {
		// Fills a solid background, redraws the sky and tiles, and slides images[17] up from y
		// 128.
		g.setColor(142, 223, 247);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		
		drawSky(g);
		drawTiles(g);
		
		// Both offsets move 4 px per paint and stop past their limits. For example, gameOverY goes
		// 128, 124, and so on, and stops at 48, the first value not above 50.
		if (gameOverX<25) {
			gameOverX += 4;
		}
		if (gameOverY>50) {
			gameOverY -= 4;
		}
		g.setClip(12,gameOverY,99,41);
		g.drawImage(GameCanvas.images[17], 12, gameOverY, 20);		
	}

	private final void handleGameOverInput() {
		
	}

	private final void handleGameOverFire() {

	}

	// ===== all levels done ===========================================================
	private final void enterAllDone() {

	}

	private final void exitAllDone() {

	}

	private final int updateAllDone() {
		// Same exit as updateGameOver: a key hands the score over and returns 4.
		if (GameCanvas.keyCode != 0) {
			GameCanvas.score = score;
			game.tableIndex = 0;
			return 4;
		}
		return -1;
	}

	private final void paintAllDone(Graphics g) {
		// Animates the final screen once per paint: a row of frame-1 tiles at y 60, a walker
		// moving right 4 px per paint with a second sprite 40 px ahead, and images[18] below.
		drawSky(g);
		for (int i = 0; i < colCount; i++) {
			g.setClip(i * 16, 60, 16, 24);
			g.drawImage(GameCanvas.images[3], i * 16 - 16, 60, 20);
		}
		// the player runs across the screen with a follower behind
		if (playerX > GameCanvas.screenWidth + 48) {
			playerX = -48;
		} else {
			playerX += 4;
		}
		// Poses 11 and 12 alternate on each paint and choose the frames; another pose is set to 11
		// and draws no walker on that paint.
		if (playerPose == 11) {
			g.setClip(playerX, 60, 16, 24);
			g.drawImage(GameCanvas.images[4], playerX - 176, 60, 20);
			g.setClip(playerX + 40, 60, 16, 24);
			g.drawImage(GameCanvas.images[4], playerX + 40 - 32, 60, 20);
			playerPose = 12;
		} else if (playerPose == 12) {
			g.setClip(playerX, 60, 16, 24);
			g.drawImage(GameCanvas.images[4], playerX - 192, 60, 20);
			g.setClip(playerX + 14, 60, 20, 24);
			g.drawImage(GameCanvas.images[11], playerX + 14, 65, 20);
			g.drawImage(GameCanvas.images[11], playerX + 14 + 5, 67, 20);
			g.drawImage(GameCanvas.images[11], playerX + 14 + 10, 69, 20);
			g.setClip(playerX + 40, 60, 16, 24);
			g.drawImage(GameCanvas.images[4], playerX + 40 - 48, 60, 20);
			playerPose = 11;
		} else {
			playerPose = 11;
		}
		g.setClip(17, 85, 93, 42);
		g.drawImage(GameCanvas.images[18], 17, 85, 20);
	}

	private final void handleAllDoneInput() {

	}

	private final void handleAllDoneFire() {

	}

	// ===== lost life ===========================================================

	private final void enterLostLife() {
		// The life is taken on entry, so handleLostLifeInput sees the new count.
		GameCanvas.lives--;
	}

	private final void exitLostLife() {

	}

	private final int updateLostLife() {
		return -1;
	}

	private final void paintLostLife(Graphics g) {
		g.setColor(0,0,0);
		g.drawString("STATE_LOSTLIFE",10,10,20);
	}

	private final void handleLostLifeInput() {
		// A key continues: lives below 0 after the decrement in enterLostLife end the game,
		// otherwise play resumes. Entering with 0 lives leaves -1 and leads to game over.
		if (GameCanvas.keyCode == 0) return;
		if (GameCanvas.lives < 0) {
			nextState = STATE_GAME_OVER;
			return;
		}
		nextState = STATE_PLAYING;
	}

	private final void handleLostLifeFire() {

	}

	// ===== level complete ===========================================================
	private final void enterBanner() {
		// Entry advances GameCanvas.mode to the next level, snapshots the score for restoreLevel
		// and loads that level at once, so paintBanner already shows the new tiles.
		bannerY = -42;
		GameCanvas.mode++;
		savedScore = score;
		resetLevel();
	}

	private final void exitBanner() {

	}

	private final int updateBanner() {
		return -1;
	}

	private final void paintBanner(Graphics g) {
		drawSky(g);
		drawTiles(g);
		
		// bannerY moves 4 px per paint from -42 and stops at 46, the first value not below 43.
		if (bannerY<43) {
			bannerY += 4;
		}
		
		g.setClip(18,bannerY,93,42);
		g.drawImage(GameCanvas.images[18], 18, bannerY, 20);
	}

	private final void handleBannerInput() {
		// A key continues; a mode above 5 means the fifth level is done, so the final screen
		// follows instead of play.
		if (GameCanvas.keyCode == 0) return;
		if (GameCanvas.mode>5) {
			nextState = STATE_ALL_DONE;
		}else{
			nextState = STATE_PLAYING;	
		}
	}

	private final void handleBannerFire() {

	}

	// ===== wait screen ===========================================================
	private final void enterWait() {
		GameCanvas.frameCount = 0;
	}

	private final void exitWait() {

	}

	private final int updateWait()
	{
		// Waits until more than 10 frames have passed, then acts on exitMode: 0 resumes play and
		// returns 5, 1 returns 3; another value keeps returning -1.
		if (GameCanvas.frameCount > 10) {
			if (exitMode == 0) {
				nextState = STATE_PLAYING;
				return 5;
			}
			if (exitMode == 1) {
				clearPending();
				return 3;
			}
		}
		return -1;
	}

	private final void paintWait(Graphics g) {
		GameCanvas.panels[0].rewind();
                
        String a;
        if (!GameCanvas.panels[0].isUnicode()) {
        	for (int i = 0; i < 12; i++) {
        		GameCanvas.panels[0].readByteLine();
            }
            a = new String(GameCanvas.panels[0].readByteLine());
        }else{
        	for (int i = 0; i < 12; i++) {
        		GameCanvas.panels[0].readCharLine();
            }
            a = new String(GameCanvas.panels[0].readCharLine());
        }
        a += "...";

		g.setColor(255, 255, 255);
		g.fillRect(10, ((GameCanvas.screenHeight - 3 * Font.getDefaultFont().getHeight()) >> 1), GameCanvas.screenWidth - 20, 3 * Font.getDefaultFont().getHeight());

		g.setColor(0, 0, 0);
		g.drawRect(10, ((GameCanvas.screenHeight - 3 * Font.getDefaultFont().getHeight()) >> 1), GameCanvas.screenWidth - 20, 3 * Font.getDefaultFont().getHeight());

		g.drawString(a,(GameCanvas.screenWidth-Font.getDefaultFont().stringWidth(a))>>1, (GameCanvas.screenHeight-Font.getDefaultFont().getHeight())>>1, 20);
	}

	private final void handleWaitInput() {

	}

	private final void handleWaitFire() {

	}

	// ===== menu ===========================================================
	private final void enterMenu() {
		// Starts on entry 1 of 0 to 2, with the last two entries visible.
		menuIndex = 1;
		visibleOptions = 2;
	}

	private final int updateMenu() {
		// Key codes 1 and 10 select: entry 0 asks for the wait screen with exitMode 1, entry 1
		// sets tableIndex 0 and returns 1, entry 2 resumes play. Key code 3 resumes directly. Keys
		// are cleared after use so a press acts once.
		switch (GameCanvas.keyCode) {
			case 1:
			case 10:
				GameCanvas.keyCode = 0;
				switch (menuIndex) {
					case 0:
						exitMode = 1;
						nextState = STATE_WAIT;
						return 5;
					case 1:
						clearPending();
						game.tableIndex = 0;
						return 1;
					case 2:
						nextState = STATE_PLAYING;
						return 5;
					default:
						return -1;
				}
			case 3:
				GameCanvas.keyCode = 0;
				nextState = STATE_PLAYING;
				return 5;
			case 4:
				GameCanvas.keyCode = 0;
				// Key code 4 steps left but not past the first visible entry, 3 - visibleOptions;
				// with 2 visible the index stays between 1 and 2.
				if (menuIndex > 3-visibleOptions) {
					menuIndex--;
				}
				break;
			case 6:
				GameCanvas.keyCode = 0;
				// Key code 6 steps right up to entry 2, the last one.
				if (menuIndex < 2) {
					menuIndex++;
				}
				break;
		}
		return -1;
	}

	private final void paintMenu(Graphics g) {
		// Draws a white screen with the two footer lines, then the visible options side by side in
		// a framed box with the selected one inverted.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    	g.setColor(255, 255, 255);
    	g.fillRect(0,0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		
		String a = "", b = "";
        GameCanvas.panels[0].rewind();
        
        if (!GameCanvas.panels[0].isUnicode()) {
            for (int i = 0; i < 12; i++) {
                GameCanvas.panels[0].readByteLine();
            }
            a = new String(GameCanvas.panels[0].readByteLine());
            b = new String(GameCanvas.panels[0].readByteLine());
        } else {
            for (int i = 0; i < 12; i++) {
                GameCanvas.panels[0].readCharLine();
            }
            a = new String(GameCanvas.panels[0].readCharLine());
            b = new String(GameCanvas.panels[0].readCharLine());
        }

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    	g.setColor(0, 0, 0);
    	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    	g.setFont(font);
        g.drawString(a, 0, GameCanvas.screenHeight - font.getHeight(), 20);
        g.drawString(b, GameCanvas.screenWidth - font.stringWidth(b), GameCanvas.screenHeight - font.getHeight(), 20);
        g.setFont(Font.getDefaultFont());	

		String[] options = new String[3];

		GameCanvas.panels[0].rewind();
        		
        		if (!GameCanvas.panels[0].isUnicode()) {
        			for (int i = 0; i < 11; i++) {
                        GameCanvas.panels[0].readByteLine();
                    }
                options[1] = new String(GameCanvas.panels[0].readByteLine());
				options[0] = new String(GameCanvas.panels[0].readByteLine());
				options[2] = new String(GameCanvas.panels[0].readByteLine());
        		}else{
        			for (int i = 0; i < 11; i++) {
                        GameCanvas.panels[0].readCharLine();
                    }
        			options[1] = new String(GameCanvas.panels[0].readCharLine());
        			options[0] = new String(GameCanvas.panels[0].readCharLine());
        			options[2] = new String(GameCanvas.panels[0].readCharLine());
        		}

		// gap spreads the free width evenly: with screenWidth 128 and two options 30 and 40 px
		// wide, gap is (128 - 70) / 3 = 19.
		int gap = 0;

		for (int i = 3 - visibleOptions; i < 3; i++) {
			gap += Font.getDefaultFont().stringWidth(options[i]);
		}

		gap = (GameCanvas.screenWidth - gap) / (visibleOptions + 1);
		
		g.setColor(255, 255, 255);
		// The box is inset by half a gap on each side; in that example it starts at x 9 and is 109
		// px wide.
		g.fillRect(gap>>1, ((GameCanvas.screenHeight - 3 * Font.getDefaultFont().getHeight()) >> 1), GameCanvas.screenWidth - gap, 3 * Font.getDefaultFont().getHeight());

		g.setColor(0, 0, 0);
		g.drawRect(gap>>1, ((GameCanvas.screenHeight - 3 * Font.getDefaultFont().getHeight()) >> 1), GameCanvas.screenWidth - gap, 3 * Font.getDefaultFont().getHeight());

		// selectedX starts at the first visible option and adds each earlier option's width plus a
		// gap; in the example menuIndex 2 gives 19 + 19 + 30 = 68, the x where that option is
		// drawn below.
		int selectedX = gap;

		for (int i = 3-visibleOptions; i < menuIndex; i++) {
			selectedX += gap + Font.getDefaultFont().stringWidth(options[i]);
		}
		
		int p = gap;
		
		g.setColor(0, 0, 0);
		for (int i = 3 - visibleOptions; i < 3; i++) {
			g.setColor(0, 0, 0);
			g.drawString(options[i], p, ((GameCanvas.screenHeight - Font.getDefaultFont().getHeight()) >> 1), 20);
			p += gap + Font.getDefaultFont().stringWidth(options[i]);
		}
		
		// A black box 2 px larger than the selected text, with the same text redrawn in white over
		// it, marks the selection.
		g.fillRect(selectedX - 2, ((GameCanvas.screenHeight - Font.getDefaultFont().getHeight()) >> 1) - 2, (Font.getDefaultFont().stringWidth(options[menuIndex])) + 4, Font.getDefaultFont().getHeight() + 4);

		g.setColor(255, 255, 255);
		g.drawString(options[menuIndex], selectedX, ((GameCanvas.screenHeight - Font.getDefaultFont().getHeight()) >> 1), 20);
	}

	private final void handleMenuInput() {

	}

	private final void handleMenuFire() {

	}

//-----------------------------helpers func-------------------------------

	public final int randomInt(int max) {
		// Gives 0 to max - 1: the remainder of nextInt by max keeps the sign of nextInt with a
		// magnitude below max, and Math.abs removes the sign. A max of 0 throws
		// ArithmeticException.
		return Math.abs(GameCanvas.random.nextInt()%max);
	}
	
	//-------------------------------------------------
	//---------------logic-----------------------------
	//-------------------------------------------------

    public final void resetLevel() {
        // Clears per-level state and loads the layout, enemies and items for GameCanvas.mode 1 to
        // 5; another mode leaves the previous arrays in place. resetPlayer also restores lives to
        // 3, so lives do not carry over between levels. The item loaders run last because
        // initItems places items on kind-31 tiles of the new layout.
        scrollY = 0;
        pendingPower = 0;
        cloudX = GameCanvas.screenWidth;
        resetPlayer();
        switch (GameCanvas.mode) {
            case 1:
                loadLevel1();
                setupTwoEnemies();
                loadItemsA();
                break;
            case 2:
                loadLevel2();
                setupTwoEnemiesAlt();
                loadItemsB();
                break;
            case 3:
                loadLevel3();
                setupThreeEnemies();
                loadItemsC();
                break;
            case 4:
                loadLevel4();
                setupFourEnemies();
                loadItemsD();
                break;
            case 5:
                loadLevel5();
                setupFiveEnemies();
                loadItemsE();
                break;
        }
    }

    public final void loadLevel1() {
        // Fills the 5-row map of level 1 row by row from the bottom; columns past 7 stay 0, which
        // drawTiles leaves blank.
        rowCount = 5;
        colCount = GameCanvas.screenWidth / 16;
        tiles = new int[rowCount][colCount];
        tiles[0][0] = 32;
        tiles[0][1] = 33;
        tiles[0][2] = 31;
        tiles[0][3] = 39;
        tiles[0][4] = 31;
        tiles[0][5] = 31;
        tiles[0][6] = 39;
        tiles[0][7] = 31;
        tiles[1][0] = 31;
        tiles[1][1] = 30;
        tiles[1][2] = 30;
        tiles[1][3] = 40;
        tiles[1][4] = 39;
        tiles[1][5] = 39;
        tiles[1][6] = 33;
        tiles[1][7] = 39;
        tiles[2][0] = 31;
        tiles[2][1] = 41;
        tiles[2][2] = 33;
        tiles[2][3] = 31;
        tiles[2][4] = 40;
        tiles[2][5] = 40;
        tiles[2][6] = 30;
        tiles[2][7] = 41;
        tiles[3][0] = 30;
        tiles[3][1] = 42;
        tiles[3][2] = 31;
        tiles[3][3] = 32;
        tiles[3][4] = 33;
        tiles[3][5] = 40;
        tiles[3][6] = 30;
        tiles[3][7] = 42;
        tiles[4][0] = 33;
        tiles[4][1] = 31;
        tiles[4][2] = 30;
        tiles[4][3] = 30;
        tiles[4][4] = 30;
        tiles[4][5] = 31;
        tiles[4][6] = 33;
        tiles[4][7] = 32;

        // Counted after the layout is complete, so itemCount matches this level.
        countItems();
    }

    public final void loadLevel2() {
        // Level 2 in two layouts chosen by variant; a variant other than 0 or 1 leaves the grid at
        // 0 and skips countItems.
        rowCount = 8;
        colCount = GameCanvas.screenWidth / 16;
        tiles = new int[rowCount][colCount];
        switch (variant) {
            case 0:
                tiles[0][0] = 32;
                tiles[0][1] = 32;
                tiles[0][2] = 39;
                tiles[0][3] = 32;
                tiles[0][4] = 33;
                tiles[0][5] = 39;
                tiles[0][6] = 32;
                tiles[0][7] = 31;
                tiles[1][0] = 31;
                tiles[1][1] = 33;
                tiles[1][2] = 39;
                tiles[1][3] = 30;
                tiles[1][4] = 30;
                tiles[1][5] = 39;
                tiles[1][6] = 33;
                tiles[1][7] = 31;
                tiles[2][0] = 30;
                tiles[2][1] = 30;
                tiles[2][2] = 39;
                tiles[2][3] = 33;
                tiles[2][4] = 31;
                tiles[2][5] = 39;
                tiles[2][6] = 30;
                tiles[2][7] = 30;
                tiles[3][0] = 33;
                tiles[3][1] = 32;
                tiles[3][2] = 31;
                tiles[3][3] = 30;
                tiles[3][4] = 30;
                tiles[3][5] = 31;
                tiles[3][6] = 39;
                tiles[3][7] = 33;
                tiles[4][0] = 30;
                tiles[4][1] = 33;
                tiles[4][2] = 39;
                tiles[4][3] = 31;
                tiles[4][4] = 33;
                tiles[4][5] = 30;
                tiles[4][6] = 40;
                tiles[4][7] = 30;
                tiles[5][0] = 30;
                tiles[5][1] = 32;
                tiles[5][2] = 32;
                tiles[5][3] = 30;
                tiles[5][4] = 30;
                tiles[5][5] = 39;
                tiles[5][6] = 31;
                tiles[5][7] = 30;
                tiles[6][0] = 31;
                tiles[6][1] = 33;
                tiles[6][2] = 30;
                tiles[6][3] = 30;
                tiles[6][4] = 30;
                tiles[6][5] = 39;
                tiles[6][6] = 33;
                tiles[6][7] = 31;
                tiles[7][0] = 30;
                tiles[7][1] = 30;
                tiles[7][2] = 31;
                tiles[7][3] = 34;
                tiles[7][4] = 32;
                tiles[7][5] = 32;
                tiles[7][6] = 30;
                tiles[7][7] = 30;
                countItems();
                break;
            case 1:
                tiles[0][0] = 32;
                tiles[0][1] = 39;
                tiles[0][2] = 31;
                tiles[0][3] = 39;
                tiles[0][4] = 31;
                tiles[0][5] = 39;
                tiles[0][6] = 31;
                tiles[0][7] = 31;
                tiles[1][0] = 41;
                tiles[1][1] = 32;
                tiles[1][2] = 39;
                tiles[1][3] = 31;
                tiles[1][4] = 30;
                tiles[1][5] = 33;
                tiles[1][6] = 39;
                tiles[1][7] = 31;
                tiles[2][0] = 42;
                tiles[2][1] = 30;
                tiles[2][2] = 33;
                tiles[2][3] = 39;
                tiles[2][4] = 31;
                tiles[2][5] = 30;
                tiles[2][6] = 33;
                tiles[2][7] = 39;
                tiles[3][0] = 31;
                tiles[3][1] = 30;
                tiles[3][2] = 30;
                tiles[3][3] = 33;
                tiles[3][4] = 39;
                tiles[3][5] = 31;
                tiles[3][6] = 31;
                tiles[3][7] = 33;
                tiles[4][0] = 32;
                tiles[4][1] = 33;
                tiles[4][2] = 30;
                tiles[4][3] = 30;
                tiles[4][4] = 33;
                tiles[4][5] = 39;
                tiles[4][6] = 30;
                tiles[4][7] = 32;
                tiles[5][0] = 30;
                tiles[5][1] = 30;
                tiles[5][2] = 30;
                tiles[5][3] = 30;
                tiles[5][4] = 30;
                tiles[5][5] = 33;
                tiles[5][6] = 39;
                tiles[5][7] = 30;
                tiles[6][0] = 31;
                tiles[6][1] = 30;
                tiles[6][2] = 30;
                tiles[6][3] = 39;
                tiles[6][4] = 31;
                tiles[6][5] = 31;
                tiles[6][6] = 33;
                tiles[6][7] = 39;
                tiles[7][0] = 31;
                tiles[7][1] = 34;
                tiles[7][2] = 32;
                tiles[7][3] = 33;
                tiles[7][4] = 30;
                tiles[7][5] = 30;
                tiles[7][6] = 32;
                tiles[7][7] = 31;
                countItems();
                break;
        }
    }

    public final void loadLevel3() {
        // Level 3, with the same two-layout scheme as loadLevel2.
        rowCount = 8;
        colCount = GameCanvas.screenWidth / 16;
        tiles = new int[rowCount][colCount];
        switch (variant) {
            case 0:
                tiles[0][0] = 32;
                tiles[0][1] = 31;
                tiles[0][2] = 39;
                tiles[0][3] = 33;
                tiles[0][4] = 44;
                tiles[0][5] = 33;
                tiles[0][6] = 32;
                tiles[0][7] = 31;
                tiles[1][0] = 39;
                tiles[1][1] = 32;
                tiles[1][2] = 41;
                tiles[1][3] = 31;
                tiles[1][4] = 31;
                tiles[1][5] = 32;
                tiles[1][6] = 33;
                tiles[1][7] = 31;
                tiles[2][0] = 31;
                tiles[2][1] = 33;
                tiles[2][2] = 42;
                tiles[2][3] = 30;
                tiles[2][4] = 30;
                tiles[2][5] = 39;
                tiles[2][6] = 32;
                tiles[2][7] = 31;
                tiles[3][0] = 31;
                tiles[3][1] = 33;
                tiles[3][2] = 42;
                tiles[3][3] = 30;
                tiles[3][4] = 33;
                tiles[3][5] = 40;
                tiles[3][6] = 31;
                tiles[3][7] = 31;
                tiles[4][0] = 39;
                tiles[4][1] = 31;
                tiles[4][2] = 32;
                tiles[4][3] = 32;
                tiles[4][4] = 41;
                tiles[4][5] = 31;
                tiles[4][6] = 33;
                tiles[4][7] = 44;
                tiles[5][0] = 40;
                tiles[5][1] = 31;
                tiles[5][2] = 31;
                tiles[5][3] = 33;
                tiles[5][4] = 42;
                tiles[5][5] = 33;
                tiles[5][6] = 31;
                tiles[5][7] = 31;
                tiles[6][0] = 31;
                tiles[6][1] = 30;
                tiles[6][2] = 30;
                tiles[6][3] = 33;
                tiles[6][4] = 42;
                tiles[6][5] = 30;
                tiles[6][6] = 39;
                tiles[6][7] = 31;
                tiles[7][0] = 30;
                tiles[7][1] = 31;
                tiles[7][2] = 31;
                tiles[7][3] = 34;
                tiles[7][4] = 36;
                tiles[7][5] = 34;
                tiles[7][6] = 31;
                tiles[7][7] = 30;
                countItems();
                break;
            case 1:
                tiles[0][0] = 32;
                tiles[0][1] = 33;
                tiles[0][2] = 39;
                tiles[0][3] = 32;
                tiles[0][4] = 32;
                tiles[0][5] = 39;
                tiles[0][6] = 33;
                tiles[0][7] = 31;
                tiles[1][0] = 39;
                tiles[1][1] = 31;
                tiles[1][2] = 31;
                tiles[1][3] = 33;
                tiles[1][4] = 33;
                tiles[1][5] = 32;
                tiles[1][6] = 39;
                tiles[1][7] = 30;
                tiles[2][0] = 33;
                tiles[2][1] = 39;
                tiles[2][2] = 33;
                tiles[2][3] = 32;
                tiles[2][4] = 31;
                tiles[2][5] = 33;
                tiles[2][6] = 39;
                tiles[2][7] = 33;
                tiles[3][0] = 30;
                tiles[3][1] = 41;
                tiles[3][2] = 32;
                tiles[3][3] = 33;
                tiles[3][4] = 34;
                tiles[3][5] = 31;
                tiles[3][6] = 39;
                tiles[3][7] = 30;
                tiles[4][0] = 30;
                tiles[4][1] = 42;
                tiles[4][2] = 30;
                tiles[4][3] = 39;
                tiles[4][4] = 32;
                tiles[4][5] = 33;
                tiles[4][6] = 31;
                tiles[4][7] = 30;
                tiles[5][0] = 30;
                tiles[5][1] = 42;
                tiles[5][2] = 31;
                tiles[5][3] = 39;
                tiles[5][4] = 34;
                tiles[5][5] = 41;
                tiles[5][6] = 30;
                tiles[5][7] = 30;
                tiles[6][0] = 30;
                tiles[6][1] = 36;
                tiles[6][2] = 31;
                tiles[6][3] = 39;
                tiles[6][4] = 30;
                tiles[6][5] = 42;
                tiles[6][6] = 30;
                tiles[6][7] = 30;
                tiles[7][0] = 30;
                tiles[7][1] = 30;
                tiles[7][2] = 30;
                tiles[7][3] = 31;
                tiles[7][4] = 36;
                tiles[7][5] = 32;
                tiles[7][6] = 30;
                tiles[7][7] = 30;
                countItems();
                break;
        }
    }

    public final void loadLevel4() {
        // Level 4, with the same two-layout scheme as loadLevel2.
        rowCount = 8;
        colCount = GameCanvas.screenWidth / 16;
        tiles = new int[rowCount][colCount];
        switch (variant) {
            case 0:
                tiles[0][0] = 32;
                tiles[0][1] = 41;
                tiles[0][2] = 39;
                tiles[0][3] = 32;
                tiles[0][4] = 31;
                tiles[0][5] = 34;
                tiles[0][6] = 34;
                tiles[0][7] = 41;
                tiles[1][0] = 30;
                tiles[1][1] = 42;
                tiles[1][2] = 40;
                tiles[1][3] = 34;
                tiles[1][4] = 39;
                tiles[1][5] = 44;
                tiles[1][6] = 30;
                tiles[1][7] = 42;
                tiles[2][0] = 34;
                tiles[2][1] = 41;
                tiles[2][2] = 36;
                tiles[2][3] = 39;
                tiles[2][4] = 34;
                tiles[2][5] = 31;
                tiles[2][6] = 41;
                tiles[2][7] = 31;
                tiles[3][0] = 30;
                tiles[3][1] = 42;
                tiles[3][2] = 34;
                tiles[3][3] = 40;
                tiles[3][4] = 32;
                tiles[3][5] = 31;
                tiles[3][6] = 42;
                tiles[3][7] = 30;
                tiles[4][0] = 39;
                tiles[4][1] = 31;
                tiles[4][2] = 30;
                tiles[4][3] = 40;
                tiles[4][4] = 30;
                tiles[4][5] = 30;
                tiles[4][6] = 31;
                tiles[4][7] = 44;
                tiles[5][0] = 34;
                tiles[5][1] = 41;
                tiles[5][2] = 31;
                tiles[5][3] = 40;
                tiles[5][4] = 34;
                tiles[5][5] = 32;
                tiles[5][6] = 30;
                tiles[5][7] = 31;
                tiles[6][0] = 31;
                tiles[6][1] = 42;
                tiles[6][2] = 32;
                tiles[6][3] = 40;
                tiles[6][4] = 30;
                tiles[6][5] = 34;
                tiles[6][6] = 36;
                tiles[6][7] = 34;
                tiles[7][0] = 32;
                tiles[7][1] = 32;
                tiles[7][2] = 30;
                tiles[7][3] = 34;
                tiles[7][4] = 36;
                tiles[7][5] = 30;
                tiles[7][6] = 31;
                tiles[7][7] = 31;
                countItems();
                break;
            case 1:
                tiles[0][0] = 32;
                tiles[0][1] = 33;
                tiles[0][2] = 39;
                tiles[0][3] = 31;
                tiles[0][4] = 31;
                tiles[0][5] = 31;
                tiles[0][6] = 33;
                tiles[0][7] = 31;
                tiles[1][0] = 31;
                tiles[1][1] = 31;
                tiles[1][2] = 39;
                tiles[1][3] = 33;
                tiles[1][4] = 31;
                tiles[1][5] = 31;
                tiles[1][6] = 31;
                tiles[1][7] = 39;
                tiles[2][0] = 34;
                tiles[2][1] = 34;
                tiles[2][2] = 31;
                tiles[2][3] = 30;
                tiles[2][4] = 30;
                tiles[2][5] = 36;
                tiles[2][6] = 41;
                tiles[2][7] = 40;
                tiles[3][0] = 31;
                tiles[3][1] = 30;
                tiles[3][2] = 30;
                tiles[3][3] = 30;
                tiles[3][4] = 30;
                tiles[3][5] = 41;
                tiles[3][6] = 42;
                tiles[3][7] = 40;
                tiles[4][0] = 31;
                tiles[4][1] = 30;
                tiles[4][2] = 30;
                tiles[4][3] = 30;
                tiles[4][4] = 41;
                tiles[4][5] = 42;
                tiles[4][6] = 42;
                tiles[4][7] = 40;
                tiles[5][0] = 31;
                tiles[5][1] = 30;
                tiles[5][2] = 30;
                tiles[5][3] = 30;
                tiles[5][4] = 42;
                tiles[5][5] = 42;
                tiles[5][6] = 42;
                tiles[5][7] = 40;
                tiles[6][0] = 31;
                tiles[6][1] = 30;
                tiles[6][2] = 30;
                tiles[6][3] = 30;
                tiles[6][4] = 42;
                tiles[6][5] = 42;
                tiles[6][6] = 42;
                tiles[6][7] = 40;
                tiles[7][0] = 31;
                tiles[7][1] = 30;
                tiles[7][2] = 36;
                tiles[7][3] = 31;
                tiles[7][4] = 34;
                tiles[7][5] = 32;
                tiles[7][6] = 34;
                tiles[7][7] = 36;
                countItems();
                break;
        }
    }

    public final void loadLevel5() {
        // Level 5 has a single layout and ignores variant.
        rowCount = 8;
        colCount = GameCanvas.screenWidth / 16;
        tiles = new int[rowCount][colCount];
        tiles[0][0] = 32;
        tiles[0][1] = 39;
        tiles[0][2] = 34;
        tiles[0][3] = 44;
        tiles[0][4] = 34;
        tiles[0][5] = 32;
        tiles[0][6] = 39;
        tiles[0][7] = 31;
        tiles[1][0] = 39;
        tiles[1][1] = 31;
        tiles[1][2] = 30;
        tiles[1][3] = 31;
        tiles[1][4] = 31;
        tiles[1][5] = 34;
        tiles[1][6] = 31;
        tiles[1][7] = 41;
        tiles[2][0] = 40;
        tiles[2][1] = 34;
        tiles[2][2] = 30;
        tiles[2][3] = 34;
        tiles[2][4] = 39;
        tiles[2][5] = 32;
        tiles[2][6] = 30;
        tiles[2][7] = 42;
        tiles[3][0] = 31;
        tiles[3][1] = 34;
        tiles[3][2] = 44;
        tiles[3][3] = 31;
        tiles[3][4] = 34;
        tiles[3][5] = 31;
        tiles[3][6] = 39;
        tiles[3][7] = 31;
        tiles[4][0] = 39;
        tiles[4][1] = 32;
        tiles[4][2] = 31;
        tiles[4][3] = 39;
        tiles[4][4] = 31;
        tiles[4][5] = 31;
        tiles[4][6] = 34;
        tiles[4][7] = 31;
        tiles[5][0] = 31;
        tiles[5][1] = 30;
        tiles[5][2] = 34;
        tiles[5][3] = 36;
        tiles[5][4] = 34;
        tiles[5][5] = 31;
        tiles[5][6] = 30;
        tiles[5][7] = 39;
        tiles[6][0] = 31;
        tiles[6][1] = 31;
        tiles[6][2] = 34;
        tiles[6][3] = 39;
        tiles[6][4] = 36;
        tiles[6][5] = 31;
        tiles[6][6] = 32;
        tiles[6][7] = 39;
        tiles[7][0] = 34;
        tiles[7][1] = 34;
        tiles[7][2] = 36;
        tiles[7][3] = 36;
        tiles[7][4] = 36;
        tiles[7][5] = 34;
        tiles[7][6] = 34;
        tiles[7][7] = 31;

        countItems();
    }

    public final void resetPlayer() {
         // Puts the player at column 0 on the bottom row in pose 11, with 50 ticks of hit immunity
         // and no shield, and resets lives to 3.
         playerX = 0;
         playerY = GameCanvas.screenHeight - 24;
         playerPose = 11;
         hitCooldown = 50;
         moveStep = 4;
         shieldTimer = 0;
         GameCanvas.lives = 3;
    }

    public final void allocEnemies(int count) {
         // Creates fresh enemy arrays of the given length, dropping the previous level's enemies,
         // and starts each enemy in pose 11, supported and not stunned.
         enemyX = new int[count];
         enemyY = new int[count];
         prevEnemyX = new int[count];
         prevEnemyY = new int[count];
         stunTimer = new int[count];
         enemyPose = new int[count];
         enemyAction = new int[count];
         enemyBounceTimer = new int[count];
         enemyCanClimbDown = new boolean[count];
         enemyCanClimbUp = new boolean[count];
         enemyCanMoveLeft = new boolean[count];
         enemyCanMoveRight = new boolean[count];
         enemyStunned = new boolean[count];
         enemySupported = new boolean[count];
         enemyTurned = new boolean[count];
         enemySpeed = 1;
        for (int i = 0; i < enemyPose.length; i++) {
            enemyPose[i] = 11;
            enemyStunned[i] = false;
            enemyTurned[i] = false;
            enemySupported[i] = true;
            stunTimer[i] = 50;
            // -100 keeps an odd-frame comparison in checkEnemyFall from matching a real position
            // before an even frame has recorded one.
            prevEnemyX[i] = -100;
            prevEnemyY[i] = -100;
        }
    }

    public final void setupTwoEnemies() {
        // Places enemies at fixed pixels rather than through rowY. With screenHeight 128 the y
        // values fall on row bases: 104 is row 0, 56 row 2, 32 row 3, -40 row 6 and -64 row 7, the
        // last two above the screen top.
        allocEnemies(2);
        enemyX[0] = 0;
        enemyY[0] = 56;
        enemyX[1] = 48;
        enemyY[1] = 32;
    }

    public final void setupTwoEnemiesAlt() {
        // Two enemies for level 2, one on the bottom row in column 7 and one at the top row.
        allocEnemies(2);
        enemyX[0] = 112;
        enemyY[0] = 104;
        enemyX[1] = 48;
        enemyY[1] = -64;
    }

    public final void setupThreeEnemies() {
        // Three enemies for level 3; x 112 is column 7, the rightmost of the eight filled columns.
        allocEnemies(3);
        enemyX[0] = 112;
        enemyY[0] = 56;
        enemyX[1] = 0;
        enemyY[1] = 32;
        enemyX[2] = 112;
        enemyY[2] = -40;
    }

    public final void setupFourEnemies() {
        // Four enemies for level 4, three of them in column 7.
        allocEnemies(4);
        enemyX[0] = 112;
        enemyY[0] = 104;
        enemyX[1] = 112;
        enemyY[1] = 56;
        enemyX[2] = 0;
        enemyY[2] = -40;
        enemyX[3] = 112;
        enemyY[3] = -64;
    }

    public final void setupFiveEnemies() {
        // Five enemies for level 5; index 0 is the one updateEnemies sends after the player.
        allocEnemies(5);
        enemyX[0] = 112;
        enemyY[0] = 104;
        enemyX[1] = 0;
        enemyY[1] = 56;
        enemyX[2] = 112;
        enemyY[2] = 56;
        enemyX[3] = 0;
        enemyY[3] = -40;
        enemyX[4] = 112;
        enemyY[4] = -64;
    }

    // Coordinate helpers
    public final int columnX(int colIndex) { return 16 * colIndex; }
    /**
     * Top y of a row: rowY(0) is screenHeight - 24 and each higher row is 24 px up, so with
     * screenHeight 128 rowY(7) is -64, above the screen.
     */
    public final int rowY(int rowIndex) { return GameCanvas.screenHeight - (rowIndex + 1) * 24; }

    public final void drawTiles(Graphics g) {
        // Draws every cell clipped to 16 x 24 px, choosing a 16 px frame of the strip images[3] by
        // shifting the image left: kind 30 is frame 0, 31 frame 1, up to 42 frame 12, then 44
        // frame 13, 43 and 46 frame 14 and 45 frame 15. Kind 0 draws nothing.
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < colCount; j++) {

                int tx = columnX(j);
                int ty = rowY(i);
                g.setClip(tx, ty, 16, 24);

                switch (tiles[i][j]) {
                    case 30:
                        g.drawImage(GameCanvas.images[3], tx, ty, 20);
                        break;
                    case 31:
                        g.drawImage(GameCanvas.images[3], tx - 16, ty, 20);
                        break;
                    case 32:
                        g.drawImage(GameCanvas.images[3], tx - 32, ty, 20);
                        break;
                    case 33:
                        g.drawImage(GameCanvas.images[3], tx - 48, ty, 20);
                        break;
                    case 34:
                        g.drawImage(GameCanvas.images[3], tx - 64, ty, 20);
                        break;
                    case 35:
                        g.drawImage(GameCanvas.images[3], tx - 80, ty, 20);
                        break;
                    case 36:
                        g.drawImage(GameCanvas.images[3], tx - 96, ty, 20);
                        break;
                    case 37:
                        g.drawImage(GameCanvas.images[3], tx - 112, ty, 20);
                        break;
                    case 38:
                        g.drawImage(GameCanvas.images[3], tx - 128, ty, 20);
                        break;
                    case 39:
                        g.drawImage(GameCanvas.images[3], tx - 144, ty, 20);
                        break;
                    case 40:
                        g.drawImage(GameCanvas.images[3], tx - 160, ty, 20);
                        break;
                    case 41:
                        g.drawImage(GameCanvas.images[3], tx - 176, ty, 20);
                        break;
                    case 42:
                        g.drawImage(GameCanvas.images[3], tx - 192, ty, 20);
                        break;
                    case 43:
                    case 46:
                        g.drawImage(GameCanvas.images[3], tx - 224, ty, 20);
                        break;
                    case 44:
                        g.drawImage(GameCanvas.images[3], tx - 208, ty, 20);
                        break;
                    case 45:
                        g.drawImage(GameCanvas.images[3], tx - 240, ty, 20);
                        break;
                    // cleared tiles sparkle once, then turn into plain tiles
                    case 100:
                        // The tile is rewritten while painting, so the sparkle shows for a single
                        // paint.
                        drawSparkle(g, tx, ty);
                        tiles[i][j] = 31;
                        break;
                    case 101:
                        drawSparkle(g, tx, ty);
                        tiles[i][j] = 31;
                        break;
                    case 102:
                        drawSparkle(g, tx, ty);
                        tiles[i][j] = 31;
                        break;
                    case 103:
                        drawSparkle(g, tx, ty);
                        tiles[i][j] = 31;
                        break;
                    case 104:
                        drawSparkle(g, tx, ty);
                        // Kind 104 marks blocks opened by convertBlocks and turns into kind 30, so
                        // the player and enemies can then fall through that cell.
                        tiles[i][j] = 30;
                        break;
                }
            }
        }
    }

    // tiles 39..42 can be climbed
    public final void updatePlayerCollisions() {
        // Starts from no permission and grants moves by the rules below; later rules take some
        // back, so their order matters.
        canClimbDown = false;
        canMoveLeft = false;
        canMoveRight = false;
        canClimbUp = false;

        int col = playerCol();
        int row = playerRow();

        // The row below and the current row are read only for inner rows, which keeps row - 1 and
        // row + 1 in range.
        if (row > 0 && row < rowCount - 1) {
            // A climbable tile in row - 1, the row below, lets the player climb down.
            if (tiles[row - 1][col] == 39 || tiles[row - 1][col] == 41 || tiles[row - 1][col] == 40 || tiles[row - 1][col] == 42) {
                canClimbDown = true;
            }
            if (tiles[row][col] == 39 || tiles[row][col] == 41 || tiles[row][col] == 40 || tiles[row][col] == 42) {
                canClimbUp = true;
                // Standing on a climbable tile at least 4 px above its row base also allows
                // climbing down: with screenHeight 128, row 2 has base 56, so y 52 qualifies and y
                // 53 to 56 do not.
                if (playerY <= rowY(row) - 4) {
                    canClimbDown = true;
                }
            }
        }

        // Horizontal moves need the feet exactly on a row line: with screenHeight 128, y 80 gives
        // 48 % 24 = 0, while y 78 gives 50 % 24 = 2 and blocks walking.
        if ((GameCanvas.screenHeight - playerY) % 24 == 0) {
            canMoveLeft = true;
            canMoveRight = true;
        }

        // In the outer columns a kind-30 neighbour allows walking inward even off a row line;
        // these reads need colCount of at least 2.
        if (col == 0) {
            if (tiles[row][col + 1] == 30) {
                canMoveRight = true;
            }
        }
        if (col == colCount - 1) {
            if (tiles[row][col - 1] == 30) {
                canMoveLeft = true;
            }
        }

        // In the bottom row only kinds 39 and 41 allow climbing, in both directions.
        if (row == 0) {
            if (tiles[row][col] == 39 || tiles[row][col] == 41) {
                canClimbUp = true;
                canClimbDown = true;
            }
        }

        // In the top row the tile below decides climbing down, mirroring the inner-row rule.
        if (row == rowCount - 1) {
            switch (tiles[row - 1][col]) {
                case 39:
                case 40:
                case 41:
                case 42:
                    canClimbDown = true;
                    break;
            }
        }

        // vertical moves only when aligned to a column
        if (playerX % 16 != 0) {
            canClimbDown = false;
            canClimbUp = false;
        }

        // On the bottom row there is no lower row to climb to.
        if (playerY >= GameCanvas.screenHeight - 24) {
            canClimbDown = false;
        }

        // At or above the top row's base climbing up stops: with 8 rows and screenHeight 128 that
        // is y -64.
        if (playerY <= GameCanvas.screenHeight - (rowCount * 24)) {
            canClimbUp = false;
        }
        // A kind-45 tile beside the player blocks the way. On the left it blocks only with the
        // player exactly at its column start: in column 3, x 48 gives 48 - 32 = 16 and blocks,
        // while x 50 gives 18 and does not.
        if (col > 0 && col < colCount - 1) {
            if (tiles[row][col + 1] == 45) {
                canMoveRight = false;
            }
            if (tiles[row][col - 1] == 45 && (playerX - columnX(col - 1)) <= 16) {
                canMoveLeft = false;
            }
        }
    }

	/**
	 * Enemy version of the player's collision rules, setting the enemy's own movement flags. Rows
	 * are checked with 1 px tolerance instead of 4.
	 */
	public final void updateEnemyCollisions(int intNr) {
		// Rebuilt from scratch per tick like the player's flags; here there is no column-alignment
		// rule for climbing and no kind-45 blocking.
		enemyCanClimbDown[intNr] = false;
		enemyCanMoveLeft[intNr] = false;
		enemyCanMoveRight[intNr] = false;
		enemyCanClimbUp[intNr] = false;

		int col = enemyCol(intNr);
		int row = enemyRow(intNr);

		if (row > 0 && row < rowCount - 1) {
			if (tiles[row - 1][col] == 39 || tiles[row - 1][col] == 41 || tiles[row - 1][col] == 40 || tiles[row - 1][col] == 42) {
				enemyCanClimbDown[intNr] = true;
			}
			if (tiles[row][col] == 39 || tiles[row][col] == 41 || tiles[row][col] == 40 || tiles[row][col] == 42) {
				enemyCanClimbUp[intNr] = true;
				// With 1 px tolerance an enemy on row 2 (base 56 at screenHeight 128) may climb
				// down from y 55 or higher.
				if (enemyY[intNr] <= rowY(row) - 1) {
					enemyCanClimbDown[intNr] = true;
				}
			}
		}

		// Horizontal moves need the enemy exactly on a row line, as for the player.
		if ((GameCanvas.screenHeight - enemyY[intNr]) % 24 == 0) {
			enemyCanMoveLeft[intNr] = true;
			enemyCanMoveRight[intNr] = true;
		}

		if (row == 0) {
			if (tiles[row][col] == 39 || tiles[row][col] == 41) {
				enemyCanClimbUp[intNr] = true;
				enemyCanClimbDown[intNr] = true;
			}
		}

		if (row == rowCount - 1) {
			switch (tiles[row - 1][col]) {
				case 39:
				case 40:
				case 41:
				case 42:
					enemyCanClimbDown[intNr] = true;
					break;
			}
		}

		if (enemyY[intNr] >= GameCanvas.screenHeight - 24) {
			enemyCanClimbDown[intNr] = false;
		}

		if (enemyY[intNr] <= GameCanvas.screenHeight - (rowCount * 24)) {
			enemyCanClimbUp[intNr] = false;
		}

		// an enemy standing exactly on a trap tile gets stunned for good
		if (tiles[enemyRow(intNr)][enemyCol(intNr)] == 43
				&& (enemyX[intNr] == columnX(enemyCol(intNr)))
				&& (enemyY[intNr] == rowY(enemyRow(intNr)))) {
			enemyStunned[intNr] = true;
			// Counting down from Integer.MAX_VALUE by one per tick in updateEnemyStun, this stun
			// does not run out in practice.
			stunTimer[intNr] = Integer.MAX_VALUE;
			// Kind 46 draws like 43 but no longer triggers, so a trap catches one enemy.
			tiles[enemyRow(intNr)][enemyCol(intNr)] = 46;
		}
	}

	private final void drawPlayer(Graphics g) {
		// Clips to the player's 16 x 24 cell and shows one frame of the strip images[4] chosen by
		// pose; poses 21 and 22 swap to each other on every paint, and an unknown pose draws
		// nothing.
		g.setClip(playerX, playerY, 16, 24);
		switch (playerPose) {
			case 9:
				g.drawImage(GameCanvas.images[4], playerX - 160, playerY, 20);
				break;
			case 10:
				g.drawImage(GameCanvas.images[4], playerX - 144, playerY, 20);
				break;
			case 11:
				g.drawImage(GameCanvas.images[4], playerX - 192, playerY, 20);
				break;
			case 12:
				g.drawImage(GameCanvas.images[4], playerX - 176, playerY, 20);
				break;
			case 13:
				g.drawImage(GameCanvas.images[4], playerX - 208, playerY, 20);
				break;
			case 14:
				g.drawImage(GameCanvas.images[4], playerX - 224, playerY, 20);
				break;
			case 15:
				g.drawImage(GameCanvas.images[4], playerX - 240, playerY, 20);
				break;
			case 16:
				g.drawImage(GameCanvas.images[4], playerX - 352, playerY, 20);
				break;
			case 17:
				g.drawImage(GameCanvas.images[4], playerX - 368, playerY, 20);
				break;
			case 18:
				g.drawImage(GameCanvas.images[4], playerX - 288, playerY, 20);
				break;
			case 19:
				g.drawImage(GameCanvas.images[4], playerX - 304, playerY, 20);
				break;
			case 20: // flicker after being hit
				drawFlicker(g);
				break;
			case 21:
				g.drawImage(GameCanvas.images[4], playerX - 320, playerY, 20);
				playerPose = 22;
				break;
			case 22:
				g.drawImage(GameCanvas.images[4], playerX - 336, playerY, 20);
				playerPose = 21;
				break;
			case 23:
				g.drawImage(GameCanvas.images[4], playerX - 256, playerY, 20);
				break;
			case 24:
				g.drawImage(GameCanvas.images[4], playerX - 272, playerY, 20);
				break;
		}
	}

	public final void drawFlicker(Graphics g) {
		// Blinks over three paints: the frame at offset 256, the frame at offset 272, then
		// nothing, so the player flashes while pose 20 lasts, which is until input sets another
		// pose.
		if (flickerFrame == 0) {
			g.drawImage(GameCanvas.images[4], playerX - 256, playerY, 20);
			flickerFrame = 1;
		} else if (flickerFrame == 1) {
			g.drawImage(GameCanvas.images[4], playerX - 272, playerY, 20);
			flickerFrame = 2;
		} else if (flickerFrame == 2) {
			flickerFrame = 0;
		}
	}

	private final void drawEnemies(Graphics g) {
		// Enemies use the first frames of the same strip as the player, offsets 0 to 128; pose 15
		// is the falling frame and 16 and 17 the stun frames from updateEnemyStun.
		for (int i = 0 ; i < enemyX.length; i++) {
			g.setClip(enemyX[i], enemyY[i], 16, 24);
			switch (enemyPose[i]) {
				case 9:
					g.drawImage(GameCanvas.images[4], enemyX[i] - 16, enemyY[i], 20);
					break;
				case 10:
					g.drawImage(GameCanvas.images[4], enemyX[i], enemyY[i], 20);
					break;
				case 11:
					g.drawImage(GameCanvas.images[4], enemyX[i] - 48, enemyY[i], 20);
					break;
				case 12:
					g.drawImage(GameCanvas.images[4], enemyX[i] - 32, enemyY[i], 20);
					break;
				case 13:
					g.drawImage(GameCanvas.images[4], enemyX[i] - 64, enemyY[i], 20);
					break;
				case 14:
					g.drawImage(GameCanvas.images[4], enemyX[i] - 80, enemyY[i], 20);
					break;
				case 15:
					g.drawImage(GameCanvas.images[4], enemyX[i] - 96, enemyY[i], 20);
					break;
				case 16:
					g.drawImage(GameCanvas.images[4], enemyX[i] - 112, enemyY[i], 20);
					break;
				case 17:
					g.drawImage(GameCanvas.images[4], enemyX[i] - 128, enemyY[i], 20);
					break;
			}
		}
	}

	public final void updateEnemies() {
		// Per enemy and tick: flags first, then bounce and fall, which may override them, then
		// stun, which replaces the action with 22, then the move and the hit test, and last the
		// choice of the next action, which moveEnemy carries out on the following tick.
		for (int i = 0; i < enemyX.length; i++) {
			updateEnemyCollisions(i);
			updateEnemyBounce(i);
			updateEnemyFall(i);
			updateEnemyStun(i);
			moveEnemy(i);
			checkPlayerHit(i);

			// the first enemy chases the player, the others patrol
			if (i == 0) {
				updateEnemyLeader(i);
			} else {
				chooseEnemyMove(i);
			}
			checkEnemyFall(i);
		}
	}

	public final void checkEnemyFall(int intNr) {
        // Puts an enemy that dropped below the screen back in the bottom-left cell, then runs a
        // stuck test over pairs of frames.
        if (enemyY[intNr] > GameCanvas.screenHeight) {
            enemyX[intNr] = 0;
            enemyY[intNr] = GameCanvas.screenHeight - 24;
        }
        // an enemy that has not moved for a frame is treated as stuck
        if (GameCanvas.frameCount % 2 == 0) {
            prevEnemyX[intNr] = enemyX[intNr];
            prevEnemyY[intNr] = enemyY[intNr];
        } else if (GameCanvas.frameCount % 2 == 1) {
            if (enemyAction[intNr] != 22 && !enemyStunned[intNr]) {
                if (prevEnemyX[intNr] == enemyX[intNr] && prevEnemyY[intNr] == enemyY[intNr]) {
                    // A patroller caught between row lines, or the chaser stuck in the player's
                    // column on another y, is stunned, moved to the bottom-left cell and scores
                    // 50. With screenHeight 128, an enemy recorded at (48, 70) on frame 4 and
                    // still there on frame 5 qualifies, since (128 - 70) % 24 is 10.
                    if (intNr != 0 && ((GameCanvas.screenHeight - enemyY[intNr]) % 24 != 0)) {
                        enemyStunned[intNr] = true;
                        enemyX[intNr] = 0;
                        enemyY[intNr] = GameCanvas.screenHeight - 24;
                        score += 50;
                    } else if (intNr == 0) {
                        if (enemyY[intNr] != playerY && enemyX[intNr] == playerX) {
                            enemyStunned[intNr] = true;
                            enemyX[intNr] = 0;
                            enemyY[intNr] = GameCanvas.screenHeight - 24;
                            score += 50;
                        }
                    }
                }
            }
        }
    }

	public final void chooseEnemyMove(int intNr) {
		// Patrol rule for enemies other than index 0. Without enemyTurned the enemy climbs down
		// where it can and walks right otherwise; reaching the bottom row sets the flag, and it
		// then climbs up where it can and walks left otherwise until the top row clears it. Both
		// blocks can run in one call: an unturned enemy on the bottom row gets an action from the
		// first block that the second overwrites.
		if ((enemyY[intNr] == GameCanvas.screenHeight - (rowCount * 24)) || !enemyTurned[intNr]) {
			enemyTurned[intNr] = false;
			if (!enemyCanClimbDown[intNr]) {
				enemyAction[intNr] = 19;
			} else {
				enemyAction[intNr] = 21;
			}
		}
		if ((enemyY[intNr] == GameCanvas.screenHeight - 24) || enemyTurned[intNr]) {
			enemyTurned[intNr] = true;
			if (!enemyCanClimbUp[intNr]) {
				enemyAction[intNr] = 18;
			} else {
				enemyAction[intNr] = 20;
			}
		}
	}

	private final void updateEnemyLeader(int intNr) {
		// Chase rule for enemy 0: on the player's exact y it walks toward the player; higher on
		// screen it prefers climbing down, lower it prefers climbing up, falling back to left and
		// then right. When no move is allowed the previous action stays.
		int row = enemyRow(intNr);
		playerRow();

		if (enemyY[intNr] == playerY) {
			if (enemyX[intNr] < playerX) {
				enemyAction[intNr] = 19;
			} else {
				enemyAction[intNr] = 18;
			}
		} else if (enemyY[intNr] < playerY) {
			if (enemyCanClimbDown[intNr]) {
				enemyAction[intNr] = 21;
				// Aligns the enemy's x with the climbable column below before the descent.
				snapToTileBelow(intNr, row, enemyCol(intNr));
			} else if (enemyCanMoveLeft[intNr]) {
				enemyAction[intNr] = 18;
			} else if (enemyCanMoveRight[intNr]) {
				enemyAction[intNr] = 19;
			}
		} else {
			if (enemyCanClimbUp[intNr]) {
				enemyAction[intNr] = 20;
			} else if (enemyCanMoveLeft[intNr]) {
				enemyAction[intNr] = 18;
			} else if (enemyCanMoveRight[intNr]) {
				enemyAction[intNr] = 19;
			}
		}
	}

	private final void checkPlayerHit(int intNr) {
		// Boxes count as touching within 14 px horizontally and 22 px vertically: an enemy at x 30
		// reaches a player at x 44 but not at 45. With no lives left, contact requests game over
		// even from a stunned enemy; otherwise an active enemy costs a life, starts 40 ticks of
		// cooldown and sets the blink pose.
		if (enemyX[intNr] + 16 - 2 >= playerX
				&& enemyY[intNr] + 24 - 2 >= playerY
				&& playerX + 16 - 2 >= enemyX[intNr]
				&& playerY + 24 - 2 >= enemyY[intNr]) {
			if (GameCanvas.lives <= 0) {
				nextState = STATE_GAME_OVER;
			} else if (!enemyStunned[intNr] && hitCooldown == 0) {
				GameCanvas.lives--;
				hitCooldown = 40;
				playerPose = 20;
				return;
			}
		}
	}

	public final void updateEnemyFall(int intNr) {
		// An enemy column-aligned on kind 30 drops 4 px per tick in the falling pose with action
		// 21. An enemy still in that pose whose tile in the row above is kind 30 keeps dropping to
		// its row base and is stunned when it lands there.
		enemySupported[intNr] = true;
		int col = enemyCol(intNr);
		int row = enemyRow(intNr);

		if (tiles[row][col] == 30 && enemyX[intNr] == col*16) {
			enemySupported[intNr] = false;
		}

		if (!enemySupported[intNr]) {
			enemyAction[intNr] = 21;
			enemyPose[intNr] = 15;
			enemyY[intNr] += 4;
		} else if ((enemyPose[intNr] == 15) && (row < rowCount - 1)) {
			if (tiles[row + 1][col] == 30) {
				if (enemyY[intNr] < (GameCanvas.screenHeight - ((row + 1) * 24))) {
					enemyY[intNr] += 4;
				} else if (enemyY[intNr] > (GameCanvas.screenHeight - ((row + 1) * 24))) {
					// Reachable when the row was clamped at 0 below the bottom: with screenHeight
					// 128 and y 110, (128 - 110) % 24 is 18, the offset is 6 and y returns to 104.
					int offset = 24 - (GameCanvas.screenHeight - enemyY[intNr]) % 24;
					if (offset != 24) {
						enemyY[intNr] -= offset;
					}
					enemyStunned[intNr] = true;
				} else {
					enemyStunned[intNr] = true;
				}
			}
		}
	}

	public final void moveEnemy(int intNr) {
		// Carries out enemyAction. Walking wraps on the exact values -16 and screenWidth, which
		// speed 1 reaches, and not while the enemy stands on kind 30.
		switch (enemyAction[intNr]) {
			// move left
			case 18:
				if (enemyCanMoveLeft[intNr]) {
					enemyX[intNr] -= enemySpeed;
					if (enemyPose[intNr] == 9) {
						enemyPose[intNr] = 10;
					} else if (enemyPose[intNr] == 10) {
						enemyPose[intNr] = 9;
					} else {
						enemyPose[intNr] = 9;
					}
				}
				if (tiles[enemyRow(intNr)][enemyCol(intNr)] != 30) {
					if (enemyX[intNr] == -16) {
						enemyX[intNr] = GameCanvas.screenWidth;
					}
				}
				break;
			// move right
			case 19:
				if (enemyCanMoveRight[intNr]) {
					enemyX[intNr] += enemySpeed;
					if (enemyPose[intNr] == 11) {
						enemyPose[intNr] = 12;
					} else if (enemyPose[intNr] == 12) {
						enemyPose[intNr] = 11;
					} else {
						enemyPose[intNr] = 11;
					}
				}
				if (tiles[enemyRow(intNr)][enemyCol(intNr)] != 30) {
					if (enemyX[intNr] == GameCanvas.screenWidth) {
						enemyX[intNr] = -16;
					}
				}
				break;
			// climb up
			case 20:
				if (enemyCanClimbUp[intNr]) {
					enemyY[intNr] -= enemySpeed;
					if (enemyPose[intNr] == 13) {
						enemyPose[intNr] = 14;
					} else if (enemyPose[intNr] == 14) {
						enemyPose[intNr] = 13;
					} else {
						enemyPose[intNr] = 13;
					}
				}
				snapToTile(intNr, enemyRow(intNr), enemyCol(intNr));
				break;
			// climb down
			case 21:
				if (enemyCanClimbDown[intNr]) {
					enemyY[intNr] += enemySpeed;
					// A falling enemy keeps pose 15 while moving down, so updateEnemyFall still
					// treats it as falling.
					if (enemyPose[intNr] != 15) {
						if (enemyPose[intNr] == 13) {
							enemyPose[intNr] = 14;
						} else if (enemyPose[intNr] == 14) {
							enemyPose[intNr] = 13;
						} else {
							enemyPose[intNr] = 13;
						}
					}
				}
				snapToTileBelow(intNr, enemyRow(intNr), enemyCol(intNr));
				break;
		}
	}

	public final int playerRow() {
		// Row under the player's top edge: with screenHeight 128, y 104 gives 0, y 80 gives 1 and
		// y 90 gives 0, so between row lines the lower row counts. Only the low end is clamped;
		// callers index tiles with it, so y has to stay at or below the top row's base.
		int sclRw;
		sclRw = ((GameCanvas.screenHeight - playerY) / 24) - 1;
		if (sclRw < 0) {
			sclRw = 0;
		}
		return sclRw;
	}

	public final int enemyRow(int intNr) {
		// Same computation as playerRow, for one enemy.
		int sclRw;
		sclRw = ((GameCanvas.screenHeight - enemyY[intNr]) / 24) - 1;
		if (sclRw < 0) {
			sclRw = 0;
		}
		return sclRw;
	}

	public final int playerCol() {
		// x / 16 clamped to the grid, so a player wrapped off either edge reads the edge column: x
		// -20 gives -1, clamped to 0.
		int sclClm;
		sclClm = playerX / 16;
		if (sclClm < 0) {
			sclClm = 0;
		}
		if (sclClm >= colCount) {
			sclClm = colCount - 1;
		}
		return sclClm;
	}

	public final int enemyCol(int intNr) {
		// Same computation as playerCol, for one enemy.
		int sclClm;
		sclClm = enemyX[intNr] / 16;
		if (sclClm < 0) {
			sclClm = 0;
		}
		if (sclClm >= colCount) {
			sclClm = colCount - 1;
		}
		return sclClm;
	}

	public final int playerColOffset() {
		// Column of the tile the player acts on, shifted 9 px: x 6 gives column 0 and x 7 gives
		// column 1.
		int sclClm;
		sclClm = (playerX + 9) / 16;
		if (sclClm < 0) {
			sclClm = 0;
		}
		if (sclClm >= colCount) {
			sclClm = colCount - 1;
		}
		return sclClm;
	}

	public final void fireAtTile() {
		// Acts on the tile at the player's row and playerColOffset column. Kind 33 clears at once
		// for 20 points, 34 needs two hits (34, 35) for 30 and 36 three hits (36, 37, 38) for 50,
		// while an active shield clears them in one. Kind 41 also opens the kind-42 run above it.
		// A counted tile adds one to coinsCollected when it clears, matching its single count in
		// countItems.
		int pt = playerRow();
		int pl = playerColOffset();

		switch (tiles[pt][pl]) {
			case 33:
				tiles[pt][pl] = 100;
				score += 20;
				coinsCollected++;
				break;
			case 34:
				tiles[pt][pl] = 35;
				if (shieldTimer > 0) {
					tiles[pt][pl] = 101;
					score += 30;
					coinsCollected++;
				}
				break;
			case 35:
				tiles[pt][pl] = 101;
				score += 30;
				coinsCollected++;
				break;
			case 36:
				tiles[pt][pl] = 37;
				if (shieldTimer > 0) {
					tiles[pt][pl] = 102;
					score += 50;
					coinsCollected++;
				}
				break;
			case 37:
				tiles[pt][pl] = 38;
				if (shieldTimer > 0) {
					tiles[pt][pl] = 102;
					score += 50;
					coinsCollected++;
				}
				break;
			case 38:
				tiles[pt][pl] = 102;
				score += 50;
				coinsCollected++;
				break;
			case 41:
				tiles[pt][pl] = 103;
				convertBlocks(pt, pl);
				score += 10;
				coinsCollected++;
				break;
		}
	}

	public final void dropPlayer() {
		// Falls when the player stands column-aligned on kind 30, or when its top is above its row
		// base while the tile it reaches into, in row + 1, is kind 30: with screenHeight 128, y 76
		// is in row 1 with base 80, so it drops 4 px and lands. Falling clears this tick's move
		// flags so handlePlayerInput cannot steer it.
		supported = true;

		int col = playerCol();
		int row = playerRow();
		if (tiles[row][col] == 30) {
			if (playerX == columnX(col)) {
				supported = false;
			}
		}

		boolean fall = false;
		if (!supported) {
			fall = true;
		} else if (row < rowCount - 1) {
			if (tiles[row + 1][col] == 30) {
				if (playerY != rowY(row)) {
					fall = true;
				}
			}
		}

		if (fall) {
			playerY += moveStep;
			canClimbDown = false;
			canMoveLeft = false;
			canMoveRight = false;
			canClimbUp = false;
			playerPose = 15;
		}
	}

	public final void updateEnemyStun(int intNr) {
		// A stunned enemy spends stunTimer ticks with action 22 and a two-frame stun animation,
		// then one more tick resets the timer to 30 and wakes it.
		if (enemyStunned[intNr]) {
			if (stunTimer[intNr] > 0) {
				enemyAction[intNr] = 22;
				stunTimer[intNr]--;
				if (enemyPose[intNr] == 16) {
					enemyPose[intNr] = 17;
				} else if (enemyPose[intNr] == 17) {
					enemyPose[intNr] = 16;
				} else {
					enemyPose[intNr] = 16;
				}
			} else {
				stunTimer[intNr] = 30;
				enemyStunned[intNr] = false;
			}
		}
	}

	public final void convertBlocks(int pt, int pl){
            // Walks up from a cleared kind-41 tile and marks the unbroken run of kind-42 tiles
            // above it as 104, which drawTiles turns into 30: with 41 in row 2 and 42 in rows 3
            // and 4, rows 3 and 4 change. The loop stops at the top row.
            while (pt < rowCount-1 && tiles[pt + 1][pl] == 42) {
              	tiles[pt + 1][pl] = 104;
              	pt++;
            }
    }

	// tile 44 bounces the player upwards
	public final void updatePlayerBounce() {
		// A player standing exactly on a kind-44 tile starts a bounce of 8 or 4 ticks at random,
		// 48 or 24 px, two rows or one. The trigger needs exact alignment, so it does not repeat
		// while rising, and bouncing stays true while the timer runs.
		int col = playerCol();
		int row = playerRow();

		boolean bounce = false;
		if (tiles[row][col] == 44) {
			if (playerX == columnX(col)) {
				if (playerY == rowY(row)) {
					canClimbDown = false;
					canClimbUp = false;
					bounce = true;
				}
			}
		}
		if (bounce) {
			if (randomInt(2)==0){
			bounceTimer = 8;}else{bounceTimer = 4;}
		}
		if (bounceTimer > 0) {
			playerY -= 6;
			bounceTimer--;
			bouncing = true;
		} else {
			bouncing = false;
		}
	}

	// tile 44 bounces an enemy upwards
	public final void updateEnemyBounce(int intNr){
		// The enemy bounce lasts 8 ticks, 48 px. It clears the flags updateEnemyCollisions has
		// just set, so the enemy cannot move on the tick the bounce starts.
		int col = enemyCol(intNr);
		int row = enemyRow(intNr);

		boolean bounce = false;
		if (tiles[row][col] == 44) {
			if (enemyX[intNr] == columnX(col)) {
				if (enemyY[intNr] == rowY(row)) {
					enemyCanClimbDown[intNr] = false;
					enemyCanMoveLeft[intNr] = false;
					enemyCanMoveRight[intNr] = false;
					enemyCanClimbUp[intNr] = false;
					bounce = true;
				}
			}
		}

		if (bounce) {
			enemyBounceTimer[intNr] = 8;
			enemyCanClimbDown[intNr] = false;
			enemyCanMoveLeft[intNr] = false;
			enemyCanMoveRight[intNr] = false;
			enemyCanClimbUp[intNr] = false;
		}
		if (enemyBounceTimer[intNr] > 0) {
			enemyY[intNr] -= 6;
			enemyBounceTimer[intNr]--;
		}
	}

    public final void initItems(int count) {
        // Needs enemyKind filled and the tiles loaded. Each item starts waiting (mode 53) with 100
        // health and 10 animation ticks, and kinds 43 to 45 are flagged as flying.
        enemyStartX = new int[count];
        enemyStartY = new int[count];
        enemyFlying = new boolean[count];
		enemyMode = new int[count];
		enemyHealth = new int[count];
		enemyTimeout = new int[count];
		enemyAnimTicks = new int[count];

        for (int i = 0; i < count; i++) {
           	enemyMode[i] = 53;
           	enemyHealth[i] = 100;
           	// randomInt(10) gives 0 to 9, so the timeout is 120 to 300 in steps of 20; a draw of 3
           	// gives 4 * 20 + 100 = 180.
           	enemyTimeout[i] = (randomInt(10) + 1) * 20 + 100;
			enemyAnimTicks[i] = 10;

            switch (enemyKind[i]) {
                case 41:
                    enemyFlying[i] = false;
                    break;
                case 42:
                    enemyFlying[i] = false;
                    break;
                case 43:
                    enemyFlying[i] = true;
                    break;
                case 44:
                    enemyFlying[i] = true;
                    break;
                case 45:
                    enemyFlying[i] = true;
                    break;
            }

            // pick a random tile of kind 31 to place it on
            int row = 0;
            int col = 0;
            while (tiles[row][col] != 31) {
                row = randomInt(rowCount);
                col = randomInt(colCount);
            }
            // Stored as the cell's top-left pixel, matching columnX and rowY.
            enemyStartX[i] = col * 16;
            enemyStartY[i] = GameCanvas.screenHeight - ((row + 1) * 24);
        }
    }

    public final void loadItemsA() {
        // Level 1 items: four of kind 42.
        int count = 4;
        enemyKind = new int[count];
        enemyKind[0] = 42;
        enemyKind[1] = 42;
        enemyKind[2] = 42;
        enemyKind[3] = 42;

        initItems(count);
    }

    public final void loadItemsB() {
        // Level 2 items: three of kind 43 and three of kind 42.
        int count = 6;
        enemyKind = new int[count];
        enemyKind[0] = 43;
        enemyKind[1] = 42;
        enemyKind[2] = 43;
        enemyKind[3] = 43;
        enemyKind[4] = 42;
        enemyKind[5] = 42;

        initItems(count);
    }

    public final void loadItemsC() {
        // Level 3 items: two of kind 41, three of kind 43 and three of kind 42.
        int count = 8;
        enemyKind = new int[count];
        enemyKind[0] = 41;
        enemyKind[1] = 43;
        enemyKind[2] = 43;
        enemyKind[3] = 43;
        enemyKind[4] = 41;
        enemyKind[5] = 42;
        enemyKind[6] = 42;
        enemyKind[7] = 42;

        initItems(count);
    }

    public final void loadItemsD() {
        // Level 4 items: two of kind 44, two of 43, four of 42 and two of 41.
        int count = 10;
        enemyKind = new int[count];
        enemyKind[0] = 44;
        enemyKind[1] = 44;
        enemyKind[2] = 43;
        enemyKind[3] = 43;
        enemyKind[4] = 42;
        enemyKind[5] = 42;
        enemyKind[6] = 41;
        enemyKind[7] = 41;
        enemyKind[8] = 42;
        enemyKind[9] = 42;

        initItems(count);
    }

    public final void loadItemsE() {
        // Level 5 items: five of kind 44, one of 43, four of 42 and two of 41.
        int count = 12;
        enemyKind = new int[count];
        enemyKind[0] = 44;
        enemyKind[1] = 44;
        enemyKind[2] = 44;
        enemyKind[3] = 43;
        enemyKind[4] = 42;
        enemyKind[5] = 42;
        enemyKind[6] = 41;
        enemyKind[7] = 41;
        enemyKind[8] = 42;
        enemyKind[9] = 42;
        enemyKind[10] = 44;
        enemyKind[11] = 44;

        initItems(count);
    }

    // modes: 51 = vanishing, 52 = shown, 53 = waiting, 54 = taken
    public final void drawItems(Graphics g) {
        // Shown items come from the strip images[5]: kind 41 at offset 0, 42 at 16, 44 at 32, 43
        // at 48 and 45 at 64; vanishing ones blink through drawItemAnim, and waiting or taken ones
        // are not drawn.
        for (int i = 0; i < enemyKind.length; i++) {
			if (enemyMode[i] == 52) {
                g.setClip(enemyStartX[i], enemyStartY[i], 16, 24);
                switch (enemyKind[i]) {
                    case 41:
						g.drawImage(GameCanvas.images[5], enemyStartX[i] - 0, enemyStartY[i], 20);
						break;
                    case 42:
                        g.drawImage(GameCanvas.images[5], enemyStartX[i] - 16, enemyStartY[i], 20);
                        break;
                    case 43:
                        g.drawImage(GameCanvas.images[5], enemyStartX[i] - 48, enemyStartY[i], 20);
                        break;
                    case 44:
                        g.drawImage(GameCanvas.images[5], enemyStartX[i] - 32, enemyStartY[i], 20);
                        break;
                    case 45:
                        g.drawImage(GameCanvas.images[5], enemyStartX[i] - 64, enemyStartY[i], 20);
                        break;
                }
            } else if (enemyMode[i] == 51) {
				drawItemAnim(g, i);
			}
        }
    }

	public final void drawItemAnim(Graphics g, int intNr) {
		// Blinks a vanishing item for enemyAnimTicks paints, drawing it on every other paint; the
		// toggle is shared, so two items vanishing together alternate between them. When the ticks
		// run out the item goes back to waiting.
		g.setClip(enemyStartX[intNr], enemyStartY[intNr], 16, 24);
		int pinPos = enemyStartX[intNr];
		switch (enemyKind[intNr]) {
			case 41:
				pinPos += 0;
				break;
			case 42:
				pinPos -= 16;
				break;
			case 43:
				pinPos -= 48;
				break;
			case 44:
				pinPos -= 32;
				break;
			case 45:
				pinPos -= 64;
				break;
		}

		if (enemyAnimTicks[intNr]>0) {
			if (animToggle==0) {
				g.drawImage(GameCanvas.images[5], pinPos, enemyStartY[intNr], 20);
				animToggle = 1;
			} else	if (animToggle==1) {
				animToggle = 0;
			}
			enemyAnimTicks[intNr]--;
		}else{
			enemyMode[intNr] = 53;
		}
	}

    public final void updateItemTimers() {
        // An item appears when timeCounter equals its timeout, it has health left and it was not
        // taken; the counter then restarts for the next item. A shown item loses one health per
        // tick, so it shows for 100 ticks before it turns to vanishing.
        for (int i = 0; i < enemyKind.length; i++) {
			if (enemyTimeout[i] == timeCounter && enemyHealth[i] > 0 && enemyMode[i] != 54) {
				enemyMode[i] = 52;
				timeCounter = 0;
            }
			if (enemyMode[i] == 52) {
				enemyHealth[i]--;
			}
			if (enemyHealth[i] <= 0) {
				enemyMode[i] = 51;
            }
        }
    }

    public final void checkItemContact() {
        for (int i = 0; i < enemyKind.length; i++) {
			// Walk-over pickups for non-flying items, with 8 px horizontal and 12 px vertical
			// tolerance: an item at x 32 is touched by a player at x 24 to 40. Kind 41 gives 300
			// shield ticks; kind 42 gives a life, or 50 points when lives are 3.
			if (enemyMode[i] == 52 && !enemyFlying[i]
					&& enemyStartX[i] + 16 - 8 >= playerX && enemyStartY[i] + 24 - 12 >= playerY
					&& playerX + 16 - 8 >= enemyStartX[i] && playerY + 24 - 12 >= enemyStartY[i]) {
                switch (enemyKind[i]) {
                    case 41:
                        shieldTimer = 300;
                        break;
                    case 42:
                        // extra life, or bonus points when lives are full
                        if (GameCanvas.lives == 3) {
                            score += 50;
                            break;
                        }
                        GameCanvas.lives++;
                        break;
                }
				// Marked taken, so the item neither triggers again nor reappears in
				// updateItemTimers.
				enemyMode[i] = 54;
            }
        }
    }

    /**
     * Flying items are only stored in pendingPower, replacing any earlier one, and are used later
     * with key 1.
     */
    public final void checkPowerPickup() {
        for (int i = 0; i < enemyKind.length; i++) {
			if (enemyMode[i] == 52 && enemyFlying[i]
					&& enemyStartX[i] + 16 - 8 >= playerX && enemyStartY[i] + 24 - 12 >= playerY
					&& playerX + 16 - 8 >= enemyStartX[i] && playerY + 24 - 12 >= enemyStartY[i]) {
                switch (enemyKind[i]) {
                    case 43:
                        pendingPower = 43;
                        break;
                    case 44:
                        pendingPower = 44;
                        break;
                    case 45:
                        pendingPower = 45;
                        break;
                }
				// Same taken mark as in checkItemContact, so the power is stored once.
				enemyMode[i] = 54;
            }
        }
    }

	// aligns to a climbable column while climbing up
	public final void snapToTile(int intNr, int row, int col) {
		// intNr -1 selects the player, another value an enemy index. The player snaps to its own
		// climbable column when at most 8 px past it, or to the climbable column on the right when
		// within 8 px of it: in column 2, x 38 snaps to 32 and x 41 to 48. An enemy snaps to its
		// own column whenever that tile is climbable.
		if (intNr==-1) {
			if (tiles[row][col] == 39 || tiles[row][col] == 41 || tiles[row][col] == 40 || tiles[row][col] == 42) {
				if (playerX-8 <= col*16) {
					playerX = col*16;
				}
			}
			if (col<colCount-1) {
				if (tiles[row][col+1] == 39 || tiles[row][col+1] == 41 || tiles[row][col+1] == 40 || tiles[row][col+1] == 42) {
					if (playerX+8 >= (col+1)*16) {
						playerX = (col+1)*16;
					}
				}
			}
		}else{
			if (tiles[row][col] == 39 || tiles[row][col] == 41 || tiles[row][col] == 40 || tiles[row][col] == 42) {
				if (enemyX[intNr] != col*16) {
					enemyX[intNr] = col*16;
				}
			}
			if (col<colCount-1) {
				if (tiles[row][col+1] == 39 || tiles[row][col+1] == 41 || tiles[row][col+1] == 40 || tiles[row][col+1] == 42) {
					if (enemyX[intNr]+8 >= (col+1)*16) {
						enemyX[intNr] = (col+1)*16;
					}
				}
			}
		}
	}

	// aligns to a climbable column in the row below while climbing down
	public final void snapToTileBelow(int intNr, int row, int col) {
		// Same rule as snapToTile, but it checks the climbable tile in the row below.
		if (intNr==-1) {
			// The row > 0 guard keeps row - 1 in range, so on the bottom row nothing snaps.
			if (row>0) {
				if (tiles[row-1][col] == 39 || tiles[row-1][col] == 41 || tiles[row-1][col] == 40 || tiles[row-1][col] == 42) {
					if (playerX-8 <= col*16) {
						playerX = col*16;
					}
				}
				if (col<colCount-1) {
					if (tiles[row-1][col+1] == 39 || tiles[row-1][col+1] == 41 || tiles[row-1][col+1] == 40 || tiles[row-1][col+1] == 42) {
						if (playerX+8 >= (col+1)*16) {
							playerX = (col+1)*16;
						}
					}
				}
			}
		}else{
			if (row>0) {
				if (tiles[row-1][col] == 39 || tiles[row-1][col] == 41 || tiles[row-1][col] == 40 || tiles[row-1][col] == 42) {
					if (enemyX[intNr] != col*16) {
						enemyX[intNr] = col*16;
					}
				}
				if (col<colCount-1) {
					if (tiles[row-1][col+1] == 39 || tiles[row-1][col+1] == 41 || tiles[row-1][col+1] == 40 || tiles[row-1][col+1] == 42) {
						if (enemyX[intNr]+8 >= (col+1)*16) {
							enemyX[intNr] = (col+1)*16;
						}
					}
				}
			}
		}
	}
	
	public final void snapToRow(int row) {
    	// Pulls the player down onto the row base when within 8 px above it: with base 80, y 72 to
    	// 80 snap to 80 and y 71 stays. A y below the base, which happens when the row is clamped
    	// at 0, is pulled up.
    	if ((GameCanvas.screenHeight - ((row + 1) * 24)) - playerY <= 8) {
			playerY = GameCanvas.screenHeight - ((row + 1) * 24);
		}
    } 
    
    public final void applyScroll(Graphics g) {
		// Once playerY is 48 or less, the world is shifted down by 48 - playerY so the player is
		// drawn at y 48: y 20 gives scrollY 28. Below y -64 the shift is held at 120. The
		// translation adds to the Graphics origin, so paintPlaying undoes it after drawing.
		if (playerY<=48) {
			if (playerY>=-64) {
				scrollY = 48-playerY;	
				g.translate(0, scrollY);
			}else{
				scrollY = 48+72;
				g.translate(0, scrollY);
			}
		}
	}
	
	public final void countItems() {
        // Counts tiles of kinds 33, 34, 36 and 41, each of which fireAtTile clears once, and
        // restarts coinsCollected.
        itemCount = 0;
        coinsCollected = 0;
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < colCount; j++) {
                switch (tiles[i][j]) {
                    case 33:
                        itemCount++;
                        break;
                    case 34:
                        itemCount++;
                        break;
                    case 36:
                        itemCount++;
                        break;
                    case 41:
                        itemCount++;
                        break;
                }
            }
        }
    }

    public final void checkWinLose() {
        // Later checks overwrite earlier requests: a cleared level asks for the banner, a mode
        // above 5 for the final screen and no lives for game over, which wins. The coinsCollected
        // > 0 test keeps 0 == 0 from counting as a cleared level.
        if (coinsCollected > 0 && coinsCollected == itemCount) {
            // all collectable tiles cleared
            nextState = STATE_BANNER;
        }
		if (GameCanvas.mode>5) {
            nextState = STATE_ALL_DONE;
        }
        if (GameCanvas.lives <= 0) {
			nextState = STATE_GAME_OVER;
		}
    }

	public final void applyPower() {
        // Uses the stored power-up on key 1. Kind 43 sets enemies stunned and starts the two-frame
        // pose 21/22; kind 44 turns the player's tile into a kind-43 trap when it is kind 31 or
        // 32; kind 45 starts an 8-tick jump when the player is below the two top rows, so with 8
        // rows rows 0 to 5 qualify. A power whose condition fails stays stored.
        switch (pendingPower) {
            case 43:
                for (int i = 0; i < enemyX.length; i++) {
                    if (enemyPose[i] != 15 || !enemyStunned[i]) {
                        enemyStunned[i] = true;
                        playerPose = 21;
                        pendingPower = 0;
                    }
                }
                break;
            case 44:
                if (tiles[playerRow()][playerCol()] == 31 || tiles[playerRow()][playerCol()] == 32) {
                    tiles[playerRow()][playerCol()] = 43;
                    pendingPower = 0;
                }
                break;
            case 45:
                if (playerRow() < rowCount - 2) {
                    jumpTimer = 8;
                    pendingPower = 0;
                }
                break;
        }
    }

	public final void drawHud(Graphics g) {
		// Draws the HUD into the scrolled Graphics, subtracting scrollY from each y so it stays
		// fixed on screen: the shield icon at the bottom left, the stored power-up at the bottom
		// right, and the top bar with lives, level number and score.
		int sw = GameCanvas.screenWidth;
		int sh = GameCanvas.screenHeight;

		if (shieldTimer > 0) {
			g.setClip(0, sh - 20-scrollY, 20, 20);
			g.drawImage(GameCanvas.images[8], 0, sh - 20-scrollY, 20);
			g.drawImage(GameCanvas.images[7], 0, sh - 20-scrollY, 20);
		}

		switch (pendingPower) {
			case 43:
				g.setClip(sw - 20, sh - 20-scrollY, 20, 20);
				g.drawImage(GameCanvas.images[8], sw - 20, sh - 20-scrollY, 20);
				// Power icons reuse the item strip offsets from drawItems, raised 3 px.
				g.drawImage(GameCanvas.images[5], sw - 20 - 48, sh - 23-scrollY, 20);
				break;
			case 44:
				g.setClip(sw - 20, sh - 20-scrollY, 20, 20);
				g.drawImage(GameCanvas.images[8], sw - 20, sh - 20-scrollY, 20);
				g.drawImage(GameCanvas.images[5], sw - 20 - 32, sh - 23-scrollY, 20);
				break;
			case 45:
				g.setClip(sw - 20, sh - 20-scrollY, 20, 20);
				g.drawImage(GameCanvas.images[8], sw - 20, sh - 20-scrollY, 20);
				g.drawImage(GameCanvas.images[5], sw - 20 - 64, sh - 23-scrollY, 20);
				break;
		}

		g.setClip(0, 0-scrollY, 128, 22);
		g.drawImage(GameCanvas.images[9], 0, 0-scrollY, 20);
		
	    // The lives gauge is a 21 x 4 window onto images[10] shifted by the count: 3 lives draw it
	    // at x 20, 2 at 19 and 1 at -2; 0 or more than 3 draw nothing.
	    g.setClip(20, 9-scrollY, 21, 4);
                    switch (GameCanvas.lives) {
                        case 1:
                            g.drawImage(GameCanvas.images[10], 20 - (21 + 1), 9-scrollY, 20);
                            break;
                        case 2:
                            g.drawImage(GameCanvas.images[10], 20 - 1, 9-scrollY, 20);
                            break;
                        case 3:
                    g.drawImage(GameCanvas.images[10], 20, 9-scrollY, 20);
                            break;	
                    }

        g.setClip(63, 3-scrollY, 10, 14);
        g.setColor(255, 255, 255);
		g.drawString(""+GameCanvas.mode, 63, 3-scrollY, 20);
		
		g.setClip(90, 3-scrollY, 40, 14);
        g.setColor(255, 255, 255);
		g.drawString(""+score, 90, 3-scrollY, 20);
	}

	public final void drawSparkle(Graphics g, int x, int y) {
		// Draws two rounds of four mirrored copies of images[11] at random offsets of 5 to 14 px
		// from (x, y), inside a 60 x 60 clip centred there; the positions change on every paint.
		g.setClip(x-30, y-30, 60, 60);
		
		int c = 2;
		for (int i=0;i<c;i++) {
			int pp = randomInt(10)+5;
			int yy = randomInt(10)+5;
			g.drawImage(GameCanvas.images[11], x+pp, y+yy, 20);
			g.drawImage(GameCanvas.images[11], x-pp, y-yy, 20);
			g.drawImage(GameCanvas.images[11], x-pp, y+yy, 20);
			g.drawImage(GameCanvas.images[11], x+pp, y-yy, 20);
		}
	}

	public final void drawSky(Graphics g) {
		// Fills white, draws images[12] fixed on screen through -scrollY, and moves the images[13]
		// layer left 2 px per paint. With screenWidth 128 it reaches -100 after (128 + 100) / 2 =
		// 114 paints and restarts at the right edge.
		g.setColor(255,255,255);
		g.fillRect(0,-112,GameCanvas.screenWidth,240);
		
		g.setClip(0,0-scrollY,128,128);
		g.drawImage(GameCanvas.images[12], 0, 0-scrollY, 20);
		
		// drifting image, wraps back to the right edge
		if (cloudX<=(0-(100))) {
			cloudX = GameCanvas.screenWidth;
		}
		
		g.setClip(cloudX,30-scrollY,99,34);
		
		g.drawImage(GameCanvas.images[13], cloudX, 30-scrollY, 20);
		cloudX-=2;
	}
}
