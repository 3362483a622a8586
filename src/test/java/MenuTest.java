/*
 * Walks the menus from the sound question through the intro, main menu, text screens, scores and
 * options by pressing keys on the running MIDlet. It checks state numbers, soft-key captions, the
 * cursor and the sound fields.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import org.junit.Test;

public class MenuTest {
	GameEngine engine = Phone.start();
	GameScreen screen = engine.screen;

	@Test
	public void startLoadsThenSoundYesPlaysTitleMusicAndIntroLeadsToMenu() {
		Phone.at(-7, 3);
		assertEquals(79, screen.texts.length);
		assertEquals("Do you want to", screen.texts[32]);
		assertNotNull(GameScreen.textFont);
		assertTrue(GameScreen.fadeCounter <= 0);
		assertEquals("Yes", screen.bottomText);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(-8, GameEngine.state);
		assertEquals(30, engine.soundMode);
		assertEquals(Player.STARTED, engine.sound.player.getState());
		// DOWN scrolls the intro instead of leaving it; only FIRE moves on.
		Phone.press(Phone.DOWN);
		assertEquals(1, GameScreen.scrollOffset);
		Phone.press(Phone.FIRE);
		assertEquals(-1, GameEngine.state);
		assertEquals("Select", screen.bottomText);
	}

	@Test
	public void soundNoLeavesMusicOff() {
		Phone.at(-7, 3);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(-8, GameEngine.state);
		assertEquals(31, GameEngine.ONOFF);
		assertEquals(31, engine.soundMode);
		// Restores sound to on so later tests get music.
		GameEngine.ONOFF = engine.soundMode = 30;
	}

	@Test
	public void mainMenuMovesOneStepAPressWithWrapRound() {
		Phone.at(-1, 1);
		// Holding RIGHT counts only once, since the latch lasts until release.
		Phone.hold(Phone.RIGHT, 400);
		assertEquals(1, engine.selectedIndex);
		// Moves from 1 to 0, then 0 wraps to 6.
		Phone.press(Phone.LEFT, 2);
		assertEquals(6, engine.selectedIndex);
		Phone.press(Phone.FIRE);
		assertEquals(6, GameEngine.state);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(-1, GameEngine.state);
	}

	@Test
	public void textScreensScrollAndGoBack() {
		// Visits items 1, 4 and 5: the step is 3 after 1 and 1 after that.
		for (int item = 1; item <= 5; item += item == 1 ? 3 : 1) {
			Phone.at(-1, 1);
			Phone.press(Phone.DOWN, item);
			Phone.press(Phone.LEFT_SOFT);
			assertEquals(item, GameEngine.state);
			assertEquals("Back", screen.topText);
			Phone.press(Phone.DOWN);
			assertEquals(item == 1 ? 1 : 0, GameScreen.scrollOffset);
			Phone.press(Phone.RIGHT_SOFT);
			assertEquals(-1, GameEngine.state);
		}
	}

	@Test
	public void scoresScreenShowsBestPerLevel() {
		// drawLevelScore puts level 3's row at y 140, so its score shows on pixel row 145.
		engine.levelScore[2] = 1234;
		Phone.at(-1, 1);
		Phone.press(Phone.DOWN, 2);
		Phone.press(Phone.FIRE);
		assertEquals(2, GameEngine.state);
		Image image = Image.createImage(176, 208);
		screen.paint(image.getGraphics());
		int[] row = new int[176];
		image.getRGB(row, 0, 176, 0, 145, 176, 1);
		assertNotEquals(0, row[145] & 0xffffff);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(-1, GameEngine.state);
	}

	@Test
	public void optionsToggleSoundAndTutorialAndResetAsksFirst() {
		Phone.at(-1, 1);
		// Four steps up from 0 wrap through 6, 5 and 4 and land on 3, the options.
		Phone.press(Phone.UP, 4);
		Phone.press(Phone.FIRE);
		assertEquals(3, GameEngine.state);
		Phone.press(Phone.FIRE);
		assertEquals(31, GameEngine.ONOFF);
		assertEquals(31, engine.soundMode);
		assertNull(engine.sound.player);
		Phone.press(Phone.FIRE);
		assertEquals(30, engine.soundMode);
		assertEquals(Player.STARTED, engine.sound.player.getState());
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(29, GameEngine.DISABLEENABLE);
		Phone.press(Phone.FIRE);
		assertEquals(27, GameEngine.DISABLEENABLE);
		engine.levelDone[0] = 1;
		engine.levelScores[1][0][0] = 100;
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(13, GameEngine.state);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(3, GameEngine.state);
		assertEquals(1, engine.levelDone[0]);
		// After the No, the cursor is back on reset, so FIRE asks again.
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(3, GameEngine.state);
		assertEquals(0, engine.levelDone[0]);
		assertEquals(0, engine.levelScores[1][0][0]);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(-1, GameEngine.state);
	}

	@Test
	public void pauseAppInMenuStopsMusicAndKeepsState() {
		Phone.at(-1, 1);
		engine.musicState = -2;
		engine.sound.play();
		Phone.midlet.pauseApp();
		assertEquals(-1, GameEngine.state);
		assertNull(engine.sound.player);
	}
}
