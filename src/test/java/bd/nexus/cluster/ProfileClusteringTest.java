package bd.nexus.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.bratetix.FileSpec;
import app.nexus.process.ProcessingFixture;
import app.nexus.ui.ResultsViewController;
import app.ui.NullTaskMonitor;
import genome.io.RegionMapper;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import genome.valregs.RegionFactory;
import nexus.data.Project;
import nexus.data.Sample;
import nexus.data.SampleResults;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Clusters six samples of a results view by their copy-number calls: the even ones carry a gain
 * on chr1, the odd ones a loss on chr2.
 */
public class ProfileClusteringTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static ResultsViewController view;

    @BeforeClass
    public static void openResults() throws IOException {
        ProcessingFixture.install();
        Project project = new Project(new File(folder.getRoot(), "project").getPath(),
                ProcessingFixture.ORGANISM, ProcessingFixture.ASSEMBLY);
        Project.setCurrent(project, new NullTaskMonitor());
        List<Sample> samples = new ArrayList<Sample>();
        for (int k = 0; k < 6; k++) {
            Sample sample = new Sample(project.getSamplesDirectory(), new FileSpec("s" + k, "Test",
                    new HashMap<String, String>(), new HashMap<String, String>()), project.getOrganism());
            RegionCollection calls = SegmentStats.newList();
            if (k % 2 == 0)
                calls.add(RegionFactory.createIntegerRegion(0, 500000 + k * 1000, 750000, 1));
            else
                calls.add(RegionFactory.createIntegerRegion(1, 250000, 600000 - k * 1000, -1));
            sample.saveRecords("calls", calls.build(), RegionMapper.INTEGER_VALUE_TYPE);
            samples.add(sample);
        }
        view = new ResultsViewController(new SampleResults(samples, null, new NullTaskMonitor()),
                new HashMap<Sample, bd.nexus.io.indexed.ZoomSummaryReader>(), new ArrayList<nexus.data.KeyedValue<String>>());
    }

    @AfterClass
    public static void removeBuild() {
        ProcessingFixture.uninstall();
    }

    @Test
    public void kMeansSplitsGainsFromLosses() throws Exception {
        KMeansClustering kMeans = new KMeansClustering();
        kMeans.getParameters().setValue(KMeansClustering.CLUSTER_COUNT, 2);

        kMeans.run(view, new NullTaskMonitor());

        Map<Sample, Integer> clusters = kMeans.getAssignments();
        assertEquals(6, clusters.size());
        for (Sample sample : clusters.keySet()) {
            int k = Integer.parseInt(sample.getName().substring(1));
            for (Sample other : clusters.keySet()) {
                int j = Integer.parseInt(other.getName().substring(1));
                if (k % 2 == j % 2)
                    assertEquals(clusters.get(sample), clusters.get(other));
                else
                    assertNotEquals(clusters.get(sample), clusters.get(other));
            }
        }
    }

    @Test
    public void hierarchicalDistancesKeepLikeProfilesCloser() throws Exception {
        AverageLinkageClustering clustering = new AverageLinkageClustering();

        clustering.run(view, new NullTaskMonitor());

        double within = 0, between = Double.POSITIVE_INFINITY;
        for (int i = 0; i < clustering.items.size(); i++)
            for (int j = 0; j < i; j++) {
                boolean same = clustering.items.get(i).getName().charAt(1) % 2 == clustering.items.get(j).getName().charAt(1) % 2;
                if (same)
                    within = Math.max(within, clustering.distances[i][j]);
                else
                    between = Math.min(between, clustering.distances[i][j]);
            }
        assertTrue(within + " < " + between, within < between);
    }
}
