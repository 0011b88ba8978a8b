/*
 * Checks FrameClock on fixed times, where a sequence that does not loop runs out, and on the real
 * clock, where held time is skipped and a bound sequence loops.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

public class FrameClockTest {
  @Test
  public void splashSequenceShowsEachFrameThenEnds()
  {
    FrameClock clock = new FrameClock();
    clock.start(1000L, 0L, new long[] { 1500L, 1500L }, false);
    assertEquals(0, clock.getFrame(1000L, 0L));
    assertEquals(0, clock.getFrame(2499L, 0L));
    assertEquals(1, clock.getFrame(2500L, 0L));
    // An offset adds to the time: 1000 + 1500 - 1000 gives 1500 ms elapsed, which is past frame
    // 0's 1500 ms, so the result is frame 1.
    assertEquals(1, clock.getFrame(1000L, 1500L));
    assertEquals(-1, clock.getFrame(4000L, 0L));
  }

  @Test
  public void heldTimeDoesNotCountAndBindLoops() throws Exception
  {
    FrameClock clock = new FrameClock();
    assertEquals(-1, clock.getFrame(-1L, 0L));
    clock.bind(new long[] { 300L, 300L });
    assertEquals(0, clock.getFrame(-1L, 0L));
    clock.hold();
    Thread.sleep(400L);
    assertEquals(0, clock.getFrame(-1L, 0L));
    clock.update();
    assertEquals(0, clock.getFrame(-1L, 0L));
    assertEquals(1, clock.getFrame(-1L, 300L));
    // 600 ms wraps modulo the 600 ms total back to frame 0.
    assertEquals(0, clock.getFrame(-1L, 600L));
    clock.bind(null);
    assertEquals(-1, clock.getFrame(-1L, 0L));
  }
}
