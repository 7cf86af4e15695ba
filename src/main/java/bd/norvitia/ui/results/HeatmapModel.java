/*
 * Supplies a heatmap table whose rows are the groups of a value selection model and whose columns
 * are the samples of a matrix. Each cell is the mean of the finite values of that group's member
 * rows. Colours come from a gradient built from the mean and standard deviation of all cell
 * values. The gradient is rebuilt when the selection changes or update installs a new matrix, and
 * registered listeners are then notified. indexMap turns a member attribute into its matrix row
 * position.
 */
package bd.norvitia.ui.results;

import app.math.DoubleVector;
import app.math.datamatrix.DenseMatrix;
import app.math.datamatrix.Matrix;
import app.math.datamatrix.TransformedMatrix;
import app.bratetix.Attributes;
import app.bratetix.AttributeView;
import app.bratetix.ValueSelectionModel;
import app.norvitia.model.Sample;
import app.ui.ChangeListenerAdapter;
import app.ui.TableData;
import app.ui.GradientColorMap;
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

public class HeatmapModel implements TableData<AttributeView, Sample>, ChangeListenerRegistry {
    private Matrix<Attributes, Sample> matrix;
    private ValueSelectionModel<Attributes> selection;
    /**
     * Built once in the constructor from the first matrix's row keys; update does not rebuild it,
     * so a replacement matrix must keep the same row order.
     */
    private Map<Attributes, Integer> indexMap;
    private Set<ChangeListener> listeners = new HashSet<ChangeListener>();
    private GradientColorMap colorMap;
    /**
     * On any selection change, rebuilds the colour map with the current end colours so colours
     * track the new groups, then notifies listeners.
     */
    private final ChangeListener modelListener = new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent event) {
            recomputeColors(colorMap.getMinColor(), colorMap.getMaxColor());
            fireChange();
        }
    };

    public HeatmapModel(Matrix<Attributes, Sample> matrix, ValueSelectionModel<Attributes> selection, GradientColorMap colorMap) {
        this.matrix = matrix;
        this.selection = selection;
        this.colorMap = colorMap;
        indexMap = MapUtils.listToIndexMap(matrix.rowKeys());
        this.selection.addListener(new ChangeListenerAdapter(modelListener));
        // The colour map passed in supplies only its end colours here and is then replaced by one
        // fitted to the data.
        recomputeColors(this.colorMap.getMinColor(), this.colorMap.getMaxColor());
    }

    private void fireChange() {
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener listener : listeners) {
            listener.stateChanged(event);
        }
    }


    @Override
    public Sample getColumnValue(int column) {
        return matrix.columnKeys().get(column);
    }

    @Override
    public AttributeView getRowValue(int row) {
        return selection.getGroups().get(row);
    }

    @Override
    public int getRowCount() {
        return selection.getGroups().size();
    }

    @Override
    public int getColumnCount() {
        return matrix.columnCount();
    }

    @Override
    public Color getColor(int row, int column) {
        double val = getValue(row, column);
        return colorMap.colorFor(val);
    }


    /** Mean of the finite values of all rows belonging to the group at the given row. */
    @Override
    public double getValue(int row, int column) {
        AttributeView group = selection.getGroups().get(row);
        Set<Attributes> members = 
                selection.getGroupMap().get(group);
        int n = 0;
        double total = 0;

        for (Attributes member : members) {
            // Every member must be a key of indexMap; otherwise unboxing the null lookup throws.
            int i = indexMap.get(member);
            double v = matrix.getValue(i, column);
            if (Numbers.isFinite(v)) {
                total += v;
                n++;
            }
        }
        // With no finite member values, n stays 0 and the result is NaN (0.0 / 0), which colorFor
        // then receives.
        return total / n;
    }


    @Override
    public void addListener(ChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(ChangeListener listener) {
        listeners.remove(listener);
    }


    @Override
    public List<Sample> getColumns() {
        return matrix.columnKeys();
    }

    public List<AttributeView> getRows() {
        return selection.getGroups();
    }

    /**
     * Replaces the matrix and rebuilds colours from the given end colours rather than the current
     * ones.
     */
    public void update(Matrix<Attributes, Sample> matrix, Color minColor, Color maxColor) {
        this.matrix = matrix;
        recomputeColors(minColor, maxColor);
        fireChange();
    }

    private void recomputeColors(Color minColor, Color maxColor) {
        // Evaluates every cell once through getValue, so the cost is rows times columns times
        // group size.
        double[][] v = new double[getRowCount()][getColumnCount()];
        for (int c = 0, n = getColumnCount(); c < n; c++) {
            for (int r = 0; r < getRowCount(); r++) {
                v[r][c] = getValue(r, c);
            }
        }
        DenseMatrix e = new DenseMatrix<AttributeView, Sample>(getRows(), matrix.columnKeys(), v);
        DoubleVector s = new DoubleVector(e);

        // The gradient is parameterised by the mean and the square root of the variance of all
        // cell values, so it follows the current data.
        colorMap = new GradientColorMap(minColor, Color.BLACK, maxColor, Color.WHITE, s.mean, Math.sqrt(s.variance), 2.0);
    }

    @Override
    public String getTooltip(int row, int column) {
        // For a TransformedMatrix, the tooltip shows the mean of the untransformed values while
        // the cell colour uses the transformed ones.
        double value = matrix instanceof TransformedMatrix ?
                getAverageOfRows(row, column) : getValue(row, column);

        // The HTML tooltip shows the sample, the group and the value on three lines.
        return "<html> " + getColumnValue(column) + " <br> " + getRowValue(row) + " <br> " + value + " </html>";
    }

    /**
     * Same averaging as getValue, but reads the underlying values; it is also NaN when none are
     * finite.
     */
    private double getAverageOfRows(int row, int column) {
        AttributeView group = selection.getGroups().get(row);
        Set<Attributes> members =
                selection.getGroupMap().get(group);
        int n = 0;
        double total = 0;

        for (Attributes member : members) {
            int i = indexMap.get(member);
            double v = ((TransformedMatrix) matrix).getUnderlyingValue(i, column);
            if (Numbers.isFinite(v)) {
                total += v;
                n++;
            }
        }

        return total/n;
    }



}
