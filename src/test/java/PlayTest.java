/*
 * Checks play rules by stopping the game loop and ticking the level directly, pressing and
 * releasing keys between ticks so each result falls on a known frame. The setup reloads level 0
 * before each test and resets score and lives. It then ticks until the camera stops recentering,
 * so the first tick of each test is ordinary play. Actor positions are fixed point with 8 fraction
 * bits, and x, y and place convert between them and the pixel map described in the class comment.
 */
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// Play, ticked frame by frame on the level the game loads. Level 0 (pixels): floor 6 at y 408 across
// the map, floor 5 at 348 (x 48-407), floor 4 at 288 with a gap at x 252-287, floor 3 at 228,
// floor 2 at 168 with a half ladder at x 312-323, a full ladder at x 360-371 from floor 5 to 6
// (its foot a ladder cell of the bottom floor).
// Enemies: npcs[0] floor 2, npcs[1] floor 4, npcs[2] floor 6 at x 240. Goodies by focus order a-f:
// goodies[5 - order]; a at x 132 on floor 6, d at x 408 on floor 3.
public class PlayTest {

    private Level level;
    private Actor player;

    @Before
    public void newGameOnLevelZero() {
        // Only the first test boots the MIDlet, starts a game and stops the loop; later ones reuse
        // the same level object.
        if (GameManager.instance == null) {
            Emulator.startToMenu();
            Emulator.newGame();
            Emulator.stopLoop();
        }
        level = GameManager.instance.level;
        // Reloading the level throws away what the previous test moved, placed or defeated.
        level.dispose();
        level.startSession(false);
        GameManager.score = 0;
        GameManager.livesLeft = 3;
        player = level.player;
        // Bounded so a camera that never settles fails the assert instead of hanging the test.
        for (int i = 0; i < 100 && level.recentering; i++) Emulator.tick(level);
        assertFalse(level.recentering);
    }

    private void ticks(int n) {
        for (int i = 0; i < n; i++) Emulator.tick(level);
    }

    private void hold(int keyCode, int n) {
        GameManager.instance.keyPressed(keyCode);
        ticks(n);
        GameManager.instance.keyReleased(keyCode);
    }

    private int x(Actor actor) {
        // Drops the 8 fraction bits: 9216 >> 8 = 36.
        return actor.position()[0] >> 8;
    }

    private int y(Actor actor) {
        return actor.position()[1] >> 8;
    }

    private void place(Actor actor, int x, int y) {
        actor.setPosition(x << 8, y << 8);
    }

    // ==================== JOBS ====================

    @Test
    public void playerWalksClimbsFallsAndJumpsWhileTheCameraFollowsAndTheTimerRuns() {
        // The bottom-floor enemy is frozen at x 12, behind the player, so it cannot catch the
        // player on the walk right.
        place(level.npcs[2], 12, 408);     // the floor-6 enemy stands behind the player
        level.npcs[2].frozen = true;
        long time = level.timeLeft;
        int scroll = level.scrollPixels[0];
        GameManager.instance.keyPressed(Emulator.RIGHT);
        while (x(player) / 12 != 30) Emulator.tick(level);
        GameManager.instance.keyReleased(Emulator.RIGHT);
        assertTrue(level.scrollPixels[0] > scroll + 100);

        // UP over the ladder starts a climb within three ticks, and the climb ends walking on
        // floor 5 at y 348.
        GameManager.instance.keyPressed(Emulator.UP);
        ticks(3);
        assertEquals(Actor.STATE_CLIMB, player.getState());
        while (player.getState() == Actor.STATE_CLIMB) Emulator.tick(level);
        GameManager.instance.keyReleased(Emulator.UP);
        assertEquals(Actor.STATE_WALK, player.getState());
        assertEquals(348, y(player));

        // Floor 5 ends at x 407, so walking right runs off it; within 30 ticks the fall lands on
        // floor 6 at 408.
        GameManager.instance.keyPressed(Emulator.RIGHT);
        while (player.getState() != Actor.STATE_FALL) Emulator.tick(level);
        GameManager.instance.keyReleased(Emulator.RIGHT);
        ticks(30);
        assertEquals(Actor.STATE_WALK, player.getState());
        assertEquals(408, y(player));

        // One tick of UP off a ladder is a jump; a top of 380 or less means it rose at least 28
        // pixels, and it lands within 40 ticks.
        hold(Emulator.UP, 1);
        assertEquals(Actor.STATE_JUMP, player.getState());
        int top = 408;
        for (int i = 0; i < 40; i++) {
            Emulator.tick(level);
            top = Math.min(top, y(player));
        }
        assertTrue(top <= 380);
        assertEquals(408, y(player));
        assertEquals(Actor.STATE_WALK, player.getState());

        // A short real wait before the tick, so that time has passed and timeLeft can be lower
        // than the value read at the start.
        Emulator.pause(20);
        ticks(1);
        assertTrue(level.timeLeft < time);
        Image screen = Image.createImage(176, 220);
        level.render(screen.getGraphics());
        int[] hud = new int[1];
        // Reads the single pixel at (2, 215) near the bottom of the 176 by 220 screen; the mask
        // drops the alpha byte before the compare.
        screen.getRGB(hud, 0, 1, 2, 215, 1, 1);
        assertEquals(0x303030, hud[0] & 0xffffff);
    }

