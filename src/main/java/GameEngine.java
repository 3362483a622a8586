/*
 * Drives a MIDP game as one state machine stepped by its own thread. Each frame, update reads the
 * latched key presses and acts on the static state number. It may switch state through go, which
 * also resets the menu cursor and tells the screen which soft-key message to show. Menus, text
 * screens and confirmations are short cases, while the play state runs movement, enemy units, the
 * clock and breath and explosion effects, then queues the scene for the backdrop. Stage setup
 * fills the shared static tables that GameScreen and the tests read, and results are kept per
 * level and stage in levelScores. Resources must load before a level, and a level before its
 * stages.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the game: builds the screen, the backdrop and the music player, loads the resources and
 * steps the current state about 15 times a second.
 */
public class GameEngine implements Runnable, Renderable{

	public static final int GROUND = 170;		// y of the ground line; buildings stand on it
	public static final byte MONSTER_PALETTE = 5;

	// Buildings of each stage: {x, y, sprite}; sprites 1-3 are 48, 64 and 80 px high.
	public static final int[][][] buildingTable = {
		{{150, 122, 1}, {270, 106, 2}, {400, 122, 1}},
		{{140, 122, 1}, {250, 90, 3}, {380, 106, 2}, {520, 122, 1}},
		{{130, 106, 2}, {240, 122, 1}, {350, 90, 3}, {470, 106, 2}, {600, 122, 1}},
		{{140, 90, 3}, {260, 106, 2}, {400, 122, 1}, {540, 90, 3}},
		{{120, 106, 2}, {220, 122, 1}, {330, 90, 3}, {450, 122, 1}, {580, 106, 2}},
		{{130, 90, 3}, {230, 90, 3}, {340, 106, 2}, {450, 122, 1}, {560, 90, 3}, {650, 106, 2}},
		{{150, 122, 1}, {280, 106, 2}, {420, 122, 1}, {560, 106, 2}},
		{{120, 90, 3}, {240, 106, 2}, {360, 122, 1}, {480, 90, 3}, {600, 106, 2}},
		{{130, 106, 2}, {230, 90, 3}, {330, 106, 2}, {440, 90, 3}, {550, 122, 1}, {650, 90, 3}},
		{{140, 90, 3}, {280, 90, 3}, {420, 106, 2}, {560, 90, 3}},
		{{120, 90, 3}, {230, 106, 2}, {340, 90, 3}, {450, 106, 2}, {580, 90, 3}},
		{{120, 90, 3}, {220, 90, 3}, {320, 106, 2}, {420, 90, 3}, {530, 90, 3}, {640, 90, 3}}
	};

	/**
	 * Static, so the screen and the tests share it; -6 makes the first frame load resources.
	 */
	public static int state = -6;
	/**
	 * 30 after a Yes to the sound question, 31 after No; toggleSound flips between the two.
	 */
	public static int ONOFF = 30;
	/**
	 * 27 lets play start the tutorial on stages marked for it, 29 keeps it off.
	 */
	public static int DISABLEENABLE = 27;
	/**
	 * Set to 46 in the last ten seconds of the clock, otherwise 0.
	 */
	public static int clockMode = 0;
	public static boolean skipBonus = false;
	public static boolean keyLatch = false;
	public static boolean fireLatch = false;
	public static int currentStage = 0;
	/**
	 * Only the first buildingTable[currentStage].length rows belong to the current stage; sprite 4
	 * marks rubble.
	 */
	public static int[][] stageObjects = new int[8][5];	// {x, y, sprite, palette, facing}
	/**
	 * Enemy units. Only the first objectCount rows are live, and burn swaps a destroyed one past
	 * that count.
	 */
	public static int[][] objectTable = new int[8][5];
	public static int objectCount = 0;
	/**
	 * Slots for breath (sprite 73) and explosion (74) effects; sprite 0 marks a slot not filled
	 * since the stage began.
	 */
	public static int[][] effects = new int[8][5];
	public static int[][] effectState = new int[8][12];	// [0] frames left, [11] 2 once done
	public static int effectCount = 0;

