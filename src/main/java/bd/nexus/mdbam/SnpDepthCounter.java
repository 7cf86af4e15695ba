/*
 * Counts bases at known SNP positions and turns them into allele fractions. load reads, for each
 * chromosome in turn, a count and that many int positions, and gives each position a BaseCounter.
 * accumulate passes each qualifying read to the counters its alignment spans. alleleFrequencies
 * then emits one single-position region per counter with enough depth. load must run first, since
 * the per-region maps are null until then.
 */
package bd.nexus.mdbam;

import app.util.AppException;

import genome.model.ChromosomeInfo;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import genome.valregs.RegionFactory;

import htsjdk.samtools.SAMRecord;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

class SnpDepthCounter extends PileupCounter {

  private final int minMapQuality;

  private final ChromosomeInfo[] regions;

  /**
   * One map per chromosome index, keyed by one-based reference position and sorted so that a
   * read's span can be cut out with subMap.
   */
  private ArrayList<TreeMap<Integer, BaseCounter>> positionsByRegion = null;

  SnpDepthCounter(int minDepth, int minMapQuality, int minBaseQuality,
      ChromosomeInfo[] chromosomes) {
    super(minDepth, minBaseQuality);
    this.minMapQuality = minMapQuality;
    this.regions = chromosomes;
  }

  @Override
  void load(Path snpPath) {
    // Read the SNP positions (without alleles) for each region
    try (ObjectInputStream input = //
        new ObjectInputStream(new BufferedInputStream(Files.newInputStream(snpPath)))) {
      positionsByRegion = new ArrayList<>(regions.length);
      int nConflict = 0;
      // The counter only sets how many blocks are read; blocks are appended in file order, so
      // block k serves chromosome index k, and a file with fewer blocks ends in an AppException.
      for (int iRegion = regions.length; iRegion-- > 0;) {
        TreeMap<Integer, BaseCounter> positions = new TreeMap<>();
        positionsByRegion.add(positions);
        int n = input.readInt();
        for (int i = 0; i < n; i++) {
          final Integer p = input.readInt();
          final BaseCounter c = new BaseCounter();
          // A repeated position keeps the newer counter and is only tallied for the warning below.
          if (positions.put(p, c) != null) {
            nConflict++;
          }
        }
      }
      if (nConflict > 0) {
        System.err.println("Duplicate SNPs: " + nConflict);
      }
    } catch (IOException ex) {
      throw new AppException("Unable to read SNP positions: " + ex.getMessage());
    }
  }

  @Override
  boolean accumulate(SAMRecord read, int iRegion) {
    if (read.getReadUnmappedFlag() || read.isSecondaryOrSupplementary()
        || read.getMappingQuality() < minMapQuality) {
      return false;
    }
    boolean isIncluded = false;
    final TreeMap<Integer, BaseCounter> positions = positionsByRegion.get(iRegion);
    if (positions != null) {
      // Both ends are inclusive: a read aligned over 100..150 reaches SNPs at 100 and at 150.
      SortedMap<Integer, BaseCounter> map = positions.subMap(read.getAlignmentStart(), true,
          read.getAlignmentEnd(), true);
      for (Map.Entry<Integer, BaseCounter> e : map.entrySet()) {
        if (e.getValue().countAt(e.getKey(), read)) {
          isIncluded = true;
        }
      }
    }
    return isIncluded;
  }

  /** Create list of region-based alternate-allele fractions. */
  @Override
  RegionList<Double> alleleFrequencies() {
    RegionCollection collection = SegmentStats.newList();
    // Alternate the allele to which each successive frequency refers
    boolean isRef = false;
    for (int iRegion = 0; iRegion < positionsByRegion.size(); iRegion++) {
      final TreeMap<Integer, BaseCounter> positions = positionsByRegion.get(iRegion);
      for (Map.Entry<Integer, BaseCounter> e : positions.entrySet()) {
        final int p = e.getKey();
        final BaseCounter c = e.getValue();
        Double f = c.minorFrequency();
        if (f != null) {
          if (isRef) {
            f = 1.0 - f;
          }
          collection.add(RegionFactory.createRegion(iRegion, p, p, f));
          isRef = !isRef;
        }
      }
    }
    return collection.build();
  }

}
