/*
 * Holds three aggregate settings (a p-value cut-off, a percent cut-off and a peaks-only flag) and
 * saves them to and restores them from XML. The two cut-offs live in BoundedDoubleModel objects
 * that the getters hand out directly, and the setters push a plain double into those same models,
 * so any caller holding a model sees every change. toXml writes an element named by getName with
 * one child per setting, each carrying its value in a "value" attribute. readXml expects to be
 * given that element and reads its children back by name.
 */
package nexus.ui.options;

import bd.bratetix.ui.options.XmlOptions;
import app.ui.BoundedDoubleModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AggregateDefaults implements XmlOptions {
    /**
     * Child element names and the attribute name are shared by readXml and toXml, so changing one
     * side alone stops saved options from being read back.
     */
    private static final String PEAKS_ONLY_KEY = "peaks_only";
    private static final String P_VALUE_CUTOFF_KEY = "pval_cutoff";
    private static final String PERCENT_CUTOFF_KEY = "percent_cutoff";
    private static final String VALUE_KEY = "value";

    private BoundedDoubleModel pValueCutoff = new BoundedDoubleModel( 0.05, 0, 1 );

    private BoundedDoubleModel percentCutoff = new BoundedDoubleModel( 35, 0, 100 );

    private boolean peaksOnly;


    @Override
    public String getName() {
        return "AggregateDefaults";
    }

    public BoundedDoubleModel getPValueCutoff() {
        return pValueCutoff;
    }

    public void setPValueCutoff( double value ) {
        pValueCutoff.setValue( value );
    }

    public BoundedDoubleModel getPercentCutoff() {
        return percentCutoff;
    }

    public void setPercentCutoff( double value ) {
        percentCutoff.setValue( value );
    }

    public void setPeaksOnly( boolean mode ) {
        peaksOnly = mode;
    }

    public boolean isPeaksOnly() {
        return peaksOnly;
    }


    @Override
    public void readXml( Node node ) {
        // Goes through the element children in any order and skips unknown names; a setting with
        // no child keeps its current value. For example, <pval_cutoff value="0.01"/> calls
        // setPValueCutoff(0.01). A non-numeric cut-off makes Double.parseDouble throw, while
        // Boolean.parseBoolean gives false for anything but "true" in any letter case.
        NodeList nl = node.getChildNodes();
        for ( int i = 0; i < nl.getLength(); i++ ) {
            Node child = nl.item( i );
            if ( child.getNodeType() != Node.ELEMENT_NODE ) {
                continue;
            }
            String name = child.getNodeName();
            NamedNodeMap propertyMap = child.getAttributes();
            Node valueNode = propertyMap.getNamedItem( VALUE_KEY );

            if ( name.equals( PERCENT_CUTOFF_KEY ) ) {
                setPercentCutoff( Double.parseDouble( valueNode.getNodeValue() ) );
            } else if ( name.equals( P_VALUE_CUTOFF_KEY ) ) {
                setPValueCutoff( Double.parseDouble( valueNode.getNodeValue() ) );
            } else if ( name.equals( PEAKS_ONLY_KEY ) ) {
                setPeaksOnly( Boolean.parseBoolean( valueNode.getNodeValue() ) );
            }
        }
    }

    @Override
    public Node toXml( Document doc ) {
        Element e = doc.createElement( getName() );

        Element percentNode = doc.createElement( PERCENT_CUTOFF_KEY );
        percentNode.setAttribute( VALUE_KEY, Double.toString( percentCutoff.getValue() ) );
        e.appendChild( percentNode );

        Element pnode = doc.createElement( P_VALUE_CUTOFF_KEY );
        pnode.setAttribute( VALUE_KEY, Double.toString( pValueCutoff.getValue() ) );
        e.appendChild( pnode );

        Element peakNode = doc.createElement( PEAKS_ONLY_KEY );
        peakNode.setAttribute( VALUE_KEY, Boolean.toString( peaksOnly ) );
        e.appendChild( peakNode );

        return e;
    }

}
