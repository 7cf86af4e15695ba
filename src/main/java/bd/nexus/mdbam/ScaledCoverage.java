package bd.nexus.mdbam;

import genome.model.ChromosomeInfo;
import genome.model.RegionList;
import nexus.data.BuildSource;

import app.util.AppException;

import htsjdk.samtools.SAMRecord;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Produce an alternate (coverage-scaled) composite copy-number measurement
 */
public class ScaledCoverage extends AbstractScaledReader
{
  /**
   * Holds the bins that can still gain reads on the current chromosome, in bin order; their scores
   * are copied into countsByChromosome when flushed.
   */
  private final OverlapTracker overlaps = new OverlapTracker();
  private final ChromosomeInfo[] chromosomes;
  private final HashMap<String,long[]> countsByChromosome;

  /**
   * Index of the next bin of the current chromosome not yet passed or queued. It only moves
   * forward, so each bin is queued at most once per chromosome.
   */
  private int binIndex = -1;
  private int lastBinStart = 0;
  private final boolean[] finished;
  private final boolean[] present;
  private int currentChromosome = -1;
  private int lastStart = 0;


  ScaledCoverage(BuildSource buildSource)
  {
    super(buildSource);

    // Allocate the context-binned tally array
    this.chromosomes = buildSource.getChromosomes();
    // These are indexed by the position of each chromosome in buildSource's chromosome array,
    // which is also the index passed to accept().
    this.countsByChromosome = new HashMap<>(chromosomes.length);
    this.finished = new boolean[chromosomes.length];
    this.present = new boolean[chromosomes.length];
  }


  /**
   * Load bins from the nexus file and allocate counters
   */
  @Override
  public void load(Path nexusPath)
  {
    super.load(nexusPath);

    for (int c = 0; c < chromosomes.length; ++c)
    {
      String name = chromosomes[c].name;
      ArrayList<BinStats> bins = reader.getBinGroups(name);
      if (bins != null)
      {
        // put() returns the earlier array when a name repeats, so a chromosome listed twice fails
        // here and is not silently reallocated.
        if (countsByChromosome.put(name, new long[bins.size()]) != null)
          throw new IllegalArgumentException("Duplicate chromosome (" + name + ")");

        // Keep track of used chromosomes
        present[c] = true;
      }
    }
  }


  /**
   * Count read overlaps with hybridized regions
   *
   * @return true if the read aligned to a probe region and should be counted
   */
  @Override
  public boolean accept(SAMRecord samRecord, int chromosome)
  {
    // The BAM must be sorted so that reads from each chromosome are contiguous
    if (finished[chromosome])
    {
      String message = "BAM file is not properly sorted (" +
                       chromosomes[chromosome].name + " is not contiguous)";
      throw new AppException(message);
    }
    // Chromosomes without bins are rejected only after the contiguity check, and are never marked
    // finished.
    if (!present[chromosome])
      return false;

    // Flush overlaps on chromosome change
    if (chromosome != currentChromosome)
    {
      if (currentChromosome != -1)
      {
        // Must run before currentChromosome changes, because flushAll() writes into the counts of
        // currentChromosome.
        overlaps.flushAll();
        finished[currentChromosome] = true;
      }

      // Init the new chromosome
      lastBinStart = 0; // required for overlap monotonicity check
      currentChromosome = chromosome;
      lastStart = 0;
      binIndex = 0;
    }

    int start = samRecord.getAlignmentStart();
    int end = samRecord.getAlignmentEnd();
    if (start < lastStart)
    {
      String message = "BAM file is not properly sorted on '" +
                       chromosomes[chromosome].name + "' (" + start +
                       " < " + lastStart + ")";
      throw new AppException(message);
    }

    lastStart = start;

    // Purge and identify binGroups overlapping the current region
    overlaps.flushBefore(start);
    overlaps.addOverlaps(start, end);
    // hasOverlap() visits every queued bin instead of stopping at the first hit, because each
    // overlap check also adds to that bin's score.
    return overlaps.hasOverlap(start, end);
  }


  /**
   * Total the bin grouped counts and compute a normalization factor to be
   * applied to counts for each bin
   */
  private double normalizationFactor()
  {
    // Compute total read count over all chromosome binGroups
    long readCount = 0;
    // Sums the overlap totals of every bin on every chromosome, including bins that saw no reads.
    for (long[] context : countsByChromosome.values())
      for (long number : context)
        readCount += number;

    // Looks like there are no usable reads in this BAM
    if (readCount <= 0)
    {
      String message = "Unable to calculate normalization: sample has no " +
                       "binnable reads (" + readCount + ")";
      throw new AppException(message);
    }

    // Find the normalization scale
    return (regions.getMinimumBinWidth() * readCount) / config.getGenomeLength();
  }


