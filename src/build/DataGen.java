import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes the game's data archive "/d" and its MIDI tracks "/m<n>" into the given folder, in their
 * plainest working form: flat one-colour images, a font strip drawn from a JDK font, plain texts,
 * small tables, menu backgrounds and a first level. Run by the build (see pom.xml).
 */
public class DataGen {

	static final int ENTRIES = 419;

	static byte[][] entry = new byte[ENTRIES][];

	public static void main(String[] args) throws IOException {
		File out = new File(args[0]);
		out.mkdirs();
		images();
		texts();
		tables();
		levels();
		gameplay();
		saveLayout();
		write(new File(out, "d"), archive());
		for (int n = 0; n < 16; n++) {
			write(new File(out, "m" + n), midi(n));
		}
	}

	// ── container ────────────────────────────────────────────────────────

	/** u32 unused, u32 N, N+1 absolute u32 offsets (all little-endian), then the entries. */
	static byte[] archive() {
		Bytes b = new Bytes();
		b.le32(0).le32(ENTRIES);
		int pos = 8 + 4 * (ENTRIES + 1);
		for (int i = 0; i <= ENTRIES; i++) {
			b.le32(pos);
			if (i < ENTRIES) {
				pos += entry[i] == null ? 0 : entry[i].length;
			}
		}
		for (int i = 0; i < ENTRIES; i++) {
			if (entry[i] != null) {
				b.add(entry[i]);
			}
		}
		return b.bytes();
	}

	// ── images ───────────────────────────────────────────────────────────

	static void images() throws IOException {
		entry[62] = png(120, 60, 0x3060c0);      // splash picture (screen 0)
		entry[63] = png(120, 20, 0xc08020);      // title bar picture (screen 1)
		entry[64] = font();
		entry[66] = png(72, 36, 0x8090a0);       // menu frame corners, edges and cursor
		entry[68] = png(24, 24, 0xe0c040);       // title sprite, hero and other sprite sets
		entry[69] = png(24, 24, 0x305030);       // menu background tile
		entry[102] = digits();                   // HUD digits, 8x9 each
		entry[103] = png(24, 8, 0x202020);       // shadow
	}

