package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {
  static CatMID instance;
  GameScreen screen;

  public CatMID()
  {
    instance = this;
  }

  protected void startApp()
  {
    // startApp comes again after a pause, and the game screen with its thread is made only once.
    if (this.screen == null) {
      this.screen = new GameScreen();
    }
    Display.getDisplay(this).setCurrent(this.screen);
  }

  protected void pauseApp()
  {
    // A paused MIDlet goes to the background behind a blank screen, so the host hides the game
    // (hideNotify stops the music) and paints it no more until startApp shows it again.
    Display.getDisplay(this).setCurrent(new Form(null));
  }

  protected void destroyApp(boolean unconditional)
  {
  }

  static void quitApp()
  {
    instance.destroyApp(true);
    instance.notifyDestroyed();
  }
}
