/*
 * Holds two comparison thresholds, a minimum difference (default 25.0) and a significance p-value
 * (default 0.05), and saves them as two string attributes on a ComparisonSettings element. readXml
 * parses them back into the same fields.
 */
package bd.nexus.ui.comparison;

import bd.bratetix.ui.options.XmlOptions;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The <code>ComparisonSettings</code> class is an implementation
 * of the XmlOptions interface that saves and restores the
 * comparison thresholds as XML.
*/
public class ComparisonSettings implements XmlOptions {
    
    /**
     * These attribute names are shared by toXml and readXml, so renaming either breaks reading of
     * previously saved settings.
     */
    public static final String MIN_DIFF_THRESHOLD_ATTR
        = "MinDiffThreshold", SIG_P_VALUE_ATTR
        = "SigPValue";

    @Override
    public String getName() {
        return "ComparisonSettings";
    }
    
    private double minDiffThreshold = 25.0, sigPValue = 0.05;

    public ComparisonSettings() {

    }
    
    public double getMinDiffThreshold() {
        return minDiffThreshold;
    }
    
    public void setMinDiffThreshold(double minDiffThreshold) {
        this.minDiffThreshold = minDiffThreshold;
    }

    public double getSigPValue() {
        return sigPValue;
    }

    public void setSigPValue(double sigPValue) {
        this.sigPValue = sigPValue;
    }

    @Override
    public Element toXml(Document document) {
        Element base = document.createElement("ComparisonSettings");
        // Double.toString output parses back exactly with Double.parseDouble, so saved values are
        // restored without rounding.
        base.setAttribute(MIN_DIFF_THRESHOLD_ATTR, Double.toString(
            minDiffThreshold));
        base.setAttribute(SIG_P_VALUE_ATTR, Double.toString(sigPValue));
        return base;
    }
    
    @Override
    public void readXml(Node node) {
        // A null node leaves the current or default values unchanged.
        if (node == null) {
            return;
        }
        NamedNodeMap attributes = node.getAttributes();
        // If an attribute is missing, getNamedItem returns null and getNodeValue then throws. A
        // malformed number throws NumberFormatException. If the second parse fails, the first
        // setting has already been applied.
        setMinDiffThreshold(Double.parseDouble(attributes
            .getNamedItem(MIN_DIFF_THRESHOLD_ATTR).getNodeValue()));
        setSigPValue(Double.parseDouble(attributes
            .getNamedItem(SIG_P_VALUE_ATTR).getNodeValue()));
    }
}
