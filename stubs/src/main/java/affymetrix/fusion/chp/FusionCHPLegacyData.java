// Stands in for the Affymetrix Fusion/Calvin file SDK: a GCOS (XDA) CHP file.
package affymetrix.fusion.chp;

import affymetrix.calvin.data.DataSet;
import affymetrix.calvin.data.GenericData;
import affymetrix.calvin.exception.UnsignedOutOfLimitsException;
import affymetrix.calvin.parsers.GenericFileReader;
import affymetrix.fusion.LegacyFile;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * A GCOS CHP file in the XDA layout, little-endian: magic 65, version, columns and rows
 * (unsigned shorts), probe set and QC probe set counts, assay type; the strings prog id, parent
 * CEL file, chip type, algorithm name and version; the algorithm and the summary parameters (a
 * count, then name and value strings); the background zones (a count, the smooth factor, then x,
 * y and value floats each). Then the results: for expression an analysis type byte, for both
 * expression and genotyping the size of one result, then one result per probe set. An expression
 * result starts with the detection code (byte), detection p-value and signal (floats); a
 * genotyping result starts with the allele call code (byte).
 * <p>
 * Command Console expression and genotyping CHP files (file types
 * affymetrix-expression-probeset-analysis and affymetrix-genotyping-probeset-analysis) are read
 * as well: their first data set has a row per probe set, with Detection and Signal columns, or a
 * Call column.
 */
public class FusionCHPLegacyData extends FusionCHPData {

    public static final int MAGIC = 65;
    public static final String EXPRESSION_TYPE_ID = "affymetrix-expression-probeset-analysis";
    public static final String GENOTYPING_TYPE_ID = "affymetrix-genotyping-probeset-analysis";

    private final FusionCHPHeader header;
    /** XDA files: the mapped file, where the results start and the size of one. */
    private final ByteBuffer buf;
    private final int resultsStart;
    private final int resultSize;
    /** Command Console files: the results and the columns read. */
    private final DataSet set;
    private final int[] columns;

    private FusionCHPLegacyData(String fileName, DataSet set, int assayType, int... columns) {
        super(fileName);
        this.set = set;
        this.columns = columns;
        header = new FusionCHPHeader(set.getRows(), assayType);
        buf = null;
        resultsStart = 0;
        resultSize = 0;
    }

    private FusionCHPLegacyData(String fileName) throws IOException {
        super(fileName);
        set = null;
        columns = null;
        buf = LegacyFile.map(fileName);
        try {
            buf.getInt(); // magic
            buf.getInt(); // version
            buf.getShort(); // columns
            buf.getShort(); // rows
            int numProbeSets = buf.getInt();
            buf.getInt(); // QC probe sets
            int assayType = buf.getInt();
            for (int i = 0; i < 5; i++) {
                LegacyFile.readString(buf);
            }
            for (int list = 0; list < 2; list++) {
                int n = buf.getInt();
                for (int i = 0; i < 2 * n; i++) {
                    LegacyFile.readString(buf);
                }
            }
            int zones = buf.getInt();
            buf.getFloat(); // smooth factor
            buf.position(buf.position() + 12 * zones);
            if (assayType == FusionCHPHeader.EXPRESSION) {
                buf.get(); // analysis type
            }
            if (assayType == FusionCHPHeader.EXPRESSION || assayType == FusionCHPHeader.GENOTYPING) {
                resultSize = buf.getInt();
            } else {
                resultSize = 0;
            }
            resultsStart = buf.position();
            header = new FusionCHPHeader(numProbeSets, assayType);
        } catch (BufferUnderflowException | IllegalArgumentException e) {
            throw new IOException(fileName + " is cut short or corrupt", e);
        }
    }

    public static void registerReader() {
        FusionCHPDataReg.register(FusionCHPLegacyData.class, fileName -> {
            if (LegacyFile.magic(fileName) == MAGIC) {
                return new FusionCHPLegacyData(fileName);
            }
            if (!GenericFileReader.isGenericFile(fileName)) {
                return null;
            }
            GenericData g = GenericFileReader.read(fileName);
            DataSet set = g.firstDataSet();
            if (EXPRESSION_TYPE_ID.equals(g.getFileTypeId())) {
                return new FusionCHPLegacyData(fileName, set, FusionCHPHeader.EXPRESSION, column(g, set, "Signal"),
                        column(g, set, "Detection"));
            } else if (GENOTYPING_TYPE_ID.equals(g.getFileTypeId())) {
                return new FusionCHPLegacyData(fileName, set, FusionCHPHeader.GENOTYPING, column(g, set, "Call"));
            }
            return null;
        });
    }

    private static int column(GenericData g, DataSet set, String name) throws IOException {
        int col = set == null ? -1 : set.findColumn(name);
        if (col < 0) {
            throw new IOException(g.getFileName() + " has no " + name + " column");
        }
        return col;
    }

    public static FusionCHPLegacyData fromBase(FusionCHPData base) {
        return base instanceof FusionCHPLegacyData ? (FusionCHPLegacyData) base : null;
    }

    public FusionCHPHeader getHeader() {
        return header;
    }

    private void check(int index, int assayType) throws IOException {
        if (header.getAssayType() != assayType) {
            throw new IOException(getFileName() + " holds no results of assay type " + assayType);
        }
        if (index < 0 || index >= header.getNumProbeSets()) {
            throw new IOException("No probe set " + index + " in " + getFileName());
        }
    }

    private int result(int index, int minSize) throws IOException {
        if (resultSize < minSize) {
            throw new IOException("Results of " + resultSize + " bytes in " + getFileName() + " are too short");
        }
        long pos = resultsStart + (long) index * resultSize;
        if (pos + resultSize > buf.limit()) {
            throw new IOException(getFileName() + " is cut short at probe set " + index);
        }
        return (int) pos;
    }

    public void getExpressionResults(int index, FusionExpressionProbeSetResults results)
            throws IOException, UnsignedOutOfLimitsException {
        check(index, FusionCHPHeader.EXPRESSION);
        if (set != null) {
            results.set(set.getFloat(index, columns[0]), (int) set.getLong(index, columns[1]));
            return;
        }
        int p = result(index, 9);
        results.set(buf.getFloat(p + 5), buf.get(p) & 0xff);
    }

    public void getGenotypingResults(int index, FusionGenotypeProbeSetResults results)
            throws IOException, UnsignedOutOfLimitsException {
        check(index, FusionCHPHeader.GENOTYPING);
        if (set != null) {
            long call = set.getLong(index, columns[0]);
            if (call < 0 || call > 255) {
                throw new UnsignedOutOfLimitsException("Call " + call + " of probe set " + index + " is not a byte");
            }
            results.set((byte) call);
            return;
        }
        int p = result(index, 1);
        results.set(buf.get(p));
    }
}
