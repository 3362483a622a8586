/*
 * Paints the game's menus, messages, transition panels, score tally and in-game clock on a 176 by
 * 208 full-screen canvas, choosing what to draw from GameEngine.state, and turns key events into
 * flags in keyStates. Text goes through drawText, which cuts glyphs out of bitmap font sheets by
 * clipping, and drawWrappedText, which splits text into rows, scrolls them and calls drawText for
 * each row. The panel animations, the score tally and the blink counter each advance one step per
 * paint call, so their speed follows the repaint rate. texts and charWidths must be filled before
 * the first paint, because nearly every path indexes them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Canvas implements Renderable {

	/**
	 * keyStates gets keyLimit + 1 slots. Game-action codes below keyLimit are stored at their own
	 * index, and the two soft keys use the fixed slots 14 and 15, above the MIDP game-action codes
	 * 1 to 12.
	 */
	public static byte keyLimit = 16;
	public static byte leftSoftKeyIndex = 14;
	public static byte rightSoftKeyIndex = 15;
	public static Image digitFont;
	public static Image textFont;
	public static Image logoImage;
	public static Image titleImage;
	public static Image[] iconImages = new Image[8];
	/**
	 * Vertical distance in pixels between rows of wrapped text and between rows of the score
	 * table.
	 */
	public static byte lineHeight = 12;
	/**
	 * Fixed by the constructor to 176 and 208 rather than read from the canvas. Hard-coded
	 * coordinates below, such as 172 for right alignment, match this width.
	 */
	public static short screenWidth;
	public static short screenHeight;
	private GameEngine engine;
	private Backdrop backdrop;
	public boolean[] keyStates;
	public boolean pendingRedraw;
	/**
	 * Cycles 1 to 13: paint increments it and resets it after it passes 12. Selected menu items
	 * use style 3 while it is below 3 and style 2 otherwise, so they blink for two frames in
	 * thirteen.
	 */
	public byte tick = 0;
	/**
	 * Half the height of the animated panel in drawProgressBar and drawTutorial. The panel is
	 * drawn centred on engine.progressBase + 94 with a height of 2 * barHeight + 1.
	 */
	public static byte barHeight = 0;
	/**
	 * Counts frames while the panel is fully open and stops at 52. When it is above 50, a panel at
	 * or below 82 shrinks instead of growing; a value above 120 forces the open panel to begin
	 * closing.
	 */
	public static byte barTimer = 0;
	public static boolean animating = false;
	public int elapsed = 0;
	public short tally = 0;
	public short totalScore = 0;
	public static short fadeCounter = 0;
	public static byte pendingCommand = -1;
	/**
	 * Index of the first wrapped row shown. drawWrappedText clamps it to between 0 and the last
	 * row index minus the visible row count.
	 */
	public static int scrollOffset = 0;
	public byte textAnchor = 20;
	public byte textX = 10;
	public byte textStyle = 0;
	public static boolean hasMoreText = false;
	/**
	 * Cell size of the font chosen by the latest drawText call: 5 by 6 for the digit font (type
	 * 4), 10 by 11 otherwise.
	 */
	public static byte glyphWidth;
	public static byte glyphHeight;
	/**
	 * Last id passed to setMessage. clearMessage leaves it unchanged.
	 */
	public byte messageId = -1;
	/**
	 * Captions drawn along the bottom edge by paint, topText right-aligned and bottomText at the
	 * left, both chosen by setMessage.
	 */
	public String topText = "";
	public String bottomText = "";
	public int lastKey = 0;
	public String[] texts;
	public String[][] textGrid;
	/**
	 * Advance width in pixels of each text-font glyph, indexed by character code minus 32.
	 */
	public byte[] charWidths;

	/**
	 * If the logo cannot be loaded, the exception is swallowed and logoImage keeps its previous
	 * value.
	 */
	public GameScreen(GameEngine gameEngine, Backdrop backdrop) {
		this.setFullScreenMode(true);
		screenWidth = 176;
		screenHeight = 208;
		engine = gameEngine;
		this.backdrop = backdrop;
		keyStates = new boolean[keyLimit + 1];
		try {
			logoImage = Image.createImage("/iglogo.png");
		} catch (Exception e) {
		}
	}

	public synchronized void paint(Graphics g) {
		// Fast path during play with a redraw pending: only the backdrop and clock are drawn, the
		// state switch is skipped and tick does not advance.
		if (pendingRedraw && GameEngine.state == 100) {
			backdrop.drawAll(g, screenWidth, screenHeight);
			drawClock(g);
		}
		else {
		tick++;
		int yStart = 0;
		String temp = "";
		switch (GameEngine.state) {
			case -8:
				drawBackdrop(g, 0);
				drawWrappedText(g, texts[78], screenWidth, 11, 25, 17);
				break;
			case -7:
				drawBackdrop(g, 1);
				drawText(texts[32], screenWidth >> 1, (screenHeight >> 1), g, 17, 1);
				drawText(texts[33], screenWidth >> 1, engine.messageOffset + (screenHeight >> 1), g, 17, 1);
				break;
			case -6:
			case -5:
				drawBackdrop(g, 0);
				g.drawImage(logoImage, (screenWidth >> 1), (screenHeight >> 2), 17);
				break;
			case -3:
				drawBackdrop(g, 0);
				g.drawImage(logoImage, 0, 0, 20);
				// Counts down once per painted frame while the logo is shown.
				fadeCounter--;
				break;
			case -1:{
				drawBackdrop(g, 1);
				// Only the entry matching engine.selectedIndex is drawn, at a fixed spot 50 px
				// above the bottom, so the menu shows one item at a time, from texts[0] to
				// texts[6].
				for (byte i = 0; i <= 6; i++) {
					if (engine.selectedIndex == i) {
						byte selected = tick < 3 ? (byte) 3 : (byte) 2;
						drawText(texts[i], screenWidth >> 1, screenHeight - 50, g, 17, selected);
					}
				}
				break;
				}
			case 0:{
				drawBackdrop(g, 1);
				// Entry 22 is offered only when engine.fromPause is set. Otherwise texts[21] is
				// shown with its first and last characters cut off.
				for (byte i = 21; i <= (engine.fromPause ? 22 : 21); i++) {
					if (engine.selectedIndex + 21 == i) {
						byte selected = tick < 3 ? (byte) 3 : (byte) 2;
						temp = i == 21 && engine.fromPause == false ? (texts[21].substring(1, texts[21].length() - 1)) : texts[i];
						drawText(temp, screenWidth >> 1, screenHeight - 50, g, 17, selected);
					}
				}
				break;}
			case 1: {
				drawBackdrop(g, 2);
				drawText(texts[57], screenWidth >> 1, 10, g, 17, 3);
				// With screenHeight 208 and lineHeight 12, this gives (208 - 70) / 12 = 11 rows
				// starting at y 30.
				drawWrappedText(g, texts[7], screenWidth, ((screenHeight - 70) / lineHeight), 30, 17);
				break;}
			case 2:{
				drawBackdrop(g, 2);
				drawText(texts[61], screenWidth >> 1, 10, g, 17, 3);
				engine.drawLevelScore(engine.levelScore, g, 0);
				break;}
			case 3:{
				drawBackdrop(g, 5);
				drawText(texts[3].substring(1,texts[3].length() - 1), screenWidth >> 1, 10, g, 17, 3); 
				for (byte i = 12; i <= 14; i++) {
					if (engine.selectedIndex + 12 == i){
						byte selected = tick < 3 ? (byte) 3 : (byte) 2;
						// Entries 12 and 13 get two spaces plus the text at GameEngine.ONOFF or
						// GameEngine.DISABLEENABLE; entry 14 gets a single space.
						temp = new StringBuffer().append(texts[i]).append((i==12||i==13)?"  "+(texts[i==12?GameEngine.ONOFF:GameEngine.DISABLEENABLE]):" ").toString();
						drawText(temp, screenWidth >> 1, screenHeight - 50, g, 17, selected);
					}
				}
				break;}
			case 4:
				drawBackdrop(g, 2);
				drawText(texts[60], screenWidth >> 1, 10, g, 17, 3);
				drawWrappedText(g, texts[8], screenWidth, ((screenHeight - 70) / lineHeight), 30, 17);
				break;
			case 5:
				drawBackdrop(g, 2);
				drawText(texts[59], screenWidth >> 1, 10, g, 17, 3);
				drawWrappedText(g, texts[52], screenWidth, ((screenHeight - 70) / lineHeight), 30, 17);
				break;
			case 6:
			case 110: {
				drawBackdrop(g, 0);
				// The first line sits engine.messageOffset above the second. States 6 and 110
				// differ only in the second line.
				drawText(texts[9], screenWidth >> 1, screenHeight - 50 - engine.messageOffset, g, 17, 1);
				if (GameEngine.state == 6)
					drawText(texts[62], screenWidth >> 1, screenHeight - 50, g, 17, 1);
				else
					drawText(texts[63], screenWidth >> 1, screenHeight - 50, g, 17, 1);
				break;}
			case 13:
			case 111: {
				drawBackdrop(g, 0);
				// State 13 shows texts[14] without its first and last characters, plus " ?". State
				// 111 shows texts[53], placed below texts[32].
				temp = GameEngine.state == 13 ? (texts[14].substring(1, texts[14].length() - 1) + " ?") : texts[53];
				drawText(texts[32], screenWidth >> 1, screenHeight - 50, g, 17, 1);
				drawText(temp, screenWidth >> 1, (screenHeight - 50) + engine.messageOffset, g, 17, 1);
				break;
			}
			case 19:
				drawBackdrop(g, 2);
				drawText(texts[58], screenWidth >> 1, 10, g, 17, 3);
				drawWrappedText(g, texts[54], screenWidth, ((screenHeight - 70) / lineHeight), 30, 17);
				break;
			case 23:{
				drawBackdrop(g, 1);
				for (byte i = 23; i <= 26; i++) {
					if (engine.level - 1 + 23 == i) {
						byte selected = tick < 3 ? (byte) 3 : (byte) 2;
						drawText(texts[i], screenWidth >> 1, screenHeight - 50, g, 17, selected);
					}
				}
				// blinking note for a level not yet done
				if (engine.levelDone[engine.level - 1] == 0) {
					drawText(texts[64], screenWidth >> 1, 20, g, 17, tick % 2 == 0 ? 1 : 0);
				}
				if (tick++ > 50) {
					tick = 0;
				}
				break;}
			case 28:
				drawBackdrop(g, 0);
				drawText(texts[28], screenWidth >> 1, screenHeight - 50, g, 17, 1);
				break;
			case 49:
				drawBackdrop(g, 5);
				drawText(texts[61], screenWidth >> 1, 10, g, 17, 3); 
				engine.drawLevelScore(engine.levelScore, g, 1);
				break;
			case 101:{
				drawBackdrop(g, 1);
				for (byte i = 16; i <= 20; i++){
					if (engine.selectedIndex + 16 == i){
						byte selected = tick < 3 ? (byte) 3 : (byte) 2;
						// Pause-menu entries 17 and 18 get a value text appended, as in the
						// options menu; the other entries get two spaces.
						temp = new StringBuffer().append(texts[i]).append((i==17||i==18)?"  "+(texts[i==17?GameEngine.ONOFF:GameEngine.DISABLEENABLE]):"  ").toString();
						drawText(temp, screenWidth >> 1, screenHeight - 50, g, 17, selected);
					}
				}
				break;}
			case 103:
				drawBackdrop(g, 0);
				engine.drawResults(g);
				break;
			case 104:
			case 105:
				drawBackdrop(g, 1);
				drawText(texts[28], screenWidth >> 1, screenHeight - 50 - 60, g, 17, 1);
				break;
			case 107:
				drawBackdrop(g, 0);
				drawScoreTable(g);
				break;
			case 108:{
				drawProgressBar(g);
				break;}
			case 109:
				drawBackdrop(g, 0);
				// More than one bonus shows a single line. Otherwise two lines are shown, the
				// first raised by engine.messageOffset.
				if (engine.bonusCount > 1)
					drawText(texts[66], screenWidth >> 1, screenHeight - 50, g, 17, 1);
				else {
					drawText(texts[67], screenWidth >> 1, (screenHeight - 65) - engine.messageOffset, g, 17, 1);
					drawText(texts[68], screenWidth >> 1, (screenHeight - 65), g, 17, 1);
				}
				break;
			case 116:
			case 118:{
				drawBackdrop(g, 0);
				drawText(texts[77],screenWidth>>1,screenHeight-50,g,17,1);
				break;}
			case 117:
				drawTutorial(g);
				break;
			default:
				break;
		}

		if (tick > 12) {
			tick = 0;
		}
		}
		// The panel screens 117 and 108 lift the captions by 8 px.
		int adjust = 0;
		if (GameEngine.state == 117 || GameEngine.state == 108) {
			adjust = 8;
		}
		// drawText leaves the clip on the last glyph cell it drew, so the clip must be widened to
		// the full screen before the marker and captions are drawn.
		g.setClip(0, 0, screenWidth, screenHeight);
		if (GameEngine.state == 100){//in gameplay
			
			// Five red lines, 10, 8, 6, 4 and 2 px wide, each one row lower and one px further
			// right, form a small downward triangle in the bottom-right corner during play.
			g.setColor(0xff0000);
			short x, y;
			x = (short) (screenWidth - 12);
			y = (short) (screenHeight - 6);
			g.drawLine(x, y, x + 9, y);
			g.drawLine(x + 1, y + 1, x + 1 + 7, y + 1);
			g.drawLine(x + 2, y + 2, x + 2 + 5, y + 2);
			g.drawLine(x + 3, y + 3, x + 3 + 3, y + 3);
			g.drawLine(x + 4, y + 4, x + 4 + 1, y + 4);
		} else if (GameEngine.state != -8){
			// Anchor 20 makes drawText ignore the x given and start at 2. Anchor 31 right-aligns
			// the text to end at x 172.
			drawText(bottomText, 0, screenHeight - engine.messageOffset - adjust, g, 20, 0);
		}
		if(GameEngine.state != 100 && GameEngine.state != -8)
			drawText(topText, screenWidth, screenHeight - engine.messageOffset - adjust, g, 31, 0);
		else if(GameEngine.state == 108)
			drawText(bottomText, screenWidth, screenHeight - engine.messageOffset - 8, g, 31, 0);
	}

	/**
	 * Trace from barHeight 0 and barTimer 0: the panel grows by 5 per frame and passes 82 at 85
	 * after 17 frames. While it is open, texts[engine.stage] is wrapped inside it and barTimer
	 * climbs to 52. Once barTimer exceeds 120, barHeight is set to 82 and shrinks by 6 per frame:
	 * 82, 76, ..., -2, -8. At -8 the stage advances and play resumes in state 100.
	 */
	public void drawProgressBar(Graphics g) {
		backdrop.drawAll(g, screenWidth, screenHeight);
		g.setColor(0xffffff);
		g.drawRect(1, engine.progressBase + 94 - barHeight - 1, 173, (barHeight << 1) + 1);
		g.setColor(0);
		g.fillRect(2, engine.progressBase + 94 - barHeight, 171, barHeight << 1);

		if (barHeight <= 82) {
			if (barTimer > 50) {
				barHeight -= 6;
			} else {
				barHeight += 5;
			}
		} else {
			String text = texts[engine.stage];
			// texts and STAGE_TEXT_LOCATION are both indexed by stage, so stage must be 40 or more
			// here.
			drawWrappedText(g, text, screenWidth, STAGE_TEXT_LOCATION[engine.stage - 40][2], STAGE_TEXT_LOCATION[engine.stage - 40][1], 17);

			if (barTimer < 52) {
				barTimer++;
			}
			if (barTimer > 120) {
				clearMessage();
				barHeight = 82;
			}
		}
		// barTimer equals 1 only on the first open frame, so caption 4 is set once.
		if (barTimer == 1) {
			setMessage((byte) 4);
		}
		// -2 is not below -2, so one more step to -8 is drawn before the panel ends.
		if (barHeight < -2) {
			engine.stage++;
			GameEngine.state = 100;
			setMessage((byte) 0);
			animating = false;
		}
	}

	/**
	 * Runs the same open, hold and close animation as drawProgressBar. The open panel shows a mock
	 * of the play header (two icons, a red health bar and a zeroed clock), the text for
	 * engine.tutorialStep, and a double frame around the element being explained. Closing returns
	 * to state 100 without changing engine.stage. elapsed counts open frames.
	 */
	public void drawTutorial(Graphics g) {
		int x = 0, y = 0;
		int w = 0, h = 0;
		try {
		backdrop.drawAll(g, screenWidth, screenHeight);
		g.setColor(0xffffff);
		g.drawRect(1, engine.progressBase + 94 - barHeight - 1, 173, (barHeight << 1) + 1);
		g.setColor(0);
		g.fillRect(2, engine.progressBase + 94 - barHeight, 171, barHeight << 1);
		if (barHeight <= 82) {
			if (barTimer > 50) {
				barHeight -= 6;
			} else {
				barHeight += 5;
			}
		} else {
			elapsed++;
			g.setColor(0xff0000);

			g.drawImage(iconImages[1], 75, 46, 20);
			g.drawImage(iconImages[2], 42, 47, 20);
			g.setColor(0xff0000);
			// The bar is at most 30 px wide. 50 percent gives 15 px, and integer division
			// truncates, so 33 gives 9.
			g.fillRect(75 + 2, 48, engine.healthPercent * 30 / 100, 1);
			// Anchor 83 replaces the x passed with 47. Type 4 selects the digit font.
			drawText("00:00", 40 + engine.timeOffset, 50, g, 83, 4);

			// Only steps 0 and 1 have text, taken from texts[55] and texts[56].
			if (engine.tutorialStep < 2) {
				drawWrappedText(g, texts[55 + engine.tutorialStep], screenWidth, 5, 70, 17);
			}

			if (barTimer < 52) {
				barTimer++;
			}

			if (barTimer > 120) {
				clearMessage();
				barHeight = 82;
			}
		}
		g.setColor(0xffffff);
		// frame around the element explained by the current tutorial step
		if (engine.tutorialStep == 0) {
			x = 75;
			y = 45;
			w = 34;
			h = 6;
		} else if (engine.tutorialStep == 1) {
			x = 45;
			y = 47;
			w = 28;
			h = 12;
		}
		// Two rectangles one px apart give a 2 px outline, drawn only while the panel is fully
		// open. For step 0 the outer one starts at (74, 44) and measures 36 by 8.
		if (barHeight > 82) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawRect(x, y, w, h);
			g.drawRect(x - 1, y - 1, w + 2, h + 2);

		}

		// Set once, on the first open frame, as in drawProgressBar.
		if (barTimer == 1) {
			setMessage((byte) 9);
		}
		if (barHeight < -2) {
			GameEngine.state = 100;
			setMessage((byte) 0);
		}
		}
		catch (Exception e){
			System.out.println("In tutorial "+e);
		}

	}

	/**
	 * Rows 34 to 38 are five categories. Category k = count - 34 scores the sum of column k over
	 * every entry of engine.levelScores[engine.level]. Rows before engine.rowIndex show their sum,
	 * the row at rowIndex shows tally counting up one step per paint, and later rows show only
	 * their label.
	 */
	public void drawScoreTable(Graphics g) {
		for (byte count = 34; count <= 38; count++)
		{
			int baseAdjust = 0;
			short levelScore = 0;
			for (int subCount = 0; subCount < engine.levelScores[engine.level].length; subCount++) {
				levelScore += engine.levelScores[engine.level][subCount][count - 34];// score for a category
			}

			// Example with a sum of 130: tally shows 0, 20, ..., 120, then 140. On that frame 140
			// >= 130, so 130 is added to totalScore and the next row starts. A sum of 0 advances
			// at once.
			byte step = (byte) (levelScore > 1000 ? 50 : 20);
			// With screenHeight 208 and lineHeight 12, the row y works out to 100 + 12 * (count -
			// 34), from 100 to 148. Anchors 20 and 31 set x to 2 and right-align to 172, so the x
			// arguments go unused.
			drawText(texts[count], (screenWidth >> 1), (screenHeight >> 1) + 20 - ((38 - 34) * lineHeight / 2) - 10 + (count - 34) * lineHeight + 10, g, 20, 0);
			if (count < engine.rowIndex) {
				String levelSum = "" + levelScore;
				drawText(levelSum, (screenWidth >> 1) + 50, (screenHeight >> 1) + 20 - ((38 - 34) * lineHeight / 2) - 10 + (count - 34) * lineHeight + 10, g, 31, 0);
			} else if (count == engine.rowIndex) {
				String levelSum = "" + tally;
				drawText(levelSum, (screenWidth >> 1) + 50, (screenHeight >> 1) + 20 - ((38 - 34) * lineHeight / 2) - 10 + (count - 34) * lineHeight + 10, g, 31, 0);

				if (tally >= levelScore) {
					totalScore += levelScore;
					engine.rowIndex++;
					tally = 0;
				} else { // not reached maxscore
					tally += step;
				}
			}
			// When the last row has finished counting, rowIndex is 39. Column 6 of the last
			// levelScores entry is then drawn as the total at y 178, and caption 4 is set.
			if (engine.rowIndex == 38 + 1) {
				String str = "" + engine.levelScores[engine.level][engine.levelScores[engine.level].length - 1][6];
				drawText(str, (screenWidth >> 1) + 50, (screenHeight >> 1) + 20 - ((38 - 34) * lineHeight / 2) - 10 + (38 - 34) * lineHeight + 40, g, 31, 0);
				setMessage((byte) 4);
			}
		}
		// The same formula puts the separator at y 168 and texts[39] at y 178.
		drawText("------------------------", (screenWidth >> 1), (screenHeight >> 1) + 20 - ((38 - 34) * lineHeight / 2) - 10 + (38 - 34) * lineHeight + 30, g, 20, 0);

		drawText(texts[39], (screenWidth >> 1), (screenHeight >> 1) + 20 - ((38 - 34) * lineHeight / 2) - 10 + (38 - 34) * lineHeight + 40, g, 20, 0);
	}

	/**
	 * Pads both fields to two digits, so 3 minutes 7 seconds gives "03:07". Anchor 39 puts it at x
	 * 7 in the digit font, where ':' is drawn with the '$' glyph.
	 */
	public void drawClock(Graphics g) {
		String mins = engine.seconds > 9 ? "" + (engine.seconds) : "0" + (engine.seconds);
		String clock = engine.minutes > 9 ? "" + (engine.minutes) + ":" + mins : "0" + (engine.minutes) + ":" + mins;
		byte yOffset = 0;
		// In clock mode 46 the clock jitters down by 0 to 2 px, following engine.frameCounter % 3.
		if (GameEngine.clockMode == 46) {
			yOffset = (byte) (engine.frameCounter % 3);
		}
		drawText(clock, 83, 10 + yOffset, g, 39, 4);
	}

	/**
	 * Clears to black. Except in the states listed, it then draws titleImage centred horizontally
	 * at a quarter of the height (52 px), or at 24 when type is 3; other type values change
	 * nothing.
	 */
	public void drawBackdrop(Graphics g, int type) {
		g.setColor(0);
		g.fillRect(0, 0, screenHeight, screenHeight);
		if (GameEngine.state != -6 && GameEngine.state != -5 && GameEngine.state != -3 && GameEngine.state != 104 && GameEngine.state != -7 && GameEngine.state != 117 && GameEngine.state != -8) {
			byte offset = (byte) (screenHeight / 4);
			if (type == 3) {
				offset = 24;
			}
			g.drawImage(titleImage, (screenWidth / 2), offset, 17);
		}
	}

	/**
	 * Works in two passes: it measures words and records where each row ends, then draws the rows
	 * from scrollOffset onward. width limits a row in pixels, rows + 1 rows are drawn starting at
	 * y, and anchor (-1, 17, 20, 24 or 30) picks the alignment. Any exception is caught and
	 * printed, leaving the frame partly drawn.
	 */
	public void drawWrappedText(Graphics g, String text, int width, int rows, int y, int anchor) {
		try {
		byte rowCount = -1;
		int rowWidth = 0;

		char[] str = text.toCharArray();
		short strLen = (short) text.length();
		int textWidth = measureText(text, 0);
		// lineIndices[r + 1] holds the index of the space, '^' or string end that closes row r.
		// lineIndices[0] = -1 makes row 0 start at index 0.
		int[] lineIndices = new int[textWidth / width + 30];
		short[] lineWidths = new short[lineIndices.length - 1];

		lineIndices[0] = -1;

		for (int q = 0; q < strLen; q++) {
			char c = str[q];

			// Characters are upper-cased and '@', '<' and '>' remapped only to look up a width.
			// Drawing uses the original text.
			c = Character.toUpperCase(c);
			if (c == '@') {
				c = '#';
			}
			if (c == '<') {
				c = '[';
			}
			if (c == '>') {
				c = '\\';
			}

			short charW = charWidth(c - 32, charWidths);

			// Each glyph adds its width plus 1 px of spacing to the current word; spaces and '^'
			// add nothing here.
			if (str[q] != ' ' && str[q] != '^') {
				rowWidth += charW + 1;
			}
			// a word ends: put it on the current row or start a new one; '^' forces a line break
			if (q == strLen - 1 || str[q] == ' ' || str[q] == '^') {
				// A word joins the current row only if the row, the word and an 8 px margin fit in
				// width; joining also adds the delimiter's width. With width 176, a 120 px row and
				// a 50 px word give 178, so the word opens a new row.
				if (rowCount == -1 || lineWidths[rowCount] + rowWidth + 8 > width) {
					rowCount++;
				} else {
					lineWidths[rowCount] += charW;
				}
				lineWidths[rowCount] += rowWidth;
				lineIndices[rowCount + 1] = q == strLen - 1 ? q + 1 : q;
				rowWidth = 0;
				// After '^', rowCount advances again, so the next word starts a fresh row even if
				// it would fit.
				if (str[q] == '^') {
					str[q] = ' ';
					rowCount++;
				}
			}
		}
		StringBuffer sb = new StringBuffer(0);
		// rowCount is the last row index. With 20 rows (rowCount 19) and rows 11, the offset is
		// kept between 0 and 8; when every row fits it is forced to 0.
		if (scrollOffset < 0) {
			scrollOffset = 0;
		}
		if (rowCount >= rows) {
			if (scrollOffset >= rowCount - rows) {
				scrollOffset = rowCount - rows;
			}
		} else {
			scrollOffset = 0;
		}
		textStyle = 0;
		textAnchor = 17;
		for (int i = scrollOffset; i <= scrollOffset + rows; i++) {
			if (anchor == -1) {
				textStyle = 2;
				textAnchor = 20;
				textX = 10;
			}
			if (anchor == 17) {
				textAnchor = 17;
				textX = (byte) (screenWidth >> 1);
			}
			if (anchor == 20) {
				textAnchor = 20;
				textX = 10;
			}
			if (anchor == 24) {
				textAnchor = 20;
				textX = 41;
			}
			if (anchor == 30) {
				textAnchor = 30;
				textX = 40;
			}

			if ((i < rowCount + 1) && i > -1) {
				sb.setLength(0);
				sb.insert(0, text.substring(lineIndices[i] + 1, lineIndices[i + 1]));
				// a leading '#' marks a highlighted line
				if (sb.length() > 0) {
					if (sb.charAt(0) == '#') {
						sb = sb.deleteCharAt(0);
						textStyle = 3;
					} else {
						textStyle = 0;
					}
				}
				drawText(sb.toString(), textX, y + (i - scrollOffset) * lineHeight + 4, g, textAnchor, textStyle);
			}
		}

		// True only while rows remain hidden below the window.
		if (scrollOffset + rows >= rowCount) {
			hasMoreText = false;
		} else {
			hasMoreText = true;
		}
		// Arrows at x 83: a downward one at y 195 while rows remain below, and an upward one at y
		// 189 while scrolled. Both are hidden in states 103 and 108.
		if (rowCount > rows) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xff0000);
			if (scrollOffset < rowCount - rows && GameEngine.state != 103 && GameEngine.state != 108) {
				int x = 83;
				y = 195;
				g.drawLine(x, y, x + 9, y);
				g.drawLine(x + 1, y + 1, x + 1 + 7, y + 1);
				g.drawLine(x + 2, y + 2, x + 2 + 5, y + 2);
				g.drawLine(x + 3, y + 3, x + 3 + 3, y + 3);
				g.drawLine(x + 4, y + 4, x + 4 + 1, y + 4);
			}
			if (scrollOffset > 0 && GameEngine.state != 103 && GameEngine.state != 108) {
				int x = 83;
				y = 189;
				g.drawLine(x, y + 4, x + 9, y + 4);
				g.drawLine(x + 1, y + 3, x + 1 + 7, y + 3);
				g.drawLine(x + 2, y + 2, x + 2 + 5, y + 2);
				g.drawLine(x + 3, y + 1, x + 3 + 3, y + 1);
				g.drawLine(x + 4, y, x + 4 + 1, y);
			}

		}
		}
		catch (Exception e){
			System.out.println("error in auto text "+e);
		}
	}

	/**
	 * Draws glyph by glyph, cutting each from a font sheet by clipping to one cell and drawing the
	 * whole image shifted. Types 2 and 3 are aliases for 0 and 1; type 0 reads glyphs 88 px lower
	 * in the sheet than type 1, and type 4 uses the digit font. anchor is a layout code that
	 * mostly replaces x and is never passed to Graphics. drawStep marks progress for the error
	 * printout.
	 */
	public void drawText(String text, int x, int y, Graphics g, int anchor, int type) {
		int drawStep = 0;
		try {
		if (type == 2) {
			type = 0;// bubble
		} else if (type == 3) {
			type = 1;
		}
		int bufferZone = 0;
		if (type == 0) {
			bufferZone = 88;// bubble
		} else if (type == 2) {
			bufferZone = 18;
		}
		else {
			bufferZone = 0;// title
		}

		Image fontImage;
		if (type == 4) {// infotype
			glyphWidth = 5;
			glyphHeight = 6;
			fontImage = digitFont;
		} else {
			glyphWidth = 10;
			glyphHeight = 11;
			fontImage = textFont;
		}
		int n = text.length();

		if (anchor == 24) {
			x = 170 - n * 4;// left font text
		} else if (anchor == 20) {
			x = 2;
		}
		else if (anchor == 30) {
			x = 40;// for rule text
		} else if (anchor == 21) {
			x = 30;
		}
		else if (anchor == 22) {
			x = 120;
		}
		else if (anchor == 25) {
			x = (screenWidth >> 1) + 50;
		}
		else if (anchor == 31) {
			x = 172 - measureText(text, 0);
		}
		else if (anchor == 28) {
			x = 6;
		}
		else if (anchor == 39) {
			x = 7;
		}
		else if (anchor == 83) {
			x = 47;
		}
		else if (anchor == 17) {// center font
			short width = measureText(text, type);
			if (type != 4) {
				// An even measured width starts the text half its width left of centre 88. An odd
				// width also moves left by half the average glyph, width / n / 2: width 61 over 7
				// characters starts at 88 - (30 + 4) = 54.
				x = width % 2 == 0 ? (screenWidth >> 1) - (width / 2) : (screenWidth >> 1) - ((width / 2) + (width / n / 2));
			} else {
				// For digits, x is the given centre, moved left by half the glyphs: 5 digits
				// centred on 83 start at 83 - 10 - 2 = 71.
				x = n % 2 == 0 ? x - (n / 2) * glyphWidth : x - (n / 2) * glyphWidth - glyphWidth / 2;
			}
		}
		char[] chars = text.toCharArray();
		int yOffset = 0;
		for (int i = 0; i < n; i++) {
			byte charW = glyphWidth;
			byte charH = glyphHeight;
			char escapeLetter = chars[i];
			char c = Character.toUpperCase(chars[i]);

			if (c > 32) {
				if (type != 4)/* bubble type */
				{
					// Glyphs starting off screen are skipped without advancing x. Only types 0 and
					// 1 are drawn on this path.
					if (x >= 0 && x < screenWidth && y > 0
													&& y < screenHeight && (type == 0 || type == 1)) {
						
						// '<' and '=' blink by switching band with tick, the top band below 6 and
						// the 88 px band otherwise. The switch holds for the rest of the string.
						if (c == '<' || c == '=') {
							if (tick < 6) {
								bufferZone = 0;
							} else
								bufferZone = 88;
						} 
						drawStep = 4;
						// '\' starts an escape: the next letter selects a shifted glyph or a vertical offset
						if (c == '\\') {
							c = chars[++i];
							// Escape letters after 'l' are shifted 26 glyph slots and drawn as a
							// normal glyph. 'k' and 'l' set a 2 px offset, 'j' 5 px, and earlier
							// letters -9 px.
							if (c > 'l') {
								c += 26;
							} else if (c > 'j') {
								yOffset = 2;
							} else if (c > 'i') {
								yOffset = 5;
							} else {
								yOffset = -9;
							}
							if (c <= 'l') {
								c = chars[++i];
								// A lowercase letter after the escape letter adds 2 px when its
								// bit, counted from 'a', is set in the mask.
								if (c >= 'a' && c <= 'z') {
									if (((1 << (c - 97)) & 0x3F7F055) != 0) {
										yOffset += 2;
									}
								}

								drawStep = 3;
								i -= 1;
								escapeLetter = chars[i];
								g.setClip(x, y + yOffset, charW, charH);
								// The escape letter is drawn from 26 slots further on, offset
								// vertically by yOffset. Then i steps back and continue runs
								// without advancing x, so the following letter is drawn over the
								// same cell.
								g.drawImage(fontImage, x - (escapeLetter - 32 + 26) % 13 * charW, y - bufferZone + yOffset - ((escapeLetter - 32 + 26) / 13) * charH, 20);
								continue;
							}
						}

						drawStep = 2;
						g.setClip(x, y, charW, charH);
						// The text sheet has 13 glyphs per row, with glyph index c - 32. 'A' (65)
						// is index 33, column 7 and row 2, so the sheet is drawn 70 px left and 22
						// px up of the cell, plus bufferZone.
						g.drawImage(fontImage, x - (c - 32) % 13 * charW, y - bufferZone - (c - 32) / 13 * charH, 20);
						x += charWidths[c - 32];

					}
					drawStep = 1;
				} else/* title type */
				{
					// In the digit sheet, index c - 26 is taken modulo 11 with no row shift, so
					// '0' to '9' land in columns 0 to 9 and '$' in column 10. Glyphs sit at a
					// fixed pitch, x + i * 5, and x does not advance.
					if (c == ':') {
						c = '$';
					}
					drawStep = 6;
					if (x >= 0 && x < screenWidth && y > 0
															&& y < screenHeight) {
						g.setClip(x + i * charW, y, charW, charH);
						g.drawImage(fontImage, x + i * charW - (c - 26) % 11 * charW, y, 20);
					}
					drawStep = 7;
				}
			} else {
				// A space advances 6 px; other control characters take no room.
				if (c == ' ') {
					x += 6;
				}
			}

		}
		}
		catch (Exception e){ System.out.println("Error in drawing string "+drawStep+">><<"+e); }
	}

	/**
	 * Indexes by character code minus 32 with no range check, so out-of-range codes throw and the
	 * callers' handlers catch them.
	 */
	private short charWidth(int index, byte[] charWidths) {
		return charWidths[index];
	}

	/**
	 * Type 4 is 5 px per character. Other types sum charWidths with no 1 px spacing. Escapes add
	 * nothing: '\', its letter and one more character are skipped for letters after 'j', and two
	 * more otherwise.
	 */
	private short measureText(String text, int type) {
		if (type == 4) {
			return (short) (text.length() * 5);
		}
		int width = 0;
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; ++i) {
			char ch = chars[i];
			if (ch == '\\') {
				if (chars[++i] > 'j') i++;
				else i += 2;
			} else if (ch >= 32) {
				try {
					width += charWidth(ch - 32, charWidths);
				} catch (Exception e) {
					System.out.println("--" + (ch) + "--Here Exception******************** " + e);
				}
			}
		}
		return (short) width;
	}

	/**
	 * Hiding during play moves to the pause menu (state 101) with caption 1 and sets fromPause,
	 * which case 0 of paint reads. A pending bonus skip is cancelled, and if engine.bonusTimer
	 * exceeds 70, 50 is moved from it to engine.timeOffset. Sound stops in every state.
	 */
	public void hideNotify() {
		if (GameEngine.state == 100) {
			if (GameEngine.skipBonus) {
				GameEngine.skipBonus = false;
				if (engine.bonusTimer > 70) {
					engine.timeOffset += 50;
					engine.bonusTimer -= 50;
				}
			}

			GameEngine.state = 101;
			setMessage((byte) 1);
			engine.fromPause = true;
		}
		engine.sound.stop();
	}

	/**
	 * Sound restarts only in states 108 and 100. A canvas hidden during play comes back in state
	 * 101 unless the state changed meanwhile, so sound stays off.
	 */
	public void showNotify() {
		if (GameEngine.state == 108 || GameEngine.state == 100) {
			engine.sound.play();
		} else {
			engine.sound.stop();
		}
	}

	/**
	 * Captions by id: 0, 6, 7 and 8 set the right side only; 1, 4 and 5 the left only; 2, 3 and 9
	 * both. Any other id clears both if an earlier message exists. messageId records the id either
	 * way.
	 */
	public void setMessage(byte id) {
		if (messageId > -1) {
			clearMessage();
		}
		if (id == 0) {
			topText = texts[71];
			bottomText = "";
		} else if (id == 1) {
			topText = "";
			bottomText = texts[70];
		} else if (id == 2) {
			topText = texts[69];
			bottomText = texts[70];
		} else if (id == 3) {
			topText = texts[11];
			bottomText = texts[10];
		} else if (id == 4) {
			topText = "";
			bottomText = texts[74];
		} else if (id == 5) {
			topText = "";
			bottomText = texts[75];
		} else if (id == 6) {
			topText = texts[69];
			bottomText = "";
		} else if (id == 7) {
			topText = texts[72];
			bottomText = "";
		} else if (id == 9) {
			topText = texts[72];
			bottomText = texts[73];
		} else if (id == 8) {
			topText = texts[76];
			bottomText = "";
		}
		messageId = id;
	}

	public void clearMessage() {
		topText = "";
		bottomText = "";
	}

	/**
	 * Soft keys are matched by raw code: -7 or 21 for right, -6 or 22 for left. Other codes go
	 * through getGameAction and are stored only when the action is below keyLimit.
	 */
	private void setKeyState(int keyCode, boolean state) {
		int code = getGameAction(keyCode);

		switch (keyCode) {
			case -7:// RSK
			case 21:
				keyStates[rightSoftKeyIndex] = state;
				break;
			case -6:// lsk
			case 22:
				keyStates[leftSoftKeyIndex] = state; 
				break;
			default:
				try {
					if (code < keyLimit)
					keyStates[code] = state;
				} catch (Exception e) {
				}
		}

	}

	/**
	 * Presses are ignored for code -10, for number keys 0 to 9 (codes 48 to 57) outside play, and
	 * for every key while GameEngine.skipBonus is set outside state 108.
	 */
	public void keyPressed(int keyCode) {
		System.out.println(GameEngine.state);
		if ((GameEngine.state == 100 || !(keyCode > 47 && keyCode < 58)) && keyCode != -10) {
			if (GameEngine.skipBonus && (GameEngine.state != 108)) {
				return;
			}
			lastKey = keyCode;
			setKeyState(keyCode, true);
		}
	}

	/**
	 * Every release clears lastKey and both engine latches, whichever key it was, then clears that
	 * key's flag.
	 */
	public void keyReleased(int keyCode) {
		
		lastKey = 0;
		GameEngine.keyLatch = false;
		GameEngine.fireLatch = false;

		setKeyState(keyCode, false);
	}

	/**
	 * During play, auto-repeats of code 20 and of number key 5 (code 53) are dropped. Other
	 * repeats re-run keyPressed, which sets the flag and lastKey again.
	 */
	public void keyRepeated(int keyCode) {
		if (GameEngine.state == 100 && (keyCode == 20 || keyCode == 53)) {
			return;
		}

		keyPressed(keyCode);
	}
}
