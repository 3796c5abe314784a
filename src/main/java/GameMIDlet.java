import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start class: shows the GameCanvas and runs its loop on a thread of its own.
 */
public final class GameMIDlet extends MIDlet {
	boolean running = false;
	Thread gameThread = null;
	GameCanvas canvas = null;

	protected void startApp() {
		// The canvas is kept when startApp runs again, so a resume shows the same game.
		if(this.canvas == null) {
			this.canvas = new GameCanvas(this);
		}
		Display.getDisplay(this).setCurrent(this.canvas);
		// startApp runs again after a pause, and this check keeps a second loop thread from
		// starting.
		if(!this.running) {
			this.running = true;
			this.gameThread = new Thread(this.canvas);
			this.gameThread.start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		this.running = false;
	}

	final void exit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
