package game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The player. Its state is Entity's phase: 0 standing, 2 walking, 3 running, 19 hidden in a
 * doorway, 31 crouching, 33 falling, 34 hanging, 35 dashing, 39 in a dialogue, 40 climbing or a
 * takedown, 41 dying. The move keys only choose the state; step moves the player. Crouching and
 * hanging show anim 2 and 4 still, 3 and 5 while a move key is held.
 */
public final class Avatar extends Entity {
    /**
     * Clamped to 0 by update, which then starts dying.
     */
    public int life;
    public byte weapon;
    public byte facing;
    public boolean busy;
    public byte lane;
    public int healthWidth;
    public int[] lastPos = new int[2];
    public byte powerKind;

    private static SpriteSheet sheet;
    /** Rounds per weapon; weapon 0 never runs out and keeps 0. */
    private int[] ammo;
    private final int[] hang = new int[1];
    /** Time of the last stop call: stop is called every 30 ms step while its key is held. */
    private long lastStop = -60;

    /**
     * A new level starts from nothing: full life, weapon 0 and no rounds.
     */
    public final void reset() {
        life = 100;
        weapon = 0;
        powerKind = 0;
        facing = 0;
        // One slot per weapon 0 to 4, matching the % 5 cycle in stop.
        ammo = new int[5];
        width = 20;
        stand(0);
        // Full life gives a 150-wide gauge.
        update(0);
    }

    public final void setPosition(int x, int y) {
        setX(x);
        setY(y);
    }

    public final void step(long time) {
        // Riding an elevator: Unit.followPath carries the player.
        if (GameWorld.elevatorMoving) {
            return;
        }
        switch (phase) {
            case 34:
                // Anim 5 means a move key is held while hanging, so the player moves 1 px a step.
                if (frame == 5) {
                    // Along the pipe only while the same pipe is above the hands.
                    int x = getX() + (facing == 0 ? 1 : -1);
                    // The found point must equal the current top, so a pipe at another height is
                    // not followed.
                    if (GameWorld.findHangPoint(x, getTop(), hang) && hang[0] == getTop()) {
                        setX(x);
                    }
                }
                break;
            case 40:
                // A climb or takedown lasts 400 ms.
                if (time - startTime > 400) {
                    // A climb ends on the ledge; a takedown where it started.
                    if (frame == 5) {
                        setPosition(GameWorld.grabX, GameWorld.grabY);
                    }
                    stand(time);
                }
                break;
            default:
                // A dash lasts 240 ms, or until a wall stops it.
                if (phase == 35 && time - startTime > 240) {
                    stand(time);
                }
                // Pixels a step; anim 3 is the crouch-walk.
                int speed = phase == 35 ? 6 : phase == 3 ? 3 : phase == 2 ? 2 : frame == 3 ? 1 : 0;
                // Only a dash ends at a wall; walking and running keep their state against it.
                if (speed > 0 && !advance(speed) && phase == 35) {
                    stand(time);
                }
                if (!onGround()) {
                    // The fall state is entered once, since enter zeroes speedY and would undo the
                    // speed gained.
                    if (phase != 33) {
                        enter(33, 6, time);
                    }
                    // Gravity adds 1 px a step up to 12 px a step: after 12 steps the fall speed
                    // stays 12 << 10.
                    if (speedY < 12 << 10) {
                        speedY += 1 << 10;
                    }
                    yFixed += speedY;
                    if (onGround()) {
                        stand(time);
                    }
                }
                break;
        }
        // The sight is recomputed every step, so lastPos follows the player.
        if (isAiming()) {
            aim();
        }
    }

    /**
     * Keeps the gauge in step with life, and starts dying at 0.
     */
    public final void update(long time) {
        // Checking phase starts dying once, so later hits do not restart its anim or startTime.
        if (life <= 0 && phase != 41) {
            life = 0;
            enter(41, 8, time);
        }
        // Example: life 100 gives 150, life 40 gives 60.
        healthWidth = life * 3 / 2;
    }

    public final void render(Graphics g, long now, int viewX, int viewY) {
        // The sheet is loaded on first draw and shared by all players; on failure nothing is drawn
        // and loading is retried next frame.
        if (sheet == null) {
            try {
                sheet = new SpriteSheet("player");
            } catch (IOException e) {
                return;
            }
        }
        sheet.drawAnimated(g, frame, now - startTime, getX() - viewX, getY() - viewY, facing, loop);
    }

    public final void moveRight(long time) {
        walk((byte) 0, time);
    }

    public final void moveLeft(long time) {
        walk((byte) 1, time);
    }

