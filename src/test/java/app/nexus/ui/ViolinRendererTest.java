/*
 * Each test paints a ViolinRenderer onto a white 60 by 600 image through the paint helper, then
 * reads pixels back. The first test looks for dark label pixels inside each band's rows. The
 * second compares a plain renderer with one that carries a state-two region and expects matching
 * pixels. Because the transform in paint scales length by 0.6, a chromosome of 1000 spans all 600
 * rows.
 */
package app.nexus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.nexus.ProjectFixture;
import genome.model.ChromosomeInfo;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import genome.valregs.RegionFactory;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import org.junit.Rule;
import org.junit.Test;

public class ViolinRendererTest {

	// the colour scheme the overlays take their colours from
	@Rule
	public ProjectFixture fixture = new ProjectFixture();

	@Test
	public void aVerticalRendererDrawsTheLabelInsideItsBand() {
		// The bands meet at 500, so at a scale of 0.6 they cover rows 0 to 300 and 300 to 600; the
		// checked rows 100 to 200 and 400 to 500 fall inside each band.
		ChromosomeInfo chromosome = new ChromosomeInfo("chr1", 1000, new ChromosomeInfo.Band[] {
				new ChromosomeInfo.Band(0, 500, "p11", 0), new ChromosomeInfo.Band(500, 1000, "q11", 0) });
		BufferedImage image = paint(new ViolinRenderer(chromosome, false, true));

		// the light bands are drawn in light grays; only a label draws dark pixels in them
		assertTrue(hasDarkPixel(image, 100, 200));
		assertTrue(hasDarkPixel(image, 400, 500));
	}

	@Test
	public void aRegionOfStateTwoLeavesTheBandsAsTheyAre() {
		ChromosomeInfo chromosome = new ChromosomeInfo("chr1", 1000, new ChromosomeInfo.Band[] {
				new ChromosomeInfo.Band(0, 500, "p11", 50), new ChromosomeInfo.Band(500, 1000, "q11", 50) });
		RegionCollection<Integer> regions = SegmentStats.newList();
		// The region from 200 to 800 maps to rows 120 to 480, and its middle at 500 maps to row
		// 300, which is the row compared below.
		regions.add(RegionFactory.createIntegerRegion(0, 200, 800, 2));
		BufferedImage plain = paint(new ViolinRenderer(chromosome));
		BufferedImage overlaid = paint(new ViolinRenderer(chromosome, regions.build(), false));

		// across the middle of the region, where the overlay's gradient is lightest
		for (int x = 10; x < 50; x++)
			assertEquals(plain.getRGB(x, 300), overlaid.getRGB(x, 300));
	}

	// 60 pixels across, the chromosome's length down 600 pixels
	private static BufferedImage paint(ViolinRenderer renderer) {
		// The white fill makes every pixel the renderer leaves alone read back as white.
		BufferedImage image = new BufferedImage(60, 600, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 60, 600);
		Rectangle area = new Rectangle(0, 0, 60, 600);
		// The transform scales x by 60 and y by 0.6, so a unit width spans the 60 columns and
		// position 1000 reaches row 600; the same rectangle is passed for both area arguments.
		renderer.draw(g, new AffineTransform(60, 0, 0, 0.6, 0, 0), area, area);
		g.dispose();
		return image;
	}

	/**
	 * Scans columns 10 to 49, clear of the edges, from row fromY up to but not including toY. Only
	 * the low byte (blue) is compared with 100, which stands for the shade because a gray has
	 * three equal channels.
	 */
	private static boolean hasDarkPixel(BufferedImage image, int fromY, int toY) {
		for (int y = fromY; y < toY; y++)
			for (int x = 10; x < 50; x++)
				if ((image.getRGB(x, y) & 0xff) < 100)
					return true;
		return false;
	}
}
