/*
 * Checks that TablePanel and ActionBinder turn a table model's annotated methods into actions.
 * ActionAnnotation gives each method a label, a menu, the context keys whose values become its
 * arguments and a key that decides when it is enabled. ComputedValue publishes a method's result
 * under a key. The first test drives a real panel through its JXTable's selection and sort. The
 * second binds by hand through ValueContext and DependentValue; there, enabled state follows the
 * model only because a listener propagates the computed values.
 */
package app.ui.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.table.AbstractTableModel;

import org.jdesktop.swingx.JXTable;
import org.junit.Test;

public class TablePanelTest {

    /** Column-major data, three columns of four rows; the annotated methods are the table's actions. */
    public static class Model extends AbstractTableModel {
        /**
         * Indexed data[col][row], so getValueAt swaps its arguments: row r of column c is
         * data[c][r].
         */
        final String[][] data = { { "a0", "a1", "a2", "a3" }, { "b0", "b1", "b2", "b3" }, { "c0", "c1", "c2", "c3" } };
        final List<String> printed = new ArrayList<String>();
        /**
         * Only increment changes this; its parity is the computed value "even".
         */
        int count = 0;

        public int getRowCount() { return 4; }
        public int getColumnCount() { return 3; }
        public Object getValueAt(int row, int col) { return data[col][row]; }

        /**
         * Enabled only while something is selected. The sorted case below shows that the rows it
         * receives are model indices, not view indices.
         */
        @ActionAnnotation(label = "Copy selection", args = { TablePanel.KEY_SELECTED_ROWS, TablePanel.KEY_SELECTED_COLS },
                enabledKey = TablePanel.KEY_ANY_SELECTED, menu = TablePanel.KEY_BUTTON_BAR)
        public void copySelection(int[] rows, int[] cols) {
            for (int r : rows) {
                for (int c : cols) {
                    printed.add(data[c][r]);
                }
            }
        }

        /**
         * Receives every row in the view's current order, as model indices: 0 to 3 unsorted, 3 to
         * 0 when sorted descending.
         */
        @ActionAnnotation(label = "Export", args = { TablePanel.KEY_ORDERED_ROWS }, menu = TablePanel.KEY_BUTTON_BAR)
        public void export(int[] rows) {
            for (int r : rows) {
                printed.add(data[0][r]);
            }
        }

        /**
         * Published under "even", the key named by printEven's enabledKey.
         */
        @ComputedValue(key = "even")
        public boolean isEven() { return count % 2 == 0; }

        @ActionAnnotation(label = "Increment", menu = TablePanel.KEY_COL_HEADER_MENU)
        public void increment() {
            count++;
            // In the second test, a listener on this event propagates the computed values; without
            // the event, printEven's enabled state would not change.
            fireTableDataChanged();
        }

        @ActionAnnotation(label = "Print even", enabledKey = "even", menu = TablePanel.KEY_COL_HEADER_MENU)
        public void printEven() { printed.add(count + " is even"); }
    }

