/*
 * Draws a sample track in a fixed-height strip and outlines the selected x range on top of it. A
 * BoundedRange holds both the full extent and the selected sub-range, and a RangeTool plot works
 * on it. Each change to the BoundedRange is relayed to the listeners added through the view that
 * getRange returns. That view delegates to the superclass range but reads and writes x bounds
 * through the BoundedRange, so panning the panel moves the selection. setData must run before
 * setIndices, since setData is what sets the track.
 */
package app.nexus.ui.sampledrilldown;

import genome.model.RegionList;
import app.nexus.ui.RangeTool;
import app.ui.continuous.event.ContinuousEventListener;
import app.ui.continuous.event.TransformedMouseEvent;
import chart.ui.continuous.BoundedRange;
import chart.ui.continuous.ChartElement;
import chart.ui.continuous.CompositeChart;
import chart.ui.continuous.DelegatingView;
import chart.ui.continuous.BoundsOnlyElement;
import chart.ui.continuous.DiagramPanel;
import chart.ui.continuous.RangeSeries;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A panel that displays a sample track in this drill-down view, with a marker for the selected range.
 *
 */
public class RangeChartPanel extends DiagramPanel {

    private BoundedRange range;
    private RangeTool plot;
    /**
     * Guards against re-entry: while listeners are being notified, further range changes are not
     * relayed again.
     */
    private boolean notifying = true;
    private DelegatingView view;
    /**
     * Holds the listeners added through the view from getRange; they are kept here rather than on
     * the superclass range.
     */
    private ArrayList<ChangeListener> listeners = new ArrayList<>();
    private int height;
    private SampleDrilldownTrack track;

    public RangeChartPanel(int height) {
        super(new BoundsOnlyElement());
        this.height = height;
        range = new BoundedRange();
        plot = new RangeTool(this, range, Color.WHITE);
        addListener(plot);
        range.addListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                if (notifying) {
                    try {
                        notifying = false;
                        // Events not raised by a RangeSeries are re-sent with the view as their
                        // source, so listeners see the same object that getRange returns.
                        if (e.getSource() == null || !(e.getSource() instanceof RangeSeries)) {
                            e = new ChangeEvent(view);
                        }
                        for (Iterator it = listeners.iterator(); it.hasNext();) {
                            ChangeListener element = (ChangeListener) it.next();
                            element.stateChanged(e);
                        }
                    } finally {
                        // The finally block repaints the marker and resets the flag even if a
                        // listener throws, so later changes are still relayed.
                        repaint();
                        notifying = true;
                    }
                }
            }
        });
        // This first call to getRange creates the view; the y axis is then panned to span -1 to 2.
        getRange().panY(-1, 2);
        setBackground(Color.white);
        // Only the height is fixed to the value given; the width comes from the current sizes.
        setMinimumSize(new Dimension(getMinimumSize().width, this.height));
        setPreferredSize(new Dimension(getMaximumSize().width, this.height));
    }

    public void setData(SampleDrilldownTrack track) {
        this.track = track;
        // Combines the track, the range tool's drawing and the selection marker into one chart.
        super.setContent(new CompositeChart(track, plot.getState(), new MarkerPainter()));

        // Sets both the superclass x range and the bounded range's limits and selection to the
        // track's full x extent, so the selection starts out covering everything.
        double minX = track.getBounds().getMinX();
        double maxX = track.getBounds().getMaxX();
        super.getRange().panX(minX, maxX);
        range.setRange(minX, minX, maxX, maxX);

    }

    public void refreshPlot() {
        refresh();
    }

    
    /**
     * Needs setData to have run first, or track is null.
     */
    public void setIndices(RegionList<Integer> indices) {
        track.setRegions(indices, null);
    }

    @Override
    public RangeSeries getRange() {
        // The view is created once and cached, so every caller gets the same object and the same
        // listener list.
        if(view==null)
        {
            view = new DelegatingView() {
                @Override
                protected RangeSeries getDelegate()
                {
                    return RangeChartPanel.super.getRange();
                }
                
                @Override
                public void addListener(ChangeListener listener)
                {
            if(!listeners.contains(listener))
            {
                listeners.add(listener);
            }
        }
        
                @Override
                public void removeListener(ChangeListener listener)
        {
            listeners.remove(listener);
        }
                
       
                @Override
                public void setModelBounds(Rectangle2D d) {
            // Only the x extent is passed to the bounded range; the y part of the rectangle is
            // ignored.
            range.setValueRange(d.getX(), d.getX()+d.getWidth());
        }
        
                @Override
                public Rectangle2D getModelBounds() {
            // Takes y and height from the superclass range and x from the selection, e.g. value 10
            // and upper 50 give x 10 with width 40.
            Rectangle2D r = super.getModelBounds();
            return new Rectangle2D.Double(range.getValue(), r.getY(), range.getUpper()-range.getValue(), r.getHeight());
        }
        
                @Override
                public void panX(double min, double max)
        {
            // Panning x moves the selection in the bounded range rather than the superclass range.
            range.setValueRange(min, max);
        }
            };
        }
        return view;
    }

    /**
     * Draws the selection marker as part of the composite chart built in setData.
     */
    private class MarkerPainter implements ChartElement {

        @Override
        public Rectangle2D getBounds() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void draw(Graphics2D g, AffineTransform at, Rectangle clipBounds, Rectangle bounds) {
            Color oldColor = g.getColor();
            g.setColor(Color.BLACK);
            g.setStroke(new BasicStroke());
            // Maps model x to pixels using only the transform's x scale and offset, e.g. scale 2
            // and offset 5 put value 10 at pixel 25.
            double x1 = at.getScaleX() * range.getValue() + at.getTranslateX();
            double x2 = at.getScaleX() * range.getUpper() + at.getTranslateX();
            // Insets the marker by a fifth of the panel height at top and bottom; with height 50,
            // dy is 10 and h is 29.
            int dy = height/5;
            int h = height - 2*dy - 1;
            // When the selection spans the whole range, only two vertical edge lines are drawn,
            // the right one a pixel in; otherwise a rectangle outlines the selection.
            if (range.getValue() == range.getMinimum() && range.getUpper() == range.getMaximum()) {
                g.drawLine((int)x1, dy, (int)x1, dy+h);
                g.drawLine((int)x2-1, dy, (int)x2-1, dy+h);
            } else {
                g.drawRect((int)x1, dy, (int)(x2-x1), h);                
            }
            g.setColor(oldColor);
        }

        @Override
        public void addListener(ContinuousEventListener event) {
        }

        @Override
        public void removeListener(ContinuousEventListener event) {
        }

        @Override
        public String describe(TransformedMouseEvent event) {
            return "";
        }
    }

}
