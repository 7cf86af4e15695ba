/*
 * Backs a Swing sample table whose columns are built from the loaded samples and, when present,
 * their projects. setSamples sorts the samples by id, resets every row's checkbox to unchecked,
 * and gathers the property and factor names used anywhere in the list. setResponse then adds the
 * projects and a lookup from project id to list position, which getProjectValue uses to fill the
 * project columns of each row. Internally the columns run as fixed columns, then properties, then
 * project columns, then factors. columnOffset moves every view index by one when the checkbox
 * column is hidden.
 */
package app.client.ui;

import bd.net.cn.DBProjectAndInfo;
import bd.net.cn.DBSample;
import bd.net.cn.protocol.SampleAndProjectListResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

/**
 * Internal column order is fixed columns, then property names, then PROJECT_COLUMNS (only once
 * projects are set), then factor names; every column method adds columnOffset to the view index
 * before matching against these ranges.
 */
public class SampleTableModel extends AbstractTableModel {
    protected static final String PROJECT_DESCRIPTION_COLUMN = "P.Description";
    protected static final String PROJECT_KEYWORDS_COLUMN = "P.Keywords";
    /**
     * The order of these headers must match the case numbers in getProjectValue, where case 0 is
     * name and case 6 is sample count.
     */
    private static final String[] PROJECT_COLUMNS =
        { "P.Name", PROJECT_DESCRIPTION_COLUMN, PROJECT_KEYWORDS_COLUMN, "P.Owner",
                "P.Groups", "P.Submitted",
                "P.Number of Samples" };
    /**
     * Position of "P.Submitted" within PROJECT_COLUMNS; getColumnClass treats the entry right
     * after it ("P.Number of Samples") as the Integer column.
     */
    private static int submittedColumnIndex = 5;
    private static final String ID_HEADER = "Id";
    /**
     * Either just the checkbox header or the checkbox plus Id; setSamples uses the length 2 to
     * decide whether to compute sampleSuffixes.
     */
    private String[] fixedColumns;
    /**
     * Index into propertyNames of the "Quality" property, or -1 when no sample has one; that
     * column is rendered and returned as Float.
     */
    private int qualityIndex;
    private static final String SAMPLE_NAME_PROPERTY = "samplename";
    private String[] factorNames;
    private String[] propertyNames;
    private List<DBSample> samples;
    private List<DBProjectAndInfo> projects;
    /**
     * Maps project id to its index in projects, rebuilt on every setResponse.
     */
    private Map<String, Integer> projectIndexById;
    /**
     * One checkbox state per row, parallel to samples; null until setSamples runs.
     */
    Boolean[] selected;
    /**
     * Per-row text after the last '_' of the sample id, filled only when the Id column exists.
     */
    private String[] sampleSuffixes;
    /**
     * 1 when the checkbox column is hidden, else 0, so view column 0 maps to internal column 1.
     */
    private int columnOffset;

    /**
     * Starts with no samples, properties or factors, so the table shows zero rows and only the
     * fixed columns.
     */
    public SampleTableModel(boolean includeIdColumn, boolean includeSelectionColumn) {
        // hide the checkbox column when samples are not selectable
        if (!includeSelectionColumn) this.columnOffset = 1;
        if (includeIdColumn) {
            this.fixedColumns = new String[] { " ", ID_HEADER };
        } else {
            this.fixedColumns = new String[] { " " };
        }
        this.samples = new ArrayList<DBSample>();
        this.factorNames = new String[0];
        this.propertyNames = new String[0];
    }

    @Override
    public int getRowCount() {
        return samples == null ? 0 : samples.size();
    }

    /**
     * setSamples already fires a structure change, but projects are set afterwards, so the second
     * event is what makes the view pick up the seven project columns.
     */
    public void setResponse(SampleAndProjectListResponse response) {
        setSamples(response.samples());
        this.projects = response.projects();
        this.projectIndexById = mapProjectIndices(projects);
        fireTableStructureChanged();
    }

    /**
     * Records each project's list position; if two projects share an id, the later index wins.
     */
    private static Map<String, Integer> mapProjectIndices(List<DBProjectAndInfo> projects) {
        Map<String, Integer> result = new HashMap<String, Integer>();
        for (int i = 0; i < projects.size(); i++) {
            DBProjectAndInfo projectAndInfo = projects.get(i);
            result.put(projectAndInfo.project.id, i);
        }
        return result;
    }

    private int projectColumnCount() {
        return projects != null ? PROJECT_COLUMNS.length : 0;
    }

