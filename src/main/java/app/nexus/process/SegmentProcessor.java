package app.nexus.process;

import nexus.data.Sample;
import app.ui.InputField;

import java.util.List;

/**
 * A processor that runs on a list of samples.
 */
public interface SegmentProcessor extends AnalysisProcess {

    /**
     * Processes all of the given samples.
     */
    public void processAll ( List<Sample> s, InputField m );
}
