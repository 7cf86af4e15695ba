package ui.table.groupable;

/**
 * The interface implemented by TableModels which support group comparison.
 */
public interface GroupCellComparator {

    /**
     * Compares cell values in rows with indexes row1 and row2 in the specified column
     * at the specified stage.
     * @return  a negative integer, zero, or a positive integer if the value
     *          of the cell denoted by row1 is less than,
     *          equal to, or greater than the value of the cell denoted by row2.
     */
    int compareCells (int column, int stage, int row1, int row2);

}
