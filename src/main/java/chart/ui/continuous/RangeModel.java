/*
 * Holds one LinearMapping per axis and exposes them as a RangeSeries: scales and offsets are the
 * mappings' slopes and intercepts. Every mutator updates one or both mappings, then notifies
 * registered ChangeListeners only when a mapping reports that it changed. Listeners are told once,
 * after all updates made by that call, and the same ChangeEvent, whose source is this model, is
 * reused for every notification.
 */
package chart.ui.continuous;

import app.util.ChangeListenerRegistry;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.EventListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * Manages a pair of linear mappings, x and y, between model and view coordinates,
 * and notifies change listeners whenever either mapping changes.
 * 
 */

public class RangeModel implements RangeSeries, ChangeListenerRegistry {
	
	/**
	 * The x mapping supplies scale, offset and the model span along x; yRange does the same for y.
	 */
	private LinearMapping xRange;
	private LinearMapping yRange;
	
	private EventListenerList listeners = new EventListenerList ();
	/**
	 * Created once in each constructor and shared by every fireChanged call, so listeners should
	 * not expect distinct event objects.
	 */
	private ChangeEvent changeEvent;
	
	public RangeModel () {
		
		changeEvent = new ChangeEvent ( this );
		
		xRange = new LinearMapping ();
		yRange = new LinearMapping ();
	}
	
	// Accepts a flag for each of the x and y mappings.
	public RangeModel ( boolean xInv, boolean yInv ) {
		
		changeEvent = new ChangeEvent ( this );
		
		xRange = new LinearMapping ( xInv );
		yRange = new LinearMapping ( yInv );
	}
	
	@Override
	public Rectangle2D getModelBounds () {
		double startX = xRange.getXAtStart ();
		double endX = xRange.getXAtEnd ();
		double startY = yRange.getXAtStart ();
		double endY = yRange.getXAtEnd ();
		
		return new Rectangle2D. Double ( startX, startY, endX - startX, endY - startY );
	}
	
	/**
	 * Forwards with a last argument of 1 and fires only when setRangeChecked reports a change.
	 */
	@Override
	public void panX ( double cstart, double cend ) {
		if ( xRange. setRangeChecked ( cstart, cend, 1 ) )
			fireChanged ();
	}
	
	@Override
	public void panY ( double cstart, double cend ) {
		if ( yRange. setRangeChecked ( cstart, cend, 1 ) )
			fireChanged ();
	}
	
	@Override
	public void setModelBounds ( Rectangle2D preRect ) {
		if ( updateFrom ( preRect ) )
			fireChanged ();
	}
	
	/**
	 * Applies the rectangle to both mappings; returns whether either of them changed.
	 */
	private boolean updateFrom ( Rectangle2D preRect ) {
		// Both calls are made before combining, so the y mapping is updated even when x already
		// changed.
		boolean xChanges = xRange. setRangeChecked ( preRect.getX (), preRect.getX () + preRect.getWidth (), 1 );
		boolean yChanges = yRange. setRangeChecked ( preRect.getY (), preRect.getY () + preRect.getHeight (), 1 );
		
		return xChanges | yChanges;
	}
	
	/** Returns the bounds of this view, rounded to ints. */
	@Override
	public Rectangle getBounds () {
		// Each end is rounded before subtracting, so the width is the difference of rounded ends;
		// start 0.4 and end 10.6 give x 0 and width 11.
		int lx = (int)Math.round ( xRange. getStart () ), ux = (int)Math.round ( xRange. getEnd () );
		int ly = (int)Math.round ( yRange. getStart () ), uy = (int)Math.round ( yRange. getEnd () );
		
		return new Rectangle ( lx, ly, ux - lx, uy - ly );
	}
	
	@Override
	public void zoomAt ( Rectangle newView, int position ) { zoomTo ( newView, position, position, true ); }
	
