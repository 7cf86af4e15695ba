/*
 * Adapts a keyed Matrix to the TableData view. Row and column indexes map to the matrix's key
 * lists, and cell values are read directly. Cell colours come from passing each value through the
 * ColorMap. setModel swaps the matrix and the colour map together and notifies registered change
 * listeners so that views can refresh.
 */
package app.ui;

import app.math.datamatrix.DelegatingMatrix;
import app.math.datamatrix.Matrix;
import app.util.ChangeListenerRegistry;

import java.awt.Color;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MatrixTableData<R, C> implements TableData<R, C>, ChangeListenerRegistry{
	Matrix<R, C> matrix;
	ColorMap colorMap;
	private Set<ChangeListener> changeListeners;

	public MatrixTableData(Matrix<R, C> matrix, ColorMap palette){
		this.matrix = matrix;
		this.colorMap = palette;
		changeListeners = new HashSet<>();
	}

	private void fireStateChanged(){
		ChangeEvent ev = new ChangeEvent(this);
		for (ChangeListener l : changeListeners)
			l.stateChanged(ev);
	}

	@Override
	public C getColumnValue(int index){
		// Indexes into the matrix's column key list, so an out-of-range index fails in that list.
		return matrix.columnKeys().get(index);
	}

	@Override
	public R getRowValue(int index){
		return matrix.rowKeys().get(index);
	}

	@Override
	public int getRowCount(){
		return matrix.rowCount();
	}

	@Override
	public int getColumnCount(){
		return matrix.columnCount();
	}

	@Override
	public Color getColor(int rowIndex, int columnIndex){
		// The colour is derived from the same value that getValue returns.
		return colorMap.colorFor(matrix.getValue(rowIndex, columnIndex));
	}

	@Override
	public double getValue(int rowIndex, int columnIndex){
		return matrix.getValue(rowIndex, columnIndex);
	}

	@Override
	public void addListener(ChangeListener l){
		changeListeners.add(l);
	}

	@Override
	public void removeListener(ChangeListener l){
		changeListeners.remove(l);
	}

	@Override
	public List<C> getColumns(){
		return matrix.columnKeys();
	}

	@Override
	public List<R> getRows(){
		return matrix.rowKeys();
	}
	
	@Override
	public String getTooltip(int row, int column){
		double v = matrix.getValue(row, column);
		// For a DelegatingMatrix the tooltip reports getUnderlyingValue instead of the value used
		// for colouring.
		if (matrix instanceof DelegatingMatrix)
			v = ((DelegatingMatrix) matrix).getUnderlyingValue(row, column);
		// Renders three HTML lines: the column key, the row key, then the number.
		return "<html> " + getColumnValue(column) + " <br> " + getRowValue(row) + 
				" <br> " + v + " </html>"; 
	}

	public void setModel(Matrix<R, C> matrix, ColorMap cm){
		this.matrix = matrix;
		colorMap = cm;
		// Listeners are notified after both fields are set, so they read a matching matrix and
		// colour map.
		fireStateChanged();
	}
}
