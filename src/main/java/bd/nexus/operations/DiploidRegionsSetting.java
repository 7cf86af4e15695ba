/*
 * Registers the diploid centering step under the name "Diploid Regions", building a fresh
 * DiploidCentering each time createOperation is called.
 */
package bd.nexus.operations;

import bratetix.settings.OperationSettingsBase;

public class DiploidRegionsSetting extends OperationSettingsBase<NormalizationStep> {
	public final static String DIPLOID_REGIONS = "Diploid Regions";

	public DiploidRegionsSetting() {
		super(DIPLOID_REGIONS);
	}

	@Override
	public NormalizationStep createOperation() {
		return new DiploidCentering();
	}
}
