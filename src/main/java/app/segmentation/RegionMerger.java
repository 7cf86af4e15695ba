package app.segmentation;

import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.model.SegmentStats;
import genome.model.RegionList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Merges a list of regions into a list of non-overlapping genomic regions.
 */
public class RegionMerger {
    /**
     * Merge a set of regions.
     *
     * Aggregates regions into larger intervals without overlap.
     *
     * @param regions a list of intervals, possibly overlapping, that should be
     *                merged.
     * @return a list of non-overlapping intervals.
     */
    public static ArrayList<GenomicRange> mergeRegions(RegionList<Region> regions) {
        ArrayList<GenomicRange> ranges = new ArrayList<GenomicRange>(regions.size());

        // Without this, the empty input would fail at regionArr[0].
        if (regions.size() == 0) {
            return ranges;
        }

        Region[] regionArr = SegmentStats.toArray(regions);
        // After sorting by start, each region need only be compared with the current merged span.
        Arrays.sort(regionArr, new Comparator<Region>() {
            @Override
            public int compare(Region o1, Region o2) {
                return Double.compare(o1.getStart(), o2.getStart());
            }
        });

        double curStart = regionArr[0].getStart();
        double curStop = regionArr[0].getEnd();

        for (int i = 1; i < regionArr.length; i++) {
            // Touching regions merge too, e.g. [0,5] and [5,8] become [0,8].
            if (regionArr[i].getStart() <= curStop) {
                // That is, this region overlaps or touches the current region set
                // Just extend the current
                if (curStop < regionArr[i].getEnd()) {
                    curStop = regionArr[i].getEnd();
                }
            }
            else {
                // This is a new, distinct region.
                // Save the old one
                ranges.add(new GenomicRange(-1, curStart, curStop));

                curStart = regionArr[i].getStart();
                curStop = regionArr[i].getEnd();
            }
        }

        // Save the current range after going through all regions in order
        ranges.add(new GenomicRange(-1, curStart, curStop));
        // Ranges are in ascending start order and never overlap.
        return ranges;
    }

}
