/*
 * Exposes the project's computed columns as table columns over a given list of row keys. Cell
 * (row, column) is the store's value for that column and that row's key. The model registers
 * itself with the store, so any store change reaches the table as a structure change.
 */
package bd.norvitia.ui.results;

import app.norvitia.Project;
import bd.norvitia.ui.results.computedcolumns.ComputedColumn;
import bd.norvitia.ui.results.computedcolumns.ComputedColumnStore;

import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

/**
 * Table model showing the project's computed columns for a list of row keys.
 */
public class ComputedColumnsTableModel extends AbstractTableModel implements ChangeListener {
    
    private ComputedColumnStore dataSource;
    
    // keys of the rows shown, looked up in the computed columns
    List<String> rowKeys;
    
    public ComputedColumnsTableModel(List<String> rowKeys) {
        this.rowKeys = rowKeys;
        this.dataSource = Project.getInstance().getComputedColumns();
        this.dataSource.addListener(this);
    }

    
    public int getRowCount() {
        return rowKeys.size();
    }
     
    public int getColumnCount() {
       return dataSource.getColumns().size();
    }
    
    /**
     * Every computed column reports Double, so Double renderers and comparisons apply to all of
     * them.
     */
    public Class getColumnClass(int columnIndex) {
        return Double.class;
    }

    public String getColumnName(int column) {
        return dataSource.getColumns().get(column).getLabel();
    }
   
    public Object getValueAt(int row, int column) {
        return dataSource.getValue(column, rowKeys.get(row));
    }
    
    public int compareRows(int column, int a, int b){
        // Only the sign of the difference is kept, e.g. 2.5 against 1.0 gives 1 and equal values
        // give 0.
        double i = dataSource.getValue(column, rowKeys.get(a)) - dataSource.getValue(column, rowKeys.get(b));
        return  i == 0 ? 0 : i > 0 ? 1 : -1; 
       
    }

    public void stateChanged(ChangeEvent e) {
        // the computed columns changed, so fire a table structure changed event
        this.fireTableStructureChanged();
    }

    /**
     * The swap fires no table event, so the caller must fire one afterwards.
     */
    void setRowKeys(List<String> rowKeys) {
        this.rowKeys = rowKeys;
    }

    public void removeColumn(int index) {
        dataSource.removeColumn(index);
    }

    public ComputedColumn getColumn(int i) {
        return dataSource.getColumns().get(i);
    }
}
