/*
 * Holds string settings in a HashMap and saves them as XML: a root element named rootName, an
 * optional description element, and one element per key whose value attribute carries the setting.
 * load reads the same layout back into the map.
 */
package app.io;

import app.util.XmlUtils;
import app.util.XmlReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlSettings extends HashMap<String, String> {
	private String rootName;
	private String description;

	private static final String valueTag = "value";
	private static final String descriptionTag = "description";

	public XmlSettings(String rootName) {
		this.rootName = rootName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void save(File file) {
		DocumentBuilder documentBuilder = null;
		Document doc = null;
		try {
			documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			doc = documentBuilder.newDocument();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
		Element root = doc.createElement(rootName);
		doc.appendChild(root);
		if (description != null && description.length() > 0) {
			Element descr = doc.createElement(descriptionTag);
			descr.setTextContent(description);
			root.appendChild(descr);
		}
		Element element = null;
		// Each key becomes an element name, so keys must be valid XML names or createElement
		// throws a DOMException.
		for (String key : keySet()) {
			element = doc.createElement(key);
			element.setAttribute(valueTag, get(key));
			root.appendChild(element);
		}
		XmlUtils.writeXml(doc, file);
	}

	public void load(File file) throws FileNotFoundException {
		if (!file.exists())
			throw new FileNotFoundException(file.getPath());
		// Loading adds to and overwrites existing entries without clearing them, and replaces
		// rootName with the name read from the file.
		Node root = new XmlReader().read(file, null).getFirstChild();
		rootName = root.getNodeName();
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			String nodeName = node.getNodeName();
			// Every child other than description is read as a setting and must carry a value
			// attribute.
			if (nodeName.equals(descriptionTag))
				description = node.getTextContent();
			else
				put(nodeName, node.getAttributes().getNamedItem(valueTag).getNodeValue());
		}
	}
}
