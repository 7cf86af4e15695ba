/*
 * Checks that ScaleLabelLayer draws something both for the whole genome, with no chromosome label,
 * and for a single chromosome. Each case draws the layer onto a white image and looks for any
 * pixel that is not white.
 */
package bd.nexus.ui.vis;

import static org.junit.Assert.assertTrue;

import app.nexus.ProjectFixture;
import chart.ui.continuous.BoundedRange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import org.junit.Rule;
import org.junit.Test;

public class ScaleLabelLayerTest {

	@Rule
	public ProjectFixture fixture = new ProjectFixture().withProject();

	/**
	 * Builds the layer for the project's organism, draws it on a 300 by 20 white image and returns
	 * true once any pixel differs from white.
	 */
	private boolean drawsText(String label, BoundedRange range) {
		ScaleLabelLayer layer = new ScaleLabelLayer(fixture.project.getOrganism(), range);
		layer.setLabel(label);
		BufferedImage image = new BufferedImage(300, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 300, 20);
		// The transform scales x by 300 over the range's maximum, so the whole range spans the
		// image width.
		layer.draw(g, new AffineTransform(300 / range.getMaximum(), 0, 0, 1, 0, 0), new Rectangle(0, 0, 300, 20),
				new Rectangle(0, 0, 300, 20));
		g.dispose();
		for (int x = 0; x < 300; x++)
			for (int y = 0; y < 20; y++)
				if (image.getRGB(x, y) != Color.WHITE.getRGB()) return true;
		return false;
	}

	@Test
	public void theBandsAreNamedInTheGenomeAndInAChromosome() {
		// The whole genome (no chromosome label): the range is in genome-wide positions.
		assertTrue(drawsText(null, new BoundedRange(0, 100000, 1200000, 1500000)));
		// A chromosome label with a range in positions along that chromosome.
		assertTrue(drawsText("chr2", new BoundedRange(0, 1000, 2000, 500000)));
	}
}
