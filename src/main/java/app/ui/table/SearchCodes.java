/*
 * Holds integer code constants and a static check, isAllowed, that rejects the five column-state
 * event codes listed in its switch and accepts every other code.
 */
package app.ui.table;

public class SearchCodes {


	/** Constants **/
	public static final int	CODE_TWO = 2;
	
	public static final int	CODE_NEG_TWO = -2;
	
	public static final int	CODE_NEG_THREE = -3;
	
	public static final int	CODE_FIVE = 5;
	
	public static final int	CODE_SIX = 6;
	
	public static final int	CODE_SEVEN = 7;
	
	public static final int	CODE_EIGHT = 8;
	
	public static final int	CODE_101 = 101;
	
	public static boolean isAllowed(int code) {
		boolean result;
		switch (code) {
			case ColumnStateTable.EVENT_SORT_CHANGED:
			case ColumnStateTable.EVENT_SHOW:
			case ColumnStateTable.EVENT_HIDE:
			case ColumnStateTable.EVENT_AUTO_SHOW:
			case ColumnStateTable.EVENT_AUTO_HIDE:
				result = false;
				break;
			// Any code outside those five cases lands here and is allowed.
			default:
				result = true;
		}
		return result;
  }
  
}
