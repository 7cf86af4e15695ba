/*
 * Holds three string arrays of constraints and round-trips them through a DOM element. toXml
 * writes one child per value, and readXml rebuilds all three arrays from such children. clone
 * gives the copy its own arrays, while the getters and setters share arrays with their callers.
 */
package nexus.ui.options;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The sequence variant types, effects and genes a sequence variant filter is limited to. An empty
 * list sets no limit of that kind.
 */
public class VariantConstraints implements Cloneable {

	private static final String ELEMENT = "Constraints";
	private static final String TYPE = "Type";
	private static final String EFFECT = "Effect";
	private static final String GENE = "Gene";
	private static final String ATTR_NAME = "name";

	/**
	 * These start as empty arrays rather than null, so a fresh instance serializes to an element
	 * with no children and can be cloned without error.
	 */
	private String[] typeConstraints = new String[0];
	private String[] effectConstraints = new String[0];
	private String[] geneConstraints = new String[0];

	public String[] getTypeConstraints() {
		return typeConstraints;
	}

	/**
	 * The caller's array itself is stored, so later changes to it show through this object and
	 * through toXml.
	 */
	public void setTypeConstraints(String[] types) {
		typeConstraints = types;
	}

	public String[] getEffectConstraints() {
		return effectConstraints;
	}

	public void setEffectConstraints(String[] effects) {
		effectConstraints = effects;
	}

	public String[] getGeneConstraints() {
		return geneConstraints;
	}

	public void setGeneConstraints(String[] genes) {
		geneConstraints = genes;
	}

	@Override
	public VariantConstraints clone() {
		VariantConstraints copy = new VariantConstraints();
		// Each array is cloned so that edits to the copy's entries do not reach the original, and
		// since strings are immutable, copying the arrays is enough.
		copy.typeConstraints = typeConstraints.clone();
		copy.effectConstraints = effectConstraints.clone();
		copy.geneConstraints = geneConstraints.clone();
		return copy;
	}

	/**
	 * One child element per constraint, named by its kind and holding the value in "name".
	 */
	public Element toXml(Document doc) {
		Element e = doc.createElement(ELEMENT);
		append(doc, e, TYPE, typeConstraints);
		append(doc, e, EFFECT, effectConstraints);
		append(doc, e, GENE, geneConstraints);
		return e;
	}

	private static void append(Document doc, Element parent, String kind, String[] values) {
		// Values are written in array order, so readXml restores the same order within each kind.
		for (String v : values) {
			Element c = doc.createElement(kind);
			c.setAttribute(ATTR_NAME, v);
			parent.appendChild(c);
		}
	}

	/**
	 * Replaces all three lists with those read from the node toXml wrote; children of other
	 * names are ignored.
	 */
	public void readXml(Node node) {
		List<String> types = new ArrayList<String>();
		List<String> effects = new ArrayList<String>();
		List<String> genes = new ArrayList<String>();
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			// Nodes that are not elements, such as whitespace text between tags or comments, are
			// skipped.
			if (!(children.item(i) instanceof Element)) continue;
			Element c = (Element) children.item(i);
			String value = c.getAttribute(ATTR_NAME);
			if (TYPE.equals(c.getTagName())) types.add(value);
			else if (EFFECT.equals(c.getTagName())) effects.add(value);
			else if (GENE.equals(c.getTagName())) genes.add(value);
		}
		// The fields are replaced only after the loop, so all three change together, each empty
		// where no child of that kind appeared.
		typeConstraints = types.toArray(new String[0]);
		effectConstraints = effects.toArray(new String[0]);
		geneConstraints = genes.toArray(new String[0]);
	}
}
