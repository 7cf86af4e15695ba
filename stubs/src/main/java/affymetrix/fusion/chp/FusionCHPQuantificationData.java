// Stands in for the Affymetrix Fusion/Calvin file SDK: a quantification CHP file.
package affymetrix.fusion.chp;

import affymetrix.calvin.data.DataSet;
import affymetrix.calvin.data.GenericData;
import affymetrix.calvin.data.ProbeSetQuantificationData;
import affymetrix.calvin.exception.UnsignedOutOfLimitsException;
import affymetrix.calvin.parsers.GenericFileReader;

import java.io.IOException;

/**
 * A quantification CHP file (Command Console file type affymetrix-quantification-analysis): one
 * data set whose rows hold a probe set's name (or numeric id) and its quantification.
 */
public class FusionCHPQuantificationData extends FusionCHPData {

    public static final String FILE_TYPE_ID = "affymetrix-quantification-analysis";

    private final DataSet set;

    FusionCHPQuantificationData(String fileName, DataSet set) {
        super(fileName);
        this.set = set;
    }

    public static void registerReader() {
        FusionCHPDataReg.register(FusionCHPQuantificationData.class, fileName -> {
            DataSet set = readSet(fileName, FILE_TYPE_ID);
            return set == null ? null : new FusionCHPQuantificationData(fileName, set);
        });
    }

    /**
     * @return the first data set of a Command Console file of that type, or null for any other file
     */
    static DataSet readSet(String fileName, String fileTypeId) throws IOException {
        if (!GenericFileReader.isGenericFile(fileName)) {
            return null;
        }
        GenericData g = GenericFileReader.read(fileName);
        if (!fileTypeId.equals(g.getFileTypeId())) {
            return null;
        }
        DataSet set = g.firstDataSet();
        if (set == null || set.getColumns() < 2) {
            throw new IOException(fileName + " holds no quantification data set");
        }
        return set;
    }

    public static FusionCHPQuantificationData fromBase(FusionCHPData base) {
        return base instanceof FusionCHPQuantificationData ? (FusionCHPQuantificationData) base : null;
    }

    public int getEntryCount() {
        return set.getRows();
    }

    public ProbeSetQuantificationData getQuantificationEntry(int index) throws IOException, UnsignedOutOfLimitsException {
        return new ProbeSetQuantificationData(set.getString(index, 0), set.getFloat(index, 1));
    }
}
