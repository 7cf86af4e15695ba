package bd.nexus.ui.options.filter;

import genome.valregs.Region;
import genome.valregs.RegionMap;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;

import java.util.HashMap;

/**
 * A simple filter for already labeled data.
 */
public class LabelFilter {
	
	public static final int ANY_LABEL = Integer.MAX_VALUE;

	private int label;
	private int targetValue;
	private RegionList<Integer> segments;
	
	/**
	 * Only moves forward, so segments and regions must be in start order, with one pass per
	 * instance.
	 */
	private int cursor = 0; //The position of the cursor
	
	public LabelFilter(int label, int targetValue, RegionList<Integer> segments) {
		this.label = label;
		this.targetValue = targetValue;
		this.segments = segments;
	}
	
	public RegionList<Integer> filter(RegionList<Integer> regions) {
		RegionCollection<Integer> pruned = SegmentStats.newListWithCapacity(regions.size());
		for(Region<Integer> r : regions) {
			int value = r.getValue();
			// Value 0 is always dropped. Only regions equal to targetValue must pass the label
			// check; all others are kept as they are.
			if(value != 0 && (value != targetValue || overlaps(r.getStart(), r.getEnd()))) {
				pruned.add(r);
			}
		}
		return pruned.build();
	}
	
	private boolean overlaps(double start, double end) {
		// Stops at the last segment, so cursor equals size only when segments is empty.
		while(cursor < segments.size()-1 && segments.get(cursor).getEnd() <= start)
			cursor++;
		if(cursor == segments.size())
			return false;
		Region<Integer> compared = segments.get(cursor);
		// Requires full containment in that one segment, whose value must be nonzero and equal
		// label unless label is ANY_LABEL.
		return (compared.getStart() <= start && compared.getEnd() >= end) &&
				compared.getValue() != 0 &&
				(label == ANY_LABEL || compared.getValue() == label);
	}
	
	/**
	 * Performs the intersection of two RegionMaps using the provided labels.
	 * @param labeled the labeled directive
	 * @param label the label to be considered
	 * @param nonLabeled the regions that will be filtered
	 * @param targetValue the value whose regions are kept only inside a matching labeled segment
	 * @return a RegionMap containing the resulting regions of the filtering procedure
	 */
	public static RegionMap<Integer> intersect(RegionMap<Integer> labeled, int label, RegionMap<Integer> nonLabeled,
			int targetValue) {
		HashMap<Integer, RegionList<Integer>> pruned = new HashMap(2*nonLabeled.chromosomeIds().size());
		for(int id : nonLabeled.chromosomeIds()) {
			RegionList<Integer> segments = labeled.regionsOf(id);
			// Chromosomes without labeled segments are dropped entirely, not only their target
			// regions.
			if(segments == null) {
				continue;
			}
			LabelFilter segmenter = new LabelFilter(label, targetValue, segments);
			RegionList<Integer> chunks = segmenter.filter(nonLabeled.regionsOf(id));
			// Empty results are left out of the map.
			if(!chunks.isEmpty()) {
				pruned.put(id, chunks);
			}
		}
		return new RegionMap<Integer>(pruned);
	}
}
