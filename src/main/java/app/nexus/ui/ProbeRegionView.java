/*
 * Extends the results genome view with a Show Probes button, which opens a probe-data dialog for
 * the plotted span of the selected chromosome and the individual samples. Menus and the status
 * panel live in the OptionsManager singleton, so each create method returns what a populate method
 * stored there. A drag either sorts over the dragged span or opens a popup, depending on the plot
 * shown. The filter toggle opens the filter options dialog and passes options to TaskLauncher.
 */
package app.nexus.ui;

import genome.valregs.GenomicRange;
import app.nexus.TaskLauncher;
import bd.nexus.ui.loader.ProjectSampleTableModel;
import nexus.ui.options.FilterOptionsDialog;
import nexus.ui.options.FilterOptions;
import nexus.ui.options.OptionsManager;
import bd.nexus.ui.probeview.ProbeDataPanel;
import app.ui.BackgroundTask;
import app.ui.ButtonBar;
import app.ui.PagedMenu;
import app.ui.ProgressHandler;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ProbeRegionView extends ResultsGenomeViewPanel {
    /**
     * Supplies the data set whose name starts the view label in updateAll.
     */
    private ProjectSampleTableModel loader;


    public ProbeRegionView(ResultsViewController controller, ProjectSampleTableModel loader) {
        super(controller);
        this.loader = loader;
        JButton titleLabel = createToolbarButton(controller.getStateHolder());
        buttonsByCode.put(4, Collections.singletonList(titleLabel));
        initialize();
        // Added after initialize(), so the glue comes after the Show Probes button bar.
        toolBar.add(Box.createHorizontalGlue());
    }

    @Override
    protected JMenu createFactorMenu() {
        // This method and populateSampleMenu both use exportMenu, so the menu returned is the one
        // last stored by any view.
        return OptionsManager.getInstance().exportMenu;
    }

    @Override
    protected JMenu createAggregateMenu() {
        return OptionsManager.getInstance().analysisMenu;
    }

    @Override
    protected PagedMenu createFactorPanel() {
        return OptionsManager.getInstance().statusBar;
    }


    @Override
    protected void populateSampleMenu(JMenu menuItem) {
        OptionsManager.getInstance().exportMenu = menuItem;
    }

    @Override
    protected void populateAggregateMenu(JMenu menuItem) {
        OptionsManager.getInstance().analysisMenu = menuItem;
    }

    @Override
    protected void populateFactorPanel(PagedMenu panel) {
        OptionsManager.getInstance().statusBar = panel;
    }


    @Override protected void initialize() {
        super.initialize();

        AbstractAction showProbeAction = new AbstractAction("Show Probes") {
            @Override public void actionPerformed(ActionEvent e) {
                // The chromosome name in the selector is turned into its index, and the plot's
                // model bounds on x give the region's start and end.
                int cid =
                    GenomicRange.indexOfChromosome(itemSelector.getSelectedItem().toString());
                double start =
                    plot.getRange().getModelBounds().getMinX();
                final double end =
                    plot.getRange().getModelBounds().getMaxX();

                final GenomicRange region = new GenomicRange(cid, start, end);

                // Samples are read here, before the task starts, and captured for use inside it.
                final List selectedSamples = getIndividualSamples();
                new BackgroundTask() {
                    Window dialog;

                    @Override protected Object doWork(ProgressHandler progress) {
                        dialog = ProbeDataPanel.showProbeDialog(ProbeRegionView.this, region, selectedSamples, progress);
                        return null;
                    }

                    // The dialog is shown only when doWork built one, whatever success says, and
                    // setVisible is queued on the Swing event thread.
                    @Override protected void onFinished(boolean success) {
                        if (dialog != null) {
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.setVisible(true);
                                }
                            });
                        }
                    }
                }.execute(true);
            }
        };

        Action[] actions = new Action[]{showProbeAction};
        JPanel buttonBar =
            ButtonBar.create(actions, false, 3);

        toolBar.add(buttonBar);
    }


    @Override
    protected void updateAll(String geneLabel) {
        super.updateAll(geneLabel);
        String loc = (String) itemSelector.getSelectedItem();
        // Example: data set Run1 with chr7 selected gives Run1 Chromosome 7. Every chr in the
        // joined text is replaced, the data set name included. With nothing selected, the label is
        // the name and a space.
        setCurrentLabel((loader.getDataSet().getName() + " " + (loc != null ? loc : "")).replace("chr", "Chromosome "));
    }


    public void setSelectedRegion(String location) {
        itemSelector.setSelectedItem(location);
    }

    public String getSelectedKey() {
        return (String) itemSelector.getSelectedItem();
    }


    /**
     * The sample type is applied first, then the chromosome is selected, and the view range is set
     * last, after that selection.
     */
    public void applyRegion(GenomicRange region, String factor) {
        onSampleTypeChanged(factor);
        itemSelector.setSelectedItem(region.getChromosomeName());
        setViewRange(region.getStart(), region.getEnd());
    }


    @Override
    protected PositionHandler createPositionHandler() {
        return new ComboPositionHandler() {
            @Override
            public void onDrag(double startX, double endX, GenomicRange range, int centerX, int centerY) {
                // On any plot but the two sequence-variant ones, a drag sorts over the dragged
                // span at once. On those two, a selection popup for that plot name opens at the
                // drag center instead.
                if (!"Seq. Variant Regions".equals(plot.getCurrentName()) &&
                    !"Seq. Variant Entire Gene".equals(plot.getCurrentName())) {
                    runSortTask(startX, endX, range, null);
                }
                else {
                    showSelectionPopup(plot.getCurrentName(), startX, endX, range, centerX, centerY);
                }
            }
        };
    }



    @Override protected void onFilterToggled() {
        // The filter copy is taken before the dialog opens. On confirm, featureEnabled is cleared
        // and analyzeWithOptions gets that copy; on cancel nothing changes.
        FilterOptions opts =  OptionsManager.getInstance().getMutationOptions().copyFilters();
        if (new FilterOptionsDialog((JFrame)getTopLevelAncestor(), resultsController.getDataSource()).showDialog()) {
            OptionsManager.getInstance().featureEnabled = false;
            TaskLauncher.analyzeWithOptions(opts);
        }
    }
}
