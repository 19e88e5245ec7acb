/*
 * Starts the game and waits for the first main menu, expecting the welcome dialog open and the
 * options page pending. After a pause Hugo is still in main mode, and FIRE moves him to the
 * options page.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The first main menu of a start shows Hugo's welcome, then the options page; later ones neither.
public class WelcomeTest {

    @Test
    public void theFirstMainMenuShowsTheWelcomeThenTheOptionsAndLaterMenusShowNeither() {
        Emulator.start();
        GameManager game = GameManager.instance;
        Emulator.waitFor("the first main menu", () -> game.getState() == GameManager.STATE_MENU && !game.firstLaunch);
        assertTrue(Dialog.isOpen());
        assertTrue(Options.openPending);
        // The pause shows the options page does not open on its own while the welcome is shown.
        Emulator.pause(2500);
        assertEquals(Hugo.MODE_MAIN, game.hugo.mode);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the options page", () -> game.hugo.mode == Hugo.MODE_OPTIONS);
        assertFalse(Options.openPending);
        Emulator.press(Emulator.SOFT_RIGHT);

        Emulator.newGame();
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the main menu", () -> game.getState() == GameManager.STATE_MENU && game.level.loaded);
        // The wait gives a welcome time to appear before asserting none did.
        Emulator.pause(3000);
        assertFalse(Dialog.isOpen());
        assertEquals(Hugo.MODE_MAIN, game.hugo.mode);
    }
}
