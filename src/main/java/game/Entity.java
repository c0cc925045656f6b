package game;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every object on the map. The position is kept in 10-bit fixed point: xFixed is x << 10
 * and yFixed is y << 10, with x the centre and y the bottom edge.
 */
public abstract class Entity {
    public int xFixed;
    public int yFixed;
    public int width;
    public int height;
    public boolean active;
    /** Link of the list the entity is kept in (SpritePool's list of sprites in use). */
    public Entity next;
    /** Time of the last setState. */
    public long startTime;
    public byte phase;
    public int frame;
    /** 0 animated, 1 one frame, 2 one frame per direction. */
    public byte drawMode;
    /** True loops the animation, false plays it once. */
    public boolean loop;
    public int animStatus;
    public boolean animDone;
    /** Step per update in fixed units, for the entities that move themselves. */
    public int speedX;
    public int speedY;

    public final int getX() {
        // The shift floors, also below 0: xFixed 5120 gives 5, -1 gives -1.
        return xFixed >> 10;
    }

    public final int getY() {
        return yFixed >> 10;
    }

    public final void setX(int x) {
        // Any fraction of the old position is lost.
        xFixed = x << 10;
    }

    public final void setY(int y) {
        yFixed = y << 10;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public final int getLeft() {
        // Width 20 at x 100 spans 90 to 110; an odd width puts the extra pixel on the right.
        return getX() - (getWidth() >> 1);
    }

    public final int getTop() {
        return getY() - getHeight();
    }

    public final int getRight() {
        return getLeft() + getWidth();
    }

    public final int getBottom() {
        return getY();
    }

    public final void setState(byte newPhase, long time) {
        phase = newPhase;
        startTime = time;
    }

    public final void setAnim(byte newDrawMode, int newFrame, boolean loop) {
        drawMode = newDrawMode;
        frame = newFrame;
        this.loop = loop;
        animStatus = 0;
        animDone = false;
    }

    public final void stopMoving() {
        speedX = 0;
        speedY = 0;
    }

    public abstract void render(Graphics g, long now, int viewX, int viewY);
}
