package chart.ui.continuous;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;

/**
 * Border that draws the bottom axis line, a top line, ticks and labels, using the panel's model
 * for position and scale.
 */
public class AxisBorder extends AxisBorderBase {
	
	String[] labels;
	double[] labelPositions;
	double[] tickPositions;
	private final int tickLength = 5;
	private final int labelGap = 15;
	
	public AxisBorder(Insets insets, String[] labels, double[] labelPositions,
			double[] tickPositions) {
		super(insets);
		this.labels = labels;
		this.labelPositions = labelPositions;
		this.tickPositions = tickPositions;
	}

	@Override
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
		AxisView axisView = ((DiagramPanel) component).getModel();
		int top = y + insets.top;
		int bottom =
			y + height - insets.bottom;
		Rectangle outerBounds = axisView.getBounds();
		double scale = axisView.getScale();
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
