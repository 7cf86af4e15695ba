/*
 * Gathers regions into a growable list and turns them into ValuedRegions backed by the nested
 * RegionList. build and buildCompacted first sort the list, but only when some neighbouring pair
 * is out of order, and buildCompacted also drops runs of equal regions. The value type of the
 * first region passed to add decides whether the result is the SortedRegionList subclass.
 * RegionList's subList, mergeAdjacent, map, within and inRange each fill a fresh RegionSet and
 * call build, so their results come back sorted or as the shared empty list.
 */
package genome.model;

import genome.valregs.ArrayValue;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionFactory;
import app.util.Mapper;
import app.util.Pair;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A RegionCollection provides a simple way to collect a set of regions
 * that are not yet contained in a ValuedRegions and
 * convert those into a ValuedRegions that can be used, e.g. to
 * displayed in a data track.
 */
public class RegionSet<T> implements RegionCollection<T>, Serializable {

    private static final long serialVersionUID = 926971935692796149L;

    /**
     * build passes this same list into its result rather than a copy, so later add or remove calls
     * on the set also show in a ValuedRegions already built from it.
     */
    ArrayList<Region<T>> regions;
    /**
     * Set by add when the first region's value class is exactly ArrayValue, not a subclass, and
     * then selects SortedRegionList in build and buildCompacted.
     */
    private boolean containsSpecial = false;
    private boolean firstAdded = false;

    /**
     * The ValuedRegions built when the first added region holds an ArrayValue.
     */
    private class SortedRegionList<T> extends RegionList<T> {

        SortedRegionList(List<Region<T>> regions) {
            super(regions);

        }

    }

    public final static ValuedRegions EMPTY = new RegionList<>(Collections.EMPTY_LIST);


    public RegionSet() {
        this.regions = new ArrayList<>();
    }


    public RegionSet(int initialSize) {
        this.regions = new ArrayList<Region<T>>(initialSize);
    }

    /**
     * Copies the non-null elements in iteration order and trims spare capacity; they go straight
     * into the list rather than through add, so firstAdded stays false and the first later add
     * still decides containsSpecial.
     */
    public RegionSet(Iterable<Region<T>> regions) {
        this();
        for (Region<T> region : regions) {
            if (region != null) {
                this.regions.add(region);
            }
        }
        this.regions.trimToSize();
    }

    @Override
    public boolean add(Region<T> e) {
        // only the value type of the first added region is checked
        if (!firstAdded) {
            // Comparing getClass means a subclass of ArrayValue does not count, and a region with
            // a null value throws here.
            if (e.getValue().getClass() == ArrayValue.class) {
                containsSpecial = true;
            }
            firstAdded = true;
        }
        return regions.add(e);
    }


    @Override
    public boolean addAll(genome.model.RegionList<T> c) {
        // Appends each region as is, without the value check done in add; returns true exactly
        // when c had at least one element.
        for (Region<T> tRegion : c) {
            regions.add(tRegion);
        }
        return c.size() > 0;
    }

    @Override
    public boolean removeAll(List<GenomicRange> ranges) {
        // The hash set gives constant-time lookups, so one pass over the regions suffices and
        // duplicate ranges are harmless; matching compares each region's getRegion() with
        // GenomicRange equality.
        Set<GenomicRange> removed = new HashSet<>(ranges);
        boolean changed = false;
        for (Iterator<Region<T>> it = regions.iterator(); it.hasNext();) {
            if (removed.contains(it.next().getRegion())) {
                it.remove();
                changed = true;
            }
        }
        return changed;
    }


    @Override
    public ValuedRegions<T> build() {
        // Sorting is done in place, so it also reorders this set's own list.
        sortIfNeeded();
        if (containsSpecial) {
            return new SortedRegionList<>(regions);
        }

        return new RegionList(regions);
    }

    @Override
    public ValuedRegions<T> buildCompacted() {
        sortIfNeeded();
        // Compaction only removes equal regions that sit next to each other, so it relies on the
        // sort just above.
        List<Region<T>> compacted = copyDistinct();
        if (containsSpecial) {
            return new SortedRegionList<>(compacted);
        }

        return new RegionList(compacted);
    }

    /**
     * One linear scan looks for any neighbour pair out of order, so input that is already in order
     * skips the sort; with compareTo keys 1, 3, 2 the scan stops at the pair 3, 2 and sorts.
     */
    private void sortIfNeeded() {
        if (regions.size() <= 1)
            return;

        boolean inorder = true;
        for (int i = 0; i < regions.size() - 1; i++) {
            if (regions.get(i).compareTo(regions.get(i + 1)) > 0) {
                inorder = false;
                break;
            }
        }
        if (!inorder) {
            Collections.sort(regions);
        }
    }

