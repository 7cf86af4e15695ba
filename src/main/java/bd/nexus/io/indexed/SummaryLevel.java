/*
 * A summary resolution with an integer factor. It returns blocks of rows or a single range, each
 * paired with an integer.
 */
package bd.nexus.io.indexed;

import app.util.Pair;

public interface SummaryLevel {
  public int getFactor();

  public Pair<Integer, float[][]> getRows(
      int startChr, double startOffset, int endChr, double endOffset);

  public Pair<Integer, float[]> getRange(int chr, double startOffset, double endOffset);
}
