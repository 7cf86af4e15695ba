package app.nexus.query;

import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionMap;
import genome.model.RegionList;
import app.nexus.ProjectManager;
import nexus.data.Sample;
import nexus.data.SampleResults;
import app.nexus.ui.sampledrilldown.CallInfo;
import app.nexus.ui.sampledrilldown.SampleDrillDownTabs;
import app.ui.ColumnControl;
import app.ui.DemoWatermarkPane;
import app.ui.StatusBar;
import app.ui.StatusProgress;
import app.ui.SubProgress;
import app.ui.TablePanel;
import app.ui.table.NumberFormatColumn;
import app.ui.table.SortableTableModel;
import app.ui.table.BaseCellRenderer;
import app.ui.table.TableDialog;
import app.ui.table.TableExporter;
import app.util.AppException;
import app.util.ArrayUtils;
import app.util.Comparators;
import app.util.DoubleKeyMap;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

/**
 * Tabbed display of results.
 *
 * @param <T> the type of data container used to display/store the results
 *
 */
public class SampleTabbedPane<T> extends JTabbedPane {

    /**
     * The sample data to display.
     */
    private SampleResults sampleData;
    /**
     * The data model used to display the data.
     */
    private SampleMatrixModel<T> matrixModel;
    /**
     * The JTable used to display the data.
     */
    private SortableTableModel table;
    /**
     * The {@link TablePanel} displayed as one of the tabbed panes.
     */
    private SampleTablePanel samplePanel;

    /**
     * Data model used to display the aggregate data.
     */
    private QueryResultTableModel aggregateModel;
    /**
     * Reference to enclosing dialog.
     */
    private JDialog dialog;

    /**
     * Container of query results.
     */
    private QueryResult<T> probeData;
    /**
     * A panel that displays status bar information.
     */
    private StatusBar owner;

    /**
     * The "probe median" column label prefix.
     */
    private static final String PROBE_MEDIAN_PREFIX = "Probe Median for ";
    /**
     * The "segment values" column label prefix.
     */
    private static final String SEGMENT_VALUES_PREFIX = "Segment Values for ";
    /**
     * The "heterozygosity" column label prefix.
     */
    private static final String HETEROZYGOSITY_PREFIX = "% Heterozygous for ";

    /**
     * Creates a new SampleTabbedPane.
     *
     * @param dialog reference to enclosing dialog
     * @param owner a panel that displays status bar information
     * @param sampleData the sample data to display
     * @param matrixModel the data model used to display the data (as a matrix)
     * @param aggregateModel the data model used to display the data (as a list)
     * @param probeData the query results
     */
    public SampleTabbedPane(JDialog dialog, StatusBar owner, SampleResults sampleData, SampleMatrixModel<T> matrixModel, QueryResultTableModel aggregateModel, QueryResult<T> probeData) {
        this.dialog = dialog;
        this.sampleData = sampleData;
        this.matrixModel = matrixModel;
        this.aggregateModel = aggregateModel;
        this.probeData = probeData;
        this.owner = owner;
        addTabs();
    }

    /**
     * Adds the tabs to this tabbed panel.
     */
    private void addTabs() {
        TablePanel tablePanel;
        // A tab is added only when its model has rows. With an empty matrix, table and samplePanel
        // stay null.
        if (matrixModel.getRowCount() > 0) {
            table = new SortableTableModel(matrixModel);
            samplePanel = new SampleTablePanel(table);
            add(samplePanel, "Sample");
        }

        if (aggregateModel.getRowCount() > 0) {
            SortableTableModel aggregateTable = new SortableTableModel(aggregateModel);
            // Nulls are sorted after all values in Object columns of the aggregate table.
            aggregateTable.setComparator(Object.class, Comparators.NULLS_LAST_STRING);
            tablePanel = new TablePanel(aggregateTable) {
                @Override
                protected Action[] createActions() {
                    Action[] actions = new Action[1];
                    actions[0] = createExportAction();
                    return actions;
                }
            };
            add(tablePanel, "Aggregate");
        }
    }

