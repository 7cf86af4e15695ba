/*
 * Copy number settings whose call threshold and small-segment flag come from the constructor, with
 * fixed defaults for significance, probe spacing and minimum probes. createOperation bundles the
 * first three parameters with the flag into a SegmentKey and passes it, with the call threshold,
 * to a ValueCallDetector.
 */
package bd.nexus.settings;

import bd.nexmeth.process.ValueCallDetector;
import app.nexus.process.SegmentKey;
import app.nexus.process.Stage;

public class ValueCallSettings extends CopyNumberSettingsBase
    {
    /**
     * Held as a field rather than a parameter, so it is fixed at construction.
     */
    private final boolean keepSmallSegments;

    public ValueCallSettings(String name, double callThreshold, boolean keepSmallSegments)
        {
        super(name);

        // These labels must match the literal strings in createOperation exactly, or the lookups
        // there miss.
        final String SIGNIFICANCE_THRESHOLD_LABEL                     = "Significance Threshold";
        final String MAX_PROBE_SPACING_LABEL                          = "Max Contiguous Probe Spacing (Kbp)";
        final String MIN_PROBES_PER_SEGMENT_LABEL                     = "Min number of probes per segment";
        
        createParam(SIGNIFICANCE_THRESHOLD_LABEL, 1E-5);
        createParam(MAX_PROBE_SPACING_LABEL, 1000);
        createParam(MIN_PROBES_PER_SEGMENT_LABEL, 3);
        // This label is written literally in both places, so the two strings must be edited
        // together.
        createParam("Call Threshold", callThreshold);
        this.keepSmallSegments = keepSmallSegments;
        }
    

    @Override
    public Stage createOperation()
        {
        // Spacing is stored in Kbp and multiplied by 1000, so the default 1000 becomes 1000000.0.
        // The minimum probes value is cast to Integer, so it must stay an integer.
        final SegmentKey segKey = new SegmentKey(getDouble("Significance Threshold"), 1000.0*getDouble("Max Contiguous Probe Spacing (Kbp)"), (Integer) getValue("Min number of probes per segment"), keepSmallSegments);
        return new ValueCallDetector(segKey, getDouble("Call Threshold"));
        }

    }