    /**
     * Depth-first search for the first button with the given label, or null. A subtree that holds
     * a match is searched twice: once to test and once to return the button.
     */
    private static AbstractButton button(Container c, String label) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && label.equals(((AbstractButton) child).getText())) {
                return (AbstractButton) child;
            }
            if (child instanceof Container && button((Container) child, label) != null) {
                return button((Container) child, label);
            }
        }
        return null;
    }

    /**
     * Depth-first search that returns the first component of the given type, checking each child
     * before that child's descendants.
     */
    private static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void buttonBarActionsFollowAndReceiveTheSelectionAndRowOrder() {
        Model model = new Model();
        TablePanel panel = new TablePanel(model);
        JXTable table = find(panel, JXTable.class);
        AbstractButton copy = button(panel, "Copy selection");
        // Nothing is selected yet, so KEY_ANY_SELECTED is false and the copy action starts
        // disabled.
        assertFalse(copy.isEnabled());

        table.getSelectionModel().setSelectionInterval(1, 2);
        assertTrue(copy.isEnabled());
        copy.getAction().actionPerformed(null);
        // Rows 1 and 2 with all three columns, walked row by row in the nested loop's order: a1,
        // b1, c1, then a2, b2, c2.
        assertEquals(java.util.Arrays.asList("a1", "b1", "c1", "a2", "b2", "c2"), model.printed);

        table.clearSelection();
        // The enabled state must follow the selection back to false when the selection is cleared.
        assertFalse(copy.isEnabled());

        AbstractButton export = button(panel, "Export");
        model.printed.clear();
        export.getAction().actionPerformed(null);
        // Unsorted, the ordered rows are 0 to 3, giving column a's values in order.
        assertEquals(java.util.Arrays.asList("a0", "a1", "a2", "a3"), model.printed);

        // sorted descending on the first column, view rows map back to model rows
        app.ui.table.SortedTableModel sorted = (app.ui.table.SortedTableModel) table.getModel();
        sorted.setSortKey(0, app.ui.table.TableSorter.DESCENDING);
        // The test fires a data change after setting the key before it relies on the new order.
        sorted.fireTableDataChanged();
        model.printed.clear();
        export.getAction().actionPerformed(null);
        table.getSelectionModel().setSelectionInterval(0, 0);
        copy.getAction().actionPerformed(null);
        // Export yields a3 to a0 for view order 3, 2, 1, 0. View row 0 is model row 3, so copy
        // then prints a3, b3, c3.
        assertEquals(java.util.Arrays.asList("a3", "a2", "a1", "a0", "a3", "b3", "c3"), model.printed);
    }

    @Test
    public void computedValuesFollowModelChangesAndUnknownKeysAreRefused() {
        Model model = new Model();
        // base holds constants for ALWAYS_TRUE and KEY_ANY_SELECTED. The child context layered on
        // it receives the model's computed values.
        ValueContext base = new ValueContext(null);
        base.addValues(java.util.Collections.<String, DependentValue>singletonMap(ActionAnnotation.ALWAYS_TRUE,
                DependentValue.constant(Boolean.TRUE)));
        base.addValues(java.util.Collections.<String, DependentValue>singletonMap(TablePanel.KEY_ANY_SELECTED,
                DependentValue.constant(Boolean.FALSE)));
        ValueContext context = new ValueContext(base);
        // bindValues collects the model's ComputedValue methods, here "even". They must be added
        // to the context before bindActions, which looks up each enabledKey.
        final Map<String, DependentValue> values = ActionBinder.bindValues(model, context);
        context.addValues(values);
        // Nothing propagates on its own: this listener re-evaluates the computed values on every
        // model event, and that is how printEven tracks count.
        model.addTableModelListener(new javax.swing.event.TableModelListener() {
            public void tableChanged(javax.swing.event.TableModelEvent e) {
                DependentValue.propagate(values.values());
            }
        });
        Map<String, List<AnnotatedAction>> menus = ActionBinder.bindActions(model, context);
        List<AnnotatedAction> header = menus.get(TablePanel.KEY_COL_HEADER_MENU);
        assertEquals(2, header.size());
        // The test doesn't rely on the list's order; it tells the two actions apart by label.
        AnnotatedAction increment = header.get(0).getAnnotation().label().equals("Increment") ? header.get(0) : header.get(1);
        AnnotatedAction printEven = header.get(0) == increment ? header.get(1) : header.get(0);

        // count starts at 0, which is even, so printEven is enabled. One increment makes count 1
        // and disables it. A second makes count 2 and enables it again, so the print records "2 is
        // even".
        assertTrue(printEven.isEnabled());
        increment.actionPerformed(null);
        assertFalse(printEven.isEnabled());
        // The directly evaluated state must agree with the propagated one.
        assertFalse(printEven.evaluateEnabled());
        increment.actionPerformed(null);
        assertTrue(printEven.isEnabled());
        printEven.actionPerformed(null);
        assertEquals(java.util.Arrays.asList("2 is even"), model.printed);

        // the print action names a computed key this context lacks
        try {
            ActionBinder.bindActions(model, new ValueContext(base));
            fail();
        } catch (IllegalArgumentException expected) {
            // The message is "Unknown key " followed by the missing key.
            assertEquals("Unknown key even", expected.getMessage());
        }
    }
}
