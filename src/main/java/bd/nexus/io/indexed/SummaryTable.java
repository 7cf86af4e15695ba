/*
 * Pairs a bin size with rows of floats. Asking for a row at or past the end yields an empty array,
 * while a negative index throws.
 */
package bd.nexus.io.indexed;

public class SummaryTable {
  private final int binSize;

  private float[][] rows;

  public SummaryTable(int binSize, float[][] data) {
    this.binSize = binSize;
    rows = data;
  }

  public float[] getRow(int i) {
    if (i < rows.length) {
      return rows[i];
    } else return new float[0];
  }

  public int getRowCount() {
    return rows.length;
  }

  public int getBinSize() {
    return binSize;
  }
}
