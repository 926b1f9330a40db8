/*
 * Checks GameState's level rules directly, without the emulator. Setup writes a 128×128 screen, a
 * seeded Random and level 1 into GameCanvas's static fields, builds a GameState and resets the
 * level. Each test then sets tiles, timers or enemy arrays by hand, calls one rule such as
 * fireAtTile, applyPower, convertBlocks, checkWinLose or updateEnemies, and reads back tiles,
 * score, lives or the next state. The GameCanvas fields are static and shared, so setup must
 * rewrite them before the GameState is built.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** Level 1 on a 128×128 screen; the player stands in the bottom-left cell (row 0, column 0). */
public class GameStateTest {
	private GameState play;

	@Before
	public void level1() {
		GameCanvas.screenWidth = 128;
		GameCanvas.screenHeight = 128;
		// The fixed seed makes anything resetLevel draws from GameCanvas.random the same on every
		// run.
		GameCanvas.random = new Random(7);
		GameCanvas.mode = 1;
		play = new GameState(null);
		play.resetLevel();
	}

	/** Puts the tile under the player and digs it the given number of times. */
	private int dig(int tile, int hits) {
		play.tiles[0][0] = tile;
		for (int i = 0; i < hits; i++) play.fireAtTile();
		return play.tiles[0][0];
	}

	@Test
	public void tilesTakeOneTwoOrThreeHits() {
		// Worked trace: tile 33 clears in one hit to 100 and scores 20. Tile 34 turns into 35
		// after one hit and clears to 101 after two, adding 30 for a score of 50. Tile 36 turns
		// into 38 after two hits and clears to 102 on the third, adding 50 for a score of 100.
		// Only the three clears count as coins.
		assertEquals(100, dig(33, 1));
		assertEquals(20, play.score);
		assertEquals(35, dig(34, 1));
		assertEquals(101, dig(34, 2));
		assertEquals(50, play.score);
		assertEquals(38, dig(36, 2));
		assertEquals(102, dig(36, 3));
		assertEquals(100, play.score);
		assertEquals(3, play.coinsCollected);
	}

	@Test
	public void theShieldClearsHardTilesAtOnce() {
		// A shield timer of 1 is enough for every hard tile to clear in one hit. This gives 30 for
		// the 34 and 50 each for the 36 and the 37.
		play.shieldTimer = 1;
		assertEquals(101, dig(34, 1));
		assertEquals(102, dig(36, 1));
		assertEquals(102, dig(37, 1));
		assertEquals(30 + 50 + 50, play.score);
	}

	@Test
	public void tile41ClearsThe42sAboveItUpToAnotherKindOrTheTop() {
		// The column is listed bottom row first. The 41 under the player becomes 103, and each 42
		// above it becomes 104. The 31 ends the run, so the 42 above it is kept. Only the 41
		// scores, worth 10.
		int[] column = {41, 42, 42, 31, 42};
		for (int row = 0; row < 5; row++) play.tiles[row][0] = column[row];
		play.fireAtTile();
		for (int row = 0; row < 5; row++) column[row] = play.tiles[row][0];
		assertArrayEquals(new int[] {103, 104, 104, 31, 42}, column);
		assertEquals(10, play.score);

		// A run of 42s that reaches the top row is cleared whole when convertBlocks is called on
		// it directly.
		for (int row = 1; row < 5; row++) play.tiles[row][1] = 42;
		play.convertBlocks(0, 1);
		for (int row = 1; row < 5; row++) assertEquals(104, play.tiles[row][1]);
	}

	@Test
	public void stunPowerSkipsStunnedFallingEnemiesAndIsKeptWhenAllAre() {
		// Both enemies are falling (pose 15) and already stunned, so the first applyPower has no
		// target and keeps power 43. Once enemy 1 is unstunned, the second call stuns it, spends
		// the power and sets player pose 21.
		for (int i = 0; i < 2; i++) {
			play.enemyPose[i] = 15;
			play.enemyStunned[i] = true;
		}
		play.pendingPower = 43;
		play.applyPower();
		assertEquals(43, play.pendingPower);
		play.enemyStunned[1] = false;
		play.applyPower();
		assertTrue(play.enemyStunned[1]);
		assertEquals(0, play.pendingPower);
		assertEquals(21, play.playerPose);
	}

	@Test
	public void trapPowerIsSetOnlyOverPlainTiles() {
		// Power 44 is refused over tile 33 and the power is kept. Over plain tile 32 it lays tile
		// 43 and clears the pending power.
		play.pendingPower = 44;
		play.tiles[0][0] = 33;
		play.applyPower();
		assertEquals(33, play.tiles[0][0]);
		assertEquals(44, play.pendingPower);
		play.tiles[0][0] = 32;
		play.applyPower();
		assertEquals(43, play.tiles[0][0]);
		assertEquals(0, play.pendingPower);
	}

	@Test
	public void jumpPowerIsRefusedInTheTopTwoRows() {
		play.pendingPower = 45;
		// rowCount - 2 lies in the top two rows, so the jump is refused. At row 0 it starts an
		// 8-frame jumpTimer.
		play.playerY = play.rowY(play.rowCount - 2);
		play.applyPower();
		assertEquals(45, play.pendingPower);
		play.playerY = play.rowY(0);
		play.applyPower();
		assertEquals(8, play.jumpTimer);
		assertEquals(0, play.pendingPower);
	}

	@Test
	public void losingOverridesWinningAndTheEndFollowsLevel5() {
		// With every item collected, the next state is the banner. Setting lives to 0 then turns
		// it into game over, even though the level is won. With itemCount 0, nothing is won. Mode
		// 6, the level after 5, gives the all-done state.
		play.coinsCollected = play.itemCount;
		play.checkWinLose();
		assertEquals(GameState.STATE_BANNER, play.nextState);
		GameCanvas.lives = 0;
		play.checkWinLose();
		assertEquals(GameState.STATE_GAME_OVER, play.nextState);

		GameCanvas.lives = 3;
		play.nextState = GameState.STATE_PLAYING;
		play.itemCount = 0;
		play.coinsCollected = 0;
		play.checkWinLose();
		assertEquals("a level with nothing to collect is not won", GameState.STATE_PLAYING, play.nextState);
		GameCanvas.mode = 6;
		play.checkWinLose();
		assertEquals(GameState.STATE_ALL_DONE, play.nextState);
	}

	@Test
	public void enemyContactCostsOneLifeThenGivesImmunity() {
		// Enemy 0 is put on the player's position with no cooldown. It takes a life (3 to 2),
		// starts a 40-frame cooldown and sets pose 20. The second call falls inside that cooldown
		// and costs nothing. A stunned enemy costs nothing either. With 0 lives, updateEnemies
		// itself moves to game over.
		play.hitCooldown = 0;
		play.enemyX[0] = play.playerX;
		play.enemyY[0] = play.playerY;
		play.updateEnemies();
		assertEquals(2, GameCanvas.lives);
		assertEquals(40, play.hitCooldown);
		assertEquals(20, play.playerPose);
		play.updateEnemies();
		assertEquals(2, GameCanvas.lives);

		play.hitCooldown = 0;
		play.enemyStunned[0] = true;
		play.updateEnemies();
		assertEquals("a stunned enemy is harmless", 2, GameCanvas.lives);

		GameCanvas.lives = 0;
		play.updateEnemies();
		assertEquals(GameState.STATE_GAME_OVER, play.nextState);
	}
}