	public GodzillaMidlet midlet;
	public GameScreen screen;
	public Backdrop backdrop;
	public SoundPlayer sound;
	public boolean running = true;
	public int messageOffset = 14;
	public int progressBase = 0;
	public int selectedIndex = 0;
	/**
	 * Read by the play menu: when true it offers Continue as a second item. gameOver and a
	 * confirmed new game clear it.
	 */
	public boolean fromPause = false;
	public int level = 1;
	/**
	 * levelDone and levelScore are indexed by level - 1, while levelScores uses the level itself
	 * (1 to 4) and then stage 0 to 2, leaving row 0 unused.
	 */
	public int[] levelDone = new int[4];
	public int[] levelScore = new int[4];
	public int[][][] levelScores = new int[5][3][7];
	public int bonusCount = 0;
	/**
	 * Set to 40 + 3 * (level - 1) when a level loads.
	 */
	public int stage = 40;
	public int stageNumber = 0;
	/**
	 * Set to -2 whenever play returns to the menus and 0 when a stage starts or resumes, always
	 * before sound.play.
	 */
	public int musicState = -2;
	public int soundMode = 30;
	public int healthPercent = 100;
	public int minutes, seconds, frameCounter;
	public int bonusTimer = 0;
	public int timeOffset = 0;
	public int tutorialStep = 0;
	public int rowIndex = 34;
	public int[] monster = new int[5];		// {x, y, sprite, palette, facing}

	/**
	 * The frame thread is started last, after the screen is current, so the first update already
	 * has a screen to paint.
	 */
	public GameEngine(GodzillaMidlet midlet){
		this.midlet = midlet;
		backdrop = new Backdrop();
		sound = new SoundPlayer(this);
		screen = new GameScreen(this, backdrop);
		Display.getDisplay(midlet).setCurrent(screen);
		new Thread(this).start();
	}

	/**
	 * Only END_GAME has an effect: the loop in run ends after its current frame and the music
	 * stops.
	 */
	public void setMessage(byte message){
		if(message == END_GAME){
			running = false;
			sound.stop();
		}
	}

	public void run(){
		while(running){
			try{
				long start = System.currentTimeMillis();
				update();
				screen.repaint();
				// serviceRepaints waits for the paint, so the next update never changes state
				// while a frame is being drawn.
				screen.serviceRepaints();
				// 66 ms per frame gives about 15 frames a second. Time already spent updating and
				// painting is taken off the sleep, so a frame longer than 66 ms runs the next one
				// at once.
				long wait = 66 - (System.currentTimeMillis() - start);
				if(wait > 0)
					Thread.sleep(wait);
			}catch(Exception e){
				System.out.println("Error in game loop " + e);
			}
		}
	}

