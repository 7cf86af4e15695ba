package chart.ui.continuous;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;

/** Ticks and labels drawn along an axis of the chart. */
public class TickBorder extends AxisBorder
{

    private final static int TICK_LENGTH = 5;
    private final static int LABEL_OFFSET = 3;

    TickGenerator generator;
    ChartView view;
    boolean vertical;


    /** Draws labels and ticks uniformly along an axis. The labels are drawn at bottom and DiagramPanel must include sufficient insets. */
    public TickBorder(ChartView view, Insets insets, double minTickSpacing)
    {
        this(view, insets, minTickSpacing, false);
    }


    /**
     * Draws labels and ticks uniformly along an axis. The labels are drawn at bottom and
     * DiagramPanel must include sufficient insets.
     */
    public TickBorder(ChartView view, Insets insets, double minTickSpacing,
                      boolean showIntegersOnly)
    {
        this(view, insets, minTickSpacing, showIntegersOnly, false);
    }


    /** Draws labels and ticks uniformly along an axis. DiagramPanel must include sufficient insets. */
    public TickBorder(ChartView view, Insets insets, double minTickSpacing,
                      boolean showIntegersOnly, boolean vertical)
    {
        super(insets);
        this.view = view;
        generator = new TickGenerator(minTickSpacing, showIntegersOnly);
        this.vertical = vertical;
    }


    @Override
    public Insets getInsets()
    {
        return insets;
    }


    @Override public Insets getBorderInsets(Component c)
    {
        return insets;
    }


    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        Graphics2D g2d = (Graphics2D) g;
        // The hints are saved here and restored at the end, so the antialiasing set below does not
        // leak into later painting.
        RenderingHints originalHints = g2d.getRenderingHints();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // top2 and bottom2 are the inner edges of the top and bottom insets, where the axis lines
        // are drawn.
        int top2 = y + insets.top;
        int bottom2 = y + height - insets.bottom;

        Rectangle2D chartBounds = view.getModelBounds();
        Rectangle viewBounds = view.getBounds();
        // Both orientations place ticks with the x scale and offset of the view, over the chart's
        // x range.
        double scale = view.getScaleX();
        double offset = view.getOffsetX();

        // The generator gets the pixel width so it can keep ticks at least minTickSpacing apart.
        TickGenerator.TickSet ticks = generator.generate(
                chartBounds.getX(),
                chartBounds.getX() + chartBounds.getWidth(),
                viewBounds.width);

        g2d.setColor(Color.BLACK);

        final double[] ticksX = ticks.center;
        if (!vertical) {
            g2d.drawLine(viewBounds.x, bottom2, viewBounds.x + viewBounds.width, bottom2);
            g2d.drawLine(viewBounds.x, top2, viewBounds.x + viewBounds.width, top2);

            // labels sit below the ticks
            final int y2 = TICK_LENGTH + LABEL_OFFSET + g2d.getFontMetrics().getAscent();

            for (int i = 0; i < ticksX.length; i++) {
                // This maps chart x to pixels. For example, scale 2, offset 60 and tick 10 give
                // pixel 80.
                final double pos = scale * ticksX[i] + offset;
                drawTick(g2d, pos, TICK_LENGTH, bottom2);
                drawLabel(g2d, ticks.labels[i], pos, y2, bottom2);
            }
        } else {
            // labels sit on the other side of the ticks
            final int x2 = -(TICK_LENGTH + LABEL_OFFSET);
            final int y2 = y + height;
            for (int i = 0; i < ticksX.length; i++) {
                final double pos = scale * ticksX[i] + offset;
                drawTick(g2d, pos, -TICK_LENGTH, y2);
                drawLabel(g2d, ticks.labels[i], pos, x2, y2);
            }
        }
        g2d.setRenderingHints(originalHints);
    }
}
