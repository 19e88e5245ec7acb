import javax.microedition.lcdui.Graphics;

// The options page: vibra and sound on and off, saved on leaving.
public class Options {

    public static boolean openPending;   // open the page as soon as no bubble shows

    private static int selection;

    public static void open() {
        selection = 0;
    }

    // One tick of the page; true when it is left.
    public static boolean update() {
        // Adding 2 modulo 3 steps back one row without going negative, so 0 becomes 2; pressed[1]
        // steps forward, so 2 becomes 0.
        if (HugoBDF2.pressed[0]) selection = (selection + 2) % 3;
        if (HugoBDF2.pressed[1]) selection = (selection + 1) % 3;
        boolean choose = HugoBDF2.pressed[4] || HugoBDF2.pressed[5];
        if (choose && selection == 0) {
            GameManager.vibraOn = !GameManager.vibraOn;
            HugoBDF2.instance().playSound(0);
        } else if (choose && selection == 1) {
            GameManager.soundOn = !GameManager.soundOn;
            HugoBDF2.instance().playSound(1);
        } else if ((choose && selection == 2) || HugoBDF2.pressed[6]) {
            // Settings are saved only when the page is left, by choosing the last row or by
            // pressed[6]; until then the toggles live only in GameManager.
            GameManager.instance.saveRecords();
            return true;
        }
        return false;
    }

    public static void paint(Graphics g) {
        Hugo.paintPage(g, Strings.get("MenuOptions"), new String[] {
            Strings.get("OptionsVibra") + ": " + Strings.get(GameManager.vibraOn ? "OptionsOn" : "OptionsOff"),
            Strings.get("OptionsSound") + ": " + Strings.get(GameManager.soundOn ? "OptionsOn" : "OptionsOff"),
            Strings.get("OptionsBack")
        }, selection);
    }
}
