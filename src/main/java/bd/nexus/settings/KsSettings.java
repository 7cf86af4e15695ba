/*
 * Copy number settings with default window size, merge distance and call threshold.
 * createOperation reads these back by label and builds a SegmentCaller from them.
 */
package bd.nexus.settings;

import bd.nexmeth.process.SegmentCaller;
import app.nexus.process.Stage;

public class KsSettings extends CopyNumberSettingsBase
    {
    
    /**
     * Each label is both the key that createParam stores under and the key createOperation reads
     * from, so the two must use the same constant.
     */
    private static final String WINDOW_SIZE_LABEL = "Window size (BP)";
    private static final String MERGE_DISTANCE_LABEL = "Merge distance (BP)";
    private static final String CALL_THRESHOLD_LABEL = "Call Threshold";
    
    public KsSettings()
        {
        super("Running KS Algorithm");
        createParam(WINDOW_SIZE_LABEL, 700);
        createParam(MERGE_DISTANCE_LABEL, 400);
        createParam(CALL_THRESHOLD_LABEL, 1E-4);
        }

    @Override
    public Stage createOperation()
        {
        return new SegmentCaller(getInt(WINDOW_SIZE_LABEL), getInt(MERGE_DISTANCE_LABEL), getDouble(CALL_THRESHOLD_LABEL));
        }

    }
