/*
 * Builds the tabbed drill-down window for one sample and rebuilds it when the filters or the shown
 * region change. The static entry points all go through openDrillDown. It gets a window from
 * SampleDrillDownManager, may download probe data, loads SampleData in a background task, and only
 * then builds this panel on the frame. The constructor sets up per-window filter and display
 * options and calls buildTabs, which picks one of three layouts from the data the sample holds.
 * loadAt rebuilds: it saves the chromosome panel's state, reloads the sample with the filter
 * options, rebuilds every tab and reapplies that state.
 */
package app.nexus.ui.sampledrilldown;

import genome.valregs.RegionMap;
import app.client.DomainSession;
import app.client.LoginManager;
import app.framework.ProductInfo;
import app.io.PropertyFiles;
import bd.net.DownloadableItem;
import bd.net.ServiceException;
import bd.net.User;
import app.nexus.NexusApp;
import app.nexus.NexusProduct;
import nexus.data.Sample;
import nexus.data.SampleData;
import app.nexus.solo.SamplesTabPane;
import nexus.ui.options.FilterOptionsDialog;
import bd.nexus.ui.options.DisplayOptions;
import nexus.ui.options.FilterOptions;
import nexus.ui.options.OptionsManager;
import bd.nexus.ui.options.ResultsViewOptions;
import app.nexus.ui.MarkSet;
import app.ui.ApplicationUi;
import app.ui.StateRegistry;
import app.ui.BackgroundTask;
import app.ui.BoundedDoubleModel;
import app.ui.ProgressHandler;
import app.ui.ImageResources;
import app.ui.table.ColumnSpec;
import app.util.AppException;
import app.util.Pair;
import genome.model.RegionSet;
import app.util.LoadException;
import app.util.UserInputException;
import app.io.ZipUtil;
import genome.valregs.GenomicRange;
import nexus.data.Project;
import nexus.data.BuildSource;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultSingleSelectionModel;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class SampleDrillDownTabs extends JPanel {

    public static final String SAMPLE_INFO_TAB = "Sample Info";
    private static final String OVERVIEW_TAB = "Overview";
    private static final String WHOLE_GENOME_TAB = "Whole Genome";
    public static final String CHROMOSOME_TAB = "Chromosome";
    private static final String SUMMARY_TAB = "Summary";
    public static final String REPORT_TAB = "Report";
    /**
     * filterAction switches between these two icons to show whether any filter is currently on.
     */
    private static final Icon filterIcon = ImageResources.loadImageIcon("filter.png");
    private static final Icon filterOnIcon = ImageResources.loadImageIcon("filterOn.png");
    private JTabbedPane tabbedPane;
    /**
     * Null in the Report layout, so the listener and reload check it before use.
     */
    private SampleDrillDownPanel chromosomePanel;
    private WholeGenomePanel wholeGenomePanel;
    /**
     * Set only in the whole-genome layout; the update in refresh checks for null.
     */
    private SummaryPanel summaryPanel;
    /**
     * Replaced on every loadAt, so code that needs the current data reads this field rather than a
     * captured copy.
     */
    private SampleData sample;
    private FilterOptions filterOptions;
    private DisplayOptions genomeOptions;
    private boolean hasGenomeData;
    private MarkSet marks;
    /**
     * Created once and passed to every buildTabs call, so the panels from each rebuild share the
     * same listener.
     */
    private final ActionListener chromosomeListener;
    private final Action filterAction;
    private Frame ownerFrame;

    public SampleDrillDownTabs(Frame frame, SampleData sample, boolean reload,
            String chromosomeName,
            double start, double end) {
        // Opens with a fresh, empty MarkSet.
        this(frame, sample, reload, chromosomeName, start, end, new MarkSet());
    }

    public SampleDrillDownTabs(Frame frame, final SampleData sample, final boolean preselect,
            final String chromosomeName, final double start, final double end,
            final MarkSet marks) {
        this.ownerFrame = frame;
        tabbedPane = new JTabbedPane();
        this.sample = sample;
        this.marks = marks;
        DefaultSingleSelectionModel selectionModel = new DefaultSingleSelectionModel();
        selectionModel.setSelectedIndex(0);
        // In NS the global mutation options are used directly, and changes are saved after the
        // dialog. Other products get a new FilterOptions per window, holding the shared mutation
        // options.
        if (!ProductInfo.isProductCode("NS")) {
            filterOptions = new FilterOptions();
            filterOptions.copyFrom(OptionsManager.getInstance().getMutationOptions());
        } else {
            filterOptions = OptionsManager.getInstance().getMutationOptions();
        }
        // A per-window clone, so display tweaks here do not alter the global data options.
        genomeOptions = OptionsManager.getInstance().getDataOptions().clone();
        // toggle is reached only while copy-number probe values are on, so it always switches them
        // off for non-Human organisms.
        if (genomeOptions.isProbeValuesCn()
                && !"Human".equals(BuildSource.getCurrentInstance().getOrganism())) {
            genomeOptions.toggleProbeValuesCn();
        }
        // Computed once from the initial sample. showPosition relies on it, and loadAt does not
        // recompute it.
        hasGenomeData = sample.hasResults() || sample.hasScores();
        chromosomeListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (chromosomePanel != null) {
                    // The event ID carries the chromosome index to select. Events are ignored when
                    // no chromosome panel was built.
                    chromosomePanel.selectIndex(e.getID());
                    selectChromosomeTab();
                }
            }
        };
        // The starting icon reflects whether the options already had a filter on when the window
        // opened.
        filterAction = new AbstractAction("Filter", filterOptions.hasAnyFilter() ? filterOnIcon : filterIcon) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The sample is read here, not captured, because loadAt swaps in a new SampleData
                // after every filter change.
                SampleData current = SampleDrillDownTabs.this.sample;
                // The dialog's options depend on which kinds of data the current sample holds.
                FilterOptionsDialog dialog = new FilterOptionsDialog(frame, false,
                        "Remove regions entirely covered by known CNVs",
                        filterOptions, current.sample.hasData("calls"), current.sample.hasData("zygosity"),
                        current.sample.hasData("calls-mutation"), current.sample.hasMutationEffect(),
                        true, current.hasRegionValues());
                if (dialog.showDialog()) {
                    if (NexusProduct.isProductCode("NS")) {
                        OptionsManager.getInstance().saveOptions(false);
                    }
                    // Reloads with the preselect flag the window was built with.
                    reload(preselect);

                    // The icon is updated after the reload so it shows whether the filter is now
                    // on.
                    putValue(SMALL_ICON, filterOptions.hasAnyFilter() ? filterOnIcon : filterIcon);
                }
            }
        };
        // Tabs are built before the pane is added, so the panel shows complete on first layout.
        buildTabs(chromosomeListener, filterAction, preselect, chromosomeName, start, end);
        setLayout(new BorderLayout());
        add(tabbedPane, BorderLayout.CENTER);
    }

    /**
     * Reloads at the region the chromosome panel currently shows, or with no region when there is
     * none. Checked failures become AppException because this runs from listeners. The wait cursor
     * is always cleared in finally.
     */
    public void reload(boolean preselect) {
        try {
            ownerFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            String chrom = null;
            double start = 0;
            double end = 0;
            // Without a chromosome panel, chrom stays null and start and end stay 0, so loadAt
            // shows no region.
            if (chromosomePanel != null) {
                GenomicRange rng = chromosomePanel.getRegion();
                chrom = rng.getChromosomeName();
                start = rng.getStart();
                end = rng.getEnd();
            }
            loadAt(preselect, chrom, start, end);
        } catch (LoadException ex) {
            throw new AppException(ex);
        } catch (IOException ex) {
            throw new AppException(ex);
        } finally {
            ownerFrame.setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Static, so the anonymous subclass captures only the given owner and frame. It is used for
     * the depth-only layout, which has no summary tab to update.
     */
    private static SampleDrillDownPanel createChromosomePanel(
            final SampleDrillDownTabs owner, final Frame frame,
            final SampleData sample,
            final Action filterAction, final MarkSet marks,
            final DisplayOptions genomeOptions) {
        // Only onSummaryChanged is overridden here; a summary change always reloads with preselect
        // true at the chosen region.
        return new SampleDrillDownPanel(frame, owner, sample, filterAction, marks, genomeOptions) {
            @Override
            public void onSummaryChanged(String chrName, double start, double end) {
                try {
                    frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    owner.loadAt(true, chrName, start, end);
                } catch (LoadException ex) {
                    throw new AppException(ex);
                } catch (IOException ex) {
                    throw new AppException(ex);
                } finally {
                    frame.setCursor(Cursor.getDefaultCursor());
                }
            }
        };
    }

    /**
     * Assumes the whole-genome layout was built. Both panels are null when the sample has neither
     * results nor scores.
     */
    public void refresh() {
        // The sample is configured with this window's display options before the panels redraw
        // from it.
        sample.configure(genomeOptions);
        chromosomePanel.refresh();
        wholeGenomePanel.refresh();
        if (summaryPanel != null) {
            // The summary panel is given this window's scatter models, so it follows the same
            // bounds as the chromosome plots.
            summaryPanel.updateCnPanel(genomeOptions.getScatterMin(), genomeOptions.getScatterMax());
        }
    }

    private void buildTabs(ActionListener chromosomeListener,
            final Action filterAction, final boolean preselect,
            final String chromosomeName, final double start, final double end) {
        // The scatter bounds are taken from this window's options; the shared data options stay
        // as the user set them.
        final BoundedDoubleModel min = genomeOptions.getScatterMin();
        final BoundedDoubleModel max = genomeOptions.getScatterMax();
        // Tab order is Sample Info (not in NS), then Overview (only when it has views), then one
        // of three layouts. Samples with results or scores get Whole Genome, Chromosome and
        // Summary. Samples with depth values alone get Chromosome only. All others get Report.
        if (!NexusProduct.isProductCode("NS")) {
            DrilldownPanel detailsPanel = new DrilldownPanel(ownerFrame, sample.sample, false, filterOptions);
            tabbedPane.add(SAMPLE_INFO_TAB, detailsPanel);
        }
        final SampleOverviewPanel overviewPanel = new SampleOverviewPanel(sample, chromosomeListener, filterAction);
        if (overviewPanel.hasViews()) {
            tabbedPane.add(OVERVIEW_TAB, overviewPanel);
        }
        if (hasGenomeData) {
            wholeGenomePanel = new WholeGenomePanel(ownerFrame, SampleDrillDownTabs.this, sample, marks, genomeOptions);
            tabbedPane.add(WHOLE_GENOME_TAB, wholeGenomePanel);
            // Sharing chromosomeListener means a chromosome picked in the summary also moves the
            // chromosome tab to it.
            summaryPanel = new SummaryPanel(sample, min, max, chromosomeListener);
            chromosomePanel = new SampleDrillDownPanel(ownerFrame, SampleDrillDownTabs.this, sample, filterAction, marks, genomeOptions) {
                @Override
                public void onRangesChanged(RegionMap<Integer> ivMap,
                        RegionMap<Integer> delMap,
                        RegionMap<Integer> ampMap) {
                    // Range maps computed by the chromosome panel are pushed to both the overview
                    // and summary tabs.
                    overviewPanel.updateData(ivMap, delMap, ampMap);
                    // Read through the field, which by this point holds the summary panel from the
                    // same buildTabs call.
                    SampleDrillDownTabs.this.summaryPanel.updateValues(ivMap, delMap, ampMap);
                }

                @Override
                public void onSummaryChanged(String chrName, double start, double end) {
                    try {
                        SampleDrillDownTabs.this.ownerFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        SampleDrillDownTabs.this.loadAt(true, chrName, start, end);
                    } catch (LoadException ex) {
                        throw new AppException(ex);
                    } catch (IOException ex) {
                        throw new AppException(ex);
                    } finally {
                        SampleDrillDownTabs.this.ownerFrame.setCursor(Cursor.getDefaultCursor());
                    }
                }
            };
            tabbedPane.add(CHROMOSOME_TAB, chromosomePanel);
            tabbedPane.add(SUMMARY_TAB, summaryPanel);
            // With preselect but no chromosome, the view opens on the whole genome over
            // start..end. A named chromosome is shown later through showPosition.
            if (preselect && chromosomeName == null) {
                tabbedPane.setSelectedComponent(wholeGenomePanel);
                wholeGenomePanel.buildLayout(start, end);
            }

        } else if (sample.hasDepthValues()) {
            // The static factory builds the depth-only chromosome panel, whose summary changes
            // also reload through loadAt.
            chromosomePanel = createChromosomePanel(SampleDrillDownTabs.this, ownerFrame, sample, filterAction, marks, genomeOptions);
            tabbedPane.add(CHROMOSOME_TAB, chromosomePanel);
        } else {
            SampleEventTablesPanel content = new SampleEventTablesPanel(ownerFrame, sample) {
                @Override
                public void onRangesChanged(RegionMap<Integer> ivMap,
                        RegionMap<Integer> delMap,
                        RegionMap<Integer> ampMap) {
                    // This layout has no summary tab, so range updates go to the overview alone.
                    overviewPanel.updateData(ivMap, delMap, ampMap);
                }

                // reloads the drill-down spanning the whole genome
                @Override
                public void onDataChanged() {
                    try {
                        // Reloads over the whole genome, from 0 to the build's genome length,
                        // without preselecting a tab.
                        SampleDrillDownTabs.this.loadAt(false, null, 0.0,
                                BuildSource.getCurrentInstance().getGenomeLength());
                    } catch (IOException ex) {
                        throw new AppException(ex);
                    } catch (LoadException ex) {
                        throw new AppException(ex);
                    }
                }
            };
            tabbedPane.add(REPORT_TAB, content);
        }

    }

    /**
     * Rebuilds every tab around a freshly loaded sample while keeping the user's context. The
     * selected tab title, data source, depth ranges and filter text are read from the old
     * chromosome panel before removeAll(). They are reapplied only after buildTabs() has replaced
     * that panel.
     */
    public void loadAt(boolean preselect, String chromosomeName, double start, double end)
            throws IOException, LoadException {
        // -1 when the pane has no tabs, in which case no selection is restored.
        int i = tabbedPane.getSelectedIndex();
        String selectedTitle = null;
        if (i != -1) {
            selectedTitle = tabbedPane.getTitleAt(i);
        }
        Pair<RegionSet<Integer>, RegionSet<Integer>> sampleDisplay = null;

        RegionSet<Integer> depthValues = null;
        ResultsViewOptions filter = null;
        if (chromosomePanel != null) {
            sampleDisplay = chromosomePanel.getDataSource();
            // Depth ranges are carried over only for samples that have depth values. For other
            // samples depthValues stays null and nothing is reapplied.
            if (sample.hasDepthValues()) {
                depthValues = chromosomePanel.getRanges();
            }
            // The data source, depth ranges and track options are all taken before removeAll drops
            // the old panel.
            filter = chromosomePanel.getTrackOptions();

        }
        tabbedPane.removeAll();
        // The underlying Sample is refreshed before reloading, so the loader works from its
        // current state rather than the one captured when the window opened.
        sample.sample.reset();
        // This replaces the sample field, so anything that must see the reloaded data reads the
        // field at call time instead of capturing it.
        sample = new DrilldownDataLoader().loadWithFilter(sample.buildSource, sample.sample, filterOptions);
        if (sample.forIndices != null) {
            // The drill-down table is attached only when the loader produced indices, the same
            // condition openDrillDown uses.
            initSampleOptions(sample);
        }
        buildTabs(chromosomeListener, filterAction, preselect, chromosomeName, start, end);
        if (selectedTitle != null) {
            // If the previous tab no longer exists, indexOfTab returns -1 and the pane is left
            // with no selection.
            int index = tabbedPane.indexOfTab(selectedTitle);
            tabbedPane.setSelectedIndex(index);
        }
        // The region is shown first, and the saved data source, ranges and filter are then layered
        // onto the new panel.
        if (chromosomeName != null) {
            chromosomePanel.showRegion(GenomicRange.create(chromosomeName, start, end));
        }
        if (sampleDisplay != null) {
            chromosomePanel.updateData(sampleDisplay);
        }
        if (depthValues != null) {
            chromosomePanel.setRanges(depthValues);
        }
        if (filter != null) {
            chromosomePanel.setFilterText(filter);
        }
    }

    protected void selectChromosomeTab() {
        // When there is no Chromosome tab, indexOfTab gives -1 and the pane is left with no
        // selection.
        tabbedPane.setSelectedIndex(tabbedPane.indexOfTab(CHROMOSOME_TAB));
    }

    public JTabbedPane getTabbedPane() {
        return tabbedPane;
    }

    public boolean hasTab(String title) {
        return tabbedPane.indexOfTab(title) >= 0;
    }

    public void showPosition(GenomicRange range) {
        // Without results or scores nothing happens, even in the depth-only layout that has a
        // chromosome tab.
        if (hasGenomeData) {
            selectChromosomeTab();
            chromosomePanel.showRegion(range);
        }
    }

    public static void show(final Window owner,
            final BuildSource source,
            final Sample sample) {
        // With preselect false and no chromosome, buildTabs selects nothing, and the NaN bounds
        // are never read.
        openDrillDown(owner, source, sample, false, null, Double.NaN, Double.NaN, new MarkSet());
    }

    public static void showWithSettings(final BuildSource source,
            final Sample sample, MarkSet marks) {
        openDrillDown(ApplicationUi.getInstance().getFrame(), source, sample, false, null, Double.NaN, Double.NaN, marks);
    }

    public static void showAtPosition(final BuildSource source,
            final Sample sample,
            final String chromosomeName,
            final double start,
            final double end, MarkSet marks) {
        openDrillDown(ApplicationUi.getInstance().getFrame(), source, sample, true, chromosomeName, start, end, marks);
    }

    /**
     * Returns a probe data ID only for database-processed samples that lack local "probes" data
     * and whose dbInfo file says hasProbeData. The user must also agree and log in. In every other
     * case it returns null and no download happens.
     */
    private static String findProbeDataId(Sample sample) {
        String result = null;
        // Only samples whose folder has this exact label are offered a download.
        if (sample.buildSampleInfo().folder.equals("Database Processing Type")
                && !sample.hasData("probes")) {
            File dbInfoFile = sample.getTxtFile("dbInfo");
            if (dbInfoFile.exists()) {
                try {
                    Properties props = PropertyFiles.load(dbInfoFile);
                    // parseBoolean gives false for a missing property, so a dbInfo file without
                    // hasProbeData never asks.
                    if (Boolean.parseBoolean(props.getProperty("hasProbeData"))) {
                        int i = ApplicationUi.getInstance().showOptionDialog(
                                "Download probe level data?", "Download probes?",
                                new String[]{"Yes", "No"});
                        // YES_OPTION is 0, the index of "Yes" among the options passed in.
                        if (i == JOptionPane.YES_OPTION) {
                            if (LoginManager.loginFromMainFrame() != null) {
                                // The ID comes from the same dbInfo file; if that file has no ID,
                                // null is returned and no download follows.
                                result = props.getProperty("ID");
                            }
                        }
                    }
                } catch (IOException e) {
                    // Wrapped in the unchecked AppException, since this static helper declares no
                    // checked exceptions.
                    throw new AppException(e);
                }
            }
        }
        return result;
    }

    private static void openDrillDown(final Window owner,
            final BuildSource source, final Sample sample,
            final boolean preselect, final String chromosomeName,
            final double start,
            final double end, final MarkSet marks) {
        // Nothing happens when the manager hands back no window.
        final JFrame frame = SampleDrillDownManager.getInstance().openWindow(sample);
        if (frame != null) {
            // This is only a warning. Loading continues and SNP profiles use B-Allele Frequency.
            if (OptionsManager.getInstance().getDataOptions().isSnpProbesDisplayType() && "Human".equals(sample.getReference().getOrganism())
                    && !sample.getTxtFile("snps_allele_peaks").exists()) {
                JOptionPane.showMessageDialog(owner, "Allele Peaks has been selected for display of SNP probes but is not supported for this data type. "
                        + "\nB-Allele Frequency is used to show the SNP profiles");
            }
            // Runs before the background task because it may show a dialog and a login prompt.
            final String probeDataId = findProbeDataId(sample);
            BackgroundTask task = new BackgroundTask(owner, true) {
                // Set by doWork and read in onFinished after the work is done.
                SampleData loaded;

                @Override
                protected Object doWork(ProgressHandler handler) {
                    try {
                        if (probeDataId != null) {
                            // The download runs before loading, so the loader reads the unpacked
                            // probe files.
                            downloadAndUnpack(sample, probeDataId, handler);
                        }
                        handler.setMessage("Loading...");
                        loaded = new DrilldownDataLoader().load(source, sample);
                        if (loaded.forIndices != null) {
                            initSampleOptions(loaded);
                        }

                    } catch (IOException ex) {
                        throw new AppException(ex);
                    }
                    return null;
                }

                @Override
                protected void onFailure() {
                    // Drops the window from the manager so a failed load leaves no registered
                    // window behind.
                    SampleDrillDownManager.getInstance().removeWindow(frame);
                }

                @Override
                protected void onFinished(boolean cancelled) {
                    // The panel is built and the frame shown only when the loader produced
                    // indices.
                    if (loaded.forIndices != null) {
                        SampleDrillDownTabs panel = new SampleDrillDownTabs(frame, loaded, preselect,
                                chromosomeName, start, end, marks);
                        frame.getContentPane().add(panel);
                        frame.setVisible(true);
                        // The named region is shown only once the frame is visible with its tabs
                        // built.
                        if (preselect && chromosomeName != null) {
                            // showPosition needs the chromosome index, so the name is resolved
                            // against the build source.
                            panel.showPosition(new GenomicRange(source.indexOf(chromosomeName), start, end));
                        }
                        frame.toFront();
                    }
                }
            };
            // The task title includes the sample's string form.
            task.setTask("Drill down of sample " + sample, 20);
            task.execute(true);
        }
    }

    /**
     * Attaches a DrillDownDisplay whose sample column comes from the current project's settings.
     */
    private static void initSampleOptions(SampleData sd) {
        // The model is bound to the project's column state, refreshed and released, and only then
        // attached to the sample data.
        SampleDrillDownTableModel sampleDisplay = new SampleDrillDownTableModel(sd);
        sampleDisplay.bind(new ColumnSpec("show-", Project.getCurrent().getSettings().getGeneralProperties()));
        sampleDisplay.refresh();
        sampleDisplay.release();
        sd.setDrillDown(sampleDisplay);
    }

    /**
     * In NS only the given sample is marked dirty and rewritten. Otherwise the project's sample
     * with the same label is also marked, rewritten as "Manually Altered", and the sample tab
     * states are refreshed.
     */
    public static void markAsEdited(Sample sample) {
        // The given sample is flagged in both branches; only the descriptor text and which views
        // are refreshed differ.
        sample.getQcMetrics().setManuallyAltered(true);
        if (ProductInfo.isProductCode("NS")) {
            sample.writeDescriptor("Add Calls");
            SamplesTabPane.getInstance().rebuildFactors();

        } else {
            // The project's copy is looked up by the edited sample's label.
            Sample project = Project.getCurrent().getSampleByName(sample.getLabel());
            project.getQcMetrics().setManuallyAltered(true);
            project.writeDescriptor("Manually Altered");
            StateRegistry registry = Project.getCurrent().getSettings().getTableState();
            // The project view's status is refreshed against the table state taken from the
            // settings.
            NexusApp.getInstance().getProjectView().getStatus().setStatus(registry, true);
        }
    }

    private static final String DOWNLOAD_ERROR_MESSAGE = "Unable to download file.  The file has been deleted, or you don't have permission to view it";

    /**
     * Logs in again. If that fails, the method returns without downloading, and loading goes on
     * with the local data.
     */
    private static void downloadAndUnpack(Sample sample, String probeDataId, ProgressHandler handler) {
        // The user is asked to log in a second time, this time on the worker task's path.
        User u = LoginManager.loginFromMainFrame();
        if (u != null) {
            File file = null;
            try {
                DomainSession client = DomainSession.forUser(u);
                DownloadableItem item = client.getSampleProbeDownload(probeDataId);
                // An item without a URL is treated the same as a missing one.
                if (item == null || item.url() == null) {
                    // AppException is unchecked, so the IOException handler in doWork does not
                    // catch it and the task fails.
                    throw new AppException(DOWNLOAD_ERROR_MESSAGE);
                }
                handler.setMessage("Downloading...");
                List<File> fileList = client.downloadItems(
                        Collections.singletonList(item), handler);
                // Exactly one item was requested, so only the first returned file is used.
                file = fileList.get(0);
            } catch (RemoteException ex) {
                ex.printStackTrace();
                throw new AppException("Download failed."
                        + "Server connection error");
            } catch (ServiceException e) {
                e.printStackTrace();
                throw new AppException("Download failed."
                        + ServiceException.simpleCauseString());
            } catch (UserInputException ex) {
                Logger.getLogger(SampleDrillDownTabs.class.getName()).log(Level.SEVERE, null, ex);
                throw new AppException(ex.getMessage());
            }
            // A download that returns a null file fails with the same message as a missing item.
            if (file == null) {
                throw new AppException(DOWNLOAD_ERROR_MESSAGE);
            }
            if (file != null && file.exists()) {
                try {
                    handler.setMessage("Unzipping...");
                    // Progress is reset so unzipping reports from zero after the download.
                    handler.setProgress(0.0);
                    // Unpacks into the sample's own directory. The legacy conversion must follow
                    // so the new files match the current layout.
                    ZipUtil.unzip(file, new File(sample.getDirectoryPath()), handler);
                    handler.setMessage("Bringing up to date");
                    sample.convertLegacyData();
                } catch (IOException e) {
                    // An unzip or conversion failure stops the load with this message; files
                    // already unpacked are not removed here.
                    throw new AppException(e, "Download failed.");
                }
            }
        }
    }

}
