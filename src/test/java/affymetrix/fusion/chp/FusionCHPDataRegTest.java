package affymetrix.fusion.chp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import affymetrix.calvin.data.CHPMultiDataData.MultiDataType;
import affymetrix.calvin.data.ChromosomeSegmentData;
import affymetrix.calvin.data.ProbeSetMultiDataCopyNumberData;
import affymetrix.calvin.exception.UnsignedOutOfLimitsException;
import affymetrix.calvin.parameter.ParameterNameValue;
import affymetrix.calvin.parsers.GenericFileWriter;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Command Console CHP files written here are read back through the registry.
 */
public class FusionCHPDataRegTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void multiDataCopyNumbersSegmentsAndMarkers() throws Exception {
        File chp = tmp.newFile("a.cychp");
        new GenericFileWriter("affymetrix-multi-data-type-analysis")
                .param("affymetrix-array-type", "CytoScanHD_Array")
                .set("MultiData", "CopyNumber", new String[] { "ProbeSetName", "Chromosome", "Position", "Log2Ratio", "CNState" },
                        new byte[] { 7, 1, 5, 6, 1 }, new int[] { 24, 1, 4, 4, 1 },
                        new Object[] { "CN_1", 24, 150000, -0.5f, 1 }, new Object[] { "CN_2", 7, 3000000, 0.25f, 3 })
                .set("MultiData", "MarkerABSignal", new String[] { "Index", "SCAR" }, new byte[] { 5, 6 }, new int[] { 4, 4 },
                        new Object[] { 1, 0.4f })
                .set("Segments", "CN", new String[] { "SegmentID", "Chromosome", "StartPosition", "StopPosition",
                        "MarkerCount", "MeanMarkerDistance", "State" }, new byte[] { 5, 1, 5, 5, 4, 5, 1 },
                        new int[] { 4, 1, 4, 4, 4, 4, 1 }, new Object[] { 1, 7, 100, 0xfffffff0, 12, 5, 3 })
                .write(chp);
        FusionCHPMultiDataData.registerReader();
        FusionCHPMultiDataData m = FusionCHPMultiDataData.fromBase(FusionCHPDataReg.read(chp.getPath()));
        assertEquals("CytoScanHD_Array", m.getArrayType());
        assertEquals(2, m.getEntryCount(MultiDataType.CopyNumberMultiDataType));
        assertEquals(0, m.getEntryCount(MultiDataType.GenotypeMultiDataType));
        assertEquals(0, m.getEntryCount(MultiDataType.SegmentLOHMultiDataType));

        ProbeSetMultiDataCopyNumberData cn = m.getCopyNumberEntry(MultiDataType.CopyNumberMultiDataType, 0);
        assertEquals("CN_1", cn.getName());
        assertEquals("X", ProbeSetMultiDataCopyNumberData.chromosomeToString(cn.getChr()));
        assertEquals(150000, cn.getPosition());
        List<ParameterNameValue> metrics = cn.getMetrics();
        assertEquals("Log2Ratio", metrics.get(0).getName());
        assertEquals(-0.5f, metrics.get(0).getValueFloat(), 0f);
        assertEquals(1, metrics.get(1).getValueUInt8().toShort());
        try {
            metrics.get(0).getValueUInt8();
            fail("a float metric was read as UInt8");
        } catch (UnsignedOutOfLimitsException expected) {
        }

        assertEquals(1L, m.getMarkerABSignalsEntry(MultiDataType.MarkerABSignalsMultiDataType, 0).getIndex().toLong());

        ChromosomeSegmentData seg = m.getChromosomeSegmentEntry(MultiDataType.SegmentCNMultiDataType, 0);
        assertEquals(7, seg.getChr().toShort());
        assertEquals(100L, seg.getStartPosition().toLong());
        assertEquals(0xfffffff0L, seg.getStopPosition().toLong());
        assertEquals("State", seg.getMetrics().get(0).getName());
        assertEquals(ParameterNameValue.ParameterType.UInt8Type, seg.getMetrics().get(0).getParameterType());
        try {
            m.getCopyNumberEntry(MultiDataType.CopyNumberMultiDataType, 2);
            fail("an entry past the end was read");
        } catch (IOException expected) {
        }
    }

    @Test
    public void commandConsoleExpressionReadsAsLegacyData() throws Exception {
        File chp = tmp.newFile("e.chp");
        new GenericFileWriter("affymetrix-expression-probeset-analysis")
                .set("Expression", "Results", new String[] { "Detection", "Detection p-value", "Signal" },
                        new byte[] { 1, 6, 6 }, new int[] { 1, 4, 4 },
                        new Object[] { 1, 0.05f, 42.5f })
                .write(chp);
        FusionCHPLegacyData.registerReader();
        FusionCHPData base = FusionCHPDataReg.read(chp.getPath());
        assertNull(FusionCHPQuantificationData.fromBase(base));
        FusionCHPLegacyData legacy = FusionCHPLegacyData.fromBase(base);
        assertEquals(FusionCHPHeader.EXPRESSION, legacy.getHeader().getAssayType());
        FusionExpressionProbeSetResults r = new FusionExpressionProbeSetResults();
        legacy.getExpressionResults(0, r);
        assertEquals(42.5f, r.getSignal(), 0f);
        assertEquals("M", r.getDetectionString());
        try {
            legacy.getGenotypingResults(0, new FusionGenotypeProbeSetResults());
            fail("expression results were read as genotypes");
        } catch (IOException expected) {
        }
    }
}
