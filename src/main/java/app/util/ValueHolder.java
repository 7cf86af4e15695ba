/*
 * Holds a plain Object, so readers must cast; the value starts as null under the no-argument
 * constructor.
 */
package app.util;

/**
 * A mutable box for one value, so that anonymous classes can hand a result back to the method
 * that created them.
 */
public class ValueHolder {
    private Object value;

    public ValueHolder() {
    }

    public ValueHolder(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
