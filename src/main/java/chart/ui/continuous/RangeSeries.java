package chart.ui.continuous;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public interface RangeSeries extends ChartView {
    /**
     * Values for the int flags parameters below.
     */
    static final int FLAG_ON = 1;
    static final int FLAG_OFF = 0;

    AffineTransform getAffineTransform();

    void zoomAt(Rectangle vp, int flags);

    /**
     * Takes separate flags for each axis, whereas zoomAt takes one flags value.
     */
    void zoomTo(Rectangle vp, int xFlags, int yFlags, boolean fireFlag);

    void setModelBounds(Rectangle2D bounds);

    void panX(double newMinX, double newMaxX);

    void panY(double newMinY, double newMaxY);

    void setBounds(double xSlope, double xIntercept, double ySlope, double yIntercept);

    void fitTo(Rectangle2D r, Rectangle in);

    /**
     * @param slope the new X scale.
     * @param intercept the new X translate.
     */
    void setRangeX(double slope, double intercept);

    /**
     * @param slope the new Y scale.
     * @param intercept the new Y translate.
     */
    void setRangeY(double slope, double intercept);
}
