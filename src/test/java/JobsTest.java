/*
 * Plays whole jobs end to end: Phone starts Main in MicroEmulator, presses keys and polls canvas
 * or GameState fields until a wanted state appears, then close ends the game thread and the
 * MIDlet. The canvas states seen here are 0 splash, 1 loading, 2 intro, 3 menu (also the pause
 * menu), 4 high scores, 5 play, 6 help and 8 about. Saved scores are checked in record 1 of the
 * TemplateRMS store, where each table row takes 8 bytes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job: each starts Main in the emulator and plays the job with the phone's keys. */
public class JobsTest {
	private Phone phone;

	@After
	public void close() throws InterruptedException {
		// phone stays null if a test fails before it starts Main.
		if (phone != null) phone.close();
	}

	/** Starts Main and a new game, in which no enemy takes a life unless the test lets it. */
	private GameState newGame() {
		phone = Phone.atMenu();
		GameState play = phone.newGame();
		// A cooldown of 100000 frames outlasts any test. Tests that want a hit set it back to 0.
		play.hitCooldown = 100000;
		return play;
	}

	private static int scoreAt(byte[] record, int row) {
		// row << 3 is the row's byte offset, so row 1 starts at byte 8. The score is bytes 0 to 3
		// read big-endian, and & 0xFF keeps a negative byte's sign from spreading. Bytes 4 to 7
		// hold the name.
		int at = row << 3;
		return ((record[at] & 0xFF) << 24) + ((record[at + 1] & 0xFF) << 16) + ((record[at + 2] & 0xFF) << 8)
			+ (record[at + 3] & 0xFF);
	}

	@Test
	public void startUpRunsSplashLoadingIntroAndMenu() {
		phone = new Phone();
		GameCanvas canvas = phone.canvas;
		phone.waitFor("splash", () -> canvas.state == 0);
		assertNotNull(canvas.sloganImage);
		assertNotNull(canvas.logoImage);
		assertNotNull(canvas.splashImage);
		assertNotNull(GameCanvas.images[0]);
		phone.waitFor("the splash's picture 0", () -> canvas.splashPhase == 6);
		phone.waitFor("loading", () -> canvas.state == 1);
		// Loading runs 23 steps, and all of them are done by the time the intro shows.
		assertEquals(23, canvas.loadSteps);
		phone.waitFor("intro", () -> canvas.state == 2);
		assertEquals(23, canvas.loadStep);
		for (int id : new int[] {1, 2, 12, 14, 15, 16}) assertNotNull(GameCanvas.images[id]);
		assertTrue(GameCanvas.panels[0].ready);
		// No record 1 in a new store: the default table is written.
		byte[] record = new RecordStorage("TemplateRMS").loadRecord(1);
		assertNotNull(record);
		// With a new store, the default table of 100 down to 10 is both in memory and written to
		// the record.
		for (int row = 0; row < 10; row++) {
			assertEquals((10 - row) * 10, GameCanvas.scores[row]);
			assertEquals((10 - row) * 10, scoreAt(record, row));
		}
		phone.waitFor("main menu after the intro's time", () -> canvas.state == 3);
	}

	@Test
	public void mainMenuStepsOverHiddenItemsSelectsAndGoesBack() {
		phone = Phone.atMenu();
		GameCanvas canvas = phone.canvas;
		// A splashPhase below 6 shows that the FIRE tap in atMenu cut the splash short.
		assertTrue("a key skips the splash", canvas.splashPhase < 6);
		ScrollMenu menu = GameCanvas.menus[0];
		// The cursor starts on action 2, new game. LEFT wraps to action 7. RIGHT from action 2
		// lands on 5, because actions 1 and 3 are passed over while no game is running.
		assertEquals(2, menu.actions[menu.cursor]);
		phone.tap(Phone.LEFT);
		assertEquals("wraps to the last item", 7, menu.actions[menu.cursor]);
		phone.tap(Phone.RIGHT);
		assertEquals(2, menu.actions[menu.cursor]);
		phone.tap(Phone.RIGHT);
		assertEquals("continue and restart are passed over", 5, menu.actions[menu.cursor]);
		phone.tap(Phone.LEFT);
		assertEquals(2, menu.actions[menu.cursor]);
		// RIGHT_SOFT goes back to the intro. After FIRE returns to the menu, RIGHT moves to action
		// 5 and LEFT_SOFT selects it.
		phone.hold(Phone.RIGHT_SOFT, "intro", () -> canvas.state == 2);
		phone.tap(Phone.FIRE);
		phone.waitFor("main menu", () -> canvas.state == 3);
		phone.tap(Phone.RIGHT);
		phone.hold(Phone.LEFT_SOFT, "high scores", () -> canvas.state == 4);
	}