    @Test
    public void touchingGoodiesAppliesThemAndTheFocusScoresDoubleThenMovesOn() {
        // Goodie a is goodies[5] and starts with state 2. Touching it sets its state to 0 and
        // scores 20, and state 2 moves on to goodies[4].
        Goodie a = level.goodies[5];
        assertEquals(2, a.state);
        place(player, 132, 408);
        ticks(1);
        assertEquals(0, a.state);
        assertEquals(20, GameManager.score);
        assertEquals(2, level.goodies[4].state);

        // Goodie d, goodies[2], adds only 10 (20 to 30) because state 2 now sits on goodies[4],
        // which keeps it.
        place(player, 408, 228);
        ticks(1);
        assertEquals(0, level.goodies[2].state);
        assertEquals(30, GameManager.score);
        assertEquals(2, level.goodies[4].state);
    }

    @Test
    public void whipStunsThenImmobilisesAnEnemyWhichTouchedDropsGoodiesThatLand() {
        Actor enemy = level.npcs[2];
        int start = x(enemy);
        ticks(10);
        // The enemy moves one pixel a tick: 10 ticks give start + 10; within 200 more it has
        // turned to face left.
        assertEquals(start + 10, x(enemy));
        ticks(200);
        assertEquals(Actor.FACING_LEFT, enemy.facing);

        enemy.frozen = true;
        // A whip from 30 pixels behind stuns the enemy and pushes it to past x 210, more than 10
        // pixels on.
        place(enemy, 200, 408);
        place(player, 170, 408);
        hold(Emulator.FIRE, 1);
        ticks(12);
        assertEquals(Actor.STATE_STUNNED, enemy.getState());
        assertTrue(x(enemy) > 210);
        assertFalse(player.flagged);

        // A second whip on the stunned enemy, from 25 pixels back, immobilises it.
        place(player, x(enemy) - 25, 408);
        hold(Emulator.FIRE, 1);
        ticks(12);
        assertEquals(Actor.STATE_IMMOBILISED, enemy.getState());

        // Walking into the immobilised enemy defeats it (active goes false) without stopping the
        // player, and its drop appears in droppedGoodies[0] with state 1.
        GameManager.instance.keyPressed(Emulator.RIGHT);
        while (enemy.active) Emulator.tick(level);
        GameManager.instance.keyReleased(Emulator.RIGHT);
        assertEquals(Actor.STATE_WALK, player.getState());
        Goodie drop = level.droppedGoodies[0];
        assertEquals(1, drop.state);
        // With the player at x 40, out of reach, the drop falls to floor 6 and is still there
        // after 60 ticks; touching it then takes it.
        place(player, 40, 408);
        ticks(60);
        assertEquals(1, drop.state);
        assertEquals(408, drop.position[1] >> 8);
        place(player, drop.position[0] >> 8, 408);
        ticks(1);
        assertEquals(0, drop.state);
    }

    @Test
    public void timeOutRemovesTheGoodiesAndFreezesTheEnemies() {
        // 1 ms left with 5 ms pauses: the ticks take timeLeft to exactly 0 rather than below it.
        level.timeLeft = 1;
        for (int i = 0; i < 3; i++) {
            Emulator.pause(5);
            ticks(1);
        }
        assertEquals(0, level.timeLeft);
        for (int i = 0; i < level.goodies.length; i++) assertEquals(0, level.goodies[i].state);
        int x = x(level.npcs[1]);
        ticks(10);
        // After the time runs out npcs[1] is frozen and keeps its x over 10 ticks.
        assertTrue(level.npcs[1].frozen);
        assertEquals(x, x(level.npcs[1]));
    }

    @Test
    public void clearingALevelFreesKikuScoresTheTimeAndLoadsTheNextUntilTheGameIsComplete() {
        // After clearing level 0 the extra tick returns 2 and level 1 is loaded; on the last level
        // it returns 1 and sets gameComplete.
        assertEquals(2, clear());
        assertEquals(1, level.levelIndex);
        assertFalse(GameManager.gameComplete);

        level.levelIndex = Level.maxLevelIndex - 1;
        assertEquals(1, clear());
        assertTrue(GameManager.gameComplete);
        // gameComplete is static, so it is cleared here to keep it out of later tests.
        GameManager.gameComplete = false;
    }

