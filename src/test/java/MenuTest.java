/*
 * Runs the menus through the live game loop by pressing keys with Emulator and checking the menu
 * mode, game state and bubble that follow. The second group calls the highscore methods directly
 * and checks the menu's key rules. Because the loop runs on its own thread, every check after a
 * key press first waits for the loop to read the key, through press, waitFor or pause. The setup
 * brings each test back to a plain main menu, so the tests can run in any order on one running
 * MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

// The menus, driven with keys while the game loop runs. Each test starts and ends in the main menu.
public class MenuTest {

    private GameManager game;

    @Before
    public void mainMenu() {
        // Returns at once once a game manager exists, so all tests share the MIDlet started by the
        // first one.
        Emulator.startToMenu();
        game = GameManager.instance;
        Emulator.waitFor("the main menu", () -> game.getState() == GameManager.STATE_MENU && game.level.loaded);
        Emulator.pause(200);
        // Drops any bubble left by the last test, since an open bubble takes the next key instead
        // of the menu.
        Dialog.close();
        game.hugo.setMode(Hugo.MODE_MAIN);
        // Score is static and outlives a test; the highscore tests rely on starting from zero.
        GameManager.score = 0;
    }

    private void type(int... keys) {
        for (int key : keys) Emulator.press(key);
    }

    private void catchPlayer() {
        // npcs[2] walks the bottom floor; putting the player on its position makes the next tick
        // catch the player.
        Actor enemy = game.level.npcs[2];
        game.level.player.setPosition(enemy.position()[0], enemy.position()[1]);
    }

    @Test
    public void newGameStartsPlayAndThePauseMenuStopsContinuesAndLeavesIt() {
        Emulator.newGame();
        assertEquals(3, GameManager.livesLeft);
        assertFalse(game.level.demoMode);

        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the pause menu", () -> GameManager.pendingMenu && game.hugo.mode == Hugo.MODE_PAUSE);
        // While the pause menu is open a held RIGHT must not move the player: x is the same after
        // 300 ms.
        int x = game.level.player.position()[0];
        GameManager.instance.keyPressed(Emulator.RIGHT);
        Emulator.pause(300);
        GameManager.instance.keyReleased(Emulator.RIGHT);
        assertEquals(x, game.level.player.position()[0]);

        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("play to go on", () -> !GameManager.pendingMenu);
        // Holding RIGHT until x grows proves that play resumed after FIRE.
        Emulator.hold(Emulator.RIGHT, () -> game.level.player.position()[0] > x);

        // SOFT_RIGHT opens the pause menu, and DOWN then FIRE picks the entry that leaves to the
        // main menu.
        type(Emulator.SOFT_RIGHT, Emulator.DOWN, Emulator.FIRE);
        Emulator.waitFor("the main menu", () -> game.getState() == GameManager.STATE_MENU);
        Emulator.pause(300);
        assertFalse(Dialog.isOpen());
        assertEquals(Hugo.MODE_MAIN, game.hugo.mode);
    }

    @Test
    public void hidingTheCanvasInPlayOpensThePauseMenu() {
        Emulator.newGame();
        Display display = Display.getDisplay(HugoBDF2.instance());
        // Showing another Displayable hides the canvas, as an incoming call would, and this alone
        // must open the pause menu.
        display.setCurrent(new Form("call"));
        Emulator.waitFor("the pause menu", () -> GameManager.pendingMenu && game.hugo.mode == Hugo.MODE_PAUSE);
        display.setCurrent(game);
        // The keys below reach the game only once the canvas is shown again.
        Emulator.waitFor("the canvas", () -> game.visible);
        type(Emulator.DOWN, Emulator.FIRE);
        Emulator.waitFor("the main menu", () -> game.getState() == GameManager.STATE_MENU);
    }

    @Test
    public void cheatsTypedInThePauseMenuWork() {
        Emulator.newGame();
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the pause menu", () -> GameManager.pendingMenu);
        // Each five- or six-key sequence typed in the pause menu is checked only by its effect: a
        // fourth life, 99000 ms left, 1000 points, then level 1.
        type(Emulator.LEFT, Emulator.RIGHT, Emulator.RIGHT, Emulator.LEFT, Emulator.DOWN);
        Emulator.waitFor("a life", () -> GameManager.livesLeft == 4);
        type(Emulator.LEFT, Emulator.RIGHT, Emulator.DOWN, Emulator.DOWN, Emulator.UP);
        Emulator.waitFor("99 seconds", () -> game.level.timeLeft == 99000);
        type(Emulator.DOWN, Emulator.UP, Emulator.DOWN, Emulator.UP, Emulator.RIGHT);
        Emulator.waitFor("1000 points", () -> GameManager.score == 1000);
        type(Emulator.DOWN, Emulator.UP, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.UP);
        Emulator.waitFor("the next level", () -> game.level.levelIndex == 1 && game.level.loaded && !GameManager.pendingMenu);

        type(Emulator.SOFT_RIGHT, Emulator.DOWN, Emulator.FIRE);
        Emulator.waitFor("the main menu", () -> game.getState() == GameManager.STATE_MENU);
    }

    @Test
    public void caughtLosesALifeAndRestartsTheLevelAndWithoutLivesTheGameIsOver() {
        Emulator.newGame();
        catchPlayer();
        Emulator.waitFor("a life lost", () -> GameManager.livesLeft == 2);
        Emulator.waitFor("the restart", () -> game.level.player.getState() == Actor.STATE_WALK);
        // Positions are fixed point with 8 fraction bits, so 36 << 8 = 9216 is pixel 36, where the
        // player restarts.
        assertEquals(36 << 8, game.level.player.position()[0]);

        // With no lives left the next catch ends the game instead of restarting the level.
        GameManager.livesLeft = 0;
        catchPlayer();
        Emulator.waitFor("the game over bubble", () -> game.getState() == GameManager.STATE_MENU && Dialog.isOpen());
        assertEquals(Hugo.MODE_MAIN, game.hugo.mode);
        assertEquals(0, GameManager.livesLeft);
    }

    @Test
    public void aGameOverHighscoreLeadsToNameEntryAndTheTable() {
        Emulator.newGame();
        GameManager.score = 9500;
        // The slot the test expects the new name to take; the asserts below check 9500 lands there
        // with the 9000 entry right after it.
        int entry = game.findHighscoreIndex() - 1;
        GameManager.livesLeft = 0;
        catchPlayer();
        Emulator.waitFor("name entry", () -> game.getState() == GameManager.STATE_MENU && game.hugo.mode == Hugo.MODE_NAME);
        Emulator.waitFor("the highscore bubble", () -> Dialog.isOpen());
        Emulator.pause(100);
        // The first key only closes the highscore bubble, so the name letters are still unchanged
        // for the keys that follow.
        Emulator.press(Emulator.DOWN);     // closes the bubble only
        assertFalse(Dialog.isOpen());
        type(Emulator.UP, Emulator.RIGHT, Emulator.RIGHT, Emulator.LEFT, Emulator.DOWN, Emulator.FIRE);
        Emulator.waitFor("the table", () -> game.hugo.mode == Hugo.MODE_HIGHSCORES);
        assertEquals("BZ", game.highscoreNames[entry]);
        assertEquals(9500, game.highscoreScores[entry]);
        assertEquals(9000, game.highscoreScores[entry + 1]);
        Emulator.press(Emulator.SOFT_RIGHT);
        // No wait is needed: press already waited for the key to be read and then paused for a
        // frame.
        assertEquals(Hugo.MODE_MAIN, game.hugo.mode);
    }

    @Test
    public void completingTheGameShowsItsBubbleInTheMainMenu() {
        Emulator.newGame();
        // One level before the last, the next-level cheat below moves past the final level and so
        // completes the game.
        game.level.levelIndex = Level.maxLevelIndex - 1;
        Emulator.press(Emulator.SOFT_RIGHT);
        type(Emulator.DOWN, Emulator.UP, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.UP);
        Emulator.waitFor("the game complete bubble", () -> game.getState() == GameManager.STATE_MENU && Dialog.isOpen());
        // The completion flag is cleared once its bubble is shown, so it cannot show twice.
        assertFalse(GameManager.gameComplete);
        assertEquals(Hugo.MODE_MAIN, game.hugo.mode);
    }

    @Test
    public void theHighscoresPageOpensWithKeyFiveAndShowsTheTableBestFirst() {
        type(Emulator.DOWN, Emulator.DOWN, Emulator.SOFT_LEFT);
        assertEquals(Hugo.MODE_HIGHSCORES, game.hugo.mode);
        // Best first means the scores never rise along the table.
        for (int i = 1; i < game.highscoreScores.length; i++) {
            assertTrue(game.highscoreScores[i - 1] >= game.highscoreScores[i]);
        }
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(Hugo.MODE_MAIN, game.hugo.mode);
    }

    @Test
    public void theDemoLevelMovesItsEnemiesAndTheCameraGoesFromOneToTheNext() {
        // No key is pressed: the demo level in the main menu plays itself, and the camera's change
        // of target is awaited.
        Level demo = game.level;
        int x = demo.npcs[0].position()[0];
        int target = demo.demoTargetIndex;
        Emulator.waitFor("the next enemy", () -> demo.demoTargetIndex != target);
        assertNotEquals(x, demo.npcs[0].position()[0]);
    }

    // ==================== RULES ====================

    @Test
    public void aHighscoreRanksBelowAnEqualEntryAndPushesTheLowestOff() {
        // A copy, because addHighscore changes the table in place.
        int[] before = game.highscoreScores.clone();
        GameManager.score = before[2];
        assertEquals(4, game.findHighscoreIndex());
        GameManager.score = before[9];
        // A score equal to the lowest entry ranks below it, which is off the table, so nothing is
        // added.
        assertEquals(0, game.findHighscoreIndex());
        assertFalse(GameManager.addHighscore("LOW"));

        // One point above the best goes first; each old entry moves down one slot, so before[8]
        // ends in the last slot and before[9] drops off.
        GameManager.score = before[0] + 1;
        assertTrue(GameManager.addHighscore("TOP"));
        assertEquals("TOP", game.highscoreNames[0]);
        assertEquals(before[0], game.highscoreScores[1]);
        assertEquals(before[8], game.highscoreScores[9]);
    }

    @Test
    public void menuSelectionWrapsAndTheBackKeyLeavesAPage() {
        // UP from entry 0 wraps to entry 3 and DOWN from 3 wraps back to 0, so the main menu has
        // four entries.
        Emulator.press(Emulator.UP);
        assertEquals(3, game.hugo.selection);
        Emulator.press(Emulator.DOWN);
        assertEquals(0, game.hugo.selection);
        // Entry 1 opens the options page.
        type(Emulator.DOWN, Emulator.FIRE);
        assertEquals(Hugo.MODE_OPTIONS, game.hugo.mode);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(Hugo.MODE_MAIN, game.hugo.mode);
        // Leaving a page with the back key puts the selection back on entry 0.
        assertEquals(0, game.hugo.selection);
    }

    @Test
    public void aBubbleClosesOnAKeyWhichThePageDoesNotTake() {
        Dialog.show(0, "Test", 0, 0, 0, 20);
        Emulator.pause(100);
        assertTrue(Dialog.isOpen());
        // The bubble takes this DOWN, so the selection stays 0; only the next DOWN reaches the
        // menu.
        Emulator.press(Emulator.DOWN);
        assertFalse(Dialog.isOpen());
        assertEquals(0, game.hugo.selection);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, game.hugo.selection);
    }
}
