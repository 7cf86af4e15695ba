/*
 * Static-only holder whose mapAll forwards to MappedIterables.transform, so the mapper runs only
 * while the result is iterated.
 */
package app.util;

/**
 * Maps a sequence of records to values.
 */
public class RecordIterables {

    private RecordIterables() {
    }

    /**
     * A lazy view: each element of source goes through the mapper as it is iterated, and every
     * call to iterator starts a new pass.
     */
    public static <U, V> Iterable<V> mapAll(Iterable<U> source, Mapper<U, V> mapper) {
        return MappedIterables.transform(source, mapper);
    }
}
