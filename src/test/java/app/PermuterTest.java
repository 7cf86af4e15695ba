/*
 * Runs Permuter.main on a temporary project holding one sample and checks the merged listing it
 * writes and the permuted copies; a second test covers a project refused for lacking its organism
 * file. Output goes to PermutedFiles in the working folder rather than the temporary folder. Each
 * project's output subfolder is therefore recorded in made and removed after the test. The whole
 * PermutedFiles folder is removed only if it did not exist when the test object was built.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import app.bratetix.FileSpec;
import app.nexus.ProjectFixture;
import app.util.AppException;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import genome.valregs.ArrayValue;
import genome.valregs.GenericRegion;
import genome.valregs.GenomicRange;
import genome.valregs.RegionMap;
import nexus.data.Project;
import nexus.data.Sample;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PermuterTest {

    // The program reads Organisms/ and writes PermutedFiles/ in the working folder.
    private static final File OUTPUT = new File("PermutedFiles");

    @Rule
    public ProjectFixture fixture = new ProjectFixture();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Captured when each test instance is created, before main can create the folder, so a folder
     * that was already there is left in place.
     */
    private final boolean hadOutput = OUTPUT.exists();
    private final List<File> made = new ArrayList<>();

    @After
    public void removeWorkingFolderFiles() throws IOException {
        for (File f : made) {
            FileUtils.deleteDirectory(f);
        }
        if (!hadOutput) {
            FileUtils.deleteDirectory(OUTPUT);
        }
    }

    /**
     * Creates the project in the temporary folder and records where main will put its output, so
     * cleanup finds it even if the test fails.
     */
    private File project(String name) throws IOException {
        File dir = tmp.newFolder(name);
        made.add(new File(OUTPUT, name));
        return dir;
    }

    /**
     * Each call covers 50 bases from start, so start 1000 gives 1000 to 1050, matching the Start
     * and End columns expected below.
     */
    private static GenericRegion<ArrayValue> call(int chr, double start, double value) {
        return new GenericRegion<ArrayValue>(new GenomicRange(chr, start, start + 50), new ArrayValue(value, 0));
    }

    @Test
    public void mainWritesTheMergedSampleThenPermutesItWithinEachChromosome() throws IOException {
        File dir = project("permuted-project");
        // The organism file names the species and build the fixture provides; without it, loading
        // fails, as the second test shows.
        Files.write(new File(dir, "organism.txt").toPath(), Arrays.asList("species=" + ProjectFixture.ORGANISM,
                "build=" + ProjectFixture.ASSEMBLY));
        Sample sample = new Sample(new File(dir, Project.SAMPLES_DIR), new FileSpec("s1.cel", "Illumina",
                new HashMap<String, String>(), new HashMap<String, String>()), fixture.build);
        RegionCollection probes = SegmentStats.newList();
        for (int i = 0; i < 4; i++) {
            probes.add(call(0, 1000 * i, i + 0.5));
        }
        probes.add(call(1, 100, 9.5));
        // Probes give LogRatio values and snps give BAlleleFreq values. Where both share a place
        // (chr 0 at 1000) the merged row carries both, and elsewhere the missing one is NaN.
        sample.writeCalls(new RegionMap<ArrayValue>(probes.build()), "probes");
        RegionCollection snps = SegmentStats.newList();
        snps.add(call(0, 1000, 0.25));
        snps.add(call(0, 1500, 0.75));
        sample.writeCalls(new RegionMap<ArrayValue>(snps.build()), "snps");

        // "2" yields two permuted copies, s1_1.txt and s1_2.txt, besides s1_original.txt.
        Permuter.main(new String[]{"2", dir.getPath()});

        File out = new File(OUTPUT, dir.getName());
        List<String> original = Files.readAllLines(new File(out, "s1_original.txt").toPath());
        // Chromosome index 0 is written as chr1 and index 1 as chr2, and rows come sorted by start
        // within each chromosome.
        assertEquals(Arrays.asList("Chromosome\tStart\tEnd\tLogRatio\tBAlleleFreq\tChannel",
                "chr1\t0.0\t50.0\t0.5\tNaN\t0",
                "chr1\t1000.0\t1050.0\t1.5\t0.25\t0",
                "chr1\t1500.0\t1550.0\tNaN\t0.75\t0",
                "chr1\t2000.0\t2050.0\t2.5\tNaN\t0",
                "chr1\t3000.0\t3050.0\t3.5\tNaN\t0",
                "chr2\t100.0\t150.0\t9.5\tNaN\t0"), original);
        // each permutation keeps every place and hands the chr1 value pairs round among them
        for (String suffix : new String[]{"1", "2"}) {
            List<String> permuted = Files.readAllLines(new File(out, "s1_" + suffix + ".txt").toPath());
            assertEquals(original.size(), permuted.size());
            // Row 6 is the only chr2 region, so it has nothing to swap with and must stay
            // unchanged.
            assertEquals(original.get(6), permuted.get(6));
            List<String> values = new ArrayList<>(), originalValues = new ArrayList<>();
            for (int i = 1; i < 6; i++) {
                // A split limit of 4 leaves LogRatio, BAlleleFreq and Channel together in
                // fields[3]. Comparing that field checks that the values move as one unit, while
                // fields[1], the start, stays put.
                String[] fields = permuted.get(i).split("\t", 4);
                assertEquals(original.get(i).split("\t", 4)[1], fields[1]);
                values.add(fields[3]);
                originalValues.add(original.get(i).split("\t", 4)[3]);
            }
            // Sorting both lists compares them as multisets: the same values in any order.
            Collections.sort(values);
            Collections.sort(originalValues);
            assertEquals(originalValues, values);
        }
    }

    @Test
    public void aFolderWithoutOrganismFileIsRefused() throws IOException {
        File dir = project("no-organism");
        try {
            Permuter.main(new String[]{"1", dir.getPath()});
            fail();
        } catch (AppException e) {
            // The detail joins a fixed line with the cause's message, so the thrown exception must
            // carry a cause.
            assertEquals("Unable to load project.\n" + e.getCause().getMessage(), e.getDetail());
        }
    }
}
