/*
 * Processes the fixture's four arrays plus a reference array and checks the sample value matrix
 * built from them. A second test deletes one array's means file after processing and expects a
 * reload to fail, leaving no sample values and no array results behind.
 */
package norvitia.ui.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.math.datamatrix.Matrix;
import app.norvitia.ArrayStore;
import app.norvitia.ExpressionFixture;
import app.norvitia.Project;
import app.norvitia.model.Sample;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

public class DataLoadTaskTest {

    @Rule
    public ExpressionFixture fixture = new ExpressionFixture();

    @Test
    public void processedArraysBecomeSampleValuesWithoutReferenceSamples() throws Exception {
        Project project = fixture.project;
        fixture.addFourArrays();
        // a5 is labelled Ref1 and is expected to stay out of the columns, leaving the four fixture
        // samples.
        project.addArray(fixture.agilentArray("a5", "Ref1", "B", 70, 100, 200, 300, 400, 500));
        fixture.processArrays();

        assertTrue(project.getModel().hasSampleValues());
        Matrix<String, Sample> values = project.getModel().getSampleMap();
        assertEquals(Arrays.asList("P0", "P1", "P2", "P3", "P4", "P5"), values.rowKeys());
        assertEquals(4, values.columnCount());
        assertFalse(values.columnKeys().contains(project.getModel().createSample("Ref1")));
        int s1 = values.columnKeys().indexOf(project.getModel().createSample("S1"));
        int s3 = values.columnKeys().indexOf(project.getModel().createSample("S3"));
        // Row 0 is P0, and S1 is expected above S3 there by more than 3.
        assertTrue(values.getValue(0, s1) > values.getValue(0, s3) + 3);
        assertEquals("A", project.getModel().getSample("S1").getAttribute("Group"));
    }

    @Test
    public void aFailedExportLeavesNoPartialOutput() throws Exception {
        Project project = fixture.project;
        fixture.addFourArrays();
        ArrayStore broken = project.findArray("a2");
        fixture.processArrays();
        broken.getDpMeansFile().delete();
        // Clearing the model drops the values made during processing, so loadSamples must rebuild
        // them from the means files, one of which is now gone.
        project.getModel().clear();
        try {
            fixture.loadSamples();
            fail();
        } catch (RuntimeException e) {
            // the means of a2 are gone
        }
        assertFalse(project.getModel().hasSampleValues());
        // Every array, including those whose means file survived, is expected to be left with no
        // results, not just the model.
        for (ArrayStore array : project.getArrays())
            assertFalse(array.hasResults());
    }
}
