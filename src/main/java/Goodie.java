import javax.microedition.lcdui.Graphics;

// A goodie: one placed in the level, or a drop of a defeated enemy. The position is in 8.8 fixed
// point: x the centre, y the bottom.
public class Goodie {

    private static final int GRAVITY = 128;
    private static final int MAX_FALL_SPEED = 5 << 8;
    private static final int WIDTH = 10;
    private static final int[] BOX = {6 << 8, 10 << 8};   // half sizes for touching the player, 8.8
    private static final int[] WALL_BOX = {WIDTH >> 1, WIDTH >> 1};

    public int state;      // 0 gone, 1 active, 2 focus
    public int kind;       // 0-9, see Level.applyGoodie
    public int distance;   // focus order

    public int[] position = new int[2];
    private boolean falling;
    private int[] lastPosition = new int[2];
    private int[] velocity = new int[2];
    private KSprite sprite;

    public Goodie() {
        sprite = Scene.load("Goodies.kspr");
    }

    // x, y in pixels, standing on a floor.
    public static Goodie create(int kind, int state, int distance, int x, int y) {
        Goodie goodie = new Goodie();
        goodie.kind = kind;
        goodie.state = state;
        goodie.distance = distance;
        goodie.position[0] = x << 8;
        goodie.position[1] = y << 8;
        return goodie;
    }

    // Pops up from pos (8.8) and falls from there.
    public void spawn(int[] pos) {
        position[0] = pos[0];
        position[1] = pos[1] - (8 << 8);
        // The remainder keeps the dividend's sign: -511 to 511, so a drop drifts either way at
        // under 2 px a tick.
        velocity[0] = HugoBDF2.random.nextInt() % (2 << 8);
        // Pops up at 3 px a tick before gravity takes over.
        velocity[1] = -(3 << 8);
        falling = true;
    }

    public void activate() {
        state = 1;
    }

    public void update(Level level, Actor player) {
        if (state == 0) return;
        if (falling) {
            lastPosition[0] = position[0];
            lastPosition[1] = position[1];
            velocity[1] = Math.min(velocity[1] + GRAVITY, MAX_FALL_SPEED);
            position[0] += velocity[0];
            position[1] += velocity[1];
            // Lands only when moving down, so the upward pop is not stopped by a floor.
            if (level.snapToPlatform(position, lastPosition, 0, WIDTH) && velocity[1] > 0) {
                falling = false;
                velocity[0] = 0;
                velocity[1] = 0;
            }
            // The centre in pixels, half the width above the bottom.
            int[] centre = {position[0] >> 8, (position[1] >> 8) - (WIDTH >> 1)};
            int wall = level.bounceOffWalls(centre, WALL_BOX, position, lastPosition);
            // After wall 1 the goodie moves right, after wall 2 left, whatever its speed was.
            if (wall == 1) velocity[0] = Math.abs(velocity[0]);
            else if (wall == 2) velocity[0] = -Math.abs(velocity[0]);
        }
        // A drop is taken once it has landed.
        if (!falling && player != null && level.overlaps(position, BOX, player.position(), BOX)) {
            // Placed goodies never fall, so they are taken on first touch. The player is tested
            // with this BOX too.
            level.applyGoodie(this);
        }
    }

    // The frame is the kind; the focus goodie is framed.
    public void render(Graphics g, Level level) {
        if (state == 0 || sprite == null) return;
        int x = (position[0] >> 8) - (sprite.width >> 1) - level.scrollPixels[0];
        int y = (position[1] >> 8) - sprite.height - level.scrollPixels[1];
        sprite.setFrame(kind);
        sprite.setPosition(x, y);
        sprite.paint(g);
        if (state == 2) {
            g.setColor(0xffffff);
            // A frame 2 px out from the sprite on each side.
            g.drawRect(x - 2, y - 2, sprite.width + 3, sprite.height + 3);
        }
    }

    public void dispose() {
        sprite = null;
    }
}
