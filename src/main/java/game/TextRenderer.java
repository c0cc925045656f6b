package game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * White text in the system font, laid out in rows of {start, length}. It also keeps the
 * typewriter panel of the dialogue intro: one more character every 40 ms, then a hold of 1.5 s.
 */
public final class TextRenderer {
    private static final int CHAR_MS = 40;
    private static final int HOLD_MS = 1500;
    /** The horizontal anchor bits: HCENTER, LEFT and RIGHT. */
    private static final int H_BITS = Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT;

    private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public int cellSize = font.getHeight();
    public byte spacing;

    private char[] fadeText;
    private short[][] fadeRows;
    private int fadeX;
    private int fadeY;
    private int fadeW;
    private int fadeH;
    private int fadeAnchor;
    /** When the first character showed; a skip moves it back so all shows at once. */
    private long fadeStart;

    /**
     * Rows end at '\n' or at the last space that fits the width; a word longer than the width is
     * cut. Every row takes at least one character, so a width of 0 still ends.
     */
    public final short[][] layout(char[] text, int width) {
        Vector rows = new Vector();
        int start = 0;
        // Empty text gives no rows. A trailing '\n' adds no empty row.
        while (start < text.length) {
            int end = start;
            int space = -1;
            int used = 0;
            while (end < text.length && text[end] != '\n') {
                if (text[end] == ' ') {
                    space = end;
                }
                used += font.charWidth(text[end]);
                // end stops on the first character that does not fit.
                if (used > width) {
                    break;
                }
                end++;
            }
            // Past the '\n', or past the space the row breaks at.
            int next = end + 1;
            // The row stopped on a character that does not fit, not at a '\n' or the text's end.
            if (end < text.length && text[end] != '\n') {
                // A space at start would leave an empty row, so only a later space counts. The
                // space itself is dropped. For "aaa bbb ccc" at the width of "aaa bbb ", 'c' at 8
                // overflows and the row breaks at the space at 7, giving 0+7.
                if (space > start) {
                    end = space;
                    next = space + 1;
                } else {
                    // With no space the word is cut at the overflow. If not even one character
                    // fits, one is taken anyway so start always moves on.
                    next = end = Math.max(end, start + 1);
                }
            }
            rows.addElement(new short[] {(short) start, (short) (end - start)});
            start = next;
        }
        short[][] result = new short[rows.size()][];
        rows.copyInto(result);
        return result;
    }

    public final void drawText(Graphics g, char[] text, int x, int y, int w, int h, int anchor) {
        drawBox(g, text, layout(text, w), x, y, w, h, anchor, text.length);
    }

    public final void drawText(Graphics g, String text, int x, int y, int w, int h, int anchor) {
        drawText(g, text.toCharArray(), x, y, w, h, anchor);
    }

    public final void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(0xffffff);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws rowCount rows from firstRow, plus the one partly shown below them, each centred in w.
     * Rows are one cellSize + spacing apart; step (1 from every caller) changes nothing.
     */
    public final void drawScrollingText(Graphics g, char[] text, short[][] rows, int x, int y, int w, int step, int firstRow, int rowCount) {
        drawRows(g, text, rows, firstRow, firstRow + rowCount + 1, x + (w >> 1), y, Graphics.HCENTER, text.length);
    }

    public final void start(long time) {
        fadeStart = time;
    }

    public final void setText(String text, int x, int y, int w, int h, int anchor) {
        fadeText = text.toCharArray();
        fadeRows = layout(fadeText, w);
        fadeX = x;
        fadeY = y;
        fadeW = w;
        fadeH = h;
        fadeAnchor = anchor;
    }

    public final void skip(long time) {
        // The start moves back by the whole typing time, so every character shows at once and the
        // hold counts from now. For "abcd" skipped at 40, the start becomes 40 - 160 = -120.
        fadeStart = time - fadeText.length * CHAR_MS;
    }

    /**
     * Returns false once all the text has shown and stayed for the hold.
     */
    public final boolean drawFade(Graphics g, long time) {
        // The limit is the characters typed so far: 100 ms after start gives 2.
        drawBox(g, fadeText, fadeRows, fadeX, fadeY, fadeW, fadeH, fadeAnchor, (int) ((time - fadeStart) / CHAR_MS));
        // For 4 characters this stays true until 4 * 40 + 1500 = 1660 ms after start.
        return time - fadeStart < fadeText.length * CHAR_MS + HOLD_MS;
    }

    /**
     * The rows aligned in the box by the anchor's bits; only the characters before limit show.
     */
    private void drawBox(Graphics g, char[] text, short[][] rows, int x, int y, int w, int h, int anchor, int limit) {
        // The last row has no spacing after it. With 2 rows, cell 12, spacing 2 and h 40, free is
        // 40 - 28 + 2 = 14. Text taller than the box gives a negative free and moves up.
        int free = h - rows.length * (cellSize + spacing) + spacing;
        if ((anchor & Graphics.VCENTER) != 0) {
            y += free >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += free;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x += w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += w;
        }
        // Only the horizontal bits pass on; y already stands at the first row's top.
        drawRows(g, text, rows, 0, rows.length, x, y, anchor & H_BITS, limit);
    }

    private void drawRows(Graphics g, char[] text, short[][] rows, int first, int end, int x, int y, int anchor, int limit) {
        g.setFont(font);
        g.setColor(0xffffff);
        // i < rows.length keeps the extra, partly shown row of drawScrollingText in bounds past
        // the last row.
        for (int i = first; i < end && i < rows.length; i++) {
            // A row before the first (a text shorter than its panel scrolls below 0) takes its line blank
            int length = i < 0 ? 0 : Math.min(rows[i][1], limit - rows[i][0]);
            // A row wholly past limit gets a length of 0 or less; it draws nothing but still takes
            // its line.
            if (length > 0) {
                g.drawChars(text, rows[i][0], length, x, y, Graphics.TOP | anchor);
            }
            y += cellSize + spacing;
        }
    }
}
