import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode, in this JVM, and drives it as a user
 * does: keys in through GameCanvas.keyPressed and keyReleased, the screen painted as a display
 * would, the canvas's state read back.
 */
final class GameDriver {
	GameCanvas canvas;
	Graphics screen;

	/** Starts the MIDlet; with keepRecords it finds the record stores of the run before. */
	static GameDriver start(boolean keepRecords) throws Exception {
		RecordStoreManager records = keepRecords ? MIDletBridge.getRecordStoreManager() : null;
		GameCanvas before = GameCanvas.getInstance();
		Headless headless = new Headless();
		Field emulator = Headless.class.getDeclaredField("emulator");
		emulator.setAccessible(true);
		Common common = (Common) emulator.get(headless);
		common.initParams(new ArrayList<>(Arrays.asList("--usesystemclassloader", "--rms", "memory",
				"--propertiesjad", "game.jad", "GameMIDlet")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		if(records != null) {
			common.setRecordStoreManager(records);
		}
		common.initMIDlet(true);
		GameDriver driver = new GameDriver();
		driver.waitUntil(() -> GameCanvas.getInstance() != before && GameCanvas.getInstance() != null);
		driver.canvas = GameCanvas.getInstance();
		driver.screen = Image.createImage(240, 299).getGraphics();
		return driver;
	}

	/** Starts afresh and goes through the splash and loading to the intro. */
	static GameDriver toIntro() throws Exception {
		GameDriver game = start(false);
		game.waitFor("screen", 4);
		return game;
	}

	/** From a fresh start through the language screen (English) to the main menu. */
	static GameDriver toMenu() throws Exception {
		GameDriver game = toIntro();
		game.press(-20);
		game.waitFor("screen", 5);
		game.press(-20);
		game.waitFor("screen", 6);
		return game;
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Paints frames, as the display does, until the condition holds; fails after 20 s. */
	void waitUntil(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while(!condition.holds()) {
			if(System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			if(canvas != null) {
				canvas.paint(screen);
			}
			Thread.sleep(20);
		}
	}

	void waitFor(String field, int value) throws Exception {
		waitUntil(() -> ((Number) get(field)).intValue() == value);
	}

	/** Presses and releases a key and waits until the game loop has handled both. */
	void press(int keyCode) throws Exception {
		canvas.keyPressed(keyCode);
		waitUntil(() -> queued() == 0);
		canvas.keyReleased(keyCode);
		waitUntil(() -> queued() == 0);
		Thread.sleep(120);
		canvas.paint(screen);
	}

	private int queued() {
		int keys = 0;
		synchronized(canvas.eventQueue) {
			for(int i = 0; i < canvas.eventQueue.size(); i++) {
				int type = ((GameEvent) canvas.eventQueue.elementAt(i)).type;
				keys += type == 48 || type == 64 ? 1 : 0;
			}
		}
		return keys;
	}

	Object get(String name) throws Exception {
		Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(canvas);
	}

	void set(String name, Object value) throws Exception {
		Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(canvas, value);
	}

	/** Ends the MIDlet as Exit does. */
	void quit() throws Exception {
		canvas.eventQueue.addElement(new GameEvent(80, null));
		waitUntil(() -> !canvas.midlet.running);
	}
}
