/*
 * Loads a sample's CEL probe data into a result series through CelProcessor, using the reference's
 * CEL directory and reporting progress through the given input field. The primary file gives the
 * first value pair. When the sample has a matched file, that file's data is appended as a second
 * pair, so the series holds one or two entries. The support check only confirms that the needed
 * file paths are set and exist on disk.
 */
package nexus.io.probeloader;

import app.nexus.io.affycel.CelProcessor;
import app.nexus.process.ResultSeries;
import app.nexus.process.ValuePair;
import app.ui.InputField;
import app.util.AppException;
import app.util.Pair;
import genome.model.RegionList;
import nexus.data.Sample;

import java.io.File;
import java.io.IOException;

public class AffyCelLoader implements ProbeLoader {

	@Override
	public ResultSeries load(Sample s, InputField p) {
		try {
			Pair<RegionList<Double>, RegionList<Double>> data = CelProcessor
					.loadCelWithProgress(ProbeFiles.probeFile(s, "File"), s.getReference().getAffyCelDir(), p);
			ResultSeries target = new ResultSeries(new ValuePair(data.first, data.second));
			if (s.hasMatchedFile()) {
				data = CelProcessor.loadCelWithProgress(ProbeFiles.probeFile(s, "Matched File"),
						s.getReference().getAffyCelDir(), p);
				target.append(new ValuePair(data.first, data.second));
			}
			return target;
		} catch (IOException e) {
			// IO failures are rethrown as the unchecked AppException, so callers of load never
			// handle a checked exception.
			throw new AppException(e);
		}
	}

	@Override
	public boolean isSameKind(ProbeLoader s) {
		return s instanceof AffyCelLoader;
	}

	@Override
	public boolean isSupported(Sample s) {
		if (s.hasMatchedFile()) {
			String path1 = s.buildSampleInfo().fileMap.get("File");
			String path2 = s.buildSampleInfo().fileMap.get("Matched File");
			// Both the primary and matched paths must be set and exist; a missing matched file
			// makes the whole sample unsupported.
			return (path1 != null && new File(path1).exists()) && (path2 != null && new File(path2).exists());
		} else {
			String path1 = s.buildSampleInfo().fileMap.get("File");
			return (path1 != null && new File(path1).exists());
		}
	}

	@Override
	public boolean needsPreprocessing(Sample s) {
		return false;
	}

	@Override
	public void release(Sample s) {
		s.clearUnprotectedFiles();
	}
}
