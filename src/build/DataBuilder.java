import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Builds the game's data files from the readable sources in src/main/data (run by the build as
 * "java DataBuilder.java DATA_DIR OUT_DIR"). A file is "/" + hex(id & 0x7FFF); a packed group is
 * read by Sprite.loadResourceGroup: flags 0x4000 (32-bit offsets), count, then an id and an offset
 * per entry, then the end offset.
 */
public class DataBuilder {

	static final int INDEX_GROUP = 28;
	static final int TILE_GROUP = 8;
	static final int FIRST_TILE_ID = 0x1bf;
	static final int WALL = 1;
	static final int OPEN = 2;

	static File data;
	static File out;
	static int[][] glyphs;
	static String charset = "";
	static int[] glyphWidth;
	static int fontHeight;

	public static void main(String[] args) throws Exception {
		data = new File(args[0]);
		out = new File(args[1]);
		out.mkdirs();
		font();
		pictures();
		tiles();
		strings();
		levels();
		sounds();
	}

	static List<String> lines(String name) throws IOException {
		List<String> result = new ArrayList<String>();
		for (String line : Files.readAllLines(new File(data, name).toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().length() > 0 && !line.startsWith("# ")) {
				result.add(line);
			}
		}
		return result;
	}

	static void write(int id, byte[] bytes) throws IOException {
		FileOutputStream os = new FileOutputStream(new File(out, Integer.toHexString(id & 0x7FFF)));
		os.write(bytes);
		os.close();
	}

