/*
 * Unit is one entity class whose mode picks its role: door (0), crate (1), camera (2), trigger
 * (3), mine (4), decor (5), prop (6), elevator (7), barrel (8), pickup (9) or soldier (10). Static
 * read factories parse level records from a DataInputStream and hand the values to a private start
 * method, which sets mode, action, size and starting state. Each frame, update dispatches on mode
 * to soldier phase logic, camera sweeps, overlap checks or elevator travel, and render dispatches
 * on mode to a draw method and then to any running effect. Damage enters through applyHit, which
 * can spawn pickups into Game.items, set off blasts that chain through damageNeighbours, or move
 * soldiers into strike phases. Units coordinate through GameWorld statics such as alarmActive,
 * elevatorMoving, the sequence flags and the events array, and soldier phases advance only on
 * animDone, which drawSoldier sets.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Unit extends Entity
{

	/**
	 * Camera sweep: heading is interpolated from sweepFrom to sweepTo over sweepTime, and
	 * sweepBeam swaps the two ends each time a sweep completes.
	 */
	private int sweepFrom;
	private int sweepTo;
	private int sweepTime;
	/**
	 * Beam length handed to GameWorld.traceRay; readCamera narrows the stored int to a byte.
	 */
	private byte beamLength;
	/**
	 * Time the current camera sweep began, measured on the same clock as the timestamp passed to
	 * update.
	 */
	public long sweepStart;
	/**
	 * Row index (0 or 1) into yOffsets, bossFireAnims, bossReloadAnims and the two-row anim
	 * tables, refreshed from the player's lane before firing.
	 */
	private byte lane;
	/**
	 * Column index into the three-entry soldier anim tables, so it must be 0, 1 or 2.
	 */
	private byte tier;
	/**
	 * Phase 24 waits this many milliseconds after a shot before it checks the line of fire again.
	 */
	private long cooldown;

	/**
	 * Boss shots in the current volley; updateState reloads when it reaches 3 and clears it before
	 * the next volley.
	 */
	private byte shotCount;
	/**
	 * One-shot guard for triggers and pickups, so an overlap lasting many frames acts only on its
	 * first frame.
	 */
	private boolean done;
	/**
	 * Plays of the current effect that are still left; drawEffect counts it down, and every
	 * startEffect call in this class passes 1.
	 */
	private byte bounces;

	/**
	 * Effect anchor in world coordinates, kept apart from the unit's position so the effect can
	 * still play after a mine or barrel is deactivated.
	 */
	private int effectX;
	private int effectY;
	private long effectTime;
	private byte effectFrame;
	private boolean effectActive;

	/**
	 * Role selector; update, render, applyHit, isActing, isAttackable and isFoothold all switch on
	 * it.
	 */
	public byte mode;
	/**
	 * Sub-type inside a mode, built at load as a fixed base plus the record's kind byte, e.g. 37 +
	 * kind for soldiers and 13 + kind for crates.
	 */
	public byte action;
	/**
	 * Facing: 0 is toward larger x and 1 toward smaller x, kept in step with heading 0 or 180.
	 */
	public byte direction;
	/**
	 * Remaining toughness; applyHit clamps it at 0, and a unit with 0 never counts as acting.
	 */
	public byte hitPoints;
	/**
	 * Waypoint left on the last step; its x or y is compared with the new waypoint to choose the
	 * travel direction.
	 */
	private byte prevIndex;

	/**
	 * Pickup action that dropPickup spawns; 31 means no drop.
	 */
	private byte dropKind;
	/**
	 * Half the side of the square blast area that damageNeighbours tests.
	 */
	private byte radius;

	/**
	 * Waypoints as flat (x, y) pairs: point i sits at path[2i] and path[2i + 1], so path.length >>
	 * 1 is the point count.
	 */
	private int[] path;
	/**
	 * Current target waypoint and travel step (+1 or -1), which advancePatrol and beginPatrolStep
	 * bounce between the ends of the path.
	 */
	private byte index;
	private byte step;
	/**
	 * Shows the blinking frame and caption of pickups, hints and elevators; cleared on pickup,
	 * trigger or first elevator move.
	 */
	private boolean showBubble;

	/**
	 * Aim angle in degrees passed to canAttack and traceRay; soldiers only ever use 0 or 180,
	 * while cameras sweep it.
	 */
	private int heading;
	/**
	 * End of the traced camera beam, filled by sweepBeam and drawn by drawCamera from startX,
	 * startY.
	 */
	private int endX;
	private int endY;
	/**
	 * Per-update additions to yFixed and xFixed; they are ±600 once a step has begun.
	 */
	private int verticalSpeed;
	private int horizontalSpeed;

	/**
	 * Indexed by getAlertDelay: entry 0 for levels 0 and 1, entry 1 for levels 2 to 4, entry 2 for
	 * the rest.
	 */
	public static final int[] alertDelays = {3000, 3000, 2000};

	/**
	 * Shot height above y for each lane, so lane 0 fires 39 pixels up and lane 1 fires 28 pixels
	 * up.
	 */
	public static final byte[] yOffsets = {-39, -28};

	/**
	 * Soldier anim ids indexed by tier; the two-row tables are indexed [lane][tier].
	 */
	public static final byte[] idleAnims = {28, 29, 30};
	public static final byte[] moveAnims = {0, 1, 2};
	public static final byte[] hurtAnims = {12, 13, 14};
	public static final byte[][] fireAnims = {{6, 7, 8}, {9, 10, 11}};
	public static final byte[][] shootAnims = {{15, 16, 17}, {22, 23, 24}};
	public static final byte[][] heavyAnims = {{18, 19, 20}, {22, 23, 24}};

	/**
	 * Boss anim ids indexed by lane alone, since action 40 has no tier column.
	 */
	public static final byte[] bossFireAnims = {1, 10};
	public static final byte[] bossReloadAnims = {3, 11};

	/**
	 * Load-order counters for trigger actions 15 and 16; each trigger copies the current value
	 * into its own index when created.
	 */
	public static byte spawnCountA;
	private byte spawnIndexA;
	public static byte spawnCountB;
	private byte spawnIndexB;

	/**
	 * Beam origin, 8 pixels above the camera's y, written by sweepBeam and exposed through
	 * getCoord 0 and 1.
	 */
	private int startX;
	private int startY;

	public Unit()
	{
	}

	/**
	 * Routes a soldier to its behaviour: actions 37 and 38 run the patrol and attack AI, 40 runs
	 * the boss phases, and 39 does nothing each frame.
	 */
	private void updateAction(final long timestamp)
	{
		switch (action)
		{
			case 37:
			case 38:
				updateAi(timestamp);
				break;
			case 39:
				break;
			case 40:
				updateState(timestamp);
				break;
		}
	}

	/**
	 * Phases for action 40: 21 fires three shots, then 30 reloads and it loops; 22 waits for
	 * sequenceThreeSeen; 32 is the defeat sequence, which starts dialogue sequence 4 and phase 31;
	 * 31 waits for sequenceFourSeen before going inactive.
	 */
	private void updateState(final long timestamp) {
		switch (phase) {
			case 21:
				// animDone is set by drawSoldier when a one-shot animation ends, so a shot leaves
				// only after the fire animation has played once.
				if (animDone) {
					switch (direction) {
						case 0:
							// Direction 0 fires from the right edge with positive velocity and
							// direction 1 from the left edge with negative velocity, both at the
							// lane's muzzle height.
							Game.world.moveSprite(getRight(), getY() + yOffsets[lane], 8000, 0, (byte) 1);
							break;
						case 1:
							Game.world.moveSprite(getLeft(), getY() + yOffsets[lane], -8000, 0, (byte) 1);
					}
					shotCount++;
					// The lane is re-read after every shot, so each next shot aims at the lane the
					// player holds at that moment.
					lane = GameWorld.player.lane;
					// Traced: after shots one and two shotCount is 1 and 2, so firing repeats;
					// after the third it is 3 and the boss goes to reload phase 30.
					if (shotCount < 3) {
						setState((byte) 21, timestamp);
						setAnim((byte) 0, bossFireAnims[lane], false);
					}
					else {
						setState((byte) 30, timestamp);
						setAnim((byte) 0, bossReloadAnims[lane], false);
					}
				}
				break;
			case 22:
				if (GameWorld.sequenceThreeSeen) {
					// Once dialogue three has been seen, the boss plays animation 4 once in phase
					// 29 and then opens fire.
					setState((byte) 29, timestamp);
					setAnim((byte) 0, 4, false);
				}
				break;
			case 29:
				if (animDone) {
					shotCount = 0;
					setState((byte) 21, timestamp);
					setAnim((byte) 0, bossFireAnims[lane], false);
				}
				break;
			case 30:
				if (animDone) {
					shotCount = 0;
					setState((byte) 21, timestamp);
					setAnim((byte) 0, bossFireAnims[lane], false);
				}
				break;
			case 31:
				if (GameWorld.sequenceFourSeen) {
					setState((byte) 33, timestamp);
					setAnim((byte) 0, 7, false);
					// Clearing the flag stops a later pass from reading the finished dialogue as
					// new.
					GameWorld.sequenceFourSeen = false;
					super.active = false;
				}
				break;
			case 32:
				if (animDone) {
					// Phase 32 is entered from startStrike or startHeavyStrike, which for action
					// 40 keep the boss active so this defeat sequence can run.
					setState((byte) 31, timestamp);
					setAnim((byte) 0, 9, true);
					GameWorld.setBannerText(GameWorld.sequenceStart4);
					GameWorld.startSequence((byte) 4, (byte) 1);
					GameWorld.events[4] = true;
				}
				break;
			case 33:
			default:
				break;
		}
	}

	private void updateAi(final long timestamp) {
		// Elapsed time in the current phase, measured from super.startTime, which drives the idle,
		// alert and cooldown timers below.
		final long elapsedTime = timestamp - super.startTime;
		switch (phase) {
			case 34:
				if (animDone) {
					super.active = false;
					// Flips facing: (0 + 1) % 2 = 1 and (1 + 1) % 2 = 0.
					direction = (byte) ((direction+1)%2);
					setState((byte) 33, timestamp);
					setAnim((byte) 0, 21, true);
				}
				break;
			case 33:
				break;
			case 32:
				if (animDone) {
					super.active = false;
					setState((byte) 33, timestamp);
					setAnim((byte) 0, 21, true);
				}
				break;
			case 24:
				// cooldown comes from the soldier record's second int, so the cooldown length is
				// set per unit in the level data.
				if (elapsedTime > cooldown) {
					// The range 176 is the same width render clips to; the player must still be in
					// line after the cooldown or the unit gives up the target.
					if (GameWorld.canAttack(getX(), getFootY(), 176, heading)) {
						setState((byte) 21, timestamp);
						// Lane and fire anim are chosen at the moment of firing, so the shot
						// height matches where the player stands now.
						lane = GameWorld.getPlayerLane();
						setAnim((byte) 0, fireAnims[lane][tier], false);
					} else
						loseTarget(timestamp);
				} else if (!GameWorld.canAttack(getX(), getFootY(), 176, heading))
					loseTarget(timestamp);
				break;
			case 23:
				// At level 0 with no alarm, the unit stands alerted for 3000 ms before this check;
				// with the alarm on, 50 ms.
				if (elapsedTime > getAlertDelay()) {
					if (GameWorld.canAttack(getX(), getFootY(), 176, heading)) {
						// Only the unit that raises the alarm fires from here; with the alarm
						// already up, this branch leaves the phase unchanged.
						if (!GameWorld.alarmActive) {
							GameWorld.raiseAlarm();
							lane = GameWorld.getPlayerLane();
							setState((byte) 21, timestamp);
							setAnim((byte) 0, fireAnims[lane][tier], false);
						}
					} else
						loseTarget(timestamp);
				}
				break;
			case 22:
				// After 2 seconds idle, a unit with a path walks to its next waypoint; one without
				// re-enters phase 22, which restarts the timer.
				if (elapsedTime > 2000) {
					if (isPatrolling()) {
						advancePatrol();
						setState((byte) 20, timestamp);
						setAnim((byte) 0, moveAnims[tier], true);
					} else {
						setState((byte) 22, timestamp);
						setAnim((byte) 0, idleAnims[tier], true);
					}
				} else if (GameWorld.canAttack(getX(), getFootY(), 176, heading)
						|| GameWorld.alarmActive && (GameWorld.canAttack(getX(), getFootY(), 176, heading)
						|| GameWorld.canAttack(getX(), getFootY(), 176, (heading + 180) % 360))) {
					// Halts any walk before turning toward the player and entering the alerted
					// phase 23.
					stopMoving();
					if (GameWorld.player.getX() < getX()) {
						direction = 1;
						heading = 180;
					} else {
						direction = 0;
						heading = 0;
					}
					setState((byte) 23, timestamp);
					// drawMode 1 holds a single still frame taken from the lane and tier fire
					// animation while the unit waits to fire.
					setAnim((byte) 1, getSheet().pickFrame(0, fireAnims[lane][tier]), true);
				}
				break;
			case 21:
				if (animDone) {
					switch (direction) {
						case 0:
							// Same shot spawn as the boss in updateState, then a cooldown in phase
							// 24 holding a still frame.
							Game.world.moveSprite(getRight(), getY() + yOffsets[lane], 8000, 0, (byte) 1);
							break;
						case 1:
							Game.world.moveSprite(getLeft(), getY() + yOffsets[lane], -8000, 0, (byte) 1);
					}
					setState((byte) 24, timestamp);
					lane = GameWorld.getPlayerLane();
					setAnim((byte) 1, getSheet().pickFrame(0, fireAnims[lane][tier]), true);
				}
				break;
			case 20:
				// Moves first and then tests arrival, so reachedTarget can snap x back onto the
				// waypoint when a step overshoots it.
				moveHorizontally();
				if (reachedTarget()) {
					setState((byte) 22, timestamp);
					setAnim((byte) 0, idleAnims[tier], true);
				} else if (GameWorld.alarmActive && (GameWorld.canAttack(
						                                                    getX(),
						                                                    getFootY(),
						                                                    176, heading) || GameWorld.canAttack(
						getX(),
						getFootY(),
						176,
						(heading + 180) % 360)) || GameWorld.canAttack(
						getX(),
						getFootY(),
						176,
						heading)) {
					stopMoving();
					if (GameWorld.player.getX() < getX()) {
						direction = 1;
						heading = 180;
					} else {
						direction = 0;
						heading = 0;
					}
					setState((byte) 23, timestamp);
					setAnim((byte) 1, getSheet().pickFrame(0, fireAnims[lane][tier]), true);
				}
				break;
		}
	}

	/**
	 * The player is out of the line of fire: back to idle (22), which resumes the patrol after 2
	 * seconds.
	 */
	private void loseTarget(final long timestamp)
	{
		setState((byte) 22, timestamp);
		setAnim((byte) 0, idleAnims[tier], true);
	}

	/**
	 * Wait before an alerted unit fires. It is 50 ms while the alarm is on, otherwise 3000 ms for
	 * levels 0 to 4 and 2000 ms above that.
	 */
	private static int getAlertDelay()
	{
		// While the alarm is on, any alerted unit fires almost at once.
		if (GameWorld.alarmActive)
			return 50;
		switch (Game.level)
		{
			default:
				return alertDelays[2];
			case 0:
			case 1:
				return alertDelays[0];
			case 2:
			case 3:
			case 4:
				return alertDelays[1];
		}
	}

	private void moveHorizontally()
	{
		// xFixed is the fixed-point x that getX reads, so ±600 a step moves the unit a fraction of
		// a pixel per update.
		super.xFixed += horizontalSpeed;
	}

	private void advancePatrol()
	{
		// Bounces between the path ends. Traced with 3 points: index 2, step 1 gives 3, which is
		// out of range, so index becomes 1 and step -1; index 0, step -1 gives -1, so index
		// becomes 1 and step 1.
		prevIndex = index;
		index += step;
		if (index >= (path.length >> 1)) {
			index = (byte) (prevIndex - 1);
			step = -1;
		}
		if (index < 0) {
			index = 1;
			step = 1;
		}

		// Compares the x of the old and new waypoints; equal x takes the else branch and walks
		// right.
		if (path[prevIndex << 1] > path[index << 1]) {
			horizontalSpeed = -600;
			direction = 1;
			heading = 180;
		} else {
			horizontalSpeed = 600;
			direction = 0;
			heading = 0;
		}
	}

	private boolean reachedPathPoint()
	{
		// The test direction follows the sign of verticalSpeed; once y passes the waypoint it is
		// snapped to exactly the waypoint y.
		if (verticalSpeed > 0) {
			if (getY() >= path[(index << 1) + 1]) {
				setY(path[(index << 1) + 1]);
				return true;
			}
		} else if (getY() <= path[(index << 1) + 1]) {
			setY(path[(index << 1) + 1]);
			return true;
		}
		return false;
	}

	private boolean reachedTarget()
	{
		// x of the current waypoint; direction 0 arrives at or past it going right and direction 1
		// at or below it going left, and any other direction never arrives.
		int targetX = path[index << 1];
		switch (direction)
		{
			case 0:
				if (getX() >= targetX) {
					setX(targetX);
					return true;
				}
				return false;
			case 1:
				if (getX() <= targetX) {
					setX(targetX);
					return true;
				}
				return false;
		}
		return false;
	}

	public final boolean isPatrolling()
	{
		// Needs at least two points; a path holding only the start point cannot be walked.
		return path != null && (path.length >> 1) > 1;
	}

	/**
	 * Moves only while a path exists and GameWorld.elevatorMoving is set. On arrival the flag is
	 * cleared, so one beginPatrolStep call gives exactly one leg. The player is carried along 16
	 * pixels above this unit's y.
	 */
	private void followPath()
	{
		if (!isPatrolling() || !GameWorld.elevatorMoving) {
			return;
		}
		// Moves before the arrival test, so the last step may overshoot and is then corrected by
		// setY in reachedPathPoint.
		super.yFixed += verticalSpeed;
		if (reachedPathPoint()) {
			GameWorld.elevatorMoving = false;
		}
		// The player is repositioned on every moving update, including the arrival update, so they
		// end the ride resting on the snapped platform.
		GameWorld.player.setY(getY() - 16);
		GameWorld.pushAside(this);
	}

	// Sweeps the beam between the two angles and traces where it ends.
	private void sweepBeam(final long timestamp)
	{
		// traceRay writes the beam end into hit[0] and hit[1].
		int[] hit = new int[2];
		// A destroyed camera (hitPoints 0) stops sweeping and keeps its last beam ends, which
		// drawCamera then no longer draws.
		if (hitPoints > 0) {
			long elapsedTime = timestamp - sweepStart;
			heading = GameWorld.lerp(sweepFrom, sweepTo, elapsedTime, sweepTime);
			// Beam origin is 8 pixels above the camera's y.
			startX = getX();
			startY = getY() - 8;
			GameWorld.traceRay(startX, startY, beamLength, heading, hit);
			endX = hit[0];
			endY = hit[1];
			// When the sweep reaches sweepTo, the two ends are swapped and the clock restarts, so
			// the beam swings back and forth. This relies on lerp returning exactly sweepTo
			// at the end of a sweep.
			if (heading == sweepTo) {
				int previousFrom = sweepFrom;
				sweepFrom = sweepTo;
				sweepTo = previousFrom;
				sweepStart = timestamp;
			}
		}
	}

	/**
	 * Fires at most once, on the first overlap with the player, after which done blocks it. Action
	 * 15 picks a message from the level plus spawnIndexA, and action 16 picks one per level.
	 * Other levels send no message but still set the event flag.
	 */
	private void updateTrigger()
	{
		if (done || !GameWorld.rectsOverlap(GameWorld.player.getLeft(),
		                                                GameWorld.player.getTop(),
		                                                GameWorld.player.getWidth(),
		                                                GameWorld.player.getHeight(),
		                                                getLeft(),
		                                                getTop(),
		                                                getWidth(),
		                                                getHeight())) {
			return;
		}
		switch (action) {
			// Action 15 triggers number themselves in load order, so on level 1 the third one
			// loaded (spawnIndexA 2) shows message 7; levels above 3 show nothing.
			case 15:
				switch (Game.level) {
					case 0:
						GameWorld.setBannerText(spawnIndexA);
						break;
					case 1:
						GameWorld.setBannerText((byte) (5 + spawnIndexA));
						break;
					case 2:
						GameWorld.setBannerText((byte) (9 + spawnIndexA));
						break;
					case 3:
						GameWorld.setBannerText((byte) (10 + spawnIndexA));
						break;
				}
				// Each branch below sets its own events slot: 15 sets 2, 16 sets 4, 18 sets 0, 19
				// sets 3 and 20 sets 1.
				GameWorld.events[2] = true;
				break;
			case 18:
				GameWorld.events[0] = true;
				break;
			case 19:
				GameWorld.events[3] = true;
				// Hides the hint bubble that drawHint shows for action 19.
				showBubble = false;
				break;
			case 20:
				GameWorld.events[1] = true;
				// Action 20 overwrites, at the moment of overlap, the GameWorld start position
				// that an action 17 trigger stores at load.
				GameWorld.startX = getX();
				GameWorld.startY = getY();
				break;
			case 16:
				switch (Game.level) {
					case 0:
						GameWorld.setBannerText((byte) 14);
						GameWorld.startSequence((byte) 0, (byte) 0);
						break;
					case 1:
						GameWorld.setBannerText(GameWorld.sequenceStart1);
						GameWorld.startSequence((byte) 1, (byte) 0);
						break;
					case 2:
						GameWorld.setBannerText(GameWorld.sequenceStart2);
						GameWorld.startSequence((byte) 2, (byte) 0);
						break;
					case 3:
						GameWorld.setBannerText(GameWorld.sequenceStart3);
						GameWorld.startSequence((byte) 3, (byte) 0);
						break;
					case 7:
						// spawnIndexB is 0 only for the first action 16 trigger loaded, so on
						// level 7 that one starts sequence 5 and any later one starts sequence 3
						// and reveals the boss.
						if (spawnIndexB != 0) {
							GameWorld.setBannerText(GameWorld.sequenceStart3);
							GameWorld.startSequence((byte) 3, (byte) 0);
							GameWorld.bossShown = true;
						} else {
							GameWorld.setBannerText(GameWorld.sequenceStart5);
							GameWorld.startSequence((byte) 5, (byte) 0);
						}

				}
				GameWorld.events[4] = true;
				break;
		}
		// Set after the switch, so actions with no case here, such as 17, also fire only once.
		done = true;
	}

	/**
	 * Vertical counterpart of advancePatrol, with the same bounce rule, but the sign of
	 * verticalSpeed is chosen from the y values. Setting elevatorMoving lets followPath start
	 * moving the platform on the next updates.
	 */
	public final void beginPatrolStep()
	{
		// Same index stepping as advancePatrol; a path of 2 points just alternates between index 1
		// and 0.
		prevIndex = index;
		index += step;
		if (index >= (path.length >> 1)) {
			index = (byte) (prevIndex - 1);
			step = -1;
		}
		if (index < 0) {
			index = 1;
			step = 1;
		}

		// Lower y means up on screen, so moving to a smaller y gives -600 and an equal y gives
		// +600.
		if (path[(prevIndex << 1) + 1] > path[(index << 1) + 1])
			verticalSpeed = -600;
		else
			verticalSpeed = 600;
		// The first move hides the elevator's bubble for good; startElevator is the only place
		// that sets it again.
		showBubble = false;
		GameWorld.elevatorMoving = true;
	}

	/**
	 * Blast area is a square 2*radius wide, centred on x, with its base at y, so it reaches from y
	 * - 2*radius up to y. Every other acting unit inside it takes a hit equal to its hitPoints,
	 * which empties it, so blasts chain. A player inside it loses 50 points.
	 */
	private void damageNeighbours()
	{
		// Game.items is scanned by index, so a pickup appended by dropPickup during a chained hit
		// is also reached, and it never counts as acting.
		for (int i = 0; i < Game.items.length; i++) {
			// isActing needs hitPoints > 0, so only units not yet emptied take part; each chained
			// blast deactivates its unit before the scan moves on.
			if (Game.items[i].isActing() && Game.items[i] != this) {
				if (GameWorld.rectsOverlap(Game.items[i].getLeft(),
				                                       Game.items[i].getTop(),
				                                       Game.items[i].getWidth(),
				                                       Game.items[i].getHeight(),
				                                       getX() - radius,
				                                       getY() - (radius << 1),
				                                       radius << 1,
				                                       radius << 1))
					Game.items[i].applyHit((byte) (-Game.items[i].hitPoints));
			}
		}
		if (GameWorld.rectsOverlap(GameWorld.player.getLeft(),
		                                       GameWorld.player.getTop(),
		                                       GameWorld.player.getWidth(),
		                                       GameWorld.player.getHeight(),
		                                       getX() - radius,
		                                       getY() - (radius << 1),
		                                       radius << 1,
		                                       radius << 1))
			GameWorld.player.addScore(-50);
	}

	/**
	 * Adds damage to hitPoints. Callers pass a negative value, as damageNeighbours does with
	 * -hitPoints to empty a unit outright. Once hitPoints reaches zero, an active unit is removed
	 * or sent into its strike state, and hitPoints is clamped to 0, so it never goes negative.
	 */
	public final void applyHit(final byte damage)
	{
		// action 39 never takes damage, action 40 only while sequenceThreeSeen is set
		final boolean hurt = mode != 10 || action != 39 && (action != 40 || GameWorld.sequenceThreeSeen);
		if (hurt) {
			// hitPoints is a byte, so the compound add narrows the sum back to a byte.
			hitPoints += damage;
		}
		// The death handling runs only while active, and only for a hit that takes something.
		// Clearing active in these branches means a later hit at zero does not register the unit
		// or start the effect a second time; action 40 stays active through its defeat, and a
		// later landing on it hits for its 0 hit points.
		if (hitPoints <= 0) {
			if (super.active && damage < 0) {
				// The drop runs before any mode handling and only while the unit is still active,
				// so a unit drops at most once.
				dropPickup();
				switch (mode) {
					case 4:
						// The blast effect is centred at half height, using effect frame 3 played
						// once.
						startEffect(getX(),
						                            getY() - (getHeight() >> 1),
						                            GameWorld.getGameTime(),
						                            (byte) 3,
						                            (byte) 1);
						damageNeighbours();
						super.active = false;
						break;
					case 8:
						startEffect(getX(),
						                            getY() - (getHeight() >> 1),
						                            GameWorld.getGameTime(),
						                            (byte) 3,
						                            (byte) 1);
						damageNeighbours();
						super.active = false;
						break;
					case 10:
						// Soldiers do not deactivate here; startHeavyStrike decides, keeping the
						// boss active and clearing active for the others.
						startHeavyStrike(GameWorld.getGameTime());
						break;
				}
			}
			// Only reached when hitPoints is 0 or less, so any negative leftover is cleared.
			hitPoints = 0;
		}
		switch (mode) {
			case 1:
				// Runs on every hit to a crate, fatal or not: the size follows hitPoints and
				// effect frame 4 plays at the crate's top.
				updateAnimState();
				startEffect(getX(),
				                            getTop(),
				                            GameWorld.getGameTime(),
				                            (byte) 4,
				                            (byte) 1);

				break;
			// A mode 10 unit that is idle, moving or alerted turns to face the player and starts
			// firing as soon as it takes a hit. A phase of 23 means it has already stopped, so it
			// skips stopMoving. A unit the hit leaves unhurt (action 40 in phase 22) keeps waiting.
			case 10:
				if ((phase != 22 && phase != 20 && phase != 23) || !hurt)
					break;
				if (phase != 23)
					stopMoving();
				if (GameWorld.player.getX() < getX()) {
					direction = 1;
					heading = 180;
				} else {
					direction = 0;
					heading = 0;
				}
				if (!GameWorld.alarmActive)
					GameWorld.raiseAlarm();
				lane = GameWorld.getPlayerLane();
				setState((byte) 21, GameWorld.getGameTime());
				setAnim((byte) 0, fireAnims[lane][tier], false);
				break;
		}
	}

	/**
	 * For a mode 1 unit, hitPoints is its remaining durability: 1 to 3 keep the full 40-pixel
	 * height, and 0 shrinks it to 19 and deactivates it.
	 */
	private void updateAnimState() {
		switch (hitPoints) {
			case 0:
				super.width = 33;
				super.height = 19;
				super.active = false;
				break;
			case 3:
			case 2:
			case 1:
				super.width = 33;
				super.height = 40;
				break;
			default:
				break;
		}
	}


	/**
	 * Appends a new mode 9 pickup of dropKind at this position, growing Game.items by one
	 * each time. Kind 31 is excluded, and it is the value readCrate stores when its second byte is
	 * 0.
	 */
	private void dropPickup() {
		if (dropKind != 31) {
			// The array grows by one slot and a new unit goes into its last index, so Game.items
			// gets longer for each drop.
			Game.items = GameWorld.growArray(Game.items, 1);
			Game.items[Game.items.length - 1] = new Unit();
			Game.items[Game.items.length - 1].startPickup(dropKind, getX(), getY());
		}
	}

	private int getFootY()
	{
		// Eye point for canAttack, 2 pixels above the unit's y.
		return getY() - 2;
	}

	/**
	 * Says whether the unit can be hit by shots and blasts. It needs active and hitPoints > 0. Mode
	 * 1 counts only with action 14, and action 40 counts only while sequenceThreeSeen is set.
	 */
	public final boolean isActing() {
		if (super.active && hitPoints > 0){
			switch (mode) {
				case 1:
					// A crate falls through to the final test, so only action 14 crates can be
					// shot.
					break;
				case 10:
					switch (action) {
						case 37:
						case 38:
							return true;
						case 39:
							return false;
						case 40:
							if (GameWorld.sequenceThreeSeen)
								return true;
							return false;
					}
					// A soldier action outside 37 to 40 also reaches the final test, which fails
					// because its action is not 14.
					break;
				case 2:
				case 4:
				case 8:
					return true;
				default:
					return false;
			}
			return action == 14;
		}
		return false;
	}

	public final int getHeight()
	{
		return super.height;
	}

	public final int getWidth()
	{
		return super.width;
	}

	public final boolean isFoothold()
	{
		// An inactive unit never counts; of the active ones, only crates and soldiers other than
		// action 39 return true.
		if (super.active) {
			switch (mode) {
				case 1:
					return true;
				case 10:
					if (action != 39)
						return true;
					return false;
			}
			return false;
		}
		return false;
	}

	public final boolean hasHitPoints()
	{
		return hitPoints > 0;
	}

	private void drawEffect(Graphics graphics, long timestamp, int x, int y) {
		graphics.setClip(0, GameWorld.viewTop, 176, GameWorld.viewHeight);
		// drawAnimated returns -1 when a one-shot animation has ended, the same signal drawSoldier
		// uses; 18 pixels are added to the effect's y.
		int result = Game.effects.drawAnimated(graphics, effectFrame, timestamp - effectTime, effectX - x, effectY - y + 18, (byte) 0, false);
		// With bounces left, each finished play counts one down; if any remain, the effect jumps
		// by up to 16 pixels on each axis and restarts. With a count of 1 it plays once and stops.
		if (result == -1 && bounces > 0) {
			bounces--;
			if (bounces == 0)
				effectActive = false;
			else {
				effectX += GameWorld.randomRange(-16, 16);
				effectY += GameWorld.randomRange(-16, 16);
				effectTime = GameWorld.getGameTime();
			}
		}
	}

	public final boolean isOpenDoor()
	{
		// Only a mode 0 unit with action 11, which readDoor builds from kind byte 1, reports true.
		switch (mode) {
			case 0:
				switch (action) {
					case 11:
						return true;
				}
				return false;
		}
		return false;
	}

	public final int getCoord(final int which)
	{
		// Selector 0 and 1 give the beam start, 2 and 3 the beam end, and any other value -1.
		switch (which) {
			case 0:
				return startX;
			case 1:
				return startY;
			case 2:
				return endX;
			case 3:
				return endY;
		}
		return -1;
	}

	private SpriteSheet getSheet()
	{
		// Only soldier actions have a sheet; any other action gets null, so callers must be
		// soldiers.
		switch (action) {
			case 39:
			case 40:
				return Game.chaseAnimation;
			case 37:
			case 38:
				return Game.strikeAnimation;
		}
		return null;
	}

	public final boolean isAttackable()
	{
		// Unlike isActing, this ignores active, hitPoints and sequenceThreeSeen, so a spent mine
		// or a waiting boss still reports true.
		switch (mode) {
			case 1:
				switch (action) {
					case 14:
						return true;
					default:
						return false;
				}
			case 10:
				switch (action) {
					case 39:
						return false;
					case 40:
						return true;
					case 37:
					case 38:
						return true;
				}
				return false;
			case 2:
				return true;
			case 4:
				return true;
			case 8:
				return true;
		}
		return false;
	}

	public final void render(final Graphics gc, final long timestamp, final int cameraX, final int cameraY)
	{
		// Every draw is clipped to the 176-pixel-wide play band between viewTop and viewHeight.
		gc.setClip(0, GameWorld.viewTop, 176, GameWorld.viewHeight);

		switch (mode) {
			case 1:
				drawCrate(gc, cameraX, cameraY);
				break;
			case 3:
				drawHint(gc, cameraX, cameraY);
				break;
			case 2:
				drawCamera(gc, cameraX, cameraY);
				break;
			case 10:
				switch (action) {
					case 40:
						// The boss stays invisible until a level 7 action 16 trigger sets
						// bossShown.
						if (GameWorld.bossShown) {
							drawSoldier(gc, timestamp, cameraX, cameraY);
						}
						break;
					default:
						drawSoldier(gc, timestamp, cameraX, cameraY);
				}
				break;
			case 4:
				// Mines and pickups vanish once inactive; the other modes keep drawing after
				// deactivation, e.g. a broken crate or barrel in its spent frame.
				if (super.active) {
					drawMine(gc, timestamp, cameraX, cameraY);
				}
				break;
			case 5:
				drawDecor(gc, cameraX, cameraY);
				break;
			case 9:
				if (super.active)
					drawLabel(gc, timestamp, cameraX, cameraY);
				break;
			case 6:
				drawProp(gc, timestamp, cameraX, cameraY);
				break;
			case 7:
				drawElevator(gc, cameraX, cameraY);
				break;
			case 0:
				drawDoor(gc, cameraX, cameraY);
				break;
			case 8:
				drawBarrel(gc, cameraX, cameraY);
				break;
		}
		// Drawn last so the effect sits on top, and checked apart from active so a blast still
		// plays after its mine is deactivated.
		if (effectActive) {
			drawEffect(gc, timestamp, cameraX, cameraY);
		}
	}

	private void drawLabel(final Graphics gc, final long timestamp, final int cameraX, final int cameraY)
	{
		String labelText = null;

		// Pickup actions 32 to 36 each draw their own timed icon and choose a caption; any other
		// action draws nothing.
		switch (action) {
			default:
				break;
			case 32:
				Game.animations.drawTimed(gc, 12, timestamp, getX() - cameraX, getY() - cameraY, true);
				labelText = Game.texts[70];
				break;
			case 35:
				Game.animations.drawTimed(gc, 9, timestamp, getX() - cameraX, getY() - cameraY, true);
				labelText = Game.texts[68];
				break;
			case 36:
				Game.animations.drawTimed(gc, 13, timestamp, getX() - cameraX, getY() - cameraY, true);
				labelText = Game.texts[69];
				break;
			case 34:
				Game.animations.drawTimed(gc, 11, timestamp, getX() - cameraX, getY() - cameraY, true);
				labelText = Game.texts[67];
				break;
			case 33:
				Game.animations.drawTimed(gc, 10, timestamp, getX() - cameraX, getY() - cameraY, true);
				labelText = Game.texts[66];
				break;

		}

		if (showBubble && labelText != null) {
			// The frame box shows for one 100 ms slot in three, which makes it blink.
			int blinkPhase = (int) (System.currentTimeMillis() / 100L) % 3;
			gc.setColor(0xFF39C5F7);
			if (blinkPhase == 0) {
				drawFrameBox(gc, getLeft() - cameraX, getTop() - cameraY, getWidth(), getHeight(), 2, 4);
			}
			// Leader line: 5 pixels right and 3 up from 22 pixels inside the left edge, then level
			// out to 89 pixels; the caption sits 10 pixels above its start.
			gc.drawLine(getLeft() - cameraX + 22, getTop() - cameraY, getLeft() - cameraX + 22 + 5, getTop() - cameraY - 3);
			gc.drawLine(getLeft() - cameraX + 22 + 5, getTop() - cameraY - 3, getLeft() - cameraX + 22 + 22 + 5 + 40, getTop() - cameraY - 3);
			drawCaption(gc, labelText, getLeft() - cameraX + 22 + 5, getTop() - cameraY - 3 - 10);
		}
	}

	private void drawCrate(final Graphics gc, final int cameraX, final int cameraY)
	{
		SpriteSheet pixels = null;
		int frameId = 0;

		// Only crate actions 13 and 14 are drawn; other actions return before pixels is used.
		switch (action) {
			case 14:
				switch (Game.levelStyle) {
					default:
						// The frame steps with damage: hitPoints 3, 2, 1 give frames 32, 33, 34,
						// and 0 or any other value gives 35.
						switch (hitPoints) {
							default:
							case 0:
								pixels = Game.animations;
								frameId = 35;
								break;
							case 1:
								pixels = Game.animations;
								frameId = 34;
								break;
							case 2:
								pixels = Game.animations;
								frameId = 33;
								break;
							case 3:
								pixels = Game.animations;
								frameId = 32;
								break;
						}
						break;
					case 2:
						// Level style 2 uses frames 19 to 22 in the same order.
						switch (hitPoints) {
							default:
							case 0:
								pixels = Game.animations;
								frameId = 22;
								break;
							case 1:
								pixels = Game.animations;
								frameId = 21;
								break;
							case 2:
								pixels = Game.animations;
								frameId = 20;
								break;
							case 3:
								pixels = Game.animations;
								frameId = 19;
								break;
						}
						break;
				}
				break;

			case 13:
				switch (Game.levelStyle) {
					case 0:
						pixels = Game.animations;
						frameId = 8;
						break;
					case 1:
						pixels = Game.animations;
						frameId = 15;
						break;
					case 2:
						pixels = Game.animations;
						frameId = 8;
						break;
					default:
						// An action 13 crate in any other style is not drawn.
						return;
				}
				break;
			default:
				return;
		}
		pixels.drawFrame(gc, frameId, getX() - cameraX, getY() - cameraY, (byte) 0);
	}

	private void drawBarrel(final Graphics gc, final int cameraX, final int cameraY)
	{
		switch (action) {
			case 29:
				// The switch body is one scope, so case 30 also uses these two locals and gives
				// them values before drawing.
				SpriteSheet pixels = null;
				int frameId = 0;
				switch (Game.levelStyle) {
					case 0:
						// A barrel switches to its spent frame once hitPoints reaches 0.
						switch (hitPoints) {
							default:
								pixels = Game.animations;
								frameId = 16;
								break;
							case 0:
								pixels = Game.animations;
								frameId = 17;
								break;
						}
						break;
					case 2:
						switch (hitPoints) {
							default:
								pixels = Game.animations;
								frameId = 17;
								break;
							case 0:
								pixels = Game.animations;
								frameId = 18;
								break;
						}
						break;
					case 1:
						switch (hitPoints) {
							default:
								pixels = Game.animations;
								frameId = 23;
								break;
							case 0:
								pixels = Game.animations;
								frameId = 24;
								break;
						}
						break;
					default:
						return;
				}
				pixels.drawFrame(gc, frameId, getX() - cameraX, getY() - cameraY, (byte) 0);
				break;
			// Action 30 is drawn only in styles 0 and 2, with frame 3 while intact and frame 4 at
			// hitPoints 0.
			case 30:
				switch (Game.levelStyle) {
					default:
						return;
					case 0:
					case 2:
						switch (hitPoints) {
							default:
								pixels = Game.animations;
								frameId = 3;
								break;
							case 0:
								pixels = Game.animations;
								frameId = 4;
								break;
						}
						pixels.drawFrame(gc, frameId, getX() - cameraX, getY() - cameraY, (byte) 0);
						break;
				}
				break;
		}

	}

	private void drawDoor(final Graphics gc, final int cameraX, final int cameraY)
	{
		SpriteSheet pixels = null;
		int frameId = 0;
		switch (action) {
			case 10:
				switch (Game.levelStyle) {
					default:
						return;
					case 0:
						pixels = Game.animations;
						frameId = 10;
						break;
					case 2:
						pixels = Game.animations;
						frameId = 10;
						break;
					case 1:
						pixels = Game.animations;
						frameId = 17;
						break;
				}
				break;
			case 11:
				switch (Game.levelStyle) {
					default:
						return;
					case 0:
						pixels = Game.animations;
						frameId = 9;
						break;
					case 2:
						pixels = Game.animations;
						frameId = 9;
						break;
					case 1:
						// An open door in style 1 is a black rectangle filling the unit's bounds
						// instead of a sprite.
						gc.setColor(0xFF000000);
						gc.fillRect(getLeft() - cameraX, getTop() - cameraY, getWidth(), getHeight());
						return;
				}
				break;
			default:
				return;
		}

		pixels.drawFrame(gc, frameId, getX() - cameraX, getY() - cameraY, (byte) 0);
	}

	private void drawCamera(final Graphics gc, final int cameraX, final int cameraY)
	{
		SpriteSheet pixels = null;
		int frameId = 0;

		// Style 0 and 2 share frame 12 and style 1 uses 19; other styles draw no sprite but may
		// still draw the beam.
		switch (Game.levelStyle) {
			default:
				break;
			case 0:
				pixels = Game.animations;
				frameId = 12;
				pixels.drawFrame(gc, frameId, getX() - cameraX, getY() - cameraY, (byte) 0);
				break;
			case 2:
				pixels = Game.animations;
				frameId = 12;
				pixels.drawFrame(gc, frameId, getX() - cameraX, getY() - cameraY, (byte) 0);
				break;
			case 1:
				pixels = Game.animations;
				frameId = 19;
				pixels.drawFrame(gc, frameId, getX() - cameraX, getY() - cameraY, (byte) 0);
				break;
		}
		// The red beam runs from the origin to the traced end while the camera is intact.
		if (hitPoints > 0) {
			gc.setColor(0xFFFF0000);
			gc.drawLine(startX - cameraX, startY - cameraY, endX - cameraX, endY - cameraY);
		}
	}

	private void drawHint(final Graphics gc, final int cameraX, final int cameraY)
	{
		// Only action 19 hints have a bubble, built the same way as the pickup bubble in drawLabel
		// but with text 57.
		switch (action) {
			case 19:
				if (showBubble) {
					int blinkPhase = (int) (System.currentTimeMillis() / 100L) % 3;
					gc.setColor(0xFF39C5F7);
					if (blinkPhase == 0) {
						drawFrameBox(gc, getLeft() - cameraX, getTop() - cameraY, getWidth(), getHeight(), 2, 4);
					}
					gc.drawLine(getLeft() - cameraX + 22,
					            getTop() - cameraY,
					            getLeft() - cameraX + 22 + 5,
					            getTop() - cameraY - 3);

					gc.drawLine(getLeft() - cameraX + 22 + 5,
					            getTop() - cameraY - 3,
					            getLeft() - cameraX + 22 + 22 + 5 + 40,
					            getTop() - cameraY - 3);
					drawCaption(gc, Game.texts[57], getLeft() - cameraX + 22 + 5, getTop() - cameraY - 3 - 10);
				}
				return;
		}
	}

	private void drawMine(final Graphics gc, final long timestamp, final int cameraX, final int cameraY)
	{
		Game.animations.drawTimed(gc, 2, timestamp, getX() - cameraX, getY() - cameraY, true);
	}

	private void drawProp(final Graphics gc, final long timestamp, final int cameraX, final int cameraY)
	{
		SpriteSheet pixels = null;
		int frameId = 0;

		switch (action) {
			case 26:
				// Action 26 animates only while the alarm is on and shows still frame 0 otherwise.
				if (GameWorld.alarmActive) {
					Game.animations.drawTimed(gc, 0, timestamp, getX() - cameraX, getY() - cameraY, true);
					return;
				}
				pixels = Game.animations;
				frameId = 0;
				break;
			case 25:
				switch (Game.levelStyle) {
					default:
						return;
					case 0:
						pixels = Game.animations;
						frameId = 14;
						break;
					case 1:
						pixels = Game.animations;
						frameId = 21;
						break;
				}
				break;
			case 24:
				switch (Game.levelStyle) {
					default:
						return;
					case 2:
						// Action 24 is drawn only in style 2, with frame 14.
						Game.animations.drawFrame(gc, 14, getX() - cameraX, getY() - cameraY, (byte) 0);
						break;
				}
				return;
			default:
				return;

		}
		pixels.drawFrame(gc, frameId, getX() - cameraX, getY() - cameraY, (byte) 0);
	}

	private void drawElevator(final Graphics gc, final int cameraX, final int cameraY)
	{
		// 50 ms slots, so the direction dot shows for one slot in three while the elevator moves.
		int blinkPhase = (int) (System.currentTimeMillis() / 50L) % 3;
		SpriteSheet pixels = null;
		int frameId = 0;

		switch (Game.levelStyle) {
			default:
				break;
			case 1:
				pixels = Game.animations;
				frameId = 36;
				pixels.drawFrame(gc, frameId, getX() - cameraX, getY() - cameraY, (byte) 0);
				break;
			case 2:
				pixels = Game.animations;
				frameId = 15;
				pixels.drawFrame(gc, frameId, getX() - cameraX, getY() - cameraY, (byte) 0);
				break;
		}
		if (GameWorld.elevatorMoving && blinkPhase == 0) {
			// A rising elevator (negative speed) lights a red dot 47 pixels up, and a falling one
			// a green dot 41 pixels up.
			if (verticalSpeed < 0) {
				gc.setColor(0xFFFF0000);
				gc.drawRect(getX() - cameraX - 13, getY() - cameraY - 47, 1, 1);
			} else {
				gc.setColor(0xFF00FF00);
				gc.drawRect(getX() - cameraX - 13, getY() - cameraY - 41, 1, 1);
			}
		}
		// A path longer than 2 ints has at least two points, so an elevator with nowhere to go
		// shows no bubble.
		if (showBubble && path.length > 2) {
			blinkPhase = (int) (System.currentTimeMillis() / 100L) % 3;
			gc.setColor(0xFF39C5F7);
			if (blinkPhase == 0) {
				drawFrameBox(gc, getX() - cameraX - 28, getY() - cameraY - 54, 22, 41, 5, 9);
			}
			gc.drawLine(getX() - cameraX - 6,
			            getY() - cameraY - 54,
			            getX() - cameraX - 1,
			            getY() - cameraY - 57);
			gc.drawLine(getX() - cameraX - 1,
			            getY() - cameraY - 57,
			            getX() - cameraX + 39,
			            getY() - cameraY - 57);
			drawCaption(gc, Game.texts[50], getX() - cameraX - 1, getY() - cameraY - 67);
		}
	}

	private static final void drawFrameBox(final Graphics gc,
	                                       final int x,
	                                       final int y,
	                                       final int w,
	                                       final int h,
	                                       final int cornerW,
	                                       final int cornerH)
	{
		// Draws only corner brackets: each corner gets a cornerW-long horizontal stroke and a
		// cornerH-long vertical stroke, leaving the middle of every side open.
		gc.drawLine(x, y, x + cornerW, y);
		gc.drawLine(x + w - cornerW, y, x + w, y);
		gc.drawLine(x, y + h, x + cornerW, y + h);
		gc.drawLine(x + w - cornerW, y + h, x + w, y + h);
		gc.drawLine(x, y, x, y + cornerH);
		gc.drawLine(x, y + h - cornerH, x, y + h);
		gc.drawLine(x + w, y, x + w, y + cornerH);
		gc.drawLine(x + w, y + h - cornerH, x + w, y + h);
	}

	private static final void drawCaption(final Graphics gc, final String caption, final int x, final int y)
	{
		// Resets the clip, since the caller may have drawn under a different one.
		gc.setClip(0, GameWorld.viewTop, 176, GameWorld.viewHeight);
		Game.textRenderer.drawText(gc, caption, x, y, Graphics.TOP | Graphics.LEFT);
	}

	private void drawDecor(final Graphics gc, final int cameraX, final int cameraY)
	{
		SpriteSheet pixels = null;
		int frameId = 0;

		switch (action) {
			case 22:
				// Action 22 uses frame 7 in styles 0 and 2 and frame 8 elsewhere; style 2 draws at
				// once and returns.
				switch (Game.levelStyle) {
					case 2:
						pixels = Game.animations;
						frameId = 7;
						pixels.drawFrame(gc, frameId, getX() - cameraX, getY() - cameraY, (byte) 0);
						return;
					case 0:
						pixels = Game.animations;
						frameId = 7;
						break;
					default:
						pixels = Game.animations;
						frameId = 8;
						break;
				}
				break;
			case 23:
				pixels = Game.animations;
				frameId = 28;
				break;
			// Action 21 is drawn only in styles 1 and 2.
			case 21:
				switch (Game.levelStyle) {
					default:
						return;
					case 0:
						return;
					case 2:
						pixels = Game.animations;
						frameId = 5;
						break;
					case 1:
						pixels = Game.animations;
						frameId = 3;
						break;
				}
				break;
			default:
				return;
		}
		pixels.drawFrame(gc, frameId, getX() - cameraX, getY() - cameraY, (byte) 0);
	}

	/**
	 * Only a one-shot animation records animStatus and sets animDone, so a looping animation
	 * never signals completion to the phase logic.
	 */
	private void drawSoldier(final Graphics gc, final long timestamp, final int cameraX, final int cameraY)
	{
		long elapsedTime = timestamp - super.startTime;
		SpriteSheet pixels = getSheet();
		// While alerted (phase 23), an extra effect animation is drawn 5 pixels above the
		// soldier's top, timed from the start of the phase.
		if (phase == 23) {
			Game.effects.drawTimed(gc,
			                               2,
			                               elapsedTime,
			                               getX() - cameraX,
			                               getTop() - cameraY - 5,
			                               false);
		}
		switch (drawMode) {
			case 0:
				if (loop) {
					// Looping animations ignore the return value, so they never set animDone.
					pixels.drawAnimated(gc, frame, elapsedTime, getX() - cameraX, getY() - cameraY, direction, loop);
				} else {
					animStatus = pixels.drawAnimated(gc,
					                                 frame,
					                                 elapsedTime,
					                                 getX() - cameraX,
					                                 getY() - cameraY,
					                                 direction,
					                                 loop);
					if (animStatus == -1) {
						animDone = true;
					}
				}
				break;
			case 1:
				// drawMode 1 draws one fixed frame and drawMode 2 draws it through
				// drawDirectional; neither sets animDone.
				pixels.drawFrame(gc, frame, getX() - cameraX, getY() - cameraY, direction);
				break;
			case 2:
				pixels.drawDirectional(gc, frame, getX() - cameraX, getY() - cameraY, direction);
				break;
		}
	}

	public static final Unit readPickup(final DataInputStream stream)
	{
		// Record: kind byte, then x and y ints, giving action 31 + kind. Kind 0 gives action 31,
		// which has no icon or effect, yet is still deactivated on pickup.
		try {
			byte kind = stream.readByte();
			int x = stream.readInt();
			int y = stream.readInt();
			Unit pickup = new Unit();
			pickup.startPickup((byte) (31 + kind), x, y);
			return pickup;
		}
		catch (Exception error) {
			// On any read error, every factory prints the stack trace and returns null, so callers
			// must be ready for a null unit.
			error.printStackTrace();
		}
		return null;
	}

	public static final Unit readDecor(final DataInputStream stream)
	{
		try {
			// Record: kind byte, an ignored byte, then x and y; the action is 21 + kind.
			byte kind = stream.readByte();
			stream.readByte();
			int x = stream.readInt();
			int y = stream.readInt();
			Unit decor = new Unit();
			decor.startDecor((byte) (21 + kind), x, y);
			return decor;
		}
		catch (Exception error) {
			error.printStackTrace();
		}
		return null;
	}

	public static final Unit readMine(final DataInputStream stream)
	{
		try {
			// Record: blast radius byte, an ignored int, then x and y.
			byte radius = stream.readByte();
			stream.readInt();
			int x = stream.readInt();
			int y = stream.readInt();
			Unit mine = new Unit();
			mine.startMine(radius, x, y);
			return mine;
		}
		catch (Exception error) {
			error.printStackTrace();
		}
		return null;
	}

	public static final Unit readTrigger(final DataInputStream stream)
	{
		try {
			// Record: kind byte, then x and y; the action is 15 + kind, so kinds 0 to 5 cover
			// triggers 15 to 20.
			byte kind = stream.readByte();
			int x = stream.readInt();
			int y = stream.readInt();
			Unit trap = new Unit();
			trap.startTrigger((byte) (15 + kind), x, y);
			return trap;
		}
		catch (Exception error) {
			error.printStackTrace();
		}
		return null;
	}

	public static final Unit readProp(final DataInputStream stream)
	{
		try {
			// Record: kind byte, then x and y; the action is 24 + kind.
			byte kind = stream.readByte();
			int x = stream.readInt();
			int y = stream.readInt();
			Unit prop = new Unit();
			prop.startProp((byte) (24 + kind), x, y);
			return prop;
		}
		catch (Exception error) {
			error.printStackTrace();
		}
		return null;
	}

	public static final Unit readCrate(final DataInputStream stream)
	{
		try {
			// Record: kind byte, drop byte, then x and y; kind 0 gives action 13 and kind 1 gives
			// the breakable action 14.
			byte kind = stream.readByte();
			byte drop = stream.readByte();
			int x = stream.readInt();
			int y = stream.readInt();
			Unit crate = new Unit();

			// The second byte becomes kind 31 + value, and kind 31 stops dropPickup from
			// spawning a drop.
			crate.startCrate((byte) (13 + kind), (byte) (31 + drop), x, y);
			return crate;
		}
		catch (Exception error) {
			error.printStackTrace();
		}
		return null;
	}

	public static final Unit readDoor(final DataInputStream stream)
	{
		try {
			// Record: kind byte, variant byte, then x and y; kind 1 gives the open door, action
			// 11.
			byte kind = stream.readByte();
			byte variant = stream.readByte();
			int x = stream.readInt();
			int y = stream.readInt();
			Unit door = new Unit();

			door.startDoor((byte) (10 + kind), variant, x, y);
			return door;
		}
		catch (Exception error) {
			error.printStackTrace();
		}
		return null;
	}

	/**
	 * Both angles are read negated, and the second is an offset from the first. Stored values -30
	 * and 60, for example, give sweepFrom = 30 and sweepTo = 30 - 60 = -30. The last two ints are
	 * the position.
	 */
	public static final Unit readCamera(final DataInputStream stream)
	{
		try {
			int fromAngle = -stream.readInt();
			int toAngle = fromAngle - stream.readInt();
			int sweepTime = stream.readInt();
			// The beam length is stored as an int but narrowed to a byte for startCamera, so only
			// -128..127 survive unchanged.
			int beamLength = stream.readInt();
			int x = stream.readInt();
			int y = stream.readInt();
			Unit camera = new Unit();
			camera.startCamera(fromAngle, toAngle, sweepTime, (byte) beamLength, x, y);
			return camera;
		}
		catch (Exception error) {
			error.printStackTrace();
		}
		return null;
	}

	public static final Unit readBarrel(final DataInputStream stream)
	{
		try {
			// Record: kind byte, blast radius byte, then x and y; the action is 29 + kind.
			byte kind = stream.readByte();
			byte radius = stream.readByte();
			int x = stream.readInt();
			int y = stream.readInt();
			Unit barrel = new Unit();
			barrel.startBarrel((byte) (29 + kind), radius, x, y);
			return barrel;
		}
		catch (Exception error) {
			error.printStackTrace();
		}
		return null;
	}

	/**
	 * The record gives the position, then a count byte, then count (x, y) pairs. The start
	 * position becomes waypoint 0, so the path holds count + 1 points. A negative count makes
	 * allocPath skip allocation, so setPathPoint fails on the null path and the factory returns
	 * null.
	 */
	public static final Unit readElevator(final DataInputStream stream)
	{
		try {
			int x = stream.readInt();
			int y = stream.readInt();
			Unit elevator = new Unit();
			elevator.startElevator(x, y);
			byte count = stream.readByte();
			elevator.allocPath((byte) (count + 1));
			elevator.setPathPoint(x, y, 0);
			// Reads exactly count (x, y) pairs into slots 1..count after the start point in slot
			// 0.
			for (int dataIndex = 1; count > 0; dataIndex++) {
				int pointX = stream.readInt();
				int pointY = stream.readInt();
				elevator.setPathPoint(pointX, pointY, dataIndex);
				count -= 1;
			}
			return elevator;
		}
		catch (Exception error) {
			error.printStackTrace();
		}
		return null;
	}

	/**
	 * A soldier's record (actions 37 to 40; 40 is the boss) holds kind, tier, a drop byte, one
	 * skipped byte, direction, two ints (only the second is kept, as the cooldown), the position,
	 * then a waypoint count followed by that many (x, y) pairs. Initial phase is 22.
	 */
	public static final Unit readSoldier(final DataInputStream stream) {
		try {
			byte kind = stream.readByte();
			byte tier = stream.readByte();
			byte drop = stream.readByte();
			stream.readByte();
			byte direction = stream.readByte();
			int speedX = stream.readInt();
			int cooldown = stream.readInt();
			int x = stream.readInt();
			int y = stream.readInt();

			Unit soldier = new Unit();

			// Kind bytes 0 to 3 give actions 37 to 40, and the drop byte maps to pickup action 31
			// + drop.
			soldier.startSoldier((byte) (37 + kind),
			                 tier,
			                 (byte) (31 + drop),
			                 direction,
			                 speedX,
			                 cooldown,
			                 x,
			                 y,
			                 (byte) 22);
			// The path has to be allocated after startSoldier, because startSoldier sets path to
			// null.
			byte waypointCount = stream.readByte();
			soldier.allocPath(
					(byte) (waypointCount + 1));
			// Slot 0 is the spawn point, so a bouncing patrol returns there.
			soldier.setPathPoint(x, y, 0);
			for (int dataIndex = 1; waypointCount > 0; dataIndex++) {
				int pointX = stream.readInt();
				int pointY = stream.readInt();
				soldier.setPathPoint(pointX, pointY, dataIndex);
				waypointCount -= 1;
			}
			return soldier;
		}
		catch (Exception error) {
			error.printStackTrace();
		}
		return null;
	}

	public final void allocPath(final byte count)
	{
		// The path is allocated only when count is positive; count + 1 overflows when the record's
		// count is 127, because (byte) 128 is -128.
		if (count > 0) {
			path = new int[count << 1];
		}
	}

	public final void setPathPoint(final int x, final int y, final int index)
	{
		// index must be below the point count set by allocPath, or the array store throws.
		path[index << 1] = x;
		path[(index << 1) + 1] = y;
	}

	public final void update(final long timestamp)
	{
		// Modes with no case here (doors, crates, mines, decor, props, barrels) have no per-frame
		// behaviour and only react through applyHit or rendering.
		switch (mode) {
			case 10:
				updateAction(timestamp);
				break;
			case 2:
				sweepBeam(timestamp);
				break;
			case 9:
				applyPowerUp();
				break;
			case 3:
				updateTrigger();
				break;
			case 7:
				followPath();
				break;
		}
	}

	private void startPickup(final byte newAction, final int newX, final int newY)
	{
		mode = 9;

		action = newAction;
		setX(newX);
		setY(newY);
		super.width = 28;
		super.height = 16;
		super.active = true;
		showBubble = true;
		// done is cleared so a pickup dropped mid-game can be collected.
		done = false;
	}

	private void startDoor(byte newAction, byte variant, int newX, int newY)
	{
		mode = 0;
		action = newAction;
		setX(newX);
		setY(newY);
		super.width = 33;
		super.height = 55;
		super.active = true;
	}

	private void startCamera(final int newFrom,
	                             final int newTo,
	                             final int newSpeed,
	                             final byte newBeamLength,
	                             final int newX,
	                             final int newY)
	{
		mode = 2;
		// Action 70 matches no action case used for this mode, so the camera's behaviour depends
		// on mode alone.
		action = 70;
		sweepFrom = newFrom;
		sweepTo = newTo;
		sweepTime = newSpeed;
		beamLength = newBeamLength;
		hitPoints = 1;
		setX(newX);
		setY(newY);
		super.width = 8;
		super.height = 18;
		super.active = true;
	}

	/**
	 * Actions 15 and 16 number their instances in load order through the static counters, which
	 * Tiles.loadItems resets before each load.
	 */
	private void startTrigger(final byte newAction, final int newX, final int newY)
	{
		mode = 3;
		action = newAction;
		switch (action) {
			case 17:
				// Action 17 acts at load time, storing its own position as GameWorld's start
				// position.
				GameWorld.startX = newX;
				GameWorld.startY = newY;
				break;
			case 15:
				spawnIndexA = spawnCountA;
				spawnCountA++;
				break;
			case 16:
				spawnIndexB = spawnCountB;
				spawnCountB++;
				break;
			case 19:
				showBubble = true;
				break;
		}

		done = false;
		setX(newX);
		setY(newY);
		super.width = 16;
		super.height = 16;
		super.active = true;
	}

	private void startMine(final byte newRadius, final int newX, final int newY)
	{
		mode = 4;
		action = 70;
		// One hit point means any negative hit sets off the blast.
		hitPoints = 1;
		radius = newRadius;
		setX(newX);
		setY(newY);
		super.width = 12;
		super.height = 5;
		super.active = true;
	}

	private void startProp(final byte newAction, final int newX, final int newY)
	{
		mode = 6;
		action = newAction;
		setX(newX);
		setY(newY);
		// Actions 27 and 28 get a size here, but drawProp has no frame for them.
		switch (action) {
			case 24:
				super.width = 19;
				super.height = 17;
				break;
			case 25:
				super.width = 14;
				super.height = 11;
				break;
			case 26:
				super.width = 10;
				super.height = 19;
				break;
			case 28:
				super.width = 22;
				super.height = 21;
				break;
			case 27:
				super.width = 22;
				super.height = 21;
				break;
		}
		super.active = true;
	}

	private void startDecor(byte newAction, int newX, int newY)
	{
		mode = 5;
		action = newAction;
		setX(newX);
		setY(newY);
		switch (action) {
			case 21:
				super.width = 33;
				super.height = 38;
				break;
			case 22:
				super.width = 9;
				super.height = 15;
				break;
			case 23:
				super.width = 16;
				super.height = 36;
				break;
		}

		super.active = true;
	}

	private void startElevator(final int newX, final int newY)
	{
		mode = 7;
		action = 70;
		setX(newX);
		setY(newY);
		super.width = 48;
		super.height = 32;
		prevIndex = 0;
		index = 0;
		// No path until readElevator calls allocPath; step 1 makes the first beginPatrolStep head
		// for point 1.
		path = null;
		step = 1;
		showBubble = true;
		super.active = true;
	}

	/**
	 * Action 13 starts with hitPoints 99, and action 14 starts with 3, which the three-step damage
	 * display follows.
	 */
	private void startCrate(final byte newAction, byte newDropKind, final int newX, final int newY)
	{
		mode = 1;
		action = newAction;
		dropKind = newDropKind;
		setX(newX);
		setY(newY);
		switch (action) {
			case 13:
				// Actions other than 13 and 14 keep hitPoints at its current value, which is 0 for
				// a newly built unit.
				hitPoints = 99;
				break;
			case 14:
				hitPoints = 3;
				break;
		}

		super.width = 33;
		super.height = 40;
		super.active = true;
	}

	private void startBarrel(final byte newAction, final byte newRadius, final int newX, final int newY)
	{
		mode = 8;
		// One hit point, like a mine, so a single negative hit or a neighbouring blast detonates
		// it.
		hitPoints = 1;
		action = newAction;
		radius = newRadius;
		setX(newX);
		setY(newY);
		switch (action) {
			case 29:
				super.width = 40;
				super.height = 60;
				break;
			case 30:
				super.width = 9;
				super.height = 20;
				break;
		}

		super.active = true;
	}

	/**
	 * Collected once, on overlap. Each weapon adds its own number of rounds, and the unit is
	 * deactivated and hidden afterwards.
	 */
	private void applyPowerUp()
	{
		if (done || !GameWorld.rectsOverlap(GameWorld.player.getLeft(),
		                                                GameWorld.player.getTop(),
		                                                GameWorld.player.getWidth(),
		                                                GameWorld.player.getHeight(),
		                                                getLeft(),
		                                                getTop(),
		                                                getWidth(),
		                                                getHeight())) {
			return;
		}
		switch (action) {
			case 32:
				// Action 32 only adds 50 score and grants no power.
				GameWorld.player.addScore(50);
				break;
			case 33:
				GameWorld.player.activatePower((byte) 2);
				GameWorld.player.setPowerTimer((byte) 2,
				                                                    8);
				GameWorld.player.powerKind = 2;
				GameWorld.redrawAmmo = true;
				GameWorld.redrawWeapon = true;
				break;
			case 36:
				GameWorld.player.activatePower((byte) 3);
				GameWorld.player.setPowerTimer((byte) 3,
				                                                    15);
				GameWorld.player.powerKind = 3;
				GameWorld.redrawAmmo = true;
				GameWorld.redrawWeapon = true;
				break;
			case 34:
				GameWorld.player.activatePower((byte) 1);
				GameWorld.player.setPowerTimer((byte) 1,
				                                                    100);
				GameWorld.player.powerKind = 1;
				GameWorld.redrawAmmo = true;
				GameWorld.redrawWeapon = true;
				break;
			case 35:
				GameWorld.player.activatePower((byte) 4);
				GameWorld.player.setPowerTimer((byte) 4,
				                                                    3);
				GameWorld.player.powerKind = 4;
				GameWorld.redrawAmmo = true;
				GameWorld.redrawWeapon = true;
				break;
		}
		super.active = false;
		showBubble = false;
		done = true;
	}



	public final void startStrike(final long timestamp)
	{
		// Skips a soldier already in phase 32, so a second strike neither drops again nor restarts
		// the animation.
		if (phase == 32)
			return;
		switch (action) {
			default:
				// Ordinary soldiers drop their pickup and go inactive at once; the boss stays
				// active and drops nothing, so updateState can run its defeat.
				dropPickup();
				setState((byte) 32, timestamp);
				setAnim((byte) 0, shootAnims[lane][tier], false);
				super.active = false;
				break;
			case 40:
				setState((byte) 32, timestamp);
				setAnim((byte) 0, 6, false);
				break;
		}
	}

	private void startEffect(final int newX,
	                         final int newY,
	                         final long newTime,
	                         final byte frame,
	                         final byte bounceCount)
	{
		// Overwrites any running effect, so only one effect per unit plays at a time.
		effectX = newX;
		effectY = newY;
		bounces = bounceCount;
		effectTime = newTime;
		effectFrame = frame;
		effectActive = true;
	}

	public final void startRecover(final long timestamp)
	{
		// Skips a soldier already in phase 34, so it drops only once.
		if (phase == 34) {
			return;
		}
		dropPickup();
		// Snaps the soldier's x to the player's before the hurt animation; when it ends, updateAi
		// flips its facing and moves it to phase 33.
		setX(GameWorld.player.getX());
		setState((byte) 34, timestamp);
		setAnim((byte) 0, hurtAnims[tier], false);
		super.active = false;
	}

	public final void startChase(final long timestamp)
	{
		// The boss ignores this call; other soldiers stop, face the player and enter the alerted
		// phase 23.
		if (action == 40)
			return;
		stopMoving();
		if (GameWorld.player.getX() < getX()) {
			direction = 1;
			heading = 180;
		} else {
			direction = 0;
			heading = 0;
		}
		setState((byte) 23, timestamp);
		setAnim((byte) 1, getSheet().pickFrame(0, fireAnims[lane][tier]), true);
	}

	private void startHeavyStrike(final long timestamp) {
		// Used from applyHit once a soldier's hitPoints run out; it uses the heavy anims and does
		// not drop, since applyHit has already called dropPickup.
		if (phase == 32)
			return;
		switch (action) {
			default:
				setState((byte) 32, timestamp);
				setAnim((byte) 0, heavyAnims[lane][tier], false);
				super.active = false;
				break;
			case 40:
				setState((byte) 32, timestamp);
				setAnim((byte) 0, 6, false);
				break;
		}
	}

	/**
	 * hitPoints is the hit count: level + 1 for actions 37 and 38, and level + 6 for 40. Action 39
	 * keeps hitPoints at 0, so it never counts as acting. The state is set with time 0, so the
	 * first timed check passes at once.
	 */
	public final void startSoldier(final byte newAction,
	                               final byte newTier,
	                               final byte newDropKind,
	                               final byte direction,
	                               final int speedX,
	                               final int newCooldown,
	                               final int newX,
	                               final int newY,
	                               final byte state)
	{
		mode = 10;
		action = newAction;
		tier = newTier;
		this.direction = direction;
		dropKind = newDropKind;
		// newCooldown is the cooldown length for phase 24, and speedX is unused.
		cooldown = newCooldown;
		// Lane starts at 0 and is only updated from the player's lane when the unit fires.
		lane = 0;
		setState(state, 0L);
		switch (action) {
			default:
				break;
			case 37:
			case 38:
				setAnim((byte) 0, idleAnims[tier], true);
				hitPoints = (byte) (Game.level + 1);
				break;
			case 39:
				setAnim((byte) 0, 0, true);
				break;
			case 40:
				setAnim((byte) 0, 0, true);
				hitPoints = (byte) (Game.level + 6);
				break;
		}

		super.active = true;
		setX(newX);
		setY(newY);
		super.width = 20;
		super.height = 50;
		index = 0;
		prevIndex = 0;
		// path is cleared here, and readSoldier allocates it afterward.
		path = null;
		step = 1;
		// Any direction other than 1 gets heading 0, which faces toward larger x.
		switch (direction) {
			default:
				heading = 0;
				break;
			case 1:
				heading = 180;
				break;
		}

	}
}
