package bd.nexus.settings.imagene;

import bratetix.settings.OperationSettingsBase;
import bd.nexus.operations.Mean;
import bd.nexus.operations.Transform;

public class ProcessingSettings extends OperationSettingsBase<Transform> {

	public ProcessingSettings(String name) {
		super(name);
	}

	@Override
	public Transform createOperation() {
		// A Mean transform with no parameters. The name is only the display label.
		return new Mean();
	}
}
