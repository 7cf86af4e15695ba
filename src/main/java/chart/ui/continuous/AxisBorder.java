package chart.ui.continuous;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;

import javax.swing.border.AbstractBorder;

/**
 * Border that draws the bottom axis line, a top line, ticks and labels, using the panel's model
 * for position and scale.
 * <p/>
 * The most basic interesting AxisBorder allows ticks and labels; subclasses built with the insets
 * alone draw their own.
 */
public class AxisBorder extends AbstractBorder {
	
	String[] labels;
	double[] labelPositions;
	double[] tickPositions;
	private final int tickLength = 5;
	private final int labelGap = 15;


    /**
     * insets() returns this same object, so changes to it affect the border.
     */
    Insets insets;

    /**
     * Sets the margin for each edge.
     *
     * @param insets defines how large an inset any given edge requires.
     */
    public AxisBorder(final Insets insets) {
        this.insets = insets;
    }

    /**
     * Draws a tick.
     *
     * @param g      per usual
     * @param _x     the value at which to draw.
     * @param height the length of the ticklet.
     * @param offset the y at which the tick starts.
     */
    protected void drawTick(final Graphics2D g, final double _x, final int height, final int offset) {
        // Rounded to the nearest pixel, with halves rounded up: 10.5 becomes 11. The line spans
        // offset to offset + height.
        final int x = (int)Math.round(_x);
        g.drawLine(x, offset, x, offset + height);
    }

    /**
     * Measures a label centered horizontally at <code>_x</code>.
     *
     * @param label      the label to measure
     * @param g          per usual
     * @param _x         the value at which to center.
     * @param labelSize  not used here.
     * @param labelSpace not used here.
     */
    protected Rectangle2D measureLabel(final String label, final Graphics2D g, final double _x, final int labelSize,
                                       final int labelSpace) {
        final FontMetrics fm = g.getFontMetrics();
        final Rectangle2D dim = fm.getStringBounds(label, g);
        // Centers the label: width 40 at _x = 100 starts at x = 80. The y value is relative to the
        // baseline, as getStringBounds reports it.
        final double x = _x - 0.5 * dim.getWidth();

        return new Rectangle2D.Double(x, dim.getY(), dim.getWidth(), dim.getHeight());
    }

    /**
     * Draws a label.
     *
     * @param g          per usual
     * @param label      the label to draw
     * @param _x         the value at which to center.
     * @param labelSize  added to <code>labelSpace</code> to give the baseline.
     * @param labelSpace added to <code>labelSize</code> to give the baseline.
     */
    protected void drawLabel(final Graphics2D g, final String label, final double _x, final int labelSize,
                             final int labelSpace) {
        // Only the x of the measurement is used. The baseline is labelSize + labelSpace, e.g. 12 +
        // 4 = 16.
        final Rectangle2D dim = measureLabel(label, g, _x, labelSize, labelSpace);

        // set the label quality.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // Draw the label centered horizontally at the given value
        g.drawString(label, (float)dim.getX(), (float)labelSize + labelSpace);
    }

    /**
     * Returns the insets given at construction.
     */
    public Insets insets() {
        return insets;
    }

	public AxisBorder(Insets insets, String[] labels, double[] labelPositions,
			double[] tickPositions) {
		this(insets);
		this.labels = labels;
		this.labelPositions = labelPositions;
		this.tickPositions = tickPositions;
	}

	public Insets getInsets() {
		return insets;
	}

	@Override
	public Insets getBorderInsets(Component c) {
		return insets;
	}

	@Override
	public void paintBorder(Component component, Graphics graphics, int x, int y,
			int width, int height) {
		
		Graphics2D g = (Graphics2D) graphics;
		// Saved so the antialiasing hints set below are restored at the end and do not affect
		// later painting.
		RenderingHints hints = g.getRenderingHints();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		
		// Only works on a DiagramPanel; any other component throws ClassCastException.
		ChartView axisView = ((DiagramPanel) component).getRange();
		int top = y + insets.top;
		int bottom =
			y + height - insets.bottom;
		Rectangle outerBounds = axisView.getBounds();
		double scale = axisView.getScaleX();
		double offset = axisView.getOffsetX();
		
		// draw axis line
		g.setColor(Color.BLACK);
		// The lines span the model's bounds, not the border rectangle passed in.
		g.drawLine(outerBounds.x, bottom, outerBounds.x + outerBounds.width, bottom);
		// draw top line
		g.drawLine(outerBounds.x, top, outerBounds.x + outerBounds.width, top);
		
		// draw ticks
		for (int i = 0; i < tickPositions.length; i++) {
			// Model x to pixel: scale 2, offset 10, position 5 gives x = 20.
			double x1 = scale * tickPositions[i] + offset;
			drawTick(g, x1, tickLength, bottom);
		}
		
		// draw labels
		for (int i = 0; i < labels.length; i++) {
			double x1 = scale * labelPositions[i] + offset;
			drawLabel(g, labels[i], x1, labelGap, bottom);
		}
		
		g.setRenderingHints(hints);
		
	}

}
