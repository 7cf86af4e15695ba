/*
 * Counts aligned read bases of one chromosome into BamBin bins and moves those bins to and from
 * data streams. Fixed bins lie on a grid whose size, and the count of bins made on it, are static
 * and so shared by every chromosome. Region bins come from a list or a stream and keep their
 * layout. Bins are appended in arrival order and sorted lazily by sortBins before any pass needing
 * position order. The cursor serves coordinate-sorted reads and findOverlapping, and is reset
 * whenever the bin list is rebuilt. consolidateAll and resizeBins affect all chromosomes at once.
 */
package nexus.io.bam;

import genome.model.RegionCollection;
import genome.valregs.Region;

import htsjdk.samtools.AlignmentBlock;
import htsjdk.samtools.SAMRecord;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The bins of one chromosome. With fixed bins the chromosome is cut into bins of the shared bin
 * size, created as reads arrive; the bin size doubles when the genome holds too many bins.
 * Otherwise the bins are the regions of a region file (or of a reference file) and stay as they
 * are. Each bin keeps one value per sample (see BamBin).
 */
public class RegionBins {

    /** Bin size automatic binning starts from. */
    private static final int INITIAL_BIN_SIZE = 1000;
    /** Bin margins are stored as shorts, so a bin may not grow past this size. */
    private static final int MAX_BIN_SIZE = 32000;
    /** Number of fixed bins over all chromosomes above which the bin size doubles. */
    private static final int MAX_TOTAL_BINS = 400000;

    /** Size of the fixed bins, shared by all chromosomes. */
    private static int binSize = INITIAL_BIN_SIZE;
    /** Number of fixed bins created over all chromosomes since the last consolidation. */
    private static int totalBins = 0;

    /**
     * Fixed when the object is made; decides whether addRecord uses the grid or the region search.
     */
    private final boolean fixed;
    /**
     * Sorted by start only while sorted is true, which is why every pass needing order calls
     * sortBins first.
     */
    private final ArrayList<BamBin> bins = new ArrayList<BamBin>();
    /** Fixed bins by their grid index (start / binSize). */
    private final Map<Integer, BamBin> grid = new HashMap<Integer, BamBin>();
    /**
     * Cleared whenever a bin may have been appended out of order, so the next sortBins call sorts
     * the list once.
     */
    private boolean sorted = true;
    /**
     * Index of the first bin that may still overlap the next coordinate-sorted block or region;
     * every bin before it ends at or before an earlier start.
     */
    private int cursor = 0;

    /**
     * Fixed bins, or (when false) regions taken from a file read later.
     */
    public RegionBins(boolean fixedBins) {
        this.fixed = fixedBins;
    }

    /**
     * One bin per region; each region is a start and an inclusive end.
     */
    public RegionBins(List<int[]> regions) {
        this.fixed = false;
        for (int[] region : regions) {
            bins.add(new BamBin(region));
        }
        // Regions may come in any order, so sorting waits for their first use.
        sorted = false;
    }

    public static int getBinSize() {
        return binSize;
    }

    /**
     * Starts automatic binning over: the next file is binned from the initial bin size.
     */
    public static void consolidateAll() {
        binSize = INITIAL_BIN_SIZE;
        totalBins = 0;
    }

    /**
     * Doubles the bin size of all chromosomes when they hold too many bins, as long as the bins
     * stay within the largest size.
     */
    public static void resizeIfNeeded(Map<Integer, RegionBins> chromosomeMap) {
        // With these limits the size doubles from 1000 through 2000, 4000, 8000 and 16000 to
        // 32000; doubling to 64000 fails the check, so growth stops at 32000 even if totalBins
        // stays high.
        if (totalBins > MAX_TOTAL_BINS && binSize * 2 <= MAX_BIN_SIZE) {
            resizeBins(binSize * 2, chromosomeMap);
        }
    }

    /**
     * Moves the fixed bins of all chromosomes onto the grid of the new size, which must be a
     * multiple of the current one; bins falling into the same new bin are added up.
     */
    public static void resizeBins(int newBinSize, Map<Integer, RegionBins> chromosomeMap) {
        binSize = newBinSize;
        // totalBins is recounted from the merged bins, so it reflects the new, coarser grid.
        totalBins = 0;
        for (RegionBins bins : chromosomeMap.values()) {
            if (bins.fixed) {
                bins.regrid(newBinSize);
                totalBins += bins.bins.size();
            }
        }
    }