    // Takes every goodie, defeats every enemy and takes its drops, then ticks through the rescue.
    private int clear() {
        // Takes the goodies by calling applyGoodie directly instead of walking to each.
        for (int i = 0; i < level.goodies.length; i++) level.applyGoodie(level.goodies[i]);
        for (int i = 0; i < level.npcs.length; i++) {
            // Immobilising before the collision makes the touch defeat the enemy instead of
            // catching the player.
            level.npcs[i].setState(Actor.STATE_IMMOBILISED);
            level.handleCollision(level.npcs[i], player);
        }
        for (int i = 0; i < level.droppedGoodies.length; i++) {
            if (level.droppedGoodies[i].state != 0) level.applyGoodie(level.droppedGoodies[i]);
        }
        int result = 2;
        int kikuState = 0;
        int score = GameManager.score;
        // Bounded at 1000 ticks; the loop also stops when a tick returns something other than 2,
        // when kikuState passes 2 or when the level completes.
        for (int i = 0; i < 1000 && result == 2 && level.kikuState <= 2 && !level.levelComplete; i++) {
            result = Emulator.tick(level);
            kikuState = Math.max(kikuState, level.kikuState);
        }
        assertTrue(level.levelComplete);
        assertEquals(2, kikuState);
        // The time bonus is 5 points a second, so at least 60 seconds left give at least 300
        // points.
        assertTrue(GameManager.score >= score + 5 * 60);   // the time left, 5 a second
        return Emulator.tick(level);
    }

    // ==================== RULES ====================

    @Test
    public void whipMarksOnlyAnEnemyInFrontAndAnEnemyBehindCatchesThePlayer() {
        Actor enemy = level.npcs[2];
        GameManager.instance.keyPressed(Emulator.FIRE);
        // Eight ticks of FIRE leave the player whipping with more than 5 ticks of cooldown.
        ticks(8);
        GameManager.instance.keyReleased(Emulator.FIRE);
        assertEquals(Actor.STATE_WHIP, player.getState());
        assertTrue(player.getCooldown() > 5);

        // Facing left with the enemy 8 pixels to the right puts it behind the player: it is not
        // marked and the player is caught.
        player.facing = Actor.FACING_LEFT;
        place(enemy, x(player) + 8, 408);
        level.handleCollision(enemy, player);
        assertFalse(enemy.targeted);
        assertEquals(Actor.STATE_CAUGHT, player.getState());

        player.setState(Actor.STATE_WHIP);
        player.facing = Actor.FACING_RIGHT;
        // Facing the enemy, a flagged player marks nothing; once the flag is cleared the same
        // touch marks it and the player keeps whipping.
        player.flagged = true;
        level.handleCollision(enemy, player);
        assertFalse(enemy.targeted);
        player.flagged = false;
        level.handleCollision(enemy, player);
        assertTrue(enemy.targeted);
        assertEquals(Actor.STATE_WHIP, player.getState());
    }

    @Test
    public void fallingLandsOnlyOnAFloorAndAHalfLadderEndsInAFall() {
        // x 270 is inside the gap in floor 4 (252 to 287), so the fall from y 250 passes floor 4
        // at 288 and lands on floor 5 at 348.
        place(player, 270, 250);           // over the gap in floor 4
        player.setState(Actor.STATE_FALL);
        ticks(40);
        assertEquals(Actor.STATE_WALK, player.getState());
        assertEquals(348, y(player));

        // x 318 is on the half ladder (312 to 323): DOWN starts a climb, 12 ticks later it has
        // become a fall, and 20 more ticks land it on floor 3 at 228.
        place(player, 318, 168);           // on floor 2 over the half ladder
        hold(Emulator.DOWN, 1);
        assertEquals(Actor.STATE_CLIMB, player.getState());
        hold(Emulator.DOWN, 12);
        assertEquals(Actor.STATE_FALL, player.getState());
        ticks(20);
        assertEquals(228, y(player));

        // At the foot of the half ladder UP jumps instead of climbing.
        hold(Emulator.UP, 1);              // its foot: a jump, not a climb
        assertEquals(Actor.STATE_JUMP, player.getState());
    }

