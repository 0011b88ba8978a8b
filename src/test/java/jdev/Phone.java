package jdev;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * The game started by CatMID in MicroEmulator's headless host, with a display thread that paints
 * it as the phone would, and keys pressed as a player presses them.
 */
class Phone {
  GameScreen screen;
  Image picture = Image.createImage(240, 320);
  volatile boolean shown = true;
  volatile boolean running = true;

  // answerKey answers the music prompt (-6 on, -7 off); 0 leaves it unanswered
  static Phone start(int answerKey) throws Exception
  {
    try {
      RecordStore.deleteRecordStore(Scene.storeName);
    } catch (Exception e) {
      // no save yet
    }
    CatMID.instance = null;
    Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "jdev.CatMID" });
    final Phone phone = new Phone();
    phone.screen = CatMID.instance.screen;
    Thread display = new Thread() {
      public void run()
      {
        while (phone.running) {
          if (phone.shown) {
            phone.paint();
          }
          pause(20);
        }
      }
    };
    display.setDaemon(true);
    display.start();
    if (answerKey != 0) {
      phone.waitFor("music prompt", () -> phone.num("phase") == 98);
      phone.screen.keyPressed(answerKey);
      phone.title();
    }
    return phone;
  }

  synchronized int[] paint()
  {
    this.screen.paint(this.picture.getGraphics());
    int[] pixels = new int[240 * 320];
    this.picture.getRGB(pixels, 0, 240, 0, 0, 240, 320);
    return pixels;
  }

  int pixel(int x, int y)
  {
    return paint()[y * 240 + x] & 0xFFFFFF;
  }

  // waits until the title menu takes keys (its opening drops them)
  void title() throws Exception
  {
    waitFor("title", () -> (num("phase") == 100) && (get("choices") != null) && (num("tick") > 8));
  }

  // one press and release, waited for until a poll has taken it
  void key(int code) throws Exception
  {
    this.screen.keyPressed(code);
    this.screen.keyReleased(code);
    waitFor("key " + code, () -> num("heldKey") == 0);
    pause(120);
  }

  void keys(int... codes) throws Exception
  {
    for (int i = 0; i < codes.length; i++) {
      key(codes[i]);
    }
  }

  // keys in play, each waited for until the hero stands again
  void walk(int... codes) throws Exception
  {
    for (int i = 0; i < codes.length; i++) {
      key(codes[i]);
      waitFor("walk", () -> !scene().isBusy());
    }
  }

  // waits until a message or choice box has opened and takes keys
  void box() throws Exception
  {
    waitFor("box", () -> get("wrappedLines") != null);
    pause(800);
  }

  Scene scene()
  {
    return (Scene)get("scene");
  }

  int[] place()
  {
    return new int[] { num(scene(), "sceneIndex"), num(scene(), "column"), num(scene(), "row"), num(scene(), "facing") };
  }

  void stop()
  {
    this.running = false;
  }

  Object get(String name)
  {
    return get(this.screen, name);
  }

  int num(String name)
  {
    return num(this.screen, name);
  }

  static int num(Object target, String name)
  {
    return ((Number)get(target, name)).intValue();
  }

  static Object get(Object target, String name)
  {
    try {
      Field field = target.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(target);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  void waitFor(String what, Callable<Boolean> condition) throws Exception
  {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.call()) {
      assertTrue("waited for " + what, System.currentTimeMillis() < end);
      pause(20);
    }
  }

  static void pause(long ms)
  {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      // the wait ends early
    }
  }
}
