package app.bratetix.data;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Common infrastructure of data sets as needed from different program windows.
 */
public abstract class Dataset {
    
    /**
     * Name of data set.
     */
    private String name = null;
    
    /**
     * Gets name of data set.
     * @return may be null
     */
    public String getName() {
        return name;
    }
    
    /**
     * Sets name this data set or marks it as unnamed.
     * @param name may be null
     */
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * The column which denotes the censoring.
     *
     * @return column name
     */
    public abstract String getCensorColumn();
    
    /**
     * Returns the samples.
     *
     * @return set of samples
     */
    public abstract Set<String> getSampleNames();
    
    /**
     * Returns the headers.
     *
     * @return header names
     */
    public abstract String[] getHeaders();
    
    /**
     * Returns a list of names.
     *
     * @return list of names
     */
    public abstract List<String> getFactorNames();
    
    /**
     * Returns samples and values for a given factor.
     *
     * @param factor is the factor to search for
     * @return map of values
     */
    public abstract Map<String, String> getFactorValues(String factor);
    
    /**
     * Returns whether or not a factor exists in this dataset.
     *
     * @param factor is the factor to search for
     */
    public abstract boolean hasColumn(String factor);
    
    /**
     * Returns samples grouped by value.
     *
     * @param mergeUnresolved whether unresolved samples get merged
     * @return samples by group
     */
    public abstract Map<String, List<String>> getSamplesByGroup(boolean mergeUnresolved);
    
    /**
     * @param keys keys to get colors for
     * @return colors by key
     */
    public abstract Map<String, Color> getColors(Set<String> keys);
    
    /**
     * @return title of data set
     */
    public abstract String getTitle();

    /**
     * Retrieves a value of a given factor (column) in the data for a particular
     * sample.
     *
     * @param sample is the sample for which a value is to be retrieved
     * @param factor is the factor on which the sample is classified
     */
    public abstract String lookup(String sample, String factor);

    /**
     * Returns whether or not a given sample is alive
     *
     * @param name sample name
     * @return null if the status is unknown
     */
    public Boolean statusOf(String name) {
        // Null when the censor column value is absent or not a recognised status word.
        return parseStatus(lookup(name, getCensorColumn()));
    }

    /**
     * Parses a vital status.
     *
     * @param value status text
     * @return true for alive or censored, false for dead or relapse, else null
     */
    public static Boolean parseStatus(String value) {
        // Matching ignores case, so "ALIVE" gives true and "deceased" gives false. A null value
        // matches nothing and yields null.
        if ("Alive".equalsIgnoreCase(value)
                || "Living".equalsIgnoreCase(value)
                || "Censored".equalsIgnoreCase(value)) {
            return true;
        } else if ("Dead".equalsIgnoreCase(value)
                || "DECEASED".equalsIgnoreCase(value)
                || "Relapse".equalsIgnoreCase(value)) {
            return false;
        }
        return null;
    }

    /**
     * Returns all samples that have no vital status
     *
     * @return list of names
     */
    public List<String> getUnclassifiedNames() {
        List<String> result = new ArrayList<String>();
        // The result keeps the order of getFactorNames, and each of those names is looked up as a
        // sample.
        for (String sample : getFactorNames()) {
            // Unknown or unrecognised status text counts as unclassified.
            if (statusOf(sample) == null) {
                result.add(sample);
            }
        }
        return result;
    }
}