    private void regrid(int newBinSize) {
        sortBins();
        ArrayList<BamBin> merged = new ArrayList<BamBin>();
        grid.clear();
        BamBin target = null;
        int targetIndex = -1;
        for (BamBin bin : bins) {
            // Bins are visited in start order, so bins that map to the same new index are
            // adjacent. For example, going from 1000 to 2000, bins at 4000 and 5000 both get index
            // 2, and the second is absorbed into the first.
            int index = bin.start / newBinSize;
            if (target != null && index == targetIndex) {
                target.absorb(bin);
            } else {
                // The first bin of each new index becomes the target and is moved onto the new
                // grid before later bins join it.
                bin.shift(index, newBinSize);
                target = bin;
                targetIndex = index;
                merged.add(bin);
                grid.put(index, bin);
            }
        }
        bins.clear();
        bins.addAll(merged);
        // The list was rebuilt, so any old cursor position is stale.
        cursor = 0;
    }

    /**
     * Clears the counts for the next file. Fixed bins are dropped, so the next file builds its
     * own; region bins keep their layout.
     */
    public void reset(boolean fixedBins) {
        // Fixed bins are dropped, since the next file may use another bin size and cover other
        // positions.
        if (fixedBins) {
            bins.clear();
            grid.clear();
        } else {
            for (int i = 0; i < bins.size(); i++) {
                BamBin bin = bins.get(i);
                // getEnd is used as an exclusive end throughout this class, so subtracting 1 gives
                // the inclusive end that the region constructor takes.
                bins.set(i, new BamBin(new int[] {bin.start, bin.getEnd() - 1}));
            }
        }
        cursor = 0;
    }

    public void resetCursor() {
        cursor = 0;
    }

    private void sortBins() {
        if (!sorted) {
            Collections.sort(bins);
            sorted = true;
        }
    }

    /**
     * Adds the aligned bases of the read to the bins they fall in.
     *
     * @return 1 when the read reached a bin, else 0
     */
    public int addRecord(SAMRecord record, boolean coordinateSorted) {
        boolean counted = false;
        for (AlignmentBlock block : record.getAlignmentBlocks()) {
            int blockStart = block.getReferenceStart();
            // The inclusive end is the start plus the length minus 1; for example, start 101 and
            // length 50 end at 150.
            int blockEnd = blockStart + block.getLength() - 1;
            if (fixed) {
                // |= rather than || so that every block is counted even after an earlier one
                // succeeded; blocks are handled separately, so gaps between them add nothing.
                counted |= addToGrid(blockStart, blockEnd);
            } else {
                counted |= addToRegions(blockStart, blockEnd, coordinateSorted);
            }
        }
        return counted ? 1 : 0;
    }

    private boolean addToGrid(int blockStart, int blockEnd) {
        int position = blockStart;
        while (position <= blockEnd) {
            // Each pass finds the grid bin of the current position, creating it on first touch,
            // and advances by what takeCount returns, so a block crossing a bin edge reaches every
            // bin it spans.
            int index = position / binSize;
            BamBin bin = grid.get(index);
            if (bin == null) {
                bin = new BamBin(position, binSize, 0);
                // A new bin that sorts before the last one clears sorted, for example when
                // unsorted input touches bin 5 before bin 3.
                if (!bins.isEmpty() && bins.get(bins.size() - 1).compareTo(bin) > 0) {
                    sorted = false;
                }
                bins.add(bin);
                grid.put(index, bin);
                totalBins++;
            }
            position += bin.takeCount(position, blockEnd);
        }
        // Fixed bins are created on demand, so every block lands in one.
        return true;
    }

    private boolean addToRegions(int blockStart, int blockEnd, boolean coordinateSorted) {
        sortBins();
        int first;
        if (coordinateSorted) {
            // Reads come in order, so bins ending before this read are never needed again.
            while (cursor < bins.size() && bins.get(cursor).getEnd() <= blockStart) {
                cursor++;
            }
            first = cursor;
        } else {
            // Unsorted input cannot use the cursor, so each block binary-searches for its first
            // bin.
            first = firstEndingAfter(blockStart);
        }
        boolean counted = false;
        // Bins are sorted by start, so the scan stops at the first bin starting after the block.
        for (int i = first; i < bins.size() && bins.get(i).start <= blockEnd; i++) {
            BamBin bin = bins.get(i);
            // Clips the block to the bin's half-open extent; for example, a bin from 100 with end
            // 200 and a block from 150 to 260 count 150 to 199.
            if (bin.getEnd() > blockStart) {
                bin.takeCount(Math.max(blockStart, bin.start), Math.min(blockEnd, bin.getEnd() - 1));
                counted = true;
            }
        }
        return counted;
    }

