/*
 * Checks the splash, the music prompt and the title menu on the emulated phone: how long the
 * splash lasts, how the selection moves and wraps, the music toggle, help, exit, and what pausing
 * and resuming do to the music and to redrawing.
 */
package jdev;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

public class TitleTest {
  Phone phone;

  @After
  public void stop()
  {
    this.phone.stop();
  }

  // the highlight's edge beside title line i
  boolean lit(int line)
  {
    // Title lines are 24 pixels apart starting at y 140, and the highlight's edge at x 56 is
    // 0xF0F0F0.
    return this.phone.pixel(56, 140 + 24 * line) == 0xF0F0F0;
  }

  @Test
  public void splashThenMusicPromptThenTitle() throws Exception
  {
    long begun = System.currentTimeMillis();
    this.phone = Phone.start(0);
    this.phone.waitFor("music prompt", () -> this.phone.num("phase") == 98);
    long shown = System.currentTimeMillis() - begun;
    // The splash runs about 3 seconds, and the window allows for startup and polling delay.
    assertTrue("splash for " + shown + " ms", (shown >= 2900) && (shown < 4500));
    this.phone.screen.keyPressed(-7);
    this.phone.title();
    assertFalse(this.phone.screen.soundOn);
  }

  @Test
  public void titleSelectionMovesAndWraps() throws Exception
  {
    this.phone = Phone.start(-6);
    assertTrue(this.phone.screen.soundOn);
    assertTrue(lit(0));
    // Up from the first of the five lines wraps to the last.
    this.phone.key(-1);
    assertEquals(4, this.phone.num("selectedIndex"));
    assertTrue(lit(4));
    assertFalse(lit(0));
    // Down wraps from 4 to 0, and right also moves down, to 1.
    this.phone.keys(56, 54);
    assertEquals(1, this.phone.num("selectedIndex"));
    // Key 4 and left move up, as 2 and up do, while right moves down, giving 1, 0, 1, 2, 1, 0.
    this.phone.keys(52, -4, -2, 50, -3);
    assertEquals(0, this.phone.num("selectedIndex"));
  }

  @Test
  public void titleMusicStopsAndStarts() throws Exception
  {
    this.phone = Phone.start(-6);
    this.phone.pixel(0, 0);
    assertEquals(Player.STARTED, this.phone.screen.player.getState());
    this.phone.keys(-2, -2, -5);
    this.phone.title();
    assertFalse(this.phone.screen.soundOn);
    this.phone.pixel(0, 0);
    assertEquals(Player.PREFETCHED, this.phone.screen.player.getState());
    this.phone.key(-5);
    this.phone.title();
    this.phone.pixel(0, 0);
    assertEquals(Player.STARTED, this.phone.screen.player.getState());
  }

  @Test
  public void titleHelpScrollsAndGoesBack() throws Exception
  {
    this.phone = Phone.start(-6);
    this.phone.keys(-2, -2, -2, -5);
    assertEquals(3, this.phone.num("phase"));
    assertTrue(this.phone.num("pageTotal") > 0);
    this.phone.keys(-2, -2);
    assertEquals(2, this.phone.num("selectedIndex"));
    this.phone.key(-1);
    assertEquals(1, this.phone.num("selectedIndex"));
    this.phone.key(-7);
    this.phone.title();
  }

  @Test
  public void titleExitClosesMusicAndEnds() throws Exception
  {
    this.phone = Phone.start(-6);
    // Up wraps to the last line, exit, which closes the player and requests the end.
    this.phone.keys(-1, -5);
    assertEquals(Player.CLOSED, this.phone.screen.player.getState());
    assertTrue((Boolean)this.phone.get("exitRequested"));
  }

  @Test
  public void pauseStopsMusicAndResumeRedraws() throws Exception
  {
    this.phone = Phone.start(-6);
    this.phone.pixel(0, 0);
    // the host stops painting a paused MIDlet
    this.phone.shown = false;
    CatMID.instance.pauseApp();
    this.phone.waitFor("hidden", () -> (Boolean)this.phone.get("paused"));
    assertEquals(Player.PREFETCHED, this.phone.screen.player.getState());
    // This is cleared so that the check after startApp shows that showing the screen again asks
    // for a full redraw.
    this.phone.scene().redrawFlags = 0;
    CatMID.instance.startApp();
    this.phone.waitFor("shown", () -> !(Boolean)this.phone.get("paused"));
    this.phone.shown = true;
    assertEquals(127, this.phone.scene().redrawFlags);
    this.phone.pixel(0, 0);
    assertEquals(Player.STARTED, this.phone.screen.player.getState());
  }
}
