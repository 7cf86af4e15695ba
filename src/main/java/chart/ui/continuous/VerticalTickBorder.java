/*
 * Base class for a border that paints a vertical scale beside a ChartView. The ticks are
 * recomputed on every paint from the viewport's current model bounds, y scale and offset, so
 * scrolling moves them with no extra calls. The TickGenerator is fixed at construction with the
 * spacing, nice-number and inversion settings, and it picks the tick positions for the visible
 * range. Each position is mapped to device y, marked at the inner edge of the left inset, and
 * labelled with the text the subclass's tickLabel gives for that model position. An optional frame
 * draws lines at both inner inset edges, and the Graphics hints and clip are restored after
 * painting.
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
 * Draws tick marks at regular intervals down a chart's vertical axis. Tick
 * intervals determined dynamically to match the current scroll state.
 */
public abstract class VerticalTickBorder extends TickBorderBase
{
    /** Argument for tick interval calculations. */
    TickGenerator tickScale;

    /**
     * Associated data viewport. Needed to determine scroll state for tick
     * positioning.
     */
    ChartView viewport;

    /** Size of tick marks. */
    private final int TICK_LENGTH = 5, LABEL_X = 10;

    /**
     * True to draw the border around the viewport. Disable if the viewport provides
     * its own frame.
     */
    boolean drawFrame = true;

    /**
     * True to reverse the labeling.
     */
    boolean inverted;

    /**
     * Construct with the specified viewport.
     * @param v associated viewport
     * @param minTickSpacing minimum space between ticks
     * @param niceNumbers passed to the tick generator
     * @param inv Whether to reverse the labeling.
     */
    public VerticalTickBorder (ChartView v,
            Insets insets,
            double minTickSpacing,
            boolean niceNumbers,
            boolean inv)
    {
        super (insets);
        // Only the reference is kept. The bounds and transform are read from it at paint time.
        viewport = v;
        inverted = inv;

        // inverted is read only here, so changing the field later does not affect tick generation.
        tickScale = new TickGenerator (minTickSpacing, niceNumbers, inverted);
    }

    /**
     * Construct with the specified viewport. Does not invert labels.
     * @param v associated viewport
     * @param minTickSpacing minimum space between ticks
     * @param niceNumbers passed to the tick generator
     */
    public VerticalTickBorder (ChartView v,
            Insets insets,
            double minTickSpacing,
            boolean niceNumbers)
    {
        // Defaults inv to false.
        this (v, insets, minTickSpacing, niceNumbers, false);
    }

    /**
     * Construct with the specified viewport.
     * @param v associated viewport
     * @param minTickSpacing minimum space between ticks
     */
    public VerticalTickBorder (ChartView v, Insets insets, double minTickSpacing)
    {
        // Also defaults niceNumbers to false.
        this (v, insets, minTickSpacing, false);
    }

    /**
     * Enable/disable the frame around the viewport.
     */
    public void setDrawFrame (boolean drawFrame)
    {
        // Takes effect at the next paint. Nothing is repainted here.
        this.drawFrame = drawFrame;
    }

    /**
     * Returns the insets specified upon construction.
     */
    @Override
    public Insets getInsets ()
    {
        // Returns the same Insets object passed in, not a copy.
        return insets;
    }

    /**
     * Returns constant insets specified upon construction.
     */
    @Override
    public Insets getBorderInsets (Component c)
    {
        // Returns the same object as getInsets, whatever component is passed.
        return insets;
    }

    @Override
    public void paintBorder (Component c, Graphics gr, int x, int y, int width, int height)
    {
        Graphics2D g = (Graphics2D) gr;
        // The hints and clip are saved because g is shared with the rest of the painting. Both are
        // restored at the end.
        RenderingHints prev = g.getRenderingHints ();
        Shape clip = g.getClip ();
        // Widens the clip to a fixed square from (-1000, -1000), so labels shifted outside the
        // border area aren't cut off.
        g.setClip (new Rectangle (-1000, -1000, 20000, 20000));

        g.setRenderingHint (RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint (RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // Ticks and labels hang off the inner edge of the left inset. With x=0 and insets.left=50,
        // ticks span 45–50 and labels end at 40.
        int labelBudget = x + insets.left,
                rightEdge = x + width - insets.right;

        // The model y range decides which ticks are generated. The device bounds give the frame's
        // vertical span and the pixel height passed to the generator.
        Rectangle2D modelBounds = viewport.getModelBounds ();
        Rectangle deviceBounds = viewport.getBounds ();
        // Maps model y to device y as s2*y + b2.
        double s2 = viewport.getScaleY (), b2 = viewport.getOffsetY ();

        // Tick-drawing worker
        TickGenerator.TickSet ticks = tickScale.generate (
                modelBounds.getY (),
                modelBounds.getY () + modelBounds.getHeight (),
                deviceBounds.height);

        // The frame, ticks and labels all draw in black.
        g.setColor (Color.BLACK);

        // Draw a bounding box around the column?
        if (drawFrame)
        {
            // The left frame line sits at labelBudget, the same x the ticks and labels are
            // measured from.
            g.drawLine (labelBudget, deviceBounds.y,
                    labelBudget, deviceBounds.y + deviceBounds.height);

            // The right frame line sits at the inner edge of the right inset.
            g.drawLine (rightEdge, deviceBounds.y,
                    rightEdge, deviceBounds.y + deviceBounds.height);
        }

        // Add marks for each iteration at a constant scaling
        double ticksTmp[] = ticks.center;
        // ticks.labels is not used here. tickLabel supplies the text for each tick position
        // instead.
        for (int p = 0; p < ticksTmp.length; ++p)
        {
            // For example, with s2=2 and b2=5, a tick at 10 lands at device y 25.
            double y2 = s2 * ticksTmp[p] + b2;
            // Ticks start from labelBudget. The label shift below uses a literal 5 that matches
            // TICK_LENGTH but does not follow it if TICK_LENGTH changes, and a single tick gets
            // only the upward -5.
            drawTickLine (g, y2, TICK_LENGTH, labelBudget);

            // Move the first and last labels so they don't get cut off
            double off =
                    p == 0 ? -5 :
                        p == ticksTmp.length - 1 ? +5 :
                            0;

            // LABEL_X is the gap between the label's right end and the frame line.
            drawLabel (g, tickLabel (ticksTmp[p]), y2 + off, LABEL_X, labelBudget);
        }

        // Restoring both hints and clip keeps antialiasing and the widened clip from carrying into
        // later painting with g.
        g.setRenderingHints (prev);
        g.setClip (clip);
    }

    /**
     * Label for the tick at the specified model position.
     */
    protected abstract String tickLabel (double modelLocation);
}
