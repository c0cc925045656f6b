package game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// STUB: to be written (engine issue).
public final class SpriteSheet {
    public SpriteSheet(String name) throws IOException {
    }

    public final void drawTimed(Graphics g, int anim, long time, int x, int y, boolean loop) {
    }

    public final void drawFrame(Graphics g, int frame, int x, int y, byte dir) {
    }

    public final int drawAnimated(Graphics g, int anim, long elapsed, int x, int y, byte dir, boolean loop) {
        return -1;
    }

    public final void drawDirectional(Graphics g, int frame, int x, int y, byte dir) {
    }

    public final int pickFrame(int i, int anim) {
        return 0;
    }

    public final int frameWidth(int frame) {
        return 0;
    }

    public final void draw(Graphics g, int x, int y, int frame, int flags) {
    }

    public final byte flagOf(int frame) {
        return 0;
    }
}
