/*
 * Exercises out-of-memory behaviour by allocating large arrays until the heap runs out, in one of
 * three ways: keeping every array, reusing eight slots, or growing a buffer list that is trimmed
 * whenever MemoryMonitor reports high usage. runMemoryTest picks the scenario from its first
 * argument. In the monitor scenario, the listener registered with MemoryMonitor and the worker
 * loop both call releaseBuffers on the same shared list.
 */
package app.framework;

import java.util.LinkedList;
import java.util.List;

/**
 * Test of handling out of memory situation.
 */
public class MemoryStressTest {
  public static void runMemoryTest(final String args[]) {
    String testName = null;
    // With no arguments the monitor scenario runs, and any name other than not, crt or rep runs
    // nothing.
    if (args.length == 0) {
      testName = "not";
    } else {
      testName = args[0];
    }
    // Each array holds 12,500,000 ints at 4 bytes each, which is 50,000,000 bytes, hence the
    // printed label.
    int j = 50 * 1000 * 1000 / 4;
    System.err.println("50M each");

    if ("not".equals(testName)) {
      runGcMonitorTest();
    } else if ("crt".equals(testName)) {
      fillMemory(j);
    } else if ("rep".equals(testName)) {
      fillMemoryWithReplace(j);
    }
  }

  /**
   * Keeps every array alive, so memory use grows by about 50 MB per step until the
   * OutOfMemoryError is caught and printed.
   */
  private static void fillMemory(final int j) {
    try {
      final int[][] d = new int[1000][];
      for (int i = 0; i < 1000; i++) {
        d[i] = new int[j];
        System.err.println("#" + i);
      }
    } catch (final Error errorArg) {
      errorArg.printStackTrace();
    }
  }

  /**
   * Only eight arrays are reachable at a time (slot i % 8), so older ones become garbage and the
   * loop may run all 1000 steps.
   */
  private static void fillMemoryWithReplace(final int j) {
    try {
      final int[][] d = new int[8][];
      for (int i = 0; i < 1000; i++) {
        d[i % 8] = new int[j];
        System.err.println("#" + i);
      }
      System.err.println("Create replace done");
    } catch (final Error errorArg) {
      errorArg.printStackTrace();
    }
  }

  private static void runGcMonitorTest() {
    try {
      MemoryMonitor.install(0.99);

      final MemoryConsumer b = new MemoryConsumer(MemoryMonitor.getInstance());
      b.monitor = MemoryMonitor.getInstance();
      b.runWorker();
    } catch (final Throwable t) {
      t.printStackTrace();
    }
  }

  private static class MemoryConsumer {
    private MemoryConsumer(final MemoryMonitor m) {
      monitor = m;
      monitor.addListener(listener = new MemoryMonitor.MemoryListener() {
        @Override
        public void onUsageUpdate(final long used, final long max) {
          System.out.println("Notif priority" + Thread.currentThread().getPriority());

          System.out.println("Memory usage low!!!");
          System.out.println("percentageUsed = " + (double) used / max);

          releaseBuffers("not");
        }
      });
    }

    /**
     * Drops the oldest tenth of the list, rounded down; for example, 95 buffers lose 9 from the
     * front, and fewer than 10 lose none.
     */
    private synchronized void releaseBuffers(final String mark) {
      System.err.println(mark);
      int count = buffers.size() / 10;
      while (count-- > 0) {
        buffers.remove(0);
        deletedCount++;
      }

      System.gc();
    }

    private synchronized void addBuffer(final double[] d) {
      buffers.add(d);
      addedCount++;
    }

    private final List<double[]> buffers = new LinkedList<double[]>();

    /**
     * Adds 1000-double buffers forever, trimming when the monitor's threshold is exceeded, and
     * returns only after catching a Throwable such as OutOfMemoryError.
     */
    private void runWorker() {
      Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
      System.out.println("Worker priority " + Thread.currentThread().getPriority());
      while (true) {
        try {
          if (monitor.isThresholdExceeded()) {
            releaseBuffers("tst");
          }

          addBuffer(new double[1000]);
          if (addedCount % 10000 == 0) {
            System.out.println("cnt = " + addedCount + " del = " + deletedCount);
          }
        } catch (final Throwable t) {
          System.out.println("\ncnt = " + addedCount + " del = " + deletedCount);
          t.printStackTrace();
          return;
        }
      }
    }

    int addedCount;
    private int deletedCount = 0;
    private MemoryMonitor.MemoryListener listener;
    private MemoryMonitor monitor;
  }
}
