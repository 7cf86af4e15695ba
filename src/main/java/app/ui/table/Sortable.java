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
   * Compares the rows with the specified indexes.
   * @param row1 the index of the first row
   * @param row2 the index of the second row
   */
  int compare2(int row1, int row2);

  /**
   * The listener receives the indexes of both rows through onSwap.
   */
  void addSwapListener(SwapListener listener);

  interface SwapListener {

    void onSwap(int row1, int row2);
  }

}
