/*
 * Region key that also carries a string tag through getTag.
 */
package genome.valregs;

public interface LabeledRegion extends RegionKey {
	String getTag();
}
