package chart.ui.continuous;

import bd.ui.UiInvoker;
import app.ui.continuous.event.ContinuousEvent;
import app.ui.continuous.event.ContinuousEventListener;
import app.ui.continuous.event.TransformedMouseEvent;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.WeakHashMap;

/**
 * A trivial chart element whose purpose is to keep track of the active view of
 * a chart. Acts as a sort of wrapper around a changing chart element,
 * retransmitting events from the underlying plot.
 */
public class StateManager implements ChartElement
{
    private ContinuousEventListener childListener = new ContinuousEventListener ()
    {
        @Override
        public void handle (ContinuousEvent e)
        {
            ContinuousEvent e2;
            // A new event is made for each relay, with this manager as source and the child's
            // consumed flag kept.
            if (e.isConsumed ())
                e2 = new ContinuousEvent (StateManager.this, true);
            else
                e2 = new ContinuousEvent (StateManager.this, false);

            notifyListeners (e2);
        }
    };

    @Override
    public Rectangle2D getBounds ()
    {
        if (layer != null)
            return layer.getBounds ();
        else
            return null;
    }

    /** Current sub-component. */
    private ChartElement layer;

    /**
     * Set the current sub-component and notify listeners.
     */
    public void setLayer (ChartElement e)
    {
        // Detaches from the old layer so it no longer forwards events here.
        if (layer != null)
            layer.removeListener (childListener);

        layer = e;
        // e must not be null. A null e throws here, after the old layer has already been detached
        // and layer set to null.
        layer.addListener (childListener);

        // Listeners get a plain change event through UiInvoker.postLater rather than during this
        // call.
        UiInvoker.postLater (new Runnable ()
        {
            @Override
            public void run ()
            {
                notifyListeners (new ContinuousEvent (StateManager.this));
            }
        });
    }

    @Override
    public void draw (Graphics2D g,
            AffineTransform tform,
            Rectangle visibleRegion,
            Rectangle updateBounds)
    {
        if (layer != null)
            layer.draw (g, tform, visibleRegion, updateBounds);
    }

    /**
     * Weak keys: a listener held nowhere else can be garbage-collected and silently stop getting
     * events. The value is unused.
     */
    private WeakHashMap<ContinuousEventListener, Void> listeners =
            new WeakHashMap<ContinuousEventListener, Void> ();

    @Override
    public void addListener (ContinuousEventListener l)
    {
        listeners.put (l, null);
    }


    @Override
    public void removeListener (ContinuousEventListener l)
    {
        listeners.remove (l);
    }

    private void notifyListeners (ContinuousEvent e)
    {
        // Adding or removing a listener while notification runs breaks this iteration.
        for (ContinuousEventListener l : listeners.keySet ())
            l.handle (e);
    }

    @Override
    public String describe (TransformedMouseEvent e)
    {
        // With no layer set, there is nothing to describe.
        if (layer == null)
            return null;
        else
            return layer.describe (e);
    }
}
