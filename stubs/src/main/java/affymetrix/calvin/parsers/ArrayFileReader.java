// Stands in for the Affymetrix Fusion/Calvin file SDK: reader of array (ARR) files.
package affymetrix.calvin.parsers;

import affymetrix.calvin.array.ArrayData;
import affymetrix.calvin.parameter.ParameterNameValueDefaultRequired;

import java.io.File;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an array file: XML whose UserAttribute elements each carry a name attribute and their
 * value as the text of a Value child, or else as a defaultValue attribute.
 */
public class ArrayFileReader {

    /**
     * Fills data with the file's user attributes.
     *
     * @return true when the file was read
     */
    public boolean read(String fileName, ArrayData data) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder b = f.newDocumentBuilder();
            b.setErrorHandler(new DefaultHandler());
            NodeList attrs = b.parse(new File(fileName)).getElementsByTagNameNS("*", "UserAttribute");
            for (int i = 0; i < attrs.getLength(); i++) {
                Element e = (Element) attrs.item(i);
                String value = null;
                for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element && "Value".equals(n.getLocalName())) {
                        value = n.getTextContent();
                        break;
                    }
                }
                if (value == null) {
                    value = e.getAttribute("defaultValue");
                }
                data.getUserAttributes().add(new ParameterNameValueDefaultRequired(e.getAttribute("name"), value));
            }
            return true;
        } catch (ParserConfigurationException | SAXException | IOException e) {
            return false;
        }
    }
}
