/*
 * Checks that reading a copy-number descriptor through CopyStateNamer, against the fixture's open
 * project, turns each row into a sample spec with its data type, resolved file path and factors.
 * The same file is first shown not to count as a descriptor for SampleDescriptor.
 */
package app.nexus.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.bratetix.FileSpec;
import app.bratetix.io.SampleDescriptor;
import app.nexus.ProjectFixture;
import app.nexus.process.ProcessingFixture;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Load Descriptor reads a copy-number descriptor, not as a sequence-variant one, into the samples
 * Load Data gives: type, files and factors.
 */
public class CopyNumberDescriptorTest {

    /**
     * withProject() is needed because CopyStateNamer is built on the fixture's open project.
     */
    @Rule
    public ProjectFixture fixture = new ProjectFixture().withProject();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void agilentDescriptorIsReadAsCopyNumberSamplesWithTheirFactors() throws Exception {
        File descriptor = folder.newFile("agilent.txt");
        // Only t1.txt is created; t2.txt does not exist, yet its row still gives a sample.
        ProcessingFixture.write(folder.newFile("t1.txt"), "");
        ProcessingFixture.write(descriptor, "Data Type:\tAgilent FE\nSample Name\tFile\tFactor:Stage\n"
                + "T1\tt1.txt\tI\nT2\tt2.txt\tII\n");

        // The copy-number descriptor's layout is not recognised by SampleDescriptor's own check.
        assertFalse(SampleDescriptor.isDescriptorFile(descriptor));
        List<FileSpec> samples = new CopyStateNamer(fixture.project).readDescriptor(descriptor, "Sample Name", false);
        assertEquals(2, samples.size());
        // The value of the "Data Type:" line ends up in each spec's folder field.
        assertEquals("Agilent FE", samples.get(0).folder);
        // A bare file name in the descriptor is resolved against the descriptor's own folder.
        assertEquals(new File(folder.getRoot(), "t1.txt").getPath(), samples.get(0).fileMap.get("File"));
        // The "Factor:Stage" column becomes the factor "Stage", here read from the second row.
        assertEquals("II", samples.get(1).attributes.get("Stage"));
    }
}
