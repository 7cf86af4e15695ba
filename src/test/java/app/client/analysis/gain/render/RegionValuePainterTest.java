/*
 * Draws gain regions with RegionValuePainter onto a small image and checks the pixels at known
 * genome positions. It also checks the colour scale from colorFor: white at no gain, a fully
 * saturated tint at the displayed maximum, and blends between them.
 */
package app.client.analysis.gain.render;

import app.nexus.ProjectFixture;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Gain regions drawn over the four 1 Mb chromosomes of the test build, shaded from white (no
 * gain) to the full tint at the displayed maximum.
 */
public class RegionValuePainterTest {

    /**
     * Supplies the test build, whose four chromosomes each span 1 Mb.
     */
    @Rule
    public ProjectFixture fixture = new ProjectFixture();

    @Test
    public void eachRegionIsABarAtItsGenomePositionTintedByItsShareOfTheMaximum() {
        RegionCollection<Double> regions = SegmentStats.newList();
        // The first region, on the first chromosome at 0 to 100 kb with value 0, is drawn white.
        // The second region, on the next chromosome at 200 to 400 kb, has value 25, above the
        // maximum of 10.
        regions.add(RegionFactory.createDoubleRegion(0, 0, 100000, 0.0));
        regions.add(RegionFactory.createDoubleRegion(1, 200000, 400000, 25.0));
        RegionValuePainter painter = new RegionValuePainter(fixture.build, new RegionMap<Double>(regions.build()), 0, 10, 10);
        BufferedImage image = new BufferedImage(40, 10, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();

        // one pixel per 100 kb
        painter.draw(g, AffineTransform.getScaleInstance(1e-5, 1), new Rectangle(0, 0, 40, 10), new Rectangle(0, 0, 40, 10));

        // At 100 kb per pixel the second chromosome starts at pixel 10, so the region covers
        // pixels 12 to 14. Pixel 13 has the same colour as colorFor(10), which shows that 25 is
        // drawn at full tint. Pixels 11 and 30 have no region and keep the image's initial black.
        Color tint = painter.colorFor(10);
        assertEquals(tint.getRGB(), image.getRGB(13, 5));
        assertEquals(Color.WHITE.getRGB(), image.getRGB(0, 5));
        assertEquals(Color.BLACK.getRGB(), image.getRGB(11, 5));
        assertEquals(Color.BLACK.getRGB(), image.getRGB(30, 5));
        // the tint is the fixed colour at full saturation; half the maximum is half way from white
        float[] hsb = Color.RGBtoHSB(tint.getRed(), tint.getGreen(), tint.getBlue(), null);
        assertEquals(1.0, hsb[1], 1e-6);
        // Half the maximum gives a blue component half way between white's 255 and the tint's
        // blue, within one step. A negative value stays white.
        Color half = painter.colorFor(5);
        assertEquals((255 + tint.getBlue()) / 2.0, half.getBlue(), 1.0);
        assertEquals(Color.WHITE, painter.colorFor(-3));
    }
}
