package bd.bratetix.ui.continuous;

import static org.junit.Assert.assertEquals;

import app.bratetix.AttributeView;
import app.ui.ColorLookup;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.junit.Test;

public class HeatMapGridTest {

    private static AttributeView item(String sex) {
        LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
        values.put("Sex", sex);
        return new AttributeView(values, 1);
    }

    @Test
    public void eachItemIsPaintedInTheColorOfItsValue() {
        ColorLookup lookup = new ColorLookup() {
            @Override
            public Color lookup(String factor, String value) {
                return "M".equals(value) ? Color.RED : Color.BLUE;
            }
        };
        HeatMapGrid<AttributeView> grid = new HeatMapGrid<AttributeView>(lookup,
                Arrays.asList(item("M"), item("F")), Collections.singletonList("Sex"), HeatMapGrid.ORIENT_ROWS);
        assertEquals(new java.awt.geom.Rectangle2D.Double(0, 0, 2, 1), grid.getBounds());

        BufferedImage image = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Rectangle area = new Rectangle(0, 0, 20, 10);
        grid.draw(g, AffineTransform.getScaleInstance(10, 10), area, area);
        g.dispose();
        assertEquals(Color.RED.getRGB(), image.getRGB(5, 5));
        assertEquals(Color.BLUE.getRGB(), image.getRGB(15, 5));
    }
}
