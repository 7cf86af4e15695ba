/*
 * Exercises TableSorter, a TableModel wrapper that shows the rows of a base model in sorted order
 * and maps view rows to model rows. Sort keys come from header clicks or from sortColumn,
 * setSortKey and addSort. They take effect when a data-change event reaches the sorter; the first
 * key decides the order and later keys break ties. A structure change in the base model clears all
 * keys, and removing a column drops its key and renumbers the keys of later columns. Events are
 * passed on to the sorter's own listeners, and SortableTableModel is checked for the same ordering
 * of nulls and mixed numbers.
 */
package app.ui.table;

import static org.junit.Assert.assertEquals;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import org.junit.Test;

public class TableSorterTest {

    /**
     * Each column reports its declared class, so the sorter can choose a comparison by type; the
     * column names are always "name" and "value".
     */
    private static DefaultTableModel model(Object[][] rows, final Class<?>... types) {
        return new DefaultTableModel(rows, new Object[] { "name", "value" }) {
            @Override
            public Class<?> getColumnClass(int c) {
                return types[c];
            }
        };
    }

    /**
     * Reads column 0 through the sorter, so the array lists names in sorted view order rather than
     * in the base model's order.
     */
    private static String[] names(TableSorter sorter) {
        String[] result = new String[sorter.getRowCount()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) sorter.getValueAt(i, 0);
        }
        return result;
    }

    @Test
    public void headerClickSortsByModelColumnAfterColumnsAreReordered() {
        DefaultTableModel base = model(new Object[][] { { "b", 2 }, { "a", 3 }, { "c", 1 } },
                String.class, Integer.class);
        TableSorter sorter = new TableSorter(base);
        JTable table = new JTable(sorter);
        JTableHeader header = table.getTableHeader();
        sorter.setTableHeader(header);
        // the user dragged "value" to the first position
        table.getColumnModel().moveColumn(1, 0);
        // Giving both columns a width of 100 fixes the header's geometry, so x = 10 in the click
        // below falls inside the first view column, which now shows model column 1.
        for (int i = 0; i < 2; i++) {
            table.getColumnModel().getColumn(i).setWidth(100);
        }
        // The click is handed straight to the header's listeners instead of going through the
        // event queue, so the rows are re-sorted before the next line runs. Ascending by value
        // (b=2, a=3, c=1) gives c, b, a.
        MouseEvent click = new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, 10, 5, 1, false);
        for (MouseListener l : header.getMouseListeners()) {
            l.mouseClicked(click);
        }
        // the first view column shows model column 1, so rows follow their values
        assertEquals("[c, b, a]", java.util.Arrays.toString(names(sorter)));
        // a second click on the same column sorts descending
        for (MouseListener l : header.getMouseListeners()) {
            l.mouseClicked(click);
        }
        assertEquals("[a, b, c]", java.util.Arrays.toString(names(sorter)));
    }

    @Test
    public void keysApplyAtTheNextDataChangeAndLaterKeysBreakTies() {
        DefaultTableModel base = model(new Object[][] { { "x", 2 }, { "y", 1 }, { "x", 1 }, { "y", 2 } },
                String.class, Integer.class);
        // These names repeat the ones the helper already set; getSortColumnName reads "name" from
        // them below.
        base.setColumnIdentifiers(new Object[] { "name", "value" });
        TableSorter sorter = new TableSorter(base);
        // Neither call reorders the rows by itself; the fireTableDataChanged below applies both
        // keys.
        sorter.sortColumn(0, TableSorter.DESCENDING);
        sorter.sortColumn(1, TableSorter.ASCENDING);
        sorter.fireTableDataChanged();
        // Sorting name descending puts the y rows (model rows 1 and 3) before the x rows (2 and
        // 0), and the value key breaks each tie in ascending order. So y/1, y/2, x/1, x/2 maps to
        // model rows 1, 3, 2, 0.
        int[] expected = { 1, 3, 2, 0 };
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], sorter.toModelRow(i));
        }
        assertEquals("name", sorter.getSortColumnName(0));
        assertEquals(TableSorter.ASCENDING, sorter.getSortDirection(1));
    }

    @Test
    public void nullsSortFirstAndMixedNumbersCompareByValue() {
        TableSorter plain = new TableSorter(model(new Object[][] { { "a", "q" }, { "b", null } },
                String.class, String.class));
        // The null in row "b" sorts before "q", so "b" becomes view row 0 once the change event
        // applies the key.
        plain.setSortKey(1, TableSorter.ASCENDING);
        plain.fireTableDataChanged();
        assertEquals("b", plain.getValueAt(0, 0));

        // Integer and Double cells of a Number column compare by value
        SortableTableModel numbers = new SortableTableModel(model(new Object[][] { { "a", 2.5 }, { "c", 2 } },
                String.class, Number.class));
        // In a column of class Number, a Double 2.5 and an Integer 2 are compared by value, so row
        // "c" (2) comes first.
        numbers.setSortKey(1, TableSorter.ASCENDING);
        numbers.fireTableDataChanged();
        assertEquals("c", numbers.getValueAt(0, 0));
        // Only two rows are present and they have swapped places, so index 0 maps to 1 whichever
        // way the mapping is read.
        assertEquals(1, numbers.viewIndex(0));
    }

    @Test
    public void structureChangeDropsKeysAndRemovedColumnShiftsLaterKeys() {
        DefaultTableModel base = model(new Object[][] { { "b", 1 }, { "a", 2 } }, String.class, Integer.class);
        TableSorter sorter = new TableSorter(base);
        sorter.addSort(0, TableSorter.ASCENDING);
        sorter.addSort(1, TableSorter.DESCENDING);
        // Removing model column 0 drops its key, and the key that was on column 1 now refers to
        // column 0.
        sorter.removeColumn(0);
        assertEquals(1, sorter.getSortCount());
        assertEquals(0, sorter.getSortColumn(0));

        // A TableModelEvent whose row is HEADER_ROW signals a change of structure, and the sorter
        // answers by clearing every key.
        base.fireTableChanged(new TableModelEvent(base, TableModelEvent.HEADER_ROW));
        assertEquals(0, sorter.getSortCount());
    }

    @Test
    public void aRowAddedBeforeItsEventIsSortedInAndADroppedColumnTakesItsKeyAlong() {
        DefaultTableModel base = model(new Object[][] { { "b", 1 }, { "a", 2 } }, String.class, Integer.class);
        TableSorter sorter = new TableSorter(base);
        sorter.addSort(0, TableSorter.ASCENDING);
        sorter.fireTableDataChanged();
        assertEquals("a", sorter.getValueAt(0, 0));
        // the model holds a new row before it tells of it
        base.getDataVector().add(new java.util.Vector<Object>(java.util.Arrays.asList("0", 3)));
        assertEquals("[0, a, b]", java.util.Arrays.toString(names(sorter)));

        sorter.addSort(1, TableSorter.DESCENDING);
        final java.util.List<TableModelEvent> heard = new java.util.ArrayList<TableModelEvent>();
        sorter.addTableModelListener(new javax.swing.event.TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                heard.add(e);
            }
        });
        // The event names column 1 and has the custom type EVENT_SORT_RESTORE. The sorter drops
        // the key on that column, keeps the key on column 0, and passes an event of the same type
        // on to its listeners.
        base.fireTableChanged(new TableModelEvent(base, 0, -1, 1, ColumnStateTable.EVENT_SORT_RESTORE));
        assertEquals(1, sorter.getSortCount());
        assertEquals(0, sorter.getSortColumn(0));
        // the table still hears that a column went, though rows are sorted
        assertEquals(ColumnStateTable.EVENT_SORT_RESTORE, heard.get(0).getType());
    }
}
