/*
 * SAX handler that records the text of each element in a map keyed by element name, so a later
 * element with the same name overwrites an earlier one. Inside an element named "features" (any
 * case), nested tags are re-serialized as bare start and end tags, without attributes, into the
 * collected content. The whole inner markup of that element therefore becomes one string value.
 * Empty "features" content is stored as null.
 */
package app.framework.autoupdate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XMLHandler for feature reader.
 * Collects element contents by element name; the content of a features element
 * is kept together with its nested markup.
 */
public class FeatureXmlHandler extends DefaultHandler {

    /**
     * The element whose text is being collected. It stays "features" while nested tags are
     * appended to content.
     */
    private String currentElement = null;
    private Map values = new HashMap();

    private static boolean debug = false;
    /**
     * Accumulated text for currentElement. It is reset at every start or end that is not nested
     * inside "features".
     */
    private String content = "";

    /**
     * Returns the value of a feature property.
     *
     * @param propName - property name
     * @return property value
     */
    public String get(String propName) {
        return (String) values.get(propName);
    }

    /**
     * Adds the name/value pair.
     *
     * @param name - name
     * @param value - value
     */
    public void put(String name, String value) {
        values.put(name, value);
    }

    public String toString() {
        String retval = "";
        for (Iterator i = values.keySet().iterator(); i.hasNext();) {
            String k = (String)i.next();
            retval += (k + "={" + values.get(k) + "} ");
        }
        return retval;
    }

    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes attrs) throws SAXException {
        if (debug) System.out.println("startElement:  namespaceURI=" + namespaceURI + " localName=" + localName + " qName=" + qName);

        if (isFeaturesElement(qName)) {
            currentElement = qName;
            content = "";
        } else {
            // Nested tags under "features" become part of its content instead of starting a new
            // value.
            if (isFeaturesElement(currentElement)) {
                content += "<" + qName + ">";
            } else {
                currentElement = qName;
                content = "";
            }
        }
    }

    public void characters(char[] ch, int start, int length) throws SAXException {

        String s = new String(ch, start, length);

        if (debug) System.out.println("characters: {" + s + "} (" + length + ")");

        // Skips only chunks that are exactly one newline; other whitespace, including indentation,
        // is kept.
        if (length > 0 && !s.equals("\n")) {
            content += s;
        }
    }

    public void endElement(String namespaceURI, String localName,
                           String qName) throws SAXException {
        if (debug) System.out.println("endElement:  namespaceURI=" + namespaceURI + " localName=" + localName + " qName=" + qName);

        if (isFeaturesElement(qName)) {
            // Example: <features><f>x</f></features> stores "features" mapped to "<f>x</f>".
            values.put(currentElement, (content.length() == 0) ? null : content);
            currentElement = null;
            content = "";
        } else {
            if (isFeaturesElement(currentElement)) {
                content += "</" + qName + ">";
            } else {
                // Ordinary elements are stored even when their content is empty, as "".
                values.put(currentElement, content);
                currentElement = null;
                content = "";
            }
        }
    }

    /**
     * Case-insensitive, so FEATURES and Features are treated the same.
     */
    boolean isFeaturesElement(String name) {
        return "features".equalsIgnoreCase(name);
    }
}
