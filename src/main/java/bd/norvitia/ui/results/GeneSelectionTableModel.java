/*
 * Swing table model that shows a matrix as a checkbox column, a row-key column, then one Double
 * column per matrix column. A boolean array tracks which rows are checked, parallel to the matrix
 * rows. A counter of checked rows drives the shared action: it is enabled when the first row is
 * checked and disabled when the last is unchecked. Swapping data is two calls: setData snapshots
 * the checked row keys, then reset(true) rebuilds the array and rechecks rows whose keys reappear.
 */
package bd.norvitia.ui.results;

import app.math.datamatrix.Matrix;
import app.norvitia.model.Sample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.swing.Action;
import javax.swing.table.AbstractTableModel;

public class GeneSelectionTableModel extends AbstractTableModel {
    
    public static final String GENE_SYMBOL_COLUMN = "Gene Symbol";

    public static final String PROBES_COLUMN = "Probes";
    /**
     * One flag per matrix row; its length must equal data.rowCount(), so reset must run after
     * setData before the table reads cells.
     */
    boolean[] selected;
    int selectedCount;
    private Matrix<String, Sample> data;
    private Action toggleAction;
    private HashSet<String> previouslySelected;

    public GeneSelectionTableModel(Matrix<String, Sample> data, Action toggleAction){
        
        this.data = data;
        this.toggleAction = toggleAction;
        reset(false);
    }

    public void setData(Matrix<String, Sample> data) {
        
        // remember the selected row keys so reset(true) can restore them
        if (this.data != null) {
            previouslySelected = new HashSet<String>(this.data.rowCount() * 2);
            for (int i=0; i < selected.length; i++) {
                // Keys are read from the outgoing matrix, since the index only means something
                // against the data the flags were built for.
                if (selected[i]) previouslySelected.add(this.data.rowKeys().get(i));
            }
        }
        this.data = data;
    }

    public int getRowCount() {
        return data.rowCount();
    }

    public Class getColumnClass(int columnIndex){
        return columnIndex == 0 ? Boolean.class : columnIndex == 1 ? String.class : Double.class;
    }

    public int getColumnCount(){
        // Two fixed columns come before the matrix columns, so 3 samples give 5 columns and table
        // column 4 reads matrix column 2.
        return data.columnCount() + 2;
    }

    public String getColumnName(int column){
        return column == 0 ? "" : column == 1 ? PROBES_COLUMN : data.columnKeys().get(column - 2).getLabel();
        
    }

    public boolean isCellEditable(int row, int col){
        return col == 0;
    }

    public Object getValueAt(int row, int col){ 
        
        if (row < 0 || row >= getRowCount() || col < 0 || col >= getColumnCount()){
            return null;
        }
        
        return col == 0 ? selected[row] :
               col == 1 ? data.rowKeys().get(row) :  
               data.getValue(row, col-2);
    }
    
    public void setValueAt(Object value, int row, int col){
        if (col == 0) {
            boolean sel = (Boolean) value;
            selected[row] = sel;
            if (sel){
                selectedCount ++;
                // Only the change from zero to one checked row enables the action.
                if (selectedCount == 1) toggleAction.setEnabled(true);
            } else {
                selectedCount--;
                if (selectedCount == 0) {
                    toggleAction.setEnabled(false);
                }
            }
            fireTableCellUpdated(row, col);
        }
    }

    public void setSelectedRows(int[] rowsToSelect) {
        Arrays.fill(selected, Boolean.FALSE);
        for (int i : rowsToSelect) {
            selected[i] = true;
        }
        selectedCount = rowsToSelect.length;
        fireTableDataChanged();
    }
    
    public List<Integer> getSelectedRows(){
        List l = new ArrayList();
        for (int i=0; i < selected.length; i++){
            if (selected[i]) l.add(i);
        }
        return l;
    }
    
    public void reset(boolean preserveSelections) {
        System.err.println("Reset - " + data.rowCount());
        selected = new boolean[data.rowCount()];
        if (preserveSelections && previouslySelected != null) {
            selectedCount = 0;
            for (int i=0; i < selected.length; i++) {
                // Rows are matched by key rather than index, so selections survive reordering or
                // removal of rows.
                if (previouslySelected.contains(data.rowKeys().get(i))) {
                    selected[i] = true;
                    selectedCount++;
                }
            }
        } else {
            // With no snapshot to restore, every row starts checked.
            Arrays.fill(selected, Boolean.TRUE);
            selectedCount = selected.length;
        }
        // The snapshot is used once, so a later reset(true) without a new setData checks every
        // row.
        previouslySelected = null;
    }
}
