/*
 * A border that reads the DiagramPanel's current y scale and offset at paint time and maps each
 * fixed tick and label value to a pixel position past the left inset. Every tick value is drawn,
 * but a label is drawn only if its value is inside the model's y range and it is far enough from
 * the previous label drawn. Antialiasing hints are switched on while drawing and the original
 * hints are restored at the end.
 */
package chart.ui.continuous;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;

/** Draws ticks and labels at fixed values along the vertical axis of a chart. */
public class LabelBorder extends TickBorderBase
{
    java.lang.String[] labels;
    /**
     * labelValues is indexed in step with labels and must be at least as long; tickValues is
     * independent of both.
     */
    double[] labelValues, tickValues;

    private final int TICK_LENGTH = 5;
    private final int LABEL_Y = 15;
    private final int MIN_LABEL_SPACING = 50;


    /** Draws the given labels and ticks at the given values. */
    public LabelBorder(Insets insets, java.lang.String[] labels, double[] labelValues, double[] tickValues)
    {
        super(insets);
        this.labels = labels;
        this.labelValues = labelValues;
        this.tickValues = tickValues;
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
        RenderingHints originalHints = g2d.getRenderingHints();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                             RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                             RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // The painted component must be a DiagramPanel, or this cast throws.
        ChartView view = ((DiagramPanel) c).getRange();
        int left = x + insets.left;

        Rectangle2D chartBounds = view.getModelBounds();
        double scale = view.getScaleY();
        double offset = view.getOffsetY();

        //draw ticks
        g2d.setColor(Color.BLACK);
        for (int i = 0; i < tickValues.length; i++) {
            // Tick values are not checked against the model range, so a value outside it maps to a
            // position beyond the plot area.
            double pos = scale * tickValues[i] + offset;
            drawTickLine(g2d, pos, TICK_LENGTH, left);
        }

        //draw labels
        double lastLabelEnd = Double.NEGATIVE_INFINITY;
        // Labels are thinned greedily in array order, and only the last drawn label is compared.
        // With the last label at 100, a label at 140 is skipped and one at 151 is drawn, since 100
        // + 50 < 151.
        for (int i = 0; i < labels.length; i++) {
            double pos = scale * labelValues[i] + offset;
            if (labelValues[i] >= chartBounds.getMinY()
                    && labelValues[i] <= chartBounds.getMaxY() && lastLabelEnd + MIN_LABEL_SPACING < pos) {
                drawLabel(g2d, labels[i], pos, LABEL_Y, left);
                lastLabelEnd = pos;
            }
        }

        g2d.setRenderingHints( originalHints );
    }

}
