/*
 * Averages a pair-wise matrix of Attributes against Sample entries into a smaller table whose rows
 * and columns are the groups of two selection models, and colors each cell from a gradient fitted
 * to all those averages. getValue computes each cell mean on demand from the group members'
 * positions in the underlying matrix. Whenever either selection model changes, or setMatrix
 * supplies a new matrix, the palette is rebuilt over every cell before registered listeners are
 * told, so getColor reads a palette built from the current groups.
 */
package bd.norvitia.ui.results;

import app.math.DoubleVector;
import app.math.datamatrix.DelegatingMatrix;
import app.math.datamatrix.DenseMatrix;
import app.math.datamatrix.Matrix;
import app.bratetix.Attributes;
import app.bratetix.AttributeView;
import app.bratetix.ValueSelectionModel;
import app.norvitia.model.Sample;
import app.ui.ChangeListenerAdapter;
import app.ui.GradientColorMap;
import app.ui.TableData;
import app.util.ChangeListenerRegistry;
import app.util.MapUtils;
import app.util.Numbers;

import java.awt.Color;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DistanceMatrixModel implements TableData<AttributeView, AttributeView>, ChangeListenerRegistry {
  private Matrix<Attributes, Sample> matrix;
  private ValueSelectionModel<Attributes> rowSet; // rows in the final distance matrix
  private ValueSelectionModel<Sample> columnSet; // columns in the final distance matrix
  private Map<Attributes, Integer> rowIndex; // rowKey to row num
  private Map<Sample, Integer> colIndex; // colKey to col num
  /**
   * Being a HashSet, adding the same listener twice registers it once, and notification order is
   * not defined.
   */
  private Set<ChangeListener> listeners = new HashSet<ChangeListener>();
  private GradientColorMap colorMap;

  public DistanceMatrixModel(Matrix<Attributes, Sample> matrix, ValueSelectionModel<Attributes> rowSet, ValueSelectionModel<Sample> columnSet, GradientColorMap colorMap) {
    this.matrix = matrix;
    this.rowSet = rowSet;
    this.columnSet = columnSet;
    this.colorMap = colorMap;

    // Both index maps are built once from this matrix's keys; setMatrix keeps them, so a
    // replacement matrix must list its keys in the same order.
    rowIndex = MapUtils.listToIndexMap(matrix.rowKeys());
    colIndex = MapUtils.listToIndexMap(matrix.columnKeys());
    new ChangeListenerAdapter(changeHandler);
    // changeHandler is a field initializer, which runs before the constructor body, so it is
    // already non-null here.
    this.rowSet.addListener(new ChangeListenerAdapter(changeHandler));
    this.columnSet.addListener(new ChangeListenerAdapter(changeHandler));
    // This must follow the assignment of both selection models because it calls getRowCount and
    // getValue. The colorMap argument only supplies the two end colors and is then replaced.
    buildPalette(this.colorMap.getMinColor(), this.colorMap.getMaxColor());
  }

  private final ChangeListener changeHandler = new ChangeListener () {
    @Override
    public void stateChanged(ChangeEvent e) {
      // AttributeView changes alter every cell mean, so the palette is rebuilt before listeners repaint;
      // colors come from the current map.
      buildPalette(colorMap.getMinColor(), colorMap.getMaxColor());
      fireStateChanged();
    }
  };

  private void fireStateChanged() {
    ChangeEvent e = new ChangeEvent(this);
    for (ChangeListener l : listeners) {
      l.stateChanged(e);
    }
  }

  @Override
  public int getRowCount() {
    return rowSet.getGroups().size();
  }

  @Override
  public int getColumnCount() {
    return columnSet.getGroups().size();
  }

  @Override
  public AttributeView getRowValue(int i) {
    return rowSet.getGroups().get(i);
  }

  @Override
  public AttributeView getColumnValue(int i) {
    return columnSet.getGroups().get(i);
  }

  @Override
  public List<AttributeView> getRows() {
    return rowSet.getGroups();
  }

  @Override
  public List<AttributeView> getColumns() {
    return columnSet.getGroups();
  }

  @Override
  public Color getColor(int row, int column) {
    return colorMap.colorFor(getValue(row, column));
  }

  @Override
  public void addListener(ChangeListener l) {
    listeners.add(l);
  }

  @Override
  public void removeListener(ChangeListener l) {
    listeners.remove(l);
  }

  @Override
  public double getValue(int row, int column) {
    // Averages the entries for every row member paired with every column member, skipping values
    // Numbers.isFinite rejects. Example: row group {a,b} and column group {x} with entries 2.0 and
    // NaN give a total of 2.0 over 1 valid element, so 2.0. If no entry is finite the result is
    // 0/0, which is NaN.
    AttributeView rowKey = rowSet.getGroups().get(row);
    Set<Attributes> rowGroup = rowSet.getGroupMap().get(rowKey);
    AttributeView colKey = columnSet.getGroups().get(column);
    Set<? extends Attributes> colGroup = columnSet.getGroupMap().get(colKey);
    int validelements = 0;
    double total = 0d;
    for (Attributes rowObject : rowGroup) {
      // A group member absent from the matrix keys makes get return null, and unboxing it throws
      // NullPointerException.
      int mrow = rowIndex.get(rowObject);
      for (Attributes colObject: colGroup) {
        int mcol = colIndex.get(colObject);
        double vvv = matrix.getValue(mrow, mcol);
        if (Numbers.isFinite(vvv)) {
          total += vvv;
          validelements += 1;
        }
      }
    }
    return total / validelements;
  }

  // This also rebuilds the color map.
  public void setMatrix (Matrix<Attributes, Sample> matrix, final Color minColor, final Color maxColor) {
    // The matrix is assigned before buildPalette because the palette is computed through getValue
    // on the current matrix.
    this.matrix = matrix;
    buildPalette(minColor, maxColor);
    fireStateChanged();
  }

  private void buildPalette(final Color minColor, final Color maxColor) {
    // Fills a rows-by-columns grid with every cell mean, so the gradient reflects all the cells
    // that are currently visible.
    double[][] distances = new double[getRowCount()][getColumnCount()];
    for (int col = 0, cols = getColumnCount(); col < cols; col++) {
      for (int row = 0; row < getRowCount(); row++) {
        distances[row][col] = getValue(row, col);
      }
    }
    DenseMatrix distanceMatrix = new DenseMatrix<>(getRows(), getColumns(), distances);
    DoubleVector dv = new DoubleVector(distanceMatrix);
    // The mean and standard deviation of all cell means are passed, fitting the gradient to the
    // current spread of values.
    colorMap = new GradientColorMap(minColor, Color.black, maxColor, Color.white, dv.mean, Math.sqrt(dv.variance), 2.0);

  }

  @Override
  public String getTooltip(int row, int column) {
    double value;
    // For a DelegatingMatrix, the tooltip averages getUnderlyingValue entries instead of the
    // displayed ones, so its number can differ from the value behind the cell color.
    if (matrix instanceof DelegatingMatrix) {
      value = lookupDistance(row, column);
    } else {
      value = getValue(row, column);
    }
    return "<html> " + getColumnValue(column) + " <br> " + getRowValue(row) + " <br> " + value + " </html>";
  }

  private double lookupDistance(int row, int column) {
    AttributeView rowKey = rowSet.getGroups().get(row);
    Set<Attributes> rowGroup = rowSet.getGroupMap().get(rowKey);
    AttributeView colKey = columnSet.getGroups().get(column);
    Set<? extends Attributes> colGroup = columnSet.getGroupMap().get(colKey);
    int validelements = 0;
    double total = 0d;
    for (Attributes rowObject : rowGroup) {
      int mrow = rowIndex.get(rowObject);
      for (Attributes colObject: colGroup) {
        int mcol = colIndex.get(colObject);
        // This is only reached from getTooltip after its instanceof check, so the cast holds.
        double vvv = ((DelegatingMatrix<Attributes, Sample>) matrix).getUnderlyingValue(mrow, mcol);
        if (Numbers.isFinite(vvv)) {
          total += vvv;
          validelements += 1;
        }
      }
    }
    return total / validelements;
  }
}
