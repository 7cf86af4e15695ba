/*
 * A file selection step that adds an experiment design choice, Paired or Pooled Reference, above
 * the inherited correction controls, buttons and table. The chosen design is written into the
 * normalized settings type. When no correction is chosen, it is saved through a SettingsLoader;
 * otherwise it is set on the Setting returned by getSettings.
 */
package bd.nexus.ui.loader;

import bratetix.settings.Setting;
import bratetix.settings.SettingsLoader;
import nexus.data.Project;
import bd.nexus.settings.nimbl.NimblegenSnpNormalizedSettings;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;

abstract class NimblegenSnpPanel extends FileSelectionPanel {

    private JComboBox experimentDesignCombo;

    NimblegenSnpPanel(JDialog parentDialog, String arrayType, Project project) {
        super(parentDialog, arrayType, project);
    }

    boolean isDesignSelectionValid(boolean noFilesFound) {
        // Adds a required design choice to the inherited validity check.
        return super.isValidSelection() && (experimentDesignCombo.getSelectedItem() != null);
    }

    @Override
    protected void layoutComponents() {
        addExperimentDesign();
        addCorrectionControls();
        addButtonPanel();
        addTablePane();
    }

    private void addExperimentDesign() {
        add(new JLabel("Experiment Design"));
        // The combo starts on its first entry, Paired, so a design stays selected unless it is
        // cleared.
        experimentDesignCombo = new JComboBox(new String[]{"Paired", "Pooled Reference"});
        add(experimentDesignCombo, "span, wrap");
    }

    @Override
    protected void onNoCorrection() {
        SettingsLoader loader = new SettingsLoader();
        // Loads the stored settings of this type by name, records the design and saves them back.
        NimblegenSnpNormalizedSettings settings = (NimblegenSnpNormalizedSettings) loader.loadType("Nimblegen SNP Normalized");
        settings.setExperimentDesign(experimentDesignCombo.getSelectedItem().toString());
        loader.saveSettings();
    }

    @Override
    protected Setting getSettings() {
        // The design is recorded on the inherited Setting itself, which must be of the normalized
        // type for the cast to succeed.
        Setting settings = super.getSettings();
        ((NimblegenSnpNormalizedSettings) settings).setExperimentDesign(experimentDesignCombo.getSelectedItem().toString());
        return settings;
    }
}
