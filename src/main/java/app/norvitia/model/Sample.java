/*
 * Wraps a sample name as a handle whose column values and enabled flag live in the owning
 * SampleModel and are looked up by that name on each call. Two instances with the same name
 * therefore see the same data. Equality, hashing, ordering and text form all use the name alone.
 */
package app.norvitia.model;

import app.bratetix.Attributes;

import java.util.Map;

public class Sample implements Attributes, Comparable<Sample> {

    public static final String SAMPLE_COLUMN = "Sample";
    public static final String VALUES_COLUMN = "values";

    private String name;
    private SampleModel model;

    public Sample(SampleModel model, String name) {
        this.name = name;
        this.model = model;
    }

    @Override
    public String getAttribute(String factor) {
        return model.getFactorValue(name, factor);
    }

    public void setFactorValue(String factor, String value) {
        model.putFactorValue(name, factor, value);
    }

    @Override
    public Map<String,String> getValues() {
        return model.getFactorMap(name);
    }

    @Override
    public String getLabel() {
        return name;
    }

    public boolean isEnabled() {
        return model.isEnabled(name);
    }

    public boolean isReference() {
        // Names starting with "Ref" or "*" count as references, e.g. "Ref_1" or "*B", but not
        // "xRef".
        return name.startsWith("Ref") || name.startsWith("*");
    }

    public void setEnabled(boolean flag) {
        model.setEnabled(name, flag);
    }

    @Override
    public int compareTo(Sample o) {
        return name.compareTo(o.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof Sample) && name.equals(((Sample)other).name);
    }

    @Override
    public String toString() {
        return name;
    }
}
