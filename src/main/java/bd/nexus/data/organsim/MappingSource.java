package bd.nexus.data.organsim;

import genome.valregs.GenomicRange;
import genome.valregs.RegionMap;
import app.ui.InputField;

import java.awt.Color;
import java.util.Map;

/**
 * Source of named genomic ranges plus a region index over them, loaded from a file path.
 */
public interface MappingSource {
    Map<String, GenomicRange> getMapping();
    RegionMap<String> getIndex();
    String getPath();
    long getFileLength();
    boolean load(InputField progress);
    /**
     * When tryRestoreFromCache is true, a previously built index may be brought back instead of
     * reporting none.
     */
    boolean hasIndex(boolean tryRestoreFromCache);
    boolean exists();
    /**
     * Sets empty referential index (map) for probes.
     */
    void emptyIndex();
    /**
     * Checks if referential index contains no entries
     * @return true if index empty.
     */
    boolean indexIsEmpty();
    /**
     * Removes reference to existing index to force reloading
     */
    void invalidateIndex();
    /**
     * Clears index completely
     */
    void clearIndex();

    boolean hasColors();
    Color getColor(String rowName);

    String getLabel();
}
