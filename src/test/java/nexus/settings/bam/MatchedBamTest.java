/*
 * Builds two identical BAMs with SelfReferenceBamTest.bam, one under the "File" key and one under
 * "Matched File". It runs BamNgCghProcessor with the window argument 1000 over them and expects
 * every window's log ratio to be zero. Equal read depth in tumour and normal gives a ratio of 1
 * everywhere.
 */
package nexus.settings.bam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.nexus.ProjectFixture;
import app.ui.NullTaskMonitor;
import genome.model.RegionList;

import java.util.HashMap;
import java.util.Map;

import nexus.data.Sample;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the ngCGH conversion of a matched pair, which indexes both BAMs and counts their windows
 * on the shared thread pool.
 */
public class MatchedBamTest {

    @ClassRule
    public static ProjectFixture fixture = new ProjectFixture();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pairOfEqualDepthGivesWindowsAtLogRatioZero() throws Exception {
        Map<String, String> files = new HashMap<String, String>();
        files.put("File", SelfReferenceBamTest.bam(folder.newFile("tumour.bam")).getPath());
        files.put("Matched File", SelfReferenceBamTest.bam(folder.newFile("normal.bam")).getPath());
        Sample sample = SelfReferenceBamTest.sample(folder, BamNgCghMatchedSettings.NAME, files);

        // load returns one ValuePair per sample; its first list holds the window ratios.
        RegionList<Double> ratios = new BamNgCghProcessor(1000).load(sample, new NullTaskMonitor()).get(0).first;

        assertTrue(ratios.size() > 5);
        for (int i = 0; i < ratios.size(); i++)
            assertEquals(ratios.get(i).toString(), 0, ratios.get(i).getValue(), 1e-9);
    }
}
