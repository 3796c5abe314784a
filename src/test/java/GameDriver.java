import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode, in this JVM, and drives it as a user
 * does: keys in through GameCanvas.keyPressed and keyReleased, the canvas's state read back. The
 * game loop paints through the emulator's own display, on its own thread, so no test paints.
 */
final class GameDriver {
	GameCanvas canvas;

	/** Starts the MIDlet; with keepRecords it finds the record stores of the run before. */
	static GameDriver start(boolean keepRecords) throws Exception {
		// The old record stores are taken before the new start replaces them.
		RecordStoreManager records = keepRecords ? MIDletBridge.getRecordStoreManager() : null;
		GameCanvas before = GameCanvas.getInstance();
		if(before != null) {
			// Quit is queued only when the loop still runs, but the join waits in either case.
			if(before.midlet.running) {
				before.eventQueue.addElement(new GameEvent(80, null));
			}
			// the old MIDlet's end makes the emulator's launcher current: the new one comes after
			before.midlet.gameThread.join(60000);
		}
		// a restart is a new VM on a phone: the field ids count from 0 again
		TextInput.instanceCount = 0;
		Headless headless = new Headless();
		// The emulator sits in a private field of Headless, so it is reached through reflection.
		Field emulator = Headless.class.getDeclaredField("emulator");
		emulator.setAccessible(true);
		Common common = (Common) emulator.get(headless);
		// The MIDlet runs on the test's own classes, so GameCanvas.getInstance() here sees its
		// canvas. Records are kept in memory.
		common.initParams(new ArrayList<>(Arrays.asList("--usesystemclassloader", "--rms", "memory",
				"--propertiesjad", "game.jad", "GameMIDlet")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		if(records != null) {
			// Handing the old manager over keeps the earlier run's records.
			common.setRecordStoreManager(records);
		}
		common.initMIDlet(true);
		GameDriver driver = new GameDriver();
		// The canvas from before may still be set, so the wait is for a new one.
		driver.waitUntil(() -> GameCanvas.getInstance() != before && GameCanvas.getInstance() != null);
		driver.canvas = GameCanvas.getInstance();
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

	/** Waits until the condition holds; fails after 60 s. */
	void waitUntil(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while(!condition.holds()) {
			if(System.currentTimeMillis() > end) {
				// The message names the screen and state so a failure shows where it stopped.
				throw new AssertionError(canvas == null ? "timed out"
						: "timed out on screen " + get("screen") + ", game state " + get("gameState"));
			}
			Thread.sleep(20);
		}
	}

	void waitFor(String field, int value) throws Exception {
		waitUntil(() -> number(field) == value);
	}

	int number(String field) throws Exception {
		return ((Number) get(field)).intValue();
	}

	/** Presses and releases a key and waits until the game loop has handled both. */
	void press(int keyCode) throws Exception {
		key(true, keyCode);
		waitUntil(() -> queued() == 0);
		key(false, keyCode);
		waitUntil(() -> queued() == 0);
		// An empty queue only means the events were taken out; the extra 120 ms gives the pass
		// that took them time to run.
		Thread.sleep(120);
	}

	/**
	 * Hands a key press or release to the canvas while the game loop waits (between its passes or
	 * for a paint) or has ended: the loop drops what is queued after a pass has read its last
	 * event.
	 */
	void key(boolean down, int keyCode) throws Exception {
		Thread loop = canvas.midlet.gameThread;
		while(true) {
			synchronized(canvas.eventQueue) {
				Thread.State state = loop.getState();
				// RUNNABLE or BLOCKED means a pass may be under way; the key is tried again 1 ms
				// later.
				if(state != Thread.State.RUNNABLE && state != Thread.State.BLOCKED) {
					if(down) {
						canvas.keyPressed(keyCode);
					} else {
						canvas.keyReleased(keyCode);
					}
					return;
				}
			}
			Thread.sleep(1);
		}
	}

	private int queued() {
		int keys = 0;
		synchronized(canvas.eventQueue) {
			for(int i = 0; i < canvas.eventQueue.size(); i++) {
				int type = ((GameEvent) canvas.eventQueue.elementAt(i)).type;
				// Only key presses (48) and releases (64) count; ticks and repaints may stay
				// queued.
				keys += type == 48 || type == 64 ? 1 : 0;
			}
		}
		return keys;
	}

	Object get(String name) throws Exception {
		// getDeclaredField finds only fields declared in GameCanvas itself, not inherited ones.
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
		// Quit is done once running is false, which destroyApp sets.
		waitUntil(() -> !canvas.midlet.running);
	}

	/** The record MAYA as saveGame writes it: the byte at index 0 or 1, or the int after them. */
	static int saved(int field) throws Exception {
		DataStream record = new DataStream("MAYA");
		record.open();
		int value = record.readByte();
		if(field > 0) {
			value = record.readByte();
		}
		for(int i = 1; i < field; i++) {
			value = record.readInt();
		}
		return value;
	}

	/** Moves down the current menu list by the given rows and presses fire. */
	void choose(int rows) throws Exception {
		for(int i = 0; i < rows; i++) {
			press(-6);
		}
		press(-20);
	}

	/** From the menu: Play, Continue, no tutorial, the level; waits until the pieces have landed. */
	void playFromMenu() throws Exception {
		press(-20);
		press(-20);
		waitFor("screen", 41);
		// Right soft declines the tutorial.
		press(-22);
		press(-20);
		waitFor("screen", 7);
		waitUntilReady();
	}

	/** Plays the last level of a block from the menu and solves it: the pyramid shows. */
	void finishBlock(int lastLevel) throws Exception {
		set("levelNumber", lastLevel);
		playFromMenu();
		solveAndCheck();
		press(-20);
		waitFor("gameState", 6);
	}

	LevelBoard board() throws Exception {
		return (LevelBoard) get("board");
	}

	void waitUntilReady() throws Exception {
		// Ready means the ready bit is set and a piece is selected.
		waitUntil(() -> board() != null && (board().getStatus() & 8) == 8 && board().selected >= 0);
	}

	/** Solves the board with the keys a player would press. */
	void solve() throws Exception {
		List<int[]> moves = plan(board());
		if(moves == null) {
			throw new AssertionError("no solution found");
		}
		for(int[] move : moves) {
			select(move[0]);
			press(move[1]);
			waitUntilReady();
		}
	}

	/** Solves the board and checks it: the level shows its result. */
	void solveAndCheck() throws Exception {
		solve();
		press(-20);
		waitFor("gameState", 5);
	}

	/** Moves the cursor with the arrows until the piece is selected. */
	void select(int piece) throws Exception {
		LevelBoard board = board();
		for(int presses = 0; board.selected != piece; presses++) {
			if(presses > 40) {
				throw new AssertionError("cursor does not reach piece " + piece);
			}
			int[] at = place(board, board.selected), to = place(board, piece);
			// The row is matched first, then the column; up is -1, down -6, left -2 and right -5.
			press(at[0] != to[0] ? (to[0] < at[0] ? -1 : -6) : (to[1] < at[1] ? -2 : -5));
		}
	}

	static int[] place(LevelBoard board, int piece) {
		for(int i = 0; i < board.tileGrid.length; i++) {
			for(int j = 0; j < board.tileGrid[i].length; j++) {
				if(board.tileGrid[i][j] == piece) {
					return new int[]{i, j};
				}
			}
		}
		return null;
	}

	/**
	 * Moves ({piece, key}) that bring every piece back to the level's stored, solved colours: a
	 * short sequence of special moves, which turn every piece, with each other piece's own moves
	 * before, between and after them; null when none is found.
	 */
	static List<int[]> plan(LevelBoard board) {
		int count = board.actors.length;
		int[] target = new int[count];
		int[] state = new int[count];
		boolean[] up = new boolean[count];
		for(int i = 0; i < board.tileGrid.length; i++) {
			for(int j = 0; j < board.tileGrid[i].length; j++) {
				int piece = board.tileGrid[i][j];
				if(piece >= 0) {
					target[piece] = board.getGrid()[i][j];
					state[piece] = board.actors[piece].encodeState();
					up[piece] = (i + j) % 2 == 0;
				}
			}
		}
		// the highest bit of sequence marks its length, the bits below are rotate (0) or flip (1)
		for(int sequence = 1; sequence < 1 << 5; sequence++) {
			// Sequence 1 has length 0, own moves only. Sequence 0b1011 has length 3 and means
			// flip, flip, rotate. Sequences up to 31 allow four special moves.
			int length = Integer.numberOfTrailingZeros(Integer.highestOneBit(sequence));
			int[] globals = new int[length];
			int[] movers = new int[length];
			boolean possible = true;
			for(int step = 0; step < length; step++) {
				globals[step] = (sequence >> step & 1) == 1 ? 51 : 49;
				movers[step] = -1;
				for(int p = 0; p < count; p++) {
					int kind = state[p] & 7;
					// Kind 4 serves either move, 5 only rotation and 6 only flipping; the last
					// matching piece is the one used.
					if(kind == 4 || kind == (globals[step] == 49 ? 5 : 6)) {
						movers[step] = p;
					}
				}
				possible &= movers[step] >= 0;
			}
			List<List<int[]>> stages = new ArrayList<>();
			for(int step = 0; step <= length; step++) {
				stages.add(new ArrayList<>());
			}
			for(int p = 0; p < count && possible; p++) {
				int[] own = ownMoves(state[p], target[p], up[p], globals);
				possible = own != null;
				for(int m = 0; possible && m < own.length; m += 2) {
					// Stage k holds the own moves made before special move k; the last stage holds
					// those made after all of them.
					stages.get(own[m]).add(new int[]{p, own[m + 1]});
				}
			}
			if(possible) {
				List<int[]> moves = new ArrayList<>();
				for(int step = 0; step <= length; step++) {
					moves.addAll(stages.get(step));
					if(step < length) {
						moves.add(new int[]{movers[step], globals[step]});
					}
				}
				return moves;
			}
		}
		return null;
	}

	/**
	 * One piece's own moves as {stage, key} pairs, found breadth first over (stage, state), where
	 * the special moves lead from one stage to the next; null when the piece cannot get there.
	 */
	static int[] ownMoves(int state, int target, boolean up, int[] globals) {
		int kind = state & 7;
		boolean special = kind >= 4 && kind <= 6;
		java.util.Map<Long, long[]> from = new java.util.HashMap<>();
		java.util.ArrayDeque<Long> queue = new java.util.ArrayDeque<>();
		// A node packs the stage in the high 32 bits and the state in the low 32 bits; the search
		// starts at stage 0.
		long start = state;
		from.put(start, null);
		queue.add(start);
		while(!queue.isEmpty()) {
			long node = queue.poll();
			int stage = (int) (node >> 32), now = (int) node;
			if(stage == globals.length && now == target) {
				List<Integer> moves = new ArrayList<>();
				for(long[] link = from.get(node); link != null; link = from.get(link[0])) {
					// A link of 0 is a special move, which plan adds itself, so only own moves are
					// listed.
					if(link[1] != 0) {
						moves.add(0, (int) link[1]);
						moves.add(0, (int) (link[0] >> 32));
					}
				}
				int[] result = new int[moves.size()];
				for(int m = 0; m < result.length; m++) {
					result[m] = moves.get(m);
				}
				return result;
			}
			// Keys 49 and 51 are own moves, and key 53 takes the next special move.
			for(int key = 49; key <= 53; key += 2) {
				long next;
				if(key == 53) {
					if(stage == globals.length) {
						continue;
					}
					next = ((long) (stage + 1) << 32) | (turned(now, up, globals[stage]) & 0xFFFFFFFFL);
				} else if(!special && (kind == 1 || kind == (key == 49 ? 2 : 3))) {
					next = ((long) stage << 32) | (turned(now, up, key) & 0xFFFFFFFFL);
				} else {
					continue;
				}
				// Breadth first, so the first path that reaches the target is one of the shortest.
				if(!from.containsKey(next)) {
					from.put(next, new long[]{node, key == 53 ? 0 : key});
					queue.add(next);
				}
			}
		}
		return null;
	}

	/** A piece's packed state after a rotate (49) or flip (51), through Actor's own code. */
	static int turned(int state, boolean up, int key) {
		Actor piece = new Actor();
		// A null canvas is enough for Actor to pack and turn a state.
		piece.setup(null, 0, 0, up, state);
		if(key == 49) {
			piece.swapLimbColors();
		} else {
			piece.swapSides();
		}
		return piece.encodeState();
	}
}
