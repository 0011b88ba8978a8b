/*
 * Writes the game's resource files, in the layout that GameScreen reads: res.png (the packed data),
 * resimg.png (the images) and bg.mid. The images are blank placeholders, a flat colour each, and
 * the music a few notes. Run from the project folder:
 *   java tools/ResourceWriter.java src/main/resources
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Every image, frame and group is appended to one of these static lists as main builds it, and its
 * id is its index in that list. main then writes the lists out in the same order, so each id stays
 * valid only while entries are appended and never removed or reordered.
 */
public class ResourceWriter {
  /**
   * PNG bytes, one entry per image. The index is the image id that frames and frame sets refer to,
   * and also the image's place in resimg.png.
   */
  static List<byte[]> images = new ArrayList<>();
  /**
   * Two packed ints per frame, as built by frame. They are written to res.png in the order they
   * were added.
   */
  static List<int[]> frames = new ArrayList<>();
  /**
   * Part lists. The index is the low bits of a group entry returned by group.
   */
  static List<int[]> groups = new ArrayList<>();

  // a flat colour PNG; gives its image id
  static int image(int rgb, int width, int height) throws IOException
  {
    // TYPE_INT_RGB has no alpha, so every pixel comes out opaque in the given colour.
    BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        picture.setRGB(x, y, rgb);
      }
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ImageIO.write(picture, "png", bytes);
    // The id is the list size minus one after adding, so the first image gets id 0.
    images.add(bytes.toByteArray());
    return images.size() - 1;
  }

  // a region of an image, drawn with transform (1 to 3 rotate, 4 and 5 flip); gives its frame id
  static int frame(int image, int x, int y, int width, int height, int transform)
  {
    // First int: image id in the top byte, then x and y each biased by 2048 into 12 bits. Second
    // int: transform in the top byte, then width and height in 12 bits each. Coordinates therefore
    // must stay in -2048..2047 and sizes below 4096. For example, frame(5, 3, -2, 10, 6, 0) gives
    // 5<<24 | 2051<<12 | 2046.
    frames.add(new int[] { image << 24 | (x + 2048) << 12 | (y + 2048), transform << 24 | width << 12 | height });
    return frames.size() - 1;
  }

  /**
   * Shorthand for a frame covering the whole image from its origin, with no transform.
   */
  static int frame(int image, int width, int height)
  {
    return frame(image, 0, 0, width, height, 0);
  }

  // a sprite-list entry: a frame drawn dx, dy from the point
  static int part(int frame, int dx, int dy)
  {
    // The frame id goes above bit 20, and dx and dy are each biased by 512 into 10 bits, so
    // offsets must lie in -512..511. For example, part(3, -96, 150) gives 3<<20 | 416<<10 | 662.
    return frame << 20 | (dx + 512) << 10 | (dy + 512);
  }

  static int group(int... parts)
  {
    groups.add(parts);
    // The top bit marks the entry as a group, and the low bits are the group's index. A plain part
    // keeps that bit clear only while its frame id is below 2048.
    return 0x80000000 | (groups.size() - 1);
  }

  /**
   * Layout: a short count of image ids, the ids as shorts, then a short count of entries and each
   * entry as an int.
   */
  static byte[] frameSet(int[] imageIds, int... entries) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(imageIds.length);
    for (int id : imageIds) {
      out.writeShort(id);
    }
    writeInts(out, entries);
    return bytes.toByteArray();
  }

  static void writeInts(DataOutputStream out, int[] values) throws IOException
  {
    // A null list writes a count of 0 and no values. The scene's empty string table and the body's
    // empty int list rely on this.
    out.writeShort(values == null ? 0 : values.length);
    for (int i = 0; values != null && i < values.length; i++) {
      out.writeInt(values[i]);
    }
  }

  static void writeStrings(DataOutputStream out, String[] values) throws IOException
  {
    out.writeShort(values == null ? 0 : values.length);
    for (int i = 0; values != null && i < values.length; i++) {
      // writeUTF puts a two-byte length before the modified UTF-8 bytes, so each string must
      // encode to at most 65535 bytes.
      out.writeUTF(values[i]);
    }
  }

  /**
   * A scene from its rows: '#' wall, '.' floor, digits an exit (drawn as a door, '9' as the way
   * out). exits are (scene, point) pairs, points (column, row) pairs, people four ints each.
   */
  static byte[] scene(String name, int[] imageIds, String[] words, int[] exits, int background, int[] points, int[] people, int[] tiles, String... rows) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // The width comes from the first row alone. A shorter later row makes charAt throw, and a
    // longer one has its extra characters dropped.
    int columns = rows[0].length();
    out.writeUTF(name);
    out.writeShort(imageIds.length);
    for (int id : imageIds) {
      out.writeShort(id);
    }
    writeStrings(out, words);
    writeInts(out, exits);
    // header bytes 6 to 9: a tile steps 24 pixels right per column and 24 down per row
    out.write(new byte[] { 0, 0, 0, 0, 0, 0, 24, 0, 24, 0, 0, 0 });
    // The background colour is followed by four zero ints.
    for (int value : new int[] { background, 0, 0, 0, 0 }) {
      out.writeInt(value);
    }
    // The count is in pairs. Meadow's {2, 2, 11, 16} writes 2 and then four shorts.
    out.writeShort(points.length / 2);
    for (int point : points) {
      out.writeShort(point);
    }
    // All three layers are row-major with cell index r * columns + c. Meadow's 14 columns by 18
    // rows gives 252 cells each.
    byte[] blocked = new byte[columns * rows.length];
    byte[] exitLayer = new byte[columns * rows.length];
    int[] tileFrames = new int[columns * rows.length];
    for (int r = 0; r < rows.length; r++) {
      for (int c = 0; c < columns; c++) {
        char cell = rows[r].charAt(c);
        int i = r * columns + c;
        blocked[i] = (byte)(cell == '#' ? 1 : 0);
        // A digit cell stores the digit itself, so 1 points at the first exit pair. Any other cell
        // stores 0.
        exitLayer[i] = (byte)(Character.isDigit(cell) ? cell - '0' : 0);
        // A digit d reads the scene number of exit pair d - 1. A negative scene selects tiles[3],
        // any other selects tiles[2]. In the cave, '2' reads exits[2] = -1 and gets tiles[3],
        // while '1' reads 0 and gets tiles[2]. Rows may therefore hold only '#', '.' and digits
        // from 1 up that have a matching pair.
        tileFrames[i] = cell == '#' ? tiles[1] : cell == '.' ? tiles[0] : exits[2 * (cell - '1')] < 0 ? tiles[3] : tiles[2];
      }
    }
    // Each layer is preceded by its length as a short.
    out.writeShort(blocked.length);
    out.write(blocked);
    out.writeShort(exitLayer.length);
    out.write(exitLayer);
    // table 1: no strings, the people
    out.writeShort(1);
    writeStrings(out, null);
    writeInts(out, people);
    // The column and row counts are written as single bytes, so each must stay below 256.
    out.writeByte(columns);
    out.writeByte(rows.length);
    // One tile frame id per cell, in the same row-major order as the layers.
    for (int frame : tileFrames) {
      out.writeInt(frame);
    }
    return bytes.toByteArray();
  }

  static byte[] midi() throws IOException
  {
    ByteArrayOutputStream track = new ByteArrayOutputStream();
    // MIDI note numbers, with 60 as middle C.
    int[] notes = { 60, 64, 67, 72, 67, 64 };
    for (int note : notes) {
      // note on at once, note off 48 ticks later
      track.write(new byte[] { 0, (byte)0x90, (byte)note, 80, 48, (byte)0x80, (byte)note, 0 });
    }
    // The end-of-track meta event that closes the track chunk.
    track.write(new byte[] { 0, (byte)0xFF, 0x2F, 0 });
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeBytes("MThd");
    out.writeInt(6);
    // Format 0, one track, and 96 ticks per quarter note, which makes each 48-tick note an eighth
    // note.
    out.writeShort(0);
    out.writeShort(1);
    out.writeShort(96);
    out.writeBytes("MTrk");
    // The chunk length must come before the track bytes, which is why the track is buffered whole
    // first.
    out.writeInt(track.size());
    track.writeTo(out);
    return bytes.toByteArray();
  }

  public static void main(String[] args) throws Exception
  {
    File folder = new File(args.length > 0 ? args[0] : "src/main/resources");

    // Frame set 0: the splash, two pictures, then the music prompt with its two soft key labels.
    int splashA = image(0xE04040, 160, 80);
    int splashB = image(0x4060E0, 160, 80);
    int prompt = image(0x305030, 200, 100);
    int musicOn = image(0x40C040, 40, 16);
    int musicOff = image(0xC04040, 40, 16);
    // Two single-picture entries, then one group: the prompt, with the two labels 96 pixels to
    // either side and 150 below.
    byte[] splashSet = frameSet(new int[] { splashA, splashB, prompt, musicOn, musicOff },
        part(frame(splashA, 160, 80), 0, 0),
        part(frame(splashB, 160, 80), 0, 0),
        group(part(frame(prompt, 200, 100), 0, 0), part(frame(musicOn, 40, 16), -96, 150), part(frame(musicOff, 40, 16), 96, 150)));

    // Frame set 1: the title. 0 to 8 bring the logo down; 9 to 13 light menu line 0 to 4, 14 is 11
    // with the music off.
    int titleBack = image(0x203060, 240, 300);
    int logo = image(0xE0B040, 160, 60);
    int plate = image(0x6070A0, 120, 16);
    int light = image(0xF0F0F0, 132, 22);
    int silent = image(0xC04040, 16, 16);
    // One background part shared by all 15 title entries, raised 10 pixels.
    int back = part(frame(titleBack, 240, 300), 0, -10);
    int logoFrame = frame(logo, 160, 60);
    int plateFrame = frame(plate, 120, 16);
    int[] titleEntries = new int[15];
    for (int i = 0; i <= 8; i++) {
      // The logo moves from y -170 at i = 0 down to -90 at i = 8, in steps of 10.
      titleEntries[i] = group(back, part(logoFrame, 0, -90 - (8 - i) * 10));
    }
    for (int i = 0; i < 6; i++) {
      int line = i == 5 ? 2 : i;
      List<Integer> parts = new ArrayList<>(List.of(back, part(logoFrame, 0, -90), part(frame(light, 132, 22), 0, -20 + 24 * line)));
      for (int j = 0; j < 5; j++) {
        // Five plates at y -20, 4, 28, 52 and 76. The light sits on the same y as the plate of its
        // line.
        parts.add(part(plateFrame, 0, -20 + 24 * j));
      }
      if (i == 5) {
        // The silent mark sits at x 74, level with the lit line.
        parts.add(part(frame(silent, 16, 16), 74, -20 + 24 * line));
      }
      titleEntries[9 + i] = group(parts.stream().mapToInt(Integer::intValue).toArray());
    }
    byte[] titleSet = frameSet(new int[] { titleBack, logo, plate, light, silent }, titleEntries);

    // Frame set 2: the UI, entries 0 to 14 as GameScreen draws them.
    int corner = image(0xE8C8A0, 8, 8);
    int edgeAcross = image(0xD8B890, 10, 4);
    int edgeDown = image(0xC8A880, 4, 8);
    int menuIcon = image(0x40C0C0, 12, 12);
    int selectIcon = image(0x40C040, 12, 12);
    int backIcon = image(0xC04040, 12, 12);
    int arrow = image(0xF0F080, 10, 6);
    int cursor = image(0xFF8000, 6, 8);
    int glyphs = image(0xFFFFFF, 65, 8);
    int barFrame = image(0x808080, 80, 10);
    int barFill = image(0x40A0FF, 68, 6);
    int barDone = image(0x40FF40, 10, 10);
    int pointsMark = image(0xFFD700, 12, 12);
    int[] elements = new int[5];
    int[] elementColours = { 0xF0E040, 0x4080F0, 0x60D060, 0xF04020, 0xA07040 };
    for (int i = 0; i < 5; i++) {
      elements[i] = image(elementColours[i], 30, 30);
    }
    int marks = image(0xFFFFFF, 24, 24);
    int digits = image(0xF8F8F8, 70, 10);
    int[] uiEntries = new int[15];
    // corners turned from one piece: 0 top left, 3 top right, 2 bottom right, 1 bottom left
    uiEntries[0] = group(part(frame(corner, 0, 0, 8, 8, 0), 0, 0), part(frame(corner, 0, 0, 8, 8, 3), 0, 0),
        part(frame(corner, 0, 0, 8, 8, 2), 0, 0), part(frame(corner, 0, 0, 8, 8, 1), 0, 0),
        part(frame(edgeAcross, 10, 4), 5, 0), part(frame(edgeDown, 4, 8), 0, 4),
        part(frame(edgeAcross, 10, 4), 5, -4), part(frame(edgeDown, 4, 8), -4, 4));
    // soft key icons: menu, select, back, and the arrow for more text
    uiEntries[1] = group(part(frame(menuIcon, 12, 12), 6, -6), part(frame(selectIcon, 12, 12), 6, -6),
        part(frame(backIcon, 12, 12), -6, -6), part(frame(arrow, 10, 6), -5, -3));
    uiEntries[2] = group(part(frame(cursor, 6, 8), -4, 0), part(frame(cursor, 6, 8), 4, 0));
    uiEntries[3] = part(frame(glyphs, 5, 8), 2, 4);
    uiEntries[4] = group(part(frame(barFrame, 80, 10), 0, 0), part(frame(barFill, 68, 6), 0, 0), part(frame(barDone, 10, 10), 46, 0));
    uiEntries[5] = part(frame(pointsMark, 12, 12), 0, 0);
    uiEntries[6] = part(frame(pointsMark, 12, 12), -6, -6);
    int[] icons = new int[5];
    for (int i = 0; i < 5; i++) {
      // Five element icons at x -48, -24, 0, 24 and 48, all at y -70.
      icons[i] = part(frame(elements[i], 20, 20), -48 + 24 * i, -70);
    }
    uiEntries[7] = group(icons);
    int lightBar = frame(marks, 24, 4);
    int tick = frame(marks, 2, 20);
    for (int i = 0; i < 5; i++) {
      int x = -48 + 24 * i;
      // For each icon, the lightBar part is listed at -56, -57, -58 and -57, with one more at -84
      // and a tick 14 pixels to each side at y -70.
      uiEntries[8 + i] = group(part(lightBar, x, -56), part(lightBar, x, -57), part(lightBar, x, -58), part(lightBar, x, -57),
          part(lightBar, x, -84), part(tick, x - 14, -70), part(tick, x + 14, -70));
    }
    // never drawn: the places of the unspent points, the gauge and the hero's picture
    uiEntries[13] = group(part(frame(digits, 16, 10), 38, -44), part(frame(digits, 70, 16), 0, -12), part(frame(digits, 20, 20), -35, 65));
    int[] digitParts = new int[10];
    for (int i = 0; i < 10; i++) {
      // Digit i is cut from x = 7i, so the ten 7-pixel digits exactly fill the 70-pixel strip.
      digitParts[i] = part(frame(digits, 7 * i, 0, 7, 10, 0), 3, 5);
    }
    uiEntries[14] = group(digitParts);
    List<Integer> uiImages = new ArrayList<>();
    // The range takes every id from corner to digits, 20 in all including the five element images.
    // It relies on no other image being created between them.
    for (int id = corner; id <= digits; id++) {
      uiImages.add(id);
    }
    byte[] uiSet = frameSet(uiImages.stream().mapToInt(Integer::intValue).toArray(), uiEntries);

    // Sprites: slot 0 the hero, slot 1 a person.
    int body = image(0xF0A000, 16, 20);
    int nose = image(0x202020, 6, 6);
    int ring = image(0x80FFFF, 40, 40);
    int personBody = image(0x8040C0, 16, 20);
    int bodyFrame = frame(body, 16, 20);
    int noseFrame = frame(nose, 6, 6);
    // 31 animation slots. Only 0 to 3, 20 and 26 to 30 are filled, and writeInts writes each null
    // slot as an empty list.
    int[][] hero = new int[31][];
    // the nose shows the facing: down, left, up, right
    int[][] noses = { { 0, 6 }, { -6, 0 }, { 0, -8 }, { 6, 0 } };
    for (int f = 0; f < 4; f++) {
      // Two frames per facing, the second raised by one pixel.
      hero[f] = new int[] { group(part(bodyFrame, 0, 0), part(noseFrame, noses[f][0], noses[f][1])),
          group(part(bodyFrame, 0, -1), part(noseFrame, noses[f][0], noses[f][1] - 1)) };
    }
    hero[20] = new int[6];
    for (int s = 0; s < 6; s++) {
      // Each region is centred on pixel 21 of the ring. It grows from 2 pixels at s = 0 to 32 at s
      // = 5.
      hero[20][s] = part(frame(ring, 20 - 3 * s, 20 - 3 * s, 6 * s + 2, 6 * s + 2, 0), 0, 0);
    }
    for (int a = 0; a < 5; a++) {
      hero[26 + a] = new int[4];
      for (int s = 0; s < 4; s++) {
        // Element a is cut from its top-left at 22, 24, 26 and 28 pixels, under the plain body.
        hero[26 + a][s] = group(part(frame(elements[a], 0, 0, 22 + 2 * s, 22 + 2 * s, 0), 0, 0), part(bodyFrame, 0, 0));
      }
    }
    // The person has one animation of two frames, the second raised by one pixel.
    int[][] person = { { group(part(frame(personBody, 16, 20), 0, 0), part(noseFrame, 0, 6)), group(part(frame(personBody, 16, 20), 0, -1), part(noseFrame, 0, 5)) } };

    // Scenes: 0 is larger than the screen, 1 smaller; doors join them and 1 has the way out.
    int grass = image(0x3A7D3A, 24, 24);
    int wall = image(0x6B4F3A, 24, 24);
    int door = image(0x3050C0, 24, 24);
    int way = image(0xF0F0A0, 24, 24);
    // The order matters: scene uses index 0 for floor, 1 for wall, 2 for door and 3 for the exit
    // with a negative scene.
    int[] tiles = { frame(grass, 24, 24), frame(wall, 24, 24), frame(door, 24, 24), frame(way, 24, 24) };
    int[] sceneImages = { grass, wall, door, way, body, nose, ring, personBody, elements[0], elements[1], elements[2], elements[3], elements[4] };
    // The single exit pair sends door '1' to scene 1, point 0. Point 1 at (11, 16) is the floor
    // cell right above that door in the bottom row.
    byte[] meadow = scene("\u8349\u539f", sceneImages,
        new String[] { "\u4f60\u597d\uff0c\u65c5\u884c\u8005\uff01\n\u5357\u908a\u7684\u9580\u901a\u5f80\u6d1e\u7a9f\u3002" },
        new int[] { 1, 0 }, 0x101010, new int[] { 2, 2, 11, 16 }, new int[] { 1, 6, 5, 0 }, tiles,
        "##############",
        "#............#",
        "#............#",
        "#............#",
        "#....###.....#",
        "#............#",
        "#............#",
        "#..#.........#",
        "#..#.....##..#",
        "#..#.........#",
        "#............#",
        "#.....####...#",
        "#............#",
        "#............#",
        "#..##........#",
        "#............#",
        "#............#",
        "###########1##");
    // Door '1' at (1, 0) leads to scene 0, point 1, just above the meadow's door. Its own point 0
    // at (1, 1) lies just below it, where the meadow's door arrives. Door '2' has scene -1.
    byte[] cave = scene("\u6d1e\u7a9f", sceneImages,
        new String[] { "\u6d1e\u7a9f\u7684\u51fa\u53e3\u5728\u6771\u5357\u89d2\u3002\n\u8d70\u51fa\u53bb\uff0c\u65c5\u7a0b\u5c31\u7d50\u675f\u4e86\u3002" },
        new int[] { 0, 1, -1, 0 }, 0x000000, new int[] { 1, 1 }, new int[] { 1, 5, 4, 0 }, tiles,
        "#1########",
        "#........#",
        "#........#",
        "#...##...#",
        "#........#",
        "#........#",
        "#..#.....#",
        "#........#",
        "########2#");

    // Lines within an entry are separated by newlines. The entries are written in this order, so
    // the empty one at index 2 keeps the later indexes where they are.
    String[] texts = {
      "\u958b\u59cb\u904a\u6232\n\u8b80\u53d6\u9032\u5ea6\n\u97f3\u6a02\u958b\u95dc\n\u904a\u6232\u8aaa\u660e\n\u96e2\u958b\u904a\u6232",
      "\u7e7c\u7e8c\u904a\u6232\n\u97f3\u6a02\u958b\u95dc\n\u904a\u6232\u8aaa\u660e\n\u56de\u5230\u6a19\u984c\n\u56de\u4e3b\u9078\u55ae",
      "",
      "#\u64cd\u4f5c\n\u65b9\u5411\u9375\u6216\uff12\u3001\uff14\u3001\uff16\u3001\uff18\u9375\uff1a\u884c\u8d70\n\u78ba\u5b9a\u9375\u6216\uff15\u9375\uff1a\u8207\u9762\u524d\u7684\u4eba\u4ea4\u8ac7\n\u5de6\u8edf\u9375\uff1a\u904a\u6232\u9078\u55ae\n\u53f3\u8edf\u9375\uff1a\u5c6c\u6027\u756b\u9762\n"
          + "#\u5c6c\u6027\u756b\u9762\n\u4e0a\u4e0b\u9375\u9078\u64c7\u5c6c\u6027\n\u53f3\u9375\u6216\uff16\u9375\u52a0\u4e00\u9ede\n\u5de6\u9375\u6216\uff14\u9375\u6e1b\u4e00\u9ede\n\u78ba\u5b9a\u9375\u6536\u56de\u5168\u90e8\u9ede\u6578\n\u53f3\u8edf\u9375\u78ba\u8a8d\u5206\u914d\n\u5c6c\u6027\u6700\u9ad8\u70ba\uff11\uff10\n"
          + "#\u5834\u666f\n\u8d70\u5230\u9580\u4e0a\u5373\u53ef\u524d\u5f80\u5176\u4ed6\u5834\u666f\n\u756b\u9762\u6703\u8ddf\u96a8\u4e3b\u89d2\u79fb\u52d5\n\u7246\u58c1\u8207\u4eba\u7269\u6703\u64cb\u4f4f\u53bb\u8def\n"
          + "#\u5b58\u6a94\n\u5728\u904a\u6232\u9078\u55ae\u56de\u5230\u6a19\u984c\u6642\n\u53ef\u4ee5\u9078\u64c7\u5132\u5b58\u9032\u5ea6\n\u5728\u6a19\u984c\u9078\u64c7\u8b80\u53d6\u9032\u5ea6\n\u5373\u53ef\u5f9e\u5b58\u6a94\u8655\u7e7c\u7e8c\n"
          + "#\u97f3\u6a02\n\u6a19\u984c\u8207\u904a\u6232\u9078\u55ae\u90fd\u53ef\u958b\u95dc\u97f3\u6a02\n\u5347\u7d1a\u53ef\u7372\u5f97\u5c6c\u6027\u9ede\u6578\n\u795d\u60a8\u904a\u6232\u6109\u5feb\uff01",
      "\n\n\u7121\u6cd5\u958b\u59cb\u65b0\u904a\u6232\n\u6c92\u6709\u5b58\u6a94\n\u8981\u5132\u5b58\u9032\u5ea6\u55ce\uff1f\n\u5132\u5b58\u4e26\u96e2\u958b\n\u76f4\u63a5\u96e2\u958b\n\u606d\u559c\uff01\u65c5\u7a0b\u5230\u6b64\u7d50\u675f\u3002",
      "\u78ba\u5b9a\n\u53d6\u6d88\n\u8fd4\u56de\n\u95dc\u9589",
      "\u96f7\u4e4b\u529b\n\u8fc5\u5982\u9583\u96fb\n\u5148\u767c\u5236\u4eba",
      "\u6c34\u4e4b\u529b\n\u67d4\u80fd\u514b\u525b\n\u751f\u751f\u4e0d\u606f",
      "\u98a8\u4e4b\u529b\n\u4f86\u53bb\u7121\u8e64\n\u8eab\u8f15\u5982\u71d5",
      "\u706b\u4e4b\u529b\n\u70c8\u7130\u711a\u5929\n\u52e2\u4e0d\u53ef\u64cb",
      "\u571f\u4e4b\u529b\n\u539a\u91cd\u5982\u5c71\n\u5805\u4e0d\u53ef\u6467"
    };

    // Record table 0, the variables: money, experience and the level, one record of two ints.
    ByteArrayOutputStream recordBytes = new ByteArrayOutputStream();
    DataOutputStream records = new DataOutputStream(recordBytes);
    // Three names follow.
    records.writeShort(3);
    records.writeShort(1);
    for (String name : new String[] { "\u91d1\u9322", "\u7d93\u9a57", "\u7b49\u7d1a" }) {
      records.writeUTF(name);
    }
    // type 1 (int) | slot << 8 | shift << 16 | width << 24
    for (int descriptor : new int[] { 1 | 0 << 8 | 0 << 16 | 32 << 24, 1 | 1 << 8 | 0 << 16 | 16 << 24, 1 | 1 << 8 | 16 << 16 | 8 << 24 }) {
      records.writeInt(descriptor);
    }
    records.writeShort(0);
    // A count of 2, then the record's two ints.
    records.writeShort(2);
    records.writeInt(0);
    // 1 << 16 puts level 1 in slot 1, with experience 0 in its low bits.
    records.writeInt(1 << 16);

    // Byte block 0, the new hero: 5 unspent points, each attribute 1, HP 24 of 30, level 1.
    byte[] stats = new byte[40];
    stats[13] = 5;
    for (int i = 16; i <= 20; i++) {
      stats[i] = 1;
    }
    stats[26] = 30;
    stats[27] = 24;
    stats[32] = 1;
    ByteArrayOutputStream blockBytes = new ByteArrayOutputStream();
    DataOutputStream block = new DataOutputStream(blockBytes);
    // The block is preceded by its length as a short.
    block.writeShort(stats.length);
    block.write(stats);

    // resimg.png: each image as a short length and its PNG bytes
    ByteArrayOutputStream imageFile = new ByteArrayOutputStream();
    DataOutputStream imageOut = new DataOutputStream(imageFile);
    int[] imageOffsets = new int[images.size()];
    for (int i = 0; i < images.size(); i++) {
      // Offsets are measured from the start of resimg.png and point at each image's length short.
      // That short limits each PNG to 65535 bytes.
      imageOffsets[i] = imageOut.size();
      imageOut.writeShort(images.get(i).length);
      imageOut.write(images.get(i));
    }

    // res.png after its offset tables: texts, frames, groups, sprites and the device settings
    ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bodyBytes);
    out.writeUTF("");
    writeStrings(out, texts);
    writeInts(out, null);
    out.writeShort(frames.size());
    // Each frame's two ints, in id order.
    for (int[] f : frames) {
      out.writeInt(f[0]);
      out.writeInt(f[1]);
    }
    out.writeShort(groups.size());
    for (int[] g : groups) {
      writeInts(out, g);
    }
    int[][][] sprites = { hero, person };
    out.writeByte(sprites.length);
    for (int s = 0; s < sprites.length; s++) {
      // The slot number, then the animation count as a byte, then each animation as an int list.
      out.writeInt(s);
      out.writeByte(sprites[s].length);
      for (int[] animation : sprites[s]) {
        writeInts(out, animation);
      }
    }
    out.writeByte(0);
    out.writeShort(240);
    out.writeShort(320);
    out.writeByte(0);

    byte[][] blocks = { recordBytes.toByteArray(), blockBytes.toByteArray(), splashSet, titleSet, uiSet, meadow, cave };
    // tableOf gives, for each block, the table that receives its offset. The records go to table 1
    // and the byte block to table 2. The three frame sets go to table 4 and the two scenes to
    // table 5.
    int[] tableOf = { 1, 2, 4, 4, 4, 5, 5 };
    int[][] tables = new int[6][];
    tables[3] = imageOffsets;
    // These counts must match tableOf and the image count. Table 0 stays empty.
    int[] counts = { 0, 1, 1, imageOffsets.length, 3, 2 };
    int offset = 4;
    for (int t = 0; t < 6; t++) {
      // Each table costs a 2-byte count plus 4 bytes per entry, on top of the 4-byte header. With
      // 38 images this gives 4 + 12 + 4 × 45 = 196, the offset where the body begins.
      offset += 2 + 4 * counts[t];
      // Table 3 keeps the offsets into resimg.png rather than being replaced.
      if (t != 3) {
        tables[t] = new int[counts[t]];
      }
    }
    offset += bodyBytes.size();
    int[] next = new int[6];
    for (int b = 0; b < blocks.length; b++) {
      // The per-table counter fills each table in block order. The offsets are absolute, counted
      // from the start of res.png.
      tables[tableOf[b]][next[tableOf[b]]++] = offset;
      offset += blocks[b].length;
    }
    ByteArrayOutputStream resFile = new ByteArrayOutputStream();
    DataOutputStream res = new DataOutputStream(resFile);
    // six offset tables, device settings follow
    res.writeInt(6 << 24 | 1 << 23);
    // The tables are written in order 0 to 5, matching the order in which their sizes were summed
    // above.
    for (int[] table : tables) {
      writeInts(res, table);
    }
    bodyBytes.writeTo(res);
    for (byte[] b : blocks) {
      res.write(b);
    }

    // No file is written until every byte has been built in memory.
    folder.mkdirs();
    write(new File(folder, "res.png"), resFile.toByteArray());
    write(new File(folder, "resimg.png"), imageFile.toByteArray());
    write(new File(folder, "bg.mid"), midi());
  }

  static void write(File file, byte[] data) throws IOException
  {
    // try-with-resources closes the stream even if the write throws.
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(data);
    }
  }
}