    /**
     * Creates an action that marks the rows selected in the given table as
     * selected in the matrix model, clearing any previous selection.
     *
     * @param jxTable the table in which the rows are selected
     * @return a new action object
     */
    private Action selectRowsAction(final JXTable jxTable) {
        return new AbstractAction("Select") {
            @Override
            public void actionPerformed(ActionEvent e) {
                int[] selection = jxTable.getSelectedRows();
                // The previous marks are cleared first, so the action replaces the selection
                // rather than adding to it.
                matrixModel.clearSelection();
                for (int row : selection) {
                    // View rows are converted to model rows so a sorted or filtered table marks
                    // the right sample. Model column 0 holds the selection flag.
                    matrixModel.setValueAt(true, table.toModelRow(row), SampleMatrixModel.SELECT_COLUMN);
                }
            }
        };
    }

    /**
     * Creates an action that applies the selected samples to the current
     * project.
     *
     * @return a new action object
     */
    private Action applySelectionAction() {
        return new AbstractAction("Apply Selection") {
            @Override
            public void actionPerformed(ActionEvent e) {
                ProjectManager.getInstance().getProject().applySelection(matrixModel.getSelectedSamples());
            }
        };
    }

    /**
     * Computes medians of probe values.
     */
    private void computeMedians() {
        final StatusProgress progress = new StatusProgress(owner, true, true);
        SwingWorker<SampleTableModel, Object> worker = new SwingWorker<SampleTableModel, Object>() {
            protected SampleTableModel doInBackground() {
                int nsamples = table.getRowCount();
                String[] samplenames = new String[table.getRowCount()];
                int j = 0;
                int nvals = probeData.results.size();
                int nmodels = nvals;
                if (sampleData.hasZygosityCalls()) {
                    nvals = nvals + nvals;
                }

                // With zygosity calls each region adds two numeric columns (median and
                // heterozygosity), otherwise one. Every region always adds one segment column, so
                // headers hold 3 or 2 entries per region.
                Double[][] sampleVals = new Double[nsamples][nvals];
                Double[][][] segmentVals = new Double[nsamples][nmodels][];
                String[] headers = new String[nvals + nmodels];
                // Each header maps to a source column: a positive entry k means column k-1 of
                // sampleVals, and a negative entry -k means entry k-1 of segmentVals. With
                // zygosity calls and two regions, colmap is {1, -1, 2, 3, -2, 4}. Without them it
                // is {1, -1, 2, -2}.
                int[] colmap = new int[nvals + nmodels];
                int col = 0;
                int colseg = 0;
                int totcolumns = probeData.results.size();
                double rownum = 0;
                for (Map.Entry<T, GenomicRange> region : probeData.results.entrySet()) {
                    headers[j] = PROBE_MEDIAN_PREFIX + region.getKey();
                    headers[j + 1] = SEGMENT_VALUES_PREFIX + region.getKey();
                    // Each region gets an equal slice of the overall progress. With 4 regions, the
                    // third covers 0.5 to 0.75. When results are empty the loop never runs, so
                    // there is no division by zero.
                    SubProgress columnTask = new SubProgress(progress, rownum / totcolumns, 1d / totcolumns);
                    for (int i = 0; i < nsamples; i++) {
                        // Rows and names come from the table's view, so the current sort and
                        // filter decide which samples are included and in what order.
                        String sampname = (String) table.getValueAt(i, SampleMatrixModel.SAMPLE_COLUMN);
                        Sample sample = sampleData.findSample(sampname);
                        samplenames[i] = sampname;
                        sampleVals[i][col] = probeMedian(sample, region.getValue());
                        // The colmap and header entries for a region are rewritten for every
                        // sample with the same values. Only the region index decides them.
                        colmap[j] = col + 1;
                        segmentVals[i][colseg] = segmentValues(sample, region.getValue());
                        colmap[j + 1] = -(colseg + 1);
                        if (sampleData.hasZygosityCalls()) {
                            try {
                                headers[j + 2] = HETEROZYGOSITY_PREFIX + region.getKey();
                                sampleVals[i][col + 1] = heterozygosity(sample, region.getValue());
                                colmap[j + 2] = col + 2;
                            } catch (IOException ioex) {
                                throw new AppException(ioex);
                            }
                        }
                        // On cancel the worker returns null instead of a partial model.
                        if (columnTask.isCancelled()) {
                            return null;
                        }
                        columnTask.setValue((double) i / nsamples);
                    }
                    colseg++;
                    if (sampleData.hasZygosityCalls()) {
                        j = j + 3;
                        col = col + 2;
                    } else {
                        j = j + 2;
                        col++;
                    }
                    rownum++;
                    progress.setValue(rownum / totcolumns);
                }
                return new SampleTableModel(samplenames, headers, colmap, sampleVals, segmentVals);
            }

            @Override
            protected void done() {
                try {
                    progress.setCancelable(true);
                    ((DemoWatermarkPane) dialog.getGlassPane()).deactivate();
                    if (progress.isEditable()) {
                        return;
                    }
                    SampleTableModel model = get();
                    final TableDialog tableDialog = new TableDialog("Region Info", model);
                    tableDialog.setExportFormatter(Double[].class, TableExporter.arrayRenderer);
                    NumberFormat format = NumberFormat.getInstance();
                    format.setMaximumFractionDigits(4);
                    tableDialog.getTable().setDefaultRenderer(Double[].class, new NumberFormatColumn(10, format));
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            tableDialog.showInPlainDialogSized(dialog, new Action[0], true, 0.45, 0.45);
                        }
                    });
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                } catch (ExecutionException ex) {
                    try {
                        // The worker's own failure is unwrapped so it reaches the event thread.
                        // Unchecked causes such as AppException are rethrown unchanged, and
                        // checked ones are wrapped.
                        throw ex.getCause();
                    } catch (RuntimeException t) {
                        throw t;
                    } catch (Throwable t) {
                        throw new RuntimeException(t);
                    }
                } finally {
                    // This restores the wait cursor set before execute, on every path including
                    // failure.
                    dialog.setCursor(Cursor.getDefaultCursor());
                }
            }
        };
        ((DemoWatermarkPane) dialog.getGlassPane()).setVisible(true);
        // The glass pane and wait cursor are set up before the worker starts, and done() undoes
        // both.
        dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        ((DemoWatermarkPane) dialog.getGlassPane()).activate(progress.getCancelButton());
        worker.execute();
    }

    /**
     * Creates an action that computes medians of probe values.
     *
     * @return the Action used to compute the medians
     */
    private Action computeMediansAction() {
        return new AbstractAction("Compute Medians") {
            public void actionPerformed(ActionEvent e) {
                computeMedians();
            }
        };
    }

    /**
     * Computes the median value of all probes of one sample in the specific
     * genomic range.
     *
     * @return the median value of all probes of one sample in the specific
     * genomic range
     * @param sample the sample whose probes are read
     * @param gr the genomic range of interest
     */
    private Double probeMedian(Sample sample, GenomicRange gr) {
        try {
            RegionList<Double> probes = sample.readIndexedDoubleValues("probes", gr);
            // A region with no probes yields null instead of a median, so its cell stays empty.
            if ((probes == null) || probes.isEmpty()) {
                return null;
            }

            double[] values = new double[probes.size()];
            int j = 0;
            for (Region reg : probes) {
                values[j++] = (Double) reg.getValue();
            }
            return ArrayUtils.median(values);
        } catch (IOException ioex) {
            throw new AppException(ioex);
        }
    }

    /**
     * Computes the segment values for a sample over the genomic range of
     * interest.
     *
     * @param sample the sample whose segments are read
     * @param gr the genomic range of interest
     * @return the segment values for a sample over the genomic range of
     * interest
     */
    private Double[] segmentValues(Sample sample, GenomicRange gr) {
        try {
            // Segments are read for the whole chromosome and then restricted to the range, unlike
            // probes and SNPs, which are read for the range directly.
            RegionList<Double> segments = sample.readIndexedDoubleValues("segments", new GenomicRange(gr.getChromosome(), 0, Integer.MAX_VALUE));
            // A sample without segments, like one with none in the range, gives an empty array
            // rather than null.
            if (segments == null) {
                return new Double[0];
            }
            segments = segments.inRange(gr.getStart(), gr.getEnd());
            Double[] values = new Double[segments.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = segments.get(i).getValue();
            }
            return values;
        } catch (IOException ioex) {
            throw new AppException(ioex);
        }
    }

    /**
     * Computes the heterozygosity from a sample's SNP signals. Simple method
     * that counts the number of SNPs that fall within the Homozygous Low and
     * Homozygous High as specified in the zygosity thresholds map.
     *
     * @param sample the sample whose SNP values are read
     * @param gr the genomic range of interest
     * @return the percentage of heterozygous SNPs, or null if it cannot be
     * determined
     * @throws IOException if the SNP values cannot be read
     */
    private Double heterozygosity(Sample sample, GenomicRange gr) throws IOException {
        RegionList<Double> snps = sample.readIndexedDoubleValues("snps", gr);
        if ((snps == null) || snps.isEmpty()) {
            return null;
        }
        Map<String, String> zygosity = sample.loadMap("zygositythresholds");
        Double homoLow = null;
        Double homoHigh = null;
        // Returns null unless both thresholds are present. A threshold that is present but not
        // numeric throws NumberFormatException from the worker.
        if (zygosity != null) {
            if (zygosity.get("Homozygous Low") != null) {
                homoLow = Double.parseDouble(zygosity.get("Homozygous Low"));
            }
            if (zygosity.get("Homozygous High") != null) {
                homoHigh = Double.parseDouble(zygosity.get("Homozygous High"));
            }
            if ((homoLow == null) || (homoHigh == null)) {
                return null;
            }
        } else {
            return null;
        }

        int total = snps.size();
        int heterozygousCounter = 0;
        double low = homoLow;
        double high = homoHigh;
        for (Region snp : snps) {
            double value = (Double) snp.getValue();
            // The comparison is strict, so a value equal to either threshold counts as homozygous.
            // With low 0.2 and high 0.8, the values 0.1, 0.5, 0.8 and 0.6 give 2 of 4, which is
            // 50.0.
            if ((value < high) && (value > low)) {
                heterozygousCounter++;
            }
        }

        // Gives the percentage of SNPs strictly between the two thresholds.
        return (total > 0) ? 100d * heterozygousCounter / total : null;
    }

    /**
     * Creates an action that adds classification columns built from the call
     * and zygosity notes of each sample.
     */
    private Action showClassificationAction() {
        return new AbstractAction("Show Classification") {
            public void actionPerformed(ActionEvent e) {
                ArrayList<Sample> samples = sampleData.getSamples();
                DoubleKeyMap notesByKey = new DoubleKeyMap<>();
                RegionMap<CallInfo> notes;
                RegionMap<CallInfo> zygosityRegions;
                for (Sample sample : samples) {
                    notes = new RegionMap<CallInfo>(sample.loadRecords("call notes", CallInfo.callInfoCodec));
                    // Zygosity notes are optional per sample. When the file is missing, only call
                    // notes are collected.
                    if (sample.getTxtFile("zygosity notes").exists()) {
                        zygosityRegions = new RegionMap<CallInfo>(sample.loadRecords("zygosity notes", CallInfo.callInfoCodec));
                    } else {
                        zygosityRegions = null;
                    }
                    for (Map.Entry<T, GenomicRange> region : probeData.results.entrySet()) {
                        RegionList<CallInfo> callNotes = null;
                        RegionList<CallInfo> zygRegions = null;

                        if (probeData.completeOnly) {
                            // With completeOnly, call notes are matched through indices collected
                            // from probe values. Zygosity notes use segment values, and the last
                            // argument differs between the two.
                            callNotes = notes.regionsIn(ScoreCalculator.collectIndices(sampleData.getProbeValues(sample).regionsOverlapping(region.getValue()), region.getValue(), true).toArray(new GenomicRange[0]));
                            if (zygosityRegions != null) {
                                zygRegions = zygosityRegions.regionsIn(ScoreCalculator.collectIndices(sampleData.getSegmentValues(sample).regionsOverlapping(region.getValue()), region.getValue(), false).toArray(new GenomicRange[0]));
                            }
                        } else {
                            callNotes = notes.regionsOverlapping(region.getValue());
                            if (zygosityRegions != null) {
                                zygRegions = zygosityRegions.regionsOverlapping(region.getValue());
                            }
                        }
                        // Call and zygosity notes are merged into one sorted set, so notes that
                        // compare equal appear once.
                        TreeSet<CallInfo> values = collectValues(callNotes);
                        if (zygRegions != null) {
                            values.addAll(collectValues(zygRegions));
                        }
                        // Entries are keyed by region name and sample label. A later entry for the
                        // same pair goes to the same cell.
                        notesByKey.addEntry(region.getKey().toString(), sample.getLabel(), values);
                    }
                }
                matrixModel.setClassificationSource(notesByKey);
                ArrayList colNames = new ArrayList<>();
                colNames.addAll(Arrays.asList(matrixModel.getSampleNames()));
                colNames.addAll(Arrays.asList(matrixModel.getClassificationColumnNames()));
                // Sample names and classification columns are sorted together, then the blank
                // column and "Sample" are pinned as the first two.
                Collections.sort(colNames);
                colNames.add(0, " ");
                colNames.add(1, "Sample");
                samplePanel.setColumnOrder(colNames.toArray(new Object[0]));
            }
        };
    }

    private TreeSet<CallInfo> collectValues(RegionList<CallInfo> regions) {
        TreeSet<CallInfo> values = new TreeSet<CallInfo>();
        for (Region<CallInfo> record : regions) {
            values.add(record.getValue());
        }
        return values;
    }

    /**
     * A TablePanel for the sample table. A click on a Sample label of the
     * table shows the drill-down view for that sample.
     *
     */
    class SampleTablePanel extends TablePanel {

        SampleTablePanel(TableModel model) {
            super(model);
        }

        @Override
        protected void initTable() {
            super.initTable();
            ColumnControl columnControl = new ColumnControl(table);
            table.setColumnControl(columnControl);
            table.setColumnControlVisible(true);
            table.setHorizontalScrollEnabled(true);

            // JTable.getColumn throws IllegalArgumentException if no column has the identifier
            // "Sample".
            int modelColIndex = table.getColumn("Sample").getModelIndex();
            // The Sample column is drawn with a blue foreground, which marks the cells that open
            // the drill-down view.
            ColorHighlighter highlighter = new ColorHighlighter(new HighlightPredicate.ColumnHighlightPredicate(modelColIndex), null, Color.BLUE);
            table.addHighlighter(highlighter);
            BaseCellRenderer renderer = new BaseCellRenderer();
            // Only String columns get the string renderer. Other types keep their defaults.
            for (int i = 0; i < table.getColumnCount(); i++) {
                if (table.getColumnClass(i) == String.class) {
                    table.getColumnExt(i).setCellRenderer(renderer);
                }
            }
            table.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    int colAtPoint = table.columnAtPoint(e.getPoint());
                    int modelColIndex = table.getColumnModel().getColumn(colAtPoint).getModelIndex();
                    // Model column 1 is the sample name, so a click opens the drill-down view only
                    // there, wherever the column has been moved.
                    if (modelColIndex == 1) {
                        int row = table.rowAtPoint(e.getPoint());
                        // rowAtPoint returns -1 for clicks below the last row.
                        if (row < 0 || row >= table.getRowCount()) {
                            return;
                        }
                        String sampname = (String) table.getValueAt(row, colAtPoint);
                        Sample sample = sampleData.findSample(sampname);
                        // A name with no matching sample is ignored instead of opening an empty
                        // view.
                        if (sample == null) {
                            return;
                        }
                        SampleDrillDownTabs.show(dialog, sampleData.getSource(), sample);
                    }
                }
            });
        }

        @Override
        protected Action[] createActions() {
            Action[] actions = new Action[5];
            actions[0] = selectRowsAction(table);
            actions[1] = applySelectionAction();
            actions[2] = createExportAction();
            actions[3] = computeMediansAction();
            actions[4] = showClassificationAction();

            return actions;
        }

        public void setColumnOrder(Object[] order) {
            table.setColumnSequence(order);
        }

    }
}
