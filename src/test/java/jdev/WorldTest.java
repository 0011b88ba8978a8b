/*
 * Plays scene 0 and the cave scene on the emulated phone, checking the start, walls, people, the
 * following view, talking, both kinds of exit and the soft keys during a walk. place() gives
 * scene, column, row and facing, and the hero is found by its body colour on the painted screen.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class WorldTest {
  Phone phone;

  @After
  public void stop()
  {
    this.phone.stop();
  }

  // a new game from the title, at scene 0's start, (2, 2)
  static Phone newGame() throws Exception
  {
    final Phone phone = Phone.start(-6);
    phone.key(-5);
    phone.waitFor("play", () -> phone.num("phase") == 101);
    return phone;
  }

  // from the start, down to (2, 16), right to (11, 16) and onto the door below
  static void toCave(final Phone phone) throws Exception
  {
    for (int i = 0; i < 14; i++) {
      phone.walk(-2);
    }
    for (int i = 0; i < 9; i++) {
      phone.walk(-4);
    }
    phone.walk(-2);
    // enter sets the scene index between arrive's two transitions, so the index can change before
    // the second transition has run; overlayMode -1 is waited for as well.
    phone.waitFor("the cave", () -> (phone.place()[0] == 1) && (phone.num("overlayMode") == -1));
  }

  // the hero's body beside the point where it is drawn
  boolean heroAt(int x, int y)
  {
    // Samples the screen 6 pixels up and left of the point and matches the body colour 0xF0A000.
    return this.phone.pixel(x - 6, y - 6) == 0xF0A000;
  }

  @Test
  public void newGameShowsSceneZeroWithHeroAndHp() throws Exception
  {
    this.phone = newGame();
    assertArrayEquals(new int[] { 0, 2, 2, 0 }, this.phone.place());
    assertTrue(heroAt(60, 60));
    // the glyph strip, where drawGlyphText writes "24/30"
    assertEquals(0xFFFFFF, this.phone.pixel(5, 6));
    // HP starts at 24 of a max of 30.
    assertEquals(24, this.phone.scene().hero.stats[27]);
  }

  @Test
  public void newGameWithoutSceneZeroSaysSoAndStaysOnTheTitle() throws Exception
  {
    this.phone = Phone.start(-6);
    ((int[][])this.phone.get("resourceOffsets"))[5] = new int[0];
    this.phone.key(-5);
    this.phone.box();
    assertEquals(this.phone.screen.nthLine(this.phone.screen.texts[4], 2), ((String[])this.phone.get("wrappedLines"))[0]);
    // then load game, which finds no save
    this.phone.key(-5);
    this.phone.title();
  }

  @Test
  public void walkingTurnsStepsAndStopsAtWallsAndPeople() throws Exception
  {
    this.phone = newGame();
    this.phone.walk(54);
    assertArrayEquals(new int[] { 0, 3, 2, 3 }, this.phone.place());
    // Right to (4, 2), then down twice to (4, 4), facing down again.
    this.phone.walk(-4, 56, -2);
    assertArrayEquals(new int[] { 0, 4, 4, 0 }, this.phone.place());
    // a wall on the right: the hero only turns
    this.phone.walk(-4);
    assertArrayEquals(new int[] { 0, 4, 4, 3 }, this.phone.place());
    this.phone.walk(52, -3, 50, -1);
    assertArrayEquals(new int[] { 0, 2, 2, 2 }, this.phone.place());
    // the person at (6, 5) blocks the way as a wall does
    this.phone.walk(-2, -2, -2, -4, -4, -4, -4);
    assertArrayEquals(new int[] { 0, 5, 5, 3 }, this.phone.place());
  }

  @Test
  public void viewFollowsTheHeroInsideTheLargerScene() throws Exception
  {
    this.phone = newGame();
    // viewOrigin centres the view on the hero but keeps it between 0 and the scene size less the
    // screen size, so near an edge the hero moves off centre.
    for (int i = 0; i < 8; i++) {
      this.phone.walk(-2);
    }
    // (2, 10): the view follows down but stays at the left edge
    assertTrue(heroAt(60, 160));
    for (int i = 0; i < 6; i++) {
      this.phone.walk(-2);
    }
    // (2, 16): the view stops at the bottom edge
    assertTrue(heroAt(60, 284));
    this.phone.walk(-4, -4, -4);
    // (5, 16): centred across
    assertTrue(heroAt(120, 284));
  }

  @Test
  public void firePersonShowsWordsWithPicture() throws Exception
  {
    this.phone = newGame();
    this.phone.walk(-2, -2, -2, -4, -4, -4, -4);
    // Key 53 is fire; facing the person at (6, 5), it shows that person's words from
    // stringTables[0] with the first frame of their sprite.
    this.phone.key(53);
    this.phone.box();
    String[] lines = (String[])this.phone.get("wrappedLines");
    assertEquals(this.phone.scene().stringTables[0][0], lines[0] + "\n" + lines[1]);
    assertSame(this.phone.screen.sprites[1][0], this.phone.get("boxIcon"));
    this.phone.key(-5);
    assertNull(this.phone.get("wrappedLines"));
    assertEquals(101, this.phone.num("phase"));
  }

  @Test
  public void exitsLeadToTheOtherSceneAndBack() throws Exception
  {
    this.phone = newGame();
    toCave(this.phone);
    assertArrayEquals(new int[] { 1, 1, 1, 0 }, this.phone.place());
    this.phone.walk(-1);
    this.phone.waitFor("scene 0", () -> (this.phone.place()[0] == 0) && (this.phone.num("overlayMode") == -1));
    // arrive and enter leave facing as it was, so the hero still faces up on arrival.
    assertArrayEquals(new int[] { 0, 11, 16, 2 }, this.phone.place());
  }

  @Test
  public void wayOutEndsTheGameAtTheTitle() throws Exception
  {
    this.phone = newGame();
    toCave(this.phone);
    // Seven steps right and six down lead to the cave's way out, whose target scene is negative.
    this.phone.walk(-4, -4, -4, -4, -4, -4, -4, -2, -2, -2, -2, -2, -2);
    this.phone.key(-2);
    this.phone.box();
    assertEquals(this.phone.screen.nthLine(this.phone.screen.texts[4], 7), ((String[])this.phone.get("wrappedLines"))[0]);
    this.phone.key(-5);
    this.phone.title();
  }

  @Test
  public void softKeysWaitForTheWalkThenGameMenu() throws Exception
  {
    this.phone = newGame();
    this.phone.screen.keyPressed(-2);
    this.phone.screen.keyReleased(-2);
    this.phone.waitFor("walking", () -> this.phone.scene().isBusy());
    this.phone.screen.keyPressed(-6);
    this.phone.screen.keyReleased(-6);
    this.phone.waitFor("standing", () -> !this.phone.scene().isBusy());
    Phone.pause(200);
    // The soft key pressed during the walk is not kept, and no menu opens once the hero stands.
    assertNull(this.phone.get("choices"));
    // continue
    this.phone.keys(-6, -5);
    assertNull(this.phone.get("choices"));
    assertEquals(101, this.phone.num("phase"));
    // music
    this.phone.keys(-6, -2, -5);
    assertFalse(this.phone.screen.soundOn);
    this.phone.keys(-6, -2, -5);
    assertTrue(this.phone.screen.soundOn);
    // help, and back to play
    this.phone.keys(-6, -2, -2, -5);
    assertEquals(3, this.phone.num("phase"));
    this.phone.key(-7);
    assertEquals(101, this.phone.num("phase"));
  }
}
