package bd.nexus.ui.dynamed;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Probe color provider base class.
 */
abstract class AbstractColorProvider implements ColorMap {
  /** Empty array of colors. */
  static final Color[] EMPTY_COLORS = new Color[0];

  /** Set of all colors. */
  private final Color[] colors;

  /** Mapping from colors to indices. */
  private final HashMap<Color, Integer> colorIndex;

  /**
   * Constructor.
   * 
   * @param colors color series
   */
  AbstractColorProvider(Color[]... colors) {
    // All series are merged into one set, so duplicates collapse and slot order follows the set's
    // iteration order, not input order.
    final HashSet<Color> colorSet = new HashSet<Color>();

    for (final Color[] cs : colors) {
      colorSet.addAll(Arrays.asList(cs));
    }

    this.colors = colorSet.toArray(EMPTY_COLORS);
    this.colorIndex = new HashMap<Color, Integer>(this.colors.length);

    // Slot i maps back to colors[i], so colorAt(indexOf(c)) returns c.
    for (int i = 0; i < this.colors.length; i++) {
      this.colorIndex.put(this.colors[i], i);
    }
  }

  @Override
  public int size() {
    return this.colors.length;
  }

  @Override
  public Color colorAt(int index) {
    return this.colors[index];
  }

  @Override
  public Color colorFor(int index, int probeIndex) {
    // The bucket chosen by the subclass indexes the merged table.
    return this.colors[bucketOf(index, probeIndex)];
  }

  /**
   * Get color index.
   * 
   * @param c color
   * @return index of that color
   */
  int indexOf(Color c) {
    Integer index = this.colorIndex.get(c);

    // Only colors given at construction have a slot.
    if (index == null) {
      throw new IllegalArgumentException("Color is not indexed (" + c + ")");
    }

    return index;
  }
}
