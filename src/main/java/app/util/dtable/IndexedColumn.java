/*
 * Presents another column's rows in the order given by an array of row positions, so a filtered or
 * reordered view needs no copy of the data. When the wrapped column is itself an IndexedColumn,
 * its positions are composed with the new ones so that each view sits directly on a base column.
 * The static `indexed` applies one array to a list of columns, and any inputs that shared an array
 * end up sharing one composed array.
 */
package app.util.dtable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IndexedColumn extends IndexMappedTable {

    public static List<Column> indexed(List<Column> columns, int[] indices) {
        // columns that shared an index array keep sharing the composed one
        HashMap<int[], int[]> indexes = new HashMap<>();
        ArrayList<Column> result = new ArrayList<>(columns.size());
        for (Column c : columns) {
            // The exact class test means subclasses are wrapped as ordinary columns rather than
            // composed.
            if (c.getClass() == IndexedColumn.class) {
                IndexedColumn ic = (IndexedColumn) c;
                int[] badIndices = indexes.get(ic.indices);
                IndexedColumn newCol;
                if (badIndices == null) {
                    newCol = new IndexedColumn(indices, ic, true);
                    indexes.put(ic.indices, newCol.indices);
                } else {
                    // Reuses the composed array and wraps the base column directly, so nothing is
                    // composed twice.
                    newCol = new IndexedColumn(badIndices, ic.table, false);
                }
                result.add(newCol);
            } else {
                result.add(new IndexedColumn(indices, c, false));
            }
        }
        return result;
    }

    private final int[] indices;

    public IndexedColumn(int[] indices, Column table) {
        this(indices, table, table.getClass() == IndexedColumn.class);
    }

    private IndexedColumn(int[] indices, Column table, boolean badTable) {
        // In the composed case, the superclass receives the wrapped view's own base column.
        super(badTable ? ((IndexedColumn) table).table : table);
        if (badTable) {
            // compose with the wrapped column's indices instead of nesting
            IndexedColumn bad = (IndexedColumn) table;
            this.indices = new int[indices.length];
            for (int i = 0; i < indices.length; i++) {
                // For example, wrapped positions {5,7,9} with new positions {2,0} give {9,5}.
                this.indices[i] = bad.indices[indices[i]];
            }
        } else {
            // The array is stored as is, so later changes by the caller show through this view.
            this.indices = indices;
        }
    }

    @Override
    public int size() {
        return this.indices.length;
    }

    @Override
    protected int mapIndex(int index) {
        return this.indices[index];
    }

}
