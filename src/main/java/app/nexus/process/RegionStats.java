/*
 * Immutable per-region statistics that keep the given bf as a folded minor fraction and its
 * complement.
 */
package app.nexus.process;

public class RegionStats {

    public final double   frequency;
    public final int      count;
    public final double   rate;
    public final double   minorFrequency;
    public final double   majorFrequency;
    public final double   offset;

    public RegionStats(double frequency, int count, double rate, double bf,
            double offset) {
        this.frequency = frequency;
        this.count = count;
        this.rate = rate;
        // Folding keeps minorFrequency at most 0.5: bf 0.7 gives minor 0.3 and major 0.7.
        this.minorFrequency = Math.min(bf, 1.0 - bf);
        this.majorFrequency = 1.0 - this.minorFrequency;
        this.offset = offset;
    }
}
