/*
 * Builds the resource packages and per-language text files the game loads, all from code plus the
 * text sources under tools/lng. main first writes every language's text file and gathers their
 * upper-cased texts, so that glyphSet can fix the font's character set before fontSheet draws it;
 * the order of that set becomes the frame order in the .fss and .fff files. It then calls pack
 * once per package with files built by encode, midi and fss. TABLE and SIZES are parallel arrays
 * indexed by package and file position, and pack stops with IllegalStateException on any count or
 * size that does not match them.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's resources into src/main/resources: the packages res0.frf to res7.frf as
 * GameCanvas.resourceTable lists them, and the texts lng/xx from tools/lng/xx.txt. Images are
 * blank placeholders of one colour, music is silent, font glyphs are drawn from DejaVu Sans Bold.
 * Run from the project root: java tools/MakeResources.java
 */
public class MakeResources {
	/**
	 * Relative to the working directory; write creates any missing folders below it.
	 */
	static final String OUT = "src/main/resources/";
	static final String[] LANGUAGES = {"en", "de", "fr", "it", "es", "pt", "nl", "cz", "pl", "tr"};
	/**
	 * Added to the gathered texts in main, so these language names, digits and capital letters get
	 * glyphs whether or not any text uses them.
	 */
	static final String CODE_TEXT = "ENGLISH DEUTSCH FRAN\u00c7AIS ITALIANO ESPA\u00d1OL PORTUGUESE NEDERLANDS CESK\u00dd POLSKI T\u00dcRK\u00c7E"
			+ " #-./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ,";
	/**
	 * Taken in order only until the narrow set holds 61 characters; if all of them are used and it
	 * is still short, charAt throws StringIndexOutOfBoundsException.
	 */
	static final String SPARE_ASCII = "!?:;'\"()&+*=%<>@[]_$";
	static final String SPARE_WIDE = "\u00a1\u00bf\u00ab\u00bb\u00a9\u00b0\u00c5\u00d8\u00d0\u00de\u0150\u0170\u0100\u0112\u012a\u014c\u016a\u00c3\u00d5\u00d1\u00c8\u00cc\u00d2\u00d9\u00c2\u00ca\u00ce\u00d4\u00db\u00c4\u00d6\u00dc\u0178\u0152\u00c6\u00c7\u00cb\u00cf\u00c0\u00c1\u00c9\u00cd\u00d3\u00da\u00dd\u010c\u010e\u011a\u0147\u0158\u0160\u0164\u016e\u017d\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b\u011e\u0130\u015e\u0110\u0116\u012e\u0172\u0108\u011c\u0124\u0134\u015c\u016c\u0102\u0162\u013d\u0139\u0154\u00b7";

