package nexus.ui.options;

import bd.bratetix.ui.options.XmlOptions;
import app.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stores the default factors as name/value pairs
 * 
 */
public class FactorListSettings implements XmlOptions {
	private ArrayList<Pair<String, String>> factors = new ArrayList<Pair<String, String>>();

	public FactorListSettings() {
	}

	/**
	 * The first factor with a given name wins, so later duplicates are dropped silently.
	 */
	public void addFactor(String name, String value) {
		for (Pair<String, String> factor : factors)
			if (factor.first.equals(name)) {
				// ignore duplicate names
				return;
			}

		factors.add(Pair.of(name, value));
	}

	@Override
	public String getName() {
		return "FactorOptions";
	}

	@Override
	public void readXml(Node item) {
		NodeList factorNodes = item.getChildNodes();
		// Reading replaces the whole list. Every child element is read as a factor with name and
		// value attributes. Unlike addFactor, this does not remove duplicate names.
		factors = new ArrayList<Pair<String, String>>();

		for (int i = 0; i < factorNodes.getLength(); i++) {
			Node factorNode = factorNodes.item(i);
			if (factorNode.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			factors.add(Pair.of(factorNode.getAttributes().getNamedItem("name").getNodeValue(),
					factorNode.getAttributes().getNamedItem("value").getNodeValue()));
		}
	}

	@Override
	public Node toXml(Document doc) {
		Node node = doc.createElement(getName());

		for (Pair<String, String> factor : factors) {
			Element factorNode = doc.createElement("Factor");
			factorNode.setAttribute("name", factor.first);
			factorNode.setAttribute("value", factor.second);
			node.appendChild(factorNode);
		}

		return node;
	}

	/**
	 * Readies the loaded factors for the factor table and the importers, which read this list
	 * directly: as with addFactor, the first factor with a given name wins.
	 */
	public void applyToView() {
		ArrayList<Pair<String, String>> loaded = factors;
		factors = new ArrayList<Pair<String, String>>();
		for (Pair<String, String> factor : loaded)
			addFactor(factor.first, factor.second);
	}

	public ArrayList<Pair<String, String>> getFactors() {
		// Returns the stored list itself, so callers' edits change these settings.
		return factors;
	}

	public void setFactors(ArrayList<Pair<String, String>> factors) {
		this.factors = factors;
	}

	public void clearFactors() {
		factors.clear();
	}

	public Map<String, String> asMap() {
		Map<String, String> map = new HashMap<String, String>();

		// If a name repeats, the later pair's value wins in the map.
		for (Pair<String, String> pair : factors)
			map.put(pair.first, pair.second);

		return map;
	}
}
