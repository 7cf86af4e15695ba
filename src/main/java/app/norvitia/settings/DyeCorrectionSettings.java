/*
 * Holds dye-correction choices: a sorted set of correction factor names, a dye-effect flag and a
 * perform-correction flag. getMap and setMap turn these into and back from a plain map for the
 * settings file. The PlotListener callbacks do nothing.
 */
package app.norvitia.settings;

import app.io.MapHolder;
import app.io.TextMapFile;
import app.bratetix.ui.PlotListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A class that holds dye correction settings, and implements
 * {@link MapHolder} to facilitate simplified writing to settings files.
 */
public class DyeCorrectionSettings implements MapHolder, PlotListener {

    private static final String DYE_EFFECT_KEY = "Dye Effect";

    private static final String CORRECTION_FACTORS_KEY = "Correction Factors";

    private static final String PERFORM_CORRECTION_KEY = "Perform Correction";

    private boolean dyeEffect;

    /**
     * Starts as true, and setMap passes the current value as the fallback for a missing entry.
     */
    private boolean performCorrection = true;

    private Set<String> correctionFactors;
    {
        // The TreeSet keeps names sorted and drops duplicates, so adding "b", "a", "a" stores [a,
        // b].
        correctionFactors = new TreeSet<String>();
    }

    public DyeCorrectionSettings() {}

    @Override
    public Map getMap() {
        Map map = new HashMap();
        // Copied into an ArrayList, so the map holds a list that is independent of the live set.
        map.put(CORRECTION_FACTORS_KEY,
                new ArrayList<String>(correctionFactors));
        map.put(DYE_EFFECT_KEY, dyeEffect);
        map.put(PERFORM_CORRECTION_KEY, performCorrection);
        return map;
    }

    @Override
    public void setMap(Map map) {
        // Factors are replaced only when the key is present. A map without the key leaves the
        // current set unchanged.
        if(map.containsKey(CORRECTION_FACTORS_KEY)) {
            correctionFactors.clear();
            correctionFactors.addAll((Collection<String>)map.get(CORRECTION_FACTORS_KEY));
        }
        setDyeEffect(TextMapFile.getBoolean(map, DYE_EFFECT_KEY, isDyeEffect()));
        setPerformCorrection(TextMapFile.getBoolean(map, PERFORM_CORRECTION_KEY, isPerformCorrection()));
    }

    /**
     * Returns the live set, so a caller's changes alter these settings directly.
     */
    public Set<String> getCorrectionFactors() {
        return correctionFactors;
    }

    public void setCorrectionFactors(Set<String> corrFactors) {
        correctionFactors = new TreeSet<String>(corrFactors);
    }

    public boolean isDyeEffect() {
        return dyeEffect;
    }

    public void setDyeEffect(boolean dyeEffect) {
        this.dyeEffect = dyeEffect;
    }

    public boolean isPerformCorrection() {
        return performCorrection;
    }

    public void setPerformCorrection(boolean performCorrection) {
        this.performCorrection = performCorrection;
    }

    @Override
    public void notifyUpdate() {
        // No-op
    }

    @Override
    public void load() {
        // No-op
    }
}
