/*
 * Serves a heat map whose rows are the matrix rows and whose columns are the sample groups of the
 * selection model, not the individual samples. Each cell is the mean of that row's finite values
 * over the group's samples. Its color comes from a gradient fitted to the mean and standard
 * deviation of all cells. A selection change or a call to setMatrix refits the gradient and then
 * notifies registered listeners. The sample-to-position map is built once, in the constructor,
 * from the matrix column keys.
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
import app.ui.ChangeListenerWrapper;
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

public class HeatMapModel implements TableData<Attributes, AttributeView>, ChangeListenerRegistry {
  private Matrix<Attributes, Sample> matrix;
  private ValueSelectionModel<Sample> selectionModel;
  /**
   * Maps each sample to its column position in the matrix; it is built only at construction, so a
   * matrix passed to setMatrix is read using these same positions.
   */
  private Map<Sample, Integer> columnIndex;
  private Set<ChangeListener> listeners = new HashSet<ChangeListener>();
  private GradientColorMap colorScale;

  /**
   * AttributeView membership changes the cell averages, so the color scale is recomputed with the current
   * end colors before listeners are told.
   */
  private final ChangeListener selectionListener = new ChangeListener() {
    public void stateChanged(ChangeEvent event) {
      rebuildColorScale(colorScale.getMinColor(), colorScale.getMaxColor());
      fireStateChanged();
    }
  };

  public HeatMapModel(Matrix<Attributes, Sample> matrix, ValueSelectionModel<Sample> selectionModel,
      GradientColorMap scale) {
    this.matrix = matrix;
    this.selectionModel = selectionModel;
    this.colorScale = scale;
    // This is built before rebuildColorScale because getValue needs it to find each sample's
    // column.
    this.columnIndex = MapUtils.listToIndexMap(matrix.columnKeys());
    this.selectionModel.addListener(new ChangeListenerWrapper(selectionListener));
    // The passed scale supplies only the end colors here; it is replaced by a scale fitted to the
    // data.
    rebuildColorScale(colorScale.getMinColor(), colorScale.getMaxColor());
  }

  /**
   * A new event is made for each call, with this model as source; listeners sit in a HashSet, so
   * their order isn't fixed and a listener added twice is held once.
   */
  private void fireStateChanged() {
    ChangeEvent event = new ChangeEvent(this);
    for (ChangeListener listener : listeners) {
      listener.stateChanged(event);
    }
  }

  public AttributeView getColumnValue(int columnIndex) {
    return selectionModel.getGroups().get(columnIndex);
  }

  public Attributes getRowValue(int rowIndex) {
    return matrix.rowKeys().get(rowIndex);
  }

  public int getRowCount() {
    return matrix.rowCount();
  }

  public int getColumnCount() {
    return selectionModel.getGroups().size();
  }

  public Color getColor(int rowIndex, int columnIndex) {
    return colorScale.colorFor(getValue(rowIndex, columnIndex));
  }

  /**
   * Non-finite values are skipped and not counted: for example, samples valued 1.0, NaN and 3.0
   * give 4.0 / 2 = 2.0.
   */
  public double getValue(int rowIndex, int columnIndex) {
    AttributeView group = selectionModel.getGroups().get(columnIndex);
    Set<Sample> columns = selectionModel.getGroupMap().get(group);
    int n = 0;
    double total = 0;
    for (Sample column : columns) {
      int sampleIndex = this.columnIndex.get(column);
      double value = matrix.getValue(rowIndex, sampleIndex);
      if (Numbers.isFinite(value)) {
        total += value;
        n++;
      }
    }
    return total / n;
  }

  public void addListener(ChangeListener listener) {
    listeners.add(listener);
  }

  public void removeListener(ChangeListener listener) {
    listeners.remove(listener);
  }

  public List<AttributeView> getColumns() {
    return selectionModel.getGroups();
  }

  public List<Attributes> getRows() {
    return matrix.rowKeys();
  }

  /**
   * The given end colors replace the current ones, and listeners are notified only after the scale
   * is refitted.
   */
  public void setMatrix(Matrix<Attributes, Sample> newMatrix, Color minColor, Color maxColor) {
    this.matrix = newMatrix;
    rebuildColorScale(minColor, maxColor);
    fireStateChanged();
  }

  private void rebuildColorScale(Color minColor, Color maxColor) {
    // Every cell average is computed once into a rows-by-groups array so that the spread of the
    // shown values can be measured.
    double[][] rawMatrix = new double[getRowCount()][getColumnCount()];
    for (int i = 0, l = getRowCount(); i < l; i++) {
      for (int j = 0; j < getColumnCount(); j++) {
        rawMatrix[i][j] = getValue(i, j);
      }
    }

    DenseMatrix<Attributes, AttributeView> m = new DenseMatrix<Attributes, AttributeView>(matrix.rowKeys(),
        getColumns(), rawMatrix);
    DoubleVector vector = new DoubleVector(m);
    // The gradient is centered on the mean of all cell averages and scaled by their standard
    // deviation, the square root of the variance.
    colorScale = new GradientColorMap(minColor, Color.BLACK, maxColor, Color.WHITE, vector.mean,
        Math.sqrt(vector.variance), 2.0);
  }

  public String getTooltip(int rowIndex, int columnIndex) {
    // For a delegating matrix, the tooltip shows the average of the underlying values rather than
    // the values that drive the color.
    double value = (matrix instanceof DelegatingMatrix) ? averageOf(rowIndex, columnIndex)
        : getValue(rowIndex, columnIndex);
    return "<html> " + getColumnValue(columnIndex) + " <br> " + getRowValue(rowIndex) + " <br> "
        + value + " </html>";
  }

  /**
   * Averages the underlying values of the samples that belong to the group shown in the given
   * column.
   */
  private double averageOf(int rowIndex, int columnIndex) {
    // Uses the same loop as getValue but reads getUnderlyingValue, so it relies on getTooltip
    // having checked that the matrix is a DelegatingMatrix.
    DelegatingMatrix matrix = (DelegatingMatrix) this.matrix;
    AttributeView group = selectionModel.getGroups().get(columnIndex);
    Set<Sample> columns = selectionModel.getGroupMap().get(group);
    int n = 0;
    double total = 0;
    for (Sample column : columns) {
      int sampleIndex = this.columnIndex.get(column);
      double value = matrix.getUnderlyingValue(rowIndex, sampleIndex);
      if (Numbers.isFinite(value)) {
        total += value;
        n++;
      }
    }
    return total / n;
  }
}