  /**
   * Produces a mapping of copy-number value for each covered region
   */
  @Override
  public RegionList<Double> getCoverage()
  {
    // Flush remaining overlap entries
    if (currentChromosome != -1)
      overlaps.flushAll();

    // Obtain the normalization factor
    double normalizationFactor = normalizationFactor();

    // Calculate normalized log2 ratios from binned counts relative to medians
    HashMap<String,double[]> chromosomeMaps = new HashMap<>(countsByChromosome.size());
    for (Map.Entry<String,ArrayList<BinStats>> pair : this.reader.chromEntries())
    {
      String name = pair.getKey();
      ArrayList<BinStats> binGroups = pair.getValue();
      long[] context = countsByChromosome.get(name);
      double[] values = new double[context.length];
      chromosomeMaps.put(name, values);

      // Counts were sized from the same bin lists at load time, so index b refers to the same
      // BinStats in both.
      for (int b = 0; b < context.length; ++b)
      {
        BinStats binGroup = binGroups.get(b);
        long readCount = context[b]; // bin actual count
        double median = binGroup.getScore(); // bin median count
        // A zero median would make the ratio below divide by zero.
        if (median == 0)
          throw new AppException("Unexpected binGroup with median-count = 0");

        // Scale bin medians to match those of the total MD BAM and log-transform
        double scaledMedian = (readCount / normalizationFactor) / median;
        // Floors the ratio at 2^-5, so an empty bin gives -5 instead of the log of zero.
        if (scaledMedian < 0.03125)
          scaledMedian = 0.03125;
        // Converts the natural log to base 2.
        values[b] = Math.log(scaledMedian) / LN_2;
      }
    }

    // Compute the scored coverage
    computeScore(chromosomeMaps);
    return buildValues(chromosomes, this.reader, chromosomeMaps);
  }


  /**
   * Tracks the bins that currently overlap the position being read by the SAM
   * reader, and intersects each bin with future calls to addOverlaps().
   */
  private class OverlapTracker
  {
    private OverlapEntry head = null;
    private OverlapEntry tail = null;

    /**
     * Rejects bins whose first start goes backwards. lastBinStart is reset to 0 for each
     * chromosome.
     */
    private void record(BinStats binGroup)
    {
      int start = binGroup.getFirstStart();
      if (start < lastBinStart)
        throw new AppException("BinGroups are not sorted by position");
      lastBinStart = start;
    }


    private void flushAll()
    {
      long[] targetCounts = countsByChromosome.get(
                               chromosomes[currentChromosome].name);
      // Assigns rather than adds, which is sound because a bin is queued at most once per
      // chromosome.
      for (OverlapEntry entry = head; entry != null; entry = entry.next)
        targetCounts[entry.index] = entry.score;

      // Empty the overlap queue
      head = tail = null;
    }


    private void flushBefore(int start)
    {
      long[] targetCounts = countsByChromosome.get(
                               chromosomes[currentChromosome].name);
      OverlapEntry entry = head;
      // Stops at the first queued bin still reaching start. Later bins stay queued even if they
      // have already ended.
      while (entry != null && entry.bin.getLastEnd() < start)
      {
        targetCounts[entry.index] = entry.score;
        head = entry = entry.next;
      }
      if (head == null)
        tail = null;
    }


    private void addOverlaps(int start, int end)
    {
      ArrayList<BinStats> bins = reader.getBinGroups(chromosomes[currentChromosome].name);

      // Update the list to match the new read start
      while (binIndex < bins.size())
      {
        BinStats bin = bins.get(binIndex);
        // Bins ending before the read are skipped without an entry, so their counts stay 0.
        if (bin.getLastEnd() < start)
        {
          record(bin);
          ++binIndex;
        }
        else
          break;
      }

      // Add all new bins containing the start
      while (binIndex < bins.size())
      {
        BinStats bin = bins.get(binIndex);
        // Queues every bin whose first start lies at or before the read end.
        if (bin.getFirstStart() > end)
          break;

        // Add the new overlap bin
        record(bin);
        OverlapEntry entry = new OverlapEntry(binIndex, bin);
        if (tail == null)
          head = entry;
        else
          tail.next = entry;
        tail = entry;
        ++binIndex;
      }
    }


    private boolean hasOverlap(int start, int end)
    {
      boolean overlap = false;
      OverlapEntry position = head;
      while (position != null)
      {
        if (position.overlaps(start, end))
          overlap = true;
        position = position.next;
      }
      return overlap;
    }
  }


  /**
   * A singly-linked list entry that caches overlapping position ranges for
   * a bin entry (BinStats + context bin index) and keeps track of all
   * overlapping reads.
   */
  private class OverlapEntry
  {
    private final int index;
    private final BinStats bin;
    OverlapEntry next = null;
    long score = 0;


    OverlapEntry(int index, BinStats bin)
    {
      this.index = index;
      this.bin = bin;
    }


    boolean overlaps(int start, int end)
    {
      int count = bin.getCount();
      int[] starts = bin.getStarts();
      int[] ends = bin.getEnds();

      boolean found = false;
      for (int p = 0; p < count; ++p)
      {
        // Coordinates are inclusive. A read at 100-150 and a probe at 140-200 overlap by 150 - 140
        // + 1 = 11 bases.
        int overlap = Math.min(end, ends[p]) - Math.max(start, starts[p]) + 1;
        if (overlap > 0)
        {
          score += overlap;
          found = true;
        }
      }
      return found;
    }
  }
}
