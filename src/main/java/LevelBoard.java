import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The puzzle: triangular pieces on a grid of 6 rows by 7 columns. A piece at (row, col) points up
 * (facingRight) when row + col is even; its right side meets the left side of the piece at
 * (row, col + 1), and the base of an upward piece meets the base of the piece below it. The board
 * is solved when every shared side matches in colour.
 *
 * Status bits: 8 ready for input, 4 a check is asked for, 512 the level is over.
 */
public class LevelBoard {
	static Random random = new Random();
	/**
	 * Both start empty so update, paint and counting work before any level is loaded.
	 */
	Actor[] actors = new Actor[0];
	int[][] tileGrid = new int[0][0];
	int frameTimer;
	long pauseTime;
	ResultPopup popup;

	TimerBar timerBar;
	GameCanvas game;
	int[][] grid;
	int status;
	boolean tutorial;
	int selected = -1;
	boolean clockRunning;
	long startTime;
	long lastUpdate;
	long elapsed;

	public LevelBoard(TimerBar timerBar) {
		this.timerBar = timerBar;
	}

	/** A null grid is a board with no piece. */
	public final void init(GameCanvas gameCanvas, int[][] grid) {
		this.game = gameCanvas;
		this.grid = grid;
		if(grid != null) {
			loadLevel(gameCanvas, grid);
		}
	}

	/** Places the pieces as LevelScene places its own: 18 pixels a column, 30 a row, centred. */
	public void loadLevel(GameCanvas gameCanvas, int[][] cells) {
		int rows = cells.length;
		int cols = cells[0].length;
		tileGrid = new int[rows][cols];
		int count = 0;
		for(int i = 0; i < rows; i++) {
			for(int j = 0; j < cols; j++) {
				// A cell of 0 is empty (-1). The others are numbered row by row, and that number
				// is the piece's index in actors.
				tileGrid[i][j] = cells[i][j] == 0 ? -1 : count++;
			}
		}
		actors = new Actor[count];
		// Example with 7 columns and 6 rows: basex = 70 + (100 - 108) / 2 = 66 and basey = 142 -
		// 34 - 15 = 93, so the columns span 66 to 174, centred on 120.
		int basex = 70 + (100 - (cols - 1) * 18) / 2;
		int basey = 142 + (81 - (rows - 1) * 30) / 2 - 15;
		for(int i = 0; i < rows; i++) {
			for(int j = 0; j < cols; j++) {
				if(tileGrid[i][j] >= 0) {
					Actor piece = new PlayerActor();
					piece.setup(gameCanvas, basex + j * 18, basey + i * 30, (i + j) % 2 == 0, cells[i][j]);
					actors[tileGrid[i][j]] = piece;
				}
			}
		}
	}

	public final void start() {
		this.tutorial = false;
		begin();
		this.clockRunning = true;
	}

	public final void startTutorial() {
		this.tutorial = true;
		begin();
	}

	/** Scrambles the board and lets the pieces drop in from the top. */
	private void begin() {
		scramble();
		this.status = 0;
		this.selected = -1;
		this.startTime = this.lastUpdate = System.currentTimeMillis();
		for(int i = 0; i < actors.length; i++) {
			// The last value grows by 1638 a piece, so the pieces do not all drop alike.
			actors[i].startAttack(64, 16384, 1024, 32768 + i * 1638);
		}
	}

	/**
	 * Random legal moves, made at once, until the board is no longer solved; the player can undo
	 * them, so it stays solvable.
	 */
	final void scramble() {
		// At least four tries a piece, and more while the board is still solved, but never over
		// 1000. At least one piece is needed for the modulo.
		for(int n = 0; n < 1000 && (n < actors.length * 4 || getCount() == 0); n++) {
			// >>> 1 clears the sign bit, so the remainder is a valid index.
			Actor piece = actors[(random.nextInt() >>> 1) % actors.length];
			int kind = piece.getKind();
			// Kinds 1 and 4 can do both, 2 and 5 only rotate, 3 and 6 only flip; kind 7 and any
			// other kind do neither.
			boolean rotates = kind == 1 || kind == 2 || kind == 4 || kind == 5;
			boolean flips = kind == 1 || kind == 3 || kind == 4 || kind == 6;
			if(rotates && flips) {
				// A piece that can do both gets one of the two, each with even odds.
				rotates = random.nextInt() < 0;
				flips = !rotates;
			}
			if(!rotates && !flips) {
				continue;
			}
			boolean special = kind >= 4 && kind <= 6;
			// A special piece's move turns every piece, itself included, just as it does when the
			// player makes it.
			for(int i = 0; i < actors.length; i++) {
				if(actors[i] == piece || special) {
					if(rotates) {
						actors[i].swapLimbColors();
					} else {
						actors[i].swapSides();
					}
				}
			}
		}
	}

