/*
 * Writes small tab-separated probe tables to a temporary folder and checks that
 * CelProbe.readProbes maps each row to probeSetId, probeSequence, probeX and probeY by matching
 * header names, not column positions, so reordered, extra or upper-case headers still read
 * correctly.
 */
package bd.norvitia.io.affycel;

import static org.junit.Assert.assertEquals;

import app.nexus.process.ProcessingFixture;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CelProbeTest {

    /**
     * Each test gets a fresh folder, so both can write a file named probe_tab.txt without
     * clashing.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** An Affymetrix probe tab file: its columns are found by name, in any order. */
    @Test
    public void probesAreReadByTheirColumnNames() throws Exception {
        File file = new File(folder.getRoot(), "probe_tab.txt");
        ProcessingFixture.write(file, "Probe Set Name\tProbe X\tProbe Y\tProbe Interrogation Position\tProbe Sequence\n"
                + "1007_s_at\t467\t181\t3330\tCACCCAGCTGGTCCTGTGGATGGGA\n"
                + "1053_at\t12\t7\t100\tTGACCTCTTCCGTGGCCTGAGGCTT\n");

        List<CelProbe> probes = CelProbe.readProbes(file);

        assertEquals(2, probes.size());
        CelProbe last = probes.get(1);
        assertEquals("1053_at", last.probeSetId);
        assertEquals("TGACCTCTTCCGTGGCCTGAGGCTT", last.probeSequence);
        assertEquals(12, last.probeX);
        assertEquals(7, last.probeY);
    }

    /** The probe set column may be headed "Probe Set ID" instead. */
    @Test
    public void probeSetIdHeaderNamesTheProbeSet() throws Exception {
        File file = new File(folder.getRoot(), "probe_tab.txt");
        // Probe Y comes before Probe X here, so x 4 and y 3 show the columns aren't read by
        // position; the upper-case header still matches.
        ProcessingFixture.write(file, "Probe Sequence\tProbe Y\tProbe X\tPROBE SET ID\nACGT\t3\t4\tAFFX-1\n");

        CelProbe probe = CelProbe.readProbes(file).get(0);

        assertEquals("AFFX-1", probe.probeSetId);
        assertEquals(4, probe.probeX);
        assertEquals(3, probe.probeY);
    }
}
