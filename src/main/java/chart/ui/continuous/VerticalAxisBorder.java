/*
 * Paints a vertical axis in a component's border from a ChartView's current model bounds and y
 * transform. On each paint, the TickGenerator picks tick positions and labels for the visible y
 * range. Each position is mapped to device y and drawn as a tick and label at the inner edge of
 * the left inset. Unlike VerticalTickBorder, the label text comes from the tick set's own labels
 * array. The Graphics hints and clip are changed for painting and set back afterward.
 */
package chart.ui.continuous;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * Border that draws a vertical scale with ticks and labels
 */
public class VerticalAxisBorder extends TickBorderBase
{
	/**
	 * Built once in the constructor with the major unit, minor flag and ordering, and never
	 * rebuilt.
	 */
	TickGenerator scale ;
	/**
	 * Read afresh on every paint, so scrolling or zooming the plot moves the ticks with no call
	 * here.
	 */
	ChartView plot ;
	private final int tickLength = 5 ; //in <pixel>
	private final int labelGap = 10 ;  //in <pixel>
	/**
	 * Changed by setAxisLineVisible. Only the two vertical lines depend on it, and ticks and
	 * labels are always drawn.
	 */
	boolean showAxisLine = true ;
	/**
	 * Only the constructor reads this. Changing it later does not affect scale.
	 */
	boolean reversed ;
	
	/**
	 * reversed is passed on to the TickGenerator, which orders the ticks.
	 */
	public VerticalAxisBorder(final ChartView plot, final Insets insets, final double majorUnit, final boolean minorsVisible, final boolean reversed)
	{
		super(insets) ;
		this.plot = plot ;
		this.reversed = reversed ;
		scale = new TickGenerator(majorUnit, minorsVisible, reversed) ;
	}
	/**
	 * Defaults reversed to false.
	 */
	public VerticalAxisBorder(final ChartView plot, final Insets insets, final double majorUnit, final boolean minorsVisible)
	{ this(plot, insets, majorUnit, minorsVisible, false) ;}
	/**
	 * Also defaults minorsVisible to false.
	 */
	public VerticalAxisBorder(final ChartView plot, final Insets insets, final double majorUnit)
	{ this(plot, insets, majorUnit, false) ;}
	
	public void setAxisLineVisible(final boolean visible) { showAxisLine = visible ;}
	
	/**
	 * Returns the insets field itself, not a copy, so a caller that changes it changes the border.
	 */
	@Override public Insets getInsets() { return insets ;}
	/*
	 * @see javax.swing.border.Border#getBorderInsets(java.awt.Component)
	 */
	@Override public Insets getBorderInsets(Component c) { return insets ;}
	
	@Override public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		Graphics2D g2 = (Graphics2D)g ;
		// Hints and clip are saved so they can be restored at the end. Antialiasing then does not
		// carry into later painting.
		final RenderingHints renderingHints = g2.getRenderingHints() ;
		final Shape oldClip = g2.getClip() ;
		// Widen the clip so ticks and labels beyond the component's clip are not cut off.
		g2.setClip(new Rectangle(-1000, -1000, 20000, 20000)) ;
		
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON) ;
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON) ;
		
		// Axis lines sit on the inner edges of the left and right insets.
		final int xLeft = x + insets.left, xRight = x + width - insets.right ;
		// The model bounds give the visible data range. The plot's own bounds give the pixel span
		// the axis lines cover, which need not match this border's y and height.
		final Rectangle2D modelRect = plot.getModelBounds() ;
		final Rectangle bounds = plot.getBounds() ;
		// The y scale and offset. The loop below uses only these two numbers to map model y to
		// device y.
		final double m11 = plot.getScaleY() ;
		final double m12 = plot.getOffsetY() ;
		
		// Ticks cover the visible model y range. The plot height in pixels is passed along with
		// it.
		final TickGenerator.TickSet ticks = scale.generate(modelRect.getY(), modelRect.getY() + modelRect.getHeight(), bounds.height) ;
		g2.setColor(Color.BLACK) ;
		//left and right vertical lines
		if (showAxisLine)
		{
			// The lines span the plot's height, not the border's, so they match the data area.
			g2.drawLine(xLeft, bounds.y, xLeft, bounds.y + bounds.height) ;
			g2.drawLine(xRight, bounds.y, xRight, bounds.y + bounds.height) ;
		}
		//ticks and labels
		final double[] ys = ticks.center ;
		for (int i = 0 ; i < ys.length ; i ++)
		{
			// Model to device y. Example: m11 = -2, m12 = 300 and y = 50 give 200.
			final double deviceY = m11 * ys[i] + m12 ;
			// Every tick is drawn from the left axis line, whether or not that line is shown.
			drawTickLine(g2, deviceY, tickLength, xLeft) ;
			// The first label moves tickLength pixels up and the last moves tickLength pixels
			// down. The rest are centred on their tick. With a single tick, only the first-label
			// shift applies.
			final double labelYShift = i == 0 ? -tickLength : (i == ys.length - 1 ? tickLength : 0) ;
			final String label = ticks.labels[i] ;
			// labelGap sets how far from xLeft the label is placed.
			drawLabel(g2, label, deviceY + labelYShift, labelGap, xLeft) ;
		}
		
		// Restoring the clip matters: the widened rectangle would otherwise carry into whatever
		// paints next with g2.
		g2.setRenderingHints(renderingHints) ;
		g2.setClip(oldClip) ;
	}
}
