/*
 * Counts aligned bases per bin from a stream of BAM records and checks the sort order as it goes.
 * accept requires each contig's records to arrive in one run, with starts that never decrease, and
 * restarts the cursor at each contig change. BinIterator turns the contig's bin groups into one
 * position-ordered stream, and BinCursor keeps a linked window of the bins later records can still
 * reach. BinSpan adds each record's inclusive overlap to its bin, and accept reports whether the
 * record touched any bin.
 */
package bd.nexus.bam;

import nexus.data.BuildSource;
import app.util.AppException;

import htsjdk.samtools.SAMRecord;

import java.util.ArrayList;
import java.util.Iterator;

class SortedBinFilter extends DepthCollector {

    private class SortOrderCheck {
        private String errorPrefix = null;
        private int lastPosition = 0;

        void setContig (String chromName) {
            this.errorPrefix = "BAM file is not properly sorted on '" + chromName;
            this.lastPosition = 0;
        }
        private void checkPosition (int position) {
            if (position < lastPosition) {
                String msg = errorPrefix + "' (" + position + " < " + lastPosition + ")";
                throw new AppException (msg);
            }
            lastPosition = position;
        }
    }

    private class BinCursor {
        private BinIterator binIterator = null;
        private BinSpan head = null;
        private BinSpan tail = null;

        private void reset (BinIterator iter) {
            this.binIterator = iter;
            head = null;
            tail = null;
        }
        private boolean markRange (int start, int end) {
            boolean matched = false;
            BinSpan span;
            // Records arrive by start, so a span ending before this start can never be hit again
            // and leaves the head for good.
            for (span = head; span != null && span.spanEnd < start; span = head = span.next)
                ;   // Drops spans ending before the record start from the head of the list
            if (head == null) {
                tail = null;
            }
            while (span != null && span.spanStart <= end) {
                if (span.countOverlap(start, end))
                    matched = true;
                span = span.next;
            }
            // Only when the whole window was passed can the record reach unloaded bins; bins are
            // appended until one ends past the record end or none remain. For example, with bins
            // 1_100, 101_200 and 201_300 and record 150_250, 101_200 gets 51, 201_300 gets 50, and
            // loading stops.
            if (span == null) {
                // We ran out of list, so more bins may need to be added
                while (binIterator.hasNext()  &&  (tail == null || tail.spanEnd <= end)) {
                    // Haven't added anything new yet, or current record reaches the end of the last bin
                    BinSpan added = new BinSpan (binIterator.next());
                    if (tail == null) {
                        tail = head = added;
                    } else {
                        tail.next = added;
                        tail = added;
                    }
                    if (added.countOverlap (start, end)) {
                        matched = true;
                    }
                }
            }
            return matched;
        }
    }

    private class BinIterator implements Iterator<Region> {

        private final ArrayList<Bin> groups;
        private int groupIndex;
        private int binIndex;
        private Region[] currentBins;
        private int lastEnd;

        BinIterator (ArrayList<Bin> groups) {
            this.groups = groups;
            this.groupIndex = 0;
            this.binIndex = 0;
            this.currentBins = (groupIndex < groups.size()) ? groups.get(groupIndex).getRegions() : null;
            lastEnd = 0;
        }

        @Override
        public boolean hasNext() {
            return currentBins != null;
        }

        @Override
        public Region next() {
            Region bin = currentBins[binIndex++];
            // Bins must be strictly increasing and non-overlapping across all groups, so 100_150
            // after 1_100 aborts.
            if (lastEnd >= bin.getStart()) {
                String msg = "Bins are not sorted by position: "
                    + lastEnd + " >= " + bin.getStart();
                throw new AppException (msg);
            }
            lastEnd = bin.getEnd();
            if (binIndex >= currentBins.length) {
                ++groupIndex;
                binIndex = 0;
                if (groupIndex < groups.size())
                    currentBins = groups.get(groupIndex).getRegions();
                else
                    currentBins = null;
            }
            return bin;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException ("Not expecting to remove any bin-groups");
        }
    }

    private class BinSpan {
        private final Region bin;
        private final int spanStart;
        private final int spanEnd;
        private BinSpan next = null;

        private BinSpan (Region bin) {
            this.bin = bin;
            this.spanStart = bin.getStart();
            this.spanEnd = bin.getEnd();
        }
        boolean countOverlap (int start, int end) {
            boolean match = false;
            // Gives the inclusive overlap length: bin 101_200 and record 150_250 give 200 − 150 +
            // 1 = 51, and a result of zero or less means no contact.
            int count = Math.min(end, spanEnd) - Math.max(start, spanStart) + 1;
            if (count > 0) {
                bin.addCount (count);
                match = true;
            }
            return match;
        }
    }

    private final BinCursor binCursor = new BinCursor();
    private final SortOrderCheck sortCheck = new SortOrderCheck();
    private boolean[] contigDone;
    private int currentContig = -1;

    SortedBinFilter (BuildSource build, BinGroups binGroups, SystematicCorrector corrector) {
        super (build, binGroups, corrector);
        this.contigDone = new boolean [bins.length];
    }
    @Override
    public boolean accept (SAMRecord rec, int recContigId) {
        String recContigName = bins[recContigId].name;
        if (recContigId != currentContig) {
            // A contig already left behind showing up again means its records were split into
            // separate runs.
            if (contigDone[recContigId])
                throw new AppException ("BAM file is not properly sorted"
                    + " (" + recContigName + " is not contiguous)");
            if (currentContig != -1)
                contigDone[currentContig] = true;
            currentContig = recContigId;
            // A new contig gets a fresh iterator over its own bin groups and an empty window, and
            // the start check restarts from 0.
            binCursor.reset (new BinIterator(depths.getGroup(recContigId)));
            sortCheck.setContig (recContigName);
        }
        // SAMRecord alignment positions are 1-based and inclusive, matching the bin coordinates
        // countOverlap uses.
        int start = rec.getAlignmentStart();
        int end = rec.getAlignmentEnd();
        sortCheck.checkPosition (start);
        return binCursor.markRange (start, end);
    }
}
