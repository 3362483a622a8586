import javax.microedition.lcdui.Canvas;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless host and presses its keys.
 */
public class Phone {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static GodzillaMidlet midlet;

	public static GameEngine start() {
		if (midlet == null) {
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GodzillaMidlet"});
			midlet = (GodzillaMidlet) MIDletBridge.getCurrentMIDlet();
			waitFor(-7);
		}
		return midlet.engine;
	}

	/** Puts the game in a state with its soft keys, as the engine does on entering it. */
	public static void at(int state, int message) {
		GameEngine.state = state;
		midlet.engine.selectedIndex = 0;
		midlet.engine.screen.setMessage((byte) message);
	}

	/** Holds the key for a few frames, so that the frame thread sees it once. */
	public static void press(int keyCode) {
		GameScreen screen = midlet.engine.screen;
		screen.keyPressed(keyCode);
		sleep(200);
		screen.keyReleased(keyCode);
		sleep(100);
	}

	public static void press(int keyCode, int times) {
		for (int i = 0; i < times; i++)
			press(keyCode);
	}

	public static void waitFor(int state) {
		for (int i = 0; i < 200 && GameEngine.state != state; i++)
			sleep(50);
		if (GameEngine.state != state)
			throw new AssertionError("state " + GameEngine.state + ", expected " + state);
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
