/*
 * Tests the sample table panel built over the project manager's current project, mostly how factor
 * columns behave when reordered, renamed, loaded or used as display names. Setup checks out
 * licences, creates a project in the fixture folder and adds two samples with different factors.
 * The tests then act on the model's factor list or the header actions, and some close and reopen
 * the project to check what persists. The model's factor list is changed in place and followed by
 * a column-list event, which is how the panel learns of a new order.
 */
package bd.nexus.ui.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.bratetix.FileSpec;
import app.framework.license.License;
import app.framework.license.LicenseManager2;
import app.nexus.ProjectFixture;
import app.nexus.ProjectManager;
import app.ui.NullTaskMonitor;
import app.ui.table.ColumnStateTable;
import app.ui.table.SortableTableModel;

import java.awt.Color;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class SampleTablePanelTest {

	@Rule
	public ProjectFixture fixture = new ProjectFixture();
	/**
	 * The manager is a shared singleton, so every test works on the project created in setUp.
	 */
	private final ProjectManager manager = ProjectManager.getInstance();
	private SampleTablePanel panel;

	@Before
	public void setUp() throws Exception {
		// Licences are checked out before the project is created, so the panel and its actions are
		// built under them.
		ProjectFixture.checkOut(LicenseManager2.WRITER, LicenseManager2.NON_DEMO);
		manager.createProject(new File(fixture.folder, "study"), ProjectFixture.ORGANISM, ProjectFixture.ASSEMBLY);
		fixture.project = manager.getProject();
		fixture.addSample("s1", new String[] { "Age", "61", "Group", "case", "Tissue", "Lung" });
		fixture.addSample("s2", new String[] { "Age", "58", "Tissue", "Liver" });
		// The panel gets no frames and reads its project from the manager; its columns are
		// reloaded once the samples exist.
		panel = new SampleTablePanel(new ArrayList<Frame>());
		panel.getModel().reloadColumns(true, true);
	}

	@Test
	public void theFactorColumnsTakeTheOrderChosenForThem() {
		// what Order Factors... does on OK
		Collections.reverse(panel.getModel().getFactorColumns());
		panel.getModel().fireColumnListChanged();
		// and a later refresh of the table, as after processing
		panel.getModel().reloadColumns(false, false);

		ColumnStateTable table = panel.getTable();
		// The three factor columns are the last three: Age, Group, Tissue by name, so reversed
		// they read Tissue, Group, Age.
		int last = table.getColumnCount() - 1;
		assertEquals(Arrays.asList("Tissue", "Group", "Age"), Arrays.asList(table.getColumn(last - 2).getHeaderValue(),
				table.getColumn(last - 1).getHeaderValue(), table.getColumn(last).getHeaderValue()));
		// Age shows as the Integer 61, so numeric factors keep their type in the table.
		assertEquals(Arrays.asList("Lung", "case", 61), Arrays.asList(table.getValueAt(0, last - 2),
				table.getValueAt(0, last - 1), table.getValueAt(0, last)));
	}

	@Test
	public void theRowsStaySortedByTheirColumnWhenTheFactorsAreOrdered() {
		SortableTableModel sorter = (SortableTableModel) panel.getTable().getModel();
		// The sort key is set on Age's model index, which the reorder then changes; the sort must
		// still follow the column named Age.
		sorter.setSortKey(panel.getModel().findColumn("Age"), SortableTableModel.ASCENDING);

		Collections.reverse(panel.getModel().getFactorColumns());
		panel.getModel().fireColumnListChanged();

		assertEquals("Age", sorter.getSortColumnName(0));
	}

	@Test
	public void orderingTheFactorsLeavesTheColumnNamedAsOneOfThemInPlace() {
		// a factor the user adds under the name of the Quality column
		manager.getController().addFactorToAll("Quality", new NullTaskMonitor());
		panel.getModel().reloadColumns(true, true);
		ColumnStateTable table = panel.getTable();
		int quality = panel.getModel().findColumn("Quality");
		int place = table.convertColumnIndexToView(quality);

		Collections.reverse(panel.getModel().getFactorColumns());
		panel.getModel().fireColumnListChanged();

		assertEquals(place, table.convertColumnIndexToView(quality));
	}

	@Test
	public void anOrderedFactorKeepsTheTintOfItsHeader() throws Exception {
		// An extra licence is checked out and the columns reloaded, which is when the Age header
		// is expected to take this tint.
		ProjectFixture.checkOut(LicenseManager2.WRITER, LicenseManager2.NON_DEMO, License.PREDICTIVE_POWER);
		panel.getModel().reloadColumns(true, true);

		Collections.reverse(panel.getModel().getFactorColumns());
		panel.getModel().fireColumnListChanged();

		SortableTableModel sorter = (SortableTableModel) panel.getTable().getModel();
		assertEquals(new Color(250, 200, 150), sorter.getHeaderColor(panel.getModel().findColumn("Age")));
	}

	@Test
	public void aFactorLoadedDuringTheSessionCanBeRenamedOrUsedAsDisplayName() {
		// what Load Factors does with a file of a new column
		Map<String, String> row = new HashMap<String, String>();
		row.put("Sample", "s1");
		row.put("Batch", "b7");
		manager.getController().applyFactorValues(Collections.singletonList(row), true);

		List<String> names = new ArrayList<String>();
		int batch = panel.getModel().findColumn("Batch");
		for (Action action : ((SortableTableModel) panel.getTable().getModel()).getHeaderActions(batch))
			names.add((String) action.getValue(Action.NAME));
		assertTrue(names.containsAll(Arrays.asList("Rename", "Use as display name")));
	}

	@Test
	public void aValueGivenToANewFactorSetsItsType() {
		// A value that parses as a decimal gives a new factor the Double type.
		manager.getProject().getSampleByName("s1").putAttribute("Weight", "70.5");
		assertEquals(Double.class, manager.getProject().getFactorType("Weight"));
	}

	@Test
	public void aProcessedSampleHasTheSameFactorsAfterReopening() throws Exception {
		// processing keeps the QC metrics among the sample's values
		manager.getProject().getSampleByName("s1").getQcMetrics().setQuality(0.02);
		manager.getProject().getSampleByName("s1").writeDescriptor("Post Processing");
		Set<String> factors = manager.getProject().getFactorNames();

		manager.closeProject(new NullTaskMonitor());
		manager.openProject(new File(fixture.folder, "study"));
		assertEquals(factors, manager.getProject().getFactorNames());
		// The quality is read back as a float, so it is compared with 0.02f within a small
		// tolerance.
		assertEquals(0.02f, manager.getProject().getSampleByName("s1").getQcMetrics().getQuality(), 1e-6);
	}

	@Test
	public void aDuplicatedSampleStandsOnceInTheDataSetAfterTheNextLoad() {
		// what Duplicate does: the copies in the background, then the samples read again
		manager.getProject().copySamples(Collections.singletonList("s1"), new NullTaskMonitor());
		manager.getProject().reloadSamples();
		// Load Data of a new file
		manager.getController().loadSampleData(Collections.singletonList(new FileSpec("s3", "Affymetrix CNAT Log Ratio",
				new HashMap<String, String>(), Collections.singletonMap("File", "s3.txt"))), new NullTaskMonitor(), false, false);

		List<Object> rows = new ArrayList<Object>();
		// Column 1 holds the sample name for each row.
		for (int i = 0; i < panel.getModel().getRowCount(); i++)
			rows.add(panel.getModel().getValueAt(i, 1));
		assertEquals(4, rows.size());
		assertEquals(1, Collections.frequency(rows, "s1 copy"));
	}

	@Test
	public void aFactorUsedAsDisplayNameNamesTheSamplesAlsoAfterReopening() throws Exception {
		int group = panel.getModel().findColumn("Group");
		// The action is invoked with a null event, so it reads the column from the index stored on
		// it beforehand.
		for (Action action : ((SortableTableModel) panel.getTable().getModel()).getHeaderActions(group))
			if ("Use as display name".equals(action.getValue(Action.NAME))) {
				action.putValue(SortableTableModel.COLUMN_INDEX_KEY, group);
				action.actionPerformed(null);
			}
		assertEquals("case", manager.getProject().getSampleByName("s1").getDisplayName());

		manager.closeProject(new NullTaskMonitor());
		manager.openProject(new File(fixture.folder, "study"));
		assertEquals("case", manager.getProject().getSampleByName("s1").getDisplayName());
		// s2 has no Group value, so after reopening it keeps its sample name.
		assertEquals("s2", manager.getProject().getSampleByName("s2").getDisplayName());
	}
}
