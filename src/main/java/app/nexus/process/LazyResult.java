package app.nexus.process;

import bd.nexus.operations.ValueTransform;
import genome.model.RegionSeries;
import genome.model.RegionSeriesFactory;
import nexus.data.Sample;
import app.ui.InputField;

/**
 * The probe values a processing run hands to its stages. Freshly computed values are held; when
 * the run reused the stored data, the values are read from the sample only when a stage asks for
 * them.
 */
public class LazyResult {

    private ValuePair pair;
    private final ValueTransform transform;
    private final boolean changed;

    /**
     * @param pair     the freshly computed probe and SNP values, or null to read the stored ones
     * @param transform the scoring transform of the run
     * @param changed  true when the values differ from those of the previous run
     */
    public LazyResult(ValuePair pair, ValueTransform transform, boolean changed) {
        this.pair = pair;
        this.transform = transform;
        this.changed = changed;
    }

    /**
     * True when the values were recomputed or the transform changed, so stages may not reuse
     * what they stored on the previous run.
     */
    public boolean isCached() {
        return changed;
    }

    /**
     * The probe values; without computed values the sample's stored "probes" are read once.
     */
    public RegionSeries<Double> getValues(Sample sample, InputField progress) {
        if (pair == null) {
            progress.setText("Reading probes of sample " + sample.getLabel());
            RegionSeries<Double> probes = RegionSeriesFactory.fromIterable(sample.readDoubles("probes").allRegions());
            RegionSeries<Double> snps = sample.hasData("snps")
                    ? RegionSeriesFactory.fromIterable(sample.readDoubles("snps").allRegions())
                    : null;
            pair = new ValuePair(probes, snps);
        }
        progress.setValue(1.0);
        return pair.first;
    }

    /**
     * Same values as getValues, for stages that take the series as a whole.
     */
    public RegionSeries<Double> getResult(Sample sample, InputField progress) {
        return getValues(sample, progress);
    }
}
