/*
 * Pairs two named comparison sets of a ComparisonData with display colours and fetches each set's
 * aggregate results and value maps by name; subclasses supply the track layer drawn for a gene
 * profile.
 */
package bd.nexus.ui.comparison;

import app.nexus.ui.GeneProfile;
import bd.nexus.ui.vis.Track;

import java.awt.Color;
import java.util.Map;

/**
 * Connects the data of two comparison sets.
 */
public abstract class ComparisonPair {
    public final String name1;
    public final String name2;
    public final Color color1;
    public final Color color2;

    /**
     * Shared source for every getter: results come from its profile, and value maps come from its
     * first-values map.
     */
    private final ComparisonData comparison;

    protected ComparisonPair(ComparisonData comparison, String name1, String name2, Color color1, Color color2) {
        this.comparison = comparison;
        this.name1 = name1;
        this.name2 = name2;
        this.color1 = color1;
        this.color2 = color2;
    }

    public ProfileComparison.ComparisonSet getResult1() {
        return comparison.getProfile().aggregates.get(name1);
    }

    public Map<String, double[]> getValues1() {
        return comparison.getFirstValues().get(name1);
    }

    public ProfileComparison.ComparisonSet getResult2() {
        return comparison.getProfile().aggregates.get(name2);
    }

    public Map<String, double[]> getValues2() {
        return comparison.getFirstValues().get(name2);
    }

    public ProfileComparison getComparison() {
        return comparison.getProfile();
    }

    abstract public Track createLayer(GeneProfile profile);
}
