/*
 * Static line helpers. split delegates to HeaderUtil.tokenize. validateHeader checks a map from
 * column name to position against required names and reports a failure as FormatException.
 */
package app.io;

import app.util.FormatException;

import java.util.Map;

/**
 * Splits tab-delimited lines and checks header columns.
 */
public class LineSplitter {

    private LineSplitter() {
    }

    /**
     * Splits a line on tabs, keeping empty fields.
     */
    public static String[] split(String line) {
        return HeaderUtil.tokenize(line);
    }

    /**
     * Throws FormatException naming the first required column missing from the header.
     */
    public static void validateHeader(Map<String, Integer> header, String[] requiredColumns) throws FormatException {
        // Names are tested in array order and the first missing one ends the loop, so only that
        // name reaches the message. An empty array always passes.
        for (String column : requiredColumns) {
            if (!header.containsKey(column)) {
                throw new FormatException("The header doesn't contain column name \"" + column + "\"");
            }
        }
    }
}
