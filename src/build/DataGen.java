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
		entry[102] = png(88, 36, 0xffffff);      // HUD digits, 8x9 each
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
				"Press 5 to start");
		text(232, "Main menu", "", "", "", "Play", "Help", "Options", "About", "Exit", "", "",
				"Up and down pick a line, 5 opens it", "* goes back");
		text(233, "Help", "Help: arrows scroll, * goes back", "", "",
				"Arrows or 2 4 6 8 move the hero.",
				"1 3 7 9 move him diagonally.",
				"5 attacks where he faces, and",
				"talks to people or opens things.",
				"0 changes the item in hand.",
				"* or the left soft key opens",
				"the in-game menu: save or quit.",
				"# turns the sound on and off.",
				"Beat the enemies to gain",
				"experience and levels.");
		text(234, "Select a slot", "", "", "", "", "Empty", "E", "Lv", "",
				"", "", "", "5 plays, 0 deletes a slot", "Empty slots start a new game", "* goes back");
		text(235, "Delete", "Yes", "No", "Delete this saved game?");
		text(236, "About", "About: pages turn by themselves",
				"Version ~~~~~~", "", "An action game",
				"for Nokia phones.", "",
				"Art and music here", "are placeholders.", "");
		text(237, "Exit", "Yes", "No", "Quit the game?");
		text(238, "Loading", "", "", "Loading...");
		text(239, "Sound", "Yes", "No", "Enable sound?");
		text(240, "Options", "On", "Off", "Sound", "Vibration", "Options: left and right change, 5 keeps");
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
		int[] sets = new int[4 * 8];
		for (int i = 0; i < 8; i++) {
			sets[i * 4] = 68;
			sets[i * 4 + 1] = 418;
			sets[i * 4 + 2] = 41;
		}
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
		entry[374] = byteArray(new int[1600]);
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

	static void levels() {
		for (int id = 210; id <= 213; id++) {
			entry[id] = new Bytes().be16(0).u8(1).be16(0).be16(225).u8(69).u8(0).bytes();
		}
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
