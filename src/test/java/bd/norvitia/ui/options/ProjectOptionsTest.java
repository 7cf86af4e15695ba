/*
 * Exercises what the probe filter and miRNA option panels leave behind in an open project, using
 * the shared expression fixture for the project folder and arrays. The first test processes arrays
 * with variance filtering on, then builds a filter panel with filtering off and checks that the
 * filtered values file is gone while the raw sample values remain. The other tests check that the
 * miRNA panel leaves existing tabs alone, and that creating a project without target mappings
 * keeps the application-wide miRNA selection.
 */
package bd.norvitia.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.bratetix.ui.MainViewPanel;
import app.norvitia.ExpressionFixture;
import app.norvitia.Project;
import app.norvitia.ProjectTabbedPane;
import app.norvitia.model.SampleModel;
import app.norvitia.settings.AppSettings;
import app.norvitia.settings.ProbeFilterSettings;
import app.norvitia.settings.SelectionConfig;

import java.io.File;
import java.util.Arrays;

import javax.swing.JPanel;

import org.junit.Rule;
import org.junit.Test;

/**
 * What Ok in the Filter Probes and miRNA Analysis options leaves of the open project.
 */
public class ProjectOptionsTest {

    @Rule
    public ExpressionFixture fixture = new ExpressionFixture();

    @Test
    public void changedProbeFiltersDropOnlyTheFilteredValues() throws Exception {
        ProbeFilterSettings filters = fixture.project.getSettings().getProbeFilters();
        // Filtering must be on before processing so that processArrays writes a filtered values
        // file, which the first assertion relies on.
        filters.setFilterProbes(true);
        filters.setProbeVariance(1);
        fixture.addFourArrays();
        fixture.processArrays();
        SampleModel model = fixture.project.getModel();
        assertTrue(model.getFilteredValuesFile().exists());

        // Ok with the variance filter turned off, then the refresh of the probes tab
        assertTrue(new FilterProbesPanel(false, 1, false, 8, 70).isActive());
        assertTrue(model.hasSampleValues());
        assertFalse(model.getFilteredValuesFile().exists());
        // Saving again with the filter now off keeps all six probes of the fixture arrays rather
        // than a filtered subset.
        model.saveFilteredValues();
        assertEquals(6, model.getSampleMap().rowCount());
    }

    @Test
    public void okInTheMirnaOptionsKeepsTheAnalysisTabs() {
        // The pane holds three tabs before the miRNA panel is built, and the count must still be
        // three afterwards.
        ProjectTabbedPane pane = new ProjectTabbedPane(new MainViewPanel());
        pane.addTab("Arrays", new JPanel());
        pane.addTab("Samples", new JPanel());
        pane.addTab("Comparisons", new JPanel());
        MirnaOptionsPanel panel = new MirnaOptionsPanel(new String[] { "TargetScan", "miRanda" },
                Arrays.asList("TargetScan"), 1);
        assertTrue(panel.isActive());
        assertEquals(3, pane.getTabCount());
    }

    @Test
    public void aProjectWithoutTargetMappingsKeepsTheMirnaOptions() {
        // These miRNA settings are application-wide, so the values set here are still in place
        // when the project below is created, and that creation must not reset the target database
        // count.
        SelectionConfig mirna = AppSettings.getInstance().getMiRnaSettings();
        mirna.setSelectionList(Arrays.asList("TargetScan", "miRanda"));
        mirna.setTargetDbCount(2);
        // the fixture's array type names no organism
        new Project(new File(fixture.folder.getRoot(), "other").getPath(), true, ExpressionFixture.dataTypes());
        assertEquals(2, mirna.getTargetDbCount());
        // Building the panel from the kept selection and count must not throw.
        new MirnaOptionsPanel(new String[] { "TargetScan", "miRanda" }, mirna.getSelectionList(), mirna.getTargetDbCount());
    }
}
