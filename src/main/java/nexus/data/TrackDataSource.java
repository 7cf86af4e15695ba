/*
 * Adapts a Project and a chosen ExperimentFactor to the Dataset interface. Sample labels come from
 * the sample list given to the constructor, while per-sample values and attributes are looked up
 * in the project by name. Grouping and colours are delegated to the selector factor, and
 * getSamplesByGroup and getColors throw IllegalStateException when no selector is set.
 */
package nexus.data;

import app.bratetix.ValueGroups;
import app.bratetix.data.Dataset;
import app.util.TextUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TrackDataSource extends Dataset {

    private Project store;
    private ExperimentFactor selector;
    private List<Sample> samples;

    public TrackDataSource(Project store, ExperimentFactor selector, List<Sample> samples) {
        this.store = store;
        this.selector = selector;
        this.samples = samples;
    }

    @Override
    public String getCensorColumn() {
        String s = getName();
        if (s == null)
            return null;
        // Matches the dataset name against the project's factor names ignoring case, so a dataset
        // named "stage" resolves to a factor named "Stage".
        return TextUtil.findIgnoreCase(store.getFactorNames(), s);
    }

    @Override
    public Set<String> getSampleNames() {
        return ValueGroups.collectKeys(store.getSamples());
    }

    @Override
    public String[] getHeaders() {
        ArrayList<String> headers = new ArrayList<>();
        // The first header is a prompt label rather than a column; the rest are the project's
        // factors other than the selector that isMostlyNumeric accepts.
        headers.add("Select time factor:");
        for (String name : store.getFactorNames()) {
            if (!name.equals(selector.getName()) && store.isMostlyNumeric(name))
                headers.add(name);
        }
        return headers.toArray(new String[0]);
    }

    @Override
    public List<String> getFactorNames() {
        // Returns the sample labels, one per entry in the constructor's sample list and in that
        // order.
        ArrayList<String> names = new ArrayList<>(samples.size());
        for (Sample s : samples)
            names.add(s.getLabel());
        return names;
    }

    @Override
    public Map<String, String> getFactorValues(String name) {
        return store.getSampleByName(name).getValues();
    }

    @Override
    public boolean hasColumn(String n) {
        return store.getFactor(n) != null;
    }

    @Override
    public Map<String, List<String>> getSamplesByGroup(boolean censor) {
        if (selector == null)
            throw new IllegalStateException();

        // The selector groups the samples by value, passing the censor flag through; each group
        // keeps its key and has its Sample objects replaced by their labels.
        Map<String, List<Sample>> m = selector.groupByValue(samples, censor);
        Map<String, List<String>> m2 = new HashMap<>();

        for (String key : m.keySet()) {
            List<Sample> ss = m.get(key);
            ArrayList<String> names = new ArrayList<>(ss.size());
            for (Sample s : ss)
                names.add(s.getLabel());
            m2.put(key, names);
        }
        return m2;
    }

    @Override
    public Map<String, Color> getColors(Set<String> values) {
        if (selector == null)
            throw new IllegalStateException();
        return selector.getColors(values);
    }

    @Override
    public String getTitle() {
        return selector.getName();
    }

    @Override
    public String lookup(String s, String h) {
        // Here s is taken as a sample name and h as an attribute name of that sample.
        return store.getSampleByName(s).getAttribute(h);
    }

}
