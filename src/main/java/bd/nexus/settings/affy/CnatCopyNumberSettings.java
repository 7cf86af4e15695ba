/*
 * Registers the "Affymetrix CNAT Copy Number" import with no preprocessing steps; createProcess
 * returns a new CallsExportProcess for any build source and ignores the argument.
 */
package bd.nexus.settings.affy;

import bratetix.settings.SettingsStep;
import nexus.data.BuildSource;
import app.nexus.process.AnalysisProcess;
import app.nexus.process.CallsExportProcess;
import bd.nexus.settings.ImportSettingsBase;

public class CnatCopyNumberSettings extends ImportSettingsBase {

	public CnatCopyNumberSettings() {
		super("Affymetrix CNAT Copy Number", new SettingsStep[0]);
	}
		
	@Override
	public AnalysisProcess createProcess(BuildSource buildSource) {
		return new CallsExportProcess();
	}
}