    @Test
    public void aLadderIsFullOverALadderCellOfTheNextFloorAndNoneLeadsOutOfTheMap() {
        // Each entry packs x in bits 0 to 11, y in bits 12 to 23 and the type in the top byte;
        // type 0 is a full ladder and 1 a half one.
        assertEquals(0, ladderAt(360, 348) >>> 24);    // floor 5 to 6: its foot is a ladder cell
        assertEquals(1, ladderAt(312, 168) >>> 24);    // floor 2: no ladder cell below
        assertEquals(1, ladderAt(360, 408) >>> 24);    // that foot on the bottom floor
        // DOWN at the ladder's foot on the bottom floor leaves the player walking at 408 instead
        // of climbing out of the map.
        place(player, 366, 408);
        hold(Emulator.DOWN, 5);
        assertEquals(Actor.STATE_WALK, player.getState());
        assertEquals(408, y(player));
    }

    private int ladderAt(int x, int y) {
        for (int i = 0; i < level.ladderPositions.length; i++) {
            int ladder = level.ladderPositions[i];
            // Example: x 360 at y 348 is (348 << 12) | 360 = 1425768 in the low 24 bits, whatever
            // the top byte holds.
            if ((ladder & 0xFFF) == x && (ladder >> 12 & 0xFFF) == y) return ladder;
        }
        throw new AssertionError("no ladder at " + x + ", " + y);
    }

    @Test
    public void aDefeatedEnemyComesBackThroughTheNearestSpawnerOnlyWhileGoodiesRemain() {
        Actor enemy = level.npcs[1];
        // On floor 5 near the spawner at x 156, which the defeated enemy must choose as the
        // nearest one.
        place(player, 150, 348);           // floor 5, by its spawner
        enemy.setState(Actor.STATE_IMMOBILISED);
        level.handleCollision(enemy, player);
        assertFalse(enemy.active);
        ticks(1);
        // The next tick puts it in that spawner and records it in spawnedNpcs[1]; it stays
        // inactive until it is leaving the spawner.
        assertEquals(Actor.STATE_IN_SPAWNER, enemy.getState());
        assertEquals(enemy, level.spawnedNpcs[1]);
        assertEquals(156, x(enemy));
        int state = enemy.getState();
        for (int i = 0; i < 200 && state != Actor.STATE_LEAVING_SPAWNER; i++) {
            ticks(1);
            state = enemy.getState();
            assertFalse(enemy.active);
        }
        assertEquals(Actor.STATE_LEAVING_SPAWNER, state);
        // Within 60 ticks it walks again on floor 5 at 348, and 20 ticks later its spawner slot is
        // empty.
        for (int i = 0; i < 60 && !enemy.active; i++) ticks(1);
        assertEquals(Actor.STATE_WALK, enemy.getState());
        assertEquals(348, y(enemy));
        ticks(20);
        assertEquals(null, level.spawnedNpcs[1]);

        // With no goodies left, a defeated enemy stays inactive and immobilised instead of coming
        // back.
        for (int i = 0; i < level.goodies.length; i++) level.goodies[i].state = 0;
        enemy.setState(Actor.STATE_IMMOBILISED);
        level.handleCollision(enemy, player);
        ticks(5);
        assertFalse(enemy.active);
        assertEquals(Actor.STATE_IMMOBILISED, enemy.getState());
    }

    @Test
    public void dropsAreBonusKindsWhileGoodiesRemainAndDiamondsAfter() {
        Actor enemy = level.npcs[2];
        boolean[] kinds = new boolean[10];
        // Over 200 defeats, with goodies remaining, kinds 3 and 4 both drop and kind 0 never does;
        // the array is sized to hold the kind numbers.
        for (int round = 0; round < 200; round++) {
            for (int i = 0; i < level.droppedGoodies.length; i++) level.droppedGoodies[i].state = 0;
            // Resetting before each round lets the same enemy be immobilised and defeated again.
            enemy.reset();
            enemy.setState(Actor.STATE_IMMOBILISED);
            level.handleCollision(enemy, player);
            for (int i = 0; i < level.droppedGoodies.length; i++) {
                if (level.droppedGoodies[i].state != 0) kinds[level.droppedGoodies[i].kind] = true;
            }
        }
        assertFalse(kinds[0]);
        assertTrue(kinds[3] && kinds[4]);

        // Once every goodie is gone, a single defeat drops kind 0 into droppedGoodies[0].
        for (int i = 0; i < level.goodies.length; i++) level.goodies[i].state = 0;
        for (int i = 0; i < level.droppedGoodies.length; i++) level.droppedGoodies[i].state = 0;
        enemy.reset();
        enemy.setState(Actor.STATE_IMMOBILISED);
        level.handleCollision(enemy, player);
        assertEquals(1, level.droppedGoodies[0].state);
        assertEquals(0, level.droppedGoodies[0].kind);
    }
}
