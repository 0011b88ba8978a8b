/*
 * Stand-in for the Nokia UI API's FullCanvas, written from the game's calls alone. It lets the game
 * build and run in MicroEmulator; a phone has the real class, so the jar leaves this one out.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
  protected FullCanvas()
  {
    // Full screen, so the soft keys reach keyPressed as -6 and -7 instead of serving commands.
    setFullScreenMode(true);
  }
}
