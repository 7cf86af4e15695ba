/*
 * Provides the None choice. Its operation is a PassThrough normalizer, and it defines no
 * parameters of its own.
 */
package bd.nexus.settings.imagene;

import bratetix.settings.OperationSettingsBase;
import bd.nexus.operations.Normalizer;
import bd.nexus.operations.PassThrough;

public class NoneSettings extends OperationSettingsBase<Normalizer> {

	public static final String NONE_NAME = "None";

	public NoneSettings() {
		super(NONE_NAME);
	}

	@Override
	public Normalizer createOperation() {
		return new PassThrough();
	}

}
