package bd.nexus.settings;

import bd.nexmeth.process.RegionExtender;
import app.nexus.process.Stage;

public class RunningMedianSettings extends CopyNumberSettingsBase
    {
    
    /**
     * These labels are both storage keys and lookup keys, shared by the constructor and
     * createOperation.
     */
    private static final String WINDOW_SIZE_LABEL = "Window Size (BP)";
    private static final String MIN_PROBES_LABEL = "Minimum Probes in Window";
    private static final String MEDIAN_THRESHOLD_LABEL = "Median Value Threshold";
    
    public RunningMedianSettings()
        {
        super("Running Median");
        createParam(WINDOW_SIZE_LABEL, 5000);
        createParam(MIN_PROBES_LABEL, 15);
        createParam(MEDIAN_THRESHOLD_LABEL, .3);
        }

    @Override
    public Stage createOperation()
        {
        return new RegionExtender(getInt(WINDOW_SIZE_LABEL), getInt(MIN_PROBES_LABEL), getDouble(MEDIAN_THRESHOLD_LABEL));
        }

    }