	/** Arrows move the cursor, 1 rotates and 3 flips the selected piece. */
	public final void handleKey(int keyCode) {
		// Keys count only while the board is ready (bit 8) and a piece is selected.
		if((status & 8) != 8 || selected < 0) {
			return;
		}
		switch(keyCode) {
			// Each direction takes an arrow code or a digit key: 2 up, 8 down, 4 left, 6 right; 1
			// (49) and 3 (51) move the piece.
			case -1:
			case 50:
				moveCursor(0, -1);
				break;
			case -6:
			case 56:
				moveCursor(0, 1);
				break;
			case -2:
			case 52:
				moveCursor(-1, 0);
				break;
			case -5:
			case 54:
				moveCursor(1, 0);
				break;
			case 49:
			case 51:
				int moved = actors[selected].handleKey(keyCode);
				// A special piece's move is started on every other piece as well.
				if((moved & 4) == 4) {
					for(int i = 0; i < actors.length; i++) {
						if(i == selected) {
							continue;
						}
						if((moved & 1) == 1) {
							actors[i].startSwingLeft();
						} else {
							actors[i].startThrust();
						}
					}
				}
				break;
			default:
				break;
		}
	}

	/** To the nearest piece in that direction, counting a step aside twice. */
	private void moveCursor(int dx, int dy) {
		int row = 0, col = 0;
		for(int i = 0; i < tileGrid.length; i++) {
			for(int j = 0; j < tileGrid[i].length; j++) {
				// When selected is on no cell, the search starts from (0, 0).
				if(tileGrid[i][j] == selected) {
					row = i;
					col = j;
				}
			}
		}
		int best = -1;
		int bestDistance = Integer.MAX_VALUE;
		for(int i = 0; i < tileGrid.length; i++) {
			for(int j = 0; j < tileGrid[i].length; j++) {
				// Example moving right from (2, 3): (2, 5) scores 36 + 0 and (3, 4) scores 18 + 2
				// * 30 = 78, so (2, 5) is chosen.
				int ahead = (j - col) * 18 * dx + (i - row) * 30 * dy;
				int aside = dx != 0 ? Math.abs(i - row) * 30 : Math.abs(j - col) * 18;
				// ahead > 0 leaves out the current piece and those behind it. The strict < keeps
				// the first piece found in row order on a tie.
				if(tileGrid[i][j] >= 0 && ahead > 0 && ahead + 2 * aside < bestDistance) {
					best = tileGrid[i][j];
					bestDistance = ahead + 2 * aside;
				}
			}
		}
		if(best >= 0) {
			select(best);
		}
	}

	private void select(int index) {
		if(selected >= 0) {
			// Only the selected piece chases; the one before it is released first.
			actors[selected].setChasing(false);
		}
		selected = index;
		if(index >= 0) {
			actors[index].setChasing(true);
		}
		if(timerBar != null) {
			// timerBar may be null, as on boards built without one; it follows the selected piece
			// or none.
			timerBar.setTrack(index >= 0 ? actors[index] : null);
		}
	}

	/** A move holds the board at once; update makes it ready again once no piece moves. */
	public final void setBusy(boolean busy) {
		if(busy) {
			// This only clears the ready bit; update sets it again.
			status &= ~8;
		}
	}

	/** Moves the pieces and the clock; ready once no piece moves. */
	public void update(int timePassed) {
		long now = System.currentTimeMillis();
		// A pauseTime of 0 means there is nothing to account for, and it is cleared after one use.
		if(pauseTime != 0) {
			// paused time does not count
			startTime += pauseTime - lastUpdate;
			pauseTime = 0;
		}
		lastUpdate = now;
		if(clockRunning) {
			elapsed = now - startTime;
			timerBar.setElapsed(elapsed);
		}
		boolean moving = false;
		for(int i = 0; i < actors.length; i++) {
			actors[i].update(timePassed);
			// A mode of 0 means the piece is still.
			moving |= actors[i].mode != 0;
		}
		if(timerBar != null) {
			timerBar.tick(timePassed);
		}
		// While a popup shows, a check is asked for or the level is over, readiness is left as it
		// is.
		if(popup != null || (status & (4 | 512)) != 0) {
			return;
		}
		if(moving) {
			status &= ~8;
		} else {
			status |= 8;
			onIdle(timePassed);
		}
	}

