/*
 * Checks that a downloaded sample holds stored results, and records a non-fatal error rather than
 * throwing when it holds none.
 */
package app.nexus.process;

import app.ui.InputField;
import nexus.data.Sample;

/**
 * Processing of samples downloaded from the database: their results come with them and cannot be
 * computed again here, so the run only checks that the stored results are present.
 */
public class DbViewProcess extends AbstractProcessStep {

    @Override
    public void run(Sample sample, InputField progress) {
        progress.setText("Checking database results of " + sample.getLabel());
        // Either "probes" or "calls" alone is enough. Only a sample missing both gets the error.
        if (!sample.hasData("probes") && !sample.hasData("calls")) {
            addError("Sample '" + sample.getLabel() + "' has no results from the database;"
                    + " download it again to view it.");
        }
        // Progress is completed even when an error was recorded.
        progress.setValue(1.0);
    }
}
