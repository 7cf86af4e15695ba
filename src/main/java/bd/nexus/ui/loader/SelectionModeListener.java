/*
 * One-method callback that receives a flag whenever checked-sample multiplicity changes.
 */
package bd.nexus.ui.loader;

/**
 * Told when the checked samples of the table go from at most one to several, or back.
 */
public interface SelectionModeListener {
	
	/**
	 * multiple is true once several samples are checked, false at one or none.
	 */
	void modeChanged(boolean multiple);
}
