/*
 * Builds a LowessNormalization with a smoothing value that defaults to 0.2.
 */
package bd.nexus.settings.imagene;

import bd.nexus.operations.ValueProcessor;
import bratetix.settings.OperationSettingsBase;
import bd.nexus.operations.LowessNormalization;

public class SmoothingSettings extends OperationSettingsBase<ValueProcessor> {

	public SmoothingSettings(String name) {
		super(name);
		this.createParam("Smoothing", 0.2);
	}

	@Override
	public ValueProcessor createOperation() {
		// The value is read under LowessNormalization.SMOOTHING_NAME, so that key must match the
		// literal Smoothing used in the constructor.
		return new LowessNormalization(this.getDouble(LowessNormalization.SMOOTHING_NAME));
	}

}
