/*
 * Call process whose segments are read from the file that readFile resolves from the settings,
 * with I/O failures rethrown as AppException.
 */
package app.nexus.process;

import genome.model.RegionList;
import nexus.data.Sample;
import app.nexus.io.SegmentationFileReader;
import app.util.AppException;

import java.io.IOException;
import java.util.Map;

public class ValueProcess extends CallProcess {
	public ValueProcess(LogRatioCaller descriptor) {
		super(descriptor);
	}

	@Override
	protected RegionList<Double> computeSegments(Sample sample, Map<String, String> settings) {
		try {
			return SegmentationFileReader.readSegments(readFile(settings));
		}
		catch (IOException e) {
			throw new AppException(e);
		}
	}
}
