/*
 * Finds a column's position by header name, then fetches that field from data lines. Callers must
 * test columnIndex's -1 before passing it to valueAt.
 */
package app.io;

import app.util.TextUtil;

/**
 * Column lookup in tab-delimited lines.
 */
public class TextColumns {

    private TextColumns() {
    }

    /**
     * The index of the first header field equal to name, or -1 when there is none.
     */
    public static int columnIndex(String headerLine, String name) {
        String[] fields = HeaderUtil.tokenize(headerLine);
        // A linear scan with exact, case-sensitive equals, so the earliest duplicate wins. For
        // example, the header "id\tx\tx" gives 1 for x.
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Field column of the line, counting from 0; null when the line has fewer fields.
     */
    public static String valueAt(String line, int column) {
        return TextUtil.getNthField(line, '\t', column);
    }
}
