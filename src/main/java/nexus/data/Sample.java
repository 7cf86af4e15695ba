package nexus.data;

import app.bratetix.AttributeListener;
import app.bratetix.Attributes;
import app.bratetix.FileSpec;
import app.bratetix.io.SampleDescriptor;
import app.io.RowSource;
import app.io.RowFormat;
import app.nexus.io.TableFileIo;
import app.ui.InputField;
import app.ui.NullTaskMonitor;
import app.util.AppException;
import app.util.Mapper;
import app.util.XmlUtils;
import bd.nexus.io.indexed.IndexedGenomeStore;
import genome.io.RegionMapper;
import genome.model.RegionList;
import genome.model.RegionSet;
import genome.model.Sex;
import genome.valregs.ArrayValue;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionMap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;

/**
 * One sample of a project. It lives in its own folder under the project's samples folder: the
 * descriptor (descriptor.set) names its data type, files and factor values, and the results of
 * processing sit beside it as text tables (KEY.txt) and indexed genome files (KEY.ivg).
 */
public class Sample implements Attributes, Comparable<Sample> {

    public static final String DESCRIPTOR_FILE = "descriptor.set";
    public static final String MUTATION_DESCRIPTOR_FILE = SampleDescriptor.MUTATION_FILE_NAME;
    public static final String SETTINGS_FILE = "settings.xml";
    public static final String MUTATION_SETTINGS_FILE = "settings-mutation.xml";
    public static final String NOTES_FILE = "notes.txt";
    public static final String LOG_FILE = "log.txt";
    public static final String SAMPLE_NAME_HEADER = SampleDescriptor.SAMPLE_NAME;
    public static final String NO_PROCESSING_TYPE = "NoProcessingType";
    public static final String GENDER_KEY = "Gender";
    public static final String CONTROL_GENDER_KEY = "Control Gender";
    public static final String MATCHED_FILE_KEY = "Matched File";
    public static final String DIPLOID_REGIONS_FILE = "diploid regions.txt";

    /**
     * Files that clearUnprotectedFiles keeps: what the user supplied and what describes the sample.
     */
    private static final List<String> PROTECTED_FILES = java.util.Arrays.asList(
            DESCRIPTOR_FILE, MUTATION_DESCRIPTOR_FILE, NOTES_FILE, LOG_FILE,
            "call notes.txt", "zygosity notes.txt", "mutation notes.txt",
            "raw.txt", "raw_snps.txt", "matched_raw.txt", "matched_raw_snps.txt", "raw-mutation.txt",
            "raw-oschp-AscatCN.txt", "raw-oschp-LOH.txt", "raw-oschp-keyvals.txt", "raw-oschp-mutation.txt");

    /**
     * Files of the mutation data as loaded and processed; deleteMutationFiles removes these and
     * deleteNonMutationFiles everything else that processing wrote.
     */
    private static final List<String> MUTATION_FILES = java.util.Arrays.asList(
            MUTATION_DESCRIPTOR_FILE, MUTATION_SETTINGS_FILE, "raw-mutation.txt",
            "calls-mutation.txt", "mutation notes.txt");

    private File directory;
    private String label;
    private final BuildSource organism;

    private final Map<String, String> attributes = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private String dataType;
    private Map<String, String> options = new HashMap<String, String>();
    private Map<String, String> fileMap = new HashMap<String, String>();
    private Map<String, String> extra = new HashMap<String, String>();
    private String mutationType;
    private String mutationFile;

    private AttributeListener factorListener;
    private boolean attributesDirty;
    private SampleQcMetrics qcMetrics;
    private InputField progress = new NullTaskMonitor();
    /**
     * The sample as its descriptor last stood, for reset.
     */
    private FileSpec saved;

