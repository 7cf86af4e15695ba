/*
 * Imports a tab-separated table of regulated features into a directory of its own, or reopens one
 * kept there. The features are held in a RegulationIndex, while the chosen directions and the
 * description live in a properties descriptor. Both constructors fill the index through readData;
 * the import constructor copies the file and writes the descriptor only once rows were kept.
 * Counts and p-values ask the index with the current up and down flags, and saveDescriptor must be
 * called to persist any flag change. The warnings flag marks an existing directory, an empty
 * import, or an unreadable descriptor or data file.
 */
package nexus.externaldata;

import app.io.DataDirectory;
import app.math.ContingencyTests;
import app.util.AppException;
import genome.valregs.RegionMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.Properties;

/**
 * One external data set: a table of features (genes or miRNAs) marked up- or down-regulated,
 * kept in its own directory with a descriptor. The user picks which directions count (up, down or
 * both); the counts and p-values use the picked directions only.
 */
public class ExternalDataSet {

    /**
     * File names inside the set's directory. The import copies the source file to DATA_FILE
     * whatever its original name was.
     */
    public static final String DESCRIPTOR_FILE = "descriptor.txt";
    public static final String DATA_FILE = "data.txt";
    /**
     * Header names that readData looks for, matched case-insensitively after trimming; the key
     * column name comes from the caller instead.
     */
    public static final String REGULATION_COLUMN = "regulation";
    public static final String UP_VALUE_COLUMN = "up value";
    public static final String DOWN_VALUE_COLUMN = "down value";

    /**
     * Property keys of the descriptor; up and down hold the "true" or "false" that saveDescriptor
     * writes.
     */
    private static final String DESCRIPTION_KEY = "description";
    private static final String UP_KEY = "up";
    private static final String DOWN_KEY = "down";

    /**
     * Not final because setDirectoryPath repoints it at the renamed directory.
     */
    private File directory;
    private String description;
    private boolean upSelected;
    private boolean downSelected;
    private final String keyColumn;
    /**
     * Known feature names; rows with other keys are dropped on reading, and when this is null
     * every non-empty key is kept.
     */
    private final RegionMap<String> symbols;
    private final RegulationIndex index = new RegulationIndex();
    /**
     * Set only by the constructors; nothing clears it afterwards.
     */
    private boolean warnings;

