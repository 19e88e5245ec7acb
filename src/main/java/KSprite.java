import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// A sprite read from a .kspr file: byte 0 the frame count, then a PNG holding the frames side by
// side, each of equal width.
public class KSprite {

    public static int screenWidth;    // the view: sprites outside it are not painted
    public static int screenHeight;

    public int width;
    public int height;
    public int frameCount;
    private Image image;
    private int x;
    private int y;
    private int frame;

    public KSprite(InputStream in) throws IOException {
        // Byte 0 must be at least 1: width below divides by it.
        frameCount = in.read();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        int n;
        while ((n = in.read(buf)) > 0) png.write(buf, 0, n);
        byte[] data = png.toByteArray();
        image = Image.createImage(data, 0, data.length);
        // A 96 px wide image of 4 frames gives 24 px frames.
        width = image.getWidth() / frameCount;
        height = image.getHeight();
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    // Draws the frame when it overlaps the view.
    public void paint(Graphics g) {
        // Culled against the static view size, set from the screen.
        if (x < screenWidth && y < screenHeight && x + width > 0 && y + height > 0) draw(g);
    }

    // Draws the frame wherever it is.
    public void draw(Graphics g) {
        // frame must be below frameCount, or the region falls outside the image.
        g.drawRegion(image, frame * width, 0, width, height, Sprite.TRANS_NONE, x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    // A new image of frame 0 repeated n times side by side, transparency kept.
    public Image renderLabel(int n) {
        int[] tile = new int[width * height];
        image.getRGB(tile, 0, width, 0, 0, width, height);
        int[] label = new int[width * n * height];
        for (int row = 0; row < height; row++) {
            for (int i = 0; i < n; i++) {
                // Each row of frame 0 is copied n times. Width 8 and n 3 give 24 px rows.
                System.arraycopy(tile, row * width, label, row * width * n + i * width, width);
            }
        }
        // true keeps the alpha channel.
        return Image.createRGBImage(label, width * n, height, true);
    }
}
