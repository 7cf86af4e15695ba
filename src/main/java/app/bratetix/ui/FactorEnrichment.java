/*
 * Holds an ordered list of factor names and converts it to and from a DOM element. toElement
 * writes one FactorNames child whose value attribute joins the names with commas. fromElement
 * reads that attribute back and replaces the current list with it.
 */
package app.bratetix.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FactorEnrichment  {
	public static final String TAG = "FactorEnrichment";

	private List<String> factorNames = new ArrayList<String>();

	public FactorEnrichment() {
	}

	public String[] getFactorNames() {
		return factorNames.toArray(new String[]{});
	}

	public void addFactorName(String factorName) {
		factorNames.add(factorName);
	}

	public void clearFactorNames() {
		factorNames.clear();
	}

	public Element toElement(Document doc) {
		Element e = doc.createElement(TAG);
		Element factorsElement = doc.createElement("FactorNames");
		StringBuffer factors = new StringBuffer();
		int count = 0;
		for(String factor:factorNames) {
			factors.append(factor);
			// Adds a comma after every name but the last, so the names a, b and c become "a,b,c".
			if (count++ < factorNames.size() - 1)
				factors.append(",");
		}			
		factorsElement.setAttribute("value",factors.toString());
		e.appendChild(factorsElement);
		return e;
	}

	public void fromElement(Element element) {
		if(element == null) return;
		Element factorsElement = (Element) element.getElementsByTagName("FactorNames").item(0); 
		String value = factorsElement.getAttributeNode("value").getValue();
		// The list is cleared before the blank check, so a blank attribute leaves it empty rather
		// than holding one empty name.
		clearFactorNames();		
		if (value == null || "".equals(value.trim()))return;
		String factors[] = value.split(",");	
		factorNames.addAll(Arrays.asList(factors));
	}

	
}
