/*
 * Drops or masks spots whose flag appears in a flagged list and records what share was removed.
 * The filter methods walk the id, flag and value arrays in step, keeping unflagged entries. When
 * masking, they also keep flagged entries with NaN values so positions still line up.
 * controlFlags, selectUnflaggedRows and maskFlagged only ever add to a running removedCount, so
 * the percentages they report build up over calls on the same instance. setFlagged must be called
 * before any filtering method.
 */
package bd.bratetix.operations;

import genome.model.RegionList;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import app.util.ListUtils;
import app.util.Pair;
import app.util.Triple;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SpotFilter {

    /**
     * Flag values that mark a spot for removal. The caller's list is stored by reference, so
     * changes made here, such as filterPaired removing the empty flag, show up in the caller's
     * list.
     */
    protected List<String> flagged;
    private double percentRemoved = 0;
    /**
     * Running total that controlFlags, selectUnflaggedRows and maskFlagged add to and filterPaired
     * reads.
     */
    private int removedCount = 0;
    
    public void setFlagged(List<String> flagged) {
        this.flagged = flagged;
    }
    
    public List<String> getFlagged() {
        return flagged;
    }

    public double getPercentRemoved() {
        return percentRemoved;
    }
    
    /**
     * Stores ni as a percentage of total; for example, 3 of 60 gives 5.0. A total of zero yields
     * NaN or infinity.
     */
    protected void updatePercent(int ni, int total) {
        this.percentRemoved = ((double) ni) / total * 100;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash depend only on the flagged list, so filters with the same flags
        // compare equal.
        return o instanceof SpotFilter && ((SpotFilter) o).flagged.equals(flagged);
    }
    
    @Override
    public int hashCode() {
        return flagged.hashCode();
    }
    
    /**
     * A spot is kept only when neither of its two flags is flagged. With masking the output arrays
     * match the input length; without it they are shorter by the number of flagged spots.
     */
    public Triple<String[],double[],double[]> filter(String[] id, String[] flag1, String[] flag2, double[] val1, double[] val2, boolean maskFiltered) {
        List<String> spotIDsA = new ArrayList<>();
        List<Double> val1A = new ArrayList<>(), val2A = new ArrayList<>();
        int ni = 0;
        for (int i = 0; i < id.length; i++) {
            if (!flagged.contains(flag1[i]) && !flagged.contains(flag2[i])) {
                spotIDsA.add(id[i]);
                val1A.add(val1[i]);
                val2A.add(val2[i]);
            } else if (maskFiltered) {
                ni++;
                spotIDsA.add(id[i]);
                val1A.add(Double.NaN);
                val2A.add(Double.NaN);
            }
        }
        updatePercent(ni, val1.length);
        return Triple.of(spotIDsA.toArray(new String[0]), ListUtils.toDoubles(val1A), ListUtils.toDoubles(val2A));
    }
    
    /**
     * Single-channel form of filter, with one flag and one value per spot.
     */
    public Pair<String[],double[]> filterSingle(String[] id, String[] flag, double[] val, boolean maskFiltered) {
        List<String> spotIDsA = new ArrayList<>();
        List<Double> valA = new ArrayList<>();
        int ni = 0;
        for (int i = 0; i < id.length; i++) {
            if (!flagged.contains(flag[i])) {
                spotIDsA.add(id[i]);
                valA.add(val[i]);
            } else if (maskFiltered) {
                ni++;
                spotIDsA.add(id[i]);
                valA.add(Double.NaN);
            }
        }
        updatePercent(ni, val.length);
        return Pair.of(spotIDsA.toArray(new String[0]), ListUtils.toDoubles(valA));
    }
    
    /**
     * Shorthand for filterPaired that drops flagged spots instead of masking them.
     */
    public Triple<String[],double[],double[]> filterExcluding(String[] id, String[] flag, double[] val1, double[] val2) {
        return filterPaired(id, flag, val1, val2, false);
    }
    
    /**
     * Uses one flag per spot to decide for both value arrays.
     */
    public Triple<String[],double[],double[]> filterPaired(String[] id, String[] flag, double[] v1, double[] v2, boolean maskFiltered) {
        List<String> spotIDA = new ArrayList<>();
        List<Double> val1A = new ArrayList<>(), val2A = new ArrayList<>();
        flagged.remove(""); // spots with an empty flag are always kept
        for (int i = 0; i < id.length; i++) {
            if (!flagged.contains(flag[i])) {
                spotIDA.add(id[i]);
                val1A.add(v1[i]);
                val2A.add(v2[i]);
            } else if (maskFiltered) {
                spotIDA.add(id[i]);
                val1A.add(Double.NaN);
                val2A.add(Double.NaN);
            }
        }
        updatePercent(removedCount, v1.length);
        return Triple.of(spotIDA.toArray(new String[0]), ListUtils.toDoubles(val1A), ListUtils.toDoubles(val2A));
    }
    
    /**
     * Marks each flag that is in the flagged list and adds every hit to removedCount. The returned
     * array is index-aligned with flags.
     */
    public boolean[] controlFlags(String[] flags) {
        boolean[] control = new boolean[flags.length];
        for (int i = 0; i < flags.length; i++) {
            control[i] = flagged.contains(flags[i]);
            if (control[i]) {
                removedCount++;
            }
        }
        updatePercent(removedCount, flags.length);
        return control;
    }
    
    /**
     * Keeps entries whose row is unflagged in every list of controlFlags; each list is read at the
     * entry's index, so it must cover entries.size(). start adds earlier rows to both the count
     * and the total; for example, removedCount 2, start 8 and 40 entries give 10 of 48, about 20.8
     * percent. With an empty map, entries come back unchanged and the percentage is left as it
     * was.
     */
    public <T> RegionList<T> selectUnflaggedRows(RegionList<T> entries, LinkedHashMap<String,List<Boolean>> controlFlags, int start) {
        if (controlFlags.isEmpty()) {
            return entries;
        }
        RegionCollection build = SegmentStats.newList();
        for (int i = 0; i < entries.size(); i++) {
            boolean controlSpot = false;
            // OR across all flag lists: a single true marks the row.
            for (Object control : controlFlags.keySet()) {
                controlSpot |= controlFlags.get(control).get(i);
            }
            if (!controlSpot) {
                build.add(entries.get(i));
            } else {
                removedCount++;
            }
        }
        updatePercent(removedCount + start, entries.size() + start);
        return build.build();
    }
    
    public Pair<String[],double[]> maskFlagged(List<String> id, List<Double> val, LinkedHashMap<String,List<Boolean>> controlFlags) {
        // With no flag lists, the values pass through and the percentage is left unchanged.
        if (controlFlags.isEmpty()) {
            return Pair.of(id.toArray(new String[0]), ListUtils.toDoubles(val));
        }
        double[] maskFlagged = new double[id.size()];
        for (int i = 0; i < id.size(); i++) {
            maskFlagged[i] = val.get(i);
            for (Object control : controlFlags.keySet()) {
                // break stops at the first matching list, so each row is counted at most once.
                if (controlFlags.get(control).get(i)) {
                    maskFlagged[i] = Double.NaN;
                    removedCount++;
                    break;
                }
            }
        }
        updatePercent(removedCount, val.size());
        return Pair.of(id.toArray(new String[0]), maskFlagged);        
    }

    public boolean isFlagged(String flag) {
        return flagged.contains(flag);
    }
    
    public int getRemovedCount() {
        return removedCount;
    }
    
}
