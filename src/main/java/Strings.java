/*
 * Reads /strings.txt on the first get and answers every later get from the table. Each line is
 * split at its first '=' after trimming, which also drops a carriage return before the newline.
 */
import java.io.InputStreamReader;
import java.util.Hashtable;

// The game's texts: key=text lines of /strings.txt (UTF-8), read once.
public class Strings {

    private static Hashtable texts;

    public static String get(String key) {
        if (texts == null) read();
        return (String) texts.get(key);
    }

    private static void read() {
        texts = new Hashtable();
        try {
            InputStreamReader in = new InputStreamReader(Strings.class.getResourceAsStream("/strings.txt"), "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = in.read();
                if (c == '\n' || c == -1) {
                    String text = line.toString().trim();
                    int split = text.indexOf('=');
                    // split > 0 skips lines with no '=' or a leading one; a repeated key keeps its
                    // last text.
                    if (split > 0) texts.put(text.substring(0, split), text.substring(split + 1));
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            } while (c != -1);
            in.close();
        } catch (Exception e) {
            // texts is already non-null here, so a failed read is never retried and get returns
            // null for every unread key.
            System.out.println("Failed to read strings.txt");
        }
    }
}
