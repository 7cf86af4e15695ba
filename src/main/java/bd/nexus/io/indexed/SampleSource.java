/*
 * A closeable source that returns region lists for a coordinate range, either plainly or with a
 * requested bin count.
 */
package bd.nexus.io.indexed;

import genome.model.RegionList;

import java.io.Closeable;

public interface SampleSource<T> extends Closeable {
  RegionList<T> query(int startChr, double startOffset, double endOffset);

  RegionList<T> queryBinned(int startChr, double startOffset, int binCount, double endOffset);
}
