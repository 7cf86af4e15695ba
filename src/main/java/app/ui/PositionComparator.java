/*
 * Orders column states by ascending position; compare reads only the two positions, never the
 * stored layout.
 */
package app.ui;

import java.util.Comparator;

class PositionComparator implements Comparator<ColumnLayout.ColumnState> {
    final ColumnLayout layout;

    PositionComparator(ColumnLayout layout) {
        this.layout = layout;
    }

    public int compare(ColumnLayout.ColumnState objectA, ColumnLayout.ColumnState objectB) {
        return objectA.position < objectB.position ? -1 : 1;
    }
}
