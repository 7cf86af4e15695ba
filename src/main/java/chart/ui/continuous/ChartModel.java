/*
 * Declares what a chart supplies: its range series, model bounds and bounds.
 */
package chart.ui.continuous;

import java.awt.geom.Rectangle2D;

public interface ChartModel
{
	public RangeSeries getRange() ;
	public Rectangle2D getModelBounds() ;
	public Rectangle2D getBounds() ;
}