	public void update(){
		// answer is 1 for the left soft key (Yes, Select, Continue, Next), 0 for the right one (No, Back, Skip, Menu).
		int answer = pressed(GameScreen.leftSoftKeyIndex) ? 1 : -1;
		if(answer < 0 && pressed(GameScreen.rightSoftKeyIndex))
			answer = 0;
		// Because the soft keys are read first, a soft-key press takes the latch, and every arrow
		// or FIRE test later in the same frame sees false. At most one press counts per frame.
		switch(state){
			case -6:
				// Loads texts and images, then waits 15 frames (about a second) before starting
				// the fade.
				loadResources();
				frameCounter = 0;
				state = -5;
				break;
			case -5:
				if(++frameCounter > 15){
					GameScreen.fadeCounter = 15;
					state = -3;
				}
				break;
			case -3:
				if(GameScreen.fadeCounter <= 0)
					go(-7, 3);
				break;
			case -7:
				// Either soft key answers the sound question and starts the title music.
				if(answer >= 0){
					ONOFF = answer == 1 ? 30 : 31;
					soundMode = ONOFF;
					sound.play();
					go(-8, -1);
				}
				break;
			case -8:
				// scroll runs first, so UP and DOWN are taken by its latch; any other key leaves
				// the intro.
				scroll();
				for(int i = 0; i < screen.keyStates.length && answer < 0; i++)
					if(pressed(i))
						answer = 1;
				if(answer >= 0)
					go(-1, 1);
				break;
			case -1:
				// selectedIndex doubles as the next state: 0 is the play menu, 1 to 5 the screens
				// below and 6 the exit question. The array gives each its soft-key message.
				if(select(answer, 7))
					go(selectedIndex, new int[]{2, 6, 6, 2, 6, 6, 3}[selectedIndex]);
				break;
			case 1:
			case 2:
			case 4:
			case 5:
				scroll();
				if(answer == 0)
					go(-1, 1);
				break;
			case 3:
				// Options: item 0 toggles sound, item 1 toggles the tutorial, and item 2 asks
				// before resetting progress.
				if(select(answer, 3)){
					if(selectedIndex == 0)
						toggleSound();
					else if(selectedIndex == 1)
						DISABLEENABLE = DISABLEENABLE == 27 ? 29 : 27;
					else
						go(13, 3);
				}else if(answer == 0)
					go(-1, 1);
				break;
			case 13:
				// Yes wipes progress. Either answer returns to the options, with the cursor set
				// after go because go resets it to 0.
				if(answer == 1){
					levelDone = new int[4];
					levelScore = new int[4];
					levelScores = new int[5][3][7];
				}
				if(answer >= 0){
					go(3, 2);
					selectedIndex = 2;
				}
				break;
			case 6:
				if(answer == 1){
					try{
						midlet.destroyApp(true);
					}catch(Exception e){
						System.out.println("Error in exit " + e);
					}
				}else if(answer == 0)
					go(-1, 1);
				break;
			case 0:
				// Only one item, new game, unless a paused stage exists; then item 1 continues it
				// through state 28.
				if(select(answer, fromPause ? 2 : 1)){
					if(selectedIndex == 1)
						go(28, -1);
					else
						go(fromPause ? 111 : 23, fromPause ? 3 : 2);
				}else if(answer == 0)
					go(-1, 1);
				break;
			case 111:
				// Yes drops the paused stage; No keeps fromPause and returns to the play menu.
				if(answer == 1)
					fromPause = false;
				if(answer >= 0)
					go(fromPause ? 0 : 23, 2);
				break;
			case 23:
				// Level 1 wraps back to 4, and 4 % 4 + 1 wraps 4 to 1.
				if(pressed(Canvas.LEFT))
					level = level == 1 ? 4 : level - 1;
				if(pressed(Canvas.RIGHT))
					level = level % 4 + 1;
				if(answer == 1 || pressed(Canvas.FIRE))
					go(104, -1);
				else if(answer == 0)
					go(0, 2);
				break;
			case 104:
				loadLevel();
				startStage();
				break;
			case 108:
				// The stage is drawn behind its bar. Nothing in update leaves state 108; it only
				// sets barTimer once the bar is up.
				queueScene();
				if(answer == 1 && GameScreen.barTimer > 0)
					GameScreen.barTimer = 121;
				break;
			case 117:
				queueScene();
				// The right soft key closes the tutorial at once. The left one must be pressed
				// twice: ++tutorialStep goes from 0 to 1 (kept open), then from 1 to 2 (closes).
				// Short-circuiting skips the count for the right key.
				if(answer >= 0 && GameScreen.barTimer > 0 && (answer == 0 || ++tutorialStep > 1))
					GameScreen.barTimer = 121;
				break;
			case 100:
				if(answer == 0)
					screen.hideNotify();
				else
					play();
				break;
			case 101:
				// Pause menu items: continue, sound, tutorial, help (19) and quit (110).
				if(select(answer, 5)){
					if(selectedIndex == 0){
						go(100, 0);
						sound.play();
					}else if(selectedIndex == 1)
						toggleSound();
					else if(selectedIndex == 2)
						DISABLEENABLE = DISABLEENABLE == 27 ? 29 : 27;
					else
						go(selectedIndex == 3 ? 19 : 110, selectedIndex == 3 ? 6 : 3);
				}
				break;
			case 19:
				scroll();
				if(answer == 0){
					go(101, 1);
					// Set after go, which zeroes it, so the cursor returns to help.
					selectedIndex = 3;
				}
				break;
			case 110:
				if(answer == 1){
					// Yes frees the backdrop but keeps fromPause and the stage tables, so the play
					// menu can still resume through state 28.
					backdrop.release();
					musicState = -2;
					sound.play();
					go(-1, 1);
				}else if(answer == 0)
					go(101, 1);
				break;
			case 28:
				// Rebuilds the buffer released on quit and puts the camera 72 px left of the
				// monster; for example, x 300 gives 228.
				backdrop.createBuffer(20, 24);
				backdrop.setCamera(monster[0] - 72, 0);
				musicState = 0;
				go(100, 0);
				sound.play();
				break;
			case 103:
				if(answer == 1)
					go(currentStage % 3 == 2 ? 109 : 105, currentStage % 3 == 2 ? 4 : -1);
				break;
			case 105:
				currentStage++;
				startStage();
				break;
			case 109:
				if(answer == 1){
					// 34 is the first results row; drawResults shows texts 34 to 39.
					rowIndex = 34;
					screen.tally = 0;
					screen.totalScore = 0;
					go(107, 5);
				}
				break;
			case 107:
				// The first Yes jumps rowIndex to its last row, 39. The next Yes records the level
				// as done and keeps its best total.
				if(answer == 1 && rowIndex < 39)
					rowIndex = 39;
				else if(answer == 1){
					levelDone[level - 1] = 1;
					// levelScores[level][2][6] is the running total after the third stage, since
					// endStage adds in the previous stage's [6].
					if(levelScores[level][2][6] > levelScore[level - 1])
						levelScore[level - 1] = levelScores[level][2][6];
					go(49, 4);
				}
				break;
			case 49:
				if(answer == 1)
					go(23, 2);
				break;
			case 116:
			case 118:
				// The game-over screens are left only by the right soft key, which goes back to
				// the main menu.
				if(answer == 0){
					musicState = -2;
					sound.play();
					go(-1, 1);
				}
				break;
		}
	}

