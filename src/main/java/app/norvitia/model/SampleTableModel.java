/*
 * Shows the visible samples of a SampleModel in a Swing table, where row i is the model's visible
 * sample i. The columns after the check box and the label are named by model.getSampleName and
 * hold the sample attribute of that name. Each factor column's class is worked out from its
 * current values on every request, so a column switches between Double and String as values are
 * edited. Check box edits flip a sample's enabled flag, and the bulk selection methods also notify
 * the model through fireSampleChange.
 */
package app.norvitia.model;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

/**
 * Table of the loaded samples of a SampleModel: column 0 is the selection check box (the sample's
 * enabled flag), column 1 the sample name, and each factor of the model follows from column 2 on.
 */
@SuppressWarnings("serial")
public class SampleTableModel extends AbstractTableModel {

    public static final String SELECTED_COLUMN = "Selected";
    private static final int FIRST_FACTOR_COLUMN = 2;

    private final SampleModel model;

    public SampleTableModel(SampleModel model) {
        this.model = model;
    }

    @Override
    public int getRowCount() {
        // Rows cover only the model's visible samples, so every row argument in this class is a
        // visible index.
        return model.getVisibleCount();
    }

    @Override
    public int getColumnCount() {
        // Two fixed columns plus one per name the model reports; column 2 uses getSampleName(0).
        return FIRST_FACTOR_COLUMN + model.getSampleCount();
    }

    @Override
    public String getColumnName(int column) {
        if (column == 0)
            return SELECTED_COLUMN;
        if (column == 1)
            return Sample.SAMPLE_COLUMN;
        return model.getSampleName(column - FIRST_FACTOR_COLUMN);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        if (column == 0)
            return Boolean.class;
        if (column == 1)
            return String.class;
        return isNumericColumn(column) ? Double.class : String.class;
    }

    /**
     * A factor column is numeric when it has a value and every non-empty value parses as a number.
     */
    private boolean isNumericColumn(int column) {
        // Scans the whole column on each call, and getValueAt reaches this through getColumnClass
        // for every cell.
        String factor = getColumnName(column);
        boolean any = false;
        for (int row = 0; row < getRowCount(); row++) {
            String value = getSample(row).getAttribute(factor);
            if (value == null || value.trim().length() == 0)
                continue;
            if (parse(value) == null)
                return false;
            any = true;
        }
        // For example, "1.5", "" and "2" give true, and "1.5" with "n/a" gives false; a column
        // with only empty values gives false and stays String.
        return any;
    }

    private static Double parse(String value) {
        try {
            // Double.valueOf also accepts forms such as "1e3" and "NaN", so these count as
            // numbers.
            return Double.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // The check box and factor columns are editable; the label column is not.
        return column != 1;
    }

    @Override
    public Object getValueAt(int row, int column) {
        Sample sample = getSample(row);
        if (column == 0)
            return sample.isEnabled();
        if (column == 1)
            return sample.getLabel();
        String value = sample.getAttribute(getColumnName(column));
        if (getColumnClass(column) == Double.class)
            return value == null || value.trim().length() == 0 ? null : parse(value);
        return value;
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        Sample sample = getSample(row);
        if (column == 0) {
            // Only a table event is fired here; unlike selectRows and selectNames, this path does
            // not call the model's fireSampleChange.
            sample.setEnabled(Boolean.TRUE.equals(value));
            fireTableCellUpdated(row, column);
            return;
        }
        if (column == 1)
            return;
        // The default editor of a Double column delivers a Double, which is stored through
        // toString, so typing 2 stores "2.0".
        sample.setFactorValue(getColumnName(column), value == null ? "" : value.toString().trim());
        fireTableCellUpdated(row, column);
    }

    public Sample getSample(int row) {
        return model.getVisibleSample(row);
    }

    /**
     * The selected (enabled) samples, in row order.
     */
    public List<Sample> getSamples() {
        List<Sample> selected = new ArrayList<Sample>();
        // Only visible samples are considered, so an enabled sample that is hidden is not
        // returned.
        for (int row = 0; row < getRowCount(); row++) {
            Sample sample = getSample(row);
            if (sample.isEnabled())
                selected.add(sample);
        }
        return selected;
    }

    /**
     * Selects exactly the samples with the given names.
     */
    public void selectNames(Collection<String> names) {
        // A HashSet copy gives constant-time lookups for each row.
        Set<String> wanted = new HashSet<String>(names);
        // The model disables its samples first; then only visible samples whose label is in names
        // are enabled, and names with no matching visible sample are ignored.
        model.disableAll();
        for (int row = 0; row < getRowCount(); row++) {
            Sample sample = getSample(row);
            if (wanted.contains(sample.getLabel()))
                sample.setEnabled(true);
        }
        selectionChanged();
    }

    /**
     * Selects exactly the samples of the given model rows.
     */
    public void selectRows(int[] rows) {
        model.disableAll();
        for (int row : rows)
            getSample(row).setEnabled(true);
        selectionChanged();
    }

    private void selectionChanged() {
        // The table event fires first, then the model's sample change, so listeners of the model
        // also learn of the new selection.
        fireTableDataChanged();
        model.fireSampleChange();
    }

    /**
     * Whether the model has a factor of this name.
     */
    public boolean containsSample(String factor) {
        return model.containsSample(factor);
    }

    public void annotateSamples(List<Sample> samples, String factor, String value) {
        for (Sample sample : samples)
            sample.setFactorValue(factor, value);
        // A full refresh is needed, since the samples may lie on any rows and a new value may
        // change a column's numeric class.
        fireTableDataChanged();
    }

    /**
     * Imports the factor values of a sample descriptor file.
     */
    public void loadFile(File file) {
        // This only delegates; it fires no table event itself.
        model.importFactors(file);
    }
}
