/*
 * Writes the GC fraction of the reference bases covered by each bin into one slot of that bin's
 * values. The slot is the position of GCSUBBINS in the word list, and hasMore reports false when
 * that word is absent.
 */
package bd.nexus.bam;

import java.util.ArrayList;

class GcSubbinCounter implements ChunkVisitor {

    private static final int NO_INDEX = -1;

    private static class GcCounts {
        int gcCount;
        int atCount;
        int otherCount;
        private void reset() {
            this.gcCount = 0;
            this.atCount = 0;
            this.otherCount = 0;
        }
        private void countBase (byte b) {
            switch (b) {
            case 'C':
            case 'c':
            case 'G':
            case 'g':
                ++this.gcCount;
                break;
            case 'A':
            case 'a':
            case 'T':
            case 't':
                ++this.atCount;
                break;
            default:
                ++this.otherCount;
                break;
            }
        }
        double gcFraction() {
            double frac;
            int base = this.gcCount + this.atCount;
            // Bases other than A, C, G or T must stay under 40% of all bases counted. For example,
            // 3 GC, 4 AT and 3 others give 3/7 ≈ 0.43, while 3 GC, 3 AT and 4 others give NaN.
            if (base > 0  &&  (double) this.otherCount / (base + this.otherCount) < 0.4)
                frac = (double) this.gcCount / base;
            else
                frac = Double.NaN;
            return frac;
        }
    }

    private final int gcIndex;

    GcSubbinCounter (Word[] words) {
        int i;
        for (i=0; i < words.length; ++i) {
            if (Word.GCSUBBINS.equals(words[i]))
                break;
        }
        gcIndex = (i < words.length) ? i : NO_INDEX;
    }

    @Override
    public boolean hasMore() {
        return gcIndex != NO_INDEX;
    }

    @Override
    public void handleChunk (ArrayList<Bin> bins, byte[] seq) {
        // One counter is reused and reset for each bin, so all of a bin's regions add up into a
        // single fraction.
        GcCounts counts = new GcCounts();
        for (Bin b : bins) {
            counts.reset();
            for (Region r : b.getRegions()) {
                int start = r.getStart();
                int end = r.getEnd();
                // Region bounds are 1-based and inclusive, so start 1, end 3 reads seq[0..2].
                for (int i=start-1; i < end; ++i)
                    counts.countBase (seq[i]);
            }
            b.getValues() [gcIndex] = counts.gcFraction();
        }
    }
}