	@Test
	public void playLevelWalksDigsClimbsAndUsesItems() {
		GameState play = newGame();
		assertEquals(1, GameCanvas.mode);
		assertEquals(3, GameCanvas.lives);
		assertEquals(0, play.score);
		assertEquals(5, play.rowCount);
		assertEquals(2, play.enemyX.length);
		assertEquals(4, play.enemyKind.length);
		for (int i = 0; i < play.enemyKind.length; i++) {
			// Each enemy starts on plain tile 31. Rows are 24 pixels counted up from the bottom of
			// the 128-pixel screen, and columns are 16 pixels. For example, y 104 gives (128 -
			// 104) / 24 - 1 = 0, the bottom row.
			assertEquals(31, play.tiles[(128 - play.enemyStartY[i]) / 24 - 1][play.enemyStartX[i] / 16]);
		}

		// Once the player has walked, they are put back on column 0 so that FIRE digs the 33
		// there, for 20 points and one coin.
		phone.hold(Phone.RIGHT, "walk right", () -> play.playerX > 0);
		play.playerX = 0;
		play.tiles[0][0] = 33;
		int score = play.score;
		phone.tap(Phone.FIRE);
		assertEquals(score + 20, play.score);
		assertEquals(1, play.coinsCollected);

		// Tile 39 lets UP move the player. playerY falls as the player rises.
		play.tiles[0][0] = 39;
		phone.hold(Phone.UP, "climb", () -> play.playerY < 104);
		play.tiles[0][0] = 31;
		play.playerY = 104;

		// A shield and an extra life shown under the player.
		GameCanvas.lives = 2;
		// Enemies 0 and 1 are turned into kinds 41 and 42 at the player's cell, in mode 52. The
		// game puts each into mode 54 once it is taken. The shield starts at about 300 frames,
		// with slack for the frames already run, and the extra life raises 2 to 3.
		for (int i = 0; i < 2; i++) {
			play.enemyKind[i] = 41 + i;
			play.enemyFlying[i] = false;
			play.enemyStartX[i] = 0;
			play.enemyStartY[i] = 104;
			play.enemyMode[i] = 52;
		}
		phone.waitFor("items taken", () -> play.enemyMode[0] == 54 && play.enemyMode[1] == 54);
		assertEquals(300, play.shieldTimer, 5);
		assertEquals(3, GameCanvas.lives);

		play.pendingPower = 43;
		phone.tap(Phone.KEY_1);
		assertEquals(0, play.pendingPower);
		assertTrue(play.enemyStunned[0] && play.enemyStunned[1]);

		// Tile 44 under the player starts a bounce that lifts them.
		play.tiles[0][0] = 44;
		phone.waitFor("bounce", () -> play.bouncing && play.playerY < 104);
	}

	/** Leaves one collectable under the player, with every other one counted as cleared. */
	private static void clearAllButOne(GameState play) {
		// Turns kinds 33, 34, 36 and 41 into plain 31 across the level and leaves the coin count
		// one short, so digging the one 33 left under the player finishes the level.
		for (int[] row : play.tiles) {
			for (int col = 0; col < row.length; col++) {
				if (row[col] == 33 || row[col] == 34 || row[col] == 36 || row[col] == 41) row[col] = 31;
			}
		}
		play.playerX = 0;
		play.playerY = 104;
		play.tiles[0][0] = 33;
		play.coinsCollected = play.itemCount - 1;
	}

	@Test
	public void clearingLevelsShowsBannersNextLevelsAndTheEnd() {
		GameState play = newGame();
		GameCanvas canvas = phone.canvas;
		for (int level = 1; level <= 5; level++) {
			// Set again on every level, so no enemy can interrupt the run.
			play.hitCooldown = 100000;
			clearAllButOne(play);
			phone.tap(Phone.FIRE);
			phone.waitFor("level-complete banner", () -> play.state == GameState.STATE_BANNER);
			// The banner comes with mode already advanced and savedScore equal to score. The next
			// level, with its 8 rows, is already built behind the banner.
			assertEquals(level + 1, GameCanvas.mode);
			assertEquals(play.score, play.savedScore);
			if (level < 5) {
				assertEquals(8, play.rowCount);
				phone.tap(Phone.FIRE);
				phone.waitFor("next level", () -> play.state == GameState.STATE_PLAYING);
			}
		}
		// After the fifth banner, FIRE leads to the all-done state. Holding FIRE then opens the
		// table in edit mode on the row holding this score.
		phone.tap(Phone.FIRE);
		phone.waitFor("all levels done", () -> play.state == GameState.STATE_ALL_DONE);
		int score = play.score;
		phone.hold(Phone.FIRE, "high-score table", () -> canvas.state == 4);
		assertTrue(GameCanvas.editing);
		assertEquals(score, GameCanvas.scores[GameCanvas.selectedRow]);
	}