    /**
     * Loads the sample kept in the folder name under samplesDirectory, reading its descriptor
     * with reader.
     */
    public Sample(File samplesDirectory, String name, BuildSource organism, SampleDescriptor reader) throws IOException {
        this.directory = new File(samplesDirectory, name);
        this.label = name;
        this.organism = organism;
        File descriptor = getDescriptorFile();
        if (!descriptor.exists())
            throw new IOException("No sample descriptor in " + directory.getPath());
        List<FileSpec> specs = reader.readDescriptor(descriptor, SAMPLE_NAME_HEADER, true);
        if (specs.isEmpty())
            throw new IOException("Empty sample descriptor in " + directory.getPath());
        updateFrom(specs.get(0));
        // The folder name, not the descriptor row, is the sample's label.
        this.label = name;
        this.saved = buildSampleInfo();
    }

    /**
     * Creates a new sample from spec: its folder is made under samplesDirectory and the
     * descriptor written.
     */
    public Sample(File samplesDirectory, FileSpec spec, BuildSource organism) throws IOException {
        this.directory = new File(samplesDirectory, spec.name);
        this.organism = organism;
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Could not create the sample folder " + directory.getPath());
        updateFrom(spec);
        writeDescriptor("Create");
    }

    /**
     * A descriptor in dir marks it as a sample folder.
     */
    public static boolean hasDescriptor(File dir) {
        return new File(dir, DESCRIPTOR_FILE).isFile();
    }

    // ---------------------------------------------------------------- identity and files

    @Override
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getName() {
        return label;
    }

    /**
     * As shown to the user: the sample's value of the open project's display name factor, else the
     * label.
     */
    public String getDisplayName() {
        Project project = Project.getCurrent();
        String alias = project == null || project.getSampleAlias() == null ? null : getAttribute(project.getSampleAlias());
        return alias == null || alias.isEmpty() ? label : alias;
    }

    /**
     * The genome build the sample's positions refer to.
     */
    public BuildSource getReference() {
        return organism;
    }

    public File getDirectory() {
        return directory;
    }

    public String getDirectoryPath() {
        return directory.getPath();
    }

    public void setDirectory(File directory) {
        this.directory = directory;
    }

    public File getDescriptorFile() {
        return new File(directory, DESCRIPTOR_FILE);
    }

    public File getNotesFile() {
        return new File(directory, NOTES_FILE);
    }

    public File getSettingsFile() {
        return new File(directory, SETTINGS_FILE);
    }

    public File getMutationSettingsFile() {
        return new File(directory, MUTATION_SETTINGS_FILE);
    }

    /**
     * The file called name in the sample folder.
     */
    public File getFile(String name) {
        return new File(directory, name);
    }

    /**
     * The text table kept under key.
     */
    public File getTxtFile(String key) {
        return new File(directory, key + ".txt");
    }

    /**
     * The indexed genome file kept under key.
     */
    public File getIvgFile(String key) {
        return new File(directory, key + ".ivg");
    }

    // ---------------------------------------------------------------- descriptor

    /**
     * Takes name, data type, files, options, extras and factor values from spec.
     */
    public void updateFrom(FileSpec spec) {
        this.label = spec.name;
        this.dataType = spec.folder;
        this.options = new HashMap<String, String>(spec.options);
        this.fileMap = new HashMap<String, String>(spec.fileMap);
        this.extra = spec.extra == null ? new HashMap<String, String>() : new HashMap<String, String>(spec.extra);
        this.mutationType = spec.version;
        this.mutationFile = spec.tag;
        attributes.clear();
        attributes.putAll(spec.attributes);
    }

    /**
     * The sample as a descriptor entry.
     */
    public FileSpec buildSampleInfo() {
        return new FileSpec(label, attributes, dataType == null ? NO_PROCESSING_TYPE : dataType, options, fileMap, extra,
                mutationType == null ? "" : mutationType, mutationFile);
    }

