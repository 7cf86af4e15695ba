// Stands in for the Affymetrix Fusion/Calvin file SDK: a multi-data (CYCHP/CNCHP) CHP file.
package affymetrix.calvin.data;

import affymetrix.calvin.exception.UnsignedOutOfLimitsException;
import affymetrix.calvin.parameter.ParameterNameValue;
import affymetrix.calvin.utils.UByte;
import affymetrix.calvin.utils.UInt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The results of a multi-data CHP file (file type affymetrix-multi-data-type-analysis). Each
 * kind of result is a data set: genotypes, copy numbers and marker signals in group "MultiData",
 * segments in group "Segments". A set's leading columns are fixed by its kind; the columns after
 * them are the metrics.
 */
public class CHPMultiDataData {

    public static final String FILE_TYPE_ID = "affymetrix-multi-data-type-analysis";
    public static final String ARRAY_TYPE_PARAM = "affymetrix-array-type";

    /** The kinds of result, with the group and data set holding each and its fixed columns. */
    public enum MultiDataType {
        GenotypeMultiDataType("MultiData", "Genotype", 3),
        CopyNumberMultiDataType("MultiData", "CopyNumber", 3),
        MarkerABSignalsMultiDataType("MultiData", "MarkerABSignal", 1),
        SegmentCNMultiDataType("Segments", "CN", 6),
        SegmentLOHMultiDataType("Segments", "LOH", 6);

        private final String groupName;
        private final String setName;
        private final int fixedColumns;

        MultiDataType(String groupName, String setName, int fixedColumns) {
            this.groupName = groupName;
            this.setName = setName;
            this.fixedColumns = fixedColumns;
        }
    }

    private final GenericData data;

    public CHPMultiDataData(GenericData data) {
        this.data = data;
    }

    public String getFileName() {
        return data.getFileName();
    }

    public String getArrayType() {
        ParameterNameValue p = data.findParameter(ARRAY_TYPE_PARAM);
        return p == null ? null : p.getValueText();
    }

    private DataSet set(MultiDataType type) {
        return data.findDataSet(type.groupName, type.setName);
    }

    /**
     * @return the entries of that kind; 0 when the file has none
     */
    public int getEntryCount(MultiDataType type) {
        DataSet set = set(type);
        return set == null ? 0 : set.getRows();
    }

    public int getNumMetricColumns(MultiDataType type) {
        DataSet set = set(type);
        return set == null ? 0 : Math.max(0, set.getColumns() - type.fixedColumns);
    }

    public String getMetricColumnName(MultiDataType type, int col) {
        return set(type).getColumnName(type.fixedColumns + col);
    }

    private DataSet required(MultiDataType type) throws IOException {
        DataSet set = set(type);
        if (set == null) {
            throw new IOException(getFileName() + " has no " + type.groupName + "/" + type.setName + " data");
        }
        return set;
    }

    private static List<ParameterNameValue> metrics(DataSet set, MultiDataType type, int row) throws IOException {
        List<ParameterNameValue> metrics = new ArrayList<ParameterNameValue>();
        for (int c = type.fixedColumns; c < set.getColumns(); c++) {
            metrics.add(set.getMetric(row, c));
        }
        return metrics;
    }

    private static int unsignedByte(DataSet set, int row, int col) throws IOException, UnsignedOutOfLimitsException {
        long v = set.getLong(row, col);
        if (v < 0 || v > 255) {
            throw new UnsignedOutOfLimitsException("Value " + v + " at row " + row + " of " + set.getName()
                    + " does not fit an unsigned byte");
        }
        return (int) v;
    }

    /** Columns: ProbeSetName, Call, Confidence, then the metrics. */
    public ProbeSetMultiDataGenotypeData getGenotypeEntry(MultiDataType type, int index)
            throws IOException, UnsignedOutOfLimitsException {
        DataSet set = required(type);
        return new ProbeSetMultiDataGenotypeData(set.getString(index, 0), (byte) unsignedByte(set, index, 1),
                metrics(set, type, index));
    }

    /** Columns: ProbeSetName, Chromosome, Position, then the metrics. */
    public ProbeSetMultiDataCopyNumberData getCopyNumberEntry(MultiDataType type, int index)
            throws IOException, UnsignedOutOfLimitsException {
        DataSet set = required(type);
        return new ProbeSetMultiDataCopyNumberData(set.getString(index, 0), (byte) unsignedByte(set, index, 1),
                (int) set.getLong(index, 2), metrics(set, type, index));
    }

    /** Columns: Index, then the metrics. */
    public MarkerABSignals getMarkerABSignalsEntry(MultiDataType type, int index) throws IOException {
        DataSet set = required(type);
        return new MarkerABSignals(new UInt((int) set.getLong(index, 0)), metrics(set, type, index));
    }

    /**
     * Columns: SegmentID, Chromosome, StartPosition, StopPosition, MarkerCount,
     * MeanMarkerDistance, then the metrics.
     */
    public ChromosomeSegmentData getChromosomeSegmentEntry(MultiDataType type, int index)
            throws IOException, UnsignedOutOfLimitsException {
        // Columns 0, 4 and 5 are never read, so a segment from this stub carries no ID, marker
        // count or mean marker distance, unlike the SDK's.
        DataSet set = required(type);
        return new ChromosomeSegmentData(new UByte((byte) unsignedByte(set, index, 1)),
                new UInt((int) set.getLong(index, 2)), new UInt((int) set.getLong(index, 3)),
                metrics(set, type, index));
    }
}
