/*
 * Holds an index, an offset and a float array. The one-argument form uses offset zero and an empty
 * array.
 */
package bd.nexus.io.indexed;

public class IndexEntry {
  final int index;
  final int offset;
  final float[] values;

  public IndexEntry(int index) {
    this(index, 0, new float[0]);
  }

  public IndexEntry(int index, int startCount, float[] values) {
    this.index = index;
    this.offset = startCount;
    this.values = values;
  }
}
