import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest {
	/** A language chosen on the first start loads its texts and is there after a restart. */
	@Test
	public void theChosenLanguageLoadsAndStays() throws Exception {
		GameDriver game = GameDriver.toIntro();
		game.press(-20);
		game.waitFor("screen", 5);
		// -5 steps from the first language to the second; the German labels and language 1 after
		// the restart show that choice was kept.
		game.press(-5);
		game.press(-20);
		game.waitFor("screen", 6);
		assertEquals("SPIELEN", game.canvas.mainMenu.selected.label);
		game.quit();

		// The second start must go from screen 4 straight to the menu, without passing the
		// language screen again.
		game = GameDriver.start(true);
		game.waitFor("screen", 4);
		assertEquals(1, game.number("language"));
		game.press(-20);
		game.waitFor("screen", 6);
		assertEquals("HAUPTMENÜ", game.canvas.mainMenu.selected.parent.label);
		game.quit();
	}

	/** From Options, Back leaves the language as it was. */
	@Test
	public void backFromTheLanguageScreenKeepsTheLanguage() throws Exception {
		GameDriver game = GameDriver.toMenu();
		game.choose(1);
		game.choose(1);
		game.waitFor("screen", 5);
		game.press(-5);
		game.press(-22);
		game.waitFor("screen", 6);
		assertEquals(0, game.number("language"));
		assertEquals("OPTIONS", game.canvas.mainMenu.selected.parent.label);
		game.quit();
	}
}
