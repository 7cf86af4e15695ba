/*
 * Exercises ProjectManager as the copy-number program uses it: creating, saving, closing and
 * reopening projects, the refusals for bad targets, read-only use without a licence, the demo
 * sample limit, and loading and processing samples through the project's controller. The manager
 * is a single shared instance, so each test relies on ProjectFixture to close whatever project it
 * left open and clear the faked checkout. Tests that need writing rights fake a checkout first,
 * because without WRITER a project cannot be saved. Listener notifications and some UI updates
 * arrive on the Swing event thread, so several tests post an empty task there and wait for it
 * before checking results.
 */
package app.nexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.bratetix.FileSpec;
import app.framework.UpdateSettings;
import app.framework.license.LicenseManager2;
import app.nexus.process.ProcessingFixture;
import app.ui.ApplicationUi;
import app.ui.ExceptionDialogHandler;
import bd.nexus.ui.action.AddFactorAction;
import bd.nexus.ui.loader.ProjectSampleTableModel;
import app.util.AppException;
import app.ui.NullTaskMonitor;
import app.util.UserInputException;
import nexus.data.BuildSource;
import nexus.data.Project;
import nexus.data.Sample;
import nexus.settings.bam.PooledReferenceSettings;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.junit.Rule;
import org.junit.Test;

public class ProjectManagerTest {

    @Rule
    public ProjectFixture fixture = new ProjectFixture();
    /**
     * Taken once per test instance, but getInstance returns the one manager every test shares.
     */
    private final ProjectManager manager = ProjectManager.getInstance();

