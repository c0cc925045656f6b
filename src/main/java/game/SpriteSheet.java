package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into frames, with timed animations over them. NAME.spr beside NAME.png holds
 * the frame count; per frame x, y, w, h, anchorX, anchorY (shorts) and a tile type byte; the
 * animation count; per animation a step count and per step a frame and a duration in ms.
 */
public final class SpriteSheet {
    private final Image image;
    /** Six shorts a frame: x, y, w, h, anchorX, anchorY. */
    private final short[] frames;
    private final byte[] flags;
    /** Per animation: frame, duration pairs. */
    private final short[][] anims;

    public SpriteSheet(String name) throws IOException {
        // Both files come through ResourceLoader, so no MIDlet is needed to find them.
        byte[] png = ResourceLoader.getInstance().readBytes(name + ".png");
        image = Image.createImage(png, 0, png.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getInstance().readBytes(name + ".spr")));
        // DataInputStream reads the shorts big-endian.
        int count = in.readShort();
        frames = new short[count * 6];
        flags = new byte[count];
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 6; j++) {
                frames[i * 6 + j] = in.readShort();
            }
            flags[i] = in.readByte();
        }
        anims = new short[in.readShort()][];
        for (int i = 0; i < anims.length; i++) {
            // The step count is a signed byte, so an animation holds at most 127 steps.
            short[] steps = anims[i] = new short[in.readByte() * 2];
            for (int j = 0; j < steps.length; j++) {
                steps[j] = in.readShort();
            }
        }
        in.close();
    }

    public final void drawTimed(Graphics g, int anim, long time, int x, int y, boolean loop) {
        drawAnimated(g, anim, time, x, y, (byte) 0, loop);
    }

    /**
     * Returns the step drawn, or -1 once a non-looping animation has run its length; the last
     * frame stays drawn then.
     */
    public final int drawAnimated(Graphics g, int anim, long elapsed, int x, int y, byte dir, boolean loop) {
        short[] steps = anims[anim];
        if (loop) {
            // Looping wraps elapsed into one run. With steps of 100 and 100 the total is 200, and
            // 350 wraps to 150. A total of 0 makes the long remainder throw ArithmeticException.
            int total = 0;
            for (int i = 1; i < steps.length; i += 2) {
                total += steps[i];
            }
            elapsed %= total;
        }
        int step = -1;
        // Each step's duration is subtracted until elapsed goes negative. With 100 and 100, 150
        // goes negative at step 1. At 200 it never goes negative, so step stays -1.
        for (int i = 0; i < steps.length; i += 2) {
            elapsed -= steps[i + 1];
            if (elapsed < 0) {
                step = i >> 1;
                break;
            }
        }
        // Step -1 draws the last step's frame, found at steps.length - 2.
        drawFrame(g, steps[step < 0 ? steps.length - 2 : step << 1], x, y, dir);
        return step;
    }

    /**
     * Places the frame's anchor at (x, y); dir 1 mirrors the frame around the anchor.
     */
    public final void drawFrame(Graphics g, int frame, int x, int y, byte dir) {
        int f = frame * 6;
        // Mirrored, the anchor sits anchorX from the right edge. With w 16, anchorX 4 and x 100,
        // the left edge is 96 unmirrored and 100 - 16 + 4 = 88 mirrored. dir << 1 turns dir 1 into
        // TRANS_MIRROR.
        blit(g, frame, dir == 1 ? x - frames[f + 2] + frames[f + 4] : x - frames[f + 4], y - frames[f + 5], dir << 1);
    }

    public final void drawDirectional(Graphics g, int frame, int x, int y, byte dir) {
        // The two directions' frames sit side by side; dir adds 1 to reach the second, which is
        // drawn unmirrored.
        drawFrame(g, frame + dir, x, y, (byte) 0);
    }

    public final int pickFrame(int i, int anim) {
        // i is a step index; the step's frame sits in the even slot.
        return anims[anim][i << 1];
    }

    public final int frameWidth(int frame) {
        return frames[frame * 6 + 2];
    }

    /**
     * A tile: top-left at (x, y). Flags 1 mirror and 2 flip vertically map to TRANS_MIRROR (2)
     * and TRANS_MIRROR_ROT180 (1); both together are TRANS_ROT180 (3).
     */
    public final void draw(Graphics g, int x, int y, int frame, int flags) {
        blit(g, frame, x, y, (flags & 1) << 1 | flags >> 1);
    }

    public final byte flagOf(int frame) {
        return flags[frame];
    }

    private void blit(Graphics g, int frame, int x, int y, int transform) {
        int f = frame * 6;
        // drawRegion puts the top-left of the transformed region at (x, y).
        g.drawRegion(image, frames[f], frames[f + 1], frames[f + 2], frames[f + 3], transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
