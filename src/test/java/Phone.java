import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Main in MicroEmulator's headless mode, as the phone would, and presses its keys with the
 * raw codes that a phone sends.
 */
final class Phone {
	/**
	 * These are raw key codes as a phone sends them; 49 is the character '1'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
		RIGHT_SOFT = -7, KEY_1 = 49;

	final Main midlet;
	final GameCanvas canvas;

	Phone() {
		// The 128 by 128 screen matches the 128 in the tests' row arithmetic.
		Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "128", "128", "Main"});
		midlet = (Main) MIDletBridge.getCurrentMIDlet();
		canvas = midlet.canvas;
	}

	/** Starts Main, skips the splash and the intro with a key and waits for the main menu. */
	static Phone atMenu() {
		Phone phone = new Phone();
		phone.waitFor("splash", () -> phone.canvas.state == 0);
		phone.tap(FIRE);
		phone.waitFor("intro", () -> phone.canvas.state == 2);
		phone.tap(FIRE);
		phone.waitFor("main menu", () -> phone.canvas.state == 3);
		return phone;
	}

	/** From the main menu: new game, through the loading of the play pictures, to level 1 in play. */
	GameState newGame() {
		choose(2, "level 1 in play",
			() -> canvas.state == 5 && canvas.playScreen != null && canvas.playScreen.state == GameState.STATE_PLAYING);
		return canvas.playScreen;
	}

	void waitFor(String what, BooleanSupplier done) {
		// Fails after 30 seconds, checking every 5 ms.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			GameCanvas.sleep(5);
		}
	}

	/** A short press: only the key handlers see it, not the game's tick. */
	void tap(int key) {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
	}

	/** Holds the key until the game has acted on it. */
	void hold(int key, String what, BooleanSupplier done) {
		canvas.keyPressed(key);
		try {
			waitFor(what, done);
		} finally {
			// The key is released even on a timeout, so it is not left down for the next test.
			canvas.keyReleased(key);
		}
	}

	/** Steps right through the menu to the item with this action and selects it with fire. */
	void choose(int action, String what, BooleanSupplier done) {
		ScrollMenu menu = GameCanvas.menus[0];
		waitFor("menu cursor on a shown item", () -> !menu.isPassedOver(menu.cursor));
		// The menu has seven items, so seven steps reach any shown one; if none matches, the
		// assert reports it.
		for (int i = 0; i < 7 && menu.actions[menu.cursor] != action; i++) tap(RIGHT);
		assertEquals(action, menu.actions[menu.cursor]);
		hold(FIRE, what, done);
	}

	/** Ends the game's own thread, then the MIDlet, so that the next test starts a fresh one. */
	void close() throws InterruptedException {
		canvas.stopRunning();
		if (midlet.thread != null) midlet.thread.join(5000);
		// exitEndsTheMidlet has already destroyed its MIDlet, so only a MIDlet that is still
		// current is destroyed here.
		if (MIDletBridge.getCurrentMIDlet() == midlet) midlet.destroyApp(true);
	}
}
