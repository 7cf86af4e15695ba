/*
 * Presents four table models as one wide table whose rows all come from the selection model. The
 * columns are, in order: the first two selection columns, the results columns (with the gene
 * symbol column moved to the front of that block), the expression columns, the computed columns,
 * and then the remaining selection columns. Each accessor subtracts block widths from the incoming
 * index to reach the owning model. Changes in any sub-model are passed on to this model's own
 * listeners.
 */
package bd.norvitia.ui.results;

import app.ui.table.WeakTableModelListener;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * A table model that combines the columns of the selection table model, the results table model
 * and two further table models.
 */
public class CombinedTableModel extends AbstractTableModel {
    private GeneSelectionTableModel leftModel;
    private ResultsTableModel resultsModel;
    private ExpressionTableModel rightModel;
    private ComputedColumnsTableModel extraModel;
    /**
     * Position of the gene symbol column in the results model, looked up once at construction; -1
     * when that column is absent.
     */
    private int geneSymbolColumn;
    // kept as a field so the weakly referenced listener stays alive as long as this model
    private TableModelListener modelListener;

    public CombinedTableModel(GeneSelectionTableModel leftModel,ResultsTableModel resultsModel,
                              ExpressionTableModel rightTableModel,ComputedColumnsTableModel extraModel) {
        this.leftModel=leftModel;
        this.resultsModel=resultsModel;
        this.rightModel=rightTableModel;
        this.extraModel=extraModel;
        geneSymbolColumn=resultsModel.indexOfColumn("Gene Symbol");

        modelListener=new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                // A first row of -1 (TableModelEvent.HEADER_ROW) means the columns may have
                // changed, so it becomes a structure change; any other event is passed on as it
                // is, with the sub-model's own numbering.
                if (e.getFirstRow()==-1) fireTableStructureChanged(); else fireTableChanged(e);
            }
        };
        TableModelListener weakListener=new WeakTableModelListener(modelListener);
        leftModel.addTableModelListener(weakListener);
        resultsModel.addTableModelListener(weakListener);
        rightTableModel.addTableModelListener(weakListener);
        extraModel.addTableModelListener(weakListener);
    }

    public int getRowCount() {
        // The selection model sets the row count; other models may have fewer rows, which the
        // accessors below handle for the results block.
        return leftModel.getRowCount(); }

    public int getColumnCount() {
        return leftModel.getColumnCount()+resultsModel.getColumnCount()+rightModel.getColumnCount()+extraModel.getColumnCount();
    }

    public Class getColumnClass(int columnIndex) {
        // column 0 is the check box column.
        if (columnIndex==0) return Boolean.class;
        // Columns 1 through 1+results+expression all give String; computed columns use their own
        // class, and anything later maps back to selection column index+2.
        columnIndex-=2;

        columnIndex-=rightModel.getColumnCount()+resultsModel.getColumnCount();
        if (columnIndex<0)
            return String.class;
        if (columnIndex<extraModel.getColumnCount())
            return extraModel.getColumnClass(columnIndex);

        columnIndex-=extraModel.getColumnCount();
        return leftModel.getColumnClass(columnIndex+2);
    }

    public String getColumnName(int columnIndex) {
        if (columnIndex==0||columnIndex==1)
            return leftModel.getColumnName(columnIndex); 
        columnIndex-=2;

        if (columnIndex==0&&geneSymbolColumn!=-1)
            return "Gene Symbol";
        // Skips the gene symbol column: offsets are shifted down by one, and those at or past the
        // symbol position are shifted back up. For example, with results [A, Gene Symbol, B],
        // offset 0 is Gene Symbol, 1 is A and 2 is B. With no symbol column (-1), the two shifts
        // cancel out.
        if (columnIndex<resultsModel.getColumnCount()) {
            columnIndex-=1;
            if (columnIndex<geneSymbolColumn)
                return resultsModel.getColumnName(columnIndex);
            return resultsModel.getColumnName(columnIndex+1);
        }

        if (columnIndex<rightModel.getColumnCount()+resultsModel.getColumnCount())
        return rightModel.getColumnName(columnIndex-resultsModel.getColumnCount());

        if (columnIndex<extraModel.getColumnCount()+rightModel.getColumnCount()+resultsModel.getColumnCount())
            return extraModel.getColumnName(columnIndex-rightModel.getColumnCount()-resultsModel.getColumnCount());

        // The tail maps back to selection columns from index 2 onward.
        return leftModel.getColumnName(columnIndex+2-(extraModel.getColumnCount()+rightModel.getColumnCount()+resultsModel.getColumnCount()));
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        if (columnIndex==0||columnIndex==1) return leftModel.getValueAt(rowIndex,columnIndex);
        columnIndex-=2;
        if (columnIndex==0&&geneSymbolColumn!=-1) return rowIndex<resultsModel.getRowCount()?resultsModel.getValueAt(rowIndex,geneSymbolColumn):"";

        if (columnIndex<resultsModel.getColumnCount()) {
            // Rows past the end of the results model show an empty string instead of raising an
            // exception.
            if (rowIndex>=resultsModel.getRowCount())
                return "";
            columnIndex-=1;

            if (columnIndex<geneSymbolColumn)
                return resultsModel.getValueAt(rowIndex,columnIndex);
            return resultsModel.getValueAt(rowIndex,columnIndex+1);
        }

        if (columnIndex<rightModel.getColumnCount()+resultsModel.getColumnCount())
        return rightModel.getValueAt(rowIndex,columnIndex-resultsModel.getColumnCount());

        if (columnIndex<extraModel.getColumnCount()+rightModel.getColumnCount()+resultsModel.getColumnCount())
            return extraModel.getValueAt(rowIndex,columnIndex-rightModel.getColumnCount()-resultsModel.getColumnCount());

        return leftModel.getValueAt(rowIndex,columnIndex+2-(extraModel.getColumnCount()+rightModel.getColumnCount()+resultsModel.getColumnCount()));
    }

    /**
     * Only column 0, the check box, can be edited; setValueAt rejects any other column with
     * IllegalArgumentException.
     */
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // only left table model can be edited.
        return columnIndex==0;
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        if (columnIndex!=0) throw new IllegalArgumentException("col="+columnIndex);
        leftModel.setValueAt(aValue,rowIndex,columnIndex);
    }

    public boolean isSelectedColumn(int columnIndex) {
        // Expression columns start at 2+results count; the cluster flag divides them into selected
        // and unselected.
        int tempIndex=columnIndex-(2+resultsModel.getColumnCount());
        if (tempIndex<0||tempIndex>=rightModel.getColumnCount()) return false;
        return rightModel.isClusterColumn(tempIndex);
    }

    public boolean isUnselectedColumn(int columnIndex) {
        int tempIndex=columnIndex-(2+resultsModel.getColumnCount());
        if (tempIndex<0||tempIndex>=rightModel.getColumnCount()) return false;
        return !rightModel.isClusterColumn(tempIndex);
    }

    public boolean isExtraColumn(int columnIndex) {
        // Computed columns start after the expression block; isRightColumn below runs this same
        // test.
        int tempIndex=columnIndex-(2+resultsModel.getColumnCount()+rightModel.getColumnCount());
        return tempIndex>=0&&tempIndex<extraModel.getColumnCount();
    }

    public int toExtraIndex(int columnIndex) {
        return columnIndex-(2+resultsModel.getColumnCount()+rightModel.getColumnCount());
    }

    public boolean isRightColumn(int columnIndex) {
        int tempIndex= columnIndex-(2+rightModel.getColumnCount()+resultsModel.getColumnCount());
        return tempIndex>=0&&tempIndex<extraModel.getColumnCount();
    }

    public void removeColumn(int columnIndex) {
        // Indexes in the expression block are removed from the expression model; later indexes go
        // to the computed model, rebased past the expression columns.
        int tempIndex=columnIndex-(2+resultsModel.getColumnCount());
        if (tempIndex<rightModel.getColumnCount())
            rightModel.removeColumn(tempIndex);
        else
            extraModel.removeColumn(tempIndex-rightModel.getColumnCount());
    }
}
