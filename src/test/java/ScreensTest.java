import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScreensTest {
	/** Nine tables, left and right switch between them, Back returns. */
	@Test
	public void highScores() throws Exception {
		GameDriver game = GameDriver.toMenu();
		game.choose(2);
		game.waitFor("screen", 9);
		assertEquals(0, game.number("stageSelect"));
		game.press(-5);
		assertEquals(1, game.number("stageSelect"));
		// -2 steps back and wraps: 1, 0, then 8, the last of the nine tables.
		game.press(-2);
		game.press(-2);
		assertEquals(8, game.number("stageSelect"));
		game.press(-22);
		game.waitFor("screen", 6);
		game.quit();
	}

	/**
	 * The tables keep the highest scores first, hold three, and turn away a score too low, with
	 * room or not.
	 */
	@Test
	public void aHighScoreTableKeepsTheBestThree() {
		HighScores table = new HighScores(null, 3, 8, (byte) -1);
		table.fillDefaults();
		assertEquals("NOVA", table.names[0]);
		assertEquals("BLAZE", table.names[1]);
		// 1500 ranks below NOVA and above BLAZE, pushing the third default out.
		assertTrue(table.addScore("MID", 1500));
		assertEquals("MID", table.names[1]);
		assertEquals("BLAZE", table.names[2]);
		assertEquals(3, table.count);
		assertFalse(table.addScore("LOW", 500));
		assertEquals("BLAZE", table.names[2]);
		assertTrue(table.addScore("TOP", 3000));
		assertEquals("TOP", table.names[0]);
		// The arrays hold only the entries present, never empty places: one score gives length 1
		// below.
		assertEquals(3, table.scores.length);
		HighScores roomy = new HighScores(null, 3, 8, (byte) -1);
		roomy.addScore("ONE", 100);
		// A score below the lowest is refused even with two places free.
		assertFalse(roomy.addScore("LOW", 50));
		assertEquals(1, roomy.scores.length);
		assertTrue(roomy.addScore("TWO", 200));
		assertEquals("ONE", roomy.names[1]);
	}

	/** Three pages, left and right turn them, holding down scrolls a long page. */
	@Test
	public void help() throws Exception {
		GameDriver game = GameDriver.toMenu();
		game.choose(3);
		game.waitFor("screen", 10);
		assertEquals(0, game.number("helpPage"));
		game.key(true, -6);
		// Holding the key scrolls continuously; the scroll must pass -16 before release.
		game.waitUntil(() -> game.number("textScrollA") < -16);
		game.key(false, -6);
		game.press(-5);
		assertEquals(1, game.number("helpPage"));
		// Turning the page resets the scroll to 0.
		assertEquals(0, game.number("textScrollA"));
		game.press(-2);
		game.press(-2);
		assertEquals(2, game.number("helpPage"));
		game.press(-22);
		game.waitFor("screen", 6);
		game.quit();
	}

	/** The credits scroll up with the MIDlet's name and version in them. */
	@Test
	public void about() throws Exception {
		GameDriver game = GameDriver.toMenu();
		game.choose(4);
		game.waitFor("screen", 11);
		game.waitUntil(() -> game.number("textScrollA") < 150);
		String credits = game.canvas.getText(1);
		assertTrue(credits, credits.startsWith("TRIANGLE TEMPLE^VERSION 1.0.0^"));
		game.press(-22);
		game.waitFor("screen", 6);
		game.quit();
	}
}
