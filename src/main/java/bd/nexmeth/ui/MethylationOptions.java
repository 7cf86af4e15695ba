/*
 * Holds one integer option and writes it as a "Methylation" element whose "ExtendUpDown" child
 * carries the number in a value attribute. readXml scans only the direct children of the node it
 * receives.
 */
package bd.nexmeth.ui;

import bd.bratetix.ui.options.XmlOptions;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MethylationOptions implements XmlOptions {

	@Override
	public String getName() {
		return "Methylation";
	}

	@Override
	public Node toXml(Document doc) {
		Element par = doc.createElement(getName());		
		// extend up and down
		Element extend = doc.createElement("ExtendUpDown");
		extend.setAttribute("value", Integer.toString(extendUpDown));
		par.appendChild(extend);
		return par;
	}

	@Override
	public void readXml(Node parentNode) {
		NodeList children = parentNode.getChildNodes();		
		for (int i = 0; i < children.getLength(); i++) {
			if ("ExtendUpDown".equals(children.item(i).getNodeName())) {
				// The last matching child wins; with no match the current value stays, and a
				// non-numeric value throws NumberFormatException.
				extendUpDown = Integer.parseInt(
						children.item(i).getAttributes().getNamedItem("value").getNodeValue());
			}
		}
	}

	public int getExtendUpDown() {
		return extendUpDown;
	}

	public void setExtendUpDown(int extendUpDown) {
		this.extendUpDown = extendUpDown;
	}
	
	private int extendUpDown;	
}
