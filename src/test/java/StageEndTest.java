/*
 * Tests drive GameEngine through the Phone helper: each one starts a stage, finishes buildings or
 * runs the clock down by setting engine fields directly, presses keys, waits for numbered states,
 * and then checks the score rows in levelScores and the soft-key texts. JUnit builds a fresh
 * instance for each test, so engine and screen come from a new Phone.start() call each time.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StageEndTest {
	GameEngine engine = Phone.start();
	GameScreen screen = engine.screen;

	/**
	 * Sets column 2 of the first count rows of stageObjects to 4, which these tests use in place
	 * of play to finish buildings.
	 */
	void wreck(int count) {
		for (int j = 0; j < count; j++)
			GameEngine.stageObjects[j][2] = 4;
	}

	@Test
	public void lastBuildingDownCountsTheTimeBonusGoingOnAfterAPause() {
		Phone.newStage(2, 29);
		int count = GameEngine.buildingTable[GameEngine.currentStage].length;
		wreck(count - 1);
		engine.minutes = 3;
		// Puts monster[0] 40 below the last object's column 0 before FIRE, so that the last
		// building is the one left to handle.
		engine.monster[0] = GameEngine.stageObjects[count - 1][0] - 40;
		Phone.press(Phone.FIRE);
		Phone.until(() -> GameEngine.skipBonus);
		screen.keyPressed(Phone.RIGHT_SOFT);
		assertFalse(screen.keyStates[GameScreen.rightSoftKeyIndex]);
		Phone.midlet.pauseApp();
		assertEquals(101, GameEngine.state);
		assertFalse(GameEngine.skipBonus);
		assertTrue(engine.timeOffset >= 50);
		Phone.press(Phone.FIRE);
		Phone.waitFor(103);
		assertEquals(1, engine.bonusCount);
		assertTrue(engine.timeOffset > 170);
		int[] score = engine.levelScores[2][0];
		// The time bonus is expected to be ten times timeOffset; for example, a timeOffset of 180
		// gives 1800.
		assertEquals(engine.timeOffset * 10, score[2]);
		assertEquals(100, score[0]);
		assertEquals(100, score[5]);
		assertEquals("Continue", screen.bottomText);
	}

	@Test
	public void timeUpScoresOrEndsTheGameAndHealthGoneEndsIt() {
		Phone.newStage(1, 29);
		wreck(1);
		engine.minutes = 0;
		engine.seconds = 1;
		Phone.waitFor(118);
		assertEquals("Menu", screen.topText);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(-1, GameEngine.state);
		assertFalse(engine.fromPause);
		Phone.newStage(1, 29);
		wreck(2);
		engine.minutes = 0;
		engine.seconds = 1;
		Phone.waitFor(103);
		int[] score = engine.levelScores[1][0];
		assertEquals(66, score[5]);
		// With score[5] at 66, score[4] is expected to be (66 - 35) * 20 = 620.
		assertEquals((66 - 35) * 20, score[4]);
		assertEquals(0, score[2]);
		assertEquals(score[3] + score[4], score[6]);
		Phone.newStage(1, 29);
		engine.healthPercent = 0;
		Phone.waitFor(116);
		assertEquals("Menu", screen.topText);
	}

	@Test
	public void levelEndsThroughResultsBonusAndScoreTableToItsBestScore() {
		Phone.newStage(4, 29);
		int total = 0;
		// Level 4 is expected to run three stages, with currentStage going 9, 10, 11.
		for (int stage = 0; stage < 3; stage++) {
			if (stage > 0) {
				Phone.until(() -> GameScreen.barTimer > 0);
				Phone.press(Phone.LEFT_SOFT);
				Phone.waitFor(100);
			}
			assertEquals(9 + stage, GameEngine.currentStage);
			wreck(GameEngine.buildingTable[GameEngine.currentStage].length);
			engine.bonusTimer = 10;
			Phone.waitFor(103);
			int[] score = engine.levelScores[4][stage];
			// score[6] is expected to carry a running total across stages, so the sum of each
			// stage's first five entries is added before comparing.
			total += score[0] + score[1] + score[2] + score[3] + score[4];
			assertEquals(total, score[6]);
			Phone.press(Phone.LEFT_SOFT);
			if (stage < 2)
				Phone.waitFor(108);
		}
		assertEquals(109, GameEngine.state);
		assertEquals(3, engine.bonusCount);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(107, GameEngine.state);
		assertEquals("Skip", screen.bottomText);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(39, engine.rowIndex);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(49, GameEngine.state);
		assertEquals(1, engine.levelDone[3]);
		// Level 4 is stored at index 3 of levelDone and levelScore.
		assertEquals(total, engine.levelScore[3]);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(23, GameEngine.state);
	}
}
