/*
 * Checks that ExternalSegmenter turns an external program that ends without writing segments into
 * an AppException. A shell script that only exits with status 1 is placed in the segmentation
 * directory under the name the segmenter is built with. Segmenting a two-region sample with it
 * must then throw an exception carrying the not-completed message.
 */
package app.nexus.process;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.nexus.ProjectFixture;
import app.ui.NullTaskMonitor;
import app.util.AppException;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import genome.valregs.RegionFactory;
import nexus.data.Sample;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

public class ExternalSegmenterTest {

    @Rule
    public ProjectFixture fixture = new ProjectFixture().withProject();

    @Test
    public void aSegmenterThatWritesNoSegmentsIsReportedAsNotCompleted() throws Exception {
        File dir = new File(ExternalSegmenter.segmentationDirectory(), "fails");
        File script = new File(dir, "segment");
        ProcessingFixture.write(script, "#!/bin/sh\nexit 1\n");
        script.setExecutable(true);
        try {
            Sample sample = fixture.addSample("a", new String[0]);
            RegionCollection<Double> values = SegmentStats.newList();
            values.add(RegionFactory.createRegion(0, 1000, 1001, 0.5));
            values.add(RegionFactory.createRegion(1, 1000, 1001, -0.5));
            // The segmenter is named "fails" so that it runs the script written above; fail() is
            // reached only if segment returns normally.
            new ExternalSegmenter("fails").segment(sample, values.build(), new NullTaskMonitor());
            fail();
        } catch (AppException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("did not complete successfully"));
        } finally {
            // Runs whether or not the call throws, so the ExternalOperations folder and anything
            // written under it do not outlast the test.
            FileUtils.deleteDirectory(new File("ExternalOperations"));
        }
    }
}
