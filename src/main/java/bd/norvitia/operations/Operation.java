package bd.norvitia.operations;

import app.norvitia.ArrayStore;
import app.ui.InputField;

import java.util.List;

/**
 * A step applied to a list of arrays, reporting through an input field.
 */
public interface Operation
{
	/**
		Returns true if this Operation needs groups of arrays
	*/
	public boolean requiresGroups();

	/**
		Applies this operation to the specified arrays
	*/
	public void applyTo(List<ArrayStore> arrays, InputField feedbackField);
}
