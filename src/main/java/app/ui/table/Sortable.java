package app.ui.table;

/**
 * An interface implemented by a sortable class
 */
public interface Sortable {
  /**
   * This constant is used to indicate that no sorting should be performed
   */
  static final int NONE = 0;
  /**
   * This constant is used to indicate descending sort order
   */
  static final int DESCENDING = -1;
  /**
   * This constant is used to indicate ascending sort order
   */
  static final int ASCENDING = 1;

  /**
   * Sorts the rows by the column in the direction given.
   * @param column the index of the column to sort by
   * @param direction ASCENDING or DESCENDING
   * @return the direction now in force
   */
  int sortByColumn(int column, int direction);

  /**
   * The listener receives the indexes of both rows through onSwap.
   */
  void addSwapListener(SwapListener listener);

  interface SwapListener {

    void onSwap(int row1, int row2);
  }

}
