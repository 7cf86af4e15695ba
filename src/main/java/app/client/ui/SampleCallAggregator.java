/*
 * Turns per-sample call intervals into two comma-joined note strings per table id. The caller
 * supplies sample ids mapped to flat start/end arrays, then calls compute with a session, project
 * and chromosome. compute formats each interval as a locus string, groups the strings by sample
 * and sends them to getCallNotes. It then folds each returned column map into the firstValues and
 * secondValues maps, which keep growing across repeated compute calls.
 */
package app.client.ui;

import app.client.DomainSession;
import app.util.UserInputException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Create the notes for calls based on the call locations and the notes in the db.
 */
public class SampleCallAggregator {

    /**
     * Sample id to a flat array read in pairs, so indices 0,1 are the first start/end, 2,3 the
     * second, and so on.
     */
    public final Map<String, double[]> positions;
    public final Map<String, String> labels;
    public final Map<String, String> names;

    public SampleCallAggregator(Map<String, double[]> positions,
            Map<String, String> labels, Map<String, String> names) {
        this.positions = positions;
        this.labels = labels;
        this.names = names;
    }

    /**
     * Filled by compute with keys from the getCallNotes result, not from positions.
     */
    public final Map<String, String> firstValues = new HashMap<String, String>();
    public final Map<String, String> secondValues = new HashMap<String, String>();

    public void compute(DomainSession s, String project, String chr) throws IOException, UserInputException {
        // key: sample id, value: list of locus strings chr:start-end
        Map<String, List<String>> callsBySample = new HashMap<String, List<String>>();
        for (Map.Entry<String, double[]> e: positions.entrySet()) {
            double[] vals = e.getValue();
            for (int i = 0; i < vals.length; i+=2) {
                // The doubles are truncated by the int cast, so with chr "1" the pair 100.7, 250.2
                // becomes "1:100-250".
                String reg = chr + ":" + (int)vals[i] + "-" + (int)vals[i+1];
                List<String> regions = callsBySample.get(e.getKey());
                if (regions == null) {
                    regions = new ArrayList<String>();
                    callsBySample.put(e.getKey(), regions);
                }
                regions.add(reg);
            }
        }

        // key: ids in the table, value: column->value
        Map<String, Map<String, List<String>>> result = s.getCallNotes(callsBySample, project);

        for (Map.Entry<String, Map<String, List<String>>> e: result.entrySet()) {
            Collection<List<String>> values = e.getValue().values();
            // An id with no columns gets no entry in either output map.
            if (values == null || values.isEmpty()) {
                continue;
            }
            StringBuilder first = new StringBuilder();
            StringBuilder second = new StringBuilder();
            int i = 0;
            // Each list's first element always goes into first, but its second element goes into
            // second only when it exists and is non-empty. For example, [["a","x"],["b",""]] gives
            // first "a, b" and second "x".
            for (List<String> val: values) {
                first.append(val.get(0));
                if (val.size() > 1) {
                    if (!"".equals(val.get(1))) {
                        // The separator is added only once second already has text, so skipped
                        // empty notes leave no doubled or leading commas.
                        if (second.length() > 0) {
                            second.append(", ");
                        }
                        second.append(val.get(1));
                    }
                }
                // Compares the running index with the column count so that no comma follows the
                // last element.
                if (i < values.size()-1) {
                    first.append(", ");
                }
                i++;
            }

            firstValues.put(e.getKey(), first.toString());
            secondValues.put(e.getKey(), second.toString());
        }
    }
}
