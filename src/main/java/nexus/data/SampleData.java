/*
 * Holds one sample's loaded region maps and derives the views the display draws from them. The
 * constructor stores the inputs, removes regions covered by the position filter's file from two of
 * the maps, and then calls configure. configure turns the ratio values into scores through a
 * ploidy adjustment or an identity transform, copies the pending values into results and builds
 * the panel state. clear drops the large maps but remembers whether results and reference values
 * existed, so hasResults and hasRefValues still answer while getResults and getRefValues throw.
 */
package nexus.data;

import genome.valregs.ArrayRegion;
import genome.valregs.ArrayValue;
import genome.valregs.GenomicRange;
import genome.valregs.LabeledRegion;
import genome.valregs.RegionMap;
import genome.model.RegionList;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import nexus.settings.mutation.MutationProcessing.AnnotatedEffect;
import nexus.ui.options.FilterOptions;
import nexus.ui.options.OptionsManager;
import bd.nexus.ui.options.DisplayOptions;
import app.nexus.ui.sampledrilldown.SampleDrillDownTableModel;

import java.awt.Color;
import java.util.List;
import java.util.Map;

/**
 * Holds the data loaded for a sample.
 */
public class SampleData {
    public static final Color DARK_BLUE = new Color(64,64,255);
    public static final Color LIGHT_BLUE = new Color(128,128,255);

    public final BuildSource buildSource;
    public final Sample sample;
    public final RegionMap<Integer> forIndices;
    private RegionMap<ArrayValue> results;
    private RegionMap<Double> scores;
    private boolean human;
    private RegionMap<ArrayValue> refValues;
    public final RegionMap<ArrayValue> sourceValues;
    public final RegionMap<Double> doubleValues;
    public final RegionMap<Integer> filteredPositions;
    public final List<Map<String, String>> annotationRows;
    public final Map<String, String> annotationMap;
    public final String sampleLabel;
    public final String label;
    public final String sourceLabel;
    private ProfileData panelState;
    private SampleDrillDownTableModel drillDown;
    private FilterOptions settings;
    public final RegionMap<Integer> depthValues;
    public final RegionMap<LabeledRegion> regionValues;
    public final RegionList<Integer> positionCounts;
    private RegionMap<ArrayValue> pendingValues;
    public final RegionList<AnnotatedEffect> mutations;
    private final RegionMap<Double> ratioValues;
    /**
     * The sample's attributes as "name = value" lines, or null when it has none.
     */
    public final String description;
    /**
     * The mutation data type as a "Data Type = ..." line, or null when the sample has no mutation
     * file.
     */
    public final String mutationInfo;

    public SampleData(Sample s,
                      BuildSource buildSource,
                      RegionMap<Integer> forIndices,
                      RegionMap<Double> ratioValues,
                      RegionList<String> labels,
                      RegionMap<ArrayValue> pendingValues,
                      RegionMap<ArrayValue> refValues,
                      RegionMap<ArrayValue> sourceValues,
                      RegionMap<Double> doubleValues,
                      RegionMap<Integer> filteredPositions,
                      List<Map<String, String>> annotationRows,
                      Map<String, String> annotationMap,
                      String label,
                      String sourceLabel,
                      FilterOptions settings,
                      RegionMap<Integer> depthValues,
                      RegionMap<Integer> mutationPositions,
                      RegionList<AnnotatedEffect> mutations,
                      RegionMap<LabeledRegion> regionValues) {

        this.sample = s;
        this.settings = settings;
        this.sampleLabel = s.getLabel();
        this.buildSource = buildSource;
        // buildSource must already be assigned here, because filterPositions reads it to load the
        // position filter's regions.
        this.forIndices = filterPositions(forIndices, settings);
        this.pendingValues = pendingValues;
        this.ratioValues = ratioValues;
        this.labels = labels;
        this.refValues = refValues;
        this.sourceValues = sourceValues;
        this.doubleValues = doubleValues;
        this.filteredPositions = filterPositions(filteredPositions, settings);
        this.annotationRows = annotationRows;
        this.annotationMap = annotationMap;
        this.label = label;
        this.sourceLabel = sourceLabel;
        this.depthValues = depthValues;
        // mutationPositions must not be null; only its flattened region list is kept.
        this.positionCounts = mutationPositions.allRegions();
        this.mutations = mutations;
        this.regionValues = regionValues;
        this.description = s.getAttributes().isEmpty() ? null : toLines(s.getAttributes());
        this.mutationInfo = s.hasAnalysis() ? "Data Type = " + s.getMutationProcessingType() + NEW_LINE : null;

        // Runs last, since it reads refValues, pendingValues, ratioValues and sample, which are
        // all assigned above.
        configure(OptionsManager.getInstance().getDataOptions());
    }

