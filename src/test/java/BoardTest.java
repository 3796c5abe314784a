import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoardTest {
	/** Level 1 drops in, the cursor moves, 1 rotates, 3 flips, the time line runs. */
	@Test
	public void playALevel() throws Exception {
		GameDriver game = GameDriver.toMenu();
		game.playFromMenu();
		LevelBoard board = game.board();
		assertEquals(4, board.actors.length);
		assertEquals(0, board.actors[0].mode);
		// Fire closes the overlay before the cursor keys act.
		game.press(-20);
		assertEquals(Boolean.FALSE, game.get("showOverlay"));
		int first = board.selected;
		game.press(-6);
		assertNotEquals(first, board.selected);
		int before = board.actors[board.selected].encodeState();
		int kind = board.actors[board.selected].getKind();
		// A kind 3 piece can only flip, so it gets key 3 and the others get key 1.
		game.press(kind == 3 ? 51 : 49);
		game.waitUntilReady();
		assertNotEquals(before, board.actors[board.selected].encodeState());
		// Outside the tutorial, the clock runs from the start.
		assertTrue(board.elapsed > 0);
		game.quit();
	}

	/** A solved board shows its result, the pieces burst, a key starts level 2, saved. */
	@Test
	public void solveALevelAndGoOn() throws Exception {
		GameDriver game = GameDriver.toMenu();
		game.playFromMenu();
		game.press(-20);
		LevelBoard board = game.board();
		game.solveAndCheck();
		assertNotNull(board.popup);
		// Four pieces sharing 3 sides score 30.
		assertEquals(30, board.popup.score);
		// A bonus above 170 means the solve took under ten whole seconds.
		assertTrue(board.popup.bonus > 170 && board.popup.bonus <= 180);
		assertEquals(144, board.actors[0].mode);
		game.press(53);
		game.waitUntil(() -> game.board() != board);
		assertEquals(2, game.number("levelNumber"));
		// The running score gains both the level's score and its bonus.
		assertEquals(30 + board.popup.bonus, game.number("scoreMain"));
		// Field 3 is the second int after the two bytes, which holds the level to play next.
		assertEquals(2, GameDriver.saved(3));
		game.quit();
	}

	/** Checking an unsolved board keeps the level going. */
	@Test
	public void aWrongCheckReturnsToPlay() throws Exception {
		GameDriver game = GameDriver.toMenu();
		game.playFromMenu();
		game.press(-20);
		LevelBoard board = game.board();
		assertTrue(board.getCount() > 0);
		game.press(-20);
		game.waitUntilReady();
		// After a wrong check the status is just ready (8), with the check bit cleared.
		assertEquals(8, board.getStatus());
		assertEquals(2, game.number("gameState"));
		assertEquals(null, board.popup);
		assertEquals(1, game.number("levelNumber"));
		game.quit();
	}

	/** Left soft or a hidden screen pauses, left soft resumes, paused time does not count; right soft leaves. */
	@Test
	public void pauseStopsTheClock() throws Exception {
		GameDriver game = GameDriver.toMenu();
		game.playFromMenu();
		LevelBoard board = game.board();
		game.press(-21);
		game.waitFor("gameState", 3);
		long paused = board.elapsed;
		// The pause lasts 2 s; once play resumes the clock must grow by under 1 s.
		Thread.sleep(2000);
		game.press(-21);
		game.waitFor("gameState", 2);
		game.waitUntil(() -> board.elapsed > paused);
		assertTrue(board.elapsed - paused < 1000);
		// Hiding the screen pauses as well, without a key.
		game.canvas.hideNotify();
		assertEquals(3, game.number("gameState"));
		game.press(-22);
		game.waitFor("screen", 6);
		game.quit();
	}

	/** The first Play offers the tutorial; its first level has the hint and no clock. */
	@Test
	public void theTutorial() throws Exception {
		GameDriver game = GameDriver.toMenu();
		game.press(-20);
		game.press(-20);
		game.waitFor("screen", 41);
		// Here left soft takes the tutorial; playFromMenu declines it with right soft.
		game.press(-21);
		game.waitFor("screen", 7);
		game.waitUntilReady();
		assertEquals(0, game.number("playMode"));
		assertEquals(Boolean.TRUE, game.get("showTutorial"));
		game.press(-20);
		game.press(-20);
		assertEquals(Boolean.FALSE, game.get("showTutorial"));
		LevelBoard board = game.board();
		assertEquals(6, board.actors.length);
		assertEquals(false, board.clockRunning);
		game.solveAndCheck();
		assertEquals(0, board.getBonus());
		game.press(-20);
		game.waitUntil(() -> game.board() != board);
		assertEquals(2, game.number("levelIndex"));
		game.quit();
	}

	/** After level 5 the block's score is kept and the pyramid gets its first stone. */
	@Test
	public void aBlockOfFiveIsDone() throws Exception {
		GameDriver game = GameDriver.toMenu();
		game.finishBlock(5);
		assertTrue(game.board() instanceof LevelScene);
		assertEquals(1, ((java.util.Vector) game.get("pendingResults")).size());
		game.press(-20);
		game.waitFor("gameState", 2);
		assertEquals(16, ((int[][]) game.get("levelGrid"))[2][0]);
		assertEquals(6, game.number("levelNumber"));
		game.quit();
	}

	/** Every level scrambles into a board that is not solved and that the moves can solve. */
	@Test
	public void scrambledLevelsAreUnsolvedAndSolvable() {
		// Both level tables are tested.
		int[][][] levels = new int[GameCanvas.levelData.length + GameCanvas.levelDataAlt.length][][];
		for(int n = 0; n < levels.length; n++) {
			int[] cells = n < GameCanvas.levelData.length ? GameCanvas.levelData[n] : GameCanvas.levelDataAlt[n - GameCanvas.levelData.length];
			LevelBoard board = new LevelBoard(null);
			int[][] grid = new int[6][7];
			for(int row = 0; row < 6; row++) {
				// Each level is 42 ints, six rows of seven.
				System.arraycopy(cells, row * 7, grid[row], 0, 7);
			}
			// Without a canvas, a board can still be loaded, scrambled and counted.
			board.init(null, grid);
			// Every stored level is solved as stored.
			assertEquals(0, board.getCount());
			board.scramble();
			assertTrue("level " + n, board.getCount() > 0);
			assertNotNull("level " + n, GameDriver.plan(board));
		}
	}

	/** A special piece's rotation turns every other movable piece as well. */
	@Test
	public void aSpecialMoveReachesTheOtherPieces() throws Exception {
		GameDriver game = GameDriver.toMenu();
		// Level 2 is chosen because it has a kind 5 piece, which the loop below relies on.
		game.set("levelNumber", 2);
		game.playFromMenu();
		LevelBoard board = game.board();
		int special = 0;
		while(board.actors[special].getKind() != 5) {
			special++;
		}
		game.select(special);
		int[] before = new int[board.actors.length];
		for(int i = 0; i < before.length; i++) {
			before[i] = board.actors[i].encodeState();
		}
		game.press(49);
		game.waitUntilReady();
		for(int i = 0; i < before.length; i++) {
			boolean up = (GameDriver.place(board, i)[0] + GameDriver.place(board, i)[1]) % 2 == 0;
			// Every piece, the special one included, turns exactly once.
			assertEquals(GameDriver.turned(before[i], up, 49), board.actors[i].encodeState());
		}
		game.quit();
	}

	/** A grid written to a record store reads back the same. */
	@Test
	public void aGridSurvivesTheRecordStore() throws Exception {
		// A fresh start gives the emulator's record stores with nothing left from an earlier run.
		GameDriver game = GameDriver.start(false);
		int[][] grid = {{0, 0, 16, 0, 0}, {0, 16, 0, 16, 0}, {16, 0, 0, 0, 16}};
		DataStream stream = new DataStream("GRID");
		stream.beginWrite();
		LevelBoard.writeGrid(stream, grid);
		stream.close();
		// 15 ints are stored, which is 60 bytes.
		assertTrue(stream.open() > 0);
		assertArrayEquals(grid, LevelBoard.readGrid(stream, 3, 5));
		game.quit();
	}
}
