/*
 * Builds a chart layer from a ChartDataSource: bars for the high-up starts drawn with height
 * 1/count, bars for the high-up ends drawn with the negated height, a black baseline at y=0 from
 * x=0 to x=1, and an element that adds only a vertical extent from -1 to 1. rebuild gathers these
 * into one CompositeChart. The constructor and setLabel both call it, so a new label is applied by
 * rebuilding every element. getBounds and draw delegate to that composite.
 */
package app.nexus.ui;

import nexus.data.BuildSource;
import bd.nexus.ui.vis.BarTrack;
import bd.nexus.ui.vis.TrackLayer;
import chart.ui.continuous.BoundsOnlyElement;
import chart.ui.continuous.ChartElement;
import chart.ui.continuous.CompositeChart;
import chart.ui.continuous.LineSegment;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

public class PlotView extends TrackLayer {
	ChartSource source;
	CompositeChart shapeGroup;
	String label;

	
	public PlotView(ChartData source) {
		this(source, null);
	}
	
	public PlotView(ChartData source, String label) {
		this(new ChartDataSource(source), label);
	}
	
	public PlotView(ChartDataSource source) {
		this(source, null);
	}
	
	
	public PlotView(ChartDataSource source, String label) {
		this.source = source;
		this.label = label;
		rebuild();
	}
	
	@Override
	public void setLabel(String label) {
		this.label = label;
		rebuild();
	}
	
	private void rebuild() {
		List<ChartElement> shapes = new ArrayList<ChartElement>();
		
		// For example, a count of 4 gives bars 0.25 high; the second track uses -0.25.
		double band = 1.0/source.getCount();
		
		EnumMap<ChartSource.Threshold, Color> colors = source.getColors();
		Color gain = colors.get(ChartSource.Threshold.LOW_DOWN);
		Color amp = colors.get(ChartSource.Threshold.HIGH_UP);
		
		List<BarTrack> tracks = new ArrayList<BarTrack>();
		BuildSource regions = source.getRegions();
		
		// Both tracks get the same pair of colors: HIGH_UP first, then LOW_DOWN.
		tracks.add( new BarTrack(regions, source.getHighUpStarts(),  band, amp, gain) );
		tracks.add( new BarTrack(regions, source.getHighUpEnds(), -band, amp, gain) );
		
		for( BarTrack track : tracks ) {
			track.setLabel(label);
		}
		
		shapes.addAll(tracks);
		shapes.add( new LineSegment(0, 0, 1, 0, Color.BLACK) );
		// This rectangle has zero width and spans y from -1 to 1, so it contributes only its
		// extent to the group.
		shapes.add( new BoundsOnlyElement(new Rectangle2D.Double(0, -1, 0, 2)) );
		
		shapeGroup = new CompositeChart(shapes);
	}
	
	@Override
	public Rectangle2D getBounds() {
		return shapeGroup.getBounds();
	}
	
	@Override
	public void draw(Graphics2D g2, AffineTransform affine,
                      Rectangle clipbounds, Rectangle componentbounds) {

		shapeGroup.draw(g2, affine, clipbounds, componentbounds);
	}	
	
}
