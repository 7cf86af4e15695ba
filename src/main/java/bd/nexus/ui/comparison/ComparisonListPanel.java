/*
 * Lists the comparisons defined for a project and opens a comparison window for the selected one.
 * Selecting exactly one row enables the view button. Viewing runs a background task that splits
 * the loader's currently selected samples into the comparison's two groups, loads them and their
 * results, and aggregates them into a ProfileComparison. The task then loads any track mappings
 * still needed and computes p-values. When it yields a profile, a frame is created and added to
 * the frame list the caller passed in.
 */
package bd.nexus.ui.comparison;

import app.framework.license.LicenseManager2;
import app.bratetix.data.Comparison;
import app.bratetix.ui.ComparisonListModel;
import bd.bratetix.ui.comparison.FactorComparisons;
import app.nexus.ProjectManager;
import nexus.data.BuildSource;
import nexus.data.Project;
import nexus.data.Sample;
import nexus.data.SampleResults;
import bd.nexus.ui.loader.ProjectSampleTableModel;
import nexus.ui.options.OptionsManager;
import bd.nexus.ui.options.ResultsViewOptions;
import app.ui.ApplicationUi;
import app.ui.BackgroundTask;
import app.ui.InputField;
import app.ui.ProgressHandler;
import app.ui.SubProgress;
import app.util.AppException;
import app.util.Pair;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.netbeans.spi.wizard.WizardException;
import org.netbeans.spi.wizard.WizardPage;

public class ComparisonListPanel extends app.bratetix.ui.ComparisonListPanel<Sample> {
    private ProjectSampleTableModel loaderPanel;

    private Project comparisonSet;
    private List<Frame> openFrames;

    public ComparisonListPanel(Project comparisonSet, ProjectSampleTableModel loaderPanel, List<Frame> frames) {
        super(new ComparisonListModel(loaderPanel.getDataSet().getDescriptors()));

        this.loaderPanel = loaderPanel;
        this.comparisonSet = comparisonSet;

        table.getSelectionModel().addListSelectionListener(
                new ListSelectionListener() {
                    @Override
                    public void valueChanged(ListSelectionEvent e) {
                        // Ignores intermediate events while the selection is still changing and
                        // reacts only to the final one.
                        if (e.getValueIsAdjusting()) {
                            return;
                        }

                        ListSelectionModel lsm = (ListSelectionModel)e.getSource();
                        // Enabled only for a single-row selection: min and max index are equal and
                        // not -1.
                        viewButton.setEnabled(
                            lsm.getMinSelectionIndex() >= 0 && 
                            lsm.getMinSelectionIndex() == lsm.getMaxSelectionIndex());
                    }
                }
            );

        openFrames = frames;

        // Adding and deleting comparisons are offered only when the license allows writing;
        // viewing is not gated here.
        addButton.setVisible(LicenseManager2.isWriterEnabled());
        deleteButton.setVisible(LicenseManager2.isWriterEnabled());
    }

    // Implementation

    @Override
    protected List<Sample> getItems() {
        // Items given to the base class are the samples currently selected in the loader, not a
        // stored list.
        return loaderPanel.getSelectedSamples();
    }

    @Override
    protected void addItems(List<Comparison> items) {
        ((ComparisonListModel)model).addComparisons(items);
    }

    @Override
    protected void removeItems(List<Comparison> items) {
        ((ComparisonListModel)model).removeComparisons(items);
    }