    /**
     * Imports dataFile as a new data set in a directory of its own under dataRoot, named after
     * the file without its extension. If that directory exists already, or the file holds no
     * feature known to symbols, the set is flagged with warnings and nothing is kept.
     */
    public ExternalDataSet(String dataRoot, File dataFile, String keyColumn, RegionMap<String> symbols) {
        this.keyColumn = keyColumn;
        this.symbols = symbols;
        String name = dataFile.getName();
        // Strips only the last extension, and only when the dot is not the first character, so
        // "up.genes.txt" becomes "up.genes" and ".hidden" stays ".hidden".
        int dot = name.lastIndexOf('.');
        if (dot > 0)
            name = name.substring(0, dot);
        this.directory = new File(dataRoot, name);
        // A freshly imported set starts with both directions picked, whereas a reopened set
        // without a descriptor defaults to neither.
        this.upSelected = true;
        this.downSelected = true;
        // An existing directory means a set of this name is already kept, so the constructor stops
        // before reading and leaves that set's files untouched.
        if (directory.exists()) {
            warnings = true;
            return;
        }
        try {
            readData(dataFile);
        } catch (IOException e) {
            throw new AppException(e, "Could not read " + dataFile.getPath());
        }
        // Only rows whose key is among the known symbols reach the index, so zero entries means
        // nothing to keep, and no directory is created.
        if (index.size() == 0) {
            warnings = true;
            return;
        }
        if (!directory.mkdirs())
            throw new AppException("Could not create " + directory.getPath());
        try {
            Files.copy(dataFile.toPath(), new File(directory, DATA_FILE).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new AppException(e, "Could not copy " + dataFile.getPath());
        }
        // The descriptor written here has a null description, so only the up and down keys are
        // stored.
        saveDescriptor();
    }

    /**
     * Opens the data set kept in directory.
     */
    public ExternalDataSet(DataDirectory directory, String keyColumn, RegionMap<String> symbols) {
        this.keyColumn = keyColumn;
        this.symbols = symbols;
        this.directory = directory.getFile();
        Properties descriptor = new Properties();
        File descriptorFile = new File(this.directory, DESCRIPTOR_FILE);
        // A missing descriptor is not a warning: the properties stay empty, the description
        // becomes null and both directions default to false.
        if (descriptorFile.exists()) {
            InputStream in = null;
            try {
                in = new FileInputStream(descriptorFile);
                descriptor.load(in);
            } catch (IOException e) {
                // A descriptor that fails to load only raises the warnings flag; reading the data
                // still goes ahead.
                warnings = true;
            } finally {
                close(in);
            }
        }
        this.description = descriptor.getProperty(DESCRIPTION_KEY);
        this.upSelected = Boolean.parseBoolean(descriptor.getProperty(UP_KEY, "false"));
        this.downSelected = Boolean.parseBoolean(descriptor.getProperty(DOWN_KEY, "false"));
        try {
            // Missing or unreadable data, including a header without the key or regulation column,
            // sets warnings instead of throwing and leaves the index empty or partly filled.
            readData(new File(this.directory, DATA_FILE));
        } catch (IOException e) {
            warnings = true;
        }
    }

    /**
     * Reads a tab-separated table whose header names the key column, the regulation column and
     * optionally the up and down value columns (any case). Rows whose key is not among the known
     * symbols are skipped; rows naming the same key again add to its entry.
     */
    private void readData(File file) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            // An empty file adds no entries and raises no exception.
            String line = reader.readLine();
            if (line == null)
                return;
            // The limit -1 keeps trailing empty fields, so column positions stay aligned even when
            // the last cells are blank.
            String[] header = line.split("\t", -1);
            int keyIndex = indexOf(header, keyColumn);
            int regulationIndex = indexOf(header, REGULATION_COLUMN);
            int upIndex = indexOf(header, UP_VALUE_COLUMN);
            int downIndex = indexOf(header, DOWN_VALUE_COLUMN);
            if (keyIndex < 0 || regulationIndex < 0)
                throw new IOException("Expected columns " + keyColumn + " and " + REGULATION_COLUMN + " in " + file.getName());
            Set<String> known = symbols == null ? null : symbols.getRegionSet();
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t", -1);
                // Rows too short to hold both required columns are skipped silently; optional
                // value columns missing from a row become null through field.
                if (fields.length <= Math.max(keyIndex, regulationIndex))
                    continue;
                String key = fields[keyIndex].trim();
                if (key.isEmpty() || (known != null && !known.contains(key)))
                    continue;
                // Regulation text is trimmed and lower-cased before GeneRegulation sees it, so
                // "UP" and "up" read the same.
                String regulation = fields[regulationIndex].trim().toLowerCase();
                String up = field(fields, upIndex);
                String down = field(fields, downIndex);
                // A repeated key goes to addRegulation on the existing entry, so the index holds
                // each key once.
                GeneRegulation entry = index.get(key);
                if (entry == null) {
                    index.add(new GeneRegulation(key, regulation, up, down));
                } else {
                    entry.addRegulation(regulation, up, down);
                }
            }
        } finally {
            reader.close();
        }
    }

    private static int indexOf(String[] header, String column) {
        for (int i = 0; i < header.length; i++) {
            if (header[i].trim().equalsIgnoreCase(column))
                return i;
        }
        return -1;
    }

    /**
     * Returns null both for an absent column (index -1) and for a blank cell, so callers cannot
     * tell the two apart.
     */
    private static String field(String[] fields, int index) {
        if (index < 0 || index >= fields.length)
            return null;
        String value = fields[index].trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * Used only in finally blocks here, after the stream's work is done, so a failure on closing
     * is ignored.
     */
    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }

    /**
     * Writes description and the picked directions into the set's directory.
     */
    public void saveDescriptor() {
        // Each save replaces the whole descriptor file; a null description is left out and reads
        // back as null on reopening.
        Properties descriptor = new Properties();
        if (description != null)
            descriptor.setProperty(DESCRIPTION_KEY, description);
        descriptor.setProperty(UP_KEY, Boolean.toString(upSelected));
        descriptor.setProperty(DOWN_KEY, Boolean.toString(downSelected));
        OutputStream out = null;
        try {
            out = new FileOutputStream(new File(directory, DESCRIPTOR_FILE));
            descriptor.store(out, null);
        } catch (IOException e) {
            throw new AppException(e, "Could not save the descriptor of " + getDirectoryPath());
        } finally {
            close(out);
        }
    }

    /**
     * True when reading the set went wrong or found nothing to keep.
     */
    public boolean hasWarningsFlag() {
        return warnings;
    }

    /**
     * Deletes the set's directory with its files.
     */
    public void deleteDirectory() {
        // File.delete removes a directory only once it is empty, so the files inside are deleted
        // first.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File f : files)
                f.delete();
        }
        directory.delete();
    }

    /**
     * The name of the set, which is the name of its directory.
     */
    public String getDirectoryPath() {
        return directory.getName();
    }

    /**
     * Renames the set and its directory.
     */
    public void setDirectoryPath(String name) {
        // The new directory sits beside the old one, under the same parent.
        File renamed = new File(directory.getParentFile(), name);
        if (!renamed.equals(directory)) {
            // When the directory does not exist yet, the field is repointed without any file
            // operation.
            if (directory.exists() && !directory.renameTo(renamed))
                throw new AppException("Could not rename " + directory.getName() + " to " + name);
            directory = renamed;
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isUpSelected() {
        return upSelected;
    }

    public void setUpSelected(boolean upSelected) {
        this.upSelected = upSelected;
    }

    public boolean isDownSelected() {
        return downSelected;
    }

    public void setDownSelected(boolean downSelected) {
        this.downSelected = downSelected;
    }

    /**
     * A set takes part in the analyses when at least one direction is picked.
     */
    public boolean isSelected() {
        return upSelected || downSelected;
    }

    /**
     * The number of features in the set.
     */
    public int getSize() {
        return index.size();
    }

    public int getUpCount() {
        return index.count(true, false);
    }

    public int getDownCount() {
        return index.count(false, true);
    }

    /**
     * The entry of one feature, or null when the set does not name it.
     */
    public GeneRegulation getEntry(String name) {
        return index.get(name);
    }

    /**
     * The names of all features in the set.
     */
    public Set<String> getGeneSymbols() {
        return index.namesFor(true, true);
    }

    /**
     * How many of names the set marks in a picked direction.
     */
    public int countMatches(Set<String> names) {
        return index.countMatching(names, upSelected, downSelected);
    }

    /**
     * The chance of names (drawn from total features) holding at least as many features marked
     * in a picked direction as they do, when the marked ones fall at random (hypergeometric upper
     * tail). 1 when no direction is picked.
     */
    public double getPValue(Set<String> names, int total) {
        // marked is the number of features in the picked directions and matches is how many of
        // names are among them. For example, total 20000, 200 names, 500 marked and 15 matches
        // give the chance that a random 200 hold 15 or more marked features.
        int marked = index.count(upSelected, downSelected);
        int matches = countMatches(names);
        // With no marked features or no names there is nothing to test, so the result is 1;
        // Math.min below keeps rounding from going past 1.
        if (marked == 0 || names.isEmpty())
            return 1.0;
        return Math.min(1.0, ContingencyTests.hypergeometricTail(total, names.size(), marked, matches));
    }

    @Override
    public String toString() {
        return getDirectoryPath();
    }
}