	public static void main(String[] args) throws Exception {
		StringBuilder all = new StringBuilder(CODE_TEXT);
		for(String lang : LANGUAGES) {
			all.append(writeTexts(lang));
		}
		// Must come after every writeTexts call, since the glyph set is drawn from the texts they
		// return.
		String glyphs = glyphSet(all.toString());
		// res0: splash, logo, intro, finish
		pack(0, png(120, 60, 0xC03030), png(160, 80, 0xC8A028), png(150, 200, 0xBE965A), png(200, 120, 0x966E3C));
		// Reading the font file throws if it is missing, before any font package is written.
		Font font = Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf")).deriveFont(10f);
		Object[] sheet = fontSheet(glyphs, font);
		// Both fonts share one frame table and one glyph string; the three bitmaps differ only in
		// colour.
		byte[] fss = (byte[]) sheet[1];
		byte[] fff = utf(glyphs);
		pack(1, bitmap(sheet, 0xF7B111), fss, fff, bitmap(sheet, 0xF0E6D2), fss, fff, bitmap(sheet, 0xFFFFFF));
		// The size passed equals the listed size, because pack does not pad files that are not
		// PNGs.
		pack(2, midi(15955));
		pack(3, midi(153));
		int[][] button = {{0, 0, 60, 22, -46, 0}, {0, 0, 56, 22, -42, 0}, {0, 0, 60, 22, -46, 0},
				{0, 0, 60, 22, -14, 0}, {0, 0, 56, 22, -14, 0}, {0, 0, 60, 22, -14, 0}};
		int[][] flags = new int[11][];
		flags[0] = new int[]{0, 0, 22, 3, -11, 9};
		for(int i = 1; i < 11; i++) {
			flags[i] = new int[]{0, 0, 20, 14, -10, -7};
		}
		int[][] torch = new int[8][];
		torch[0] = new int[]{0, 0, 6, 14, -3, 0};
		// Example: i = 1 gives width 6, height 5 and offsets (-3, -5); i = 2 gives width 8, height
		// 6 and offsets (-4, -6).
		for(int i = 1; i < 8; i++) {
			torch[i] = new int[]{0, 0, 8 - (i % 2) * 2, 4 + i, -4 + (i % 2), -4 - i};
		}
		pack(4, png(30, 16, 0xB4B4B4), png(30, 16, 0x50B450), png(30, 16, 0x5078C8),
				png(240, 4, 0x5A3C1E), png(240, 4, 0x6E4B28), png(240, 4, 0x825A32), windowed(240, 24, 0x46321A, 84, 156),
				png(240, 24, 0x5A3C1E), png(24, 4, 0xA07832), png(72, 4, 0xC8A03C), png(24, 4, 0xA07832),
				png(8, 14, 0xF08C1E), fss(torch),
				png(14, 20, 0x786446), fss(new int[][]{{0, 0, 14, 8, -7, 0}, {0, 0, 10, 20, -5, 0}, {0, 0, 12, 20, -6, 0}}),
				png(40, 20, 0x3C3228), fss(new int[][]{{0, 0, 40, 10, 0, 0}, {0, 0, 40, 10, 0, 0}, {0, 0, 40, 20, 0, 0}, {0, 0, 40, 20, 0, 0}}),
				png(60, 22, 0x784620), fss(button),
				png(22, 14, 0xE6E6E6), fss(flags));
		// Package 5 lists no files, so this writes an empty res5.frf.
		pack(5);
		pack(6, png(170, 64, 0x3C2814), png(170, 64, 0x3C2814), png(14, 8, 0xAAAAAA), fss(gems()),
				png(30, 16, 0xDC2828), fss(triangles()), png(30, 16, 0x2850DC), png(30, 16, 0x28B43C),
				png(14, 14, 0xFFFFFF), fss(functions()),
				png(150, 190, 0x281E19), fss(new int[][]{{0, 0, 150, 190, -75, -65}, {0, 0, 150, 190, -75, -65}, {0, 0, 150, 190, -75, -65}, {0, 0, 150, 190, -75, -65}}),
				png(30, 14, 0x28190A));
		pack(7, png(150, 110, 0xB48C28), png(30, 16, 0xD2AA32), fss(triangles_gold()));
		System.out.println("glyphs: " + glyphs.length());
	}

