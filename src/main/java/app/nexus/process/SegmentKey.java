/*
 * Holds segmentation settings that also serve as a key: two keys are equal only when start
 * position, end position, count and copy-number flag all match. segment hands these settings to a
 * SmoothedSeries, together with the enabled state inherited from AbstractSegmenter.
 */
package app.nexus.process;

import app.segmentation.SmoothedSeries;
import genome.model.RegionList;
import nexus.data.BuildSource;
import nexus.data.Sample;
import app.ui.UiException;
import app.ui.InputField;

/**
 * Identifies a set of segmentation configurations.
 */
public class SegmentKey  extends AbstractSegmenter implements Segmenter {
    private final double startPos;
    private final double endPos;
    private final int count;
    private final boolean useCopyNumber;

    // constructor

    public SegmentKey ( double startPos, double endPos, int count, boolean useCopyNumber ) {
        this.startPos = startPos;
        this.endPos = endPos;
        this.count = count;
        this.useCopyNumber = useCopyNumber;
    }

    // Object

     @Override
     public boolean equals ( Object o ) {
        if ( o instanceof SegmentKey ) {
            SegmentKey other = (SegmentKey)o;
            return startPos == other.startPos && endPos == other.endPos &&
                   count == other.count && useCopyNumber == other.useCopyNumber;
        }
        return false;
    }

     @Override
     public int hashCode () {
        // Hashes only startPos. Equal keys share startPos, so this stays consistent with equals,
        // but keys that differ only in other fields get the same hash.
        return new Double(startPos).hashCode();
    }

    // implement Segmenter

     @Override
     public RegionList<Double> segment ( Sample s, RegionList<Double> values, InputField x )
        throws UiException
    {
        BuildSource ref = s.getReference();
        // The SmoothedSeries constructor takes the values in the order endPos, count, startPos,
        // useCopyNumber, which differs from the order of this class's constructor.
        return new SmoothedSeries(endPos, count, startPos, useCopyNumber)
            .computeSegmentsWith(ref, values, x, isEnabled());
    }

     @Override
     public boolean isInternal () { return false; }

     @Override
     public void setSegmentCaller ( SegmentCaller o ) {
        // This segmenter accepts no segment caller, so every call to this method throws.
        throw new UnsupportedOperationException();
    }
}
