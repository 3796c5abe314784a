import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
	/** Up and down move, fire enters a list, right soft goes back up; the rows sway. */
	@Test
	public void theMainMenu() throws Exception {
		GameDriver game = GameDriver.toMenu();
		MenuList menu = game.canvas.mainMenu;
		assertEquals(20, menu.selected.id);
		game.press(-6);
		assertEquals(8, menu.selected.id);
		game.press(-20);
		assertEquals(13, menu.selected.id);
		game.press(-22);
		assertEquals(8, menu.selected.id);
		game.press(-1);
		game.press(-1);
		assertEquals(12, menu.selected.id);
		// The offsets are copied before waiting, because the live array would never differ from
		// itself; a change at index 7 shows the rows sway.
		int[] sway = menu.offsets.clone();
		game.waitUntil(() -> menu.offsets[7] != sway[7]);
		game.quit();
	}

	/** Each finished block of five is listed for replay, and only those; Options still opens. */
	@Test
	public void finishedBlocksAreListed() throws Exception {
		GameDriver game = GameDriver.toMenu();
		// At level 10 only levels 1 to 5 are finished, so no "LEVEL 6 - 10" row may follow the
		// current level's row.
		String[] expected = {"LEVEL 10", "LEVEL 1 - 5"};
		game.set("levelNumber", 10);
		game.set("playMode", (byte) 1);
		game.set("needsInit", true);
		game.choose(3);
		game.waitFor("screen", 10);
		game.press(-22);
		game.waitFor("screen", 6);
		game.choose(1);
		assertEquals(13, game.canvas.mainMenu.selected.id);
		game.press(-22);
		game.press(-1);
		game.press(-20);
		game.press(-20);
		MenuItem list = game.canvas.mainMenu.selected.parent;
		assertEquals(expected.length, list.children.size());
		for(int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], ((MenuItem) list.children.elementAt(i)).label);
		}
		game.quit();
	}

	/** Replaying the last finished block keeps its own score and adds no stone. */
	@Test
	public void replayingABlockScoresSeparately() throws Exception {
		GameDriver game = GameDriver.toMenu();
		game.set("levelNumber", 6);
		game.set("playMode", (byte) 1);
		game.set("needsInit", true);
		game.set("scoreMain", 300);
		game.choose(3);
		game.press(-22);
		game.waitFor("screen", 6);
		game.press(-20);
		game.press(-20);
		game.press(-6);
		assertEquals("LEVEL 1 - 5", game.canvas.mainMenu.selected.label);
		game.press(-20);
		game.waitUntilReady();
		// Replaying a block starts at its first level.
		assertEquals(1, game.number("levelPick"));
		// as if levels 1 to 4 of the block had been replayed already
		game.set("levelPick", 5);
		game.set("scoreAlt", 1000);
		game.press(-20);
		game.solveAndCheck();
		LevelBoard board = game.board();
		game.press(-20);
		// A new board means the finished level has been handled, so the checks below see the state
		// after it.
		game.waitUntil(() -> game.board() != board);
		int[] kept = (int[]) ((java.util.Vector) game.get("pendingResults")).elementAt(0);
		assertEquals(1000 + board.getScore() + board.getBonus(), kept[1]);
		assertEquals(300, game.number("scoreMain"));
		// levelGrid[2][0] staying 0 is the "adds no stone" of the description; persistence() shows
		// the same cell holding 16.
		assertEquals(0, ((int[][]) game.get("levelGrid"))[2][0]);
		assertEquals(Boolean.FALSE, game.get("levelPickActive"));
		assertEquals(6, game.number("levelNumber"));
		game.quit();
	}
}
