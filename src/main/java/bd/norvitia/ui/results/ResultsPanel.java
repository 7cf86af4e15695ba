/*
 * Shows a comparison result as a sortable, groupable table above a collapsible annotation detail
 * panel, with a toolbar of actions and a threshold and pooling panel below it. The constructor
 * builds a ResultsDataModel from the experiment and wraps it in a SortedTableModel that the table
 * displays, so view row indices from the table are passed through toModelRow before they reach the
 * data model. Visible annotation columns are kept in the SelectionStore singleton, which
 * updateColumnVisibility reads and the column control writes whenever the user shows or hides a
 * column. Exports, enrichment and settings changes run inside BackgroundTask work, and both export
 * paths switch the data model to fresh values only while writing and switch back in a finally
 * block. Subclasses must implement setBusy, which brackets the show-all and apply-settings work,
 * and may override onRowsSelected to react after new settings are applied.
 */
package bd.norvitia.ui.results;

import app.framework.ProductInfo;
import app.framework.SilentException;
import app.framework.license.LicenseManager2;
import app.io.DelimitedWriter;
import app.io.OutputDirectory;
import bd.bratetix.annotations.AnnotationSource;
import bd.bratetix.annotations.GeneSetMappings;
import app.bratetix.ui.TermPopupMenu;
import app.norvitia.ArrayType;
import app.norvitia.Project;
import bd.norvitia.data.ComparisonResult;
import bd.norvitia.data.ComparisonSettings;
import app.norvitia.model.ValueSetMap;
import app.norvitia.settings.TestCorrectionSettings;
import bd.norvitia.ui.results.computedcolumns.CalculateDistancesDialog;
import app.nexus.ui.LabelConstants;
import app.ui.BackgroundTask;
import app.ui.BoundedDoubleModel;
import app.ui.BoundedIntModel;
import app.ui.ButtonBar;
import app.ui.ColumnControl;
import app.ui.FileDialogs;
import app.ui.IntField;
import app.ui.ModelTextField;
import app.ui.ProgressHandler;
import app.ui.UiException;
import app.ui.table.SearchPanel;
import app.ui.table.BaseCellRenderer;
import ui.table.groupable.GroupableColumn;
import ui.table.groupable.GroupableTable;
import ui.table.groupable.SortedTableModel;
import app.ui.util.RendererFactory;
import app.util.HtmlUtil;
import app.util.PropertyStore;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.table.TableColumnExt;

/**
 * Swing result table viewer panel. <p> Takes responsibility for:<br/>
 * - loading and joining annotation data with expression data<br/> - linking
 * to external databases<br/> - filtering items<br/> - searching the table<br/>
 * - exporting the table to text files<br/> - starting enrichment analysis
 */
public abstract class ResultsPanel extends JPanel implements ListSelectionListener {

    /**
     * Annotation column names that buildColumnOrder places right after the id column, in this
     * fixed order, whether or not the annotation source has them.
     */
    private static final String BIOLOGICAL_PROCESS = "Biological Process";
    private static final String CELLULAR_COMPONENT = "Cellular Component";
    private static final String MOLECULAR_FUNCTION = "Molecular Function";
    private static final String GENE_TITLE = "Gene Title";
    /**
     * Indices taken from this table are view indices; tableModel.toModelRow converts them before
     * the data model is queried.
     */
    private GroupableTable table;
    /**
     * Sorting wrapper around dataModel; it is the model the table and the search panel both use.
     */
    SortedTableModel tableModel;
    /**
     * Set on the first doLayout so fitColumns runs once and later layouts keep any widths the user
     * set.
     */
    private boolean layoutDone;
    /**
     * The two export actions are enabled only while the data model has rows, through
     * updateActionStates; enrichment is enabled separately from the selection.
     */
    private Action exportTxtAction, exportDiffRegAction, enrichmentAction, calcDistancesAction;
    private Action searchAction, selectAction;
    private JComponent toolBar;
    private ResultsTablePanel annotationPanel;
    private JSplitPane splitPane;
    private JScrollPane tableScroll;
    /**
     * Built from the project properties; supplies the database names whose columns start hidden
     * and builds the probe link popup.
     */
    private ExternalLinkMenu columnSettings;
    private AnnotationSource annotations;
    private ResultsDataModel dataModel;
    /**
     * Group info registered for RegulationValue cells; its p-value header is rewritten when new
     * settings are applied.
     */
    private GroupableColumn.GroupInfo rowStyles;
    /**
     * Search panel over the probe and annotation columns; it starts hidden and searchAction
     * toggles it.
     */
    private SearchPanel columnChooser;
    private PoolingPanel poolingPanel;
    ComparisonResult experiment;
    /**
     * Computed once in the constructor; valueChanged combines it with the current selection to
     * enable the enrichment action.
     */
    private boolean canEnrich;
    /**
     * Read only when the pooling panel's working copy of the settings is built.
     */
    private ComparisonSettings initialSettings;

    /**
     * Creates a panel with an external links menu.
     *
     * @param experiment  the experiment entity to be viewed.
     */
    public ResultsPanel(ComparisonResult experiment) {
        // Passes null as the white list and leaves its meaning to ResultsDataModel; enrichment
        // stays enabled with default settings.
        this(experiment, null);
    }

    /**
     * Creates a new panel with an external link menu and given white-listed
     * probes.
     *
     * @param experiment the experiment entity to be viewed.
     * @param whiteProbes  probe IDs to show.
     */
    public ResultsPanel(ComparisonResult experiment, Set<String> whiteProbes) {
        // Uses a freshly constructed ComparisonSettings, so the pooling panel starts from its
        // default values.
        this(experiment, whiteProbes, true, new ComparisonSettings());
    }

