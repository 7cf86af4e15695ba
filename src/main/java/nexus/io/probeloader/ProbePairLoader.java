/*
 * Provides paired probe values to the base probe loader. readSampleData reads the data-type file
 * and the "Cnt Channel" file with ProbeReader, checks that both list the same probe IDs and the
 * same number of values, and returns the IDs with both value columns. isAvailable requires both
 * paths to exist.
 */
package nexus.io.probeloader;

import genome.valregs.GenomicRange;
import bd.bratetix.process.CopyOperation;
import nexus.data.Sample;
import app.nexus.io.ProbeReader;
import app.nexus.process.ChannelLoader;
import app.util.AppException;
import app.util.Pair;
import app.util.Triple;

import java.io.File;
import java.util.Arrays;

/**
 * Loads a sample from a pair of probe files: the file given for the data type
 * and the "Cnt Channel" file. Both must list the same probe IDs and the same
 * number of values.
 */
public class ProbePairLoader extends AbstractProbeLoader {
	public ProbePairLoader(bd.bratetix.operations.Normalizer<GenomicRange[]> annotator) {
		super(new CopyOperation(), null, annotator);
	}

	@Override
	protected Triple<String[], double[], double[]> readSampleData(Sample sample, String dataTypeName) {
		Pair<String,String> sourceFiles = resolveFilePaths(sample, dataTypeName);
		// Both files are read in full before either check runs.
		Pair<String[], double[]> first = readProbeFile(sourceFiles.first);
		Pair<String[], double[]> second = readProbeFile(sourceFiles.second);
		String errorPrefix = "Files " + sourceFiles.first + " and " +
				sourceFiles.second + " are incompatible\n";
		// Arrays.equals also compares order, so the same IDs in a different order are rejected.
		if(!Arrays.equals(first.first, second.first)) {
			String keyColumn = "PROBE_ID";
			throw new AppException(errorPrefix + keyColumn + " mismatch.");
		}
		
		if(first.second.length != second.second.length) {
			String dataHeader = "PM";
			throw new AppException(errorPrefix + "Mismatch in length of " + dataHeader + " column.");
		}
		// The IDs come from the data-type file; its values come second and the "Cnt Channel"
		// values third.
		return Triple.of(first.first, first.second, second.second);
	}

	private Pair<String[], double[]> readProbeFile(String path) {
		return new ProbeReader(new File(path)).read();
	}

	@Override
	public boolean isEquivalent(ChannelLoader other) {
		// Beyond the type check, equivalence depends on the base class's operation comparison.
		return (other instanceof ProbePairLoader && 
			hasSameOperations(other));
	}

	private Pair<String, String> resolveFilePaths(
			final Sample sample, final String inputLabel) {
		return Pair.of(
					sample.getSettings().get(inputLabel),
					sample.getSettings().get("Cnt Channel"));
	}

	@Override
	public boolean isAvailable(Sample sample, String dataTypeName) {
		Pair<String, String> files = resolveFilePaths(sample, dataTypeName);
		String pmPath = files.first;
		String cntPath = files.second;
		// A sample is unavailable when either file is missing.
		return new File(pmPath).exists() && new File(cntPath).exists();
	}

}
