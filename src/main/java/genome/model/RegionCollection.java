package genome.model;

import genome.valregs.GenomicRange;
import genome.valregs.Region;

import java.util.List;

/**
 * A RegionCollection provides a simple way to collect a set of regions
 * that are not yet contained in a ValuedRegions and
 * convert those into a ValuedRegions that can be used, e.g. to
 * displayed in a data track.
 */
public interface RegionCollection<T> {

    boolean add(Region<T> tRegion);

    boolean addAll(RegionList<T> ts);

    /**
     * Drops the collected regions whose range equals one of the given ranges.
     */
    boolean removeAll(List<GenomicRange> ranges);

    ValuedRegions<T> build();

    /**
     * Like build, but RegionSet also drops each region equal to the one kept before it.
     */
    ValuedRegions<T> buildCompacted();

}
