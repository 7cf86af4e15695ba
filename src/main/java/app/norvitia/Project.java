/*
 * Opens or creates a project folder whose "Arrays" subfolder holds one entry per array. The
 * constructor creates the folders for a new project, then init loads, in order, the settings, the
 * arrays, the probe annotations, the sample model, the comparisons, the miRNA targets and, if
 * there are arrays, the miRNA annotations. It then publishes itself as the static instance that
 * loadMatrixFrom relies on. registerArray makes every array share the first array's manufacturer
 * type, and addArray also rejects a file whose channel count differs from the first array's.
 * saveAll and close write results, factors and settings back, and close also disposes frames
 * registered with registerFrame that are still alive.
 */
package app.norvitia;

import app.framework.license.LicenseManager2;
import app.io.BinaryTableReader;
import app.io.TextTableReader;
import bd.bratetix.annotations.AnnotationSource;
import bd.bratetix.annotations.AnnotationTable;
import bd.bratetix.io.affy.ArrayAttributeReader;
import bd.bratetix.process.ProcessConfigReader;
import app.bratetix.FileSpec;
import app.norvitia.model.ValueSetMap;
import app.norvitia.model.SampleModel;
import app.norvitia.settings.ExperimentSettings;
import bd.norvitia.ui.results.computedcolumns.ComputedColumnStore;
import app.ui.ApplicationUi;
import app.util.Triple;
import app.util.InvalidDataException;
import app.util.AppException;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.JFrame;

public class Project {
	public static final String MRNA_TYPE = "mRNA";
	public static final String MIRNA_TYPE = "miRNA";
	
	private static final String ARRAYS_DIR = "Arrays";
	public static final String SAMPLES_FILE = "samples.txt";
	public static final String DESCRIPTOR_FILE = "descriptor.xml";
	public static final String ANNOTATIONS_FILE = "annotations.txt";
	
	public static Project getInstance() {
		return instance;
	}
	
	/**
	 * A new project gets its folder and Arrays subfolder before init reads from them; props is
	 * handed to every ArrayStore built while loading.
	 */
	public Project(String foldername, boolean newProject, Map<String, String> props) {
		path = foldername;
		this.properties = props;
		if (newProject) {
			getDirectory().mkdirs();
			getArraysDir().mkdir();
		}
		init();
	}	
	
	public String getSettingsName() {
		return settings.getProjectType();
	}
	public void setSettingsName(String name) {
		settings.setProjectType(name);
	}
	
	private void init() {
		// Set before anything loads, so getInstance returns this project for the rest of init;
		// constructing another Project replaces it.
		instance = this;
		settings.loadFrom(getDirectory());
		// Runs while sampleModel is still null, so registerArray skips the .ARR factor import
		// here; only arrays added later through addArray get it.
		loadArrays();
		probeAnnotations = new ProbeAnnotations(getDirectory());
		sampleModel = new SampleModel(getDirectory());
		comparisonStore = new ComparisonStore(getDirectory());
		comparisonStore.reload();
		openFrames = new ArrayList<WeakReference<JFrame>>();
		mirnaTargets = new MirnaTargets();
		// getMirnaTargets first selects the types of the loaded arrays, so the target models can
		// only be built after loadArrays.
		getMirnaTargets().buildTargetModels();
		// loadAnnotations reads arrays.get(0), so it is only called when at least one array
		// exists.
		if (!arrays.isEmpty()) loadAnnotations();
	}
	
	public ExperimentSettings getSettings() {
		return settings;
	}
		
	public File getDirectory() {
		return new File(path);
	}
	
	public File getArraysDir() {
		return new File(getDirectory(), ARRAYS_DIR);
	}
	
	private void loadArrays() {
		arrays = new ArrayList<ArrayStore>();
		try {
			String[] list = getArraysDir().list();
			int numArrays = list.length;
			// Refused only when all three conditions hold: for example, 25 arrays with 10 days
			// remaining throws, while 25 arrays with 40 days remaining still load.
			if (LicenseManager2.isIgOnly() &&
					numArrays > 24 && LicenseManager2.getDaysRemaining() <= 30) {
				throw new AppException("This edition of Nexus Expression loads a maximum of 24 arrays.\nYour project cannot be opened because it contains " + 
						numArrays + " arrays.");
			}
			
			Map<String,Integer> typeCounts = new HashMap<String,Integer>();
			for (String name : getArraysDir().list()) {
				try {
					// Hidden entries in the Arrays folder are not treated as arrays.
					if (!new File(getArraysDir(), name).isHidden()) {
						ArrayStore as = new ArrayStore(this, name, properties);
						// An EMPTY type means the type named in the array's descriptor is not
						// known; the message quotes that descriptor type.
						if (ArrayType.EMPTY.equals(as.getManufacturerArrayType())) {
							String fileType = ArrayStore.arrayTypeOf(as.toArrayDescriptor());
							throw new AppException("Failed to load arrays because array type \"" + 
									fileType + "\" could not be found.");
						}						
						registerArray(as);						
					}
				} catch (InvalidDataException e) {
					throw new AppException(e.getMessage() + "\n for array '" + name + "'");
				}
			}
	} catch (IOException e) {
			throw new AppException(e, "Unable to load arrays.");
		}		
	}
	
