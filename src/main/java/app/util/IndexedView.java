/*
 * Read-only list view that shows source elements in the order, and with any repeats, given by an
 * index array.
 */
package app.util;

import java.util.List;

public class IndexedView<T> extends UnmodifiableList<T> {
    int[] indices;
    List<T> source;

    public IndexedView(List<T> source, int[] indices) {
        assert source != null;
        assert indices != null;

        this.indices = indices;
        this.source = source;
    }

    @Override
    public int size() {
        return indices.length;
    }
    
    @Override
    public T get(int index) {
        // Position i reads source[indices[i]]; for example, indices {2,0} over [a,b,c] give [c,a].
        return source.get(indices[index]);
    }
}
