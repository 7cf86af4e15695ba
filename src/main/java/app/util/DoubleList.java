/*
 * Keeps doubles in a primitive array plus a count of used slots, and exposes them both as a
 * List<Double> and through primitive accessors. appendValue and add grow the array geometrically
 * when it is full. After lock(), appendValue and setValue throw IllegalStateException. trimToSize,
 * getData and copyData give access to the backing storage.
 */
package app.util;

import java.util.AbstractList;
import java.util.Collection;

/*
 * similar functionality to ArrayList<Double>
 * 
 * more efficient though - backed by primitive type double 
 * and grows geometrically when capacity limit reached  
 *  
 */
public final class DoubleList extends AbstractList<Double> {
    /**
     * Slots at index count and above are spare capacity, and getData returns them along with the
     * elements.
     */
    private double[] data;
    private int count;
    private boolean locked = false;;
    public DoubleList() {
        this(5);
    }

    public DoubleList(Collection<Double> init) {
        this(init.size());
        for (double value : init) {
            appendValue(value);
        }
    }

    /**
     * A capacity of zero is allowed, because grow turns length 0 into length 1.
     */
    public DoubleList(int initialCapacity) {
        count = 0;
        data = new double[initialCapacity];;
    }
    
    public Double set(int index, Double value) {        
        double oldValue = data[index];
        data[index] = value;
        return oldValue;
    }

    /** Construct list backed by existing array */
    public DoubleList(double[] fixedSizeData) {
        // The array is used directly, and every slot counts as an element, so the first append
        // always grows it.
        data = fixedSizeData;
        if (data == null) {
            throw new IllegalArgumentException();
        }
        count = data.length;
    }
    
    /** Construct list backed by the given array of doubles*/
    public static DoubleList of(double... doubles) {
        return new DoubleList(doubles);
    }

    public Double get(int index) {
        return data[index];
    }

    public double getValue(int index) {
        return data[index];
    }

    public void appendValue(double value) {
        if (locked) {
            throw new IllegalStateException("locked");
        }
        // The array is full once count reaches its length.
        if (count >= data.length) {
            grow();
        }
        data[count++] = value;
    }

    public boolean add(Double value) {
        appendValue(value);
        return true;
    }

    public void setValue(int row, double value) {
        if (locked) {
            throw new IllegalStateException("locked");
        }
        data[row] = value;
    }

    private void grow() {
        // New length is 3*(n+1)/2, so 5 becomes 9 and 9 becomes 15; the +1 lets an empty array
        // grow to length 1.
        double[] newData = new double[3 * (data.length + 1) / 2];
        System.arraycopy(data, 0, newData, 0, data.length);
        data = newData;
    }

    /**
     * After this, getData returns an array holding exactly the elements.
     */
    public void trimToSize() {
        if (count < data.length) {
            double[] newData = new double[count];
            System.arraycopy(data, 0, newData, 0, count);
            data = newData;
        }
    }

    public double[] getData() {
        return data;
    }

    public double[] copyData() {
        // Only the first count values are copied, leaving out spare capacity.
        double[] copy = new double[count];
        System.arraycopy(data, 0, copy, 0, count);
        return copy;
    }

    /**
     * @return number of elements in the list
     */
    public int size() {
        return count;
    }

    /** Disallow further appends and setValue calls*/
    public void lock() {
        locked = true;
    }

    public double last() {
        // On an empty list the index is -1, so this throws ArrayIndexOutOfBoundsException.
        return data[count-1];
    }

}
