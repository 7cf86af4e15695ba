/*
 * Holds one named map from keys to many values. addValue builds it one key/value pair at a time,
 * and the getters return read-only views. The TreeMap keeps keys sorted, and each key's values
 * stay in first-added order with duplicates dropped.
 */
package app.norvitia.model;

import app.util.TextUtil;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A named mapping of keys (e.g. miRNA ids) to sets of values (e.g. target genes). Serializable so
 * that a parsed source can be cached beside its file.
 */
public class ValueSetMap implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final Map<String, Set<String>> values = new TreeMap<String, Set<String>>();

    public ValueSetMap(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addValue(String key, String value) {
        Set<String> set = values.get(key);
        // A key's set is created with its first value, so no key ever maps to an empty set.
        if (set == null) {
            set = new LinkedHashSet<String>();
            values.put(key, set);
        }
        set.add(value);
    }

    public Set<String> getKeys() {
        // A live read-only view of the sorted keys.
        return Collections.unmodifiableSet(values.keySet());
    }

    /**
     * The values of the key, an empty set for an unknown key.
     */
    public Set<String> getValues(String key) {
        // The null check comes first because a naturally ordered TreeMap throws on a null key.
        Set<String> set = key == null ? null : values.get(key);
        if (set == null)
            return Collections.emptySet();
        // A read-only view rather than a copy, so later addValue calls show through it.
        return Collections.unmodifiableSet(set);
    }

    /**
     * The values of the key joined with ", ", empty for an unknown key.
     */
    public String joinValues(String key) {
        return TextUtil.joinObjects(getValues(key), ", ");
    }

    @Override
    public String toString() {
        return name;
    }
}
