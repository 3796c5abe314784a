import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ProgressTest {
	/** After level 45 and its pyramid stone the end texts scroll, then the name entry. */
	@Test
	public void allLevelsDone() throws Exception {
		GameDriver game = GameDriver.toMenu();
		game.finishBlock(45);
		game.press(-20);
		game.waitFor("gameState", 7);
		assertEquals(1, game.number("levelNumber"));
		assertEquals(1, game.number("modeFlag"));
		// textScrollB falling below 250 shows the end texts scroll before the name entry, screen
		// 14, appears.
		game.waitUntil(() -> game.number("textScrollB") < 250);
		game.waitFor("screen", 14);
		game.quit();
	}

	/** After the end texts, a New game's first block ends with its stone and goes on to level 6. */
	@Test
	public void newGameAfterTheEnd() throws Exception {
		GameDriver game = GameDriver.toMenu();
		game.finishBlock(45);
		game.press(-20);
		game.waitFor("screen", 14);
		game.press(-20);
		game.waitFor("screen", 9);
		game.press(-22);
		game.waitFor("screen", 6);
		game.press(-20);
		game.choose(1);
		game.waitFor("screen", 41);
		// 53 answers yes on confirm screen 41; -22 there answers no, as newGame() shows.
		game.press(53);
		game.waitFor("screen", 6);
		game.finishBlock(5);
		game.press(-20);
		// gameState 2 rather than allLevelsDone's 7: after a New game, finishing level 5 goes on
		// to level 6 instead of to the end texts.
		game.waitFor("gameState", 2);
		assertEquals(6, game.number("levelNumber"));
		assertEquals(0, game.number("modeFlag"));
		game.quit();
	}

	/**
	 * Multi-tap name entry, a full field types nothing even on a repeat tap; confirming
	 * adds the kept block score under that name.
	 */
	@Test
	public void nameEntry() throws Exception {
		GameDriver game = GameDriver.toMenu();
		((Vector) game.get("pendingResults")).addElement(new int[]{0, 5000});
		game.playFromMenu();
		game.press(-21);
		game.press(-22);
		game.waitFor("screen", 14);
		TextInput field = ((TextInput[]) game.get("dialogs"))[0];
		assertEquals("PLAYER", field.text);
		// Each 42 removes one character, so PLAYER becomes PLAY.
		game.press(42);
		game.press(42);
		assertEquals("PLAY", field.text);
		// Two quick taps of 50 cycle one position to B rather than typing two letters.
		game.press(50);
		game.press(50);
		assertEquals("PLAYB", field.text);
		// The tap sequence has to end before the next 50, or it would cycle B again instead of
		// adding a character.
		game.waitUntil(() -> !field.keyPending);
		game.press(50);
		game.press(51);
		game.press(52);
		assertEquals("PLAYBADG", field.text);
		game.waitUntil(() -> !field.keyPending);
		// The field is full at eight characters; 53 adds nothing, and its repeat tap does not
		// replace the last character either.
		game.press(53);
		game.press(53);
		assertEquals("PLAYBADG", field.text);
		game.press(-20);
		game.waitFor("screen", 9);
		HighScores table = ((HighScores[]) game.get("highScores"))[0];
		assertEquals("PLAYBADG", table.names[0]);
		assertEquals(5000, table.scores[0]);
		game.quit();
		// join waits for the game thread to end, so nothing else draws while the field is painted
		// below.
		game.canvas.midlet.gameThread.join();
		// a box hung from its bottom edge shows what one hung from its top edge shows
		int[][] shown = new int[2][240 * 40];
		for(int i = 0; i < 2; i++) {
			Image image = Image.createImage(240, 40);
			// 17 is HCENTER|TOP and 33 is HCENTER|BOTTOM; a bottom edge 13 pixels lower must give
			// the same pixels, so the box is 13 pixels tall.
			field.paint(image.getGraphics(), 120, 10 + 13 * i, i == 0 ? 17 : 33);
			image.getRGB(shown[i], 0, 240, 0, 0, 240, 40);
		}
		assertArrayEquals(shown[0], shown[1]);
	}

	/** Options > Sound cycles off, effects, on; the music stops and starts; saved. */
	@Test
	public void sound() throws Exception {
		GameDriver game = GameDriver.toMenu();
		SoundPlayer sound = (SoundPlayer) game.get("soundPlayer");
		// The cycle runs 3, 0, 1, 3, and saved(1) shows each step is stored at once.
		assertEquals(3, sound.mask);
		game.choose(1);
		game.press(-20);
		assertEquals(0, sound.mask);
		assertEquals("SOUND: OFF", game.canvas.mainMenu.selected.label);
		assertFalse(sound.isCurrent((byte) 0));
		assertEquals(0, GameDriver.saved(1));
		game.press(-20);
		assertEquals(1, sound.mask);
		assertEquals("SOUND: EFFECTS", game.canvas.mainMenu.selected.label);
		game.press(-20);
		assertEquals(3, sound.mask);
		assertEquals("SOUND: ON", game.canvas.mainMenu.selected.label);
		assertTrue(sound.isCurrent((byte) 0));
		game.quit();
	}

	/** Play > New game asks first; yes resets the progress, no keeps it. */
	@Test
	public void newGame() throws Exception {
		GameDriver game = GameDriver.toMenu();
		game.set("levelNumber", 7);
		game.set("playMode", (byte) 1);
		game.press(-20);
		game.choose(1);
		game.waitFor("screen", 41);
		// No (-22) must leave level 7 untouched; only yes (53) resets.
		game.press(-22);
		game.waitFor("screen", 6);
		assertEquals(7, game.number("levelNumber"));
		game.press(-20);
		game.waitFor("screen", 41);
		game.press(53);
		game.waitFor("screen", 6);
		assertEquals(1, game.number("levelNumber"));
		assertEquals(-1, game.number("playMode"));
		assertEquals(1, GameDriver.saved(3));
		game.quit();
	}

	/** Exit > No goes back, Exit > Yes ends the MIDlet. */
	@Test
	public void exit() throws Exception {
		GameDriver game = GameDriver.toMenu();
		game.choose(5);
		game.choose(1);
		assertEquals(12, game.canvas.mainMenu.selected.id);
		game.press(-20);
		assertTrue(game.canvas.midlet.running);
		game.key(true, -20);
		// No quit() follows, since the MIDlet has ended on its own.
		game.waitUntil(() -> !game.canvas.midlet.running);
	}

	/** Language, sound, progress, pyramid and high scores are there after a restart. */
	@Test
	public void persistence() throws Exception {
		GameDriver game = GameDriver.toMenu();
		game.set("levelNumber", 12);
		((int[][]) game.get("levelGrid"))[2][0] = 16;
		((HighScores[]) game.get("highScores"))[1].addScore("KEPT", 4000);
		game.choose(1);
		// This turns the sound from mask 3 to 0, which the restart must read back.
		game.press(-20);
		game.quit();

		game = GameDriver.start(true);
		game.waitFor("screen", 4);
		assertEquals(12, game.number("levelNumber"));
		assertEquals(16, ((int[][]) game.get("levelGrid"))[2][0]);
		assertEquals("KEPT", ((HighScores[]) game.get("highScores"))[1].names[0]);
		assertEquals(0, ((SoundPlayer) game.get("soundPlayer")).mask);
		game.press(-20);
		game.waitFor("screen", 6);
		game.quit();
	}
}