	// A press is used once: keyLatch holds it until the key is released.
	private boolean pressed(int key){
		// Once any key has been taken, every key returns false until the latch clears, so two keys
		// held together count once.
		if(keyLatch || !screen.keyStates[key])
			return false;
		keyLatch = true;
		return true;
	}

	// Moves selectedIndex over count items with wrap-round; true when the left soft key or FIRE selects.
	private boolean select(int answer, int count){
		// The backward step adds count - 1 before the modulo, so 0 goes to count - 1 (0 to 6 of
		// 7). With count 1 both steps stay at 0.
		if(pressed(Canvas.LEFT) || pressed(Canvas.UP))
			selectedIndex = (selectedIndex + count - 1) % count;
		if(pressed(Canvas.RIGHT) || pressed(Canvas.DOWN))
			selectedIndex = (selectedIndex + 1) % count;
		return answer == 1 || pressed(Canvas.FIRE);
	}

	private void scroll(){
		if(pressed(Canvas.UP))
			GameScreen.scrollOffset--;
		if(pressed(Canvas.DOWN))
			GameScreen.scrollOffset++;
	}

	private void go(int next, int message){
		// Every state change resets the cursor and scroll, so callers that need another cursor
		// position set it after go.
		state = next;
		selectedIndex = 0;
		GameScreen.scrollOffset = 0;
		screen.setMessage((byte)message);
	}

	private void toggleSound(){
		// The music is stopped before switching off. In the pause menu (101) it is not restarted;
		// continuing calls sound.play instead.
		if(ONOFF == 30)
			sound.stop();
		ONOFF = ONOFF == 30 ? 31 : 30;
		soundMode = ONOFF;
		if(state != 101)
			sound.play();
	}

