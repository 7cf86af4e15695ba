/*
 * Gathers a sample's copy-number and zygosity calls and turns each listed position region into a
 * SampleRegion row. Either constructor captures the call maps, position maps and thresholds.
 * buildItems then loads note records, walks the copy-number positions and then the zygosity
 * positions into one per-chromosome map, flattens it with each chromosome's items sorted, and
 * scores each item against the genome's start regions. Regions with calls get bounds, homozygous
 * percentages, a median copy number with ploidy adjustment and averages, while regions without
 * calls become plain items. The note lists are fields set by buildItems before the add methods
 * read them, so those helpers rely on that call order.
 */
package nexus.data;

import genome.valregs.ArrayRegion;
import genome.valregs.ArrayValue;
import genome.valregs.Region;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import genome.model.RegionList;
import genome.model.SegmentStats;
import genome.model.Sex;
import nexus.ui.options.OptionsManager;
import app.nexus.ui.sampledrilldown.SampleRegion;
import app.nexus.ui.sampledrilldown.CallInfo;
import app.util.ArrayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SampleCalls {
    public final Sample sample;
    public final BuildSource genome;
    /**
     * Copy-number call values; addPositions reads this field for the median even while it
     * processes zygosity positions.
     */
    public RegionMap<ArrayValue> calls;
    public RegionMap<Integer> positions;
    /**
     * Filled by buildItems just before the copy-number pass, and null until then.
     */
    public RegionList<CallInfo> callNoteType;
    public RegionMap<ArrayValue> zygosityCalls;
    public RegionMap<Integer> zygosityPositions;
    public RegionList<CallInfo> zygosityNoteType;
    /**
     * True when either call map is non-null, even if that map holds no calls.
     */
    private boolean hasData;

    /**
     * Threshold fields stay null until loadThresholds finds their keys; the homozygous percentage
     * is computed only when both bounds are set.
     */
    private Double homozygousLow;
    private Double homozygousHigh;
    private Double imbalance;

    public SampleCalls(SampleData data) {
        this.sample = data.sample;
        this.genome = data.buildSource;
        calls = data.getResults();
        positions = data.forIndices;
        zygosityCalls = data.getRefValues();
        zygosityPositions = data.filteredPositions;
        // Thresholds are always loaded here from the annotation map, whether or not zygosity data
        // exists.
        hasData = calls != null || zygosityCalls != null;
        loadThresholds(data.annotationMap);
    }

    public SampleCalls(Sample sample, RegionMap<ArrayValue> cnCalls,
                       RegionList<Integer> cnPositions, RegionMap<ArrayValue> snpCalls,
                       RegionList<Integer> snpPositions) {
        this.sample = sample;
        this.genome = sample.getReference();

        calls = cnCalls;
        // Thresholds are loaded only when zygosity positions are given; otherwise all three stay
        // null and no homozygous percentages are produced.
        positions = new RegionMap<>(cnPositions);

        zygosityCalls = snpCalls;
        if (snpPositions != null) {
            zygosityPositions = new RegionMap<>(snpPositions);
            loadThresholds(sample.loadMap("zygositythresholds"));

        }
        hasData = calls != null || zygosityCalls != null;
    }

    public boolean getHasData() {
        return hasData;
    }

    /**
     * An empty zygosity map counts as no calls, and this result is also passed to PloidyAdjuster.
     */
    public boolean hasZygosityCalls() {
        return zygosityCalls != null && zygosityCalls.countAll() > 0;
    }

    /**
     * Both passes append to the same per-chromosome lists, so one chromosome's list mixes
     * copy-number and zygosity items until flattenMap sorts it.
     */
    public List<SampleRegion> buildItems() {
        HashMap<String,ArrayList<SampleRegion>> itemsMap = new HashMap<>();

        if (positions != null) {
            // The notes must be loaded before addPositions or addPlainItems runs, because those
            // methods read callNoteType and zygosityNoteType.
            callNoteType = sample.loadRecords("call notes", CallInfo.callInfoCodec);
            if (calls != null) {
            	// significance options
            	double[] averages = OptionsManager.getInstance().createSignificance().compute(positions, calls);
            	addPositions(itemsMap, positions, calls, true, averages);
            } else {
                addPlainItems(itemsMap, positions, true);
            }
        } else {
            System.err.println("No Calls for "+ sample.getLabel());
        }

        if (zygosityPositions != null) {
            zygosityNoteType = sample.loadRecords("zygosity notes", CallInfo.callInfoCodec);
            // An empty zygosity map is handled like a missing one, giving plain items with no
            // bounds.
            if (zygosityCalls == null || zygosityCalls.countAll() == 0) {
                addPlainItems(itemsMap, zygosityPositions, false);
            } else {
                addPositions(itemsMap, zygosityPositions, zygosityCalls, false, null);
            }
        } else {
            System.err.println("No snp calls for " + sample.getLabel());
        }

        List<SampleRegion> list = flattenMap(itemsMap);

        // Score each item against the genome's regions.
        RegionMap regions = genome.getStartRegions();
        // When the genome has no start regions, each item's score keeps whatever default
        // SampleRegion gives it.
        if (regions != null) {
            for (SampleRegion item : list) {
                item.score = SegmentStats.nearestIndex(
                        regions.regionsOf(item.chromosome.getChromosome()), item.chromosome.getChromosomeName(),
                        item.chromosome.getMidpoint());
            }
        }
        return list;
    }

    /**
     * The first pass only sums sizes so the result list is allocated once; chromosome order
     * follows HashMap iteration, while items within a chromosome are sorted by SampleRegion's
     * natural order.
     */
    private List<SampleRegion> flattenMap(HashMap<String, ArrayList<SampleRegion>> itemsMap) {
        int count = 0;
        for (String chromo : itemsMap.keySet()) {
            ArrayList<SampleRegion> items = itemsMap.get(chromo);
            if (items != null)
                count += items.size();
        }
        ArrayList<SampleRegion> result = new ArrayList<>(count);
        for (String chromo : itemsMap.keySet()) {
            ArrayList<SampleRegion> items = itemsMap.get(chromo);
            if (items != null) {
                Collections.sort(items);
                result.addAll(items);
            }
        }
        return result;
    }

    /**
     * segmentAverages marks the copy-number pass: it selects the note list, is passed to
     * SampleRegion, and gates the averages.
     */
    private void addPositions(HashMap<String, ArrayList<SampleRegion>> itemsMap,
                              RegionMap<Integer> positions, RegionMap<ArrayValue> calls,
                              boolean segmentAverages, double[] averages) {
        // The counter advances once for every item added, across all chromosomes, including items
        // created without calls.
        int index = 0;  // This should walk through the returned average values.
        RegionList<CallInfo> noteType = segmentAverages ? callNoteType : zygosityNoteType;
        for (String chromo : positions.chromosomeNames()) {
            RegionList<Integer> chromoPositions = positions.regionsOf(chromo);
            ArrayList<SampleRegion> items = itemsMap.get(chromo);
            if (items == null) {
                items = new ArrayList<>(chromoPositions.size());
                itemsMap.put(chromo, items);
            }
            // A null calls map, or a null list for this chromosome, leaves items with zero bounds
            // and no computed values.
            RegionList<ArrayValue> chromoCalls = (calls == null)
                    ? null
                    : calls.regionsOf(chromo);
            for (int i = 0; i < chromoPositions.size(); i++) {
                Region<Integer> anno = chromoPositions.get(i);
                SampleRegion item;
                if (chromoCalls == null) {
                    item = new SampleRegion(anno.getRegion(), anno.getValue(),
                            segmentAverages, 0, 0, 0, 0);
                } else {
                    double start = anno.getStart();
                    double end = anno.getEnd();
                    // With a span of 1000–2000, within holds the extent of the calls lying fully
                    // inside it, and around holds the nearest call edges just outside it.
                    int[] within = spanWithin(chromoCalls, start, end);
                    int[] around = spanAround(chromoCalls, start, end);
                    item = new SampleRegion(anno.getRegion(), anno.getValue(),
                            segmentAverages, within, around);

                    // Percentage of zygosity calls in this span that fall within the homozygous bounds.
                    if (homozygousLow != null && homozygousHigh != null && zygosityCalls != null) {
                        item.meanValue = calcHomozygousPercent(
                			zygosityCalls.regionsOf(chromo), start, end);
                    }
                    if (this.calls != null) {
                        // The median of the copy-number values whose midpoints lie in this span.
                        item.lowValue = ArrayUtils.median(RegionMap.valuesIn(this.calls, anno.getRegion()));

                        // A new adjuster is built for each item; the self-reference flag is true
                        // only for the two exact BAM processing type strings.
                        PloidyAdjuster conversion = new PloidyAdjuster(genome,
                                hasZygosityCalls(),
                                "BAM (self-reference)".equals(sample.getProcessingType())
                                        || "PG-Find BAM (self-reference)".equals(sample.getProcessingType()),
                                sample.getControlGender(),
                                PloidyAdjuster.platformScale(sample.getProcessingType()));
                        // These are based on the COPY-NUMBER calls, not the AVERAGES.
                        item.highValue = conversion.adjustForChromosome(item.lowValue, item.chromosome.getChromosome());
                    }
                    // Averages apply only in the copy-number pass. For example, a chrX item from a
                    // male sample is left without an average value, and chrY items never get one.
                    if (segmentAverages  &&  averages != null) {
                    	// Show averages for autosomes, and for chrX when both sample and control are female
                    	if (!"chrX".equalsIgnoreCase(item.chromosome.getChromosomeName())
                    			&& !"chrY".equalsIgnoreCase(item.chromosome.getChromosomeName())) {
                    		item.averageValue = averages[index];
                    	} else if ("chrX".equalsIgnoreCase(item.chromosome.getChromosomeName())
                    			&& Sex.Female == sample.getSex() && Sex.Female == sample.getControlGender()) {
                    		item.averageValue = averages[index];
                    	}
                    }
                }
                items.add(item);
                index++;

                if (noteType != null) {
                    // The probe region carries the item's location with a null value, so the
                    // search compares by position only, and a negative result means no note
                    // matches.
                    int idx = noteType.binarySearchWith(
                            RegionFactory.createRegion(item.chromosome, (CallInfo) null),
                            RegionFactory.byPosition);
                    if (idx >= 0) {
                        CallInfo annotation = noteType.get(idx).getValue();
                        item.annotation.notes = annotation.notes;
                        item.annotation.classification = annotation.classification;
                        item.annotation.percentNormal = annotation.percentNormal;
                    }
                }
            }
        }
    }

    // Bounds of the regions lying entirely within [start, end]; the center of the
    // span when there are none.
    private int[] spanWithin(RegionList<?> regions, double start, double end) {
        int[] result = new int[2];
        // The start sentinel begins at end and the end sentinel at start, so either sentinel left
        // unchanged means nothing was contained.
        double wiStart = end;
        double wiEnd = start;
        for (Region anno : regions) {
            if (start <= anno.getStart() && end >= anno.getEnd()) {
                if (wiStart > anno.getStart())
                    wiStart = anno.getStart();
                if (wiEnd < anno.getEnd())
                    wiEnd = anno.getEnd();
            }
        }
        if (wiStart == end || wiEnd == start) {
            // No contained region; use the center point of the span.
            int center = (int)(start + (end - start) / 2.0);
            result[0] = center;
            result[1] = center;
        }
        else {
            // Return the bounds of the contained regions.
            result[0] = (int)wiStart;
            result[1] = (int)wiEnd;
        }
        return result;
    }

    // Bounds given by the nearest region ending before start and the nearest
    // region starting after end.
    private int[] spanAround(RegionList<?> regions, double start, double end) {
        int[] result = new int[2];
        double wiStart = 0;
        double wiEnd = Double.POSITIVE_INFINITY;
        for (Region anno : regions) {
            if (start >= anno.getEnd() && wiStart < anno.getEnd())
                wiStart = anno.getEnd();
            if (end <= anno.getStart() && wiEnd > anno.getStart())
                wiEnd = anno.getStart();
        }
        // With no call after the span, the upper bound falls back to the span's own end, and with
        // none before it, the lower bound falls back to the span's start.
        if (wiEnd == Double.POSITIVE_INFINITY)
            wiEnd = end;
        // A start sentinel of 0 makes a call that ends at position 0 count the same as no
        // preceding call.
        if (wiStart == 0)
            wiStart = start;
        if (wiEnd == Double.POSITIVE_INFINITY)
        	wiEnd = genome.getChromosome(regions.get(0).getChromosome()).size;
        result[0] = (int)wiStart;
        result[1] = (int)wiEnd;
        return result;
    }

    /**
     * Only calls lying fully inside [start, end] count, and a call is homozygous when its value is
     * strictly between the two bounds. Example: with bounds 0.2 and 0.8 and values 0.1, 0.5, 0.95
     * and 0.3, the result is 2 of 4, or 50.0. It returns null when no call lies inside.
     */
    private Double calcHomozygousPercent(RegionList<ArrayValue> chromoCalls,
                                         double start, double end) {
        if (chromoCalls == null)
            return null;
        int total = 0;
        int homo = 0;  // within that calls are homozygous
        double minHomo = homozygousLow;
        double maxHomo = homozygousHigh;
        for (Region<ArrayValue> anno : chromoCalls) {
            if (anno.getStart() < start || anno.getEnd() > end)
                continue;
            total++;
            // The value is read through a cast to ArrayRegion, so each region in the list is
            // expected to be that type.
            double value = ((ArrayRegion) anno).value;
            if (value < maxHomo && value > minHomo)
                homo++;
        }
        return total > 0 ? (100.0 * homo / total) : null;
    }

    private Double calcImbalancePercent(RegionList<ArrayValue> chromoCalls,
                                        double start, double end) {
        if (chromoCalls == null)
            return null;
        int total = 0;
        int imba = 0;  // within that calls are imbalanced
        double minHomo = homozygousLow;
        double maxHomo = homozygousHigh;
    	double maxImba = imbalance;
    	double minImba = 1.0 - maxImba;
        for (Region<ArrayValue> anno : chromoCalls) {
            if (anno.getStart() < start || anno.getEnd() > end)
                continue;
            double value = anno.getValue().value;
            if (value < maxHomo && value > minHomo) {
	            total++;
    	        if (value > maxImba && value < minImba)
        	        imba++;
	        }
        }
        return total > 0 ? (100.0 * imba / total) : null;
    }

    /**
     * Each position becomes an item with zero bounds, and notes are matched by exact position just
     * as in addPositions.
     */
    private void addPlainItems(HashMap<String, ArrayList<SampleRegion>> itemsMap,
                               RegionMap<Integer> positions, boolean cnCalls) {
        RegionList<CallInfo> noteType = cnCalls ? callNoteType : zygosityNoteType;
        for (String chromo : positions.chromosomeNames()) {
            RegionList<Integer> chromoPositions = positions.regionsOf(chromo);
            ArrayList<SampleRegion> items = itemsMap.get(chromo);
            if (items == null) {
                items = new ArrayList<>(chromoPositions.size());
                itemsMap.put(chromo, items);
            }
            for (int i = 0; i < chromoPositions.size(); i++) {
                Region<Integer> anno = chromoPositions.get(i);
                SampleRegion item = new SampleRegion(anno.getRegion(), anno.getValue(),
                        cnCalls, 0, 0, 0, 0);
                items.add(item);

                if (noteType != null) {
                    int idx = noteType.binarySearchWith(
                            RegionFactory.createRegion(item.chromosome, (CallInfo) null),
                            RegionFactory.byPosition);
                    if (idx >= 0) {
                        CallInfo annotation = noteType.get(idx).getValue();
                        item.annotation.notes = annotation.notes;
                        item.annotation.classification = annotation.classification;
                        item.annotation.percentNormal = annotation.percentNormal;
                    }
                }
            }
        }
    }
    
    /**
     * Each key is applied on its own, so a missing key leaves its field unchanged. A non-numeric
     * value makes Double.parseDouble throw NumberFormatException, which propagates out of the
     * constructor.
     */
    private void loadThresholds(Map<String,String> thresholds) {
    	if (thresholds != null) {
    		if(thresholds.get("Homozygous Low")!=null) {
	    		homozygousLow = Double.parseDouble(thresholds.get("Homozygous Low"));
	    	    	}
    		if(thresholds.get("Homozygous High")!=null) {
	    		homozygousHigh = Double.parseDouble(thresholds.get("Homozygous High"));
    		}
    		if(thresholds.get("Imbalance")!=null) {
    			imbalance = Double.parseDouble(thresholds.get("Imbalance"));
    		}
    	}
    }
}
