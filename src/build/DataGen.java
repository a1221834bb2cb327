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
		// order matters. tables() makes entries that enemies() and world() fill in or replace, and
		// gameplay() makes the hero and HUD entries that later steps grow. saveLayout() must run
		// before world(), and levelUp() must run last.
		images();
		texts();
		tables();
		levels();
		gameplay();
		enemies();
		saveLayout();
		world();
		levelUp();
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
		// entries start after the 8-byte header and N + 1 offsets: 8 + 4 * 420 = 1688.
		int pos = 8 + 4 * (ENTRIES + 1);
		// the extra offset marks the end of the data, so entry i spans offsets i to i + 1. A null
		// entry gets the same offset as the next one, length 0.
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
		entry[63] = png(72, 36, 0xc08020);       // title picture (screen 1); page frame corner, edge and slot cursor
		entry[64] = font();
		entry[66] = png(72, 36, 0x8090a0);       // menu frame corners, edges and cursor
		entry[68] = png(24, 24, 0xe0c040);       // title sprite, hero and other sprite sets
		entry[69] = png(24, 24, 0x305030);       // menu background tile
		entry[102] = png(88, 36, 0xffffff);      // HUD digits, 8x9 each: 0-9 and a separator, four rows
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
		// antialiasing off keeps every pixel either white or transparent.
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 10));
		g.setColor(Color.WHITE);
		for (int code = 33; code < 123; code++) {
			// the clip keeps each glyph inside its 6-pixel cell; y 9 is the baseline in the
			// 11-pixel strip. Codes 33-122 fill x 0-539, and the rest of the strip stays
			// transparent.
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
				// only the low 8 bits of each char are written, so text must stay within Latin-1.
				b.u8(c);
			}
			// an empty string still takes a line, so the lines after it keep their positions.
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
		// the three shorts past the 42 rows are message ids 168-170, one per key.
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
		// record ids are byte offsets over 4. The hero's action record is 12 bytes, so idle starts
		// at byte 12 (id 3) and walk at byte 24 (id 6).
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
			// a menu panel: first word 0, so no music or event field, then one layer on grid and
			// tile 69, and 0 entries.
			entry[210 + i] = new Bytes().be16(0).u8(1).be16(0).be16(grids[i]).u8(69).u8(0).bytes();
		}
		entry[241] = grid(7, 6);
		entry[242] = grid(7, 3);
		entry[243] = grid(6, 3);
		entry[225] = grid(10, 10);
	}

	/** A map grid: 7-byte header, then one bit a cell, all tile 1. */
	static byte[] grid(int cols, int rows) {
		// the fourth header byte is 1 here and 2 in the two-bit grids of gameplay() and room(),
		// matching the bits a cell.
		Bytes b = new Bytes().u8(cols).u8(rows).u8(0).u8(1).u8(0).u8(24).u8(24);
		// one bit a cell, rounded up to whole bytes: 7 x 6 = 42 cells take 6 bytes.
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

	/** The HUD sheet's colour (106), kept as it grows with the key icons and the level-up. */
	static final int HUD = 0x283048;

	static void gameplay() throws IOException {
		// level 219: music track 3, one layer (grid 226, tile sheet 104), then the level entries
		Bytes level = new Bytes().be16(2).u8(1).u8(3).be16(0).be16(226).u8(104);
		// one byte, so the count must stay under 256; here 4 + 4 + 1 + 3 + 4 = 16.
		level.u8(AREAS.length + OBSTACLES.length + 1 + WORLD_219.length + ENEMIES.length);
		for (int[] a : AREAS) {
			cells(level, 0x0000, a);
		}
		for (int[] o : OBSTACLES) {
			cells(level, 0x2000, o);
		}
		// shifts bind before |, so the word is 0x8000 | 0x3a0.
		cells(level, 0x8000 | 29 << 5, new int[] {START_X, START_Y, START_X, START_Y});
		for (int[] e : WORLD_219) {
			cells(level, e[0], new int[] {e[1], e[2], e[3], e[4]});
		}
		for (int i = 0; i < ENEMIES.length; i++) {
			// the low 5 bits hold the spawn's index, which allows at most 32 enemies; the type
			// goes above them, as the start marker's 29 does.
			cells(level, 0x8000 | ENEMIES[i][4] << 5 | i, ENEMIES[i]);
		}
		entry[219] = level.bytes();
		// map grid: 24x24 cells of 24 px, 2 bits a tile: 1 floor, 2 wall, 3 obstacle
		int[] tiles = new int[24 * 24];
		// everything starts as wall, so row and column 0 and 23, which no area covers, stay walls.
		java.util.Arrays.fill(tiles, 2);
		for (int[] a : AREAS) {
			fill(tiles, a, 1);
		}
		// obstacles are painted after the floors so they win where they overlap.
		for (int[] o : OBSTACLES) {
			fill(tiles, o, 3);
		}
		Bytes grid = new Bytes().u8(24).u8(24).u8(0).u8(2).u8(0).u8(24).u8(24);
		// four 2-bit tiles a byte, the first in the high bits. 24 * 24 = 576 is a multiple of 4,
		// so no cell is left over.
		for (int i = 0; i < tiles.length; i += 4) {
			grid.u8(tiles[i] << 6 | tiles[i + 1] << 4 | tiles[i + 2] << 2 | tiles[i + 3]);
		}
		entry[226] = grid.bytes();
		// tile sheet: floor, wall, obstacle, 24 px each
		entry[104] = png(72, 24, 0x4a7a3a);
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
		entry[106] = png(64, 26, HUD);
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
		// cells are 24 px and positions are stored halved, so a cell counts 12. The size is one
		// byte, so an entry spans at most 21 cells (252); quarter {1, 1, 11, 11} gives 12, 12,
		// 132, 132.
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
		// 1040 bytes is 260 records of 4 bytes, the size of the default animation entry 41.
		// Fillers are added 4 bytes at a time, so they land on whole ids only if the given records
		// end on a 4-byte boundary. Records already past 1040 bytes get no fillers.
		while (records.out.size() < 1040) {
			records.u8(0).u8(1).u8(0).u8(0);
		}
		return records.bytes();
	}

	// ── fighting: enemies, the hero's attack, hit effects, death ─────────

	/** Enemy spawns in level 219: cells x0, y0, x1, y1 and the enemy type (0 goblin, 1 spitter). */
	static final int[][] ENEMIES = {{2, 20, 2, 20, 0}, {20, 3, 20, 3, 0}, {20, 20, 20, 20, 1}, {3, 3, 3, 3, 1}};

	static void enemies() throws IOException {
		// enemy types (365, 16 bytes each; 32 types, so objects' ids read zeros): animation type,
		// animation rows / 4, sight and reach in px, speed, hit parameter, health / 2, cooldown / 16,
		// shot type, shot speed, shot damage, state bits (8 hittable, 2 hurts on contact), flip
		// rows / 4, type spawned on death, shot offset
		int[] data = new int[32 * 16];
		// halved and scaled fields: the goblin's health 3 means 6 and cooldown 2 means 32; the
		// spitter's 4 and 3 mean 8 and 48.
		int[][] types = {{20, 100, 80, 30, 1, 0, 3, 2, -1, 0, 0, 10, 0, -1, 0, 0},
				{21, 105, 96, 80, 1, 0, 4, 3, 0, 6, 1, 10, 0, -1, 0, 0}};
		// palette, defence, attack, flags: 4 walks, 8 knocked back, 0x200 melee, 0x40 shoots,
		// 0x80000 aims at the hero
		int[] info = new int[32 * 4];
		for (int t = 0; t < 32; t++) {
			info[t * 4] = -1;
			info[t * 4 + 1] = 1;
			info[t * 4 + 2] = 1;
		}
		// the goblin's 0x20c is melee | knocked back | walks; the spitter's 0x8004c is aims |
		// shoots | knocked back | walks.
		int[][] stats = {{-1, 1, 14, 0x20c}, {-1, 1, 12, 0x8004c}};
		for (int t = 0; t < types.length; t++) {
			System.arraycopy(types[t], 0, data, t * 16, 16);
			System.arraycopy(stats[t], 0, info, t * 4, 4);
		}
		entry[365] = byteArray(data);
		entry[366] = intArray(info);
		// sprite sets 20 and 21 (goblin, spitter: same frames, own colours), 5 the shot, 2 the effects
		set(20, 120, 390, 20);
		set(21, 121, 390, 20);
		set(5, 122, 392, 22);
		set(2, 123, 393, 23);
		entry[120] = png(144, 34, 0x40a040);
		entry[121] = png(144, 34, 0x9050c0);
		// frame bounds: idle, step, side, up and down blows, hurt
		entry[390] = bounds(0, 0, 22, 22, 22, 0, 22, 22, 44, 0, 34, 22, 78, 0, 22, 34, 100, 0, 22, 34, 122, 0, 22, 22);
		int[] body = {-10, -14, 20, 20};
		Bytes anim = new Bytes();
		int idle = place(anim, record(0xa0, body, ext(0, -11, -16, 0, 6, 0), ext(0, -11, -16, 1, 6, 0)));
		int walk = place(anim, record(0xa0, body, ext(0, -11, -16, 1, 3, 0), ext(0, -11, -16, 0, 3, 0)));
		int hurt = place(anim, record(0xa0, body, new int[] {0, -11, -16, 5}));
		int[][] blows = {{-11, -28, 3, -9, -40, 18, 26}, {-11, -16, 2, 6, -14, 22, 18}, {-11, -16, 4, -9, 0, 18, 26}};
		int[] melee = new int[3], spit = new int[3];
		for (int d = 0; d < 3; d++) {
			int[] b = blows[d];
			// frame flags 12 are 8, a frame box, and 4, the extension. The 12 bytes are offsets
			// and bounds, then repeat and hold, then the attack box.
			melee[d] = place(anim, record(0x20, body, ext(0, -11, -16, 0, 4, 0),
					new int[] {12, b[0], b[1], b[2], 3, 0, 0, 0, b[3], b[4], b[5], b[6]}, ext(0, -11, -16, 0, 3, 0)));
			// the shot leaves on the first tick of the blow frame (its hold tick)
			spit[d] = place(anim, record(0x20, body, ext(0, -11, -16, 0, 4, 0), ext(0, b[0], b[1], b[2], 3, 1),
					ext(0, -11, -16, 0, 3, 0)));
		}
		entry[20] = anim.bytes();
		// animation rows (374): idle, walk, hurt, melee, shot; one entry a direction (up, right,
		// down, left = right mirrored by flip row 0); 255 = none
		byte[] rows = entry[374];
		int[] none = {255, 255, 255, 255};
		// byte 400 is row 100 x 4, the goblin's rows, and 420 is the spitter's 105 x 4. Each takes
		// five rows, 20 bytes, so the two sit side by side.
		rows(rows, 400, new int[] {idle, idle, idle, idle}, new int[] {walk, walk, walk, walk},
				new int[] {hurt, hurt, hurt, hurt}, new int[] {melee[0], melee[1], melee[2], melee[1]}, none);
		rows(rows, 420, new int[] {idle, idle, idle, idle}, new int[] {walk, walk, walk, walk},
				new int[] {hurt, hurt, hurt, hurt}, none, new int[] {spit[0], spit[1], spit[2], spit[1]});
		// the shot (set 5, row 516 + type): a looping two-frame ball that hurts on contact
		entry[122] = png(16, 8, 0xe040e0);
		entry[392] = bounds(0, 0, 8, 8, 8, 0, 8, 8);
		Bytes shots = new Bytes();
		int ball = place(shots, record(0xa0, new int[] {-4, -8, 8, 8}, new int[] {8, -4, -8, 0, -4, -8, 8, 8},
				new int[] {8, -4, -8, 1, -4, -8, 8, 8}));
		entry[22] = universal(shots);
		rows(rows, 516, new int[] {ball, ball, ball, ball});
		// direction table (375): rows of 4 directions to try (on, right turn, left turn, back),
		// then x, y steps of a shot up, right, down and left, three each (straight, then the spread)
		entry[375] = byteArray(0, 1, 3, 2, 1, 2, 0, 3, 2, 3, 1, 0, 3, 0, 2, 1,
				0, -1, -1, -1, 1, -1, 1, 0, 1, -1, 1, 1, 0, 1, 1, 1, -1, 1, -1, 0, -1, 1, -1, -1,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		heroAttack();
		effects();
		text(307, "@aYou were defeated! You go back to where you last saved.");
	}

	/**
	 * The hero's blow: a wind-up, one tick with the blade's attack box, a follow-through. He faces
	 * left or right only (moving up or down keeps his facing), so one record serves; left mirrors it.
	 */
	static void heroAttack() throws IOException {
		// his sheet gains the pose with the blade right of his figure (which stays at 0, 0)
		entry[105] = png(56, 30, 0xd03030);
		// appended as bounds 1: x 20, 36x30 once doubled, which is the strip right of the 20-pixel
		// figure on the 56-wide sheet.
		entry[377] = new Bytes().add(entry[377]).u8(10).u8(0).u8(18).u8(15).bytes();
		// record 100 of his animation entry
		Bytes anim = new Bytes().add(java.util.Arrays.copyOf(entry[0], 400));
		int blow = place(anim, record(0x20, new int[] {-8, -8, 16, 8}, ext(0, -10, -28, 0, 2, 0),
				new int[] {8, -10, -28, 1, 6, -24, 24, 24}, ext(0, -10, -28, 1, 3, 0)));
		entry[0] = universal(anim);
		// rows 5-17 (bytes 20-71): the blow at each charge level
		for (int r = 20; r < 72; r += 4) {
			rows(entry[374], r, new int[] {blow, blow, blow, blow});
		}
	}

	/** Set 2: a hit spark (record 11), a puff where an enemy falls (15), falling particles (23). */
	static void effects() throws IOException {
		entry[123] = png(86, 24, 0xfff080);
		entry[393] = bounds(0, 0, 8, 8, 8, 0, 16, 16, 24, 0, 12, 12, 36, 0, 18, 18, 54, 0, 24, 24, 78, 0, 4, 4, 82, 0, 4, 4);
		byte[] anim = universal(new Bytes());
		// ids are spaced by record size. The spark's 13 bytes cover ids 11-14 and the puff's 30
		// bytes cover ids 15-22, so the particles can start at 23.
		put(anim, 11, record(0, new int[0], new int[] {0, -8, -24, 1}, new int[] {0, -4, -20, 0}));
		put(anim, 15, record(0, new int[0], ext(0, -6, -18, 2, 2, 0), ext(0, -9, -21, 3, 2, 0), ext(0, -12, -24, 4, 3, 0)));
		put(anim, 23, record(0, new int[0], new int[] {0, -2, -2, 5}, new int[] {0, -2, -2, 6}));
		entry[23] = anim;
	}

	/**
	 * Set 1, record 7 (the level-up effect): "LV UP" rising over the hero. Its art goes below
	 * whatever the HUD sheet holds, and its frame bounds after the HUD's, so this runs last.
	 */
	static void levelUp() throws IOException {
		BufferedImage hud = ImageIO.read(new java.io.ByteArrayInputStream(entry[106]));
		// rounded up to even because bounds are stored halved; a height of 26 stays 26, and the
		// new box starts at stored y 13. The width keeps at least the 36 pixels of the text box.
		int h = hud.getHeight() + 1 & ~1;
		entry[106] = png(Math.max(hud.getWidth(), 36), h + 14, HUD);
		// the number of boxes already there. After world() that is 27 bytes, 7 header plus 5
		// boxes, so the new box is index 5.
		int index = (entry[378].length - 7) / 4;
		entry[378] = new Bytes().add(entry[378]).u8(0).u8(h / 2).u8(18).u8(7).bytes();
		// one frame of 16 ticks that rises a pixel a tick
		put(entry[1], 7, record(0, new int[0], new int[] {4, -18, -44, index, 16, 0, 0, -1}));
	}

	/** Row n of the sprite-set table (370): image, frame bounds and animation entries. */
	static void set(int n, int image, int bounds, int anim) {
		byte[] e = entry[370];
		// rows are four shorts after the 8-byte array header, and only the first three are
		// written. n must be below 42, where the message ids start at short 168.
		int at = 8 + n * 8;
		e[at] = (byte) image;
		e[at + 1] = (byte) (image >> 8);
		e[at + 2] = (byte) bounds;
		e[at + 3] = (byte) (bounds >> 8);
		e[at + 4] = (byte) anim;
		e[at + 5] = (byte) (anim >> 8);
	}

	/** Frame bounds: a 7-byte header, then x, y, w, h (even pixels) stored halved. */
	static byte[] bounds(int... v) {
		Bytes b = new Bytes().add(new byte[7]);
		for (int x : v) {
			b.u8(x / 2);
		}
		return b.bytes();
	}

	/** A frame with the 4-byte extension: repeat count and hold tick. */
	static int[] ext(int flags, int dx, int dy, int bounds, int repeat, int hold) {
		return new int[] {flags | 4, dx, dy, bounds, repeat, hold, 0, 0};
	}

	/** An animation record: flags, frame count, box index, the frame offsets, the frames, the boxes. */
	static Bytes record(int flags, int[] boxes, int[]... frames) {
		int size = 0;
		for (int[] f : frames) {
			size += f.length;
		}
		Bytes b = new Bytes().u8(flags).u8(frames.length).u8(size / 4);
		int at = 0;
		for (int[] f : frames) {
			// offsets count 4-byte units, so every frame must be a multiple of 4 bytes (4, 8 or 12
			// here).
			b.u8(at / 4);
			at += f.length;
		}
		for (int[] f : frames) {
			for (int v : f) {
				b.u8(v);
			}
		}
		for (int v : boxes) {
			b.u8(v);
		}
		return b;
	}

	/** Appends a record at the next 4-byte boundary and returns its id. */
	static int place(Bytes anim, Bytes rec) {
		while (anim.out.size() % 4 != 0) {
			anim.u8(0);
		}
		int id = anim.out.size() / 4;
		anim.add(rec.bytes());
		return id;
	}

	/** Writes a record over an animation entry at the given id. */
	static void put(byte[] anim, int id, Bytes rec) {
		byte[] r = rec.bytes();
		// overwrites in place and never grows the array, so the target must reach id * 4 plus the
		// record's length. universal() entries are 1040 bytes.
		System.arraycopy(r, 0, anim, id * 4, r.length);
	}

	/** Sets rows of 4 bytes in the byte animation table (374), from byte offset at. */
	static void rows(byte[] table, int at, int[]... rows) {
		for (int[] r : rows) {
			for (int v : r) {
				table[8 + at++] = (byte) v;
			}
		}
	}

	// ── world: objects, talk events, doors, the in-game menu, air, the ending ──

	/**
	 * Level 219's added entries: the word, then cells x0, y0, x1, y1. The door leads to the hall
	 * (220); coming back, the hero stands at the entry point (0x1000) beside it, as the level's
	 * start marker would otherwise win. Its grid has no door tile, so a doorway object marks it.
	 */
	static final int[][] WORLD_219 = {{0x4000 | 220, 1, 11, 1, 12}, {0x4000 | 0x1000 | 220, 3, 11, 3, 12},
			{0xC000 | 19 << 6 | 63, 1, 11, 1, 12}};

	/** Object types (their 5-byte records in 372, their flags in 373). */
	static final int LIFE = 5, CRYSTAL = 10, KEY = 12, CHEST = 14, MERCHANT = 15, POT = 16, GATE = 17, ENDING = 18,
			DOORWAY = 19;

	/** The sprite set of every object: image 143, frame bounds 415, animation entry 38. */
	static final int OBJECT_SET = 38;

	static void world() throws IOException {
		// the objects' sheet: key, life, chest, merchant, pot, crystal, two star frames, the gate
		// shut and open (48 wide), a doorway (48 high)
		entry[143] = png(312, 48, 0xf0d020);
		// the doorway's box ends at 312, the sheet's width, and the two gate frames are 48 wide.
		entry[415] = bounds(0, 0, 24, 24, 24, 0, 24, 24, 48, 0, 24, 24, 72, 0, 24, 24, 96, 0, 24, 24, 120, 0, 24, 24,
				144, 0, 24, 24, 168, 0, 24, 24, 192, 0, 48, 24, 240, 0, 48, 24, 288, 0, 24, 48);
		// records: pick-ups carry a frame box (touching it picks them up); solid objects a body box
		// and a wider second box (touching that one tries the gate's lock)
		Bytes anim = new Bytes();
		int[] solid = {-11, -12, 22, 12, -13, -14, 26, 18};
		int key = place(anim, record(0, new int[0], new int[] {8, -12, -24, 0, -10, -20, 20, 20}));
		int life = place(anim, record(0, new int[0], new int[] {8, -12, -24, 1, -10, -20, 20, 20}));
		int chest = place(anim, record(0x30, solid, new int[] {0, -12, -24, 2}));
		int merchant = place(anim, record(0x30, solid, new int[] {0, -12, -24, 3}));
		int pot = place(anim, record(0x30, solid, new int[] {0, -12, -24, 4}));
		int crystal = place(anim, record(0x30, solid, new int[] {0, -12, -24, 5}));
		int gate = place(anim, record(0x30, new int[] {-24, -14, 48, 14, -28, -28, 56, 38}, new int[] {0, -24, -24, 8}));
		int open = place(anim, record(0, new int[0], new int[] {0, -24, -24, 9}));
		int doorway = place(anim, record(0, new int[0], new int[] {0, -12, -48, 10}));
		// the ending's star: six frames of eight ticks, then it stops
		int star = place(anim, record(0, new int[0], ext(0, -12, -24, 6, 8, 0), ext(0, -12, -24, 7, 8, 0),
				ext(0, -12, -24, 6, 8, 0), ext(0, -12, -24, 7, 8, 0), ext(0, -12, -24, 6, 8, 0), ext(0, -12, -24, 7, 8, 0)));
		entry[OBJECT_SET] = universal(anim);
		set(OBJECT_SET, 143, 415, OBJECT_SET);
		// object types (372): set, idle record, state bits (1 solid, 4 picked up, 8 hit by the
		// hero's blow), key index, opened record; (373): palette, flags (0x4000 not placed, 0x8000
		// locked, 0x4000000 used up by a blow, 0x10000000 blocks without pushing back)
		int[] objects = new int[20 * 5];
		int[] info = new int[20 * 2];
		for (int t = 0; t < 20; t++) {
			int[] o = {OBJECT_SET, -1, 0, 0, -1};
			System.arraycopy(o, 0, objects, t * 5, 5);
			info[t * 2] = -1;
			info[t * 2 + 1] = 0x4000;
		}
		// worked flags: the pot's 9 is hit by the blow | solid, and its 0x14000000 is blocks |
		// used up; the gate's 0x10008000 is blocks | locked.
		int[][] types = {{LIFE, life, 4, 0, -1, 0}, {KEY, key, 4, 0, -1, 0}, {CHEST, chest, 1, 0, -1, 0x10000000},
				{MERCHANT, merchant, 1, 0, -1, 0x10000000}, {POT, pot, 9, 0, -1, 0x14000000},
				{CRYSTAL, crystal, 1, 0, -1, 0x10000000}, {GATE, gate, 1, 0, open, 0x10008000}, {ENDING, star, 0, 0, -1, 0},
				{DOORWAY, doorway, 0, 0, -1, 0}};
		for (int[] t : types) {
			// copies fields 1-4 only, so every type keeps OBJECT_SET; types not listed keep the
			// 0x4000 flag and no record.
			System.arraycopy(t, 1, objects, t[0] * 5 + 1, 4);
			info[t[0] * 2 + 1] = t[5];
		}
		entry[372] = byteArray(objects);
		entry[373] = intArray(info);
		// portraits (369): 'a' the narrator's scroll, 'b' the merchant
		entry[148] = png(32, 32, 0x3050c0);
		entry[149] = png(24, 24, 0xe8d8a8);
		// 'a' and 'b' are the first two elements, right after the 8-byte header; the other letters
		// keep 68.
		entry[369][8] = (byte) 149;
		entry[369][9] = (byte) 148;
		// dialog records (364, 16 bytes for events 256-277): 0 price kind (1 trade, 0 menu, 3 a
		// reward), 1 what is paid (20 = score), 2 what is given, 3 given from (-1 = one more), 4 limit
		// of what is given, 5 price, 6 the choice sum that deals, 7 price multiplier (-1 none), then
		// per option what its left and right answers add to the sum
		dialog(256, 1, 20, 16, -1, 1, 30, 1, -1, 1, 0);      // the merchant sells a sword
		dialog(257, 3, 0, 20, 0, 0, 40, 0, -1);               // the chest: 40 coins
		dialog(258, 0, 30, 30, 30, 127, 0, 3, -1, 3, 2);     // the crystal: save
		// the in-game menu: save? (yes 1, no 0), go on? (yes 2, no 0); a sum of 3 saves, 1 saves and
		// quits, 0 quits, 2 does nothing
		dialog(262, 0, 30, 30, 30, 127, 0, 3, -1, 1, 0, 2, 0);
		// "@z" dialogs: line 0 the header (title, body, intro lines, options, then lines per
		// option), lines 1-2 the answers, then the title (after a deal), the body (otherwise), the
		// intro and the options
		text(256, "@zbbbbab", "Yes", "No", "@bThank you! Press 0 to take the sword in hand.",
				"@bCome back when you have the coins.",
				"@bWelcome, stranger! These are hard times: goblins roam the fields and spit at whoever passes. "
						+ "A good sword keeps them off.",
				"@bA sword for ~~ coins?");
		text(257, "@aThe chest opens: ~~~ coins!");
		text(258, "@zbbbbab", "Yes", "No", "@aThe game is saved.", "@aThe crystal glows on.",
				"@aA save crystal hums softly.", "@aSave the game here?");
		text(262, "@zbbbcabb", "Yes", "No", "@aThe game is saved.", "@aAll right.", "@aGame menu", "@aSave the game?",
				"@aGo on playing?");
		text(260, "@aA cave without air! The door shuts behind you. Hold on until the air runs out.");
		text(263, "@aThe air runs out! The door opens: get out, quick!");
		text(283, "@aThe air runs out! Get out, quick!");
		text(308, "@aYou found a weapon! Press 0 to take it in hand.");
		// the HUD (set 1) shows the keys held as key icons (its frames 2-4, at bounds 2-4 past its
		// panel), and the item in hand (set 4, record 0, frame = the item) as an icon
		BufferedImage hud = ImageIO.read(new java.io.ByteArrayInputStream(entry[106]));
		// 48 more pixels hold three 16-wide icons; the height must reach 14 for their boxes (7
		// stored, doubled).
		entry[106] = png(hud.getWidth() + 48, Math.max(hud.getHeight(), 14), HUD);
		// the first 15 bytes are the header and the two panel boxes. The third box is dropped, and
		// the three key boxes take bounds 2-4. With the old 64-wide sheet the icons sit at x 64,
		// 80 and 96.
		Bytes hudBounds = new Bytes().add(java.util.Arrays.copyOf(entry[378], 15));
		for (int k = 0; k < 3; k++) {
			hudBounds.u8((hud.getWidth() + k * 16) / 2).u8(0).u8(8).u8(7);
			// frames start after 3 header bytes and 5 offsets, 4 bytes each, with the bounds in
			// the last byte. Frame 3's bounds is byte 8 + 12 + 3 = 23.
			entry[1][8 + (2 + k) * 4 + 3] = (byte) (2 + k);
		}
		entry[378] = hudBounds.bytes();
		// a locked object touched without its key shows that key (message ids: sprite-set table
		// 168 + key, records of set 1)
		for (int k = 0; k < 3; k++) {
			// each of these records is 8 bytes, two ids long, so they go at 40, 42 and 44 without
			// overlapping.
			put(entry[1], 40 + 2 * k, record(0, new int[0], new int[] {0, -8, -20, 2 + k}));
			// writes only the low byte of the short at index 168 + k; its high byte is already 0
			// from tables().
			entry[370][8 + (168 + k) * 2] = (byte) (40 + 2 * k);
		}
		entry[147] = png(48, 16, 0xe0e0f0);
		entry[414] = bounds(0, 0, 16, 16, 0, 0, 16, 16, 16, 0, 16, 16, 32, 0, 16, 16);
		entry[4] = universal(new Bytes().u8(0).u8(4).u8(0).u8(0).u8(1).u8(2).u8(3)
				.u8(0x10).u8(0).u8(0).u8(0).u8(0).u8(0).u8(0).u8(1).u8(0).u8(0).u8(0).u8(2).u8(0).u8(0).u8(0).u8(3));
		set(4, 147, 414, 4);
		// the chest pays once: its event's bit in the once-flags of the save layout (43)
		entry[43][6 + 73 * 4 + (257 - 247) / 8] |= (byte) (0x80 >> (257 - 247) % 8);
		// the rooms' tiles (150): floor, wall, door
		entry[150] = png(72, 24, 0x6a5a4a);
		// the hall (220): a merchant, a chest, a save crystal (its zone, trigger 2, makes the hall
		// the level a saved game goes on from), a key, a life, a pot, the gate in front of the door
		// to the end, doors back to 219 and on to the air cave; with no start marker, the hero steps
		// out of the door he came through
		room(220, 4, -1, 227, 16, 12, new int[][] {{1, 1, 14, 10}, {7, 11, 8, 11}},
				new int[] {0x4000 | 219, 1, 5, 1, 6}, new int[] {0x4000 | 200, 14, 5, 14, 6},
				new int[] {0x4000 | 223, 7, 11, 8, 11}, new int[] {0xC000 | GATE << 6 | 6, 7, 10, 8, 10},
				new int[] {0xC000 | KEY << 6, 3, 8, 3, 8}, new int[] {0xC000 | LIFE << 6 | 1, 3, 3, 3, 3},
				new int[] {0xC000 | MERCHANT << 6 | 2, 6, 3, 6, 3}, new int[] {0xA000 | 256 - 247, 5, 4, 7, 4},
				new int[] {0xC000 | CHEST << 6 | 3, 10, 3, 10, 3}, new int[] {0xA000 | 257 - 247, 9, 4, 11, 4},
				new int[] {0xC000 | POT << 6 | 4, 5, 8, 5, 8}, new int[] {0xC000 | CRYSTAL << 6 | 5, 12, 8, 12, 8},
				new int[] {0xA000 | 258 - 247, 11, 9, 13, 9}, new int[] {0x6000 | 2, 11, 9, 13, 9});
		// the air cave (200): its start event, and a door back that opens when the air runs out
		room(200, 5, 260, 228, 10, 8, new int[][] {{1, 1, 8, 6}}, new int[] {0x4000 | 0x800 | 220, 1, 3, 1, 4});
		// the end (223, the world-map state): the star that ends the game when its animation stops
		room(223, 6, -1, 229, 10, 8, new int[][] {{1, 1, 8, 6}}, new int[] {0xC000 | ENDING << 6 | 7, 4, 3, 5, 3},
				new int[] {0x8000 | 29 << 5, 4, 5, 5, 5});
	}

	/** The record of dialog event id in 364. */
	static void dialog(int id, int... v) {
		for (int i = 0; i < v.length; i++) {
			// records are 16 bytes from event 256. The 352 bytes made in tables() cover events
			// 256-277, so id must stay in that range.
			entry[364][8 + (id - 256) * 16 + i] = (byte) v[i];
		}
	}

	/**
	 * A level of one layer on tile sheet 150 (floor, wall, door) with its map grid: music track,
	 * start event (-1 none), walkable areas (cells, inclusive), then the entries: word, cells x0,
	 * y0, x1, y1. Door cells show the door tile.
	 */
	static void room(int id, int music, int event, int grid, int cols, int rows, int[][] areas, int[]... entries) {
		// in the layouts written here the first word says which optional fields follow: 0 neither
		// (menu panels), 2 a music byte, 3 an event word before it as well.
		Bytes b = new Bytes().be16(event == -1 ? 2 : 3).u8(1);
		if (event != -1) {
			// event ids are stored less 247, as in the level entries and once-flags: 260 is stored
			// as 13.
			b.be16(event - 247);
		}
		b.u8(music).be16(0).be16(grid).u8(150).u8(areas.length + entries.length);
		// three spare cells let the packing below read four at a time when cols * rows is not a
		// multiple of 4; they stay wall.
		int[] tiles = new int[cols * rows + 3];
		java.util.Arrays.fill(tiles, 2);
		for (int[] a : areas) {
			cells(b, 0, a);
			for (int y = a[1]; y <= a[3]; y++) {
				for (int x = a[0]; x <= a[2]; x++) {
					tiles[y * cols + x] = 1;
				}
			}
		}
		for (int[] e : entries) {
			cells(b, e[0], new int[] {e[1], e[2], e[3], e[4]});
			// only words whose top nibble is exactly 0x4000 paint the door tile; other entries
			// leave the map as it is.
			for (int y = e[2]; (e[0] & 0xF000) == 0x4000 && y <= e[4]; y++) {
				for (int x = e[1]; x <= e[3]; x++) {
					tiles[y * cols + x] = 3;
				}
			}
		}
		entry[id] = b.bytes();
		Bytes map = new Bytes().u8(cols).u8(rows).u8(0).u8(2).u8(0).u8(24).u8(24);
		for (int i = 0; i < cols * rows; i += 4) {
			map.u8(tiles[i] << 6 | tiles[i + 1] << 4 | tiles[i + 2] << 2 | tiles[i + 3]);
		}
		entry[grid] = map.bytes();
	}

	// ── save layout (entry 43) ───────────────────────────────────────────

	/** Level count, event flag count, object and enemy bit counts, two offset tables, once-flags. */
	static void saveLayout() {
		// world() finds the once-flags at 6 + 73 * 4: the 6 header bytes plus two offset tables of
		// 73 words. That literal must change with this count. Bits go high-first from event 247,
		// so event 257 is bit 10: byte 299, mask 0x20.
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
			// a delta of 0x60 is 96 ticks, one quarter note. It fits a single variable-length byte
			// only because it is below 0x80. The highest note is 48 + 15 + 12 = 75.
			t.u8(0x60).u8(0x80).u8(48 + n + s).u8(0);
		}
		t.u8(0).u8(0xff).u8(0x2f).u8(0);
		byte[] track = t.bytes();
		// format 0, one track, 96 ticks a quarter note; 6 is the header's length.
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
			// ByteArrayOutputStream keeps the low 8 bits, so -10 is written as 0xF6 and -1 and 255
			// give the same byte. The wider writers rely on this.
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
