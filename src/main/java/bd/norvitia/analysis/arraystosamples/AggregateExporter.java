/*
 * Gives each sample, for one probe row, the NaN-ignoring mean over every channel that measured it.
 * Each channel's mean is shifted by that array's per-channel offsets before averaging, and the
 * offset argument passed in is not used.
 */
package bd.norvitia.analysis.arraystosamples;

import app.norvitia.ArrayStore;
import app.norvitia.ChannelRef;
import norvitia.analysis.ProbeRow;
import norvitia.analysis.ProbeValues;
import app.norvitia.model.Sample;
import app.util.ArrayUtils;

import java.util.List;
import java.util.Set;

public class AggregateExporter extends AbstractSamplesExporter {

    @Override
    protected SampleEvaluator createEvaluator(List<ArrayStore> samples, List<Sample> attributes, double offset) {
        return new SampleEvaluator(samples, attributes) {

            @Override
            public double[] evaluate(ProbeRow caredEl) {
                double[] out = new double[attributes.size()];
                for (int i = 0; i < attributes.size(); i++) {
                    // Filled by SampleEvaluator's constructor from both channels of every array.
                    Set<ChannelRef> refs = attributeSamples.get(attributes.get(i));
                    double[] groupEl = new double[refs.size()];
                    int j = 0;
                    for (ChannelRef r : refs) {
                        ArrayStore g = r.getSource();
                        // Index 0 shifts channel 1 means and index 1 shifts channel 2 means.
                        double[] offsets = g.readChannelValues();
                        // sampleIndex maps the array to its position among the row's elements.
                        ProbeValues values = caredEl.getElement(sampleIndex.get(g));
                        groupEl[j++] = r.isSecondChannel() ? values.getChannel2Mean()
                                + offsets[1] : values.getChannel1Mean() + offsets[0];
                    }
                    out[i] = ArrayUtils.meanIgnoringNaN(groupEl);
                }
                return out;
            }
        };
    }

}
