/*
 * Supplies table rows for a list of row keys. Annotation columns are read from the project's
 * annotation source, and in miRNA mode target-model columns follow them. A final "Term related
 * Gene Targets" column appears only after setGeneTargets has given it a set. The target columns
 * find each row's entries through the value of a key column, "miRNA" or "Gene Symbol" depending on
 * the project's settings name.
 */
package bd.norvitia.ui.results;

import app.norvitia.model.ValueSetMap;
import app.util.SetUtils;
import app.util.TextUtil;
import app.util.ArrayUtil;
import bd.bratetix.annotations.AnnotationSource;
import app.norvitia.Project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for the results panel.
 */
public class ResultsTableModel extends AbstractTableModel {
    private String[] columnNames;
    private List<String> rows;
    private AnnotationSource annotations;
    private List<ValueSetMap> extraColumns;

    private Set<String> geneTargets;
    private ValueSetMap geneTargetColumn;
    public ResultsTableModel(List<String> rows) {
        this.rows = rows;
        annotations= Project.getInstance().getAnnotationSource();
        columnNames=annotations.getColumnNames();
        // The project's settings name chooses the mode: "miRNA" adds the target models as extra
        // columns, and any other mode drops the "Target Description" annotation column.
        if ("miRNA".equals(Project.getInstance().getSettingsName())) {
            extraColumns=Project.getInstance().getTargetModels();
        }
        else {
            // The columns are copied into an ArrayList before removal; remove deletes only the
            // first match and does nothing if the name is absent.
            List<String> list = new ArrayList<String>(ArrayUtil.listOfArray(columnNames));
            list.remove("Target Description");
            columnNames= list.toArray(new String[]{});
            extraColumns= Collections.emptyList();
        }
    }

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        // The target column counts only while geneTargets is non-null.
        return columnNames.length+extraColumns.size()+(geneTargets!=null? 1:0);
    }

    public Class getColumnClass(int i) {
        return String.class;
    }

    public String getColumnName(int columnIndex) {

        if (columnIndex<columnNames.length)
        return columnNames[columnIndex];
        
        if (columnIndex>=columnNames.length&&columnIndex<columnNames.length+extraColumns.size())
            return extraColumns.get(columnIndex-columnNames.length).getName();

        if (columnIndex>=columnNames.length+extraColumns.size()&&columnIndex<getColumnCount()) {
            return "Term related Gene Targets";
        }
        throw new IndexOutOfBoundsException("ColumnIndex "+ columnIndex + " could not be found.");
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        if (columnIndex<columnNames.length)
            return annotations.getRawValue(rows.get(rowIndex),columnNames[columnIndex]);
        if (columnIndex>=columnNames.length&&columnIndex<columnNames.length+extraColumns.size())
            return extraColumns.get(columnIndex-columnNames.length).joinValues((String) getValueAt(rowIndex,indexOfColumn(keyColumnName())));
        if (columnIndex>=columnNames.length+extraColumns.size()&&columnIndex<getColumnCount()) {
            // view as a single concatenated string.
            Set<String> targets = geneTargetColumn==null? Collections.<String>emptySet(): geneTargetColumn.getValues((String)getValueAt(rowIndex,indexOfColumn(keyColumnName())));
            // Shows only targets that are also in geneTargets; for example, row targets {A,B,C}
            // and gene targets {B,C,D} display B and C joined by ", ".
            Set<String> intersection = SetUtils.intersection(targets, geneTargets);
            return TextUtil.joinObjects(intersection, ", ");
        }
        return null;
    }
    /**
     * Fires no table event, so callers must notify listeners themselves.
     */
    public void setRows(List<String> rows) {
        this.rows = rows;
    }
    public int indexOfColumn(String name){
        return Arrays.asList(columnNames).indexOf(name);
    }

    public Set<String> getTargetsAt(int rowIndex){
        // Looks at the last column. If it is the target column, this returns the row's full target
        // set without intersecting it with geneTargets. If it is an extra column, it returns that
        // column's set. Otherwise it returns an empty set.
        int columnIndex = getColumnCount() - 1;
        if (columnIndex>=columnNames.length+extraColumns.size()){
            return geneTargetColumn==null? Collections.<String>emptySet(): geneTargetColumn.getValues((String) getValueAt(rowIndex,indexOfColumn(keyColumnName())));
        }
        if (columnIndex>=columnNames.length&&columnIndex<getColumnCount()){
            return extraColumns.get(columnIndex-columnNames.length).getValues((String) getValueAt(rowIndex,indexOfColumn(keyColumnName())));
        }
        else{
            return Collections.emptySet();
        }
    }

    private String keyColumnName() {
        return "miRNA".equals(Project.getInstance().getSettingsName())? "miRNA": "Gene Symbol";
    }

    /**
     * Takes the first extra column named "Gene Targets", ignoring case. If none exists, the
     * earlier choice (null at first) stays, and the target column shows empty strings.
     */
    public void setGeneTargets(Set<String> geneTargets) {
        this.geneTargets = geneTargets;

        for (ValueSetMap j:extraColumns) {
            if ("Gene Targets".equalsIgnoreCase(j.getName())) {
                geneTargetColumn=j;
                break;
            }
        }
    }

}
