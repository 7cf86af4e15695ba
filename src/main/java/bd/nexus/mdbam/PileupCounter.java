package bd.nexus.mdbam;

import genome.model.RegionList;

import htsjdk.samtools.SAMRecord;

import java.nio.file.Path;
import java.util.ArrayList;

/**
 * Count fragment pileup at a set of specific, discrete genomic positions, typically SNPs.
 */
abstract class PileupCounter {

  private final int minDepth;

  private final int minBaseQuality;

  /** Counter for the bases read at one position. */
  class BaseCounter {

    /**
     * Bases are compared as exact bytes, so 'a', 'A' and 'N' each get their own tally. The linear
     * search suits the few distinct bases seen.
     */
    private final ArrayList<BaseTally> tallies = new ArrayList<>(4);

    /** Add base read at the given position. */
    private void addBase(byte base) {
      BaseTally tally = null;
      for (BaseTally t : tallies) {
        if (t.base == base) {
          tally = t;
          break;
        }
      }
      if (tally == null) {
        tally = new BaseTally(base);
        tallies.add(tally);
      }
      tally.count++;
    }

    /** Add count for base at the given position in the given read. */
    boolean countAt(int referenceOffset, SAMRecord read) {
      boolean isIncluded = false;
      // htsjdk returns 0 when no read base aligns to the position, for example inside a deletion.
      final int iReadPos = read.getReadPositionAtReferencePosition(referenceOffset); // one-based
      if (iReadPos != 0) {
        final int iRead = iReadPos - 1; // zero-based
        final byte[] qualities = read.getBaseQualities();
        // base qualities are only checked when a minimum base quality is set
        if (minBaseQuality == 0
            || (qualities != null && (iRead < qualities.length && qualities[iRead] >= minBaseQuality))) {
          final byte[] bases = read.getReadBases();
          if (bases != null && iRead < bases.length) {
            addBase(bases[iRead]);
            isIncluded = true;
          }
        }
      }
      return isIncluded;
    }

    /**
     * Return the fraction of bases other than the most frequent one, or null if there are no bases
     * or the total depth is below the minimum.
     */
    Double minorFrequency() {
      int total = 0;
      BaseTally major = null;
      for (BaseTally t : tallies) {
        total += t.count;
        // The strict comparison keeps the earliest tally on a tie.
        if (major == null || major.count < t.count) {
          major = t;
        }
      }
      // total depth must be high enough
      return major != null && total >= minDepth
          ? 1.0 - (double) major.count / total
          : null;
    }

  }

  /**
   * @param minDepth Minimum total depth for a frequency.
   * @param baseQuality Minimum base quality, or 0 to include all bases.
   */
  PileupCounter(int minDepth, int baseQuality) {
    this.minDepth = minDepth;
    this.minBaseQuality = baseQuality;
  }

  /**
   * Load positions and prepare counts.
   *
   * @param path File to load.
   */
  abstract void load(Path path);

  /**
   * Accumulate a read. Checks mapping status and quality.
   *
   * @param read Read to count.
   * @param iRegion Chromosome number in BAM file.
   */
  abstract boolean accumulate(SAMRecord read, int iRegion);

  /**
   * Return region-based alternate-allele fractions.
   *
   * @return List of alternate-allele fractions.
   */
  abstract RegionList<Double> alleleFrequencies();

  /** Holds a base and its counter. */
  private static class BaseTally {
    private final byte base;
    private int count = 0;

    private BaseTally(byte base) {
      this.base = base;
    }
  }

}
