/*
 * Stand-in for the Nokia UI API's DirectGraphics, written from the game's calls alone; the jar
 * leaves it out.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
  // manipulation: 90, 180 or 270 rotates counter-clockwise, 8192 flips left-right, 16384 top-bottom
  void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
