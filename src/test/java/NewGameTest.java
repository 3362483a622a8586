/*
 * Covers starting a game: the play menu, the level select, loading a level's sprites and first
 * stage, the tutorial bar and the first queued frame. Pixels are checked by painting the screen
 * into an off-screen image.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import org.junit.Test;

public class NewGameTest {
	GameEngine engine = Phone.start();
	GameScreen screen = engine.screen;

	/**
	 * Paints one frame into a 176 x 208 image and returns pixel row y.
	 */
	static int[] paint(GameScreen screen, int y) {
		Image image = Image.createImage(176, 208);
		screen.paint(image.getGraphics());
		int[] row = new int[176];
		image.getRGB(row, 0, 176, 0, y, 176, 1);
		return row;
	}

	@Test
	public void playMenuOffersNewGameAndGoesBack() {
		engine.fromPause = false;
		Phone.at(-1, 1);
		Phone.press(Phone.FIRE);
		assertEquals(0, GameEngine.state);
		// With no paused stage the play menu has one item, so RIGHT stays on 0.
		Phone.press(Phone.RIGHT);
		assertEquals(0, engine.selectedIndex);
		Phone.press(Phone.FIRE);
		assertEquals(23, GameEngine.state);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, GameEngine.state);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(-1, GameEngine.state);
	}

	@Test
	public void levelSelectWrapsAndBlinksNotCompletedOnly() {
		Phone.at(23, 2);
		engine.level = 1;
		// LEFT wraps 1 to 4, and two RIGHTs take 4 to 1 and then to 2.
		Phone.press(Phone.LEFT);
		assertEquals(4, engine.level);
		Phone.press(Phone.RIGHT, 2);
		assertEquals(2, engine.level);
		boolean shown = false;
		for (int i = 0; i < 4; i++)
			shown |= paint(screen, 25)[88] != 0xff000000;
		assertTrue(shown);
		engine.levelDone[1] = 1;
		for (int i = 0; i < 4; i++)
			assertEquals(0xff000000, paint(screen, 25)[88]);
		engine.levelDone[1] = 0;
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, GameEngine.state);
	}

	@Test
	public void levelLoadBuildsSpritesAndStartsFirstStageBehindItsBar() {
		Phone.at(23, 2);
		engine.level = 2;
		Phone.press(Phone.FIRE);
		Phone.waitFor(108);
		Backdrop backdrop = engine.backdrop;
		assertNotNull(backdrop.sprites[Renderable.levelSettings[1][0]][2]);
		assertNotNull(backdrop.sprites[Renderable.levelSettings[1][1]][5]);
		assertNotNull(backdrop.sprites[GameEngine.MONSTER_PALETTE][72]);
		// createSprite returns true when it builds a sprite and false when that palette already
		// has it.
		assertTrue(backdrop.createSprite(2, GameEngine.MONSTER_PALETTE));
		assertNotNull(backdrop.sprites[GameEngine.MONSTER_PALETTE][2]);
		assertFalse(backdrop.createSprite(2, GameEngine.MONSTER_PALETTE));
		assertEquals(176, backdrop.pixelWidth);
		// Level 2 starts at stage 43 and currentStage 3, whose clock starts at 5 minutes with 5
		// units.
		assertEquals(43, engine.stage);
		assertEquals(3, GameEngine.currentStage);
		assertEquals(0, engine.stageNumber);
		assertEquals(5, GameEngine.objectCount);
		assertEquals(GameEngine.buildingTable[3][1][0], GameEngine.stageObjects[1][0]);
		assertEquals(5, engine.minutes);
		assertEquals(100, engine.healthPercent);
		assertEquals(0, engine.musicState);
		assertEquals(Player.STARTED, engine.sound.player.getState());
		Phone.until(() -> GameScreen.barTimer > 0);
		assertEquals("Continue", screen.bottomText);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(100);
		// After Continue, play begins and stage reads 44.
		assertEquals(44, engine.stage);
	}

	@Test
	public void tutorialShowsOnFirstStageWhileEnabled() {
		Phone.newStage(1, 27);
		assertEquals(0, engine.tutorialStep);
		Phone.until(() -> GameScreen.barTimer > 0);
		// A tutorial stage shows Next; the first left press only counts a step.
		assertEquals("Next", screen.bottomText);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(1, engine.tutorialStep);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(100);
		Phone.newStage(1, 27);
		Phone.until(() -> GameScreen.barTimer > 0);
		// The right soft key leaves the tutorial at once, and tutorialStep stays 0.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(100);
		assertEquals(0, engine.tutorialStep);
		// With the tutorial off (29) the stage goes straight to play.
		Phone.newStage(1, 29);
		Phone.sleep(300);
		assertEquals(100, GameEngine.state);
	}

	@Test
	public void stageFrameQueuesMonsterMarkerAndHud() {
		Phone.newStage(3, 27);
		Phone.sleep(200);
		Backdrop backdrop = engine.backdrop;
		assertTrue(screen.pendingRedraw);
		// Two sprites, the monster and the layer marker, and two HUD graphics, the last being the
		// full 30-px health bar.
		assertEquals(2, backdrop.spriteQueueCount);
		assertEquals(2, backdrop.graphicsCount);
		assertEquals(30, backdrop.graphicsQueue[1][2]);
		int[] monster = engine.monster;
		assertEquals(0xff20a020, paint(screen, monster[1] + 20)[monster[0] - backdrop.cameraX + 5]);
		int[] building = GameEngine.stageObjects[0];
		// Moves the monster near the first building so the building is on screen.
		engine.monster[0] = building[0] - 60;
		Phone.sleep(200);
		assertEquals(0xff808080, paint(screen, building[1] + 30)[building[0] - backdrop.cameraX + 5]);
		assertEquals(0xffff0000, paint(screen, 202)[170]);
	}
}
