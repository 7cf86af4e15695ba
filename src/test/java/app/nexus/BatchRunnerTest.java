/*
 * Drives BatchRunner's private static steps by reflection. It checks that a batch needs an
 * organism and a project before it does anything. It then creates a project from a generated
 * Illumina-style report, loads and processes two samples and exports their calls. A second test
 * checks that a settings file applied in batch is layered over the settings saved from the window,
 * and what the next window session sees. ProjectFixture supplies a temporary folder and licence
 * checkout, and tearDown puts back the ApplicationUi instance after each test.
 */
package app.nexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.framework.license.LicenseManager2;
import app.ui.ApplicationUi;
import app.ui.ConsoleDialogs;
import app.ui.NullTaskMonitor;
import app.util.UserInputException;
import bd.nexus.settings.SettingsInitializer;
import bratetix.settings.Setting;
import bratetix.settings.SettingsIO;
import bratetix.settings.SettingsRegistry;
import nexus.data.Project;
import nexus.settings.mutation.OncoScanSettings;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

public class BatchRunnerTest {

    @Rule
    public ProjectFixture fixture = new ProjectFixture();
    /**
     * Captured when the test object is built, before any test body runs.
     */
    private final ApplicationUi savedUi = ApplicationUi.getInstance();

    @After
    public void tearDown() throws Exception {
        // The static field is reset by reflection, so UI changes made during a test do not reach
        // later tests.
        Field ui = ApplicationUi.class.getDeclaredField("instance");
        ui.setAccessible(true);
        ui.set(null, savedUi);
    }

    private static void step(String name, Object argument) throws Exception {
        // The method is looked up by the argument's exact runtime class, so the argument must be
        // of the declared parameter type.
        Method method = BatchRunner.class.getDeclaredMethod(name, argument.getClass());
        method.setAccessible(true);
        try {
            method.invoke(null, argument);
        } catch (InvocationTargetException e) {
            // The cause is rethrown so callers catch the step's own exception, such as
            // UserInputException.
            throw (Exception) e.getCause();
        }
    }

    /**
     * Past the licence, a batch run creates the project (which needs organism and build, and
     * either a new or an existing project), loads
     * the copy-number samples its descriptor lists, processes them and exports their calls.
     */
    @Test
    public void theBatchStepsCreateLoadProcessAndExportAProject() throws Exception {
        ProjectFixture.checkOut(LicenseManager2.WRITER, LicenseManager2.NON_DEMO);
        File dir = new File(fixture.folder, "batch");
        try {
            // Without -organism the step is refused.
            step("openDataSource", new CommandLineOptions(new String[] { "-batch", "-newproject",
                    dir.getPath(), "-build", ProjectFixture.ASSEMBLY }));
            fail();
        } catch (UserInputException expected) {
            assertEquals("Organism type has not been specified.", expected.getMessage());
        }
        // The directory must not exist afterwards, so checking happens before anything is created.
        assertFalse(dir.exists());
        try {
            // With -samples but no project option, the step is refused.
            step("openDataSource", new CommandLineOptions(new String[] { "-batch", "-samples", "samples.txt" }));
            fail();
        } catch (UserInputException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("Project has not been specified"));
        }

        // a gain on chr1 at 500-750 kb and a loss on chr2 at 250-600 kb in both samples
        StringBuilder report = new StringBuilder("[Header]\nGSGT Version\t1.9\n[Data]\n"
                + "SNP Name\tSample ID\tChr\tPosition\tLog R Ratio\tB Allele Freq\n");
        // A fixed seed makes the noise and the B allele values the same on every run.
        Random random = new Random(2);
        for (String id : new String[] { "A", "B" })
            for (int chr = 1; chr <= 2; chr++)
                for (int i = 0; i < 200; i++) {
                    // chr1 probes 100..149 sit at 500010..745010 (50 probes, gain 0.6); chr2
                    // probes 50..119 sit at 250010..595010 (70 probes, loss -0.8); noise has SD
                    // 0.05.
                    double ratio = chr == 1 && i >= 100 && i < 150 ? 0.6
                            : chr == 2 && i >= 50 && i < 120 ? -0.8 : 0;
                    // The B allele frequency is 0, 0.5 or 1.
                    report.append("rs" + chr + "_" + i + "\t" + id + "\t" + chr + "\t" + (i * 5000 + 10)
                            + "\t" + (ratio + random.nextGaussian() * 0.05) + "\t" + random.nextInt(3) / 2.0
                            + "\n");
                }
        Files.write(new File(fixture.folder, "report.txt").toPath(),
                report.toString().getBytes("UTF-8"));
        File samples = new File(fixture.folder, "samples.txt");
        // The descriptor names the data type and maps each sample to its file and its Sample ID
        // within that file.
        Files.write(samples.toPath(), ("Data Type:\tIllumina\nSample Name\tFile\tFile Sample ID\n"
                + "A\treport.txt\tA\nB\treport.txt\tB\n").getBytes("UTF-8"));
        // The out directory does not exist beforehand.
        File table = new File(fixture.folder, "out/calls.txt");
        CommandLineOptions options = new CommandLineOptions(new String[] { "-batch", "-newproject",
                dir.getPath(), "-organism", ProjectFixture.ORGANISM, "-build", ProjectFixture.ASSEMBLY,
                "-samples", samples.getPath(), "-exporttable", table.getPath() });

