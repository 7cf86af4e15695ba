/*
 * Checks that ImageExporter's SVG rendering embeds raster images as base64 PNG data. The
 * constructor and renderSvg aren't public, so the test reaches them by reflection. It renders a
 * label holding a 4×4 image at 72, then streams the Batik SVGGraphics2D result to text.
 */
package app.ui;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.apache.batik.svggen.SVGGraphics2D;
import org.junit.Test;

public class ImageExporterTest {

    @Test
    public void anSvgExportKeepsThePaintedImages() throws Exception {
        JLabel content = new JLabel(new ImageIcon(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB)));
        // Without a size the label has zero bounds and would paint nothing.
        content.setSize(4, 4);
        // Both lookups use exact parameter types, so a change to either signature breaks this test
        // at run time, not at compile time.
        Constructor<ImageExporter> constructor = ImageExporter.class.getDeclaredConstructor(JComponent.class, JComponent.class);
        constructor.setAccessible(true);
        Method render = ImageExporter.class.getDeclaredMethod("renderSvg", JComponent.class, double.class);
        render.setAccessible(true);
        StringWriter svg = new StringWriter();
        ((SVGGraphics2D) render.invoke(constructor.newInstance(null, content), content, 72.0)).stream(svg);
        assertTrue(svg.toString().contains("data:image/png;base64"));
    }
}
