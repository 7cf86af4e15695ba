/*
 * Checks that re-indexing a project whose build puts chrMT after chrY moves the stored chromosome
 * indices of its sample data exactly once, and that it marks the project so a later run changes
 * nothing. createProject writes a 25-chromosome cytoband file and a one-gene gene file into the
 * build directory, checks out a licence and creates the project with sample s1. Each test then
 * writes region data, closes the project, and calls the private processProject through reindex. It
 * reopens the directory to check the "reindexed" property and where every region now lies.
 */
package bd.nexus.tool;

import static org.junit.Assert.assertEquals;

import app.bratetix.FileSpec;
import app.framework.license.LicenseManager2;
import app.nexus.ProjectFixture;
import app.nexus.process.ProcessingFixture;
import app.ui.InputField;
import app.ui.NullTaskMonitor;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import genome.valregs.ArrayRegion;
import genome.valregs.ArrayValue;
import genome.valregs.DoubleRegion;
import genome.valregs.Region;
import genome.valregs.RegionMap;
import nexus.data.BuildSource;
import nexus.data.Project;
import nexus.data.Sample;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;

/**
 * A project of the build with chrMT after chrY (indices 22 X, 23 Y, 24 MT) whose sample was
 * stored with MT at 22, X at 23 and Y at 24, re-indexed as the tool's main does for each project.
 */
public class ReIndexIVGForChrMTTest {

    /**
     * Serves both as the build directory's name and as the assembly handed to Project, so the
     * project finds the cytobands written under it.
     */
    private static final String BUILD = "NCBI Build 36.1 with chrMT";

    @Rule
    public ProjectFixture fixture = new ProjectFixture();

    private static void reindex(File dir) throws Exception {
        // processProject is looked up by its exact parameter types, so a change to its signature
        // makes getDeclaredMethod throw NoSuchMethodException here rather than fail an assertion.
        Method process = ReIndexIVGForChrMT.class.getDeclaredMethod("processProject", Project.class, InputField.class);
        process.setAccessible(true);
        NullTaskMonitor progress = new NullTaskMonitor();
        // A null receiver works only because processProject is static; an exception inside it
        // comes out wrapped in InvocationTargetException, and the same monitor serves as the
        // project's progress and as the InputField argument.
        process.invoke(null, new Project(dir.getPath(), progress), progress);
    }

    /** Writes the build with chrMT and creates the project in dir with one Illumina sample, s1. */
    private static Project createProject(File dir) throws Exception {
        // the build lies under the fixture's organism, so the fixture removes it
        File buildDir = new File(new File(BuildSource.ORGANISMS_DIR, ProjectFixture.ORGANISM), BUILD);
        StringBuilder bands = new StringBuilder();
        for (int i = 1; i <= 25; i++)
            bands.append(i <= 22 ? "chr" + i : i == 23 ? "chrX" : i == 24 ? "chrY" : "chrMT").append("\t0\t100000\tp1\tgneg\n");
        ProcessingFixture.write(new File(buildDir, "cytoband.txt"), bands.toString());
        ProcessingFixture.write(new File(buildDir, BuildSource.GENES_FILE), "GENE1\tNM_1\tchr1\t+\t600\t620\t0\t0\t1\t600\t620\n");
        // A writer, non-demo licence is checked out before the project is created and the sample
        // imported.
        ProjectFixture.checkOut(LicenseManager2.WRITER, LicenseManager2.NON_DEMO);

        Project created = new Project(dir.getPath(), ProjectFixture.ORGANISM, BUILD);
        HashMap<String, String> none = new HashMap<String, String>();
        created.importSample(new FileSpec("s1", none, "Illumina", none, none, none));
        return created;
    }

    @Test
    public void lastThreeChromosomesRotateOnceAndTheProjectIsMarked() throws Exception {
        File dir = new File(fixture.folder, "project");
        Project created = createProject(dir);
        Sample sample = created.getSampleByName("s1");
        RegionCollection<ArrayValue> probes = SegmentStats.newList();
        RegionCollection<Double> segments = SegmentStats.newList();
        // Chromosome 0 is a control that must stay put, while 22, 23 and 24 hold the stored MT, X
        // and Y; each region's value repeats its starting chromosome so the checks can tell where
        // it came from.
        for (int chr : new int[] {0, 22, 23, 24}) {
            probes.add(new ArrayRegion(chr, 1000, 2000, chr, chr));
            segments.add(new DoubleRegion(chr, 1000, 5000, chr));
        }
        sample.writeCalls(new RegionMap<ArrayValue>(probes.build()), "probes");
        sample.writeDoubles(new RegionMap<Double>(segments.build()), "segments");
        created.close(new NullTaskMonitor());

        reindex(dir);
        // a second run finds the mark and leaves the data as it is
        reindex(dir);

        Project project = new Project(dir.getPath(), new NullTaskMonitor());
        assertEquals("true", project.getProperties().getProperty("reindexed"));
        sample = project.getSampleByName("s1");
        // Maps a starting chromosome to its expected one: slot 0 for chromosome 0, slots 1..3 for
        // 22..24 through value - 21; value 22 (stored MT) gives slot 1, so 24; 23 gives 22; 24
        // gives 23. A second rotation would put the value-22 region at 23 and fail.
        int[] moved = {0, 24, 22, 23};
        int i = 0;
        for (Region<ArrayValue> r : sample.loadCalls("probes").allRegions()) {
            assertEquals(moved[(int) r.getValue().value == 0 ? 0 : (int) r.getValue().value - 21], r.getChromosome());
            assertEquals(1000, r.getStart(), 0);
            i++;
        }
        // Counting the regions shows none was dropped or duplicated by the two runs.
        assertEquals(4, i);
        for (Region<Double> r : sample.readDoubles("segments").allRegions())
            assertEquals(moved[r.getValue() == 0 ? 0 : r.getValue().intValue() - 21], r.getChromosome());
        project.close(new NullTaskMonitor());
    }

    @Test
    public void aRunMeetingAnUnreadableFileGoesOnAndMarksTheProject() throws Exception {
        File dir = new File(fixture.folder, "project");
        Project created = createProject(dir);
        Sample sample = created.getSampleByName("s1");
        RegionCollection<ArrayValue> probes = SegmentStats.newList();
        for (int chr : new int[] {22, 23, 24})
            probes.add(new ArrayRegion(chr, 1000, 2000, chr, chr));
        sample.writeCalls(new RegionMap<ArrayValue>(probes.build()), "probes");
        // Overwrites the segments file with plain text, so reading it as indexed genome data fails
        // during the run.
        ProcessingFixture.write(sample.getIvgFile("segments"), "not an indexed genome file\n");
        created.close(new NullTaskMonitor());

        reindex(dir);
        // the run goes on past the unreadable file and marks the project, so nothing is rotated
        // twice; the sample's segments are made again by reprocessing it
        Project project = new Project(dir.getPath(), new NullTaskMonitor());
        assertEquals("true", project.getProperties().getProperty("reindexed"));
        sample = project.getSampleByName("s1");
        for (Region<ArrayValue> r : sample.loadCalls("probes").allRegions())
            assertEquals(new int[] {24, 22, 23}[(int) r.getValue().value - 22], r.getChromosome());
        project.close(new NullTaskMonitor());
    }
}
