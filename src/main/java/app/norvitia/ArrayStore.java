/*
 * Keeps one array's data in its own folder under the project's arrays directory: a descriptor set
 * file, two settings files, and two delimited tables of probe values and channel means. One
 * constructor builds the store from a FileSpec, validates it, creates the folder and writes the
 * descriptor. The other rebuilds the store from a descriptor already on disk, checks its
 * processing type, and then validates it. Both constructors move the old "Array Type:" option
 * under the manufacturer key. Channel 1 is always present, while channel 2 exists only when its
 * sample name is non-empty. The channel references and channel keys are derived from that rule.
 */
package app.norvitia;

import app.io.DataFolder;
import app.io.DelimitedWriter;
import app.io.TextTableReader;
import app.io.TextMapFile;
import app.bratetix.FileSpec;
import app.bratetix.io.SampleDescriptor;
import app.util.XmlUtils;
import app.norvitia.model.Sample;
import app.norvitia.settings.DataType;
import app.util.AppException;
import app.util.ArraySorter;
import app.util.ArrayUtils;
import app.util.DescriptorException;
import app.util.Pair;
import app.util.TextUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Disk-backed store of files for a given array.
 */
public class ArrayStore {

    public static final String PROBES_FOLDER = "probes";
    public static final String VALUE_COLUMN = "Value";

    public static final String CHANNEL_1_LABEL = "Channel 1";
    public static final String CHANNEL_2_LABEL = "Channel 2";

    private static final String DP_RESULTS_FILE = "dpresults.txt";
    private static final String DP_MEANS_FILE = "dpmeans.txt";
    public static final String CHANNEL_1_SAMPLE_KEY = "Channel 1 Sample";
    public static final String CHANNEL_2_SAMPLE_KEY = "Channel 2 Sample";

    public static final String DESCRIPTOR_SET_FILE = "descriptor.set";
    public static final String SETTINGS_FILE = "settings.xml";
    public static final String ANALYSIS_SETTINGS_FILE = "analysisSettings.txt";

    private static final String ARRAY_TYPE_KEY = "Array Type:";
    public static final String MANUFACTURER_ARRAY_TYPE_KEY = "Manufacturer/Array Type:";
    
    private final Project project;
    private final DataFolder folder;
    private final String arrayName;
    private final Map<String, String> settings;
    private final String processingType;
    private final Map<String, String> normalizedValues;
    private final Map<String, String> rawValues;
    private final ArrayType manufacturerArrayType;

    /**
     * Validation runs before any field is set, so a rejected descriptor throws before the folder
     * is created or anything is written.
     */
    ArrayStore(Project project, FileSpec spec) throws IOException, DescriptorException {
        validateDescriptor(spec.fileMap);
        this.project = project;
        arrayName = spec.name;
        folder = new DataFolder(new File(this.project.getArraysDir(), arrayName));
        folder.mkdir();
        settings = spec.attributes;
        processingType = spec.folder;
        normalizedValues = normalizeArrayTypeKey(spec.options);
        rawValues = spec.fileMap;
        manufacturerArrayType = ArrayType.forName(normalizedValues.get(MANUFACTURER_ARRAY_TYPE_KEY));
        // The spec is written with its options as given, so the file may still hold the old "Array
        // Type:" key. Reading the file back normalizes it again.
        SampleDescriptor.writeSample(getDescriptorSetFile(), spec, "Array");
	}

	/**
     * Use when a descriptor is present
     *
     * @param project the project containing this array
     * @param arrayName the name (key) of this array
     * @param processedArrayTypes the types defined for this installation
     */
    ArrayStore(Project project, String arrayName, Map<String, String> processedArrayTypes)
            throws IOException, DescriptorException {
        this.project = project;
        this.arrayName = arrayName;
        this.folder = new DataFolder(new File(this.project.getArraysDir(), arrayName));
        if (!getDescriptorSetFile().exists())
            throw new AppException("Array " + arrayName + " is corrupted");
        
        // Only the first spec read from the descriptor set file is used.
        FileSpec spec = new SampleDescriptor(processedArrayTypes).readDescriptor(getDescriptorSetFile(), "Array", false).get(0);
        settings = spec.attributes;
        processingType = spec.folder;
        // The processing type must appear among the map's values, not its keys, or loading stops.
        if (!processedArrayTypes.containsValue(processingType))
            throw new AppException("Processing type '" + processingType + "' is not defined for the current Nexus installation.");
        normalizedValues = normalizeArrayTypeKey(spec.options);
        manufacturerArrayType = ArrayType.forName(normalizedValues.get(MANUFACTURER_ARRAY_TYPE_KEY));
        rawValues = spec.fileMap;
        // Here validation comes last, after every field has been read from the file.
        validateDescriptor(rawValues);
    }