	public void addArray(FileSpec array) {
		boolean success = false;
		ArrayStore as = null;
		try {
			// The new file's channel count is compared with the first array's; for example, adding
			// a two-channel file to a one-channel project throws "Two-channel arrays can not be
			// added to this project".
			if (arrays.size() > 0 && arrays.get(0).hasChannel2() != ArrayStore.hasChannel2Sample(array))
				throw new AppException((ArrayStore.hasChannel2Sample(array) ? "Two-" : "One-") + "channel arrays can not be added to this project");
			
			as = new ArrayStore(this, array);
			registerArray(as);
			success = true;
		} catch (IOException e) {
			throw new AppException(e, "Could not add array");
		} catch (InvalidDataException e) {
			throw new AppException(e.getMessage() + "\n in array descriptor for array '" + 
					array.name + "'");
		} finally {
			if (!success && as != null) {
                System.out.println("ARR_DEL " + as.getArrayTypeFromFile());
			}
		}
	}
	
	/**
	 * Linear search by exact name; returns null when no array matches.
	 */
	public ArrayStore findArray(String name) {
		for (ArrayStore array : arrays) {
			if (array.getArrayName().equals(name))
				return array;
		}
		return null;
	}
	
	private void registerArray(ArrayStore store) throws InvalidDataException {
		// The first array fixes the project type, and later arrays are compared with it by
		// identity, not with equals.
		if (arrays.isEmpty())
			arrayType = store.getManufacturerArrayType();
		else if (arrayType != store.getManufacturerArrayType())
			throw new InvalidDataException("Array type (" + store.getManufacturerArrayType().getName() + ") mismatch");

		arrays.add(store);	
		// Factor values are imported only for one-channel arrays, and only once a sample model
		// exists.
		if (sampleModel != null && !store.hasChannel2()) {
			String file = store.getRawValues().get(ProcessConfigReader.FILE_COLUMN);
			// Cuts the data file name at its first dot and adds ".ARR": "run.v2.CEL" gives
			// "run.ARR". A name that begins with a dot is kept whole, and a name with no dot skips
			// the import.
			int index = file.indexOf(".");
			if (index == -1) return;
			String filePart = index == 0 ? file : file.substring(0, index);
			File arrayFile = new File(filePart + "." + "ARR");
			if (arrayFile.exists()) {
				Map<String, String> factorValues = new ArrayAttributeReader().readAttributes(arrayFile);
				System.out.println(factorValues);
				if (!factorValues.isEmpty()) {
					for (Map.Entry<String, String> entry : factorValues.entrySet()) {
						// Every attribute except "Sample Name" (matched ignoring case) becomes a
						// factor of the array's channel-1 sample.
						if ("Sample Name".equalsIgnoreCase(entry.getKey()))
							continue;
						sampleModel.setFactorValue(store.getChannel1SampleModel().getLabel(), entry.getKey(), 
								entry.getValue());
					}
				}
			}
		}
	}
	
	public List<ArrayStore> getArrays() {
		return arrays;
	}

	public void removeArrays(ArrayStore[] stores) {
		boolean arrayRemoved = false;
		for (ArrayStore store : stores) {
			// A non-null value is treated as an error message: it is shown and the method returns
			// at once without saving.
			String msg = store.getArrayTypeFromFile();
			if (msg != null) {
				ApplicationUi.getInstance().showError(msg);
				return;
			}
			arrays.remove(store);
			arrayRemoved = true;
		}		
		if (arrayRemoved) {
			saveAll();
		}	
	}	
	
	public void saveAll() {
		// Only stores that have results are written, while factors are always saved.
		for (ArrayStore store : arrays) {
			if (store.hasResults())
				store.save();
		}
		sampleModel.saveFactors();
	}

	public Set<String> getFeatureNames() {
		// Union of the settings keys across all arrays; keys shared by several arrays appear once.
		Set<String> names = new HashSet<String>();
		for (ArrayStore array : arrays) {
			names.addAll(array.getSettings().keySet());
		}
		return names;
	}
	
	public SampleModel getModel() {
		return sampleModel;
	}
	
	public String getName() {
		return new File(path).getName();
	}

	public String getParentPath() {
		return new File(path).getParent();
	}
	
	public static boolean isProject(File folder) {		
		// A folder counts as a project when it is a directory that contains an Arrays entry.
		return folder.isDirectory() && new File(folder, ARRAYS_DIR).exists();
	}
	
