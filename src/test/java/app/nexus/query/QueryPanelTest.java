/*
 * Drives QueryPanel through the first combo box, text area and check box it contains, and checks
 * the parsed QueryResult. For a sample with a gain and a loss near GENE1, it checks the table that
 * QueryDialog.buildResult makes. Each test gets a fresh project from the ProjectFixture rule and a
 * new panel.
 */
package app.nexus.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.bratetix.FileSpec;
import app.nexus.ProjectFixture;
import app.nexus.ProjectManager;
import app.ui.NullTaskMonitor;
import genome.model.RegionSet;
import genome.valregs.GenomicRange;
import genome.valregs.IntegerRegion;
import genome.valregs.RegionMap;
import nexus.data.CnvStates;
import nexus.data.Project;
import nexus.data.Sample;
import nexus.data.SampleDetail;
import nexus.data.SampleResults;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextArea;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class QueryPanelTest {

    @Rule
    public ProjectFixture fixture = new ProjectFixture();
    private QueryPanel panel;

    @Before
    public void setUp() throws Exception {
        // A new project is created per test under the rule's folder. QueryPanel and the queries
        // below resolve genes and locations against its build.
        ProjectManager.getInstance().createProject(new java.io.File(fixture.folder, "study"),
                ProjectFixture.ORGANISM, ProjectFixture.ASSEMBLY);
        panel = new QueryPanel();
    }

    private <T extends Component> T find(Container parent, Class<T> type) {
        // Searches depth-first in component order and returns the first match. If the panel holds
        // several components of a type, the first one found is the one set.
        for (Component c : parent.getComponents()) {
            if (type.isInstance(c))
                return type.cast(c);
            if (c instanceof Container) {
                T found = find((Container) c, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private QueryResult<?> query(String type, String terms, boolean complete) {
        find(panel, JComboBox.class).setSelectedItem(type);
        find(panel, JTextArea.class).setText(terms);
        find(panel, JCheckBox.class).setSelected(complete);
        return panel.runQuery();
    }

    @Test
    public void aGeneQueryGivesTheGenesRangeAndListsUnknownNames() {
        // The blank line is ignored, and the padded name is reported trimmed as invalid.
        QueryResult<?> result = query("Genes", "GENE1\n\n  NOSUCHGENE  \n", false);

        assertEquals(Collections.singleton("GENE1"), result.results.keySet());
        GenomicRange range = result.results.get("GENE1");
        // Chromosome indices are zero-based: GENE1 on chr1 has index 0, and chr2 in the next test
        // has index 1.
        assertEquals(0, range.getChromosome());
        assertEquals(600000, range.getStart(), 1);
        assertEquals(620000, range.getEnd(), 1);
        assertEquals(Arrays.asList("NOSUCHGENE"), result.invalid);
        assertTrue(!result.completeOnly);
    }

    @Test
    public void aRegionQueryParsesLocationsOfTheProjectsBuild() {
        QueryResult<?> result = query("Region", "chr2:500000-600000\nchrQ:1-5", true);

        assertEquals(1, result.results.size());
        GenomicRange range = result.results.values().iterator().next();
        assertEquals(1, range.getChromosome());
        assertEquals(500000, range.getStart(), 1);
        // chrQ is not in the build, so its location is kept only in the invalid list.
        assertEquals(Arrays.asList("chrQ:1-5"), result.invalid);
        assertTrue(result.completeOnly);
    }

    @Test
    public void theResultListsEachSamplesEventsInTheRangeAndHonoursCompleteCoverage() throws Exception {
        Project project = ProjectManager.getInstance().getProject();
        Sample sample = new Sample(project.getSamplesDirectory(), new FileSpec("s1", "Custom",
                new HashMap<String, String>(), new HashMap<String, String>()), project.getOrganism());
        RegionSet<Integer> calls = new RegionSet<Integer>();
        // GENE1 spans 600-620 kb. The loss at 550-650 kb covers it completely, while the gain from
        // 610 kb covers only its end.
        calls.add(new IntegerRegion(0, 610000, 700000, CnvStates.CN_GAIN_CODE));
        calls.add(new IntegerRegion(0, 550000, 650000, CnvStates.CN_LOSS_CODE));
        SampleResults results = new SampleResults(new ArrayList<Sample>(), null, new NullTaskMonitor());
        results.samples.add(sample);
        results.sampleDetails.put(sample, new SampleDetail(new RegionMap<Integer>(calls.build()),
                null, null, null, null, null));

        // Each query is run again on the same panel, so its fields are reset before each call.
        QueryResultTableModel partial = QueryDialog.buildResult(query("Genes", "GENE1", false), results);
        QueryResultTableModel whole = QueryDialog.buildResult(query("Genes", "GENE1", true), results);

        assertEquals(1, partial.getRowCount());
        assertEquals("GENE1", partial.getValueAt(0, 0));
        assertEquals("s1", partial.getValueAt(0, 1));
        // Partial coverage lists both events, loss first (starting at 550 kb) then gain. Complete
        // coverage keeps only the loss.
        assertEquals(CnvStates.getLossLabel() + ", " + CnvStates.getGainLabel(), partial.getValueAt(0, 2));
        assertEquals(CnvStates.getLossLabel(), whole.getValueAt(0, 2));
        // When the query matches no gene, showResultDialog returns null.
        assertEquals(null, QueryDialog.showResultDialog(query("Genes", "NOSUCHGENE", false), results, null));
    }
}
