/*
 * Runs the menu pages over the level, one at a time chosen by mode: main, options, highscores,
 * pause and name entry. update is called each tick: it clears a pending resume, ticks Dialog, and
 * only when active and no bubble was open at its start reads HugoBDF2.pressed for the page,
 * returning a GameManager state to switch to or 0. paint draws the page through paintPage or
 * Options.paint, then the bubble. loadTexts must run before the main or pause page is updated or
 * painted, since it builds their items.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The menus shown over the running level, and Hugo's speech bubble.
public class Hugo {

    public static final int MODE_NONE = 0;
    public static final int MODE_MAIN = 1;
    public static final int MODE_OPTIONS = 2;
    public static final int MODE_HIGHSCORES = 3;
    public static final int MODE_PAUSE = 5;
    public static final int MODE_NAME = 6;
    public static final int MAX_NAME_LENGTH = 6;

    public boolean resumePending;   // close the pause menu on the next tick

    public int mode;
    /**
     * Index into the open page's items, reset to 0 by every setMode.
     */
    public int selection;
    private String[] mainItems;
    private String[] pauseItems;
    /**
     * Only the first nameLength letters are shown and saved.
     */
    private char[] name = new char[MAX_NAME_LENGTH];
    private int nameLength;

    public void loadTexts() {
        mainItems = new String[] {Strings.get("MenuNewGame"), Strings.get("MenuOptions"),
            Strings.get("MenuHighscores"), Strings.get("MenuExit")};
        pauseItems = new String[] {Strings.get("MenuContinue"), Strings.get("MenuMainMenu")};
    }

    // No page, no bubble, no pending menu.
    public void reset() {
        setMode(MODE_NONE);
        Dialog.close();
        GameManager.pendingMenu = false;
    }

    public void setMode(int mode) {
        this.mode = mode;
        selection = 0;
        // Options sets itself up whenever its page opens.
        if (mode == MODE_OPTIONS) Options.open();
        if (mode == MODE_NAME) {
            // Name entry always restarts at the single letter A.
            name[0] = 'A';
            nameLength = 1;
        }
    }

    // Ticks the bubble and, when active, the open page. Returns the next GameManager state or 0.
    public int update(boolean active) {
        // A resume asked for on one tick clears GameManager.pendingMenu on the next.
        if (resumePending) {
            resumePending = false;
            GameManager.pendingMenu = false;
        }
        // Read before tick, so a key that closes the bubble this tick does not also act on the
        // page.
        boolean bubble = Dialog.isOpen();
        Dialog.tick();
        if (!active || bubble) return 0;
        // Fire or the left soft key chooses.
        boolean choose = HugoBDF2.pressed[4] || HugoBDF2.pressed[5];
        switch (mode) {
            case MODE_MAIN:
                // A pending options request opens that page instead of reading this tick's keys.
                if (Options.openPending) {
                    Options.openPending = false;
                    setMode(MODE_OPTIONS);
                    break;
                }
                moveSelection(mainItems.length);
                // New game and exit return at once; the other items switch page here.
                if (choose && selection == 0) return GameManager.STATE_GAME;
                if (choose && selection == 1) setMode(MODE_OPTIONS);
                else if (choose && selection == 2) setMode(MODE_HIGHSCORES);
                else if (choose && selection == 3) return GameManager.STATE_EXIT;
                break;
            case MODE_OPTIONS:
                if (Options.update()) setMode(MODE_MAIN);
                break;
            case MODE_HIGHSCORES:
                if (choose || HugoBDF2.pressed[6]) setMode(MODE_MAIN);
                break;
            case MODE_PAUSE:
                moveSelection(pauseItems.length);
                // Continue or the right soft key closes the pause page.
                if ((choose && selection == 0) || HugoBDF2.pressed[6]) {
                    // The back key must not open the menu again while it is held.
                    HugoBDF2.clearKeys();
                    GameManager.setMenuMode(false);
                } else if (choose && selection == 1) {
                    // Main menu item hands back to GameManager's menu state.
                    return GameManager.STATE_MENU;
                }
                break;
            case MODE_NAME:
                enterName();
                // Only fire saves the name, then shows the highscores.
                if (HugoBDF2.pressed[4]) {
                    GameManager.addHighscore(new String(name, 0, nameLength));
                    setMode(MODE_HIGHSCORES);
                }
                break;
            default:
                break;
        }
        return 0;
    }

    private void moveSelection(int items) {
        // Adding items - 1 wraps upward: with 4 items, 0 goes to 3.
        if (HugoBDF2.pressed[0]) selection = (selection + items - 1) % items;
        if (HugoBDF2.pressed[1]) selection = (selection + 1) % items;
    }

    // Up and down change the last letter, right adds one, left takes one away.
    private void enterName() {
        int last = nameLength - 1;
        // Letters wrap, Z to A going up and A to Z going down.
        if (HugoBDF2.pressed[0]) name[last] = name[last] == 'Z' ? 'A' : (char) (name[last] + 1);
        if (HugoBDF2.pressed[1]) name[last] = name[last] == 'A' ? 'Z' : (char) (name[last] - 1);
        // Right appends an A up to 6 letters; left removes the last but always keeps one.
        if (HugoBDF2.pressed[3] && nameLength < MAX_NAME_LENGTH) name[nameLength++] = 'A';
        if (HugoBDF2.pressed[2] && nameLength > 1) nameLength--;
    }

    // Paints the open page and the bubble.
    public void paint(Graphics g) {
        g.setClip(0, 0, HugoBDF2.screenWidth, HugoBDF2.screenHeight);
        switch (mode) {
            case MODE_MAIN:
                paintPage(g, null, mainItems, selection);
                break;
            case MODE_OPTIONS:
                Options.paint(g);
                break;
            case MODE_HIGHSCORES:
                String[] rows = new String[GameManager.highscoreCount];
                for (int i = 0; i < rows.length; i++) {
                    // Rows read as rank, name and score, e.g. "1. HUGO 500".
                    rows[i] = (i + 1) + ". " + GameManager.instance.highscoreNames[i] + " " + GameManager.instance.highscoreScores[i];
                }
                paintPage(g, Strings.get("MenuHighscores"), rows, -1);
                break;
            case MODE_PAUSE:
                paintPage(g, null, pauseItems, selection);
                break;
            case MODE_NAME:
                // The underscore marks where the next letter goes.
                paintPage(g, Strings.get("EnterName"), new String[] {new String(name, 0, nameLength) + "_"}, -1);
                break;
            default:
                break;
        }
        Dialog.paint(g);
    }

    // A centred panel with an optional title and the lines; the selected line is highlighted.
    public static void paintPage(Graphics g, String title, String[] lines, int selected) {
        Font font = HugoBDF2.font(0);
        int lineHeight = font.getHeight();
        // A title takes one line above the items.
        int count = lines.length + (title == null ? 0 : 1);
        int height = count * lineHeight + 8;
        // Centres the panel, e.g. screen 208 px high, 3 lines of 16 px: height 56, top 76.
        int top = (HugoBDF2.screenHeight - height) >> 1;
        g.setFont(font);
        g.setColor(0x303030);
        g.fillRect(8, top, HugoBDF2.screenWidth - 16, height);
        g.setColor(0xffffff);
        // One pixel less in each size puts the outline on the fill's edge pixels.
        g.drawRect(8, top, HugoBDF2.screenWidth - 17, height - 1);
        int y = top + 4;
        if (title != null) {
            g.setColor(0xffd040);
            g.drawString(title, HugoBDF2.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight;
        }
        for (int i = 0; i < lines.length; i++) {
            // A selection of -1 highlights nothing, as the highscore and name pages use.
            if (i == selected) {
                g.setColor(0x6060c0);
                g.fillRect(10, y, HugoBDF2.screenWidth - 20, lineHeight);
            }
            g.setColor(0xffffff);
            g.drawString(lines[i], HugoBDF2.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight;
        }
    }
}
