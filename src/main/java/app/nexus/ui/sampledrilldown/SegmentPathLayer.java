/*
 * Joins several rows of points into one polyline, shifting each row's x values by that row's
 * offset so the rows lie end to end. The constructor counts points over the non-null rows. draw
 * uses that count to skip empty input and to size the path.
 */
package app.nexus.ui.sampledrilldown;

import chart.ui.continuous.Layer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

public class SegmentPathLayer extends Layer {
	private double[] rowOffsets;
	private int[][] xValues;
	private float[][] yValues;
	private Color color;
	private int pointCount;

	public SegmentPathLayer(double[] rowHeights, int[][] xValues, float[][] yValues, Color color) {
		this.rowOffsets = rowHeights;
		this.xValues = xValues;
		this.yValues = yValues;
		this.color = color;
		pointCount = 0;
		for (int i = 0; i < xValues.length; ++i) {
			int[] xRow = xValues[i];
			if (xRow != null) {
				pointCount += xRow.length;
			}
		}
	}

	@Override
	public void draw(Graphics2D g, AffineTransform transform, Rectangle clip, Rectangle valueRange) {
		if (pointCount == 0)
			return;
		g.setColor(color);

		double m00 = transform.getScaleX();
		double m11 = transform.getScaleY();
		double m02 = transform.getTranslateX();
		double m12 = transform.getTranslateY();
		boolean firstPoint = true;
		double x0 = 0;
		GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO, pointCount+2);
		for (int row = 0; row < xValues.length; ++row) {
			double rowOffset = rowOffsets[row];
			int[] xSet = xValues[row];
			float[] ySet = yValues[row];
			// rows without points are skipped, as in the point count
			if (xSet == null)
				continue;

			int i = 0;
			for (int x : xSet) {
				// The offset is added in model units before scaling, so with offset 1000 and x =
				// 50 the point sits at model x 1050.
				float px = (float)(m00 * (rowOffset + x) + m02);
				float py = (float)(m11 * ySet[i++] + m12);
				if (firstPoint) {
					// Only the very first point starts the path, so each later row is joined by a
					// line from the previous row's last point.
					path.moveTo(px, py);
					firstPoint = false;
				} else {
					path.lineTo(px, py);
				}
			}
		}
		g.draw(path);
	}
}