	/**
	 * Returns the same map when the manufacturer key is already present. Otherwise it makes an
	 * order-keeping copy and moves the value across. For example, {"Array Type:"→"X"} becomes
	 * {"Manufacturer/Array Type:"→"X"}. If neither key exists, the new key maps to null.
	 */
	private static Map<String, String> normalizeArrayTypeKey(Map<String, String> options) {
		if (options.containsKey(MANUFACTURER_ARRAY_TYPE_KEY))
			return options;
		Map<String, String> result = new LinkedHashMap<String, String>(options);
		result.put(MANUFACTURER_ARRAY_TYPE_KEY, options.get(ARRAY_TYPE_KEY));
		result.remove(ARRAY_TYPE_KEY);
		return result;
	}
	
	/**
	 * Uses the same precedence as the normalization, but reads the spec directly without copying
	 * it.
	 */
	public static String arrayTypeOf(FileSpec spec) {
		if (spec.options.containsKey(MANUFACTURER_ARRAY_TYPE_KEY))
			return spec.options.get(MANUFACTURER_ARRAY_TYPE_KEY);
		return spec.options.get(ARRAY_TYPE_KEY);
	}

    /**
     * Validate the required fields from the descriptor
     */
	private void validateDescriptor(Map<String, String> fileMap) throws DescriptorException {
        // The old channel keys throw AppException rather than DescriptorException. Channel 1
        // Sample is always required. Channel 2 Sample is required only when a "Channel 2" entry is
        // present.
        if ((fileMap.get("Exp Channel") != null)
            || (fileMap.get("Exp Sample") != null)
            || (fileMap.get("Cnt Channel") != null)
            || (fileMap.get("Cnt Sample") != null))
            throw new AppException("You are using an older discontinued array descriptor format.\nPlease update the array descriptor or contact support@vendor.example");
        if (fileMap.get(CHANNEL_1_SAMPLE_KEY) == null)
            throw new DescriptorException("Channel 1 Sample must be specified");
        if ((fileMap.get("Channel 2") != null)
            && (fileMap.get(CHANNEL_2_SAMPLE_KEY) == null))
            throw new DescriptorException("Channel 2 Sample must be specified");
    }

    private File getDescriptorSetFile() {
        return new File(folder.getPath(), DESCRIPTOR_SET_FILE);
    }

    public FileSpec toArrayDescriptor() {
        // Carries the normalized options, so saving always writes the manufacturer key and never
        // the old one.
        return new FileSpec(arrayName, settings, processingType, normalizedValues, rawValues, null);
    }

    public void saveDescriptor() throws IOException {
		SampleDescriptor.writeSample(getDescriptorSetFile(), toArrayDescriptor(), "Array");
    }

    /**
     * Saves the descriptor, reporting a failure as an AppException.
     */
    public void save() {
        try {
            saveDescriptor();
        } catch (IOException e) {
            throw new AppException(e, "Could not save array " + arrayName);
        }
    }

    public String getArrayName() {
        return arrayName;
    }

	public ArrayType getManufacturerArrayType() {
		return manufacturerArrayType;
	}

	public Map<String, String> getSettings() {
        return settings;
    }

    public String getRawValue(String key) {
        return rawValues.get(key);
    }
    
	public Map<String, String> getRawValues() {
		return rawValues;
	}

	public String getProcessingType() {
        return processingType;
    }

    /**
     * Removes the folder of this array.
     * @return null if the folder was deleted, otherwise a message explaining the failure
     */
    public String getArrayTypeFromFile() {
    	// Runs three steps in order: a writability check, a recursive delete of the contents, then
    	// deletion of the folder itself. The first failure message is returned, and null means the
    	// folder is gone.
    	String message = folder.checkWritable();
    	if (message != null)
    		return message;
    	message = folder.deleteRecursively();
    	if (message != null) {
    		return message;
    	}
    	if (folder.delete())
    		return null;
    	else
    		return folder.getLockedMessage();
    }

