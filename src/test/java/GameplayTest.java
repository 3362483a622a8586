/*
 * Plays a stage of level 2 through the real frame thread, pressing or holding keys and then
 * checking the monster, units, effects, clock, pause menu and scores the engine leaves in its
 * fields. Each test begins a fresh stage, but static fields carry over between tests.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import org.junit.Test;

public class GameplayTest {
	/**
	 * Shares the one MIDlet that Phone starts per JVM.
	 */
	GameEngine engine = Phone.start();
	GameScreen screen = engine.screen;
	int[] monster;

	void stage() {
		Phone.newStage(2, 27);
		monster = engine.monster;
	}

	@Test
	public void monsterMovesWithArrowsAndDigitsAndCameraFollowsAcrossTheMap() {
		stage();
		Phone.hold(Phone.RIGHT, 500);
		assertTrue(monster[0] > 8);
		int x = monster[0];
		Phone.hold(Canvas.KEY_NUM4, 300);
		assertTrue(monster[0] < x);
		assertEquals(1, monster[4]);
		monster[0] = 640;
		// From 640, 1.5 s of steps reaches the clamp at mapWidth - 32 = 672.
		Phone.hold(Canvas.KEY_NUM6, 1500);
		assertEquals(672, monster[0]);
		assertEquals(544, engine.backdrop.cameraX);
		monster[0] = 30;
		Phone.hold(Phone.LEFT, 1000);
		assertEquals(0, monster[0]);
		assertEquals(0, engine.backdrop.cameraX);
		Phone.hold(Phone.UP, 2000);
		// GROUND - 78 = 92 is the top clamp.
		assertEquals(GameEngine.GROUND - 78, monster[1]);
		assertEquals(100, GameEngine.state);
	}

	@Test
	public void fireOncePerPressWrecksBuildingsAndUnits() {
		stage();
		// A held FIRE gives only one breath because fireLatch stays set.
		Phone.hold(Phone.FIRE, 500);
		int breaths = 0;
		for (int i = 0; i < 8; i++)
			breaths += GameEngine.effects[i][2] == 73 && GameEngine.effectState[i][11] != 2 ? 1 : 0;
		assertEquals(1, breaths);
		int[] building = GameEngine.stageObjects[0];
		// From 40 px before the building, the breath starts at the building's x - 8 and flies into
		// it.
		monster[0] = building[0] - 40;
		Phone.press(Canvas.KEY_NUM5);
		Phone.until(() -> building[2] == 4);
		assertEquals(100, engine.levelScores[2][0][0]);
		Phone.sleep(300);
		int[] unit = GameEngine.objectTable[0];
		// The unit is placed 40 px ahead of the monster so the next breath meets it.
		unit[0] = monster[0] + 40;
		unit[1] = monster[1] + 30;
		int units = GameEngine.objectCount;
		Phone.press(Phone.FIRE);
		Phone.until(() -> GameEngine.objectCount == units - 1);
		assertEquals(50, engine.levelScores[2][0][1]);
		boolean exploding = false;
		for (int i = 0; i < 8; i++)
			exploding |= GameEngine.effects[i][2] == 74 && GameEngine.effectState[i][11] != 2;
		assertTrue(exploding && GameEngine.effectCount > 0);
	}

	@Test
	public void unitsWalkAtTheMonsterAndTakeHealth() {
		stage();
		int[] unit = GameEngine.objectTable[0];
		int x = unit[0];
		Phone.sleep(500);
		assertTrue(unit[0] < x);
		assertEquals(1, unit[4]);
		// Overlapping the monster stops the unit and drains health each frame.
		unit[0] = monster[0] + 10;
		unit[1] = monster[1] + 38;
		Phone.sleep(500);
		assertTrue(engine.healthPercent < 100);
		// Allows 1 px because health may fall between the two reads.
		assertEquals(engine.healthPercent * 30 / 100, engine.backdrop.graphicsQueue[1][2], 1);
	}

	@Test
	public void clockCountsDownAndShakesInTheLastTenSeconds() {
		stage();
		// The first clock tick, 15 frames in, turns 5:00 into 4:59.
		Phone.sleep(1200);
		assertEquals(4, engine.minutes);
		assertEquals(0, GameEngine.clockMode);
		engine.minutes = 0;
		engine.seconds = 12;
		// About two seconds take 0:12 down to 0:10, inside the last ten seconds.
		Phone.sleep(2100);
		assertEquals(46, GameEngine.clockMode);
	}

	@Test
	public void pauseMenuContinuesTogglesHelpsAndQuits() {
		stage();
		// The right soft key pauses through hideNotify; the pause menu then has no music player.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(101, GameEngine.state);
		assertTrue(engine.fromPause);
		assertNull(engine.sound.player);
		Phone.press(Phone.FIRE);
		assertEquals(100, GameEngine.state);
		assertEquals(Player.STARTED, engine.sound.player.getState());
		Phone.midlet.pauseApp();
		assertEquals(101, GameEngine.state);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(31, GameEngine.ONOFF);
		Phone.press(Phone.FIRE);
		assertEquals(30, GameEngine.ONOFF);
		assertNull(engine.sound.player);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(29, GameEngine.DISABLEENABLE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(19, GameEngine.state);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(101, GameEngine.state);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(110, GameEngine.state);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(101, GameEngine.state);
		// UP from the cursor's 0, reset by go, wraps to item 4, quit, and Yes then returns to the
		// main menu.
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(-1, GameEngine.state);
		assertNull(engine.backdrop.tile);
		assertEquals(-2, engine.musicState);
		assertTrue(engine.fromPause);
	}

	@Test
	public void continueAfterQuitResumesTheStageAndNewGameAsksFirst() {
		stage();
		monster[0] = 300;
		Phone.press(Phone.RIGHT_SOFT);
		// Jumps to the main menu while the stage is still paused, so the play menu offers Continue
		// as item 1.
		Phone.at(-1, 1);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT);
		assertEquals(1, engine.selectedIndex);
		Phone.press(Phone.FIRE);
		Phone.waitFor(100);
		assertNotNull(engine.backdrop.tile);
		assertEquals(300 - 72, engine.backdrop.cameraX);
		assertEquals(Player.STARTED, engine.sound.player.getState());
		engine.sound.stop();
		// showNotify restarts the music stopped just before.
		screen.showNotify();
		assertEquals(Player.STARTED, engine.sound.player.getState());
		Phone.at(0, 2);
		Phone.press(Phone.FIRE);
		assertEquals(111, GameEngine.state);
		// No keeps the paused stage and returns to the play menu; the second try answers Yes.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, GameEngine.state);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(23, GameEngine.state);
		assertFalse(engine.fromPause);
	}
}