        new ConsoleDialogs(false);
        // openDataSource must run before loadSamples, which adds samples to the project it opened.
        step("openDataSource", options);
        step("loadSamples", options);
        Project project = ProjectManager.getInstance().getProject();
        assertTrue(Project.isProjectDirectory(dir));
        assertEquals(Arrays.asList("A", "B"), project.getSampleNames());
        assertEquals("Illumina", project.getSampleByName("B").getProcessingType());

        // All three flags are set, and the run must report true.
        assertTrue(ProjectManager.getInstance().getController()
                .processSamples(new NullTaskMonitor(), true, true, true));
        // exportResults is looked up with NullTaskMonitor as its declared parameter type.
        Method export = BatchRunner.class.getDeclaredMethod("exportResults", String.class,
                NullTaskMonitor.class);
        export.setAccessible(true);
        export.invoke(null, options.getExportTablePath(), new NullTaskMonitor());

        List<String> lines = Files.readAllLines(table.toPath());
        // A header and four calls, ordered A then B and chr1 then chr2 within each sample.
        assertEquals(5, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("Sample\tChromosome Region\tEvent"));
        for (int row = 1; row <= 4; row++) {
            String[] cells = lines.get(row).split("\t");
            assertEquals(row <= 2 ? "A" : "B", cells[0]);
            // Only the first four characters are compared, so the rest of the region text is not
            // fixed.
            assertEquals(row % 2 == 1 ? "chr1" : "chr2", cells[1].substring(0, 4));
            assertTrue(cells[2], row % 2 == 1 ? cells[2].contains("Gain") : cells[2].contains("Loss"));
            // the call's probes (50 on chr1, 70 on chr2) and their median at the call's level
            assertEquals(row % 2 == 1 ? "50" : "70", cells[7]);
            // The median is within the noise of the planted level.
            assertEquals(row % 2 == 1 ? 0.6 : -0.8, Double.parseDouble(cells[5]), 0.05);
        }
    }

    private static Object highGain(NexusSettingsProvider provider, String type) {
        // Reads High Gain from the "Analysis" option of the given data type's settings.
        return provider.lookupIntSettings(type).getOption("Analysis").getSettings().getValue("High Gain");
    }

    private static Object scoreThreshold(NexusSettingsProvider provider) {
        return provider.getMutationSettings().loadNamed(OncoScanSettings.FORMAT_NAME).getValue("Score threshold");
    }

    /**
     * A batch run starts from the settings saved in the window and applies a settings file of another
     * type on top; the next window session has the file's type and the other saved settings.
     */
    @Test
    public void theBatchUsesAndKeepsTheSettingsSavedInTheWindow() throws Exception {
        ProjectFixture.checkOut(LicenseManager2.WRITER, LicenseManager2.NON_DEMO, LicenseManager2.SEQ_VAR);
        // the window's settings saved with Illumina's High Gain at 2.0 and the MBZIP score
        // threshold at 7.5, as its Done saves them
        NexusSettingsProvider window = new NexusSettingsFactory();
        window.initialize();
        window.lookupIntSettings("Illumina").getOption("Analysis").getSettings().setValue("High Gain", 2.0);
        // Row 0, column 1 of the named mutation table is made editable and set to 7.5.
        window.getMutationSettings().loadNamed(OncoScanSettings.FORMAT_NAME).setReadOnly(false).setValueAt(7.5, 0, 1);
        SettingsRegistry[] registries = { window.getSettingsRegistry(), window.getMutationSettings() };
        // Both registries are saved to the first registry's file with their selected types.
        SettingsIO.saveAll(new String[] { "Illumina", OncoScanSettings.FORMAT_NAME }, registries,
                registries[0].getFile());
        // a settings file of Agilent FE alone, with its High Gain at 1.5
        Setting agilentFe = window.lookupIntSettings("Agilent FE");
        agilentFe.getOption("Analysis").getSettings().setValue("High Gain", 1.5);
        File agilent = new File(fixture.folder, "agilent.xml");
        // The settings file holds the Agilent FE setting alone.
        SettingsIO.writeXml(agilentFe.writeTo(SettingsIO.createDocument("NexusSettings")), agilent);

        // the batch's provider, set up as runBatch does past the licence
        ProviderRegistry.setProvider(new NexusSettingsFactory());
        ProviderRegistry.getProvider().ensureLoaded();
        new ConsoleDialogs(false);
        step("applySettings", new CommandLineOptions(new String[] { "-batch", "-settings", agilent.getPath() }));
        // Illumina keeps the saved 2.0 after the file is applied, and Agilent FE takes the file's
        // 1.5.
        assertEquals("2.0", String.valueOf(highGain(ProviderRegistry.getProvider(), "Illumina")));
        assertEquals("1.5", String.valueOf(highGain(ProviderRegistry.getProvider(), "Agilent FE")));

        // the next window session reads the file's type and the other saved settings
        ProviderRegistry.setProvider(window = new NexusSettingsFactory());
        window.initialize();
        SettingsInitializer.initialize();
        assertEquals("1.5", String.valueOf(highGain(window, "Agilent FE")));
        assertEquals("2.0", String.valueOf(highGain(window, "Illumina")));
        // The selected type read back is Illumina, and the OncoScan table stays the selected
        // mutation type with its 7.5.
        assertEquals("Illumina", window.getSettingsRegistry().getSelectedType());
        assertEquals("7.5", String.valueOf(scoreThreshold(window)));
        assertEquals(OncoScanSettings.FORMAT_NAME, window.getMutationSettings().getSelectedType());
    }
}
