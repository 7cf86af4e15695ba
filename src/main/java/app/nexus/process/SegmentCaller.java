/*
 * Binds a LogRatioCaller to one sample sex and one reference sex, chosen once in the constructor.
 * Each of its methods forwards to the caller with that same pair, so segment calls, tables and
 * value reads all use matching sexes.
 */
package app.nexus.process;

import genome.model.RegionList;
import genome.model.Sex;
import nexus.data.BuildSource;
import app.ui.InputField;

import java.util.List;
import java.util.Map;

public class SegmentCaller {
	private final LogRatioCaller caller;
	private final Sex sampleSex, referenceSex;

	public SegmentCaller(LogRatioCaller caller, Sex sampleSex, Sex referenceSex, boolean fallbackToSample) {
		this.caller = caller;
		// without a reference sex, optionally reuse the sample's
		if (fallbackToSample && referenceSex == null) {
			this.sampleSex = sampleSex;
			this.referenceSex = sampleSex;
		} else {
			// When fallbackToSample is false, a null referenceSex stays null and is passed on as
			// is.
			this.sampleSex = sampleSex;
			this.referenceSex = referenceSex;
		}
	}

	public RegionList<Integer> callSegments(RegionList<Double> values, InputField x) {
		return caller.callAll(values, sampleSex, referenceSex, x);
	}

	public List<Map<String, String>> tableFor(BuildSource source) {
		return caller.tableFor(source, sampleSex, referenceSex);
	}

	public double[] readValues(String name) {
		return caller.readTable(name, sampleSex, referenceSex).values;
	}
}
