/*
 * Shows a set of tables as tabs in a dialog or frame, with export and close buttons. Subclasses
 * call addTable or addTableWithSort first; each model is wrapped in a SortedTableModel and JXTable
 * and recorded in three parallel lists sharing one index. showInDialogScaled, showInFrame or
 * getTabbedPane then build the tab pane from those lists, each tab holding a scroll pane and a
 * live row-count label. The button actions act on the selected tab and on whichever window was
 * built.
 */
package app.ui;

import app.util.AppException;
import app.util.PropertyStore;
import app.ui.table.SortedTableModel;
import app.ui.table.TableExporter;
import app.nexus.ui.LabelConstants;
import app.framework.ProductInfo;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXDialog;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.table.TableColumnExt;

/**
 * Display a collection of related and similarly-formatted tables in a tabbed dialog
 */
public class TabbedTableView {
    /**
     * tables, tabNames and baseNames are parallel: index i in each refers to the same tab.
     */
    protected ArrayList<JXTable> tables;
    protected ArrayList<String> tabNames;        //includes (counts)
    protected ArrayList<String> baseNames;
    protected JXDialog dialog;
    protected JFrame frame;
    protected JTabbedPane tabbedPane;
    protected String title;
    /**
     * Preferred vertical scroll bar width of the last tab panel built; zero until then, used by
     * fitColumnWidths.
     */
    protected int scrollBarWidth;
    protected boolean includeTabNameInExport;
    /**
     * Read when a table is added, so changing it later only changes how getTabName trims existing
     * names.
     */
    protected boolean showRowCounts = true;

    public TabbedTableView(String title) {
        this.tables = new ArrayList<JXTable>();
        this.tabNames = new ArrayList<String>();
        this.baseNames = new ArrayList<String>();
        this.title = title;
    }

    public JXTable getTable(int index) {
        return tables.get(index);
    }

    /**
     * Cuts at the first '(', so Orders(12) gives Orders; a base name that itself contains '(' is
     * cut there too.
     */
    public String getTabName(int index) {
        // If counts are displayed then trim
        if(showRowCounts) {
            String full = tabNames.get(index);
            int dex = full.indexOf('(');
            return full.substring(0, dex != -1 ? dex : full.length());
        }
        else return tabNames.get(index);
    }

    public String getBaseName(int index) {
        return baseNames.get(index);
    }

    public int getSelectedIndex() {
        return tabbedPane.getSelectedIndex();
    }

    /**
     * Needs showInDialog or showInDialogScaled first, since dialog is null until then.
     */
    public void showDialog(boolean modal) {
         // Display the dialog.
        dialog.setModal(modal);
        dialog.setVisible(true);
    }

    public Dialog showInDialog(Window parent) {
        return showInDialogScaled(parent, 0.8);
    }

    /**
     * Builds a new tab pane on each call. A Frame parent owns the dialog, any other non-dialog
     * window gives no owner, and a Dialog parent owns it directly. Column widths are fitted after
     * the size is set so the final width is used.
     */
    public Dialog showInDialogScaled(Window parent, double wScale) {
        tabbedPane = new JTabbedPane();
        for (int i=0; i<tables.size(); i++)
            tabbedPane.add(tabNames.get(i), createTabPanel(tables.get(i)));

        if (!(parent instanceof Dialog)) {
            // JXDialog asks createButtonPanel for its buttons, so overriding getActions changes
            // the buttons of both dialog kinds.
            dialog = new JXDialog(parent instanceof Frame ? (Frame) parent : null, tabbedPane) {
                protected JComponent createButtonPanel() {
                    JComponent buttons = ButtonBar.createButtons(TabbedTableView.this.getActions(),
                                                              true, 15);
                    return buttons;
                }
            };
        } else if (parent instanceof Dialog) {
            dialog = new JXDialog((Dialog) parent, tabbedPane) {
                protected JComponent createButtonPanel() {
                    JComponent buttons = ButtonBar.createButtons(TabbedTableView.this.getActions(),
                                                              true, 15);
                    return buttons;
                }
            };
        }
        dialog.setTitle(title);
        dialog.setSize(DialogUtils.getClampedDialogSize(wScale, 0.7));
        dialog.setLocationRelativeTo(parent);
        fitColumnWidths(dialog.getSize().width);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        return dialog;
    }

    /**
     * Unlike the dialog path, the frame is made visible here.
     */
    public JFrame showInFrame(Dimension size) {
        tabbedPane = new JTabbedPane();
        for (int i=0; i<tables.size(); i++)
            tabbedPane.add(tabNames.get(i), createTabPanel(tables.get(i)));

        frame = new JFrame();
        frame.setIconImage(ImageResources.findImage(ProductInfo.getDistributionStatic()));
        frame.setLayout(new BorderLayout());
        frame.add(tabbedPane);
        frame.add(ButtonBar.createButtons(getActions(),
                                          true, 15), BorderLayout.SOUTH);
        frame.setTitle(title);
        frame.setSize(size);
        frame.setLocation(DialogUtils.getCenteredLocation(frame));
        fitColumnWidths(frame.getSize().width);
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.setVisible(true);
        return frame;
    }

    /**
     * Built once and reused; tables added later are not placed in it.
     */
    public JTabbedPane getTabbedPane() {
        if(tabbedPane == null) {
            tabbedPane = new JTabbedPane();
            for (int i=0; i<tables.size(); i++)
                tabbedPane.add(tabNames.get(i), createTabPanel(tables.get(i)));
        }
        return tabbedPane;
    }

