package bd.nexus.mdbam;

import genome.model.RegionList;
import genome.model.SegmentStats;
import nexus.data.BuildSource;

import htsjdk.samtools.SAMFileHeader;

/** Convenience base implementations of some {@link CoverageSink} methods. */
public abstract class AbstractSink implements CoverageSink {

  /**
   * Does nothing by default. Sinks that need the sort order override it.
   */
  @Override
  public void open(SAMFileHeader.SortOrder sortOrder) {}

  @Override
  public void setPosition(ReadCountSummary summary, long totalReads) {}

  /**
   * @return an empty set of values
   */
  @Override
  public RegionList<Double> getValues() {
    return SegmentStats.newEmpty();
  }

  /**
   * Always true here. A sink that needs more input must override this.
   */
  @Override
  public boolean isFinished() {
    return true;
  }

  @Override
  public void initRegions(BuildSource chromosomes) {}

}
