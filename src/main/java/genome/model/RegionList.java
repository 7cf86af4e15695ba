/*
 * Read, search and reshaping operations over an ordered list of regions carrying values of type T.
 * Range queries, splits, merging and mapping each return a RegionList, so a result can be queried
 * again with the same methods. The binary searches and range queries depend on the list keeping
 * the order the builders establish.
 */
package genome.model;

import app.util.Mapper;
import app.util.Pair;
import genome.valregs.Region;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * An ordered, read-mostly list of regions, as a RegionCollection builds it. The search methods
 * need the list in the order the builders establish.
 */
public interface RegionList<T> extends Iterable<Region<T>> {

    int size();

    boolean isEmpty();

    Region<T> get(int index);

    /**
     * The overlap depth recorded for this list (see RegionMap).
     */
    int getDepth();

    /**
     * Records a depth value alongside the list.
     */
    void setDepth(int depth);

    /**
     * end is exclusive.
     */
    RegionList<T> subList(int start, int end);

    void clear();

    /**
     * Joins neighbours on one chromosome that touch or overlap and have equal values.
     */
    RegionList<T> mergeAdjacent();

    /**
     * The distinct values.
     */
    Set<T> keySet();

    /**
     * A live view of the values, in order.
     */
    List<T> getValues();

    /**
     * Divides the list at cutLine and gives the two parts as a Pair.SamePair.
     */
    Pair.SamePair<RegionList<T>> splitAt(double cutLine);

    <U> RegionList<U> map(Mapper<T, U> mapping);

    /**
     * The regions lying wholly within start..end, ends included.
     */
    RegionList<T> within(double start, double end);

    /**
     * The regions overlapping the open range start..end; one that only touches an end is left out.
     */
    RegionList<T> inRange(double start, double end);

    /**
     * Like inRange, for the regions of one chromosome only.
     */
    RegionList<T> inRange(int chromosome, double start, double end);

    /**
     * The number of distinct values among the regions that inRange would give.
     */
    int countDistinct(double start, double end);

    /**
     * A missing key gives -(insertion point) - 1.
     */
    int binarySearch(Region<T> key);

    /**
     * The comparator is raw. It must order the key against the regions in the same order as the
     * list, or the result has no meaning, as with any binary search.
     */
    int binarySearchWith(Region<T> key, Comparator comparator);
}
