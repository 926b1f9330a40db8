/*
 * Checks ScrollMenu 0 as read from the game's real archive index, with font metrics set in
 * GameCanvas's static fields. The static key codes are cleared after each test so they cannot leak
 * into the next one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ScrollMenuTest {
	private ScrollMenu menu;

	@Before
	public void load() {
		GameCanvas.charWidth = 9;
		GameCanvas.lineHeight = 13;
		ResourceArchive.loadIndex();
		menu = new ScrollMenu(null, 0);
	}

	@After
	public void clearKeys() {
		GameCanvas.keyCode = 0;
		GameCanvas.repeatKeyCode = 0;
	}

	@Test
	public void flagSumsAndActionsAreRead() {
		// Every item's flags include 8, the first item's also 2 and the last item's also 16.
		assertArrayEquals(new int[] {2 + 8, 8, 8, 8, 8, 8, 8 + 16}, menu.flags);
		assertArrayEquals(new int[] {2, 1, 3, 5, 4, 6, 7}, menu.actions);
	}

	@Test
	public void whilePausedStepsWrapOverItemZero() {
		// With item 0 passed over, moveNext from 6 wraps past it to 1, and movePrevious wraps back
		// to 6. A repeat key code of 6 steps forward the same way, and handleInput returns -1
		// because nothing was selected.
		menu.setPassedOver(0);
		menu.cursor = 6;
		menu.moveNext();
		assertEquals(1, menu.cursor);
		menu.movePrevious();
		assertEquals(6, menu.cursor);
		// A held key steps once per auto-repeat pulse.
		GameCanvas.repeatKeyCode = 6;
		assertEquals(-1, menu.handleInput());
		assertEquals(1, menu.cursor);
	}

	@Test
	public void selectReturnsTheItemsActionAndBackReturns99() {
		// Key code 10 on cursor 3 selects and returns that item's action, 5. Key code 3 returns 99
		// whatever the cursor.
		menu.cursor = 3;
		GameCanvas.keyCode = 10;
		assertEquals(5, menu.handleInput());
		GameCanvas.keyCode = 3;
		assertEquals(99, menu.handleInput());
	}
}
