/*
 * Static helpers that split lines through HeaderUtil.tokenize and check that expected column names
 * are keys of a header map. A failure is reported as MalformedLineException.
 */
package app.io;

import app.util.MalformedLineException;

import java.util.Map;

/**
 * Splits tab-delimited lines and checks a header against the columns expected in it.
 */
public class LineTokenizer {

    private LineTokenizer() {
    }

    public static String[] splitLine(String line) {
        return HeaderUtil.tokenize(line);
    }

    /**
     * Throws MalformedLineException naming the first expected column missing from the header.
     */
    public static void checkHeader(Map<String, Integer> header, String[] columns) throws MalformedLineException {
        // Only key presence is checked, not position. The first absent name in array order throws,
        // and an empty array never does.
        for (String column : columns) {
            if (!header.containsKey(column)) {
                throw new MalformedLineException("The header doesn't contain column name \"" + column + "\"");
            }
        }
    }
}
