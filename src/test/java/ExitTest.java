/*
 * Moves the main menu cursor from 0 back to 6, the exit item, and checks that Yes stops the frame
 * loop.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
	@Test
	public void exitYesEndsTheMidlet() {
		GameEngine engine = Phone.start();
		Phone.at(-1, 1);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		assertEquals(6, GameEngine.state);
		assertEquals("Yes", engine.screen.bottomText);
		Phone.press(Phone.LEFT_SOFT);
		assertFalse(engine.running);
	}
}
