package bd.nexus.settings.imagene;

import bratetix.settings.OperationSettingsBase;
import bd.nexus.operations.Reducer;
import bd.nexus.operations.Transform;

public class BasicOperationSettings extends OperationSettingsBase<Transform> {

	public BasicOperationSettings(String name) {
		super(name);
	}

	@Override
	public Transform createOperation() {
		// A Reducer transform. This step defines no parameters of its own.
		return new Reducer();
	}

}
