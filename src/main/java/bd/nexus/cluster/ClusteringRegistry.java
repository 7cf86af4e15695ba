/*
 * Keeps the single shared set of clustering algorithms by name, with the name of the selected one,
 * and saves or restores that choice as XML options. toXml writes the selected algorithm's name and
 * parameters in the same Clustering/param layout that AbstractClusterAlgorithm produces, and
 * readXml selects the named algorithm and writes the stored values into its live parameter model.
 * getSelectedAlgorithm returns null until setSelectedName or readXml picks a registered name.
 */
package bd.nexus.cluster;

import bd.bratetix.ui.options.XmlOptions;
import app.ui.table.PropertyModel;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ClusteringRegistry implements XmlOptions {
	
	public static final String ALGORITHM_ATTR = "Algorithm";
        public static final String PARAM_ELEMENT = "param";
        public static final String VALUE_ATTR2 = "value";
        public static final String NAME_ATTR = "name";
	
	private String selectedName;
	private HashMap<String,ClusterAlgorithm> algorithms = new HashMap<String,ClusterAlgorithm>();
	
	private static ClusteringRegistry instance;
	
	private ClusteringRegistry() {
		
	}

	@Override
	public String getName() {
		return "Clustering";
	}
	
	/**
	 * Keyed by getName, so registering a second algorithm with the same name replaces the first.
	 */
	public void register(ClusterAlgorithm algorithm) {
		algorithms.put(algorithm.getName(), algorithm);
	}
	
	public ClusterAlgorithm getSelectedAlgorithm() {
		return algorithms.get(selectedName);
	}
	
	/**
	 * Order follows the HashMap and need not match registration order.
	 */
	public String[] getNames() {
		return algorithms.keySet().toArray(new String[0]);
	}
        
        public void setSelectedName(String name) {
            selectedName = name;
        }
        
        public ClusterAlgorithm getAlgorithm(String name) {
            return algorithms.get(name);
        }
       
	
	/**
	 * Creates the registry lazily on the first call; later calls return the same object.
	 */
	public static ClusteringRegistry getInstance() {
		if (instance == null) {
			instance = new ClusteringRegistry();
		}
		return instance;
	}

	@Override
	public Node toXml(Document xmlDoc) {
		Element root = xmlDoc.createElement(getName());
                root.setAttribute(ALGORITHM_ATTR, getSelectedAlgorithm().getName());
                PropertyModel query = getSelectedAlgorithm().getParameters();
                for (String key : query.getNames()) {
                    Element element = xmlDoc.createElement(PARAM_ELEMENT);
                    element.setAttribute(NAME_ATTR, key);
                    element.setAttribute(VALUE_ATTR2, query.getValue(key).toString());
                    root.appendChild(element);
                }
		return root;
	}

	@Override
	public void readXml(Node node) {
                String name = node
                        .getAttributes()
                        .getNamedItem(ALGORITHM_ATTR)
                        .getNodeValue();
            
                // An unregistered name leaves the current selection and every parameter unchanged.
                if (!algorithms.keySet().contains(name)) {
                    return;
                }
                this.setSelectedName(name);
                PropertyModel query = getSelectedAlgorithm().getParameters();
                        
                
                NodeList parameters = node.getChildNodes();
                for (int i = 0; i < parameters.getLength(); ++i) {
                    Node child = parameters.item(i);
                    if (child.getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }
                    // Writes string values straight into the registered algorithm's own model.
                    // Every element child must have name and value attributes.
                    query.setValue(
                            child.getAttributes().getNamedItem(NAME_ATTR).getNodeValue(), 
                            child.getAttributes().getNamedItem(VALUE_ATTR2).getNodeValue());
                    // Fired after each value so tables showing this model refresh.
                    query.fireTableDataChanged();
                }
            
        }

}
