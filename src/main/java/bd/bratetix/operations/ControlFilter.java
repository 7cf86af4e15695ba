/*
 * Filters paired spot measurements by their two flags, like its parent filter, but also keeps
 * spots carrying the control flag "2" when that flag is itself in the flagged list, as long as the
 * spot's other flag is not flagged. Kept spots pass their ids and values through unchanged. Other
 * spots are counted as removed and, with masking on, kept with NaN values so the output stays
 * aligned with the input. The removed share is stored through updatePercent after the loop.
 */
package bd.bratetix.operations;

import app.util.ListUtils;
import app.util.Triple;

import java.util.ArrayList;
import java.util.List;

public class ControlFilter extends SpotFilter {

    private static final String CONTROL_FLAG = "2";
    
    @Override
    public Triple<String[],double[],double[]> filter(String[] id, String[] flag1, String[] flag2, double[] val1, double[] val2, boolean maskFiltered) {
        List<String> spotIDsA = new ArrayList<>();
        List<Double> val1A = new ArrayList<>(), val2A = new ArrayList<>();
        int ni = 0;
        for (int i = 0; i < id.length; i++) {
            // Example: with flagged = ["2", "X"], a spot with flags ("2", "") is kept, while one
            // with ("2", "X") falls through to the removal branch.
            if (flagged.contains(CONTROL_FLAG) && 
                    ((flag1[i].equals(CONTROL_FLAG) && !flagged.contains(flag2[i])) ||
                            (flag2[i].equals(CONTROL_FLAG) && !flagged.contains(flag1[i])))) { // control spots are kept even when the control flag is flagged
                spotIDsA.add(id[i]);
                val1A.add(val1[i]);
                val2A.add(val2[i]);
            } else if (!flagged.contains(flag1[i]) && !flagged.contains(flag2[i])) {
                spotIDsA.add(id[i]);
                val1A.add(val1[i]);
                val2A.add(val2[i]);
            } else {
                ni++;
                if (maskFiltered) {
                    spotIDsA.add(id[i]);
                    val1A.add(Double.NaN);
                    val2A.add(Double.NaN);
                }
            }
        }
        updatePercent(ni, flag1.length);
        return Triple.of(spotIDsA.toArray(new String[0]), ListUtils.toDoubles(val1A), ListUtils.toDoubles(val2A));
    }    
    
}
