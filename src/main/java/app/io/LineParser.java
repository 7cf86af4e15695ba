/*
 * Splits through HeaderUtil.tokenize, so empty fields between tabs are kept.
 */
package app.io;

/**
 * Splits a tab-delimited line into its fields.
 */
public class LineParser {

    private LineParser() {
    }

    public static String[] splitFields(String line) {
        return HeaderUtil.tokenize(line);
    }
}
