/*
 * Wraps a JList of the given strings in a scroll pane with multiple-interval selection, so any set
 * of entries, contiguous or not, can be picked. getSelectedItems copies the current selection into
 * an array.
 */
package app.core.stream;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * A scrolling list of options of which any number can be selected.
 */
public class FilterSettings extends JPanel {
    private final JList<String> list;

    public FilterSettings(String[] options) {
        super(new BorderLayout());
        list = new JList<String>(options);
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        add(new JScrollPane(list), BorderLayout.CENTER);
    }

    /**
     * The selected options in list order; empty when none is selected.
     */
    public String[] getSelectedItems() {
        List<String> selected = list.getSelectedValuesList();
        // The presized array is filled in place. For example, selecting the first and third of
        // five options gives a two-element array.
        return selected.toArray(new String[selected.size()]);
    }
}
