package bd.nexus.settings.imagene;

import bd.bratetix.operations.Operation;
import bratetix.settings.OperationSettingsBase;
import bd.norvitia.operations.SmoothingNormalizer;

public class SmoothingSettings extends OperationSettingsBase<Operation> {

	public SmoothingSettings(String name) {
		super(name);
		// The smoothing default of 0.2 is read back with getDouble, so it must stay numeric.
		this.createParam("Smoothing", 0.2);
	}

	@Override
	public Operation createOperation() {
		return new SmoothingNormalizer(this.getDouble("Smoothing"));
	}

}
