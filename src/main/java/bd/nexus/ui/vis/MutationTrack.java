/*
 * Draws one chromosome's variant regions as vertical bars and finds a hover label near a position.
 * drawEntry walks regionMap's regions for the chromosome. For each region it picks a draw index
 * from the region's Integer value and a mark from the annotated effect segment that covers the
 * region, found with SegmentStats.find in effects. labelAt scans the same regions by pixel
 * distance from a location's centre, then scans effects in order for the first one that overlaps.
 * Both methods read whatever map setRegionMap last installed.
 */
package bd.nexus.ui.vis;

import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionMap;
import genome.model.RegionList;
import genome.model.SegmentStats;
import app.nexus.collections.MutationType;
import nexus.data.BuildSource;
import nexus.data.Sample;
import nexus.settings.mutation.MutationProcessing;
import nexus.settings.mutation.MutationProcessing.AnnotatedEffect;
import app.util.TextUtil;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * A tool for rendering values from a {@link RegionMap}: draws each sample's sequence variant
 * regions as bars marked by the effect that covers them.
 */
public class MutationTrack<T> extends Renderer  {

	/**
	 * Source of the regions that are drawn and labelled; it can be replaced after construction.
	 */
	private RegionMap<T> regionMap;
	/**
	 * Always SrcOver, so bars blend over what is already drawn using their own alpha.
	 */
	private Composite fillComposite;
	private Sample sample;
	private RegionList<AnnotatedEffect> effects;
	/**
	 * yStart and yEnd are data-space heights that the transform maps to device y; their device
	 * difference sets every bar's height.
	 */
	private double yStart;
	private double yEnd;

	/**
	 * @param bSrc
	 * @param regionMap
	 * @param effects
	 * @param sample
	 * @param yEnd
	 * @param yStart
	 */
	public MutationTrack(BuildSource bSrc,
			RegionMap<T> regionMap,
			RegionList<AnnotatedEffect> effects,
			Sample sample,
			double yEnd, double yStart) {
		// Tracks are never drawn with swapped axes.
		super(bSrc, false);

		this.regionMap = regionMap;
		this.fillComposite = AlphaComposite.SrcOver;
		this.sample = sample;
		this.yEnd = yEnd;
		this.yStart = yStart;
		this.effects = effects;
	}

	public void setRegionMap(RegionMap<T> regionMap) {
		this.regionMap = regionMap;
	}
	
	@Override
	protected void drawEntry(Graphics2D g,
			AffineTransform xform, Rectangle bounds, Rectangle clip, 
			final String chrom, final double start, final double end) {

		// The caller's composite is restored after all regions are drawn.
		Composite fillTemp = g.getComposite();
		g.setComposite(fillComposite);

		for (Region region : regionMap.regionsOf(chrom)) {
			Object value = region.getValue();

			// map to an index to draw
			Integer drawIndex = 0;
			if (value instanceof Integer) {
				// Integer values are 1-based, so 3 draws index 2; zero, negative and non-integer
				// values all draw index 0.
				drawIndex = Math.max(((Integer) value) - 1, 0);
			}
			// start is the entry's offset, so region coordinates are relative to it; each bar is
			// anchored at its region's start, at device y of yStart.
			Point2D startPoint = xform.transform(new Point2D.Double(start
					+ region.getStart(), yStart), null);
			// Only the y of this point is used, to size the bar.
			Point2D endPoint = xform.transform(new Point2D.Double(start
					+ region.getMidpoint(), yEnd), null);

			// Device y grows downward, so this is positive when yStart maps below yEnd; it is
			// floored to whole pixels.
			double barHeight = Math.floor(startPoint.getY() - endPoint.getY());
			// The type number of the covering effect selects the mark drawn for the bar.
			Region segment = SegmentStats.find(effects, region.getLocation());
			// -1 marks a region that no effect segment covers.
			int segmentValue = (segment == null) ? -1
					: MutationProcessing.getTypeNumber(((AnnotatedEffect) segment.getValue()).effect);
			
			MutationType.drawById(g, drawIndex, segmentValue, startPoint.getX(), startPoint.getY(), barHeight);
		}
		g.setComposite(fillTemp);
	}

	public String labelAt(GenomicRange location, double pixelsPerBasepair) {
		Iterable<Region<T>> regions = regionMap.regionsOf(location.getChromosomeName());
		// No regions on this chromosome means no label.
		if (regions == null) {
			return null;
		}

		double center = location.getMidpoint();
		for (Region<T> region : regions) {
			// Distance is in pixels: at 0.01 pixels per base, centres 200 bases apart are 2 pixels
			// apart and count as near.
			double distance = Math.abs(center - region.getMidpoint()) * pixelsPerBasepair;
			// are we near this region?
			if (distance < 3 && effects != null) {
				// The first overlapping effect in list order gives the label, even when later
				// effects overlap too.
				for (int i = 0; i < effects.size(); ++i) {
					if (effects.get(i).getLocation().overlaps(region.getLocation())){
						AnnotatedEffect effect =
								effects.get(i).getValue();
						
						// The label starts from the effect's annotation text, and a non-empty
						// effect name E adds ", type=E" before formatting.
						String hit = effect.annotations;
						
						if (effect.effect != null && !effect.effect.isEmpty()){
							 hit += ", type=" + effect.effect;
						}
						return TextUtil.attributesToText(hit, true);
					}
				}
				// An empty string means a nearby region without an overlapping effect, and null
				// means nothing nearby; the first nearby region decides.
				return "";
			}
		}
		return null;
	}


}
