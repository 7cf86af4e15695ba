package bd.nexus.ui.dynamed;

import java.awt.Color;

/**
 * Color provider that always gives a single color (the one specified at construction time).
 */
public class SingleColorProvider implements ColorMap {
  /** Color provided by this provider. */
  private final Color color;

  /**
   * Constructor.
   * 
   * @param color color provided by this provider
   */
  SingleColorProvider(Color color) {
    this.color = color;
  }

  @Override
  public int size() {
    return 1;
  }

  @Override
  public Color colorAt(int index) {
    // Only index 0 exists, matching size() of 1.
    if (index != 0) {
      throw new IllegalArgumentException("Only one color is available: " + index);
    }

    return this.color;
  }

  @Override
  public Color colorFor(int index, int probeIndex) {
    // Both indices are ignored.
    return this.color;
  }

  @Override
  public int bucketOf(int bucket, int probe) {
    // Every bucket and probe maps to color slot 0.
    return 0;
  }
}
