/*
 * Stand-in for the phone's Nokia UI API, which no registry serves: only the members this game
 * calls, drawing on the MIDP Graphics of the host (MicroEmulator here).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
   public static final int FLIP_HORIZONTAL = 0x2000;

   public void drawImage(Image img, int x, int y, int anchor, int manipulation);

   public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
