/*
 * Binds a homozygous region to two sex models and a SegmentCaller built from the region's
 * imbalance model and those same models. Both mapValues overloads delegate to the region's
 * imbalance, passing the stored models, so segment and copy-number calls use the same pair as the
 * caller.
 */
package app.nexus.process;

import bd.cgh.segment.ValuePair;
import genome.model.RegionList;
import genome.model.Sex;
import genome.valregs.RegionMap;
import nexus.data.BuildSource;
import app.util.Pair;

import java.util.List;
import java.util.Map;

public class SegmentContext {
	public final HomozygousRegion region;
	public final SegmentCaller caller;
	public final Sex primaryModel;
	public final Sex secondaryModel;
	
	public SegmentContext(HomozygousRegion region, Sex primaryModel, Sex secondaryModel, boolean equal) {
		this.region = region;
		// With equal set and no secondary model, both fields take the primary model, and the
		// caller built below receives it twice.
		if (equal && secondaryModel==null) {
			this.primaryModel=this.secondaryModel=primaryModel;
		} else {
			this.primaryModel = primaryModel;
			this.secondaryModel = secondaryModel;
		}
		this.caller = new SegmentCaller(region.imbalance.model, this.primaryModel, this.secondaryModel, equal);
	}
	
	public Pair<RegionList<Integer>, RegionList<Integer>> mapValues(RegionList<ValuePair> regions, RegionMap<Double> sequenceCoverage) {
		return region.imbalance.callSegments(regions, sequenceCoverage, primaryModel, secondaryModel);
	}
	
	public List<Map<String, String>> mapValues(BuildSource src) {
		return region.imbalance.callCopyNumbers(src, primaryModel, secondaryModel);
	}
}
