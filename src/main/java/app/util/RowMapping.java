/*
 * Static-only holder whose mapRows forwards to MappedIterables.transform; no row is mapped until
 * the result is iterated.
 */
package app.util;

/**
 * Maps the rows of a table to records.
 */
public class RowMapping {

    private RowMapping() {
    }

    /**
     * A lazy view: each element of source goes through the mapper as it is iterated, and every
     * call to iterator starts a new pass.
     */
    public static <U, V> Iterable<V> mapRows(Iterable<U> source, Mapper<U, V> mapper) {
        return MappedIterables.transform(source, mapper);
    }
}