    public void deleteResults() {
        // Results and means are deleted together, and the boolean results are ignored, so a
        // missing file causes no error.
        getDpResultsFile().delete();
        getDpMeansFile().delete();
    }

    public boolean hasResults() {
        // Only the results file is checked. The means file is written alongside it by the
        // probe-value writers.
        return getDpResultsFile().exists();
    }

    public void saveSettings(DataType type) {
        File outputFile = new File(folder.getPath(), SETTINGS_FILE);
        try {
            // An IOException here becomes an AppException, and in that case the analysis settings
            // file is not written.
            XmlUtils.writeXml(type.writeTo((Document) null),
                             new BufferedOutputStream(new FileOutputStream(outputFile)));
        }
        catch (IOException e) {
            throw new AppException(e);
        }
        // The analysis settings come from the project singleton, not from this array's own
        // settings.
        TextMapFile.writeFile(new File(folder.getPath(), ANALYSIS_SETTINGS_FILE),
                              Project.getInstance().getSettings().getSampleAnalysis().getMap());
    }

    public void deleteSettings() {
        new File(folder.getPath(), SETTINGS_FILE).delete();
        new File(folder.getPath(), ANALYSIS_SETTINGS_FILE).delete();
    }

    public void writeProbeValues(String[] keys, float[] channel1Values, float[] channel2Values) {
        // A null channel 2 array selects the single-channel layout. Otherwise each channel is
        // centred on its own mean, computed with NaN ignored.
        if (channel2Values == null)
            writeProbeValuesSingle(keys, channel1Values);
        else {
            float channel1Mean = ArrayUtils.meanIgnoringNaNFloat(channel1Values);
            float channel2Mean = ArrayUtils.meanIgnoringNaNFloat(channel2Values);
            writeTable(getDpResultsFile(), PROBES_FOLDER, keys,
                    ArrayUtils.subtractFloatScalar(channel1Values, channel1Mean),
                    ArrayUtils.subtractFloatScalar(channel2Values, channel2Mean));
            // The means table holds one row keyed "Mean" under a "Value" header, with one column
            // per channel. readChannelValues reads it back.
            writeTable(getDpMeansFile(), VALUE_COLUMN, new String[]{"Mean"}, new float[]{channel1Mean}, new float[]{channel2Mean});
        }
    }

    public void writeProbeValuesSingle(String[] keys, float[] channel1Values) {
        float channel1Mean = ArrayUtils.meanIgnoringNaNFloat(channel1Values);
        writeTable(getDpResultsFile(), PROBES_FOLDER, keys, ArrayUtils.subtractFloatScalar(channel1Values, channel1Mean), null);
        writeTable(getDpMeansFile(), VALUE_COLUMN, new String[]{"Mean"}, new float[]{channel1Mean}, null);
    }

    private void writeTable(File file,
                            String keyHeader,
                            String[] keys, float[] channel1Values, float[] channel2Values) {
        // The rows are ordered by key through argsort while the arrays stay unsorted. Keys and
        // value arrays are read at the same index, so they must have equal lengths.
        int[] sorted = ArraySorter.argsort(keys);
        DelimitedWriter writer = new DelimitedWriter(file);
        if (channel2Values == null) {
            writer.writeHeader(new String[] {keyHeader, CHANNEL_1_LABEL});
            for (int i : sorted)
                writer.writeLine(new String[] {keys[i], Float.toString(channel1Values[i])});
        }
        else {
            writer.writeHeader(new String[] {keyHeader, CHANNEL_1_LABEL, CHANNEL_2_LABEL});
            for (int i : sorted)
                writer.writeLine(new String[] {keys[i], Float.toString(channel1Values[i]), Float.toString(channel2Values[i])});
        }
        writer.close();
    }

    /**
     * Must follow a write of the means file. Only the first record is read, and the result has
     * length 2 when a Channel 2 column exists, otherwise length 1.
     */
    public double[] readChannelValues() {
        TextTableReader reader = new TextTableReader(getDpMeansFile());
        try {
            Map<String, String> record = reader.iterator().next();
            if (record.containsKey(CHANNEL_2_LABEL))
                return new double[] {TextUtil.toDouble(record.get(CHANNEL_1_LABEL)),
                                    TextUtil.toDouble(record.get(CHANNEL_2_LABEL))};
            else
                return new double[] {TextUtil.toDouble(record.get(CHANNEL_1_LABEL))};
        }
        finally {
            // Resets the reader even when reading the record throws.
            reader.reset();
        }
    }

