/*
 * Drives the game on the emulated phone to check quitting with or without a save, loading a save
 * back, spending points on the attribute screen, and the menu codes that restore HP or raise the
 * level.
 */
package jdev;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

public class SaveTest {
  Phone phone;

  @After
  public void stop()
  {
    this.phone.stop();
  }

  boolean saved()
  {
    try {
      // Opening without create throws when there is no store, and Phone.start deletes it first, so
      // only a save made during the test gives true.
      RecordStore.openRecordStore(Scene.storeName, false).closeRecordStore();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  // the game menu's 'back to the title' and its question
  void quitQuestion() throws Exception
  {
    this.phone.keys(-6, -2, -2, -2, -5);
    this.phone.box();
  }

  // left three times, right three times, then up or down, in the game menu
  void code(int last) throws Exception
  {
    this.phone.keys(-6, -3, -3, -3, -4, -4, -4, last, -7);
  }

  @Test
  public void quitToTitleAsksToSaveOrLeaveOrKeepPlaying() throws Exception
  {
    this.phone = WorldTest.newGame();
    quitQuestion();
    assertEquals(2, ((String[])this.phone.get("optionLines")).length);
    // one text line, the soft key row and a row for each option
    int lineHeight = this.phone.num("lineHeight");
    assertEquals(Math.max(lineHeight, 2 * lineHeight) + lineHeight + 8 + 2 * lineHeight, this.phone.num("boxSpan"));
    // The right soft key dismisses the question, and play goes on.
    this.phone.key(-7);
    assertEquals(101, this.phone.num("phase"));
    quitQuestion();
    // The second option goes back to the title without saving.
    this.phone.keys(-2, -5);
    this.phone.title();
    assertFalse(saved());
    this.phone.keys(-5);
    this.phone.waitFor("play", () -> this.phone.num("phase") == 101);
    quitQuestion();
    // The first option saves, then the title comes back.
    this.phone.key(-5);
    this.phone.title();
    assertTrue(saved());
  }

  @Test
  public void loadGameBringsBackTheSavedGameOrSaysThereIsNone() throws Exception
  {
    this.phone = Phone.start(-6);
    this.phone.keys(-2, -5);
    this.phone.box();
    assertEquals(this.phone.screen.nthLine(this.phone.screen.texts[4], 3), ((String[])this.phone.get("wrappedLines"))[0]);
    this.phone.key(-5);
    this.phone.title();
    // the title is drawn again, line 0 lit
    assertEquals(0xF0F0F0, this.phone.pixel(56, 140));
    this.phone.key(-5);
    this.phone.waitFor("play", () -> this.phone.num("phase") == 101);
    // Moves the hero and raises the level to 2, so the save holds a changed place, changed stats
    // and a changed level.
    this.phone.walk(-4, -2, -3);
    code(-2);
    int[] place = this.phone.place();
    // This is a copy, since loadGame gives the hero a new stats array.
    byte[] stats = (byte[])this.phone.scene().hero.stats.clone();
    quitQuestion();
    this.phone.key(-5);
    this.phone.title();
    this.phone.keys(-2, -5);
    this.phone.waitFor("play", () -> this.phone.num("phase") == 101);
    assertArrayEquals(place, this.phone.place());
    assertArrayEquals(stats, this.phone.scene().hero.stats);
    // The level is kept in record 0 of the variables, which save and loadGame carry as element 3.
    assertEquals(2, this.phone.scene().readVariable(2, 0, false));
  }

  @Test
  public void attributeScreenSpendsPointsOnCommit() throws Exception
  {
    this.phone = WorldTest.newGame();
    byte[] stats = this.phone.scene().hero.stats;
    this.phone.key(-7);
    assertTrue(this.phone.screen.attributesOpen);
    this.phone.keys(-4, 54, -3);
    // stock holds the points placed on each of the five attributes, then the points left; right
    // adds a point and left takes one back.
    assertArrayEquals(new int[] { 1, 0, 0, 0, 0, 4 }, this.phone.screen.stock);
    this.phone.keys(-2, -4, -4);
    assertArrayEquals(new int[] { 1, 2, 0, 0, 0, 2 }, this.phone.screen.stock);
    // select takes every point back
    this.phone.key(53);
    assertArrayEquals(new int[] { 0, 0, 0, 0, 0, 5 }, this.phone.screen.stock);
    this.phone.keys(-1, -1, 54, 54, 54, 54, 54, 54);
    // Up twice from the second row wraps to the fifth row, which takes all five points; the sixth
    // press finds none left.
    assertArrayEquals(new int[] { 0, 0, 0, 0, 5, 0 }, this.phone.screen.stock);
    this.phone.key(-7);
    assertFalse(this.phone.screen.attributesOpen);
    assertEquals(0, stats[13]);
    assertEquals(6, stats[20]);
    // Commit moves the placed points into stats 16 to 20 and empties stats 13.
    assertEquals(1, stats[16]);
    // more points, but an attribute stops at 10
    code(-2);
    code(-2);
    this.phone.keys(-7, -1, 54, 54, 54, 54, 54);
    // Two levels bring 6 points, but the fifth attribute stands at 6, so it takes only 4 before
    // reaching 10 and 2 points are left.
    assertArrayEquals(new int[] { 0, 0, 0, 0, 4, 2 }, this.phone.screen.stock);
  }

  @Test
  public void codesRestoreHpAndRaiseTheLevel() throws Exception
  {
    this.phone = WorldTest.newGame();
    Scene scene = this.phone.scene();
    code(-1);
    assertEquals(30, scene.hero.stats[27]);
    assertEquals(20, ((int[])scene.effects.elementAt(0))[0]);
    code(-2);
    assertEquals(2, scene.readVariable(2, 0, false));
    // setLevel gives 3 points and 8 max HP per level, so 5 + 3 = 8 points and 30 + 8 = 38 max HP.
    assertEquals(2, scene.hero.stats[32]);
    assertEquals(8, scene.hero.stats[13]);
    assertEquals(38, scene.hero.stats[26]);
    // level 11 is the last
    scene.readVariable(2, 11, true);
    code(-2);
    assertEquals(11, scene.readVariable(2, 0, false));
    // Writing the variable directly skips setLevel, and at 11 the code adds neither a level nor
    // points.
    assertEquals(8, scene.hero.stats[13]);
    // a wrong key on the way arms nothing
    this.phone.keys(-6, -3, -3, -4, -4, -4, -4, -1, -7);
    assertEquals(8, scene.hero.stats[13]);
  }
}
