package bd.nexus.ui.vis;

import nexus.data.BuildSource;
import app.util.Pair;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Map;

/**
 * A simple data track that draws each value as a line across the chromosome's extent.
 */
public abstract class RangeLayer extends Renderer {
  /**
   * Whether each value is drawn as a vertical line (true) or a horizontal one (false).
   */
  boolean vertical;

  public RangeLayer(BuildSource dataset, boolean vertical) {
    super(dataset);
    this.vertical = vertical;
  }

  @Override
  public Rectangle2D getBounds() {
    Pair<Double, Double> range = getRange();
    // No range means no bounds, which CompositeLayer skips.
    if (range == null) {
      return null;
    }
    // The two ends may arrive in either order.
    double start = Math.min(range.first, range.second);
    double size = Math.max(range.first, range.second) - start;

    // Pads 2% of the span on each side, e.g. 10..20 gives start 9.8 and width 10.4; the other axis
    // is a fixed unit span.
    double e = 0.02;
    if (vertical) {
      return new Rectangle2D.Double(start - e * size, 1, size * (1 + 2*e), 1);
    } else {
      return new Rectangle2D.Double(1, start - e * size, 1, size * (1 + 2*e));
    }
  }

  public RangeLayer(BuildSource dataset, List<Map<String, String>> rows, boolean vertical,
      String label) {
    this(dataset, vertical);
    setLabel(label);
  }

  @Override
  protected void drawEntry(Graphics2D g, AffineTransform transform, Rectangle clip,
      Rectangle bounds, String chromosome, double min, double max) {
    double scaleX = transform.getScaleX(), scaleY = transform.getScaleY();
    double x = transform.getTranslateX(), y = transform.getTranslateY();

    Pair<List<Double>, List<Color>> pair = loadSeries(chromosome);
    List<Double> segments = pair.first;
    List<Color> colors = pair.second;
    // colors must hold at least as many entries as segments.
    for (int i = 0; i < segments.size(); i++) {
      drawSegment(g, segments.get(i), colors.get(i), scaleX, scaleY, x, y, min, max);
    }
  }

  /**
   * Returns the values to draw for a chromosome, together with the color of each.
   */
  protected abstract Pair<List<Double>, List<Color>> loadSeries(String chromosome);

  /**
   * Returns the lowest and highest value to draw.
   */
  protected abstract Pair<Double, Double> getRange();

  private void drawSegment(Graphics2D g, double value, Color color, double scaleX, double scaleY,
      double x, double y, double min, double max) {
    g.setColor(color);

    if (vertical) {
      // A vertical line sits at x = value and runs from min to max on the y axis; a horizontal one
      // swaps the axes.
      double yMin = scaleY * min + y, yMax = scaleY * max + y;
      x = (scaleX * value) + x;
      g.drawLine((int) Math.round(x), (int) Math.round(yMin), (int) Math.round(x),
          (int) Math.round(yMax));
    } else {
      double xMin = scaleX * min + x, xMax = scaleX * max + x;
      y = (scaleY * value) + y;
      g.drawLine((int) Math.round(xMin), (int) Math.round(y), (int) Math.round(xMax),
          (int) Math.round(y));
    }
  }
}
