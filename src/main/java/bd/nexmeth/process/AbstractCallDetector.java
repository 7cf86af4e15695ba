/*
 * Detects calls for one sample by loading its region values, grouping them per chromosome, letting
 * a subclass filter them, then merging runs of segments at or above threshold into calls. When the
 * filter returns a map, run saves the filtered segments and the calls on the sample, deletes its
 * "callthresholds" records and returns true. When the filter returns null, run saves nothing and
 * returns false. Subclasses must set threshold before run.
 */
package bd.nexmeth.process;

import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import genome.io.RegionMapper;
import genome.model.SegmentStats;
import genome.model.RegionCollection;
import genome.model.RegionList;
import nexus.data.Sample;
import app.nexus.process.LazyResult;
import app.nexus.process.Stage;
import app.ui.InputField;
import app.ui.SubProgress;
import app.ui.UiException;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractCallDetector implements Stage {

	protected double threshold;
	
	@Override
	public boolean run(LazyResult data, Sample sample, Stage prev, InputField ui) throws UiException {
		RegionList cna = data.getValues(sample, new SubProgress(ui, 0, 0.10));
		RegionMap<Double> segments = new RegionMap<Double>(cna);
		RegionMap<Double> call = applyFilter(sample, segments, ui);
		// A null result means filtering was abandoned, so no records are written or removed.
		if(call != null) {
			RegionMap<Integer> callResults = detectCalls(call, threshold);
			sample.saveRecords("segments", call.allRegions(), RegionMapper.DOUBLE_VALUE_TYPE);
			sample.saveRecords("calls", callResults.allRegions(), RegionMapper.INTEGER_VALUE_TYPE);
			sample.removeRecords("callthresholds");
			return true;
		}
		return false;
	}
	
	protected abstract RegionMap<Double> applyFilter(Sample sample, RegionMap<Double> cnvs, InputField ui);
	
	// Merges runs of adjacent segments whose value reaches the threshold into single calls
	protected RegionMap<Integer> detectCalls(RegionMap<Double> amps, double thresh) {
		Map<Integer, RegionList<Integer>> calls = new HashMap<Integer, RegionList<Integer>>();
		for(int chr : amps.chromosomeIds()) {
			RegionList ampsChr = amps.regionsOf(chr);
			RegionCollection callsBuilder = SegmentStats.newList();
			int i = 0;
			while(i < ampsChr.size()) {
				if((Double) ampsChr.get(i).getValue() >= thresh) {
					double start = ampsChr.get(i).getStart();
					double end = ampsChr.get(i).getEnd();
					i++;
					// Segments join a run only if each touches or overlaps the previous end: with
					// end 100, a next start of 101 passes (100 + 1 >= 101), while 102 ends the
					// run.
					while(i < ampsChr.size() && (Double) ampsChr.get(i).getValue() >= thresh && end + 1 >= ampsChr.get(i).getStart()) {
						end = ampsChr.get(i).getEnd();
						i++;
					}
					// Every merged run becomes one region with value 1, whatever the values it
					// covered.
					callsBuilder.add(RegionFactory.createIntegerRegion(chr, start, end, 1));
				} else {
					i++;
				}
			}
			calls.put(chr, callsBuilder.build());
		}
		return new RegionMap<Integer>(calls);
	}
}
