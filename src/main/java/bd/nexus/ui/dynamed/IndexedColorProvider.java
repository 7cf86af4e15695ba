package bd.nexus.ui.dynamed;

import java.awt.Color;

/**
 * Simple probe color provider that allows unique symbols for each color.
 */
class IndexedColorProvider extends AbstractColorProvider {
  /** Color indices. */
  private final int[] indices;

  /**
   * Constructor.
   * 
   * @param colors indexed colors.
   */
  IndexedColorProvider(Color[] colors) {
    super(colors);
    this.indices = new int[colors.length];

    for (int i = 0; i < colors.length; i++) {
      // Maps each input position to its slot in the de-duplicated table; repeated colors share a
      // slot.
      this.indices[i] = indexOf(colors[i]);
    }
  }

  @Override
  public int bucketOf(int bucket, int probe) {
    // The probe index is ignored; bucket must be below the number of colors given.
    return indices[bucket];
  }
}
