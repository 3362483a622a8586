/*
 * Tests drive the game through the same keyPressed and keyReleased calls the host makes, and keep
 * pace with the frame thread by polling its static state. No helper calls update itself; each one
 * waits instead. press holds a key until a latch shows a frame has used it, hold keeps it down for
 * a fixed time, and at sets a state directly without going through go.
 */
import java.util.function.BooleanSupplier;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless host and presses its keys.
 */
public class Phone {
	/**
	 * Key codes passed to the screen for the arrows, fire and the two soft keys; digit keys use
	 * the Canvas constants.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static GodzillaMidlet midlet;

	public static GameEngine start() {
		if (midlet == null) {
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GodzillaMidlet"});
			midlet = (GodzillaMidlet) MIDletBridge.getCurrentMIDlet();
			// Returns once the first question (-7) shows, which is after the resources have
			// loaded.
			waitFor(-7);
		}
		return midlet.engine;
	}

	/** Puts the game in a state with its soft keys, as the engine does on entering it. */
	public static void at(int state, int message) {
		// Unlike go, at leaves scrollOffset as it was.
		GameEngine.state = state;
		midlet.engine.selectedIndex = 0;
		midlet.engine.screen.setMessage((byte) message);
	}

	/** Loads a level from the level select and closes its stage bar with Continue. */
	public static void newStage(int level, int tutorial) {
		GameEngine.DISABLEENABLE = tutorial;
		at(23, 2);
		midlet.engine.level = level;
		press(LEFT_SOFT);
		waitFor(108);
		until(() -> GameScreen.barTimer > 0);
		press(LEFT_SOFT);
		// Level 1 with the tutorial on stops in the tutorial state 117; any other level stops in
		// play.
		waitFor(tutorial == 27 && level == 1 ? 117 : 100);
	}

	/** Holds the key until the frame thread has used it once (it then sets a latch), and lets it go. */
	public static void press(int keyCode) {
		midlet.engine.screen.keyPressed(keyCode);
		// Waits up to 2 s, 40 polls of 50 ms, for either latch, then 50 ms more before releasing
		// the key.
		for (int i = 0; i < 40 && !GameEngine.keyLatch && !GameEngine.fireLatch; i++)
			sleep(50);
		sleep(50);
		midlet.engine.screen.keyReleased(keyCode);
		sleep(100);
	}

	public static void press(int keyCode, int times) {
		for (int i = 0; i < times; i++)
			press(keyCode);
	}

	public static void hold(int keyCode, long ms) {
		midlet.engine.screen.keyPressed(keyCode);
		sleep(ms);
		midlet.engine.screen.keyReleased(keyCode);
	}

	public static void waitFor(int state) {
		until(() -> GameEngine.state == state);
	}

	public static void until(BooleanSupplier condition) {
		// Gives up after 300 polls of 50 ms, about 15 s.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
			sleep(50);
		if (!condition.getAsBoolean())
			throw new AssertionError("not reached; state " + GameEngine.state);
	}

	public static void sleep(long ms) {
		try {
			// An interrupt only cuts the wait short.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