	public ComparisonStore getComparisonStore() {
		return comparisonStore;
	}
	
	public void registerFrame(JFrame frame) {		
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// Weak references keep this list from holding frames alive; close disposes only those not
		// yet collected.
		openFrames.add(new WeakReference<JFrame> (frame));
	}
	
	public void close() {
		if (sampleModel != null)
			sampleModel.saveFactors();
		settings.saveTo(getDirectory());
		if (openFrames != null) for (WeakReference<JFrame> ref : openFrames) {
			JFrame f = ref.get();
			if (f != null)
				f.dispose();
		}
	}
	
	private Set<ArrayType> getArrayTypes() {
		Set<ArrayType> arrayTypes = new HashSet<ArrayType>();
		for (ArrayStore array : arrays) {
			arrayTypes.add(array.getManufacturerArrayType());
		}
		return arrayTypes;
	}

	public ProbeAnnotations getProbeAnnotations() {
		Set<ArrayType> arrayTypes = getArrayTypes();
		// The annotation names are refreshed from the current array types on every call, so added
		// or removed arrays are reflected; getComputedColumns reads the field without this
		// refresh.
		probeAnnotations.setNames(arrayTypes);		
		return probeAnnotations;
	}	
	
	public AnnotationSource getAnnotationSource() {
		return getProbeAnnotations().getAnnotations();
	}

	public ExpressionTable getExpressionTable() {
		return getProbeAnnotations().getProbeIndex();
	}

	public ComputedColumnStore getComputedColumns() {
		return probeAnnotations.getComputedColumns();
	}

	public Properties getProperties() {
		return ArrayType.combineIdBases(getArrayTypes());
	}

	public boolean isPaired() {
		// Decided from the first array alone; an empty project is never paired.
		return arrays.size() > 0 && arrays.get(0).hasResults();
	}

	public int getChannelCount() {
		// 0 for an empty project, otherwise 2 or 1 depending on whether the first array has a
		// second channel.
		return arrays.isEmpty() ? 0 : (arrays.get(0).hasChannel2() ? 2 : 1);
	}
	
	public MirnaTargets getMirnaTargets() {
		Set<ArrayType> names = getArrayTypes();
		mirnaTargets.setSelectedNames(names);		
		return mirnaTargets;
	}
	
	public List<String> getTargetDatabaseNames() {
		return getMirnaTargets().getMirnaIds();
	}
	
	public List<ValueSetMap> getTargetModels() {
		return getMirnaTargets().getTargetModels();
	}
	

	// miRNA
	
	public AnnotationTable<String> getAnnotationMap() {
		return annotationMap;
	}
	
	public void loadAnnotations() {
		// Resolved against the working directory as "miRNA Target Mappings/<first array's type
		// name>/annotations.txt".
		annotationMap = readAnnotations(new File("miRNA Target Mappings" + File.separator + arrays.get(0).getManufacturerArrayType().getName(), ANNOTATIONS_FILE));
	}
	
	private AnnotationTable<String> readAnnotations(File file) {
		AnnotationTable.AnnotationTableBuilder<String> builder = new AnnotationTable.AnnotationTableBuilder<String>(true);
		// A missing file still yields a table, built empty.
		if (file.exists()) {
			TextTableReader reader = new TextTableReader(file, true);
			reader.renameColumns(new String [] {
					"Symbol", "Biological Process", "Cellular Component", "Molecular Function"			
			});
			for (Map<String,String> columns : reader) {
				// The Symbol column becomes the row key in upper case, and the remaining columns
				// become that row's values.
				String id = columns.get("Symbol");
				Map<String,String> map = new HashMap<String,String>(columns);
				map.remove("Symbol");
				builder.addRow(id.toUpperCase(), map);
			}
			reader.reset();
		}
		return builder.build();
	}
	
	public Triple<List<String>, List<String>, double [][]> loadMatrix(File file) {
		// The binary matrix is read against the full gene list of the current annotation source.
		return BinaryTableReader.load(file, getAnnotationSource().getAllGenes());
	}
	
	public static Triple<List<String>, List<String>, double [][]> loadMatrixFrom(File file) {
		// Works only after a Project has been constructed, because init is what sets the instance.
		return Project.getInstance().loadMatrix(file);
	}
	
	
	private SampleModel sampleModel;
	
	private ExperimentSettings settings = new ExperimentSettings();
	private List<ArrayStore> arrays;
	private ArrayType arrayType;
	private ProbeAnnotations probeAnnotations;
	private MirnaTargets mirnaTargets;
	private ComparisonStore comparisonStore;
	
	private static Project instance;
	private final String path;
	private List<WeakReference<JFrame>> openFrames;
	private final Map<String,String> properties;
	private AnnotationTable<String> annotationMap;
}