    @Test
    public void aLicensedWriterCreatesSavesAndReopensAProject() throws Exception {
        // WRITER allows the project to be saved; adding NON_DEMO avoids the demo licence's sample
        // limit.
        ProjectFixture.checkOut(LicenseManager2.WRITER, LicenseManager2.NON_DEMO);
        // events an earlier test left queued are heard before the listener is added
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        final List<Integer> events = new ArrayList<Integer>();
        ChangeListener opened = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                events.add(ProjectManager.PROJECT_OPENED);
            }
        };
        manager.addListener(opened, ProjectManager.PROJECT_OPENED);
        File dir = new File(fixture.folder, "study");
        try {
            // Creating a project also opens it, so its controller and sample service exist from
            // this point on.
            manager.createProject(dir, ProjectFixture.ORGANISM, ProjectFixture.ASSEMBLY);
            assertTrue(Project.isProjectDirectory(dir));
            assertSame(manager.getProject(), manager.getController().getProject());
            // the sample jobs read the table the Data Set tab shows
            assertSame(manager.getController().getTableModel(), manager.getSampleService().getSampleModel());
            manager.getProject().getProperties().setProperty(Project.DESCRIPTION_KEY, "tumours");

            // Closing clears both the project and its controller; reopening must then read back
            // what was saved.
            manager.closeProject(new NullTaskMonitor());
            assertNull(manager.getProject());
            assertNull(manager.getController());

            manager.openProject(dir);
            Project project = manager.getProject();
            assertEquals(ProjectFixture.ASSEMBLY, project.getOrganism().getAssembly());
            assertEquals("tumours", project.getProperties().getProperty(Project.DESCRIPTION_KEY));
            assertEquals(0, project.getSampleCount());
            // The reopened folder becomes the first entry in the recent-projects list.
            assertEquals(dir.getPath(), UpdateSettings.getRecentProjects().get(0));
            // listeners hear the events on the event thread
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                }
            });
            // Two opened events: one from createProject and one from openProject.
            assertEquals(2, events.size());
        } finally {
            // The listener is removed even when an assertion fails, because the shared manager
            // would otherwise keep it for later tests.
            manager.removeListener(opened, ProjectManager.PROJECT_OPENED);
        }
    }

    @Test
    public void aProjectOnTheShippedHumanBuildHasTheHg19ChromosomesAndCentromeres() throws Exception {
        ProjectFixture.checkOut(LicenseManager2.WRITER, LicenseManager2.NON_DEMO);
        manager.createProject(new File(fixture.folder, "human"), "Human", "hg19");
        BuildSource build = manager.getProject().getOrganism();
        // The shipped hg19 build gives 24 chromosomes; chr1 and chrY lengths and the chr1
        // centromere end are checked against fixed values.
        assertEquals(24, build.getChromosomeCount());
        assertEquals(249250621, build.getChromosome("chr1").size);
        assertEquals(125000000, build.getChromosome("chr1").getCentromereEnd(), 0);
        assertEquals(59373566, build.getChromosome("chrY").size);
    }

    @Test
    public void theBamTypesFindTheirDefaultSnpFileInTheShippedHumanBuild() throws Exception {
        ProjectFixture.checkOut(LicenseManager2.WRITER, LicenseManager2.NON_DEMO);
        manager.createProject(new File(fixture.folder, "bam"), "Human", "hg19");
        // The default SNP file is read from the pooled-reference settings, and its positions are
        // then loaded through the open project's build.
        File snps = (File) new PooledReferenceSettings().getValue("SNP file for BAF");
        assertEquals(24, manager.getProject().getOrganism().getPositions(snps.getPath()).size());
    }

    @Test
    public void reopeningTheOpenProjectKeepsTheWorkOfTheSession() throws Exception {
        ProjectFixture.checkOut(LicenseManager2.WRITER, LicenseManager2.NON_DEMO);
        File dir = new File(fixture.folder, "study");
        manager.createProject(dir, ProjectFixture.ORGANISM, ProjectFixture.ASSEMBLY);
        manager.getProject().getProperties().setProperty(Project.DESCRIPTION_KEY, "tumours");

        // Opening the folder of the project that is already open keeps the in-memory project, so
        // the unsaved description survives.
        manager.openProject(dir);
        assertEquals("tumours", manager.getProject().getProperties().getProperty(Project.DESCRIPTION_KEY));
    }

    @Test
    public void withoutACheckoutAProjectOpensReadOnlyAndIsNotSaved() throws Exception {
        File dir = new File(fixture.folder, "study");
        manager.createProject(dir, ProjectFixture.ORGANISM, ProjectFixture.ASSEMBLY);
        // No checkout was faked here, so writing is disabled, and the change below is lost at
        // close.
        assertFalse(LicenseManager2.isWriterEnabled());
        manager.getProject().getProperties().setProperty(Project.DESCRIPTION_KEY, "tumours");
        manager.closeProject(new NullTaskMonitor());

        manager.openProject(dir);
        // The description set before closing was never written, so the reopened project has none.
        assertNull(manager.getProject().getProperties().getProperty(Project.DESCRIPTION_KEY));
    }

    @Test
    public void creatingOverAProjectOrAFileAndOpeningAPlainFolderAreRefused() throws Exception {
        ProjectFixture.checkOut(LicenseManager2.WRITER, LicenseManager2.NON_DEMO);
        File dir = new File(fixture.folder, "study");
        manager.createProject(dir, ProjectFixture.ORGANISM, ProjectFixture.ASSEMBLY);
        Project current = manager.getProject();
        File file = new File(fixture.folder, "notes.txt");
        assertTrue(file.createNewFile());
        File plain = new File(fixture.folder, "plain");
        assertTrue(plain.mkdir());

        // An existing project folder and a plain file are refused as targets for create, and a
        // folder without a project is refused by open; each refusal must carry a message.
        for (File target : new File[] { dir, file, plain }) {
            try {
                if (target == plain)
                    manager.openProject(target);
                else
                    manager.createProject(target, ProjectFixture.ORGANISM, ProjectFixture.ASSEMBLY);
                fail(target.getName());
            } catch (UserInputException expected) {
                assertNotNull(expected.getMessage());
            }
        }
        // None of the three refusals replaced or closed the project that was already open.
        assertSame(current, manager.getProject());
    }

    @Test
    public void openOrCreateOpensAnExistingProjectAndCreatesAMissingOne() throws Exception {
        ProjectFixture.checkOut(LicenseManager2.WRITER, LicenseManager2.NON_DEMO);
        File dir = new File(fixture.folder, "study");
        // This form of openProject creates the project when the folder holds none.
        manager.openProject(dir, ProjectFixture.ORGANISM, ProjectFixture.ASSEMBLY);
        assertTrue(Project.isProjectDirectory(dir));
        manager.getProject().getProperties().setProperty(Project.KEYWORDS_KEY, "k");
        manager.closeProject(new NullTaskMonitor());

        // On an existing project the organism and assembly given here are ignored; the stored ones
        // and the saved keywords are kept.
        manager.openProject(dir, "Other", "none");
        assertEquals("k", manager.getProject().getProperties().getProperty(Project.KEYWORDS_KEY));
        assertEquals(ProjectFixture.ORGANISM, manager.getProject().getOrganism().getOrganism());
    }

    /**
     * A sample spec with no factors and no files, enough for importSample to add a sample by name.
     */
    private static FileSpec spec(String name) {
        return new FileSpec(name, "Illumina", new HashMap<String, String>(), new HashMap<String, String>());
    }

    @Test
    public void theControllersSaveKeepsTheSamplesAndTheirOrderForTheNextOpen() throws Exception {
        ProjectFixture.checkOut(LicenseManager2.WRITER, LicenseManager2.NON_DEMO);
        File dir = new File(fixture.folder, "study");
        manager.createProject(dir, ProjectFixture.ORGANISM, ProjectFixture.ASSEMBLY);
        manager.getProject().importSample(spec("b"));
        manager.getProject().importSample(spec("a"));

        // The controller's saveState stores the sample selection, and the reopened project gives
        // it back in import order, b before a, not sorted by name.
        manager.getController().saveState(new NullTaskMonitor());
        manager.closeProject(new NullTaskMonitor());
        manager.openProject(dir);

        assertEquals(2, manager.getProject().getSampleCount());
        assertEquals(Arrays.asList("b", "a"),
                Arrays.asList(manager.getProject().getUiState().getSampleSelection()));
    }

    @Test
    public void viewShowsTheTickedSamplesWithNoEmptyDialogAndTheFactorActionsFollowTheLoad() throws Exception {
        ProjectFixture.checkOut(LicenseManager2.WRITER, LicenseManager2.NON_DEMO);
        ApplicationUi savedUi = ApplicationUi.getInstance();
        // the program's dialogs, which a headless run cannot show
        new ExceptionDialogHandler(null);
        try {
            manager.createProject(new File(fixture.folder, "study"), ProjectFixture.ORGANISM, ProjectFixture.ASSEMBLY);
            AddFactorAction addFactor = new AddFactorAction();
            // Factor actions stay disabled until samples are loaded into the project.
            assertFalse(addFactor.isEnabled());
            List<FileSpec> specs = new ArrayList<FileSpec>();
            for (String name : new String[] { "a", "b", "c" }) {
                // Each sample file has 200 chr1 probes spaced 5000 apart starting at 20 (20, 5020,
                // 10020, ...). The generator is seeded anew for each file, so all three samples
                // get the same ratios.
                StringBuilder text = new StringBuilder("ProbeSet\tChromosome\tPosition\tLog2Ratio\n\n");
                Random random = new Random(1);
                for (int i = 0; i < 200; i++)
                    text.append("P" + i + "\t1\t" + (i * 5000 + 20) + "\t" + ProcessingFixture.logRatio("chr1", i, random) + "\n");
                File file = new File(fixture.folder, name + ".txt");
                ProcessingFixture.write(file, text.toString());
                specs.add(new FileSpec(name, "Affymetrix CNAT Log Ratio", new HashMap<String, String>(),
                        Collections.singletonMap("File", file.getPath())));
            }
            manager.getController().loadSampleData(specs, new NullTaskMonitor(), false, false);
            // Sample b is unticked, so processing must skip it.
            manager.getController().getTableModel().setSelected("b", false);

            // The returned true means processing ran; only the ticked samples a and c reach the
            // results, in table order.
            assertTrue(manager.getController().processSamples(new NullTaskMonitor(), true, true, true));
            Project project = manager.getProject();
            assertEquals(Arrays.asList(project.getSampleByName("a"), project.getSampleByName("c")),
                    manager.getSampleService().getResultsController().getEntries());
            assertFalse(project.getSampleByName("b").isProcessed());
            // Two waits on the event thread give it time to run the updates queued by loading and
            // processing, since the action is enabled from there.
            for (int i = 0; i < 2; i++)
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                    }
                });
            assertTrue(addFactor.isEnabled());
        } finally {
            // Puts back the ApplicationUi the test began with, replacing whatever the dialog
            // handler put in that field, so later tests see the original.
            Field ui = ApplicationUi.class.getDeclaredField("instance");
            ui.setAccessible(true);
            ui.set(null, savedUi);
        }
    }

    @Test
    public void viewShowsTheResultsOfImportedCopyNumberCallsAndMarksTheSamplesProcessed() throws Exception {
        ProjectFixture.checkOut(LicenseManager2.WRITER, LicenseManager2.NON_DEMO);
        ApplicationUi savedUi = ApplicationUi.getInstance();
        new ExceptionDialogHandler(null);
        try {
            manager.createProject(new File(fixture.folder, "study"), ProjectFixture.ORGANISM, ProjectFixture.ASSEMBLY);
            List<FileSpec> specs = new ArrayList<FileSpec>();
            for (String name : new String[] { "a", "b" }) {
                File file = new File(fixture.folder, name + ".txt");
                // Each file holds integer copy-number states (CNState) for three probes instead of
                // log ratios, so processing uses these calls as they are.
                ProcessingFixture.write(file, "ProbeSet\tChromosome\tPosition\tCNState\n\nS1\t1\t1000\t2\nS2\t1\t600000\t3\nS3\t2\t300000\t1\n");
                specs.add(new FileSpec(name, "Affymetrix CNAT Copy Number", new HashMap<String, String>(),
                        Collections.singletonMap("File", file.getPath())));
            }
            manager.getController().loadSampleData(specs, new NullTaskMonitor(), false, false);

            assertTrue(manager.getController().processSamples(new NullTaskMonitor(), true, true, true));
            // the Results tab is built for these, and the next View leaves them as they are
            ProjectSampleTableModel table = manager.getController().getTableModel();
            Project project = manager.getProject();
            // Both imported samples are flagged for the Results tab, and the first row's status
            // reads as processed.
            assertEquals(Arrays.asList(project.getSampleByName("a"), project.getSampleByName("b")), table.getFlaggedSamples());
            assertEquals(ProjectSampleTableModel.PROCESSED_VALUE, table.getValueAt(0, table.findColumn(ProjectSampleTableModel.STATUS_HEADER)));
        } finally {
            Field ui = ApplicationUi.class.getDeclaredField("instance");
            ui.setAccessible(true);
            ui.set(null, savedUi);
        }
    }

    @Test
    public void aDemoLicenceLimitsAProjectTo24Samples() throws Exception {
        // WRITER without NON_DEMO is a demo licence, which caps a project at
        // LIMITED_SAMPLES_PER_PROJECT samples.
        ProjectFixture.checkOut(LicenseManager2.WRITER);
        assertTrue(LicenseManager2.isDemo());
        manager.createProject(new File(fixture.folder, "study"), ProjectFixture.ORGANISM, ProjectFixture.ASSEMBLY);
        for (int i = 0; i < LicenseManager2.LIMITED_SAMPLES_PER_PROJECT; i++)
            manager.getProject().importSample(spec("s" + i));
        try {
            // One import beyond the cap must throw AppException and leave the count at the cap.
            manager.getProject().importSample(spec("extra"));
            fail();
        } catch (AppException expected) {
            assertEquals(LicenseManager2.LIMITED_SAMPLES_PER_PROJECT, manager.getProject().getSampleCount());
        }
    }
}
