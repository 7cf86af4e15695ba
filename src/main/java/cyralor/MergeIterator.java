/*
 * Merges several iterators, each already sorted by one comparator, into a single sorted sequence
 * and pulls items lazily. A priority queue holds at most one slot per source, carrying that
 * source's current item. next takes the smallest slot, refills it from the same source and puts it
 * back, so a source drops out once it is exhausted.
 */
package cyralor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;

//  It is used to merge multiple sorted files into a single giant sorted file.
public class MergeIterator<T> implements Iterator<T> {
    private ArrayList<Iterator<T>> sources;
    PriorityQueue<Slot<T>> heads;

    public MergeIterator(Comparator<T> comparator, Iterator<T>... iterators) {
        this(comparator, Arrays.asList(iterators));
    }

    //  Called to initialize the merge. Provide list of sorted iterators to merge.
    //  The comparator is used to order the items.
    public MergeIterator(final Comparator<T> comparator, Collection<Iterator<T>> iterators) {
        sources = new ArrayList<Iterator<T>>(iterators);
        heads = new PriorityQueue<Slot<T>>(sources.size(), new Comparator<Slot<T>>() {
            @Override
            public int compare(Slot<T> x, Slot<T> y) {
                int res = comparator.compare(x.value, y.value);
                // Ties go to the lower source index, so equal items come out in the order their
                // sources were given. The subtraction cannot overflow, because both indexes lie
                // between zero and the source count.
                return res != 0 ? res : x.sourceIndex - y.sourceIndex;
            }
        });
        for (int i = 0; i < sources.size(); i++) {
            Iterator<T> source = sources.get(i);
            // Empty sources never get a slot, so a merge of only empty iterators reports hasNext
            // false at once.
            if (source.hasNext()) {
                heads.add(new Slot<T>(i, source.next()));
            }
        }
    }

    @Override
    public boolean hasNext() {
        return heads.size() > 0;
    }

    @Override
    public T next() {
        Slot<T> slot = heads.poll();
        if (slot == null) throw new NoSuchElementException();
        @SuppressWarnings("unchecked")
        T value = slot.value;
        Iterator<T> source = sources.get(slot.sourceIndex);
        if (source.hasNext()) {
            slot.value = source.next();
            heads.add(slot);
        }
        return value;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Not supported.");
    }

    private static class Slot<T> {
        int sourceIndex;
        T value;

        Slot(int sourceIndex, T value) {
            this.sourceIndex = sourceIndex;
            this.value = value;
        }
    }
}
