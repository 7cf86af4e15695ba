package app.nexus.process;

import nexus.data.Sample;
import app.ui.InputField;

/**
 * Interface for a filter applied to a sequence of values.
 */
public interface SegmentFilter {

    /**
     * Returns true if the other filter is equivalent.
     */
    public boolean isCompatibleWith ( SegmentFilter f );

    /**
     * Loads the given data source of the sample.
     */
    public ValuePair loadValue ( Sample s, String source, InputField m  );

    /** Returns true if the sample has the data required for loadValue(). */
    public boolean hasValue ( Sample s, String source );

    /** Returns true if the filter is ready for the sample. */
    public boolean isReady ( Sample s );
}
