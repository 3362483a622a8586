/**
 * Shared constants. END_GAME is the message sent from destroyApp; stageSettings has a row for each
 * of the twelve stages and levelSettings one for each of the four levels, three values each.
 * STAGE_TEXT_LOCATION holds {x, y, rows} of each stage's intro text.
 */
public interface Renderable{
	public static final byte END_GAME = 1;

	public static final byte[][] stageSettings = {
								{  1, 			35, 	11},
								{  0, 			50, 	7},
								{  0, 			80, 	5},
								{  0, 			70, 	5},
								{  0, 			60, 	8},
								{  0, 			70, 	5},
								{  0, 			70, 	5},
								{  0, 			70, 	5},
								{  0, 			70, 	6},
								{  0, 			70, 	6},
								{  0, 			85, 	6},
								{  0, 			90, 	6}
							};

	public static final byte[][] STAGE_TEXT_LOCATION = {
								{88, 50, 6}, {88, 50, 6}, {88, 50, 6},
								{88, 50, 6}, {88, 50, 6}, {88, 50, 6},
								{88, 50, 6}, {88, 50, 6}, {88, 50, 6},
								{88, 50, 6}, {88, 50, 6}, {88, 50, 6}
							};

	public static final byte[][] levelSettings = {
									{6, 			1,			3},
									{2, 			7,			5},
									{0, 			1,			7},
									{4, 			3,			5}
								};
}
