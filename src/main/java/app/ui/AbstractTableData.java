/*
 * Default tooltip: an HTML block showing the column value, the row value and the cell value on
 * separate lines.
 */
package app.ui;

public abstract class AbstractTableData<R,C> implements TableData<R,C> {

    @Override
    public String getTooltip(int row, int col){
        return "<html> " + getColumnValue(col) + " <br> " + getRowValue(row) + " <br> " + getValue(row, col) + " </html>";
    }

}
