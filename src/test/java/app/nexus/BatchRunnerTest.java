package app.nexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.framework.license.LicenseManager2;
import app.util.UserInputException;
import nexus.data.Project;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BatchRunnerTest {

    private ProjectFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new ProjectFixture();
    }

    @After
    public void tearDown() throws Exception {
        fixture.tearDown();
    }

    private static void step(String name, CommandLineOptions options) throws Exception {
        Method method = BatchRunner.class.getDeclaredMethod(name, CommandLineOptions.class);
        method.setAccessible(true);
        try {
            method.invoke(null, options);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    /**
     * Past the licence, the batch creates the project and loads the copy-number samples its
     * descriptor lists; a new project needs both organism and build.
     */
    @Test
    public void theBatchStepsCreateTheProjectAndLoadTheDescriptorsSamples() throws Exception {
        ProjectFixture.checkOut(LicenseManager2.WRITER, LicenseManager2.NON_DEMO);
        File dir = new File(fixture.folder, "batch");
        try {
            step("openDataSource", new CommandLineOptions(new String[] { "-batch", "-newproject",
                    dir.getPath(), "-build", ProjectFixture.ASSEMBLY }));
            fail();
        } catch (UserInputException expected) {
            assertEquals("Organism type has not been specified.", expected.getMessage());
        }
        assertFalse(dir.exists());

        StringBuilder report = new StringBuilder("[Header]\nGSGT Version\t1.9\n[Data]\n"
                + "SNP Name\tSample ID\tChr\tPosition\tLog R Ratio\tB Allele Freq\n");
        for (String id : new String[] { "A", "B" })
            for (int i = 0; i < 20; i++)
                report.append("rs" + i + "\t" + id + "\t" + (1 + i % 2) + "\t" + (i * 5000 + 10) + "\t0.1\t0.5\n");
        Files.write(new File(fixture.folder, "report.txt").toPath(), report.toString().getBytes("UTF-8"));
        File samples = new File(fixture.folder, "samples.txt");
        Files.write(samples.toPath(), ("Data Type:\tIllumina\nSample Name\tFile\tFile Sample ID\n"
                + "A\treport.txt\tA\nB\treport.txt\tB\n").getBytes("UTF-8"));
        CommandLineOptions options = new CommandLineOptions(new String[] { "-batch", "-newproject",
                dir.getPath(), "-organism", ProjectFixture.ORGANISM, "-build", ProjectFixture.ASSEMBLY,
                "-samples", samples.getPath() });

        step("openDataSource", options);
        step("loadSamples", options);

        Project project = ProjectManager.getInstance().getProject();
        assertTrue(Project.isProjectDirectory(dir));
        assertEquals(Arrays.asList("A", "B"), project.getSampleNames());
        assertEquals("Illumina", project.getSampleByName("B").getProcessingType());
    }
}
