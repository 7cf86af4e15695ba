/*
 * Adds an imbalance caller to the inherited segmentation and zygosity settings. matches compares
 * only inherited fields, so stored segments can be reused when only the caller changed. equals and
 * hashCode add the caller on top, so two settings that differ only in the caller match but are not
 * equal. toMap exports the two zygosity thresholds for storage beside a sample's calls.
 */
package app.nexus.process;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings of an LOH (allelic imbalance) analysis: the segmentation parameters, the caller that
 * makes copy-number and imbalance calls on the segments, and the thresholds that mark SNPs as
 * homozygous.
 */
public class HomozygousRegion extends RegionStats {

    public final CopyNumberCaller imbalance;

    /**
     * @param profileInterval     largest gap between neighbouring probes of one segment, in Kbp
     * @param minimumSnpCount     fewest probes of a segment
     * @param significance        significance threshold of a breakpoint
     * @param imbalance           caller of the copy-number and imbalance calls
     * @param homozygousValue     a B allele frequency at or above this value, or at or below one
     *                            minus it, is homozygous
     * @param homozygousFrequency share of homozygous SNPs above which a segment is homozygous
     */
    public HomozygousRegion(double profileInterval, int minimumSnpCount, double significance,
            CopyNumberCaller imbalance, double homozygousValue, double homozygousFrequency) {
        // All numeric settings are stored by the superclass, and only the caller is kept here.
        super(profileInterval, minimumSnpCount, significance, homozygousValue, homozygousFrequency);
        this.imbalance = imbalance;
    }

    /**
     * True when the other settings segment the same way, so its stored segments can be reused
     * even though the calls differ.
     */
    public boolean matches(HomozygousRegion other) {
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0. Five inherited
        // fields take part, and majorFrequency is not one of them.
        return other != null
                && Double.compare(frequency, other.frequency) == 0
                && count == other.count
                && Double.compare(rate, other.rate) == 0
                && Double.compare(minorFrequency, other.minorFrequency) == 0
                && Double.compare(offset, other.offset) == 0;
    }

    /**
     * The zygosity thresholds stored with a sample's calls, keyed by the labels readers look up.
     */
    public Map<String, String> toMap() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        // The ResultLabels keys fix the names under which readers find the thresholds. The
        // LinkedHashMap keeps low before high.
        map.put(ResultLabels.homozygousLowLabel, Double.toString(minorFrequency));
        map.put(ResultLabels.homozygousHighLabel, Double.toString(majorFrequency));
        return map;
    }

    @Override
    public boolean equals(Object o) {
        // matches already rejects null, and instanceof is false for null, so equals(null) returns
        // false.
        return o instanceof HomozygousRegion
                && matches((HomozygousRegion) o)
                && imbalance.equals(((HomozygousRegion) o).imbalance);
    }

    @Override
    public int hashCode() {
        // The hash mixes the same five fields as matches plus the caller, so objects equal under
        // equals get equal hashes.
        int hash = Double.hashCode(frequency);
        hash = 31 * hash + count;
        hash = 31 * hash + Double.hashCode(rate);
        hash = 31 * hash + Double.hashCode(minorFrequency);
        hash = 31 * hash + Double.hashCode(offset);
        return 31 * hash + imbalance.hashCode();
    }
}
