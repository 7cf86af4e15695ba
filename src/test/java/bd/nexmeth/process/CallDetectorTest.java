/*
 * Tests the methylation call step: each test builds probe or segment values on the first
 * chromosome, runs an analysis operation or a caller against one sample, and reads back the
 * integer regions the sample stores under "calls". setUp must run before anything else, because it
 * sets the static organism and product and then creates the sample. The probes helper wraps plain
 * values in a LazyResult with an IdentityTransform, which is the input the operations' run method
 * takes.
 */
package bd.nexmeth.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.bratetix.FileSpec;
import app.framework.ProductInfo;
import app.nexus.process.LazyResult;
import app.nexus.process.Segmenter;
import app.nexus.process.Stage;
import app.nexus.process.ValuePair;
import app.ui.InputField;
import app.ui.NullTaskMonitor;
import app.ui.UiException;
import bd.nexmeth.MethylationApp;
import bd.nexmeth.MethylationSettings;
import bd.nexus.operations.IdentityTransform;
import bratetix.settings.SettingsStep;
import genome.io.RegionMapper;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import genome.valregs.GenomicRange;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import genome.valregs.RegionMapQueriesTest;
import nexus.data.Sample;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CallDetectorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Sample sample;

    @Before
    public void setUp() throws Exception {
        // The organism and product are static settings shared across tests, so they are set before
        // any region or sample is made.
        GenomicRange.setOrganism(new RegionMapQueriesTest.NamedChromosomes());
        ProductInfo.setInstance(new MethylationApp());
        // Sample S1 is rooted in the temporary folder, which JUnit makes anew for each test, so
        // records saved in one test never reach another.
        sample = new Sample(folder.getRoot(), new FileSpec("S1", "", new HashMap<String, String>(),
                new HashMap<String, String>()), null);
    }

    /** Probes 10 bases apart on the first chromosome. */
    private static LazyResult probes(double... values) {
        RegionCollection<Double> probes = SegmentStats.newList();
        for (int i = 0; i < values.length; i++) {
            // Probe i sits at position i * 10 with start equal to end, so six values give probes
            // at 0, 10, 20, 30, 40 and 50.
            probes.add(RegionFactory.createDoubleRegion(0, i * 10, i * 10, values[i]));
        }
        return new LazyResult(new ValuePair(probes.build(), null), new IdentityTransform(), true);
    }

    private RegionList<Integer> calls() {
        // Each call region carries an Integer value, read with the integer mapper that the saves
        // here also use.
        return sample.loadRecords("calls", RegionMapper.INTEGER_VALUE_MAP);
    }

    @Test
    public void theRunningMedianAnalysisCallsTheMethylatedStretch() {
        // The settings are changed on this step before createOperation is called, since they must
        // be in place when the operation is built.
        SettingsStep<Stage> analysis = new MethylationSettings().loadNamed("Illumina").getOption("Analysis");
        analysis.setOperation("Running Median");
        analysis.getSettings().setValue("Window Size (BP)", 10);
        analysis.getSettings().setValue("Minimum Probes in Window", 1);
        analysis.getSettings().setValue("Median Value Threshold", 0.5);
        // Saves a "callthresholds" record set (the still empty calls of the fresh folder) so the
        // last assertion can check that the run removes it.
        sample.saveRecords("callthresholds", calls(), RegionMapper.INTEGER_VALUE_TYPE);

        assertTrue(analysis.createOperation().run(probes(0.1, 0.1, 0.9, 0.9, 0.9, 0.1), sample, null,
                new NullTaskMonitor()));
        // each probe's piece is centred on it, and the three methylated pieces join into one call
        RegionList<Integer> calls = calls();
        assertEquals(1, calls.size());
        // Worked example: the probes at 20, 30 and 40 hold 0.9, above the 0.5 threshold; 10 bp
        // pieces centred on them span 15-25, 25-35 and 35-45, which join into 15-45.
        assertEquals(15, calls.get(0).getStart(), 0);
        assertEquals(45, calls.get(0).getEnd(), 0);
        // One segment per probe, six in all.
        assertEquals(6, sample.loadRecords("segments", RegionMapper.createDoubleMapper(false)).size());
        assertFalse(sample.hasData("callthresholds"));
    }

    @Test
    public void theKsAnalysisCallsTheWindowsUnlikeTheGenome() throws Exception {
        // six methylated probes among unmethylated ones; only windows wholly inside them differ
        double[] values = new double[24];
        Arrays.fill(values, 0.1);
        // Indices 6 to 11 become 0.9, which are the probes at positions 60 to 110.
        Arrays.fill(values, 6, 12, 0.9);
        SettingsStep<Stage> analysis = new MethylationSettings().loadNamed("Illumina").getOption("Analysis");
        analysis.getSettings().setValue("Window size (BP)", 20);
        analysis.getSettings().setValue("Merge distance (BP)", 15);
        analysis.getSettings().setValue("Call Threshold", 0.05);
        analysis.createOperation().run(probes(values), sample, null, new NullTaskMonitor());
        RegionList<Integer> calls = calls();
        assertEquals(1, calls.size());
        // The single call, 80 to 100, is one 20 bp window lying inside the methylated probes at 60
        // to 110.
        assertEquals(80, calls.get(0).getStart(), 0);
        assertEquals(100, calls.get(0).getEnd(), 0);
        assertEquals(0.9, sample.readDoubles("segments").allRegions().get(0).getValue(), 1e-6);
    }

    @Test
    public void aFailedSegmentationKeepsThePreviousCalls() {
        // Seeds one earlier call over 0-50 with value 1, which the failed run must leave in place.
        sample.saveRecords("calls", SegmentStats.fromIterable(Arrays.asList(
                RegionFactory.createIntegerRegion(0, 0, 50, 1))), RegionMapper.INTEGER_VALUE_TYPE);
        // A Segmenter whose segment method always throws UiException, to drive the operation down
        // its failure path.
        Segmenter failing = new Segmenter() {
            public RegionList<Double> segment(Sample s, RegionList<Double> values, InputField x) {
                throw new UiException();
            }
            public boolean isInternal() { return true; }
            public void setSegmentCaller(app.nexus.process.SegmentCaller caller) { }
        };
        // run reports the failure by returning false, and the seeded call is still the only one
        // stored.
        assertFalse(new ValueCallDetector(failing, 0.5).run(probes(0.9, 0.9), sample, null, new NullTaskMonitor()));
        assertEquals(1, calls().size());
    }

    @Test
    public void onlyTouchingSegmentsAtTheThresholdMergeIntoOneCall() {
        RegionCollection<Double> segments = SegmentStats.newList();
        // Segments 1-100 at 0.5 and 101-200 at 0.7 touch; 202-300 at 0.6 is cut off by the gap at
        // 201; 301-400 at 0.2 is below the 0.5 threshold.
        segments.add(RegionFactory.createDoubleRegion(0, 1, 100, 0.5));
        segments.add(RegionFactory.createDoubleRegion(0, 101, 200, 0.7));
        segments.add(RegionFactory.createDoubleRegion(0, 202, 300, 0.6));
        segments.add(RegionFactory.createDoubleRegion(0, 301, 400, 0.2));
        RegionList<Integer> calls = new RegionExtender(10, 1, 0.5)
                .detectCalls(new RegionMap<Double>(segments.build()), 0.5).allRegions();
        // So the first two join into one call ending at 200, the third is a call of its own from
        // 202 to 300, and the fourth gives none.
        assertEquals(2, calls.size());
        assertEquals(200, calls.get(0).getEnd(), 0);
        assertEquals(202, calls.get(1).getStart(), 0);
        assertEquals(300, calls.get(1).getEnd(), 0);
    }
}
