/*
 * Keeps the set of experiment factors by name, each with a value type inferred from the values
 * seen. Attribute changes reach setFactorValue through the listener. That method creates a factor
 * the first time a name is seen and widens its type when a value no longer fits. Names are
 * compared case-insensitively throughout. saveFactors writes the factors as XML under a Factors
 * root, and loadFactors reads them back, skipping names that match default sample columns.
 */
package nexus.data;

import app.bratetix.AttributeListener;
import app.bratetix.Attributes;
import bd.nexus.ui.loader.ProjectSampleTableModel;
import app.util.AppException;
import app.util.XmlReader;
import app.util.XmlUtils;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FactorTable {

    private static final String FACTORS_ELEMENT = "Factors";

    /**
     * The case-insensitive order makes "Age" and "age" share one entry, and iteration follows
     * case-insensitive name order.
     */
    private TreeMap<String, ExperimentFactor> factors =
            new TreeMap<String, ExperimentFactor>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Passes on only the attribute name and the new value; the old value is ignored.
     */
    private AttributeListener factorListener = new AttributeListener() {

        @Override
        public void accept(Attributes attributes, String attributeName, String oldValue, String newValue) {
            setFactorValue(attributeName, newValue);
        }

    };

    public AttributeListener getListener() {
        return factorListener;
    }

    /**
     * Tries the narrowest type first: "3" gives Integer, "3.5" gives Double, "true" or "false"
     * gives Boolean, and anything else gives String. The boolean test is case-sensitive, so "True"
     * gives String. Any text Double.parseDouble accepts, such as "NaN", gives Double.
     */
    private Class inferType(String value) {
        try {
            Integer.parseInt(value);
            return Integer.class;
        } catch (NumberFormatException e) {
            try {
                Double.parseDouble(value);
                return Double.class;
            } catch (NumberFormatException e2) {
                if ("true".equals(value) || "false".equals(value)) {
                    return Boolean.class;
                }
                return String.class;
            }
        }
    }

    /**
     * Names with no factor default to String.
     */
    public Class getFactorType(String name) {
        ExperimentFactor factor = factors.get(name);
        if (factor != null) {
            return factor.getType();
        }
        return String.class;
    }

    public ExperimentFactor getFactor(String name) {
        return factors.get(name);
    }

    /**
     * Returns true only when a new factor is created. A null value or the text "null" is ignored
     * and returns false.
     */
    public boolean setFactorValue(String name, String value) {
        if (value == null || "null".equals(value)) {
            return false;
        }
        ExperimentFactor factor = factors.get(name);
        if (factor == null) {
            factor = new ExperimentFactor(name, inferType(value));
            factors.put(name, factor);
            return true;
        } else {
            // A stored factor can match a name that differs only in case. TreeMap.put on an equal
            // key keeps the old key object, so removing it first makes the map key take the new
            // spelling.
            if (!factor.getName().equals(name)) {
                factors.remove(name);
                factor.setName(name);
                factors.put(name, factor);
            }
            // The type only widens to String or Double. For example, an Integer factor given "2.5"
            // becomes Double. A Boolean factor given "3" infers Integer and becomes String.
            if (!factor.isValidValue(value)) {
                // Value type is not consistent with current factor type.
                // Choose the more permissive type.
                if (String.class.equals(inferType(value))) {
                    // A new factor object replaces the old one, so a factor obtained earlier from
                    // getFactor still reports the previous type.
                    factor = new ExperimentFactor(name, String.class);
                    factors.put(name, factor);
                } else if (Double.class.equals(inferType(value))) {
                    factor = new ExperimentFactor(name, Double.class);
                    factors.put(name, factor);
                } else {
                    factor = new ExperimentFactor(name, String.class);
                    factors.put(name, factor);
                }
            }
            return false;
        }
    }

    public void removeFactor(String name) {
        factors.remove(name);
    }

    /**
     * Removing before putting updates the key's spelling when the names differ only in case. When
     * oldName is unknown, a String factor is created under newName. Any existing factor under
     * newName is replaced.
     */
    public void renameFactor(String oldName, String newName) {
        ExperimentFactor factor = factors.get(oldName);
        removeFactor(oldName);
        if (factor != null) {
            factor.setName(newName);
        } else {
            factor = new ExperimentFactor(newName, String.class);
        }
        factors.put(newName, factor);
    }

    /**
     * TreeMap.keySet is a live view, so later changes to the table show through it.
     */
    public Set<String> getFactorNames() {
        return factors.keySet();
    }

    /**
     * Builds a Factors root holding each factor's own XML in name order and writes it to
     * excelSource. A parser configuration error is rethrown as IllegalStateException.
     */
    public void saveFactors(List<Sample> samples, File excelSource) {
        DocumentBuilderFactory factory = null;
        DocumentBuilder builder = null;
        try {
            factory = DocumentBuilderFactory.newInstance();
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        Document document = builder.newDocument();
        Element root = document.createElement(FACTORS_ELEMENT);
        document.appendChild(root);
        for (String factorName : factors.keySet()) {
            ExperimentFactor factor = factors.get(factorName);
            root.appendChild(factor.toXml(document));
        }
        XmlUtils.writeXml(document, excelSource);
    }

    /**
     * Does nothing when the file is missing. Only the first Factors element is read, so the
     * document must contain one. Loaded factors are merged into the table and replace entries with
     * equal names.
     */
    public void loadFactors(File excelSource) {
        DocumentBuilderFactory factory = null;
        DocumentBuilder builder = null;

        if (excelSource.exists()) {
            XmlReader reader = new XmlReader();
            Document document = reader.readDocument(excelSource, null);
            NodeList factorNodes = document.getElementsByTagName(FACTORS_ELEMENT).item(0).getChildNodes();
            String[] defaultSampleFactors = ProjectSampleTableModel.getDefaultColumnNames();
            for (int i = 0; i < factorNodes.getLength(); i++) {
                Node node = factorNodes.item(i);
                // Child lists also hold text nodes such as whitespace; only element nodes are
                // factors.
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    ExperimentFactor factor = ExperimentFactor.fromXml((Element) factorNodes.item(i));
                    boolean sampleOne = false;
                    // Factors whose name matches a default sample column, ignoring case, are
                    // skipped.
                    for (String defaultFactors : defaultSampleFactors) {
                        if (defaultFactors.equalsIgnoreCase(factor.getName())) {
                            sampleOne = true;
                            break;
                        }
                    }
                    if (sampleOne) {
                        continue;
                    }
                    factors.put(factor.getName(), factor);
                }
            }
        }

    }
}
