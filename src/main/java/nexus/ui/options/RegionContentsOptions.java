/*
 * Keeps one boolean option, false by default, and carries it to and from an XML element named by
 * getName(), where it is stored as a single attribute.
 */
package nexus.ui.options;

import bd.bratetix.ui.options.XmlOptions;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RegionContentsOptions implements XmlOptions {
    private boolean includeInsertions = false;
    
    private static final String INCLUDE_INSERTIONS_ATTR = "include_insertions";
    
    @Override
    public String getName() {
        return "RegionContents";
    }
    
    public boolean getIncludeInsertions() {
        return includeInsertions;
    }

    public void setIncludeInsertions(boolean includeInsertions) {
        this.includeInsertions = includeInsertions;
    }

    @Override
    public Node toXml(Document document) {
        Element parentElement = document.createElement(getName());
        parentElement.setAttribute(INCLUDE_INSERTIONS_ATTR, Boolean.toString(includeInsertions));
        
        return parentElement;
    }

    @Override
    public void readXml(Node xml) {
        if (xml == null) {
            return;
        }
        // The name check ignores case, so an element named regioncontents is read too; a node with
        // any other name leaves the flag unchanged.
        if (!getName().equalsIgnoreCase(xml.getNodeName())) {
            return;
        }
        
        Node node = xml.getAttributes().getNamedItem(INCLUDE_INSERTIONS_ATTR);
        if (node != null) {
            // Boolean.parseBoolean returns false for any text other than "true" in any case, so an
            // unreadable value clears the flag.
            includeInsertions = Boolean.parseBoolean(node.getNodeValue()); 
        }
    }
    
}
