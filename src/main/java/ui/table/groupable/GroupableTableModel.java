package ui.table.groupable;

import app.ui.table.Sortable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Subclasses supply the sort and group operations. The sort keys live in sortState.
 */
public abstract class GroupableTableModel extends AbstractTableModel implements Sortable {

    public static final String UNSUPPORTED_MESSAGE = "Operation not supported";

    // Listener to notify Table when model is swapped
    private GroupListener listener;

    // The sorting state for determining table row order
    protected SortState sortState;

    // The ordered list of column names bounded by the model to be grouped (compared) on
    private List<String> groupColumns;

    //--------------------------------------------------------------------------------- group and sort keys

    public abstract boolean addGroupWithComparator(int columnIndex, int stageIndex, Comparator cmp);

    /**
     * @param direction 0, -1 or 1
     */
    public abstract boolean addSortKey(int column, int direction, int phase);

    /**
     * Resets the sort keys and adds new first sort key.
     */
    public abstract boolean replaceSortKey(int column, int direction, int phase);

    public SortState getSortState() {
        return sortState;
    }


    /**
     * Add table listener to indicate when model rows are swapped
     */
    public void addSwapListener(GroupListener listener) {
        // Keeps only one listener; a second call replaces the first.
        this.listener = listener;
    }

    public List<String> getGroupColumns() {
        // Never returns null. While unset it returns a new empty list, and changes to that list
        // are lost.
        return groupColumns != null ? groupColumns : new ArrayList<String>();
    }

    protected void setGroupColumns(List<String> columns) {
        // Copied, so later changes to the caller's list have no effect here.
        groupColumns = new ArrayList<String>(columns);
    }

    /**
     * Interface listening changes in the model.
     */
    public static interface GroupListener {

        public void groupChanged(int col, Comparator cmp, int dir);

    }
}
