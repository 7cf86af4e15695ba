package chart.ui.continuous;

import app.ui.BoundedDoubleModel;
import app.ui.continuous.event.ContinuousEvent;
import app.ui.continuous.event.ContinuousEventListener;
import app.ui.continuous.event.TransformedMouseEvent;
import app.ui.continuous.event.TransformedMouseListener;
import app.util.Mapper;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This is our basic <code>JComponent</code> for containing a <code>ChartElement</code>. It
 * forwards mouse events, transformed with the current mapping, to registered listeners.
 * <p/>
 * <code>DiagramPanel</code> fits the <code>AffineTransform</code> held by its
 * <code>RangeSeries</code> to its area, and paints its content onto a <code>BufferedImage</code>,
 * updating the image only when the <code>ChartElement</code> or the series reports a change.
 * <p/>
 * Since the content is cached in a <code>BufferedImage</code>, if elements of the content are
 * changing, they must fire change events in order to ensure proper display.
 * <p/>
 * An optional overlay <code>ChartElement</code> is painted on top of the content and is not cached.
 * <p/>
 * When printing, the content is drawn directly onto the given <code>Graphics</code> instead.
 */
public class DiagramPanel
      extends JPanel
      implements ChartModel {
    /**
     * Fitted to the drawable area on every paint; its transform maps content coordinates to panel
     * pixels.
     */
    private RangeSeries series; // Defines the mapping between data and screen coordinates.

    private ChartElement overlay; // optional overlay drawn on top of the cached content
    private ChartElement content; // primary content/view of the chart

    private BufferedImage
          buffer; // buffer is a buffered image of the content (not the overlay).
    private boolean
          cacheValid; // true if "buffer" is up to date WRT "content" (not WRT "overlay"). When false, "content" may already have changed, but those changes are not yet reflected in "buffer".

    private BoundedDoubleModel minXModel; // optional override for the minimum x of the model bounds
    private BoundedDoubleModel maxXModel; // optional override for the maximum x of the model bounds
    private BoundedDoubleModel minYModel; // optional override for the minimum y of the model bounds
    private BoundedDoubleModel maxYModel; // optional override for the maximum y of the model bounds

    private boolean
          alwaysRedraw = false; // when true, the content is also drawn directly on every paint

    protected Set<TransformedMouseListener>
          chartListeners = new HashSet<>(); // list of listeners to delegate input to

    private boolean
          layingOut = false; // true while paint is fitting the series to the panel area

    /**
     * If the content changes, we need to repaint, since we cache it. That's the only reason we need
     * to listen.
     */
    private ContinuousEventListener modelListener = new ContinuousEventListener() {
        @Override
        public void handle(ContinuousEvent event) {
            // The cache is marked stale before the repaint, so the next paint redraws the buffer
            // rather than reusing the old image.
            cacheValid = false;
            repaint();
        }
    };

    /**
     * If the overlay changes, we need to repaint, since we don't cache it.
     */
    private ContinuousEventListener repaintListener = new ContinuousEventListener() {
        @Override
        public void handle(ContinuousEvent event) {
            repaint();
        }
    };

    private ChangeListener changeListener = new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
            // This is reset even during layout. If zoomTo changes the mapping, drawCached, which
            // runs later in the same paint, still rebuilds the buffer with the new transform.
            cacheValid = false;
            /* Changes made by paint itself while fitting the series need no further repaint. */
            if (!layingOut)
                repaint();
        }
    };

    /**
     * Constructor with empty content.
     */
    public DiagramPanel() {
        // BoundsOnlyElement() reports null bounds, so the constructor leaves the series' model
        // bounds as the RangeModel set them.
        this(new BoundsOnlyElement(), false, false);
    }

    /**
     * Constructor for a panel with <code>content</code>.
     *
     * @param content the content to show.
     */
    public DiagramPanel(final ChartElement content) {
        this(content, false, false);
    }

    /**
     * Constructor for a panel with <code>content</code>.
     *
     * @param content    the content to show.
     * @param constrainX passed to the range model for the x axis.
     * @param constrainY passed to the range model for the y axis.
     */
    public DiagramPanel(final ChartElement content, final boolean constrainX, final boolean constrainY) {
        this.content = content;
        this.series = new RangeModel(constrainX, constrainY);

        // Null bounds, or bounds with zero or negative width or height, are not pushed to the
        // series.
        final Rectangle2D bounds = content.getBounds();
        this.cacheValid = false;
        if (bounds != null && bounds.getWidth() > 0. && bounds.getHeight() > 0.)
            series.setModelBounds(bounds);

        // Attach to series
        this.series.addListener(changeListener);
        // Only content changes invalidate the cache; the overlay gets its own listener in
        // setOverlay.
        this.content.addListener(modelListener);

        // Initialize mouse handling; the handler registers itself
        new ChartMouseHandler();

        // Register with ToolTipManager, so we can use getToolTipText to add a tool tip
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    // Graphics
    /*
     * The content is double-buffered into a BufferedImage that is only redrawn when the cache is
     * invalid; the overlay is drawn on top of it on every paint.
     */
    @Override
    public void paintComponent(final Graphics g) {
        paint(g, false);
    }

    @Override
    public void printComponent(final Graphics g) {
        paint(g, true);
    }

    /**
     * Printing skips super.paintComponent, so no Swing background fill is drawn onto the print
     * graphics.
     */
    private void paint(final Graphics g, final boolean printing) {
        if (!printing)
            super.paintComponent(g);

        // The drawable area inside the insets
        final Insets insets = this.getInsets();
        // Only width and height are used; the area is in the panel's own coordinates. For example,
        // 200x100 with insets of 10 on every edge gives the area (10, 10, 180, 80).
        final Rectangle all = this.getBounds();
        final Rectangle area = new Rectangle(insets.left, insets.top,
                                             all.width - insets.left - insets.right,
                                             all.height - insets.top - insets.bottom);

        // Bail if there's no room yet
        if (area.getWidth() > 0 && area.getHeight() > 0) {
            /* Flag the layout pass so that the change listener does not repaint while the series
             * is fitted to the area. */
            try {
                // The flag is set inside the try and cleared in finally, so an exception from
                // zoomTo cannot leave repaints suppressed.
                layingOut = true;
                series.zoomTo(area, 1, 1, true);
            } finally {
                layingOut = false;
            }

            // Backup the clip, and paint the content.
            final Shape oldClip = g.getClip();
            // Swing painting supplies a Graphics2D, which the content and the clipping need.
            final Graphics2D g2 = (Graphics2D)g;
            // Replace the clip with content clip
            g2.clipRect(area.x, area.y, area.width + 1, area.height + 1);

            // Get the current mapping in a convenient form and draw the graphic.
            final AffineTransform f = series.getAffineTransform();
            // The transform is read after zoomTo, so it matches the current size. The area also
            // serves as the viewport.
            drawCached(g2, f, area, area, printing);
            drawOverlay(g2, f, area, area);

            // Restore the clip.
            g.setClip(oldClip);
        }
    }

    /**
     * Null is rejected. The listener moves from the old content to the new, so the old content's
     * events no longer invalidate the cache.
     */
    public void setContent(final ChartElement content) {
        if (content == null)
            throw new IllegalArgumentException();

        this.content.removeListener(modelListener);
        this.content = content;
        this.content.addListener(modelListener);
        this.cacheValid = false;
        repaint();
    }

    /**
     * Null removes the overlay. The cache is not invalidated, because the overlay is never part of
     * the buffer.
     */
    public void setOverlay(final ChartElement overlay) {
        if (this.overlay != null)
            this.overlay.removeListener(repaintListener);
        this.overlay = overlay;
        if (this.overlay != null)
            this.overlay.addListener(repaintListener);
        repaint();
    }

    private void drawCached(final Graphics2D g, final AffineTransform p, final Rectangle area, final Rectangle viewport,
                            final boolean printing) {
        if (!cacheValid) {
            // The buffer covers the whole component, not just the area, and is drawn at (0, 0), so
            // its pixels line up with component coordinates.
            final int w = getWidth();
            final int h = getHeight();

            // A new image is created only when the size has changed; otherwise the old one is
            // cleared and reused.
            if (buffer == null || buffer.getWidth() != w || buffer.getHeight() != h)
                buffer = (BufferedImage)createImage(w, h);

            final Graphics2D bg = (Graphics2D)buffer.getGraphics();
            // The background fill wipes the previous frame, so areas the content does not draw
            // come out blank.
            bg.setClip(0, 0, w, h);
            bg.setColor(getBackground());
            bg.fillRect(0, 0, w, h);

            // Redraw the whole content into the buffer.
            content.draw(bg, p, viewport, viewport);

            // This is set only after drawing. If draw throws, the cache stays invalid and
            // the next paint tries again.
            cacheValid = true;
        }

        /* When printing or always redrawing, the content is drawn directly, clipped to the area,
         * instead of the buffer. */
        if (printing || alwaysRedraw) {
            // This replaces the clip paint set, which was one pixel wider and taller. The new clip
            // stays in effect for the overlay until paint restores the old clip.
            g.setClip(area.x, area.y, area.width, area.height);
            content.draw(g, p, viewport, viewport);
        } else {
            // Drawn at the component origin; the current clip limits it to the area.
            g.drawImage(buffer, 0, 0, this);
        }
    }

    /**
     * Marks the cached content image as stale and repaints. Useful for content whose changes are
     * not reported through events.
     */
    public void refresh() {
        // Same effect as a content event: the next paint redraws the buffer.
        this.cacheValid = false;
        this.repaint();
    }

    /**
     * Draws the overlay, if any, with the series' current transform.
     *
     * @param g per usual.
     * @param p the transformation of the current paint.
     */
    private void drawOverlay(final Graphics2D g, final AffineTransform p, final Rectangle area,
                             final Rectangle viewport) {
        // Drawn on every paint with the series' current transform. The overlay is never cached.
        if (overlay != null)
            overlay.draw(g, series.getAffineTransform(), area, viewport);
    }

    // Service methods

    /**
     * Gets a reference to the current model's range series, which can be used when querying the
     * object about it's data-to-screen mapping.
     *
     * @return A <code>RangeSeries</code> object for the current mapping.
     */
    @Override
    public RangeSeries getRange() {
        return series;
    }

    /*
     *********************************************************************************
     * CHART LISTENER SECTION                                                        *
     *********************************************************************************/
    public synchronized void addListener(final TransformedMouseListener listener) {
        // The set ignores duplicates, so a listener added twice is called once and removed by one
        // call.
        chartListeners.add(listener);
    }

    public synchronized void removeListener(final TransformedMouseListener listener) {
        chartListeners.remove(listener);
    }

    public synchronized void clearChartListeners() {
        chartListeners.clear();
    }

    /**
     * One transformed event is built per mouse event and shared by all listeners. Any other event
     * ID throws.
     */
    private void dispatchMouseEvent(final MouseEvent e) {
        final TransformedMouseEvent te = new TransformedMouseEvent(e, series.getAffineTransform());
        // Listeners are called in HashSet order, which is unspecified.
        for (TransformedMouseListener l : chartListeners)
            switch (e.getID()) {
            case MouseEvent.MOUSE_CLICKED:
                l.onClick(te);
                break;
            case MouseEvent.MOUSE_DRAGGED:
                l.onDrag(te);
                break;
            case MouseEvent.MOUSE_MOVED:
                l.onDelegateDrag(te);
                break;
            case MouseEvent.MOUSE_PRESSED:
                l.onPress(te);
                break;
            case MouseEvent.MOUSE_RELEASED:
                l.onRelease(te);
                break;
            case MouseEvent.MOUSE_ENTERED:
                l.onDelegatePress(te);
                break;
            case MouseEvent.MOUSE_EXITED:
                l.onDelegateRelease(te);
                break;
            default:
                throw new IllegalArgumentException("The spec states that these are all the cases");
            }
    }

    /*****************************************************************************
     * BOUNDS SECTION                                   *
     *****************************************************************************/

    /**
     * Gets the bounds of the data.
     *
     * @return The data bounds.
     */
    public Rectangle2D getContentBounds() {
        // May be null, for example for the default BoundsOnlyElement.
        return content.getBounds();
    }

    public void setMinXModel(final BoundedDoubleModel minXModel) {
        this.minXModel = minXModel;
    }

    public void setMaxXModel(final BoundedDoubleModel maxXModel) {
        this.maxXModel = maxXModel;
    }

    public void setMinYModel(final BoundedDoubleModel minYModel) {
        this.minYModel = minYModel;
    }

    public void setMaxYModel(final BoundedDoubleModel maxYModel) {
        this.maxYModel = maxYModel;
    }

    @Override
    public Rectangle2D getModelBounds() {
        // Needs non-null content bounds, otherwise the calls below throw a NullPointerException.
        Rectangle2D bounds = getContentBounds();
        // Each edge is overridden on its own. Content x 0..10 with a minXModel value of 2 gives x
        // 2..10 and width 8. An override above the opposite edge gives a negative size.
        final double minX = boundOrDefault(minXModel, bounds.getMinX());
        final double minY = boundOrDefault(minYModel, bounds.getMinY());
        final double maxX = boundOrDefault(maxXModel, bounds.getMaxX());
        final double maxY = boundOrDefault(maxYModel, bounds.getMaxY());
        return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
    }

    private double boundOrDefault(BoundedDoubleModel boundModel, double defaultValue) {
        return boundModel == null ? defaultValue : boundModel.getValue();
    }

    Mapper<TransformedMouseEvent, String> tooltipProvider;

    /**
     * Sets the tool tip provider. When set, it supplies every tool tip from the transformed mouse
     * event. When it is null, the content's tool tip is used, falling back to this component's own.
     *
     * @param tooltipProvider the tool tip provider, or null
     */
    public void setTooltipProvider(final Mapper<TransformedMouseEvent, String> tooltipProvider) {
        this.tooltipProvider = tooltipProvider;
    }

    @Override
    public String getToolTipText(final MouseEvent event) {
        // A provider, when set, answers every tool tip, including null ones. The content and
        // superclass fallbacks are not consulted.
        if (tooltipProvider == null) {
            if (content != null) {
                final String s = content.describe(new TransformedMouseEvent(event, series.getAffineTransform()));
                if (s != null)
                    return s;
            }
            return super.getToolTipText(event);
        } else
            return tooltipProvider.apply(new TransformedMouseEvent(event, series.getAffineTransform()));
    }

    /*****************************************************************************
     * EVENT HANDLER SECTION                                   *
     *****************************************************************************/

    // Mouse listening information
    private class ChartMouseHandler
          implements MouseListener, MouseMotionListener {
        /**
         * The handler registers itself, so creating it is enough to route all mouse and motion
         * events to dispatchMouseEvent.
         */
        public ChartMouseHandler() {
            DiagramPanel.this.addMouseListener(this);
            DiagramPanel.this.addMouseMotionListener(this);
        }

        @Override
        public void mouseClicked(final MouseEvent e) {
            dispatchMouseEvent(e);
        }

        @Override
        public void mouseEntered(final MouseEvent e) {
            dispatchMouseEvent(e);
        }

        @Override
        public void mouseExited(final MouseEvent e) {
            dispatchMouseEvent(e);
        }

        @Override
        public void mousePressed(final MouseEvent e) {
            dispatchMouseEvent(e);
        }

        @Override
        public void mouseReleased(final MouseEvent e) {
            dispatchMouseEvent(e);
        }

        @Override
        public void mouseDragged(final MouseEvent e) {
            dispatchMouseEvent(e);
        }

        @Override
        public void mouseMoved(final MouseEvent e) {
            dispatchMouseEvent(e);
        }
    }

    public boolean isAlwaysRedraw() {
        return alwaysRedraw;
    }

    /**
     * Makes every paint draw the content directly instead of from the cached image.
     *
     * @param alwaysRedraw true to draw the content on every paint.
     */
    public void setAlwaysRedraw(final boolean alwaysRedraw) {
        // No repaint here; the setting takes effect on the next paint.
        this.alwaysRedraw = alwaysRedraw;
    }
}
