/*
 * Iterates every k-element subset of {0..n-1} as an ascending int array, in lexicographic order,
 * by advancing one shared index array and returning a clone each step.
 */
package app.util;

import java.util.Iterator;

public class Combinations implements Iterator<int[]> {
  
 
  private final int[] current;
  private final int n;
  
  private Combinations(int n, int k) {
    this.n = n;
    current = new int[k];
    for (int i = 0; i < current.length; ++i) {
      current[i] = this.n - current.length + i;
    }
    if ( k > 0 ) {
      // Starts one step before [0..k-1]: for n=4, k=2 the array [2,3] becomes [-1,3], and the
      // first next() raises slot 0 to 0 and refills the rest to give [0,1].
      current[0] = -1;
    }
  }
  
  @Override
  public boolean hasNext() {
    // Stops once slot 0 reaches n-k, which is the last subset [n-k..n-1]; k=0 yields nothing.
    return current.length > 0 && current[0] != n - current.length;
  }

  @Override
  public int[] next() {
    int k = current.length - 1;
    int bound = n - current.length;
    for (; current[k] >= bound + k; k--) { } 
    ++current[k];
    int delta = current[k] - k;
    for (int i = k + 1; i < current.length; ++i) {
      current[i] = delta + i;
    }
    return current.clone();
  }
  
  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }

  
  public static Iterable<int[]> combinations(final int n, final int k) {
    return new Iterable<int[]>() {
      @Override
      public Iterator<int[]> iterator() {
        return new Combinations(n, k);
      }
    };
  }
  
}
