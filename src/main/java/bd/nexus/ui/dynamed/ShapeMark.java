package bd.nexus.ui.dynamed;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;

/**
 * Colored line or area.
 */
abstract class ShapeMark extends ColoredShape {
  /**
   * Constructor.
   * 
   * @param c color
   */
  ShapeMark(Color c) {
    // Subclasses return a label from labelAt, or null when the mouse is not on them, and draw with
    // the shared ellipse and line, moving them before each use.
    super(c);
  }

  /**
   * Test whether this shape would cover a specific mouse position.
   * 
   * @param mouseX mouse-X position
   * @param mouseY mouse-Y position
   * @return {@code null} if mouse is not on this mark, or a label
   */
  abstract String labelAt(int mouseX, int mouseY);

  /**
   * Paint this shape using the specific color (on the Graphics Context).
   * <p>
   * The purpose of this is to reuse the drawing object across all shape renderers.
   * 
   * @param g graphics context
   * @param r reusable ellipse for drawing
   * @param l reusable line for drawing (if applicable)
   */
  abstract void paintShape(Graphics2D g, Ellipse2D.Double r, Line2D.Double l);
}
