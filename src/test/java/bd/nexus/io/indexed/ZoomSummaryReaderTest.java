/*
 * Checks how ZoomSummaryReader.readSummary turns a probes store written by IndexedGenomeStore into
 * per-pixel float averages, with NaN wherever a pixel covers no probe. The probes helper writes a
 * small two-chromosome store, and each test reads a window of pixels from it. The tests then check
 * the edge pixels, whether a sampled summary level got stored next to the probes, and how a pixel
 * that covers only part of a bin weights that bin. setUp and tearDown install and remove
 * ProcessingFixture around every test.
 */
package bd.nexus.io.indexed;

import app.nexus.process.ProcessingFixture;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.*;

/**
 * The per-pixel averages the results view's color rows read from a sample's probes file.
 */
public class ZoomSummaryReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        ProcessingFixture.install();
    }

    @After
    public void tearDown() {
        ProcessingFixture.uninstall();
    }

    /** One probe every step bases over the first 500 kb of chr1 (value 1) and chr2 (value 2). */
    private File probes(int step) throws Exception {
        RegionCollection<Double> list = SegmentStats.newList();
        // Each probe is 10 bases long, from pos + 1 to pos + 11, and carries chr + 1, so
        // chromosome index 0 holds only 1s and index 1 only 2s; step 500 gives 1000 probes per
        // chromosome, step 5000 gives 100.
        for (int chr = 0; chr < 2; chr++)
            for (int pos = 0; pos < 500000; pos += step)
                list.add(RegionFactory.createDoubleRegion(chr, pos + 1, pos + 11, chr + 1));
        File file = new File(folder.getRoot(), "probes.ivg");
        IndexedGenomeStore.writeDoubles(file, "probes", new RegionMap<Double>(list.build()));
        return file;
    }

    @Test
    public void averagesProbesAcrossChromosomes() throws Exception {
        // 2000 probes: a summary level of 1000 pixels over the 4 Mb build is stored and read
        File file = probes(500);
        // The view runs from chromosome index 0 into index 1 over 40 pixels, so the first pixel
        // averages only value-1 probes and the last only value-2 probes.
        float[] values = new ZoomSummaryReader(file, "probes").readSummary(0, 400000, 1, 200000, 40);
        // After the read the store holds exactly one sampled-genome entry, while the 200-probe
        // store below holds none.
        assertEquals(1, IndexedGenomeStore.findValues(file, IndexedGenomeStore.sampledGenomeTag()).size());
        assertEquals(1f, values[0], 1e-6);
        assertEquals(2f, values[39], 1e-6);

        // 200 probes: read from the probes themselves
        file = probes(5000);
        values = new ZoomSummaryReader(file, "probes").readSummary(0, 400000, 1, 200000, 40);
        assertEquals(0, IndexedGenomeStore.findValues(file, IndexedGenomeStore.sampledGenomeTag()).size());
        assertEquals(1f, values[0], 1e-6);
        // With probes 5 kb apart, a pixel can cover a stretch without any probe, and it then
        // averages nothing and comes out NaN rather than 0.
        assertTrue(Float.isNaN(values[20]));
        assertEquals(2f, values[39], 1e-6);

        // a sample without a probes file has no values
        values = new ZoomSummaryReader(new File(folder.getRoot(), "none.ivg"), "probes").readSummary(0, 0, 0, 1000, 10);
        assertTrue(Float.isNaN(values[0]));
    }

    @Test
    public void aPixelOfTwoAndAHalfBinsTakesHalfOfItsLastBin() throws Exception {
        // chr1's probes hold the number of their 4 kb bin of the stored level
        RegionCollection<Double> list = SegmentStats.newList();
        for (int pos = 0; pos < 500000; pos += 250)
            list.add(RegionFactory.createDoubleRegion(0, pos + 1, pos + 11, pos / 4000));
        File file = new File(folder.getRoot(), "probes.ivg");
        IndexedGenomeStore.writeDoubles(file, "probes", new RegionMap<Double>(list.build()));

        // Ten pixels over 100 kb make 10 kb per pixel, which is 2.5 bins of 4 kb, so every second
        // pixel boundary falls in the middle of a bin.
        float[] values = new ZoomSummaryReader(file, "probes").readSummary(0, 0, 0, 100000, 10);
        // Pixel 0 takes bins 0 and 1 whole and half of bin 2: (0 + 1 + 1) / 2.5 = 0.8.
        assertEquals((0 + 1 + 2 * 0.5f) / 2.5f, values[0], 1e-6);
        // Pixel 1 takes the other half of bin 2 and bins 3 and 4 whole: (1 + 3 + 4) / 2.5 = 3.2.
        assertEquals((2 * 0.5f + 3 + 4) / 2.5f, values[1], 1e-6);
    }

    @Test
    public void aViewPastTheLastProbeOfAChromosomeHasNoValues() throws Exception {
        // The window from 600 kb to 1 Mb on chromosome index 0 lies wholly past the 500 kb that
        // carries probes, so even the edge pixels are NaN.
        float[] values = new ZoomSummaryReader(probes(500), "probes").readSummary(0, 600000, 0, 1000000, 40);
        assertTrue(Float.isNaN(values[0]));
        assertTrue(Float.isNaN(values[39]));
    }
}