    private List<Region<T>> copyDistinct() {
        List<Region<T>> compressed = new ArrayList<>();
        int current = -1;
        for (int i = 0, n = regions.size(); i < n; i++) {
            // current holds the index of the last kept region; a region is kept when i is 0 or it
            // differs from that one, so A, A, B, B, B yields fresh copies of A and B built from
            // each range and value.
            if (i == 0 || !(regions.get(current).equals(regions.get(i)))) {
                current = i;
                Region<T> tRegion = regions.get(current);
                compressed.add(RegionFactory.createRegion(tRegion.getRange(),
                        tRegion.getValue()));
            }
        }

        return compressed;
    }

    /**
     * Walks the list once, removing a region only when its range equals the next expected range;
     * non-matching regions are kept and do not advance the expected index. With regions r1, r2, r3
     * and ranges [range of r2, range of r1], r2 is removed, r3 is then checked against r1's range
     * and kept, so r1 stays. Stops when either sequence runs out.
     */
    public void removeLeading(List<GenomicRange> ranges) {
        int indexInRanges = 0;
        Iterator<Region<T>> iterator = regions.iterator();
        while (iterator.hasNext() && indexInRanges < ranges.size()) {
            Region<T> next = iterator.next();
            if (next.getRange().equals(ranges.get(indexInRanges))) {
                iterator.remove();
                indexInRanges++;
            }
        }
    }


    /**
     * ValuedRegions over a list it does not copy; depth is a plain field that equals and hashCode
     * ignore and that results of subList, map and the other builders do not carry over.
     */
    private static class RegionList<T> implements ValuedRegions<T>, Serializable {

        private static final long serialVersionUID = 7326371135622736143L;

        private final List<Region<T>> regions;
        private int depth;
        static RegionList EMPTY_REGIONS = new RegionList<>(Collections.EMPTY_LIST);

        RegionList(List<Region<T>> regions) {
            this.regions = regions;
        }


        @Override
        public int getDepth() {
            return depth;
        }


        @Override
        public void setDepth(int depth) {
            this.depth = depth;
        }

        @Override
        public ValuedRegions<T> subList(int start, int end) {
            // Copies indexes start inclusive to end exclusive; end - start is the capacity hint,
            // so end below start throws from the ArrayList constructor, and start equal to end
            // gives an empty result.
            RegionCollection<T> folder = new RegionSet<>(end - start);
            for (int i = start; i < end; i++) {
                folder.add(regions.get(i));
            }
            return folder.build();
        }


        @Override
        public String toString() {
            // At most 50 regions are printed, followed by ", ..." when there are more, while the
            // header still shows the full size.
            int n_toShow = 50;
            StringBuffer buf = new StringBuffer("ValuedRegion(" + size() + "){");
            int n = regions.size() < n_toShow ? regions.size() : n_toShow;
            for (int i = 0; i < n; i++) {
                buf.append(regions.get(i).toString());
                if (i < n - 1) {
                    buf.append(", ");
                }
            }
            if (regions.size() > n_toShow) {
                buf.append(", ...");
            }
            buf.append("}");
            return buf.toString();
        }


        @Override
        public void clear() {
            regions.clear();
        }


        @Override
        public boolean equals(Object obj) {
            if (obj instanceof RegionList) {
                // Because SortedRegionList is a RegionList, either kind equals the other when
                // their region lists match element by element.
                return regions.equals(((RegionList) obj).regions);
            }
            return false;
        }


        @Override
        public int hashCode() {
            return regions.hashCode();
        }


        @Override
        public Iterator<Region<T>> iterator() {
            return regions.iterator();
        }


        @Override
        public int size() {
            return regions.size();
        }


        @Override
        public ValuedRegions<T> mergeAdjacent() {
            if (regions.isEmpty()) {
                List<Region<T>> emptyList = Collections.emptyList();
                return new RegionList<>(emptyList);
            }

            RegionCollection<T> folder = new RegionSet<>(this.size());
            Iterator<Region<T>> i = regions.iterator();
            Region current = i.next();
            while (i.hasNext()) {
                Region<T> next = i.next();

                // Neighbours merge when values are equal, chromosomes match and the next starts no
                // later than one past the current end: [10,20] and [21,30] with the same value
                // become [10,30], while [10,20] and [22,30] stay apart. Math.max keeps the larger
                // end, so [10,50] followed by [20,30] stays [10,50]. Only consecutive regions are
                // compared, so the outcome depends on list order.
                if (current.getValue().equals(next.getValue())
                        && current.getChromosome() == next.getChromosome()
                        && current.getEnd() + 1 >= next.getStart()) {
                    current = RegionFactory.createRegion(current.getChromosome(),
                            current.getStart(),
                            Math.max(current.getEnd(), next.getEnd()),
                            current.getValue());
                } else {
                    folder.add(current);
                    current = next;
                }
            }
            // The last run is still held in current after the loop and has to be added here.
            folder.add(current);
            return folder.build();

        }