    /**
     * Writes the descriptor and records action in the sample's log.
     */
    public void writeDescriptor(String action) {
        if (qcMetrics != null) {
            // The metrics are kept among the sample's values, under their labels.
            for (Map.Entry<String, String> e : qcMetrics.toMap().entrySet()) {
                if (e.getValue() != null)
                    attributes.put(e.getKey(), e.getValue());
            }
        }
        FileSpec spec = buildSampleInfo();
        try {
            SampleDescriptor.writeSampleFile(getDescriptorFile(), spec, SAMPLE_NAME_HEADER, label);
        } catch (IOException e) {
            throw new AppException(e, "Could not write the descriptor of sample " + label);
        }
        attributesDirty = false;
        saved = spec;
        logAction(action);
    }

    /**
     * Drops the changes made since the descriptor was last written or read.
     */
    public void reset() {
        if (saved != null) {
            String keep = label;
            updateFrom(saved);
            label = keep;
        }
        qcMetrics = null;
        attributesDirty = false;
    }

    /**
     * Null when the sample can be used as it stands, else the reason why not, for the user.
     */
    public String validate() {
        if (!getDescriptorFile().exists())
            return "Sample " + label + " has no descriptor.";
        if (hasProcessingType() && !isProcessed())
            return "Sample " + label + " has not been processed.";
        return null;
    }

