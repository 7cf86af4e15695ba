package bd.norvitia.process;

import app.norvitia.ArrayStore;
import app.ui.InputField;
import app.ui.UiException;

import java.util.List;

/**
 * Processes a list of arrays.
 * 
 */
public interface SampleProcessor {

	/**
	 * Processes all given arrays, reporting progress.
	 * 
	 * @param stores the list of arrays to be processed
	 * @param p progress indicator
	 */
	void processAll(List<ArrayStore> stores, InputField p) throws UiException;
}
