/*
 * Contract for writing a sample's expression results from an input and reporting any errors.
 */
package app.nexus.process.expresults;

import nexus.data.Sample;
import app.ui.InputField;

import java.util.List;

public interface ExpResultWriter {

    public void write(Sample sample, InputField input);

    public List<String> getErrors();
}
