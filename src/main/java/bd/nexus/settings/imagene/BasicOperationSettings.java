package bd.nexus.settings.imagene;

import bratetix.settings.OperationSettingsBase;
import bd.nexus.operations.Median;
import bd.nexus.operations.Transform;

public class BasicOperationSettings extends OperationSettingsBase<Transform> {

	public BasicOperationSettings(String name) {
		super(name);
	}

	@Override
	public Transform createOperation() {
		// A Median transform. This step defines no parameters of its own.
		return new Median();
	}

}
