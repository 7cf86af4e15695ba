/*
 * Table model for a list of projects, built from a SampleAndProjectListResponse. load sorts the
 * projects by name, resets every row's selection flag to false and groups the response's samples
 * by project id. getValueAt reads those three structures to show each project's details, its
 * counts of selected samples and the selected share. The model can hide its first, checkbox
 * column, and the checkbox flags drive getSelectedCount and getSelectedProjects.
 */
package app.client.ui;

import bd.net.cn.DBProject;
import bd.net.cn.DBProjectAndInfo;
import bd.net.cn.DBSample;
import bd.net.cn.protocol.SampleAndProjectListResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class ProjectTableModel extends AbstractTableModel {

    /**
     * Project id to the ids of the response's samples in that project; a project with no such
     * samples has no key.
     */
    private HashMap<String, List<String>> projectSampleIds;
    private List<DBProjectAndInfo> projects;
    static final String percentSelectedLabel = "% Selected Samples";
    static final String nameLabel = "Name";
    static final String descriptionLabel = "Description";
    static final String keywordsLabel = "Keywords";
    private static final String[] columnNames = {
        " ",
        nameLabel,
        keywordsLabel,
        descriptionLabel,
        "Owner",
        "Total Samples",
        "Selected Samples",
        percentSelectedLabel,
        "Product version",
        "Product build"
    };
    /**
     * One flag per row, in the same sorted order as projects; load rebuilds it.
     */
    Boolean[] selected;

    /**
     * Added to every view column index to get the index into columnNames.
     */
    private int columnOffset;

    /**
     * Creates a model for displaying in either a picker table (i.e. with selection column) or
     * browser table (no selection column)
     */
    public ProjectTableModel(boolean includeSelectionColumn) {
        // Without the selection column the offset is 1, so view column 0 maps to "Name" and only
        // nine columns are shown.
        this.columnOffset = includeSelectionColumn ? 0 : 1;
    }

    @Override
    public int getRowCount() {
        return projects == null ? 0 : projects.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length - columnOffset;
    }

    @Override
    public String getColumnName(int column) {
        return columnNames[column + columnOffset];
    }

    @Override
    public Class getColumnClass(int column) {
        // Example: in a browser table view column 4 becomes 5, "Total Samples", which is an
        // Integer column.
        column += columnOffset;
        if (column == 0) {
            return Boolean.class;
        }
        if (column == 7) {
            return Double.class;
        }
        if (column > 4 && column < 7) {
            return Integer.class;
        }
        return String.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Only the checkbox column is editable, so a table without it has no editable cells.
        return (columnOffset + columnIndex) == 0;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        DBProjectAndInfo mapping = projects.get(rowIndex);

        switch (columnIndex + columnOffset) {
            case 0:
                return selected[rowIndex];
            case 1:
                return mapping.project.properties.get("projectname");
            case 2:
                return mapping.project.properties.get("keywords");
            case 3:
                return mapping.project.properties.get("description");
            case 4:
                return mapping.info.owner;
            case 5:
                return mapping.project.sampleCount;
            case 6:
                List<String> sampleIds = projectSampleIds.get(mapping.project.id);
                // Counts the response's samples for this project, 0 when there are none.
                return sampleIds == null ? 0 : sampleIds.size();
            case 7:
                List<String> selectedSampleIds = projectSampleIds.get(mapping.project.id);
                // Example: 3 samples from the response in a project with sampleCount 12 gives 3 /
                // 12 * 100 = 25.0.
                return (double) (selectedSampleIds == null ? 0 : selectedSampleIds.size()) / (double) mapping.project.sampleCount * 100d;
            case 8:
                return mapping.project.properties.get("Product version");
            case 9:
                return mapping.project.properties.get("Product build");
            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        if (columnIndex + columnOffset == 0) {
            this.selected[rowIndex] = (Boolean) value;
            fireTableDataChanged();
        }
    }

    public void load(SampleAndProjectListResponse samplesAndProjects) {
        // The list from the response is kept and sorted in place, so row indexes follow the sorted
        // order.
        this.projects = samplesAndProjects.projects();

        Collections.sort(this.projects, new Comparator() {

            @Override
            public int compare(Object o1, Object o2) {
                DBProjectAndInfo p1 = (DBProjectAndInfo) o1;
                DBProjectAndInfo p2 = (DBProjectAndInfo) o2;
                // Case-insensitive order by the "projectname" property.
                return p1.project.properties.get("projectname").compareToIgnoreCase(p2.project.properties.get("projectname"));
            }
        });

        // Every row starts unselected, with one flag per project.
        this.selected = new Boolean[projects.size()];
        for (int i = 0; i < selected.length; i++) {
            selected[i] = Boolean.FALSE;
        }

        List<DBSample> samples = samplesAndProjects.samples();

        projectSampleIds = new HashMap<String, List<String>>();
        // Groups sample ids by their project id.
        for (DBSample s : samples) {
            List<String> ids = projectSampleIds.get(s.projectID);
            if (ids == null) {
                ids = new ArrayList<String>();
                projectSampleIds.put(s.projectID, ids);
            }
            ids.add(s.id);
        }
        fireTableDataChanged();
    }

    public String getProjectId(int rowIndex) {
        return this.projects.get(rowIndex).project.id;
    }

    public DBProject getProject(int row) {
        return this.projects.get(row).project;
    }

    public List<String> getSampleIds(String projectId) {
        return this.projectSampleIds.get(projectId);
    }

    public boolean isProjectPublic(int rowIndex) {
        return this.projects.get(rowIndex).info.isPublic();
    }

    /**
     * Copies flag by flag, so the array passed in must be at least as long as the row count.
     */
    void setSelection(boolean[] selection) {
        for (int i = 0; i < selected.length; i++) {
            selected[i] = selection[i];
        }
        fireTableDataChanged();
    }

    public int getSelectedCount() {
        int selectedCount = 0;
        for (Boolean b : selected) {
            // Unboxes each flag; load sets every one to FALSE.
            if (b) {
                selectedCount++;
            }
        }
        return selectedCount;
    }

    /**
     * Returns the checked projects in row order.
     */
    public List<DBProjectAndInfo> getSelectedProjects() {
        List<DBProjectAndInfo> projects = new ArrayList<DBProjectAndInfo>();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                projects.add(this.projects.get(i));
            }
        }
        return projects;
    }
}
