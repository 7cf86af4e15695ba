// Stands in for the Affymetrix Fusion/Calvin file SDK: a multi-data (CYCHP/CNCHP) CHP file.
package affymetrix.fusion.chp;

import affymetrix.calvin.data.CHPMultiDataData;
import affymetrix.calvin.data.CHPMultiDataData.MultiDataType;
import affymetrix.calvin.data.ChromosomeSegmentData;
import affymetrix.calvin.data.GenericData;
import affymetrix.calvin.data.MarkerABSignals;
import affymetrix.calvin.data.ProbeSetMultiDataCopyNumberData;
import affymetrix.calvin.data.ProbeSetMultiDataGenotypeData;
import affymetrix.calvin.exception.UnsignedOutOfLimitsException;
import affymetrix.calvin.parsers.GenericFileReader;

import java.io.IOException;

/**
 * A multi-data CHP file (Command Console file type affymetrix-multi-data-type-analysis).
 */
public class FusionCHPMultiDataData extends FusionCHPData {

    private final CHPMultiDataData data;

    private FusionCHPMultiDataData(String fileName, CHPMultiDataData data) {
        super(fileName);
        this.data = data;
    }

    public static void registerReader() {
        FusionCHPDataReg.register(FusionCHPMultiDataData.class, fileName -> {
            if (!GenericFileReader.isGenericFile(fileName)) {
                return null;
            }
            GenericData g = GenericFileReader.read(fileName);
            if (!CHPMultiDataData.FILE_TYPE_ID.equals(g.getFileTypeId())) {
                return null;
            }
            return new FusionCHPMultiDataData(fileName, new CHPMultiDataData(g));
        });
    }

    /**
     * @return the file as multi-data CHP, or null when it is of another format
     */
    public static FusionCHPMultiDataData fromBase(FusionCHPData base) {
        return base instanceof FusionCHPMultiDataData ? (FusionCHPMultiDataData) base : null;
    }

    public String getArrayType() {
        return data.getArrayType();
    }

    public int getEntryCount(MultiDataType type) {
        return data.getEntryCount(type);
    }

    public int getNumMetricColumns(MultiDataType type) {
        return data.getNumMetricColumns(type);
    }

    public String getMetricColumnName(MultiDataType type, int col) {
        return data.getMetricColumnName(type, col);
    }

    public ProbeSetMultiDataGenotypeData getGenotypeEntry(MultiDataType type, int index)
            throws IOException, UnsignedOutOfLimitsException {
        return data.getGenotypeEntry(type, index);
    }

    public ProbeSetMultiDataCopyNumberData getCopyNumberEntry(MultiDataType type, int index)
            throws IOException, UnsignedOutOfLimitsException {
        return data.getCopyNumberEntry(type, index);
    }

    public MarkerABSignals getMarkerABSignalsEntry(MultiDataType type, int index) throws IOException {
        return data.getMarkerABSignalsEntry(type, index);
    }

    public ChromosomeSegmentData getChromosomeSegmentEntry(MultiDataType type, int index)
            throws IOException, UnsignedOutOfLimitsException {
        return data.getChromosomeSegmentEntry(type, index);
    }
}
