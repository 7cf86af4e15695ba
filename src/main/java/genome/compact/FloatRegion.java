/*
 * Region bounds carrying a single float score.
 */
package genome.compact;

public interface FloatRegion extends RegionBounds {

    public float score();

}
