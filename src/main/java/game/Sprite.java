package game;

import javax.microedition.lcdui.Graphics;

// STUB: to be written (engine issue).
public final class Sprite extends Entity {
    public byte spriteMode;
    public byte effectKind;

    public final void launch(int x, int y, int speed, int animDelay, byte anim) {
    }

    public final void moveTo(int x, int y, int animDelay, int anim) {
    }

    public final void update(long time) {
    }

    public final byte getDirection() {
        return 0;
    }

    public final void render(Graphics g, long now, int viewX, int viewY) {
    }
}
