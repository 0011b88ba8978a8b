package jdev;

/**
 * Times frame sequences on a clock that stands still while held, so a menu freezes what it times.
 */
public class FrameClock {
  private long heldSince = -1L;
  private long heldTotal = 0L;
  private long startTime;
  private long[] durations = null;
  private boolean loop;

  // real milliseconds less the time spent held
  private long now()
  {
    if (this.heldSince >= 0L) {
      return this.heldSince - this.heldTotal;
    }
    return System.currentTimeMillis() - this.heldTotal;
  }

  // time -1 means now; frame i lasts durations[i] ms
  public void start(long time, long offset, long[] durations, boolean loop)
  {
    this.startTime = (time == -1L ? now() : time) + offset;
    this.durations = durations;
    this.loop = loop;
  }

  // the frame at time (-1: now) plus offset ms, or -1 when there is none or it has run out
  public int getFrame(long time, long offset)
  {
    if (this.durations == null) {
      return -1;
    }
    long total = 0L;
    for (int i = 0; i < this.durations.length; i++) {
      total += this.durations[i];
    }
    long elapsed = (time == -1L ? now() : time) + offset - this.startTime;
    if (elapsed < 0L) {
      elapsed = 0L;
    }
    if (this.loop && (total > 0L)) {
      elapsed %= total;
    }
    for (int i = 0; i < this.durations.length; i++) {
      if (elapsed < this.durations[i]) {
        return i;
      }
      elapsed -= this.durations[i];
    }
    return -1;
  }

  public void hold()
  {
    if (this.heldSince < 0L) {
      this.heldSince = System.currentTimeMillis();
    }
  }

  // runs on from where hold stopped, with no jump
  public void update()
  {
    if (this.heldSince >= 0L) {
      this.heldTotal += System.currentTimeMillis() - this.heldSince;
      this.heldSince = -1L;
    }
  }

  // a looping sequence from now in place of the current one; null drops it
  public void bind(long[] durations)
  {
    start(-1L, 0L, durations, true);
  }
}