	static byte[] png(int w, int h, int rgb) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.dispose();
		return encode(img);
	}

	static byte[] encode(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** Glyph g = code - 33 at x = g * 6, 6x11 pixels each, white on transparent. */
	static byte[] font() throws IOException {
		BufferedImage img = new BufferedImage(840, 11, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 10));
		g.setColor(Color.WHITE);
		for (int code = 33; code < 123; code++) {
			g.setClip((code - 33) * 6, 0, 6, 11);
			g.drawString(String.valueOf((char) code), (code - 33) * 6, 9);
		}
		g.dispose();
		return encode(img);
	}

	// ── texts ────────────────────────────────────────────────────────────

	/** Text entry of menu screen n is 230 + n. */
	static void texts() {
		text(230, "");
		text(231, "Title", "", "", "", "", "", "", "", "", "",
				"Press fire to start");
		text(232, "Main menu", "", "", "", "Play", "Help", "Options", "About", "Exit", "", "",
				"Up and down pick a line, fire opens it", "* goes back");
		text(233, "Help", "Help: arrows scroll, * goes back", "", "",
				"The arrows move the hero.",
				"1 3 7 9 move him diagonally.",
				"Fire attacks where he faces,",
				"talks to people, opens things.",
				"0 changes the item in hand.",
				"* or the left soft key opens",
				"the in-game menu: save or quit.",
				"# turns the sound on and off.",
				"Beat the enemies to gain",
				"experience and levels.");
		text(234, "Select a slot", "", "", "", "", "Empty", "HP ", " Lv ", " ",
				"", "", "", "Fire plays, 0 deletes a slot", "Empty slots start a new game", "* goes back");
		text(235, "Delete", "Yes", "No", "Delete this saved game?");
		text(236, "About", "About: pages turn by themselves", "",
				"Version ~~~~~~", "", "",
				"An action game", "for Nokia phones.", "",
				"Art and music here", "are placeholders.", "");
		text(237, "Exit", "Yes", "No", "Quit the game?");
		text(238, "Loading", "", "", "Loading...");
		text(239, "Sound", "Yes", "No", "Enable sound?");
		text(240, "Options", "On", "Off", "Sound", "Vibration", "Options: left and right change, fire keeps");
	}

	/** Plain text: a 0 byte, then Latin-1 lines ended by '\n'. */
	static void text(int id, String... lines) {
		Bytes b = new Bytes().u8(0);
		for (String line : lines) {
			for (char c : line.toCharArray()) {
				b.u8(c);
			}
			b.u8('\n');
		}
		entry[id] = b.bytes();
	}

	// ── tables ───────────────────────────────────────────────────────────

	/** Typed arrays: a u32 header (unused), a u32 count, then the elements, all little-endian. */
	static byte[] byteArray(int... v) {
		Bytes b = new Bytes().le32(0).le32(v.length);
		for (int x : v) {
			b.u8(x);
		}
		return b.bytes();
	}

	static byte[] shortArray(int... v) {
		Bytes b = new Bytes().le32(0).le32(v.length);
		for (int x : v) {
			b.le16(x);
		}
		return b.bytes();
	}

	static byte[] intArray(int... v) {
		Bytes b = new Bytes().le32(0).le32(v.length);
		for (int x : v) {
			b.le32(x);
		}
		return b.bytes();
	}

	static int[] filled(int n, int v) {
		int[] a = new int[n];
		java.util.Arrays.fill(a, v);
		return a;
	}

	static void tables() {
		int[] g = filled(32, 0);
		for (int i = 0; i < 16; i++) {
			g[i] = -1;
		}
		g[20] = -1;
		entry[363] = byteArray(g);
		entry[364] = byteArray(new int[352]);
		entry[365] = byteArray(new int[16]);
		entry[366] = intArray(-1, 1, 1, 0);
		entry[367] = shortArray(filled(93, -1));
		entry[368] = shortArray(filled(114, -1));
		entry[369] = byteArray(filled(26, 68));
		// sprite sets: image entry, frame-bounds entry, animation entry, unused
		// 42 sets, then the message ids (index 168 + key); set 0 is the hero, set 1 the HUD
		int[] sets = new int[4 * 42 + 3];
		for (int i = 0; i < 42; i++) {
			sets[i * 4] = 68;
			sets[i * 4 + 1] = 418;
			sets[i * 4 + 2] = 41;
		}
		sets[0] = 105;
		sets[1] = 377;
		sets[2] = 0;
		sets[4] = 106;
		sets[5] = 378;
		sets[6] = 1;
		entry[370] = shortArray(sets);
		// menu screens 0-10: next, alternate, title line, HUD image, music, background, body
		// line, line count, text entry
		entry[371] = byteArray(
				1, -1, -1, 62, 0, 0, -1, 0, 230,
				2, -1, -1, 63, 0, 0, -1, 0, 231,
				4, 1, 0, 0, 0, 0, -1, 0, 232,
				2, 2, 0, 0, 0, 0, 3, 0, 233,
				8, 2, 0, 0, 0, 0, -1, 0, 234,
				4, 4, 0, 0, 0, 0, 3, 0, 235,
				2, 2, 0, 0, 0, 0, -1, 0, 236,
				-1, 2, 0, 0, 0, 0, 3, 0, 237,
				11, -1, -1, 0, -1, 1, 3, 0, 238,
				0, 0, -1, 0, -1, 1, 3, 0, 239,
				2, 2, 0, 0, 0, 0, -1, 0, 240);
		entry[372] = byteArray();
		entry[373] = intArray();
		// byte animation table, 4 bytes a row (one per direction): row 0 flip bits, row 3 the
		// hero's idle record, row 4 his walk record; 0 elsewhere is his one-frame action record
		int[] rows = new int[1600];
		rows[3] = 2;
		for (int d = 0; d < 4; d++) {
			rows[12 + d] = 3;
			rows[16 + d] = 6;
		}
		entry[374] = byteArray(rows);
		entry[375] = byteArray(new int[64]);
		// animation records: every record id decodes as one frame, bounds 0
		Bytes anim = new Bytes();
		for (int i = 0; i < 260; i++) {
			anim.u8(0).u8(1).u8(0).u8(0);
		}
		entry[41] = anim.bytes();
		// frame bounds: a 7-byte header, then x/2, y/2, w/2, h/2
		entry[418] = new Bytes().add(new byte[7]).u8(0).u8(0).u8(12).u8(12).bytes();
	}

	// ── levels ───────────────────────────────────────────────────────────

	/** Menu backgrounds: the main menu (210), exit (211) and slot (212) panels, the title (213). */
	static void levels() {
		int[] grids = {241, 242, 243, 225};
		for (int i = 0; i < 4; i++) {
			entry[210 + i] = new Bytes().be16(0).u8(1).be16(0).be16(grids[i]).u8(69).u8(0).bytes();
		}
		entry[241] = grid(7, 6);
		entry[242] = grid(7, 3);
		entry[243] = grid(6, 3);
		entry[225] = grid(10, 10);
	}

	/** A map grid: 7-byte header, then one bit a cell, all tile 1. */
	static byte[] grid(int cols, int rows) {
		Bytes b = new Bytes().u8(cols).u8(rows).u8(0).u8(1).u8(0).u8(24).u8(24);
		for (int i = 0; i < (cols * rows + 7) / 8; i++) {
			b.u8(0xff);
		}
		return b.bytes();
	}

	// ── gameplay: the first level, the hero, the HUD ─────────────────────

	/** Walkable quarters, obstacles (cells x0, y0, x1, y1, inclusive) and the player's start cell. */
	static final int[][] AREAS = {{1, 1, 11, 11}, {12, 1, 22, 11}, {1, 12, 11, 22}, {12, 12, 22, 22}};

	static final int[][] OBSTACLES = {{15, 10, 16, 13}, {4, 6, 9, 6}, {6, 16, 7, 18}, {18, 18, 20, 19}};

	static final int START_X = 11, START_Y = 12;

	static void gameplay() throws IOException {
		// level 219: music track 3, one layer (grid 226, tile sheet 104), then the level entries
		Bytes level = new Bytes().be16(2).u8(1).u8(3).be16(0).be16(226).u8(104);
		level.u8(AREAS.length + OBSTACLES.length + 1);
		for (int[] a : AREAS) {
			cells(level, 0x0000, a);
		}
		for (int[] o : OBSTACLES) {
			cells(level, 0x2000, o);
		}
		cells(level, 0x8000 | 29 << 5, new int[] {START_X, START_Y, START_X, START_Y});
		entry[219] = level.bytes();
		// map grid: 24x24 cells of 24 px, 2 bits a tile: 1 floor, 2 wall, 3 obstacle
		int[] tiles = new int[24 * 24];
		java.util.Arrays.fill(tiles, 2);
		for (int[] a : AREAS) {
			fill(tiles, a, 1);
		}
		for (int[] o : OBSTACLES) {
			fill(tiles, o, 3);
		}
		Bytes grid = new Bytes().u8(24).u8(24).u8(0).u8(2).u8(0).u8(24).u8(24);
		for (int i = 0; i < tiles.length; i += 4) {
			grid.u8(tiles[i] << 6 | tiles[i + 1] << 4 | tiles[i + 2] << 2 | tiles[i + 3]);
		}
		entry[226] = grid.bytes();
		BufferedImage sheet = new BufferedImage(72, 24, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = sheet.createGraphics();
		int[] colours = {0x4a7a3a, 0x6a5a4a, 0x3a3a5a};
		for (int t = 0; t < 3; t++) {
			g.setColor(new Color(colours[t]));
			g.fillRect(t * 24, 0, 24, 24);
		}
		g.dispose();
		entry[104] = encode(sheet);
		// hero (set 0): a 20x30 figure standing on his position, a 16x8 body box at his feet
		entry[105] = png(20, 30, 0xd03030);
		entry[377] = new Bytes().add(new byte[7]).u8(0).u8(0).u8(10).u8(15).bytes();
		Bytes hero = new Bytes();
		hero.u8(0x20).u8(1).u8(1).u8(0).u8(0).u8(-10).u8(-28).u8(0).u8(-8).u8(-8).u8(16).u8(8);  // 0 action
		hero.u8(0xa0).u8(1).u8(1).u8(0).u8(0).u8(-10).u8(-28).u8(0).u8(-8).u8(-8).u8(16).u8(8);  // 3 idle
		hero.u8(0xa0).u8(2).u8(4).u8(0).u8(2)                                                    // 6 walk
				.u8(4).u8(-10).u8(-28).u8(0).u8(3).u8(0).u8(0).u8(0)
				.u8(4).u8(-10).u8(-30).u8(0).u8(3).u8(0).u8(0).u8(0)
				.u8(-8).u8(-8).u8(16).u8(8).u8(0).u8(0).u8(0);
		entry[0] = universal(hero);
		// HUD (set 1), record 0: frame 0 the left panel, 1 the right panel, 2-4 the key icons
		entry[106] = png(64, 26, 0x283048);
		entry[378] = new Bytes().add(new byte[7]).u8(0).u8(0).u8(29).u8(10).u8(0).u8(0).u8(32).u8(13)
				.u8(0).u8(0).u8(8).u8(7).bytes();
		Bytes hud = new Bytes().u8(0).u8(5).u8(0).u8(0).u8(1).u8(2).u8(3).u8(4);
		for (int f = 0; f < 5; f++) {
			hud.u8(0).u8(0).u8(0).u8(Math.min(f, 2));
		}
		entry[1] = universal(hud);
	}

	/** A level entry over whole cells: the word, then x, y, width and height halved. */
	static void cells(Bytes b, int word, int[] c) {
		b.be16(word).be16(c[0] * 12).be16(c[1] * 12).u8((c[2] - c[0] + 1) * 12).u8((c[3] - c[1] + 1) * 12);
	}

	static void fill(int[] tiles, int[] c, int tile) {
		for (int y = c[1]; y <= c[3]; y++) {
			for (int x = c[0]; x <= c[2]; x++) {
				tiles[y * 24 + x] = tile;
			}
		}
	}

	/** The given records, then one-frame records up to id 259, so any record id decodes. */
	static byte[] universal(Bytes records) {
		while (records.out.size() < 1040) {
			records.u8(0).u8(1).u8(0).u8(0);
		}
		return records.bytes();
	}

	/** Digits 0-9 and a separator at x = 80, 8x9 cells of 4x7 glyphs, in four rows: white, red, green, yellow. */
	static byte[] digits() throws IOException {
		String[] glyphs = {"6999996", "2622227", "691248F", "E11611E", "26AAF22", "F8E1196", "68E9996", "F112244",
				"6996996", "6999716", "0000066"};
		BufferedImage img = new BufferedImage(88, 36, BufferedImage.TYPE_INT_ARGB);
		int[] colours = {0xffffff, 0xff4040, 0x40ff40, 0xffff40};
		for (int row = 0; row < 4; row++) {
			for (int d = 0; d < 11; d++) {
				for (int y = 0; y < 7; y++) {
					int bits = Character.digit(glyphs[d].charAt(y), 16);
					for (int x = 0; x < 4; x++) {
						if ((bits & 8 >> x) != 0) {
							img.setRGB(d * 8 + x, row * 9 + 1 + y, 0xff000000 | colours[row]);
						}
					}
				}
			}
		}
		return encode(img);
	}

	// ── save layout (entry 43) ───────────────────────────────────────────

	/** Level count, event flag count, object and enemy bit counts, two offset tables, once-flags. */
	static void saveLayout() {
		int levels = 73;
		Bytes b = new Bytes().u8(levels).u8(96).be16(64).be16(64);
		for (int i = 0; i < levels * 2; i++) {
			b.be16(0);
		}
		b.add(new byte[12]);
		entry[43] = b.bytes();
	}

	// ── music ────────────────────────────────────────────────────────────

	/** A one-track standard MIDI file playing a short phrase that starts on note 48 + n. */
	static byte[] midi(int n) {
		Bytes t = new Bytes();
		int[] steps = {0, 4, 7, 12, 7, 4};
		for (int s : steps) {
			t.u8(0).u8(0x90).u8(48 + n + s).u8(80);
			t.u8(0x60).u8(0x80).u8(48 + n + s).u8(0);
		}
		t.u8(0).u8(0xff).u8(0x2f).u8(0);
		byte[] track = t.bytes();
		return new Bytes().add("MThd".getBytes()).be32(6).be16(0).be16(1).be16(96)
				.add("MTrk".getBytes()).be32(track.length).add(track).bytes();
	}

	static void write(File f, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
	}

	static class Bytes {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		Bytes u8(int v) {
			out.write(v);
			return this;
		}

		Bytes le16(int v) {
			return u8(v).u8(v >> 8);
		}

		Bytes le32(int v) {
			return le16(v).le16(v >> 16);
		}

		Bytes be16(int v) {
			return u8(v >> 8).u8(v);
		}

		Bytes be32(int v) {
			return be16(v >> 16).be16(v);
		}

		Bytes add(byte[] b) {
			out.write(b, 0, b.length);
			return this;
		}

		byte[] bytes() {
			return out.toByteArray();
		}
	}
}
