/*
 * Draws a chromosome through a ViolinRenderer, then places one marker per variant to its left, at
 * the height of the variant region's midpoint. The base renderer supplies the bounds and the
 * chromosome model. Optional filter regions pick an extra value used in drawing each marker.
 */
package app.nexus.ui.sampledrilldown;

import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.model.ChromosomeInfo;
import genome.model.RegionList;
import genome.model.SegmentStats;
import app.nexus.collections.MutationType;
import nexus.data.BuildSource;
import app.nexus.ui.ViolinRenderer;
import chart.ui.continuous.DiagramPanel;
import chart.ui.continuous.Layer;
import app.ui.continuous.event.TransformedMouseEvent;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class VariantMarkerLayer extends Layer {
	private ViolinRenderer baseLayer;
	private RegionList<Integer> variants;
	private RegionList<Integer> filterRegions;
	private Composite composite = AlphaComposite.SrcOver;

	VariantMarkerLayer(ChromosomeInfo chromosome, RegionList<Integer> variants,
		RegionList<Integer> filterRegions) {
		baseLayer = new ViolinRenderer(chromosome, false);
		this.variants = variants;
		this.filterRegions = filterRegions;
	}

	public void setVariants(RegionList<Integer> variants) {
		this.variants = variants;
	}

	@Override
	public Rectangle2D getBounds() {
		return baseLayer.getBounds();
	}

	public ChromosomeInfo getModel() {
		return baseLayer.getModel();
	}

	@Override
	public void draw(Graphics2D g, AffineTransform transform,
		Rectangle clip, Rectangle valueRange) {
		baseLayer.draw(g, transform, clip, valueRange);
		drawMarkers(g, transform);
	}

	private int valueFor(GenomicRange range) {
		if (filterRegions != null) {
			// A matching filter region gives its Integer value; with no filter list or no match,
			// the result is -1.
			Region reg = SegmentStats.find(filterRegions, range);
			if (reg != null)
				return (Integer)reg.getValue();
		}
		return -1;
	}

	private void drawMarkers(Graphics2D g, AffineTransform transform) {
		// The composite and hints are restored at the end, so the anti-aliasing turned on here
		// does not leak to later drawing.
		Composite oldComposite = g.getComposite();
		g.setComposite(composite);
		double m00 = transform.getScaleX();
		double m02 = transform.getTranslateX();
		double m11 = transform.getScaleY();
		double m12 = transform.getTranslateY();
		double x0 = m02;
		double x1 = m00 + m02;

		RenderingHints hints = g.getRenderingHints();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		for (Region reg : variants) {
			GenomicRange region = reg.getLocation();
			// x0 is the screen x of model x 0, so the marker sits 10 pixels left of the
			// chromosome.
			int cx = (int)x0-10;
			int cy = (int)Math.round(m11 * region.getMidpoint() + m12);
			// Values are treated as one-based type ids: 3 draws id 2, and 1, 0 or a negative value
			// draw id 0.
			MutationType.drawById(g, Math.max(((Integer)reg.getValue()) - 1, 0),
					valueFor(region), cx, cy, 4.0);
			g.drawLine(cx, cy, (int)x0-1, cy);
		}
		g.setRenderingHints(hints);
		g.setComposite(oldComposite);
	}



	@Override
	public String describe(TransformedMouseEvent e) {
		double y = e.getTransformedY();
		// This is one screen pixel in model units, and it widens the hit range on both sides.
		double width = 1 / e.getTransform().getScaleY();
		DiagramPanel diagram = (DiagramPanel)e.getComponent();
		if (y < diagram.getRange().getModelBounds().getMinY())
			return getModel().name;
		GenomicRange region = BuildSource.getCurrentInstance().pointRange(getModel().name, y);
		int n = variants.inRange(region.getChromosome(),
			region.getStart() - width, region.getEnd() + width).size();
		// The result is null when no variant falls in the widened range.
		return n > 0 ? "# of structural variants: " + n : null;
	}
}
