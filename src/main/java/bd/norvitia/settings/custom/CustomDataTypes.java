/*
 * Reads custom data type definitions from a text table in the working directory and turns each row
 * into a single or dual channel settings object. The public key constants name the table's
 * columns. Both settings classes use the same constants to read the same row map in their
 * constructors.
 */
package bd.norvitia.settings.custom;

import app.io.TextTableReader;
import app.norvitia.settings.DataType;
import app.util.MapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustomDataTypes {
    public static final String DATA_TYPES_FILE_NAME = "ne_customdatatypes.txt";

    public static final String DATA_TYPE_KEY = "Data Type";

    public static final String PROBE_KEY = "Probe";

    public static final String LOG_RATIO_KEY = "LogRatio";

    private static final String CHANNEL_1_KEY = "Channel 1";

    private static final String CHANNEL_2_KEY = "Channel 2";

    public static final String EXPERIMENT_SIGNAL_KEY = "Experiment RawSignal";

    public static final String CONTROL_SIGNAL_KEY = "Control RawSignal";

    public static final String FLAG_KEY = "Flag";

    public static final String STRUCTURE_KEY = "Structure";

    public static final String HEADER_STARTS_KEY = "Header Starts";

    /**
     * Returns an empty list when the file is missing; rows that fit neither channel shape are
     * dropped without any report.
     */
    public static List<DataType> loadDataTypes() {
        File file = new File(CustomDataTypes.DATA_TYPES_FILE_NAME);
        if (!file.exists()) {
            return new ArrayList<DataType>(0);
        }
        List<DataType> dataTypes = new ArrayList<DataType>();
        TextTableReader reader = new TextTableReader(file);
        for (Map<String, String> map : reader) {
            // Channel 1 and Channel 2 are passed as fallback column names for the two signals, and
            // the same row map is later handed to the settings constructors.
            String experiment = MapUtils.getWithFallbackPut(map, CustomDataTypes.EXPERIMENT_SIGNAL_KEY, CHANNEL_1_KEY);
            String control = MapUtils.getWithFallbackPut(map, CustomDataTypes.CONTROL_SIGNAL_KEY, CHANNEL_2_KEY);
            String logRatio = map.get(CustomDataTypes.LOG_RATIO_KEY);
            final boolean multipleStructure = "Multiple".equalsIgnoreCase(map
                    .get(CustomDataTypes.STRUCTURE_KEY));
            // both signal columns make a two channel type, otherwise a single channel type if usable
            if (experiment == null || "".equals(experiment) || control == null || "".equals(control)) {
                // Examples: a Multiple row with no experiment column becomes single channel. A
                // non-multiple row with an experiment column but no control also becomes single
                // channel. A Multiple row with an experiment but no control matches no branch and
                // is skipped.
                if ((multipleStructure && (experiment == null || "".equals(experiment.trim())))
                        || (!multipleStructure && (experiment != null && !"".equals(experiment.trim())))
                        || (!multipleStructure && logRatio != null && !"".equals(logRatio.trim()))) {
                    dataTypes.add(new SingleChannelSettings(map, DATA_TYPE_KEY));
                }
            } else {
                dataTypes.add(new DualChannelSettings(map, DATA_TYPE_KEY));
            }
        }
        return dataTypes;
    }

}
