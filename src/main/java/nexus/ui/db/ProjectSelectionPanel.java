/*
 * Shows the projects visible to a user in a sortable table, with a checkbox column that marks
 * which projects are chosen. Subclasses supply the project fetch, the previously chosen IDs, the
 * extra buttons and a data-changed callback. setUser or a Refresh action starts loadProjects,
 * which hides the table behind a loading spinner while fetchProjects runs off the event thread.
 * The results are then installed on the event thread, restored into the selected array and fired
 * to the table. The selected array is indexed by model row and kept parallel to projects. Clicking
 * a name cell opens that project's samples in a new frame.
 */
package nexus.ui.db;

import app.client.DomainSession;
import app.client.ui.SampleDownloadPanel;
import bd.net.Group;
import bd.net.User;
import bd.net.VirtualDisk;
import bd.net.cn.DBProject;
import bd.net.cn.DBProjectAndInfo;
import bd.net.cn.DBProjectFactorValue;
import bd.net.cn.DBProjectInfo;
import bd.net.cn.DBProjectWithInfoAndFactor;
import bd.net.cn.protocol.SampleAndProjectListResponse;
import nexus.data.BuildSource;
import nexus.data.Project;
import app.ui.BackgroundTask;
import app.ui.ButtonBar;
import app.ui.ProgressHandler;
import app.ui.table.SortableTableModel;
import app.ui.table.BaseCellRenderer;
import app.util.AppException;
import app.util.Comparators;
import app.util.TextUtil;
import app.util.TooltipDelays;
import app.util.UserInputException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.table.TableColumnExt;

/**
 * Class that shows the list of projects.
 */
public abstract class ProjectSelectionPanel extends JPanel
{
    /**
     * Shared by every instance; always added as the first entry of groups after each load.
     */
    private static Group publicGroup = new Group("Public");
    private final static String AMOUNT_USED_LABEL = "Amount Used: ";
    private final static String VIRTUAL_DISK_USED_LABEL = ", Virtual Disk Used: ";
    private final static String VIRTUAL_DISK_CAPACITY_LABEL = ", Virtual Disk Capacity: ";

    /**
     * Replaced with the fetched list when each load finishes; the table model reads rows from it
     * directly.
     */
    protected List<DBProjectWithInfoAndFactor> projects = new ArrayList<DBProjectWithInfoAndFactor>();
    /**
     * One flag per entry of projects, indexed by model row; null until the first load finishes,
     * and then recreated with the new length on every later load.
     */
    private boolean[] selected;
    /**
     * Emptied at the start of each load and refilled, with the public group first, when the load
     * finishes.
     */
    protected List<Group> groups = new ArrayList<Group>();
    protected User user;
    private ProjectTableModel projectModel;
    protected SortableTableModel tableModel;
    protected JXTable table;
    private JTextArea detailsArea;
    private JTextField usageField;
    private Box loadingBox;
    private JPanel contentPanel;


    /**
     * Replaces the checked set with exactly the rows highlighted in the table. Clearing first
     * drops earlier checks. View rows go through toModelRow because the sortable model can
     * reorder them.
     */
    protected Action selectAction = new AbstractAction("Select") {
        public void actionPerformed(ActionEvent e) {
            Arrays.fill(selected, false);
            int[] rows = table.getSelectedRows();
            for (int i = 0; i < rows.length; i++) {
                selected[tableModel.toModelRow(rows[i])] = true;
            }
            projectModel.fireTableDataChanged();
        }
    };