	private void loadResources(){
		try{
			screen.texts = new String[79];
			InputStream in = getClass().getResourceAsStream("/texts.txt");
			StringBuffer line = new StringBuffer();
			int n = 0;
			// Reads until 79 lines are stored. Past the end, read keeps returning -1, so a shorter
			// file fills the remaining entries with empty lines. Carriage returns are dropped, so
			// CRLF lines match LF ones.
			for(int c = in.read(); n < 79; c = in.read()){
				if(c == '\n' || c == -1){
					screen.texts[n++] = line.toString();
					line.setLength(0);
				}else if(c != '\r')
					line.append((char)c);
			}
			in.close();
			// All 96 entries get the same width, 8.
			screen.charWidths = new byte[96];
			for(int i = 0; i < 96; i++)
				screen.charWidths[i] = 8;
			GameScreen.textFont = image("/font.png");
			GameScreen.digitFont = image("/digits.png");
			GameScreen.titleImage = image("/title.png");
			for(int i = 0; i < 8; i++)
				GameScreen.iconImages[i] = image("/icon" + i + ".png");
		}catch(Exception e){
			System.out.println("Error in loading resources " + e);
		}
	}

	// Read through the class, not by name: the host finds a named image only once the MIDlet has started.
	private Image image(String name) throws Exception{
		return Image.createImage(getClass().getResourceAsStream(name));
	}

	// Each level reads the sprite file and builds its sprites in that level's palettes.
	private void loadLevel(){
		try{
			// Layout: a palette count and a colour count per palette as bytes, then that many
			// shorts; next a sprite count byte, then for each sprite a short length and its bytes.
			// readByte is signed, so the counts must stay within 0 to 127.
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/sprites.dat"));
			backdrop.palettes = new short[in.readByte()][in.readByte()];
			for(int p = 0; p < backdrop.palettes.length; p++)
				for(int c = 0; c < backdrop.palettes[p].length; c++)
					backdrop.palettes[p][c] = in.readShort();
			backdrop.spriteData = new byte[in.readByte()][];
			for(int i = 0; i < backdrop.spriteData.length; i++){
				backdrop.spriteData[i] = new byte[in.readShort()];
				in.readFully(backdrop.spriteData[i]);
			}
			in.close();
			backdrop.allocate();
			// Sprites 1 to 4 use the level's building palette, sprite 5 the unit palette, and 72
			// to 74 the monster's palette.
			for(int id = 1; id <= 4; id++)
				backdrop.createSprite(id, levelSettings[level - 1][0]);
			backdrop.createSprite(5, levelSettings[level - 1][1]);
			for(int id = 72; id <= 74; id++)
				backdrop.createSprite(id, MONSTER_PALETTE);
			backdrop.spriteSheet = image("/tiles.png");
			// The map is 88 tiles of 8 px, 704 px wide, and 26 rows, 208 px high. Rows from GROUND
			// >> 3 = 21 on (index 1848 onwards) are filled with tile 1.
			backdrop.tileStride = 88;
			backdrop.mapWidth = 88 << 3;
			backdrop.mapHeight = 208;
			backdrop.tileMap = new byte[88 * 26];
			for(int i = 88 * (GROUND >> 3); i < backdrop.tileMap.length; i++)
				backdrop.tileMap[i] = 1;
			backdrop.createBuffer(20, 24);
		}catch(Exception e){
			System.out.println("Error in loading level " + e);
		}
		// These lines run even if loading failed; level 2 gives stage 43 and currentStage 3.
		stage = 40 + 3 * (level - 1);
		currentStage = 3 * (level - 1);
		bonusCount = 0;
		// Clears this level's three stage score rows for a fresh run.
		levelScores[level] = new int[3][7];
	}