    public void clear() {
        // The flags are taken before the maps are dropped, because after clear the has-methods
        // answer from them instead of from the maps.
        hadValues = hasResults();
        hadRefValues = refValues != null && refValues.countAll() > 0;
        results = null;
        refValues = null;
        pendingValues = null;
        cleared = true;
    }

    /**
     * The data type and the options the descriptor gives for it, as "name = value" lines.
     */
    public String getProcessingInfo() {
        return "Data Type = " + sample.getProcessingType() + NEW_LINE + toLines(sample.getSettings());
    }

    private static final String NEW_LINE = System.getProperty("line.separator");

    private static String toLines(Map<String, String> values) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            text.append(e.getKey()).append(" = ").append(e.getValue()).append(NEW_LINE);
        }
        return text.toString();
    }

    public RegionMap<ArrayValue> getResults() {
        // After clear the map is gone, so these getters throw rather than return null.
        if(cleared) {
            throw new IllegalStateException("Already cleared");
        }
        return results;
    }

    public RegionMap<ArrayValue> getRefValues() {
        if(cleared) {
            throw new IllegalStateException("Already cleared");
        }
        return refValues;
    }

    public RegionMap<LabeledRegion> getRegionValues() {
        return regionValues;
    }

    public RegionMap<Double> getScores() {
        return scores;
    }

    public RegionList<String> getLabels() {
        return labels;
    }

    public ProfileData getPanelState() {
        return panelState;
    }

    public boolean isHuman() {
        return human;
    }

    /**
     * Can be called again when display options change, and each call rebuilds scores and the panel
     * state; after clear, pendingValues is null, so a later call sets results to null.
     */
    public void configure(DisplayOptions options) {
        final RegionTransform merger;
        // The ploidy adjustment is used only when probe values are shown as copy numbers and the
        // organism is exactly "Human"; the organism comes from the current BuildSource instance,
        // not from this sample's buildSource field.
        if(options.isProbeValuesCn() && "Human".equals(
                BuildSource.getCurrentInstance().getOrganism())) {
            // Arguments: whether any reference values are loaded, whether the sample was processed
            // as a self-reference BAM under either of the two named types, the sample's sex, and a
            // scale chosen from the processing type.
            merger = new PloidyAdjuster(
                    BuildSource.getCurrentInstance(),
                    refValues != null && refValues.countAll() > 0,
                    "BAM (self-reference)".equals(sample.getProcessingType()) ||
                            "PG-Find BAM (self-reference)".equals(sample.getProcessingType()),
                    sample.getSex(),
                    PloidyAdjuster.platformScale(sample.getProcessingType()));
            human = true;
        } else {
            merger = new IdentityTransform();
            human = false;
        }
        // Scores stay null when there are no ratio values, which hasScores reports as false.
        scores = ratioValues != null ? merger.transform(ratioValues) : null;
        results = pendingValues;
        // Created after scores, results and human are set, so whatever it reads from this object
        // is current.
        panelState = new ProfileData(this, options);
    }

    /**
     * If the settings ask for it, returns the regions without those lying inside the positions of the position filter's file.
     */
    private RegionMap<Integer> filterPositions(RegionMap<Integer> forIndices, FilterOptions settings) {
        // The same map is returned when filtering is off or the file gives no positions.
        if(!settings.hasAnyOf(new String[] { FilterOptions.REMOVE_POINT_MUTATIONS_BINARY })) return forIndices;
        // The active filter under this key is cast to ValueFilter, and its value names the
        // position set that buildSource loads.
        FilterOptions.ValueFilter positionFilter = (FilterOptions.ValueFilter) settings.getActiveFilters().get(FilterOptions.REMOVE_POINT_MUTATIONS_BINARY);
        RegionMap snvData = buildSource.getSnpRegions(positionFilter.value);
        if(snvData == null) return forIndices;
        RegionCollection filtered = SegmentStats.newList();
        // Per chromosome, the regions and the filter's segments are walked together in one pass,
        // which relies on both lists being sorted by start. For each segment, regions starting
        // before it are kept, then the following regions that end no later than the segment's end
        // are skipped. Example: segment 100–200 with regions 50–60, 120–150 and 180–250 keeps
        // 50–60, drops 120–150 and stops at 180–250, which the tail loop keeps once the segments
        // run out.
        for(Integer chr: forIndices.chromosomeIds()) {
            RegionList<Integer> regions = forIndices.regionsOf(chr);
            List<GenomicRange> referenceSegments = snvData.regionsOf(chr).getValues();
            int j=0;
            // The loop also ends once every region has been placed, leaving any later segments
            // unused.
            for(int i=0; i<referenceSegments.size() && j < regions.size(); i++) {
                GenomicRange current = referenceSegments.get(i);
                while(j < regions.size() && regions.get(j).getStart() < current.getStart()) {
                    filtered.add(regions.get(j++));
                }
                while(j < regions.size() && regions.get(j).getEnd() <= current.getEnd()) {
                    j++;
                }
            }
            // Regions past the last segment are kept unchanged.
            while(j < regions.size()) {
                filtered.add(regions.get(j++));
            }
        }
        return new RegionMap<Integer>(filtered.build());
    }

    public double[] getScoresFor(String chrom) {
        return toDoubles(results.regionsOf(chrom));
    }

    private final RegionList<String> labels;

    /**
     * Each element must be an ArrayRegion, since it is cast to read its value; the array keeps the
     * list's order and is empty for an empty list.
     */
    public static double[] toDoubles(final RegionList<ArrayValue> results) {
        final double[] ans = new double[results.size()];
        for(int i=0; i<results.size(); i++) {
            final ArrayRegion region = (ArrayRegion)results.get(i);
            ans[i] = region.value;
        }
        return ans;
    }

    public boolean hasForIndices() {
        // Null and empty maps both count as absent; the same rule holds for the other has-methods
        // over final maps below.
        return forIndices != null && !forIndices.allRegions().isEmpty();
    }

    private boolean hadRefValues;

    /**
     * After clear, answers from the flag recorded by clear rather than from the dropped map.
     */
    public boolean hasRefValues() {
        if(cleared) {
            return hadRefValues;
        } else {
            return refValues != null && refValues.allRegions().size() > 0;
        }
    }

    public boolean hasFilteredPositions() {
        return filteredPositions != null && !filteredPositions.allRegions().isEmpty();
    }

    public boolean hasDepthValues() {
        return depthValues != null && !depthValues.allRegions().isEmpty();
    }

    public boolean hasRegionValues() {
        return regionValues != null && !regionValues.allRegions().isEmpty();
    }

    private RegionMap<ArrayValue> tailValues;
    private RegionMap<Double> extraValues;
    private boolean cleared;

    public SampleDrillDownTableModel getDrillDown() {
        return drillDown;
    }

    public void setDrillDown(SampleDrillDownTableModel drillDown) {
        this.drillDown = drillDown;
    }

    public FilterOptions getSettings() {
        return settings;
    }

    private boolean hadValues;

    /**
     * Before clear, a map holding no values counts as no results.
     */
    public boolean hasResults() {
        if(cleared) {
            return hadValues;
        } else {
            return results != null && results.countAll() != 0;
        }
    }

    public boolean hasScores() {
        return scores != null && scores.countAll() != 0;
    }
}
