/*
 * Growable float list backed by a primitive array plus a count of used slots. append grows the
 * array as needed, and a one-way lock freezes the list against append and setFloat while reads and
 * size stay available.
 */
package app.util;

public class FloatList extends java.util.AbstractList<Float>   {

    private float[] data;
    
    private int count;
    
    private boolean locked = false;
    
    public FloatList() {
        this( 5 );
    }
    
    public FloatList(int capacity) {
        count = 0;
        data = new float[capacity];
    }
    
    public FloatList( float[] data ) {
        // The given array is kept, not copied, and all its slots count as used, so later setFloat
        // calls write through to the caller's array.
        this.data = data;
        if (data == null) {
            throw new IllegalArgumentException();
        }
        this.count = this.data.length;
    }
    
    @Override
    public Float get(int i) {
        return data[i];
    }
    
    public float[] copyData() {
        float[] arr = new float[count];
        System.arraycopy( data, 0, arr, 0, count );
        return arr;
    }
    
    public float getFloat(int i) {
        return data[i];
    }
    
    public void append(float v) {
        if (locked) {
            throw new IllegalStateException("locked");
        }
        if (count >= data.length) {
            grow();
        }
        data[count++] = v;
        
    }
    
    public void setFloat(int i, float v) {
        if (locked) {
            throw new IllegalStateException("locked");
        }
        data[i] = v;
    }
    
    private void grow() {
        // Grows by about half plus one: capacity 5 becomes 9 and capacity 0 becomes 1, so append
        // on a zero-capacity list still gets room.
        float[] data2 = new float[(data.length + 1) * 3 / 2];
        System.arraycopy(data, 0, data2, 0, data.length);
        data = data2;
    }
    
    public void trimToSize() {
        if (count < data.length) {
            float[] data2 = new float[count];
            System.arraycopy(data, 0, data2, 0, count);
            data = data2;
        }
    }

    @Override
    public int size() {
        return count;
    }
    
    public void lock() {
        locked = true;
    }
}
