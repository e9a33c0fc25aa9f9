import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text from a strip of glyphs. The id packs two resource ids: the high int names the glyph
 * image, the low int the metrics (the characters of the strip as UTF, the glyph height, then one
 * width byte per character). A high int of -1 means the device font.
 * Control characters: \n breaks a line, \u000b centres it, \f aligns it right and \u0003 blinks it
 * (ListPanel reads those three at a line start), \u0002 is a one-pixel space.
 */
public final class BitmapFont {

	private Font font;
	private Sprite glyphs;
	private String charset;
	private int[] glyphX;
	private byte[] glyphWidth;
	private int height;

	public BitmapFont(long id) {
		int imageId = (int) (id >> 32);
		if (imageId == -1) {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			height = font.getHeight();
			return;
		}
		try {
			glyphs = new Sprite(Sprite.loadResourceBytes(imageId));
			DataInputStream in = Sprite.openResource((int) id);
			charset = in.readUTF();
			height = in.readUnsignedByte();
			glyphX = new int[charset.length()];
			glyphWidth = new byte[charset.length()];
			int x = 0;
			for (int i = 0; i < glyphX.length; i++) {
				glyphX[i] = x;
				glyphWidth[i] = in.readByte();
				x += glyphWidth[i];
			}
			in.close();
		} catch (Exception ex) {
		}
	}

	public int getHeight() {
		return height;
	}

	public int lineHeight() {
		return height + 1;
	}

	public int charWidth(char c) {
		switch (c) {
		case '\u000b':
		case '\f':
		case '\u0003':
		case '\n':
			return 0;
		case '\u0002':
			return 1;
		}
		if (font != null) {
			return font.charWidth(c);
		}
		return glyphWidth[glyphIndex(c)];
	}

	// Characters missing from the strip are drawn as its last glyph.
	private int glyphIndex(char c) {
		int i = charset.indexOf(c);
		return i < 0 ? charset.length() - 1 : i;
	}

	public int stringWidth(String s) {
		return charsWidth(s.toCharArray(), 0, s.length());
	}

	private int charsWidth(char[] chars, int start, int len) {
		int w = 0;
		for (int i = start; i < start + len; i++) {
			w += charWidth(chars[i]);
		}
		return w;
	}

	/**
	 * Breaks text at \n and wraps it at spaces to width. Returns the characters, then the start,
	 * length and width of each line.
	 */
	public char[][] wrapText(String text, int width) {
		char[] chars = text.toCharArray();
		Vector lines = new Vector();
		int start = 0;
		int lineWidth = 0;
		int space = -1;
		for (int i = 0; i <= chars.length; i++) {
			if (i == chars.length || chars[i] == '\n') {
				if (i > start || i < chars.length || lines.isEmpty()) {
					lines.addElement(new int[] { start, i - start, lineWidth });
				}
				start = i + 1;
				lineWidth = 0;
				space = -1;
				continue;
			}
			if (chars[i] == ' ') {
				space = i;
			}
			lineWidth += charWidth(chars[i]);
			if (lineWidth > width && i > start) {
				int end = space > start ? space : i;
				lines.addElement(new int[] { start, end - start, charsWidth(chars, start, end - start) });
				start = space > start ? space + 1 : i;
				lineWidth = charsWidth(chars, start, i + 1 - start);
				space = -1;
			}
		}
		int count = lines.size();
		char[][] result = { chars, new char[count], new char[count], new char[count] };
		for (int i = 0; i < count; i++) {
			int[] line = (int[]) lines.elementAt(i);
			result[1][i] = (char) line[0];
			result[2][i] = (char) line[1];
			result[3][i] = (char) line[2];
		}
		return result;
	}

	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		drawChars(g, s.toCharArray(), x, y, anchor);
	}

	public void drawChars(Graphics g, char[] chars, int x, int y, int anchor) {
		draw(g, chars, 0, chars.length, x, y, anchor);
	}

	public void drawLine(Graphics g, char[] chars, int start, int len, int x, int y, int clipX, int clipY,
			int clipW, int clipH, int anchor) {
		g.setClip(clipX, clipY, clipW, clipH);
		draw(g, chars, start, len, x, y, anchor);
	}

	private void draw(Graphics g, char[] chars, int start, int len, int x, int y, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= charsWidth(chars, start, len) >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= charsWidth(chars, start, len);
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= height;
		}
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.setColor(0xFFFFFF);
		if (font != null) {
			g.setFont(font);
		}
		for (int i = start; i < start + len; i++) {
			char c = chars[i];
			int w = charWidth(c);
			if (c > ' ') {
				if (font != null) {
					g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
				} else {
					int glyph = glyphIndex(c);
					g.setClip(cx, cy, cw, ch);
					g.clipRect(x, y, w, height);
					glyphs.draw(g, x - glyphX[glyph], y);
				}
			}
			x += w;
		}
		g.setClip(cx, cy, cw, ch);
	}
}
