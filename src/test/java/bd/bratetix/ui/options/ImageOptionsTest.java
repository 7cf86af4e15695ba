package bd.bratetix.ui.options;

import static org.junit.Assert.assertEquals;

import app.util.XmlUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JRadioButton;

import java.awt.Component;
import java.awt.Container;

import org.junit.Test;
import org.w3c.dom.Document;

public class ImageOptionsTest {

    private static void select(Container container, String text) {
        for (Component child : container.getComponents()) {
            if (child instanceof JRadioButton && text.equals(((AbstractButton) child).getText())) {
                ((JRadioButton) child).setSelected(true);
            } else if (child instanceof Container) {
                select((Container) child, text);
            }
        }
    }

    @Test
    public void thePanelsChoicesAreKeptInTheOptionsAndTheirXml() throws Exception {
        ImageOptions options = new ImageOptions();
        options.setResolution(300);
        options.setImageType(ImageOptions.TYPE_TIF);
        ImageSavingOptionsPanel panel = new ImageSavingOptionsPanel(options);
        select(panel, ImageOptions.TYPE_JPEG);
        panel.isActive();
        assertEquals(300, options.getResolution(), 0);
        assertEquals(ImageOptions.TYPE_JPEG, options.getImageType());

        Document doc = XmlUtils.createDocument("Options");
        doc.getDocumentElement().appendChild(options.toXml(doc));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlUtils.writeXml(doc, out);
        Document read = XmlUtils.readXml(new ByteArrayInputStream(out.toByteArray()));
        ImageOptions restored = new ImageOptions();
        restored.readXml(read.getElementsByTagName(options.getName()).item(0));
        assertEquals(300, restored.getResolution(), 0);
        assertEquals(ImageOptions.TYPE_JPEG, restored.getImageType());
    }

    @Test
    public void withoutAStoredTypeEveryTypeCanBeChosen() {
        ImageOptions options = new ImageOptions();
        options.setImageType("");
        ImageSavingOptionsPanel panel = new ImageSavingOptionsPanel(options);
        select(panel, ImageOptions.TYPE_TIF);
        panel.isActive();
        assertEquals(ImageOptions.TYPE_TIF, options.getImageType());
    }

    @Test
    public void resolutionsAreKeptWithinTheSupportedRange() {
        ImageOptions options = new ImageOptions();
        options.setResolution(Double.NaN);
        assertEquals(ImageOptions.MIN_RESOLUTION, options.getResolution(), 0);
        Map<String, Object> stored = new HashMap<String, Object>();
        stored.put(ImageOptions.RESOLUTION_KEY, "20000");
        stored.put(ImageOptions.IMAGE_TYPE_KEY, ImageOptions.TYPE_PNG);
        options.fromMap(stored);
        assertEquals(ImageOptions.MAX_RESOLUTION, options.getResolution(), 0);
    }
}
