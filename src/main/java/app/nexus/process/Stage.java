/*
 * Declares a processing step that runs on a sample and is given the stage that ran before it.
 */
package app.nexus.process;

import nexus.data.Sample;
import app.ui.UiException;
import app.ui.InputField;

public interface Stage {
    boolean run(LazyResult in, Sample sample, Stage previous, InputField inputField) throws UiException;
}
