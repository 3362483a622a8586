/*
 * MIDlet entry point. It builds a GameEngine with itself, leaves startApp empty and sends pause to
 * the screen's hideNotify; destroyApp clears pendingRedraw, sends END_GAME, then calls
 * notifyDestroyed.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GodzillaMidlet extends MIDlet implements Renderable{
	public GameEngine engine = new GameEngine(this);

    public void startApp () throws MIDletStateChangeException{

    }

    public void destroyApp (boolean unconditional) throws MIDletStateChangeException{
		try{
			engine.screen.pendingRedraw = false;
			engine.setMessage(END_GAME);
			notifyDestroyed();
       	}catch(Exception e){
			System.out.println("Error in destroy app"+e);
		}
    }

    public void pauseApp() {
		engine.screen.hideNotify();
    }
}
