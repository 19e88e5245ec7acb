/*
 * Starts the emulator and polls the game every 2 ms, for at most 30 seconds, until it reaches the
 * main menu, noting whether the loading text, the splash, the fully opened wipe and any active
 * diamond were seen along the way. It then checks the screen size and loading text and waits for
 * the demo level. Finally it forces the loading state by hand, paints one frame into an off-screen
 * image and counts bar-coloured pixels on one row.
 */
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

// The start: splash, loading, then the main menu with the demo level.
public class StartTest {

    @Test
    public void startRunsFromSplashThroughLoadingToTheMainMenuWithTheDemoLevel() {
        Emulator.start();
        boolean sawLoading = false, sawSplash = false, sawWipeOpen = false, sawDiamond = false;
        // The deadline keeps the loop from hanging; if the menu never comes, the state assertion
        // below fails instead.
        long end = System.currentTimeMillis() + 30000;
        GameManager game = GameManager.instance;
        while (game.getState() != GameManager.STATE_MENU && System.currentTimeMillis() < end) {
            if (game.getState() == GameManager.STATE_LOADING && game.loadingText != null) sawLoading = true;
            if (game.getState() == GameManager.STATE_SPLASH) {
                sawSplash = true;
                if (game.wipeBottom >= HugoBDF2.screenHeight) sawWipeOpen = true;
                boolean[] diamonds = game.diamondActive;
                for (int i = 0; diamonds != null && i < diamonds.length; i++) sawDiamond |= diamonds[i];
            }
            Emulator.pause(2);
        }
        assertEquals(176, HugoBDF2.screenWidth);
        assertEquals(220, HugoBDF2.screenHeight);
        assertEquals("Загрузка...", game.loadingText);
        assertTrue(sawLoading);
        assertTrue(sawSplash);
        assertTrue(sawWipeOpen);
        assertTrue(sawDiamond);
        assertEquals(GameManager.STATE_MENU, game.getState());
        Emulator.waitFor("the demo level", () -> game.level.loaded);
        assertTrue(game.level.demoMode);
        assertNotNull(game.level.npcs);

        // The loading bar halfway through the second of two steps: 35 + 17 of its 70 pixels.
        Emulator.stopLoop();
        // The loop is stopped first so nothing else changes the state or the load fields between
        // setting them and painting.
        game.setState(GameManager.STATE_LOADING);
        Scene.loadSteps = 2;
        Scene.loadStep = 2;
        Scene.stepDone = 1 << 15;
        Image screen = Image.createImage(176, 220);
        game.paint(screen.getGraphics());
        int[] row = new int[176];
        screen.getRGB(row, 0, 176, 0, 112, 176, 1);
        int bar = 0;
        // Alpha is masked off so only the RGB bar colour is compared.
        for (int i = 0; i < row.length; i++) if ((row[i] & 0xffffff) == 0x3030a0) bar++;
        assertEquals(52, bar);
    }
}
