/*
 * Builds a LinearCorrection from the file chosen through FileSettings, and the given name selects
 * the family folder for that file.
 */
package bd.nexus.settings.imagene;

import bd.nexus.operations.LinearCorrection;
import bd.nexus.operations.Normalizer;

public class LinearCorrectionSettings extends FileSettings {

	public LinearCorrectionSettings(String name) {
		super("Linear Correction", name);
	}

	@Override
	public Normalizer createOperation() {
		return new LinearCorrection(getFile());
	}

}
