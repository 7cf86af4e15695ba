/*
 * Holds the name and parameter model shared by clustering algorithms and converts them to and from
 * a small XML form. toXml builds a Clustering element with an Algorithm attribute and one param
 * child per parameter, and fromXml reads that same shape back into a name and a new PropertyModel.
 * The data, items and distances fields are left for subclasses to fill and read.
 */
package bd.nexus.cluster;

import nexus.data.Sample;
import app.ui.table.PropertyModel;
import app.util.Pair;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractClusterAlgorithm implements ClusterAlgorithm {
    
    private static final String TAG_NAME = "Clustering";
    
    /**
     * Written as the Algorithm attribute, and the key under which ClusteringRegistry stores this
     * algorithm.
     */
    private String name;
    protected PropertyModel  parameters;
    
    protected double[][] data;
    
    protected List<Sample> items;
    
    protected double[][] distances;
    
    public AbstractClusterAlgorithm(String name) {
        this.name = name;
        parameters = new PropertyModel();
    }
    
    @Override 
    public String getName() {
        return name;
    }
    
    @Override
    public void setParameters(PropertyModel model) {
        // Stores the given model itself, not a copy, so later edits the caller makes to it change
        // this algorithm's parameters.
        parameters = model;
    }
    
    @Override
    public PropertyModel getParameters() {
        return parameters;
    }
    
    @Override
    public String toString() {
        return name + " " + parameters.toString();
    }

    /**
     * Every value is written with toString, so its type is lost: an Integer 5 becomes the string
     * "5", and fromXml reads it back as that string.
     */
    private Element buildElement(Document xml) {
        Element root = xml.createElement(TAG_NAME);
        root.setAttribute("Algorithm", getName());
        PropertyModel query = getParameters();
        for (String key : query.getNames()) {
            Element element = xml.createElement("param");
            element.setAttribute("name", key);
            element.setAttribute("value", query.getValue(key).toString());
            root.appendChild(element);
        }
        return root;
    }
                
    @Override
    public Element toXml() {
        
        // A new empty Document is created on each call and the returned element belongs to it, so
        // a caller placing it in another document must import or adopt it first.
        try {
            return buildElement(
                    DocumentBuilderFactory.newInstance()
                            .newDocumentBuilder()
                            .newDocument());
        } catch (ParserConfigurationException e) {
            // The configuration error is logged and then rethrown unchecked, so callers get an
            // element or an exception, never null.
            Logger.getLogger(AbstractClusterAlgorithm.class.getName())
                    .log(
                        Level.SEVERE, 
                        null, 
                        e);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Returns null for a null node. Otherwise the node must have an Algorithm attribute, and every
     * element child must have name and value attributes, because they are read without checks.
     */
    public static Pair<String, PropertyModel> fromXml(Node node) {
        if (node != null) {
            String name = node
                    .getAttributes()
                    .getNamedItem("Algorithm")
                    .getNodeValue();
            NodeList parameters = node.getChildNodes();
            
            PropertyModel model = new PropertyModel();
            
            for (int i = 0; i < parameters.getLength(); ++i) {
                // Skips text nodes such as whitespace between param elements, whose getAttributes
                // would give null and break the lookups below.
                if (parameters.item(i).getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                NamedNodeMap attributes = parameters.item(i).getAttributes();
                model.addProperty(
                        attributes.getNamedItem("name").getNodeValue(), 
                        attributes.getNamedItem("value").getNodeValue());
            }
            
            return Pair.of(name, model);
        }
        return null;
    }
    
    
}
