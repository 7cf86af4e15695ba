/*
 * Modal dialog for choosing sample files of up to three data kinds (copy number, sequence
 * variation and experiment results), each in its own combo-driven selector panel. Picking a type
 * builds a LoaderStepPanel for it, records the choice in the project's general properties, and
 * re-evaluates the Done button, which is enabled when any selector has a valid selection. Done
 * hides the dialog and runs saveSamples as a background task; finishAndClose then hands the
 * collected samples to TaskLauncher.refreshResults and disposes the dialog. Step panels call back
 * into setStatus and updateDoneButton.
 */
package bd.nexus.ui.loader;

import app.framework.license.LicenseManager2;
import app.bratetix.FileSpec;
import app.nexus.ProjectManager;
import app.nexus.ProviderRegistry;
import app.nexus.TaskLauncher;
import nexus.data.Project;
import bd.nexus.settings.IntSettings;
import bd.nexus.settings.expresults.ExpResultsProvider;
import nexus.settings.mutation.MutationSettings;
import app.ui.ApplicationUi;
import app.ui.BackgroundTask;
import app.ui.ButtonBar;
import app.ui.DialogUtils;
import app.ui.ProgressHandler;
import app.ui.StatusBar;
import app.ui.StatusProgress;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class SampleDataDialog extends JDialog {

  private JTabbedPane tabbedPane;

  private CopyNumberSelector copyNumberPanel;
  private SeqVariationSelector seqVariationPanel;
  private ExpResultSelector expResultPanel;

  private IntSettings dataTypeSettings;
  private MutationSettings mutationSettings;

  private ExpResultsProvider expResultSettings;
  private Project sampleData;
  private Action doneAction;
  private StatusBar statusPanel;
  /**
   * Count of outstanding units of work; beginWork and endWork adjust it and the dialog is disposed
   * when it returns to zero.
   */
  private int pendingCount = 0;

  /**
   * Default Constructor
   */
  public SampleDataDialog() {

    super(ApplicationUi.getInstance().getFrame(), "Add Sample Data");

    buildUi();

  }

  public void beginWork() {
    pendingCount++;
  }

  public void setStatus(String status) {
    // Selector constructors call this during buildUi, before buildButtons creates the status bar,
    // so a null bar is tolerated.
    if (statusPanel != null) {
      statusPanel.setStatus(status);
    }
  }

  public void updateDoneButton() {

    // Same ordering reason: selectors call this from their constructors, before buildButtons
    // creates doneAction.
    if (doneAction == null) {
      return;
    }

    boolean isCopyNumberValid = (copyNumberPanel != null) ? copyNumberPanel.hasValidSelection() : false;
    boolean isSeqVariationValid = (seqVariationPanel != null) ? seqVariationPanel.hasValidSelection() : false;
    boolean isExpResultValid = (expResultPanel != null) ? expResultPanel.hasValidSelection() : false;

    // Done needs only one valid kind; a valid copy-number selection with the other tabs invalid
    // still enables it.
    doneAction.setEnabled(isCopyNumberValid || isSeqVariationValid || isExpResultValid);

  }

  public void endWork() {
    // Disposal happens only when the count lands on exactly zero.
    synchronized (this) {
      pendingCount--;
      if (pendingCount == 0) {
        dispose();
      }
    }
  }

  /**
   * Copies the type names minus the one equal to Database Processing Type, keeping order: [A,
   * Database Processing Type, B] becomes [A, B].
   */
  private static String[] filterSampleTypes(String[] types) {
    List list = new ArrayList();
    for (String type : types) {
      if ("Database Processing Type".equals(type)) {
        continue;
      }
      list.add(type);
    }
    String[] filteredTypes = new String[list.size()];
    list.toArray(filteredTypes);
    return filteredTypes;
  }

  private void buildUi() {

    this.sampleData = ProjectManager.getInstance().getProject();

    this.dataTypeSettings = ProviderRegistry.getProvider().getSettingsRegistry();

    String[] allowedTypes;
    // A license restricted to ImaGene offers only that copy-number type, whatever the registry
    // holds.
    if (LicenseManager2.isIgOnly()) {
      allowedTypes = new String[] { "ImaGene" };
    } else {
      allowedTypes = this.dataTypeSettings.getNames();
    }
    String[] filteredTypes = filterSampleTypes(allowedTypes);

    this.mutationSettings = ProviderRegistry.getProvider().getMutationSettings();
    this.expResultSettings = ProviderRegistry.getProvider().getExpResultsProvider();

    tabbedPane = new JTabbedPane();

    // Each selector starts from the type last saved in the project's general properties, falling
    // back to the provider's selected type when none was saved.
    String copyNumberType = sampleData.getSettings().getGeneralProperties().getProperty("copyNumberType");
    String copyNumberInitial = copyNumberType == null ? this.dataTypeSettings.getSelectedType() : copyNumberType;
    this.copyNumberPanel = new CopyNumberSelector("Select data type", filteredTypes, copyNumberInitial);

    String[] svTypes = this.mutationSettings.getNames();

    String seqVariationType = sampleData.getSettings().getGeneralProperties().getProperty("seqVariationType");
    String seqVariationInitial = seqVariationType == null ? this.mutationSettings.getSelectedType() : seqVariationType;
    this.seqVariationPanel = new SeqVariationSelector("Select data type", svTypes, seqVariationInitial);

    String[] expTypes = this.expResultSettings.getNames();

    String expResultType = sampleData.getSettings().getGeneralProperties().getProperty("expResultType");
    String expResultInitial = expResultType == null ? this.expResultSettings.getSelectedType() : expResultType;
    this.expResultPanel = new ExpResultSelector("Select data type", expTypes, expResultInitial);

    JPanel cnPanel = new JPanel(new BorderLayout());
    JPanel svPanel = new JPanel(new BorderLayout());
    JPanel erPanel = new JPanel(new BorderLayout());
    cnPanel.add(this.copyNumberPanel);
    svPanel.add(this.seqVariationPanel);
    erPanel.add(this.expResultPanel);

    tabbedPane.addTab("Copy number", null, cnPanel);
    tabbedPane.addTab("Seq. Variation", null, svPanel);
    tabbedPane.addTab("Exp. Result", null, erPanel);
    tabbedPane.setSelectedIndex(0);

    getContentPane().setLayout(new BorderLayout());
    // Without sequence-variation licensing only the copy-number panel is shown, though all three
    // selectors are still built and consulted on save.
    getContentPane().add(LicenseManager2.isSeqVarEnabled() ? tabbedPane : cnPanel);

    buildButtons();

  }

  /**
   * Linear search by matchesIdentity, returning the first matching position or -1.
   */
  private static int indexOfSample(List<FileSpec> list, FileSpec fileSpec) {
    for (int i = 0; i < list.size(); i++) {
      FileSpec spec = list.get(i);
      if (spec.matchesIdentity(fileSpec)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Appends each extra spec that no existing entry matches, so specs already present are not added
   * twice; the list passed in must be modifiable.
   */
  private void addMissingSamples(List<FileSpec> list, List<FileSpec> extraSpecs) {

    for (FileSpec spec : extraSpecs) {
      int index = indexOfSample(list, spec);
      if (index == -1) {
        list.add(spec);
      }
    }

  }

  private void saveSamples() {

    ProgressHandler progressHandler = new StatusProgress(this.statusPanel, true, false);
    List<FileSpec> copyNumberResults = this.copyNumberPanel.getSamples();
    List<FileSpec> seqVariationResults = this.seqVariationPanel.getSamples();
    List<FileSpec> expResults = this.expResultPanel.getSamples();

    // New copy-number samples are merged into the sequence-variation list, so a non-empty
    // copy-number batch also triggers the sequence-variation load.
    addMissingSamples(seqVariationResults, this.copyNumberPanel.getNewSamples());

    if (!seqVariationResults.isEmpty()) {
      // loadSamples passes the shared progress handler to the current step panel's setSettings;
      // sequence variation loads before copy number and experiment results.
      this.seqVariationPanel.loadSamples(progressHandler);
    }

    if (!copyNumberResults.isEmpty()) {
      this.copyNumberPanel.loadSamples(progressHandler);
    }

    if (!expResults.isEmpty()) {
      this.expResultPanel.loadSamples(progressHandler);
    }

  }

  private void finishAndClose() {

    // Re-reads each selector's samples and repeats the merge, because saveSamples kept its lists
    // local.
    List<FileSpec> copyNumberResults = this.copyNumberPanel.getSamples();
    List<FileSpec> seqVariationResults = this.seqVariationPanel.getSamples();
    boolean hasSeqVariationResults = !seqVariationResults.isEmpty();
    List<FileSpec> expResults = this.expResultPanel.getSamples();
    boolean hasExpResults = !expResults.isEmpty();
    addMissingSamples(seqVariationResults, this.copyNumberPanel.getNewSamples());

    // When all three lists are empty nothing is refreshed and dispose is skipped.
    if (!copyNumberResults.isEmpty() || hasSeqVariationResults || hasExpResults) {

      // The last flag follows the sequence-variation panel when it has samples, and otherwise
      // falls back to the copy-number panel's value.
      TaskLauncher.refreshResults(copyNumberResults, seqVariationResults, expResults,
          this.copyNumberPanel.allowsMultipleFiles(), (hasSeqVariationResults) ? this.seqVariationPanel.allowsMultipleFiles() : this.copyNumberPanel.allowsMultipleFiles());

      dispose();
    }

  }

  private void runInBackground() {

    BackgroundTask saveTask = new BackgroundTask<Boolean, Object>(this, false) {

      @Override
      protected Boolean doWork(ProgressHandler progressHandler) {
        saveSamples();
        return Boolean.TRUE;
      }

      @Override
      protected void onFinished(boolean canceled) {
        // finishAndClose is queued onto the event dispatch thread with invokeLater, and it runs
        // even when the task reports cancellation because the flag is ignored.
        SwingUtilities.invokeLater(new Runnable() {

          @Override
          public void run() {
            finishAndClose();
          }
        });
      }

    };

    saveTask.execute(false);

  }

  /**
   * Uses the default LoaderPanelFactory source and persists its choice as copyNumberType.
   */
  private class CopyNumberSelector extends ComboSelectorPanel {

    public CopyNumberSelector(String label, String[] options, String selectedOption) {
      super(label, options, selectedOption);
    }

    @Override
    protected void onValueChanged(String selected) {
      sampleData.getSettings().getGeneralProperties().setProperty("copyNumberType", selected);
    }
  }

  private class ExpResultSelector extends ComboSelectorPanel {

    public ExpResultSelector(String label, String[] options, String selectedOption) {
      super(label, options, selectedOption);
    }

    @Override
    protected void onValueChanged(String selected) {
      sampleData.getSettings().getGeneralProperties().setProperty("expResultType", selected);
    }

    /**
     * Experiment results use MutationFilesPanel instead of the factory.
     */
    @Override
    protected LoaderStepPanel createSource(String type, Project project) {
      return new MutationFilesPanel(SampleDataDialog.this, type, project);
    }

  }

  private class SeqVariationSelector extends ComboSelectorPanel {

    public SeqVariationSelector(String label, String[] options, String selectedOption) {
      super(label, options, selectedOption);
    }

    @Override
    protected void onValueChanged(String selected) {
      sampleData.getSettings().getGeneralProperties().setProperty("seqVariationType", selected);
    }
  }

  /**
   * Shared shape of the three selectors: a labelled combo above a content area holding the
   * LoaderStepPanel for the chosen type. Every query method answers from currentPanel and treats a
   * missing panel as empty or invalid.
   */
  private abstract class ComboSelectorPanel extends JPanel {
    private final String labelText;
    private JComboBox combo;
    private JPanel contentPanel;
    private final String[] items;
    String initialValue;
    protected LoaderStepPanel currentPanel;
    int selectedIndex;

    public ComboSelectorPanel(String label, String[] options, String selectedOption) {
      this.labelText = label;
      this.items = options;
      this.initialValue = selectedOption;
      buildUi();
    }

    public List<FileSpec> getSamples() {
      // A fresh modifiable list, since callers may append to it.
      return (currentPanel != null) ? currentPanel.getResults() : new ArrayList<FileSpec>();
    }

    /**
     * Collections.EMPTY_LIST is immutable, unlike the fallback in getSamples, so callers must not
     * add to this result.
     */
    public List<FileSpec> getNewSamples() {
      return (currentPanel != null) ? currentPanel.getNewSamples() : Collections.EMPTY_LIST;
    }

    public boolean hasValidSelection() {
      return (currentPanel != null) ? currentPanel.isValidSelection() : false;
    }

    public boolean allowsMultipleFiles() {
      // Maps directly to the step panel's isReady; the BAM and multiscale panels return true, the
      // probe-type panel false.
      return (currentPanel != null) ? currentPanel.isReady() : false;
    }

    public void loadSamples(ProgressHandler progressHandler) {
      if (currentPanel != null) {
        currentPanel.setSettings(progressHandler);
      }
    }

    protected abstract void onValueChanged(String selected);

    private void buildUi() {

      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

      this.combo = new JComboBox(this.items);
      combo.setPreferredSize(new Dimension(200, 25));
      combo.setMinimumSize(new Dimension(10, 25));
      combo.setMaximumSize(new Dimension(2000, 25));

      combo.addItemListener(new ItemListener() {

        @Override
        public void itemStateChanged(ItemEvent e) {

          // Item listeners fire both when the old item is deselected and when the new one is
          // selected; only the SELECTED event rebuilds the panel, so each change rebuilds once.
          if (ItemEvent.SELECTED != e.getStateChange()) {
            return;
          }

          String selected = ComboSelectorPanel.this.combo.getSelectedItem().toString();
          ComboSelectorPanel.this.applySelection(selected);

        }
      });

      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
      Box comboPanel = Box.createHorizontalBox();
      JLabel label = new JLabel(this.labelText);
      comboPanel.add(label);
      comboPanel.add(Box.createHorizontalStrut(5));
      comboPanel.add(this.combo);
      comboPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

      this.add(comboPanel);
      this.contentPanel = new JPanel(new BorderLayout());
      add(this.contentPanel);

      String selectedValue = this.initialValue;

      // With no types there is no panel, so currentPanel stays null and the selector reports no
      // samples and an invalid selection.
      if (this.combo.getItemCount() == 0) {
        return;
      }

      String firstItem = this.combo.getItemAt(0).toString();

      // Selecting a different item fires the listener, which calls applySelection. The first item
      // is already selected by default, so selecting it would fire nothing, and applySelection is
      // called directly instead. A saved value missing from the items also falls back to the first
      // item.
      if ((selectedValue != null) && !"".equals(selectedValue.trim()) && !selectedValue.equalsIgnoreCase(firstItem) && Arrays.asList(this.items).contains(selectedValue)) {
        this.combo.setSelectedItem(selectedValue);
      } else {
        applySelection(firstItem);
      }

    }

    /**
     * Replaces the content with a fresh step panel; updateDoneButton runs after setStatus, so the
     * step panels' own validity checks can replace the Ready text.
     */
    private void applySelection(String selected) {

      this.contentPanel.removeAll();

      this.currentPanel = createSource(selected, SampleDataDialog.this.sampleData);

      SampleDataDialog.this.setStatus("Ready");

      SampleDataDialog.this.updateDoneButton();

      this.contentPanel.add(this.currentPanel);

      onValueChanged(selected);

      // Layout and repaint are deferred to the event queue so they run after the current event
      // finishes adding the new panel.
      SwingUtilities.invokeLater(new Runnable() {

        @Override
        public void run() {
          ComboSelectorPanel.this.contentPanel.validate();
          ComboSelectorPanel.this.contentPanel.repaint();
        }
      });

    }

    protected LoaderStepPanel createSource(String type, Project project) {
      return LoaderPanelFactory.create(SampleDataDialog.this, type, project);

    }
  }

  private void buildButtons() {

    this.doneAction = new AbstractAction("Done") {

      @Override
      public void actionPerformed(ActionEvent e) {
        // The dialog is hidden at once and disposed later by finishAndClose, which runs after the
        // background save.
        SampleDataDialog.this.setVisible(false);
        SampleDataDialog.this.runInBackground();
      }

    };

    Action cancelAction = new AbstractAction("Cancel") {

      @Override
      public void actionPerformed(ActionEvent e) {
        SampleDataDialog.this.dispose();
      }
    };

    // Starts disabled, because the selectors' earlier updateDoneButton calls returned early while
    // doneAction was still null.
    this.doneAction.setEnabled(false);

    JPanel buttonPanel = new JPanel(new MigLayout("fill", "[grow, fill]", "[]5[]"));

    buttonPanel.add(ButtonBar.createButtonBar(new Action[] { this.doneAction, cancelAction }, true, 10), "span, wrap");
    this.statusPanel = new StatusBar();
    buttonPanel.add(statusPanel, "span, wrap");

    getContentPane().add(buttonPanel, BorderLayout.SOUTH);

  }

  /**
   * Sized from the fractions 0.65 and 0.7 and centred over the main frame; setVisible blocks
   * because the dialog is modal.
   */
  public static void showDialog() {
    SampleDataDialog dialog = new SampleDataDialog();
    dialog.setSize(DialogUtils.getClampedDialogSize(0.65f, 0.7f));
    dialog.setLocation(DialogUtils.getCenteredOverLocation(ApplicationUi.getInstance().getFrame(), dialog));
    dialog.setModal(true);
    dialog.setVisible(true);
  }

}
