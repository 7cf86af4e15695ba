/*
 * Holds per-sample quality-control and copy-number summary values. The constructor fills it from a
 * map of metric names to text values, and toMap writes it back to such a map. Chip-summary entries
 * are wrapped in ChipSummaryValue objects kept in an array in step with CHIP_SUMMARY_FIELDS. Owner
 * and database id go into a separate extras map. Copy-number counts and the two genome percentages
 * are not read from the map; setCopyNumberData computes them from region maps, using the sample's
 * sex and the genome length of the current BuildSource instance.
 */
package nexus.data;

import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionMap;
import genome.model.ChromosomeInfo;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.Sex;
import app.util.ChipSummaryValue;
import app.util.MapUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SampleQcMetrics implements Serializable{

    private static final long serialVersionUID = 71617752717177L;
    public static final String DISCARDED_PERCENT = "Discarded %";
    public static final String QUALITY = "Quality";
    public static final String ONE_COPY_GAIN = "One copy gain";
    public static final String TWO_OR_MORE_COPY_GAIN = "Two or more copy gain";
    public static final String ONE_COPY_LOSS = "One copy loss";
    public static final String TWO_COPY_LOSS = "Two copy loss";
    public static final String TOTAL_CN_ABERRATIONS = "Total CN aberrations";
    public static final String LOH = "LOH";
    public static final String LOH_PERCENT = "% LOH";
    public static final String PLOIDY = "Ploidy";
    public static final String CONTAMINATION_PERCENT = "Contamination %";
    public static final String OWNER = "Owner";
    public static final String DATABASE_SAMPLE_ID = "Database Sample Id";
    public static final String MANUALLY_ALTERED = "Manually Altered";

    public static final String POINT_MUTATIONS = "Point Mutations";
    public static final String INSERTIONS = "Insertions";
    public static final String DELETIONS = "Deletions";
    public static final String INVERSIONS = "Inversions";
    public static final String SEQ_VARIANTS = "Seq. Variants";


    public static final String TOTAL_READS = "Total reads";
    public static final String MAPPED_READS = "Mapped reads";
    public static final String USABLE_READS = "Usable reads";
    public static final String USABLE_PERCENT = "% Usable";
    public static final String MAPPED_PERCENT = "% Mapped";
    public static final String MITOCHONDRIAL_READS = "Mitochondrial reads";

    public static final String MT_DNA_LOAD_PERCENT = "Mt DNA load %";

    /**
     * Key names used to read in chip summary items.
     */
    public static final String OS_PLOIDY = "OS-Ploidy";
    public static final String OS_PERCENT_TUMOR = "OS-Percent Tumor";
    public static final String OS_MAPD = "OS-MAPD";
    public static final String OS_ND_RAW_SNP_QC = "OS-ndRawSNPQC";
    public static final String OS_ND_WAVINESS_SD = "OS-ndWavinessSd";
    public static final String OS_ND_SNP_QC = "OS-ndSNPQC";
    public static final String OS_CEL_PAIR_CHECK_STATUS = "OS-CelPairCheck Status";
    public static final String OS_NDW_SD = "OS-ndwSD";
    public static final String OS_ABERR_CELLS = "OS-% Aberr. Cells";
    public static final String OS_LOW_DIPLOID_FLAG = "OS-Low Diploid Flag";
    public static final String OS_Y_GENDER_CALL = "OS-Y gender call";
    public static final String OS_ND_COUNT = "OS-ndCount";

    public static final String GENOME_CHANGED_PERCENT = "% Genome Changed";


    /**
     * Flag keys are written by toMap only when the flag is true, so an absent key reads back as
     * false.
     */
    private static final String GI_CHANGED = "giChanged";
    private static final String DR_CHANGED = "drChanged";


    private Float discardedPercent;

    private static final String SYS_DROPPED_KEY = "Sys_dropped";
    private Float sysDropped;

    private Float quality;
    /**
     * Apart from loh, these counts are never read from the metrics map; they stay null until
     * setCopyNumberData runs, and reset sets them back to null.
     */
    private Integer oneCopyGain;
    private Integer twoOrMoreCopyGain;
    private Integer oneCopyLoss;
    private Integer twoCopyLoss;
    private Integer totalCnAberrations;
    private Integer loh;

    // Sample level copy number counts
    private Integer oneCopyCount;
    private Integer twoCopyCount;
    private Integer threeCopyCount;
    private Integer fourCopyCount;
    private Integer fiveCopyCount;

    /**
     * Percent of reference bases inside LOH regions with value 1, computed from the loh region
     * map; chrX is left out for male samples.
     */
    private Float genomeChangedPercent;

    private Float ploidy;
    private Float contaminationPercent;
    /**
     * Derived from the cnLoss map's region lengths rather than from the loh map, as a percent of
     * the build's genome length.
     */
    private Float lohPercent;

    /**
     * Both flags are cleared whenever setCopyNumberData recomputes the copy-number metrics.
     */
    private boolean giChanged;
    private boolean drChanged;
    private boolean manuallyAltered;


    /**
     * Stays null unless the metrics held a total read count or setReadCounts was called; toMap
     * then omits all four read keys.
     */
    private CountPercentages readStats;


    /**
     * Only used for its sex, which decides whether chrX is excluded from the LOH genome
     * percentage.
     */
    private Sample sample;
    /*
    * This includes extra values like database Id and owner.
    * A missing value will appear as a null Map element
    */
    private Map<String, Object> extras;

    /**
     * Keys kept with the metrics that are never shown as columns.
     */
    static public final String[] HIDDEN_KEYS = {SYS_DROPPED_KEY};

    /**
     * Unlike HIDDEN_KEYS, these are part of ALL_KEYS.
     */
    static public final String[] QC_KEYS = {DISCARDED_PERCENT, QUALITY, PLOIDY, CONTAMINATION_PERCENT, MANUALLY_ALTERED, TOTAL_READS, MAPPED_READS, MAPPED_PERCENT, USABLE_READS, MT_DNA_LOAD_PERCENT};

    public static final String[] CN_ABERRATION_NAMES = { TOTAL_CN_ABERRATIONS, ONE_COPY_GAIN, ONE_COPY_LOSS, TWO_OR_MORE_COPY_GAIN, TWO_COPY_LOSS, LOH, LOH_PERCENT, GENOME_CHANGED_PERCENT, POINT_MUTATIONS, INSERTIONS, DELETIONS, INVERSIONS, SEQ_VARIANTS};

    public static class ChipSummaryField {
        public final String key;
        public final String label;
        /**
         * Passed to ChipSummaryValue to pick how the raw text is interpreted; the two-argument
         * constructor defaults to Float and required.
         */
        public final Class valueType;
        public final boolean required;

        public ChipSummaryField(String key, String label) {
            this(key, label, Float.class, true);
        }

        public ChipSummaryField(String key, String label, Class valueType, boolean required) {
            this.key = key;
            this.label = label;
            this.valueType = valueType;
            this.required = required;
        }
    }

    /**
     * The array order fixes the index used by chipSummaryValues and by getChipSummaryValue and
     * getChipSummaryString, so reordering entries changes what each index means. The first string
     * of each entry is the external key (see findLabel); the label is the map and column key.
     */
    public static final ChipSummaryField[] CHIP_SUMMARY_FIELDS = {
            new ChipSummaryField("affymetrix-chipsummary-MAPD", OS_MAPD),
            new ChipSummaryField("affymetrix-chipsummary-nd-snp-qc", OS_ND_SNP_QC),
            new ChipSummaryField("affymetrix-chipsummary-cel-pair-check-status", OS_CEL_PAIR_CHECK_STATUS, String.class, true),
            new ChipSummaryField("affymetrix-chipsummary-nd-waviness-sd", OS_ND_WAVINESS_SD),
            new ChipSummaryField("affymetrix-chipsummary-tuscan-percent-AC", OS_ABERR_CELLS, String.class, true),
            new ChipSummaryField("affymetrix-chipsummary-tuscan-ploidy", OS_PLOIDY),
            new ChipSummaryField("affymetrix-chipsummary-low-diploid-flag", OS_LOW_DIPLOID_FLAG, String.class, true),
            new ChipSummaryField("affymetrix-chipsummary-Y-gender-call", OS_Y_GENDER_CALL, String.class,false),
            new ChipSummaryField("affymetrix-chipsummary-number-nd", OS_ND_COUNT, Integer.class, false)
    };

    /**
     * Must stay declared after QC_KEYS, CN_ABERRATION_NAMES and CHIP_SUMMARY_FIELDS, because
     * static fields initialise in textual order and buildAllKeys would otherwise see null arrays.
     */
    public static final List<String> ALL_KEYS = buildAllKeys();

    /**
     * Order is QC keys, then aberration names, then chip-summary labels, then owner and database
     * id; HIDDEN_KEYS, the read-count keys other than those in QC_KEYS, and the two change flags
     * are not included.
     */
    private static List<String> buildAllKeys() {
        List<String> keys = new ArrayList<String>();

        Collections.addAll(keys, QC_KEYS);
        Collections.addAll(keys, CN_ABERRATION_NAMES);
        for (ChipSummaryField f : CHIP_SUMMARY_FIELDS) {
            keys.add(f.label);
        }
        keys.add(OWNER);
        keys.add(DATABASE_SAMPLE_ID);
        return keys;
    }

    /**
     * Translates an external chip-summary key into its label by linear search; returns null when
     * no field matches.
     */
    public static String findLabel(String targetKey) {
        for (int i = 0; i < CHIP_SUMMARY_FIELDS.length; i++) {
            if (CHIP_SUMMARY_FIELDS[i].key.equals(targetKey)) {
                return CHIP_SUMMARY_FIELDS[i].label;
            }
        }

        return null;
    }

    /**
     * Reverse lookup by label rather than key; null when the label is unknown.
     */
    public static ChipSummaryField findField(String targetLabel) {
        for (int i = 0; i < CHIP_SUMMARY_FIELDS.length; i++) {
            if (CHIP_SUMMARY_FIELDS[i].label.equals(targetLabel)) {
                return CHIP_SUMMARY_FIELDS[i];
            }
        }

        return null;
    }

    /**
     * Arrays.asList gives a fixed-size list backed by CN_ABERRATION_NAMES, so add or remove on it
     * throws.
     */
    public static final List<String> CN_ABERRATION_KEYS = Arrays.asList(CN_ABERRATION_NAMES);





    /**
     * One entry per CHIP_SUMMARY_FIELDS element, at the same index; entries are replaced, never
     * resized.
     */
    private ChipSummaryValue[] chipSummaryValues;

    /**
     * Each numeric reader turns a missing value, an empty string or the literal text "null" into
     * null, and throws NumberFormatException for other non-numeric text.
     */
    public SampleQcMetrics(Sample sample, Map<String, String> metrics) {
        this.sample = sample;
        this.discardedPercent = readFloat(metrics, DISCARDED_PERCENT);
        this.sysDropped = readFloat(metrics, SYS_DROPPED_KEY);

        this.quality = readFloat(metrics, QUALITY);
        this.loh = readInteger(metrics, LOH);
        this.ploidy = readFloat(metrics, PLOIDY);
        this.contaminationPercent = readFloat(metrics, CONTAMINATION_PERCENT);

        // Chip-summary entries are looked up by label, not by the external key, so the input map
        // must use the labels that toMap also writes.
        chipSummaryValues = new ChipSummaryValue[CHIP_SUMMARY_FIELDS.length];
        for (int i = 0; i < CHIP_SUMMARY_FIELDS.length; i++) {
            ChipSummaryField field = CHIP_SUMMARY_FIELDS[i];

            chipSummaryValues[i] = new ChipSummaryValue(readString(metrics, field.label), field.valueType);
        }


        this.extras = new HashMap<String, Object>();

        putOwnerField(OWNER, metrics.get(OWNER));
        putOwnerField(DATABASE_SAMPLE_ID, metrics.get(DATABASE_SAMPLE_ID));

        // parseBoolean is true only for a case-insensitive "true" and false for null, so missing
        // flags default to false.
        giChanged = Boolean.parseBoolean(metrics.get(GI_CHANGED));
        drChanged = Boolean.parseBoolean(metrics.get(DR_CHANGED));
        manuallyAltered = Boolean.valueOf(metrics.get(MANUALLY_ALTERED));

        // Only the total is checked. If it is present but mapped, usable or mitochondrial counts
        // are missing, those are stored as null.
        if(hasReadCounts(metrics)){
            setReadCounts(readLong(metrics, TOTAL_READS), readLong(metrics, MAPPED_READS), readLong(metrics, USABLE_READS), readLong(metrics, MITOCHONDRIAL_READS));
        }
    }

    private boolean hasReadCounts(Map<String, String> metrics){
        return (readLong(metrics, TOTAL_READS) != null);
    }

    public void setReadCounts(Long total, Long mapped, Long usable, Long mitochondrial){
        readStats = new CountPercentages(total, mapped, usable, mitochondrial);
    }

    public CountPercentages getReadStats(){
        return readStats;
    }

    /**
     * An empty string is stored as null, so a value written by toMap as "" comes back as null.
     */
    private void putOwnerField(String fieldName, String value) {
        extras.put(fieldName, "".equals(value) ? null : value);
    }

    /**
     * The five base numeric keys go in first, so an extras entry with the same key would overwrite
     * them. Null numbers become "", which readFloat turns back into null on the next construction.
     */
    public Map<String, String> toMap() {
        Map<String, String> returnMap = MapUtils.zipToMap(
                new String[]{DISCARDED_PERCENT, SYS_DROPPED_KEY, QUALITY, PLOIDY, CONTAMINATION_PERCENT},
                new String[]{toStringOrEmpty(discardedPercent), toStringOrEmpty(sysDropped), toStringOrEmpty(quality),
                        toStringOrEmpty(ploidy), toStringOrEmpty(contaminationPercent)
                });

        for (Map.Entry<String, Object> entry : extras.entrySet()) {
            returnMap.put(entry.getKey(), toStringOrEmpty(entry.getValue()));
        }

        if(readStats != null) {
            returnMap.put(TOTAL_READS, toStringOrEmpty(readStats.getTotal()));
            // The counts are read back in the order setReadCounts passed them: first is mapped,
            // second usable, third mitochondrial.
            returnMap.put(MAPPED_READS, toStringOrEmpty(readStats.getFirstCount()));
            returnMap.put(USABLE_READS, toStringOrEmpty(readStats.getSecondCount()));
            returnMap.put(MITOCHONDRIAL_READS, toStringOrEmpty(readStats.getThirdCount()));
        }

        for (int i = 0; i < CHIP_SUMMARY_FIELDS.length; i++) {
            returnMap.put(CHIP_SUMMARY_FIELDS[i].label, chipSummaryValues[i].asString());
        }

        // False flags are left out entirely, relying on the constructor's parseBoolean(null) being
        // false.
        if (giChanged) {
            returnMap.put(GI_CHANGED, Boolean.toString(giChanged));
        }
        if (drChanged) {
            returnMap.put(DR_CHANGED, Boolean.toString(drChanged));
        }
        if (manuallyAltered) {
            returnMap.put(MANUALLY_ALTERED, Boolean.toString(manuallyAltered));
        }

        return returnMap;
    }

    /**
     * Clears the copy-number results and the main QC values. sysDropped, the change flags,
     * chip-summary values, read stats and extras are left as they are.
     */
    public void reset() {
        oneCopyGain = null;
        twoOrMoreCopyGain = null;
        oneCopyLoss = null;
        twoCopyLoss = null;
        totalCnAberrations = null;
        loh = null;
        genomeChangedPercent = null;

        ploidy = null;
        contaminationPercent = null;

        quality = null;
        discardedPercent = null;
        lohPercent = null;

        oneCopyCount = null;
        twoCopyCount = null;
        threeCopyCount = null;
        fourCopyCount = null;
        fiveCopyCount = null;
    }

    /**
     * The index must be in range for CHIP_SUMMARY_FIELDS, or the array access throws.
     */
    public Object getChipSummaryValue(int index) {
        return chipSummaryValues[index].getValue();
    }

    public String getChipSummaryString(int index) {
        return chipSummaryValues[index].asString();
    }

    /**
     * Despite the parameter name, this matches on field labels; an unknown label gives null.
     */
    public Object getChipSummaryValueByKey(String key) {
        for (int i = 0; i < CHIP_SUMMARY_FIELDS.length; i++) {
            if (CHIP_SUMMARY_FIELDS[i].label.equals(key)) {
                return getChipSummaryValue(i);
            }
        }

        return null;
    }

    /**
     * Rebuilds the value with the field's own type. A label that matches no field is ignored
     * without error.
     */
    public void setChipSummaryValue(String key, String value) {
        for (int i = 0; i < CHIP_SUMMARY_FIELDS.length; i++) {
            ChipSummaryField field = CHIP_SUMMARY_FIELDS[i];
            if (field.label.equals(key)) {
                chipSummaryValues[i] = new ChipSummaryValue(value, field.valueType);
                return;
            }
        }
    }


    public void setGiChanged(boolean giChanged) {
        this.giChanged = giChanged;
    }

    public boolean isGiChanged() {
        return giChanged;
    }

    public void setDrChanged(boolean drChanged) {
        this.drChanged = drChanged;
    }

    public boolean isDrChanged() {
        return drChanged;
    }

    /**
     * The flags are cleared after the recompute, so any earlier change marks no longer apply to
     * the new metrics.
     */
    public void setCopyNumberData(RegionMap<Integer> cnLoss, RegionMap<Integer> loh, RegionMap<Integer> cnBinData) {
        computeCopyNumberMetrics(cnLoss, loh, cnBinData);

        // Data changed, invalidate
        this.giChanged = false;
        this.drChanged = false;
    }

    /**
     * Returns null rather than zero when there are no regions, so callers can tell "not computed"
     * from "none found". Example: values 1, 2, 1 with value 1 gives 2.
     */
    private static Integer countWithValue(RegionList<Integer> regions, int value) {
        if(regions == null) {
            return null;
        }

        int count = 0;
        for(Region<Integer> region: regions) {
            if(region.getValue() == value) {
                count++;
            }
        }

        return count;
    }

    private void computeCopyNumberMetrics(RegionMap<Integer> cnLoss, RegionMap<Integer> loh, RegionMap<Integer> cnBinData) {

        // A null bin map leaves all five copy counts null.
        RegionList<Integer> allCnBinRegions = cnBinData == null ? null : cnBinData.allRegions();
        oneCopyCount = countWithValue(allCnBinRegions, 1);
        twoCopyCount = countWithValue(allCnBinRegions, 2);
        threeCopyCount = countWithValue(allCnBinRegions, 3);
        fourCopyCount = countWithValue(allCnBinRegions, 4);
        fiveCopyCount = countWithValue(allCnBinRegions, 5);

        if (cnLoss == null) {
            twoCopyLoss = null;
            oneCopyLoss = null;
            oneCopyGain = null;
            twoOrMoreCopyGain = null;
            totalCnAberrations = null;
            lohPercent = null;
        } else {

            // Region values are offset by 2 to index the array, so values must lie in -2..2; -2
            // lands in slot 0 and 2 in slot 4. Slot 2, value 0, is counted but not used. Example:
            // values -1, -1, 2 give oneCopyLoss 2, twoOrMoreCopyGain 1 and totalCnAberrations 3.
            int[] copyNumCounts = new int[5]; // 0, 1, ... 4
            float lossLength = 0f;

            for (int chromId : cnLoss.chromosomeIds()) {
                for (Region<Integer> region : cnLoss.regionsOf(chromId)) {
                    copyNumCounts[region.getValue() + 2]++;
                    // The summed length covers every region in cnLoss whatever its value, and
                    // feeds lohPercent.
                    lossLength += region.getEnd() - region.getStart();
                }
            }
            twoCopyLoss = copyNumCounts[0];
            oneCopyLoss = copyNumCounts[1];
            oneCopyGain = copyNumCounts[3];
            twoOrMoreCopyGain = copyNumCounts[4];
            totalCnAberrations = oneCopyLoss + oneCopyGain + twoCopyLoss + twoOrMoreCopyGain;

            // Example: 3,000,000 bases summed against a genome length of 3,000,000,000 gives 0.1.
            lohPercent = 100f * lossLength / (float) BuildSource.getCurrentInstance().getGenomeLength();
        }

        if (loh == null) {
            this.loh = null;
            this.genomeChangedPercent = null;
        } else {
            double lohLength = 0;
            this.loh = 0;
            double totalLength = 0;

            // Male samples drop chrX from both the reference total and the region sum, so the
            // percentage stays over the same set of chromosomes.
            boolean male = sample.getSex() == Sex.Male;
            // The list is chrX for Male, and empty for every other sex. Males also have
            // their chrX regions skipped in the loop below.
            String[] excludedChroms = male ? new String[]{"chrX"} : new String[]{};


            // Find total number of bases in the reference
            ChromosomeInfo[] chroms = BuildSource.getCurrentInstance().
                    excludeChromosomes(Arrays.asList(excludedChroms));
            for (ChromosomeInfo i : chroms) {
                totalLength += i.size;
            }

            // Sum the length and count of LOH regions with value 1.
            int chrX = GenomicRange.indexOfChromosome("chrX");
            for (Region<Integer> region : loh.allRegions()) {
                if (male && region.getChromosome() == chrX) {
                    continue; // Exclude chrX for males
                }

                // Only regions with value 1 add to the count and length; other values are ignored.
                if (region.getValue() == 1) {
                    lohLength += region.getRange().getLength();
                    this.loh++;
                }
            }
            // Example: 30,000,000 LOH bases over a 3,000,000,000-base reference gives 1.0. An
            // empty chromosome list would give a zero denominator here.
            genomeChangedPercent = (float) (100 * lohLength / totalLength);
        }
    }

    /**
     * Same null rules as the numeric readers, but the text is kept unparsed.
     */
    private String readString(Map<String, String> metrics, String key) {
        String val = metrics.get(key);
        if (val == null || val.length() == 0 || val.equals("null")) {
            return null;
        }

        return val;
    }

    private Float readFloat(Map<String, String> metrics, String key) {
        String val = metrics.get(key);
        if (val == null || val.length() == 0 || val.equals("null")) {
            return null;
        }

        return new Float(val);
    }

    private Integer readInteger(Map<String, String> metrics, String key) {
        String val = metrics.get(key);
        if (val == null || val.length() == 0 || val.equals("null")) {
            return null;
        }

        return new Integer(val);
    }

    private Long readLong(Map<String, String> metrics, String key){
        String val = metrics.get(key);
        if (val == null || val.length() == 0 || val.equals("null")) {
            return null;
        }

        return new Long(val);
    }


    /**
     * Used by toMap so nulls serialise as "", which the readers treat as missing.
     */
    private String toStringOrEmpty(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * The double is narrowed to float.
     */
    public void setDiscardedPercent(double discardedPercent) {
        this.discardedPercent = (float)discardedPercent;
    }

    public void setSysDropped(double sysDropped) {
        this.sysDropped = (float) sysDropped;
    }

    public Float getSysDropped() {
        return sysDropped;
    }

    /**
     * Calculate an adjusted SysDropped value.  This is calculated using the Discarded% column and SysDropped values if they exist
     *
     * @return The adjusted SysDropped value
     */
    public Float getAdjustedSysDropped(){
        // A missing value counts as zero, so the result is never null.
        final float discardedVal = discardedPercent == null ? 0 : discardedPercent;
        final float sysDroppedVal = sysDropped == null ? 0 : sysDropped;

        // sysDropped is applied to the share left after the discarded percentage. Example:
        // discarded 10 and sysDropped 20 give 10 + 0.9 × 20 = 28.
        return discardedVal + (1 - (discardedVal / 100)) * sysDroppedVal;
    }

    public void setQuality(double quality) {
        this.quality = new Float(quality);
    }

    public Float getQuality() {
        return quality;
    }

    public Integer getOneCopyGain() {
        return oneCopyGain;
    }

    public Integer getTwoOrMoreCopyGain() {
        return twoOrMoreCopyGain;
    }

    public Integer getOneCopyLoss() {
        return oneCopyLoss;
    }

    public Integer getTwoCopyLoss() {
        return twoCopyLoss;
    }

    public Integer getTotalCnAberrations() {
        return totalCnAberrations;
    }

    public Integer getLoh() {
        return loh;
    }

    public Float getGenomeChangedPercent() {
        return genomeChangedPercent;
    }

    public Float getLohPercent() {
        return lohPercent;
    }

    public Float getPloidy() {
        return ploidy;
    }

    public Float getContaminationPercent() {
        return contaminationPercent;
    }

    public Integer getOneCopyCount() {
        return oneCopyCount;
    }

    public Integer getTwoCopyCount() {
        return twoCopyCount;
    }

    public Integer getThreeCopyCount() {
        return threeCopyCount;
    }

    public Integer getFourCopyCount() {
        return fourCopyCount;
    }

    public Integer getFiveCopyCount() {
        return fiveCopyCount;
    }

    public void setPloidy(float ploidy) {
        this.ploidy = ploidy;
    }

    public void setContaminationPercent(float contaminationPercent) {
        this.contaminationPercent = contaminationPercent;
    }

    /**
     * The value can replace Owner or Database Sample Id. toMap writes it through toString, or as
     * "" when it is null.
     */
    public void putExtra(String key, Object value) {
        extras.put(key, value);
    }

    public Object getExtra(String key) {
        return extras.get(key);
    }

    public boolean isManuallyAltered() {
        return manuallyAltered;
    }

    /**
     * Written by toMap only when true.
     */
    public void setManuallyAltered(boolean b) {
        manuallyAltered =  b;
    }
}
