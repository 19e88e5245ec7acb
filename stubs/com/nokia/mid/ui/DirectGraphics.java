// Stand-in for the phone maker's UI extension (com.nokia.mid.ui), which no registry serves:
// only the member the game calls. The polygon is really filled, blending its ARGB colour.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * In Nokia's API DirectGraphics is an interface with many more drawing and pixel methods; this
 * class has only fillPolygon.
 */
public class DirectGraphics {
    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    // Fills the polygon of n points (xs[xOff + i], ys[yOff + i]) row by row with the even-odd
    // rule; each span goes through drawRGB so the alpha of argb blends with what is below.
    public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
        if (n < 3) return;
        int top = ys[yOff];
        int bottom = ys[yOff];
        for (int i = 1; i < n; i++) {
            top = Math.min(top, ys[yOff + i]);
            bottom = Math.max(bottom, ys[yOff + i]);
        }
        int[] crossings = new int[n];
        int[] span = new int[0];
        for (int y = top; y < bottom; y++) {
            // Pixel rows are sampled at their centre.
            int count = 0;
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                int y1 = ys[yOff + i] * 2;
                int y2 = ys[yOff + j] * 2;
                int cy = y * 2 + 1;
                if ((y1 <= cy && cy < y2) || (y2 <= cy && cy < y1)) {
                    int x1 = xs[xOff + i];
                    int x2 = xs[xOff + j];
                    crossings[count++] = x1 + (x2 - x1) * (cy - y1) / (y2 - y1);
                }
            }
            // Sort the few crossings, then fill between pairs.
            for (int i = 1; i < count; i++) {
                for (int k = i; k > 0 && crossings[k - 1] > crossings[k]; k--) {
                    int t = crossings[k];
                    crossings[k] = crossings[k - 1];
                    crossings[k - 1] = t;
                }
            }
            for (int i = 0; i + 1 < count; i += 2) {
                int width = crossings[i + 1] - crossings[i];
                if (width <= 0) continue;
                if (span.length < width) {
                    span = new int[width];
                    for (int k = 0; k < width; k++) span[k] = argb;
                }
                graphics.drawRGB(span, 0, width, crossings[i], y, width, 1, true);
            }
        }
    }
}
