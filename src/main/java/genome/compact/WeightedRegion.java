/*
 * Region bounds with an int weight and a float score.
 */
package genome.compact;

public interface WeightedRegion extends RegionBounds {

    public int weight();

    public float score();

}
