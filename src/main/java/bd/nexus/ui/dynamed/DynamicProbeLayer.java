package bd.nexus.ui.dynamed;

import chart.ui.continuous.Layer;
import app.ui.continuous.event.TransformedMouseEvent;
import app.util.ArrayUtils;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * Probe-based layer renderer.
 * <p>
 * Probes are grouped into columns of fixed width. Each column may show one colored dot, and columns may add shape marks. Colors are obtained from a
 * <tt>ColorMap</tt>.
 */
public class DynamicProbeLayer extends Layer {
  /** Width (in user coordinates) of one column. */
  private static final int COLUMN_WIDTH = 4;

  /** Symbol size is 4 (2-pixel radius). */
  static final double MARK_SIZE = COLUMN_WIDTH;

  /** Mark radius. */
  static final double MARK_RADIUS = MARK_SIZE / 2.0;

  /** Mark diameter. */
  static final double MARK_DIAMETER = MARK_RADIUS * 2.0;

  /** Empty array of dots (for reuse). */
  private static final DotMark[] EMPTY_DOTS = new DotMark[0];

  /** Empty array of shape marks (for reuse). */
  private static final ShapeMark[] EMPTY_SHAPES = new ShapeMark[0];

  /** Probe definitions. */
  private final ProbeData[] probes;

  /** Color provider. */
  private final ColorMap colorProvider;

  /** Cached bounds of this layer. */
  private Rectangle2D bounds = null;

  /** X coordinate of leftmost column. */
  private int originX = 0;

  /** Computed dot marks for each column. */
  private DotMark[] dotMarks = EMPTY_DOTS;

  /** Computed shape marks of the columns. */
  private ShapeMark[] drawMarks = EMPTY_SHAPES;

  /**
   * Constructor for a single probe data set.
   * 
   * @param data probe data
   * @param colors color provider
   */
  DynamicProbeLayer(ProbeData data, ColorMap colors) {
    // A single data set is wrapped in a one-element array.
    this (new ProbeData[]{data}, colors);
  }

  /**
   * Constructor for multiple probe data sets.
   * <p>
   * The color used for each probe depends on the color index of its data set and the color provider.
   * 
   * @param data probe data
   * @param colors color provider
   */
  DynamicProbeLayer(ProbeData[] data, ColorMap colors) {
    // The array is stored as given, not copied.
    this.probes = data;
    this.colorProvider = colors;
  }

  @Override
  public Rectangle2D getBounds() {
    // Bounds are computed on first use and cached; nothing here resets the cache.
    if (bounds == null) {
      bounds = computeBounds();
    }

    return bounds;
  }

  /**
   * Compute the bounds of this layer.
   * 
   * @return 2D bounds of this layer.
   */
  private Rectangle2D computeBounds() {
    // Starting at the infinities lets the first non-empty set fix every extreme; sets with no
    // probes are skipped.
    double minStart = Double.POSITIVE_INFINITY;
    double maxEnd = Double.NEGATIVE_INFINITY;
    double minValue = Double.POSITIVE_INFINITY;
    double maxValue = Double.NEGATIVE_INFINITY;

    for (ProbeData probes : this.probes) {
      if (probes.count > 0) {
        // With the override on, all starts and ends shift by startPosition; e.g. starts 10 to 50
        // with startPosition 1000 span 1010 to 1050.
        double startShift = (probes.enabled ? probes.startPosition : 0);

        minStart = Math.min(minStart, ArrayUtils.minInt(probes.starts) + startShift);
        maxEnd = Math.max(maxEnd, ArrayUtils.maxInt(probes.ends) + startShift);

        minValue = Math.min(minValue, ArrayUtils.minFloat(probes.values));
        maxValue = Math.max(maxValue, ArrayUtils.maxFloat(probes.values));
      }
    }

    // With no probes at all, fall back to x from 0 to 1 and y from -0.01 to 0.01, so the frame is
    // never empty.
    if (Double.isInfinite(minStart)) {
      minStart = 0;
      maxEnd = 1;
    }

    if (Double.isInfinite(minValue)) {
      minValue = -0.01;
      maxValue = 0.01;
    }

    Rectangle2D.Double result = new Rectangle2D.Double();
    result.setFrameFromDiagonal(minStart, minValue, maxEnd, maxValue);

    return result;
  }

  @Override
  public String describe(TransformedMouseEvent mouseEvent) {
    final int atX = mouseEvent.getX();
    final int atY = mouseEvent.getY();

    String mark = null;

    // Mouse column relative to the clip origin of the last paint; e.g. originX 100 and x 109 gives
    // column 2. Integer division truncates toward zero, so x up to 3 pixels left of the origin
    // still gives column 0.
    int index = (atX - this.originX) / COLUMN_WIDTH;

    if ((0 <= index) && (index < this.dotMarks.length)) {
      DotMark dotMark = this.dotMarks[index];

      if (dotMark != null) {
        mark = dotMark.getLabel();
      }
    }

    // If nothing on the dense dot map, then check the shape list.
    if (mark == null) {
      // The first shape mark that reports a label wins, in left-to-right column order.
      for (int i = 0; (mark == null) && (i < this.drawMarks.length); i++) {
        mark = this.drawMarks[i].labelAt(atX, atY);
      }
    }

    return mark;
  }

