/*
 * Static-only holder whose collect forwards to MappedIterables.transform; regions are parsed
 * lazily, so a parse failure surfaces during iteration, not at the call.
 */
package app.util;

/**
 * Parses a sequence of records into regions; records the parser maps to null stay in the sequence as null.
 */
public class ParsedRegions {

    private ParsedRegions() {
    }

    /**
     * A lazy view: each element of source goes through the mapper as it is iterated, and every
     * call to iterator starts a new pass.
     */
    public static <U, V> Iterable<V> collect(Iterable<U> source, Mapper<U, V> mapper) {
        return MappedIterables.transform(source, mapper);
    }
}
