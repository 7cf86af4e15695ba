/*
 * Holds the image export settings, a resolution and an image type name, and converts them to and
 * from XML elements and a plain map. The field starts at 72, and readXml and fromMap both set the
 * resolution through setResolution, which clamps it to the range 72 to 10000.
 */
package bd.bratetix.ui.options;

import app.util.TextUtil;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImageOptions implements XmlOptions{
    public static final double MIN_RESOLUTION = 72;
    public static final double MAX_RESOLUTION = 10000;
    public static final String TYPE_PNG = "PNG";
    public static final String TYPE_JPEG = "JPEG";
    public static final String TYPE_TIF = "TIF";
    public static final String TYPE_SVG = "SVG";
    public static final String TYPE_CLIPBOARD = "Copy to clipboard";

    public static final String RESOLUTION_KEY = "Resolution";
    public static final String IMAGE_TYPE_KEY = "ImageType";

    private double resolution = MIN_RESOLUTION;
    private String imageType = "PNG";

    @Override
    public String getName() {
        return "ImageOptions";
    }

    public double getResolution() {
        return resolution;
    }

    public void setResolution(double resolution) {
        // NaN fails every comparison, so it needs its own test. It becomes 72, as does 50; 20000
        // becomes 10000, and 300 is kept.
        if (Double.isNaN(resolution) || resolution<MIN_RESOLUTION) {
            resolution = MIN_RESOLUTION;
        }
        if (resolution>MAX_RESOLUTION) {
            resolution = MAX_RESOLUTION;
        }
        this.resolution = resolution;
    }

    public String getImageType() {
        return imageType;
    }

    public void setImageType(String imageType) {
        this.imageType = imageType;
    }

    @Override
    public void readXml(Node node) {
        // Only element children are read, so whitespace text is skipped. Unknown element names are
        // ignored, and if an element repeats, the last one wins.
        NodeList kids = node.getChildNodes();
        for (int ii=0; ii<kids.getLength(); ii++) {
            Node kid = kids.item(ii);
            if (kid.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String nodeName = kid.getNodeName();
            Node value = kid.getAttributes().getNamedItem(VALUE_ATTR);

            if (nodeName.equals(RESOLUTION_KEY)) {
                setResolution(TextUtil.toDouble(value.getNodeValue()));
            } else if (nodeName.equals(IMAGE_TYPE_KEY)) {
                setImageType(value.getNodeValue());
            }
        }
    }

    @Override
    public Node toXml(Document doc) {
        // Produces an ImageOptions element with Resolution and ImageType children, each holding
        // its setting in the value attribute, which is the layout readXml parses.
        Element node = doc.createElement(getName());
        Element resolution = doc.createElement(RESOLUTION_KEY);
        resolution.setAttribute(VALUE_ATTR, Double.toString(getResolution()));
        node.appendChild(resolution);

        Element imageType = doc.createElement(IMAGE_TYPE_KEY);
        imageType.setAttribute(VALUE_ATTR, getImageType());
        node.appendChild(imageType);

        return node;
    }

    public Map toMap() {
        Map imageMap = new HashMap();
        // The resolution is stored as a Double; fromMap parses it through toString, so a String
        // value is read the same way.
        imageMap.put(RESOLUTION_KEY, getResolution());
        imageMap.put(IMAGE_TYPE_KEY, getImageType());
        return imageMap;
    }

    public void fromMap(Map map) {
        // A null map leaves the options unchanged.
        if (map != null) {
            setResolution(Double.parseDouble(map.get(RESOLUTION_KEY).toString()));
            setImageType(map.get(IMAGE_TYPE_KEY).toString());
        }
    }
}
