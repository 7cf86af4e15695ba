/*
 * Static helpers over Vector and Matrix: means and correlation that skip non-finite values,
 * copying of vectors into arrays and lists, lookup of key positions, and distance calculations.
 * The distance-matrix builders fill a lower triangle one pair at a time. They report progress to
 * an InputField and stop with UiException once that field is editable.
 */
package app.math.datamatrix;

import app.math.clustering.DistanceMetric;
import app.ui.InputField;
import app.ui.UiException;
import app.util.IntArrayList2;
import app.util.Numbers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static java.lang.Math.sqrt;

public class VectorMath {

    public static double meanOfFinite(Vector vec) {
        double total = 0;
        int count = 0;
        for (int i = 0; i < vec.size(); i++) {
            double val = vec.valueAt(i);
            if (Numbers.isFinite(val)) {
                total += val;
                count++;
            }
        }
        if (count == 0) {
            // When no value is finite, the result is NaN rather than 0.
            return Double.NaN;
        } else {
            return total / (double) count;
        }
    }

    /**
     * Pearson correlation over the positions where both vectors are finite; vector2 must be at
     * least as long as vector1.
     */
    public static double correlation(Vector vector1, Vector vector2) {
        double mean1 = 0;
        double mean2 = 0;
        int count = 0;
        boolean hasMissing = false;
        for (int i = 0; i < vector1.size(); i++) {
            double v1 = vector1.valueAt(i);
            double v2 = vector2.valueAt(i);
            boolean finite1 = Numbers.isFinite(v1);
            boolean finite2 = Numbers.isFinite(v2);
            if (finite1 && finite2) {
                mean1 += v1;
                mean2 += v2;
                count++;
            } else if (finite1 || finite2) {
                hasMissing = true;
            }
        }
        if (count == 0) {
            // With no usable pair, the result is 0 if any position was missing in one vector, and
            // 1 if the vectors are empty or every position was non-finite in both.
            if (hasMissing)
                return 0;
            else
                return 1;
        }
        mean1 /= count;
        mean2 /= count;
        double d1 = 0;
        double d2 = 0;
        double sdd = 0;
        for (int i = 0; i < vector1.size(); i++) {
            double v1 = vector1.valueAt(i);
            double v2 = vector2.valueAt(i);
            if (Numbers.isFinite(v1) && Numbers.isFinite(v2)) {
                // The sign of mean minus value cancels in the product, so sdd keeps the usual
                // sign.
                double dd1 = mean1 - v1;
                d1 += dd1 * dd1;
                double dd2 = mean2 - v2;
                d2 += dd2 * dd2;
                sdd += dd1 * dd2;
            }
        }
        // Two constant vectors count as perfectly correlated and a single constant vector as
        // uncorrelated, which avoids dividing by zero.
        if (d1 == 0 && d2 == 0) {
            return 1;
        } else if (d1 == 0 || d2 == 0) {
            return 0;
        }
        double sd1 = sqrt(d1 / count);
        double sd2 = sqrt(d2 / count);
        double u = sdd / count;
        // Example: [1, 2, 3] and [2, 4, 6] give d1 = 2, d2 = 8 and sdd = 4; u is 4/3 and sd1 times
        // sd2 is 4/3, so the result is 1.
        return u / (sd1 * sd2);
    }

    public static double[] toDoubleArray(Vector v) {
        double[] out = new double[v.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = v.valueAt(i);
        }
        return out;
    }

    public static <R, C> List<Vector<C>> toRowVectors(Matrix<R, C> matrix) {
        List<Vector<C>> out = new ArrayList<>(matrix.rowCount());
        for (int i = 0; i < matrix.rowCount(); i++) {
            out.add(matrix.getRow(i));
        }
        return out;
    }

    public static <R, C> List<Vector<R>> toColumnVectors(Matrix<R, C> matrix) {
        List<Vector<R>> out = new ArrayList<>(matrix.columnCount());
        for (int i = 0; i < matrix.columnCount(); i++) {
            out.add(matrix.getColumn(i));
        }
        return out;
    }

    /*
     * find indices of keys
     */
    public static <T> IntArrayList2 indicesOf(List<T> keys, Set<T> selected) {
        IntArrayList2 indices = new IntArrayList2();
        for (int i = 0; i < keys.size(); i++) {
            // Positions come out in ascending order, and a key repeated in keys adds each of its
            // positions.
            if (selected.contains(keys.get(i))) {
                indices.append(i);
            }
        }
        return indices;
    }

    public static double euclideanDistance(Vector vec1, Vector vec2) {
        int s = vec1.size();
        assert s == vec2.size();
        double d = 0;
        double c = 0;
        for (int i = 0; i < s; i++) {
            double v1 = vec1.valueAt(i);
            double v2 = vec2.valueAt(i);
            if (Numbers.isFinite(v1) && Numbers.isFinite(v2)) {
                double dd = v1 - v2;
                d += dd * dd;
                c++;
            }
        }
        // Takes the root of the summed squared differences over pairs finite in both, scaled by
        // size over that pair count; for example, size 4 with differences 3 and 4 on two finite
        // pairs gives 4 * 5 / 2 = 10.
        return s * sqrt(d) / c;
    }

    public static <T> double[][] distanceMatrix(List<Vector<T>> vectors, InputField field) throws UiException {
        int n = vectors.size();
        // Lower triangle: row i holds the distances to vectors 0..i-1, so row 0 is empty and
        // distances[i][j] needs j < i.
        double[][] distances = new double[n][];
        // Total pair count, for example 6 for n = 4, so the progress after the third pair is 0.5.
        double finaln = n * (n - 1) / 2d;
        int count = 0;
        for (int i = 0; i < n; i++) {
            distances[i] = new double[i];
            for (int j = 0; j < i; j++) {
                // The field is checked before every pair, so the build stops between distances.
                if (field.isEditable()) throw new UiException();
                distances[i][j] = VectorMath.euclideanDistance(vectors.get(i), vectors.get(j));
                count++;
                field.setValue(count / finaln);
            }
        }
        return distances;
    }

    public static <T> double[][] distanceMatrixWithMetric(List<Vector<T>> vectors, DistanceMetric metric, InputField field)
            throws UiException {
        int n = vectors.size();
        double[][] distances = new double[n][];
        double finaln = n * (n - 1) / 2d;
        int count = 0;
        for (int i = 0; i < n; i++) {
            // Same lower-triangle layout and progress reporting as distanceMatrix, with the
            // supplied metric in place of euclideanDistance.
            distances[i] = new double[i];
            for (int j = 0; j < i; j++) {
                if (field.isEditable()) throw new UiException();
                distances[i][j] = metric.distance(vectors.get(i), vectors.get(j));
                count++;
                field.setValue(count / finaln);
            }
        }
        return distances;
    }


    public static <T> double[] distancesTo(List<Vector<T>> vectors, Vector<T> vector, DistanceMetric metric) {
        double[] distances = new double[vectors.size()];
        for (int i = 0; i < distances.length; i++) {
            // The distance is called with the list element first and the query vector second.
            distances[i] = metric.distance(vectors.get(i), vector);
        }
        return distances;
    }

}
