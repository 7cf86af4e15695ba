/*
 * Builds, per chromosome, pieces that record which included samples share a gain or loss call
 * there (and, with zygosity calls, two further call kinds), turns each piece into a subclass
 * result value, and converts all p-values together into q-values. The constructor does this work
 * once. Afterwards the threshold model and the mode combo box both lead into stateChanged, which
 * re-filters the four stored lists into views and notifies registered listeners. Filtering keeps
 * pieces at or below the p-value threshold, then either leaves them, keeps local p-value minima,
 * or collapses adjacent runs into one region. The subclass creates tracks on demand from the
 * current views.
 */
package bd.nexus.ui.comparison.continuous;

import genome.valregs.GenericRegion;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import app.math.MathUtil;
import nexus.data.BuildSource;
import nexus.data.Sample;
import nexus.data.SampleResults;
import bd.nexus.ui.vis.Track;
import app.ui.BoundedDoubleModel;
import app.util.ChangeListenerRegistry;
import app.util.CollectionUtil;
import app.util.Function;
import app.util.TextUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Merges the gain and loss regions (and, where present, the allelic
 * imbalance and LOH regions) of all included samples per chromosome,
 * then filters the merged segments by p-value threshold and display mode.
 */
@SuppressWarnings("unchecked")
public abstract class ContinuousComparison<T extends ContinuousResult> implements ChangeListener, ChangeListenerRegistry {
    /**
     * These strings are both the combo box items and the values applyMode compares the selection
     * against with equals, so changing one string changes both.
     */
    private final static String classicLabel = "Classic", peaksOnlyLabel = "Peaks Only", combinedLabel = "Combined";

    /**
     * Names the sample attribute read for each weight, and is also passed to isSampleIncluded as
     * the platform argument.
     */
    private final String label;
    private final BuildSource source;
    /**
     * Weight for each included sample, parsed from the attribute named by label; passed to every
     * createSegment call.
     */
    private final HashMap<Sample, Double> weights;

    /**
     * Rebuilt together by updateViews, one from each of the four stored lists.
     */
    ComparisonView<T> classicData, peaksData, allelicImbalanceData, lohData;

    /**
     * Unfiltered merged lists fixed at construction; every threshold or mode change re-filters
     * these rather than redoing the merge.
     */
    private final RegionList<T> gainSegments, lossSegments, imbalanceGainSegments, lohSegments;

    /**
     * Supplies the p-value threshold; the constructor registers this object on it, so threshold
     * edits reach stateChanged.
     */
    BoundedDoubleModel settings;
    /**
     * A set, so a listener added twice is notified once, and notification order is unspecified.
     */
    private Set<ChangeListener> listeners = new HashSet<ChangeListener>();

    boolean 
        /**
         * Whether allelic imbalance data exists.
         */
        hasAllelicImbalance;

    private SampleResults dataSource;

    private List<Sample> samples;

    /**
     * Gain and loss sample sets for each chromosome name, built from probe values; read by
     * getSamplesFor.
     */
    private HashMap<String,ChromosomeSegments>
        segmentsByChromosome = new HashMap<String,ChromosomeSegments>();
    /**
     * Stays empty unless the data source has zygosity calls.
     */
    private HashMap<String,AberrationSegments>
        aberrationsByChromosome = new HashMap<String,AberrationSegments>();

    /**
     * The selection decides how applyMode post-filters; each change is forwarded to stateChanged
     * with the combo box as the event source.
     */
    public final JComboBox modeSelector;

