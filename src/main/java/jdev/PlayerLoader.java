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
      InputStream localInputStream = getClass().getResourceAsStream(resource);
      Player localPlayer = Manager.createPlayer(localInputStream, "audio/midi");
      localPlayer.realize();
      localPlayer.setLoopCount(loops);
      return localPlayer;
    }
    catch (Exception localException) {
    }
    return null;
  }

  public void play(Player localPlayer)
  {
    try {
      // A closed player stays closed: MicroEmulator would start it again where a phone throws.
      if ((localPlayer != null) && (localPlayer.getState() != Player.STARTED) && (localPlayer.getState() != Player.CLOSED)) {
        localPlayer.start();
      }
    }
    catch (Exception localException) {
    }
  }

  public void stop(Player localPlayer)
  {
    try {
      if ((localPlayer != null) && (localPlayer.getState() == Player.STARTED)) {
        localPlayer.stop();
      }
    }
    catch (Exception localException) {
    }
  }

  public void close(Player localPlayer)
  {
    try {
      if (localPlayer != null) {
        localPlayer.close();
      }
    }
    catch (Exception localException) {
    }
  }
}
