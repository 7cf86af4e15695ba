/*
 * Checks that ColumnLayout carries a table's column order, hidden columns and sort through XML
 * onto a new JXTable. The order of calls matters. register ties a layout to a table,
 * snapshotColumns records that table's current state, and toXml writes it. fromXml on a fresh
 * layout, followed by register on a second table, must then reapply the state.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.ui.table.SortedTableModel;
import app.ui.table.TableSorter;

import javax.swing.table.DefaultTableModel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jdesktop.swingx.JXTable;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ColumnLayoutTest {

    /**
     * Two rows and three columns a, b, c, wrapped in SortedTableModel so that a sort can be stored
     * too.
     */
    private static JXTable table() {
        DefaultTableModel base = new DefaultTableModel(
                new Object[][] { { "1", "x", "p" }, { "2", "y", "q" } }, new Object[] { "a", "b", "c" });
        return new JXTable(new SortedTableModel(base));
    }

    @Test
    public void storedLayoutIsBroughtBackOnANewTable() throws Exception {
        JXTable first = table();
        ColumnLayout layout = new ColumnLayout("samples");
        layout.register(first, null);
        // Moving view column 2 (c) to position 0 gives the order c, a, b; hiding b then leaves c,
        // a visible.
        first.getColumnModel().moveColumn(2, 0);
        first.getColumnExt("b").setVisible(false);
        ((SortedTableModel) first.getModel()).addSort(0, TableSorter.DESCENDING);
        // Changes made after register reach the layout only through this call.
        layout.snapshotColumns();

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element xml = layout.toXml(doc);
        ColumnLayout restored = new ColumnLayout("");
        // fromXml reports true when it could read the element.
        assertTrue(restored.fromXml(xml));

        JXTable second = table();
        restored.register(second, null);
        assertEquals("c", second.getColumnName(0));
        assertEquals("a", second.getColumnName(1));
        assertFalse(second.getColumnExt("b").isVisible());
        // A descending sort on column a puts row "2" first.
        assertEquals("2", second.getModel().getValueAt(0, 0));
    }
}
