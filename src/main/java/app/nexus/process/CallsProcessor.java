/*
 * Reads copy-number state calls from a CHP file and stores them on the sample as integer "calls"
 * records. Each state is shifted down by 2, and neighbouring regions with the same value on the
 * same chromosome are merged into one before saving. Nothing is read when saved settings from an
 * earlier run exist and the sample already has calls.
 */
package app.nexus.process;

import genome.valregs.Region;
import genome.valregs.RegionFactory;
import genome.io.RegionMapper;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import nexus.data.Sample;
import app.nexus.io.CopyNumberChpReader;
import bd.nexus.settings.ProcessSettings;
import app.ui.InputField;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

public class CallsProcessor extends AbstractProcessStep {

	private static final String CN_STATE_NAME = "CNState";

	@Override
	public void run(Sample sample, InputField inputField) {
		ProcessSettings lastRunSettings = SettingsLoader.loadSettings(sample);	
		Map<String, String> sampleSettings = sample.getSettings();
		if (lastRunSettings == null || !sample.hasData("calls")) {
			File chpFile = readFile(sampleSettings);
			CopyNumberChpReader callReader = new CopyNumberChpReader(null);
			RegionList signals = (RegionList) callReader.readCopyNumbers(
					chpFile, CN_STATE_NAME, inputField).first;
			RegionCollection<Integer> absPredictedCalls = SegmentStats.newList();
			for (Region<Double> region : (Iterable<Region<Double>>) signals) { 
				// The value is truncated to an int and shifted so that state 2 reads as 0; for
				// example, state 3 becomes +1 and state 0 becomes -2.
				int relativeState = region.getValue().intValue() - 2;
				absPredictedCalls.add(RegionFactory.createIntegerRegion(region.getRange(), relativeState));
			}
			
			// Merging runs on the built list, so only the merged regions are stored under "calls".
			sample.saveRecords("calls", mergeAdjacent(absPredictedCalls.build()), RegionMapper.INTEGER_VALUE_TYPE);
		}
	}
 
	@SuppressWarnings("unchecked")
	private <T> RegionList<T> mergeAdjacent(RegionList<T> calls) {
		// An empty input needs this early return, because the iterator.next() call below would
		// throw on an empty list.
		if (calls.size() == 0) {
			return SegmentStats.newEmpty();
		}
		RegionCollection<T> result = SegmentStats.newListWithCapacity(calls.size());
		Iterator<Region<T>> iterator = calls.iterator();			
		Region<T> previousCall = iterator.next();
		while (iterator.hasNext()) {
			Region<T> nextCall = iterator.next();
			// Equal values on the same chromosome extend the pending region to the next one's end;
			// for example, [1-10:+1] followed by [11-20:+1] becomes [1-20:+1].
			if (previousCall.getValue().equals(nextCall.getValue())
					&& previousCall.getChromosome() == nextCall.getChromosome()) {
				previousCall = RegionFactory.createRegion(
						previousCall.getChromosome(), previousCall.getStart(),
						nextCall.getEnd(), previousCall.getValue());
			} else {
				result.add(previousCall);
				previousCall = nextCall;
			}
		}
		// The loop adds a region only when the value or chromosome changes, so the last pending
		// region has to be added here.
		result.add(previousCall);

		return result.build();
	}
}
