package chart.ui.continuous;

import java.awt.geom.Rectangle2D;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Link a set of RangeSeries so they display the same x/y ranges. */
public class AxisLinker
{

    boolean linkX, linkY;
    private Set<RangeSeries> charts;
    private boolean updating = false;

    private ChangeListener changeListener = new ChangeListener() {

        @Override
        public void stateChanged(ChangeEvent event)
        {
            // syncFrom changes the other charts, and they fire back into this listener. The flag
            // turns those nested calls into no-ops, and finally clears it even if a sync throws.
            // It assumes a single thread.
            if (!updating) {
                try {
                    updating = true;
                    syncFrom((RangeSeries) event.getSource());
                } finally {
                    updating = false;
                }
            }
        }
    };


    /**
     * Creates a link between a chart and others.
     *
     * @param linkX if true, ranges are linked horizontally
     * @param linkY if true, ranges are linked vertically
     */
    public AxisLinker(RangeSeries chart, boolean linkX, boolean linkY)
    {
        // Insertion order is kept, so charts are synced in the order they were added.
        charts = new LinkedHashSet<RangeSeries>();
        addChart(chart);
        this.linkX = linkX;
        this.linkY = linkY;
    }


    /**
     * Creates a link between all charts contained, or charts added in the future. Adjusting the
     * ranges of one chart makes the others match.
     *
     * @param linkX if true, ranges are linked horizontally
     * @param linkY if true, ranges are linked vertically
     */
    public AxisLinker(Set<RangeSeries> charts, boolean linkX, boolean linkY)
    {
        // The given set is kept, not copied. Charts later added to it directly are synced but get
        // no listener. Only addChart registers one.
        this.charts = charts;
        for (RangeSeries chart : this.charts)
            chart.addListener(changeListener);
        this.linkX = linkX;
        this.linkY = linkY;
    }


    public void addChart(RangeSeries chart)
    {
        charts.add(chart);
        chart.addListener(changeListener);
    }


    private void syncFrom(RangeSeries source)
    {
        Rectangle2D bounds = source.getModelBounds();
        // The source is in the set too, so it gets its own bounds applied again.
        for (RangeSeries chart : charts) {
            // With both axes linked the whole bounds are copied. Otherwise only the linked axis's
            // range is copied, as min and max.
            if (linkX && linkY)
                chart.setModelBounds(bounds);
            else if (linkX)
                chart.panX(bounds.getX(), bounds.getX() + bounds.getWidth());
            else if (linkY)
                chart.panY(bounds.getY(), bounds.getY() + bounds.getHeight());
        }
    }
}
