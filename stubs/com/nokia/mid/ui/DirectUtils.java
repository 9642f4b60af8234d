/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves. Only what
 * AlveRix calls is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    /** Wraps a MIDP Graphics so that the Nokia drawing calls draw through it. */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
