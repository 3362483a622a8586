/*
 * Plays looping MIDI music for a GameEngine. play() releases any current Player through stop(),
 * then load() opens /bg plus stageNumber .mid, or /title.mid when musicState is -2 or lower,
 * prefetches it and sets endless looping before it starts. A soundMode of 31 makes play and stop
 * return without touching the player.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SoundPlayer implements PlayerListener{

	public Player player;
	public GameEngine engine;
	public int counter = 0;
	public int id = 0;

	public	SoundPlayer(GameEngine engine){
		this.engine = engine;
	}

	public void load(){
		try{
			if(engine.musicState > -2){
				player = Manager.createPlayer(getClass().getResourceAsStream("/bg"+engine.stageNumber+".mid"), "audio/midi");
			}else
				player = Manager.createPlayer(getClass().getResourceAsStream("/title.mid"), "audio/midi");
			player.prefetch();
			player.realize();
			player.setLoopCount(-1);
		}catch(Exception e){
				System.out.println("Error in loading Sound  "+id+"  "+e);
		}
	}

	public void stop(){
		try{
			if(engine.soundMode == 31 || player == null)
				return;
			int state = player.getState();
			if(state == Player.STARTED){
				player.stop();
			}
			player.deallocate();
			player.close();
			player = null;

			System.gc();
		}catch(Exception e){
			System.out.println("Error in stopping Sound "+id+"  "+e);
		}
	}

	public void play(){
		try{
			if(engine.soundMode == 31)
				return;
			// Stopping first closes and releases the previous Player before load replaces the
			// reference.
			stop();
			load();
			player.start();
			System.gc();
		}catch(Exception e){
			System.out.println("Error in playing Sound"+id+"  "+e);
		}
	}

	public void playerUpdate(Player p,String event,Object data){
	}
}
