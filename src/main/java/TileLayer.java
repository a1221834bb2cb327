/**
 * One map layer: the tile grid, its tile sheet, and the state of its wrap-around back-buffer.
 */
public class TileLayer {

	/** Row-major map, config[0] tiles a row; low byte the tile, high byte the flip bits. */
	public short[] tiles;

	/**
	 * 0, 1 size in tiles; 2, 3 tile size; 4-7 view x, y, w, h; 8, 9 size in pixels; 10, 11 the
	 * previous view position, Integer.MAX_VALUE in 10 until the first full draw.
	 */
	public int[] config;

	public SpriteSheet tileImages;

	public int bufferX;
	public int bufferY;
	public int pendingX;
	public int pendingY;
	public int pieceW1;
	public int pieceW2;
	public int pieceH1;
	public int pieceH2;
	public int dirtyLeft;
	public int dirtyTop;
	public int dirtyRight;
	public int dirtyBottom;

	public TileLayer(int cols, int rows, SpriteSheet sheet, int tileW, int tileH) {
		// One short per tile, row by row, with config[0] as the row stride.
		tiles = new short[cols * rows];
		config = new int[12];
		config[0] = cols;
		config[1] = rows;
		config[2] = tileW;
		config[3] = tileH;
		// Pixel size of the whole map; for example, 40 columns of 16-pixel tiles give 640.
		config[8] = cols * tileW;
		config[9] = rows * tileH;
		// No previous view position yet, so the first draw has nothing to scroll from.
		config[10] = Integer.MAX_VALUE;
		tileImages = sheet;
	}
}
