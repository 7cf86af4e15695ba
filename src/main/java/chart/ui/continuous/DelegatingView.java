/*
 * Abstract view that forwards every RangeSeries query and mutation to whatever getDelegate
 * returns, so a subclass only has to choose the target. Arguments and results pass through
 * unchanged and in the same order. Because getDelegate is called anew on each forwarded call,
 * swapping the delegate takes effect on the very next call, with nothing cached in between.
 */
package chart.ui.continuous;

import app.util.ChangeListenerRegistry;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Abstract implementation of a RangeSeries; methods are delegated to a contained one.
 * 
 */

public abstract class DelegatingView implements RangeSeries, ChangeListenerRegistry {
	
	/**
	 * Must return a non-null series on every call; each forwarding method dereferences the result
	 * directly, so a null here surfaces as a NullPointerException in the caller.
	 */
	protected abstract RangeSeries getDelegate ();
	
	@Override
	public Rectangle getBounds () {
		return getDelegate (). getBounds ();
	}
	
	@Override
	public double toUnitX ( double val ) {
		return getDelegate (). toUnitX ( val );
	}
	
	@Override
	public double toUnitY ( double val ) {
		return getDelegate (). toUnitY ( val );
	}
	
	@Override
	public double getScaleX () {
		return getDelegate (). getScaleX ();
	}
	
	@Override
	public double getScaleY () {
		return getDelegate (). getScaleY ();
	}
	
	@Override
	public double getOffsetX () {
		return getDelegate (). getOffsetX ();
	}
	
	@Override
	public double getOffsetY () {
		return getDelegate (). getOffsetY ();
	}
	
	@Override
	public AffineTransform getAffineTransform () {
		return getDelegate (). getAffineTransform ();
	}
	
	@Override
	public Rectangle2D getModelBounds () {
		return getDelegate (). getModelBounds ();
	}
	
	@Override
	public void zoomAt ( Rectangle rect, int outType ) {
		getDelegate (). zoomAt ( rect, outType );
	}
	
	@Override
	public void zoomTo ( Rectangle rect, int outType, int inType, boolean final_event ) {
		// final_event is passed on untouched, so whether change listeners fire is left to the
		// delegate.
		getDelegate (). zoomTo ( rect, outType, inType, final_event );
	}
	
	@Override
	public void setModelBounds ( Rectangle2D modelBounds ) {
		getDelegate (). setModelBounds ( modelBounds );
	}
	
	@Override
	public void panX ( double lo, double hi ) {
		getDelegate (). panX ( lo, hi );
	}
	
	@Override
	public void panY ( double lo, double hi ) {
		getDelegate (). panY ( lo, hi );
	}
	
	@Override
	public void setBounds ( double xFrom, double xTo, double yFrom, double yTo ) {
		getDelegate (). setBounds ( xFrom, xTo, yFrom, yTo );
	}
	
	@Override
	public void fitTo ( Rectangle2D modelBounds, Rectangle viewBounds ) {
		getDelegate (). fitTo ( modelBounds, viewBounds );
	}
	
	@Override
	public void setRangeX ( double from, double to ) {
		getDelegate (). setRangeX ( from, to );
	}
	
	@Override
	public void setRangeY ( double from, double to ) {
		getDelegate (). setRangeY ( from, to );
	}
}