	private void startStage(){
		stageNumber = currentStage % 3;
		// The monster starts at x 8 and y GROUND - 60 = 110, facing right.
		monster = new int[]{8, GROUND - 60, 72, MONSTER_PALETTE, 0};
		healthPercent = 100;
		minutes = stageSettings[currentStage][2];
		seconds = 0;
		frameCounter = 0;
		clockMode = 0;
		bonusTimer = 0;
		timeOffset = 0;
		skipBonus = false;
		// Rows past this stage's building count keep their old values; only the first length rows
		// are read.
		for(int j = 0; j < buildingTable[currentStage].length; j++)
			stageObjects[j] = new int[]{buildingTable[currentStage][j][0], buildingTable[currentStage][j][1], buildingTable[currentStage][j][2], levelSettings[level - 1][0], 0};
		// objectCount comes from levelSettings and must not exceed the table's 8 rows.
		objectCount = levelSettings[level - 1][2];
		// Units line up from the right end facing left: x 664, 644, 624 and so on, with y 160,
		// 166, 172 repeating every three.
		for(int j = 0; j < objectCount; j++)
			objectTable[j] = new int[]{backdrop.mapWidth - 40 - 20 * j, GROUND - 10 + 6 * (j % 3), 5, levelSettings[level - 1][1], 1};
		effects = new int[8][5];
		effectState = new int[8][12];
		effectCount = 0;
		levelScores[level][stageNumber] = new int[7];
		backdrop.setCamera(0, 0);
		musicState = 0;
		sound.play();
		GameScreen.barHeight = 0;
		GameScreen.barTimer = 0;
		go(108, -1);
	}

	private void play(){
		// frameCounter counts every play frame, so the tutorial check is true only on a stage's
		// very first frame. After the tutorial, or on resume, the counter is already past 0.
		if(frameCounter++ == 0 && stageSettings[currentStage][0] == 1 && DISABLEENABLE == 27){
			tutorialStep = 0;
			GameScreen.barHeight = 0;
			GameScreen.barTimer = 0;
			go(117, -1);
			return;
		}
		// Cleared here and set again only at the end, so a frame that changes state returns with
		// it false.
		screen.pendingRedraw = false;
		int buildings = buildingTable[currentStage].length;
		if(destroyed() == buildings){
			// All buildings down: the seconds left move into the time bonus.
			int step = bonusTimer < 5 ? bonusTimer : 5;
			bonusTimer -= step;
			timeOffset += step;
			minutes = bonusTimer / 60;
			seconds = bonusTimer % 60;
			// Movement, units and the clock stay still while the bonus drains.
			if(bonusTimer == 0){
				skipBonus = false;
				bonusCount++;
				endStage(100);
				return;
			}
		}else{
			// Digits move and fire too: lastKey holds the key code while it is held.
			boolean[] keys = screen.keyStates;
			int digit = screen.lastKey;
			// The monster moves 3 px a step across and 2 px up or down; facing 1 is left, 0 is
			// right.
			if(keys[Canvas.LEFT] || digit == Canvas.KEY_NUM4){
				monster[0] -= 3;
				monster[4] = 1;
			}
			if(keys[Canvas.RIGHT] || digit == Canvas.KEY_NUM6){
				monster[0] += 3;
				monster[4] = 0;
			}
			if(keys[Canvas.UP] || digit == Canvas.KEY_NUM2)
				monster[1] -= 2;
			if(keys[Canvas.DOWN] || digit == Canvas.KEY_NUM8)
				monster[1] += 2;
			// Clamped to x 0 to 672 (mapWidth - 32) and y 92 to 142.
			monster[0] = Math.max(0, Math.min(monster[0], backdrop.mapWidth - 32));
			monster[1] = Math.max(GROUND - 78, Math.min(monster[1], GROUND - 28));
			// fireLatch stops a held FIRE from breathing every frame. The breath starts 32 px
			// ahead when facing right, or 24 px behind when facing left.
			if((keys[Canvas.FIRE] || digit == Canvas.KEY_NUM5) && !fireLatch){
				fireLatch = true;
				addEffect(monster[4] == 0 ? monster[0] + 32 : monster[0] - 24, monster[1] + 12, 73, monster[4]);
			}
			for(int j = 0; j < objectCount; j++){
				int[] unit = objectTable[j];
				// A unit touching the monster stands still and takes 1 health each frame, so
				// several touching units drain faster.
				if(meets(unit, monster)){
					healthPercent--;
					continue;
				}
				unit[4] = unit[0] > monster[0] ? 1 : 0;
				unit[0] += unit[4] == 0 ? 1 : -1;
				// Steps y by 1 to line the unit's y + 10 up with the monster's y + 48. With the
				// monster at 110, a unit at 160 moves up toward 148.
				unit[1] += unit[1] + 10 < monster[1] + 48 ? 1 : (unit[1] + 10 > monster[1] + 48 ? -1 : 0);
			}
			// 15 frames of 66 ms make one clock second; at 0:00 the clock stays where it is.
			if(frameCounter % 15 == 0){
				if(seconds > 0)
					seconds--;
				else if(minutes > 0){
					minutes--;
					seconds = 59;
				}
			}
			clockMode = minutes == 0 && seconds <= 10 ? 46 : 0;
			if(healthPercent <= 0){
				healthPercent = 0;
				gameOver(116);
				return;
			}
			if(minutes == 0 && seconds == 0){
				// Integer percent of buildings down (3 of 4 gives 75), compared with the stage's
				// required percent.
				int percent = destroyed() * 100 / buildings;
				if(percent >= stageSettings[currentStage][1])
					endStage(percent);
				else
					gameOver(118);
				return;
			}
		}
		for(int i = 0; i < effects.length; i++){
			// Skips ended slots (state 11 is 2) and slots never filled (sprite 0).
			if(effectState[i][11] == 2 || effects[i][2] == 0)
				continue;
			// The counter is decremented first, so a 12-frame breath moves on 11 frames, 66 px,
			// before it ends.
			if(--effectState[i][0] <= 0)
				endEffect(i);
			else if(effects[i][2] == 73){
				effects[i][0] += effects[i][4] == 0 ? 6 : -6;
				burn(i);
			}
		}
		// The camera keeps the monster 72 px from its left edge, and the scene is then queued for
		// the next paint.
		backdrop.moveCamera(monster[0] - 72, 0);
		queueScene();
		screen.pendingRedraw = true;
	}

