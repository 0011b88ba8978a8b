package jdev;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music through MMAPI. None of these throw, and all take a null player, since an exception in the
 * GameScreen constructor would leave the game thread unstarted.
 */
public class PlayerLoader {
  public PlayerLoader(String platform)
  {
    // Every platform named so far ("NOKIA") serves MIDI through MMAPI, so the name changes nothing.
  }

  // loops -1 plays forever; null when no player can be made
  public Player createPlayer(String resource, int loops)
  {
    try {
      InputStream in = getClass().getResourceAsStream(resource);
      Player player = Manager.createPlayer(in, "audio/midi");
      player.realize();
      player.setLoopCount(loops);
      return player;
    }
    catch (Exception e) {
    }
    return null;
  }

  public void play(Player player)
  {
    try {
      // A closed player stays closed: MicroEmulator would start it again where a phone throws.
      if ((player != null) && (player.getState() != Player.STARTED) && (player.getState() != Player.CLOSED)) {
        player.start();
      }
    }
    catch (Exception e) {
    }
  }

  public void stop(Player player)
  {
    try {
      if ((player != null) && (player.getState() == Player.STARTED)) {
        player.stop();
      }
    }
    catch (Exception e) {
    }
  }

  public void close(Player player)
  {
    try {
      if (player != null) {
        player.close();
      }
    }
    catch (Exception e) {
    }
  }
}
