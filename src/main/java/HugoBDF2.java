import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

// The MIDlet: starts the game, holds the screen size, the keys, the fonts and the sound.
public class HugoBDF2 extends MIDlet implements Runnable {

    private static HugoBDF2 midlet;

    public static int screenWidth;
    public static int screenHeight;
    public static int originX;
    public static int originY;
    public static Random random = new Random();

    // Key codes of the logical keys: 0 up, 1 down, 2 left, 3 right, 4 fire, 5 left soft key,
    // 6 right soft key (menu). Arrows and soft keys as the emulator sends them, then digits.
    public static int[] upKeys = {-1, '2'};
    public static int[] downKeys = {-2, '8'};
    public static int[] leftKeys = {-3, '4'};
    public static int[] rightKeys = {-4, '6'};
    public static int[] fireKeys = {-5, '5'};
    public static int[] leftSoftKeys = {-6};
    public static int[] rightSoftKeys = {-7};
    /**
     * The key arrays are indexed by the logical keys 0-6 above.
     */
    public static boolean[] held = new boolean[7];
    public static boolean[] newPresses = new boolean[7];  // pressed since the last frame
    public static boolean[] pressed = new boolean[7];     // pressed in this frame, read by the menus
    public static int keyPressCount;                      // key presses so far

    private static byte[] keyHistory = new byte[8];
    private static int keyHistoryLength;

    // Fonts by index: 0 loading and menu text, 4 HUD.
    private static final Font[] fonts = {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL),
        null, null, null,
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)
    };

    // Effects 0-9 as MIDI notes: caught, goodie, diamond counter, extra life, special,
    // focused diamond, whip, enemy defeated, last diamond, time out.
    private static final int[] EFFECT_NOTES = {48, 72, 76, 84, 79, 81, 60, 55, 88, 43};
    // Tunes: game complete, game over, level start, Kiku freed.
    private static final int[][] TUNES = {
        {72, 76, 79, 84, 79, 84},
        {67, 64, 60, 55},
        {60, 64, 67, 72},
        {76, 79, 76, 84}
    };
    private static final int TICKS_PER_NOTE = 4;
    private int[] tune;
    private boolean tuneLoops;
    private int tuneTick;

    private boolean started;

    public HugoBDF2() {
        midlet = this;
    }

    public static HugoBDF2 instance() {
        return midlet;
    }

    protected void startApp() {
        // The platform may call startApp again after pauseApp; started keeps a second game from
        // starting.
        if (started) return;
        started = true;
        GameManager gameManager = new GameManager();
        // If initialize fails, no game thread starts.
        if (gameManager.initialize()) {
            new Thread(this).start();
        }
    }

    public void run() {
        // The loop runs on its own thread so startApp can return. The MIDlet ends when the loop
        // ends.
        GameManager.instance.gameLoop();
        GameManager.instance.shutdown();
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    // Shows the game canvas and takes the screen size from it; false while it has no size.
    public boolean startDisplay() {
        Display.getDisplay(this).setCurrent(GameManager.instance);
        screenWidth = GameManager.instance.getWidth();
        screenHeight = GameManager.instance.getHeight();
        originX = screenWidth;
        originY = screenHeight;
        KSprite.screenWidth = screenWidth;
        KSprite.screenHeight = screenHeight;
        return screenWidth > 0 && screenHeight > 0;
    }

    // ========== KEYS ==========

    // Appends a logical key to the short history the cheats are read from.
    public static void addToKeyHistory(int key) {
        // Keeps the last 8 keys: when full, the oldest is dropped.
        if (keyHistoryLength == keyHistory.length) {
            System.arraycopy(keyHistory, 1, keyHistory, 0, keyHistoryLength - 1);
            keyHistoryLength--;
        }
        keyHistory[keyHistoryLength++] = (byte) key;
    }

    // True when the last keys pressed are the sequence.
    public static boolean wasSequence(byte[] sequence) {
        // A sequence longer than the history cannot match yet.
        if (sequence.length > keyHistoryLength) return false;
        int start = keyHistoryLength - sequence.length;
        for (int i = 0; i < sequence.length; i++) {
            if (keyHistory[start + i] != sequence[i]) return false;
        }
        return true;
    }

    // Once a frame: the presses since the last frame become this frame's presses.
    public static void latchPresses() {
        for (int k = 0; k < newPresses.length; k++) {
            // A press is seen in exactly one frame; presses during the frame wait for the next.
            pressed[k] = newPresses[k];
            newPresses[k] = false;
        }
    }

    public static boolean keyHeld(int key) {
        return held[key];
    }

    public static void clearKeys() {
        for (int k = 0; k < held.length; k++) {
            held[k] = false;
            newPresses[k] = false;
            pressed[k] = false;
        }
        // Emptying the history also breaks a cheat sequence being typed.
        keyHistoryLength = 0;
    }

    public static Font font(int index) {
        return fonts[index];
    }

    // ========== SOUND ==========

    public void playSound(int id) {
        if (GameManager.soundOn) playNote(EFFECT_NOTES[id], 120);
        // Vibration comes only for effect 0, and does not depend on sound being on.
        if (id == 0 && GameManager.vibraOn) Display.getDisplay(this).vibrate(300);
    }

    public void playSound(boolean loop, int tuneId) {
        tune = TUNES[tuneId];
        tuneLoops = loop;
        tuneTick = 0;
    }

    // Once a frame: plays the next note of the tune.
    public void updateSound() {
        if (tune == null) return;
        // Each note lasts TICKS_PER_NOTE frames: a 6-note tune takes 24 frames.
        if (tuneTick % TICKS_PER_NOTE == 0) {
            int note = tuneTick / TICKS_PER_NOTE;
            if (note >= tune.length) {
                if (!tuneLoops) {
                    tune = null;
                    return;
                }
                tuneTick = 0;
                // A looping tune restarts at note 0 on the same tick, with no gap.
                note = 0;
            }
            // With sound off, the tune still keeps time silently.
            if (GameManager.soundOn) playNote(tune[note], 150);
        }
        tuneTick++;
    }

    public void stopSound() {
        tune = null;
    }

    public boolean isPainting() {
        return GameManager.isPainting();
    }

    private void playNote(int note, int duration) {
        try {
            // A tone that fails to play is dropped so the game goes on.
            Manager.playTone(note, duration, 60);
        } catch (Exception e) {
        }
    }
}
