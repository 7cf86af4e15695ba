/*
 * Region bounds with one score attached to the start and one to the end.
 */
package genome.compact;

public interface DualFloatRegion extends RegionBounds {

    public float startScore();

    public float endScore();

}