    ContinuousComparison(SampleResults source,
                         String label, BoundedDoubleModel settings)
    {
        dataSource = source;
        this.label = label;
        this.source = source.getSource();
        this.settings = settings;
        this.settings.addListener(this);

        // The combo box must exist before updateViews runs at the end of the constructor, because
        // applyMode reads its selection.
        modeSelector = new JComboBox(
            new Object[]{ classicLabel, peaksOnlyLabel, combinedLabel }
        );
        modeSelector.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                stateChanged(new ChangeEvent(modeSelector));
            }
        });

        samples = filterSamples(source.getSamples(), this.label);
        // Weights are filled before any createSegment call below needs them.
        weights = new HashMap<Sample,Double>();
        for(Sample sample : samples) {
            weights.put(sample, TextUtil.toDouble(sample.getAttribute(this.label)));
        }

        segmentsByChromosome = new HashMap<String,ChromosomeSegments>();
        // Each sample's probe values for a chromosome are folded in one at a time, so after the
        // loop each piece carries the set of samples sharing that call there.
        for(String chromosome : this.source.getNames()) {
            ChromosomeSegments segments = new ChromosomeSegments();
            segmentsByChromosome.put(chromosome, segments);
            for(Sample sample : samples) {
                segments.addSample(sample,
                                   source.getProbeValues(sample).regionsOf(chromosome));
            }
        }

        // create union of merged {gain,loss} segments
        RegionCollection all = SegmentStats.newList();
        RegionCollection gainBuilder = SegmentStats.newList();
        RegionCollection lossBuilder = SegmentStats.newList();
        
        // One result value per merged piece, built from the samples covering it and their weights;
        // chromosome iteration order sets the list order.
        for(String chromosome : source.getSource().getNames()) {
            ChromosomeSegments segmentData = segmentsByChromosome.get(chromosome);
            for(Region<Set<Sample>> r : segmentData.gainSamples) {
                gainBuilder.add(new GenericRegion(
                        r.getRegion(), createSegment(r.getValue(), weights))
                    );
            }
            for(Region<Set<Sample>> r : segmentData.lossSamples) {
                lossBuilder.add(new GenericRegion(
                        r.getRegion(), createSegment(r.getValue(), weights))
                    );
            }
        }
        gainSegments = gainBuilder.build();
        all.addAll(gainSegments);
        lossSegments = lossBuilder.build();
        all.addAll(lossSegments);

        hasAllelicImbalance = source.hasZygosityCalls();

        RegionCollection imbalanceGainBuilder = SegmentStats.newList(),
                         lohBuilder = SegmentStats.newList();

        // add the allelic segments to the union
        if (hasAllelicImbalance) {
            aberrationsByChromosome = new HashMap<String,AberrationSegments>();
            for(String chromosome : this.source.getNames()) {
                AberrationSegments segments = new AberrationSegments();
                aberrationsByChromosome.put(chromosome, segments);
                for(Sample sample : samples) {
                    segments.addSample(sample,
                                       source.getSegmentValues(sample).regionsOf(chromosome));
                }
            }

            // Both zygosity builders are filled from AberrationSegments pieces; without zygosity
            // calls they stay empty and build to empty lists.
            for(String chromosome : source.getSource().getNames()) {
                AberrationSegments data = aberrationsByChromosome.get(chromosome);
                for(Region<Set<Sample>> r : data.lossSamples) {
                    imbalanceGainBuilder.add(new GenericRegion(
                            r.getRegion(), createSegment(r.getValue(), weights))
                        );
                }
                for(Region<Set<Sample>> r : data.gainSamples) {
                    lohBuilder.add(new GenericRegion(
                            r.getRegion(), createSegment(r.getValue(), weights))
                        );
                }
            }
        }
        imbalanceGainSegments = imbalanceGainBuilder.build();
        all.addAll(imbalanceGainSegments);
        lohSegments = lohBuilder.build();
        all.addAll(lohSegments);
        // Adjusting the union rather than each list separately makes every q-value depend on the
        // total number of tested pieces across all four kinds.
        normalizeValues(all.build());
        // First view build, using the combo box's initial selection.
        updateViews();
    }

    /**
     * Runs the Benjamini–Hochberg adjustment over the non-NaN p-values and writes each result back
     * to the region it came from; regions with a NaN p-value get NaN. Both passes iterate all in
     * the same order, and that is what pairs qValues[i] with the right region. Example: p-values
     * 0.01, NaN, 0.04 give the adjustment the array {0.01, 0.04}; the first and third regions
     * receive its two outputs and the second gets NaN.
     */
    private void normalizeValues(RegionList<T> all) {
        double[] values = new double[all.size()];
        int i = 0;
        for(Region<T> r : all) {
            double p = r.getValue().pValue();
            if (!Double.isNaN(p))
                values[i++] = p;
        }
        // copyOf trims the unused tail of the array left by skipped NaNs.
        double[] qValues = MathUtil.benjaminiHochberg(Arrays.copyOf(values, i));
        i = 0;
        for(Region<T> r : all) {
            if (!Double.isNaN(r.getValue().pValue())) {
                r.getValue().setQValue(qValues[i++]);
            } else {
                r.getValue().setQValue(Double.NaN);
            }
        }
    }

    public List<Sample> getSamples() {
        return samples;
    }

    /**
     * Finds the piece at or after the range's midpoint in the list chosen by selectedItem and
     * returns its sample set. selectedItem must be one of the four labels tested here, and the two
     * allelic labels need zygosity calls, because otherwise no list is chosen or the chromosome
     * has no entry.
     */
    public Set<Sample> getSamplesFor(GenomicRange gp, String selectedItem) {
        RegionList<Set<Sample>> segments = null;
        String chromosome = gp.getChromosomeName();
        if (ContinuousComparisonTableModel.FIRST_LABEL.equals(selectedItem)) {
            segments = segmentsByChromosome.get(chromosome).gainSamples;
        } else if (ContinuousComparisonTableModel.SECOND_LABEL.equals(selectedItem)) {
            segments = segmentsByChromosome.get(chromosome).lossSamples;
        } else if ("Allelic Imbalance".equals(selectedItem)) {
            segments = aberrationsByChromosome.get(chromosome).gainSamples;
        } else if ("LOH".equals(selectedItem)) {
            segments = aberrationsByChromosome.get(chromosome).lossSamples;
        }

        return segments
            .get(SegmentStats.indexAtOrAfter(segments,
                                             gp.getChromosome(),
                                             gp.getMidpoint()))
            .getValue();
    }

    /**
     * Called once per merged piece during construction, with the piece's sample set and the shared
     * weight map.
     */
    protected abstract T createSegment(Set<Sample> segmentSamples, Map<Sample,Double> sampleWeights);
    /**
     * Each view is filtered separately from its stored list, so all four reflect the same
     * threshold and mode.
     */
    private void updateViews() {
        classicData = ComparisonView.gain(new RegionMap<T>(applyMode(gainSegments)));
        peaksData = ComparisonView.loss(new RegionMap<T>(applyMode(lossSegments)));
        allelicImbalanceData = ComparisonView.allelicImbalance(new RegionMap<T>(applyMode(imbalanceGainSegments)));
        lohData = ComparisonView.imbalance(new RegionMap<T>(applyMode(lohSegments)));
    }

    /**
     * Keeps local minima of p-value among adjacent pieces. Example: adjacent pieces with p 0.03,
     * 0.01, 0.02 keep only the middle one. Two adjacent pieces with equal p 0.01 are both dropped,
     * because neither neighbour is strictly greater. A piece with no adjacent neighbour is always
     * kept.
     */
    private RegionList<T> boundaries(RegionList<T> in) {
        RegionCollection out = SegmentStats.newList();
        for(int i=0; i < in.size(); ++i) {
            if (isBoundary(in, i)) {
                out.add(in.get(i));
            }
        }
        return out.build();
    }

    // true when every adjacent neighbour has a greater value
    private boolean isBoundary(RegionList<T> in, int i) {
        // Each side is true when there is no adjacent neighbour on that side or that neighbour's
        // p-value is strictly greater.
        boolean
            left = !((i > 0 && 
                    isAdjacentMergeable(in, i-1, i)) &&
                     !(getValue(in, i-1) > getValue(in, i))),
            right = !((i+1 < in.size() &&
                     isAdjacentMergeable(in, i, i+1)) &&
                     !(getValue(in, i+1) > getValue(in, i)));
        return left && right;
    }

    private double getValue(RegionList<T> in, int i) {
        return in.get(i).getValue().pValue();
    }

    /**
     * Adjacent means the same chromosome, compared with ==, and a right start no later than one
     * past the left end. For example, end 100 with start 101 qualifies, but start 102 does not.
     */
    private boolean isAdjacentMergeable(RegionList<T> in, int leftIndex, int rightIndex) {
        GenomicRange gpLeft = in.get(leftIndex).getRegion(),
                     gpRight = in.get(rightIndex).getRegion();
        return gpLeft.getChromosome() == gpRight.getChromosome() &&
               gpLeft.getEnd()+1 >= gpRight.getStart();
    }

    /**
     * Collapses each run of adjacent pieces into one region. findRunEnd returns an exclusive end
     * of at least i+1, so every pass advances and each piece lands in exactly one run.
     */
    private RegionList<T> mergeRuns(RegionList<T> peaks) {
        RegionCollection runs = SegmentStats.newList();
        int i = 0;
        while (i < peaks.size()) {
            int end = findRunEnd(peaks, i);
            runs.add(peakRegion(peaks, i, end));
            i = end;
        }
        return runs.build();
    }

    private int findRunEnd(RegionList<T> peaks, int i) {
        int end = i + 1;
        while (end < peaks.size() &&
               isSameRegion(peaks, end)) {
            end++;
        }
        return end;
    }

    /**
     * Same adjacency test as isAdjacentMergeable, applied to the pair ending at index b.
     */
    private boolean isSameRegion(RegionList<T> peaks, int b) {
        GenomicRange a = peaks.get(b-1).getRegion(),
                     c = peaks.get(b).getRegion();
        return a.getChromosome() == c.getChromosome() &&
               a.getEnd()+1 >= c.getStart();
    }

    /**
     * The merged region spans from the first piece's start to the last piece's end and carries the
     * value of the piece with the largest p-value; ties keep the earliest. Example: a run with p
     * 0.02, 0.05, 0.05 takes the second piece's value.
     */
    private Region<T> peakRegion(RegionList<T> peaks, int start, int end) {
        double maxValue = getValue(peaks, start);
        int maxValueIndex = start;
        for (int i = start+1; i < end; i++) {
            double value = getValue(peaks, i);
            if (value > maxValue) {
                maxValue = value;
                maxValueIndex = i;
            }
        }
        GenomicRange
            first = peaks.get(start).getRegion(),
            last = peaks.get(end-1).getRegion(),
            span = new GenomicRange(first.getChromosome(), first.getStart(), last.getEnd());
        return RegionFactory.createRegion(span, peaks.get(maxValueIndex).getValue());
    }

    /**
     * Selects the regions whose p-value is at or below the current
     * threshold setting.
     */
    private RegionList<T> selectByThreshold(RegionList<T> regions) {
        RegionCollection selected = SegmentStats.newList();
        for(Region<T> r : regions) {
            // NaN p-values fail this comparison, so those pieces are never selected.
            if (r.getValue().pValue() <= settings.getValue())
                selected.add(r);
        }
        return selected.build();
    }

    /**
     * Thresholding runs before the mode step, so minima and runs are found only among pieces that
     * passed; a piece dropped by the threshold no longer counts as a neighbour.
     */
    private RegionList<T> applyMode(RegionList<T> peaksTmp) {
        RegionList<T> out = selectByThreshold(peaksTmp);
        Object selectedItem = modeSelector.getSelectedItem();
        if (!selectedItem.equals(classicLabel)) {
            if (selectedItem.equals(peaksOnlyLabel)) {
                out = boundaries(out);
            } else if (selectedItem.equals(combinedLabel)) {
                out = mergeRuns(out);
            }
        }
        return out;
    }

    @Override
    public void stateChanged(ChangeEvent event) {
        // Views are rebuilt before listeners are told, so listeners see the new views; their
        // event's source is this comparison, not the threshold model or combo box.
        updateViews();
        ChangeEvent out = new ChangeEvent(this);
        for(ChangeListener listener : listeners) {
            listener.stateChanged(out);
        }
    }

    @Override
    public void addListener(ChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Delegates each inclusion decision to isSampleIncluded, passing label as the platform.
     */
    private List<Sample> filterSamples(Collection<Sample> allSamples, final String platform) {
        return CollectionUtil.filter(allSamples,
                      new Function<Sample,Boolean>() {
                          @Override
                          public Boolean apply(Sample sample) {
                              return isSampleIncluded(sample, platform);
                          }
                      });
    }

    protected abstract boolean isSampleIncluded(Sample sample, String platform);

    /**
     * Returns the build source taken from the sample results, not the label string.
     */
    public BuildSource getLabel() {
        return source;
    }

    public abstract ContinuousComparisonTableModel getMode();
    public abstract int getComparisonType();

    public Track getClassicView() {
        return createView(classicData);
    }
    public Track getPeaksView() {
        return createView(peaksData);
    }
    public Track getLohView() {
        return createView(lohData);
    }
    public Track getAllelicImbalanceView() {
        return createView(allelicImbalanceData);
    }

    /**
     * Each public track getter passes the view current at call time, and those views change after
     * every stateChanged.
     */
    protected abstract Track createView(ComparisonView<T> data);

    public SampleResults getDataSource() {
        return dataSource;
    }

    /**
     * Splits the integer piece values around 2 instead of around 0: with gain true only values
     * above 2 are kept, with gain false only values below 2, and exactly 2 goes to neither list.
     */
    private class AberrationSegments extends ChromosomeSegments {
        @Override
        protected ArrayList<GenomicRange> collectRegions(RegionList<Integer> probes,
                                                         boolean gain) {
            ArrayList<GenomicRange> out = new ArrayList<GenomicRange>(probes.size());

            for(Region<Integer> probe : probes) {
                if (!gain && probe.getValue() < 2) {
                    // loss of heterozygosity
                    out.add(probe.getRegion());
                } else if (gain && probe.getValue() > 2) {
                    // allelic imbalance
                    out.add(probe.getRegion());
                }
            }

            return out;
        }
    }

    /**
     * Holds, for one chromosome, two lists of non-overlapping pieces, each tagged with the set of
     * samples sharing the call there. The lists stay in position order as long as each sample's
     * regions arrive in order without overlap; addSample is called once per sample.
     */
    private class ChromosomeSegments {

        RegionList<Set<Sample>> gainSamples = SegmentStats.newEmpty(),
                                lossSamples = SegmentStats.newEmpty();

        void addSample(Sample sample, RegionList<Integer> screenedProbeSet) {
            // merge the sample's gain and loss regions into the
            // segments merged from the previous samples
            gainSamples = mergeSegments(gainSamples, sample,
                                        collectRegions(screenedProbeSet, true));

            lossSamples = mergeSegments(lossSamples, sample,
                                        collectRegions(screenedProbeSet, false));
        }

        /**
         * With negate true the sign is 1 and positive values are kept; with false it is -1 and
         * negative values are kept; zero is never kept. Example: values 3, 0, -1 put the first
         * region in the gain list and the third in the loss list.
         */
        protected ArrayList<GenomicRange> collectRegions(RegionList<Integer> probes,
                                                         boolean negate)
        {
            ArrayList<GenomicRange> out = new ArrayList<GenomicRange>(probes.size());

            int sign = negate ? 1 : -1;
            for(Region<Integer> probe : probes) {
                if (probe.getValue()*sign > 0) {
                    out.add(probe.getRegion());
                }
            }
            return out;
        }

        private RegionList<Set<Sample>>
                mergeSegments(RegionList<Set<Sample>> segments,
                              Sample sample,
                              ArrayList<GenomicRange> regions)
        {
            // A sample with no qualifying regions leaves the list as it is and returns the same
            // list object.
            if (regions.size() == 0) {
                return segments;
            }

            RegionCollection out = SegmentStats.newList();

            int i = 0, j = 0;
            // uncovered is the position up to which output has been written; it starts below every
            // coordinate, so the first step jumps to the nearer start.
            double uncovered = Double.NEGATIVE_INFINITY;
            while (i < segments.size() && j < regions.size()) {
                Region<Set<Sample>> r = segments.get(i);
                GenomicRange gp = regions.get(j);

                // When both current intervals begin after uncovered, the gap between them is
                // skipped without output.
                if (uncovered < r.getStart() && uncovered < gp.getStart()) {
                    uncovered = Math.min(r.getStart(), gp.getStart());
                } else {
                    boolean
                        insideProbe = gp.getStart() <= uncovered &&
                                           uncovered < gp.getEnd(),
                        insideSegment = r.getStart() <= uncovered &&
                                        uncovered < r.getEnd();

                    Set<Sample> samples;
                        
                    if (insideSegment) {
                        // Copying keeps the set held by the previous list unchanged when this
                        // sample is added.
                        samples = new HashSet<Sample>(r.getValue());
                    } else {
                        samples = new HashSet<Sample>();
                    }

                    if (insideProbe) {
                        samples.add(sample);
                    }

                    // The emitted piece runs from uncovered to the nearest boundary ahead.
                    // Example: an existing piece [0,10) {A} and a new region [5,15) for B give
                    // [0,5) {A}, then [5,10) {A,B}, and the tail code below adds [10,15) {B}.
                    double start = uncovered;
                    if (insideProbe && insideSegment) {
                        // overlap of this probe and the current segment
                        uncovered = Math.min(gp.getEnd(), r.getEnd());
                    } else if (insideProbe) {
                        // this probe only:
                        uncovered = Math.min(gp.getEnd(), r.getStart());
                    } else if (insideSegment) {
                        // current segment only:
                        uncovered = Math.min(gp.getStart(), r.getEnd());
                    } else {
                        System.err.println("shouldn't be here");
                    }

                    // add segment
                    GenomicRange subregion =
                        new GenomicRange(gp.getChromosome(), start, uncovered);
                    Region<Set<Sample>> y =
                        new GenericRegion<Set<Sample>>(subregion, samples);
                    out.add(y);
                }

                // An interval counts as consumed once uncovered reaches its end, and both indexes
                // may advance in the same step.
                if (uncovered >= r.getEnd()) {
                    i++;
                }
                if (uncovered >= gp.getEnd()) {
                    j++;
                }
            }

            // The first remaining piece may be partly written already, so only its part from
            // uncovered onward is emitted; the pieces after it are copied as they are.
            if (i < segments.size()) {
                // only previously merged segments left
                GenomicRange gp = segments.get(i).getRegion();
                if (gp.getStart() <= uncovered && uncovered < gp.getEnd()) {
                    GenomicRange subregion =
                        new GenomicRange(gp.getChromosome(), uncovered, gp.getEnd());
                    Region<Set<Sample>> region =
                        new GenericRegion<Set<Sample>>(subregion, segments.get(i).getValue());
                    out.add(region);
                    i++;
                }
                while (i < segments.size()) {
                    out.add(segments.get(i++));
                }
            }
            // All tail pieces share one single-sample set instance; merges in this class copy a
            // set before adding a sample to it.
            if (j < regions.size()) {
                // only this sample's regions left
                HashSet<Sample> samples = new HashSet<Sample>();
                samples.add(sample);
                GenomicRange gp = regions.get(j);
                if (gp.getStart() <= uncovered && uncovered < gp.getEnd()) {
                    GenomicRange subregion =
                        new GenomicRange(gp.getChromosome(), uncovered, gp.getEnd());
                    Region<Set<Sample>> region =
                        new GenericRegion<Set<Sample>>(subregion, samples);
                    out.add(region);
                    j++;
                }
                while (j < regions.size()) {
                    Region<Set<Sample>> region =
                        new GenericRegion<Set<Sample>>(regions.get(j++), samples);
                    out.add(region);
                }
            }

            return out.build();
        }

    }
}
