package bd.nexus.ui.dynamed;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;

/**
 * Probe drawing operation.
 * <p>
 * This is a colored dot at a specific position.
 */
class DotMark extends ColoredShape {
  /** Center X coordinate. */
  private final double x;

  /** Center Y coordinate. */
  private final double y;

  /** Dot label. */
  private final String label;

  /**
   * Constructor.
   * 
   * @param color dot color
   * @param centerX center X coordinate of dot
   * @param centerY center Y coordinate of dot
   * @param dotLabel dot label
   */
  DotMark(Color color, double centerX, double centerY, String dotLabel) {
    super(color);
    this.x = centerX;
    this.y = centerY;
    this.label = dotLabel;
  }

  /**
   * Paint this dot.
   * 
   * @param g graphics context
   * @param dot reusable shape for the dot
   */
  void paintDot(Graphics2D g, Ellipse2D.Double dot) {
    super.applyColor(g);
    // The ellipse position is its top-left corner, so shift by the radius; e.g. center (50, 20)
    // with radius 2 gives a 4x4 box from (48, 18).
    dot.x = this.x - DynamicProbeLayer.MARK_RADIUS;
    dot.y = this.y - DynamicProbeLayer.MARK_RADIUS;
    g.fill(dot);
  }

  /**
   * Get the label of this dot.
   * 
   * @return dot label.
   */
  String getLabel() {
    // A null label makes getTooltip fall through to the shape marks.
    return label;
  }
}
