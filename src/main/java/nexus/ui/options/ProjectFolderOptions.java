/*
 * Stores one folder path, starting from the JVM's working directory, and round-trips it through
 * XML as a single location element with a value attribute.
 */
package nexus.ui.options;

import bd.bratetix.ui.options.XmlOptions;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ProjectFolderOptions implements XmlOptions {

    /**
     * Package-private, so other classes in this package can use the same element name.
     */
    static final String LOCATION_KEY = "location";

    /**
     * Defaults to the user.dir system property, the directory the JVM was started from.
     */
    private String folder = System.getProperty("user.dir");

    @Override
    public String getName() {
        return "SampleFolderOptions";
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getFolder() {
        return folder;
    }

    @Override
    public void readXml(Node node) {
        // Reads only the first child element, which must be the location element with a value
        // attribute, as toXml writes it.
        Node firstChild = node.getFirstChild();
        // Steps past leading whitespace or comment nodes to reach the first element; at least one
        // element is expected to exist.
        while (firstChild.getNodeType() != Node.ELEMENT_NODE) {
            firstChild = firstChild.getNextSibling();
        }
        Node locationNode = firstChild.getAttributes().getNamedItem("value");
        folder = locationNode.getNodeValue();
    }

    @Override
    public Node toXml(Document document) {
        Element root = document.createElement(getName());
        // The element is named by LOCATION_KEY, but readXml finds it by position, not by name.
        Element plot = document.createElement(LOCATION_KEY);
        plot.setAttribute("value", folder);
        root.appendChild(plot);
        return root;
    }
}
