/*
 * Checks GameCanvas.insertScore on a ten-row table of descending scores, 100 down to 10, named N0
 * to N9. It reads GameCanvas.score, returns the row it took or -1, and shifts the lower rows down
 * by one.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class HighScoresTest {
	@Before
	public void table() {
		GameCanvas.scores = new int[10];
		GameCanvas.names = new String[10];
		for (int row = 0; row < 10; row++) {
			GameCanvas.scores[row] = (10 - row) * 10;
			GameCanvas.names[row] = "N" + row + "  ";
		}
	}

	@Test
	public void aScoreTakesTheFirstRowItBeatsAndTheLastRowDropsOff() {
		// 95 first beats 90, so it takes row 1. The old rows move down, and 10 with N9 drops off
		// the end.
		GameCanvas.score = 95;
		assertEquals(1, GameCanvas.insertScore());
		assertEquals(100, GameCanvas.scores[0]);
		assertEquals(95, GameCanvas.scores[1]);
		assertEquals(90, GameCanvas.scores[2]);
		assertEquals("N1  ", GameCanvas.names[2]);
		assertEquals(20, GameCanvas.scores[9]);
		assertEquals("N8  ", GameCanvas.names[9]);
	}

	@Test
	public void aTieStaysBelowTheEqualScore() {
		// 50 ties row 5 and goes in below it at row 6. That leaves 20 at row 9, which a second 20
		// only ties, so insertScore returns -1 and nothing changes.
		GameCanvas.score = 50;
		assertEquals(6, GameCanvas.insertScore());
		assertEquals(50, GameCanvas.scores[5]);
		GameCanvas.score = 20;
		assertEquals(-1, GameCanvas.insertScore());
		assertEquals(20, GameCanvas.scores[9]);
	}
}
