package ui.table.groupable;

import java.util.ArrayList;
import java.util.List;

/**
 * The sorting state.
 */
public class SortState {

    /**
     * Beyond six keys, updateSortKey refuses a new key and returns false.
     */
    private static final int MAX_SORT_KEYS = 6;

    private ArrayList<SortKey> sortKeys = new ArrayList<>(MAX_SORT_KEYS);

    /**
     * Are sort keys defined ?
     */
    boolean hasSortKeys() {
        return sortKeys.size() > 0;
    }

    List<SortKey> getSortKeys() {
        return sortKeys;
    }

    /**
     * Cycles direction of the sort: descending - unsorted - ascending - descending - ...
     * @param direction the current direction
     * @param shiftDown in shifted mode returns opposite directions
     * @return new direction
     */
    public int cycleDirection (int direction, boolean shiftDown) {
        // Unshifted the cycle is 0 -> 1 -> -1 -> 0. Shifted it runs the other way. Any other value
        // throws.
        switch (direction) {
            case  0: return shiftDown ? -1 : 1;
            case  1: return shiftDown ?  0 : -1;
            case -1: return shiftDown ?  1 : 0;
            default:
                throw new IllegalArgumentException("direction=" + direction);
        }
    }

    /**
     * Return the first SortKey matching the specified [col, group]
     * @return null if not found
     */
    SortKey findSortKey (int col, int group) {
        // The first match wins. As a side effect its index is stored in position.
        for (int i = 0; i < sortKeys.size(); i++) {
            SortKey key = sortKeys.get(i);
            if (key.column == col && key.mode == group) {
                key.position = i;
                return key;
            }
        }
        return null;
    }

    /**
     * @return the current sort direction: DESCENDING, ASCENDING or 0 if not found
     */
    public int getDirection(int col, int group) {
        SortKey key = findSortKey(col, group);
        if (key != null)
            return key.direction;
        else
            return 0;
    }

    /**
     * If the last sort key matches the specified (col, group), replaces it else adds a new last sort key.
     * If direction is 0 and it is an existing sort key, it will be deleted.
     * @return true if operation was successful.
     */
    public boolean updateSortKey(int col, int direction, int group) {
        // A new key is appended only below the limit and with a nonzero direction. An existing key
        // may be changed or removed only if it is the last one. With keys [(2,-1), (5,0)],
        // updating (2,-1) returns false.
        if (findSortKey(col, group) == null) {
            // Add new sort key at the end but
            if (sortKeys.size() < MAX_SORT_KEYS  &&  direction != 0)
                sortKeys.add(new SortKey(col, group, direction));
            else
                return false; // unsupported
        }
        else {
            SortKey key = sortKeys.get(sortKeys.size() - 1);
            if (key.column != col || key.mode != group)
                return false; // unsupported
            if (direction == 0)
                sortKeys.remove(sortKeys.size() - 1); // reset key
            else
                key.direction = direction; // change last key direction
        }
        return true;
    }

    public boolean canUpdateSortKey(int col, int direction, int group) {
        // Direction is not checked, so this can return true where updateSortKey with direction 0
        // returns false.
        if (findSortKey(col, group) == null) {
            // Can add new sort key at the end but
            return sortKeys.size() < MAX_SORT_KEYS;
        }
        else {
            SortKey key = sortKeys.get(sortKeys.size() - 1);
            return key.column == col && key.mode == group;
        }
    }

    public boolean clearSortKeys() {
        // Returns whether any key was removed.
        boolean hasKeys = sortKeys.size() > 0;
        if (hasKeys)
            sortKeys.clear();
        return hasKeys;
    }

    /** Sort key - where to sort - by what and in which direction.  */
    static class SortKey {
        int column;
        int mode;

        /**  1 = FORWARD; -1 - REVERSE */
        int direction;

        /**
         * Written only by findSortKey; it goes stale once keys are removed.
         */
        int position;

        private SortKey(int column, int group, int direction) {
            this.column = column;
            this.mode = group;
            this.direction = direction;
        }
    }

}
