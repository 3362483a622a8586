/*
 * Scrolling tile background and sprite renderer. An off-screen image, two tiles wider and taller
 * than the requested size, holds map tiles in wrap-around order. setCamera fills it completely;
 * moveCamera then redraws only the incoming strips, spreading each strip over the 8-pixel steps of
 * a tile, and drawBackground blits the image offset by the camera. Each frame, callers fill the
 * sprite, graphics and command queues, drawAll sorts and paints them over the background, and
 * reset empties them. allocate must run after palettes and spriteData are assigned, and
 * createSprite builds the per-palette Sprites that drawSprite paints.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Backdrop implements Renderable{

	public Image tile;		// actual tile-buffer
	public Graphics tileGraphics;	// Graphics object for the tile-buffer
	public int tileCols, tileRows;	// width/height of the tile-buffer in tiles.
	public int pixelWidth, pixelHeight;	// width/height of the tile-buffer in pixels.
	private int viewX, viewY;		// x & y sub-tile position of the camera.
	public int cameraX, cameraY;		// camera screen position
	public Image spriteSheet;
	/**
	 * Per-sprite bytes: byte 1 is the width, byte 2 the height, and palette indexes of the pixels
	 * start at byte 5. trimSprite cuts an entry back to this 5-byte header.
	 */
	public byte[][] spriteData;
	/**
	 * One row per palette of 12-bit 0xRGB colours; createSprite moves each nibble into the high
	 * nibble of an 8-bit channel.
	 */
	public short[][] palettes;
	public byte[] tileMap;	// actual tile data
	/**
	 * Row length of tileMap; drawTiles reads it as column + row * tileStride.
	 */
	public int tileStride;
	/**
	 * mapWidth and mapHeight are in pixels and bound the camera and view against pixelWidth and
	 * pixelHeight.
	 */
	public int reserved, mapWidth, mapHeight;
	public Image[][] spriteImages;
	/**
	 * Indexed [palette][sprite id]; each entry stays null until createSprite builds that pair.
	 */
	public Sprite[][] sprites;
	public byte[][]	objectSlots;
	/**
	 * Rows of {x, y, sprite id, palette, alignment}, filled by addSprite and counted by
	 * spriteQueueCount.
	 */
	public short[][]	spriteQueue;
	/**
	 * Rows of {x, y, fx, fy, command, color} that are passed to drawCommand.
	 */
	public int[][] graphicsQueue;
	/**
	 * Same layout as spriteQueue, with ten rows; drawAll paints these last, so they appear on top.
	 */
	public short[][] commandQueue;
	public short maxSprites = 256, maxGraphics = 128, graphicsCount = 0, spriteQueueCount, commandCount = 0;
	public short lastSlot = (short)(maxSprites-1);

	/**
	 * Sizes the sprite tables from palettes and spriteData, so both must already be set.
	 */
	public void allocate(){
		System.gc();
		spriteImages = new Image[palettes.length][spriteData.length];
		sprites = new Sprite[palettes.length][spriteData.length];
		objectSlots = new byte[maxSprites][2];
		spriteQueue = new short[maxSprites][5];
		 graphicsQueue = new int[maxGraphics][6];
		commandQueue = new short[10][5];
	}

	public void fillBlack(Graphics g){
		g.setColor(0x000000);
		g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	}

	/**
	 * width and height are in tiles, and two extra tiles per axis leave a margin. Example: 22 x 18
	 * tiles gives a 192 x 160 pixel image.
	 */
	public void createBuffer (int width, int height) {
		tileCols = width+2;
		tileRows = height+2;
		pixelWidth = (width+2)<<3;
		pixelHeight = (height+2)<<3;
		tile = Image.createImage(pixelWidth, pixelHeight);
		tileGraphics = tile.getGraphics();
	}

	/**
	 * createBuffer must run again before anything draws tiles or the background.
	 */
	public void release(){
		tile = null;
		tileGraphics = null;
		System.gc();
	}

	/**
	 * Redraws a rectangle of the buffer, given in buffer pixels, as pieces that never cross an
	 * 8-pixel tile edge, wrapping past the right and bottom edges. With queue 0 every piece is
	 * drawn. Otherwise a piece is drawn only when its map tile differs from the tile queue entries
	 * away in tileMap, which is the tile that cell showed before the scroll.
	 */
	public void drawTiles (int x, int y, int w, int h, int queue) {

		// Buffer column and row holding the view's top-left map tile; cells before them hold tiles
		// one buffer width or height further on.
		int tilex = (viewX>>3)%tileCols;
		int tiley = (viewY>>3)%tileRows;
		// Count of tile rows (or columns) already refreshed in the strip being scrolled in,
		// proportional to the sub-tile offset and matching what moveCamera draws. Example: offset
		// 3 with 20 rows gives 7.
		int boundy1 = ((viewX&0x7)*tileRows)>>3;	// left-hand clip-horizon (X-axis), Y-axis position
		int boundy2 = ((viewY&0x7)*tileCols)>>3;	// right-hand clip-horizon (X-axis), Y-axis position

		// precalculate the offset to apply to each separate tile position
		int xofs = (viewX>>3)-tilex;
		int yofs = (viewY>>3)-tiley;

		int drawY = y, drawX;

		for (int pieceHeight; h>0; h -= pieceHeight) {
			// Height up to the next tile edge: drawY 5 with h 10 gives pieces of 3 and then 7.
			pieceHeight = 8-(drawY&0x7);
			if (pieceHeight>h) pieceHeight=h;

			drawX = x;

			int pieceWidth;
			for (int remaining = w; remaining>0; remaining -= pieceWidth) {
				pieceWidth = 8-(drawX&0x7);
				if (pieceWidth>remaining) pieceWidth=remaining;

				// Calculate index directly
				int tx = xofs+(drawX>>3);
				int ty = yofs+(drawY>>3);
				// Cells left of tilex, or in column tilex above the rows already refreshed, belong
				// one buffer width further right on the map.
				if (drawX>>3 < tilex || (drawX>>3 == tilex && drawY>>3 < boundy1)) tx += tileCols;
				if (drawY>>3 < tiley || (drawY>>3 == tiley && drawX>>3 < boundy2)) ty += tileRows;
				int index = tx+ty*tileStride;
				byte tileId = tileMap[index];

				// only redraw tiles that differ from the tile at the given offset
				if (queue == 0 || tileId != tileMap[index+queue]) {
					tileGraphics.setClip(drawX, drawY, pieceWidth, pieceHeight);

					// tileId is a signed byte, so bit 15 is set only for negative values; those
					// cells are left undrawn.
					if ((tileId & 0x8000) == 0) {
						 // The sheet is 32 tiles wide: bits 0-4 of tileId pick the column and bits
						 // 5-8 the row, each times 8, plus the piece's offset inside its tile.
						 tileGraphics.drawRegion(spriteSheet, (((tileId & 31) << 3) + (drawX & 0x7)), (((tileId & 480) >> 2) + (drawY & 0x7)),
												pieceWidth, pieceHeight, 0, drawX, drawY, Graphics.TOP|Graphics.LEFT);
					}
				}

				// wrap around inside the tile-buffer
				drawX += pieceWidth;
				if (drawX >= pixelWidth) drawX -= pixelWidth;
			}

			drawY += pieceHeight;
			if (drawY >= pixelHeight) drawY -= pixelHeight;
		}
	}

	private int clamp(int x, int lb, int ub){
		if (x<lb) return lb;
		if (x>ub) return ub;
		return x;
	}

	public void setCamera (int x, int y){

		// The camera may run 16 pixels past the last full buffer position while viewX trails it by
		// 8 and stays inside the map; within these margins the camera moves without redrawing
		// tiles.
		cameraX = clamp(x, 0, mapWidth-pixelWidth+16);
		cameraY = clamp(y, 0, mapHeight-pixelHeight+16);

		viewX = clamp(x-8, 0, mapWidth-pixelWidth);
		viewY = clamp(y-8, 0, mapHeight-pixelHeight);

		// Full redraw, since queue 0 skips the comparison with old tiles.
		drawTiles(0, 0, pixelWidth, pixelHeight, 0);

	}

	/**
	 * Moves toward absolute targets relx and rely, clamped as in setCamera. No step crosses an
	 * 8-pixel boundary, so each step refreshes a slice of a single tile column or row. Steps that
	 * stay in the margins change only cameraX or cameraY.
	 */
	public void moveCamera (int relx, int rely){

		int target; int step;

		// Y-Axis, left-edge
		target = clamp(relx, 0, mapWidth - pixelWidth + 16);
		while (cameraX > target) {
			// Distance back to the previous multiple of 8: cameraX 21 gives 5, and cameraX 16
			// gives 8.
			step = cameraX - ((cameraX - 1) & ~0x7);
			if (step > cameraX - target) step = cameraX - target;
			cameraX -= step;

			if (!(cameraX < 8 || cameraX >= mapWidth - pixelWidth + 8)) {
				viewX -= step;

				// Rows x1 up to x2 of the incoming column are refreshed. Example: tileRows 20 and
				// an offset going from 5 to 2 give x1 40 and x2 96, which is tile rows 5 to 11.
				int x1 = ((viewX & 0x7) * tileRows) & (~0x7);
				int x2 = (((viewX & 0x7) + step) * tileRows) & (~0x7);

				// queue tileCols compares each cell with the map tile one buffer width to the
				// right, which is the tile it showed before.
				drawTiles((viewX & ~0x7) % pixelWidth, x1, 8, x2 - x1, tileCols);
			}
		}

		// Y-Axis, right-edge
		while (cameraX < target) {
			// Distance up to the next multiple of 8: cameraX 21 gives 3, and cameraX 16 gives 8.
			step = ((cameraX + 8) & ~0x7) - cameraX;
			if (step > target - cameraX) step = target - cameraX;
			cameraX += step;

			if (!(cameraX <= 8 || cameraX > mapWidth - pixelWidth + 8)) {
			int x1 = ((viewX & 0x7) * tileRows) & (~0x7);
			int x2 = (((viewX & 0x7) + step) * tileRows) & (~0x7);

			// The slice uses the old offset and column before viewX advances; -tileCols compares
			// with the tile one buffer width to the left.
			int prevX = viewX;
			viewX += step;
			drawTiles((prevX & ~0x7) % pixelWidth, x1, 8, x2 - x1, -tileCols);
			}
		}

		// X-Axis, top-edge
		target = clamp(rely, 0, mapHeight - pixelHeight + 16);
		while (cameraY > target) {
			step = cameraY - ((cameraY - 1) & ~0x7);
			if (step > cameraY - target) step = cameraY - target;
			cameraY -= step;
			// In the margins only cameraY moves and the buffer keeps its content.
			if (cameraY < 8 || cameraY >= mapHeight - pixelHeight + 8) continue;

			viewY -= step;

			int y1 = ((viewY & 0x7) * tileCols) & (~0x7);
			int y2 = (((viewY & 0x7) + step) * tileCols) & (~0x7);

			// For rows, the refreshed range runs along x and is one tile high; tileStride *
			// tileRows reaches the tile one buffer height further down.
			drawTiles(y1, (viewY & ~0x7) % pixelHeight, y2 - y1, 8, tileStride * tileRows);
		}

		// X-Axis, bottom-edge
		while (cameraY < target) {
			step = ((cameraY + 8) & ~0x7) - cameraY;
			if (step > target - cameraY) step = target - cameraY;
			cameraY += step;
			if (cameraY <= 8 || cameraY > mapHeight - pixelHeight + 8) continue;

			int p1 = ((viewY & 0x7) * tileCols) & (~0x7);
			int p2 = (((viewY & 0x7) + step) * tileCols) & (~0x7);

			int prevY = viewY;
			viewY += step;

			drawTiles(p1, (prevY & ~0x7) % pixelHeight, p2 - p1, 8, -tileStride * tileRows);
		}
	}

	/**
	 * Returns false only when the sprite was already built in this palette. The pixel bytes are
	 * kept, so the same sprite can be built in another palette. Failures inside are printed and
	 * still return true.
	 */
	public boolean createSprite(int id, int paletteId){
		try{
			byte[] data = spriteData[id];
			short[] palette = palettes[paletteId];

			if(sprites[paletteId][id] != null)
				return false;

			byte width = data[1];
			byte height = data[2];

			int size = width * height;
			int[] rgbData = new int[size];

			for (int i = 0; i < size; i++) {
				byte paletteIndex = data[i + 5];// pixel indexes in image data ranges from 0-255
				// Index 0 becomes a fully transparent pixel.
				if (paletteIndex == 0) {
					rgbData[i] = 0;
				} else {
					short rgb = palette [paletteIndex & 0xFF];
					// Example: 0x0F80 becomes 0xFFF08000.
					rgbData[i] = 0xFF000000 | ((rgb << 12) & 0xF00000) | ((rgb << 8) & 0xF000) | ((rgb << 4) & 0xF0);
				}
			}

			// processAlpha true keeps the transparent pixels.
			spriteImages[paletteId][id] = Image.createRGBImage(rgbData, width, height, true);
			sprites[paletteId][id] = new Sprite(spriteImages[paletteId][id]);
			// Only the Sprite is kept.
			spriteImages[paletteId][id] = null;
		}catch(Exception e){
		  System.out.println("Error in creting sprite "+id+ ">>>"+e);
		}
		return true;
	}


	/**
	 * Past maxGraphics entries the store throws before graphicsCount grows; the exception is
	 * caught and printed, so the entry is dropped.
	 */
	public synchronized void addGraphic(int posx, int posy, int fx, int fy, int command, int color){
		try{
			graphicsQueue[graphicsCount][0] = posx;
			graphicsQueue[graphicsCount][1] = posy;
			graphicsQueue[graphicsCount][2] = fx;
			graphicsQueue[graphicsCount][3] = fy;
			graphicsQueue[graphicsCount][4] = command;
			graphicsQueue[graphicsCount][5] = color;
			graphicsCount++;
		}catch(Exception e){
			System.out.println("error in addGraphics "+e);
		}
	}

	/**
	 * Unlike addGraphic there is no catch, so an eleventh call before reset throws.
	 */
	public void addCommand(int posx, int posy, int index, int palette, int alignment){
		commandQueue[commandCount][0] = (short)posx;
		commandQueue[commandCount][1] = (short)posy;
		commandQueue[commandCount][2] = (short)index;
		commandQueue[commandCount][3] = (short)palette;
		commandQueue[commandCount][4] = (short)alignment;
		commandCount++;
	}

	/**
	 * Keeps only the header so that drawAll can still read the height at byte 2. createSprite
	 * needs the pixel bytes, so every palette needed must be built first.
	 */
	public void trimSprite(int i){
		byte[] full = spriteData[i];

		byte[] header = new byte[5];

		for(int j = 0; j < 5; j++)
			header[j] = full[j];

		spriteData[i] = header;

		System.gc();
	}

	public synchronized void addSprite(int x, int y, int index, int palette, int alignment) {
		spriteQueue[spriteQueueCount][0] = (short)x;
		spriteQueue[spriteQueueCount][1] = (short)y;
		spriteQueue[spriteQueueCount][2] = (short)index;
		spriteQueue[spriteQueueCount][3] = (short)palette;
		spriteQueue[spriteQueueCount][4] = (short)alignment;
		spriteQueueCount++;
	}

	public synchronized void queueSprite(int x, int y, int index, int palette, int alignment) {
		addSprite(x, y, index, palette, alignment);
	}


	/**
	 * Only the counters reset; old rows stay and are overwritten by later adds.
	 */
	public synchronized void reset() {
		graphicsCount = 0;
		spriteQueueCount = 0;
		lastSlot = (short)(maxSprites - 1);
		commandCount = 0;
	}

	/**
	 * x is shifted by cameraX in every case, but y is shifted by cameraY only for command 5
	 * (text). Line endpoints fx, fy are used unshifted, and command 7 fills a 34-pixel arc with fx
	 * as the start angle and fy as the arc angle. Other commands draw nothing.
	 */
	public void drawCommand(int x, int y, int fx, int fy, int command, int color, Graphics g){
		try{
			switch(command){

				case 1 : g.setColor(color);

						 g.drawRect(x-cameraX, y, fx, fy);
						 break;
				case 3 : g.setColor(color);

						 g.fillRect(x-cameraX, y, fx, fy);
						 break;
				case 4 : g.setColor(color);

						 g.drawLine(x-cameraX, y, fx, fy);
						 break;
				case 7 : g.setColor(color);

						 g.fillArc(x-cameraX, y, 34, 34, fx, fy);
						 break;
				case 5 : g.setColor(color);

						 g.drawString(" "+fx, x-cameraX, y-cameraY, fy);
						 break;
				// A non-black color draws the icon mirrored, since transform 2 is
				// Sprite.TRANS_MIRROR.
				case 6 : if(fy <= 8){
							if(color == 0x000000)
								g.drawImage(GameScreen.iconImages[fy], x-cameraX, y, Graphics.TOP|Graphics.LEFT);
							else
								g.drawRegion(GameScreen.iconImages[fy], 0, 0, GameScreen.iconImages[fy].getWidth(), GameScreen.iconImages[fy].getHeight(), 2, x-cameraX, y, Graphics.TOP|Graphics.LEFT);
						}
						break;

			}
		}catch(Exception e){
			System.out.println("Error in drawGraph>>>>>"+command+"><"+fy+"<<<>>>"+e);
		}
	}

	/**
	 * Selection sort of the first spriteQueueCount rows, ascending by column, swapping the first
	 * size fields of each row; equal keys may change order.
	 */
	public void sortQueue(int size, int column) {
		short[] tmp = new short[size];
		for (int i = 0; i < spriteQueueCount - 1; i++) {
			int lowestIndex = i;
			for (int k = i + 1; k < spriteQueueCount; k++) {
				if(spriteQueue[k][column] < spriteQueue[lowestIndex][column]) {
					lowestIndex = k;
				}
			}

			for(int j = 0; j < size; j++){
				tmp[j] = spriteQueue[i][j];
				spriteQueue[i][j] = spriteQueue[lowestIndex][j];
				spriteQueue[lowestIndex][j] = tmp[j];
			}
		}
	}

	public void drawBackground(Graphics g) {

				// Draws the buffer at minus the camera modulo its size, then again one buffer
				// further on while that start is below pixelWidth - 16. Example: cameraX 20 with
				// pixelWidth 192 draws copies at -20 and 172.
				for (int y = -cameraY % pixelHeight; y < pixelHeight - 16; y += pixelHeight) {

					for (int x = -cameraX % pixelWidth; x < pixelWidth - 16; x += pixelWidth) {

						g.drawImage(tile, x, y, Graphics.TOP|Graphics.LEFT);
					}
				}
	}

	 public synchronized void drawAll(Graphics g, int width, int height) {
		drawBackground(g);

		// temporarily offset each sprite's y by its height so the queue sorts by bottom edge
		for(int i = 0; i < spriteQueue.length; i++){
			// Covers all maxSprites rows, including unused ones; a null sprite adds 0. The loop
			// after the sort subtracts the same heights, so every row gets its y back.
			spriteQueue[i][1] += (sprites[spriteQueue[i][3]][spriteQueue[i][2]]==null?0:spriteData[spriteQueue[i][2]][2]);
		}

		sortQueue(5, 1);

		for(int i = 0; i < spriteQueue.length; i++){
			spriteQueue[i][1] -= (sprites[spriteQueue[i][3]][spriteQueue[i][2]]==null?0:spriteData[spriteQueue[i][2]][2]);
		}

		// A row whose sprite id is 71 or below draws the whole object table and the stage objects
		// instead of itself. Later paints cover earlier ones, so the layers are sorted sprites,
		// effects, graphics and then commands.
		for(int i = 0; i < spriteQueueCount; i++){
			if(spriteQueue[i][2] <= 71){
				for(int j = 0; j < GameEngine.objectCount; j++){
					drawSprite(GameEngine.objectTable[j][0], GameEngine.objectTable[j][1], GameEngine.objectTable[j][2], GameEngine.objectTable[j][3], GameEngine.objectTable[j][4], g);
				}

				for(int j = 0; j < GameEngine.buildingTable[GameEngine.currentStage].length; j++)
					drawSprite(GameEngine.stageObjects[j][0], GameEngine.stageObjects[j][1], GameEngine.stageObjects[j][2], GameEngine.stageObjects[j][3], GameEngine.stageObjects[j][4], g);

				continue;
			}

			drawSprite(spriteQueue[i][0], spriteQueue[i][1], spriteQueue[i][2], spriteQueue[i][3], spriteQueue[i][4], g);
		}

		if(GameEngine.effectCount > 0){
			for(int i = 0; i < GameEngine.effects.length; i++){
				if(GameEngine.effectState[i][11] != 2 && GameEngine.effects[i][2] > 0)
					drawSprite(GameEngine.effects[i][0], GameEngine.effects[i][1], GameEngine.effects[i][2], GameEngine.effects[i][3], GameEngine.effects[i][4], g);
			}
		}

		for(int i = 0; i < graphicsCount; i++){
			drawCommand(graphicsQueue[i][0], graphicsQueue[i][1], graphicsQueue[i][2], graphicsQueue[i][3], graphicsQueue[i][4], graphicsQueue[i][5], g);
		}

		for(int i = 0; i < commandCount; i++){
			drawSprite(commandQueue[i][0], commandQueue[i][1], commandQueue[i][2], commandQueue[i][3], commandQueue[i][4], g);
		}
	}

	/**
	 * Any alignment other than 0 mirrors the sprite. The reference pixel is the sprite's top-left
	 * by default, so posx, posy is that corner in map space. A sprite never built by createSprite
	 * throws, and the exception is caught and printed.
	 */
	public void drawSprite(int posx, int posy, int index, int palette, int alignment, Graphics g){
		try{
			if(alignment == 0)
				sprites[palette][index].setTransform(Sprite.TRANS_NONE);
			else
				sprites[palette][index].setTransform(Sprite.TRANS_MIRROR);

			sprites[palette][index].setRefPixelPosition(posx-cameraX, posy-cameraY);

			sprites[palette][index].paint(g);
		}catch(Exception e){
			System.out.println("Error in here>>>"+index+ " "+e);
		}
  }
}
