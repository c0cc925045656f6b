package game;

import javax.microedition.lcdui.Graphics;

// STUB: to be written (engine issue).
public final class TextRenderer {
    public int cellSize = 10;
    public byte spacing;

    public final short[][] layout(char[] text, int width) {
        return new short[0][];
    }

    public final void drawText(Graphics g, char[] text, int x, int y, int w, int h, int anchor) {
    }

    public final void drawText(Graphics g, String text, int x, int y, int w, int h, int anchor) {
    }

    public final void drawText(Graphics g, String text, int x, int y, int anchor) {
    }

    public final void drawScrollingText(Graphics g, char[] text, short[][] rows, int x, int y, int w, int step, int firstRow, int rowCount) {
    }

    public final void start(long time) {
    }

    public final void setText(String text, int x, int y, int w, int h, int anchor) {
    }

    public final void skip(long time) {
    }

    public final boolean drawFade(Graphics g, long time) {
        return false;
    }
}
