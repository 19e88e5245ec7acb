import java.io.InputStream;
import java.util.Hashtable;

// Resources: the sprite cache, its loading groups and the loading progress the HUD bar shows.
public class Scene {

    public static int loadSteps;   // loading steps
    public static int loadStep;    // step in progress (0 none)
    /**
     * 65536 is the whole step: after 2 of the 7 mine sprites it is (2 << 16) / 7 = 18724, about
     * 0.29.
     */
    public static int stepDone;    // fraction of that step done, 16.16

    private static Hashtable cache = new Hashtable();

    // Sprite groups by number: 0 splash, 1 HUD, 2 player, 5 goodies, 6 mine tiles, 11 Kiku and
    // InkaLight, 17 enemies.
    private static final int[] GROUP_IDS = {0, 1, 2, 5, 6, 11, 17};
    /**
     * Row i holds the sprites of group GROUP_IDS[i]; both arrays must keep the same length and
     * order.
     */
    private static final String[][] GROUP_SPRITES = {
        {"splashKiloo.kspr", "splashITE1.kspr", "splashITE2.kspr", "PowerUpBlackDiamond.kspr"},
        {"scoreLives.kspr", "scoreTime.kspr", "PowerUpBlackDiamond.kspr"},
        {"Hugo.kspr", "HugoWhiplash.kspr"},
        {"Goodies.kspr"},
        {"MinePlatform.kspr", "MineLadder.kspr", "MineLadderHalf.kspr", "MineOrnament.kspr",
            "MineBG.kspr", "MineSpawnerBlink.kspr", "MineSpawnerOpen.kspr"},
        {"KikuTrapped.kspr", "KikuFree.kspr", "KikuDance.kspr", "InkaLight.kspr"},
        {"Enemy0.kspr", "Enemy1.kspr", "Enemy2.kspr"}
    };

    // Empties the cache.
    public static void clearCache() {
        cache.clear();
    }

    // Frees everything.
    public static void freeAll() {
        cache.clear();
        // After the cache lets go of the sprites, gc asks for their memory back before the next
        // load.
        System.gc();
    }

    // One loading step: loads the group's sprites into the cache, moving the bar per sprite.
    public static void loadGroup(int group) {
        String[] names = spritesOf(group);
        // Each call counts as one step; an unknown group loads nothing, so its step stays at 0
        // done.
        loadStep++;
        stepDone = 0;
        for (int i = 0; i < names.length; i++) {
            // A cached sprite is not read again, so a sprite in two groups, like
            // PowerUpBlackDiamond, is read once.
            if (cache.get(names[i]) == null) cache.put(names[i], read(names[i]));
            stepDone = ((i + 1) << 16) / names.length;
            // Repainting per sprite lets the bar move during loading; during start-up there may be
            // no GameManager yet.
            if (GameManager.instance != null) GameManager.instance.repaint();
        }
    }

    // Drops the group's sprites from the cache.
    public static void unloadGroup(int group) {
        String[] names = spritesOf(group);
        // Shared names go too: unloading group 1 also drops PowerUpBlackDiamond for group 0.
        for (int i = 0; i < names.length; i++) cache.remove(names[i]);
    }

    // The cached sprite, or a fresh one read from the resource.
    public static KSprite load(String name) {
        KSprite sprite = (KSprite) cache.get(name);
        // A sprite outside the cache is read on every call and not kept; null when reading fails.
        if (sprite == null) sprite = read(name);
        return sprite;
    }

    // Reads the resource /name into buf.
    public static void readResource(String name, byte[] buf) {
        try {
            InputStream in = Scene.class.getResourceAsStream("/" + name);
            // read may return fewer bytes than asked, so it loops until buf is full or the stream
            // ends; at an early end the rest of buf stays as it was.
            int done = 0;
            int n;
            while (done < buf.length && (n = in.read(buf, done, buf.length - done)) > 0) done += n;
            in.close();
        } catch (Exception e) {
            System.out.println("Failed to read " + name);
        }
    }

    private static KSprite read(String name) {
        try {
            InputStream in = Scene.class.getResourceAsStream("/" + name);
            KSprite sprite = new KSprite(in);
            in.close();
            return sprite;
        } catch (Exception e) {
            System.out.println("Failed to load " + name);
            return null;
        }
    }

    private static String[] spritesOf(int group) {
        for (int i = 0; i < GROUP_IDS.length; i++) {
            if (GROUP_IDS[i] == group) return GROUP_SPRITES[i];
        }
        // An unknown group has no sprites.
        return new String[0];
    }
}
