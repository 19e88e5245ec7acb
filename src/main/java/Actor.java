/*
 * Simulates and draws one level character each tick. update saves the last position, advances the
 * animation count and runs either the player logic or the enemy logic. Player logic reads HugoBDF2
 * keys and moves between walking, whipping, climbing, jumping and falling, asking Level for tiles,
 * ladder heights and landings. Enemy logic patrols its floor, turning at its ends, drifts after a
 * strike and hands contact or whip reach with the player to Level.handleCollision. render picks a
 * frame from the state and animation count and places the sprite by its feet, less the scroll.
 */
import javax.microedition.lcdui.Graphics;

// A character of a level: the player (type 1) or an enemy (type 128 + sprite id). The position is
// in 8.8 fixed point: x the centre, y the feet.
public class Actor {

    /**
     * The code compares state only with == and in a switch, so each constant is used as a single
     * value rather than combined with others.
     */
    public static final int STATE_WALK = 1;
    public static final int STATE_FALL = 2;
    public static final int STATE_CLIMB = 4;
    public static final int STATE_JUMP = 8;
    public static final int STATE_WHIP = 16;
    public static final int STATE_STUNNED = 32;
    public static final int STATE_IMMOBILISED = 64;
    public static final int STATE_CAUGHT = 1024;
    public static final int STATE_LEAVING_SPAWNER = 2048;
    public static final int STATE_IN_SPAWNER = 4096;

    public static final int FACING_LEFT = 1;
    public static final int FACING_RIGHT = 2;

    private static final int GRAVITY = 128;             // 0.5 px a tick, each tick
    /**
     * 5 px a tick; falling from rest reaches it after 10 ticks of GRAVITY.
     */
    private static final int MAX_FALL_SPEED = 5 << 8;
    private static final int PLAYER_SPEED = 2 << 8;
    private static final int ENEMY_SPEED = 1 << 8;
    private static final int WHIP_TICKS = 12;
    private static final int WHIP_REACH = 40;           // px in front of the player
    private static final int ENEMY_WIDTH = 12;
    private static final int FULL_AMMO = 2;             // goodies an enemy drops at most
    /**
     * Half extents given to Level.overlaps: the player box is 12 by 16 px around x, and the enemy
     * box 10 by 16.
     */
    private static final int[] PLAYER_BOX = {6 << 8, 8 << 8};  // half sizes, 8.8
    private static final int[] ENEMY_BOX = {5 << 8, 8 << 8};

    public boolean active;
    public boolean frozen;
    public boolean targeted;
    public boolean flagged;
    public int ammo;
    public int facing;

    private int type;
    private int state;
    private int cooldown;
    private int animation;
    private int ladderTop;       // floor y (px) at the top of the ladder being climbed
    /**
     * Pixels from ladderTop down to the ladder's bottom: a full band height or half of it.
     */
    private int ladderLength;
    private int[] position = new int[2];
    /**
     * The position at the start of the tick, given to snapToPlatform with the new position and
     * restored by stunned enemies that leave their floor.
     */
    private int[] lastPosition = new int[2];
    private int[] startPosition = new int[2];
    private int[] velocity = new int[2];
    private KSprite sprite;

    // x, y in pixels.
    public static Actor create(int type, int x, int y) {
        Actor actor = new Actor();
        actor.type = type;
        // Kept in 8.8 so reset can copy it straight into position.
        actor.startPosition[0] = x << 8;
        actor.startPosition[1] = y << 8;
        actor.reset();
        return actor;
    }

    public void load() {
        // Any type other than 1 is read as 128 plus a sprite number, e.g. type 130 loads
        // Enemy2.kspr.
        if (type == 1) sprite = Scene.load("Hugo.kspr");
        else sprite = Scene.load("Enemy" + (type - 128) + ".kspr");
    }

    // Back to the start, walking; enemies are active again.
    public void reset() {
        position[0] = startPosition[0];
        position[1] = startPosition[1];
        velocity[0] = 0;
        velocity[1] = 0;
        state = STATE_WALK;
        active = true;
        frozen = false;
        targeted = false;
        flagged = false;
        ammo = FULL_AMMO;
        facing = FACING_RIGHT;
        cooldown = 0;
    }

    public void dispose() {
        sprite = null;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        // A strike ends the targeting.
        if (state == STATE_STUNNED || state == STATE_IMMOBILISED) targeted = false;
        // Zeroed so an enemy leaving its spawner starts falling from rest.
        if (state == STATE_LEAVING_SPAWNER || state == STATE_IN_SPAWNER) {
            velocity[0] = 0;
            velocity[1] = 0;
        }
    }

    /**
     * Returns the array itself, so a caller's writes move the actor.
     */
    public int[] position() {
        return position;
    }

    public void copyPosition(int[] target) {
        target[0] = position[0];
        target[1] = position[1];
    }

    public void setPosition(int x, int y) {
        position[0] = x;
        position[1] = y;
    }

