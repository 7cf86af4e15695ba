package app.bratetix;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Equality and hash use only the values map, so views with different counts are equal.
 */
public class AttributeView implements Attributes2 {

    private int count;
    private LinkedHashMap<java.lang.String, java.lang.String> values;
    private java.lang.String joined;

    public AttributeView(LinkedHashMap<java.lang.String, java.lang.String> values, int size) {
        this.values = values;
        this.count = size;
    }

    @Override
    public java.lang.String getAttribute(java.lang.String key) {
        return values.get(key);
    }

    @Override
    public Map<java.lang.String, java.lang.String> getValues() {
        return values;
    }

    @Override
    public java.lang.String getLabel() {
        // Built once and cached; later changes to the shared map do not update the label.
        if(joined == null) {
            joined = buildLabel();
        }
        return joined;
    }

    private java.lang.String buildLabel() {
        StringBuffer buffy = new StringBuffer();
        boolean work_around = true;
        for (java.lang.String key : values.keySet()){
            // The separator goes before every value except the first: {a=x, b=y} gives "x, y", and
            // an empty map gives "".
            if (!work_around)
                buffy.append(", ");
            buffy.append(values.get(key));
            work_around = false;
        }
        return buffy.toString();
    }

    @Override
    public java.lang.String toString() {
        return getLabel() + " (" + count + ")";
    }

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
