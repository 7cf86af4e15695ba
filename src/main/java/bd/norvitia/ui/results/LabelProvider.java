/*
 * Supplies a text label for each source index and accepts change listeners.
 */
package bd.norvitia.ui.results;

import app.util.ChangeListenerRegistry;

public interface LabelProvider extends ChangeListenerRegistry {

	/**
	 * i is a source index, not a display position.
	 */
	public String getLabel(int i);

}
