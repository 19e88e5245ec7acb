import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The highscores and the settings are written to the record store on the first start and read back
// on the next.
public class RecordsTest {

    @Test
    public void recordsAreWrittenOnTheFirstStartAndReadBackOnTheNext() throws Exception {
        Emulator.startToMenu();
        // With false as the second argument, this throws unless the first start already created
        // the store, and that store must hold exactly one record.
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("HugoBDF2", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        assertEquals("SECLUB", GameManager.instance.highscoreNames[0]);
        assertEquals(10000, GameManager.instance.highscoreScores[0]);

        // Sound off on the options page, then exit from the main menu.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertFalse(GameManager.soundOn);
        Emulator.press(Emulator.SOFT_RIGHT);
        // 9500 lies between the stored 10000 and 9000, so the new entry should land at index 1 and
        // push 9000 to index 2.
        GameManager.score = 9500;
        assertTrue(GameManager.addHighscore("TESTER"));
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof HugoBDF2));
        assertEquals(null, GameManager.instance.hugo);

        // The static stays set after the exit, so set it back to true; only a value read from the
        // store can make it false again.
        GameManager.soundOn = true;
        Emulator.start();
        assertFalse(GameManager.soundOn);
        assertTrue(GameManager.vibraOn);
        assertEquals("TESTER", GameManager.instance.highscoreNames[1]);
        assertEquals(9500, GameManager.instance.highscoreScores[1]);
        assertEquals(9000, GameManager.instance.highscoreScores[2]);
    }
}
