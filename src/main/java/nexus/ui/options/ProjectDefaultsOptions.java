/*
 * Holds three string defaults (organism, build and genes track) and serializes them to and from
 * XML. Each default is a child element with a Value attribute, under a root element named by
 * getName. readXml updates only the fields whose element names it recognises, so any entry missing
 * from the document keeps its current value, initially the defaults set on the fields.
 */
package nexus.ui.options;

import bd.bratetix.ui.options.XmlOptions;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProjectDefaultsOptions implements XmlOptions {

    private static final String ORGANISM_KEY = "DefaultOrganism";
    /**
     * This exact string is the element name both written by toXml and matched by readXml. Changing
     * it would stop previously saved values from being read back into build.
     */
    private static final String BUILD_KEY = "DefalutBuild";
    private static final String GENES_TRACK_KEY = "DefaultGenesTrack";
    private static final String VALUE_ATTR3 = "Value";

    /**
     * Initial values, kept whenever readXml finds no matching element.
     */
    private String organism = "Human";
    private String build = "NCBI Build 37";
    private String genesTrack = "refseq_genes.txt";

    @Override
    public String getName() {
        // Root element name used by toXml; readXml is handed the node directly and does not check
        // it.
        return "ProjectDefaluts";
    }

    public String getOrganism() {
        return organism;
    }

    public void setOrganism(String organism) {
        this.organism = organism;
    }

    public String getBuild() {
        return build;
    }

    public void setBuild(String build) {
        this.build = build;
    }

    public String getGenesTrack() {
        return genesTrack;
    }

    public void setGenesTrack(String genesTrack) {
        this.genesTrack = genesTrack;
    }

    @Override
    public void readXml(Node node) {
        NodeList nodeList = node.getChildNodes();

        for (int i = 0; i < nodeList.getLength(); i++) {
            Node next = nodeList.item(i);
            // Skips whitespace text and comment nodes lying between elements.
            if (next.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String nodeName = next.getNodeName();
            NamedNodeMap attrs = next.getAttributes();
            // The Value attribute is read for every child element before its name is matched, so
            // unrecognised elements are expected to carry it as well.
            String value = attrs.getNamedItem(VALUE_ATTR3).getNodeValue();
            if (nodeName.equals(ORGANISM_KEY)) {
                organism = value;
            }
            else if (nodeName.equals(BUILD_KEY)) {
                build = value;
            }
            else if (nodeName.equals(GENES_TRACK_KEY)) {
                genesTrack = value;
            }
        }
    }

    @Override
    public Node toXml(Document document) {
        // Elements are written as organism, build, genes track; readXml matches by name, so the
        // order does not matter on reading.
        Element root = document.createElement(getName());
        Element organism = document.createElement(ORGANISM_KEY);
        organism.setAttribute(VALUE_ATTR3, this.organism);
        root.appendChild(organism);

        Element build = document.createElement(BUILD_KEY);
        build.setAttribute(VALUE_ATTR3, this.build);
        root.appendChild(build);

        Element genesTrack = document.createElement(GENES_TRACK_KEY);
        genesTrack.setAttribute(VALUE_ATTR3, this.genesTrack);
        root.appendChild(genesTrack);
        return root;
    }
}