    /**
     * Can be used to specifically disable the enrichment analysis feature.
     *
     * @param enableEnrichment whether enrichment analysis is enabled for this
     * view
     */
    public ResultsPanel(ComparisonResult experiment, Set<String> whiteProbes, boolean enableEnrichment,
            ComparisonSettings settings) {

        // The order is required: the data model must exist before initTable wraps it, and
        // initControls relies on the table and the annotation source that initTable sets up.
        this.experiment = experiment;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        dataModel = new ResultsDataModel(experiment, whiteProbes, settings);
        initialSettings = settings;
        initTable(experiment);
        // Enrichment needs both the flag and fewer than 1500000 experiment columns; with the flag
        // set and 2000000 columns it is still disabled.
        canEnrich = experiment.getColumnCount() < 1500000 && enableEnrichment;
        initControls(canEnrich);
    }

    /**
     * Reads the annotation source and the link menu from the project singleton, then builds the
     * sorted model, the table with class-keyed renderers and the scroll pane that initControls
     * later puts in the split pane.
     */
    private void initTable(ComparisonResult entity) {
        annotations = Project.getInstance().getAnnotationSource();
        columnSettings = new ExternalLinkMenu(Project.getInstance().getProperties());
        removeAll();

        tableModel = new SortedTableModel(dataModel);
        // Raw map because it holds group info values for two different cell classes.
        Map rendererMap = new HashMap<>();

        rowStyles = RegulationValue.createInfo(entity.getCorrectionName());
        rendererMap.put(RegulationValue.class, rowStyles);
        rendererMap.put(TriStateRow.class, dataModel.getGroupInfo());
        // The override reruns width equalization and column visibility after a structure change,
        // since the columns are rebuilt; the null check skips any event that arrives before the
        // new table is assigned to the field.
        table = new GroupableTable(tableModel, rendererMap) {
            @Override
            public void tableChanged(TableModelEvent e) {
                super.tableChanged(e);

                if (table != null && isStructureChanged(e) && ResultsPanel.this.dataModel.getColumnCount() > 2) {
                    equalizeColumnWidths(2, 16, 30);
                    updateColumnVisibility();
                }
            }
        };
        table.setHorizontalScrollEnabled(true);
        // Regulation cells get a score renderer, tri-state rows a bar renderer and doubles a
        // scientific pattern, so 0.000123 is shown as 1.2300E-4.
        table.setDefaultRenderer(RegulationValue.class, new ScoreCellRenderer());
        table.setDefaultRenderer(TriStateRow.class, new BarCellRenderer());
        table.setDefaultRenderer(Double.class, RendererFactory.createPatternRenderer("0.0000E0"));
        // Width equalization is applied only when the model has more than two columns, the same
        // condition the tableChanged override checks.
        if (dataModel.getColumnCount() > 2) {
            table.equalizeColumnWidths(2, 16, 30);
        }

        // The panel itself is the selection listener, which drives the annotation panel and the
        // enrichment action in valueChanged.
        table.getSelectionModel().addListSelectionListener(this);

        table.setColumnControlVisible(true);
        tableScroll = new JScrollPane(table);
        // One shared renderer instance is set on every column whose class is String at this
        // moment.
        BaseCellRenderer columnWrapper = new BaseCellRenderer();
        for (int i = 0; i < table.getColumnCount(); i++) {
            if (table.getColumnClass(i) == String.class) {
                table.getColumnExt(i).setCellRenderer(columnWrapper);
            }
        }
    }

