/*
 * Loads a packed resource file, runs the game loop on its own thread, and draws the intro, sound
 * prompt, title menu, help pages, modal text boxes and menus, and the in-game scene on a
 * full-screen canvas. The constructor reads offset tables, texts, frame data and sprite lists,
 * then starts run(), which moves the shared phase field through 0 (intro), 98 (sound prompt), 1
 * (loading), 100 (title), 101 (in game) and 3 (help). Modal loops (showMenu, showTextBox,
 * showPages) run on that thread, poll keys that keyPressed leaves behind, set shared fields such
 * as choices and wrappedLines, and call repaintNow so paint draws them. Images are reference
 * counted, so each loadFrames or loadScene must be balanced by releaseFrames or clearScene.
 */
package jdev;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameScreen extends FullCanvas implements Runnable {
  static final byte modeIntro = 0;
  static final byte modeScene = 1;
  static final byte modeMenu = 2;
  static final byte modeLoad = 3;

  /**
   * Packed resource read by every loader; each read reopens it and skips to a byte offset taken
   * from resourceOffsets.
   */
  private String resourcePath = "/res.png";

  /**
   * Image blobs, each a short byte length followed by the encoded image; adjustImageRefs walks
   * them using the offsets in resourceOffsets[3].
   */
  private String imagePath = "/resimg.png";
  /**
   * One slot per image; a slot is filled only while its reference count is positive, and drawFrame
   * skips frames whose image is null.
   */
  protected Image[] images;
  /**
   * When false, paint never shows the loading bar.
   */
  private boolean flashEnabled = true;
  /**
   * How many loaded frame sets and scenes list each image; adjustImageRefs loads an image while
   * its count is positive and drops it at zero or below.
   */
  private byte[] imageRefCounts;

  /**
   * Byte offsets per table: [1] record tables (readRecords), [2] byte blobs (readBytes), [3]
   * positions in the image file, [4] frame sets (loadFrames), [5] scenes (loadScene).
   */
  private int[][] resourceOffsets;
  /**
   * Two ints per frame: the first holds the image index (bits 24-31) and the source x and y (12
   * bits each, biased by 2048); the second holds the draw mode (bits 24-31), then width and height
   * (12 bits each).
   */
  private int[] frameData;
  /**
   * Lists of packed parts; a sprite list entry with its top bit set names one of these groups by
   * its low 31 bits.
   */
  protected int[][] frameGroups;
  protected int[][][] sprites;
  protected int[] spriteIds;
  /**
   * Text table from the resource; this class uses [0] title menu items, [1] in-game menu items,
   * [3] help text (wrapped once in run and then dropped), [4] messages picked by line and [5] soft
   * key labels.
   */
  protected String[] texts;
  protected int[] textIds;
  static final byte itemNone = 0;
  static final byte itemOne = 1;
  static final byte itemTwo = 2;
  static final byte itemThree = 3;
  static final byte itemFour = 4;
  static final byte itemFive = 5;
  static final byte itemSix = 6;
  static final byte itemSeven = 7;
  static final int keySelect = -8;
  static final int keyBack = -9;
  /**
   * Defaults; the constructor replaces them when bit 23 of the resource header is set.
   */
  static short screenWidth = 240;
  static short screenHeight = 320;
  static byte optionFlags = 0;
  /**
   * Pairs of device key code and game key code; null when the resource lists none.
   */
  private byte[] keyMap = null;
  private Thread thread;
  /**
   * Key state shared by keyPressed, keyReleased and pollKey: the key held now, the repeat delay
   * (-1 marks a fresh press not yet polled), a cooldown after release, and a release flag applied
   * at the next poll.
   */
  private int heldKey = 0;
  private byte holdCounter = 0;
  private byte releaseCounter = 0;
  private int releasePending = 0;
  /**
   * Frame counter advanced by the main loop and the modal loops; it doubles as an animation index
   * and is reset when a menu or page view opens.
   */
  private int tick = 0;
  /**
   * While true on the title phase, paint plays the title animation for the first 9 ticks.
   */
  private boolean introReady = true;
  /**
   * Shared cursor: the menu item in showMenu (-1 after backing out), and the first visible line in
   * showTextBox and showPages.
   */
  private int selectedIndex;
  /**
   * Number of scroll positions for the text box or help pages; 0 means the text fits.
   */
  private int pageTotal;
  private int menuLeft;
  private int menuTop;
  /**
   * Loading bar percentage; paint draws the bar only while it is above zero, and adjustImageRefs
   * sets it to -1 when loading ends.
   */
  private byte loadPercent;
  private byte itemTotal;
  protected Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  protected byte lineHeight = (byte)(this.font.getHeight() + 2);
  /**
   * 0 intro, 98 sound prompt, 1 loading, 100 title, 101 in game, 3 help pages; run, keyPressed,
   * paint and the menu handlers all branch on it.
   */
  private byte phase;
  /**
   * Frame set 2 with interface parts; like every frame set, element 0 holds image ids and element
   * 1 the packed list.
   */
  Vector uiSprites = new Vector();
  private Vector introSprites = new Vector();
  private Scene scene;
  private String[] pageLines;
  private boolean exitRequested = false;
  private boolean paused = false;
  private final byte actionNone = 0;
  private final byte actionNext = 98;
  private final byte actionPrev = 1;
  private final byte actionUp = 100;
  private final byte actionDown = 101;
  private final byte actionLeft = 0;
  private final byte actionRight = 1;
  private final byte actionFire = 2;
  private final byte actionMenu = 3;
  private final byte actionBack = 4;
  private boolean backEnabled = true;
  /**
   * Items of the open showMenu; non-null only during that loop, and drawHud draws the menu or
   * attribute panel while it is set.
   */
  private String[] choices = null;

  private byte[] spareBuffer;

  boolean soundOn = true;
  PlayerLoader audioLoader;
  Player player;
  public FrameClock frameClock = new FrameClock();

  /**
   * Switches showMenu to distributing points over five attributes instead of picking an item.
   */
  public boolean attributesOpen = false;

  /**
   * Indices 0-4 hold points tentatively added to each attribute; index 5 holds points still free.
   */
  public int[] stock = {
    0, 0, 0, 0, 0, 0};

  /**
   * Screen rectangles for the attribute panel; -1 in element 0 means not yet measured, and
   * loadFrames fills them on the first load of frame set 2.
   */
  public short[] hudRect = {
    -1, 0, 0, 0};

  public short[] gaugeRect = {
    -1, 0, 0, 0};

  /**
   * After loadFrames, [0] and [1] are the top-left of the measured sprite and [2] and [3] the
   * anchor of the attribute text.
   */
  public short[] panelRect = {
    -1, 0, 0, 0};

  public short[] infoRect = {
    -1, 0, 0, 0};

  public short[] infoRect2 = {
    -1, 0, 0, 0};

  /**
   * Progress through the key sequence tracked by trackCheatKey: 1, 2, 4, 8 after left presses, 16,
   * 32, 64 after right presses, then 65 or 66 once armed.
   */
  private byte codeProgress = 1;
  private String[] wrappedLines = null;
  private String[] optionLines = null;
  /**
   * Half height of the text box during its opening animation.
   */
  private int openingHalfHeight = -1;
  /**
   * Text box width, height, top edge, flags and highlighted option, set by showTextBox and read by
   * paint.
   */
  private short boxWidth;
  private short boxSpan;
  private short boxTop;
  private byte boxFlags;
  private byte optionIndex;
  private int[] boxIcon = null;
  static final byte flagSingle = 1;
  static final byte flagDouble = 2;
  static final byte flagQuad = 4;
  static final byte flagEight = 8;

  /**
   * Side from which the blinds overlay is drawn, or -1 for no overlay.
   */
  private byte overlayMode=-1;

  /**
   * Thickness in pixels of each blinds strip.
   */
  private byte overlayTimer;

  /**
   * Reads the resource header and all shared tables in file order, loads the intro frames with
   * their images and starts the game thread; any failure is swallowed, leaving later tables unset
   * and the thread not started.
   */
  public GameScreen()
  {
    try
    {
      this.audioLoader = new PlayerLoader("NOKIA");
      this.player = this.audioLoader.createPlayer("/bg.mid", -1);
      InputStream localInputStream = getClass().getResourceAsStream(this.resourcePath);
      DataInputStream localDataInputStream = new DataInputStream(localInputStream);
      // top byte: number of offset tables, bit 23: device settings follow
      int i = localDataInputStream.readInt();
      // Bit 23 of the header says whether device settings follow the sprite tables.
      int j = (i >> 23 & 0x1) != 0 ? 1 : 0;

      // The top byte gives the table count, e.g. 6 for a header starting 0x06; each table carries
      // its own short length prefix.
      this.resourceOffsets = new int[i >> 24][];
      for (int k = 0; k < this.resourceOffsets.length; k++) {
        this.resourceOffsets[k] = ((int[])readArray(localDataInputStream, 0, 1));
      }

      // One image slot and one reference count per image offset.
      this.images = new Image[this.resourceOffsets[3].length];
      this.imageRefCounts = new byte[this.images.length];
      for (int k = 0; k < this.imageRefCounts.length; k++) {
        this.imageRefCounts[k] = 0;
      }

      // A string at this position is read and discarded to keep the stream aligned.
      localDataInputStream.readUTF();
      this.texts = ((String[])readArray(localDataInputStream, 0, 0));
      this.textIds = ((int[])readArray(localDataInputStream, 0, 1));

      // The short gives the frame count; two ints per frame are then read with no length prefix,
      // so this first array only supplies the length.
      this.frameData = new int[localDataInputStream.readShort() << 1];
      this.frameData = ((int[])readArray(localDataInputStream, this.frameData.length, 1));

      int k = localDataInputStream.readShort();
      this.frameGroups = new int[k][];
      for (int m = 0; m < k; m++) {
        this.frameGroups[m] = ((int[])readArray(localDataInputStream, 0, 1));
      }

      // The sprite count is a signed byte.
      k = localDataInputStream.readByte();
      this.spriteIds = new int[k];
      this.sprites = new int[k][][];
      for (int m = 0; m < k; m++) {
        this.spriteIds[m] = localDataInputStream.readInt();

        int n = localDataInputStream.readByte();
        this.sprites[m] = new int[n][];
        for (int i1 = 0; i1 < n; i1++) {
          this.sprites[m][i1] = ((int[])readArray(localDataInputStream, 0, 1));
        }
      }

      if (j != 0) {
        // Device settings: option flags, screen size and an optional key map.
        optionFlags = localDataInputStream.readByte();
        screenWidth = localDataInputStream.readShort();
        screenHeight = localDataInputStream.readShort();
        k = localDataInputStream.readByte();
        if (k > 0) {
          // pairs of (device key code, game key code)
          this.keyMap = ((byte[])readArray(localDataInputStream, k << 1, 3));
        }

      }

      localDataInputStream.close();

      // Intro frames load with their images now so paint can show them as soon as run starts.
      loadFrames(0, this.introSprites, true);

      this.thread = new Thread(this);
      this.thread.start();
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Empties a scene and removes its image references; with bit 2 clear, the images stay in memory
   * until a later adjustImageRefs call with bit 2. It also unbinds the frame clock and resets
   * this.scene, not only the given scene.
   */
  void clearScene(Scene input_scene)
  {
    input_scene.entities.removeAllElements();
    input_scene.effects.removeAllElements();
    adjustImageRefs(input_scene.imageIds, 0);
    input_scene.imageIds = null;
    input_scene.name = null;
    input_scene.header = null;
    input_scene.params = null;
    input_scene.points = null;
    input_scene.stringTables = null;
    input_scene.intTables = null;
    input_scene.tileMap = null;
    this.frameClock.bind(null);
    this.scene.reset();
  }

  /**
   * Replaces the scene's content with scene number mode from table 5. Returns false only when that
   * table is missing or mode is out of range; a read error part-way is swallowed and still returns
   * true, keeping the fields read so far.
   */
  boolean loadScene(int mode, Scene input_scene, boolean flag)
  {
    clearScene(input_scene);
    if ((this.resourceOffsets[5] == null) || (mode < 0) || (mode >= this.resourceOffsets[5].length)) {
      return false;
    }
    InputStream localInputStream = getClass().getResourceAsStream(this.resourcePath);
    DataInputStream localDataInputStream = new DataInputStream(localInputStream);
    try
    {
      try
      {
        // The offset counts from the start of the file, which is why the stream is reopened for
        // each load.
        localDataInputStream.skip(this.resourceOffsets[5][mode]);

        input_scene.name = localDataInputStream.readUTF();

        input_scene.imageIds = ((short[])readArray(localDataInputStream, 0, 2));

        String[] arrayOfString = (String[])readArray(localDataInputStream, 0, 0);
        int[] arrayOfInt = (int[])readArray(localDataInputStream, 0, 1);

        // The header is 12 raw bytes; entries 6 to 9 feed the extent computed below.
        input_scene.header = new byte[12];
        localDataInputStream.read(input_scene.header);

        // Exactly five ints, with no length prefix.
        input_scene.params = ((int[])readArray(localDataInputStream, 5, 1));

        int k = localDataInputStream.readShort();
        if (k > 0) {
          // k point pairs, so 2k shorts.
          input_scene.points = ((short[])readArray(localDataInputStream, k * 2, 2));
        }

        // Two layers, each a short length and raw bytes.
        for (int m = 0; m < 2; m++)
        {
          k = localDataInputStream.readShort();

          input_scene.layers[m] = new byte[k];
          localDataInputStream.read(input_scene.layers[m]);
        }

        k = localDataInputStream.readShort();

        // Slot 0 of both tables holds the arrays read before the header; the k tables from the
        // stream follow at 1..k.
        input_scene.stringTables = new String[k + 1][];
        input_scene.intTables = new int[k + 1][];
        input_scene.stringTables[0] = arrayOfString;
        input_scene.intTables[0] = arrayOfInt;
        for (int m = 0; m < k; m++)
        {
          input_scene.stringTables[(m + 1)] = ((String[])readArray(localDataInputStream, 0, 0));
          input_scene.intTables[(m + 1)] = ((int[])readArray(localDataInputStream, 0, 1));
        }

        int m = localDataInputStream.readByte();
        int n = localDataInputStream.readByte();

        // m columns and n rows; each row is m ints with no length prefix.
        input_scene.tileMap = new int[n][];
        for (int i1 = 0; i1 < n; i1++) {
          input_scene.tileMap[i1] = ((int[])readArray(localDataInputStream, m, 1));
        }

        // Extent from grid size and header entries, e.g. m=10, n=8, header[6]=16, header[9]=8
        // gives metrics[8] = 10*16 + 8*8 = 224.
        input_scene.metrics[8] = ((short)(m * input_scene.header[6] + n * input_scene.header[9]));
        input_scene.metrics[9] = ((short)(n * input_scene.header[8] + m * input_scene.header[7]));
        input_scene.metrics[10] = ((short)m);
        input_scene.metrics[11] = ((short)n);
      }
      catch (Exception localException)
      {
      }
      localDataInputStream.close();
      // References are added after reading; true also loads missing images now (3), false leaves
      // loading to a later call with bit 2.
      adjustImageRefs(input_scene.imageIds, flag ? 3 : 1);
    }
    catch (Exception localException)
    {
    }

    return true;
  }

  // type: 0 strings, 1 ints, 2 shorts, 3 bytes; a non-positive length is read from the stream
  protected Object readArray(DataInputStream in, int length, int type)
    throws Exception
  {
    // A non-positive length makes the next short the length; if that is also zero or negative the
    // result is null, so a zero-length array is never returned.
    if (length <= 0) {
      length = in.readShort();
    }
    if (length <= 0) {
      return null;
    }
    switch (type) {
    case 0:
      String[] strings = new String[length];
      for (int i = 0; i < length; i++) {
        strings[i] = in.readUTF();
      }
      return strings;
    case 1:
      int[] ints = new int[length];
      for (int i = 0; i < length; i++) {
        ints[i] = in.readInt();
      }
      return ints;
    case 2:
      short[] shorts = new short[length];
      for (int i = 0; i < length; i++) {
        shorts[i] = in.readShort();
      }
      return shorts;
    case 3:
      byte[] bytes = new byte[length];
      in.read(bytes);
      return bytes;
    }
    // An unknown type returns null without reading.
    return null;
  }

  /**
   * Mirror of readArray with a length prefix: null is written as length 0, which readArray reads
   * back as null. Type 3 writes the bytes as one block; an unknown type writes nothing, not even a
   * length.
   */
  protected void writeArray(DataOutputStream out, Object array, int type)
    throws Exception
  {
    if (array == null) {
      out.writeShort(0);
      return;
    }
    switch (type) {
    case 0:
      String[] strings = (String[])array;
      out.writeShort(strings.length);
      for (int i = 0; i < strings.length; i++) {
        out.writeUTF(strings[i]);
      }
      break;
    case 1:
      int[] ints = (int[])array;
      out.writeShort(ints.length);
      for (int i = 0; i < ints.length; i++) {
        out.writeInt(ints[i]);
      }
      break;
    case 2:
      short[] shorts = (short[])array;
      out.writeShort(shorts.length);
      for (int i = 0; i < shorts.length; i++) {
        out.writeShort(shorts[i]);
      }
      break;
    case 3:
      byte[] bytes = (byte[])array;
      out.writeShort(bytes.length);
      out.write(bytes);
    }
  }

  // descriptor bytes: type, slot, bit shift, bit width
  int transferValue(Vector table, int record, int field, int value, String[] text, boolean write)
  {
    // Record r sits in elements 2+2r (strings) and 3+2r (ints), after the names at 0 and the
    // descriptors at 1, as readRecords lays them out.
    int k = record * 2 + 2;
    // Returns 0 when the record or field does not exist.
    if (k + 1 >= table.size()) {
      return 0;
    }
    int[] descriptors = (int[])table.elementAt(1);
    if (field >= descriptors.length) {
      return 0;
    }
    int descriptor = descriptors[field];
    // Example: descriptor 0x05030201 is an int field (type 1) in slot 2, starting at bit 3 and 5
    // bits wide.
    int slot = descriptor >> 8 & 0xFF;
    int shift = descriptor >> 16 & 0xFF;
    int width = descriptor >> 24 & 0xFF;
    if ((descriptor & 0xFF) == 0)
    {
      if (text == null) {
        return 0;
      }
      // Strings pass in both directions through element 0 of text, and 0 is
      // returned.
      if (write) {
        ((String[])table.elementAt(k))[slot] =text[0];
      }
      else
        text[0] = ((String[])table.elementAt(k))[slot];
    }
    else
    {
      int[] ints = (int[])table.elementAt(k + 1);
      if (!write) {
        // Read: shift down and mask, e.g. slot value 0xA8 with shift 3 and width 5 gives 21.
        int i = ints[slot] >> shift;
        if (width < 32) {
          i &= (1 << width) - 1;
        }
        return i;
      }
      // Write: a width of 32 or more replaces the whole int; otherwise only the field's bits are
      // cleared and set, e.g. value 40 with width 5 stores 8.
      if (width >= 32) {
        ints[slot] = value;
      } else {
        int i = (1 << width) - 1;
        int j = value & i;
        ints[slot] &= (i << shift ^ 0xFFFFFFFF);
        ints[slot] |= j << shift;
      }
    }
    // Writes and string fields return 0.
    return 0;
  }

  // bit 1: add references (else remove), bit 2: load or free images to match the counts
  void adjustImageRefs(short[] localObject, int paramInt) {
    // Ids outside the image table are skipped; a null list changes no counts, but bit 2 still
    // syncs the images.
    if (localObject != null)
      for (int i = 0; i < localObject.length; i++) {
        int j = localObject[i];
        if ((j >= 0) && (j < this.images.length))
          if ((paramInt & 0x1) != 0)
            this.imageRefCounts[j] += 1;
          else {
            this.imageRefCounts[j] -= 1;
          }
      }
    // Sync pass: free images whose count is zero or below and count those needed but not yet
    // loaded.
    if ((paramInt & 0x2) != 0) {
      int i = 0;
      for (int j = 0; j < this.imageRefCounts.length; j++)
        if (this.imageRefCounts[j] <= 0)
          this.images[j] = null;
        else if (this.images[j] == null) {
          i++;
        }
      if (i > 0) {
        // The loading bar only shows once past the intro and sound prompt phases.
        if (this.phase > 1) {
          this.loadPercent = 10;
          repaintNow();
        }
        int k = 0;
        try {
          InputStream localInputStream = getClass().getResourceAsStream(this.imagePath);
          DataInputStream localDataInputStream = new DataInputStream(localInputStream);
          // Images are read in index order from the first offset; a wanted image is read as length
          // plus bytes and others are skipped to the next offset, so each stored blob must end
          // exactly where the next offset begins.
          localDataInputStream.skipBytes(this.resourceOffsets[3][0]);
          for (int j = 0; j < this.imageRefCounts.length; j++) {
            if ((this.imageRefCounts[j] > 0) && (this.images[j] == null)) {
              int m = localDataInputStream.readShort();
              byte[] arrayOfByte = new byte[m];
              localDataInputStream.read(arrayOfByte);
              this.images[j] = Image.createImage(arrayOfByte, 0, m);
              k++;
              if (this.phase > 1) {
                // Progress runs from 10 to 100 percent, e.g. three images give 40, 70 and 100.
                this.loadPercent = ((byte)(10 + 90 * k / i));
                repaintNow();
              }
            }
            else if (j + 1 < this.imageRefCounts.length) {
              localDataInputStream.skipBytes(this.resourceOffsets[3][(j + 1)] - this.resourceOffsets[3][j]);
            }
          }
          // Setting -1 hides the bar; this also happens when no bar was shown, since the field
          // starts at 0.
          if (this.loadPercent >= 0) {
            this.loadPercent = -1;
            repaintNow();
          }
          localDataInputStream.close();
        }
        catch (Exception localException1) {
        }
      }
    }
  }

  /**
   * Drops a frame set's image references (without freeing images, which takes a later
   * adjustImageRefs call with bit 2) and empties the vector.
   */
  void releaseFrames(Vector localVector) {
    if (localVector.size() > 0) {
      adjustImageRefs((short[])localVector.elementAt(0), 0);
    }
    localVector.removeAllElements();
  }

  /**
   * Replaces a frame set with set mode from table 4: element 0 image ids, element 1 packed list.
   * Read errors are swallowed and true is returned, possibly with an empty vector that the draw
   * helpers then skip. flag true loads the images at once.
   */
  boolean loadFrames(int mode, Vector localVector, boolean flag) {
    releaseFrames(localVector);
    InputStream localInputStream = getClass().getResourceAsStream(this.resourcePath);
    DataInputStream localDataInputStream = new DataInputStream(localInputStream);
    short[] localObject = null;
    try {
      try {
        localDataInputStream.skip(this.resourceOffsets[4][mode]);
        localObject = (short[])readArray(localDataInputStream, 0, 2);
        int[] arrayOfInt = (int[])readArray(localDataInputStream, 0, 1);
        localVector.addElement(localObject);
        localVector.addElement(arrayOfInt);
      }
      catch (Exception localException1)
      {
      }

      localDataInputStream.close();
      adjustImageRefs(localObject, flag ? 3 : 1);
    }
    catch (Exception localException2)
    {
    }

    // The first load of set 2 measures interface layout from uiSprites around the screen center:
    // parts 0-2 of list entry 13 for the points number, gauge and panel; the panel text anchor
    // then moves to mid-screen, 40 pixels above the panel top.
    if ((mode == 2) && (this.hudRect[0] == -1)) {
      spriteBounds(screenWidth >> 1, screenHeight >> 1, this.uiSprites, 13, this.hudRect, 0);
      spriteBounds(screenWidth >> 1, screenHeight >> 1, this.uiSprites, 13, this.gaugeRect, 1);
      spriteBounds(screenWidth >> 1, screenHeight >> 1, this.uiSprites, 13, this.panelRect, 2);
      this.panelRect[2] = ((short)(screenWidth >> 1));
      this.panelRect[3] = ((short)(this.panelRect[1] - 40));
    }
    // Parts 4 and 5 of list entry 3 give the two info rectangles.
    if ((mode == 2) && (this.infoRect[0] == -1)) {
      spriteBounds(screenWidth >> 1, screenHeight >> 1, this.uiSprites, 3, this.infoRect, 4);
      spriteBounds(screenWidth >> 1, screenHeight >> 1, this.uiSprites, 3, this.infoRect2, 5);
    }

    return true;
  }

  /**
   * Returns one blob from table 2, stored as a short length and raw bytes; null if reading fails
   * before the array is made.
   */
  byte[] readBytes(int paramInt)
  {
    InputStream localInputStream = getClass().getResourceAsStream(this.resourcePath);
    DataInputStream localDataInputStream = new DataInputStream(localInputStream);
    byte[] arrayOfByte = null;
    try {
      try {
        localDataInputStream.skip(this.resourceOffsets[2][paramInt]);

        arrayOfByte = new byte[localDataInputStream.readShort()];
        localDataInputStream.read(arrayOfByte);
      }
      catch (Exception localException)
      {
      }
      localDataInputStream.close();
    }
    catch (Exception localException)
    {
    }

    return arrayOfByte;
  }

  /**
   * Reads record table paramInt from table 1 into the vector in the layout transferValue expects:
   * field names, field descriptors, then a string array and an int array per record. Errors are
   * swallowed and true is returned.
   */
  boolean readRecords(int paramInt, Vector localVector)
  {
    localVector.removeAllElements();
    InputStream localInputStream = getClass().getResourceAsStream(this.resourcePath);
    DataInputStream localDataInputStream = new DataInputStream(localInputStream);
    try {
      try {
        localDataInputStream.skip(this.resourceOffsets[1][paramInt]);

        // k fields and m records; a k of zero or less makes readArray take another short from the
        // stream as the length.
        int k = localDataInputStream.readShort();
        int m = localDataInputStream.readShort();

        localVector.addElement(readArray(localDataInputStream, k, 0));
        localVector.addElement(readArray(localDataInputStream, k, 1));

        // Every record has the same number of strings and ints.
        int stringCount = localDataInputStream.readShort();
        int intCount = localDataInputStream.readShort();
        for (int n = 0; n < m; n++) {
          String[] arrayOfString = new String[stringCount];
          for (int i1 = 0; i1 < stringCount; i1++) {
            arrayOfString[i1] = localDataInputStream.readUTF();
          }
          localVector.addElement(arrayOfString);
          int[] arrayOfInt = new int[intCount];
          for (int i1 = 0; i1 < intCount; i1++) {
            arrayOfInt[i1] = localDataInputStream.readInt();
          }
          localVector.addElement(arrayOfInt);
        }
      }
      catch (Exception localException)
      {
      }
      localDataInputStream.close();
    }
    catch (Exception localException)
    {
    }

    return true;
  }

  // each part packs frame (bits 20-30), x offset (bits 10-19) and y offset (bits 0-9), offsets biased by 512;
  // a set top bit refers to a group of parts instead
  void drawSpriteList(Graphics g, int[] list, int x, int y, int index, int part, short[] clip)
  {
    // The index wraps, so a growing tick loops the animation.
    int k = index % list.length;
    int[] parts = { list[k] };
    // A group entry replaces the single part by every part of that group.
    if (parts[0] >> 31 != 0) {
      parts = this.frameGroups[(parts[0] & 0x7FFFFFFF)];
    }

    for (k = 0; k < parts.length; k++) {
      if ((part >= 0) && (k != part))
        continue;
      // Example: a part of (5<<20)|(520<<10)|500 draws frame 5 at x+8, y-12.
      int m = x + ((parts[k] >> 10 & 0x3FF) - 512);
      int n = y + ((parts[k] & 0x3FF) - 512);
      drawFrame(g, parts[k] >> 20 & 0x7FF, m, n, clip, 0);
    }
  }

  /**
   * Draws entry index of a frame set's packed list; does nothing until the set holds both
   * elements.
   */
  void drawVectorSprites(Graphics g, Vector frames, int x, int y, int index, int part)
  {
    if (frames.size() < 2)
      return;
    drawSpriteList(g, (int[])frames.elementAt(1), x, y, index, part, null);
  }

  /**
   * Same as drawVectorSprites, but frames are clipped to [left, top, right, bottom].
   */
  void drawVectorSpritesClipped(Graphics g, Vector frames, int x, int y, int index, int part, short[] clip)
  {
    if (frames.size() < 2)
      return;
    drawSpriteList(g, (int[])frames.elementAt(1), x, y, index, part, clip);
  }

  /**
   * Draws frame paramInt1 centered on (i, j), optionally clipped to [left, top, right, bottom]. It
   * clips the screen to the target rectangle and draws the whole source image offset so the
   * frame's region lands there. paramInt2 moves the source window right, which drawGlyphText uses
   * to pick a glyph.
   */
  void drawFrame(Graphics g, int paramInt1, int i, int j, short[] arrayOfShort, int paramInt2)
  {
    // Two ints per frame, so frame 7 starts at frameData[14].
    paramInt1 <<= 1;

    Image localImage = this.images[(this.frameData[paramInt1] >> 24 & 0xFF)];
    int k = (this.frameData[paramInt1] >> 12 & 0xFFF) - 2048 + paramInt2;
    int m = (this.frameData[paramInt1] & 0xFFF) - 2048;
    int n = this.frameData[(paramInt1 + 1)] >> 24 & 0xFF;
    int i1 = this.frameData[(paramInt1 + 1)] >> 12 & 0xFFF;
    int i2 = this.frameData[(paramInt1 + 1)] & 0xFFF;

    if (localImage == null)
      return;
    // Centering: a 16x10 frame at (100, 50) covers 92..108 by 45..55.
    int i3 = i - (i1 >> 1);
    int i4 = j - (i2 >> 1);

    int i5 = i3;
    int i6 = i4;
    int i7 = i5 + i1;
    int i8 = i6 + i2;
    if (arrayOfShort != null) {
      if (i5 < arrayOfShort[0]) {
        i5 = arrayOfShort[0];
      }
      if (i6 < arrayOfShort[1]) {
        i6 = arrayOfShort[1];
      }
      if (i7 > arrayOfShort[2]) {
        i7 = arrayOfShort[2];
      }
      if (i8 > arrayOfShort[3]) {
        i8 = arrayOfShort[3];
      }

    }

    // Nothing is drawn when the clipped rectangle is empty or lies wholly off screen.
    if ((i7 <= i5) || (i8 <= i6)) {
      return;
    }

    if ((i5 >= screenWidth) || (i6 >= screenHeight)) {
      return;
    }
    if ((i7 <= 0) || (i8 <= 0))
    {
      return;
    }

    g.setClip(i5, i6, i7 - i5, i8 - i6);
    DirectGraphics localDirectGraphics = n == 0 ? null : DirectUtils.getDirectGraphics(g);
    switch (n)
    {
    case 0:
      // Mode 0 draws unrotated: with source (32, 16) and target (92, 45) the image origin goes to
      // (60, 29).
      g.drawImage(localImage, i3 - k, i4 - m, Graphics.TOP | Graphics.LEFT);
      break;
    // Modes 1-3 rotate by 90, 180 and 270 degrees, and modes 4 and 5 use the horizontal and
    // vertical flip flags; the origin is moved so the turned or flipped source region still lands
    // on the target. Other modes draw nothing.
    case 1:
      localDirectGraphics.drawImage(localImage, i3 - m, i4 - (localImage.getWidth() - k - i1), Graphics.TOP | Graphics.LEFT, 90);

      break;
    case 2:
      localDirectGraphics.drawImage(localImage, i3 - (localImage.getWidth() - k - i1), i4 - (localImage.getHeight() - m - i2), Graphics.TOP | Graphics.LEFT, 180);

      break;
    case 3:
      localDirectGraphics.drawImage(localImage, i3 - (localImage.getHeight() - m - i2), i4 - k, Graphics.TOP | Graphics.LEFT, 270);

      break;
    case 4:
      localDirectGraphics.drawImage(localImage, i3 - (localImage.getWidth() - k - i1), i4 - m, Graphics.TOP | Graphics.LEFT, 8192);

      break;
    case 5:
      localDirectGraphics.drawImage(localImage, i3 - k, i4 - (localImage.getHeight() - m - i2), Graphics.TOP | Graphics.LEFT, 16384);

    }

    // After a draw the clip is the full screen, not any clip the caller had set.
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Both overloads only compute bounds into the array.
   */
  void spriteBounds(int i, int j, Vector localVector, int paramInt3, short[] arrayOfShort)
  {
    // Bounds come out as [left, top, right, bottom] of all parts of list entry paramInt3 (wrapped
    // by the list length) placed at (i, j).
    if (localVector.size() < 2)
      return;
    int[] arrayOfInt = (int[])localVector.elementAt(1);
    computeBounds(i, j, arrayOfInt[(paramInt3 % arrayOfInt.length)], arrayOfShort, -1);
  }

  void spriteBounds(int x, int y, Vector paramVector, int paramInt3, short[] paramArrayOfShort, int paramInt4)
  {
    // This overload measures only part paramInt4, or all parts when it is negative.
    if (paramVector.size() < 2)
      return;
    int[] arrayOfInt = (int[])paramVector.elementAt(1);
    computeBounds(x, y, arrayOfInt[(paramInt3 % arrayOfInt.length)], paramArrayOfShort, paramInt4);
  }

  /**
   * Writes the [left, top, right, bottom] box of frame paramInt3 centered on the point, e.g. a
   * 16x10 frame at (50, 40) gives [42, 35, 58, 45].
   */
  void frameBounds(int paramInt1, int paramInt2, int paramInt3, short[] paramArrayOfShort)
  {
    paramInt3 <<= 1;
    int i = this.frameData[(paramInt3 + 1)] >> 12 & 0xFFF;
    int k = this.frameData[(paramInt3 + 1)] & 0xFFF;
    int m = paramInt1 - (i >> 1);
    int n = paramInt2 - (k >> 1);
    paramArrayOfShort[0] = ((short)m);
    paramArrayOfShort[1] = ((short)n);
    paramArrayOfShort[2] = ((short)(m + i));
    paramArrayOfShort[3] = ((short)(n + k));
  }

  /**
   * Unions the boxes of the selected parts of one list entry. The first matching part writes
   * straight into the output; later ones go through a scratch box and widen it. If no part
   * matches, as with an empty group or a part index past the end, the output is left as it was.
   */
  void computeBounds(int paramInt1, int paramInt2, int paramInt3, short[] paramArrayOfShort, int paramInt4)
  {
    short[] arrayOfShort = { 0, 0, 0, 0 };
    int[] arrayOfInt = { paramInt3 };
    int i = 0;
    if (paramInt3 >> 31 != 0)
      arrayOfInt = this.frameGroups[(paramInt3 & 0x7FFFFFFF)];

    if (arrayOfInt.length <= 0)
      return;
    for (int i1 = 0; i1 < arrayOfInt.length; i1++) {
      if ((paramInt4 >= 0) && (i1 != paramInt4))
        continue;
      int j = arrayOfInt[i1] >> 20 & 0x7FF;
      int k = (arrayOfInt[i1] >> 10 & 0x3FF) - 512;
      int m = (arrayOfInt[i1] & 0x3FF) - 512;
      if (i == 0) {
        frameBounds(paramInt1 + k, paramInt2 + m, j, paramArrayOfShort);

        i = 1;
      }
      else {
        frameBounds(paramInt1 + k, paramInt2 + m, j, arrayOfShort);

        if (paramArrayOfShort[0] > arrayOfShort[0])
          paramArrayOfShort[0] = arrayOfShort[0];
        if (paramArrayOfShort[1] > arrayOfShort[1])
          paramArrayOfShort[1] = arrayOfShort[1];
        if (paramArrayOfShort[2] < arrayOfShort[2])
          paramArrayOfShort[2] = arrayOfShort[2];
        if (paramArrayOfShort[3] < arrayOfShort[3])
          paramArrayOfShort[3] = arrayOfShort[3];
      }
    }
  }

  /**
   * Clips the second box to the first in place and reports whether anything is left, e.g.
   * [0,0,10,10] and [5,5,20,20] leave [5,5,10,10] and true. When the x range is empty it returns
   * false before touching the y entries.
   */
  static boolean intersects(short[] paramArrayOfShort1, short[] paramArrayOfShort2)
  {
    paramArrayOfShort2[0] = ((short)Math.max(paramArrayOfShort1[0], paramArrayOfShort2[0]));
    paramArrayOfShort2[2] = ((short)Math.min(paramArrayOfShort1[2], paramArrayOfShort2[2]));
    if (paramArrayOfShort2[2] <= paramArrayOfShort2[0])
      return false;
    paramArrayOfShort2[1] = ((short)Math.max(paramArrayOfShort1[1], paramArrayOfShort2[1]));
    paramArrayOfShort2[3] = ((short)Math.min(paramArrayOfShort1[3], paramArrayOfShort2[3]));
    return paramArrayOfShort2[3] > paramArrayOfShort2[1];
  }

  // replaces %0..%9 with the matching value
  String formatTemplate(String template, String[] values)
  {
    // Example: "%1 of %0" with {"3", "5"} gives "5 of 3". A digit with no value or a null value
    // drops the placeholder; '%' before any other character keeps that character, so "%%" gives
    // "%". A template must not end in a lone '%', since the next character is read without a bound
    // check.
    String result = "";
    for (int i = 0; i < template.length(); i++) {
      char c = template.charAt(i);
      if (c != '%')
        result = new StringBuffer().append(result).append(c).toString();
      else {
        c = template.charAt(++i);
        if ((c >= '0') && (c <= '9')) {
          int v = c - '0';
          if ((v < values.length) && (values[v] != null))
            result = new StringBuffer().append(result).append(values[v]).toString();
        }
        else {
          result = new StringBuffer().append(result).append(c).toString();
        }
      }
    }
    return result;
  }

  /**
   * serviceRepaints blocks until paint has run, so a modal loop sees its state on screen before
   * sleeping or reading the next key.
   */
  void repaintNow()
  {
    repaint();
    super.serviceRepaints();
  }

  /**
   * Sleeps the calling thread; an interruption just ends the sleep early.
   */
  void pause(int interval) {
    try {
      Thread.sleep(interval);
    }
    catch (Exception localException) {
    }
  }

  /**
   * A negative line returns the whole text; otherwise one zero-based line through nthLine. An
   * index outside the table gives null.
   */
  String getText(int index, int line) {
    if ((index < 0) || (index >= this.texts.length))
      return null;
    if (line < 0) {
      return this.texts[index];
    }
    return nthLine(this.texts[index], line);
  }

  String nthLine(String paramString, int paramInt) {
    while (paramString.length() > 0) {
      String str1;
      int i = paramString.indexOf('\n');
      if (i < 0) {
        str1 = paramString;
        paramString = "";
      } else {
        str1 = paramString.substring(0, i);
        paramString = paramString.substring(i + 1);
      }
      if (paramInt <= 0) {
        return str1;
      }
      paramInt--;
    }
    return "";
  }

  /**
   * Returns the width of the widest line and, when widths is given, stores each line's width. A
   * null array gives 0; an empty array is not allowed, since element 0 is measured first.
   */
  int measureLines(String[] lines, int[] widths) {
    if (lines == null) {
      return 0;
    }
    int j = this.font.stringWidth(lines[0]);

    if (widths != null) {
      widths[0] = j;
    }
    for (int i = 1; i < lines.length; i++) {
      int k = this.font.stringWidth(lines[i]);

      if (widths != null) {
        widths[i] = k;
      }
      if (j < k) {
        j = k;
      }
    }
    return j;
  }

  /**
   * Splits on '\n'. The loop needs the newline past position 0, so splitting stops at an empty
   * line: "a\n\nb" gives "a" and "\nb". The last piece is always added, so the result has at least
   * one element.
   */
  String[] splitLines(String paramString) {
    Vector localVector = new Vector();
    int i = -1;
    while ((i = paramString.indexOf('\n')) > 0) {
      String str = paramString.substring(0, i);
      localVector.addElement(str);
      paramString = paramString.substring(i + 1);
    }
    localVector.addElement(paramString);
    String[] arrayOfString = new String[localVector.size()];
    for (int j = 0; j < localVector.size(); j++) {
      arrayOfString[j] = ((String)localVector.elementAt(j));
    }
    localVector.removeAllElements();
    return arrayOfString;
  }

  /**
   * Wraps by characters, not words: characters are added while the line fits width, and one that
   * would overflow starts the next line. A '\n' always ends the line, so empty lines survive, but
   * a trailing empty piece is dropped. Example: with room for five characters, "abcdefg" gives
   * "abcde" and "fg".
   */
  String[] wrapText(String text, int width)
  {
    Vector localVector = new Vector();
    int i = text.length();
    String str1 = "";
    for (int k = 0; k < i; k++) {
      char c = text.charAt(k);
      if (c == '\n') {
        localVector.addElement(str1);
        str1 = "";
      }
      else {
        String str2 = new StringBuffer().append(str1).append(c).toString();
        if (this.font.stringWidth(str2) > width) {
          localVector.addElement(str1);
          str1 = "";
          str1 = new StringBuffer().append(str1).append(c).toString();
        }
        else {
          str1 = str2;
        }
      }
    }

    if (str1.length() > 0) {
      localVector.addElement(str1);
    }
    String[] arrayOfString = new String[localVector.size()];
    for (int k = 0; k < localVector.size(); k++) {
      arrayOfString[k] = ((String)localVector.elementAt(k));
    }
    localVector.removeAllElements();
    return arrayOfString;
  }

  /**
   * The shadow is drawn first, one pixel right and down, so the text ends on top.
   */
  static void drawShadowText(String text, int x, int y, Graphics graphics, int color, int shadow) {
    graphics.setColor(shadow);
    graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
    graphics.setColor(color);
    graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Same as drawShadowText but with the caller's anchor.
   */
  static void drawShadowTextAnchor(String paramString, int paramInt1, int paramInt2, Graphics paramGraphics, int paramInt3, int paramInt4, int paramInt5)
  {
    paramGraphics.setColor(paramInt4);
    paramGraphics.drawString(paramString, paramInt1 + 1, paramInt2 + 1, paramInt5);

    paramGraphics.setColor(paramInt3);
    paramGraphics.drawString(paramString, paramInt1, paramInt2, paramInt5);
  }

  /**
   * Draws a panel with lines from firstLine on, and optionally an icon at the left that indents
   * the text by its width. The scroll arrows below follow selectedIndex and pageTotal, not
   * firstLine.
   */
  void drawTextBox(Graphics g, int x, int y, int width, int height, String[] lines, int firstLine, int[] icon)
  {
    drawPanel(g, x, y, width, height, 15466420);
    int indent = 0;
    if (icon != null) {
      short[] bounds = { 0, 0, 0, 0 };
      // The icon is placed so its measured box starts at (x, y).
      computeBounds(0, 0, icon[0], bounds, -1);
      drawSpriteList(g, icon, x - bounds[0], y - bounds[1], this.tick, -1, null);
      indent += bounds[2] - bounds[0];
    }
    g.setClip(x, y, width, height);
    int lineY = y + 1;
    // Example: height 100 with lineHeight 14 shows 7 lines, or 6 when an open text box has soft
    // key flags, leaving a row for the labels.
    int visible = height / this.lineHeight;
    if ((this.wrappedLines != null) && ((this.boxFlags & 0x7) != 0)) {
      visible--;
    }
    for (int i = 0; i < visible; i++) {
      int index = i + firstLine;
      if (index >= lines.length) {
        break;
      }
      // lines starting with '#' are headings
      if ((lines[index].length() > 0) && (lines[index].charAt(0) == '#')) {
        // Headings get one extra pixel above and below, pushing later lines down by two.
        lineY++;
        drawShadowText(lines[index].substring(1), x + indent + 1, lineY, g, 15739648, 8391168);
        lineY++;
      } else {
        drawShadowText(lines[index], indent + x + 1, lineY, g, 16632700, 5391411);
      }
      lineY += this.lineHeight;
    }
    g.setClip(0, 0, screenWidth, screenHeight);
    // Arrows show when there is text above or below the current position.
    if (this.selectedIndex > 0) {
      drawVectorSprites(g, this.uiSprites, screenWidth / 2 + 1, screenHeight - 1, 1, 0);
    }
    if (this.selectedIndex + 1 < this.pageTotal) {
      drawVectorSprites(g, this.uiSprites, screenWidth / 2 - 1, screenHeight - 1, 1, 3);
    }
  }

  // draws digits and '+', '-', '/' from the glyph strip
  protected void drawGlyphText(Graphics g, int x, int y, String text, boolean alignRight, short[] clip)
  {
    // Right alignment moves the start left by 6 pixels a character, e.g. "12" ending at 100 starts
    // at 88.
    if (alignRight) {
      x -= text.length() * 6;
    }
    int[] arrayOfInt = (int[])this.uiSprites.elementAt(1);
    if (arrayOfInt.length < 4) {
      return;
    }
    // All glyphs share the frame in list entry 3; each glyph sits 5 pixels further right in the
    // source image, passed to drawFrame as a source shift.
    int frame = arrayOfInt[3] >> 20 & 0x7FF;
    int offsetX = (arrayOfInt[3] >> 10 & 0x3FF) - 512;
    int offsetY = (arrayOfInt[3] & 0x3FF) - 512;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // Digits map to glyphs 0-9, '-' to 10, '/' to 11 and '+' to 12; any other character leaves a
      // 6-pixel gap.
      int glyph = c - '0';
      switch (c) {
      case '+':
        glyph = 12;
        break;
      case '-':
        glyph = 10;
        break;
      case '/':
        glyph = 11;
        break;
      }
      if ((glyph >= 0) && (glyph <= 12)) {
        int shift = glyph * 5;
        int slot = glyph << 1;
        int saved = this.frameData[slot];
        drawFrame(g, frame, offsetX + x, offsetY + y, clip, shift);
        this.frameData[slot] = saved;
        x += 6;
      } else {
        x += 6;
      }
    }
  }

  /**
   * Fills the rectangle, then draws corner parts 0-3 of list entry 0 and edge parts 4-7 tiled
   * every 10 pixels across and 8 pixels down; the bottom and right edges sit 4 pixels further out.
   */
  protected void drawPanel(Graphics g, int x, int y, int width, int height, int color)
  {
    g.setColor(3024166);
    g.fillRect(x, y, width, height);
    drawVectorSprites(g, this.uiSprites, x, y, 0, 0);
    drawVectorSprites(g, this.uiSprites, x + width, y, 0, 1);
    drawVectorSprites(g, this.uiSprites, x + width, y + height, 0, 2);
    drawVectorSprites(g, this.uiSprites, x, y + height, 0, 3);
    for (int i = 10; i < width - 10; i += 10) {
      drawVectorSprites(g, this.uiSprites, i + x, y, 0, 4);
      drawVectorSprites(g, this.uiSprites, i + x, y + height + 4, 0, 6);
    }
    for (int i = 8; i < height - 8; i += 8) {
      drawVectorSprites(g, this.uiSprites, x, y + i, 0, 5);
      drawVectorSprites(g, this.uiSprites, width + x + 4, y + i, 0, 7);
    }
  }

  // flags: 1 left/right keys, 2 up/down keys, 4 wrap around
  static int moveSelection(int index, int count, int key, int flags)
  {
    // Next: down (-2) or '8' when up/down is on, right (-4) or '6' when left/right is on. Example:
    // index 4 of 5 with flags 6 becomes 0; with flags 2 it stays 4.
    if (((key == -2) || (key == 56)) && ((flags & 0x2) != 0) || ((key == -4) || (key == 54)) && ((flags & 0x1) != 0)) {
      if (index + 1 < count) {
        index++;
      } else if ((flags & 0x4) != 0) {
        index = 0;
      }
    }
    // Previous: up (-1) or '2', left (-3) or '4'; wrapping from 0 goes to count - 1.
    if (((key == -1) || (key == 50)) && ((flags & 0x2) != 0) || ((key == -3) || (key == 52)) && ((flags & 0x1) != 0)) {
      if (index > 0) {
        index--;
      } else if ((flags & 0x4) != 0) {
        index = count - 1;
      }
    }
    return index;
  }

  /**
   * Runs a modal menu on the calling thread until confirmed or backed out, repainting every 50 ms
   * while paint draws choices. Returns the selected item, or -1 after back. A visibleCount of 0
   * marks the in-game menu: it tracks the key sequence and draws every item. In attribute mode it
   * edits stock instead and commits it on back.
   */
  int showMenu(String[] items, int visibleCount, int left, int top, boolean allowBack)
  {
    if (visibleCount > items.length) {
      visibleCount = items.length;
    }
    this.backEnabled = allowBack;
    this.choices = items;
    // Item 2 stays selected when the menu reopens, as after a sound toggle from that item.
    if (this.selectedIndex != 2) {
      this.selectedIndex = 0;
    }
    this.tick = 0;
    this.itemTotal = ((byte)visibleCount);
    this.menuLeft = left;
    this.menuTop = top;
    this.scene.redrawFlags = 127;
    resetKeys();
    int running = 1;
    while (running != 0) {
      this.tick++;
      int key = pollKey();
      if (key != 0) {
        if (this.attributesOpen) {
          // Up and down restart tick, so the attribute animation and gauge blink begin afresh for
          // the new attribute.
          if ((key == -2) || (key == 56) || (key == -1) || (key == 50)) {
            this.tick = 0;
          }
          // Flags 6: up and down only, wrapping.
          this.selectedIndex = moveSelection(this.selectedIndex, this.choices.length, key, 6);
        } else {
          if (visibleCount == 0) {
            trackCheatKey(key);
          }
          // Flags 7: all four directions, wrapping.
          this.selectedIndex = moveSelection(this.selectedIndex, this.choices.length, key, 7);
        }
        switch (key) {
        // -8 or -7 back out, when allowed.
        case -8:
        case -7:
          if (!this.backEnabled) {
            break;
          }
          running = 0;
          this.selectedIndex = -1;
          if (this.attributesOpen) {
            this.attributesOpen = false;
            // commit the distributed points
            for (int i = 0; i < 5; i++) {
              if (this.stock[i] != 0) {
                for (int j = 0; j < this.stock[i]; j++) {
                  // Each pending point costs one raiseAttribute call, e.g. stock[2] = 3 calls
                  // raiseAttribute(2) three times.
                  this.scene.hero.raiseAttribute(i);
                }
                this.stock[i] = 0;
              }
            }
            break;
          }
          if (visibleCount == 0) {
            // Backing out of the in-game menu applies any armed code.
            applyCheatCode(key);
          }
          break;
        // -6, -5 or '5' confirm the item; in attribute mode they undo all pending points and
        // restore the free points from stats[13].
        case -6:
        case -5:
        case 53:
          if (!this.attributesOpen) {
            running = 0;
            break;
          }
          this.stock[0] = 0;
          this.stock[1] = 0;
          this.stock[2] = 0;
          this.stock[3] = 0;
          this.stock[4] = 0;
          this.stock[5] = this.scene.hero.stats[13];
          break;
        case -4:
        case 54:
          // Right adds a pending point if any are free and the attribute stays under 10, e.g. a
          // value of 8 accepts two points.
          if ((this.attributesOpen) && (this.stock[5] > 0) && (this.stock[this.selectedIndex] + this.scene.hero.stats[16 + this.selectedIndex] < 10)) {
            this.stock[this.selectedIndex]++;
            this.stock[5]--;
          }
          break;
        case -3:
        case 52:
          // Left returns a pending point to the free pool.
          if ((this.attributesOpen) && (this.stock[this.selectedIndex] > 0)) {
            this.stock[this.selectedIndex]--;
            this.stock[5]++;
          }
          break;
        }
        // Clearing key state after each key makes one press act once, so keys never auto-repeat in
        // menus.
        resetKeys();
      }
      if (running != 0) {
        repaintNow();
        pause(50);
      }
    }
    resetKeys();
    this.choices = null;
    this.scene.redrawFlags = 127;
    // On the title phase the final repaint is skipped.
    if (this.phase != 100) {
      repaintNow();
    }
    return this.selectedIndex;
  }

  /**
   * Applies the code armed by trackCheatKey: 65 copies stats[26] into stats[27] and applies effect
   * 20; 66 raises the level read from scene variable (2, 0) by one, up to 11, and stores it in
   * stats[32] and through setLevel. Progress always returns to 1.
   */
  private void applyCheatCode(int key)
  {
    if (this.codeProgress == 65) {
      this.scene.hero.stats[27] = this.scene.hero.stats[26];
      this.scene.hero.applyEffect(20);
    } else if (this.codeProgress == 66) {
      int level = this.scene.readVariable(2, 0, false);
      if (level < 11) {
        level++;
      }
      this.scene.hero.stats[32] = ((byte)level);
      this.scene.setLevel(level);
    }
    this.codeProgress = 1;
  }

  // left x3, right x3, then up or down arms a code that is applied when the menu is left
  private void trackCheatKey(int key)
  {
    // Trace: left moves 1, 2, 4, 8 and a fourth left restarts; right moves 8, 16, 32, 64 and a
    // fourth right restarts; at 64 up gives 65 and down 66. -8 and -7 keep the state so backing
    // out can apply it; any other key resets to 1.
    if (key == -3) {
      if (this.codeProgress < 8) {
        this.codeProgress <<= 1;
      } else {
        this.codeProgress = 1;
      }
    } else if (key == -4) {
      if ((this.codeProgress >= 8) && (this.codeProgress < 64)) {
        this.codeProgress <<= 1;
      } else {
        this.codeProgress = 1;
      }
    } else if (key == -1) {
      if (this.codeProgress == 64) {
        this.codeProgress = 65;
      } else {
        this.codeProgress = 1;
      }
    } else if (key == -2) {
      if (this.codeProgress == 64) {
        this.codeProgress = 66;
      } else {
        this.codeProgress = 1;
      }
    } else if ((key != -8) && (key != -7)) {
      this.codeProgress = 1;
    }
  }

  /**
   * Flags 8 only: keys -8, -7, -6 or -5 close it with result 4, and the screen is redrawn
   * afterwards.
   */
  void showMessage(String text, int[] icon)
  {
    showTextBox(text, 8, 0, null, icon);
  }

  /**
   * Flags 11 show both soft key labels; only the left soft key returns 1, so true means confirmed.
   */
  boolean confirm(String text)
  {
    return showTextBox(text, 11, 0, null, null) == 1;
  }

  /**
   * The option index rides in bits 8 and up, e.g. 0x201 is option 2 confirmed with the left soft
   * key; any other close gives -1.
   */
  int chooseOption(String text, String[] options)
  {
    int result = showTextBox(text, 11, 0, options, null);
    if ((result & 0xFF) != 1) {
      return -1;
    }
    return result >> 8;
  }

  // flags: 1 left soft key, 2 right soft key, 4 close key, 8 redraw afterwards;
  // returns the key result, with the chosen option in the upper bits
  int showTextBox(String text, int flags, int timeout, String[] options, int[] icon) {
    // paint grows the opening box by 4 pixels a frame, up and down from the middle.
    this.openingHalfHeight = 4;
    // The box is 4 pixels in from each side, and the text 4 more.
    this.boxWidth = ((short)(screenWidth - 8));
    this.boxIcon = icon;
    int textWidth = this.boxWidth - 8;
    int minHeight = this.lineHeight * 2;
    // With an icon, the text narrows by the icon width and the minimum height becomes the icon
    // height.
    if (this.boxIcon != null) {
      short[] bounds = { 0, 0, 0, 0 };
      computeBounds(0, 0, this.boxIcon[0], bounds, -1);
      textWidth -= bounds[2] - bounds[0];
      minHeight = bounds[3] - bounds[1];
    }
    this.boxFlags = ((byte)flags);
    this.wrappedLines = wrapText(text, textWidth);
    this.boxSpan = ((short)Math.max(this.wrappedLines.length * this.lineHeight, minHeight));
    // Any soft key flag adds a row for the labels plus 8 pixels.
    if ((this.boxFlags & 0x7) != 0) {
      this.boxSpan += this.lineHeight + 8;
    }
    if (options != null) {
      this.optionLines = options;
      this.boxSpan += options.length * this.lineHeight;
    }
    // Overflow becomes scroll positions: with screenHeight 320 and lineHeight 14, a 420-pixel box
    // is cut to 296 and gets (420 - 296) / 14 = 8 positions, plus 2 with soft keys.
    if (this.boxSpan > screenHeight - 24) {
      this.pageTotal = ((this.boxSpan - screenHeight + 24) / this.lineHeight);
      this.boxSpan = ((short)(screenHeight - 24));
      if ((this.boxFlags & 0x7) != 0) {
        this.pageTotal += 2;
      }
    } else {
      this.pageTotal = 0;
    }
    int result = 0;
    this.selectedIndex = 0;
    this.optionIndex = 0;
    // Centered vertically, then raised 4 pixels.
    this.boxTop = ((short)((screenHeight >> 1) - (this.boxSpan >> 1) - 4));
    int frames = 0;
    resetKeys();
    while (result == 0) {
      int key = 0;
      // keys are ignored while the box is still opening
      if (((screenHeight >> 1) - this.openingHalfHeight > this.boxTop) && ((screenHeight >> 1) + this.openingHalfHeight < this.boxTop + this.boxSpan)) {
        resetKeys();
      } else {
        key = pollKey();
      }
      if (key != 0) {
        // With options, up and down move the highlight with wrap, and the text scrolls one line
        // when more options lie below than scroll positions remain.
        if (options != null) {
          this.optionIndex = ((byte)moveSelection(this.optionIndex, options.length, key, 6));
          if ((this.pageTotal > 0) && (options.length - this.optionIndex > this.pageTotal - this.selectedIndex)) {
            this.selectedIndex++;
          }
        } else if (this.pageTotal > 0) {
          this.selectedIndex = moveSelection(this.selectedIndex, this.pageTotal, key, 2);
        }
        // With no soft key flags either pair gives 4. Otherwise on -8/-7 flag 2 gives 2, else flag
        // 4 gives 4; on -6/-5 flag 1 gives 1 unless flag 4 is also set, which gives 4.
        switch (key) {
        case -8:
        case -7:
          if ((this.boxFlags & 0x7) == 0) {
            result = 4;
          }
          if ((this.boxFlags & 0x2) == 2) {
            result = 2;
            break;
          }
          if ((this.boxFlags & 0x4) == 4) {
            result = 4;
          }
          break;
        case -6:
        case -5:
          if ((this.boxFlags & 0x7) == 0) {
            result = 4;
          }
          if ((this.boxFlags & 0x1) == 1) {
            result = 1;
          }
          if ((this.boxFlags & 0x4) == 4) {
            result = 4;
          }
          break;
        }
      }
      repaintNow();
      pause(50);
      frames++;
      this.tick++;
      // The timeout counts 50 ms frames. It only closes boxes with flag 4 or no flags at
      // all, and then reports 1.
      if ((timeout > 0) && (frames > timeout) && (((this.boxFlags & 0x4) == 4) || (this.boxFlags == 0))) {
        result = 1;
      }
    }
    resetKeys();
    this.boxIcon = null;
    if (this.optionLines != null) {
      // The option index goes into bits 8 and up.
      result |= this.optionIndex << 8;
    }
    this.wrappedLines = null;
    this.optionLines = null;
    // Flag 8 forces a full scene redraw after closing.
    if ((flags & 0x8) != 0) {
      this.scene.redrawFlags = 127;
      repaintNow();
    }
    return result;
  }

  /**
   * Draws the intro-set picture for the highlighted title item: items 0-4 use list entries 9-13,
   * with entry 14 for item 2 while sound is off. Any other index draws nothing.
   */
  protected void drawTitleSelection(Graphics g)
  {
    switch (this.selectedIndex) {
    case 0:
      drawVectorSprites(g, this.introSprites, screenWidth / 2, screenHeight / 2, 9, -1);
      break;
    case 1:
      drawVectorSprites(g, this.introSprites, screenWidth / 2, screenHeight / 2, 10, -1);
      break;
    case 2:
      if (this.soundOn) {
        drawVectorSprites(g, this.introSprites, screenWidth / 2, screenHeight / 2, 11, -1);
        break;
      }
      drawVectorSprites(g, this.introSprites, screenWidth / 2, screenHeight / 2, 14, -1);
      break;
    case 3:
      drawVectorSprites(g, this.introSprites, screenWidth / 2, screenHeight / 2, 12, -1);
      break;
    case 4:
      drawVectorSprites(g, this.introSprites, screenWidth / 2, screenHeight / 2, 13, -1);
      break;
    }
  }

  /**
   * Draws the attribute screen for the highlighted attribute: a centered 168x200 panel, list entry
   * 7 as backdrop, entry 8 plus the index with parts 0-3 animated and 4-6 fixed, the free point
   * count, a ten-cell gauge, three lines of scene.attributeTexts and the hero's matching
   * animation.
   */
  void drawAttributePanel(Graphics g)
  {
    int width = 168;
    int height = 200;
    drawPanel(g, screenWidth - width >> 1, screenHeight - height >> 1, width, height, 3024166);
    drawVectorSprites(g, this.uiSprites, screenWidth >> 1, screenHeight >> 1, 7, -1);
    // tick % 8 >> 1 steps through parts 0-3, holding each for two ticks.
    drawVectorSprites(g, this.uiSprites, screenWidth >> 1, screenHeight >> 1, this.selectedIndex + 1 + 7, this.tick % 8 >> 1);
    drawVectorSprites(g, this.uiSprites, screenWidth >> 1, screenHeight >> 1, this.selectedIndex + 1 + 7, 4);
    drawVectorSprites(g, this.uiSprites, screenWidth >> 1, screenHeight >> 1, this.selectedIndex + 1 + 7, 5);
    drawVectorSprites(g, this.uiSprites, screenWidth >> 1, screenHeight >> 1, this.selectedIndex + 1 + 7, 6);
    drawNumber(g, this.hudRect[0], this.hudRect[1], this.stock[5]);
    // Cells are 7 pixels apart; e.g. value 3 with 2 pending fills cells 0-2 and shows cells 3-4 on
    // every fourth tick.
    for (int i = 0; i < 10; i++) {
      g.setColor(394760);
      g.drawRect(this.gaugeRect[0] + i * 7, this.gaugeRect[1], 6, 16);
      g.setColor(9003586);
      g.drawRect(this.gaugeRect[0] + i * 7 + 1, this.gaugeRect[1] + 1, 4, 14);
      g.setColor(16314600);
      if (this.scene.hero.stats[16 + this.selectedIndex] - 1 >= i) {
        g.fillRect(this.gaugeRect[0] + i * 7 + 1 + 1, this.gaugeRect[1] + 1 + 1, 3, 13);
      } else if ((this.scene.hero.stats[16 + this.selectedIndex] - 1 + this.stock[this.selectedIndex] >= i) && (this.tick % 4 == 0)) {
        // pending points blink
        g.fillRect(this.gaugeRect[0] + i * 7 + 1 + 1, this.gaugeRect[1] + 1 + 1, 3, 13);
      }
    }
    drawShadowText(this.scene.attributeTexts[this.selectedIndex][0], this.panelRect[2], this.panelRect[3], g, 16632700, 5391411);
    drawShadowText(this.scene.attributeTexts[this.selectedIndex][1], this.panelRect[2], this.panelRect[3] + 16, g, 16632700, 5391411);
    drawShadowText(this.scene.attributeTexts[this.selectedIndex][2], this.panelRect[2], this.panelRect[3] + 32, g, 16632700, 5391411);
    int length = this.scene.hero.frames[this.selectedIndex + 26].length;
    // Plays at half speed: tick % (2 * length) >> 1 holds each frame for two ticks.
    drawSpriteList(g, this.scene.hero.frames[this.selectedIndex + 26], this.panelRect[0], this.panelRect[1], this.tick % (length << 1) >> 1, -1, new short[] { 0, 0, screenWidth, screenHeight });
  }

  /**
   * Draws a number through its decimal string.
   */
  public void drawNumber(Graphics g, int x, int y, int value)
  {
    drawNumber(g, x, y, String.valueOf(value));
  }

  /**
   * Draws each character as part d of list entry 14, 8 pixels apart. Only digits work: a '-' makes
   * parseInt throw.
   */
  public void drawNumber(Graphics g, int x, int y, String text)
  {
    for (int i = 0; i < text.length(); i++) {
      if (i + 1 == text.length()) {
        drawVectorSprites(g, this.uiSprites, x + 8 * i, y, 14, Integer.parseInt(text.substring(i)));
      } else {
        drawVectorSprites(g, this.uiSprites, x + 8 * i, y, 14, Integer.parseInt(text.substring(i, i + 1)));
      }
    }
  }

  /**
   * Draws a panel sized to the widest item plus 16, centered on any negative coordinate, with
   * items centered and the selected one in a highlight color. A non-positive rows count shows
   * every item.
   */
  protected void drawMenu(Graphics g, String[] items, int x, int y, int rows, int frame)
  {
    int[] widths = new int[items.length];
    int boxW = measureLines(items, widths) + 16;
    if (rows <= 0) {
      rows = items.length;
    }
    byte rowHeight = this.lineHeight;
    int boxH = rowHeight * rows;
    if (x < 0) {
      x = screenWidth - boxW >> 1;
    }
    if (y < 0) {
      y = screenHeight - boxH >> 1;
    }
    drawPanel(g, x, y, boxW, boxH, 15466420);
    // The list scrolls so the selected item is the last visible row, e.g. rows 5 with item 7
    // selected shows items 3 to 7.
    int first = this.selectedIndex - rows + 1;
    if (first < 0) {
      first = 0;
    }
    int lineY = y + 1;
    int centerX = x + boxW / 2;
    for (int i = 0; i < rows; i++) {
      int index = (i + first) % items.length;
      // the music toggle entry shows the action for the current state
      if (items[index].equals("\u97f3\u6a02\u958b\u95dc")) {
        drawShadowText(this.soundOn ? "\u95dc\u9589\u97f3\u6a02" : "\u6253\u958b\u97f3\u6a02", centerX - widths[index] / 2, lineY, g,
            index == this.selectedIndex ? 12845056 : 16632700, 5391411);
      } else {
        drawShadowText(items[index], centerX - widths[index] / 2, lineY, g, index == this.selectedIndex ? 12845056 : 16632700, 5391411);
      }
      lineY += rowHeight;
    }
  }

  /**
   * Game thread. Phase 0 plays the intro on the frame clock (two 1500 ms stages) until getFrame
   * returns -1, then phase 98 waits for keyPressed to answer the sound prompt. It then loads the
   * title and interface frame sets, wraps the help text, creates the scene and enters the main
   * loop, which runs the title menu or passes keys to the scene and opens the in-game menus.
   */
  public void run()
  {
    this.frameClock.start(-1L, 0L, new long[] { 1500L, 1500L }, false);
    while (this.phase == 0) {
      if (this.frameClock.getFrame(-1L, 0L) != -1) {
        this.tick = this.frameClock.getFrame(-1L, 0L);
      } else {
        this.tick = 2;
        this.phase = 98;
      }
      repaintNow();
    }
    while (this.phase == 98) {
      pause(100);
      repaintNow();
    }
    loadFrames(1, this.introSprites, true);
    loadFrames(2, this.uiSprites, true);
    // The help text is wrapped once and its source dropped; showPages and paint read pageLines.
    this.pageLines = wrapText(this.texts[3], screenWidth - 8);
    this.texts[3] = null;
    // The scene count comes from table 5, or 0 when that table is missing.
    this.scene = new Scene(this, this.resourceOffsets[5] == null ? 0 : this.resourceOffsets[5].length);
    this.phase = 100;
    this.introReady = true;
    repaintNow();
    try {
      long lastTime = System.currentTimeMillis();
      while (!this.exitRequested) {
        if (this.paused) {
          pause(50);
        } else {
          switch (this.phase) {
          case 100:
            handleMainMenu(showMenu(splitLines(this.texts[0]), 5, -1, screenHeight - this.lineHeight * 3 - 10, false));
            resetKeys();
            break;
          case 101:
          {
            int key = pollKey();
            // handleKey returning true sends the game back to the title with its animation.
            if (this.scene.handleKey(key)) {
              this.phase = 100;
              this.introReady = true;
              loadFrames(1, this.introSprites, true);
              break;
            }
            if ((key != 0) && (!this.scene.isBusy())) {
              switch (key) {
              // -9 or -6 open the in-game menu; handleMainMenu reads its choice while phase is
              // 101.
              case -9:
              case -6:
                handleMainMenu(showMenu(splitLines(this.texts[1]), 0, -1, -1, true));
                resetKeys();
                break;
              case -7:
              {
                // -7 opens the attribute panel with free points from stats[13], unless stats[10]
                // is 10.
                if (this.scene.hero.stats[10] == 10) {
                  break;
                }
                this.attributesOpen = true;
                this.stock[5] = this.scene.hero.stats[13];
                showMenu(new String[] { "\u96f7", "\u6c34", "\u98a8", "\u706b", "\u571f" }, 0, -1, -1, true);
                resetKeys();
                break;
              }
              }
            }
            break;
          }
          }
        }
        long now = System.currentTimeMillis();
        // Pacing: a pass that took 20 ms sleeps another 30 ms, so passes start at most every 50
        // ms.
        if (now - lastTime < 50L) {
          Thread.sleep(50L - (now - lastTime));
        }
        lastTime = System.currentTimeMillis();
        this.tick++;
      }
    } catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  /**
   * Modal help viewer: up and down move selectedIndex over pageCount scroll positions without
   * wrap; -8, -7 or -5 close it and restore returnPhase. The caller sets phase 3 first so paint
   * draws pageLines.
   */
  private void showPages(int pageCount, byte returnPhase)
  {
    this.pageTotal = ((short)pageCount);
    this.selectedIndex = 0;
    int running = 1;
    this.tick = 0;
    repaintNow();
    while (running != 0) {
      int key = pollKey();
      if (key != 0) {
        this.selectedIndex = moveSelection(this.selectedIndex, pageCount, key, 2);
        switch (key) {
        case -8:
        case -7:
        case -5:
          running = 0;
          this.phase = returnPhase;
          resetKeys();
          this.scene.redrawFlags = 127;
          break;
        }
        repaintNow();
      }
      this.tick++;
      pause(50);
    }
  }

  /**
   * Acts on a menu choice whose meaning depends on the phase. On the title: 0 new game, 1 load, 2
   * sound toggle, 3 help, 4 exit. In game: 0 resume, 1 sound toggle, 2 help, 3 and 4 quit to the
   * title when quitToTitle allows. The -1 from backing out matches no case.
   */
  public void handleMainMenu(int choice)
  {
    switch (choice) {
    case 0:
      if (this.phase == 101) {
        break;
      }
      repaintNow();
      // Title frames are released first so their references do not hold title images during the
      // game.
      releaseFrames(this.introSprites);
      // If starting fails, message index 2 of texts[4] is shown and a saved game is tried; if that
      // also fails the title frames come back and the phase stays.
      if (!this.scene.startNewGame(this.phase == 101)) {
        loadFrames(1, this.introSprites, true);
        showMessage(nthLine(this.texts[4], 2), null);
        if (!this.scene.loadGame()) {
          loadFrames(1, this.introSprites, true);
          break;
        }
        this.phase = 101;
      }
      this.phase = 101;
      break;
    case 1:
      if (this.phase == 101) {
        this.soundOn = !this.soundOn;
        break;
      }
      repaintNow();
      releaseFrames(this.introSprites);
      if (this.scene.loadGame()) {
        this.phase = 101;
        break;
      }
      showMessage(nthLine(this.texts[4], 3), null);
      loadFrames(1, this.introSprites, true);
      break;
    case 2:
      if (this.phase == 101) {
        byte previous = this.phase;
        this.phase = 3;
        // Scroll positions: help lines plus 5 minus the lines that fit, e.g. 40 lines with 22
        // fitting give 23; never negative.
        int pages = this.pageLines.length + 5 - screenHeight / this.lineHeight;
        if (pages < 0) {
          pages = 0;
        }
        showPages(pages, previous);
        break;
      }
      this.soundOn = !this.soundOn;
      break;
    case 3:
    {
      if (this.phase == 101) {
        if (this.scene.quitToTitle(false)) {
          loadFrames(1, this.introSprites, true);
          this.phase = 100;
          this.introReady = true;
          this.selectedIndex = 0;
        }
        break;
      }
      byte previous = this.phase;
      this.phase = 3;
      int pages = this.pageLines.length + 5 - screenHeight / this.lineHeight;
      if (pages < 0) {
        pages = 0;
      }
      showPages(pages, previous);
      break;
    }
    case 4:
      if (this.phase == 101) {
        if (this.scene.quitToTitle(false)) {
          loadFrames(1, this.introSprites, true);
          this.phase = 100;
          this.introReady = true;
          this.selectedIndex = 0;
        }
        break;
      }
      // The music player is closed before the midlet quits.
      this.audioLoader.close(this.player);
      this.exitRequested = true;
      CatMID.quitApp();
      break;
    }
  }

  /**
   * With no menu open it draws soft key icons in game (unless a text box is up) and advances the
   * frame clock; with a menu open it holds the clock, draws the menu icons, then the attribute
   * panel, the in-game menu or the title selection.
   */
  private void drawHud(Graphics g)
  {
    if (this.choices == null) {
      if ((this.phase != 100) && (this.wrappedLines == null)) {
        drawVectorSprites(g, this.uiSprites, 1, screenHeight - 1, 1, 0);
        // A second icon appears while stats[13] is positive.
        if (this.scene.hero.stats[13] > 0) {
          drawVectorSprites(g, this.uiSprites, screenWidth - 1, screenHeight - 1, 6, -1);
        }
      }
      this.frameClock.update();
    } else {
      this.frameClock.hold();
      drawVectorSprites(g, this.uiSprites, 1, screenHeight - 1, 1, 1);
      if (this.backEnabled) {
        drawVectorSprites(g, this.uiSprites, screenWidth - 1, screenHeight - 1, 1, 2);
      }
      if (this.phase == 101) {
        if (this.attributesOpen) {
          drawAttributePanel(g);
        } else {
          drawMenu(g, this.choices, this.menuLeft, this.menuTop, this.itemTotal, this.tick);
        }
      } else {
        drawTitleSelection(g);
      }
    }
  }

  // blinds transition from a random side; a positive step opens, otherwise closes
  void transition(int step)
  {
    // The side is one of four random values.
    this.overlayMode = ((byte)this.scene.nextRandom(4));
    if (step > 0) {
      // Opening thins the strips: step 2 gives thicknesses 9, 7, 5, 3, 1, then the overlay is
      // removed.
      this.overlayTimer = 9;
      while (this.overlayTimer >= 0) {
        this.scene.redrawFlags = 127;
        repaintNow();
        pause(10);
        this.overlayTimer -= step;
      }
      this.overlayMode = -1;
      this.scene.redrawFlags = 127;
    } else {
      // Closing thickens the strips from 1 past 10 by -step and leaves overlayMode set, so the
      // screen stays covered until an opening call; step must not be 0.
      this.overlayTimer = 1;
      while (this.overlayTimer <= 10) {
        repaintNow();
        pause(10);
        this.overlayTimer -= step;
      }
    }
  }

  /**
   * Draws the current phase, then at most one of the loading bar or the open text box, then the
   * blinds overlay. Music plays only on the title and in game with sound on, and is stopped
   * otherwise.
   */
  protected void paint(Graphics g)
  {
    if (this.soundOn) {
      if ((this.phase != 101) && (this.phase != 100)) {
        this.audioLoader.stop(this.player);
      } else {
        this.audioLoader.play(this.player);
      }
    } else {
      this.audioLoader.stop(this.player);
    }
    g.setFont(this.font);
    switch (this.phase) {
    case 0:
    case 1:
    case 98:
      // Phase 0 draws the intro animation on white, phase 98 draws it on black, and phase 1 draws
      // only the loading text.
      if (this.introSprites.size() > 0) {
        if (this.phase == 0) {
          g.setColor(16777215);
        } else {
          g.setColor(0);
        }
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (this.phase == 1) {
          drawShadowTextAnchor("\u8f09\u5165\u3002\u3002\u3002\u8acb\u7a0d\u5019\uff01", screenWidth >> 1, screenHeight >> 1, g, 16632700,
              5391411, Graphics.HCENTER | Graphics.BASELINE);
          break;
        }
        drawVectorSprites(g, this.introSprites, screenWidth / 2, screenHeight / 2, this.tick, -1);
      }
      break;
    case 3:
      drawTextBox(g, 4, 4, screenWidth - 8, screenHeight - 8, this.pageLines, this.selectedIndex, null);
      drawVectorSprites(g, this.uiSprites, screenWidth - 4, screenHeight - 1, 1, 2);
      break;
    case 100:
      // The title animation plays for the first 9 ticks after entering the title; then the HUD and
      // menu take over.
      if ((this.tick <= 8) && (this.introReady)) {
        drawVectorSprites(g, this.introSprites, screenWidth >> 1, screenHeight >> 1, this.tick, -1);
        break;
      }
      this.introReady = false;
      drawHud(g);
      break;
    case 101:
      this.scene.draw(g);
      // While the scene is busy the HUD is hidden unless a menu is open.
      if ((this.scene.isBusy()) && (this.choices == null)) {
        break;
      }
      drawHud(g);
      break;
    }
    if ((this.loadPercent > 0) && (this.flashEnabled)) {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      drawVectorSprites(g, this.uiSprites, screenWidth >> 1, screenHeight >> 1, 4, 0);
      // The bar's fill is clipped to a 68-pixel track, e.g. 50 percent shows 34 pixels.
      drawVectorSpritesClipped(g, this.uiSprites, screenWidth >> 1, screenHeight >> 1, 4, 1,
          new short[] { (short)((screenWidth >> 1) - 34), (short)((screenHeight >> 1) - 3), (short)((screenWidth >> 1) - 34 + 68 * this.loadPercent / 100),
          (short)((screenHeight >> 1) + 3) });
      // Part 2 appears only near completion.
      if (this.loadPercent >= 95) {
        drawVectorSprites(g, this.uiSprites, screenWidth >> 1, screenHeight >> 1, 4, 2);
      }
    } else if (this.wrappedLines != null) {
      int x = (screenWidth - this.boxWidth) / 2;
      short top = this.boxTop;
      int bottom = top + this.boxSpan;
      // opening animation: grow the box from the middle
      if (((screenHeight >> 1) - this.openingHalfHeight > top) && ((screenHeight >> 1) + this.openingHalfHeight < bottom)) {
        drawPanel(g, x, (screenHeight >> 1) - this.openingHalfHeight, this.boxWidth, this.openingHalfHeight << 1, 15466420);
        this.openingHalfHeight += 4;
        return;
      }
      drawTextBox(g, x, top, this.boxWidth, this.boxSpan, this.wrappedLines, this.selectedIndex, this.boxIcon);
      g.setClip(x, top, this.boxWidth, this.boxSpan);
      if (this.optionLines != null) {
        // Options start below the wrapped text, centered, with markers either side of the
        // highlighted one.
        int lineY = top + (this.wrappedLines.length * this.lineHeight + 2);
        int centerX = x + this.boxWidth / 2;
        for (int i = 0; (i < this.optionLines.length) && (lineY < bottom); lineY += this.lineHeight, i++) {
          int half = this.font.stringWidth(this.optionLines[i]) / 2;
          drawShadowText(this.optionLines[i], centerX - half, lineY, g, i == this.optionIndex ? 9568433 : 7340168, 13619151);
          if (i == this.optionIndex) {
            drawVectorSprites(g, this.uiSprites, centerX - half - 2, lineY + this.lineHeight / 2, 2, 0);
            drawVectorSprites(g, this.uiSprites, centerX + half + 2, lineY + this.lineHeight / 2, 2, 1);
          }
        }
      }
      int labelY = bottom - 2;
      g.setClip(0, 0, screenWidth, screenHeight);
      // Labels from texts[5]: element 0 for the left soft key, 1 for flag 2 and 3 for flag 4;
      // flags 2 and 4 share the right position, and flag 2's label is drawn last.
      String[] labels = splitLines(this.texts[5]);
      // With no soft key flags a blinking arrow shows for two of every three 3-tick steps.
      if (((this.boxFlags & 0x7) == 0) && (this.tick / 3 % 3 != 0)) {
        drawVectorSprites(g, this.uiSprites, screenWidth - 1, bottom + 2, 1, 3);
      }
      if ((this.boxFlags & 0x4) == 4) {
        drawSoftKeyLabel(screenWidth - 8, labelY, g, labels[3], true, 14546333);
      }
      if ((this.boxFlags & 0x2) == 2) {
        drawSoftKeyLabel(screenWidth - 8, labelY, g, labels[1], true, 14546333);
      }
      if ((this.boxFlags & 0x1) == 1) {
        drawSoftKeyLabel(8, labelY, g, labels[0], false, 14546333);
      }
    }
    if (this.overlayMode >= 0) {
      int running = 1;
      int offset = 0;
      // Strips are laid every 10 pixels across the screen, overlayTimer pixels thick; mode 1
      // starts at the top, 3 at the bottom, 0 at the left and any other at the right. The strip on
      // the pass that ends the loop is still drawn.
      while (running != 0) {
        int stripX;
        int stripY;
        short stripWidth;
        short stripHeight;
        switch (this.overlayMode) {
        case 1:
        case 3:
          if (offset + 10 >= screenHeight) {
            running = 0;
          }
          stripY = this.overlayMode == 1 ? offset : screenHeight - offset - this.overlayTimer;
          stripX = 0;
          stripWidth = screenWidth;
          stripHeight = this.overlayTimer;
          break;
        default:
          if (offset + 10 >= screenWidth) {
            running = 0;
          }
          stripX = this.overlayMode == 0 ? offset : screenWidth - offset - this.overlayTimer;
          stripY = 0;
          stripWidth = this.overlayTimer;
          stripHeight = screenHeight;
          break;
        }
        g.setColor(0);
        g.fillRect(stripX, stripY, stripWidth, stripHeight);
        offset += 10;
      }
    }
  }

  /**
   * Draws a raised, outlined label box whose bottom edge sits at y; with alignRight its right edge
   * sits at x.
   */
  void drawSoftKeyLabel(int x, int y, Graphics g, String text, boolean alignRight, int color)
  {
    int width = this.font.stringWidth(text) + 8;
    int height = this.lineHeight + 4;
    if (alignRight) {
      x -= width;
    }
    int top = y - height;
    drawBevelBox(x, top, width, height, g, 3, color);
    drawShadowText(text, x + 4, top + 3, g, 4144959, 16777215);
  }

  // sets the color with each RGB component shifted by delta
  void setShadedColor(Graphics g, int color, int delta)
  {
    int[] parts = { 0, 0, 0 };
    for (int i = 0; i < 3; i++) {
      // Components come out blue first; e.g. 0x808080 with delta 40 becomes 0xA8A8A8, and each
      // stays within 0-255.
      parts[i] = color >> i * 8 & 0xFF;
      parts[i] += delta;
      parts[i] = Math.min(255, Math.max(0, parts[i]));
    }
    g.setColor(parts[2], parts[1], parts[0]);
  }

  // style bit 1: raised (else sunken), bit 2: outer outline
  void drawBevelBox(int x, int y, int width, int height, Graphics g, int style, int color)
  {
    // Raised: lighter top and left edges, darker bottom and right. Sunken swaps them and fills
    // with a fixed color.
    if ((style & 0x1) != 0) {
      if ((style & 0x2) != 0) {
        setShadedColor(g, color, -120);
        // The outline sits one pixel outside the box on every side.
        g.drawRect(x - 1, y - 1, width + 1, height + 1);
      }
      g.setColor(color);
      g.fillRect(x, y, width, height);
      setShadedColor(g, color, 40);
      g.fillRect(x, y + 1, 1, height - 2);
      g.fillRect(x + 1, y, width - 2, 1);
      setShadedColor(g, color, -60);
      g.fillRect(x + 1, y + height - 1, width - 2, 1);
      g.fillRect(x + width - 1, y + 1, 1, height - 2);
    } else {
      g.setColor(12079);
      g.fillRect(x + 1, y + 1, width - 2, height - 2);
      setShadedColor(g, color, -60);
      g.fillRect(x, y + 1, 1, height - 2);
      g.fillRect(x + 1, y, width - 2, 1);
      setShadedColor(g, color, 40);
      g.fillRect(x + 1, y + height - 1, width - 2, 1);
      g.fillRect(x + width - 1, y + 1, 1, height - 2);
    }
  }

  /**
   * Clears all key state so a key held across a screen change does not act on the next screen.
   */
  protected void resetKeys()
  {
    this.releasePending = 0;
    this.heldKey = 0;
    this.holdCounter = 0;
    this.releaseCounter = 0;
  }

  // returns the held key, or -1000 while the repeat delay runs
  protected int pollKey()
  {
    int key = 0;
    // Trace: a fresh press (holdCounter -1) is returned once and starts a 4-poll delay reporting
    // -1000, after which the key is returned on every poll. A press made over another held key or
    // during the release cooldown has holdCounter 0 and repeats from the first poll.
    if (this.releaseCounter > 0) {
      this.releaseCounter--;
    }
    if (this.holdCounter > 0) {
      this.holdCounter--;
      key = -1000;
    } else if (this.heldKey != 0) {
      key = this.heldKey;
      if (this.holdCounter < 0) {
        this.holdCounter = 4;
      }
    }
    // The release is applied after the key is returned, so a tap shorter than one poll is still
    // seen once; it then starts a 16-poll cooldown.
    if (this.releasePending != 0) {
      this.releasePending = 0;
      this.heldKey = 0;
      this.holdCounter = 0;
      this.releaseCounter = 16;
    }
    return key;
  }

  /**
   * Only marks the release; pollKey clears the key on its next call. The 8-poll cooldown set here
   * is replaced by 16 when pollKey applies the release.
   */
  protected void keyReleased(int keyCode)
  {
    if (this.heldKey != 0) {
      this.releasePending = -1;
      if (this.releaseCounter <= 0) {
        this.releaseCounter = 8;
      }
    }
  }

  /**
   * Runs on the event thread and only records the key for pollKey, except during the title's first
   * ticks, the intro and the sound prompt.
   */
  protected void keyPressed(int keyCode)
  {
    if ((this.phase == 100) && (this.tick <= 8)) {
      resetKeys();
      return;
    }
    // Remapping uses the resource's pairs; codes outside the byte range never match.
    if (this.keyMap != null) {
      for (int i = 0; i < this.keyMap.length; i += 2) {
        if (keyCode == this.keyMap[i]) {
          keyCode = this.keyMap[i + 1];
          break;
        }
      }
    }
    if (this.phase == 0) {
      resetKeys();
      return;
    }
    if (this.phase == 98) {
      // sound prompt: left soft key turns music on, right soft key off
      if (keyCode == -6) {
        this.tick = 0;
        this.soundOn = true;
        this.phase = 1;
      } else {
        if (keyCode != -7) {
          resetKeys();
          return;
        }
        this.tick = 0;
        this.soundOn = false;
        this.phase = 1;
      }
    } else if (this.heldKey != keyCode) {
      // A new key after a quiet period gets the repeat delay; one pressed over another key or soon
      // after a release does not. Pressing the key already held changes nothing.
      if ((this.heldKey == 0) && (this.releaseCounter <= 0)) {
        this.holdCounter = -1;
      } else {
        this.holdCounter = 0;
      }
      this.heldKey = keyCode;
      this.releasePending = 0;
    }
  }

  /**
   * Stops the music and pauses the main loop while the canvas is hidden.
   */
  protected void hideNotify()
  {
    this.audioLoader.stop(this.player);
    this.paused = true;
  }

  /**
   * Resumes and forces a full scene redraw; the scene is null until run creates it.
   */
  protected void showNotify()
  {
    this.paused = false;
    if (this.scene != null) {
      this.scene.redrawFlags = 127;
    }
  }
}
