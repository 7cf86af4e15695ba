/*
 * Base for per-row evaluators. It keeps the array list and sample list, maps each to its position,
 * and maps every sample to the channels that measured it. evaluate must return one value per
 * attributes position.
 */
package bd.norvitia.analysis.arraystosamples;

import app.norvitia.ArrayStore;
import app.norvitia.ChannelRef;
import norvitia.analysis.ProbeRow;
import app.norvitia.model.Sample;
import app.util.MapUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class SampleEvaluator {

    protected List<ArrayStore> samples;
    protected Map<ArrayStore, Integer> sampleIndex;
    protected List<Sample> attributes;
    protected Map<Sample, Integer> attributeIndex;
    protected Map<Sample, Set<ChannelRef>> attributeSamples;

    public SampleEvaluator(List<ArrayStore> samples, List<Sample> attributes) {
        this.samples = samples;
        this.attributes = attributes;
        this.sampleIndex = MapUtils.listToIndexMap(this.samples);
        this.attributeIndex = MapUtils.listToIndexMap(this.attributes);
        this.attributeSamples = new HashMap<Sample, Set<ChannelRef>>();
        for (ArrayStore g : samples) {
            // Channel 1 is always recorded and channel 2 only for two-channel arrays;
            // getOrCreateSet makes the entry on first use.
            MapUtils.getOrCreateSet(attributeSamples, g.getChannel1().getSample()).add(g.getChannel1());
            if (g.hasChannel2())
                MapUtils.getOrCreateSet(attributeSamples, g.getChannel2().getSample()).add(g.getChannel2());
        }
    }

    public abstract double[] evaluate(ProbeRow caredEl);

}
