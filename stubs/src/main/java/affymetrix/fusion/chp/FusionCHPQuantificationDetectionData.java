// Stands in for the Affymetrix Fusion/Calvin file SDK: a quantification-detection CHP file.
package affymetrix.fusion.chp;

import affymetrix.calvin.data.DataSet;
import affymetrix.calvin.data.ProbeSetQuantificationDetectionData;
import affymetrix.calvin.exception.UnsignedOutOfLimitsException;

import java.io.IOException;

/**
 * A quantification-detection CHP file (Command Console file type
 * affymetrix-quantification-detection-analysis): one data set whose rows hold a probe set's name
 * (or numeric id), its quantification and its detection p-value.
 */
public class FusionCHPQuantificationDetectionData extends FusionCHPData {

    public static final String FILE_TYPE_ID = "affymetrix-quantification-detection-analysis";

    private final DataSet set;

    private FusionCHPQuantificationDetectionData(String fileName, DataSet set) {
        super(fileName);
        this.set = set;
    }

    public static void registerReader() {
        FusionCHPDataReg.register(FusionCHPQuantificationDetectionData.class, fileName -> {
            DataSet set = FusionCHPQuantificationData.readSet(fileName, FILE_TYPE_ID);
            return set == null ? null : new FusionCHPQuantificationDetectionData(fileName, set);
        });
    }

    public static FusionCHPQuantificationDetectionData fromBase(FusionCHPData base) {
        return base instanceof FusionCHPQuantificationDetectionData ? (FusionCHPQuantificationDetectionData) base
                : null;
    }

    public int getEntryCount() {
        return set.getRows();
    }

    public ProbeSetQuantificationDetectionData getQuantificationDetectionEntry(int index)
            throws IOException, UnsignedOutOfLimitsException {
        return new ProbeSetQuantificationDetectionData(set.getString(index, 0), set.getFloat(index, 1));
    }
}
