/*
 * A single-operation contract: write the given arrays to a file, reporting on a progress field,
 * and possibly fail with UiException.
 */
package bd.norvitia.analysis.arraystosamples;

import app.norvitia.ArrayStore;
import app.ui.InputField;
import app.ui.UiException;

import java.io.File;
import java.util.Set;

public interface SamplesExporter {

    public void export(Set<ArrayStore> samples, File output, InputField progress) throws UiException;

}