	static byte[] group(Map<Integer, byte[]> entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bytes);
		os.writeShort(0x4000);
		os.writeShort(entries.size());
		int offset = 4 + entries.size() * 6 + 4;
		for (Map.Entry<Integer, byte[]> e : entries.entrySet()) {
			os.writeShort(e.getKey() & 0x7FFF);
			os.writeInt(offset);
			offset += e.getValue().length;
		}
		os.writeInt(offset);
		for (byte[] b : entries.values()) {
			os.write(b);
		}
		return bytes.toByteArray();
	}

	static byte[] intList(String[] hexIds, int from) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bytes);
		os.writeShort(hexIds.length - from);
		for (int i = from; i < hexIds.length; i++) {
			os.writeInt((int) Long.parseLong(hexIds[i], 16));
		}
		return bytes.toByteArray();
	}

	/** font.txt: "height N", then per glyph "char C" and N rows of '#' (ink) and '.'. */
	static void font() throws IOException {
		List<String> src = lines("font.txt");
		fontHeight = Integer.parseInt(src.get(0).substring(7));
		List<int[]> rows = new ArrayList<int[]>();
		StringBuilder chars = new StringBuilder();
		for (int i = 1; i < src.size(); i += fontHeight + 1) {
			chars.append(src.get(i).charAt(5));
			String[] art = new String[fontHeight];
			for (int y = 0; y < fontHeight; y++) {
				art[y] = src.get(i + 1 + y);
			}
			int w = art[0].length();
			int[] bits = new int[w * fontHeight + 1];
			bits[0] = w;
			for (int y = 0; y < fontHeight; y++) {
				for (int x = 0; x < w; x++) {
					bits[1 + y * w + x] = art[y].charAt(x) == '#' ? 1 : 0;
				}
			}
			rows.add(bits);
		}
		charset = chars.toString();
		glyphs = rows.toArray(new int[0][]);
		glyphWidth = new int[glyphs.length];
		int total = 0;
		for (int i = 0; i < glyphs.length; i++) {
			glyphWidth[i] = glyphs[i][0];
			total += glyphWidth[i];
		}
		BufferedImage strip = new BufferedImage(total, fontHeight, BufferedImage.TYPE_INT_ARGB);
		ByteArrayOutputStream metrics = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(metrics);
		os.writeUTF(charset);
		os.writeByte(fontHeight);
		int x = 0;
		for (int i = 0; i < glyphs.length; i++) {
			drawGlyph(strip, i, x, 0, 0xFFFFFFFF);
			os.writeByte(glyphWidth[i]);
			x += glyphWidth[i];
		}
		write(0x191, png(strip));
		write(0x159, metrics.toByteArray());
	}

	static void drawGlyph(BufferedImage image, int glyph, int x, int y, int argb) {
		int w = glyphWidth[glyph];
		for (int gy = 0; gy < fontHeight; gy++) {
			for (int gx = 0; gx < w; gx++) {
				if (glyphs[glyph][1 + gy * w + gx] == 1 && x + gx >= 0 && x + gx < image.getWidth()
						&& y + gy >= 0 && y + gy < image.getHeight()) {
					image.setRGB(x + gx, y + gy, argb);
				}
			}
		}
	}

	static void drawText(BufferedImage image, String text, int cx, int cy) {
		int w = 0;
		for (char c : text.toCharArray()) {
			w += glyphWidth[Math.max(0, charset.indexOf(c))];
		}
		int x = cx - w / 2;
		for (char c : text.toCharArray()) {
			int glyph = Math.max(0, charset.indexOf(c));
			drawGlyph(image, glyph, x, cy - fontHeight / 2, 0xFFFFFFFF);
			x += glyphWidth[glyph];
		}
	}

	/** A plain placeholder: a box of one colour with a lighter border and an optional label. */
	static BufferedImage box(int w, int h, int rgb, String label) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		int light = 0xFF000000 | (rgb >> 1 & 0x7F7F7F) + 0x808080;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
				image.setRGB(x, y, edge ? light : 0xFF000000 | rgb);
			}
		}
		if (label != null && !label.equals("-")) {
			drawText(image, label, w / 2, h / 2);
		}
		return image;
	}

	static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	/**
	 * pictures.txt: "ID WIDTH HEIGHT COLOUR LABEL", where a label with '|' makes one frame per part,
	 * side by side, each WIDTH wide; "sheet ID COLOUR COLOUR ..." makes a strip of 18x18 tiles; "list
	 * ID ID ..." a list of ids in group 28. The locale's title picture (=ID) is built in strings().
	 */
	static void pictures() throws IOException {
		Map<Integer, byte[]> index = new LinkedHashMap<Integer, byte[]>();
		for (String line : lines("pictures.txt")) {
			String[] f = line.trim().split("\\s+", 5);
			if (f[0].equals("list")) {
				index.put(Integer.parseInt(f[1], 16), intList(line.trim().split("\\s+"), 2));
			} else if (f[0].equals("sheet")) {
				String[] colours = line.trim().split("\\s+");
				BufferedImage sheet = new BufferedImage(18 * (colours.length - 2), 18, BufferedImage.TYPE_INT_ARGB);
				for (int i = 2; i < colours.length; i++) {
					BufferedImage tile = box(18, 18, Integer.parseInt(colours[i], 16), null);
					sheet.getGraphics().drawImage(tile, 18 * (i - 2), 0, null);
				}
				write(Integer.parseInt(f[1], 16), png(sheet));
			} else if (!f[4].startsWith("=")) {
				String[] labels = f[4].split("\\|");
				int w = Integer.parseInt(f[1]);
				BufferedImage image = new BufferedImage(w * labels.length, Integer.parseInt(f[2]),
						BufferedImage.TYPE_INT_ARGB);
				for (int i = 0; i < labels.length; i++) {
					image.getGraphics().drawImage(box(w, image.getHeight(), Integer.parseInt(f[3], 16), labels[i]),
							w * i, 0, null);
				}
				write(Integer.parseInt(f[0], 16), png(image));
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bytes);
		os.writeInt(0);
		List<String> locales = lines("locales.txt");
		os.writeByte(locales.size());
		for (String line : locales) {
			String[] f = line.trim().split("\\s+", 3);
			os.writeUTF(f[0]);
			os.writeUTF(f[2]);
			os.writeInt(Integer.parseInt(f[1]));
		}
		index.put(0x10b, bytes.toByteArray());
		write(INDEX_GROUP, group(index));
	}

	/**
	 * tiles.txt: "tile T WIDTH HEIGHT COLOUR [LABEL]" makes tile T with its own picture; "group G"
	 * starts a tile group, "frame T@X,Y ..." adds a frame of tiles at pixel offsets, "anim F/MS ..."
	 * an animation of frames with their durations.
	 */
	static void tiles() throws IOException {
		Map<Integer, byte[]> pictures = new LinkedHashMap<Integer, byte[]>();
		Map<Integer, List<String>> groups = new LinkedHashMap<Integer, List<String>>();
		List<String> current = null;
		for (String line : lines("tiles.txt")) {
			String[] f = line.trim().split("\\s+");
			if (f[0].equals("tile")) {
				pictures.put(FIRST_TILE_ID + Integer.parseInt(f[1]), png(box(Integer.parseInt(f[2]),
						Integer.parseInt(f[3]), Integer.parseInt(f[4], 16), f.length > 5 ? f[5] : null)));
			} else if (f[0].equals("group")) {
				current = new ArrayList<String>();
				groups.put(Integer.parseInt(f[1]), current);
			} else {
				current.add(line.trim());
			}
		}
		write(TILE_GROUP, group(pictures));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bytes);
		os.writeShort(349);
		for (int i = 1; i < 20; i++) {
			os.writeShort(0);
		}
		for (int t = 0; t < 713; t++) {
			os.writeShort(t < pictures.size() ? t : 0);
			os.writeByte(0);
			os.writeByte(0);
		}
		for (int o = 0; o < 48; o++) {
			os.writeInt(0);
			os.writeInt(0);
			os.writeByte(0);
		}
		os.writeShort(0);
		write(0x1a1, bytes.toByteArray());
		for (Map.Entry<Integer, List<String>> g : groups.entrySet()) {
			write(0x1a2 + g.getKey(), tileGroup(g.getValue()));
		}
	}

	static byte[] tileGroup(List<String> lines) throws IOException {
		List<String[]> frames = new ArrayList<String[]>();
		List<String[]> anims = new ArrayList<String[]>();
		byte[] used = new byte[(713 + 7) / 8];
		int usedCount = 0;
		for (String line : lines) {
			String[] f = line.split("\\s+");
			String[] parts = new String[f.length - 1];
			System.arraycopy(f, 1, parts, 0, parts.length);
			(f[0].equals("frame") ? frames : anims).add(parts);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bytes);
		os.writeShort(frames.size());
		for (String[] frame : frames) {
			os.writeByte(frame.length);
			for (String part : frame) {
				String[] p = part.split("[@,]");
				int t = Integer.parseInt(p[0]);
				if ((used[t / 8] & 1 << t % 8) == 0) {
					used[t / 8] |= 1 << t % 8;
					usedCount++;
				}
				os.writeShort(t);
				os.writeShort(Integer.parseInt(p[1]));
				os.writeShort(Integer.parseInt(p[2]));
			}
		}
		os.writeShort(0);
		os.writeShort(anims.size());
		for (String[] anim : anims) {
			os.writeByte(anim.length);
			for (String part : anim) {
				String[] p = part.split("/");
				os.writeShort(Integer.parseInt(p[0]));
				os.writeShort(Integer.parseInt(p[1]) / 10);
			}
		}
		os.writeByte(1);
		os.writeShort(713);
		os.writeShort(usedCount);
		os.write(used);
		os.writeByte(0);
		return bytes.toByteArray();
	}

	/**
	 * locales.txt: "NAME GROUP DISPLAY NAME"; strings.NAME.txt: "ID TEXT" per string (\n and \v
	 * escapes); the picture line "ID W H COLOUR =ID" of pictures.txt is built here, labelled with the
	 * string of the same ID, which it replaces.
	 */
	static void strings() throws IOException {
		String title = null;
		for (String line : lines("pictures.txt")) {
			if (line.contains("=")) {
				title = line.trim();
			}
		}
		String[] t = title.split("\\s+");
		for (String locale : lines("locales.txt")) {
			String[] l = locale.trim().split("\\s+", 3);
			Map<Integer, byte[]> entries = new LinkedHashMap<Integer, byte[]>();
			Map<Integer, String> texts = new LinkedHashMap<Integer, String>();
			for (String line : lines("strings." + l[0] + ".txt")) {
				String[] f = line.split(" ", 2);
				String text = f[1].replace("\\n", "\n").replace("\\v", "\u000b");
				texts.put(Integer.parseInt(f[0], 16), text);
				entries.put(Integer.parseInt(f[0], 16), text.getBytes(StandardCharsets.UTF_8));
			}
			int id = Integer.parseInt(t[0], 16);
			entries.put(id, png(box(Integer.parseInt(t[1]), Integer.parseInt(t[2]), Integer.parseInt(t[3], 16),
					texts.get(Integer.parseInt(t[4].substring(1), 16)))));
			write(Integer.parseInt(l[1]), group(entries));
		}
	}

	/**
	 * levels.txt, per level: "level LEVEL_ID TRIGGER_ID", the map rows ('#' wall, '=' platform, '.'
	 * open), then "start COL ROW", "enemy COL ROW left|right", and the start trigger's steps: "say
	 * SPEAKER STRING_ID", "black MS", "reach COL", "end".
	 */
	static void levels() throws IOException {
		List<String> src = lines("levels.txt");
		List<String> level = null;
		for (String line : src) {
			if (line.startsWith("level")) {
				if (level != null) {
					level(level);
				}
				level = new ArrayList<String>();
			}
			level.add(line.trim());
		}
		level(level);
	}

	static void level(List<String> src) throws IOException {
		String[] head = src.get(0).split("\\s+");
		List<String> rows = new ArrayList<String>();
		List<int[]> enemies = new ArrayList<int[]>();
		ByteArrayOutputStream script = new ByteArrayOutputStream();
		int steps = 0;
		int startCol = 0;
		int startRow = 0;
		for (String line : src.subList(1, src.size())) {
			String[] f = line.split("\\s+");
			if (f[0].equals("start")) {
				startCol = Integer.parseInt(f[1]);
				startRow = Integer.parseInt(f[2]);
			} else if (f[0].equals("enemy")) {
				enemies.add(new int[] { f[3].equals("left") ? 1 : 0, Integer.parseInt(f[1]), Integer.parseInt(f[2]) });
			} else if (f[0].equals("say")) {
				script.write(new byte[] { 4, 2, (byte) Integer.parseInt(f[1]) });
				writeShort(script, Integer.parseInt(f[2], 16));
				steps++;
			} else if (f[0].equals("black")) {
				script.write(new byte[] { 3, 29 });
				writeShort(script, Integer.parseInt(f[1]));
				steps++;
			} else if (f[0].equals("reach")) {
				script.write(new byte[] { 3, 1 });
				writeShort(script, Integer.parseInt(f[1]));
				steps++;
			} else if (f[0].equals("end")) {
				script.write(new byte[] { 1, 3 });
				steps++;
			} else {
				rows.add(line);
			}
		}
		int cols = rows.get(0).length();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bytes);
		os.writeBoolean(false);
		// No cells of the level's own: WALL and OPEN are the fixed cells after base index 0.
		os.writeByte(0);
		os.writeShort(cols);
		os.writeShort(rows.size());
		for (String row : rows) {
			for (char c : row.toCharArray()) {
				os.writeByte(c == '.' ? OPEN : WALL);
			}
		}
		os.writeShort(cols);
		os.writeShort(rows.size());
		for (int r = 0; r < rows.size(); r++) {
			for (int c = 0; c < cols; c++) {
				char cell = rows.get(r).charAt(c);
				boolean top = r == 0 || rows.get(r - 1).charAt(c) == '.';
				os.writeByte(cell == '.' ? -1 : cell == '=' ? 2 : top ? 0 : 1);
			}
		}
		// Two types of kind 1 on the enemy body type 0, facing right and left; their range is the
		// view plus their size.
		os.writeByte(2);
		os.write(new byte[] { 1, 0, 2, 3, 0, -1, -1 });
		os.write(new byte[] { 1, (byte) 0x80, 2, 3, 1, -1, -1 });
		os.writeShort(enemies.size());
		for (int[] e : enemies) {
			os.writeByte(e[0]);
			os.writeShort(e[1] * 24 + 1);
			os.writeShort(e[2] * 24 + 2);
		}
		os.writeShort(1);
		os.writeByte(0);
		os.writeShort(startCol);
		os.writeShort(startRow);
		write(Integer.parseInt(head[1], 16), bytes.toByteArray());

		ByteArrayOutputStream triggers = new ByteArrayOutputStream();
		DataOutputStream ts = new DataOutputStream(triggers);
		ts.writeByte(1);
		ts.writeShort(1);
		ts.writeBoolean(false);
		ts.writeByte(0);
		ts.writeByte(steps);
		ts.write(script.toByteArray());
		write(Integer.parseInt(head[2], 16), triggers.toByteArray());
	}

	static void writeShort(ByteArrayOutputStream os, int v) {
		os.write(v >> 8);
		os.write(v);
	}

	/** sounds.txt: "ID NOTE NOTE ..." makes a MIDI file of those notes, a quarter second each. */
	static void sounds() throws IOException {
		for (String line : lines("sounds.txt")) {
			String[] f = line.trim().split("\\s+");
			ByteArrayOutputStream track = new ByteArrayOutputStream();
			track.write(new byte[] { 0, (byte) 0xC0, 80 });
			for (int i = 1; i < f.length; i++) {
				int note = Integer.parseInt(f[i]);
				track.write(new byte[] { 0, (byte) 0x90, (byte) note, 100, 48, (byte) 0x80, (byte) note, 0 });
			}
			track.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(bytes);
			os.writeBytes("MThd");
			os.writeInt(6);
			os.writeShort(0);
			os.writeShort(1);
			os.writeShort(96);
			os.writeBytes("MTrk");
			os.writeInt(track.size());
			os.write(track.toByteArray());
			write(Integer.parseInt(f[0], 16), bytes.toByteArray());
		}
	}
}
