/*
 * The default option is "None", and createOperation returns a new IdentityOperation whatever
 * option is selected.
 */
package bd.nexus.operations;

import bratetix.settings.OperationSettingsBase;

/** Defines the available array normalization options */
public class NormalizationSetting extends OperationSettingsBase<NormalizationStep> {
	public static final String NONE = "None";
	
	public NormalizationSetting() {
		super(NONE);
	}

	@Override
	public NormalizationStep createOperation() {
		return new IdentityOperation();
	}
}
