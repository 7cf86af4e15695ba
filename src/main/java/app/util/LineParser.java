/*
 * Static-only holder whose single method forwards to MappedIterables.transform, so no line is
 * parsed until the result is iterated.
 */
package app.util;

/**
 * Parses the split lines of a text file into line records.
 */
public class LineParser {

    private LineParser() {
    }

    /**
     * A lazy view: each element of source goes through the mapper as it is iterated, and every
     * call to iterator starts a new pass.
     */
    public static <U, V> Iterable<V> parseLines(Iterable<U> source, Mapper<U, V> mapper) {
        return MappedIterables.transform(source, mapper);
    }
}
