package bd.nexus.io.indexed;

import genome.model.Series;

/**
 * Both queries take a single chromosome, unlike SummaryLevel.getRows, which spans several.
 */
public interface SampleSource<T> {
  Series<T> query(int startChr, double startOffset, double endOffset);

  Series<T> queryBinned(int startChr, double startOffset, int binCount, double endOffset);
}
