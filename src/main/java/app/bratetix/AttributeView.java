/*
 * Wraps an ordered map of attribute values together with a count, giving key lookups, a
 * comma-joined label that is built once and cached, and equality and hashing based only on the
 * map.
 */
package app.bratetix;

import java.util.LinkedHashMap;
import java.util.Map;

public class AttributeView implements Attributes {

    private int count;
    private LinkedHashMap<String, String> values;
    /**
     * Cached label; it stays null until getLabel first runs, and later changes to the stored map
     * do not refresh it.
     */
    private String joined;

    public AttributeView(LinkedHashMap<String, String> values, int size) {
        this.values = values;
        this.count = size;
    }

    @Override
    public String getAttribute(String key) {
        return values.get(key);
    }

    @Override
    public Map<String, String> getValues() {
        return values;
    }

    @Override
    public String getLabel() {
        if(joined == null) {
            joined = buildLabel();
        }
        return joined;
    }

    /**
     * Joins the values in map iteration order, so {a=x, b=y} gives "x, y" and an empty map gives
     * an empty string.
     */
    private String buildLabel() {
        StringBuffer buffy = new StringBuffer();
        boolean work_around = true;
        for (String key : values.keySet()){
            // The flag is true only for the first entry, so no separator is written before it.
            if (!work_around)
                buffy.append(", ");
            buffy.append(values.get(key));
            work_around = false;
        }
        return buffy.toString();
    }

    @Override
    public String toString() {
        return getLabel() + " (" + count + ")";
    }

    /**
     * The count is ignored here and in hashCode, so views over equal maps with different counts
     * are equal.
     */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof AttributeView) &&
                values.equals(((AttributeView)obj).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