    /**
     * Appends a time-stamped line to the sample's log.
     */
    /**
     * The text of the sample's notes file, empty when it has none.
     */
    public String readNotes() {
        File file = getNotesFile();
        if (!file.exists())
            return "";
        try {
            return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (IOException e) {
            throw new AppException(e);
        }
    }

    /**
     * Replaces the sample's notes file with text.
     */
    public void writeNotes(String text) {
        try {
            java.nio.file.Files.write(getNotesFile().toPath(), text.getBytes("UTF-8"));
        } catch (IOException e) {
            throw new AppException(e);
        }
    }

    public void logAction(String action) {
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new BufferedWriter(new FileWriter(new File(directory, LOG_FILE), true)));
            writer.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\t" + action);
        } catch (IOException e) {
            // The log is informative only; a sample whose log cannot be written still works.
        } finally {
            if (writer != null)
                writer.close();
        }
    }

    /**
     * True for a sample taken from the database: its descriptor names the database sample it came
     * from.
     */
    public boolean isRestricted() {
        return extra.containsKey("Database Sample Id");
    }

    public Map<String, String> getFileMap() {
        return fileMap;
    }

    public Map<String, String> getExtra() {
        return extra;
    }

    /**
     * The data type the descriptor names, or "" when none.
     */
    public String getDataType() {
        return dataType == null ? "" : dataType;
    }

    /**
     * The data type, or NO_PROCESSING_TYPE when the sample has none.
     */
    public String getProcessingType() {
        return dataType == null || dataType.isEmpty() ? NO_PROCESSING_TYPE : dataType;
    }

    public boolean hasProcessingType() {
        return !NO_PROCESSING_TYPE.equals(getProcessingType());
    }

    /**
     * The data type of the mutation file, or "" when the sample has none.
     */
    public String getMutationProcessingType() {
        return mutationType == null ? "" : mutationType;
    }

    /**
     * True when the sample has a mutation file to analyse.
     */
    public boolean hasAnalysis() {
        return !getMutationProcessingType().isEmpty();
    }

    public boolean hasMutationSettings() {
        return getMutationSettingsFile().exists();
    }

    public boolean hasSettings() {
        return getSettingsFile().exists();
    }

    /**
     * Stores the processing settings the sample's current results were made with. The file is
     * dated no later than the stored segments, so isAnalysisDirty stays false until the settings
     * are written again.
     */
    public void setProcessingSettings(Document settings) {
        File file = getSettingsFile();
        XmlUtils.writeXml(settings, file);
        File segments = getIvgFile("segments");
        if (segments.exists() && segments.lastModified() < file.lastModified())
            file.setLastModified(segments.lastModified());
    }

    /**
     * The descriptor's entries for the sample: its files and columns (such as "File", "Probe
     * Type"), with the options the descriptor gives for the data type where no column names them.
     */
    public Map<String, String> getSettings() {
        Map<String, String> settings = new HashMap<String, String>(fileMap);
        for (Map.Entry<String, String> e : options.entrySet())
            if (!settings.containsKey(e.getKey())) settings.put(e.getKey(), e.getValue());
        return settings;
    }

    /**
     * True when the sample has a processing type and its results are missing or older than its
     * processing settings, so it needs processing again.
     */
    public boolean isAnalysisDirty() {
        if (!hasProcessingType())
            return false;
        File segments = getIvgFile("segments");
        if (!segments.exists())
            return true;
        File settings = getSettingsFile();
        return settings.exists() && settings.lastModified() > segments.lastModified();
    }

    /**
     * True once copy-number calls are stored.
     */
    public boolean hasCopyNumberData() {
        return hasData("calls");
    }

    /**
     * True once the calls of the mutation analysis are stored.
     */
    public boolean hasMutationData() {
        return hasData("calls-mutation");
    }

    /**
     * True when the mutation notes carry the effect (sequence variant type) of their variants.
     */
    public boolean hasMutationEffect() {
        for (Region<nexus.settings.mutation.MutationProcessing.AnnotatedEffect> r
                : loadRecords("mutation notes", nexus.settings.mutation.MutationProcessing.reader)) {
            if (r.getValue().effect != null)
                return true;
        }
        return false;
    }

    /**
     * A sample is processed once its copy-number calls are stored: processing of every data type
     * stores them, while only the types that segment store segments.
     */
    public boolean isProcessed() {
        return hasCopyNumberData();
    }

    /**
     * A void sample has neither a data type nor a mutation file, so nothing to process.
     */
    public boolean isVoid() {
        return !hasProcessingType() && !hasAnalysis();
    }

    // ---------------------------------------------------------------- attributes

    /**
     * The factor values, keys compared without case.
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    public String getAttribute(String key) {
        return attributes.get(key);
    }

    /**
     * Same as getAttributes.
     */
    @Override
    public Map<String, String> getValues() {
        return attributes;
    }

    /**
     * Sets a factor value, or drops it when value is null, and tells the factor listener the
     * previous and the new value.
     */
    public void putAttribute(String key, String value) {
        String previous = value == null ? attributes.remove(key) : attributes.put(key, value);
        attributesDirty = true;
        if (factorListener != null)
            factorListener.accept(this, key, previous, value);
    }

    public void removeAttribute(String key) {
        attributes.remove(key);
        attributesDirty = true;
    }

    /**
     * True while factor values changed since the descriptor was last written.
     */
    public boolean hasChanges() {
        return attributesDirty;
    }

    public void setFactorListener(AttributeListener listener) {
        this.factorListener = listener;
    }

    /**
     * The value shown in column colName: the label for the name column, else the factor value.
     */
    public String getColumnValue(String colName) {
        if (SAMPLE_NAME_HEADER.equalsIgnoreCase(colName))
            return label;
        return attributes.get(colName);
    }

    /**
     * The sex named by the Gender factor, or null when it names none.
     */
    public Sex getSex() {
        return Sex.fromString(attributes.get(GENDER_KEY));
    }

    /**
     * The sample's QC metrics, read from its values on first use; changes to them are kept when
     * the descriptor is next written.
     */
    public SampleQcMetrics getQcMetrics() {
        if (qcMetrics == null)
            qcMetrics = new SampleQcMetrics(this, new HashMap<String, String>(attributes));
        return qcMetrics;
    }

    /**
     * Where the loading progress of this sample alone is shown (percent); by default nowhere.
     */
    public InputField getProgress() {
        return progress;
    }

    /**
     * Drops the Gender factor, so the gender is derived again from the next results.
     */
    public void resetGenders() {
        removeAttribute(GENDER_KEY);
    }

    /**
     * The sex named by the Control Gender factor, or null when it names none.
     */
    public Sex getControlGender() {
        return Sex.fromString(attributes.get(CONTROL_GENDER_KEY));
    }

    /**
     * True when the descriptor names a matched (normal) file for the sample.
     */
    public boolean hasMatchedFile() {
        for (Map.Entry<String, String> e : fileMap.entrySet()) {
            if (e.getKey().startsWith(MATCHED_FILE_KEY) && e.getValue() != null && !e.getValue().trim().isEmpty())
                return true;
        }
        return false;
    }

    /**
     * The ids of the probes taken as diploid when centering, as last stored; empty when none are.
     */
    public List<String> getDiploidRegions() {
        File file = new File(directory, DIPLOID_REGIONS_FILE);
        List<String> ids = new ArrayList<String>();
        if (!file.exists())
            return ids;
        try {
            for (String line : java.nio.file.Files.readAllLines(file.toPath())) {
                if (!line.trim().isEmpty())
                    ids.add(line.trim());
            }
        } catch (IOException e) {
            throw new AppException(e, "Could not read the diploid regions of sample " + label);
        }
        return ids;
    }

    public void setDiploidRegions(List<String> ids) {
        try {
            java.nio.file.Files.write(new File(directory, DIPLOID_REGIONS_FILE).toPath(), ids);
        } catch (IOException e) {
            throw new AppException(e, "Could not write the diploid regions of sample " + label);
        }
    }

    /**
     * Forgets the stored diploid probes, so they are chosen again.
     */
    public void resetDiploidRegions() {
        new File(directory, DIPLOID_REGIONS_FILE).delete();
    }

    // ---------------------------------------------------------------- stored data

    /**
     * True when data is stored under key, as an indexed file or a text table.
     */
    public boolean hasData(String key) {
        return getIvgFile(key).exists() || getTxtFile(key).exists();
    }

    /**
     * True when data is stored under key as an indexed genome file.
     */
    public boolean hasIndexedData(String key) {
        return getIvgFile(key).exists();
    }

    /**
     * The values stored under key, or null when there are none.
     */
    public RegionMap<Double> readDoubles(String key) throws IOException {
        return IndexedGenomeStore.readDoubles(getIvgFile(key), key);
    }

    public void writeDoubles(RegionMap<Double> values, String key) throws IOException {
        IndexedGenomeStore.writeDoubles(getIvgFile(key), key, values);
    }

    /**
     * The per-array values stored under key, or null when there are none.
     */
    public RegionMap<ArrayValue> loadCalls(String key) throws IOException {
        return IndexedGenomeStore.readChannelValues(getIvgFile(key), key);
    }

    public void writeCalls(RegionMap<ArrayValue> values, String key) throws IOException {
        IndexedGenomeStore.writeChannelValues(getIvgFile(key), key, values);
    }

    /**
     * The values stored under key that lie in range.
     */
    public RegionList<Double> readIndexedDoubleValues(String key, GenomicRange range) throws IOException {
        return IndexedGenomeStore.readDoubleSection(getIvgFile(key), key, range);
    }

    /**
     * Brings data kept only in the older text-table form into the indexed form the loaders read:
     * the per-array values (probes, SNPs, allele peaks) and the segment values are written as
     * indexed files next to their text tables.
     */
    public void convertLegacyData() throws IOException {
        for (String key : new String[] { "probes", "snps", "snps_allele_peaks" }) {
            if (getTxtFile(key).exists() && !hasIndexedData(key))
                writeCalls(new RegionMap<ArrayValue>(loadRecords(key, ArrayValue.createDeserializer())), key);
        }
        for (String key : new String[] { "segments", "snpsegments" }) {
            if (getTxtFile(key).exists() && !hasIndexedData(key))
                writeDoubles(new RegionMap<Double>(loadRecords(key, RegionMapper.createDoubleMapper(false))), key);
        }
    }

    /**
     * Deletes what is stored under key.
     */
    public void removeData(String key) {
        getIvgFile(key).delete();
        getTxtFile(key).delete();
    }

    /**
     * Writes records as the text table key, one row each, with format's columns.
     */
    public <T> void saveRecords(String key, Iterable<T> records, RowFormat<T> format) {
        TableFileIo.writeRecords(getTxtFile(key), records, format);
    }

    /**
     * Reads the text table key, one region a row; rows the mapper rejects (null) are skipped. A
     * missing table gives an empty list.
     */
    public <T> RegionList<T> loadRecords(String key, Mapper<Map<String, String>, Region<T>> mapper) {
        RegionSet<T> result = new RegionSet<T>();
        RowSource source = TableFileIo.openReader(getTxtFile(key));
        if (source != null) {
            try {
                for (Map<String, String> row : source) {
                    Region<T> region = mapper.apply(row);
                    if (region != null)
                        result.add(region);
                }
            } finally {
                source.reset();
            }
        }
        return result.build();
    }

    /**
     * Writes rows as the text table key, with the given columns in order.
     */
    public void saveRows(String key, List<Map<String, String>> rows, String[] columns) {
        TableFileIo.writeTable(getTxtFile(key), rows, columns);
    }

    /**
     * Writes one record as the text table key, its keys as the header.
     */
    public void saveMap(String key, Map<String, String> record) {
        TableFileIo.writeRecord(getTxtFile(key), record);
    }

    /**
     * Like loadRecords, keeping only the regions filter accepts.
     */
    public <T> RegionList<T> loadRecords(String key, Mapper<Map<String, String>, Region<T>> mapper,
                                         Mapper<Region<T>, Boolean> filter) {
        RegionSet<T> result = new RegionSet<T>();
        for (Region<T> region : loadRecords(key, mapper)) {
            if (Boolean.TRUE.equals(filter.apply(region)))
                result.add(region);
        }
        return result.build();
    }

    /**
     * The one record stored by saveMap under key, or null when there is none.
     */
    public Map<String, String> loadMap(String key) {
        return TableFileIo.readFirstRecord(getTxtFile(key));
    }

    public void removeRecords(String key) {
        getTxtFile(key).delete();
    }

    /**
     * Deletes every file in the sub-folder name, and the folder.
     */
    public void clearFolder(String name) {
        File folder = new File(directory, name);
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files)
                f.delete();
        }
        folder.delete();
    }

    /**
     * Deletes the results of processing, keeping the descriptor, notes and log.
     */
    public void clearUnprotectedFiles() {
        File[] files = directory.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            if (f.isFile() && !PROTECTED_FILES.contains(f.getName()))
                f.delete();
        }
    }

    public void deleteMutationFiles() {
        for (String name : MUTATION_FILES)
            new File(directory, name).delete();
    }

    /**
     * Deletes the results of mutation processing, keeping what the load stored and the notes.
     */
    public void deleteMutationResults() {
        for (String name : MUTATION_FILES)
            if (!PROTECTED_FILES.contains(name))
                new File(directory, name).delete();
    }

    /**
     * Deletes the results of copy-number processing, keeping the mutation results.
     */
    public void deleteNonMutationFiles() {
        File[] files = directory.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            if (f.isFile() && !PROTECTED_FILES.contains(f.getName()) && !MUTATION_FILES.contains(f.getName()))
                f.delete();
        }
    }

    /**
     * Deletes every file but the mutation files, as a copy-number load replacing the sample does.
     */
    public void deleteAllButMutationFiles() {
        for (String name : listFiles())
            if (!MUTATION_FILES.contains(name))
                new File(directory, name).delete();
    }

    /**
     * Names of the files stored in the sample folder, sorted.
     */
    public List<String> listFiles() {
        String[] names = directory.list();
        List<String> result = new ArrayList<String>();
        if (names != null)
            Collections.addAll(result, names);
        Collections.sort(result);
        return result;
    }

    @Override
    public int compareTo(Sample other) {
        return label.compareTo(other.label);
    }

    @Override
    public String toString() {
        return label;
    }
}