	/** lng/xx: int count, int highest key, then count x (int key, UTF text). */
	static String writeTexts(String lang) throws Exception {
		// A TreeMap keeps keys ascending, so lastKey is the highest key; if a key repeats, the
		// later line wins.
		TreeMap<Integer, String> texts = new TreeMap<>();
		for(String line : Files.readAllLines(new File("tools/lng/" + lang + ".txt").toPath(), StandardCharsets.UTF_8)) {
			int eq = line.indexOf('=');
			// Lines with no '=' or starting with '=' are skipped; a non-numeric key makes parseInt
			// throw. Everything after the first '=' is kept, more '=' included.
			if(eq > 0) {
				texts.put(Integer.parseInt(line.substring(0, eq)), line.substring(eq + 1));
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(texts.size());
		// lastKey throws NoSuchElementException when the file holds no key lines.
		out.writeInt(texts.lastKey());
		StringBuilder all = new StringBuilder();
		for(Map.Entry<Integer, String> e : texts.entrySet()) {
			out.writeInt(e.getKey());
			// writeUTF writes a two-byte length and then modified UTF-8, and throws if the encoded
			// text exceeds 65535 bytes.
			out.writeUTF(e.getValue());
			// The $NAME$ and $VERSION$ markers are removed after upper-casing, so their letters
			// only count if other texts use them.
			all.append(e.getValue().toUpperCase().replace("$NAME$", "").replace("$VERSION$", ""));
		}
		write(OUT + "lng/" + lang, bytes.toByteArray());
		return all.toString();
	}

	/** Every character the texts use, space first, filled up to 62 one-byte and 75 two-byte ones. */
	static String glyphSet(String text) {
		TreeSet<Character> narrow = new TreeSet<>(), wide = new TreeSet<>();
		for(char c : (text + "^|").toCharArray()) {
			// Space, '^' and '|' never enter the sets; space is added separately as glyph 0.
			if(c != ' ' && c != '^' && c != '|') {
				(c < 0x80 ? narrow : wide).add(c);
			}
		}
		// Filled to 61 so that, with the space, there are 62 narrow glyphs.
		for(int i = 0; narrow.size() < 61; i++) {
			narrow.add(SPARE_ASCII.charAt(i));
		}
		for(int i = 0; wide.size() < 75; i++) {
			wide.add(SPARE_WIDE.charAt(i));
		}
		// The fill loops only add, so this catches texts that use more distinct characters than
		// there are slots.
		if(narrow.size() != 61 || wide.size() != 75) {
			throw new IllegalStateException("glyphs do not fit: " + narrow + " " + wide);
		}
		// Glyph index is the position here: space, then narrow and wide characters each in
		// ascending code order.
		StringBuilder set = new StringBuilder(" ");
		for(char c : narrow) set.append(c);
		for(char c : wide) set.append(c);
		return set.toString();
	}

	/** Glyph cells packed in rows of 256 pixels; returns {pixels, fss, width, height}. */
	static Object[] fontSheet(String glyphs, Font font) throws Exception {
		// Every cell is 12 pixels high with the baseline 10 pixels down.
		int cellHeight = 12, ascent = 10, sheetWidth = 256;
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		java.awt.FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
		int[][] frames = new int[glyphs.length()][];
		int x = 0, y = 0;
		for(int i = 0; i < glyphs.length(); i++) {
			// At least 2 pixels wide, so a character the font measures at 0 still gets a cell.
			int w = Math.max(2, metrics.charWidth(glyphs.charAt(i)));
			if(x + w > sheetWidth) {
				x = 0;
				y += cellHeight;
			}
			frames[i] = new int[]{x, y, w, cellHeight, 0, 0};
			x += w;
		}
		// Example: three rows put the last row at y = 24, making the sheet 36 pixels high.
		int height = y + cellHeight;
		BufferedImage image = new BufferedImage(sheetWidth, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setFont(font);
		g.setColor(Color.WHITE);
		for(int i = 0; i < glyphs.length(); i++) {
			// The clip keeps a glyph that overhangs its cell from drawing into its neighbour.
			g.setClip(frames[i][0], frames[i][1], frames[i][2], cellHeight);
			g.drawString(String.valueOf(glyphs.charAt(i)), frames[i][0], frames[i][1] + ascent);
		}
		byte[] pixels = new byte[sheetWidth * height];
		for(int py = 0; py < height; py++) {
			for(int px = 0; px < sheetWidth; px++) {
				// Alpha above 0x80 becomes index 1, the colour; anything fainter becomes index 0,
				// which encode makes see-through when clear is set.
				pixels[py * sheetWidth + px] = (byte) ((image.getRGB(px, py) >>> 24) > 0x80 ? 1 : 0);
			}
		}
		return new Object[]{pixels, fss(frames), sheetWidth, height};
	}

	static byte[] bitmap(Object[] sheet, int rgb) throws Exception {
		return encode((Integer) sheet[2], (Integer) sheet[3], (byte[]) sheet[0], rgb, true);
	}

	static byte[] png(int w, int h, int rgb) throws Exception {
		// Without transparency the palette has a single entry, so every pixel is the given colour.
		return encode(w, h, new byte[w * h], rgb, false);
	}

	/** One colour, with a see-through window from x0 to x1. */
	static byte[] windowed(int w, int h, int rgb, int x0, int x1) throws Exception {
		byte[] pixels = new byte[w * h];
		for(int i = 0; i < pixels.length; i++) {
			// i % w is the column: with w = 240, x0 = 84 and x1 = 156, columns 84 to 155, 72 in
			// all, are clear.
			pixels[i] = (byte) (i % w >= x0 && i % w < x1 ? 0 : 1);
		}
		return encode(w, h, pixels, rgb, true);
	}

	/** An indexed PNG; with transparency index 0 is clear and 1 the colour. */
	static byte[] encode(int w, int h, byte[] pixels, int rgb, boolean clear) throws Exception {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for(int y = 0; y < h; y++) {
			// Each scanline starts with filter type 0, meaning its bytes are stored unfiltered.
			raw.write(0);
			raw.write(pixels, y * w, w);
		}
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		// A single deflate call fills a buffer 1024 bytes larger than the raw data, and copyOf
		// keeps only the count it returns.
		byte[] buf = new byte[raw.size() + 1024];
		byte[] idat = java.util.Arrays.copyOf(buf, deflater.deflate(buf));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream header = new DataOutputStream(ihdr);
		header.writeInt(w);
		header.writeInt(h);
		// Bit depth 8, colour type 3 (palette), then default compression, filter and no interlace.
		header.write(new byte[]{8, 3, 0, 0, 0});
		chunk(out, "IHDR", ihdr.toByteArray());
		byte[] colour = {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb};
		// With transparency, entry 0 is black and entry 1 the colour; the one-byte tRNS makes
		// entry 0 fully transparent and leaves entry 1 opaque.
		chunk(out, "PLTE", clear ? new byte[]{0, 0, 0, colour[0], colour[1], colour[2]} : colour);
		if(clear) {
			chunk(out, "tRNS", new byte[]{0});
		}
		chunk(out, "IDAT", idat);
		return png.toByteArray();
	}

	static void chunk(DataOutputStream out, String type, byte[] data) throws Exception {
		byte[] name = type.getBytes(StandardCharsets.US_ASCII);
		// The CRC covers the type and the data but not the length, as PNG requires.
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		out.writeInt(data.length);
		out.write(name);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

	/** Pads a PNG (without IEND) with a tEXt chunk to its listed size, then ends it. */
	static byte[] finishPng(byte[] body, int size) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(body);
		// The gap is what remains after the 12-byte IEND chunk. A tEXt chunk costs 12 bytes plus
		// at least the 8-byte keyword, so any gap from 1 to 19, or a negative one, cannot be
		// filled. Example: body 1500, size 1554 gives a gap of 42 and 30 bytes of text,
		// "Comment\0" and 22 spaces.
		int gap = size - body.length - 12;
		if(gap != 0) {
			if(gap < 20) {
				throw new IllegalStateException("no room to pad: " + body.length + " of " + size);
			}
			byte[] text = new byte[gap - 12];
			java.util.Arrays.fill(text, (byte) ' ');
			System.arraycopy("Comment\0".getBytes(StandardCharsets.US_ASCII), 0, text, 0, 8);
			chunk(out, "tEXt", text);
		}
		chunk(out, "IEND", new byte[0]);
		return png.toByteArray();
	}

	/** A silent MIDI file, padded to its size by a text meta event. */
	static byte[] midi(int size) throws Exception {
		// Fixed bytes total 29: header 14, track header 8, text event start 3, end of track 4; the
		// length prefix then takes one or two more. Example: 153 gives 124, minus 1 leaves 123
		// text bytes, and 29 + 1 + 123 = 153. For 15955, 15926 minus 2 leaves 15924, written as
		// 0xFC then 0x34.
		int len = size - 14 - 8 - 1 - 2 - 4;
		len -= len > 128 ? 2 : 1;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("MThd");
		// Header length 6, format 0, one track, 96 ticks per quarter note.
		out.writeInt(6);
		out.writeShort(0);
		out.writeShort(1);
		out.writeShort(96);
		out.writeBytes("MTrk");
		// The track length excludes the 22 bytes of both headers.
		out.writeInt(size - 22);
		out.write(new byte[]{0, (byte) 0xFF, 1});
		if(len >= 128) {
			out.write(0x80 | (len >> 7));
		}
		out.write(len & 0x7F);
		out.write(new byte[len]);
		out.write(new byte[]{0, (byte) 0xFF, 0x2F, 0});
		return bytes.toByteArray();
	}

	/** Sprite.loadFull's format: u16, u8 flags 0, u16 frames, int mask 0x7F, 7 bytes a frame. */
	static byte[] fss(int[][] frames) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(0);
		out.writeByte(0);
		out.writeShort(frames.length);
		// Each frame is a 0 byte followed by its six values; writeByte keeps only the low 8 bits
		// of each.
		out.writeInt(0x7F);
		for(int[] f : frames) {
			out.writeByte(0);
			for(int v : f) {
				out.writeByte(v);
			}
		}
		return bytes.toByteArray();
	}

	static int[] rect(int dx, int dy, int w, int h) {
		return new int[]{0, 0, w, h, dx, dy};
	}

	/** The same rectangle drawn smaller about the point (cx, cy). */
	static int[] scaled(int[] r, int percentX, int percentY, int cx, int cy) {
		int w = Math.max(1, r[2] * percentX / 100), h = Math.max(1, r[3] * percentY / 100);
		// Shrinks the rectangle's distance from (cx, cy) by the same percentages, with integer
		// division. Example: DOWN_BODY at 60% width about (0, 22) gives width 8, height 5, centre
		// offsets (0, -7) and the rectangle at (-4, 13).
		int mx = r[4] + r[2] / 2 - cx, my = r[5] + r[3] / 2 - cy;
		return rect(cx + mx * percentX / 100 - w / 2, cy + my * percentY / 100 - h / 2, w, h);
	}

	/**
	 * The two bodies are equal; their frames differ only by the centre given to scaled, 14 or 22.
	 */
	static final int[] UP_BODY = rect(-7, 13, 14, 5), DOWN_BODY = rect(-7, 13, 14, 5);
	// the sides of an upward piece (left A, right B, base C) and of a downward one, drawn 8 higher
	static final int[] UP_A = rect(-13, 8, 4, 16), UP_B = rect(9, 8, 4, 16), UP_C = rect(-15, 25, 30, 3);
	static final int[] DOWN_A = rect(-13, 12, 4, 16), DOWN_B = rect(9, 12, 4, 16), DOWN_C = rect(-15, 8, 30, 3);
	/**
	 * Flip frames index FLIP by k % 4, so a fifth frame repeats 100%; TURN scales both axes.
	 */
	static final int[] FLIP = {100, 60, 20, 60}, TURN = {100, 80, 60, 80};

	/** Bodies 0-4, 5-9 (flip), 10-13, 14-17 (rotate, idle), heads 18-23, markers 24-29. */
	static int[][] gems() {
		int[][] f = new int[30][];
		for(int k = 0; k < 5; k++) {
			f[k] = scaled(DOWN_BODY, FLIP[k % 4], 100, 0, 22);
			f[5 + k] = scaled(UP_BODY, FLIP[k % 4], 100, 0, 14);
		}
		for(int k = 0; k < 4; k++) {
			f[10 + k] = scaled(DOWN_BODY, TURN[k], TURN[k], 0, 22);
			f[14 + k] = scaled(UP_BODY, TURN[k], TURN[k], 0, 14);
		}
		// heads of kinds 3, 2, 1, 5, 6, 4: tall flips, wide rotates, square both, larger special
		int[][] heads = {{2, 6}, {8, 2}, {5, 5}, {12, 3}, {4, 6}, {9, 6}};
		// Each head is centred horizontally and starts 18 pixels down.
		for(int i = 0; i < 6; i++) {
			f[18 + i] = rect(-heads[i][0] / 2, 18, heads[i][0], heads[i][1]);
		}
		for(int b = 0; b < 3; b++) {
			f[24 + b] = rect(-4, 21 + b, 8, 2);
			f[27 + b] = rect(-3, b, 6, 2);
		}
		return f;
	}

	/** Flip limbs 0-13 and 15-28 (B, C, A), rotate and idle limbs 30-41 (A, C, B) and 42-53 (B, C, A). */
	static int[][] triangles() {
		int[][] f = new int[54][];
		int[][] flipDown = {DOWN_B, DOWN_C, DOWN_A}, flipUp = {UP_B, UP_C, UP_A};
		int[][] turnDown = {DOWN_A, DOWN_C, DOWN_B}, turnUp = {UP_B, UP_C, UP_A};
		for(int side = 0; side < 3; side++) {
			for(int k = 0; k < 5; k++) {
				f[side * 5 + k] = scaled(flipDown[side], FLIP[k % 4], 100, 0, 22);
				f[15 + side * 5 + k] = scaled(flipUp[side], FLIP[k % 4], 100, 0, 14);
			}
			for(int k = 0; k < 4; k++) {
				f[30 + side * 4 + k] = scaled(turnDown[side], TURN[k], TURN[k], 0, 22);
				f[42 + side * 4 + k] = scaled(turnUp[side], TURN[k], TURN[k], 0, 14);
			}
		}
		// These overwrite the fifth flip frame of the third side with its fourth, at 60% instead
		// of 100%.
		f[14] = f[13];
		f[29] = f[28];
		return f;
	}

	static int[][] triangles_gold() {
		int[][] f = new int[8][];
		for(int i = 0; i < 8; i++) {
			f[i] = rect(-15, 0, 30, 16);
		}
		return f;
	}

	/** Kind icons about their centre: rotate 0-3, flip 4-7, both 8-11, special ring 12-15, fixed 16-19. */
	static int[][] functions() {
		int[][] f = new int[20][];
		for(int k = 0; k < 4; k++) {
			int s = k % 2;
			// In Java (k - 1) % 2 is -1, 0, 1, 0 for k = 0 to 3, so the rotate icons are (-6, -3,
			// 12, 3), (-5, -2, 10, 3), (-6, -1, 12, 3) and (-5, -2, 10, 3).
			f[k] = rect(-6 + s, -2 + (k - 1) % 2, 12 - 2 * s, 3);
			f[4 + k] = rect(-2 + (k - 1) % 2, -6 + s, 3, 12 - 2 * s);
			f[8 + k] = rect(-4 + s, -4 + s, 8 - 2 * s, 8 - 2 * s);
			f[12 + k] = rect(-7 + s, 6, 14 - 2 * s, 1);
			f[16 + k] = rect(-2, -2, 4, 4);
		}
		return f;
	}

	/** Writes res<n>.frf: the files in table order, each padded to its listed size. */
	static void pack(int n, byte[]... files) throws Exception {
		// n must index TABLE; names and sizes are paired with the files by position.
		String[] names = TABLE[n];
		if(files.length != names.length) {
			throw new IllegalStateException("res" + n + ": " + files.length + " files for " + names.length + " names");
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for(int i = 0; i < files.length; i++) {
			int size = SIZES[n][i];
			// Only PNG entries are padded; every other file must already have its listed size.
			byte[] data = names[i].endsWith(".png") ? finishPng(files[i], size) : files[i];
			if(data.length != size) {
				throw new IllegalStateException(names[i] + " is " + data.length + " bytes, not " + size);
			}
			bytes.write(data);
		}
		write(OUT + "res" + n + ".frf", bytes.toByteArray());
	}

	/**
	 * Each name's position must match its argument position in the pack call for its package.
	 */
	static final String[][] TABLE = {
			{"ojom.png", "logo.png", "intro.png", "finish.png"},
			{"sfont_0.png", "sfont_0.fss", "sfont_0.fff", "sfont_1.png", "sfont_1.fss", "sfont_1.fff", "sfont_0s1.png"},
			{"menu_title_theme.mid"}, {"ingame_rotate.mid"},
			{"back.png", "next.png", "pause.png", "header_level1_0.png", "header_level2_0.png", "header_level3_0.png",
					"header_level4_0.png", "footer_level1_0.png", "hud_level1_0.png", "hud_level1_1.png", "hud_level1_2.png",
					"torch_flames0.png", "torch_flames.fss", "pillarTiles0.png", "pillarTiles.fss", "wallTiles0.png",
					"wallTiles.fss", "menutastenTiles0.png", "menutastenTiles.fss", "flagTiles0.png", "flagTiles.fss"},
			{},
			{"tutorial_0.png", "tutorial_1.png", "gems0.png", "gems.fss", "triangles_red0.png", "triangles_red.fss",
					"triangles_blue0.png", "triangles_green0.png", "function_triangles0.png", "function_triangles.fss",
					"levelbgrTiles0.png", "levelbgrTiles.fss", "hud_levelimg.png"},
			{"stage_goldBgr.png", "triangles_gold0.png", "triangles_gold.fss"}};
	static final int[][] SIZES = {
			{1554, 1308, 12711, 5768}, {1567, 968, 214, 1615, 968, 214, 1567}, {15955}, {153},
			{212, 164, 213, 870, 1171, 1137, 803, 3826, 428, 594, 460, 993, 65, 2545, 30, 1226, 37, 1755, 51, 404, 86},
			{}, {1841, 2094, 1944, 219, 1620, 387, 1664, 1690, 452, 149, 1288, 37, 290}, {4259, 1475, 65}};

	static byte[] utf(String s) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The glyph string gets a two-byte length prefix, as writeUTF writes it.
		new DataOutputStream(bytes).writeUTF(s);
		return bytes.toByteArray();
	}

	static void write(String path, byte[] data) throws Exception {
		// OUT holds a folder, so every path written has a parent; an existing file is overwritten.
		new File(path).getParentFile().mkdirs();
		try(FileOutputStream out = new FileOutputStream(path)) {
			out.write(data);
		}
	}
}