    @Override
    protected void onViewAction() {
        log("Process comparison.");

        int[] view_rows = getSelectedRows();
        // Only the first selected row is used; the listener above enables the view button only for
        // a single-row selection.
        int last_row = view_rows[0];

        final Comparison comparison = model.getComparison(last_row);
        if (comparison == null) {
            ApplicationUi.getInstance().showMessage("Please select a comparison to view.");
            return;
        }

        log("comparison name: " + comparison.getName());

        (new BackgroundTask<ProfileComparison, Object>() {

            @Override
            protected ProfileComparison doWork(ProgressHandler monitor) {
                List<Sample> selected = loaderPanel.getSelectedSamples();
                monitor.setMessage("Computing comparsion results");

                // partition splits the selected samples into the comparison's two groups; if
                // either group is empty, the task fails with this message.
                Pair<List<Sample>, List<Sample>> comp = comparison.partition(selected);
                if (comp.first.size() == 0 || comp.second.size() == 0) {
                    throw new AppException("This comparison is not valid any more and must be deleted.");
                }

                List<Sample> loaded = new ArrayList<Sample>();
                loaded.addAll(comp.first);
                loaded.addAll(comp.second);

                // If loadSamples returns false, the task returns null, so onFinished opens no
                // window.
                if (!ProjectManager.getInstance().getTaskLauncher().loadSamples(loaded, monitor)) {
                    return null;
                }

                monitor.setMessage("Computing analysis results");

                monitor.setProgress(0);
                monitor.setMessage("Loading results");
                // The two SubProgress ranges divide one progress bar: loading results reports from
                // 0.0, and aggregation from 0.7.
                InputField p = new SubProgress(monitor, 0.0, 0.7);

                SampleResults results = new SampleResults(loaded, null, p);
                
                monitor.setMessage("Aggregating comparisons");
                p = new SubProgress(monitor, 0.7, 0.29);
                
                ProfileComparison profile = new ProfileComparison(
                        comparison, 
                        results, 
                        comp.first, comp.second, p);

                monitor.setProgress(0);
                monitor.setMessage("Loading tracks");

                // Track names come from both the default options and the current profile, so a
                // name can appear twice.
                List<String> tracks = new ArrayList<String>();
                ResultsViewOptions defaults = new ResultsViewOptions();
                defaults.loadDefaults();
                ResultsViewOptions current = OptionsManager.getInstance().getCurrentProfile();
                for (ResultsViewOptions options : Arrays.asList(defaults, current)) {
                    tracks.addAll(Arrays.asList(options.getProbeTypes()));
                    tracks.addAll(Arrays.asList(options.getCustomTracks()));
                }

                // Probe mappings are loaded only when collectUnloaded reports that some listed
                // track is not yet loaded.
                if (BuildSource.getCurrentInstance().getProbeMappings().collectUnloaded(tracks)) {
                    BuildSource.getCurrentInstance().getProbeMappings().loadProbeMappings(monitor);
                }
                
                monitor.setMessage("Calculating p-values");
                // initPlot and initFilter receive no monitor, so the bar is switched to
                // indeterminate while they run.
                monitor.setIndeterminate(true);
                profile.initPlot();

                monitor.setMessage("Calculating probe level p-values");
                profile.initFilter();

                monitor.setMessage("Preparing UI");
                
                return profile;
            }

            @Override
            protected void onFinished(boolean ok) {
                // The ok flag is not checked; only a null result stops the frame from being
                // created.
                final ProfileComparison profile = getResult();
                if (profile != null) {
                    Frame frame = ComparisonWindowPanel.createFrame(profile, null, null, null);
                    frame.setVisible(true);
                    // openFrames is the list the caller passed in, so the caller sees each frame
                    // opened here.
                    openFrames.add(frame);
                }
            }

        }).start(true);
    }

    public void log(String msg) {
        // Writes to standard output, prefixed with the runtime class name.
        System.out.println(getClass().getName() + ": " + msg);
    }


    /**
     * Builds FactorComparisons from the wizard's "Selected Factors" and "Comparisons" entries;
     * cancel always returns true.
     */
    private class ComparisonWizardProducer implements WizardPage.WizardResultProducer {
        public Object finish (Map wiz_data) throws WizardException {
            return new FactorComparisons(
                (List)wiz_data.get("Selected Factors"),
                (List)wiz_data.get("Comparisons")
                );
        }

        public boolean cancel (Map ignored) {
            return true;
        }
    }

}
