package game;

import javax.microedition.lcdui.Graphics;

// STUB: to be written (player issue).
public final class Avatar extends Entity {
    public int life;
    public byte weapon;
    public byte facing;
    public boolean busy;
    public byte playerFlag;
    public int healthWidth;
    public int[] lastPos = new int[2];
    public byte powerKind;

    public final void reset() {
    }

    public final void setPosition(int x, int y) {
        setX(x);
        setY(y);
    }

    public final void step(long time) {
    }

    public final void update(long time) {
    }

    public final void render(Graphics g, long now, int viewX, int viewY) {
    }

    public final void moveRight(long time) {
    }

    public final void moveLeft(long time) {
    }

    public final void moveUp(long time) {
    }

    public final void moveDown(long time) {
    }

    public final void releaseRight(long time) {
    }

    public final void releaseLeft(long time) {
    }

    public final void releaseUp(long time) {
    }

    public final void releaseDown(long time) {
    }

    public final void stop(long time) {
    }

    public final void fire(long time) {
    }

    public final void useItem(long time) {
    }

    public final void dash(long time) {
    }

    public final void bounce(int life) {
    }

    public final void addScore(int points) {
    }

    public final void activatePower(byte kind) {
    }

    public final void setPowerTimer(byte kind, int rounds) {
    }

    public final int getAmmo() {
        return 0;
    }

    public final boolean isAiming() {
        return false;
    }

    public final int getHandX() {
        return 0;
    }

    public final int getHandY() {
        return 0;
    }
}