    @Override
    public String getColumnName(int realCol) {
        // Example: Id column on, selection hidden, properties {a, b}: view column 0 becomes 1 and
        // returns "Id", and view column 1 becomes 2 and returns "a".
        final int col = realCol + columnOffset;
        if (col < fixedColumns.length) return fixedColumns[col];
        if (col < fixedColumns.length + propertyNames.length)
            return propertyNames[col - fixedColumns.length];
        if (col < fixedColumns.length + propertyNames.length + projectColumnCount()) {
            return PROJECT_COLUMNS[col - fixedColumns.length - propertyNames.length];
        }
        // Anything past the project columns is a factor; an index beyond the factors fails with
        // ArrayIndexOutOfBoundsException.
        return factorNames[col - fixedColumns.length - propertyNames.length - projectColumnCount()];
    }

    @Override
    public int getColumnCount() {
        // Subtracting columnOffset drops the hidden checkbox column from the count the view sees.
        return fixedColumns.length +
               projectColumnCount() +
               factorNames.length +
               propertyNames.length - columnOffset;
    }

    @Override
    public Class getColumnClass(int realCol) {
        final int col = realCol + columnOffset;
        if (col == 0) return Boolean.class;
        // The quality column sits qualityIndex places past the fixed columns, the same offset
        // getValueAt uses.
        if (qualityIndex >= 0 && col - fixedColumns.length == qualityIndex) return Float.class;
        // Example: 2 fixed columns and 3 properties put P.Submitted at 2+3+5 = 10 (Date) and
        // P.Number of Samples at 11 (Integer).
        if (projectColumnCount() > 0 &&
                col == fixedColumns.length + propertyNames.length + submittedColumnIndex) {
            return Date.class;
        } else if (projectColumnCount() > 0 &&
                col == fixedColumns.length + propertyNames.length + submittedColumnIndex + 1) {
            return Integer.class;
        }
        return String.class;
    }

    @Override
    public boolean isCellEditable(int row, int realCol) {
        int col = realCol + columnOffset;
        // Only the checkbox column is editable, so setValueAt normally receives Boolean values.
        return col == 0;
    }

    @Override
    public Object getValueAt(int row, int realCol) {
        final int col = realCol + columnOffset;
        DBSample sample = samples.get(row);
        if (col < fixedColumns.length)
            if (col == 0) {
                return selected[row];
            } else {
                // Any fixed column other than 0 is the Id column, shown as the id suffix.
                return sampleSuffixes[row];
            }

        if (col < fixedColumns.length + propertyNames.length) {
            int propertyIndex = col - fixedColumns.length;
            final String property = propertyNames[propertyIndex];
            String propertyValue = sample.properties.get(property);
            // A missing quality value, or one that does not parse, is reported as 1.0 so the Float
            // column never holds null.
            if (propertyIndex == qualityIndex) {
                Float floatValue = 1.0f;
                if (propertyValue != null) {
                    try {
                        floatValue = Float.parseFloat(propertyValue);
                    } catch (NumberFormatException e) {
                        // not a number; keep 1.0
                    }
                }
                return floatValue;
            } else {
                return propertyValue;
            }
        }

        if (col < fixedColumns.length + propertyNames.length + projectColumnCount()) {
            // Passes the project-relative column, 0 to 6, matching PROJECT_COLUMNS.
            return getProjectValue(sample, col - fixedColumns.length - propertyNames.length);
        }

        if (col < fixedColumns.length + propertyNames.length + projectColumnCount() +
                  factorNames.length) {
            // sample factor
            final String factorName = factorNames[col - fixedColumns.length -
                    propertyNames.length - projectColumnCount()];
            return sample.factors.get(factorName);
        }

        // Reached only for columns at or beyond getColumnCount.
        throw new IndexOutOfBoundsException("col=" + col + " cnt=" + getColumnCount());
    }

