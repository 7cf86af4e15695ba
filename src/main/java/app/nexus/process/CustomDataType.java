/*
 * Reads one custom data type's column settings from a name-to-value map and answers questions
 * about them. Empty values count as absent. The constructor rejects maps that describe no probe
 * location. The match methods test whether the named location columns appear in a given set of
 * names.
 */
package app.nexus.process;

import app.util.AppException;

import java.util.Map;
import java.util.Set;

public class CustomDataType {
    private final Map<String, String> columns;

    public CustomDataType(Map<String, String> columns) {
        this.columns = columns;
        validate();
    }

    public String getDataType() {
        return getValue("Data Type");
    }

    public String getProbe() {
        return getValue("Probe");
    }

    public String getFullLocation() {
        return getValue("Full Location");
    }

    public String getChromosome() {
        return getValue("Chromosome");
    }

    public String getBpStart() {
        return getValue("BP Start");
    }

    public String getBpEnd() {
        return getValue("BP End");
    }

    public String getLogRatio() {
        // When the Structure is Multiple and no LogRatio entry is set, this falls back to the
        // literal name "LogRatio".
        String s = getValue("LogRatio");
        if (s == null && "Multiple".equals(columns.get("Structure"))) {
            return "LogRatio";
        }
        return s;
    }

    /**
     * Because && binds tighter than ||, this is true with Full Location alone, or with all of
     * Chromosome, BP Start and BP End.
     */
    public boolean hasLocation() {
        return getFullLocation() != null
            || getChromosome() != null
            && getBpStart() != null
            && getBpEnd() != null;
    }

    public String getFlag() {
        return getValue("Flag");
    }

    public String getBAlleleFreq() {
        return getValue("B Allele Freq");
    }

    public String getHeaderStarts() {
        return getValue("Header Starts");
    }

    /**
     * A null or empty value both become null, so callers only need to check for null.
     */
    private String getValue(String key) {
        String value = columns.get(key);
        if (value != null && value.length() != 0)
            return value;
        return null;
    }

    private boolean isMissing(String key) {
        return columns.get(key) == null || columns.get(key).length() == 0;
    }

    private boolean isPresent(String key) {
        return !isMissing(key);
    }

    private void validate() {
        // The check passes when Full Location is set, when Probe is set, or when both BP Start and
        // BP End are set; Chromosome is not examined here.
        if (isMissing("Full Location")
                && (isMissing("BP Start") || isMissing("BP End"))
                && isMissing("Probe")) {
            throw new AppException("Custom data type has no valid probe location description\n"
                    + "in customdatatypes.txt.  It needs Probe or Full Location\n"
                    + "or all three of Chromosome, BP Start, and BP End");
        }
    }

    public boolean hasSampleColumn() {
        // A Multiple structure counts as having a sample column even when no Sample Column entry
        // is set.
        return "Multiple".equals(columns.get("Structure")) || isPresent("Sample Column");
    }

    public boolean matchesFullLocation(Set<String> locations) {
        return isPresent("Full Location")
            && locations.contains(getFullLocation());
    }

    public boolean matchesChromosomeBp(Set<String> locations) {
        // All three columns must be set and every one of their values must be in the set; a single
        // miss returns false.
        return isPresent("Chromosome") && locations.contains(getChromosome())
            && isPresent("BP Start") && locations.contains(getBpStart())
            && isPresent("BP End") && locations.contains(getBpEnd());
    }

    public boolean matchesProbe(Set<String> locations) {
        return isPresent("Probe")
            && locations.contains(getProbe());
    }
}
