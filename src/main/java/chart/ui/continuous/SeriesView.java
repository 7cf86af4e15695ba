package chart.ui.continuous;

import java.awt.geom.Rectangle2D;

/**
 * A view whose mapping is held by a RangeSeries, with an optional selected area that tools such
 * as the zoom tool act on.
 */
public interface SeriesView {
	/** The series that maps the view's model coordinates onto its pixels. */
	RangeSeries getSeries();

	/** The selected area in model coordinates, or null when nothing is selected. */
	Rectangle2D getSelection();
}
