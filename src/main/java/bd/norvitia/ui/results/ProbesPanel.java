/*
 * Shows a probe matrix as one checkable table and runs the actions offered on it. Four models
 * share the matrix's row keys: probe selection, probe info, expression columns and computed
 * columns. CombinedTableModel joins them side by side, and CheckableTableModel wraps it for
 * sorting and check edits in the JXTable. The button bar selects and imports probes, exports,
 * hides columns and passes checked rows to the MatrixVisitor, and it starts enrichment, distance
 * or annotation work, some in background tasks behind a loading view. A Matrix change event
 * replaces the data in all four models at once.
 */
package bd.norvitia.ui.results;

import app.framework.ProductInfo;
import app.framework.SilentException;
import app.framework.license.LicenseManager2;
import app.io.TextTableReader;
import app.math.datamatrix.Matrix;
import app.math.datamatrix.SubMatrix;
import bd.bratetix.annotations.AnnotationSource;
import bd.bratetix.annotations.AnnotationTable;
import bd.bratetix.annotations.GeneSetMappings;
import app.bratetix.ui.TermPopupMenu;
import app.norvitia.ArrayType;
import app.norvitia.Project;
import app.norvitia.model.AnnotationTableModel;
import app.norvitia.model.Sample;
import app.norvitia.model.ValueSetMap;
import app.nexus.ui.LabelConstants;
import app.ui.ApplicationUi;
import app.ui.BackgroundTask;
import app.ui.ButtonBar;
import app.ui.CheckBoxGroup;
import app.ui.DialogUtils;
import app.ui.FileDialogs;
import app.ui.ProgressHandler;
import app.ui.UiException;
import app.ui.table.SortableTableModel;
import app.ui.table.SearchPanel;
import app.ui.table.Selectable;
import app.ui.table.TableDialog;
import app.ui.table.TableExporter;
import app.ui.table.TruncatedCellRenderer;
import app.ui.table.BaseCellRenderer;
import app.ui.util.RendererFactory;
import app.util.AppException;
import app.util.HtmlUtil;
import app.util.IntArrayList2;
import app.util.MapUtils;
import app.util.Pair;
import app.util.PropertyStore;
import app.util.TextUtil;
import bd.norvitia.ui.results.computedcolumns.CalculateDistancesDialog;
import norvitia.ui.action.ClusterAction;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.table.TableColumnExt;

public class ProbesPanel extends JPanel implements ChangeListener {

    /**
     * Header of the probe column; buildUi looks it up by name, and clicks on it open the external
     * link menu.
     */
    public static final String PROBES_COLUMN = "Probes";

    /**
     * Current data; every model's rows are this matrix's row keys, and replaceMatrix swaps it.
     */
    private Matrix<String, Sample> matrix;
    private JXTable table;
    /**
     * Holds the check state in its selected array and selectedCount, which CheckableTableModel
     * writes directly during a selection edit.
     */
    private GeneSelectionTableModel probeSelectionModel;
    private ResultsTableModel probeInfoModel;
    private ExpressionTableModel expressionModel;
    private ComputedColumnsTableModel computedColumnsModel;
    /**
     * Identifiers the user wants shown; applyVisibleColumns acts only on those that are also probe
     * info column names.
     */
    private List<String> visibleColumns;
    /**
     * One checkbox per probe info column, reused by every column dialog.
     */
    private CheckBoxGroup columnChooser;
    private boolean columnDialogConfirmed;
    /**
     * Gives the external database names whose columns start hidden, and builds the popup menu for
     * probe clicks.
     */
    private ExternalLinkMenu columnVisibility;
    /**
     * Each public constructor sets only one of these two owners. New dialogs, choosers and the
     * distance dialog are parented to the one that is set.
     */
    private Frame ownerFrame;
    private Dialog ownerDialog;


    /**
     * The table's model: it sorts rows, maps view rows to combined-model rows and carries the
     * header actions.
     */
    private SortableTableModel checkableModel;
    private JLabel selectedCountLabel;
    private JLabel totalCountLabel;
    private SearchPanel searchPanel;
    private JPanel contentPanel;
    private Box loadingBox;
    /**
     * Receives the checked rows with every sample column when View is pressed.
     */
    private MatrixVisitor matrixListener;
    private JScrollPane tableScrollPane;

    private static final String SELECTED_COUNT_PREFIX = "No. of selected probes: ";
    private static final String TOTAL_COUNT_PREFIX = "No. of probes: ";
    /**
     * Shared with the probe selection model and switched by selection edits, so View stays enabled
     * only when rows are checked.
     */
    private Action viewAction;
    private CombinedTableModel combinedTableModel;
    private Action enrichmentAction;
    /**
     * Built in runEnrichment once mappings have loaded, then read by showEnrichmentDetails.
     */
    private EnrichmentDialog enrichmentDialog;
    private boolean enrichmentEnabled;
    /**
     * Enabled only while the table has a selected row; its button exists only in the miRNA
     * settings.
     */
    private Action annotationsAction;

    /**
     * Set once the columns have been packed to fit the viewport; after that
     * the columns are not packed again on layout.
     */
    private boolean columnsPacked;

    /**
     * Frame-owned panel; the frame is set after the shared constructor has built the UI.
     */
    public ProbesPanel(Frame ownerFrame, Matrix<String, Sample> matrix, MatrixVisitor listener, boolean enrichmentEnabled) {
        this(matrix, listener, enrichmentEnabled);
        this.ownerFrame = ownerFrame;
    }

    /**
     * Dialog-owned panel, used for nested details views; enrichment is always off here.
     */
    public ProbesPanel(Dialog ownerDialog, Matrix<String, Sample> matrix, MatrixVisitor listener) {
        this(matrix, listener, false);
        this.ownerDialog = ownerDialog;
    }

    /**
     * Computed columns are loaded before buildUi creates any model. The owner frame or dialog is
     * assigned only after this constructor returns, so buildUi must not use the owner window.
     */
    private ProbesPanel(Matrix<String, Sample> matrix, MatrixVisitor listener, boolean enrichmentEnabled) {
        Project.getInstance().getComputedColumns().buildIndex();
        this.matrix = matrix;
        this.matrixListener = listener;
        this.enrichmentEnabled = enrichmentEnabled;
        buildUi();
    }

