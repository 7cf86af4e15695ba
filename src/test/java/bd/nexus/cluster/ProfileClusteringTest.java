/*
 * Tests two clusterings over one results view of six fixture samples. openResults runs once for
 * the class: it adds the samples to the fixture project and wraps them in a ResultsViewController
 * with empty maps, and both tests reuse that view. One test checks that k-means with two clusters
 * splits the samples by the parity of their index. The other checks that average-linkage distances
 * keep every like pair closer than any unlike pair.
 */
package bd.nexus.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.nexus.ProjectFixture;
import app.nexus.ui.ResultsViewController;
import app.ui.NullTaskMonitor;
import nexus.data.Sample;
import nexus.data.SampleResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Clusters six samples of a results view by their copy-number calls: the even ones carry a gain
 * on chr1, the odd ones a loss on chr2.
 */
public class ProfileClusteringTest {

    @ClassRule
    public static ProjectFixture fixture = new ProjectFixture().withProject();

    private static ResultsViewController view;

    @BeforeClass
    public static void openResults() {
        // Sample sk gets an even or odd profile array whose coordinates shift with k, so no two
        // samples are identical; for example s2 gets {0, 502000, 750000, 1} and s3 gets {1,
        // 250000, 597000, -1}.
        for (int k = 0; k < 6; k++)
            fixture.addSample("s" + k, new String[0], k % 2 == 0 ? new int[] {0, 500000 + k * 1000, 750000, 1}
                    : new int[] {1, 250000, 600000 - k * 1000, -1});
        view = new ResultsViewController(new SampleResults(fixture.project.getSamples(), null, new NullTaskMonitor()),
                new HashMap<Sample, bd.nexus.io.indexed.ZoomSummaryReader>(), new ArrayList<nexus.data.KeyedValue<String>>());
    }

    @Test
    public void kMeansSplitsGainsFromLosses() throws Exception {
        KMeansClustering kMeans = new KMeansClustering();
        // The cluster count is set on the parameters before run, which reads it.
        kMeans.getParameters().setValue(KMeansClustering.CLUSTER_COUNT, 2);

        kMeans.run(view, new NullTaskMonitor());

        Map<Sample, Integer> clusters = kMeans.getAssignments();
        assertEquals(6, clusters.size());
        for (Sample sample : clusters.keySet()) {
            int k = Integer.parseInt(sample.getName().substring(1));
            for (Sample other : clusters.keySet()) {
                int j = Integer.parseInt(other.getName().substring(1));
                // Every ordered pair is checked, including a sample against itself: same parity
                // must share a cluster, and different parity must not.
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

        // within starts at 0 and takes the largest like-pair distance, while between starts at
        // infinity and takes the smallest unlike-pair distance.
        double within = 0, between = Double.POSITIVE_INFINITY;
        // Only j < i is visited, the lower triangle of the distance matrix.
        for (int i = 0; i < clustering.items.size(); i++)
            for (int j = 0; j < i; j++) {
                // charAt(1) is the digit after "s"; since '0' has an even char code, the code's
                // parity equals the digit's parity.
                boolean same = clustering.items.get(i).getName().charAt(1) % 2 == clustering.items.get(j).getName().charAt(1) % 2;
                if (same)
                    within = Math.max(within, clustering.distances[i][j]);
                else
                    between = Math.min(between, clustering.distances[i][j]);
            }
        assertTrue(within + " < " + between, within < between);
    }
}
