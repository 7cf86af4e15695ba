/*
 * Base for import settings. Subclasses supply only createProcess, while mode, spec validation and
 * supported inputs are fixed here for every subclass.
 */
package bd.nexus.settings;

import app.bratetix.FileSpec;
import bratetix.settings.ProcessingSettings;
import bratetix.settings.SettingsStep;
import nexus.data.BuildSource;
import app.nexus.process.AnalysisProcess;

public abstract class ImportSettingsBase extends ProcessingSettings implements ProcessSettings
{

protected ImportSettingsBase(String name, SettingsStep[] steps)
{
	super(name, steps);
}

@Override
public abstract AnalysisProcess createProcess(BuildSource buildSource);

@Override
public int getMode()
{
	// Import settings use no mode, and validateSpec checks nothing.
	return MODE_NONE;
}

@Override
public void validateSpec(FileSpec fs)
{
	// nothing to validate
}

/**
 * Reports a single input kind, File.
 */
public String[] supportedInputs()
{
	return new String[]{"File"};
}

}
