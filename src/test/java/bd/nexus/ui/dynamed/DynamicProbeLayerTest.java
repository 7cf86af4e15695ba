/*
 * Tests DynamicProbeLayer as built by ProbeFactory from two sources. fromLists takes parallel
 * positions, values and colours and draws one summary dot per 4-pixel column at the column's
 * median, in the colour most of its probes share. fromValues takes regions with display options
 * and draws wide probes as bars and narrow ones as dots. render draws a layer into a white 400x100
 * image, at reads back one pixel, and tooltip asks the layer to describe a mouse-move event at
 * given coordinates.
 */
package bd.nexus.ui.dynamed;

import static org.junit.Assert.assertEquals;

import genome.model.RegionList;
import genome.model.SegmentStats;
import genome.valregs.ArrayValue;
import genome.valregs.GenericRegion;
import genome.valregs.Region;
import app.util.DoubleList;
import app.util.FloatList;
import bd.nexus.ui.options.DisplayOptions;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;
import java.awt.event.MouseEvent;
import app.ui.continuous.event.TransformedMouseEvent;

import org.junit.Test;

public class DynamicProbeLayerTest {

    /** Value v is drawn at y = 50 - 10 v. */
    private static BufferedImage render(DynamicProbeLayer layer, double xScale) {
        BufferedImage image = new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 400, 100);
        // The matrix maps (x, v) to (xScale * x, 50 - 10 v), so v = 1 lands on y 40, 1.5 on 35 and
        // -2 on 70.
        AffineTransform t = new AffineTransform(xScale, 0, 0, -10, 0, 50);
        layer.draw(g, t, new Rectangle(0, 0, 400, 100), new Rectangle(0, 0, 400, 100));
        g.dispose();
        return image;
    }

    private static Color at(BufferedImage image, int x, int y) {
        return new Color(image.getRGB(x, y));
    }

    private static String tooltip(DynamicProbeLayer layer, int x, int y) {
        MouseEvent e = new MouseEvent(new JPanel(), MouseEvent.MOUSE_MOVED, 0L, 0, x, y, 0, false);
        return layer.describe(new TransformedMouseEvent(e, new AffineTransform()));
    }

    /** The probe view: 300 point probes, four to a column, coloured by the majority of each column. */
    @Test
    public void listsDrawOneSummaryDotPerFilledColumnInItsMajorityColour() {
        DoubleList positions = new DoubleList();
        FloatList values = new FloatList();
        List<Color> colors = new ArrayList<Color>();
        for (int i = 0; i < 300; i++) {
            positions.add((double) i);
            // The first four probes take values 0, 1, 2 and 3, and every later probe takes 1.
            values.append(i < 4 ? i : 1f);
            // column 1 (probes 4..7) holds three blue and one red probe
            colors.add(i < 150 && i != 5 && i != 6 && i != 7 ? Color.RED : Color.BLUE);
        }
        DynamicProbeLayer layer = ProbeFactory.fromLists(positions, values, colors);
        // The bounds run from position 0 to 299 and from value 0 to 3, the extremes of the lists.
        assertEquals(new java.awt.geom.Rectangle2D.Double(0, 0, 299, 3), layer.getBounds());

        BufferedImage image = render(layer, 1.0);
        // column 0: values 0,1,2,3, median 1.5 -> y 35 at the column centre x 2
        assertEquals(Color.RED, at(image, 2, 35));
        // y 40 is value 1, which is not drawn for column 0 because its median is 1.5.
        assertEquals(Color.WHITE, at(image, 2, 40));
        // Column 1 holds probes 4..7: probe 4 is red and 5..7 are blue, so its dot is blue.
        assertEquals(Color.BLUE, at(image, 6, 40));
        // x 146 lies in column 36, whose probes 144..147 are all red because they are below 150.
        assertEquals(Color.RED, at(image, 146, 40));
        // x 298 lies in column 74, whose probes 296..299 are all blue.
        assertEquals(Color.BLUE, at(image, 298, 40));
        // probes end at 299: columns 75 and beyond stay empty
        for (int x = 301; x < 400; x++) {
            assertEquals(Color.WHITE, at(image, x, 40));
        }
        // Describing column 0 gives its probe count, minimum, median and maximum.
        assertEquals("<html>Number of probes: 4<br>Minimum probe value: 0.0<br>Median probe value: 1.5"
                + "<br>Maximum probe value: 3.0</html>", tooltip(layer, 1, 0));
    }

    /** The call detail panel: wide probes become bars, a narrow one a dot, in the probe colour. */
    @Test
    public void valuesDrawWideProbesAsBarsAndNarrowOnesAsDots() {
        List<Region<ArrayValue>> regions = new ArrayList<Region<ArrayValue>>();
        // Two regions on chromosome 1: 0-40 at value 1.0 and 100-101 at value -2.0.
        regions.add(new GenericRegion<ArrayValue>(1, 0, 40, new ArrayValue(1.0, 0)));
        regions.add(new GenericRegion<ArrayValue>(1, 100, 101, new ArrayValue(-2.0, 1)));
        RegionList<ArrayValue> list = SegmentStats.fromIterable(regions);
        DisplayOptions options = new DisplayOptions();
        // Both probes are drawn in the Probe_color base colour, green.
        options.setBaseColors(Collections.singletonMap("Probe_color", Color.GREEN));

        DynamicProbeLayer layer = ProbeFactory.fromValues(list, options);
        BufferedImage image = render(layer, 2.0);
        // 0..40 at scale 2 spans 0..80 px: a bar at y 40
        assertEquals(Color.GREEN, at(image, 40, 40));
        // x 120 is position 60 at scale 2, past the bar's end at 80 px.
        assertEquals(Color.WHITE, at(image, 120, 40));
        // 100..101 spans 200..202 px, inside column 50 (200..204): a dot at its centre, y 70
        assertEquals(Color.GREEN, at(image, 202, 70));
        assertEquals(Color.WHITE, at(image, 210, 70));
        assertEquals("0-40: 1.0", tooltip(layer, 60, 41));
        assertEquals("100-101: -2.0", tooltip(layer, 201, 10));
        // A point over neither probe gives no description.
        assertEquals(null, tooltip(layer, 60, 60));

        // too narrow a clip draws nothing
        BufferedImage narrow = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        // The clip is only 3 px wide, so nothing is drawn and the unfilled image keeps its black
        // default.
        layer.draw(narrow.createGraphics(), new AffineTransform(), new Rectangle(0, 0, 3, 10), new Rectangle(0, 0, 3, 10));
        assertEquals(Color.BLACK, at(narrow, 1, 1));
    }
}
