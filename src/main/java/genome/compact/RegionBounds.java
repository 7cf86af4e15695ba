/*
 * Minimal read-only view of a region: its start and end coordinates.
 */
package genome.compact;

interface RegionBounds {

    public int start();

    public int end();

}
