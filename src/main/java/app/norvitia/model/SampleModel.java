/*
 * Keeps a project directory's samples, a table of per-sample column values, their enabled and
 * selected state, and the colors drawn for those values; column values and colors are saved to
 * files in that directory. Samples come from the column names of the binary values file, and
 * column values come from the delimited factors file. Those values live in factorValues, keyed
 * first by sample label and then by a column name listed in sampleNames. The numeric matrix is
 * loaded on demand, preferring the filtered file, and cached until cleared or refiltered. Table
 * selections arrive through selectionListener, replace visibleSamples and reach listeners as the
 * enabled selected columns.
 */
package app.norvitia.model;

import app.io.BinaryTableReader;
import app.io.BinaryTableWriter;
import app.io.TextTableReader;
import app.io.DelimitedWriter;
import app.io.TextMapFile;
import app.math.DoubleVector;
import app.math.datamatrix.DenseMatrix;
import app.math.datamatrix.Matrix;
import app.norvitia.ArrayStore;
import app.norvitia.Project;
import app.norvitia.settings.ProbeFilterSettings;
import app.ui.ColorLookup;
import app.util.AppException;
import app.util.ChangeListenerRegistry;
import app.util.MapUtils;
import app.util.Triple;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SampleModel implements ChangeListenerRegistry {

    private static final String VALUES_FILE = "sampleValues.bdd";
    private static final String FILTERED_VALUES_FILE = "filteredSampleValues.bdd";
    private static final String FACTORS_FILE = "sampleFactors.txt";
    private static final String FACTOR_COLORS_FILE = "factorColors.txt";

    /**
     * Ordered column names shown in the table and written after the sample column in the factors
     * file; getSampleCount and getSampleName index into this list.
     */
    private List<String> sampleNames;
    /**
     * Every Sample read from the values file by the last reloadSamples, in the file's column
     * order.
     */
    private List<Sample> samples;
    /**
     * The outer key is a sample label and the inner key a column name from sampleNames. Each inner
     * map made by getOrCreateFactorMap starts with an empty string for every column known at that
     * time.
     */
    private Map<String, Map<String, String>> factorValues;
    private File directory;
    private SampleTableModel tableModel;
    /**
     * Explicit enabled flags by sample label; a label with no entry counts as enabled.
     */
    private Map<String, Boolean> enabledMap;
    /**
     * Matrix of rows by Sample columns, filled lazily by getCachedMap and reset to null by clear
     * and saveFilteredValues.
     */
    private Matrix<String, Sample> cachedMatrix;
    private ColorStore colorStore;
    private List<ChangeListener> listeners;
    /**
     * Set by any enabled-flag change and cleared only when fireSampleChange has run.
     */
    private boolean dirty;
    private ChangeListener selectionListener;
    /**
     * The samples currently selected in the table; reloadSamples resets it to all loaded samples.
     */
    private List<Sample> visibleSamples;

    public static SampleModel getInstance() {
        return Project.getInstance().getModel();
    }

    public SampleModel(File directory) {
        this.directory = directory;
        sampleNames = new ArrayList<>();
        samples = new ArrayList<>();
        visibleSamples = new ArrayList<>();
        factorValues = new HashMap<>();
        enabledMap = new HashMap<>();
        tableModel = new SampleTableModel(this);
        // reloadSamples notifies tableModel, so tableModel must exist first. It also fills
        // samples, which importFactors needs because it skips rows for samples that were not
        // loaded when there are sample values.
        reloadSamples();
        // Factors are imported only when the factors file exists; otherwise the table starts with
        // no columns.
        if (getSampleFactorsFile().exists())
            importFactors(getSampleFactorsFile());
        // Built after the factors are imported; its constructor also creates the prefs folder when
        // needed.
        colorStore = new ColorStore();
        listeners = new ArrayList<>();
        // the event source carries the selected table rows, which become the visible samples
        this.selectionListener = new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                Object o = e.getSource();
                // Events whose source is not an int array are ignored; each index is a table row
                // resolved through tableModel.
                if (o instanceof int[]) {
                    visibleSamples.clear();
                    int[] indices = (int[])o;
                    for (int i : indices) {
                        Sample s = tableModel.getSample(i);
                        visibleSamples.add(s);
                    }
                    // Listeners receive only the enabled part of the new selection.
                    fireSampleChange();
                }

            }

        };
    }

    /**
     * Returns the labels of the selected samples, not the column names held in sampleNames.
     */
    public List<String> getSampleNames() {
        List<String> names = new ArrayList<>(visibleSamples.size());
        for (Sample s : visibleSamples) {
            names.add(s.getLabel());
        }
        return names;
    }

    public ChangeListener getChangeListener() {
        return selectionListener;
    }

    public void reloadSamples() {
        // Both lists are emptied first, so a missing values file leaves no samples at all.
        this.samples.clear();
        this.visibleSamples.clear();
        if (getSampleValuesFile().exists()) {
            Set<String> sampleColumns = knownSampleNames();
            BinaryTableReader t = new BinaryTableReader(getSampleValuesFile(), sampleColumns);
            for (String name : t.getColumnNames()) {
                Sample s = new Sample(this, name);
                this.samples.add(s);
                this.visibleSamples.add(s);
            }
            // Only the column names are taken from the reader before it is closed.
            t.close();
        }
        // The table is refreshed even when no values file exists.
        tableModel.fireTableDataChanged();
    }

    /**
     * The channel sample names of the project's arrays, which the sample columns are read as.
     */
    private static Set<String> knownSampleNames() {
        Set<String> names = new HashSet<>();
        for (ArrayStore array : Project.getInstance().getArrays()) {
            names.add(array.getChannel1SampleName());
            if (array.hasChannel2())
                names.add(array.getChannel2SampleName());
        }
        // Drops null, so an array without a name for a channel adds nothing.
        names.remove(null);
        return names;
    }

    /**
     * Writes the rows of the raw values file that pass the enabled filters to the filtered file.
     * With both filters off nothing is written, and a filtered file written earlier stays in
     * place.
     */
    public void writeFilteredValues() throws IOException {
        ProbeFilterSettings settings =  Project.getInstance().getSettings().getProbeFilters();
        boolean probeVariance = settings.getFilterProbes();
        boolean lowIntensity = settings.getFilterLowIntensity();
        if (!(probeVariance || lowIntensity))
            return;
        BinaryTableWriter t = null;
        try {
            // read values
            Triple<List<String>,List<String>,double[][]> data = Project.loadMatrixFrom(getSampleValuesFile());
            // write only the rows that pass the variance and low-intensity filters
            t = new BinaryTableWriter(getFilteredValuesFile(), data.second);
            List<String> names = data.first;
            double[][] values = data.third;
            double varianceThresh = settings.getProbeVariance();
            double minInt = settings.getLowIntensityThreshold();
            double minPercent = settings.getLowIntensityPercentage();
            for (int i = 0; i < names.size(); i++) {
                double[] row = values[i];
                if (probeVariance) {
                    // Variance filter: with a threshold of 0.1, a row of variance 0.05 is skipped
                    // and a row of 0.2 is kept.
                    DoubleVector v = new DoubleVector(values[i]);
                    if (v.variance < varianceThresh) {
                        continue;
                    }
                }
                if (lowIntensity) {
                    // Counts entries that are NaN or below minInt and drops the row when their
                    // percentage reaches minPercent. count is a double, so the fraction is kept:
                    // for 8 values with 3 low ones, 3 * 100 / 8 = 37.5, which a minPercent of 30
                    // drops and a minPercent of 40 keeps.
                    double count = 0;
                    for (int j = 0; j < row.length; j++)
                        if (Double.isNaN(row[j]) || row[j] < minInt)
                            count++;
                    if (count * 100 / row.length >= minPercent)
                        continue;
                }
                // A passing row is written under its own name, in the original row order. Its row
                // and name are then cleared from data, which is not read again.
                t.writeRow(names.get(i), row);
                values[i] = null;
                names.set(i, null);
            }
        } finally {
            // The writer is closed even when loading or writing fails.
            if (t != null)
                t.close();
        }
    }

    /**
     * Rebuilds the filtered file and reloads the cache, which then uses the filtered file when one
     * exists. An IOException is rethrown unchecked as AppException.
     */
    public void saveFilteredValues() {
        try {
            writeFilteredValues();
            // The cache must be dropped first, or getCachedMap would return the old matrix.
            cachedMatrix = null;
            getCachedMap();
        } catch (IOException e) {
            throw new AppException(e);
        }
    }

    /**
     * Adds a column name, and a name already present is ignored. Every sample already in
     * factorValues gets the value from initialValues under its label, or an empty string when it
     * has none, so each inner map covers the new column.
     */
    public void addSample(String sampleName, Map<String,String> initialValues) {
        if (sampleNames.contains(sampleName))
            return;
        sampleNames.add(sampleName);
        for (String factor : factorValues.keySet()) {
            String value = initialValues.get(factor);
            if (value == null)
                value = "";
            factorValues.get(factor).put(sampleName, value);
        }
        tableModel.fireTableStructureChanged();
    }

    public void addSampleName(String sampleName) {
        addSample(sampleName, Collections.<String,String>emptyMap());
    }

    /**
     * Removes the column from the list and from every sample's map. An unknown name changes no
     * data but still refreshes the table structure.
     */
    public void removeSample(String sampleName) {
        sampleNames.remove(sampleName);
        for (Map<String,String> factorMap : factorValues.values()) {
            factorMap.remove(sampleName);
        }
        tableModel.fireTableStructureChanged();
    }

    /**
     * Keeps the column at the same position and moves each sample's value to the new key. oldName
     * must be present: otherwise indexOf gives -1 and remove throws IndexOutOfBoundsException.
     */
    public void renameSample(String oldName, String newName) {
        int index = sampleNames.indexOf(oldName);
        sampleNames.remove(index);
        sampleNames.add(index, newName);
        for (Map<String,String> factorMap : factorValues.values()) {
            String value = factorMap.get(oldName);
            if (value != null) {
                factorMap.remove(oldName);
                factorMap.put(newName, value);
            }
        }
        // The offset of 2 puts entry 0 of sampleNames at table column 2.
        tableModel.fireTableCellUpdated(-1, index + 2);
    }

    public boolean containsSample(String name) {
        return sampleNames.contains(name);
    }

    /**
     * Counts column names, not samples.
     */
    public int getSampleCount() {
        return sampleNames.size();
    }

    public String getSampleName(int index) {
        return sampleNames.get(index);
    }


    /**
     * Counts all loaded samples, not only the selected ones in visibleSamples.
     */
    public int getVisibleCount() {
        return samples.size();
    }

    public Sample getVisibleSample(int index) {
        return samples.get(index);
    }

    /**
     * The new Sample is not added to samples; it shares this model's data only through its name.
     */
    public Sample createSample(String name) {
        return new Sample(this, name);
    }


    /**
     * Writes the factors file first and then the color file.
     */
    public void saveFactors() {
        writeSampleFactors();
        colorStore.save();
    }

    private void writeSampleFactors() {
        // The header is the sample column label followed by each column name. Each later line
        // holds a sample label from factorValues and then its value per column, with missing
        // values written empty. For columns Group and Dose and a sample A with Group x, the lines
        // are Sample, Group, Dose and then A, x, and an empty field. Sample lines follow HashMap
        // key order.
        DelimitedWriter w = new DelimitedWriter(getSampleFactorsFile());
        String[] line = new String[sampleNames.size() + 1];
        int i = 0;
        line[i++] = Sample.SAMPLE_COLUMN;
        for (String sample : sampleNames)
            line[i++] = sample;
        w.writeHeader(line);
        // Every slot is overwritten on each data line, so one array serves all lines.
        line = new String[sampleNames.size() + 1];
        for (String factor : factorValues.keySet()) {
            int j = 0;
            line[j++] = factor;
            for (String sample : sampleNames) {
                // The sample label goes first and the column second, matching the outer and inner
                // keys of factorValues.
                String value = getFactorValue(factor, sample);
                line[j++] = value != null ? value : "";
            }
            w.writeLine(line);
        }
        w.close();
    }

    /**
     * Deletes both values files and empties the samples, the selection and all listeners.
     * factorValues, sampleNames and the enabled flags stay, so column data survives a later
     * reload.
     */
    public void clear() {
        this.cachedMatrix = null;
        if (getSampleValuesFile().exists())
            getSampleValuesFile().delete();
        if (getFilteredValuesFile().exists())
            getFilteredValuesFile().delete();
        samples.clear();
        visibleSamples.clear();
        clearListeners();
        tableModel.fireTableDataChanged();
    }

    /**
     * Returns samples in the order of names, with null for any name that no loaded sample carries.
     */
    public List<Sample> getSamples(List<String> names) {
        Map<String,Sample> sampleMap = new HashMap<>();
        for (Sample sample : samples)
            sampleMap.put(sample.getLabel(), sample);
        List<Sample> selection = new ArrayList<>();
        for (String name : names) {
            selection.add(sampleMap.get(name));
        }
        return selection;
    }

    /**
     * The loaded sample of this name, or a new one when no such sample was loaded yet.
     */
    public Sample getSample(String name) {
        for (Sample sample : samples)
            if (sample.getLabel().equals(name))
                return sample;
        return createSample(name);
    }

    /**
     * Sets a factor from a map of sample name to value.
     */
    public void addComputedColumn(String factor, Map<String, String> values) {
        // Each key is a sample label; setFactorValue adds factor as a column once and stores the
        // value under that label's map.
        for (Map.Entry<String, String> entry : values.entrySet())
            setFactorValue(entry.getKey(), factor, entry.getValue());
        tableModel.fireTableStructureChanged();
    }

    public boolean hasSampleValues() {
        return getSampleValuesFile().exists();
    }

    public File getSampleValuesFile() {
        return new File(this.directory, VALUES_FILE);
    }

    private File getSampleFactorsFile() {
        return new File(this.directory, FACTORS_FILE);
    }

    /**
     * Creates the prefs subfolder on first use so the color file can be written there.
     */
    private File getFactorColorsFile() {
        File prefs = new File(this.directory, "prefs");
        if (!prefs.exists())
            prefs.mkdir();
        return new File(prefs, FACTOR_COLORS_FILE);
    }

    public File getFilteredValuesFile() {
        return new File(this.directory, FILTERED_VALUES_FILE);
    }

    /**
     * Restricted to the enabled samples within the current selection.
     */
    public Matrix<String, Sample> getSampleMap() {
        return getSampleMapFor(getEnabledSamples());
    }

    public Matrix<String, Sample> getSampleMapFor(List<Sample> samples) {
        // Columns are matched by Sample, whose equality uses the name, so Sample objects from any
        // source select the cached columns.
        return getCachedMap().selectColumnsByKeys(samples);
    }

    // prefers the filtered values file over the raw one
    private Matrix<String, Sample> getCachedMap() {
        if (cachedMatrix == null) {
            File fileToLoad = null;
            if (getFilteredValuesFile().exists()) {
                fileToLoad = getFilteredValuesFile();
            } else if (getSampleValuesFile().exists()) {
                fileToLoad = getSampleValuesFile();
            }
            // With neither file present nothing is cached and null is returned; the next call
            // tries again.
            if (fileToLoad != null) {
                cachedMatrix = readSampleMap(fileToLoad);
            }
        }
        return cachedMatrix;
    }

    public static void warmUp() {
        // do nothing
    }

    /**
     * Rows are the file's row names, and columns are new Sample objects made from the file's
     * column names.
     */
    private Matrix<String, Sample> readSampleMap(File file) {
        Triple<List<String>,List<String>,double[][]> data = Project.loadMatrixFrom(file);
        List<Sample> samples = new ArrayList<>(data.second.size());
        for (String name : data.second)
            samples.add(new Sample(this, name));
        return new DenseMatrix<>(data.first, samples, data.third);
    }


    /**
     * Reads a table with one row per sample and one column per factor. Each header other than the
     * sample column becomes a column name, and each row's values are stored trimmed under that
     * sample. The sample column is "Sample", or else "Sample Name" when the file has it and it is
     * not already a column name; with neither, an AppException is thrown.
     */
    public void importFactors(File sampleNamesFile) {
        TextTableReader r = null;
        try {
            r = new TextTableReader(sampleNamesFile);
            String sampleHeader = Sample.SAMPLE_COLUMN;
            if (!r.getHeaders().contains(sampleHeader)) {
                if (!sampleNames.contains("Sample Name") && r.getHeaders().contains("Sample Name")) {
                    sampleHeader = "Sample Name";
                } else {
                    throw new AppException("File " + sampleNamesFile.getPath() + " doesn't contain a column named " + Sample.SAMPLE_COLUMN);
                }
            }
            for (String name : r.getHeaders()) {
                // Null and empty headers and the sample column itself are not added.
                if (name == null || "".equals(name) || sampleHeader.equals(name))
                    continue;
                addSampleName(name);
            }
            for (Map<String,String> line : r) {
                String name = line.get(sampleHeader);
                if (name == null || "".equals(name))
                    continue;
                Sample s = new Sample(this, name);
                // Sample equality uses only the name, so this fresh instance matches the one
                // loaded by reloadSamples. Rows naming a sample absent from the values file, or
                // from the project's arrays while it has none (a reset project), are dropped.
                if (hasSampleValues() ? !samples.contains(s) : !knownSampleNames().contains(name))
                    continue;
                Map<String,String> factorMap = MapUtils.getOrCreateMap(factorValues, name);
                // Walks every known column name, including those from earlier imports, and stores
                // only values the row returns as non-null.
                for (int i = 0; i < getSampleCount(); i++) {
                    String factor = getSampleName(i);
                    String value = line.get(factor);
                    if (value != null)
                        factorMap.put(factor, value.trim());
                }
            }
            tableModel.fireTableStructureChanged();
        } finally {
            // reset is called in every case, including when the header check throws.
            if (r != null)
                r.reset();
        }
    }

    /**
     * Creates the map for an unknown sample label, pre-filled with an empty string for each
     * current column, so reading a value for a new label adds an entry to factorValues.
     */
    private Map<String,String> getOrCreateFactorMap(String factor) {
        Map<String,String> factorMap = factorValues.get(factor);
        if (factorMap == null) {
            factorMap = new HashMap<>();
            for (String sample : sampleNames)
                factorMap.put(sample, "");
            factorValues.put(factor, factorMap);

        }
        return factorMap;
    }

    /**
     * The first argument is the outer key. An unknown first argument creates its map as a side
     * effect, and a column missing from that map gives null.
     */
    public String getFactorValue(String factor, String sample) {
        Map<String,String> factorMap = getOrCreateFactorMap(factor);
        return factorMap.get(sample);
    }


    void putFactorValue(String factor, String sample, String value) {
        getOrCreateFactorMap(factor).put(sample, value);
    }

    /**
     * Adds the second argument to the column names when it is new, then stores the value in the
     * first argument's map.
     */
    public void setFactorValue(String factor, String sample, String value) {
        addSampleName(sample);
        putFactorValue(factor, sample, value);
    }

    /**
     * Returns the stored map itself, so changes made through it are seen by the model.
     */
    public Map<String, String> getFactorMap(String label) {
        return getOrCreateFactorMap(label);
    }

    boolean isEnabled(String name) {
        Boolean value = enabledMap.get(name);
        if (value == null)
            return true;
        return value;
    }

    void setEnabled(String name, boolean enabled) {
        enabledMap.put(name, enabled);
        dirty = true;
    }

    /**
     * Only samples loaded from the values file are disabled; other labels keep the default.
     */
    void disableAll() {
        for (Sample s : samples) {
            enabledMap.put(s.getLabel(), false);
        }
        dirty = true;
    }

    /**
     * Filters visibleSamples, so an enabled sample outside the current selection is never
     * returned.
     */
    public List<Sample> getEnabledSamples() {
        List<Sample> enabled = new ArrayList<>();
        for (Sample s : visibleSamples)
            if (s.isEnabled())
                enabled.add(s);
        return enabled;
    }

    public SampleTableModel getTableModel() {
        return tableModel;
    }

    public ColorLookup getColorLookup() {
        return colorStore;
    }

    /**
     * Collects the distinct non-empty values stored under one column across every sample, in
     * HashSet order.
     */
    private Set<String> getFactorValues(String factorLabel) {
        Set<String> values = new HashSet<>();
        for (Map<String,String> factorMap : factorValues.values()) {
            String value = factorMap.get(factorLabel);
            if (value != null && !value.equals(""))
                values.add(value);
        }
        return values;
    }

    /**
     * Replaces the whole color map for one column; saveFactors writes it out.
     */
    public void setFactorColors(String label, Map<String,Color> colorMap) {
        colorStore.colorMap.put(label, colorMap);
    }

    @Override
    public void addListener(ChangeListener listener) {
        listeners .add(listener);
    }

    @Override
    public void removeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    private void clearListeners() {
        listeners.clear();
    }

    /**
     * Builds a new column selection for each listener from cachedMatrix as currently held, without
     * loading it, so a call that fills the cache must come first. dirty is cleared even when there
     * are no listeners.
     */
    public void fireSampleChange() {
        List<Sample> enabled = new ArrayList<>();
        for (Sample s : visibleSamples)
            if (s.isEnabled())
                enabled.add(s);
        for (ChangeListener l : listeners) {
            ChangeEvent e = new ChangeEvent(cachedMatrix.selectColumnsByKeys(enabled));
            l.stateChanged(e);
        }
        dirty = false;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Makes sure each value of each column has a color before returning the live map.
     */
    public Map<String,Map<String,Color>> getFactorColors() {
        for (String f : sampleNames) {
            for (String v : getFactorValues(f)) {
                colorStore.lookup(f, v);
            }
        }
        return colorStore.colorMap;
    }

    public boolean hasSample(String id) {
        return sampleNames.indexOf(id) >= 0;
    }

    /**
     * Gives each column value a color, seeded from the color file and extended as values are
     * looked up.
     */
    private class ColorStore implements ColorLookup {

        /**
         * Column name to value to color; setFactorColors writes into it and getFactorColors
         * returns it.
         */
        Map<String,Map<String,Color>> colorMap;

        public ColorStore() {
            File file = getFactorColorsFile();
            if (file.exists()) {
                // Colors are stored as integer RGB values and turned back into Color objects.
                Map<String, Map<String, Integer>> raw = MapUtils.asRaw(TextMapFile.readFile(file));
                this.colorMap = fromRgbMap(raw);
            } else {
                colorMap = new HashMap<>();
            }
        }

        @Override
        public Color lookup(String factor, String value) {
            // Null and empty values are drawn white and get no entry.
            if (value == null || value.equals(""))
                return Color.WHITE;
            Map<String,Color> factorColors = colorMap.get(factor);
            if (factorColors == null) {
                // The first lookup for a column colors all of its current values at once.
                factorColors = createColorMap(getFactorValues(factor));
                colorMap.put(factor, factorColors);
            }
            Color color = factorColors.get(value);
            if (color == null) {
                // A value added later gets a random hue, a saturation from 0.5 up to 1 and full
                // brightness.
                color = Color.getHSBColor((float)Math.random(), (float)(.5 + Math.random() / 2), 1f);
                factorColors.put(value, color);
            }
            return color;
        }

        /**
         * Sorts the values and spreads hues evenly from a random start. For 4 values and a start
         * of 0.3, the hues are 0.3, 0.55, 0.8 and 1.05, and the last acts as 0.05 because
         * getHSBColor uses only the fractional part. An empty set gives an empty map.
         */
        private Map<String,Color> createColorMap(Set<String> values) {
            List<String> list = new ArrayList<>(values);
            Collections.sort(list);
            Map<String,Color> newMap = new HashMap<>();
            float offset = (float)Math.random();
            for (int i = 0; i < list.size(); i++) {
                float hue = offset + (float)i / list.size();
                newMap.put(list.get(i), Color.getHSBColor(hue, 1, 1));
            }
            return newMap;
        }

        private void save() {
            // Overwrites the color file with the current map.
            TextMapFile.writeFile(getFactorColorsFile(), toRgbMap());
        }

        private Map<String,Map<String,Integer>> toRgbMap() {
            Map<String,Map<String,Integer>> persistedMap = new HashMap<>();
            for (String f : colorMap.keySet()) {
                Map<String,Color> values = colorMap.get(f);
                Map<String,Integer> rgbValues = new HashMap<>();
                for (String v : values.keySet()) {
                    rgbValues.put(v, values.get(v).getRGB());
                }
                persistedMap.put(f, rgbValues);
            }
            return persistedMap;
        }

        private Map<String,Map<String,Color>> fromRgbMap(Map<String,Map<String,Integer>> raw) {
            Map<String,Map<String,Color>> map = new HashMap<>();
            for (String key : raw.keySet()) {
                Map<String,Integer> inValues = raw.get(key);
                Map<String,Color> outValues = new HashMap<>();
                for (String v : inValues.keySet()) {
                    // The int from getRGB is read back by Color(int) as red, green and blue,
                    // giving an opaque color.
                    outValues.put(v, new Color(inValues.get(v)));
                }
                map.put(key, outValues);
            }
            return map;
        }

    }

}
