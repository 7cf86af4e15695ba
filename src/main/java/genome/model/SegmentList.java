/*
 * Declares an indexed, iterable collection of valued genomic regions. Besides lookup and search,
 * it offers range queries by position or chromosome, copying, splitting at a location, slicing by
 * index and mapping values to another type.
 */
package genome.model;

import app.util.Pair;
import app.util.Mapper;
import genome.valregs.Region;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

public interface SegmentList<T> extends Iterable<Region<T>> {

    public int size();

    public void setSize(int size);

    public int capacity();

    public boolean isEmpty();

    public Region<T> get(int index);

    public int indexOf(Region<T> key);

    public int binarySearch(Region<T> key, Comparator comparator);

    public Set<T> valueSet();

    public List<T> toList();

    public SegmentList<T> between(double left, double right);

    public SegmentList<T> between(int chromosome, double left, double right);

    public SegmentList<T> copy();

    public Pair.SamePair<SegmentList<T>> split(double location);

    public SegmentList<T> slice(int from, int to);

    public <U> SegmentList<U> map(Mapper<T, U> mapper);

    public void sort();

}
