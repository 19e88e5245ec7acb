// Stand-in for the phone maker's UI extension (com.nokia.mid.ui), which no registry serves:
// only the member the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Nokia's DirectUtils also has createImage methods, which this stub lacks.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
