/*
 * Checks the parsing half of PennCnvRunner. parseCnvOutput reads detect_cnv lines into one
 * RegionMap per sample path, and that map holds the state number of each region. toSignedState and
 * toStateIndex map states 1 to 6 to a signed call and to an index. The output file is written in
 * place with ProcessingFixture.write, so the tests need no external program.
 */
package bd.nexus.process.penncnv;

import static org.junit.Assert.assertEquals;

import app.nexus.ProjectFixture;
import app.nexus.process.ProcessingFixture;
import genome.valregs.RegionMap;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * PennCNV's detect_cnv output is read back per sample file, and its hidden states become calls.
 */
public class PennCnvRunnerTest {

    @ClassRule
    public static ProjectFixture fixture = new ProjectFixture();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void outputLinesAreGroupedBySampleFile() throws IOException {
        File output = folder.newFile("output");
        // There are three lines: two for sample path /tmp/g/0_A and one for /tmp/g/0_B, each
        // holding the region, the "stateN,cn=M" field and the sample path.
        ProcessingFixture.write(output,
                "chr1:500001-750000 numsnp=50 length=250,000 state5,cn=3 /tmp/g/0_A startsnp=rs1 endsnp=rs50 conf=20\n"
                + "chr2:250001-600000 numsnp=70 length=350,000 state2,cn=1 /tmp/g/0_A startsnp=rs2 endsnp=rs70 conf=30\n"
                + "chrX:1-200000 numsnp=40 length=200,000 state4,cn=2 /tmp/g/0_B startsnp=rs3 endsnp=rs40 conf=10\n");

        Map<File, RegionMap<Integer>> calls = PennCnvRunner.parseCnvOutput(output);

        assertEquals(2, calls.size());
        // The keys are File objects built from the path token as printed, so the lookup must use
        // the same path string.
        RegionMap<Integer> a = calls.get(new File("/tmp/g/0_A"));
        assertEquals(2, a.allRegions().size());
        // The value kept is the state number 5, not the copy number 3 printed after it.
        assertEquals(5, a.allRegions().get(0).getValue().intValue());
        // The start 500001 is kept as printed, without any shift.
        assertEquals(500001, a.allRegions().get(0).getStart(), 0);
        assertEquals(2, a.allRegions().get(1).getValue().intValue());
        // The chromosome name keeps its "chr" prefix.
        assertEquals("chr2", a.allRegions().get(1).getRange().getChromosomeName());
        assertEquals(4, calls.get(new File("/tmp/g/0_B")).allRegions().get(0).getValue().intValue());
    }

    @Test
    public void statesMapToCallsAndZygosity() {
        int[] signed = new int[6];
        int[] indices = new int[6];
        for (int state = 1; state <= 6; state++) {
            signed[state - 1] = PennCnvRunner.toSignedState(state);
            indices[state - 1] = PennCnvRunner.toStateIndex(state);
        }
        // States 1 and 2 give -2 and -1, states 3 and 4 both give 0, and 5 and 6 give 1 and 2.
        org.junit.Assert.assertArrayEquals(new int[] {-2, -1, 0, 0, 1, 2}, signed);
        // States 2 and 4 share index 1, and states 5 and 6 share index 3.
        org.junit.Assert.assertArrayEquals(new int[] {0, 1, 2, 1, 3, 3}, indices);
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownStateIsRejected() {
        // Only states 1 to 6 are mapped, and 7 throws IllegalArgumentException.
        PennCnvRunner.toSignedState(7);
    }
}
