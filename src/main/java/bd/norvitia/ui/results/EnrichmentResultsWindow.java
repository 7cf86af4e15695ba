/*
 * Shows enrichment results as one table tab per category. When a term cell is clicked, it opens a
 * separate window with the probes and heat map for that term. The constructor takes parallel
 * per-result lists and groups them into sorted tables. It hooks each table's term column to a
 * background task that runs buildSubMatrix and then posts showWindow to the Swing event thread.
 * buildSubMatrix needs the comparison given at construction and the indices set through
 * setSelectedIndices before any click. As a MatrixVisitor, the window sends new matrices to the
 * heat map tab of the most recently opened term window.
 */
package bd.norvitia.ui.results;

import app.framework.ProductInfo;
import app.framework.SilentException;
import app.math.datamatrix.Matrix;
import app.math.datamatrix.SubMatrix;
import bd.bratetix.annotations.AnnotationSource;
import bd.bratetix.annotations.GeneSetMappings;
import app.bratetix.data.Comparison;
import app.norvitia.Project;
import app.norvitia.ProjectTabbedPane;
import app.norvitia.model.Sample;
import app.ui.BackgroundTask;
import app.ui.DialogUtils;
import app.ui.ImageResources;
import app.ui.NullTaskMonitor;
import app.ui.ProgressHandler;
import app.ui.TabbedTableView;
import app.ui.UiException;
import app.ui.table.ColumnClickHandler;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.jdesktop.swingx.JXTable;

/**
 * Window for displaying enrichment results, including tables and graphs.
 *
 */
public class EnrichmentResultsWindow extends TabbedTableView implements MatrixVisitor<String, Sample> {
    /**
     * Tab pane of the newest term window. showWindow overwrites it each time, so visit only ever
     * updates the last window opened.
     */
    private JTabbedPane latestTermPane;
    private Comparison comparison;
    /**
     * Row indices of the full sample matrix that may appear in term windows. This must be non-null
     * before the first term click, because buildSubMatrix iterates over it.
     */
    private int[] selectedIndices;