	@Test
	public void losingTheLastLifeShowsGameOverThenTheTable() {
		GameState play = newGame();
		GameCanvas canvas = phone.canvas;
		// With one life and an enemy on the player, the hit ends the game. 95 then goes into row 1
		// below 100 and pushes 90 down to row 2.
		play.score = 95;
		GameCanvas.lives = 1;
		play.enemyX[0] = play.playerX;
		play.enemyY[0] = play.playerY;
		play.hitCooldown = 0;
		phone.waitFor("game over", () -> play.state == GameState.STATE_GAME_OVER);
		assertEquals(0, GameCanvas.lives);
		phone.hold(Phone.FIRE, "high-score table", () -> canvas.state == 4);
		assertTrue(GameCanvas.editing);
		assertEquals(1, GameCanvas.selectedRow);
		assertEquals(95, GameCanvas.scores[1]);
		assertEquals(90, GameCanvas.scores[2]);
	}

	@Test
	public void pauseMenuFreezesContinuesRestartsAndExits() {
		GameState play = newGame();
		GameCanvas canvas = phone.canvas;
		// LEFT_SOFT in play opens the main menu as a pause menu with gameStarted set. timeCounter
		// must not move over three frames while it is open.
		phone.hold(Phone.LEFT_SOFT, "pause menu", () -> canvas.state == 3);
		assertTrue(GameCanvas.gameStarted);
		int time = play.timeCounter;
		int frame = GameCanvas.frameCount;
		phone.waitFor("three frames", () -> GameCanvas.frameCount >= frame + 3);
		assertEquals("frozen", time, play.timeCounter);
		// Action 1 resumes play. Action 3 restarts the level, which puts back savedScore (40) and
		// the level's tile 33 at row 0, column 1. Action 7 in the pause menu opens the in-play
		// quit box instead of ending the MIDlet.
		phone.choose(1, "play resumed", () -> canvas.state == 5 && !GameCanvas.gameStarted);
		phone.waitFor("time runs", () -> play.timeCounter != time);

		play.savedScore = 40;
		play.score = 70;
		play.tiles[0][1] = 31;
		phone.hold(Phone.LEFT_SOFT, "pause menu", () -> canvas.state == 3);
		phone.choose(3, "level restarted", () -> canvas.state == 5 && !GameCanvas.gameStarted);
		assertEquals(40, play.score);
		assertEquals(33, play.tiles[0][1]);

		play.hitCooldown = 100000;
		phone.hold(Phone.LEFT_SOFT, "pause menu", () -> canvas.state == 3);
		phone.choose(7, "quit box", () -> canvas.state == 5 && play.state == GameState.STATE_MENU);
	}

	@Test
	public void quitBoxReturnsToPlayOrAbandonsTheGame() {
		GameState play = newGame();
		GameCanvas canvas = phone.canvas;
		// RIGHT_SOFT opens the quit box on option 1. FIRE on option 2 returns to play, and so does
		// RIGHT_SOFT. FIRE on option 1 abandons the game: through loading to the intro, with no
		// play screen and gameStarted cleared.
		phone.tap(Phone.RIGHT_SOFT);
		phone.waitFor("quit box", () -> play.state == GameState.STATE_MENU);
		assertEquals(1, play.menuIndex);
		phone.hold(Phone.RIGHT, "second option", () -> play.menuIndex == 2);
		phone.hold(Phone.FIRE, "back to play", () -> play.state == GameState.STATE_PLAYING);

		phone.tap(Phone.RIGHT_SOFT);
		phone.waitFor("quit box", () -> play.state == GameState.STATE_MENU);
		phone.hold(Phone.RIGHT_SOFT, "back to play", () -> play.state == GameState.STATE_PLAYING);

		phone.tap(Phone.RIGHT_SOFT);
		phone.waitFor("quit box", () -> play.state == GameState.STATE_MENU);
		assertEquals(1, play.menuIndex);
		phone.hold(Phone.FIRE, "loading", () -> canvas.state == 1);
		phone.waitFor("intro", () -> canvas.state == 2);
		assertNull(canvas.playScreen);
		assertFalse(GameCanvas.gameStarted);
		phone.tap(Phone.FIRE);
		phone.waitFor("main menu", () -> canvas.state == 3);
	}