        @Override
        public Set<T> keySet() {
            HashSet<T> keySet = new HashSet<>(2 * this.size());
            for (Region tRegion : this) {
                keySet.add((T) tRegion.getValue());
            }
            return keySet;
        }


        @Override
        public List<T> getValues() {
            // Live view that reads through get on each call, so it reflects later changes to the
            // list; AbstractList rejects set, add and remove with UnsupportedOperationException.
            return new AbstractList<T>() {
                @Override
                public T get(int index) {
                    T value = RegionList.this.get(index).getValue();
                    return value;
                }

                @Override
                public int size() {
                    return RegionList.this.size();
                }
            };
        }


        @Override
        public Pair.SamePair<genome.model.RegionList<T>> splitAt(double cutLine) {
            return SegmentStats.splitAt(this, cutLine);
        }

        @Override
        public <U> ValuedRegions<U> map(Mapper<T, U> mapping) {
            // Each mapped region keeps its range; the first mapped value decides whether the built
            // result is SortedRegionList.
            RegionCollection<U> folder = new RegionSet<>(this.size());
            for (Region<T> tRegion : this) {
                folder.add(RegionFactory.createRegion(tRegion.getRange(), mapping.apply(tRegion.getValue())));
            }
            return folder.build();
        }

        @Override
        public ValuedRegions<T> within(double start, double end) {
            RegionCollection<T> folder = new RegionSet<>();
            for (Region<T> region : this) {
                // Keeps only regions lying wholly inside start to end, both ends included: with 10
                // and 20, [10,20] is kept and [9,15] is not.
                if (start <= region.getStart() && end >= region.getEnd()) {
                    folder.add(region);
                }
            }
            return folder.build();
        }

        @Override
        public ValuedRegions<T> inRange(double start, double end) {
            RegionCollection<T> folder = null;
            for (Region<T> region : this) {
                // Strict comparisons mean touching is not overlapping: with 10 and 20, [5,10] and
                // [20,25] are skipped while [5,11] is kept. The folder is created lazily, so no
                // match returns the shared EMPTY_REGIONS without allocating.
                if (start < region.getEnd() && region.getStart() < end) {
                    if (null == folder) {
                        folder = new RegionSet<>();
                    }
                    folder.add(region);
                }
            }
            return null != folder ? folder.build() : EMPTY_REGIONS;

        }


        @Override
        public ValuedRegions<T> inRange(int chromosome,
                                                          double start,
                                                          double end) {
            RegionCollection<T> folder = null;
            for (Region<T> region : this) {
                // Same overlap rule, limited to regions whose chromosome index equals the given
                // one.
                if (region.getChromosome() == chromosome &&
                        start < region.getEnd() && region.getStart() < end) {
                    if (null == folder) {
                        folder = new RegionSet<>();
                    }
                    folder.add(region);
                }
            }
            return null != folder ? folder.build() : EMPTY_REGIONS;

        }

        /**
         * Uses the same open-overlap rule as inRange.
         */
        @Override
        public int countDistinct(double start, double end) {
            int distinct = 0;
            HashSet<T> distincts = new HashSet<>();
            for (Region region : this) {
                if (start < region.getEnd() && region.getStart() < end) {
                    // A value is counted once however many overlapping regions carry it, using its
                    // equals and hashCode.
                    if (!distincts.contains(region.getValue())) {
                        distinct++;
                        distincts.add((T) region.getValue());
                    }
                }
            }
            return distinct;
        }

        @Override
        public int binarySearch(Region<T> key) {
            // Valid only when the list is in Region's natural order, as build leaves it; an absent
            // key gives -(insertion point) - 1.
            return Collections.binarySearch(regions, key);
        }

        @Override
        public int binarySearchWith(Region<T> key, Comparator comparator) {
            return Collections.binarySearch(regions, key, comparator);
        }


        @Override
        public boolean isEmpty() {
            return regions.isEmpty();
        }


        @Override
        public Region<T> get(int i) {
            return regions.get(i);
        }
    }
}