	/** Puts the cursor on a piece once the pieces have landed. */
	public void onIdle(int timePassed) {
		if(selected < 0 && actors.length > 0) {
			int first = 0;
			// Kind 7 pieces are skipped; if all are kind 7, the last one is taken.
			while(first < actors.length - 1 && actors[first].getKind() == 7) {
				first++;
			}
			select(first);
		}
	}

	public final void paint(Graphics g) {
		drawScene(g);
		if(timerBar != null) {
			timerBar.paint(g);
		}
	}

	public void drawScene(Graphics g) {
		GameCanvas host = GameCanvas.getInstance();
		// The play area is 240 by 299; the piece tiles get the same clip as the screen.
		g.setClip(0, 0, 240, 299);
		host.gemTiles.setClip(0, 0, 240, 299);
		host.triangleTiles.setClip(0, 0, 240, 299);
		host.levelBgrTiles.paintFrame(g, 0, 120, 150, (byte) 0);
		for(int i = 0; i < actors.length; i++) {
			actors[i].drawActor(g);
		}
		// The clip is set again in case the pieces changed it.
		g.setClip(0, 0, 240, 299);
	}

	public final int getStatus() {
		return status;
	}

	public final void setStatus(int status) {
		this.status = status;
	}

	/** 1 when the board is solved; otherwise the error sound, and play goes on. */
	public final int checkResult(int timePassed) {
		if(getCount() == 0) {
			// Status 0 takes away readiness, so no key acts on a solved board.
			status = 0;
			return 1;
		}
		// Any sound still playing is stopped before the error sound.
		game.stopSound((byte) -1);
		game.playSound((byte) 4);
		// Status 8 clears the check bit and makes the board ready again.
		status = 8;
		return 0;
	}

	/** The shared sides whose colours differ. */
	public int getCount() {
		return countSides(true);
	}

	/**
	 * Each shared side is counted once: a piece's right side (colour 2) against its neighbour's
	 * left (colour 0), and an upward piece's base (colour 1) against the base of the piece below.
	 * With false, every shared side counts.
	 */
	private int countSides(boolean differing) {
		int count = 0;
		for(int i = 0; i < tileGrid.length; i++) {
			for(int j = 0; j < tileGrid[i].length; j++) {
				if(tileGrid[i][j] < 0) {
					continue;
				}
				Actor piece = actors[tileGrid[i][j]];
				if(j + 1 < tileGrid[i].length && tileGrid[i][j + 1] >= 0
						&& (!differing || piece.getColor(2) != actors[tileGrid[i][j + 1]].getColor(0))) {
					count++;
				}
				if(piece.isFacingRight() && i + 1 < tileGrid.length && tileGrid[i + 1][j] >= 0
						&& (!differing || piece.getColor(1) != actors[tileGrid[i + 1][j]].getColor(1))) {
					count++;
				}
			}
		}
		return count;
	}

	/** 10 points a shared side. */
	public final int getScore() {
		// Example: level 1's four pieces share 3 sides, for 30 points.
		return 10 * countSides(false);
	}

	/** The whole seconds left on the 3-minute line. */
	public final int getBonus() {
		// Example: 9500 ms elapsed gives 170; past 180 s it gives 0, and the tutorial always gives
		// 0.
		return tutorial ? 0 : (int) Math.max(0, (180000 - elapsed) / 1000);
	}

	public final void prepareOpening() {
		select(-1);
		clockRunning = false;
		// The score and bonus are fixed at this moment, so later clock ticks do not change them.
		popup = new ResultPopup(getScore(), getBonus(), !tutorial);
	}

	/** The pieces burst and fall. */
	public final void startOpening(boolean tutorial) {
		for(int i = 0; i < actors.length; i++) {
			actors[i].startAttack(128, 0, 0, 0);
		}
	}

	public final int[][] getGrid() {
		// These are the cells passed to init, that is the solved colours; scramble changes only
		// the pieces.
		return grid;
	}

	/**
	 * No sizes are stored, so the reader must pass the rows and columns the grid was written with.
	 * The values run row by row.
	 */
	static int[][] readGrid(DataStream stream, int rows, int cols) throws Exception {
		int[][] cells = new int[rows][cols];
		for(int i = 0; i < rows; i++) {
			for(int j = 0; j < cols; j++) {
				cells[i][j] = stream.readInt();
			}
		}
		return cells;
	}

	static void writeGrid(DataStream stream, int[][] cells) throws Exception {
		for(int i = 0; i < cells.length; i++) {
			for(int j = 0; j < cells[i].length; j++) {
				stream.writeInt(cells[i][j]);
			}
		}
	}
}
