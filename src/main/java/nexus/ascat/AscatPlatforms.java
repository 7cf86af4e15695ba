/*
 * Reads per-platform ASCAT settings from a record file resolved against the working directory and
 * serves them through static lookups. The first call to getPlatformParameters or getPlatforms
 * loads the file into two static maps, which later calls reuse: platform name to its five numeric
 * settings, and manufacturer to platform names. getSystematicCorrectionPath rereads the file on
 * every call.
 */
package nexus.ascat;

import app.io.RecordReader;
import nexus.data.BuildSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds information about specific aspects and formats of the array file for each platform.
 *
 */
public class AscatPlatforms extends AscatParameters {

    /**
     * Column names in the parameters file, reused as keys in each platform's value map.
     */
    public static String MAX_HOMOZYGOUS_KEY = "maxHomozygous";
    public static String PROPORTION_HETERO_KEY = "proportionHetero";
    public static String PROPORTION_HOMO_KEY = "proportionHomo";
    public static String PROPORTION_OPEN_KEY = "proportionOpen";
    public static String SEGMENT_LENGTH_KEY = "segmentLength";


    private static final String MANUFACTURER_KEY = "Manufacturer";
    private static final String SYSTEMATIC_CORRECTION_KEY = "SystematicCorrectionFile";

    private static final String PARAMETERS_FILE = "AscatPlatformParameters.txt";

    /**
     * Null until the first lookup triggers loadParameters; both maps are replaced together there.
     */
    private static Map<String, Map<String, Float>> platformParameters;
    private static Map<String, List<String>> platformsByManufacturer;

    public AscatPlatforms(double purity, double scaleParameter, double shapeParameter, int gridSize, int ploidy, double sampleScale) {
        super(purity, scaleParameter, shapeParameter, gridSize, ploidy, sampleScale);
    }

    private static void loadParameters() {
        File parameters = new File(PARAMETERS_FILE);
        RecordReader reader = new RecordReader(parameters, true);
        Iterator<Map<String, String>> iterator = reader.iterator();
        platformParameters = new HashMap<String, Map<String, Float>>();
        platformsByManufacturer = new HashMap<String, List<String>>();
        while (iterator.hasNext()) {
            Map<String, String> record = iterator.next();
            Map<String, Float> platformValues = new HashMap<String, Float>();
            // Every record must carry all five columns as parseable floats; a missing or malformed
            // value makes Float.parseFloat throw and stops loading.
            platformValues.put(MAX_HOMOZYGOUS_KEY, Float.parseFloat(record.get(MAX_HOMOZYGOUS_KEY)));
            platformValues.put(PROPORTION_HETERO_KEY, Float.parseFloat(record.get(PROPORTION_HETERO_KEY)));
            platformValues.put(PROPORTION_HOMO_KEY, Float.parseFloat(record.get(PROPORTION_HOMO_KEY)));
            platformValues.put(PROPORTION_OPEN_KEY, Float.parseFloat(record.get(PROPORTION_OPEN_KEY)));
            platformValues.put(SEGMENT_LENGTH_KEY, Float.parseFloat(record.get(SEGMENT_LENGTH_KEY)));
            // A repeated platform name overwrites the earlier settings here but is still appended
            // again to its manufacturer's list below.
            platformParameters.put(record.get("Platform"), platformValues);
            // Groups platforms by the Manufacturer column, creating the list the first time a
            // manufacturer appears.
            List<String> platforms = platformsByManufacturer.get(record.get(MANUFACTURER_KEY));
            if (platforms == null) {
                platforms = new ArrayList<String>();
                platformsByManufacturer.put(record.get(MANUFACTURER_KEY), platforms);
            }
            platforms.add(record.get("Platform"));
        }
    }

    public static Map<String, Float> getPlatformParameters(final String platform) {
        if (platformParameters == null) {
            loadParameters();
        }
        // Returns null for a platform absent from the file.
        return platformParameters.get(platform);
    }

    /**
     * @param platform A platform to be found
     * @return The list of suitable platforms for given platform, sorted alphabetically.
     */
    public static String[] getPlatforms(final String platform) {
        if (platformParameters == null) {
            loadParameters();
        }
        List<String> platforms = null;
        // try to find the manufacturer string exactly
        if (platformsByManufacturer.keySet().contains(platform)) {
            platforms = platformsByManufacturer.get(platform);
        } else if (platform.startsWith("Illumina")) {
            platforms = platformsByManufacturer.get("Illumina");
        } else if (platform.startsWith("Affymetrix MIP") || (platform.contains("OncoScan"))) {
            platforms = platformsByManufacturer.get("Affymetrix MIP");
        } else if (platform.startsWith("Affy")) {
            platforms = platformsByManufacturer.get("Affymetrix");
        }
        // An unmatched name, or a manufacturer absent from the file, yields an empty array.
        if (platforms == null) {
            platforms = Collections.EMPTY_LIST;
        } else {
            // Sorts the list held in the shared map in place, so the stored order changes too.
            Collections.sort(platforms);
        }
        return platforms.toArray(new String[0]);
    }


    /**
     * Returns the correction file for the given platform, build, and arm mode.
     */
    public static String getSystematicCorrectionPath(String platform, String build, String armMode) {
        File parameters = new File(PARAMETERS_FILE);
        RecordReader reader = new RecordReader(parameters, true);
        String result = null;
        // header will have the structure SystematicCorrectionFile_<build>_<armMode>
        String header = SYSTEMATIC_CORRECTION_KEY + "_" + build + "_" + armMode;
        for (Map<String, String> record : reader) {
            // Platform names match case-insensitively and only the first matching row is used; the
            // loop stops there even when its correction cell is blank, leaving null.
            if (record.get("Platform").equalsIgnoreCase(platform)) {
                String fileName = record.get(header);
                if (fileName != null && !"".equals(fileName.trim())) {
                    // Path is the organism directory, then the row's manufacturer folder, then the
                    // file name.
                    result = BuildSource.getCurrentInstance()
                            .getOrganismDir()
                            + File.separator
                            + record.get(MANUFACTURER_KEY)
                            + File.separator
                            + fileName;
                }
                break;
            }
        }
        return result;
    }
}
