package bd.nexus.ui.vis;

import genome.valregs.GenomicRange;
import genome.model.ChromosomeInfo;
import nexus.data.BuildSource;
import chart.ui.continuous.BoundedRange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;

/**
 * Renders the label in the scale area of a chart, naming the chromosome band at each end of the
 * visible range.
 */
public class ScaleLabelLayer extends TrackLayer {

  private BuildSource dataset;
  private String label;
  private BoundedRange range;

  public ScaleLabelLayer(BuildSource dataset, BoundedRange range) {
    this.dataset = dataset;
    this.range = range;
  }

  @Override
  public void setLabel(String dataset) {
    label = dataset;
  }

  @Override
  public void draw(Graphics2D g, AffineTransform transform, Rectangle clip, Rectangle bounds) {
    double lower = range.getValue(), upper = range.getUpper();
    // If both ends format the same, show the text once; otherwise show the span.
    String text;
    String lowerText = formatValue(lower), upperText = formatValue(upper);
    if (lowerText.equals(upperText)) {
      text = lowerText;
    } else {
      text = lowerText + " - " + upperText;
    }

    // Midpoint of the range in pixels, e.g. scale 2, translate 10 and range 100..200 give 2 * 150
    // + 10 = 310.
    double centerX = (transform.getScaleX() * (lower + upper) / 2) + transform.getTranslateX();

    FontRenderContext frc = g.getFontRenderContext();
    double halfWidth = g.getFont().getStringBounds(text, frc).getWidth() / 2;
    double x;
    // The right edge is checked first, so text wider than the clip is right-aligned and may start
    // left of clip.getMinX().
    if (centerX + halfWidth >= clip.getMaxX()) {
      x = clip.getMaxX() - halfWidth * 2;
    } else if (centerX - halfWidth < clip.getMinX()) {
      x = clip.getMinX();
    } else {
      x = centerX - halfWidth;
    }

    g.setColor(Color.BLACK);
    // The saved hints are restored after drawing, so antialiasing does not carry over to later
    // painting on the same Graphics2D.
    RenderingHints hints = g.getRenderingHints();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    // Baseline at the font ascent puts the top of the text at y = 0.
    g.drawString(text, (float) x, g.getFontMetrics().getAscent());
    g.setRenderingHints(hints);
  }

  private String formatValue(double value) {
    // Uses the label from setLabel; a null label (the whole genome) takes value as a genome-wide
    // position.
    GenomicRange gr = dataset.pointRange(label, value);
    ChromosomeInfo ci = dataset.getChromosomes()[gr.getChromosome()];
    return ci.getName() + ci.getBandName(gr.getStart());
  }
}
