/*
 * Adds two Agilent arrays to a project, processes them and walks a MultiSourceSeries over them.
 * The rows must come out in name order across both arrays, and a probe that an array lacks must
 * give a NaN mean in that array's element.
 */
package norvitia.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.norvitia.ExpressionFixture;
import app.norvitia.Project;
import app.ui.NullTaskMonitor;
import bd.norvitia.settings.fe.AgilentFeSingleChannelSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

/**
 * The probe rows of two processed arrays merged by name, the second array lacking P4 and P5.
 */
public class MultiSourceSeriesTest {

    @Rule
    public ExpressionFixture fixture = new ExpressionFixture();

    @Test
    public void aProbeMissingFromAnArrayGetsABlankInItsRow() throws Exception {
        Project project = fixture.project;
        project.addArray(fixture.agilentArray("a1", "S1", "A", 4000, 100, 200, 300, 400, 500));
        project.addArray(fixture.agilentArray("a2", "S2", "A", 4200, 110, 190, 310));
        new AgilentFeSingleChannelSettings().createProcess().processAll(project.getArrays(), new NullTaskMonitor());

        List<String> names = new ArrayList<String>();
        for (ProbeRow row : new MultiSourceSeries(project.getArrays())) {
            names.add(row.getName());
            // Names compare as strings, so only P0 to P3 sort below P4 and are expected in both
            // arrays; P4 and P5 must read NaN from element 1.
            boolean inBoth = row.getName().compareTo("P4") < 0;
            assertTrue(row.getName(), !Double.isNaN(row.getElement(0).getChannel1Mean()));
            assertEquals(row.getName(), inBoth, !Double.isNaN(row.getElement(1).getChannel1Mean()));
        }
        assertEquals("[P0, P1, P2, P3, P4, P5]", names.toString());
    }
}
