/*
 * Serves as an in-memory Dataset for tests, answering every query from rows, which holds one
 * ordered map of factor values per sample and is filled by chained add calls. Grouping reads each
 * sample's value for the title factor. The censor column name is handed back exactly as given.
 */
package app.bratetix.data;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A data set of samples given row by row, grouped by the values of its title factor.
 */
public class SampleTable extends Dataset {

    /**
     * Keyed by sample name in insertion order, so sample lists, headers and groups all follow the
     * order of the add calls.
     */
    private final Map<String, Map<String, String>> rows = new LinkedHashMap<String, Map<String, String>>();
    private final String title;
    /**
     * May be null, as in tests that have no survival status.
     */
    private final String censorColumn;

    public SampleTable(String title, String censorColumn) {
        this.title = title;
        this.censorColumn = censorColumn;
    }

    /**
     * Adds a sample with factor and value given in turn.
     */
    public SampleTable add(String sample, String... factorsAndValues) {
        // factorsAndValues needs an even length, since an odd one makes factorsAndValues[i + 1]
        // run off the end. Adding a sample again replaces its earlier values.
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (int i = 0; i < factorsAndValues.length; i += 2) {
            values.put(factorsAndValues[i], factorsAndValues[i + 1]);
        }
        rows.put(sample, values);
        return this;
    }

    @Override
    public String getCensorColumn() {
        return censorColumn;
    }

    @Override
    public Set<String> getSampleNames() {
        return rows.keySet();
    }

    @Override
    public String[] getHeaders() {
        // The LinkedHashSet gives the union of every sample's factor names with duplicates
        // dropped, in first-seen order, e.g. "Group", "Sex".
        Set<String> headers = new LinkedHashSet<String>();
        for (Map<String, String> values : rows.values()) {
            headers.addAll(values.keySet());
        }
        return headers.toArray(new String[0]);
    }

    @Override
    public List<String> getFactorNames() {
        return new ArrayList<String>(rows.keySet());
    }

    @Override
    public Map<String, String> getFactorValues(String sample) {
        return rows.get(sample);
    }

    @Override
    public boolean hasColumn(String factor) {
        // The header array is rebuilt on each call, so it reflects samples added later.
        return Arrays.asList(getHeaders()).contains(factor);
    }

    @Override
    public Map<String, List<String>> getSamplesByGroup(boolean mergeUnresolved) {
        // Groups keep first-seen order. A sample without the title factor falls under a null key,
        // and an empty value forms its own "" group.
        Map<String, List<String>> groups = new LinkedHashMap<String, List<String>>();
        for (String sample : rows.keySet()) {
            String value = lookup(sample, title);
            if (!groups.containsKey(value)) {
                groups.put(value, new ArrayList<String>());
            }
            groups.get(value).add(sample);
        }
        return groups;
    }

    @Override
    public Map<String, Color> getColors(Set<String> keys) {
        // Every key gets black, so colour never distinguishes groups here.
        Map<String, Color> colors = new HashMap<String, Color>();
        for (String key : keys) {
            colors.put(key, Color.BLACK);
        }
        return colors;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String lookup(String sample, String factor) {
        // The sample must have been added; an absent factor gives null.
        return rows.get(sample).get(factor);
    }
}
