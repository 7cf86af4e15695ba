/*
 * Collects BED intervals for each chromosome of a reference build and prepares them for binning.
 * readRegions fills one list per chromosome. clipToChromosomes swaps inverted bounds and trims or
 * drops out-of-range intervals, sortRegions orders each list, and mergeOverlaps folds overlapping
 * or touching neighbours together; toBoundsMap then flattens the result to int arrays. All these
 * steps edit the shared lists in place, and mergeOverlaps only gives a correct result after
 * sortRegions has run. Every oddity met along the way goes through one Reporter, which also aborts
 * with an AppException once too many warnings pile up.
 */
package bd.nexus.bam;

import genome.model.ChromosomeInfo;
import bd.nexus.mdbam.BamHeaders;
import app.util.AppException;

import htsjdk.tribble.TribbleException;
import htsjdk.tribble.bed.BEDCodec;
import htsjdk.tribble.bed.BEDFeature;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

class BinnableRegions {

    /**
     * One Reporter serves every step, so the warning limit counts warnings from reading, clipping
     * and merging together.
     */
    private final Reporter reporter;
    /**
     * Holds one list per chromosome of the build. readRegions only appends to lists already here,
     * so the constructor fixes the key set.
     */
    private final HashMap<String,ArrayList<BedRegion>> regions;
    /**
     * Holds each chromosome's maxEnd, the upper clipping bound. It has the same keys as regions,
     * which lets clipToChromosomes unbox the lookup without a null check.
     */
    private final HashMap<String,Integer> chromosomeLengths;

    /**
    <p>Create object capable of reading raw bed regions and preparing them for binning.
    @param chromosomes Chromosomes from reference build to init regions table.
    @param bedDescription Description of source to be included in diagnostic messages.
    */
    BinnableRegions (ChromosomeInfo[] chromosomes, String bedDescription) {
        this.reporter = new Reporter (bedDescription);
        this.regions = new HashMap<String,ArrayList<BedRegion>>(chromosomes.length);
        this.chromosomeLengths = new HashMap<String,Integer>(chromosomes.length);
        for (ChromosomeInfo chrom : chromosomes) {
            // put returns the earlier list when a name repeats, which is how a duplicate
            // chromosome is caught.
            if (regions.put(chrom.name, new ArrayList<BedRegion>()) != null)
                throw new IllegalStateException("Duplicate chromosome ("+chrom.name+")");
            // Clipping always uses 1 as the lower bound, so only chromosomes starting at 0 or 1
            // are accepted.
            if (chrom.minStart != 0  &&  chrom.minStart != 1)
                throw new IllegalStateException("Unexpected minStart=" + chrom.minStart
                        + " ("+chrom.name+")");
            if (chromosomeLengths.put(chrom.name, chrom.maxEnd) != null)
                throw new IllegalStateException("Duplicate chromosome ("+chrom.name+")");
        }
    }

