/*
 * Builds a LocalFitNormalization from the chosen file and a Smoothing value that defaults to 0.2.
 */
package bd.nexus.settings.imagene;

import bd.nexus.operations.LocalFitNormalization;
import bd.nexus.operations.Normalizer;

public class LoessCorrectionSettings extends FileSettings {

	private static final String SMOOTHING_KEY = "Smoothing";

	public LoessCorrectionSettings(String name) {
		super("Sequential Loess Correction", name);
		params.addProperty(SMOOTHING_KEY, 0.2);
	}

	@Override
	public Normalizer createOperation() {
		// The stored value is accepted as any Number, so an integer loaded from settings still
		// becomes a double.
		return new LocalFitNormalization(getFile(), ((Number) params.getValue(SMOOTHING_KEY)).doubleValue());
	}

}