    /**
     * The frame is preferred. The result is null when neither owner is set.
     */
    private Window getOwnerWindow() {
        return ownerFrame != null? ownerFrame : ownerDialog;
    }

    /**
     * The Delete action removes the column at the index captured when the action was made, then
     * rebuilds all column actions so that later indices match the new layout.
     */
    private List<Action> createColumnActions(final int index) {
        Action deleteAction = new AbstractAction("Delete") {
            public void actionPerformed(ActionEvent e) {
                checkableModel.removeColumn(index);
                combinedTableModel.removeColumn(index);
                checkableModel.refreshColumns();
                refreshColumnActions();
            }
        };
        // The list is mutable so callers can append more actions, as refreshColumnActions does for
        // Details.
        List<Action> actionList = new ArrayList<Action>();
        actionList.add(deleteAction);
        return actionList;

    }

    /**
     * Columns get a colour by kind: selected ones use the highlight colour, unselected ones
     * yellow, and extra ones light red. Extra columns also get a Details action on the matching
     * column of computedColumnsModel.
     */
    private void refreshColumnActions() {
        // Runs over every combined column, so it must follow any change to the column set, such as
        // an import or a deletion.
        for(int i = 0; i < combinedTableModel.getColumnCount(); i++) {
            if(combinedTableModel.isSelectedColumn(i)) {
                checkableModel.setHeaderActions(i, createColumnActions(i), ButtonBar.HIGHLIGHT_COLOR);
            }
            if(combinedTableModel.isUnselectedColumn(i)) {
                checkableModel.setHeaderActions(i, createColumnActions(i), Color.YELLOW);
            }
            if(combinedTableModel.isExtraColumn(i)) {
                List<Action> actionList = createColumnActions(i);
                // Maps the combined column index to its index within computedColumnsModel, and this is
                // captured once for the Details action.
                final int target = combinedTableModel.toExtraIndex(i);
                Action detailsAction = new AbstractAction("Details") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        computedColumnsModel.getColumn(target).showSamples((Window)getTopLevelAncestor(), null);
                    }
                };
                actionList.add(detailsAction);
                checkableModel.setHeaderActions(i, actionList, new Color(250, 200, 200));
            }
        }
    }

    private void buildUi() {

        // The panel stacks contentPanel and, while work runs, loadingBox vertically.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        contentPanel = new JPanel();
        add(contentPanel);

        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        AbstractAction selectAction = new AbstractAction("Select") {
            @Override
            public void actionPerformed(ActionEvent e) {
                addSelectedRowsToSelection();
            }
        };

        AbstractAction addListAction = new AbstractAction("Add Probe List") {
            @Override
            public void actionPerformed(ActionEvent e) {
                importProbeList();
            }
        };

        AbstractAction exportAction = new AbstractAction("Export .TXT") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Export runs when any license is enabled; otherwise it runs only when
                // checkDemoFeature returns false. ownerFrame is null for a dialog-owned panel.
                if (LicenseManager2.isAnyEnabled() || !LicenseManager2.checkDemoFeature((Frame) ownerFrame)) {
                    exportToTextFile();
                }
            }
        };

        AbstractAction chooseColumnsAction = new AbstractAction("Modify View") {
            @Override
            public void actionPerformed(ActionEvent e) {
                chooseVisibleColumns();
            }
        };

        viewAction = new AbstractAction("View") {
            @Override
            public void actionPerformed(ActionEvent e) {
                notifyMatrixSelection();
            }
        };

        AbstractAction searchAction = new AbstractAction("Search Panel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                toggleSearchPanel();
            }
        };

        enrichmentAction = new AbstractAction("Enrichment") {
            @Override
            public void actionPerformed(ActionEvent e) {
                runEnrichment();
            }
        };
        // Starts off; the selection listener below turns it on once a row is selected.
        enrichmentAction.setEnabled(false);

        AbstractAction calcDistancesAction = new AbstractAction("Calc Distances") {
            @Override
            public void actionPerformed(ActionEvent e) {
                runDistanceCalculation();
            }
        };

        annotationsAction = new AbstractAction("View Annotations") {
            @Override
            public void actionPerformed(ActionEvent e) {
                showAnnotations();
            }
        };
        annotationsAction.setEnabled(false);

        // The base order is Select, Add Probe List, Export, Modify View, View, Calc Distances and
        // Search Panel, and the optional buttons are slotted in below.
        final List<Action> buttonList = new ArrayList<Action>();
        buttonList.add(selectAction);
        buttonList.add(addListAction);
        buttonList.add(exportAction);
        buttonList.add(chooseColumnsAction);
        buttonList.add(viewAction);
        buttonList.add(calcDistancesAction);
        buttonList.add(searchAction);
        if (enrichmentEnabled) {
            // Index 5 places Enrichment between View (index 4) and Calc Distances.
            buttonList.add(5, enrichmentAction);
        }
        // View Annotations goes last, and only in the miRNA settings.
        if ("miRNA".equals(Project.getInstance().getSettingsName())) {
            buttonList.add(annotationsAction);
        }

        contentPanel.add(ButtonBar.createBar(buttonList.toArray(new Action[0]), false, 5));

        // Both labels start at the full row count. The selected label is refreshed whenever the
        // table model fires an event.
        selectedCountLabel = new JLabel(SELECTED_COUNT_PREFIX + matrix.rowCount());
        totalCountLabel = new JLabel(TOTAL_COUNT_PREFIX + matrix.rowCount());
        probeSelectionModel = new GeneSelectionTableModel(matrix, viewAction);
        // All three info models read the same row keys, so row i means the same probe in each of
        // them and in the selection model.
        probeInfoModel = new ResultsTableModel(matrix.rowKeys());
        expressionModel = new ExpressionTableModel(matrix.rowKeys());
        computedColumnsModel = new ComputedColumnsTableModel(matrix.rowKeys());

        // After any structure change the columns are rebuilt, so the renderers and the user's
        // column visibility are applied again here.
        combinedTableModel = new CombinedTableModel(probeSelectionModel,
                probeInfoModel, expressionModel, computedColumnsModel) {
            @Override
            public void fireTableStructureChanged() {
                super.fireTableStructureChanged();
                TruncatedCellRenderer renderer = new TruncatedCellRenderer(100);
                for(int i = 0; i < table.getColumnCount(); i++) {
                    TableColumnExt columnExt = table.getColumnExt(i);
                    if(!table.getColumnClass(i).equals(Double.class)
                            && !"".equals((String)columnExt.getIdentifier())) {
                        columnExt.setCellRenderer(renderer);
                    }
                    if(!columnExt.isVisible()) {
                    }
                }
                applyVisibleColumns();
            }
        };
        // refreshColumnActions stores header actions on this wrapper, so the wrapper must exist
        // first; the table does not need to exist yet.
        checkableModel = new CheckableTableModel(combinedTableModel);
        refreshColumnActions();
        table = new JXTable(checkableModel);
        // The JXTable's own sorting is off; sorting goes through checkableModel instead.
        table.setSortable(false);
        table.setColumnControlVisible(false);
        // Columns keep their own widths and scroll sideways; packColumnsOnLayout widens them once
        // to fill the viewport.
        table.setAutoResizeMode(JXTable.AUTO_RESIZE_OFF);

        table.addHighlighter(HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER));

        table.getModel().addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                // A HEADER_ROW event means the column structure changed. The checkbox columns, the
                // column actions and the search panel's column list are then rebuilt, and the
                // count label is refreshed on every event.
                if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                    checkableModel.refreshColumns();
                    refreshColumnActions();
                    searchPanel.setColumns(getAllColumnNames(), getKeyColumnName());
                }
                updateSelectedCountLabel();
            }
        });

        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Only a settled selection is acted on, not each step of a drag.
                if (!e.getValueIsAdjusting()) {
                    boolean enable = !table.getSelectionModel().isSelectionEmpty();
                    enrichmentAction.setEnabled(enable);
                    annotationsAction.setEnabled(enable);
                }
            }
        });

        // The key column is tinted blue only when the probe info model has it.
        if (probeInfoModel.findColumn(getKeyColumnName()) >= 0) {
            TableColumnExt tableColumn = table.getColumnExt(getKeyColumnName());
            if (tableColumn != null) {
                int index = tableColumn.getModelIndex();
                table.addHighlighter(new ColorHighlighter(new HighlightPredicate.ColumnHighlightPredicate(new int[]{ index }), null, Color.BLUE));
            }
        }

        // JTable.getColumn throws IllegalArgumentException if no column is named Probes, so that
        // column must exist.
        int index = table.getColumn(PROBES_COLUMN).getModelIndex();
        table.addHighlighter(new ColorHighlighter(new HighlightPredicate.ColumnHighlightPredicate(new int[]{ index }), null, Color.BLUE));

        // Set up listener to keep header in sync
        ((SortableTableModel) table.getModel()).attachHeader(table.getTableHeader());

        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                onTableClick(table, e);
            }
        });

        // Must exist before any HEADER_ROW event, since the model listener above calls setColumns
        // on it.
        searchPanel = new SearchPanel(checkableModel, table, getAllColumnNames(), getKeyColumnName());
        contentPanel.add(searchPanel);
        // Hidden until the Search Panel button toggles it.
        searchPanel.setVisible(false);

        tableScrollPane = new JScrollPane(table);
        contentPanel.add(tableScrollPane);

        // External database columns are hidden before visibleColumns is filled below, so they
        // start out unchecked in the column chooser.
        columnVisibility = new ExternalLinkMenu(Project.getInstance().getProperties());
        for(String s : columnVisibility.getDatabaseNames()) {
            TableColumnExt columnExt = table.getColumnExt(s);
            if(columnExt != null) {
                columnExt.setVisible(false);
            }
        }

        // The chooser lists only the probe info columns, so applyVisibleColumns shows or hides
        // only those. Every other column keeps its current visibility.
        columnChooser = new CheckBoxGroup(getMatrixColumnNames());
        visibleColumns = new ArrayList<String>();
        TruncatedCellRenderer renderer = new TruncatedCellRenderer(100);
        // Non-Double columns with a non-empty identifier get the truncating renderer. Double
        // columns keep the default renderer set below.
        for(int i = 0; i < table.getColumnCount(); i++) {
            TableColumnExt columnExt = table.getColumnExt(i);
            if(!table.getColumnClass(i).equals(Double.class)
                    && !"".equals((String)columnExt.getIdentifier())) {
                columnExt.setCellRenderer(renderer);
            }
            if(columnExt.isVisible()) {
                // visibleColumns starts with every column that is visible now, including
                // non-probe-info ones; only probe info names affect applyVisibleColumns.
                visibleColumns.add(columnExt.getIdentifier().toString());
            }
        }

        // Apply number formatting for double columns
        table.setDefaultRenderer(Double.class, RendererFactory.createPatternRenderer("0.0000E0"));

        // Build counters under the table
        Box countBox = Box.createHorizontalBox();
        countBox.add(selectedCountLabel);
        countBox.add(Box.createHorizontalGlue());
        countBox.add(totalCountLabel);

        contentPanel.add(countBox);

        // Built once; it is added to the panel only while a background task runs.
        loadingBox = createLoadingBox();
    }

    /**
     * Lists Probes, then the probe info, expression and computed column names in that order, for
     * the search panel.
     */
    private String[] getAllColumnNames() {
        List<String> allColumns = new ArrayList<String>();
        allColumns.add(PROBES_COLUMN);
        allColumns.addAll(Arrays.asList(getMatrixColumnNames()));
        for(int i = 0; i < expressionModel.getColumnCount(); i++) {
            allColumns.add(expressionModel.getColumnName(i));
        }
        for(int i = 0; i < computedColumnsModel.getColumnCount(); i++) {
            allColumns.add(computedColumnsModel.getColumnName(i));
        }
        return allColumns.toArray(new String[0]);
    }

    /**
     * Names of the probe info columns only, which are the ones the column chooser offers.
     */
    private String[] getMatrixColumnNames() {
        String[] result = new String[probeInfoModel.getColumnCount()];
        for(int i = 0; i < probeInfoModel.getColumnCount(); i++) {
            result[i] = probeInfoModel.getColumnName(i);
        }
        return result;
    }

    private void toggleSearchPanel() {
        boolean visible = searchPanel.isVisible();
        searchPanel.setVisible(!visible);
    }

    /**
     * The last export directory is remembered only after a successful export. An IOException is
     * rethrown as an AppException.
     */
    private void exportToTextFile() {

        // The save dialog opens in the last remembered export directory.
        File file = FileDialogs.chooseSaveFile(
                getOwnerWindow(),
                PropertyStore.getProperty(LabelConstants.UI_SETTINGS_FILE, ProductInfo.EXPORT_DIR_KEY),
                ".txt",
                FileDialogs.txtFilter,
                null
        );
        
        if (file != null) {
            try {
                // Exports the table's model, which is checkableModel, not combinedTableModel.
                new TableExporter().exportModel(file, table.getModel());
                PropertyStore.setProperty(LabelConstants.UI_SETTINGS_FILE, ProductInfo.EXPORT_DIR_KEY, file.getParent());
            }
            catch(IOException e) {
                throw new AppException(e);
            }
        }
    }

    /**
     * Parents the dialog to the frame when one is set, and to the owner dialog otherwise.
     */
    private JDialog createOwnerDialog() {
        return ownerFrame != null ? new JDialog(ownerFrame) : new JDialog(ownerDialog);
    }

    private void chooseVisibleColumns() {
        final JDialog dialog = createOwnerDialog();
        // This flag stays true unless Ok is pressed, so closing the dialog any other way returns
        // below and leaves the column visibility as it was.
        columnDialogConfirmed = true;
        dialog.setTitle("Select columns");
        // The single columnChooser component is moved into each new dialog, because a Swing
        // component can have only one parent.
        dialog.getContentPane().add(new JScrollPane(columnChooser));
        JPanel panel = ButtonBar.createBar(
                new Action[] {
                        new AbstractAction("Ok") {
                            public void actionPerformed(ActionEvent e) {
                                columnDialogConfirmed = false;
                                dialog.dispose();
                            }
                        }
                },
                true,
                5
        );
        dialog.getContentPane().add(panel, BorderLayout.SOUTH);
        dialog.setSize(DialogUtils.getClampedDialogSize(0.3, 0.5));
        dialog.setLocation(DialogUtils.getCenteredLocation(dialog));
        // The checkboxes are reset from visibleColumns each time, so choices from a dialog closed
        // without Ok are dropped.
        columnChooser.setSelectedLabels(visibleColumns.toArray(new String[0]));

        dialog.setModal(true);
        // The dialog is modal, so this call returns only after it closes.
        dialog.setVisible(true);

        if(columnDialogConfirmed) {
            return;
        }
        // Reached only after Ok: the checked labels replace the visible set.
        visibleColumns.clear();
        visibleColumns.addAll(Arrays.asList(columnChooser.getSelectedLabels()));
        applyVisibleColumns();
    }

    /**
     * Labels with no matching table column are skipped.
     */
    private void applyVisibleColumns() {
        for(String s : columnChooser.getLabels()) {
            TableColumnExt columnExt = table.getColumnExt(s);
            if(columnExt != null) {
                columnExt.setVisible(visibleColumns.indexOf(s) >= 0);
            }
        }
    }

    /**
     * Each layout retries packing until one attempt succeeds.
     */
    public void doLayout() {
        if (!columnsPacked) {
            packColumnsOnLayout();
        }
        super.doLayout();
    }

    /**
     * Packing needs a laid-out parent. While the viewport width is still 0, the layout is queued
     * again on the event thread, and this repeats until a width is known.
     */
    private void packColumnsOnLayout() {
        // Call pack or packAll will not work until a parent container is determined
        int parentWidth = table.getParent().getWidth();
        if (parentWidth == 0) {
            SwingUtilities.invokeLater(
                    new Runnable() {
                        public void run() {
                            doLayout();
                        }
                    }
            );
        }
        else {
            // Columns are packed only when they are narrower than the viewport in total. Otherwise
            // columnsPacked stays false and the check is repeated on every layout.
            if (table.getColumnModel().getTotalColumnWidth() < parentWidth) {
                // packAll runs with horizontal scrolling turned off, and scrolling is turned back
                // on right after.
                table.setHorizontalScrollEnabled(false);
                table.packAll();
                table.setHorizontalScrollEnabled(true);
                columnsPacked = true;
            }
        }
    }

    /**
     * Clicks below the last row or on an empty cell are ignored. The view row is converted to a
     * model row because the table may be sorted or filtered.
     */
    public void onTableClick(JXTable table, MouseEvent e) {
        int col = table.columnAtPoint(e.getPoint());
        int row = table.rowAtPoint(e.getPoint());
        if(row < 0 || row >= table.getRowCount()) {
            return;
        }
        TableColumn column = table.getColumnModel().getColumn(col);
        Object o = table.getValueAt(row, col);
        if(o == null || "".equals(o.toString())) {
            return;
        }
        int modelRow = ((SortableTableModel)table.getModel()).toModelRow(row);
        // Open popup menu
        int cnt = matrix.columnKeys().size();
        int[] colModels = new int[cnt];
        for(int i = 0; i < colModels.length; i++) {
            colModels[i] = i;
        }
        // Branches compare header values by name, so they follow the column wherever it is shown.
        if(column.getHeaderValue().equals(getKeyColumnName())) {
            TermPopupMenu menu = new TermPopupMenu(ArrayType.getGeneBases(), o.toString());
            // A right-click selects the row and shows the term menu. In the miRNA settings the
            // menu has no extra actions. Any other button applies the term selection directly.
            if (e.getButton() == MouseEvent.BUTTON3) {
                table.setRowSelectionInterval(row, row);
                Action calcDistances = CalculateDistancesDialog.createCalcAction(true, o.toString());
                ClusterAction kmPlot = new ClusterAction("KM Plot", true, o.toString(), matrix, colModels);
                menu.showWithActions(table, e.getX(), e.getY(),
                        "miRNA".equals(Project.getInstance().getSettingsName()) ? null : new Action[] { calcDistances, kmPlot });
            }
            else {
                menu.applySelection();  
            }
        }
        else if(column.getHeaderValue().equals(PROBES_COLUMN)) {
            table.setRowSelectionInterval(row, row);
            // Maps each probe info column name to this row's text, read at the model row.
            Map<String, String> probeInfo = new HashMap<String, String>();
            for(int i = 0; i < probeInfoModel.getColumnCount(); i++) {
                probeInfo.put(probeInfoModel.getColumnName(i), (String)probeInfoModel.getValueAt(modelRow, i));
            }
            Action calcDistancesAction = CalculateDistancesDialog.createCalcAction(false, o.toString());
            JPopupMenu popupMenu = columnVisibility.createPopupMenu(probeInfo, calcDistancesAction);
            // KM Plot is placed at position 1 of the link menu.
            popupMenu.insert(new ClusterAction("KM Plot", false, o.toString(), matrix, colModels), 1);
            if(popupMenu != null) {
                popupMenu.show(table, e.getX(), e.getY());
            }
        }
    }

    /**
     * "miRNA" in the miRNA settings, and "Gene Symbol" in all other settings.
     */
    private String getKeyColumnName() {
        return "miRNA".equals(Project.getInstance().getSettingsName()) ? "miRNA" : "Gene Symbol";
    }

    /**
     * Selected view rows are converted to model rows before they are passed to the selection
     * model. The table's own selection is then cleared.
     */
    private void addSelectedRowsToSelection() {

        int[] selected = table.getSelectedRows();
        if (selected == null || selected.length <= 0) {
            return;
        }

        int[] modelSelected = new int[selected.length];
        int counter = 0;
        for (int s : selected) {
            modelSelected[counter++] = checkableModel.toModelRow(s);
        }

        probeSelectionModel.setSelectedRows(modelSelected);
        table.getSelectionModel().clearSelection();
        // selected is non-empty here, so this always enables View.
        viewAction.setEnabled(selected.length > 0);
    }

    /**
     * Each call must be matched by showTableView, which removes loadingBox again.
     */
    private void showLoadingView() {
        contentPanel.setVisible(false);
        // contentPanel is hidden, not removed, so its state survives; loadingBox takes the visible
        // space.
        add(loadingBox);
    }

    private void showTableView() {
        remove(loadingBox);
        contentPanel.setVisible(true);
    }

    private void importProbeList() {

        JFileChooser fc = new JFileChooser();
        fc.setFileFilter(FileDialogs.txtFilter);
        fc.setCurrentDirectory(FileDialogs.getCurrentDir());

        if (fc.showOpenDialog(getOwnerWindow()) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File selectedFile = fc.getSelectedFile();
        // The chosen directory is remembered for the next import.
        FileDialogs.setCurrentDir(selectedFile.getParentFile());

        // The file name, passed through stripExtension, is the proposed name of the new column.
        String probeListName = FileDialogs.stripExtension(selectedFile.getName());

        // Check if probe list with given name already exists
        Set<String> existingNames = new HashSet<String>(Project.getInstance().getExpressionTable().getColumnNames());
        existingNames.addAll(Project.getInstance().getComputedColumns().getColumnNames());
        // Names are checked against both regular and computed columns. The prompt repeats until
        // the name is unused, and cancelling it ends the import.
        while (existingNames.contains(probeListName)) {
            probeListName = JOptionPane.showInputDialog(
                    this,
                    "A probe list with given name already exists in this project\n" +
                    "Please, enter a different header for the list.",
                    probeListName
            );
            if (probeListName == null) {
                return;
            }
        }
        final String listName = probeListName;

        TextTableReader infoReader = new TextTableReader(selectedFile, true);

        Set<String> headers = infoReader.getHeaders();
        // The first candidate found in the headers wins, in this order. For example, a file with
        // both "Probe" and "Gene Symbol" uses "Probe".
        String[] candidateColumns = "miRNA".equals(Project.getInstance().getSettingsName())?
                new String[] { "Probe", "Probes", "Probe id", "Probe ID", "miRNA" } :
                new String[] { "Probe", "Probes", "Probe id", "Probe ID", "GeneSymbol", "Gene Symbol" };
        final String idColumnName = findValidColumn(candidateColumns, headers);

        if (idColumnName == null) {
            String message = "None of the following columns found in the file<br>" + selectedFile.getPath() +
                    HtmlUtil.toHtmlList(candidateColumns);
            ApplicationUi.getInstance().showMessage(ApplicationUi.getInstance().getFrame(), message, "Invalid File Format", false);
            return;
        }
        final String grouping;
        // The lower-case header is checked first. Without either header, every id goes into the
        // "Present" group.
        if (headers.contains("regulation")) {
            grouping = "regulation";
        }
        else if (headers.contains("Regulation")) {
            grouping = "Regulation";
        }
        else {
            grouping = null;
        }

        // onFinished calls showTableView even when the task is cancelled, so the loading view is
        // always removed.
        showLoadingView();
        // The task builds a map from each group, a regulation value or "Present", to its ids. On
        // completion the map becomes a new expression column named listName.
        new BackgroundTask<Map<String, Set<String>>, String>() {

            protected Map<String, Set<String>> doWork(ProgressHandler handler) {
                Map<String, Set<String>> result = new HashMap<String, Set<String>>();
                AnnotationSource annotationSource = Project.getInstance().getAnnotationSource();
                // Gene symbol and miRNA columns are mapped through the annotation source, since
                // both names contain the word checked here. Probe columns are used as they are.
                Map<String, List<String>> geneMapping = idColumnName.contains("Gene") ? annotationSource.getGenesPerValue("Gene Symbol") :
                    idColumnName.contains("miRNA") ? annotationSource.getGenesPerValue("miRNA") : null;
                for(Map<String, String> line : infoReader) {
                    String id = line.get(idColumnName);
                    String grouper = grouping != null? line.get(grouping) : null;
                    // Lines with a blank id are skipped, and a blank group value falls back to
                    // "Present".
                    if (id == null || "".equals(id.trim())) {
                        continue;
                    }
                    if (grouper == null || "".equals(grouper.trim())) {
                        grouper = "Present";
                    }
                    // The group is created before the id is mapped, so a group whose ids all have
                    // no mapping ends up as an empty set.
                    Set<String> ids = result.get(grouper);
                    if (ids == null) {
                        ids = new HashSet<String>();
                        result.put(grouper, ids);
                    }
                    // A mapped id adds every gene it maps to; an id with no mapping adds nothing.
                    if (geneMapping != null) {
                        List<String> genes = geneMapping.get(id);
                        if (genes != null) {
                            ids.addAll(genes);
                        }
                    }
                    else {
                        ids.add(id);
                    }
                }
                return result;
            }

            protected void onFinished(boolean cancelled) {
                if (!cancelled) {
                    Map<String, Set<String>> probeListMap = getResult();
                    // Stored under listName, which was checked above to be unused.
                    Project.getInstance().getExpressionTable().putColumn(listName, probeListMap);
                    // The check wrapper picks up the new column, and header actions are rebuilt to
                    // cover it.
                    checkableModel.refreshColumns();
                    refreshColumnActions();
                }
                // Runs even on cancel, so the visibility rules always reach the columns as they
                // now are.
                applyVisibleColumns();
                showTableView();
            }
        }.start(false);
    }

    /**
     * Returns the first match in candidate order, not header order, or null when none is found.
     */
    private static String findValidColumn(String[] validColumns, Set<String> headers) {
        for (String col : validColumns) {
            if (headers.contains(col)) {
                return col;
            }
        }
        return null;
    }

    /**
     * Clears the probe selection and refreshes the selected count.
     */
    public void refreshSelectionState() {
        probeSelectionModel.reset(false);
        updateSelectedCountLabel();
    }

    /**
     * The row keys are replaced in every model before the structure change fires, so the renderers
     * and visibility rules are applied to the new rows.
     */
    private void replaceMatrix(Matrix<String, Sample> newMatrix) {
        this.matrix = newMatrix;
        probeSelectionModel.setData(matrix);
        probeSelectionModel.reset(true);
        probeInfoModel.setRows(matrix.rowKeys());
        expressionModel.setRows(matrix.rowKeys());
        computedColumnsModel.setRowKeys(matrix.rowKeys());
        combinedTableModel.fireTableStructureChanged();
        // After the structure change the wrapper re-reads its rows, then fires its own data event
        // so the table and the count label follow.
        checkableModel.refresh();
        checkableModel.fireTableDataChanged();
        // The total is the new matrix's row count.
        totalCountLabel.setText(TOTAL_COUNT_PREFIX + matrix.rowCount());
        updateSelectedCountLabel();
    }

    private void updateSelectedCountLabel() {
        // Counts the selection model's selected rows, not the rows highlighted in the table.
        selectedCountLabel.setText(SELECTED_COUNT_PREFIX + probeSelectionModel.getSelectedRows().size());
    }

    /**
     * Centres the loading icon both ways, with glue on every side.
     */
    private Box createLoadingBox() {
        final Box vBox = Box.createVerticalBox();
        final Box hBox = Box.createHorizontalBox();
        hBox.add(Box.createHorizontalGlue());
        hBox.add(new JLabel(ButtonBar.getLoadingIcon()));
        hBox.add(Box.createHorizontalGlue());
        vBox.add(Box.createVerticalGlue());
        vBox.add(hBox);
        vBox.add(Box.createVerticalGlue());
        return vBox;
    }

    /**
     * Column 0 of the checkable model holds the Boolean check state. The result lists model rows
     * in view order.
     */
    public int[] getCheckedRows() {
        // Uses the table's row count, so it walks view rows.
        int rowCount = table.getRowCount();
        List<Integer> checked = new ArrayList<Integer>(rowCount);
        for(int i = 0; i < rowCount; i++) {
            if((Boolean) checkableModel.getValueAt(i, 0)) {
                checked.add(checkableModel.toModelRow(i));
            }
        }
        int[] result = new int[checked.size()];
        for (int i = 0; i < checked.size(); i++) {
            result[i] = checked.get(i);
        }
        return result;
    }

    /**
     * The matrix listener gets the checked rows with every sample column.
     */
    private void notifyMatrixSelection() {
        int cnt = matrix.columnKeys().size();
        int[] columns = new int[cnt];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = i;
        }
        // The submatrix holds the checked rows and every sample column.
        matrixListener.visit(new SubMatrix<String, Sample>(matrix, getCheckedRows(), columns));
    }

    /**
     * Only events whose source is a Matrix replace the data. All other events are ignored.
     */
    public void stateChanged(ChangeEvent e) {
        Object source = e.getSource();
        if(source instanceof Matrix) {
            // Unchecked cast: the source is taken to have String row keys and Sample columns.
            replaceMatrix((Matrix<String, Sample>)source);
        }
    }

    private void runEnrichment() {

        new BackgroundTask<GeneSetMappings, Boolean>() {
            protected GeneSetMappings doWork(ProgressHandler handler) {
                try {
                    return Project.getInstance().getAnnotationSource().loadMappings(handler);
                }
                catch (UiException e) {
                    throw new SilentException();
                }
            }
            protected void onFinished(boolean cancelled) {
                if (cancelled) {
                    return;
                }
                GeneSetMappings mappings = getResult();
                // The dialog gets every row key of the current matrix, not only the selected ones.
                enrichmentDialog = new EnrichmentResultsDialog(mappings, matrix.rowKeys());
                // The dialog opens on a later event cycle and uses the table selection at that
                // moment.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        showEnrichmentDetails();
                    }
                });
            }
        }.start(false);
    }

    private void showEnrichmentDetails() {
        int[] rows = table.getSelectedRows();
        Set<String> selected = new HashSet<String>();
        for (int row : rows) {
            // Column 1 of the probe selection model holds the gene symbol, the same value that
            // collectValueSets groups by.
            selected.add(probeSelectionModel.getValueAt(checkableModel.toModelRow(row), 1).toString());
        }
        // The top-level ancestor is cast to JFrame, so this path expects the panel to sit in a
        // frame.
        enrichmentDialog.show((JFrame) this.getTopLevelAncestor(), selected);
    }

    private void runDistanceCalculation() {
        final CalculateDistancesDialog calcDistancesDialog;
        // The owner is chosen as elsewhere: the frame if set, otherwise the dialog.
        if(ownerFrame != null) {
            calcDistancesDialog = new CalculateDistancesDialog(ownerFrame);
        }
        else {
            calcDistancesDialog = new CalculateDistancesDialog(ownerDialog);
        }

        // The background work runs only when the dialog was resolved. The table view comes back on
        // the event thread after the work ends or is cancelled.
        calcDistancesDialog.showDialog();
        if(calcDistancesDialog.isResolved()) {
            showLoadingView();
            new BackgroundTask(false) {
                protected Object doWork(ProgressHandler handler) {
                    // submitDistances runs on the background thread, not the event thread.
                    calcDistancesDialog.submitDistances();
                    return Boolean.TRUE;
                }

                @Override
                protected void onFinished(boolean cancelled) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            showTableView();
                        }
                    });
                }

            }.start(false);
        }
    }

    /**
     * Walks model rows, not view rows. Each gene symbol is mapped to the union of the comma-split
     * values in the probe info column placed right after the annotation source columns. For
     * example, rows A:"x,y" and A:"y,z" give A to {x, y, z}.
     */
    public Map<String, Set<String>> collectValueSets() {
        Map<String, Set<String>> valueSets = new HashMap<String, Set<String>>();
        // The combined model's row count is used as a model row for both source models, since they
        // share row keys.
        int rowCount = combinedTableModel.getRowCount();
        int probeInfoColumnOffset = Project.getInstance().getAnnotationSource().getColumnNames().length;
        for(int i = 0; i < rowCount; i++) {
            String geneSymbol = (String)probeSelectionModel.getValueAt(i, 1);
            Set<String> valueSet = valueSets.get(geneSymbol);
            if(valueSet == null) {
                valueSet = new HashSet<String>();
                valueSets.put(geneSymbol, valueSet);
            }
            valueSet.addAll(Arrays.asList(TextUtil.splitCopy((String)probeInfoModel.getValueAt(i, probeInfoColumnOffset), ',', true)));
        }
        return valueSets;
    }

    /**
     * Groups the miRNA of each selected row under every target of that row, then flattens the
     * groups into (target, miRNA) pairs. Rows without a miRNA are skipped, and a miRNA repeated
     * for the same target appears once.
     */
    private void showAnnotations() {
        int[] selectedRows = table.getSelectedRows();
        Set<String> selectedGenes = new HashSet<String>();
        Map<String, Set<String>> groupedMappings = new HashMap<String, Set<String>>();
        List<ValueSetMap> valueSetModels = Project.getInstance().getTargetModels();
        ValueSetMap hugeMap = null;
        if(valueSetModels.size() > 0) {
            hugeMap = valueSetModels.get(0);
        }
        for (int row : selectedRows) {
            int modelRow = checkableModel.toModelRow(row);
            String value = (String)probeInfoModel.getValueAt(modelRow, probeInfoModel.indexOfColumn("miRNA"));
            if (value == null || "".equals(value)) {
                continue;
            }
            // Each target of the row collects this row's miRNA, so a miRNA with three targets
            // lands in three groups.
            Set<String> targets = probeInfoModel.getTargetsAt(modelRow);
            for(String target : targets) {
                Set<String> selectedValues = groupedMappings.get(target);
                if(selectedValues == null) {
                    selectedValues = new HashSet<String>();
                    groupedMappings.put(target, selectedValues);
                }
                selectedValues.add(value);
            }
        }
        List<Pair<String, String>> targetMirNAList = new ArrayList<Pair<String, String>>();
        for(Map.Entry<String, Set<String>> entry : groupedMappings.entrySet()) {
            for(String mirna : entry.getValue()) {
                targetMirNAList.add(Pair.of(entry.getKey(), mirna));
            }
        }
        // The (target, miRNA) pairs become the rows of the annotation table.
        AnnotationTableModel tableModel = new AnnotationTableModel(targetMirNAList);
        TableDialog dialog = new TableDialog("Annotations", tableModel);
        final JXTable table = dialog.getTable();
        table.setDefaultRenderer(Double.class, RendererFactory.createNumberRenderer(0, 1));
        // Clicks reuse onTableClick with the dialog's own table, so key-column clicks open the
        // term menu there too.
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                onTableClick(table, e);
            }
        });
        BaseCellRenderer renderer = new BaseCellRenderer();
        // Only String columns get word wrapping.
        for(int i = 0; i < table.getColumnCount(); i++) {
            TableColumnExt columnExt = table.getColumnExt(i);
            if(table.getColumnClass(i).equals(String.class)) {
                columnExt.setCellRenderer(renderer);
            }
        }
        if (tableModel.findColumn(getKeyColumnName()) >= 0) {
            TableColumnExt tableColumn = table.getColumnExt(getKeyColumnName());
            if (tableColumn != null) {
                int index = tableColumn.getModelIndex();
                table.addHighlighter(new ColorHighlighter(new HighlightPredicate.ColumnHighlightPredicate(new int[]{ index }), null, Color.BLUE));
            }
        }
        dialog.showInContainer(getTopLevelAncestor(), null, true ,0.5);
    }

    /**
     * Opens a details dialog for each selected enrichment term. The dialog holds a nested
     * ProbesPanel over the probes linked to the term, plus a heat map of its preselected rows.
     */
    private class EnrichmentResultsDialog extends EnrichmentDialog {

        public EnrichmentResultsDialog(GeneSetMappings source, List<String> rowKeys) {
            super(source, rowKeys);
        }

        /**
         * Resolves the term to row indices of the project's sample map and shows them in a modal
         * dialog.
         */
        @Override
        protected void onRowSelected(String category, final String term, Map<String, Set<String>> valueSets, Set<String> geneSymbols, JDialog dialog) {

            // Genes annotated with the term in this category; they are used only for the miRNA
            // target view below.
            Set<String> selectedGenes = ((AnnotationTable) Project.getInstance().getAnnotationMap()).findObjects(category, term);
            // Keys of valueSets whose value set contains the term.
            Set<String> valuesContainingTerm = MapUtils.keysContaining(valueSets, term);
            Map<String, Set<String>> invertedMap = MapUtils.invertToSets(source.getGeneSymbols());
            HashSet<String> specificValues = new HashSet<String>();
            // Each matching key is looked up in the inverted gene-symbol map, and every set found
            // is merged into specificValues; null and empty keys are skipped.
            for(String valueContainingTerm : valuesContainingTerm) {
                if(valueContainingTerm != null && valueContainingTerm.length() > 0) {
                    if(invertedMap.get(valueContainingTerm) != null) {
                        specificValues.addAll(invertedMap.get(valueContainingTerm));
                    }
                }
            }

            // Row indices refer to the project's full sample map, not to this panel's current
            // matrix.
            Matrix<String, Sample> sourceMatrix = Project.getInstance().getModel().getSampleMap();
            // Maps each row key to its row index. The capacity is twice the key count.
            Map<String, Integer> inverseOfRowKeys = new HashMap<String, Integer>(2 * sourceMatrix.rowKeys().size());
            for(int i = 0; i < sourceMatrix.rowKeys().size(); i++) {
                inverseOfRowKeys.put(sourceMatrix.rowKeys().get(i), i);
            }
            List<Integer> mySpecialValues = new ArrayList<Integer>(specificValues.size());
            for(String specificValue : specificValues) {
                // Values that are not row keys of the sample map are dropped.
                Integer rowIndex = inverseOfRowKeys.get(specificValue);
                if(rowIndex != null) {
                    mySpecialValues.add(rowIndex);
                }
            }
            int[] rowIndices = new int[mySpecialValues.size()];
            for(int i = 0; i < rowIndices.length; i++) {
                rowIndices[i] = mySpecialValues.get(i);
            }
            // Null for the first submatrix; it is filled with every column index for the second
            // one below.
            int[] columnIndices = null;

            SubMatrix<String, Sample> matrix = new SubMatrix<String, Sample>(
                    sourceMatrix,
                    rowIndices,
                    columnIndices
            );

            // The details dialog is owned by this panel's frame or dialog.
            final JDialog detailsDialog = createOwnerDialog();
            // Category A and term B give the title "A: B".
            detailsDialog.setTitle(category + ": " + term);

            JTabbedPane tabbedPane = new JTabbedPane();
            // Each View in the nested panel replaces the single "Heat Map" tab rather than adding
            // another one.
            ProbesPanel tablePanel = new ProbesPanel(detailsDialog, matrix, new MatrixVisitor<String, Sample>() {
                public void visit(Matrix<String, Sample> selection) {
                    if(tabbedPane == null) {
                        return;
                    }
                    int index = tabbedPane.indexOfTab("Heat Map");
                    if(index != -1) {
                        tabbedPane.removeTabAt(index);
                    }
                    tabbedPane.addTab("Heat Map", new HeatMapPanel(selection));
                    tabbedPane.setSelectedIndex(tabbedPane.indexOfTab("Heat Map"));
                }
            });
            if(tablePanel.probeInfoModel.findColumn(getKeyColumnName()) >= 0) {
                TableColumnExt tableColumn = tablePanel.table.getColumnExt(getKeyColumnName());
                if(tableColumn != null) {
                    int index = tableColumn.getModelIndex();

                    // Rows whose key column value is one of the given gene symbols are
                    // preselected.
                    IntArrayList2 modelSelected = new IntArrayList2();
                    for(int i = 0; i < tablePanel.table.getRowCount(); i++) {
                        // Reads the key column through the nested table's model, using the
                        // column's model index.
                        String gene = (String)tablePanel.table.getModel().getValueAt(i, index);
                        if(geneSymbols.contains(gene)) {
                            modelSelected.append(i);
                        }
                    }
                    tablePanel.probeSelectionModel.setSelectedRows(modelSelected.toIntArray());
                    tablePanel.checkableModel.sortColumn(0, -1);
                    tablePanel.checkableModel.sortColumn(index, 1);
                    tablePanel.checkableModel.fireTableDataChanged();
                }
            }
            if("miRNA".equals(Project.getInstance().getSettingsName())) {
                // In the miRNA settings the probe info model is given the term's genes as targets,
                // and the structure change rebuilds the columns for them.
                tablePanel.probeInfoModel.setGeneTargets(selectedGenes);
                tablePanel.combinedTableModel.fireTableStructureChanged();
            }
            tabbedPane.add("Probes", tablePanel);


            // Checked rows are read after preselection, so the first heat map shows the
            // preselected probes.
            rowIndices = tablePanel.getCheckedRows();
            columnIndices = new int[matrix.columnKeys().size()];
            for(int i = 0; i < columnIndices.length; i++) {
                columnIndices[i] = i;
            }
            matrix = new SubMatrix<String, Sample>(
                    matrix,
                    rowIndices,
                    columnIndices
            );

            // The heat map tab is added after Probes, so the visitor above can replace it by
            // title.
            tabbedPane.addTab("Heat Map", new HeatMapPanel(matrix));

            detailsDialog.getContentPane().add(tabbedPane);
            detailsDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            detailsDialog.setSize(DialogUtils.getClampedDialogSize(0.75, 0.5));
            detailsDialog.setLocation(DialogUtils.getCenteredLocation(detailsDialog));
            // The call blocks until the details dialog is closed, and the dialog is disposed on
            // close.
            detailsDialog.setModal(true);
            detailsDialog.setVisible(true);
        }
    }

    /**
     * Sortable wrapper over the combined model. During a selection edit, column 0 writes go into a
     * pending flag array instead of the wrapped model.
     */
    private class CheckableTableModel extends SortableTableModel implements Selectable {
        /**
         * Pending check states by model row, or null when no selection edit is active.
         */
        boolean[] selectedFlags;

        private CheckableTableModel(TableModel model) {
            super(model);
        }

        public void setValueAt(Object value, int row, int column) {
            if(selectedFlags != null && column == 0) {
                // Writes the flag at the model row, so sorting does not move checks.
                selectedFlags[toModelRow(row)] = (Boolean)value;
            }
            else {
                super.setValueAt(value, row, column);
            }
        }

        /**
         * While a selection edit is active, column 0 edits go into selectedFlags, indexed by model
         * row, instead of the wrapped model. Passing true starts from all rows unchecked; passing
         * false starts from a copy of the current selection.
         */
        public void setSelecting(boolean selecting) {
            // View stays disabled for the whole edit, until commitSelection.
            viewAction.setEnabled(false);
            // Sized from the current selection, so it holds one flag per model row.
            selectedFlags = new boolean[probeSelectionModel.selected.length];
            if(!selecting) {
                System.arraycopy(
                        probeSelectionModel.selected,
                        0,
                        selectedFlags,
                        0,
                        selectedFlags.length
                );
            }
        }

        /**
         * Replaces the probe selection with the edited flags and recounts them, e.g. flags {true,
         * false, true} give a count of 2. Clearing selectedFlags afterwards sends column 0 edits
         * back to the wrapped model, and View stays disabled when nothing is checked.
         */
        public void commitSelection() {
            // The edited array itself is handed over, not a copy.
            probeSelectionModel.selected = selectedFlags;
            int count = 0;
            for(int i = 0; i < selectedFlags.length; i++) {
                if(selectedFlags[i]) {
                    count++;
                }
            }
            probeSelectionModel.selectedCount = count;
            selectedFlags = null;
            probeSelectionModel.fireTableDataChanged();
            viewAction.setEnabled(count != 0);
        }
    }
}
