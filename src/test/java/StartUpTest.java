import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartUpTest {
	/** Splash, loading, the intro; a key there leads to the language screen. */
	@Test
	public void startUpReachesTheIntroAndAKeyLeadsToTheLanguageScreen() throws Exception {
		GameDriver game = GameDriver.toIntro();
		// The intro only comes once loading is false; a key there, here 53, opens language screen
		// 5.
		assertEquals(Boolean.FALSE, game.get("loading"));
		game.press(53);
		game.waitFor("screen", 5);
		game.quit();
	}
}