    /**
     * Grabs a pipe or bar up to three cells above the head, else climbs a ledge one or two cells
     * high just ahead.
     */
    public final void moveUp(long time) {
        switch (phase) {
            case 19:
                stand(time);
                return;
            case 0:
            case 2:
            case 3:
                // Pipes are looked for first, so a pipe overhead wins over a ledge ahead.
                if (GameWorld.findHangPoint(getX(), getTop(), hang)) {
                    // The hands (the top) go to the hang point.
                    setY(hang[0] + 40);
                    enter(34, 4, time);
                    return;
                }
                // The probe column is one 16 px cell ahead of the centre.
                int x = getX() + (facing == 0 ? 16 : -16);
                // Tries one cell up, then two: y - 16, then y - 32.
                for (int y = getY() - 16; y >= getY() - 32; y -= 16) {
                    // A ledge is a walkable cell with open space just above it; step moves the
                    // player there when the climb ends.
                    if (GameWorld.isWalkable(x, y) && !GameWorld.isWalkable(x, y - 1)) {
                        GameWorld.grabX = x;
                        GameWorld.grabY = y;
                        enter(40, 5, time);
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    public final void moveDown(long time) {
        switch (phase) {
            case 19:
                stand(time);
                return;
            case 0:
            case 2:
            case 3:
                // Crouching starts still (anim 2); walk switches to the crouch-walk.
                enter(31, 2, time);
                return;
            default:
                return;
        }
    }

    public final void releaseRight(long time) {
        release((byte) 0, time);
    }

    public final void releaseLeft(long time) {
        release((byte) 1, time);
    }

    /**
     * Hanging lasts while Up is held, so this also drops the player a shot knocks off a pipe.
     */
    public final void releaseUp(long time) {
        if (phase == 34) {
            enter(33, 6, time);
        }
    }

    public final void releaseDown(long time) {
        if (phase == 31) {
            stand(time);
        }
    }

    /**
     * Stops walking, and takes the next weapon with rounds once per press.
     */
    public final void stop(long time) {
        release(facing, time);
        // Held, stop comes every 30 ms; a longer gap means a new press. lastStop starts at -60 so
        // a first press at time 0 counts.
        if (time - lastStop > 30) {
            // Weapon 0 always ends the loop, so it runs at most 5 times. Example: from 1 with no
            // rounds for 2 but some for 3, the next weapon is 3.
            do {
                weapon = (byte) ((weapon + 1) % 5);
            } while (weapon != 0 && ammo[weapon] == 0);
            GameWorld.redrawWeapon = true;
            GameWorld.redrawAmmo = true;
        }
        lastStop = time;
    }

    public final void fire(long time) {
        // No shot while hanging, falling, dashing, climbing, hidden or dying.
        if (!handsFree()) {
            return;
        }
        // Weapon 0 never uses rounds.
        if (weapon != 0) {
            if (ammo[weapon] == 0) {
                return;
            }
            ammo[weapon]--;
            GameWorld.redrawAmmo = true;
        }
        // Weapon 3 hits at once where the sight ends.
        if (weapon == 3) {
            aim();
            Game.world.moveSpriteTo(lastPos[0], lastPos[1], 0, 0);
        } else {
            Game.world.moveSprite(getX() + getHandX(), getY() + getHandY(), facing == 0 ? 12000 : -12000, 0, (byte) 0);
        }
    }

    /**
     * The context action: hide in an open doorway (or come out), start an elevator ahead, or take
     * down a soldier the player overlaps.
     */
    public final void useItem(long time) {
        if (phase == 19) {
            stand(time);
            return;
        }
        // Not again while riding: that would turn the elevator back.
        if (!handsFree() || GameWorld.elevatorMoving) {
            return;
        }
        Unit unit;
        // A doorway is tried first, then an elevator, then a soldier.
        if (GameWorld.tryEnterDoorway(getX(), getY())) {
            enter(19, 9, time);
        } else if (GameWorld.tryReachElevator()) {
            // Centred on the elevator, so it stays underfoot when the ride ends.
            unit = GameWorld.findElevator(facing == 0 ? getRight() : getLeft(), getY());
            setPosition(unit.getX(), GameWorld.grabY);
            stand(time);
            unit.beginPatrolStep();
        } else if ((unit = GameWorld.findSoldier()) != null && unit.action != 39) {
            if (unit.action == 40) {
                if (unit.isActing()) {
                    unit.startStrike(time);
                }
            } else if (unit.direction == facing) {
                // From behind: silent.
                unit.startRecover(time);
            } else {
                unit.startChase(time);
            }
            // Anim 10 is not 5, so when step ends this state the player stays where it started.
            enter(40, 10, time);
        }
    }

    public final void dash(long time) {
        switch (phase) {
            case 0:
            case 2:
            case 3:
                enter(35, 7, time);
                return;
            default:
                return;
        }
    }

    /**
     * A shot's hit: life changes by n and the player is knocked back a little.
     */
    public final void bounce(int n) {
        // A negative n damages; update starts dying when life reaches 0.
        life += n;
        // The knockback is 4 px against the facing.
        setX(getX() + (facing == 0 ? -4 : 4));
        update(GameWorld.getGameTime());
    }

    public final void addScore(int points) {
        Game.score += points;
    }

    public final void activatePower(byte kind) {
        // The weapon is taken whether or not it has rounds.
        weapon = kind;
    }

    public final void setPowerTimer(byte kind, int rounds) {
        // kind must be 0 to 4.
        ammo[kind] += rounds;
    }

    public final int getAmmo() {
        return ammo[weapon];
    }

    public final boolean isAiming() {
        return weapon == 3 && handsFree();
    }

    public final int getHandX() {
        return facing == 0 ? 10 : -10;
    }

    public final int getHandY() {
        // The hand is lower while crouching (lane 1): 16 px above the feet instead of 26.
        return lane == 1 ? -16 : -26;
    }

    private void walk(byte dir, long time) {
        // No turning or walking while an elevator ride is under way.
        if (GameWorld.elevatorMoving) {
            return;
        }
        switch (phase) {
            case 19:
                stand(time);
                return;
            case 0:
            case 2:
            case 3:
                // Starting or turning resets startTime, so the 600 ms run timer starts over.
                if (phase == 0 || facing != dir) {
                    enter(2, 1, time);
                } else if (phase == 2 && time - startTime > 600) {
                    // A walk held for 600 ms becomes a run.
                    setState((byte) 3, time);
                }
                break;
            case 31:
            case 34:
                // Only the still anims (2, 4) switch to their moving ones (3, 5); the phase stays.
                if (frame == 2 || frame == 4) {
                    setAnim((byte) 0, frame + 1, true);
                }
                break;
            default:
                return;
        }
        // Crouching and hanging also turn the player to the key's side.
        facing = dir;
    }

    private void release(byte dir, long time) {
        // Letting go of the old direction after turning does not stop the new walk.
        if (facing != dir) {
            return;
        }
        switch (phase) {
            case 2:
            case 3:
            case 39:
                stand(time);
                return;
            case 31:
            case 34:
                if (frame == 3 || frame == 5) {
                    setAnim((byte) 0, frame - 1, true);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Moves px along the facing. A wall ahead puts the player against it and returns false; a
     * drop ahead does not stop it.
     */
    private boolean advance(int px) {
        setX(getX() + (facing == 0 ? px : -px));
        int front = facing == 0 ? getRight() : getLeft();
        // Passes when snapToGrid holds, or when the front edge has no walkable cell at the feet
        // and no tile type 12 just above them.
        if (GameWorld.snapToGrid() || !GameWorld.isWalkable(front, getY() + 2) && !GameWorld.isTileType(front, getY() - 1, 0, (byte) 12)) {
            return true;
        }
        setX(GameWorld.grabX);
        return false;
    }

    /**
     * True when the feet rest on a floor, an elevator, a crate or a soldier (which dies), with y
     * put on it. Maps use 16 px cells.
     */
    private boolean onGround() {
        int x = getX();
        int y = getY();
        if (GameWorld.isWalkable(x, y)) {
            // Snaps the feet to the top of their cell: y 37 becomes 32.
            setY(y & ~15);
            return true;
        }
        // Floor is tried first, then an elevator, then a crate or soldier.
        Unit lift = GameWorld.findElevator(x, y);
        if (lift != null) {
            // The feet go 16 px above the elevator's y.
            setY(lift.getY() - 16);
            return true;
        }
        if (GameWorld.tryGrabItem()) {
            setY(GameWorld.grabY);
            return true;
        }
        return false;
    }

    /**
     * The sight: from the hand along the facing to a wall, or to the nearest target on the way,
     * where weapon 3 hits.
     */
    private void aim() {
        int x = getX() + getHandX();
        int y = getY() + getHandY();
        // The ray is 176 long; facing 0 aims at angle 0, facing 1 at 180.
        GameWorld.traceRay(x, y, 176, facing * 180, lastPos);
        // Each hit shortens the sight, so it ends at the nearest target. Example: hand at 100, end
        // at 200, units at 150 then 120: the end goes to 150, then to 120.
        for (int i = 0; i < Game.items.length; i++) {
            Unit unit = Game.items[i];
            int ux = unit.getX();
            // ux lies between the hand and the end when the two differences differ in sign.
            if (unit.isActing() && y > unit.getTop() && y < unit.getY() && (ux - x ^ ux - lastPos[0]) < 0) {
                lastPos[0] = ux;
            }
        }
    }

    private boolean handsFree() {
        switch (phase) {
            case 0:
            case 2:
            case 3:
            case 31:
                return true;
            default:
                return false;
        }
    }

    private void stand(long time) {
        enter(0, 0, time);
    }

    /**
     * Sets the state and its anim, with what goes with it: the crouching height and lane, the
     * pipe keeping enemies off (a bar does not), no fall speed yet. Only the die anim ends.
     */
    private void enter(int newPhase, int anim, long time) {
        setState((byte) newPhase, time);
        // Every anim loops except dying, which plays once.
        setAnim((byte) 0, anim, newPhase != 41);
        lane = (byte) (newPhase == 31 ? 1 : 0);
        height = newPhase == 31 ? 24 : 40;
        busy = newPhase == 34 && !GameWorld.hangOnBaseLayer;
        // Every new state starts with no fall speed.
        speedY = 0;
    }
}
