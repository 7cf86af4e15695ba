package app.norvitia;

import app.io.TextTableReader;
import app.norvitia.model.ValueSetMap;
import app.norvitia.settings.AppSettings;
import app.util.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * On disk datastore of miRNA targets. The directory structure is:
 * <pre>root/organism/descriptor.txt
 * {files referenced in the descriptor}</pre>
 */
public class MirnaTargets {

	public static final String MIRNA_TARGET_MAPPINGS_DIR = "miRNA Target Mappings";
	private static final String DESCRIPTOR_TXT_FILE = "descriptor.txt";
	private static final String NAME_COLUMN = "Name";
	private static final String FILE_COLUMN = "File";
	private static final String MIRNA_ID_COLUMN = "miRNA ID Column";
	private static final String GENE_SYMBOL_COLUMN = "GeneSymbol Column";
	private static final String SCORE_COLUMN = "Score Column";
	public static final String GENE_TARGETS_NAME = "Gene Targets";
	
	private Set<ArrayType> selectedNames;
	private ArrayList<MirnaTargetSource> targetDescriptors = new ArrayList<MirnaTargetSource>();
	private List<ValueSetMap> models = new ArrayList<ValueSetMap>();

	
	public MirnaTargets() {
	}
	
	public void setSelectedNames(Set<ArrayType> selectedNames) {
		if (!selectedNames.equals(this.selectedNames)) {
			// The selection is copied, and both caches are cleared so descriptors and models are
			// rebuilt on the next request.
			this.selectedNames = new HashSet<ArrayType>(selectedNames);
			targetDescriptors.clear();
			models.clear();
		}
	}
	
	/**
	 * @return the names of all databases for the selected organisms
	 */
	public List<String> getMirnaIds() {
		// When no descriptor was found, the files are read again on every call.
		if (targetDescriptors.isEmpty())
			readAllDescriptors();
		List<String> result = new ArrayList<String>();
		for (MirnaTargetSource descriptor : targetDescriptors) {
			result.add(descriptor.getDatabaseName());
		}
		return result;
	}

	private void readAllDescriptors() {
		Set<String> organisms = new HashSet<String>();
		//for each selected array, determine the organism
		for (ArrayType type : selectedNames) {
			String organism = type.getOrganism();
			// Blank organisms are skipped. The set reads each organism folder only once.
			if (organism != null && !"".equals(organism.trim()))
				organisms.add(organism);
		}
		//for each organism, read a file in the organisms' miRNA Target Mappings folder
		for (String organ : organisms) {
			// The path is relative to the working directory.
			File descFile = new File(MIRNA_TARGET_MAPPINGS_DIR + File.separator + organ + File.separator + DESCRIPTOR_TXT_FILE);
			if (!descFile.exists())
				continue;
			readDescriptor(descFile);
		}
	}
	
	private void readDescriptor(File descFile) {
		TextTableReader reader = new TextTableReader(descFile, /*hasHeader*/true);
		for (Map<String, String> record : reader) {
			// A Name value starting with "#" marks a comment row.
			if (record.get(NAME_COLUMN).startsWith("#"))
				continue; //comment
			targetDescriptors.add(new MirnaTargetSource(
					record.get(NAME_COLUMN),
					descFile.getParent() + File.separator + record.get(FILE_COLUMN),
					TextUtil.toInt(record.get(MIRNA_ID_COLUMN)),
					TextUtil.toInt(record.get(GENE_SYMBOL_COLUMN)),
					TextUtil.toInt(record.get(SCORE_COLUMN))));
		}
	}

	/**
	 * Builds the model for the selected target databases, keeping the targets whose hit count
	 * reaches the minimum count.
	 * <p>If the stored selection is empty or partly invalid, it is updated first.
	 */
	public void buildTargetModels() {
		if (targetDescriptors.isEmpty())
			readAllDescriptors(); //build targetDescriptors
		
		List<String> selectedNames = AppSettings.getInstance().getMiRnaSettings().getSelectionList();
		List<String> names = getMirnaIds();
		List<String> intersection = new ArrayList<String>();
		if (selectedNames != null) {
			for (String selectedName : selectedNames) {
				if (names.contains(selectedName))
					intersection.add(selectedName);
			}
		}		
		//the --only currently--- valid mirnas are determined, update the default target (reuse selectedNames)
		boolean updateSelectedNames = 
			selectedNames == null ? false 
					: intersection.size() != selectedNames.size();
		// && binds tighter than ||. The saved selection is replaced only while descriptors exist:
		// when it is empty, or when some saved names are not among them. If none of the saved
		// names is valid, every descriptor is selected. Whenever the loop below has descriptors,
		// selectedNames is therefore non-null.
		if ((selectedNames == null || selectedNames.isEmpty())
			&& !targetDescriptors.isEmpty() //only true if model has been loaded (see above)
			|| updateSelectedNames && !targetDescriptors.isEmpty()) {
			if (intersection.isEmpty()) {
				//select all
				selectedNames = new ArrayList<String>();
				for (MirnaTargetSource descriptor : targetDescriptors) {
					selectedNames.add(descriptor.getDatabaseName());
				}
			}
			else
				selectedNames = intersection;
			AppSettings.getInstance().getMiRnaSettings().setSelectionList(selectedNames);
			AppSettings.getInstance().getMiRnaSettings().setTargetDbCount(selectedNames.size());
		}
		
		models.clear();
		for (MirnaTargetSource descriptor : targetDescriptors) {
			if (selectedNames.contains(descriptor.getDatabaseName())) {
				System.out.println("loading..."+descriptor.getDatabaseName());
				models.add(descriptor.load());
			}
		}

		int minCount = AppSettings.getInstance().getMiRnaSettings().getTargetDbCount();
		//build a map of key{Probe/Gene} => (value{Gene/Probe} => countHits)
		Map<String, Map<String, Integer>> commonGenes = new HashMap<String, Map<String, Integer>>();
		// Counts how many selected databases list each miRNA–gene pair.
		for (ValueSetMap model : models) {
			for (String mirna : model.getKeys()) {
				Map<String, Integer> perGeneCounts = commonGenes.get(mirna);
				if (perGeneCounts == null) {
					perGeneCounts = new HashMap<String, Integer>();
					commonGenes.put(mirna, perGeneCounts);
				}
				for (String mrna : model.getValues(mirna)) {
					if (perGeneCounts.containsKey(mrna)) {
						perGeneCounts.put(mrna, perGeneCounts.get(mrna) + 1);
					}
					else
						perGeneCounts.put(mrna, 1);
				}
			}
		}

		//create a model that has the gene targets for genes above the min count
		ValueSetMap model = new ValueSetMap(GENE_TARGETS_NAME);
		for (Map.Entry<String, Map<String, Integer>> mirna : commonGenes.entrySet()) {
			String mirnaId = mirna.getKey();
			for (String gene : mirna.getValue().keySet()) {
				// With a minimum of 2, a pair listed by two of three databases is kept, and a pair
				// listed by one is dropped.
				if (mirna.getValue().get(gene) >= minCount) {
					model.addValue(mirnaId, gene);
				}
			}
		}
		// The per-database models are replaced by one combined model, so getTargetModels returns a
		// one-element list.
		models.clear();
		models.add(model);
	}

	public List<ValueSetMap> getTargetModels() {
		// Rebuilt only while the list is empty, which happens after a selection change.
		if (models.isEmpty())
			buildTargetModels();
		return models;
	}
	
}
