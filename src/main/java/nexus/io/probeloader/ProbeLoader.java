package nexus.io.probeloader;

import app.nexus.process.ResultSeries;
import app.ui.InputField;
import nexus.data.Sample;

/**
 * Loads probe data for a sample and frees its files afterwards.
 */
public interface ProbeLoader {

	ResultSeries load(Sample s, InputField p);

	/** return true if the other probetype loads from the same file type*/
	boolean isSameKind(ProbeLoader s);
	
	boolean isSupported(Sample s);

	/**
	 * True when the sample's source data can be loaded now. A loader that supports the sample is
	 * taken to find its data unless it checks more.
	 */
	default boolean isAvailable(Sample s) {
		return isSupported(s);
	}
	
	boolean needsPreprocessing(Sample s);

	void release(Sample s);
}
