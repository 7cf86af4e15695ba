package app.bratetix.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Helper class for XML import/export of factor values for individual samples.
 * Duplicate factors are rejected.
 */
public class FactorValues implements Comparable<FactorValues> {

    private static final String FACTOR_VALUES_TAG = "factor-values";
    private static final String FACTOR_TAG = "factor";
    private static final String VALUE_TAG = "value";
    private static final String FACTOR_VALUE_TAG = "factor-value";
    /**
     * Array of all factor names.
     */
    private String[] factorNames;

    /**
     * Values keyed by factor name.
     */
    private HashMap<String, String> valuesByFactor;

    /**
     * @param factorNames names of all factors
     */
    public FactorValues(String[] factorNames) {
        this.factorNames = factorNames;
        // Sized for one entry per factor name.
        this.valuesByFactor = new HashMap<String, String>(factorNames.length);
    }

    /**
     * Adds new value with factor.
     *
     * @param value factor and value to add
     */
    public void addValue(FactorValue value) {
        // A duplicate is detected only by a non-null stored value, so a factor first added with a
        // null value can be added again.
        if (valuesByFactor.get(value.getFactor()) != null) {
            throw new IllegalArgumentException(value.getFactor());
        }
        valuesByFactor.put(value.getFactor(), value.getValue());
    }

    /**
     * Checks if all factors have a value assigned.
     *
     * @return true if no stored value is null
     */
    public boolean isComplete() {
        // Checks only factors already added; a factor name that was never added does not count as
        // missing.
        for (String key : valuesByFactor.keySet()) {
            if (valuesByFactor.get(key) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return factor values in the order of the factor names
     */
    public List<FactorValue> toList() {
        List<FactorValue> list = new ArrayList<FactorValue>(factorNames.length);
        for (String factor : factorNames) {
            list.add(new FactorValue(factor, valuesByFactor.get(factor)));
        }
        return list;
    }

    /**
     * @return factor names joined with '|'
     */
    public String joinedNames() {
        // Requires at least one factor name. An empty array fails on index 0.
        StringBuilder builder = new StringBuilder(factorNames[0]);
        for (int i = 1; i < factorNames.length; i++) {
            builder.append('|');
            builder.append(factorNames[i]);
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        boolean idx = false;
        builder.append("<");
        // Lists only the values, in factor-name order, for example "<m | 42>"; absent values print
        // as "null". Factor names do not take part, so ordering, equality and hashing depend on
        // values and their order alone.
        List<FactorValue> values = toList();
        for (FactorValue pair : values) {
            if (idx) {
                builder.append(" | ");
            }
            builder.append(pair.getValue());
            idx = true;
        }
        builder.append(">");
        return builder.toString();
    }

    @Override
    public int compareTo(FactorValues o) {
        // Ordering, equals and hashCode all derive from toString, which keeps them consistent with
        // each other.
        return this.toString().compareTo(o.toString());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FactorValues && compareTo((FactorValues) o) == 0;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * <factor-values> <factor-value factor="xxx" value="xyz"/> ...
     * </factor-values>
     *
     * @param doc document creating the elements
     * @return element holding all factor values
     */
    Element toXml(Document doc) {
        Element valuesElement = doc.createElement(FACTOR_VALUES_TAG);
        for (FactorValue fv : toList()) {
            Element element = doc.createElement(FACTOR_VALUE_TAG);
            element.setAttribute(FACTOR_TAG, fv.getFactor());
            element.setAttribute(VALUE_TAG, fv.getValue());
            valuesElement.appendChild(element);
        }
        return valuesElement;
    }

    /**
     * @param element element holding factor value children
     * @return parsed factor values
     */
    static FactorValues fromXml(Element element) {
        // Text and comment nodes between entries, such as indentation, are skipped.
        NodeList nodes = element.getChildNodes();
        int length = nodes.getLength();
        List<FactorValue> values = new ArrayList<FactorValue>(length);
        List<String> factorNames = new ArrayList<String>(length);
        for (int i = 0; i < length; i++) {
            if (!(nodes.item(i) instanceof Element)) {
                continue;
            }
            Element e = (Element) nodes.item(i);
            String f = e.getAttribute(FACTOR_TAG);
            // A missing attribute is read as an empty string, not null.
            String v = e.getAttribute(VALUE_TAG);
            FactorValue fv = new FactorValue(f, v);
            factorNames.add(f);
            values.add(fv);
        }
        // Factor order follows document order, so a toXml round trip keeps the order.
        FactorValues fvs = new FactorValues(factorNames.toArray(new String[0]));
        for (FactorValue fv : values) {
            // A factor repeated in the document makes addValue throw IllegalArgumentException.
            fvs.addValue(fv);
        }
        return fvs;
    }

}
