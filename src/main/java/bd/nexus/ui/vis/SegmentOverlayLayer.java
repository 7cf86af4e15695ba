/*
 * Fill layer that, for one chromosome, shades the gain and loss regions from the host's render
 * settings whose significance level is within the cutoff of the host's secondary view. Both region
 * lists are first split at the chromosome's centromere end, so each arm is evaluated separately
 * against the left or right threshold distribution. Gain rectangles run from the clip top down to
 * the transform's y translation, and loss rectangles run from there to the clip bottom. The layer
 * listens to the secondary view and fires a change whenever it moves, so a new cutoff redraws the
 * shapes.
 */
package bd.nexus.ui.vis;

import bd.nexus.significance.SiteSignificance;
import app.nexus.ui.ResultsViewController;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionFactory;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SegmentOverlayLayer extends FillRenderer implements ChangeListener
{
	ResultsViewController host;

	public SegmentOverlayLayer(ResultsViewController host)
	{
		super(host.getSource());

		this.host = host;

		host.getSecondaryView().addListener(this);
	}

	@Override
	public void stateChanged(ChangeEvent e)
	{
		fireChanged(true);
	}

	@Override
	protected List<Rectangle2D> shapesFor(java.lang.String chrom, double start, Rectangle clipBox,
			AffineTransform viewTransform)
	{
		SiteSignificance sig = host.getSignificance();
		// Without significance results there is nothing to shade, so an empty list is returned.
		if (sig == null)
			return new ArrayList<Rectangle2D>();
		int chromId = GenomicRange.indexOfChromosome(chrom);
		SiteSignificance.ThresholdDistribution left = sig.getLeft(chromId);
		SiteSignificance.ThresholdDistribution right = sig.getRight(chromId);
		double maxCutoff = host.getSecondaryView().getValue();
		double factor = host.getSource().getChromosome(chrom).getCentromereEnd();

		RegionList<Integer> leftThresh = host.getRenderSettings().gains.regionsOf(chrom);
		RegionList<Integer> rightThresh = host.getRenderSettings().losses.regionsOf(chrom);
		leftThresh = splitAt(leftThresh, factor);
		rightThresh = splitAt(rightThresh, factor);

		double xScale = viewTransform.getScaleX();
		double xTrans = viewTransform.getTranslateX();
		double yTrans = viewTransform.getTranslateY();

		List<Rectangle2D> shapes = new ArrayList<Rectangle2D>();
		for (Region roi : leftThresh)
		{
			GenomicRange loc = roi.getLocation();
			double level = left.evaluate(loc.getStart(), loc.getEnd(), (Integer) roi.getValue());
			// Writing the test as a negation also skips NaN levels, since every comparison with
			// NaN is false.
			if (!(level <= maxCutoff))
				continue;

			// Maps a genomic position to screen x as scaleX * (start + position) + translateX.
			// With scale 0.01, start 1000 and translate 20, a region 0–500 gives x 30 to 35, a
			// width of 5.
			double iStart = xScale * (start + loc.getStart()) + xTrans;
			// The width is at least one pixel, so tiny regions stay visible.
			double iWidth = Math.max(
					(xScale * (start + loc.getEnd()) + xTrans) - iStart,
					1d);
			// Gains fill the band from the clip top down to the baseline at the transform's y
			// translation.
			shapes.add(new Rectangle2D.Double(iStart, clipBox.y, iWidth, yTrans - clipBox.y));
		}
		for (Region roi : rightThresh)
		{
			GenomicRange loc = roi.getLocation();
			double level = right.evaluate(loc.getStart(), loc.getEnd(), (Integer) roi.getValue());
			if (!(level <= maxCutoff))
				continue;

			double iStart = xScale * (start + loc.getStart()) + xTrans;
			double iWidth = Math.max(
					(xScale * (start + loc.getEnd()) + xTrans) - iStart,
					1d);
			// Losses fill from that baseline to the clip's bottom.
			shapes.add(new Rectangle2D.Double(iStart, yTrans, iWidth,
					clipBox.getMaxY() - yTrans));
		}
		return shapes;
	}

	/** Splits every region that strictly contains the divider into two regions at that point. */
	private RegionList<Integer> splitAt(RegionList<Integer> regs, double divider)
	{
		// The capacity leaves room for one extra entry from a split.
		RegionCollection<Integer> split = SegmentStats.newListWithCapacity(regs.size() + 1);
		for (Region<Integer> reg : regs)
		{
			GenomicRange loc = reg.getLocation();
			// The test is strict. With a divider of 500, a region 100–900 becomes 100–500 and
			// 500–900, while a region starting or ending at 500 is kept whole.
			if (loc.getStart() < divider && divider < loc.getEnd())
			{
				split.add(RegionFactory.createRegion(new GenomicRange(loc.getChromosome(), loc.getStart(), divider),
						reg.getValue()));
				split.add(RegionFactory.createRegion(new GenomicRange(loc.getChromosome(), divider, loc.getEnd()),
						reg.getValue()));
			}
			else
			{
				split.add(reg);
			}
		}
		return split.build();
	}
}
