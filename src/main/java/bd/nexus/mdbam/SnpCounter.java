package bd.nexus.mdbam;

import genome.model.ChromosomeInfo;
import genome.model.RegionList;

import app.util.AppException;

import htsjdk.samtools.SAMRecord;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * SnpCounter is a counting PileupCounter subclass that increments a counter
 * each time it observes a read overlap with a defined overlap position
 */
class SnpCounter extends PileupCounter {
  private final int minMappingQuality;
  private final ChromosomeInfo[] bins;
  private final boolean[] finishedBins;
  /**
   * Holds tracked state for the current chromosome only. Positions are swapped in on each
   * chromosome change.
   */
  private RegionCoverage tracker = new RegionCoverage();
  private int[][] snpPositions = null;
  private int currentBin = -1;
  private int currentBinStart = 0;


  SnpCounter(final int minCoverage, int minMappingQuality, int minBaseQuality,
      ChromosomeInfo[] bins) {
    super(minCoverage, minBaseQuality);
    this.minMappingQuality = minMappingQuality;
    this.bins = bins;
    this.finishedBins = new boolean[bins.length];
  }


  /**
   * Create the counting state for the given position
   */
  SnpBinState createState(int bin) {
    return new SnpBinState(bin);
  }


  /**
   * Load the SNP positions into memory
   */
  @Override
  void load(Path snpPath) {
    // Load the SNP positions
    try (ObjectInputStream stream = new ObjectInputStream(
        new BufferedInputStream(Files.newInputStream(snpPath)))) {
      int duplicates = 0;
      // The file must hold one block per chromosome in the order of bins: an int count followed by
      // that many int positions. A short file ends in an EOFException, reported as an
      // AppException.
      snpPositions = new int[bins.length][];
      for (int i = 0; i < bins.length; ++i) {
        int count = stream.readInt();
        int[] position = new int[count];
        boolean unsorted = false;
        int last = 0;
        for (int p = 0; p < position.length; ++p) {
          int value = stream.readInt();
          if (value < last)
            unsorted = true;
          position[p] = value;
          last = value;
        }
        if (unsorted) {
          System.err.println("Unsorted SNPs: " + bins[i].name);
          // Sorting is needed for the duplicate pass below, which only compares neighbouring
          // values.
          Arrays.sort(position);
        }

        // Exclude any duplicates
        count = 0;
        last = 0;
        for (int p = 0; p < position.length; ++p) {
          int value = position[p];
          if (value != last)
            position[count++] = value;
          last = value;
        }
        if (count != position.length) {
          duplicates += position.length - count;
          // Trims the array so its length equals the number of distinct positions.
          position = Arrays.copyOf(position, count);
        }
        snpPositions[i] = position;
      }
      if (duplicates != 0)
        System.err.println("Duplicate SNPs: " + duplicates);
    } catch (IOException exc) {
      throw new AppException("Unable to read SNP positions: " + exc.getMessage());
    }
  }


  /**
   * Track the overlap of a mapped read with the SNP positions of its
   * chromosome.
   *
   * @return true if the read overlaps a tracked SNP position
   */
  @Override
  boolean accumulate(SAMRecord record, int bin) {
    // Unmapped, secondary and supplementary reads are dropped before the sort checks, so they
    // never trigger an ordering error.
    if (record.getReadUnmappedFlag() || record.isSecondaryOrSupplementary())
      return false;

    // Skip reads that have a sub-threshold mapping quality
    if (record.getMappingQuality() < minMappingQuality)
      return false;

    // The BAM must be sorted so that reads from each chromosome
    // are contiguous
    if (finishedBins[bin]) {
      String message = "BAM file is not properly sorted (" +
          bins[bin].name + " is not contiguous)";
      throw new AppException(message);
    }

    // Flush overlaps on chromosome change
    if (bin != currentBin) {
      if (currentBin != -1) {
        // Must flush while currentBin still names the old chromosome, before it is marked
        // finished.
        tracker.flush(currentBin);
        finishedBins[currentBin] = true;
      }

      // Initialize the new chromosome
      currentBin = bin;
      currentBinStart = 0;
      // Positions are set only after currentBin is updated, so the tracker serves the new
      // chromosome.
      tracker.setPositions(snpPositions[currentBin]);
    }

    int start = record.getAlignmentStart();
    int end = record.getAlignmentEnd();
    if (start < currentBinStart) {
      String message = "BAM file is not properly sorted on '" +
          bins[bin].name + "' (" + start +
          " < " + currentBinStart + ")";
      throw new AppException(message);
    }

    currentBinStart = start;
    tracker.flushBefore(start, currentBin);
    tracker.loadRange(start, end, this);
    return tracker.overlapsRead(start, end, record);
  }


  /**
   * Flush the current chromosome and return the tracked results
   */
  @Override
  RegionList<Double> alleleFrequencies() {
    // Flush remaining loaded entries
    if (currentBin != -1)
      tracker.flush(currentBin);

    return tracker.getResults();
  }


  /**
   * Per-position counting state, kept in a singly-linked list.
   */
  class SnpBinState extends BaseCounter {
    final int bin;
    SnpBinState next = null;


    private SnpBinState(int i) {
      bin = i;
    }
  }
}
