/*
 * Drives the expression Project through ExpressionFixture. The tests cover adding and removing
 * arrays, closing and reopening the project folder, and the licence check that reopening performs
 * through the data-type map. They also cover keeping factor values across a reset and refusing
 * arrays that do not fit. Each reopening test closes the project, then opens a new Project on the
 * same folder with false. Licensed steps check out LicenseManager2.ANY and check back in within a
 * finally block, so later tests run unlicensed.
 */
package app.norvitia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.bratetix.FileSpec;
import app.framework.license.LicenseManager2;
import app.nexus.ProjectFixture;
import app.norvitia.model.Sample;
import app.norvitia.settings.DataTypeRegistry;
import app.util.AppException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

public class ProjectTest {

    @Rule
    public ExpressionFixture fixture = new ExpressionFixture();

    @Test
    public void arraysAreStoredAndRemovedAndTheProjectReopensWithItsType() throws Exception {
        Project project = fixture.project;
        fixture.addFourArrays();
        assertEquals(4, project.getArrays().size());
        assertEquals(1, project.getChannelCount());
        ArrayStore a2 = project.findArray("a2");
        assertEquals("S2", a2.getChannel1SampleName());
        assertEquals(fixture.arrayType, ArrayStore.arrayTypeOf(a2.toArrayDescriptor()));
        File folder = new File(project.getArraysDir(), "a2");
        // Each stored array has its own folder under the arrays directory holding a descriptor set
        // file, and removal deletes that folder.
        assertTrue(new File(folder, ArrayStore.DESCRIPTOR_SET_FILE).exists());

        project.removeArrays(new ArrayStore[] { a2 });
        assertFalse(folder.exists());
        assertNull(project.findArray("a2"));
        // All remaining arrays are removed before closing, so the reopened project is expected to
        // have none while keeping its settings name.
        project.removeArrays(project.getArrays().toArray(new ArrayStore[0]));
        project.close();

        // With no arrays left, reopening with the fixture's own map succeeds without a licence,
        // unlike in the next test.
        Project reopened = new Project(project.getDirectory().getPath(), false, ExpressionFixture.dataTypes());
        assertTrue(Project.isProject(reopened.getDirectory()));
        assertEquals(Project.MRNA_TYPE, reopened.getSettingsName());
        assertEquals(0, reopened.getArrays().size());
    }

    @Test
    public void aProjectWithArraysReopensOnlyWithTheLicenceThatDefinesTheirType() throws Exception {
        fixture.addFourArrays();
        // The arrays are processed before closing, so the reopened project is checked with a
        // sample map of four columns.
        fixture.processArrays();
        fixture.project.close();
        String dir = fixture.project.getDirectory().getPath();
        // Unlicensed, the data-type registry defines no type, whatever the given map lists.
        try {
            new Project(dir, false, ExpressionFixture.dataTypes());
            fail();
        } catch (AppException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("is not defined for the current Nexus installation"));
        }

        ProjectFixture.checkOut(LicenseManager2.ANY);
        try {
            // Once licensed, the registry's map is used instead of the fixture's. The arrays,
            // their type, sample and Group factor are all read back from disk.
            Project reopened = new Project(dir, false, new DataTypeRegistry().getTypeNameMap());
            assertEquals(4, reopened.getArrays().size());
            ArrayStore a3 = reopened.findArray("a3");
            assertEquals("S3", a3.getChannel1SampleName());
            assertEquals(ExpressionFixture.AGILENT, a3.getProcessingType());
            assertEquals(fixture.arrayType, ArrayStore.arrayTypeOf(a3.toArrayDescriptor()));
            assertEquals("B", reopened.getModel().getFactorValue("S3", "Group"));
            assertEquals(4, reopened.getModel().getSampleMap().columnCount());
            // A null message means the annotations the fixture wrote for the array type were
            // found.
            assertNull(reopened.getProbeAnnotations().getMissingAnnotationMessage());
        } finally {
            ProjectFixture.checkOut();
        }
    }

    @Test
    public void aResetProjectKeepsItsFactorsWhenReopenedAndProcessed() throws Exception {
        Project project = fixture.project;
        fixture.addFourArrays();
        fixture.processArrays();
        // Time and Event factors are loaded for S1 and S3 only, next to the Group factor set by
        // addFourArrays.
        project.getModel().getTableModel().loadFile(fixture.write("factors.txt",
                "Sample\tTime\tEvent\nS1\t12\tdead\nS3\t8\talive\n"));
        // Reset, as the array panel does it
        project.saveAll();
        for (ArrayStore array : project.getArrays())
            array.deleteResults();
        project.getModel().clear();
        project.close();

        ProjectFixture.checkOut(LicenseManager2.ANY);
        try {
            // The fixture's project is replaced so that processArrays works on the reopened one.
            fixture.project = new Project(project.getDirectory().getPath(), false, new DataTypeRegistry().getTypeNameMap());
            fixture.processArrays();
            Sample s3 = fixture.project.getModel().getSample("S3");
            assertEquals("B", s3.getAttribute("Group"));
            assertEquals("alive", s3.getAttribute("Event"));
            // Factor values come back as strings, so Time 12 is read as "12".
            assertEquals("12", fixture.project.getModel().getSample("S1").getAttribute("Time"));
        } finally {
            ProjectFixture.checkOut();
        }
    }

    /**
     * Builds a spec around a one-character file; a null channel name leaves that channel's key out
     * of the files map.
     */
    private FileSpec channels(String name, String channel1, String channel2) throws Exception {
        Map<String, String> files = new HashMap<String, String>();
        files.put("File", fixture.write(name + ".txt", "x").getPath());
        if (channel1 != null)
            files.put(ArrayStore.CHANNEL_1_SAMPLE_KEY, channel1);
        if (channel2 != null)
            files.put(ArrayStore.CHANNEL_2_SAMPLE_KEY, channel2);
        return fixture.spec(name, ExpressionFixture.AGILENT, files, "A");
    }

    @Test
    public void arraysThatDoNotFitAreRefusedAndLeaveNoFolder() throws Exception {
        Project project = fixture.project;
        // One single-channel array is accepted first, and the project must still hold exactly that
        // one after the refusals below.
        project.addArray(channels("one", "S1", null));

        expectRefused(project, channels("two", "S2", "S3"), "Two-channel");
        expectRefused(project, channels("nosample", null, null), "Channel 1 Sample must be specified");

        Map<String, String> files = new HashMap<String, String>();
        files.put(ArrayStore.CHANNEL_1_SAMPLE_KEY, "S5");
        Map<String, String> options = new HashMap<String, String>();
        options.put(ArrayStore.MANUFACTURER_ARRAY_TYPE_KEY, "Agilent/NoSuchChip");
        // This spec's array type differs from the fixture's, so it is expected to be refused with
        // a mismatch message.
        expectRefused(project, new FileSpec("other", new HashMap<String, String>(), ExpressionFixture.AGILENT,
                options, files, null), "mismatch");
        assertEquals(1, project.getArrays().size());
    }

    private static void expectRefused(Project project, FileSpec spec, String message) {
        try {
            project.addArray(spec);
            fail();
        } catch (AppException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
        // A refused array must not leave a folder under its name.
        assertFalse(new File(project.getArraysDir(), spec.name).exists());
    }
}
