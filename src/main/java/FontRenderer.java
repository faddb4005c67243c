import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text on the MIDP system font. A backslash and a digit in a text switch the palette (0 white,
 * 1 black) and take no room.
 */
final class FontRenderer {
	private static final int[] PALETTES = { 0xFFFFFF, 0x000000 };
	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Static, so every renderer shares it: prepare on any instance overwrites it.
	 */
	private static int textWidth = 0;
	/**
	 * A colour code changes this field, so its colour carries into the next line and the next call
	 * until setPalette.
	 */
	private int palette = 0;

	/**
	 * Measures a text for getTextWidth.
	 */
	final void prepare(String text) {
		textWidth = widthOf(text, 0, text.length());
	}

	static int getTextWidth() {
		return textWidth;
	}

	static int getLineHeight() {
		return font.getHeight();
	}

	final void setPalette(int palette) {
		this.palette = palette;
	}

	/**
	 * A backslash at the end, or before a non-digit, is an ordinary character and is drawn.
	 */
	private static boolean isCode(String text, int i) {
		return text.charAt(i) == '\\' && i + 1 < text.length() && text.charAt(i + 1) >= '0'
				&& text.charAt(i + 1) <= '9';
	}

	private static int widthOf(String text, int from, int to) {
		int width = 0;
		for (int i = from; i < to; i++) {
			if (isCode(text, i)) {
				i++;
			} else {
				width += font.charWidth(text.charAt(i));
			}
		}
		return width;
	}

	/**
	 * Breaks the text from start at spaces into lines no wider than width. Returns [0] the number
	 * of characters to reveal, [1] the number of lines, then the end of each line in the text.
	 */
	final short[] wrapText(String text, int width, int start) {
		// Two header slots plus one end per character, which bounds the line count because every
		// line holds at least one character.
		short[] ends = new short[text.length() + 2];
		int lines = 0, shown = 0, lineStart = start, lastSpace = -1;
		for (int i = start; i < text.length(); i++) {
			if (isCode(text, i)) {
				i++;
				continue;
			}
			shown++;
			if (text.charAt(i) == ' ') {
				lastSpace = i;
			}
			// The line is measured again from lineStart for each character. i > lineStart keeps
			// one character per line, so a character wider than width still moves on.
			if (widthOf(text, lineStart, i + 1) > width && i > lineStart) {
				// break after the last space of the line, else inside the word
				int end = lastSpace > lineStart ? lastSpace + 1 : i;
				ends[2 + lines++] = (short) end;
				lineStart = end;
				lastSpace = -1;
			}
		}
		// The last line always ends at the text's end, so an empty text still gives one line.
		ends[2 + lines++] = (short) text.length();
		short[] result = new short[2 + lines];
		System.arraycopy(ends, 2, result, 2, lines);
		result[0] = (short) shown;
		result[1] = (short) lines;
		return result;
	}

	/**
	 * Draws at most maxLines of the wrapped text with only its first shown characters; the anchor
	 * places the block as Graphics anchors do.
	 */
	final void drawWrappedText(Graphics g, String text, short[] lines, int x, int y, int shown, int maxLines,
			int anchor) {
		// Lines past maxLines are not drawn.
		int count = lines[1] < maxLines ? lines[1] : maxLines;
		int lineHeight = getLineHeight();
		int top = y;
		if ((anchor & Graphics.VCENTER) != 0) {
			// The whole block is centred by its line count: 3 lines of height 12 start 18 above y.
			top = y - count * lineHeight / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			top = y - count * lineHeight;
		}
		int start = 0;
		// Counts visible characters across all lines; colour codes use none of it.
		int left = shown;
		for (int line = 0; line < count; line++) {
			int end = lines[2 + line];
			int lineX = x;
			int lineWidth = widthOf(text, start, end);
			if ((anchor & Graphics.HCENTER) != 0) {
				lineX = x - lineWidth / 2;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				lineX = x - lineWidth;
			}
			left = drawRun(g, text, start, end, lineX, top + line * lineHeight, left);
			start = end;
		}
	}

	/**
	 * Draws a single line.
	 */
	final void drawText(Graphics g, String text, int x, int y, int anchor) {
		int width = widthOf(text, 0, text.length());
		int left = x;
		if ((anchor & Graphics.HCENTER) != 0) {
			left = x - width / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			left = x - width;
		}
		int top = y;
		if ((anchor & Graphics.BOTTOM) != 0) {
			top = y - getLineHeight();
		} else if ((anchor & Graphics.VCENTER) != 0) {
			top = y - getLineHeight() / 2;
		}
		drawRun(g, text, 0, text.length(), left, top, text.length());
	}

	private int drawRun(Graphics g, String text, int from, int to, int x, int top, int left) {
		g.setFont(font);
		g.setColor(PALETTES[palette]);
		for (int i = from; i < to && left > 0; i++) {
			if (isCode(text, i)) {
				// A digit past the palettes wraps around: \2 is white, \3 black.
				palette = (text.charAt(++i) - '0') % PALETTES.length;
				g.setColor(PALETTES[palette]);
				continue;
			}
			g.drawChar(text.charAt(i), x, top, Graphics.LEFT | Graphics.TOP);
			x += font.charWidth(text.charAt(i));
			left--;
		}
		return left;
	}
}
