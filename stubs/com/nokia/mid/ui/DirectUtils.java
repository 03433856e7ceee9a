/*
 * Stand-in for the phone's Nokia UI API, which no registry serves: only the members this game
 * calls, drawing on the MIDP Graphics of the host (MicroEmulator here; createImage reaches into
 * its mutable image for the alpha that MIDP images lack).
 */
package com.nokia.mid.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

   public static DirectGraphics getDirectGraphics(final Graphics g) {
      return new DirectGraphics() {
         public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            // Only the horizontal flip is honoured here; Nokia's drawImage also applies the
            // vertical flip and the rotations, which this stub ignores.
            if ((manipulation & FLIP_HORIZONTAL) != 0) {
               g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
            } else {
               g.drawImage(img, x, y, anchor);
            }
         }

         public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
            int color = g.getColor();
            // The alpha byte is dropped, so the polygon is drawn opaque, whereas Nokia's
            // fillPolygon blends it using the ARGB alpha.
            g.setColor(argbColor & 0xFFFFFF);
            // a fan of triangles from the first point covers a convex polygon
            for (int i = 2; i < nPoints; i++) {
               g.fillTriangle(xPoints[xOffset] , yPoints[yOffset],
                     xPoints[xOffset + i - 1], yPoints[yOffset + i - 1],
                     xPoints[xOffset + i], yPoints[yOffset + i]);
            }
            g.setColor(color);
         }
      };
   }

   /** A mutable image filled with the colour, alpha included. */
   public static Image createImage(int width, int height, int argbColor) {
      Image img = Image.createImage(width, height);
      try {
         // MicroEmulator's mutable images keep an opaque buffer: this one gets a buffer with alpha.
         java.lang.reflect.Field buffer = img.getClass().getDeclaredField("img");
         buffer.setAccessible(true);
         BufferedImage argb = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
         Graphics2D g = argb.createGraphics();
         g.setComposite(AlphaComposite.Src);
         g.setColor(new Color(argbColor, true));
         g.fillRect(0, 0, width, height);
         buffer.set(img, argb);
      }
      catch (Exception e) {
      }
      return img;
   }
}
