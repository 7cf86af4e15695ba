package app.ui.table;

/**
 * An interface for multiple-choice structures whose selection is set in a
 * batch, started with setSelecting and ended with commitSelection.
 *
 */
public interface Selectable
{
	/**
	 * Starts a selection. If true, the previous selections will
	 * be cleared before setting the selected rows. If false, new selections
	 * will be added to the previous selections.
	 * @param replace
	 */
	public void setSelecting(boolean replace);

	/**
	 * Forces any finishing action necessary for finishing the multiple-selection
	 * routine.
	 */
	public void commitSelection();
}
