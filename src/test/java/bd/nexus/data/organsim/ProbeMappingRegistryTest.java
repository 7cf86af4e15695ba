/*
 * Tests ProbeMappingRegistry, built from the descriptors file in the fixture build's ProbeMappings
 * folder. setUp installs the fixture and notes that folder; each test writes mapping files there,
 * then calls registry, which writes HEADER plus the given rows and creates the registry. Loading
 * is two-step: collectUnloaded returns true while a requested mapping is not yet loaded,
 * loadProbeMappings then reads it under a task monitor, and only after that does getMapping return
 * its probes.
 */
package bd.nexus.data.organsim;

import app.nexus.process.ProcessingFixture;
import app.ui.NullTaskMonitor;
import app.util.AppException;
import genome.valregs.GenomicRange;
import genome.model.RegionList;
import nexus.data.BuildSource;
import nexus.ui.options.OptionsManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.awt.Color;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.*;

/**
 * The probe mappings a build folder lists in ProbeMappings/probemappingdescriptors.txt, loaded
 * as the sample loaders and the results view load them.
 */
public class ProbeMappingRegistryTest {

    /**
     * Eleven tab-separated columns; every descriptor row must give all eleven fields, leaving
     * unused ones empty.
     */
    private static final String HEADER =
            "Name\tFile Name\tKind\tProbe\tFull Location\tChromosome\tStart\tEnd\tColor\tSearchField\tHeader Starts\n";

    private BuildSource build;
    private File mappings;

    @Before
    public void setUp() throws Exception {
        build = ProcessingFixture.install();
        mappings = new File(build.getOrganismDir(), "ProbeMappings");
    }

    @After
    public void tearDown() {
        ProcessingFixture.uninstall();
    }

    private ProbeMappingRegistry registry(String descriptors) throws Exception {
        // The descriptors file is overwritten on every call, so one test can create several
        // registries in turn.
        ProcessingFixture.write(new File(mappings, "probemappingdescriptors.txt"), HEADER + descriptors);
        return ProbeMappingRegistry.create(build.getOrganismDir(), OptionsManager.getInstance());
    }

    @Test
    public void loadsLocationAndColumnMappings() throws Exception {
        // Locations are "chr:start-end", thousands commas allowed as P2 shows; colors are names or
        // hex; the row BAD, whose location cannot be parsed, is dropped.
        ProcessingFixture.write(new File(mappings, "loc.txt"),
                "ID\tPos\tHue\tGene\nP1\tchr1:100-200\tred\tG1\nP2\tchr2:1,000-2,000\tFF00FF\tG2\nBAD\tnowhere\tred\tG3\n");
        ProcessingFixture.write(new File(mappings, "cols.txt"),
                "# made for the test\nName\tChr\tFrom\tTo\nA\tchr1\t10\t20\nB\tchrX\t300\t400\nC\tchr2\tx\t5\nD\tchr1\n");
        // Loc uses the Full Location, Color and SearchField columns, Cols uses the Chromosome,
        // Start and End columns with Header Starts 2, and the row whose name starts with # is left
        // out.
        ProbeMappingRegistry registry = registry(
                "Loc\tloc.txt\tTAB\tID\tPos\t\t\t\tHue\tGene\t\n"
                        + "Cols\tcols.txt\tTAB\tName\t\tChr\tFrom\tTo\t\t\t2\n"
                        + "#Skipped\tx.txt\tTAB\tName\t\tChr\tFrom\tTo\t\t\t\n");
        // The names come back as Cols, Loc, not in descriptor order, and without the commented
        // row.
        assertEquals(Arrays.asList("Cols", "Loc"), Arrays.asList(registry.getMappingNames().toArray()));

        // the sample loader's way: collect the unloaded mapping, load it, read the probes
        assertTrue(registry.collectUnloaded(Collections.singletonList("Loc")));
        assertTrue(registry.loadProbeMappings(new NullTaskMonitor()));
        assertFalse(registry.collectUnloaded(Collections.singletonList("Loc")));
        MappingSource loc = registry.getMapping("Loc");
        Map<String, GenomicRange> probes = loc.getMapping();
        assertEquals(2, probes.size());
        assertEquals(GenomicRange.create("chr2", 1000, 2000), probes.get("P2"));
        assertEquals(Color.RED, loc.getColor("P1"));
        // "red" gives Color.RED and the hex "FF00FF" gives Color.MAGENTA.
        assertEquals(Color.MAGENTA, loc.getColor("P2"));
        // The SearchField column's value is kept per probe in the settings of the editable source.
        assertEquals("G2", ((EditableMappingSource) loc).getSettings().get("P2"));

        // chromosome, start and end columns under a header on line 2; unparsable rows skipped
        MappingSource cols = registry.getMapping("Cols");
        assertEquals(2, cols.getMapping().size());
        assertEquals(GenomicRange.create("chrX", 300, 400), cols.getMapping().get("B"));
        assertFalse(cols.hasColors());
        // Without a Color column, hasColors is false and every probe reads as black.
        assertEquals(Color.BLACK, cols.getColor("A"));
        // The per-chromosome index of chr1 holds only A, since D was skipped.
        RegionList<String> chr1 = cols.getIndex().regionsOf("chr1");
        assertEquals(1, chr1.size());
        assertEquals("A", chr1.get(0).getValue());
    }