	@Test
	public void highScoresPageEditSaveAndReload() {
		phone = Phone.atMenu();
		GameCanvas canvas = phone.canvas;
		// With no pending score, the table is only viewed. Ten rows at 8 a page make 2 pages, and
		// RIGHT turns to page 1. FIRE leaves through loading and the intro.
		phone.choose(5, "high scores", () -> canvas.state == 4);
		assertFalse(GameCanvas.editing);
		assertEquals(8, GameCanvas.rowsPerPage);
		assertEquals(2, GameCanvas.pageCount);
		phone.tap(Phone.RIGHT);
		assertEquals(1, GameCanvas.pageIndex);
		phone.hold(Phone.FIRE, "loading", () -> canvas.state == 1);
		phone.waitFor("intro", () -> canvas.state == 2);
		phone.tap(Phone.FIRE);
		phone.waitFor("main menu", () -> canvas.state == 3);

		// The end of a game hands its score on in GameCanvas.score.
		GameCanvas.score = 1234;
		// A pending score of 1234 goes in at row 0 and opens the table in edit mode.
		phone.choose(5, "high scores", () -> canvas.state == 4);
		assertTrue(GameCanvas.editing);
		assertEquals(0, GameCanvas.selectedRow);
		assertEquals(1234, GameCanvas.scores[0]);
		assertEquals(100, GameCanvas.scores[1]);
		assertEquals("the last row drops off", 20, GameCanvas.scores[9]);
		// The name is edited letter by letter. After four RIGHT taps in all, cursorColumn is 3, so
		// it stops at the last of the four letters. FIRE saves the name and ends editing.
		phone.tap(Phone.UP);
		phone.tap(Phone.RIGHT);
		phone.tap(Phone.DOWN);
		for (int i = 0; i < 3; i++) phone.tap(Phone.RIGHT);
		assertEquals(3, GameCanvas.cursorColumn);
		phone.tap(Phone.DOWN);
		assertEquals("Kny ", GameCanvas.names[0]);
		phone.tap(Phone.FIRE);
		assertFalse(GameCanvas.editing);
		byte[] record = new RecordStorage("TemplateRMS").loadRecord(1);
		assertEquals(1234, scoreAt(record, 0));
		assertEquals("Kny ", new String(record, 4, 4));
		assertEquals(100, scoreAt(record, 1));

		// Memory is cleared before leaving, so the values seen after loading can only come from
		// the saved record.
		GameCanvas.scores[0] = 0;
		GameCanvas.names[0] = "????";
		phone.hold(Phone.FIRE, "loading", () -> canvas.state == 1);
		phone.waitFor("intro", () -> canvas.state == 2);
		assertEquals(1234, GameCanvas.scores[0]);
		assertEquals("Kny ", GameCanvas.names[0]);
	}

	@Test
	public void helpShowsItsValuesScrollsAndReturns() {
		phone = Phone.atMenu();
		GameCanvas canvas = phone.canvas;
		// Help is action 4 (state 6) and shows panel 2. Its text must hold each value 11 to 16
		// followed by a newline, and DOWN then UP scroll topLine by one each way.
		phone.choose(4, "help", () -> canvas.state == 6);
		TextBox help = GameCanvas.panels[2];
		String text = new String(help.charLines);
		for (int value = 11; value <= 16; value++) assertTrue(text.contains(value + "\n"));
		phone.tap(Phone.DOWN);
		assertEquals(1, help.topLine);
		phone.tap(Phone.UP);
		assertEquals(0, help.topLine);
		phone.hold(Phone.FIRE, "main menu", () -> canvas.state == 3);
	}

	@Test
	public void aboutShowsPanelOneScrollsAndReturns() {
		phone = Phone.atMenu();
		GameCanvas canvas = phone.canvas;
		// About is action 6 (state 8) and shows panel 1. RIGHT_SOFT returns to the menu.
		phone.choose(6, "about", () -> canvas.state == 8);
		TextBox about = GameCanvas.panels[1];
		assertTrue(about.ready);
		phone.tap(Phone.DOWN);
		assertEquals(1, about.topLine);
		phone.hold(Phone.RIGHT_SOFT, "main menu", () -> canvas.state == 3);
	}

	@Test
	public void exitEndsTheMidlet() throws InterruptedException {
		phone = Phone.atMenu();
		// Exit (action 7) destroys the MIDlet. The canvas stops, the image table is released and
		// the game thread must end within 5 seconds.
		phone.choose(7, "MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
		assertFalse(phone.canvas.running);
		assertNull(GameCanvas.images);
		phone.midlet.thread.join(5000);
		assertFalse(phone.midlet.thread.isAlive());
		assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
