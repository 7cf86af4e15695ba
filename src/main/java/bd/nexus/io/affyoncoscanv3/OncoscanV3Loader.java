/*
 * Loads Oncoscan V3 samples one at a time: it stores each sample's files, and its matched files in
 * matched mode, into the sample's directory, then applies key values to the sample, and it returns
 * a map of per-sample error messages.
 */
package bd.nexus.io.affyoncoscanv3;

import nexus.data.Sample;
import bd.nexus.settings.affy.OschpTuScanSettings;
import app.ui.InputField;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads Oncoscan V3 samples through the {@link OschpTuScanSettings} class.
 * 
 * @see OschpTuScanSettings
 */
public class OncoscanV3Loader {
	
	public Map<Sample, String> loadSamples(List<Sample> samples, boolean isMatched, InputField input) throws IOException {
		Map<Sample, String> errors = new HashMap<Sample, String>();
		int i = 0;
		for (Sample sample : samples) {
			// While the input field is editable, each remaining sample is marked as cancelled
			// rather than loaded.
			if (input.isEditable()) {
				errors.put(sample, "user cancelled loading");
			} else {
				i++;
				input.setValue((double)i / samples.size());
				String fileName = sample.buildSampleInfo().fileMap.get("File");
				// Any exception is caught per sample, so one failed sample does not stop the rest
				// of the list.
				try {
					OschpTuScanSettings.storeFiles(fileName, sample.getDirectory(), true);
					if (isMatched) {
						OschpTuScanSettings.storeMatchedFiles(sample.buildSampleInfo().fileMap.get("Matched File"), sample.getDirectory());
					}

					OschpTuScanSettings.applyKeyValues(sample);
				} catch (Exception e) {
					errors.put(sample, "Oncoscan V3 processing failed with exception " + e.getMessage());
				}
			}
		}
		
		return errors;
	}
}
