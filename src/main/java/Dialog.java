import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Hugo's speech bubble: one at a time, typed on and closed when its time is up or a key is pressed.
public class Dialog {

    private static String text;
    private static int x;
    private static int y;
    private static int speed;          // characters a tick, 0: all at once
    private static int shownChars;
    private static long showAt;
    private static long hideAt;
    private static int keyPresses;     // HugoBDF2.keyPressCount when the bubble showed, -1 before

    // Removes the bubble.
    public static void close() {
        text = null;
    }

    // The bubble at x, y after delay seconds, staying time seconds.
    public static void show(int x, String text, int delay, int y, int speed, int time) {
        Dialog.x = x;
        Dialog.y = y;
        Dialog.text = text;
        Dialog.speed = speed;
        // Seconds to milliseconds as long.
        showAt = System.currentTimeMillis() + delay * 1000L;
        hideAt = showAt + time * 1000L;
        shownChars = 0;
        keyPresses = -1;
    }

    // True while a bubble shows or waits to show.
    public static boolean isOpen() {
        return text != null;
    }

    public static void tick() {
        if (text == null) return;
        long now = System.currentTimeMillis();
        if (now < showAt) return;
        // The first tick after showAt records the press count, so only keys pressed after the
        // bubble appears close it.
        if (keyPresses < 0) {
            keyPresses = HugoBDF2.keyPressCount;
        } else if (HugoBDF2.keyPressCount != keyPresses || now >= hideAt) {
            text = null;
            return;
        }
        // Speed 0 shows the whole text at once; otherwise speed more characters a tick, up to the
        // length.
        shownChars = speed == 0 ? text.length() : Math.min(text.length(), shownChars + speed);
    }

    public static void paint(Graphics g) {
        // Nothing is painted until the bubble has shown.
        if (text == null || keyPresses < 0) return;
        Font font = HugoBDF2.font(0);
        int left = x + 4;
        // Equal margins: x 0 gives left 4 and width screenWidth - 8.
        int width = HugoBDF2.screenWidth - 2 * left;
        Vector lines = wrap(text.substring(0, shownChars), font, width - 8);
        g.setClip(0, 0, HugoBDF2.screenWidth, HugoBDF2.screenHeight);
        g.setColor(0xffffff);
        g.fillRoundRect(left, y + 4, width, lines.size() * font.getHeight() + 8, 10, 10);
        g.setColor(0);
        g.drawRoundRect(left, y + 4, width, lines.size() * font.getHeight() + 8, 10, 10);
        g.setFont(font);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), left + 4, y + 8 + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    // Splits the text into lines at spaces so that each fits the width.
    private static Vector wrap(String text, Font font, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int next = text.indexOf(' ', end + 1);
            while (next != -1 && font.substringWidth(text, start, next - start) <= width) {
                end = next;
                next = text.indexOf(' ', end + 1);
            }
            if (next == -1 && font.substringWidth(text, start, text.length() - start) <= width) end = text.length();
            // A word wider than the line goes on a line of its own, unbroken.
            if (end == start) end = next == -1 ? text.length() : next;
            lines.addElement(text.substring(start, end).trim());
            // Skips the space the line ended on.
            start = end + 1;
        }
        return lines;
    }
}
