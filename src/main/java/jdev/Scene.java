package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class Scene {
  static final String storeName = "save";
  // passes of the game loop that one tile of walking takes
  static final int walkPasses = 4;
  // column and row steps for facing down, left, up and right
  private static final int[] stepColumns = { 0, -1, 0, 1 };
  private static final int[] stepRows = { 1, 0, -1, 0 };

  // GameScreen.loadScene fills these and clearScene empties them.
  Vector entities = new Vector();
  Vector effects = new Vector();
  short[] imageIds;
  String name;
  byte[] header;
  int[] params;
  short[] points;
  byte[][] layers = new byte[2][];
  String[][] stringTables;
  int[][] intTables;
  int[][] tileMap;

  /**
   * 8 and 9 hold the pixel width and height, 10 and 11 the columns and rows.
   */
  short[] metrics = new short[12];

  /**
   * 127 asks for everything to be drawn again. draw paints the whole scene on every call, so any
   * value is met.
   */
  int redrawFlags = 127;
  Hero hero;
  String[][] attributeTexts = new String[5][3];

  private GameScreen screen;
  private Vector variables = new Vector();
  private Random random = new Random();
  private int sceneIndex;
  private int column;
  private int row;
  private int facing;
  // passes left in the walk under way; the hero already counts as on the new tile
  private int walkStep;

  public Scene(GameScreen screen, int sceneCount)
  {
    // loadScene checks scene numbers against the table itself, so the count needs no copy here.
    this.screen = screen;
    for (int i = 0; i < 5; i++) {
      for (int j = 0; j < 3; j++) {
        this.attributeTexts[i][j] = screen.getText(6 + i, j);
      }
    }
  }

  void reset()
  {
    this.walkStep = 0;
    this.effects.removeAllElements();
  }

  boolean startNewGame(boolean playing)
  {
    this.hero = new Hero(this, this.screen.readBytes(0), this.screen.sprites[0]);
    this.screen.readRecords(0, this.variables);
    this.facing = 0;
    if (!enter(0)) {
      return false;
    }
    this.column = this.points[0];
    this.row = this.points[1];
    return true;
  }

  boolean loadGame()
  {
    try {
      RecordStore store = RecordStore.openRecordStore(storeName, false);
      byte[] data = store.getRecord(1);
      store.closeRecordStore();
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      int index = in.readInt();
      int savedColumn = in.readInt();
      int savedRow = in.readInt();
      int savedFacing = in.readInt();
      byte[] stats = (byte[])this.screen.readArray(in, 0, 3);
      int[] values = (int[])this.screen.readArray(in, 0, 1);
      in.close();
      this.hero = new Hero(this, stats, this.screen.sprites[0]);
      this.screen.readRecords(0, this.variables);
      // Element 3 holds the ints of record 0, as readRecords lays it out.
      this.variables.setElementAt(values, 3);
      if (!enter(index)) {
        return false;
      }
      this.column = savedColumn;
      this.row = savedRow;
      this.facing = savedFacing;
      return true;
    }
    catch (Exception e) {
      // no store yet, or no record in it
    }
    return false;
  }

  boolean quitToTitle(boolean skipQuestion)
  {
    if (!skipQuestion) {
      String[] options = { this.screen.nthLine(this.screen.texts[4], 5), this.screen.nthLine(this.screen.texts[4], 6) };
      int choice = this.screen.chooseOption(this.screen.nthLine(this.screen.texts[4], 4), options);
      if (choice < 0) {
        return false;
      }
      if (choice == 0) {
        save();
      }
    }
    this.screen.clearScene(this);
    return true;
  }

  private void save()
  {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(this.sceneIndex);
      out.writeInt(this.column);
      out.writeInt(this.row);
      out.writeInt(this.facing);
      this.screen.writeArray(out, this.hero.stats, 3);
      this.screen.writeArray(out, this.variables.elementAt(3), 1);
      out.close();
      byte[] data = bytes.toByteArray();
      RecordStore store = RecordStore.openRecordStore(storeName, true);
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      }
      store.closeRecordStore();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  // loads a scene and its people; the caller places the hero
  private boolean enter(int index)
  {
    if (!this.screen.loadScene(index, this, true)) {
      return false;
    }
    this.sceneIndex = index;
    // people: sprite slot, column, row and the index of their words, four ints each
    int[] people = this.intTables.length > 1 ? this.intTables[1] : null;
    for (int i = 0; (people != null) && (i + 3 < people.length); i += 4) {
      this.entities.addElement(new int[] { people[i], people[i + 1], people[i + 2], people[i + 3] });
    }
    // clearScene dropped the binding; the hero's steps run on it again
    this.screen.frameClock.bind(new long[] { 250L, 250L });
    this.redrawFlags = 127;
    return true;
  }

  /**
   * One pass of play. True when the game has ended and the title should come back.
   */
  boolean handleKey(int key)
  {
    // Each effect step shows for two passes.
    for (int i = this.effects.size() - 1; i >= 0; i--) {
      int[] effect = (int[])this.effects.elementAt(i);
      effect[1]++;
      if (effect[1] >= this.hero.frames[effect[0]].length << 1) {
        this.effects.removeElementAt(i);
      }
    }
    if (this.walkStep > 0) {
      this.walkStep--;
      if ((this.walkStep == 0) && (arrive())) {
        return true;
      }
    } else {
      int direction = direction(key);
      if (direction >= 0) {
        this.facing = direction;
        int c = this.column + stepColumns[direction];
        int r = this.row + stepRows[direction];
        if (isFree(c, r)) {
          this.column = c;
          this.row = r;
          this.walkStep = walkPasses;
        }
      } else if ((key == -5) || (key == 53)) {
        int[] person = personAt(this.column + stepColumns[this.facing], this.row + stepRows[this.facing]);
        if (person != null) {
          this.screen.showMessage(this.stringTables[0][person[3]], this.screen.sprites[person[0]][0]);
        }
      }
    }
    this.screen.repaintNow();
    return false;
  }

  // the facing that a key walks, or -1
  static int direction(int key)
  {
    switch (key) {
    case -2:
    case 56:
      return 0;
    case -3:
    case 52:
      return 1;
    case -1:
    case 50:
      return 2;
    case -4:
    case 54:
      return 3;
    }
    return -1;
  }

  // On an exit, the other scene comes in behind the blinds. True when the exit ends the game.
  private boolean arrive()
  {
    int exit = this.layers[1][this.row * this.metrics[10] + this.column];
    if (exit <= 0) {
      return false;
    }
    int target = this.intTables[0][2 * (exit - 1)];
    int point = this.intTables[0][2 * (exit - 1) + 1];
    if (target < 0) {
      this.screen.showMessage(this.screen.nthLine(this.screen.texts[4], 7), null);
      return true;
    }
    this.screen.transition(-1);
    enter(target);
    this.column = this.points[point * 2];
    this.row = this.points[point * 2 + 1];
    this.screen.transition(1);
    return false;
  }

  private boolean isFree(int c, int r)
  {
    if ((c < 0) || (r < 0) || (c >= this.metrics[10]) || (r >= this.metrics[11])) {
      return false;
    }
    return (this.layers[0][r * this.metrics[10] + c] == 0) && (personAt(c, r) == null);
  }

  private int[] personAt(int c, int r)
  {
    for (int i = 0; i < this.entities.size(); i++) {
      int[] person = (int[])this.entities.elementAt(i);
      if ((person[1] == c) && (person[2] == r)) {
        return person;
      }
    }
    return null;
  }

  boolean isBusy()
  {
    return this.walkStep > 0;
  }

  // Tiles step by header bytes 6 to 9; a tile's frame is centred half a step in.
  private int tileX(int c, int r)
  {
    return c * this.header[6] + r * this.header[9] + (this.header[6] >> 1);
  }

  private int tileY(int c, int r)
  {
    return r * this.header[8] + c * this.header[7] + (this.header[8] >> 1);
  }

  // The view centres on the point but stays inside the scene; a scene smaller than the screen sits
  // in the middle.
  static int viewOrigin(int centre, int size, int screenSize)
  {
    if (size <= screenSize) {
      return (size - screenSize) / 2;
    }
    return Math.max(0, Math.min(centre - screenSize / 2, size - screenSize));
  }

  void draw(Graphics g)
  {
    // Between clearScene and the next loadScene there is nothing to draw.
    if (this.tileMap == null) {
      return;
    }
    g.setColor(this.params[0]);
    g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    int heroX = tileX(this.column, this.row);
    int heroY = tileY(this.column, this.row);
    if (this.walkStep > 0) {
      // The hero is drawn part of the way back to the tile it comes from.
      int fromColumn = this.column - stepColumns[this.facing];
      int fromRow = this.row - stepRows[this.facing];
      heroX += (tileX(fromColumn, fromRow) - heroX) * this.walkStep / walkPasses;
      heroY += (tileY(fromColumn, fromRow) - heroY) * this.walkStep / walkPasses;
    }
    int viewX = viewOrigin(heroX, this.metrics[8], GameScreen.screenWidth);
    int viewY = viewOrigin(heroY, this.metrics[9], GameScreen.screenHeight);
    for (int r = 0; r < this.tileMap.length; r++) {
      for (int c = 0; c < this.tileMap[r].length; c++) {
        this.screen.drawFrame(g, this.tileMap[r][c], tileX(c, r) - viewX, tileY(c, r) - viewY, null, 0);
      }
    }
    // The frame clock stands still while a menu is open, and so does the hero.
    int step = Math.max(0, this.screen.frameClock.getFrame(-1L, 0L));
    for (int i = 0; i < this.entities.size(); i++) {
      int[] person = (int[])this.entities.elementAt(i);
      this.screen.drawSpriteList(g, this.screen.sprites[person[0]][0], tileX(person[1], person[2]) - viewX, tileY(person[1], person[2]) - viewY, step, -1, null);
    }
    this.screen.drawSpriteList(g, this.hero.frames[this.facing], heroX - viewX, heroY - viewY, step, -1, null);
    for (int i = 0; i < this.effects.size(); i++) {
      int[] effect = (int[])this.effects.elementAt(i);
      this.screen.drawSpriteList(g, this.hero.frames[effect[0]], heroX - viewX, heroY - viewY, effect[1] >> 1, -1, null);
    }
    this.screen.drawGlyphText(g, 4, 4, this.hero.stats[27] + "/" + this.hero.stats[26], false, null);
  }

  int nextRandom(int n)
  {
    return this.random.nextInt(n);
  }

  // transferValue on record 0 of the variables (record table 0); field 2 is the level
  int readVariable(int field, int value, boolean write)
  {
    return this.screen.transferValue(this.variables, 0, field, value, null, write);
  }

  // Each level brings 3 unspent points and 8 more max HP.
  void setLevel(int level)
  {
    int gained = level - readVariable(2, 0, false);
    readVariable(2, level, true);
    if (gained > 0) {
      this.hero.stats[13] += 3 * gained;
      this.hero.stats[26] += 8 * gained;
    }
  }
}
