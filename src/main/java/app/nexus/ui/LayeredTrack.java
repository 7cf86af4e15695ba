/*
 * Draws several bar tracks, one per item name, stacked in a single composite chart at a location.
 * The constructors and setLabel each rebuild the whole chart through buildLayers. For each item,
 * buildLayers makes a half-transparent BarTrack from the data source's forward or reverse profile
 * and gives it the current selected label. It then adds a black baseline and a bounds element.
 * getBounds and draw hand off to that chart, which the constructors build before returning.
 */
package app.nexus.ui;

import app.nexus.collections.MutationType;
import nexus.data.BuildSource;
import bd.nexus.ui.ProfileAggregate;
import bd.nexus.ui.vis.BarTrack;
import bd.nexus.ui.vis.Track;
import chart.ui.continuous.Layer;
import chart.ui.continuous.CompositeChart;
import chart.ui.continuous.LineSegment;
import chart.ui.continuous.BoundsOnlyElement;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides a visualization panel for multiple tracks at a location.
 */
public class LayeredTrack extends Layer implements Track {

	private ProfileAggregate dataSource;
	private String selectedItem;
	private CompositeChart chart;
	private List<String> items;
	private boolean reversed;
	
	
	public LayeredTrack(ProfileAggregate dataSource, List<String> items, boolean reversed) {
		// With no selected item, every track gets a null label until setLabel is called.
		this(dataSource, null, items, reversed);
	}
	
	public LayeredTrack(ProfileAggregate dataSource, String selectedItem, List<String> items, boolean reversed) {
		this.dataSource = dataSource;
		this.selectedItem = selectedItem;
		this.items = items;
		this.reversed  = reversed;
		refreshItems();
	}
	
	/**
	 * Passes the given label to every layer in the stack.
	 */
	@Override
	public void setLabel(String seqName) {
		this.selectedItem = seqName;
		refreshItems();
	}

	/**
	 * Rebuilds the layers from the current items.
	 */
	private void refreshItems() {
		buildLayers(items);
	}
	
	
	public void buildLayers(List<String> items) {
		this.items = items;
		// The list is left untyped because it holds BarTracks, a LineSegment and a
		// BoundsOnlyElement together.
		java.util.List layers = new ArrayList();
		
		// Each bar is one unit divided by the sample count wide; for example, 200 samples give
		// 0.005.
		double lineWidth = 1.0 / dataSource.sampleCount;
		
		java.util.List<BarTrack> tracks = new ArrayList<BarTrack>();
		BuildSource source = dataSource.source;
		
		// With null items the chart holds only the baseline and the bounds element.
		if (items != null) {
			for (int i = 0; i < items.size(); i++)  {
				String item = items.get(i);
				// normal color
				Color normal = MutationType.colorForName(item);
				BarTrack m = new BarTrack(source, reversed ? dataSource.profileForReverse(item) : dataSource.profileFor(item), lineWidth, normal, normal);
				m.setMinimumSize(2, 2);
				m.setComposite(AlphaComposite.SrcOver.derive(0.5f));
				// The secondary source depends on the item's position i in the list and on the
				// reversed flag, so reordering the items changes it.
				m.setSecondarySource(dataSource.overlapWithFollowing(items, i, reversed));
				tracks.add(m);
			}
		}
				
		for (BarTrack m: tracks)  {
			m.setLabel(selectedItem);
		}
		
		layers.addAll(tracks);
		layers.add(new LineSegment(0,0,1,0, Color.BLACK));
		// A zero-width rectangle spanning y from -1 to 1 adds that vertical extent to the chart.
		layers.add(new BoundsOnlyElement(new Rectangle2D.Double(0,-1,0,2)));
		
		// The chart is replaced rather than updated, so the tracks from any earlier build are
		// dropped.
		chart = new CompositeChart(layers);
	}
	
	@Override
	public Rectangle2D getBounds() {
		return chart.getBounds();
	}

	@Override
	public void draw(Graphics2D g2d, AffineTransform worldTransform, Rectangle screenRect, Rectangle setAsideRect) {
		chart.draw(g2d, worldTransform, screenRect, setAsideRect);
	}

}
