package game;

import javax.microedition.lcdui.Graphics;

/**
 * A shot: a small rect moving speedX fixed units an update, or the player's instant hit, which
 * stays where it lands for a while. GameWorld checks what it hits after each update.
 */
public final class Sprite extends Entity {
    /** 0 the player's shot, 1 an enemy's (it hits the player). */
    public byte spriteMode;
    /** The impact effect: 10 for the instant hit, 0 for a moving shot. */
    public byte effectKind;
    /** How long the instant hit stays, in ms. */
    private int delay;

    public Sprite() {
        width = 4;
        height = 2;
    }

    public final void launch(int x, int y, int speed, int animDelay, byte anim) {
        place(x, y, anim);
        speedX = speed;
        effectKind = 0;
    }

    public final void moveTo(int x, int y, int animDelay, int anim) {
        place(x, y, anim);
        speedX = 0;
        effectKind = 10;
        delay = animDelay;
        // Stamped by the first update, so the hit lives through at least one.
        startTime = -1;
    }

    private void place(int x, int y, int anim) {
        setX(x);
        setY(y);
        // Only anim 1 makes an enemy shot; any other value makes a player's shot.
        spriteMode = (byte) (anim == 1 ? 1 : 0);
        active = true;
    }

    public final void update(long time) {
        if (effectKind == 10) {
            // A negative startTime means no update has run since moveTo.
            if (startTime < 0) {
                startTime = time;
            } else if (time - startTime >= delay) {
                active = false;
            }
        }
        // The instant hit has speedX 0, so this move leaves it where it landed.
        xFixed += speedX;
    }

    public final byte getDirection() {
        // 1 when moving left, 0 when moving right or standing still.
        return (byte) (speedX < 0 ? 1 : 0);
    }

    public final void render(Graphics g, long now, int viewX, int viewY) {
        // Yellow for the player's shot, red for an enemy's.
        g.setColor(spriteMode == 0 ? 0xffff00 : 0xff0000);
        g.fillRect(getLeft() - viewX, getTop() - viewY, width, height);
    }
}