    /**
     * All list and array arguments are parallel: index ii describes one result, so they must be at
     * least as long as categories. Of each symbol set, only its size is kept.
     */
    public EnrichmentResultsWindow(String name, List<String> categories, List<String> terms, double[] scores, double[] pvalues, double[] qvalues, List<Set<String>> symbols, Comparison comparison) {
        super(name);

        // Set up table data. Group by category to set up tables.
        Map<String, List<EnrichmentResult>> resultsMap = new HashMap<String, List<EnrichmentResult>>();
        this.comparison = comparison;
        for (int ii = 0; ii < categories.size(); ii++) {
            // The category's list is created the first time the category appears, so each distinct
            // category yields exactly one table.
            List<EnrichmentResult> categoryList = resultsMap.get(categories.get(ii));
            if (categoryList == null) {
                categoryList = new ArrayList<EnrichmentResult>();
                resultsMap.put(categories.get(ii), categoryList);
            }
            categoryList.add(new EnrichmentResult(terms.get(ii), scores[ii], pvalues[ii], qvalues[ii], symbols.get(ii).size()));
        }

        // Tabs appear in alphabetical category order, since HashMap iteration order alone would be
        // arbitrary.
        List<String> keys = new ArrayList<String>(resultsMap.keySet());
        Collections.sort(keys);
        // Sort the results within each category
        for (List<EnrichmentResult> table : resultsMap.values()) {
            // Within a category, rows follow EnrichmentResult's own ordering, and that order fixes
            // the Rank column.
            Collections.sort(table);
        }

        // Populate the tabbed pane
        for (String key : keys) {
            int i = addTable(key, new ResultsTableModel(resultsMap.get(key)));
            final JXTable table = tables.get(i);
            // Column 1 is the Term column, so clicks there open a window for the clicked term.
            new ColumnClickHandler(table, 1) {
                @Override
                protected void onCellClicked(final Object cellValue) {
                    new BackgroundTask<Matrix<String, Sample>, Object>(table, false) {
                        // Field initializers run when the task is created at click time. This
                        // captures the category of the tab selected at that moment, not when the
                        // work runs.
                        String category = EnrichmentResultsWindow.this.getBaseName(EnrichmentResultsWindow.this.tabbedPane.getSelectedIndex());
                        String term = cellValue == null ? null : cellValue.toString();

                        @Override
                        protected Matrix<String, Sample> doWork(ProgressHandler handler) {
                            return buildSubMatrix(category, term);
                        }

                        @Override
                        protected void onFinished(boolean success) {
                            // Window creation is posted to the Swing event thread, where Swing
                            // components must be built.
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    showWindow(category + ": " + term, getResult());
                                }
                            });
                        }
                    }.start(false);
                }
            };
        }
    }

    public void setSelectedIndices(int[] indices) {
        this.selectedIndices = indices;
    }

    /**
     * Builds a view of the sample matrix with rows limited to the term's probes that are also
     * selected rows. Columns are limited to samples the comparison classifies as +1 or -1. A
     * failure to load the mappings is rethrown as a SilentException.
     */
    private Matrix<String, Sample> buildSubMatrix(String category, String term) {
        AnnotationSource annotations = Project.getInstance().getAnnotationSource();

        GeneSetMappings mappings = null;
        try {
            mappings = annotations.loadMappings(new NullTaskMonitor());
        } catch (UiException e) {
            throw new SilentException();
        }

        // The set removes any duplicate probe IDs returned for the term.
        Set<String> probeIds = new HashSet<String>(mappings.getGenesForTerm(category, term));
        Matrix<String, Sample> matrix = Project.getInstance().getModel().getSampleMap();

        List<Sample> samples = matrix.columnKeys();
        List<Integer> sampleDisplayIndices = new ArrayList<Integer>();
        int i = 0;
        for (Sample sample : samples) {
            double c = comparison.classify(sample);
            // Example: classifications +1, 0, +1, -1 for samples 0..3 give the order [2, 0, 3].
            // Positives end up at the top in reverse encounter order, negatives at the bottom in
            // encounter order, and any other class is left out.
            if (c == 1.0) {
                // Move positive categories as far up as possible
                sampleDisplayIndices.add(0, i);
            } else if (c == -1.0) {
                // Move negative categories as far down as possible
                sampleDisplayIndices.add(sampleDisplayIndices.size(), i);
            }
            i++;
        }
        int[] sampleDisplayIndicesArray = new int[sampleDisplayIndices.size()];
        for (int j = 0; j < sampleDisplayIndices.size(); j++) {
            sampleDisplayIndicesArray[j] = sampleDisplayIndices.get(j);
        }

        ArrayList<Integer> panelRows = new ArrayList<Integer>(probeIds.size());
        // Marks the selected rows so each probe's membership check is a single array read. An
        // index outside the matrix's row count throws here.
        boolean [] panelRowsSelectedArray = new boolean[matrix.rowKeys().size()];
        for (int j = 0; j < selectedIndices.length; j++) {
            panelRowsSelectedArray[selectedIndices[j]] = true;
        }
        // Maps probe ID to row index. It is sized at twice the row count so the map does not
        // resize while it is filled.
        HashMap<String, Integer> keyToRow = new HashMap<String, Integer>(matrix.rowKeys().size() * 2);
        for (int j = 0; j < matrix.rowKeys().size(); j++) {
            keyToRow.put(matrix.rowKeys().get(j), j);
        }
        // A row is kept only if its probe exists in the matrix and the row is selected. Kept rows
        // follow the set's iteration order, not matrix order.
        for (String probeId : probeIds) {
            Integer row = keyToRow.get(probeId);
            if (row != null && panelRowsSelectedArray[row]) {
                panelRows.add(row);
            }
        }
        int[] rowsToDisplayArray = new int[panelRows.size()];
        for (int j = 0; j < rowsToDisplayArray.length; j++) {
            rowsToDisplayArray[j] = panelRows.get(j);
        }

        return new SubMatrix<String, Sample>(matrix, rowsToDisplayArray, sampleDisplayIndicesArray);
    }

    /**
     * Opens a window that is disposed on close, titled with the category and term. It holds a
     * Probes tab and a Heat Map tab, and its pane becomes the target of later visit calls.
     */
    private void showWindow(String category, final Matrix<String, Sample> subMatrix) {
        // Create a window for the expression
        JFrame frame = new JFrame();
        frame.setTitle(category);
        frame.setIconImage(ImageResources.findImage(ProductInfo.getDistributionStatic()));

        final JTabbedPane pane = new JTabbedPane();
        latestTermPane = pane;

        // Each term window gets its own MatrixVisitor, which updates that window's tabs.
        ProbesPanel heatMapTableView = new ProbesPanel(frame, subMatrix, new MatrixVisitor<String, Sample>() {
            @Override
            public void visit(Matrix<String, Sample> matrix) {
                replaceHeatMap(pane, matrix);
            }
        }, false);

        latestTermPane.add("Probes", heatMapTableView);
        latestTermPane.addTab("Heat Map", new HeatMapPanel(subMatrix));
        frame.getContentPane().add(latestTermPane);

        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setSize(DialogUtils.getClampedDialogSize(.75, .5));

        Point location = DialogUtils.getCenteredLocation(frame);
        frame.setLocation(location);
        ProjectTabbedPane.getInstance().showWindow(frame);
        frame.setVisible(true);
    }

    /**
     * Does nothing until a term window exists. After that it targets only the latest window's
     * pane, which stays referenced even after that window is closed.
     */
    @Override
    public void visit(Matrix<String, Sample> matrix) {
        if (latestTermPane == null) {
            return;
        }

        replaceHeatMap(latestTermPane, matrix);
    }

    /**
     * Removes any existing Heat Map tab and adds a fresh one, which therefore moves to the last
     * position. It then selects the tab by looking its index up again.
     */
    private void replaceHeatMap(JTabbedPane pane, Matrix<String, Sample> matrix) {
        int i = pane.indexOfTab("Heat Map");
        if (i != -1) {
            pane.removeTabAt(i);
        }

        pane.addTab("Heat Map", new HeatMapPanel(matrix));
        pane.setSelectedIndex(pane.indexOfTab("Heat Map"));
    }

    /**
     * Read-only model over one category's sorted results. The Rank column is the row position plus
     * one, so it reflects the model order rather than any later view sorting.
     */
    private class ResultsTableModel extends AbstractTableModel {
        private List<EnrichmentResult> entries;
        private String [] columnNames = new String [] {"Rank", "Term", "Score", "P-Value", "Q-Values", "Symbol Count"};

        private ResultsTableModel(List<EnrichmentResult> entries) {
            this.entries = entries;
        }

        @Override
        public int getRowCount() {
            return entries.size();
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        /**
         * Integer and Double classes for the rank, count and numeric columns let the table sort
         * and render these columns as numbers rather than as text.
         */
        @Override
        public Class getColumnClass(int columnIndex) {
            if (columnIndex == 0 || columnIndex == 5) {
                return Integer.class;
            }
            if (columnIndex >= 2 && columnIndex <= 4) {
                return Double.class;
            }
            return String.class;
        }

        @Override
        public String getColumnName(int column) {
            return columnNames[column];
        }

        @Override
        public Object getValueAt(int row, int column) {
            // Out-of-range cells yield null instead of throwing.
            if (row < 0 || row >= getRowCount() || column < 0 || column >= getColumnCount()) {
                return null;
            }
            EnrichmentResult entry = entries.get(row);
            switch (column) {
                case 0: return row + 1;
                case 1: return entry.name;
                case 2: return entry.score;
                case 3: return entry.pValue;
                case 4: return entry.expected;
                case 5: return entry.geneCount;
            }
            return null;
        }
    }
}