    private Object getProjectValue(DBSample sample, int col) {
        // The project id is the sample id up to its last '_'; an id with no '_' makes substring
        // throw, and an unknown project id makes the unboxing of the null lookup result throw
        // NullPointerException.
        int lastSeparator = sample.id.lastIndexOf('_');
        String projectId = sample.id.substring(0, lastSeparator);
        int projectIndex = projectIndexById.get(projectId);
        DBProjectAndInfo projectAndInfo;
        projectAndInfo = projects.get(projectIndex);
        switch (col) {
            case 0:
                return projectAndInfo.project.properties.get("projectname");

            case 1:
                return projectAndInfo.project.properties.get("description");

            case 2:
                return projectAndInfo.project.properties.get("keywords");

            case 3:
                return projectAndInfo.info.owner;

            case 4:
                // Groups are shown as their collection's toString text, so they land in a String
                // column.
                return projectAndInfo.info.groups.toString();

            case 5:
                return projectAndInfo.info.getSubmissionDate();

            case 6:
                return Integer.valueOf(projectAndInfo.project.sampleCount);

            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public void setValueAt(Object value, int row, int realCol) {
        final int col = realCol + columnOffset;
        if (col == 0) {
            // Stores the checkbox and refreshes all rows so listeners such as selection counters
            // see the change.
            selected[row] = (Boolean)value;
            fireTableDataChanged();
        } else {
            // must be rename
            String newName = ((String)value).trim();
            // If any sample already uses the new name, the edit is dropped silently and nothing
            // changes.
            for (DBSample sample :samples) {
                String existingName = sample.properties.get(SAMPLE_NAME_PROPERTY);
                if (existingName != null && existingName.equals(newName)) {
                    return;
                }
            }
            samples.get(row).properties.put(SAMPLE_NAME_PROPERTY, newName);
        }
    }

    public void setSamples(List<DBSample> samples) {
        // Sorts the caller's list in place by id, so row order and the id-based project lookup
        // stay stable.
        Collections.sort(samples, new Comparator<DBSample>() {
            public int compare(DBSample s1, DBSample s2) {
                return s1.id.compareTo(s2.id);
            }
        });

        this.samples = samples;
        // Every new list starts fully unchecked, so earlier selections are lost.
        selected = new Boolean [samples.size()];
        for (int x = 0; x < selected.length; x++) selected[x] = false;

        // Example: id "p1_7" gives the suffix "7", the part after the last '_'.
        if (fixedColumns.length == 2) {
            sampleSuffixes = new String [samples.size()];
            for (int i = 0; i < samples.size(); i++) {
                String id = samples.get(i).id;
                int separator = id.lastIndexOf('_');
                sampleSuffixes[i] = id.substring(separator + 1);
            }
        }
        // Union of keys over all samples; factor order comes from the HashSet, so only properties
        // get a predictable order.
        Set<String> factors = new HashSet<String>();
        Set<String> preferredOrderProps = new HashSet<String>();
        for (DBSample sample : samples) {
            factors.addAll(sample.factors.keySet());
            preferredOrderProps.addAll(sample.properties.keySet());
        }
        this.factorNames = factors.toArray(new String[0]);
        this.propertyNames = preferredOrderProps.toArray(new String[0]);

        // alphabetical is better than random, by default
        Arrays.sort(propertyNames);

        // Reset first so a list without "Quality" does not keep a stale index from the previous
        // list.
        qualityIndex = -1;
        for (int i = 0; i < propertyNames.length; i++)
            if (propertyNames[i].equals("Quality")) {
                qualityIndex = i;
                break;
        }

        // Columns may have changed, so a structure event is required, not just a data event.
        fireTableStructureChanged();
    }

    public List<String> getSelectedSampleIds() {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < samples.size(); i++)
            if (selected[i]) result.add(samples.get(i).id);
        return result;
    }

    public List<String> getSelectedOwners() {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < samples.size(); i++) {
            if (selected[i]) {
                // The owner comes from the sample's projectID field; there is one entry per
                // selected sample, so owners can repeat.
                int projectIndex = projectIndexById.get(samples.get(i).projectID);
                result.add(projects.get(projectIndex).info.owner);
            }
        }
        return result;
    }

    void setSelection(boolean[] newSelection) {
        // newSelection must be at least as long as the current row count or this throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < selected.length; i++) selected[i] = newSelection[i];
        fireTableDataChanged();
    }

    public int countSelected() {
        int counter = 0;
        // Each Boolean is unboxed; all are non-null after setSamples.
        for (boolean flag : selected) if (flag) counter++;
        return counter;
    }

    public String[] getFactorNames() {
        // Returns the model's own array, so callers should not modify it.
        return factorNames;
    }

    public String[] getProjectColumns() {
        return projects != null ? PROJECT_COLUMNS : new String[0];
    }

    /**
     * Builds a probe sample with only the id and relies on DBSample equality; returns -1 when no
     * row matches.
     */
    int indexOfSample(String id) {
        return samples.indexOf(new DBSample(id, null, null));
    }
}
