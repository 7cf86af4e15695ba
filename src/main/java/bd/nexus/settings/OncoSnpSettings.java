/*
 * Import settings with no steps and one integer parameter, which createProcess passes to an
 * OncoSnpImporter.
 */
package bd.nexus.settings;

import bratetix.settings.SettingsStep;
import nexus.data.BuildSource;
import app.nexus.process.AnalysisProcess;
import app.nexus.process.OncoSnpImporter;

public class OncoSnpSettings extends ImportSettingsBase
{
public static String NAME = "OncoSNP";
public static String HIGH_COPY_THRESHOLD_KEY = "High Copy Threshold";

public OncoSnpSettings()
{
	super(NAME, new SettingsStep[0]);
	setParameter(HIGH_COPY_THRESHOLD_KEY, 4);
}

@Override
public AnalysisProcess createProcess(BuildSource buildSource)
{
	// The value is cast to Integer, so the parameter must stay an integer.
	return new OncoSnpImporter(((Integer) getValue(HIGH_COPY_THRESHOLD_KEY)).intValue());
}
}
