/*
 * Base for a named object that carries string attributes in a map whose keys ignore case.
 * putAttribute stores a value, then calls the subclass's refresh, then tells each registered
 * listener about the change. The label alone drives sorting, equality and hashing. getValues and
 * removeAttribute change the map without running refresh or the listeners.
 */
package app.bratetix;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeMap;

/**
 * Order, equality and hash use only the label, compared case-sensitively; attributes play no part.
 */
public abstract class AbstractAttributes implements Comparable<AbstractAttributes>, Attributes {
    public static final String DEFAULT_NAME = "Sample";

    private Set<AttributeListener> listeners = new LinkedHashSet<>();

    private TreeMap<String,String> attributes;
    /**
     * Changing the label of an object already held in a hash or sorted collection leaves it filed
     * under the old label, since equals, hashCode and compareTo all read it.
     */
    protected String label;

    /**
     * A null name makes compareTo, equals with another AbstractAttributes, and hashCode throw
     * NullPointerException.
     */
    public AbstractAttributes(String name) {
        this.label = name;
        // Keys differing only in case, such as "Name" and "name", share one entry.
        attributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }

    @Override
    public String getAttribute(String key) {
        return attributes.get(key);
    }

    @Override
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public TreeMap<String, String> getValues() {
        // Returns the live map, not a copy, so a put through it skips refresh and the listeners.
        return attributes;
    }

    /**
     * Called by putAttribute after every stored non-null value and before the listeners, so a
     * subclass can update derived state from the map.
     */
    public abstract void refresh();

    protected void setAttributes(TreeMap<String, String> values) {
        // fails fast on null values
        for(String key : values.values()) {
            key.length();
        }
        // The given map is kept as is, so its comparator decides key case handling from here on.
        attributes = values;
    }

    @Override
    public int compareTo(AbstractAttributes o) {
        // String.compareTo compares code points, so upper case sorts first: "Sample2" comes before
        // "sample1".
        return label.compareTo(o.getLabel());
    }

    @Override
    public boolean equals(Object obj) {
        // Any two AbstractAttributes with the same label are equal, even when they are of
        // different subclasses or hold different attributes.
        return (obj instanceof AbstractAttributes) && compareTo((AbstractAttributes)obj) == 0;
    }

    @Override
    public int hashCode() {
        return label.hashCode();
    }

    @Override
    public String toString() {
        return label;
    }

    public void putAttribute(String key, String value){
        // A null value is ignored entirely: no put, no refresh, no notification.
        if (value != null){
            String previous = attributes.get(key);
            attributes.put(key, value);
            // Refresh runs before listeners, so they see the refreshed state; previous is null for
            // a new key.
            refresh();
            notifyListeners(key, previous, value);
        }
    }

    private void notifyListeners(String key, String previous, String current) {
        // The LinkedHashSet keeps registration order and holds each listener only once.
        for(AttributeListener listener : listeners) {
            listener.accept(this, key, previous, current);
        }
    }

    public void addListener(AttributeListener listener) {
        // Adding a listener that is already registered has no effect, so it is still called once
        // per change.
        listeners.add(listener);
    }

    public void removeListener(AttributeListener listener) {
        listeners.remove(listener);
    }

    public void removeAttribute(String attribute){
        // Unlike putAttribute, this neither refreshes nor notifies listeners.
        attributes.remove(attribute);
    }
}
