package jdev;

public class Hero {
  /**
   * 13 holds the unspent points, 16 to 20 the five attributes, 26 the max HP, 27 the HP and 32 the
   * level. While 10 holds 10, the attribute screen stays shut.
   */
  byte[] stats;

  /**
   * The hero's animations: 0 to 3 face down, left, up and right, 20 is an effect and 26 to 30 belong
   * to the attribute screen.
   */
  int[][] frames;

  private Scene scene;

  Hero(Scene scene, byte[] stats, int[][] frames)
  {
    this.scene = scene;
    this.stats = stats;
    this.frames = frames;
  }

  void raiseAttribute(int index)
  {
    this.stats[13]--;
    this.stats[16 + index]++;
  }

  // plays animation id once over the hero; Scene.handleKey ages it and drops it when done
  void applyEffect(int id)
  {
    this.scene.effects.addElement(new int[] { id, 0 });
  }
}
