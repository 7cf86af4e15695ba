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
import java.util.TreeMap;

public class ReadBinCounter extends AbstractScaledReader {

    private ArrayList<TreeMap<Integer, Bin>> binMaps = null;
    private ArrayList<Bin[][]> binGroups = null;

    ReadBinCounter(BuildSource config) {
        super(config);
    }

    /**
     * Builds, for each chromosome in config order, a map from bin start to bin and the bins of
     * each group. accept relies on this order through chromIndex. A chromosome with no reference
     * groups gets an empty map, and accept then skips its reads.
     */
    @Override
    public void load(Path referenceFile) {
        super.load(referenceFile);
        final ChromosomeInfo[] chromosomes = config.getChromosomes();
        binMaps = new ArrayList<>(chromosomes.length);
        binGroups = new ArrayList<>(chromosomes.length);
        for (ChromosomeInfo chr : chromosomes) {
            final ArrayList<BinStats> groups = reader.getBinGroups(chr.name);
            final int numGroups = groups == null ? 0 : groups.size();
            final TreeMap<Integer, Bin> binMap = new TreeMap<>();
            final Bin[][] binGroups = new Bin[numGroups][];
            this.binMaps.add(binMap);
            this.binGroups.add(binGroups);
            for (int i = 0; i < numGroups; i++) {
                final BinStats group = groups.get(i);
                final int numBins = group.getCount();
                final int[] binStarts = group.getStarts();
                final int[] binEnds = group.getEnds();
                final Bin[] bins = new Bin[numBins];
                for (int j = 0; j < numBins; j++) {
                    final int binStart = binStarts[j];
                    final int binEnd = binEnds[j];
                    // Reference counts in the first bin, for a group
                    final double referenceCount = j == 0 ? group.getScore() : 0d;
                    final Bin bin = new Bin(binStart, binEnd, referenceCount);

                    // Map each bin start to its bin
                    if (binMap.put(binStart, bin) != null) {
                        throw new AppException("Duplicate sample bin start (" + binStart + ")");
                    }
                    bins[j] = bin;
                }
                binGroups[i] = bins;
            }
        }
    }

    /**
     * Counts overlapping bases, not reads. Returns true only if the read overlaps at least one
     * bin.
     */
    @Override
    public boolean accept(SAMRecord samRecord, int chromIndex) {
        // Start off with the assumption that we will skip the read
        // So, now check if we should accept it
        boolean result = false;

        // Find the set of bins that we intersect
        TreeMap<Integer, Bin> binMap = binMaps.get(chromIndex);
        if (!binMap.isEmpty()) {
            final int recStart = samRecord.getAlignmentStart();
            final int recEnd = samRecord.getAlignmentEnd();

            // Clip the bounds to the observed bin starts (i.e., clip the search interval)
            // Define the search bounds (floor and higher of read bounds)
            Integer l = binMap.floorKey(recStart);  // l <= recStart
            if (l == null) {
                l = binMap.firstKey();
            }
            // The first start past the read end is excluded. When none exists, the last bin is
            // included so that it is still checked.
            Integer h = binMap.higherKey(recEnd); // h > recEnd
            boolean isLast;
            if (h == null) {
                h = binMap.lastKey();
                isLast = true;
            } else {
                // subMap(toKey, inclusive); the last key is excluded.
                isLast = false;
            }
            // Walk through bins that are (potentially) intersected by this read
            for (Map.Entry<Integer, Bin> entry : binMap.subMap(l, true, h, isLast).entrySet()) {
                final Bin bin = entry.getValue();
                final int binStart = bin.binStart;
                final int binEnd = bin.binEnd;
                if (binStart != entry.getKey()) {
                    throw new IllegalStateException("binStart != entry.getKey()");
                }
                // Coordinates are inclusive at both ends: read 100-150 and bin 140-200 overlap by
                // 11 bases.
                final int overlap = Math.min(recEnd, binEnd) - Math.max(recStart, binStart) + 1;
                if (overlap > 0) {
                    bin.addCount(overlap);
                    result = true;
                }
            }
        }
        return result;
    }


    private static class Bin {
        private final int binStart;
        private final int binEnd;
        private final double referenceCount;
        private long count = 0L;

        private Bin(int binStart, int binEnd, double referenceCount) {
            this.binStart = binStart;
            this.binEnd = binEnd;
            this.referenceCount = referenceCount;
        }

        private long getCount() {
            return count;
        }

        private void addCount(long val) {
            count += val;
        }
    }

    /**
     * Sums overlap bases over all bins. Throws when nothing overlapped, because every ratio would
     * then divide by zero.
     */
    private static double computeNormalization(int minimumBinWidth, BuildSource config, ArrayList<Bin[][]> binGroups) {
        // Total binned read overlap over all bins
        long totalMapped = 0L;
        for (Bin[][] gp : binGroups) {
            for (Bin[] bins : gp) {
                for (Bin bin : bins) {
                    totalMapped += bin.getCount();
                }
            }
        }
        if (totalMapped <= 0L) {
            throw new AppException("Unable to calculate normalization: sample has no binnable reads (" + totalMapped + ")");
        }
        // Scale by the minimum bin width and divide by the genome length
        return minimumBinWidth * totalMapped / config.getGenomeLength();
    }

    @Override
    public RegionList<Double> getCoverage() {
        final int w = regions.getMinimumBinWidth();
        final ChromosomeInfo[] chromosomes = config.getChromosomes();
        // Throws when the sample has no overlap in any bin.
        final double R = computeNormalization(w, config, binGroups);

        // Report the results
        final HashMap<String, double[]> valuesByChr = new HashMap<>(binGroups.size());
        for (int chrom = 0; chrom < chromosomes.length; chrom++) {
            final String chr = chromosomes[chrom].name;
            final Bin[][] chromSampleBinGroups = binGroups.get(chrom);
            final double[] chromValues = new double[chromSampleBinGroups.length];
            valuesByChr.put(chr, chromValues);
            for (int groupNdx = 0; groupNdx < chromSampleBinGroups.length; groupNdx++) {
                final Bin[] bins = chromSampleBinGroups[groupNdx];
                final Bin binC = bins[0];
                final double w_i = binC.referenceCount;
                // Add up the sample's read-count (well, intersection length counts) for this bin-group
                long O_i = binC.getCount();
                for (int j = 1; j < bins.length; j++) {
                    final Bin binJ = bins[j];
                    if (binJ.referenceCount != 0f) {
                        throw new AppException("Only first sample bin should have reference count");
                    }
                    O_i += binJ.getCount();
                }
                // A zero score would make the ratio below divide by zero.
                if (w_i == 0f) {
                    throw new AppException("Unexpected binGroup with median-count = 0");
                }

                // How high/low is the sample coverage relative to the reference median counts?
                final double exp_i = O_i / R / w_i;

                // Log2 ratio, with the ratio clamped from below
                if (exp_i < 0.03125d) {
                    chromValues[groupNdx] = Math.log(0.03125d) / LN_2;
                } else {
                    chromValues[groupNdx] = Math.log(exp_i) / LN_2;
                }
            }
        }
        computeScore(valuesByChr);
        return buildValues(chromosomes, reader, valuesByChr);
    }

}
