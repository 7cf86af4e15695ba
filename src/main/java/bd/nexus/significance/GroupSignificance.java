package bd.nexus.significance;

import genome.valregs.GenomicRange;
import genome.model.ChromosomeInfo;
import app.math.Convolution;
import app.math.FittedModel;
import app.math.TwoRateModel;
import nexus.data.BuildSource;
import app.util.DoubleList;
import app.util.MapUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Estimate the significance of a group of events based on their lengths and
 * the distances between neighboring events in the group.
 */
public class GroupSignificance {
    
    /**
     * Fitted once from the whole build in the constructor and reused by every computeSignificance
     * call.
     */
    FittedModel model;
    
    /**
     * Creates a significance based on observations from the given sample set.
     * 
     * @param build Source of the chromosomes whose names and sizes
     * will be used to estimate a distribution.
     * @param ps Any number of GenomicRange instances giving the
     * lengths and positions of point-events in the genome. They are grouped
     * by chromosome name; chromosomes without events count as a single gap.
     */
    public GroupSignificance(BuildSource build, GenomicRange... ps) {
        Map<String, List<GenomicRange>> groups = groupByChromosome(ps);
        List<TwoRateModel.Sequence> sequences = new ArrayList<>();
        for (ChromosomeInfo h : build.getChromosomes()) {
            List<GenomicRange> events = groups.get(h.name);
            if (events == null) {
                // A chromosome with no events becomes a single gap spanning its full size, so the
                // sequence does not start with an event.
                sequences.add(new TwoRateModel.Sequence(false, new double[] { h.size }, true));
            }
            else {
                sequences.add(buildDistribution(h.size, events));
            }
        }
        model = new FittedModel(TwoRateModel.fit(sequences));
    }
    
    public double[] computeSignificance(List<GenomicRange> list) {
        // Events are grouped per chromosome. Each group's midpoints go through the fitted model,
        // and the per-chromosome results are then combined by convolution.
        Map<String, List<GenomicRange>> groups = groupByChromosome(list.toArray(new GenomicRange[0]));
        List<double[]> samples = new ArrayList<>();
        // HashMap iteration order is unspecified, so samples are passed to the convolution in no
        // particular chromosome order.
        for (List<GenomicRange> group : groups.values()) {
            samples.add(model.apply(extractValues(group)));
        }
        return Convolution.convolveAll(samples, true);
    }

    private double[] extractValues(List<GenomicRange> list) {
        double[] values = new double[list.size()];
        for (int i = 0; i < values.length; ++i) {
            values[i] = list.get(i).getMidpoint();
        }
        return values;
    }
    
    /**
     * Builds the alternating sequence of gap and event lengths along a
     * chromosome; the flag tells whether it starts with an event.
     */
    private TwoRateModel.Sequence buildDistribution(int size, List<GenomicRange> events) {
        DoubleList data = new DoubleList();
        // An event starting at position 1 or earlier gets no leading gap. First start 1 gives
        // [len, gap, ...]; first start 100 gives [100, len, ...].
        boolean startsWithEvent = events.get(0).getStart() <= 1;
        if (!startsWithEvent) {
            data.appendValue(events.get(0).getStart());
        }
        for (int i = 0; i < events.size() - 1; ++i) {
            data.appendValue(events.get(i).getLength());
            // The gap is the next start minus this end. This relies on the list being sorted in
            // groupByChromosome.
            data.appendValue(events.get(i+1).getStart() - events.get(i).getEnd());
        }
        GenomicRange p = events.get(events.size() - 1);
        data.appendValue(p.getLength());
        // A trailing gap is added only when the last event ends before the chromosome end, so the
        // sequence may end on an event.
        if (p.getEnd() < size) {
            data.appendValue(size - p.getEnd());
        }
        return new TwoRateModel.Sequence(startsWithEvent, data.copyData(), true);
    }
    
    
    private Map<String, List<GenomicRange>> groupByChromosome(GenomicRange... ps) {
        Map<String, List<GenomicRange>> map = new HashMap<>();
        for (GenomicRange p : ps) {
            if (p == null) {
                System.err.println("evil");
            }
            MapUtils.getOrCreateList(map, p.getChromosomeName()).add(p);
        }
        for (List<GenomicRange> list : map.values()) {
            // Sorted by GenomicRange's natural ordering, which buildDistribution walks as
            // consecutive neighbours.
            Collections.sort(list);
        }
        return map;
    }
}
