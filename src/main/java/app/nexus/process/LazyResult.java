/*
 * Supplies probe values to processing stages. It either holds freshly computed values or reads the
 * stored ones on first demand, then applies the transform once. The combined pair is cached in a
 * field, so every later getValues or getResult call returns the same list without reading or
 * transforming again. Nothing here is synchronized, so concurrent first calls could each read and
 * transform.
 */
package app.nexus.process;

import bd.nexus.operations.Transform;
import genome.model.RegionList;
import nexus.data.Sample;
import app.ui.InputField;
import app.util.AppException;

import java.io.IOException;

/**
 * The probe values a processing run hands to its stages, with the replicates of each probe
 * combined by the run's transform. Freshly computed values are held; when the run reused the
 * stored data, the values are read from the sample only when a stage asks for them.
 */
public class LazyResult {

    private ValuePair pair;
    private final Transform transform;
    private final boolean changed;
    private ValuePair combined;

    /**
     * @param pair      the freshly computed probe and SNP values, or null to read the stored ones
     * @param transform combines the replicate values of a probe
     * @param changed   true when the values differ from those of the previous run
     */
    public LazyResult(ValuePair pair, Transform transform, boolean changed) {
        // A null pair is the signal to read stored data later, not an error.
        this.pair = pair;
        this.transform = transform;
        this.changed = changed;
    }

    /**
     * True when the values were recomputed or the transform changed, so stages may not reuse
     * what they stored on the previous run.
     */
    public boolean isCached() {
        // Returns the changed flag from the constructor unchanged.
        return changed;
    }

    /**
     * The combined probe values; without computed values the sample's stored "probes" (and
     * "snps") are read once.
     */
    public RegionList<Double> getValues(Sample sample, InputField progress) {
        // Only the first call does any work. Later calls go straight to the cached result,
        // including when the pair was passed in.
        if (combined == null) {
            if (pair == null) {
                progress.setText("Reading probes of sample " + sample.getLabel());
                try {
                    RegionList<Double> probes = sample.readDoubles("probes").allRegions();
                    // Without stored "snps" the pair carries null SNP values, and the transform
                    // receives that null.
                    RegionList<Double> snps = sample.hasData("snps")
                            ? sample.readDoubles("snps").allRegions()
                            : null;
                    pair = new ValuePair(probes, snps);
                } catch (IOException e) {
                    // Read failures become unchecked AppExceptions, so stages need no IOException
                    // handling.
                    throw new AppException(e);
                }
            }
            combined = transform.apply(pair);
        }
        // Progress is completed on every call, including cached ones, so each stage's bar reaches
        // its end.
        progress.setValue(1.0);
        // Only the probe half of the transformed pair is returned.
        return combined.first;
    }

    /**
     * Same values as getValues, for stages that take the series as a whole.
     */
    public RegionList<Double> getResult(Sample sample, InputField progress) {
        return getValues(sample, progress);
    }
}
