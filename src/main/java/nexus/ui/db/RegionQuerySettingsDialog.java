package nexus.ui.db;

import nexus.ui.options.OptionsManager;
import nexus.ui.options.SampleFilterOptions;
import app.ui.DialogUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Modal dialog that edits the sample filter options; Save writes the panel state into them, while
 * Cancel or closing the window leaves them as they were.
 */
public class RegionQuerySettingsDialog extends JDialog {
  /** Panel to adjust the settings. */
  private RegionFilterPanel settingsPanel;

  /** sample settings. */
  private SampleFilterOptions settings;

  /** Whether the region buttons are shown, so that Save writes the region type. */
  private boolean allowSelectionOfPointBased;

  /**
   * Default constructor.
   * 
   * @param owner
   */
  public RegionQuerySettingsDialog(Window owner) {
    // Point-based selection is allowed by default.
    this(owner, true);
  }

  /**
   * Constructor.
   * 
   * @param owner
   * @param allowSelectionOfPointBased
   */
  public RegionQuerySettingsDialog(Window owner, boolean allowSelectionOfPointBased) {
    super(owner);
    setTitle("Region Query Settings");
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    this.allowSelectionOfPointBased = allowSelectionOfPointBased;

    // The options are read once here, and saveSettings writes back into this same object.
    settings = OptionsManager.getInstance().getSampleFilterOptions();

    // The panel must exist before applySettings is called on it below.
    buildUi(allowSelectionOfPointBased);

    // Update UI from settings
    settingsPanel.applySettings(settings.getRegionType(), settings.isUseSpecificSize(), settings.getRegionSize());

    // Set default size
    setSize(DialogUtils.getClampedDialogSize(0.25, 0.25));

    // Center the dialog
    setLocation(DialogUtils.getCenteredOverLocation(owner, this));

    // Make it modal
    setModal(true);
  }

  /**
   * Build the UI for the dialog.
   * 
   * @param allowSelectionOfPointBased
   */
  private void buildUi(boolean allowSelectionOfPointBased) {
    settingsPanel = new RegionFilterPanel(allowSelectionOfPointBased);
    getContentPane().add(settingsPanel);

    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

    // Glue on both sides keeps the two buttons centered.
    buttonPanel.add(Box.createHorizontalGlue());

    buttonPanel.add(new JButton(new AbstractAction("Save") {
      @Override
      public void actionPerformed(ActionEvent event) {
        saveSettings();
        // Settings are saved before dispose; Cancel and the window close button dispose without
        // saving.
        closeDialog();
      }
    }));

    buttonPanel.add(Box.createRigidArea(new Dimension(5, 1)));

    buttonPanel.add(new JButton(new AbstractAction("Cancel") {
      @Override
      public void actionPerformed(ActionEvent event) {
        closeDialog();
      }
    }));

    buttonPanel.add(Box.createHorizontalGlue());

    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
  }

  /**
   * Close the dialog.
   */
  private void closeDialog() {
    dispose();
  }

  /**
   * Update settings from the UI.
   */
  private void saveSettings() {
    // The region type is written back as two flags, complete-overlap and point-based, taken from
    // the panel; without region buttons the stored region type is kept.
    if (allowSelectionOfPointBased) {
      settings.setQueryCompleteOverlaps(settingsPanel.isCompleteRegionSelected());
      settings.setUsePointBasedQuery(settingsPanel.isPointRegionSelected());
    }
    settings.setUseSpecificSize(settingsPanel.isSizeLimited());
    settings.setRegionSize(settingsPanel.getSizeLimit());
  }

}