    public Sample getChannel1SampleModel() {
        String channel1Sample = getChannel1SampleName();
        // Returns null when the descriptor names no channel 1 sample.
        return channel1Sample != null ? project.getModel().getSample(channel1Sample) : null;
    }

    public Sample getChannel2SampleModel() {
        String channel2Sample = getChannel2SampleName();
        return channel2Sample != null ? project.getModel().getSample(channel2Sample) : null;
    }

	public static boolean hasChannel2Sample(FileSpec sample) {
		// Checks only for null. hasChannel2 additionally treats an empty name as absent.
		return sample.fileMap.get(CHANNEL_2_SAMPLE_KEY) != null;
	}

    public boolean hasChannel2() {
        String channel2Sample = getChannel2SampleName();
        // An empty sample name counts as no channel 2.
        return channel2Sample != null
            && !"".equals(channel2Sample);
    }

    /**
     * Returns the sample model for the specified channel
     * @param channel1 true for channel 1, false for channel 2
     * @return the Sample for this channel on this array
     */
    public Sample getSampleModel(boolean channel1) {
        return channel1 ? getChannel1SampleModel() : getChannel2SampleModel();
    }

    public ChannelRef getChannel1() {
        return new ChannelRef(this, true);
    }

    /**
     * @return the ChannelRef reference to channel two, null if there is no channel two
     */
    public ChannelRef getChannel2() {
        // Uses the same rule as hasChannel2, so getChannels and getChannelKey agree on whether
        // channel 2 exists.
        if (hasChannel2())
            return new ChannelRef(this, false);
        else
            return null;
    }

    public List<ChannelRef> getChannels() {
        // Channel 1 is always first, and channel 2 is added only when it exists.
        List<ChannelRef> channels = new ArrayList<ChannelRef>(2);
        channels.add(getChannel1());
        ChannelRef channel2 = getChannel2();
        if (channel2 != null)
            channels.add(channel2);
        return channels;
    }

    public File getDpResultsFile() {
        return new File(folder.getPath(), DP_RESULTS_FILE);
    }

    public File getDpMeansFile() {
        return new File(folder.getPath(), DP_MEANS_FILE);
    }

    /**
     * @return true if this sample is associated with this array
     */
    public boolean isChannelSample(String sampleName) {
        // The comparison ignores case. A channel whose sample name is null never matches, because
        // equalsIgnoreCase(null) returns false.
        if (sampleName == null)
            return false;
        String channel2SampleName = getChannel2SampleName();
        String channel1SampleName = getChannel1SampleName();
        return sampleName.equalsIgnoreCase(channel2SampleName)
            || sampleName.equalsIgnoreCase(channel1SampleName);
    }

    public String getChannel2SampleName() {
        return rawValues.get(CHANNEL_2_SAMPLE_KEY);
    }

    public String getChannel1SampleName() {
        return rawValues.get(CHANNEL_1_SAMPLE_KEY);
    }

    /**
     * Create a unique key identifying the channel. Only add the channel indicator if there is channel 2.
     */
    public static String getChannelKey(Pair<ArrayStore, Boolean> reference) {
    	// A null flag gives the bare array name. For array "A1" with two channels, the keys are
    	// "A1.ch1" and "A1.ch2". With one channel, channel 1's key is just "A1".
    	if (reference.second == null)
    		return reference.first.arrayName;
    	if (reference.second) {
    		//channel 1 only has a channel suffix if there is channel 2
        	if (reference.first.hasChannel2())
        		return reference.first.arrayName + ".ch1";
        	else
        		return reference.first.arrayName;
    		
    	}
    	else //channel 2
    		return reference.first.arrayName + ".ch2";
	}

	public static List<String> getChannelKeys(List<Pair<ArrayStore, Boolean>> channels) {
		// Keeps the input order, one key per channel.
		List<String> result = new ArrayList<String>(channels.size());
		for (Pair<ArrayStore, Boolean> channel : channels) {
			result.add(getChannelKey(channel));	
		}
		return result;
	}
	
    public String[] getControlNames() {
        // The controls come from the array type resolved from the normalized options at
        // construction.
        return manufacturerArrayType.getControls();
    }
}
