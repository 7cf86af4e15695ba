package app.bratetix.ui;

/**
 * SavePlotButton calls notifyUpdate after its image export reports a change.
 */
public interface PlotListener {
	public void notifyUpdate();
	
	/**
	 * Reads the stored state again.
	 */
	public void load();
}
