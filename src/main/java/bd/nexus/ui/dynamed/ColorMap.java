package bd.nexus.ui.dynamed;

import java.awt.Color;

/**
 * Interface for managing colors in probe visualization.
 */
interface ColorMap {
    
    /**
     * Returns the total number of distinct colors.
     */
    int size();
    
    /**
     * Retrieves the color associated with the specified index.
     *
     * @param index Color index
     * @return Color for the index
     */
    Color colorAt(int index);
    
    /**
     * Retrieves the color associated with a specific probe position.
     *
     * @param colorIndex Color grid index
     * @param probeIndex Probe index within the grid
     * @return Color for the probe position
     */
    Color colorFor(int colorIndex, int probeIndex);
    
    /**
     * Retrieves the color bucket index for a probe position.
     *
     * @param colorIndex Color grid index
     * @param probeIndex Probe index within the grid
     * @return Color bucket index
     */
    int bucketOf(int colorIndex, int probeIndex);
}
