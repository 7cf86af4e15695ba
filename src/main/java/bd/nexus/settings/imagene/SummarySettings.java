/*
 * Import choice labelled ImaGene Summary, with an empty array of settings steps. Its process is a
 * new SummaryLoader that does not use the given BuildSource.
 */
package bd.nexus.settings.imagene;

import bratetix.settings.SettingsStep;
import nexus.data.BuildSource;
import app.nexus.process.AnalysisProcess;
import app.nexus.process.SummaryLoader;
import bd.nexus.settings.ImportSettingsBase;

public class SummarySettings extends ImportSettingsBase {

	public SummarySettings() {
		super("ImaGene Summary", new SettingsStep[0]);
	}

	@Override
	public AnalysisProcess createProcess(BuildSource buildSource) {
		return new SummaryLoader();
	}

}
