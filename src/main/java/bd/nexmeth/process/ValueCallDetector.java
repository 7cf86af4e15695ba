/*
 * Filters by segmenting each chromosome's regions with the given Segmenter and gathering the
 * results into a new map. If segmenting any chromosome throws, the whole filter returns null, so
 * run stores nothing.
 */
package bd.nexmeth.process;

import genome.valregs.RegionMap;
import genome.model.RegionList;
import nexus.data.Sample;
import app.nexus.process.Segmenter;
import app.ui.InputField;
import app.ui.UiException;

import java.util.HashMap;
import java.util.Map;

public class ValueCallDetector extends AbstractCallDetector {

	private final Segmenter processor;

	public ValueCallDetector(Segmenter processor, double threshold) {
		this.processor = processor;
		// Sets the inherited cutoff that detectCalls compares segment values against.
		this.threshold = threshold;
	}

	@Override
	protected RegionMap<Double> applyFilter(Sample sample, RegionMap<Double> segments, InputField ui) {
		Map<Integer, RegionList<Double>> results = new HashMap<Integer, RegionList<Double>>();
		for(int chromo : segments.chromosomeIds()) {
			RegionList segs = segments.regionsOf(chromo);
			try {
				results.put(chromo, processor.segment(sample, segs, ui));
			} catch (UiException e) {
				return null;
			}
		}
		return new RegionMap<Double>(results);
	}
	
	public static final String CALL_THRESHOLD_LABEL = "Call Threshold";
}
