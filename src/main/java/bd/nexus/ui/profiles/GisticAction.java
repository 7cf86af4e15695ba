/*
 * Action labelled GISTIC that first warns if any mutation filter is set and then runs a background
 * task. The task loads the selected samples and builds a GisticScorer and a SampleResults from
 * them. If that succeeds, a profile frame is opened on the Swing event thread and appended to the
 * caller's frames list. The task returns null when nothing is selected or loading fails, and
 * onResult then does nothing.
 */
package bd.nexus.ui.profiles;

import app.nexus.ProjectManager;
import app.nexus.TaskLauncher;
import nexus.data.BuildSource;
import nexus.data.SampleResults;
import bd.nexus.significance.GisticScorer;
import bd.nexus.ui.loader.SampleTablePanel;
import nexus.ui.options.OptionsManager;
import app.ui.ApplicationUi;
import app.ui.ProgressHandler;
import app.ui.SubProgress;
import app.util.Pair;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

public class GisticAction extends AbstractAction {

    private SampleTablePanel loader;
    /**
     * List supplied by the caller; each profile frame this action opens is added to it.
     */
    private List<Frame> frames;

    public GisticAction(SampleTablePanel loader, List<Frame> frames) {
        super("GISTIC");
        this.loader = loader;
        this.frames = frames;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The warning is informational only; runGistic is called whether or not a filter is set.
        if (OptionsManager.getInstance().getMutationOptions().hasAnyFilter()) {
            String msg = "The filters you have set are not used in GISTIC processing as the filters affect calls\n" +
                    " and GISTIC works directly from the probe level data.";
            ApplicationUi.getInstance().showWarning(msg, "Warning");
        }
        runGistic();
    }

    private void runGistic() {
        // The selection is read once, before the task is launched, and the task body works on this
        // list.
        final List samples = ProjectManager.getInstance().getSampleService().getSampleModel().getSelectedSamples();
        TaskLauncher.runCallbackTask(new TaskLauncher.TaskCallback<Pair<GisticScorer, SampleResults>>() {

            @Override
            public Pair<GisticScorer, SampleResults> execute(ProgressHandler progressHandler) throws Exception {
                if (samples.isEmpty()) {
                    return null;
                }
                // The samples' data is loaded first, before scoring and results loading.
                if (!ProjectManager.getInstance().getTaskLauncher().loadSamples(samples, progressHandler)) {
                    return null;
                }

                SubProgress sigProgress = new SubProgress(progressHandler, .1, 0.5);
                sigProgress.setMessage("Finding significant regions");
                // The scorer receives the pair -0.01 and 0.01 and reports through its own
                // SubProgress view of the shared handler.
                GisticScorer significance = new GisticScorer(samples, -0.01, 0.01, sigProgress);

                SubProgress callsProgress = new SubProgress(progressHandler, 0.5, 0.5, "Loading results");
                SampleResults sampleResults = new SampleResults(samples, null, callsProgress);

                return Pair.of(significance, sampleResults);
            }

            @Override
            public boolean isBackground() {
                return true;
            }

            @Override
            public void onCancelled() { }

            @Override
            public void onResult(final Pair<GisticScorer, SampleResults> pair) {
                // Null means either no samples were selected or loading failed, so no frame is
                // opened.
                if (pair == null) {
                    return;
                }
                // invokeLater moves frame creation and display onto the Swing event thread,
                // whatever thread delivers the result.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        Frame panel = ProfilePanel.createFrame( pair.first, pair.second,
                                BuildSource.getCurrentInstance(), loader.getVisibleColumnNames());
                        panel.setVisible(true);
                        // The frames list is only appended to from the event thread.
                        frames.add(panel);
                    }
                });
            }
        });
    }
}