    @Test
    public void aCancelledLoadLeavesTheMappingUnloaded() throws Exception {
        ProcessingFixture.write(new File(mappings, "loc.txt"), "ID\tPos\nP1\tchr1:100-200\nP2\tchr2:1000-2000\n");
        ProbeMappingRegistry registry = registry("Loc\tloc.txt\tTAB\tID\tPos\t\t\t\t\t\t\n");
        assertTrue(registry.collectUnloaded(Collections.singletonList("Loc")));
        NullTaskMonitor cancelled = new NullTaskMonitor();
        // With the monitor in this state, loadProbeMappings returns false and the mapping stays
        // unloaded.
        cancelled.setEnabled(true);

        assertFalse(registry.loadProbeMappings(cancelled));
        assertTrue(registry.collectUnloaded(Collections.singletonList("Loc")));
    }

    @Test
    public void listsTracksAndRefusesMissingOrUnknownMappings() throws Exception {
        ProcessingFixture.write(new File(mappings, "loc.txt"), "ID\tPos\nP1\tchr1:100-200\n");
        // customprobetypes.txt uses the same header and lists Gone, whose file is never written.
        ProcessingFixture.write(new File(mappings, "customprobetypes.txt"), HEADER
                + "Gone\tgone.txt\tTAB\tID\tPos\t\t\t\t\t\t\n");
        ProbeMappingRegistry registry = registry("Loc\tloc.txt\tTAB\tID\tPos\t\t\t\t\t\t\n"
                + "Absent\tabsent.txt\tTAB\tID\tPos\t\t\t\t\t\t\n");

        // the results view's probe tracks: the profile's checked mappings that can be read
        OptionsManager.getInstance().getCurrentProfile().setProbeTypes(new String[] {"Loc", "Gone"});
        // The profile checks Loc and Gone, but only Loc has a readable file, so it is the one
        // track.
        java.util.List<nexus.data.KeyedValue<String>> tracks = registry.getMappingEntries();
        assertEquals(1, tracks.size());
        assertEquals("Loc", tracks.get(0).getKey());

        // getCustomNames lists only the names from customprobetypes.txt.
        assertArrayEquals(new String[] {"Gone"}, registry.getCustomNames());
        // a build folder without probe mappings offers none
        assertTrue(ProbeMappingRegistry.create(new File(build.getOrganismDir(), "none"),
                OptionsManager.getInstance()).getMappingNames().isEmpty());
        // Absent and Gone have no files, so collectUnavailable returns true; findMapping then
        // gives null, and getMapping throws with the names joined by newlines.
        assertTrue(registry.collectUnavailable(Arrays.asList("Loc", "Absent", "Gone")));
        assertNull(registry.findMapping("Gone"));
        try {
            registry.getMapping("Gone");
            fail();
        } catch (AppException expected) {
            assertTrue(expected.getMessage().contains("Absent\nGone\nLoc"));
        }

        try {
            // A descriptor of kind BED is refused while the registry is created.
            registry("Bed\tx.bed\tBED\tID\tPos\t\t\t\t\t\t\n");
            fail();
        } catch (AppException expected) {
            assertTrue(expected.getMessage().contains("'BED' is not supported"));
        }
        try {
            // A header without the File Name column makes create fail, naming that column.
            ProcessingFixture.write(new File(mappings, "probemappingdescriptors.txt"), "Name\tKind\n");
            ProbeMappingRegistry.create(build.getOrganismDir(), OptionsManager.getInstance());
            fail();
        } catch (AppException expected) {
            assertTrue(expected.getMessage().contains("File Name"));
        }
    }
}