    /**
     * Index of the first bin that ends after the position, by binary search.
     */
    private int firstEndingAfter(int position) {
        // Returns bins.size() when every bin ends at or before the position; the search assumes
        // that ends rise along with starts.
        int low = 0;
        int high = bins.size();
        while (low < high) {
            // The unsigned shift keeps the midpoint non-negative even if low + high overflows int.
            int middle = (low + high) >>> 1;
            if (bins.get(middle).getEnd() <= position) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }

    /**
     * Writes the bin count, then each bin with its value at the index. Trimmed bins carry their
     * uncovered margins instead of their length.
     */
    public void writeBins(DataOutputStream out, int index, boolean trim) throws IOException {
        // Sorting first makes the stream list bins in position order.
        sortBins();
        out.writeInt(bins.size());
        for (BamBin bin : bins) {
            bin.writeBin(out, index, trim);
        }
    }

    /**
     * Writes the bin count, then start, end and log2 ratio of the value at the index to the bin's
     * median for each bin.
     */
    public void writeCounts(DataOutputStream out, int index) throws IOException {
        sortBins();
        out.writeInt(bins.size());
        for (BamBin bin : bins) {
            bin.writeRatio(out, index);
        }
    }

    /**
     * Reads one sample's trimmed fixed bins of the given size into the bins of the shared size,
     * which is the same or a multiple of it.
     */
    public void readBins(DataInputStream in, int fileBinSize, int sampleIndex, int numSamples) throws IOException {
        for (int count = in.readInt(); count > 0; --count) {
            int start = in.readInt();
            short leftMargin = in.readShort();
            short rightMargin = in.readShort();
            float value = in.readFloat();
            // Each file bin is keyed by its start on the current grid. With a shared size of 2000
            // and a file size of 1000, bins at 4000 and 5000 both go to index 2, where addValue
            // combines them.
            int index = start / binSize;
            BamBin bin = grid.get(index);
            if (bin == null) {
                bin = new BamBin(start, binSize, numSamples);
                bins.add(bin);
                grid.put(index, bin);
                // Samples may add bins in any order, so sorting is left to the next sortBins.
                sorted = false;
            }
            bin.addValue(sampleIndex, value, start, fileBinSize, leftMargin, rightMargin);
        }
    }

    /**
     * Reads one sample's region bins (start, length, value). The first sample read sets the bins;
     * later ones must list the same bins in the same order.
     *
     * @return null, or a message naming the first bin that does not match
     */
    public String readSample(DataInputStream in, int sampleIndex, int numSamples) throws IOException {
        sortBins();
        // An empty list means this is the first sample for the chromosome, and its regions define
        // the bins.
        boolean create = bins.isEmpty();
        String error = null;
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            int start = in.readInt();
            int length = in.readInt();
            float value = in.readFloat();
            if (create) {
                BamBin bin = new BamBin(start, length, numSamples, false);
                bin.setValue(sampleIndex, value);
                bins.add(bin);
            } else if (i < bins.size() && bins.get(i).matches(start, length)) {
                bins.get(i).setValue(sampleIndex, value);
            } else if (error == null) {
                // The rest is still read so the stream stays at the next chromosome.
                error = "region start=" + start + " length=" + length + " does not match the other files";
            }
        }
        // Checked only when every listed region matched, so a shorter or longer list is still
        // caught after an otherwise clean pass.
        if (error == null && !create && count != bins.size()) {
            error = "has " + count + " regions where the other files have " + bins.size();
        }
        // Bins created here were appended in stream order, so sorting is forced before the next
        // use.
        sorted = false;
        return error;
    }