  @Override
  public void draw(Graphics2D g, AffineTransform compoundTransform, Rectangle clip, Rectangle visible) {
    // The origin is recorded on every paint so getTooltip can map a mouse x back to a column of
    // this clip.
    this.originX = clip.x;

    // Narrower than one column: no marks are kept, so tooltips return null and nothing is drawn.
    if (clip.width < COLUMN_WIDTH) {
      // Too narrow for a single column: clear all marks.
      this.dotMarks = EMPTY_DOTS;
      this.drawMarks = EMPTY_SHAPES;
    } else {
      // Bin the probes into fixed-width columns.
      ProbeBinner[] pixelMap = createColumns(compoundTransform, clip);
      // Now we convert the columns into dot and shape marks
      buildMarks(compoundTransform, pixelMap);
      paintMarks(g);
    }
  }

  /**
   * Initiate columns for each pixel column.
   * 
   * @param compoundTransform current transform
   * @param clip current clip
   * @return array of probe binners, one per displayed column
   */
  private ProbeBinner[] createColumns(AffineTransform compoundTransform, Rectangle clip) {
    // One column per 4 pixels, with the remainder dropped; e.g. a 402-pixel clip gives 100
    // columns.
    final int numProbesPerColumn = clip.width / COLUMN_WIDTH;
    final ProbeBinner[] pixels = new ProbeBinner[numProbesPerColumn];

    for (int i = 0; i < numProbesPerColumn; i++) {
      pixels[i] = new ProbeBinner(this.probes.length);
    }

    double xScale = compoundTransform.getScaleX();
    double xOffset = compoundTransform.getTranslateX();

    // Only the x scale and translation are used below, so any x shear is refused.
    if (compoundTransform.getShearX() != 0.0) {
      throw new IllegalArgumentException("Unexpected non-zero shear");
    }

    for (ProbeData probes : this.probes) {
      boolean visible;

      double startShift;

      // Without a range override, the set always counts as visible and its probes are filtered one
      // by one below.
      if (!probes.enabled) {
        visible = true;
        startShift = 0;
      } else {
        startShift = probes.startPosition;
        double endShift = probes.endPosition;

        // The whole set is skipped when its override range lies entirely to one side of the column
        // span.
        int firstVisibleIndex = (int) Math.floor((xScale * startShift + xOffset - this.originX) / COLUMN_WIDTH);
        int lastVisibleIndex = (int) Math.floor((xScale * endShift + xOffset - this.originX) / COLUMN_WIDTH);

        visible = ((firstVisibleIndex < numProbesPerColumn) && (lastVisibleIndex >= 0));
      }

      if (visible) {
        int len = probes.count;
        int[] positions = probes.positions;

        for (int i = 0; i < len; i++) {
          // The probe center is mapped to screen x relative to the clip. Floor sends positions
          // just left of the clip to negative columns, which are then dropped.
          int column = (int) Math.floor((xScale * (positions[i] + startShift) + xOffset - this.originX) / COLUMN_WIDTH);

          if ((0 <= column) && (column < numProbesPerColumn)) {
            pixels[column].add(probes.colorIndex, i);
          }
        }
      }
    }

    return pixels;
  }

  /**
   * Determine the most dominant bucket in each column and then convert into DotMark objects.
   * 
   * @param compoundTransform current transform
   * @param pixelMap probe binners for each displayed column
   */
  private void buildMarks(AffineTransform compoundTransform, ProbeBinner[] pixelMap) {
    // The dot array is reused when the column count is unchanged; every slot is overwritten below,
    // possibly with null.
    if (this.dotMarks.length != pixelMap.length) {
      this.dotMarks = new DotMark[pixelMap.length];
    }

    ArrayList<ShapeMark> populations = new ArrayList<ShapeMark>();

    // For each column create the appropriate drawing operation
    for (int column = 0; column < pixelMap.length; column++) {
      ProbeBinner pixel = pixelMap[column];
      // This column covers screen x from minS to maxS, starting at the clip origin.
      double minS = (column * COLUMN_WIDTH) + this.originX;
      double maxS = minS + COLUMN_WIDTH;
      RenderResult result = pixel.renderDominant(this.probes, this.colorProvider, compoundTransform, minS, maxS);

      this.dotMarks[column] = result.mark;

      if (result.annotation != null) {
        populations.add(result.annotation);
      }
    }

    // The empty array only supplies the element type.
    this.drawMarks = populations.toArray(EMPTY_SHAPES);
  }

  /**
   * Draw all marks on the drawing context.
   * 
   * @param g1 drawing context
   */
  private void paintMarks(Graphics2D g1) {
    // Drawing on a copy keeps the hints and stroke set here out of the caller's context.
    final Graphics2D g = (Graphics2D) g1.create();

    // Set quality rendering hints
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
    // The stroke is as wide as a dot, so lines drawn by shape marks match the dot size.
    g.setStroke(new BasicStroke((float) MARK_SIZE, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f, (float[]) null, 0));

    // Reused shape for rendering
    Ellipse2D.Double reusableDot = new Ellipse2D.Double(0, 0, MARK_DIAMETER, MARK_DIAMETER);
    Line2D.Double reusableLine = new Line2D.Double();

    // Draw the marks here
    for (DotMark mark : this.dotMarks) {
      if (mark != null) {
        mark.paintDot(g, reusableDot);
      }
    }

    for (ShapeMark mark : this.drawMarks) {
      mark.paintShape(g, reusableDot, reusableLine);
    }
  }
}
