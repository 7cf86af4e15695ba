package bd.bratetix.annotations;

import app.ui.InputField;
import app.ui.UiException;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Read access to gene annotations keyed by gene id, plus the category and user-set mappings built
 * from them.
 */
public interface AnnotationSource {  
    /**
     * Compared with the project settings name to choose miRNA mode. It is also the attribute that
     * holds the miRNA symbol.
     */
    static public final String MIRNA_TYPE = "miRNA";  //$NON-NLS-1$
	static public final String GENE_SYMBOL = "Gene Symbol";  //$NON-NLS-1$
	static public final String TARGET_DESCRIPTION = "Target Description";  //$NON-NLS-1$

	public Set<String> getAllGenes();
	public Map<String, String> getAnnotations(String geneId);
	public String[] getColumnNames();
	/**
	 * Gene id to the parsed values of the attribute named by term.
	 */
	public Map<String, Set<String>> getTermsPerGene(String term);
	public List<String> getGenesWithAttribute(String term, String value);
	public List<String> getGenesMatching(String attributeName, String attributeValue);

	/**
	 * Return the raw string value for an attribute for this gene. The raw value 
	 * may be a delimited list of values.
	 * @param geneId
	 * @param attribute
	 * @return String
	 */
	public String getRawValue(String geneId, String attribute);
	
	/**
	 * Return true if this gene has a value for this attribute. For multi-valued
	 * attributes, use {@link #getValues(String, String)}.
	 * @param geneId
	 * @param attribute
	 * @return boolean
	 */
	public boolean hasValue(String geneId, String attribute);

	/**
	 * Return the set of values for this gene attribute. For multi-valued attributes
	 * the values in the returned set will have been parsed from the raw string, 
	 * probably separated by commas. If the attribute is not multi-valued, the 
	 * returned set will have size 1. If the gene does not have a value for the 
	 * attribute, an empty set is returned.
	 * @param geneId
	 * @param attribute
	 * @return Set<String>
	 */
	public Set<String> getValues(String geneId, String attribute);
	
	/**
	 * Return the reverse index for a multi-valued attribute, from term to genes.
	 * All genes with a value for that attribute must be included, but genes lacking
	 * that attribute can be omitted. Thus, each term must have at least one gene. 
	 * Empty values are not allowed.
	 * @param attribute
	 * @return Map<String,Set<String>>
	 */
	public Map<String, Set<String>> getGenesPerTerm(String attribute);

	/**
	 * Return the reverse index for a multi-valued attribute, from term to gene list.
	 * All genes with a value for that attribute must be included, but genes lacking
	 * that attribute can be omitted. Thus, each term must have at least one gene. 
	 * Empty values are not allowed.
	 * @param attributeName
	 * @return Map<String,List<String>>
	 */
	public Map<String, List<String>> getGenesPerValue(String attributeName);

	/**
	 * UiException aborts the build when the progress field becomes editable.
	 */
	public GeneSetMappings loadMappings(InputField progressField) throws UiException;
	
	/**
	 * Drops only the loaded user sets, so the next loadMappings rereads them.
	 */
	public void clearCache();

	/**
	 * Drops the cached mappings entirely, so the next loadMappings rebuilds them.
	 */
	public void releaseCache();
}
