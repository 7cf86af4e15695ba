package app.bratetix;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeMap;

/**
 * Order, equality and hash use only the label, compared case-sensitively; attributes play no part.
 */
public abstract class AbstractAttributes implements Comparable<AbstractAttributes>, Attributes2 {
    public static final java.lang.String DEFAULT_NAME = "Sample";

    private Set<ValueVisitor> listeners = new LinkedHashSet<>();

    private TreeMap<java.lang.String,java.lang.String> attributes;
    protected java.lang.String label;

    public AbstractAttributes(java.lang.String name) {
        this.label = name;
        // Keys differing only in case, such as "Name" and "name", share one entry.
        attributes = new TreeMap<>(java.lang.String.CASE_INSENSITIVE_ORDER);
    }

    @Override
    public java.lang.String getAttribute(java.lang.String key) {
        return attributes.get(key);
    }

    @Override
    public java.lang.String getLabel() {
        return label;
    }

    public void setLabel(java.lang.String label) {
        this.label = label;
    }

    @Override
    public TreeMap<java.lang.String, java.lang.String> getValues() {
        return attributes;
    }

    public abstract void refresh();

    protected void setAttributes(TreeMap<java.lang.String, java.lang.String> values) {
        // fails fast on null values
        for(java.lang.String key : values.values()) {
            key.length();
        }
        // The given map is kept as is, so its comparator decides key case handling from here on.
        attributes = values;
    }

    @Override
    public int compareTo(AbstractAttributes o) {
        return label.compareTo(o.getLabel());
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof AbstractAttributes) && compareTo((AbstractAttributes)obj) == 0;
    }

    @Override
    public int hashCode() {
        return label.hashCode();
    }

    @Override
    public java.lang.String toString() {
        return label;
    }

    public void putAttribute(java.lang.String key, java.lang.String value){
        // A null value is ignored entirely: no put, no refresh, no notification.
        if (value != null){
            java.lang.String previous = attributes.get(key);
            attributes.put(key, value);
            // Refresh runs before listeners, so they see the refreshed state; previous is null for
            // a new key.
            refresh();
            notifyListeners(key, previous, value);
        }
    }

    private void notifyListeners(java.lang.String key, java.lang.String previous, java.lang.String current) {
        // The LinkedHashSet keeps registration order and holds each listener only once.
        for(ValueVisitor listener : listeners) {
            listener.accept(this, key, previous, current);
        }
    }

    public void addListener(ValueVisitor listener) {
        listeners.add(listener);
    }

    public void removeListener(ValueVisitor listener) {
        listeners.remove(listener);
    }

    public void removeAttribute(java.lang.String attribute){
        // Unlike putAttribute, this neither refreshes nor notifies listeners.
        attributes.remove(attribute);
    }
}
