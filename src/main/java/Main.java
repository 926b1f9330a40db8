/*
 * Starts the game: startApp shows the canvas and runs it on a new thread; destroyApp ends the
 * MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

	public Display display = Display.getDisplay(this);

	public final void startApp() {
		// Run game canvas as new thread
		thread = new Thread (canvas);

		display.setCurrent (canvas);
		thread.start();
	}

	public final void destroyApp (boolean unconditional) {
		notifyDestroyed();
	}

	public final void pauseApp() {
	}

	/**
	 * Built after display, which is declared earlier.
	 */
	public GameCanvas canvas = new GameCanvas (this, display);
	public Thread thread;
}