    public void setVelocityX(int vx) {
        velocity[0] = vx;
    }

    // Ticks into the current whip.
    public int getCooldown() {
        return cooldown;
    }

    // The player with player null; an enemy otherwise (player null in the demo).
    public void update(Level level, Actor player) {
        // Saved before any movement so landing checks and the stunned step-back compare against
        // where this tick began.
        lastPosition[0] = position[0];
        lastPosition[1] = position[1];
        animation++;
        if (type == 1) updatePlayer(level);
        else updateEnemy(level, player);
    }

    // ==================== PLAYER ====================

    private void updatePlayer(Level level) {
        // A caught player takes no keys and no gravity.
        if (state == STATE_CAUGHT) return;
        boolean up = HugoBDF2.keyHeld(0);
        boolean down = HugoBDF2.keyHeld(1);
        // While whipping the player neither moves nor falls; after WHIP_TICKS ticks it walks again
        // and flagged is cleared.
        if (state == STATE_WHIP) {
            cooldown++;
            if (cooldown >= WHIP_TICKS) {
                state = STATE_WALK;
                flagged = false;
            }
            return;
        }
        if (state == STATE_CLIMB) {
            climb(level, up, down);
            return;
        }
        if (state == STATE_WALK) {
            if (HugoBDF2.pressed[4]) {
                state = STATE_WHIP;
                cooldown = 0;
                return;
            }
            int[] tile = new int[2];
            // Ladder rows are found from band * 3 plus an offset: for band 2, up tests rows 5 and
            // 8, down tests rows 8 and 11.
            int band = level.locateTile(position, tile);
            int col = tile[0];
            // Climbing up needs ladder tiles at both rows; otherwise up falls through to a jump
            // below.
            if (up && level.tileAt(col, band * 3 - 1) == 'H' && level.tileAt(col, band * 3 + 2) == 'H') {
                // A full ladder from the floor above ends here.
                startClimb(col, level.findLadderY(position[0], position[1] - (Level.bandPixelHeight << 8)), true);
                return;
            }
            // A ladder on the bottom floor leads out of the map.
            if (down && level.tileAt(col, band * 3 + 2) == 'H' && band * 3 + 5 < Level.mapRows) {
                startClimb(col, level.findLadderY(position[0], position[1]), level.tileAt(col, band * 3 + 5) == 'H');
                return;
            }
            // Start speed is sqrt(2 * g * h) in 8.8, e.g. jumpHeight 16 gives sqrt(2 * 128 * 4096)
            // = 1024, 4 px a tick up, which gravity cancels in 8 ticks.
            if (up) {
                state = STATE_JUMP;
                velocity[1] = -(int) Math.sqrt(2 * GRAVITY * (level.jumpHeight << 8));
            }
        }
        // Reached in walk, jump and fall, so the player steers in the air too.
        walk();
        if (state == STATE_WALK) {
            // Still on a floor? Probe one pixel down.
            position[1] += 1 << 8;
            // With no floor under the probe, walking turns into a fall from zero vertical speed.
            if (!level.snapToPlatform(position, lastPosition, 0, level.playerWidth)) {
                state = STATE_FALL;
                velocity[1] = 0;
            }
        } else {
            // Jump and fall share fall, which lands only on the way down.
            fall(level, level.playerWidth);
        }
    }

    private void walk() {
        if (HugoBDF2.keyHeld(2)) {
            position[0] -= PLAYER_SPEED;
            facing = FACING_LEFT;
        } else if (HugoBDF2.keyHeld(3)) {
            position[0] += PLAYER_SPEED;
            facing = FACING_RIGHT;
        } else {
            // With no direction held the animation restarts, showing walk frame 0.
            animation = 0;
        }
    }

    private void startClimb(int col, int top, boolean full) {
        state = STATE_CLIMB;
        // Centres x on the ladder column, e.g. column 3 with tileWidth 16 gives 56 px.
        position[0] = (col * Level.tileWidth + (Level.tileWidth >> 1)) << 8;
        ladderTop = top;
        ladderLength = full ? Level.bandPixelHeight : Level.bandPixelHeight >> 1;
    }

    private void climb(Level level, boolean up, boolean down) {
        // Step in 8.8, e.g. climbSpeed 2 and ladderClimbRate 4 give 128, half a pixel a tick.
        int step = (level.climbSpeed << 8) / level.ladderClimbRate;
        if (up) {
            position[1] -= step;
            if (position[1] <= ladderTop << 8) {
                position[1] = ladderTop << 8;
                state = STATE_WALK;
            }
        } else if (down) {
            position[1] += step;
            if (position[1] >= (ladderTop + ladderLength) << 8) {
                // Only a full ladder ends on a floor, at ladderTop + ladderLength.
                if (ladderLength == Level.bandPixelHeight) {
                    position[1] = (ladderTop + ladderLength) << 8;
                    state = STATE_WALK;
                } else {
                    // A half ladder ends in the air.
                    state = STATE_FALL;
                    velocity[1] = 0;
                }
            }
        } else {
            animation = 0;
        }
    }

