/*
 * Merges several array sources into one stream of probe rows aligned by probe name. The
 * constructor pools the channel values of every source into one NaN-ignoring mean and opens a
 * ProbeGroupReader per source, wrapped in a PeekableIterator. Each call to next takes one group
 * from every source and keeps the lexicographically smallest name. It pushes the other groups back
 * so they compete again on the next call. Rows line up only when each source yields its names in
 * ascending order.
 */
package norvitia.analysis;

import app.norvitia.ArrayStore;
import app.util.ArrayUtils;
import app.util.ListUtils;
import app.util.PeekableIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/** Iterates probe rows acros using lists of ProbeGroupReaders on each data source. */
public class MultiSourceSeries implements Iterable<ProbeRow> {

    /**
     * Index i of every ProbeRow comes from sources.get(i) and iterators.get(i), since both lists
     * are filled in one loop in source order.
     */
    private List<ArrayStore> sources;

    private List<PeekableIterator<ProbeValues>> iterators;

    private double mean;

    public MultiSourceSeries(List<ArrayStore> sources) {
        this.sources = sources;
        iterators = new ArrayList<PeekableIterator<ProbeValues>>();
        List<Double> values = new ArrayList<Double>();
        for (ArrayStore source : this.sources) {
            for (double value : source.readChannelValues()) {
                values.add(value);
        	}
            iterators.add(new PeekableIterator<ProbeValues>(new ProbeGroupReader(source).iterator()));
        }
        // The NaN-ignoring mean of every channel value pooled from all sources.
        mean = ArrayUtils.meanIgnoringNaN(ListUtils.toDoubles(values));
    }

    public double getMean() {
        return mean;
    }

    @Override
    public Iterator<ProbeRow> iterator() {
        return new MergeIterator();
    }

    private class MergeIterator implements Iterator<ProbeRow> {

        @Override
        public boolean hasNext() {
            // True while any source still has a group; shorter sources are padded with blanks in
            // next.
            for (Iterator<PeekableIterator<ProbeValues>> sources = iterators.iterator(); sources.hasNext(); ) {
               PeekableIterator<ProbeValues> c = sources.next();
                if (c.hasNext()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public ProbeRow next() {
            List<ProbeValues> values = new ArrayList<ProbeValues>(sources.size());
            // This loop variable shadows the sources field, and the field is used again below for
            // the size and the channel flag.
            for (Iterator<PeekableIterator<ProbeValues>> sources = iterators.iterator(); sources.hasNext(); ) {
                PeekableIterator<ProbeValues> p = sources.next();
                values.add(p.next());
            }
            String minName = minName(values);
            for (int i = 0; i < sources.size(); i++) {
                ProbeValues value = values.get(i);
                // A group for another probe, or a null, goes back into its iterator, and a blank
                // with the chosen name takes its place. Example: A yields a, c and B yields b. The
                // first row is a, with B's b pushed back and blanked. The second row is b, with
                // A's c pushed back.
                if (value == null || !minName.equals(value.name)) {
                    // Push back and replace with blank
                    iterators.get(i).setPeeked(value);
                    values.set(i, new ProbeValues(minName, sources.get(i).hasChannel2()));
                }
            }
            return new ProbeRow(values);
        }

        private String minName(Collection<ProbeValues> values) {
            String minName = null;
            for (ProbeValues element : values) {
                if (element != null && (minName == null || element.name.compareTo(minName) < 0)) {
                    minName = element.name;
                }
            }
            return minName;
        }

        @Override
        public void remove() {
            // empty
        }

    }

}