    /**
     * Creates a panel which has its own table model to list projects.
     * @param readOnly if true an owner column is shown instead of the size column
     * and the disk usage is not shown.
     */
    public ProjectSelectionPanel(boolean readOnly) {
        // Content is stacked vertically so showLoading can hide contentPanel and append the
        // spinner box below it.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        projectModel = new ProjectTableModel(readOnly);
        // Any model event, including the empty-table event sent at the start of a load, reaches
        // the subclass hook onTableChanged.
        projectModel.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                onTableChanged();
            }
        });
        contentPanel = new JPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        List<Action> actionList = new ArrayList<Action>();
        actionList.addAll(createActions());
        // Select is inserted at index 0, so it always shows first, ahead of whatever createActions
        // returns.
        actionList.add(0, selectAction);
        JPanel buttonBar = ButtonBar.createButtonPanel(actionList.toArray(new Action[0]), false, 4);
        contentPanel.add(buttonBar);
        // Sorting is done by this wrapping model, not by JXTable (setSortable(false) below), so
        // view rows must be mapped with toModelRow before indexing projects or selected.
        tableModel = new SortableTableModel(projectModel);
        // String columns sort with null values placed last, as needed for the name, description
        // and other property cells that may have no value.
        tableModel.setColumnComparator(String.class, Comparators.NULLS_LAST_STRING);
        table = new JXTable(tableModel);
        table.addMouseListener(TooltipDelays.mouseAdapter);
        BaseCellRenderer wordWrapRenderer = new BaseCellRenderer();
        wordWrapRenderer.setMaxWords(10);
        table.getColumnExt(ProjectTableModel.NAME_COLUMN).setCellRenderer(wordWrapRenderer);
        table.getColumnExt(ProjectTableModel.DESCRIPTION_COLUMN).setCellRenderer(wordWrapRenderer);
        table.getColumnExt(ProjectTableModel.KEYWORDS_COLUMN).setCellRenderer(wordWrapRenderer);
        table.setCellEditor(new DefaultCellEditor(new JCheckBox()));
        table.setColumnControlVisible(true);
        table.setSortable(false);
        ((SortableTableModel)table.getModel()).attachHeader(table.getTableHeader());
        table.setPreferredScrollableViewportSize(new Dimension(2500, 300));
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Draws the name column text in blue to set apart the cells that open the samples window
        // when clicked.
        int highlightColumn = table.getColumn(ProjectTableModel.NAME_COLUMN).getModelIndex();
        Highlighter visitedHighlighter =
            new ColorHighlighter(new HighlightPredicate.ColumnHighlightPredicate(highlightColumn),
                    null, Color.BLUE);
        table.setHighlighters(HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER),
                visitedHighlighter);

        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updateSelectionState();
            }
        });
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                showSamples(e);
            }
        });
        // ID and the two product columns start hidden; the column control still lets the user show
        // them, and a null lookup is skipped.
        String[] hiddenColumns = {ProjectTableModel.ID_COLUMN,
            "Product version",
            "Product build" };
        for (String column : hiddenColumns) {
            TableColumnExt columnExt = table.getColumnExt(column);
            if (columnExt != null) {
                columnExt.setVisible(false);
            }
        }
        table.packAll();
        contentPanel.add(new JScrollPane(table));
        // Only the editable variant shows disk usage; loadProjects checks usageField for null for
        // this reason.
        if (!readOnly) {
            usageField = new JTextField();
            usageField.setPreferredSize(new Dimension(100, 27));
            usageField.setMinimumSize(new Dimension(10, 27));
            usageField.setMaximumSize(new Dimension(10000, 27));
            usageField.setEditable(false);
            usageField.setHorizontalAlignment(JTextField.LEFT);
            contentPanel.add(usageField);
        }
        detailsArea = new JTextArea();
        detailsArea.setEditable(false);
        JScrollPane detailsPane = new JScrollPane(detailsArea);
        detailsPane.setPreferredSize(new Dimension(100, 100));
        contentPanel.add(detailsPane);
        add(contentPanel);
        // Created once and reused; it is added and removed by showLoading and hideLoading.
        loadingBox = createLoadingPanel();
    }

    /**
     * @return a list of project IDs which were selected resulting from the last
     * call to load.
     */
    public List<String> getSelectedProjectIds() {
        // Null means no load has finished yet; getSelectedProjects and getSelectedIdList return an
        // empty list in that case instead.
        if (selected == null) {
            return null;
        }
        List<String> result = new ArrayList<String>(selected.length);
        for (int i = 0; i < projects.size(); i++) {
            if (selected[i]) {
                result.add(projects.get(i).project.id);
            }
        }
        return result;
    }

    /**
     * @return a list of DBProjectAndInfo objects representing the selected projects.
     */
    public List<DBProjectAndInfo> getSelectedProjects() {
        if (selected == null) {
            return Collections.emptyList();
        }
        List<DBProjectAndInfo> result = new ArrayList<DBProjectAndInfo>();
        // A fresh DBProjectAndInfo pair is made for each checked row, so callers receive the
        // project and info without the factor data.
        for (int i = 0; i < projects.size(); i++) {
            if (selected[i]) {
                result.add(new DBProjectAndInfo(projects.get(i).project, projects.get(i).info));
            }
        }
        return result;
    }

    /**
     * Same IDs as getSelectedProjectIds, except that an empty list is returned instead of null
     * when nothing has loaded.
     */
    public List<String> getSelectedIdList() {
        if (selected == null) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < projects.size(); i++) {
            if (selected[i]) {
                result.add(projects.get(i).project.id);
            }
        }
        return result;
    }

    /**
     * @return a list of actions to be shown for a panel which can have any number of actions
     * in addition to the Select action. A Refresh action is supplied that calls loadProjects().
     */
    protected abstract List<Action> createActions();

    /**
     * Runs for every table model event, both full data changes and the bare event fired when a
     * load begins.
     */
    protected void onTableChanged() {
        // subclasses override
    }

    /**
     * Creates an action that reloads the projects.
     */
    protected Action createRefreshAction() {
        return new AbstractAction("Refresh") {
            public void actionPerformed(ActionEvent e) {
                loadProjects();
            }
        };
    }

    /**
     * @param user the user for which to show projects.
     */
    public void setUser(User user) {
        // Setting a user always triggers a reload; a null user clears the table and loads nothing.
        this.user = user;
        loadProjects();
    }

    /**
     * Loads and shows the projects that should show for the current user. Also rebuilds the
     * list of groups available to the user.
     */
    protected void loadProjects() {
        // Both lists are emptied right away, so until the background fetch finishes the model
        // reports zero rows and the groups list is empty.
        projects.clear();
        groups.clear();
        // Rows can be shown only once a load has finished. Not fireTableDataChanged, whose
        // onDataChanged would save the emptied selection.
        if (selected != null) {
            projectModel.fireTableChanged(new TableModelEvent(projectModel));
        }
        // With no user there is no fetch, so the spinner never shows and the table stays empty.
        if (user != null) {
            // The session is captured once and used both for the fetch and for listing groups
            // afterwards.
            final DomainSession domainSession = DomainSession.forUser(user);
            showLoading();
            new BackgroundTask<List<DBProjectWithInfoAndFactor>, Object>()
            {
                @Override
                protected List<DBProjectWithInfoAndFactor> doWork(ProgressHandler handler) {
                    try {
                        // Runs off the event thread; the checked exceptions are wrapped in
                        // AppException because doWork cannot throw them.
                        return fetchProjects(domainSession);
                    }
                    catch (IOException e) {
                        throw new AppException(e);
                    }
                    catch (UserInputException e) {
                        throw new AppException(e);
                    }
                }

                @Override
                protected void onFinished(boolean canceled) {
                    // Installing results touches Swing state, so it is posted to the event thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            try {
                                // selected is rebuilt with the same length as the new list before
                                // any event fires, keeping the row count and flag array in step.
                                projects = getResult();
                                selected = new boolean[projects.size()];
                                // Sets the flags from getPreviouslySelectedIds, after projects is
                                // assigned, because markSelected reads rows through the model.
                                markSelected(selected);
                                groups.add(publicGroup);
                                groups.addAll(domainSession.listMemberGroups());
                                if (usageField != null) {
                                    updateUsageText();
                                }
                            }
                            catch (IOException e) {
                                throw new AppException(e);
                            }
                            catch (UserInputException e) {
                                throw new AppException(e);
                            }
                            finally {
                                hideLoading();
                                // In finally so the spinner goes away and the table refreshes even
                                // when listing groups or reading disk usage fails; this call also
                                // runs onDataChanged.
                                projectModel.fireTableDataChanged();
                            }
                        }
                    });
                }
            }.start(false);
        }
    }

    /**
     * For IDs ["p2"] and rows with IDs p1 and p2 the flags become [false, true]; a null ID list
     * selects every row. Here selection and this.selected are the same array, since loadProjects
     * passes the field.
     */
    private void markSelected(boolean[] selection) {
        List<String> selected = getPreviouslySelectedIds();
        if (selected != null) {
            for(int i = 0; i < projectModel.getRowCount(); i++) {
                // Reads the ID by model column index 2, which is the ID column in both column
                // layouts.
                selection[i] = selected.contains(projectModel.getValueAt(i, ProjectTableModel.ID).toString());
            }
        }
        else {
            Arrays.fill(this.selected, true);
        }
    }

    /**
     * Sums totalSize over every loaded project for the first figure, then asks the session for the
     * user's virtual disk to get used space and quota. For example, two projects of 1 GB each give
     * an amount used of 2 GB whatever the disk figures are.
     */
    private void updateUsageText() {
        long amountUsed = 0;
        long virtualDiskUsed = 0;
        long virtualDiskCapacity = 0;
        for (DBProjectWithInfoAndFactor dbProjectAndInfo : projects) {
            amountUsed += dbProjectAndInfo.info.totalSize;
        }
        try {
            DomainSession domainSession = DomainSession.forUser(user);
            // Makes a session call from the event thread, since this method runs inside the posted
            // load result.
            VirtualDisk virtualDisk = domainSession.getVirtualDisk(user.getUserName());
            virtualDiskUsed = virtualDisk.getUsedSpace();
            virtualDiskCapacity = virtualDisk.getQuota();
        }
        catch (IOException e) {
            throw new AppException(e);
        }
        catch (UserInputException e) {
            throw new AppException(e);
        }
        usageField.setText(AMOUNT_USED_LABEL + TextUtil.formatSize(amountUsed) +
                VIRTUAL_DISK_USED_LABEL + TextUtil.formatSize(virtualDiskUsed) +
                VIRTUAL_DISK_CAPACITY_LABEL + TextUtil.formatSize(virtualDiskCapacity));
    }

    /**
     * Called in the background to reload the project list. This method may make network
     * calls. Errors can be signaled using exceptions.
     * @param domainSession the domain session to get the data from.
     * @return the list of projects which the user can see.
     * @throws java.io.IOException when network errors occur.
     * @throws app.util.UserInputException when the input is not valid.
     */
    protected abstract List<DBProjectWithInfoAndFactor> fetchProjects(DomainSession domainSession)
        throws IOException, UserInputException;

    /**
     * @return items that were previously selected or null to select all.
     */
    protected abstract List<String> getPreviouslySelectedIds();

    /**
     * Called inside the EdT thread. It should not consume CPU.
     */
    protected abstract void onDataChanged();

    private void updateSelectionState() {
        // Select is enabled only while at least one row is highlighted.
        int count = table.getSelectedRowCount();
        selectAction.setEnabled(count > 0);
        // Details are shown only for exactly one highlighted row; none or several clear the text
        // area.
        if (count != 1) {
            detailsArea.setText(null);
        }
        else {
            int row = table.getSelectedRow();
            // The view row is mapped to the model row first; otherwise after a sort the details
            // would come from a different project.
            DBProjectFactorValue factorValue = projects.get(tableModel.toModelRow(row)).getDBProjectFactorValue();
            detailsArea.setText(factorValue.toString());
        }
    }

    // called if the table is clicked. Implements the logic for opening the samples dialog
    // if the user clicked the project name.
    private void showSamples(MouseEvent e) {
        // The clicked view column is turned into a model index so that reordering columns does not
        // change which column opens samples.
        int column = table.columnAtPoint(e.getPoint());
        column = table.getColumnModel().getColumn(column).getModelIndex();
        if (column == ProjectTableModel.NAME) {
            int row = table.rowAtPoint(e.getPoint());
            // rowAtPoint gives -1 for a click below the last row, so such clicks are ignored.
            if ((row < 0) || (row >= table.getRowCount())) {
                return;
            }
            row = tableModel.toModelRow(row);
            final DBProject project = projectModel.getProject(row);
            // The search text and the single-ID list both name only this project, so the response
            // holds just its samples.
            final String searchText = "projectid=" + project.id;
            final DomainSession domainSession = DomainSession.forUser(user);
            try {
                // Public rows are queried as public, using the flag from the project info.
                final boolean isPublic = projectModel.isRowPublic(row);
                SampleAndProjectListResponse response =
                    domainSession.queryCn(project.organism, searchText,
                    Collections.singletonList(project.id), isPublic);
                final SampleDownloadPanel panel = new SampleDownloadPanel(response, true, project, null);
                // The window title uses the projectname property, and the frame is parented to
                // this panel's top-level window, which is cast to JFrame.
                panel.showInFrame("Samples for project " + project.properties.get("projectname"),
                    (JFrame)getTopLevelAncestor());
            }
            catch (RemoteException ex) {
                throw new AppException(ex);
            }
            catch (UserInputException ex) {
                throw new AppException(ex);
            }
        }
    }

    private boolean isOrganismMismatch(DBProject project) {
        if (Project.getCurrent() == null) {
            return true;
        }
        BuildSource organism = Project.getCurrent().getOrganism();
        return !(project.organism.build().equalsIgnoreCase(organism.getAssembly()) &&
                project.organism.species().equalsIgnoreCase(organism.getOrganism()));
    }

    protected int countSelected() {
        int sum = 0;
        // Counts the true flags; with flags [true, false, true] the result is 2.
        for (boolean b : selected) {
            if (Boolean.valueOf(b))
                sum++;
        }
        return sum;
    }

    protected void showLoading() {
        // The content is hidden rather than removed, so the table and its state survive the load.
        contentPanel.setVisible(false);
        add(loadingBox);
    }

    protected void hideLoading() {
        remove(loadingBox);
        contentPanel.setVisible(true);
    }

    /**
     * Glue on all four sides keeps the loading icon centered both ways in whatever space the panel
     * has.
     */
    private Box createLoadingPanel() {
        Box result = Box.createVerticalBox();
        Box contentBox = Box.createHorizontalBox();
        contentBox.add(Box.createHorizontalGlue());
        contentBox.add(new JLabel(ButtonBar.getLoadingIcon()));
        contentBox.add(Box.createHorizontalGlue());
        result.add(Box.createVerticalGlue());
        result.add(contentBox);
        result.add(Box.createVerticalGlue());
        return result;
    }

    /**
     * TableModel showing a list of projects.
     */
    private class ProjectTableModel extends AbstractTableModel
    {
        private static final String QUERY_COLUMN = "Query";
        private static final String NAME_COLUMN = "Name";
        private static final String ID_COLUMN = "ID";
        private static final String DESCRIPTION_COLUMN = "Description";
        private static final String KEYWORDS_COLUMN = "Key words";
        private static final String SAMPLES_COLUMN = "Samples";
        private static final String ORGANISM_COLUMN = "Organism";
        private static final String PLATFORM_COLUMN = "Platform";
        private static final String GROUPS_COLUMN = "Groups";
        private static final String OWNER_COLUMN = "Owner";
        private static final String SIZE_COLUMN = "Size";

        /**
         * These three indices match the first three entries of both column arrays, so they are
         * valid whether or not the model is read-only.
         */
        private static final int QUERY = 0;
        private static final int NAME = QUERY + 1;
        private static final int ID = NAME + 1;
        private String[] columnNames;

        /**
         * The two layouts share their first eleven-or-so columns in the same order; read-only
         * inserts Owner before Groups, while the editable one appends Size at the end.
         */
        private ProjectTableModel(boolean readOnly) {
            if (readOnly) {
                columnNames = new String[] { QUERY_COLUMN, NAME_COLUMN, ID_COLUMN,
                    DESCRIPTION_COLUMN, KEYWORDS_COLUMN, SAMPLES_COLUMN, ORGANISM_COLUMN, PLATFORM_COLUMN,
                    OWNER_COLUMN,
                    GROUPS_COLUMN, "Product version", "Product build" };
            }
            else {
                columnNames = new String[] { QUERY_COLUMN, NAME_COLUMN, ID_COLUMN,
                    DESCRIPTION_COLUMN, KEYWORDS_COLUMN, SAMPLES_COLUMN, ORGANISM_COLUMN, PLATFORM_COLUMN,
                    GROUPS_COLUMN, "Product version", "Product build",
                    SIZE_COLUMN };
            }
        }

        public int getRowCount() {
            return projects.size();
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        public String getColumnName(int column) {
            return columnNames[column];
        }

        /**
         * Values are chosen by column name rather than by index, so the two layouts can order
         * their columns differently without separate lookups.
         */
        public Object getValueAt(int rowIndex, int columnIndex) {
            DBProjectAndInfo project = projects.get(rowIndex);
            DBProject dbProject = project.project;
            DBProjectInfo info = project.info;
            String column = columnNames[columnIndex];
            if (QUERY_COLUMN.equals(column)) {
                // The checkbox column reflects the selected array, so any change to that array
                // shows once an event is fired.
                return selected[rowIndex];
            }
            else if (NAME_COLUMN.equals(column)) {
                return dbProject.properties.get("projectname");
            }
            else if (ID_COLUMN.equals(column)) {
                return dbProject.id;
            }
            else if (DESCRIPTION_COLUMN.equals(column)) {
                return dbProject.properties.get("description");
            }
            else if (KEYWORDS_COLUMN.equals(column)) {
                return dbProject.properties.get("keywords");
            }
            else if (SAMPLES_COLUMN.equals(column)) {
                return dbProject.sampleCount;
            }
            else if (ORGANISM_COLUMN.equals(column)) {
                return dbProject.organism.species() + " " + dbProject.organism.build();
            }
            else if (PLATFORM_COLUMN.equals(column)) {
                return dbProject.properties.get("platforms");
            }
            else if (GROUPS_COLUMN.equals(column)) {
                List<String> groups = info.groups;
                // Group names are joined with commas; a null list gives an empty cell rather than
                // an error.
                return (groups != null) ? TextUtil.joinObjects(groups, ",") : null;
            }
            else if (OWNER_COLUMN.equals(column)) {
                return info.owner;
            }
            else if ("Product version".equals(column)) {
                return dbProject.properties.get("Product version");
            }
            else if ("Product build".equals(column)) {
                return dbProject.properties.get("Product build");
            }
            else if (SIZE_COLUMN.equals(column)) {
                return info.totalSize;
            }
            else {
                throw new IllegalArgumentException();
            }
        }

        /**
         * Boolean makes the first column render and edit as a checkbox, while the number classes
         * let the samples and size columns sort numerically.
         */
        public Class<?> getColumnClass(int columnIndex) {
            String column = columnNames[columnIndex];
            if (QUERY_COLUMN.equals(column)) {
                return Boolean.class;
            }
            else if (SAMPLES_COLUMN.equals(column)) {
                return Integer.class;
            }
            else if (SIZE_COLUMN.equals(column)) {
                return Long.class;
            }
            else {
                return String.class;
            }
        }

        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only the checkbox column is editable, so setValueAt only ever receives Boolean
            // values for column 0.
            return columnIndex == QUERY;
        }

        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // Writes straight into selected, then fires a full change so the subclass hook sees
            // the new selection.
            selected[rowIndex] = (Boolean) aValue;
            fireTableDataChanged();
        }

        DBProject getProject(int row) {
            return projects.get(row).project;
        }

        public boolean isRowPublic(int row) {
            return projects.get(row).info.isPublic();
        }

        /**
         * Every full data change also calls onDataChanged, on the event thread: after Select,
         * after a checkbox edit and when a load finishes. loadProjects avoids this path when it
         * clears the table.
         */
        public void fireTableDataChanged() {
            super.fireTableDataChanged();
            onDataChanged();
        }
    }
}