	// A breath that meets a building turns it to rubble; one that meets an enemy unit removes it.
	private void burn(int i){
		for(int j = 0; j < buildingTable[currentStage].length; j++){
			// Rubble (sprite 4) is skipped, so a breath passes over it. Buildings are tested
			// before units, and one breath hits only one target.
			if(stageObjects[j][2] != 4 && meets(effects[i], stageObjects[j])){
				addEffect(stageObjects[j][0], GROUND - 20, 74, 0);
				// The building becomes rubble at y GROUND - 12 = 158 and scores 100.
				stageObjects[j][2] = 4;
				stageObjects[j][1] = GROUND - 12;
				levelScores[level][stageNumber][0] += 100;
				endEffect(i);
				// The last building fixes the time bonus at the seconds left; for example, 2:03
				// gives 123.
				if(destroyed() == buildingTable[currentStage].length){
					bonusTimer = minutes * 60 + seconds;
					timeOffset = 0;
					skipBonus = true;
				}
				return;
			}
		}
		for(int j = 0; j < objectCount; j++){
			if(meets(effects[i], objectTable[j])){
				addEffect(objectTable[j][0], objectTable[j][1] - 10, 74, 0);
				int[] unit = objectTable[j];
				// Swaps the hit unit with the last live one and shrinks the count, so unit order
				// changes and the dead row sits past objectCount.
				objectTable[j] = objectTable[--objectCount];
				objectTable[objectCount] = unit;
				levelScores[level][stageNumber][1] += 50;
				endEffect(i);
				return;
			}
		}
	}

