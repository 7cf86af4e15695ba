/*
 * Contract for an option group that names itself and reads and writes itself as an XML node;
 * ImageOptions keeps each setting in a VALUE_ATTR attribute.
 */
package bd.bratetix.ui.options;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public interface XmlOptions {
    public static final String VALUE_ATTR = "value";
    public static final String VALUE_POW_ATTR = "valuepow";

    public String getName();
    public void readXml(Node node);
    public Node toXml(Document doc);
}
