/*
 * Defines what every loader step panel provides: its FileSpec results, readiness, selection
 * validity, settings, and a way to enable or disable its controls. The list of extra samples
 * defaults to empty.
 */
package bd.nexus.ui.loader;

import app.bratetix.FileSpec;
import app.ui.ProgressHandler;

import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;

abstract class LoaderStepPanel extends JPanel {

    abstract List<FileSpec> getResults();

    /**
     * Collections.emptyList is shared and unmodifiable, so callers must not add to it.
     */
    List<FileSpec> emptyResults() {
        return Collections.emptyList();
    }

    /**
     * Specs of sequence-variation samples to load along with the new copy-number samples.
     */
    List<FileSpec> getNewSamples() {
        return emptyResults();
    }

    abstract boolean isReady();

    abstract void setSettings(ProgressHandler progressHandler);

    abstract void setControlsEnabled(boolean enabled);

    abstract boolean isValidSelection();
}