	private boolean meets(int[] a, int[] b){
		// Tests overlap of boxes whose width and height are bytes 1 and 2 of each sprite's data.
		// Edges that only touch do not count: x 10 with width 20 meets x 29 but not x 30.
		byte[] sa = backdrop.spriteData[a[2]];
		byte[] sb = backdrop.spriteData[b[2]];
		return a[0] < b[0] + sb[1] && b[0] < a[0] + sa[1] && a[1] < b[1] + sb[2] && b[1] < a[1] + sa[2];
	}

	private int destroyed(){
		int count = 0;
		for(int j = 0; j < buildingTable[currentStage].length; j++)
			if(stageObjects[j][2] == 4)
				count++;
		return count;
	}

	/**
	 * Takes the first free slot; with all 8 busy, the effect is dropped. A breath lasts 12 frames,
	 * an explosion 6.
	 */
	private void addEffect(int x, int y, int sprite, int facing){
		for(int i = 0; i < effects.length; i++){
			if(effectState[i][11] == 2 || effects[i][2] == 0){
				effects[i] = new int[]{x, y, sprite, MONSTER_PALETTE, facing};
				effectState[i][0] = sprite == 73 ? 12 : 6;
				effectState[i][11] = 0;
				effectCount++;
				return;
			}
		}
	}

	private void endEffect(int i){
		// Frees the slot for addEffect; the row's data stays.
		effectState[i][11] = 2;
		effectCount--;
	}

	// The monster, the layer marker that draws the buildings and units, and the HUD health bar.
	private void queueScene(){
		// reset empties the last frame's queues. HUD x values add cameraX, so the bars stay in
		// place on screen while the camera scrolls.
		backdrop.reset();
		backdrop.addSprite(monster[0], monster[1], 72, MONSTER_PALETTE, monster[4]);
		backdrop.addSprite(0, GROUND, 0, 0, 0);
		backdrop.addGraphic(75 + backdrop.cameraX, 46, 0, 1, 6, 0);
		// The health bar is 30 px at 100 %; for example, 55 % gives 16.
		backdrop.addGraphic(77 + backdrop.cameraX, 48, healthPercent * 30 / 100, 1, 3, 0xff0000);
	}

	private void endStage(int percent){
		// score holds [0] buildings, [1] units, [2] time bonus at 10 a second, [3] 5 per health
		// point, [4] 20 per percent above the required, [5] the percent and [6] the level's
		// running total; [5] is not summed. With 100 % against a required 60, [4] is 800.
		int[] score = levelScores[level][stageNumber];
		score[2] = timeOffset * 10;
		score[3] = healthPercent * 5;
		score[5] = percent;
		score[4] = Math.max(0, percent - stageSettings[currentStage][1]) * 20;
		score[6] = score[0] + score[1] + score[2] + score[3] + score[4] + (stageNumber > 0 ? levelScores[level][stageNumber - 1][6] : 0);
		go(103, 4);
	}

	private void gameOver(int next){
		// Clearing fromPause means no Continue is offered after a lost stage.
		fromPause = false;
		go(next, 8);
	}

	public void drawLevelScore(int[] scores, Graphics g, int mode){
		for(int i = 0; i < 4; i++){
			// Highlights the current level's row when mode is 1; the rows are at y 100, 120, 140
			// and 160.
			int style = mode == 1 && i == level - 1 ? 1 : 0;
			screen.drawText(screen.texts[23 + i], 0, 100 + 20 * i, g, 20, style);
			screen.drawText("" + scores[i], 0, 100 + 20 * i, g, 31, style);
		}
	}

	public void drawResults(Graphics g){
		int[] score = levelScores[level][stageNumber];
		for(int i = 0; i <= 5; i++){
			// the rows of the level score table: five at 100 to 148, the total at 178
			int y = i < 5 ? 100 + i * GameScreen.lineHeight : 178;
			screen.drawText(screen.texts[34 + i], 0, y, g, 20, 0);
			// The total row sums only this stage's [0] to [4], not the running total in [6].
			screen.drawText("" + (i < 5 ? score[i] : score[0] + score[1] + score[2] + score[3] + score[4]), 0, y, g, 31, 0);
		}
	}
}
