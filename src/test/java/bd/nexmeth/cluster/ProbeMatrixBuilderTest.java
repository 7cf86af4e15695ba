package bd.nexmeth.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.bratetix.FileSpec;
import app.math.datamatrix.Matrix;
import app.ui.NullTaskMonitor;
import app.util.AppException;
import app.util.Pair;
import bd.bratetix.clustering.ClusterModel;
import bd.bratetix.clustering.ClusterTree;
import bratetix.settings.ClusteringSettings;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import genome.valregs.GenomicRange;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import nexus.data.Sample;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProbeMatrixBuilderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A sample whose combined probes are given as chromosome, position and value. */
    private Sample sample(String name, double[]... probes) throws Exception {
        Sample sample = new Sample(folder.getRoot(), new FileSpec(name, "", new HashMap<String, String>(),
                new HashMap<String, String>()), null);
        if (probes.length > 0) {
            RegionCollection<Double> values = SegmentStats.newList();
            for (double[] probe : probes) {
                values.add(RegionFactory.createDoubleRegion((int) probe[0], probe[1], probe[1], probe[2]));
            }
            sample.writeDoubles(new RegionMap<Double>(values.build()), "combinedprobes");
        }
        return sample;
    }

    @Test
    public void samplesAreClusteredOnTheirProbesInGenomeOrder() throws Exception {
        Sample a = sample("A", new double[] { 0, 100, 0.1 }, new double[] { 0, 50, 0.2 }, new double[] { 1, 10, 0.3 });
        Sample b = sample("B", new double[] { 0, 50, 0.9 }, new double[] { 0, 70, 0.6 });
        Sample c = sample("C", new double[] { 0, 50, 0.25 }, new double[] { 0, 70, 0.6 }, new double[] { 0, 100, 0.2 });
        Matrix<GenomicRange, Sample> matrix = ProbeMatrixBuilder.buildProbeMatrix(Arrays.asList(a, b, c),
                new NullTaskMonitor());

        assertEquals(Arrays.asList(a, b, c), matrix.columnKeys());
        assertEquals(4, matrix.rowCount());
        assertEquals(50, matrix.rowKeys().get(0).getStart(), 0);
        assertEquals(1, matrix.rowKeys().get(3).getChromosome());
        assertEquals(0.9, matrix.getValue(0, 1), 1e-6);
        // a probe a sample lacks is NaN for it
        assertTrue(Double.isNaN(matrix.getValue(1, 0)));

        // as the methylation clustering runs on the matrix
        ClusteringSettings settings = new ClusteringSettings(ClusteringSettings.completeHierarchical);
        settings.setMetric(ClusteringSettings.euclidean);
        Pair<ClusterTree, Double> result = settings.cluster(matrix.columnVectors(), new NullTaskMonitor());
        ClusterModel model = new ClusterModel(result.first, result.second);
        model.setThreshold(result.first.getRoot().getLeft().getValue().height);
        List<?> clusters = model.getClusters();
        assertEquals(new HashSet<Object>(Arrays.asList(new HashSet<Integer>(Arrays.asList(0, 2)),
                new HashSet<Integer>(Arrays.asList(1)))), new HashSet<Object>(clusters));
    }

    @Test
    public void aSampleWithoutProbeDataStopsTheBuild() throws Exception {
        try {
            ProbeMatrixBuilder.buildProbeMatrix(Arrays.asList(sample("Empty")), new NullTaskMonitor());
            fail();
        } catch (AppException e) {
            assertEquals("Sample Empty has no probe level data", e.getMessage());
        }
    }
}
