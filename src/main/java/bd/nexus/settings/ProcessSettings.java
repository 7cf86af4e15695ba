/*
 * Settings that build an analysis process for a build source and report a mode given by these
 * constants.
 */
package bd.nexus.settings;

import bratetix.settings.Setting;
import nexus.data.BuildSource;
import app.nexus.process.AnalysisProcess;

public interface ProcessSettings extends Setting
{
    
int MODE_NONE = 0;
int MODE_SECOND = 1;
int MODE_THIRD = 2;

AnalysisProcess createProcess(BuildSource buildSource);

int getMode();

}
