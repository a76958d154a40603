/*
 * Draws and measures text in two bitmap fonts that share one static strips array, so load() must
 * run before any draw, measure or lineHeight call. A character becomes a glyph index by a linear
 * search of the font's code table. That index gives the glyph's x offset and width in the strip:
 * drawString copies that region and moves right by the width, and measure adds up the widths. The
 * static helpers pick an instance through font(), where any number other than 0 means the second
 * font.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The bitmap fonts of CharacterTables. Font 0 holds the capitals, font 1 the larger set; each
 * font is one strip image with glyph i at x = offset[i], length[i] pixels wide. Characters that
 * are not in a font's table are skipped.
 */
final class TextRenderer {

    static final TextRenderer mainFont = new TextRenderer(0, CharacterTables.charCodes,
            CharacterTables.charOffsets, CharacterTables.charLengths);
    static final TextRenderer dialogFont = new TextRenderer(1, CharacterTables.charCodesExtended,
            CharacterTables.codeOffsets, CharacterTables.codeLengths);

    // pixels between two lines of text
    private static final int LEADING = 2;

    /**
     * Indexed by each instance's font number and null until load() fills it.
     */
    private static final Image[] strips = new Image[2];

    private final int font;
    private final short[] codes;
    private final short[] offsets;
    private final byte[] lengths;

    private TextRenderer(int font, short[] codes, short[] offsets, byte[] lengths) {
        this.font = font;
        this.codes = codes;
        this.offsets = offsets;
        this.lengths = lengths;
    }

    static void load() {
        strips[0] = ImageLoader.load("/font_0.png");
        strips[1] = ImageLoader.load("/font_1.png");
    }

    static TextRenderer font(int font) {
        return font == 0 ? mainFont : dialogFont;
    }

    /**
     * Returns the first matching index or -1, so if a code appears twice only its first glyph is
     * ever used.
     */
    private int glyph(char c) {
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == c) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Each glyph is copied at the strip's full height with its top-left corner at the running x.
     * For example, widths 5 and 7 put the second glyph at x+5. Unknown characters neither draw nor
     * advance x.
     */
    final void drawString(Graphics g, int x, int y, String text) {
        for (int i = 0; i < text.length(); i++) {
            int glyph = glyph(text.charAt(i));
            if (glyph >= 0) {
                g.drawRegion(strips[font], offsets[glyph], 0, lengths[glyph], strips[font].getHeight(),
                        Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
                x += lengths[glyph];
            }
        }
    }

    /**
     * Reads chars[start] through chars[start+length-1] and adds zero for unknown characters, the
     * same skip drawString makes, so the result matches the drawn width.
     */
    final int measure(char[] chars, int start, int length) {
        int width = 0;
        for (int i = start; i < start + length; i++) {
            int glyph = glyph(chars[i]);
            width += glyph >= 0 ? lengths[glyph] : 0;
        }
        return width;
    }

    static void drawString(Graphics g, int x, int y, String text, int font) {
        font(font).drawString(g, x, y, text);
    }

    static int stringWidth(String text, int font) {
        return font(font).measure(text.toCharArray(), 0, text.length());
    }

    /**
     * Indexes strips directly instead of going through font(), so only 0 and 1 are valid here.
     */
    static int lineHeight(int font) {
        return strips[font].getHeight() + LEADING;
    }
}
