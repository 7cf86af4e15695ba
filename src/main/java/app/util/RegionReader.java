/*
 * Static-only holder; read forwards to MappedIterables.transform, so each row map reaches the
 * parser only when the result is iterated.
 */
package app.util;

import java.util.Map;

/**
 * Reads records, such as regions, from the rows of a table.
 */
public class RegionReader {

    private RegionReader() {
    }

    /**
     * A lazy view of the rows, each passed through the parser as it is iterated. Iterating again
     * reads the rows again.
     */
    public static <T> Iterable<T> read(Iterable<Map<String, String>> rows, Mapper<Map<String, String>, T> parser) {
        return MappedIterables.transform(rows, parser);
    }
}
