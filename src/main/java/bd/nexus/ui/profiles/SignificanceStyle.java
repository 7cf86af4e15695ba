package bd.nexus.ui.profiles;

import bd.nexus.significance.SampleProfile;
import app.nexus.ui.RegionSource;

import java.awt.Color;

/**
 * Builds a region source per chromosome from a significance profile.
 */
public class SignificanceStyle extends SegmentBarTrack {
    /**
     * The significance that supplies the region sources.
     */
    SampleProfile significance;

    /**
     * Creates a new style using the given filtered significance, with common positive and negative
     * colors.
     *
     * @param significance a significance containing the filtered values.
     * @param baseColor    the positive and negative color.
     * @param cutoff       the significance cut off.
     */
    public SignificanceStyle(SampleProfile significance, Color baseColor, double cutoff) {
        // Uses the same colour for both positive and negative regions.
        this(significance, baseColor, baseColor, cutoff);
    }

    /**
     * Each chromosome's region source is taken directly from the significance profile.
     */
    @Override
    protected RegionSource getRegions(int chromosome) {
        return significance.getSegment(chromosome);
    }

    /**
     * Creates a new style using the given filtered significance.
     *
     * @param significance a significance containing the filtered values.
     * @param positive     the positive color.
     * @param negative     the negative color.
     * @param cutoff       the significance cut off.
     */
    public SignificanceStyle(SampleProfile significance, Color positive, Color negative,
            double cutoff) {
        super(positive, negative, cutoff);
        this.significance = significance;
    }
}
