/*
 * Presents a double matrix as labelled table data for a heat map, turning each cell value into a
 * colour through the supplied ColorMap. The transposed flag picks the indexing: true, the default
 * of the shorter constructor, reads values[row][col], while false reads values[col][row]. The
 * listener methods do nothing, so no change events are ever sent.
 */
package app.stream;

import app.ui.AbstractTableData;
import app.ui.ColorMap;

import java.awt.Color;
import java.util.List;

import javax.swing.event.ChangeListener;

public class HeatMapModel extends AbstractTableData<String,String> {
	double[][] values;
	List<String> rowLabels, columnLabels;
	ColorMap colorMap; 
	boolean transposed;
	public HeatMapModel(double[][] values, List<String> rowLabels, List<String> columnLabels, ColorMap colorMap) {this(values, rowLabels, columnLabels, colorMap, true);}
	public HeatMapModel(double[][] values, List<String> rowLabels, List<String> columnLabels, ColorMap colorMap, boolean transposed) {
		this.values=values;
		this.rowLabels=rowLabels;
		this.columnLabels=columnLabels;
		this.colorMap=colorMap;
		this.transposed=transposed;
	}

	/**
	 * Both counts read values[0], so an empty outer array throws here; with a 3x5 array and
	 * transposed false, this gives 5 rows and 3 columns.
	 */
	@Override public int getRowCount() {return transposed ? values.length : values[0].length; }
	@Override public int getColumnCount() {return transposed ? values[0].length : values.length;}
	@Override public Color getColor(int row, int col) {
		return colorMap.colorFor(getValue(row, col));
	}
	@Override
	public double getValue(int row, int col) {
		// The swap here must match the swap in the row and column counts, or valid indices would
		// overrun the array.
		return transposed ? values[row][col] : values[col][row];
	}
	@Override
	public String getColumnValue(int index) {return columnLabels.get(index);}
	@Override
	public String getRowValue(int index) {return rowLabels.get(index);}
	@Override public void addListener(ChangeListener changeListener) {}
	@Override public void removeListener(ChangeListener changeListener) { }
	@Override
	public List<String> getColumns() {return columnLabels;}
	@Override
	public List<String> getRows() {return rowLabels;}
}
