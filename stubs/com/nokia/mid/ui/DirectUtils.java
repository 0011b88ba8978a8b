/*
 * Stand-in for the Nokia UI API's DirectUtils, written from the game's calls alone. It draws the
 * Nokia manipulations with MIDP 2.0's own drawRegion; the jar leaves it out.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
  public static DirectGraphics getDirectGraphics(final Graphics g)
  {
    return new DirectGraphics() {
      public void drawImage(Image image, int x, int y, int anchor, int manipulation)
      {
        // Nokia turns counter-clockwise and Sprite clockwise, so 90 and 270 swap.
        int transform;
        switch (manipulation) {
        case 90:
          transform = Sprite.TRANS_ROT270;
          break;
        case 180:
          transform = Sprite.TRANS_ROT180;
          break;
        case 270:
          transform = Sprite.TRANS_ROT90;
          break;
        case 8192:
          transform = Sprite.TRANS_MIRROR;
          break;
        case 16384:
          transform = Sprite.TRANS_MIRROR_ROT180;
          break;
        default:
          transform = Sprite.TRANS_NONE;
        }
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
      }
    };
  }
}