    /**
     * Builds the actions, toolbar, search panel, split pane, pooling panel, link highlighters and
     * click handling; the add calls stack the components top to bottom as glue, toolbar, search
     * panel, table with annotations, pooling panel.
     */
    private void initControls(boolean addEnrichments) {
        add(Box.createHorizontalGlue());

        exportTxtAction = new AbstractAction("Export .TXT") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Exports when any license is enabled, and otherwise only when the demo feature
                // check returns false.
                if (LicenseManager2.isAnyEnabled() || !LicenseManager2.checkDemoFeature((JFrame) getTopLevelAncestor())) {
                    exportTxt();
                }
            }
        };

        exportDiffRegAction = new AbstractAction("Export Diff. Reg. Lists") {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (LicenseManager2.isAnyEnabled() || !LicenseManager2.checkDemoFeature((JFrame) getTopLevelAncestor())) {
                    exportDiffRegLists();
                }
            }
        };

        enrichmentAction = new AbstractAction("Enrichment") {
            @Override
            public void actionPerformed(ActionEvent e) {
                runEnrichment();
            }
        };

        calcDistancesAction = new AbstractAction("Calc Distances") {
            @Override
            public void actionPerformed(ActionEvent e) {
                showComputedColumns();
            }
        };

        searchAction = new AbstractAction("Search Panel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                toggleSearchPanel();
            }
        };

        selectAction = new AbstractAction("Select") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Selected view rows are mapped to model rows and stored in the data model, which
                // getSelectedModelRows later returns; with nothing selected the data model is left
                // unchanged.
                int[] rows = table.getSelectedRows();
                if (rows == null || rows.length <= 0) {
                    return;
                }

                int[] visibleRows = new int[rows.length];
                int index = 0;
                for (int row : rows) {
                    visibleRows[index++] = tableModel.toModelRow(row);
                }
                dataModel.selectRows(visibleRows);
            }
        };

        // Enrichment is disabled here and becomes enabled only once valueChanged sees a selection.
        updateActionStates();
        enrichmentAction.setEnabled(false);
        buildToolbar(addEnrichments);

        // The search columns are Probe followed by every annotation column name in the source's
        // order.
        java.util.List<String> searchColumns = new ArrayList<String>();
        searchColumns.add("Probe");
        String[] names = annotations.getColumnNames();

        for (int i = 0; i < names.length; i++) {
            searchColumns.add(names[i]);
        }

        columnChooser = new SearchPanel(tableModel, table, searchColumns.toArray(new String[0]));
        add(columnChooser);
        columnChooser.setVisible(false);

        String[] columnOrder = buildColumnOrder(annotations.getColumnNames());
        annotationPanel = new ResultsTablePanel(dataModel, columnOrder);
        // A zero minimum size lets the split pane shrink the annotation panel completely.
        annotationPanel.setMinimumSize(new Dimension(0, 0));

        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tableScroll, annotationPanel);
        // All extra height goes to the table, and a divider location far beyond any panel height
        // leaves the annotation panel collapsed until the column control item shows it.
        splitPane.setResizeWeight(1.0);
        splitPane.setDividerLocation(30000);

        // Wraps the split pane in a horizontal box so it fills the width inside the vertical
        // layout.
        JPanel dummyPanel = new JPanel();
        dummyPanel.setLayout(new BoxLayout(dummyPanel, BoxLayout.X_AXIS));
        dummyPanel.add(splitPane);
        add(dummyPanel);

        // The pooling controls start from a copy of the panel's ComparisonSettings, and
        // applySettings writes into that same copy.
        ComparisonSettings dummy = new ComparisonSettings(initialSettings.getPValueCutoff(),
                initialSettings.getFoldChangeCutoff(), initialSettings.getCorrectionMethod(),
                initialSettings.isLogTransform(), initialSettings.getPermutations());
        // The pooling panel owns this copy, so its Apply never changes initialSettings.
        poolingPanel = new PoolingPanel(dummy);
        add(poolingPanel);

        String[] strings = annotations.getColumnNames();
        // Striping plus blue text on the id and Probe columns, which are the two columns
        // handleClick reacts to.
        List<Highlighter> highlighters = new ArrayList<Highlighter>();
        highlighters.add(HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER));
        // link style for the id column
        if (Arrays.asList(strings).contains(idColumnName())) {
            TableColumnExt column = table.getColumnExt(idColumnName());
            if (column != null) {
                int modelIntex = column.getModelIndex();
                highlighters.add(new ColorHighlighter(new HighlightPredicate.ColumnHighlightPredicate(
                        new int[]{modelIntex}), null, Color.BLUE));
            }
        }
        // link style for the probe column
        int modelIntex = table.getColumn("Probe").getModelIndex();
        highlighters.add(new ColorHighlighter(new HighlightPredicate.ColumnHighlightPredicate(new int[]{modelIntex}),
                null, Color.BLUE));
        table.setHighlighters(highlighters.toArray(new Highlighter[0]));

        // Every mouse click on the table goes to handleClick, which filters by column and button.
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                handleClick(e);
            }
        });

        // Must run after annotationPanel exists, because hiding a column also toggles it in that
        // panel.
        updateColumnVisibility();

        table.setColumnControl(new ResultsColumnControl(table));
    }

    /**
     * Works in two modes. If SelectionStore already holds names, each annotation column present in
     * the table is shown only when its header is stored, and a hidden one is also toggled in the
     * annotation panel; for example, with only Gene Symbol stored, Gene Title is hidden. If the
     * store is empty it is seeded: columns named by the link menu's database names are hidden and
     * toggled, every other annotation name is stored, and Target Description is hidden and removed
     * from the store.
     */
    private void updateColumnVisibility() {
        String[] strings = annotations.getColumnNames();
        if (!SelectionStore.getInstance().getItems().isEmpty()) {
            for (String code : strings) {
                TableColumnExt column = table.getColumnExt(code);
                if (column != null) {
                    boolean exists = SelectionStore.getInstance().getItems().contains(column.getHeaderValue());
                    column.setVisible(exists);
                    if (!exists) {
                        annotationPanel.toggleColumn(code);
                    }
                }
            }
        } else {
            Set<String> hidden = columnSettings.getDatabaseNames();
            for (String columnName : strings) {
                if (hidden.contains(columnName)) {
                    TableColumnExt column = table.getColumnExt(columnName);
                    if (column != null) {
                        column.setVisible(false);
                        annotationPanel.toggleColumn(columnName);
                    }
                } else {
                    SelectionStore.getInstance().add(columnName);
                }
            }
            //hide the target description, by default
            TableColumnExt column = table.getColumnExt("Target Description");
            if (column != null) {
                column.setVisible(false);
                SelectionStore.getInstance().remove("Target Description");
            }
        }
    }

    /**
     * Returns model rows corresponding to selected rows.
     */
    public int[] getSelectedModelRows() {
        // Returns the rows stored by the Select action, not the table's live selection.
        return dataModel.getSelectedRows();
    }

    /**
     * Returns model rows corresponding to the rows that have the checkbox in
     * the table selected.
     */
    public int[] getCheckedRows() {
        // Walks the view rows in display order, keeps those whose select column holds true, maps
        // each to its model row and lets the data model turn the list into indices.
        int count = tableModel.getRowCount();
        List<Integer> rows = new ArrayList<Integer>();
        for (int i = 0; i < count; i++) {
            if ((Boolean) tableModel.getValueAt(i, ResultsDataModel.SELECT_COLUMN)) {
                rows.add(tableModel.toModelRow(i));
            }
        }
        return dataModel.toRowIndices(rows);
    }

    public void setNormalized(boolean normalized) {
        // setNormalized and isLogScaled share the data model's dirty flag, so isLogScaled returns
        // whatever setNormalized last stored.
        dataModel.setDirty(normalized);
    }

    public boolean isLogScaled() {
        return dataModel.isDirty();
    }

    /**
     * Sets the probe white-list for this panel.
     */
    public void applyFilter(Set<String> whiteProbes) {
        dataModel.applyFilter(whiteProbes);
        // The sort key is replaced right after the white list changes which rows the data model
        // holds.
        tableModel.replaceSortKey(0, -1, -1);
    }

    private void updateActionStates() {
        // Only the two export actions depend on the row count; enrichment is governed by the
        // selection.
        boolean hasRows = dataModel.getRowCount() > 0;
        exportTxtAction.setEnabled(hasRows);
        exportDiffRegAction.setEnabled(hasRows);
    }

    private void showComputedColumns() {
        // The top-level ancestor is cast to Window and the dialog constructor is picked by whether
        // it is a Frame or otherwise a Dialog; distances are submitted only when the dialog
        // reports it was resolved.
        Window parent = (Window) getTopLevelAncestor();
        CalculateDistancesDialog dialog = parent instanceof Frame
                ? new CalculateDistancesDialog((Frame) parent)
                : new CalculateDistancesDialog((Dialog) parent);
        dialog.showDialog();
        if (dialog.isResolved()) {
            dialog.submitDistances();
        }
    }

    /**
     * Starts with the id column and the four fixed names, adds each remaining annotation name
     * once, then appends every target model name without checking for duplicates. For a non-miRNA
     * project with annotations Gene Symbol, Chromosome and Gene Title, the result begins Gene
     * Symbol, Gene Title, Biological Process, Cellular Component, Molecular Function, Chromosome.
     */
    private String[] buildColumnOrder(String[] visibleAnnotations) {
        List<String> order = new ArrayList<String>();
        order.add(idColumnName());
        order.add(GENE_TITLE);
        order.add(BIOLOGICAL_PROCESS);
        order.add(CELLULAR_COMPONENT);
        order.add(MOLECULAR_FUNCTION);
        for (String columnName : visibleAnnotations) {
            if (!order.contains(columnName)) {
                order.add(columnName);
            }
        }
        for (ValueSetMap vsm : Project.getInstance().getTargetModels()) {
            order.add(vsm.getName());
        }
        return order.toArray(new String[0]);
    }

    /**
     * Handles link click at mouse event X-Y point.
     */
    public void handleClick(MouseEvent e) {
        int column = table.columnAtPoint(e.getPoint());
        int row = table.rowAtPoint(e.getPoint());

        // rowAtPoint gives -1 below the last row, so clicks in empty table space do nothing.
        if (row < 0 || row >= table.getRowCount()) {
            return;
        }
        TableColumn columnIndex = table.getColumnModel().getColumn(column);
        Object object = table.getValueAt(row, column);
        // Empty and null cells have no link target, so no menu is shown for them.
        if (object == null || object.toString().length() == 0) {
            return;
        }
        // Right-clicking an id cell shows the term menu with a gene-based distance action, while
        // any other button applies the term selection directly.
        if (columnIndex.getHeaderValue().equals(idColumnName())) {
            TermPopupMenu termMenu = new TermPopupMenu(ArrayType.getGeneBases(), object.toString());
            if (e.getButton() == MouseEvent.BUTTON3) {
                Action calculate = CalculateDistancesDialog.createCalcAction(true, object.toString());
                termMenu.showWithAction(table, e.getX(), e.getY(), calculate);
            } else {
                termMenu.applySelection();
            }
        } else if (columnIndex.getHeaderValue().equals("Probe")) {
            String probeId = (String) table.getValueAt(row, column);
            Action calculate = CalculateDistancesDialog.createCalcAction(false, object.toString());
            JPopupMenu popup = columnSettings.createPopupMenu(annotations.getAnnotations(probeId), calculate);
            if (popup != null) {
                popup.show(table, e.getX(), e.getY());
            }
        }
    }

    public void doLayout() {
        // fit all columns to the viewport width on the first layout
        if (!layoutDone) {
            fitColumns();
            layoutDone = true;
        }
        super.doLayout();
    }

    /**
     * Sets preferred width of all visible columns to equal (~viewport width /
     * column count). Does nothing when there is too many columns to fit in
     * viewport width.
     */
    public void fitColumns() {
        // Uses the viewport width when the panel sits in a scroll pane and the panel's own width
        // otherwise. Columns are resized only when their total is narrower; with width 1000 and
        // eight columns totalling 600, each gets a preferred width of 125.
        Container parent = getParent();
        int width = parent instanceof JViewport ? parent.getWidth() : getWidth();

        if (table.getColumnModel().getTotalColumnWidth() < width) {
            for (int i = 0; i < table.getColumnCount(); i++) {
                table.getColumnModel().getColumn(i).setPreferredWidth(width / table.getColumnCount());
            }
        }
    }

    // EXPORT METHODS
    //------------------------------------------------------------------------------------------
    private void exportTxt() {
        // A null file means the dialog was cancelled. The writer is created here and filled in the
        // background, with fresh values switched on only for the write and reset in finally even
        // if writing throws.
        File chosenFile = chooseExportFile();
        if (chosenFile == null) {
            return;
        }
        final DelimitedWriter writer = new DelimitedWriter(chosenFile);
        (new BackgroundTask(this, false) {
            protected Object doWork(ProgressHandler progress) {
                dataModel.setFreshValues(true);
                try {
                    writeTxt(writer);
                    return null;
                } finally {
                    dataModel.setFreshValues(false);
                }
            }

            protected void onFinished(boolean wasCanceled) {
            }
        }).start(false);
    }

    private void writeTxt(DelimitedWriter writer) {
        // The false argument counts only visible columns, so hidden columns are left out of the
        // export and each index is a view column index.
        int columnCount = table.getColumnCount(false);
        TableColumnExt[] columns = new TableColumnExt[columnCount];
        ArrayList<String> names = new ArrayList<String>();
        int regulationIndex = 0;
        for (int i = 0; i < columnCount; i++) {
            columns[i] = table.getColumnExt(i);
            int modelIndex = columns[i].getModelIndex();
            String name = dataModel.getColumnName(modelIndex);
            // Each regulation column is renamed Comparison n and described in a comment line, and
            // its header slot holds three tab-joined names; the second one named A vs B yields the
            // line #Comparison 2 - A vs B and the header Comparison 2 Regulation, Comparison 2 Log
            // ratio, Comparison 2 p-value.
            if (dataModel.getColumnClass(modelIndex).equals(RegulationValue.class)) {
                String newName = "Comparison " + (++regulationIndex);
                writer.writeRaw('#' + newName + " - " + name);
                names.add(newName + " Regulation\t" + newName + " Log ratio\t" + newName + " p-value");
            } else {
                names.add(name);
            }
        }
        // The threshold lines read the pooling fields as they are now, which may hold edits not
        // yet applied with Apply.
        writer.writeRaw("#Log-Ratio Threshold - " + poolingPanel.logRatioThreshold());
        writer.writeRaw("#P-Value Threshold - " + poolingPanel.pValueThreshold());
        writer.writeRaw("#Multiple Test Correction - " + poolingPanel.selectedCorrection());
        if (poolingPanel.isPoolingEnabled()) {
            writer.writeRaw("#Pool Size for Intensity Based Pooling - " + poolingPanel.getPoolSize());
        }
        // A bare # line closes the metadata block before the header row.
        writer.writeRaw("#");
        writer.writeHeader(names.toArray(new String[0]));
        String[] buf = new String[columnCount];
        // Rows are written in the current sorted view order, null cells become empty strings and
        // one buffer is reused for every row.
        for (int i = 0; i < table.getRowCount(); i++) {
            for (int j = 0; j < buf.length; j++) {
                buf[j] = table.getValueAt(i, j) == null ? "" : table.getValueAt(i, j).toString();
            }
            writer.writeLine(buf);
        }
        writer.close();
    }

    /**
     * Starts the chooser in the stored export directory. A missing directory is created only after
     * the user agrees, and File.mkdir creates just the last path level, so a missing parent makes
     * it fail with a message; the path is stored only when a directory is returned.
     */
    private File chooseOutputDirectory() {
        File result = FileDialogs.chooseDirectory(this, "Select output directory",
                PropertyStore.getProperty(LabelConstants.UI_SETTINGS_FILE, ProductInfo.EXPORT_DIR_KEY));
        if (result == null) {
            return null;
        }
        if (!result.exists()) {
            int confirmMkdirs = JOptionPane.showConfirmDialog(this,
                    "Directory " + result.getName() + " does not exist. \nDo you want to create it?", "Question",
                    JOptionPane.YES_NO_OPTION);
            if (confirmMkdirs == JOptionPane.YES_OPTION) {
                if (!result.mkdir()) {
                    JOptionPane.showMessageDialog(this, "Failed to create directory " + result.getName());
                    return null;
                }
            } else {
                return null;
            }
        }
        PropertyStore.setProperty(LabelConstants.UI_SETTINGS_FILE, ProductInfo.EXPORT_DIR_KEY, result.getPath());
        return result;
    }

    /**
     * The dialog's current directory is stored even when the user cancels and the returned file is
     * null.
     */
    private File chooseExportFile() {
        String exportDir = PropertyStore.getProperty(LabelConstants.UI_SETTINGS_FILE, ProductInfo.EXPORT_DIR_KEY);
        if (exportDir != null) {
            FileDialogs.setCurrentDir(new File(exportDir));
        }
        File file = FileDialogs.chooseSaveFile(this, ".txt", FileDialogs.txtFilter);
        if (FileDialogs.getCurrentDir() != null) {
            PropertyStore.setProperty(LabelConstants.UI_SETTINGS_FILE, ProductInfo.EXPORT_DIR_KEY,
                    FileDialogs.getCurrentDir().getPath());
        }
        return file;
    }

    /**
     * The id column is miRNA when the project settings name is exactly miRNA, otherwise Gene
     * Symbol; it drives the link column, the column order and both export formats.
     */
    private String idColumnName() {
        return "miRNA".equals(Project.getInstance().getSettingsName()) ? "miRNA" : "Gene Symbol";
    }

    /**
     * Scans visible columns by their model names, ignoring case, and stops as soon as every needed
     * column is found; in a non-miRNA project that means Probe and the id column, and Gene Targets
     * is only looked for in a miRNA project.
     */
    private void exportDiffRegLists() {
        boolean isMiRNA = "miRNA".equals(Project.getInstance().getSettingsName());
        final int columnCount = table.getColumnCount(false);
        int probeColumn = -1, geneSymbolColumn = -1, geneTargetsColumn = -1;
        for (int i = 0; i < columnCount && (probeColumn < 0 || geneSymbolColumn < 0 || isMiRNA && geneTargetsColumn < 0); i++) {
            int modelIndex = table.getColumnExt(i).getModelIndex();
            String columnName = dataModel.getColumnName(modelIndex);
            if ("Probe".equalsIgnoreCase(columnName)) {
                probeColumn = i;
            } else if (idColumnName().equalsIgnoreCase(columnName)) {
                geneSymbolColumn = i;
            } else if (isMiRNA && "Gene Targets".equalsIgnoreCase(columnName)) {
                geneTargetsColumn = i;
            }
        }
        if (probeColumn < 0) {
            JOptionPane.showMessageDialog(this, "Probe column could not be found.\nPlease make sure it is visible.");
            return;
        }

        JCheckBox expandCheck = null;
        File output;
        // The expand option is offered only for miRNA projects with both the id and Gene Targets
        // columns visible; the accessory is always cleared in finally so later file dialogs do not
        // show it.
        if (isMiRNA && geneSymbolColumn >= 0 && geneTargetsColumn >= 0) {
            expandCheck = new JCheckBox(HtmlUtil.wrapHtml("Expand as one row <br> per gene target per miRNA"));
        }
        try {
            FileDialogs.setAccessory(expandCheck);
            // More than one group asks for a directory, which writeDiffRegs treats as one file per
            // regulation column; otherwise a single file is chosen.
            if (dataModel.getGroupCount() > 1) {
                output = chooseOutputDirectory();
            } else {
                output = chooseExportFile();
            }
        } finally {
            FileDialogs.setAccessory(null);
        }
        if (output == null) {
            return;
        }
        final int probeColumnIndex = probeColumn;
        final File outputFile = output;
        final int geneSymbolColumnFinal = geneSymbolColumn;
        // The checkbox is read after the dialog closes, so it carries the user's final choice into
        // the background work.
        final boolean expandFinal = expandCheck != null && expandCheck.isSelected();
        final int geneTargetsColumnFinal = geneTargetsColumn;

        (new BackgroundTask(this, true) {
            protected Object doWork(ProgressHandler progress) {
                dataModel.setFreshValues(true);
                try {
                    return writeDiffRegs(outputFile, probeColumnIndex, geneSymbolColumnFinal, geneTargetsColumnFinal,
                            expandFinal, progress);
                } finally {
                    dataModel.setFreshValues(false);
                }
            }

            protected void onFinished(boolean canceled) {
            }
        }).start(false);
    }

    /**
     * A directory output gets a unique file named after each visible regulation column; otherwise
     * every regulation column opens a new writer on the same file. Progress advances once per
     * visible column, so four columns report 0.25, 0.5, 0.75 and 1.0, and the method always
     * returns true.
     */
    private boolean writeDiffRegs(File output, int probeIndex, int geneSymbolIndex, int geneTargetsIndex,
            boolean expandMulti, ProgressHandler progress) {

        int columnCount = this.table.getColumnCount(false);

        // writer for the current output file
        DelimitedWriter writer = null;

        // initialise output directory only if multiple output files have to be created
        double prog = 0;
        OutputDirectory outDir = output.isDirectory() ? new OutputDirectory(output) : null;

        for (int i = 0; i < columnCount; i++) {
            int modelIndex = table.getColumnExt(i).getModelIndex();
            if (dataModel.getColumnClass(modelIndex).equals(RegulationValue.class)) {
                if (outDir != null) { // create new writer for each diff reg file
                    File outputFile = outDir.uniqueFile(dataModel.getColumnName(modelIndex), "txt");
                    writer = new DelimitedWriter(outputFile);
                } else {
                    writer = new DelimitedWriter(output); // single output file
                }
                // -1 means no Gene Targets or id column was found, so the simple probe format is used.
                if (geneTargetsIndex == -1 || geneSymbolIndex == -1) {
                    writeSingleRegs(writer, i, probeIndex, geneSymbolIndex);
                } else {
                    // The id column index is passed as the probe column and the Gene Targets index
                    // as the symbol column, so the expanded rows pair each id value with its gene
                    // targets.
                    writeExpandedRegs(writer, i, geneSymbolIndex, geneTargetsIndex, expandMulti);
                }
                writer.close();
            }
            progress.setProgress(++prog / columnCount);
        }
        return true;
    }

    /**
     * Writes a tab-separated header of Probe, the id column when one was found, and regulation,
     * log-ratio and p-value, then one line per view row with the probe, the id value or an empty
     * field, and the regulation value's text.
     */
    private void writeSingleRegs(DelimitedWriter writer, int regulationColumn, int probeColumn, int geneSymbolColumn) {
        StringBuilder line = new StringBuilder();
        line.append("Probe").append('\t');
        if (geneSymbolColumn >= 0) {
            line.append(idColumnName()).append('\t');
        }
        line.append("regulation").append('\t').append("log-ratio").append('\t').append("p-value");
        writer.writeRaw(line.toString());
        for (int i = 0; i < table.getRowCount(); i++) {
            line.setLength(0);
            RegulationValue value = (RegulationValue) table.getValueAt(i, regulationColumn);
            line.append(table.getValueAt(i, probeColumn)).append('\t');
            if (geneSymbolColumn >= 0) {
                String geneSymbol = (String) table.getValueAt(i, geneSymbolColumn);
                line.append(geneSymbol == null ? "" : geneSymbol).append('\t');
            }
            line.append(value.toString());
            writer.writeRaw(line.toString());
        }
    }

    /**
     * Writes the first value, the second value and the regulation direction for each view row,
     * skipping rows whose first value or direction is null or whose second text is empty. With
     * expansion the second text is split on commas without trimming, so x with A,B gives two rows,
     * x with A and x with B.
     */
    private void writeExpandedRegs(DelimitedWriter writer, int regulationColumn, int probeColumn, int geneSymbolColumn,
            boolean expandMulti) {

        StringBuilder line = new StringBuilder();
        line.append(idColumnName()).append('\t').append("Gene Symbol").append('\t').append("regulation");
        writer.writeRaw(line.toString());
        for (int i = 0; i < table.getRowCount(); i++) {
            String probe = null;
            String symbol = null;
            String direction = ((RegulationValue) table.getValueAt(i, regulationColumn)).getDirectionName();
            probe = (String) table.getValueAt(i, probeColumn);
            if (probe == null || direction == null) {
                continue;
            }
            String symbolText = (String) table.getValueAt(i, geneSymbolColumn);
            if (symbolText == null || symbolText.length() <= 0) {
                continue;
            }
            if (!expandMulti) {
                symbol = symbolText;
                StringBuilder row = new StringBuilder();
                row.append(probe).append('\t').append(symbol).append('\t').append(direction);
                writer.writeRaw(row.toString());
            } else {
                String[] geneSymbols = symbolText.split(",");
                for (String symbol2 : geneSymbols) {
                    StringBuilder row = new StringBuilder();
                    row.append(probe).append('\t').append(symbol2).append('\t').append(direction);
                    writer.writeRaw(row.toString());
                }
            }
        }
    }

    /**
     * Updates the annotation panel and the enrichment action on selection
     * change.
     */
    public void valueChanged(ListSelectionEvent e) {
        // Ignores events still adjusting. Exactly one selected row fills the annotation panel with
        // that model row, while none or several clear it; enrichment needs canEnrich and any
        // selection at all.
        if (!e.getValueIsAdjusting()) {
            int selectionIndex = table.getSelectionModel().getMinSelectionIndex();
            int selectionIndex2 = table.getSelectionModel().getMaxSelectionIndex();
            if (selectionIndex != -1 && selectionIndex == selectionIndex2) {
                annotationPanel.setSelectedRow(tableModel.toModelRow(selectionIndex));
            } else {
                annotationPanel.clearSelectedRow();
            }
            enrichmentAction.setEnabled(canEnrich && selectionIndex != -1);
        }
    }

    // PANEL OPERATIONS
    //------------------------------------------------------------------------------------------
    /**
     * Sets GUI "busy" state while background work runs.
     */
    public abstract void setBusy(boolean isBusy);

    /**
     * Both toolbars hold select, both exports, distances and search; only the enrichment variant
     * adds the enrichment button and a Show All Probes checkbox beside it.
     */
    private void buildToolbar(boolean addEnrichments) {
        if (addEnrichments) {
            toolBar = ButtonBar.createButtonBar(new Action[]{selectAction, exportTxtAction, exportDiffRegAction,
                enrichmentAction, calcDistancesAction, searchAction}, false, 20);
        } else {
            toolBar = ButtonBar.createButtonBar(new Action[]{selectAction, exportTxtAction, exportDiffRegAction,
                calcDistancesAction, searchAction}, false, 20);
        }
        if (addEnrichments) {
            final JCheckBox showAllProbes = new JCheckBox("Show All Probes");
            showAllProbes.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setShowAllProbes(showAllProbes.isSelected());
                }
            });

            Box box = Box.createHorizontalBox();
            box.add(toolBar);
            box.add(Box.createHorizontalStrut(20));
            box.add(showAllProbes);
            add(box);
        } else {
            add(toolBar);
        }
    }

    /**
     * Each selected view row is mapped to its model row and its probe value added to a set, so
     * duplicates collapse. The background work loads gene set mappings and builds settings from
     * the current pooling fields in the same order the pooling panel uses, turning a UiException
     * into a SilentException; the dialog is shown later on the event thread.
     */
    private void runEnrichment() {
        int[] selection = table.getSelectedRows();
        final Set<String> probeNames = new HashSet<String>();
        for (int modelRow : selection) {
            probeNames.add(dataModel.getValueAt(tableModel.toModelRow(modelRow), ResultsDataModel.PROBE_COLUMN).toString());
        }

        (new BackgroundTask<EnrichmentDialog, Object>(this, true) {
            @Override
            protected EnrichmentDialog doWork(ProgressHandler progress) {
                try {
                    GeneSetMappings mapping = annotations.loadMappings(progress);
                    ComparisonSettings settings = new ComparisonSettings(poolingPanel.pValueThreshold(),
                            poolingPanel.logRatioThreshold(), poolingPanel.selectedCorrection(),
                            poolingPanel.isPoolingEnabled(), poolingPanel.getPoolSize());
                    return new ProbeFilterDialog(mapping, experiment, settings);
                } catch (UiException e) {
                    throw new SilentException();
                }
            }

            @Override
            protected void onFinished(boolean wasCanceled) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        getResult().show((JFrame) ResultsPanel.this.getTopLevelAncestor(), probeNames);
                    }
                });
            }
        }).start(true);
    }

    private void toggleSearchPanel() {
        columnChooser.setVisible(!columnChooser.isVisible());
    }

    /**
     * Called with the selected model rows after new settings were applied.
     * Does nothing by default.
     */
    public void onRowsSelected(int[] rows) {
    }

    /**
     * Marks the panel busy, and in the background resets and resorts only when the data model
     * reports that the show-all state was changed; busy is cleared when the task finishes.
     */
    private void setShowAllProbes(boolean isShow) {
        setBusy(true);
        (new BackgroundTask(this, false) {
            protected Object doWork(ProgressHandler progress) {
                if (dataModel.setShowAll(isShow)) {
                    dataModel.reset();
                    tableModel.resortRows();
                }
                return null;
            }

            protected void onFinished(boolean wasCanceled) {
                setBusy(false);
            }
        }).start(false);
    }

    /**
     * Edits its own ComparisonSettings copy. Its getters read the live fields for export and
     * enrichment, while Apply writes the fields into the copy and pushes it to the data model. The
     * pooling checkbox is stored in the logTransform slot and the pool size in the permutations
     * slot.
     */
    private class PoolingPanel extends JPanel {

        /**
         * Field A holds the p-value threshold and field B the log-ratio threshold.
         */
        private ModelTextField thresholdPanelA, thresholdPanelB;
        private JComboBox correctionCombo;
        private JCheckBox poolingCheck;
        private IntField poolSizeField;
        private JLabel thresholdLabel;
        private ComparisonSettings settings;

        public PoolingPanel(ComparisonSettings settings) {
            this.settings = settings;
            buildLayout();
            setAlignmentX(CENTER_ALIGNMENT);
        }

        private void buildLayout() {
            setLayout(new MigLayout("", "[]10:10::push[][]10:10::push[][]10:10::push[]", ""));

            poolingCheck = new JCheckBox("Intensity Based Pooling");
            poolingCheck.setSelected(settings.isLogTransform());
            add(poolingCheck);

            add(new JLabel("Multiple Test Correction"));
            correctionCombo = new JComboBox(TestCorrectionSettings.CORRECTION_METHODS.toArray());
            correctionCombo.setSelectedItem(settings.getCorrectionMethod());
            correctionCombo.setMinimumSize(new Dimension(50, 25));
            correctionCombo.setPreferredSize(new Dimension(100, 25));
            correctionCombo.setMaximumSize(new Dimension(100, 25));
            add(correctionCombo);

            add(new JLabel("Log-Ratio Threshold"));
            thresholdPanelB = new ModelTextField(new BoundedDoubleModel(settings.getFoldChangeCutoff()));
            thresholdPanelB.setMinimumSize(new Dimension(35, 25));
            thresholdPanelB.setPreferredSize(new Dimension(70, 25));
            thresholdPanelB.setMaximumSize(new Dimension(100, 25));
            add(thresholdPanelB);

            //apply
            JButton applyButton = new JButton(new AbstractAction("Apply") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    applySettings();
                }
            });
            applyButton.setPreferredSize(new Dimension(100, 25));
            // The Apply button spans two rows and ends the first layout row.
            add(applyButton, "span 1 2, wrap");

            //pool size
            final JLabel poolSizeLabel = new JLabel("Pool Size");
            // Split lets the pool size label and field share one cell.
            add(poolSizeLabel, "split 2");
            // Pool size starts from the permutations value and is bounded from 1 up to
            // Integer.MAX_VALUE.
            poolSizeField = new IntField(new BoundedIntModel(settings.getPermutations(), 1, Integer.MAX_VALUE));
            poolSizeField.setMinimumSize(new Dimension(50, 25));
            poolSizeField.setPreferredSize(new Dimension(70, 25));
            poolSizeField.setMaximumSize(new Dimension(100, 25));
            add(poolSizeField);
            ActionListener visibility = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    boolean visible = poolingCheck.isSelected();
                    poolSizeLabel.setVisible(visible);
                    poolSizeField.setVisible(visible);
                }
            };
            // Called once with a null event, which the listener never reads, so the pool size
            // controls match the initial checkbox state before any click.
            visibility.actionPerformed(null);
            poolingCheck.addActionListener(visibility);

            // The label names the selected correction method and is rewritten whenever the combo
            // selection changes.
            thresholdLabel = new JLabel(thresholdLabelText() + " Threshold");
            add(thresholdLabel);
            //p threshold textfield
            thresholdPanelA = new ModelTextField(new BoundedDoubleModel(settings.getPValueCutoff()));
            thresholdPanelA.setMinimumSize(new Dimension(35, 25));
            thresholdPanelA.setPreferredSize(new Dimension(100, 25));
            thresholdPanelA.setMaximumSize(new Dimension(100, 25));
            add(thresholdPanelA);

            //correction change listener
            correctionCombo.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    thresholdLabel.setText(thresholdLabelText() + " Threshold");
                }
            });
        }

        private String thresholdLabelText() {
            return ComparisonResult.toDisplayName(selectedCorrection());
        }

        private String selectedCorrection() {
            return correctionCombo.getSelectedItem().toString();
        }

        /**
         * Copies all five field values into the settings on the event thread before the background
         * work reads them. Reset and resort run whether or not the data model reports the settings
         * as applied, but header updates, the data change event and onRowsSelected follow only
         * when they were applied; action states are refreshed either way.
         */
        private void applySettings() {
            settings.setPValueCutoff(thresholdPanelA.getModel().getValue());
            settings.setFoldChangeCutoff(thresholdPanelB.getModel().getValue());
            settings.setCorrectionMethod(correctionCombo.getSelectedItem().toString());
            settings.setLogTransform(poolingCheck.isSelected());
            settings.setPermutations(poolSizeField.getModel().getIntValue());

            setBusy(true);
            (new BackgroundTask(this, false) {
                private boolean applied;

                protected Object doWork(ProgressHandler progress) {
                    applied = dataModel.applySettings(settings);
                    dataModel.reset();
                    tableModel.resortRows();
                    return applied;
                }

                protected void onFinished(boolean wasCanceled) {
                    setBusy(false);
                    if (applied) {
                        RegulationValue.setPValueHeader(rowStyles, settings.getCorrectionMethod());
                        // Hidden columns are included so their headers also carry the new names
                        // when they are shown again.
                        Iterator cols = table.getColumns(true).iterator();
                        while (cols.hasNext()) {
                            TableColumn col = (TableColumn) cols.next();
                            col.setHeaderValue(dataModel.getColumnName(col.getModelIndex()));
                        }
                        table.getTableHeader().resizeAndRepaint();
                        tableModel.fireTableDataChanged();
                        onRowsSelected(dataModel.getSelectedRows());
                    }
                    updateActionStates();
                }
            }).start(false);
        }

        /**
         * Returns the field value as it stands, whether or not Apply has been pressed.
         */
        double logRatioThreshold() {
            return thresholdPanelB.getModel().getValue();
        }

        double pValueThreshold() {
            return thresholdPanelA.getModel().getValue();
        }

        boolean isPoolingEnabled() {
            return poolingCheck.isSelected();
        }

        int getPoolSize() {
            return poolSizeField.getValue();
        }
    }

    /**
     * Keeps only the default column control actions whose names start with Horiz, adds both export
     * actions and, when annotation columns exist, an item that shows or hides the annotation
     * panel. Column visibility changes are mirrored into the annotation panel and SelectionStore,
     * which keeps the store consistent with what updateColumnVisibility reads.
     */
    private class ResultsColumnControl extends ColumnControl {

        public ResultsColumnControl(JXTable table) {
            super(table);
        }

        protected List<Action> filterActions(List<Action> actions) {
            List<Action> defaultActions = new ArrayList<Action>(1);
            for (Action action : actions) {
                String name = (String) action.getValue(Action.NAME);
                if (name != null && name.startsWith("Horiz")) {
                    defaultActions.add(action);
                }
            }
            return defaultActions;
        }

        protected List<Action> createActions() {
            List<Action> actions = new ArrayList<Action>(2);
            actions.add(exportTxtAction);
            actions.add(exportDiffRegAction);
            return actions;
        }

        protected List<ColumnControlItem> createItems() {
            List<ColumnControlItem> items = new ArrayList<ColumnControlItem>(2);
            if (annotations.getColumnNames().length > 0) {
                items.add(new ColumnControlItem("Show Annotations") {
                    // Minus one means the panel has never been hidden, so the first show uses 70
                    // percent of the height; after hiding at 420 pixels it is shown again at 420.
                    private int savedDivider = -1;

                    @Override
                    public void onToggle(boolean selected) {
                        if (!selected) {
                            savedDivider = splitPane.getDividerLocation();
                            // Moving the divider to the full proportion hides the annotation panel
                            // below the table.
                            splitPane.setDividerLocation(1.0d);
                        } else if (savedDivider == -1) {
                            splitPane.setDividerLocation(0.7d);
                        } else {
                            splitPane.setDividerLocation(savedDivider);
                        }
                    }
                });
            }
            return items;
        }

        @Override
        protected void onColumnChanged(TableColumn column) {
            // Uses the header value as the column name, matching the names the annotation panel
            // and SelectionStore use.
            String columnName = (String) column.getHeaderValue();
            annotationPanel.toggleColumn(columnName);
            if (((TableColumnExt) column).isVisible()) {
                SelectionStore.getInstance().add(columnName);
            } else {
                SelectionStore.getInstance().remove(columnName);
            }
        }
    }
}