    /**
    <p>Read raw binnable regions file.
    <p>Lines on unrecognized chromosomes are ignored with a warning.
    @param bedStream Input bedfile.
    */
    void readRegions (InputStream bedStream) {
        BEDCodec codec = new BEDCodec();
        try (BufferedReader reader = new BufferedReader (new InputStreamReader(bedStream, StandardCharsets.ISO_8859_1))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // decode returns null for blank, header and comment lines, and those are skipped.
                // The codec reports starts 1-based, so the BED line 'chr1 0 100' gives start 1,
                // end 100.
                BEDFeature feature = codec.decode(line);
                if (feature != null) {
                    String chrom = feature.getContig();
                    int start = feature.getStart();
                    int end = feature.getEnd();
                    // Names go through prefixChr before lookup, and chrMT is folded into chrM so
                    // both spellings share one list.
                    chrom = BamHeaders.prefixChr (chrom);
                    if (chrom.equals("chrMT"))
                        chrom = "chrM";

                    ArrayList<BedRegion> list = regions.get (chrom);
                    // A chromosome absent from the build is not fatal: the line is dropped with a
                    // warning, which still counts toward the Reporter's limit.
                    if (list == null) {
                        String msg = "ignoring line: unrecognized chromosome: "
                            + chrom + " (" + feature.getDescription() + ")";
                        reporter.warn (Reporter.WarningKind.UNMATCHED_CHROMOSOME, msg);
                    } else {
                        list.add (new BedRegion(start, end));
                    }
                }
            }
        } catch (IOException ioe) {
            throw new AppException ("Unable to read binable regions input stream: " + ioe.getMessage());
        } catch (TribbleException.MalformedFeatureFile mf) {
            throw new AppException ("HTSJDK library could not parse BED file ("
                + mf.getMessage() + ")");
        } catch (TribbleException te) {
            throw new AppException ("HTSJDK library could not read BED file ("
                    + te.getMessage() + ")");
        }
    }

    /**
    <p>Clip regions at chromosome boundaries, and discard regions that lie wholly outside
    of the chromosome boundary.
    */
    void clipToChromosomes() {
        for (Map.Entry<String,ArrayList<BedRegion>> e : regions.entrySet()) {
            String chrom = e.getKey();
            ArrayList<BedRegion> list = e.getValue();
            // Positions are 1-based and inclusive, so the valid range is 1..maxEnd whichever
            // minStart the build reported.
            int minStart = 1;
            int maxEnd = chromosomeLengths.get(chrom);
            Iterator<BedRegion> iter = list.iterator();
            while (iter.hasNext()) {
                BedRegion r = iter.next();
                // Inverted bounds are swapped before the range tests. The message prints
                // r.end_r.start after the swap, which shows the original order.
                if (r.start > r.end) {
                    int tmp = r.start;
                    r.start = r.end;
                    r.end = tmp;
                    String msg = "inverting region start/end: "
                        + chrom + ": "
                        + r.end + "_" + r.start
                        + " => " + r.start + "_" + r.end;
                    reporter.warn (Reporter.WarningKind.REGION_INVERTED, msg);
                }
                // A region is dropped only when none of its positions fall inside 1..maxEnd; for
                // example, with maxEnd 1000, 1200_1300 is discarded.
                if (r.start > maxEnd  ||  r.end < minStart) {
                    iter.remove();
                    String msg = "discarding region: completely outside of chromosome: "
                        + chrom + ": "
                        + r.start + "_" + r.end
                        + " outside of " + minStart + "_" + maxEnd;
                    reporter.warn (Reporter.WarningKind.REGION_OUTSIDE, msg);
                }
                // Regions lying partly outside are trimmed in place: with maxEnd 1000, 950_1200
                // becomes 950_1000 and 0_10 becomes 1_10.
                if (r.start < minStart  ||  r.end > maxEnd) {
                    int origStart = r.start;
                    int origEnd = r.end;
                    if (r.start < minStart)
                        r.start = minStart;
                    if (r.end > maxEnd)
                        r.end = maxEnd;
                    String msg = "clipping region bounds: "
                        + chrom + ": "
                        + origStart + "_" + origEnd
                        + " => " + r.start + "_" + r.end;
                    reporter.warn (Reporter.WarningKind.REGION_CLIPPED, msg);
                }
            }
        }
    }

    /**
    <p>Sort each chromosome's regions by start, then end position, per {@link BedRegion#compareTo}.
    */
    void sortRegions() {
        for (ArrayList<BedRegion> list : regions.values())
            Collections.sort(list);
    }
    /**
    <p>Merge overlapping regions.  Expects regions to be sorted (i.e. assumes we don't have to
    scan the whole list for overlaps).
    */
    void mergeOverlaps() {
        for (Map.Entry<String,ArrayList<BedRegion>> e : regions.entrySet()) {
            String chrom = e.getKey();
            Iterator<BedRegion> iter = e.getValue().iterator();
            if (iter.hasNext()) {
                BedRegion r1 = iter.next();
                // r1 is the last region kept; each later r2 either merges into it or becomes the
                // new r1.
                while (iter.hasNext()) {
                    BedRegion r2 = iter.next();
                    // Touching regions merge as well as overlapping ones because positions are
                    // inclusive. For example, 1_100 and 101_200 give 1_200, while 1_100 and
                    // 102_200 stay apart.
                    boolean merge = r2.start <= r1.end + 1;
                    if (merge) {
                        // Removing through the iterator keeps it valid. r1 stays the same object,
                        // so later regions can go on extending it.
                        iter.remove();
                        int origEnd = r1.end;
                        // max is needed because a sorted r2 may lie wholly inside r1; for example,
                        // 1_500 plus 10_20 keeps end 500.
                        r1.end = Math.max (r2.end, r1.end);
                        String msg = "merging region: "
                            + chrom + ": "
                            + r2.start + "_" + r2.end
                            + " + " + r1.start + "_" + origEnd
                            + " => " + r1.start + "_" + r1.end;
                        reporter.warn (Reporter.WarningKind.REGION_OVERLAP, msg);
                    } else {
                        r1 = r2;
                    }
                }
            }
        }
    }
    /**
    <p>Convert regions from our map-of-arraylists-of-{@link BedRegion} to a map-of-int[].
    Chromosomes without regions are left out.
    @return Map from chromosome name to an array of alternating start, end positions
        on that chromosome.
    */
    HashMap<String,int[]> toBoundsMap() {
        HashMap<String,int[]> map = new HashMap<String,int[]>(regions.size());
        for (Map.Entry<String,ArrayList<BedRegion>> e : regions.entrySet()) {
            String chrom = e.getKey();
            ArrayList<BedRegion> list = e.getValue();
            // Chromosomes whose list ended up empty get no key, so callers must read a missing key
            // as "no regions".
            if (!list.isEmpty()) {
                // The array has two slots per region: regions 10_20 and 30_40 give {10, 20, 30,
                // 40}.
                int[] bounds = new int [2 * list.size()];
                int i = 0;
                for (BedRegion r : list) {
                    bounds[i++] = r.start;
                    bounds[i++] = r.end;
                }
                if (map.put(chrom, bounds) != null)
                    throw new IllegalStateException("Duplicate chromosome ("+chrom+")");
            }
        }
        return map;
    }

    /**
    <p>Return the kinds of warnings logged while reading or manipulating regions.
    @return Warnings described in human-readable format.
    */
    List<String> getWarnings() {
        return reporter.describeWarnings();
    }

    /**
     * Fields are mutable so that swapping, clipping and merging can edit regions inside their
     * lists.
     */
    private static class BedRegion implements Comparable<BedRegion> {
        private int start;
        private int end;

        private BedRegion (int start, int end) {
            this.start = start;
            this.end = end;
        }
        @Override
        public int compareTo (BedRegion other) {
            int cmp = this.start - other.start;
            if (cmp == 0)
                cmp = this.end - other.end;
            return cmp;
        }
    }

    private static class Reporter {
        private static final String PREFIX = "Binnable regions (";
        private static final int MAX_WARNINGS = 100;

        private enum WarningKind {
            UNMATCHED_CHROMOSOME ("unrecognized chromosome"),
            REGION_INVERTED ("region start greater thant end"),
            REGION_OUTSIDE ("region outside of chromosome bounds"),
            REGION_CLIPPED ("region clipped to chromosome bounds"),
            REGION_OVERLAP ("overlapping regions merged");

            private final String description;
            WarningKind (String description) {
                this.description = "binnable-regions: " + description;
            }
        }

        /**
         * The logger is named after Reporter's package, so every warning goes to that one
         * package-level logger.
         */
        private final Logger logger = Logger.getLogger (getClass().getPackage().getName());

        private final EnumSet<WarningKind> seenWarnings = EnumSet.noneOf (WarningKind.class);
        private final String name;
        /**
         * Counts all warnings of every kind made through this Reporter.
         */
        private int warningCount = 0;

        Reporter (String name) {
            this.name = name;
        }
        private void warn (WarningKind kind, String text) {
            // The message is logged before the limit check, so the warning that triggers the abort
            // is still recorded.
            logger.log (Level.INFO, PREFIX + name + "): " + text);
            seenWarnings.add (kind);
            // The post-increment compares the count from before this warning. The first 101
            // warnings pass, and the 102nd, seeing 101 > 100, throws.
            if (warningCount++ > MAX_WARNINGS) {
                throw new AppException (PREFIX + name + "): "
                    + "exceeded maximum (" + MAX_WARNINGS + ") warnings: failed to create reference");
            }
        }
        private List<String> describeWarnings() {
            ArrayList<String> list = new ArrayList<String>(seenWarnings.size());
            // Walking values() rather than the set lists the kinds in declaration order, each only
            // once however often it fired.
            for (WarningKind k : WarningKind.values()) {
                if (seenWarnings.contains(k))
                    list.add (k.description);
            }
            return list;
        }
    }
}
