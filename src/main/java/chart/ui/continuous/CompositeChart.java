/*
 * Combines several chart elements into one, with the list order giving their stacking from back to
 * front. Drawing walks the layers from first to last, bounds are the union of every child's
 * non-null bounds, and describing a mouse position asks the front-most layer first. Each child
 * reports its events to one shared relay listener, which rebroadcasts one of two reusable events
 * whose source is this chart, chosen by whether the child's event was consumed.
 */
package chart.ui.continuous;

import app.ui.continuous.event.ContinuousEvent;
import app.ui.continuous.event.ContinuousEventListener;
import app.ui.continuous.event.TransformedMouseEvent;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * General chart element that brings sub-elements together into one client-level
 * component.
 */
public class CompositeChart implements ChartElement
{
    /** Layers, in order from back to front. */
    protected ArrayList<ChartElement> layers;

    /** Listeners */
    protected HashSet listeners;

    /** Construct the composite chart with a list of constituent plots. */
    public CompositeChart (ChartElement... newLayers)
    {
        this (Arrays.asList (newLayers));
    }

    /** Construct the composite chart with a list of constituent plots. */
    public CompositeChart (List<ChartElement> newLayers)
    {
        // The list is copied, so later changes to the caller's list (or to the varargs array
        // behind Arrays.asList) do not change the layers.
        layers = new ArrayList<ChartElement> (newLayers);
        listeners = new HashSet ();
        // relay is an instance field, so its initializer has already run by the time the
        // constructor body reaches this loop and it is never null here.
        for (ChartElement elm : layers)
            elm.addListener (relay);
    }

    // Implementation of ChartElement -----------------------------------

    @Override
    public Rectangle2D getBounds ()
    {
        // Stays null when there are no layers or every layer reports null bounds.
        Rectangle2D out = null;

        for (int p = 0; p < layers.size (); ++p)
        {
            Rectangle2D bnd = layers.get (p).getBounds ();
            if (bnd == null)
                continue;

            // The first bounds are copied because add() changes out in place and must not alter a
            // child's rectangle; e.g. (0,0,2,2) then (1,1,3,3) gives (0,0,4,4).
            if (out == null)
                out = new Rectangle2D.Double (
                        bnd.getX (), bnd.getY (),
                        bnd.getWidth (), bnd.getHeight ());
            else
                out.add (bnd);
        }

        return out;
    }

    @Override
    public void draw (Graphics2D g, AffineTransform tform, Rectangle clip, Rectangle visible)
    {
        // Earlier layers are drawn first, so later ones paint over them.
        for (int p = 0; p < layers.size (); ++p)
            layers.get (p).draw (g, tform, clip, visible);
    }

    /** Forward and re-transmit a sub-layer's event. */
    private ContinuousEvent superEvent =
            new ContinuousEvent (this, true),
    classEvent =
            new ContinuousEvent (this, false);
    private ContinuousEventListener relay = new ContinuousEventListener ()
    {
        @Override
        public void handle (ContinuousEvent e)
        {
            ContinuousEvent e2;
            // The same two event objects are sent on every relay, so listeners must not keep or
            // alter them.
            if (e.isConsumed ())
                e2 = superEvent;
            else
                e2 = classEvent;

            for (ContinuousEventListener l : (HashSet<ContinuousEventListener>) listeners)
                l.handle (e2);
        }
    };

    @Override
    public void addListener (ContinuousEventListener l)
    {
        listeners.add (l);
    }

    @Override
    public void removeListener (ContinuousEventListener l)
    {
        listeners.remove (l);
    }

    @Override
    public String describe (TransformedMouseEvent e)
    {
        // Searches from the front layer back, so the top-most layer with a description wins.
        for (int p = layers.size () - 1; p >= 0; --p)
        {
            String s = layers.get (p).describe (e);
            if (s != null)
                return s;
        }
        return null;
    }

    // End implementation of ChartElement -------------------------------
}
