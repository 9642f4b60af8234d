/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves. Only what
 * AlveRix calls is here: fillPolygon, drawn with the plain MIDP Graphics it wraps.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Scan-fills a polygon row by row between sorted edge crossings on the wrapped Graphics, then
 * restores its color; the real DirectGraphics is an interface, not a class.
 */
public class DirectGraphics {

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Fills the polygon of n points (x[xOffset + i], y[yOffset + i]) in the RGB of argb, row by
     * row with the even-odd rule. The alpha byte is not blended.
     */
    public void fillPolygon(int[] x, int xOffset, int[] y, int yOffset, int n, int argb) {
        int top = Integer.MAX_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            top = Math.min(top, y[yOffset + i]);
            bottom = Math.max(bottom, y[yOffset + i]);
        }
        int color = g.getColor();
        g.setColor(argb & 0xffffff);
        int[] cross = new int[n];
        for (int row = top; row <= bottom; row++) {
            int count = 0;
            for (int i = 0; i < n; i++) {
                int x1 = x[xOffset + i], y1 = y[yOffset + i];
                int j = (i + 1) % n;
                int x2 = x[xOffset + j], y2 = y[yOffset + j];
                if (y1 == y2) {
                    if (y1 == row) {
                        g.drawLine(x1, row, x2, row);
                    }
                } else if (row >= Math.min(y1, y2) && row < Math.max(y1, y2) || row == bottom && row == Math.max(y1, y2)) {
                    cross[count++] = x1 + (row - y1) * (x2 - x1) / (y2 - y1);
                }
            }
            java.util.Arrays.sort(cross, 0, count);
            for (int k = 0; k + 1 < count; k += 2) {
                g.drawLine(cross[k], row, cross[k + 1], row);
            }
        }
        g.setColor(color);
    }
}
