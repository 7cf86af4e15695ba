/*
 * Static helpers for tab-delimited text. tokenize splits a line on tabs through TextUtil.
 * selectColumns narrows a map from column name to position, after TsvWriter has checked the
 * requested names.
 */
package app.io;

import app.util.HeaderException;
import app.util.TextUtil;

import java.util.Arrays;
import java.util.Map;

/**
 * Splitting of tab-delimited header and data lines, and column selection on a header index.
 */
public class HeaderUtil {

    private HeaderUtil() {
    }

    /**
     * Splits a line on tabs. Fields are not trimmed; an empty field between two tabs stays.
     */
    public static String[] tokenize(String line) {
        return TextUtil.splitSimple(line, '\t');
    }

    /**
     * Keeps in columnIndex only the given columns, each at its original position. Throws
     * HeaderException, leaving the index unchanged, when one of them is not in the header.
     */
    public static void selectColumns(Map<String, Integer> columnIndex, String[] columns) throws HeaderException {
        TsvWriter.checkHeader(columnIndex, columns);
        // retainAll on the key-set view removes the dropped entries from the map itself, and kept
        // columns keep their positions. For example, {a=0, b=1, c=2} with [c, a] keeps a=0 and c=2
        // and drops b.
        columnIndex.keySet().retainAll(Arrays.asList(columns));
    }
}