    // Gravity; lands on a floor met on the way down.
    private void fall(Level level, int width) {
        velocity[1] = Math.min(velocity[1] + GRAVITY, MAX_FALL_SPEED);
        position[1] += velocity[1];
        // Landing needs downward speed, so a jump rising past a floor keeps going.
        if (level.snapToPlatform(position, lastPosition, 0, width) && velocity[1] > 0) {
            velocity[1] = 0;
            state = STATE_WALK;
        }
    }

    // ==================== ENEMY ====================

    private void updateEnemy(Level level, Actor player) {
        if (state == STATE_IN_SPAWNER) return;
        // Gravity until fall lands it and sets walking; then the enemy is active again with full
        // ammo.
        if (state == STATE_LEAVING_SPAWNER) {
            fall(level, ENEMY_WIDTH);
            if (state == STATE_WALK) {
                active = true;
                ammo = FULL_AMMO;
            }
            return;
        }
        // An inactive enemy neither moves nor touches the player.
        if (!active) return;
        if (state == STATE_STUNNED || state == STATE_IMMOBILISED) {
            // Pushed by the strike, slowing down, and kept on its floor.
            position[0] += velocity[0];
            // Speed loses an eighth each tick: 1024, 896, 784, 686.
            velocity[0] -= velocity[0] >> 3;
            // Leaving the floor steps back to the tick's start and stops the drift.
            if (!onFloor(level, position[0])) {
                position[0] = lastPosition[0];
                velocity[0] = 0;
            }
        } else if (!frozen) {
            int step = facing == FACING_LEFT ? -ENEMY_SPEED : ENEMY_SPEED;
            // Probes ENEMY_WIDTH * 128, 6 px in 8.8, beyond the next step, so the enemy turns
            // before its edge passes the floor's end.
            int lead = position[0] + step + (facing == FACING_LEFT ? -ENEMY_WIDTH : ENEMY_WIDTH) * 128;
            if (onFloor(level, lead)) position[0] += step;
            else facing = facing == FACING_LEFT ? FACING_RIGHT : FACING_LEFT;
        }
        // Runs in every active state, stunned included; a null player, as in the demo, skips it.
        if (player != null && (level.overlaps(position, ENEMY_BOX, player.position, PLAYER_BOX) || inWhipReach(player))) {
            level.handleCollision(this, player);
        }
    }

    // True when x (8.8) lies inside the map over a floor of this enemy's band.
    private boolean onFloor(Level level, int x) {
        // A findLadderY result of -1 counts as no floor at x.
        return x >= 0 && x < (Level.mapColumns * Level.tileWidth) << 8 && level.findLadderY(x, position[1]) != -1;
    }

    // The player whips (past its first ticks) and this enemy is on its floor, within reach in front.
    private boolean inWhipReach(Actor player) {
        // Only whip ticks 6 to 11 of the 12 can hit.
        if (player.state != STATE_WHIP || player.cooldown <= 5) return false;
        // Distances in whole pixels, enemy minus player.
        int dx = (position[0] - player.position[0]) >> 8;
        int dy = (position[1] - player.position[1]) >> 8;
        if (Math.abs(dy) > 8) return false;
        // Strictly in front: facing right, dx from 1 to 39.
        if (player.facing == FACING_RIGHT) return dx > 0 && dx < WHIP_REACH;
        return dx < 0 && -dx < WHIP_REACH;
    }

    // ==================== DRAWING ====================

    public void render(Graphics g, Level level) {
        if (sprite == null || !active) return;
        // The modulo keeps the frame inside the sprite, whatever its frame count.
        sprite.setFrame(frame(level) % sprite.frameCount);
        // Subtracting half the width and the full height turns centre and feet into the sprite's
        // top left, then the scroll gives screen coordinates.
        sprite.setPosition((position[0] >> 8) - (sprite.width >> 1) - level.scrollPixels[0],
                (position[1] >> 8) - sprite.height - level.scrollPixels[1]);
        sprite.paint(g);
    }

    // Player frames: 0-1 walk, 2-3 climb, 4 jump and fall, 5 whip, 6 caught.
    // Enemy frames: 0-1 walk, 2 stunned, 3 immobilised.
    private int frame(Level level) {
        // Toggles every 4 ticks: animation 0 to 3 gives 0, 4 to 7 gives 1.
        int step = (animation >> 2) & 1;
        if (type != 1) {
            if (state == STATE_STUNNED) return 2;
            if (state == STATE_IMMOBILISED) return 3;
            return step;
        }
        switch (state) {
            // Division binds before &, so the two climb frames swap every ladderSteps ticks.
            case STATE_CLIMB: return 2 + (animation / level.ladderSteps & 1);
            case STATE_FALL:
            case STATE_JUMP: return 4;
            case STATE_WHIP: return 5;
            case STATE_CAUGHT: return 6;
            default: return step;
        }
    }
}