	@Override
	public void zoomTo ( Rectangle newView, int beginPosition, int endPosition, boolean fireFlag ) {
		// Rejected before either mapping is touched, so a bad rectangle leaves the model
		// unchanged.
		if ( newView.getWidth () < 0 || newView.getHeight () < 0 ) throw new IllegalArgumentException ();
		
		boolean xChanges = xRange. setRange ( newView.getX (), newView.getX () + newView.getWidth (), beginPosition );
		boolean yChanges = yRange. setRange ( newView.getY (), newView.getY () + newView.getHeight (), endPosition );
		
		// | binds tighter than &&, so this reads fireFlag && (xChanges | yChanges); with fireFlag
		// false the mappings still change, silently.
		if ( fireFlag && xChanges | yChanges ) fireChanged ();
	}
	
	/** Maps <code>apparentBounds</code> onto <code>documentBounds</code> on both axes. */
	@Override
	public void fitTo ( Rectangle2D apparentBounds, Rectangle documentBounds ) {
		// Each axis is set from the matching pair of spans, and both are set before a single
		// combined notification.
		boolean xChanges = xRange. setLine (
			apparentBounds.getX (),
			apparentBounds.getX () + apparentBounds.getWidth (),
			documentBounds.getX (),
			documentBounds.getX () + documentBounds.getWidth () );
		
		boolean yChanges = yRange. setLine (
			apparentBounds.getY (),
			apparentBounds.getY () + apparentBounds.getHeight (),
			documentBounds.getY (),
			documentBounds.getY () + documentBounds.getHeight () );
		
		if ( xChanges | yChanges ) {
			fireChanged ();
		}
	}
	
	//--------------------------------------------------
	//          CHANGE EVENTS
	//--------------------------------------------------
	
	private void fireChanged () {
		// getListeners returns a fresh array, so listeners added or removed during dispatch do not
		// disturb this loop.
		EventListener[] listenerOs = listeners. getListeners ( ChangeListener.class );

		for ( int i = 0; i < listenerOs. length; i++ )
			( ( ChangeListener ) listenerOs[i] ). stateChanged ( changeEvent );
	}
	
	@Override
	public void addListener ( ChangeListener l ) { listeners. add ( ChangeListener.class, l ); }
	
	@Override
	public void removeListener ( ChangeListener l ) { listeners. remove ( ChangeListener.class, l ); }
	
	//----------------------------------------------------------------------
	// RangeSeries GLUE
	//----------------------------------------------------------------------

	@Override
	public AffineTransform getAffineTransform () { return new AffineTransform ( xRange.getSlope (), 0, 0, yRange.getSlope (), xRange.getIntercept (), yRange.getIntercept () ); }
	
	@Override
	public double getScaleX () {
		return xRange.getSlope ();
	}
	
	@Override
	public double getScaleY () {
		return yRange.getSlope ();
	}
	
	@Override
	public double getOffsetX () {
		return xRange.getIntercept ();
	}
	
	@Override
	public double getOffsetY () {
		return yRange.getIntercept ();
	}
	
	@Override
	public void setRangeX ( double slope, double intercept ) {
		if ( xRange.setSlopeIntercept ( slope, intercept ) ) fireChanged ();
	}
	
	@Override
	public void setRangeY ( double slope, double intercept ) {
		if ( yRange.setSlopeIntercept ( slope, intercept ) ) fireChanged ();
	}
	
	@Override
	public void setBounds ( double xStart, double yStart, double xEnd, double yEnd ) {
		// Non-short-circuit | makes both setSlopeIntercept calls run, and listeners hear at most
		// one event.
		if ( xRange.setSlopeIntercept ( xStart, yStart ) | yRange.setSlopeIntercept ( xEnd, yEnd ) ) fireChanged ();
	}
	
	/**
	 * Inverts view = model * scale + offset: with scale 2 and offset 10, view 30 gives (30 - 10) /
	 * 2 = 10. A scale of 0 yields an infinite or NaN result.
	 */
	@Override
	public double toUnitX ( double val ) { return ( val - getOffsetX () ) / getScaleX (); }
	
	@Override
	public double toUnitY ( double val ) { return ( val - getOffsetY () ) / getScaleY (); }
}
