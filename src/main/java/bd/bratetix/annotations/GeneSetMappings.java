/*
 * Builds, for three annotation categories, maps from a gene or miRNA symbol to its set of category
 * terms, plus optional user-defined sets, and answers term-to-genes queries over them. The
 * constructor picks one of two paths: from the annotation source's own category columns, or, in
 * miRNA mode, by following the project's first target model from each miRNA to its targets and
 * collecting those targets' terms from the project annotation map. geneSymbols (id to symbol) is
 * filled first and every later map is keyed by its symbols. User sets load lazily through
 * loadUserSets or mapUserSets, and clearUserSets discards them with all cached term indexes.
 */
package bd.bratetix.annotations;

import app.norvitia.Project;
import app.norvitia.model.ValueSetMap;
import app.ui.InputField;
import app.ui.UiException;
import app.util.AppException;
import app.util.MapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class GeneSetMappings {
	
	private static final String BIOLOGICAL_PROCESS = "Biological Process"; //$NON-NLS-1$
	private static final String MOLECULAR_FUNCTION = "Molecular Function"; //$NON-NLS-1$
	private static final String CELLULAR_COMPONENT = "Cellular Component"; //$NON-NLS-1$
	/**
	 * Maps each annotation id to the symbol that keys every category map; ids left out here never
	 * appear in any result.
	 */
	private Map<String, String> geneSymbols;
	private Map<String, Set<String>> processMappings;
	private Map<String, Set<String>> functionMappings;
	private Map<String, Set<String>> componentMappings;

	/**
	 * Null until loadUserSets runs and again after clearUserSets; keyed by user set name.
	 */
	private Map<String, Map<String, Set<String>>>  userSetMappings;
	/**
	 * Caches inverted maps by category name; being weak-keyed, an entry may be dropped once its
	 * key string is no longer referenced elsewhere, and getTermIndex then rebuilds it.
	 */
	private WeakHashMap<String, Map<String, Set<String>>> termIndexCache = new WeakHashMap<String, Map<String, Set<String>>>();

	
	public GeneSetMappings(AnnotationSource annotations, InputField progressField, boolean mirna) throws UiException {
		if (!mirna) {
			initFromGeneSymbols(annotations, progressField);
		} else {
			initFromMiRNA(annotations, progressField);
		}
	}
	

	public String[] getCategoryNames() {
		return new String[] { BIOLOGICAL_PROCESS, MOLECULAR_FUNCTION, CELLULAR_COMPONENT };
	}

	private void initFromGeneSymbols(AnnotationSource annotations, InputField progressField) throws UiException {
		// Get all gene symbols
		reportProgress(progressField, 0.03);
		geneSymbols = new HashMap<String, String>();
		for (String id : annotations.getAllGenes()) {
			String symbol = annotations.getRawValue(id, AnnotationSource.GENE_SYMBOL);
			// A non-empty symbol is used as is; an empty symbol keeps the gene under its own id
			// only if it has a value in at least one category; a null symbol leaves the gene out.
			if (symbol != null) {
				if (symbol.length() > 0) {
					geneSymbols.put(id, symbol);
				} else if (annotations.hasValue(id, "Biological Process") || //$NON-NLS-1$
						annotations.hasValue(id, "Molecular Function") //$NON-NLS-1$
						|| annotations.hasValue(id, "Cellular Component")) { //$NON-NLS-1$
					geneSymbols.put(id, id);
				}
			}
		}

		reportProgress(progressField, 0.27);
		
		processMappings = buildCategoryMap(annotations, BIOLOGICAL_PROCESS);
		reportProgress(progressField, 0.51);

		functionMappings = buildCategoryMap(annotations, MOLECULAR_FUNCTION);
		reportProgress(progressField, 0.75);

		componentMappings = buildCategoryMap(annotations, CELLULAR_COMPONENT);
		reportProgress(progressField, 0.99);

	}
	
	private void initFromMiRNA(AnnotationSource annotations, InputField progressField) throws UiException {
		reportProgress(progressField, 0.03);
		// select miRNA ids from mirna annotation file
		geneSymbols = new HashMap<String, String>();
		for (String id : annotations.getAllGenes()) {
			// Unlike the gene path, any non-null raw value is kept, including an empty one.
			String symbol = annotations.getRawValue(id, AnnotationSource.MIRNA_TYPE);
			if (symbol != null) {
				geneSymbols.put(id, symbol);
			}
		}
		
		// get target mappings 
		List<ValueSetMap> targetMappings = Project.getInstance().getTargetModels();
		// Without a target model there is nothing to map miRNAs through, so construction fails
		// here.
		if (targetMappings.isEmpty()) {
			throw new AppException("Failed to load miRNA Target Mappings."); //$NON-NLS-1$
		}
		reportProgress(progressField, 0.27);

		// only the first model is used
		ValueSetMap valueSetMap = targetMappings.get(0);
		processMappings = buildMappings(geneSymbols, BIOLOGICAL_PROCESS, valueSetMap);
		reportProgress(progressField, 0.51);

		functionMappings = buildMappings(geneSymbols, MOLECULAR_FUNCTION, valueSetMap);
		reportProgress(progressField, 0.75);

		componentMappings = buildMappings(geneSymbols, CELLULAR_COMPONENT, valueSetMap);
		reportProgress(progressField, 0.99);
	}
	
	/**
	 * Map miRNAs to the category values of their target values.
	 * @param mirnas map of filtered miRNAs from the annotation file
	 * @param category category
	 * @param valueSetMap target mappings
	 * @return mirnas mapped to each value of the category
	 */
	private Map<String, Set<String>> buildMappings(Map<String, String> mirnas, String category, ValueSetMap valueSetMap) {
		// target id -> category values
		Map<String,Set<String>> mappings = Project.getInstance().getAnnotationMap().getAllAttributeValues(category);
		
		// map mirna symbol -> category values
		Map<String, Set<String>> cmap = new HashMap<String, Set<String>>();
		
		// miRNAs with no targets get no entry, while one with targets but no annotated terms still
		// gets an empty set; ids sharing a symbol add into one set.
		for(String id : mirnas.keySet()) {
			String symbol = mirnas.get(id);
			// get set of target values for the mirna
			Set<String> ids = valueSetMap.getValues(symbol);
			if (ids.isEmpty()) continue;
			
			Set<String> values = cmap.get(symbol);
			if (values == null) {
				values = new HashSet<String>();
				cmap.put(symbol, values);
			}
			
			// collect the category values of each target
			for(String fbid : ids) {
				// Target ids are upper-cased before lookup, so only annotation entries keyed in
				// upper case are found.
				Set<String> fbgenes = mappings.get(fbid.toUpperCase());
				if (fbgenes == null || fbgenes.isEmpty()) {
					continue;
				}
				values.addAll(fbgenes);
			}
		}
		
		return cmap;
	}

	/**
	 * Throws UiException whenever the field is editable, so the build stops at the next progress
	 * step; otherwise the field shows the fraction d.
	 */
	private void reportProgress(InputField progressField, double d) throws UiException {
		if (progressField.isEditable()) {
			throw new UiException();
		}
		progressField.setValue(d);
	}

	private Map<String, Set<String>> buildCategoryMap(AnnotationSource annotations, String cat) {
		// genes->term values
		Map<String,Set<String>> geneValue = annotations.getTermsPerGene(cat);
		
		Map<String, Set<String>> map = new HashMap<String, Set<String>>();
		// Entries are keyed by symbol, so when two ids share a symbol the one iterated later
		// replaces the other's terms instead of merging with them.
		for (String id : geneSymbols.keySet()) {
			Set<String> values = geneValue.get(id);
			if (values == null) continue;// gene does not have these values
			if (values.isEmpty()) continue;
			String symbol = geneSymbols.get(id);
			if (symbol == null || symbol.length() == 0) continue;
			map.put(symbol, values);
		}
		return map;
	}

	private Map<String, Set<String>> getMappings(String category) {
		if (category.equals(BIOLOGICAL_PROCESS)) { return processMappings; }
		if (category.equals(MOLECULAR_FUNCTION)) { return functionMappings; }
		if (category.equals(CELLULAR_COMPONENT)) { return componentMappings; }
		// Any other name is looked up among the user sets, which must be loaded first.
		return userSetMappings.get(category);
	}

	/**
	 * Inverts the category map into term to symbols once and reuses it until clearUserSets or the
	 * weak cache drops it. Example: {ABC1: {t1, t2}, XYZ: {t1}} gives {t1: {ABC1, XYZ}, t2:
	 * {ABC1}}.
	 */
	public Map<String, Set<String>> getTermIndex(String category) {
		Map<String, Set<String>> terms = termIndexCache.get(category);
		if (terms == null) {
			terms = MapUtils.invertMultimap(getMappings(category));
			termIndexCache.put(category, terms);
		}
		return terms;
	}

	/**
	 * Given a category and a term return a list of genes (symbols) that can be mapped 
	 * to this term. 
	 * 
	 * @param category category name such as "Biological Process"
	 * @param term category value
	 * @return list of genes
	 */
	public List<String> getGenesForTerm(String category, String term) {
		// Returns annotation ids rather than symbols: every id whose symbol is among the term's
		// symbols, so several ids sharing a symbol are all listed; an unknown term gives an empty
		// list.
		List<String> result = new ArrayList<String>();
		Set<String> terms = getTermIndex(category).get(term);
		for(String id : geneSymbols.keySet()) {
			String geneSymbol = geneSymbols.get(id);
			if (terms != null && terms.contains(geneSymbol)) {
				result.add(id);
			}
		}
		return result;
	}

	public Map<String, String> getGeneSymbols() {
		return geneSymbols;
	}
	
	public Map<String, Set<String>> getProcessMappings() {
		return processMappings;
	}
	
	public Map<String, Set<String>> getFunctionMappings() {
		return functionMappings;
	}
	
	public Map<String, Set<String>> getComponentMappings() {
		return componentMappings;
	}
	
	/**
	 * Returns true only when this call did the loading, which mapUserSets relies on so sets
	 * already converted are not mapped a second time.
	 */
	public boolean loadUserSets(InputField progressField) { 
		
		if (userSetMappings == null) {
			progressField.setText("Loading User Sets"); //$NON-NLS-1$
			progressField.setValue(0.0);
			UserSetLoader loader = new UserSetLoader();
			loader.loadFiles(progressField);
			userSetMappings = loader.getLoadedSets();
			return true;
		}
		return false;
	}

	/**
	 * Loads the user sets if they're not loaded already, and maps the newly loaded
	 * user-set genes to miRNA symbols.
	 */
	public void mapUserSets(InputField progressField) {
		if (!loadUserSets(progressField)) 
			return;
		
		List<ValueSetMap> valueSetMaps = Project.getInstance().getTargetModels();
		ValueSetMap valueSetMap = valueSetMaps.get(0);	
		// sets - set name->target values->gene symbols
		Set<String> sets = userSetMappings.keySet();
		// Each set's loaded map is looked up by target id and replaced by one keyed by miRNA
		// symbol, holding the union of the values of that miRNA's targets in the first target
		// model. Example: miRNA m with targets T1 and T2, where the set maps T1 to {a} and T2 to
		// {b}, ends up as m to {a, b}.
		for(String setName : sets) {
			Map<String, Set<String>> cmap = new HashMap<String, Set<String>>();
			for(String id : geneSymbols.keySet()) {
				String symbol = geneSymbols.get(id);
				Set<String> fbids = valueSetMap.getValues(symbol);
				if (fbids.isEmpty()) continue;
				Set<String> values = cmap.get(symbol);
				if (values == null) {
					values = new HashSet<String>();
					cmap.put(symbol, values);
				}
				// gene symbols of the set
				for (String fbid : fbids) {
					Set<String> fbgenes = userSetMappings.get(setName).get(fbid);
					if (fbgenes == null || fbgenes.isEmpty()) continue;
					values.addAll(fbgenes);
				}	
			}
			userSetMappings.put(setName, cmap);
		}
		
	}

	public Map<String, Map<String, Set<String>>> getUserSetMappings() {
		return userSetMappings;
	}

	/**
	 * Also empties the term-index cache, category entries included, so later getTermIndex calls
	 * rebuild from the current maps.
	 */
	public void clearUserSets() {
		this.userSetMappings = null;
		termIndexCache.clear();
	}
}
