package bd.nexus.ui.dynamed;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Item that can apply its own color to the graphics context before drawing.
 */
abstract class ColoredShape {
  /** My color. */
  private final Color color;

  /** Constructor. */
  ColoredShape(Color c) {
    this.color = c;
  }

  /**
   * Apply my color to the graphics context.
   * 
   * @param g graphics context
   */
  void applyColor(Graphics2D g) {
    // Sets the color for everything drawn afterwards, so call it just before each fill or stroke.
    g.setColor(color);
  }
}
