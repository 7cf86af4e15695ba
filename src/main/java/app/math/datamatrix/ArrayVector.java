/*
 * Vector over a double array and key list supplied by the caller, both kept by reference.
 */
package app.math.datamatrix;

import java.util.List;

/**
 * data buffer backed vector 
 */
public class ArrayVector<T> extends AbstractVector<T> {

    private double[] values;
    private List<T> keys;

    public ArrayVector(double[] values, List<T> keys) {
        this.keys = keys;
        this.values = values;
    }

    @Override
    public double valueAt(int index) {
        // Throws ArrayIndexOutOfBoundsException for an index outside 0..length-1.
        return values[index];
    }

    @Override
    public int size() {
        return values.length;
    }

    @Override
    public List<T> keys() {
        return keys;
    }

    public double[] getValues() {
        // Returns the stored array itself, so writes to it change this vector.
        return values;
    }
}