    /**
     * Reads a sample's depth bins into these bins at the sample index. Fixed depth bins (a bin
     * size above 0) are spread over the bins their covered part overlaps, in proportion to the
     * overlap; region depth bins must match a bin exactly.
     */
    public void readDepths(DataInputStream in, int fileBinSize, int sampleIndex) throws IOException {
        sortBins();
        for (int count = in.readInt(); count > 0; --count) {
            int start = in.readInt();
            int coveredStart;
            int coveredEnd;
            if (fileBinSize > 0) {
                short leftMargin = in.readShort();
                short rightMargin = in.readShort();
                // The margins trim the file bin to its covered part; for example, start 5000, size
                // 1000 and margins 100 and 200 give 5100 up to 5800, exclusive.
                coveredStart = start + leftMargin;
                coveredEnd = start + fileBinSize - rightMargin;
            } else {
                coveredStart = start;
                // Region depth bins carry a length instead of margins, so the end is the start
                // plus that length.
                coveredEnd = start + in.readInt();
            }
            float value = in.readFloat();
            if (fileBinSize > 0) {
                int coveredLength = coveredEnd - coveredStart;
                for (int i = firstEndingAfter(coveredStart); i < bins.size() && bins.get(i).start < coveredEnd; i++) {
                    BamBin bin = bins.get(i);
                    // The value is split by overlap share. Covered 5100 to 5800 (700 bases) over
                    // bins 5000 to 5500 and 5500 to 6000 gives them 400/700 and 300/700 of the
                    // value.
                    int overlap = Math.min(coveredEnd, bin.getEnd()) - Math.max(coveredStart, bin.start);
                    // A zero covered length would divide by zero, so such a depth bin adds
                    // nothing.
                    if (overlap > 0 && coveredLength > 0) {
                        bin.addToBin(sampleIndex, value * overlap / coveredLength);
                    }
                }
            } else {
                int i = firstEndingAfter(coveredStart);
                // A region depth bin goes only to a bin with exactly the same start and length;
                // any other is dropped without notice.
                if (i < bins.size() && bins.get(i).matches(coveredStart, coveredEnd - coveredStart)) {
                    bins.get(i).setValue(sampleIndex, value);
                }
            }
        }
    }

    /**
     * Normalizes the bins by the samples' read counts and keeps those with enough coverage in
     * enough samples; fixed bins are first trimmed to their covered part.
     *
     * @param minCoverage mean depth below which a sample's bin is unresolved
     * @param minFraction share of samples that must be resolved
     * @param normBins    receives the bins kept
     * @return false when no bin is kept
     */
    public boolean filterBins(int[] numSampleReads, double minCoverage, double minFraction,
            List<BamBin> normBins, boolean fixedBins) {
        sortBins();
        ArrayList<BamBin> kept = new ArrayList<BamBin>();
        for (BamBin bin : bins) {
            if (fixedBins) {
                bin.collapse();
            }
            // minFraction becomes a sample count; for example, 0.5 with 10 samples needs 5
            // resolved samples.
            if (bin.filterBins(numSampleReads, minCoverage, minFraction * numSampleReads.length)) {
                kept.add(bin);
            }
        }
        bins.clear();
        bins.addAll(kept);
        // The grid is cleared rather than rebuilt from the kept bins.
        grid.clear();
        cursor = 0;
        // Trimming can reorder bins of equal start.
        sorted = false;
        // Kept bins are shared, not copied, with normBins, so later changes to them show in both.
        normBins.addAll(kept);
        return !kept.isEmpty();
    }

    /**
     * Adds a region per bin, on the given chromosome, whose value is the bin's value at the
     * current index (see BamBin.setCurrentIndex).
     */
    public void collectValues(RegionCollection collection, int chrIndex) {
        sortBins();
        for (BamBin bin : bins) {
            collection.add(bin.asRegion(chrIndex));
        }
    }

    /**
     * The first bin from the cursor on that overlaps the region, or null. The cursor moves past
     * the bins that end before the region, so regions must come in position order.
     */
    public BamBin findOverlapping(Region region) {
        sortBins();
        double start = region.getStart();
        double end = region.getEnd();
        // Bins ending at or before the region's start are passed for good, which is why regions
        // must come in order; resetCursor starts a new pass.
        while (cursor < bins.size() && bins.get(cursor).getEnd() <= start) {
            cursor++;
        }
        // The bin at the cursor already ends past the region's start, so it overlaps when it
        // starts at or before the region's end.
        if (cursor < bins.size() && bins.get(cursor).start <= end) {
            return bins.get(cursor);
        }
        return null;
    }
}
