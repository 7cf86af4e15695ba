package bd.bratetix.annotations;

import app.norvitia.Project;
import app.ui.InputField;
import app.ui.UiException;
import app.util.MapUtils;
import app.util.SortedArraySet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Derives value parsing and reverse indices from getAllGenes and getRawValue. The built mappings
 * are held only weakly, so they can be collected once no caller keeps them.
 */
public abstract class AbstractAnnotationSource implements AnnotationSource {

	private WeakReference<GeneSetMappings> cache = new WeakReference<GeneSetMappings>(null);
	
	@Override
	public abstract Set<String> getAllGenes();

	@Override
	public abstract Map<String, String> getAnnotations(String geneId);

	@Override
	public abstract String[] getColumnNames();

	@Override
	public abstract List<String> getGenesMatching(String attributeName, String attributeValue);

	/**
	 * Return true if this gene has a value for this attribute. For multi-valued
	 * attributes, use {@link #getValues(String, String)}.
	 * @param geneId
	 * @param attribute
	 * @return boolean
	 */
	@Override
	public boolean hasValue(String geneId, String attribute) {
		String raw = getRawValue(geneId, attribute);
		// An empty raw string counts as no value.
		return raw != null && raw.length()>0;
	}
	
	/**
	 * Return the raw string value for an attribute for this gene. The raw value 
	 * may be a delimited list of values.
	 * @param geneId
	 * @param attribute
	 * @return String
	 */
	@Override
	public abstract String getRawValue(String geneId, String attribute);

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
	@Override
	public Set<String> getValues(String geneId, String attribute) {
		String raw = getRawValue(geneId, attribute);
		return parseValues(raw);
	}
	
	/**
	 * Return the reverse index for a multi-valued attribute, from term to genes.
	 * All genes with a value for that attribute must be included, but genes lacking
	 * that attribute can be omitted. Thus, each term must have at least one gene. 
	 * Empty values are not allowed.
	 * @param term
	 * @return Map<String,Set<String>>
	 */
	@Override
	public Map<String, Set<String>> getGenesPerTerm(String term) {
		Map<String, Set<String>> tpg = getTermsPerGene(term);
		return MapUtils.invertMultimap(tpg);
	}
	
	@Override
	public Map<String,Set<String>> getTermsPerGene(String attribute) {
		Set<String> allGenes = getAllGenes();
		Map<String,Set<String>> result = new HashMap<String,Set<String>>(2*allGenes.size());
		for(String gene : allGenes) {
			result.put(gene, getValues(gene, attribute));
		}
		return result;
	}
	
	/**
	 * Splits on exactly ", " and drops blank parts without trimming the others. For example, "a, ,
	 * b" gives {a, b} and "a,b" stays one value. Null gives an empty set.
	 */
	protected Set<String> parseValues(String raw) {
		if (raw == null) return new HashSet<String>(0);
		
		String[] parts = raw.split(", ");  //$NON-NLS-1$
		Set<String> set = new HashSet<String>();
		for(String part : parts) {
			if (part.trim().equals("")) continue;
			set.add(new String(part));
		}
		return new SortedArraySet<String>(set);
	}

	/**
	 * Return the genes whose parsed values for the attribute contain the given
	 * value as a whole entry.
	 * @param attribute
	 * @param valuePattern
	 * @return List<String>
	 */
	@Override
	public List<String> getGenesWithAttribute(String attribute, String valuePattern) {
		List<String> result = new ArrayList<String>();
		
		for(String gene : getAllGenes()) {		
			Set<String> values = getValues(gene, attribute);
			// Whole-entry match, not a substring test.
			if (values.contains(valuePattern)) {
				result.add(gene);
			}
		}
		return result;
	}

	@Override
	public Map<String, List<String>> getGenesPerValue(String attributeName) {
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		// Lists follow getAllGenes iteration order. A gene appears at most once per value because
		// its values form a set.
		for(String gene : getAllGenes()) {
			for(String key : getValues(gene, attributeName)) {
				List<String> value = result.get(key);
				if (value == null) {
					value = new ArrayList<String>();
					result.put(key,value);
				}
				value.add(gene);
			}
		}
		return result;
	}
	
	/*
	Builds (or reuses the cached) mappings for the project type and then loads the
	user sets. In a miRNA project the user sets are also mapped to miRNA symbols.
	*/

	@Override
	public GeneSetMappings loadMappings(InputField progressField) throws UiException {
		boolean mirna = AnnotationSource.MIRNA_TYPE.equals(Project.getInstance().getSettingsName());
		GeneSetMappings mappings = cache.get();
		if (mappings != null) {
			if (progressField != null) {
				// Reused mappings are reported as nearly finished.
				progressField.setValue(0.99);
			}
		} else {
			mappings = new GeneSetMappings(this, progressField, mirna);
			// Once this reference is collected, the next call rebuilds the mappings from scratch.
			cache = new WeakReference<GeneSetMappings>(mappings);
		}
		// Runs on every call; the user sets are loaded only when they are not already loaded.
		if(mirna) {
			mappings.mapUserSets(progressField);
		}
		else {
			mappings.loadUserSets(progressField);
		}
		return mappings;
	}
	

	@Override
 	public void clearCache() {
		GeneSetMappings mappings = cache.get();
		if (mappings != null) {
			// Category mappings are kept; only the user sets are reloaded later.
			mappings.clearUserSets();
		}
	}
	
	@Override
 	public void releaseCache() {
		cache.clear();
	}

}