    private JComponent createTabPanel(JXTable table) {
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        JScrollPane tabPanel = new JScrollPane(table);
        // Overwritten by each tab, so the last tab's value is kept.
        scrollBarWidth = tabPanel.getVerticalScrollBar().getPreferredSize().width;
        p.add(tabPanel, c);
        final JLabel rowCount = new JLabel(rowCountText(table.getRowCount()));
        // Listening on the table's model keeps the label in step with every data change; the count
        // comes from the table's view rows.
        table.getModel().addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                rowCount.setText(rowCountText(table.getRowCount()));
            }
        });
        c = new GridBagConstraints();
        c.gridy = 1;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(3,3,3,3);
        p.add(rowCount, c);
        return p;
    }

    private static String rowCountText(int count) {
        // Singular only for exactly one, so 0 gives 0 Rows.
        if(count == 1) return "1 Row";
        else return count + " Rows";
    }

    /**
     * Add a table to the tabbed pane/table wrapper object
     * @return table index
     */
    protected int addTable(String name, TableModel model) {
        JXTable table = createTable(model);
        tables.add(table);
        // The tab label's count is taken once from the wrapped model here, for example Orders(12),
        // and is not updated later, unlike the label under the table.
        tabNames.add(name + (showRowCounts ? "(" + model.getRowCount() +")" : ""));
        baseNames.add(name);
        return tables.size()-1;
    }

    /**
     * Add a table but sort by this column upon showing
     * @return int index of added table
     */
    protected int addTableWithSort(String name, TableModel model, String sortColumn) {
        int index = addTable(name, model);
        JXTable table = tables.get(index);
        // The column is found by identifier; if absent, the table is added unsorted.
        TableColumnExt tc = table.getColumnExt(sortColumn);
        if (tc != null) {
            // The cast holds because createTable always wraps the model in a SortedTableModel.
            SortedTableModel sortedModel = (SortedTableModel) table.getModel();
            sortedModel.addSort(tc.getModelIndex(), 1);
            sortedModel.fireTableDataChanged();
        }
        return index;
    }

    private JXTable createTable(TableModel model) {
        SortedTableModel sortedModel = new SortedTableModel(model);
        JXTable table = new JXTable(sortedModel);
        table.setSortable(false);    //sorting is done by the model
        sortedModel.attachHeader(table.getTableHeader());
        table.setPreferredScrollableViewportSize(new Dimension(300, 300));
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setColumnControlVisible(true);
        // Columns are sized to content before fitColumnWidths may widen them.
        table.packAll();
        table.addHighlighter(HighlighterFactory.createSimpleStriping(
                                                        HighlighterFactory.QUICKSILVER));
        return table;
    }

    /**
     * Export then close; subclasses can override to change the button bar.
     */
    protected Action[] getActions() {
        return new Action[]{exportAction, closeAction};
    }

    protected void fitColumnWidths(int width) {
        // Spread the available width, less the scroll bars, over the visible
        // columns of tables that don't auto-resize.
        width -= (scrollBarWidth * 2);
        for (JXTable table : tables) {
            if (table.getAutoResizeMode() != JXTable.AUTO_RESIZE_OFF)
                continue;
            int colCount = table.getColumnCount(false);
            // Widens only when the average width of the visible columns is below the available
            // width. With a width of 1000 and scroll bars of 15, 970 remain; four visible columns
            // totalling 400 average 100, so each gets 970/4 = 242.
            if (table.getColumnModel().getTotalColumnWidth()/colCount < width) {

                for (int i=0; i<table.getColumnCount(); i++) {
                    TableColumnExt colModel = table.getColumnExt(i);
                    if (colModel.isVisible()) {
                        colModel.setPreferredWidth(width/colCount);
                    }
                }

            }
        }
    }

    /**
     * Empties the parallel lists and the tab pane together so indexes stay aligned; the window and
     * scrollBarWidth are kept.
     */
    protected void clearTables() {
        tables.clear();
        tabNames.clear();
        baseNames.clear();
        if(tabbedPane != null) tabbedPane.removeAll();
    }

    private Action exportAction = new AbstractAction("Export TXT") {
        public void actionPerformed(ActionEvent e) {
            // Key under which the last export directory is stored, so the next save dialog opens
            // there.
            String baseKey = "export.dir";
            JXTable table = tables.get(tabbedPane.getSelectedIndex());
            String tabName = tabNames.get(tabbedPane.getSelectedIndex());
            File saveFile = FileDialogs.chooseSaveFile(getOwnerWindow(),
                               PropertyStore.getProperty(LabelConstants.UI_SETTINGS_FILE, baseKey),
                          ".txt", FileDialogs.ALL_FILTER, null);
            if (saveFile != null) {
                try {
                    TableExporter export = new TableExporter();
                    export.setFormat(Long.class, "%12d");
                    // Header is the title, plus a tab character and the full tab name, count
                    // included, when includeTabNameInExport is set.
                    export.setHeaderPrefix(includeTabNameInExport ? title+'\t'+tabName : title);
                    // Without filters the whole sorted model is written; with filters the table
                    // view is exported instead.
                    if(table.getFilters() == null) export.exportModel(saveFile, table.getModel());
                    else                           export.exportTable(saveFile, table);
                    PropertyStore.setProperty(LabelConstants.UI_SETTINGS_FILE, baseKey,
                                              saveFile.getParent());
                } catch (IOException e1) {
                    // A write failure surfaces as AppException.
                    throw new AppException(e1);
                }
            }

        }
    };

    private Action closeAction = new AbstractAction("Close") {
        public void actionPerformed(ActionEvent ae) {
            // Hides then disposes whichever window exists.
            getOwnerWindow().setVisible(false);
            getOwnerWindow().dispose();
        }
    };

    /**
     * The dialog if one was built, otherwise the frame, which may be null.
     */
    private Window getOwnerWindow() {
        return dialog != null ? dialog : frame;
    }
}
