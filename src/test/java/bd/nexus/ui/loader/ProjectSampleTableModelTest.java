/*
 * Tests the data set table model that lists a project's samples with their selection, status, QC
 * and factor columns. Samples are added through the fixture and the model is told to reload its
 * columns before it is read. Several tests run project changes off the event thread and record on
 * which thread the listeners were called, to check that the model and the project notify only on
 * the event thread. Others save and reload the project to check what is kept.
 */
package bd.nexus.ui.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.bratetix.FileSpec;
import app.nexus.ProjectFixture;
import app.ui.NullTaskMonitor;
import app.ui.table.SortableTableModel;
import app.ui.table.TableSorter;
import bd.nexus.ProjectController;
import nexus.data.Project;
import nexus.data.Sample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class ProjectSampleTableModelTest {

	/**
	 * A plain rule, unlike the class rules elsewhere, gives each test a new project, so samples
	 * from one test never show up in another.
	 */
	@Rule
	public ProjectFixture fixture = new ProjectFixture().withProject();
	private Project project;
	private ProjectSampleTableModel model;

	@Before
	public void setUp() throws Exception {
		project = fixture.project;
		// The model starts from the fixture's project with an empty list as its second argument.
		model = new ProjectSampleTableModel(project, Collections.<String>emptyList());
	}

	@Test
	public void samplesWithFactorsFillTheDataSetTable() {
		// Samples are added after the model exists, so the reload below is what makes them appear
		// as rows.
		assertEquals(0, model.getRowCount());
		fixture.addSample("s1", new String[] { "Tissue", "Lung", "Age", "61" });
		fixture.addSample("s2", new String[] { "Tissue", "Liver" });
		model.reloadColumns(true, true);

		assertEquals(2, model.getRowCount());
		// Factor columns come out sorted by name: Age before Tissue, although s1 lists Tissue
		// first.
		assertEquals(Arrays.asList("Age", "Tissue"), model.getFactorColumns());
		int tissue = model.findColumn("Tissue");
		// Tissue, being last alphabetically, is the table's last column, so factor columns follow
		// all fixed ones.
		assertEquals(model.getColumnCount() - 1, tissue);
		assertTrue(model.isFactorColumn(tissue));
		assertEquals("s1", model.getValueAt(0, model.findColumn(ProjectSampleTableModel.SAMPLE_HEADER)));
		assertEquals("Lung", model.getValueAt(0, tissue));
		assertEquals("Liver", model.getValueAt(1, tissue));
		// s2 has no Age, so its cell is null rather than an empty string.
		assertEquals(null, model.getValueAt(1, model.findColumn("Age")));
		assertEquals(ProjectSampleTableModel.PROCESSED_VALUE, model.getValueAt(0, model.findColumn(ProjectSampleTableModel.STATUS_HEADER)));

		// Column 0 holds the selection tick; row 1 is s2, so exactly one sample ends up selected.
		model.setValueAt(Boolean.TRUE, 1, 0);
		assertEquals(1, model.countSelectedSamples());
		assertEquals("s2", model.getSelectedSamples().get(0).getName());
	}

	@Test
	public void aSelectionAppliedToTheProjectTicksItsSamplesAlone() {
		fixture.addSample("s1", new String[0]);
		fixture.addSample("s2", new String[0]);
		model.reloadColumns(true, true);
		model.setAllSelected(true);
		// All rows are ticked first, so the result shows that applying the selection also unticks
		// s1.
		project.applySelection(Arrays.asList("s2"));
		assertEquals(Arrays.asList(project.getSampleByName("s2")), model.getSelectedSamples());
	}

	@Test
	public void unprocessedSamplesSortByANumberColumn() {
		fixture.addSample("s1", new String[0]);
		fixture.addSample("s2", new String[0]);
		model.reloadColumns(true, true);
		SortableTableModel sorted = new SortableTableModel(model);
		// The samples are unprocessed, so this column holds no numbers; the sort must still run
		// and leave s1 on top.
		sorted.setSortKey(model.findColumn("One copy gain"), TableSorter.DESCENDING);
		sorted.fireTableDataChanged();
		assertEquals("s1", sorted.getValueAt(0, model.findColumn(ProjectSampleTableModel.SAMPLE_HEADER)));
	}

	@Test
	public void theDataSetIsReadWhileALoadAddsASample() {
		fixture.addSample("s1", new String[0]);
		fixture.addSample("s2", new String[0]);
		// the actions' enabled checks read the samples on the event thread while the load adds one
		Iterator<Sample> reading = project.getSamples().iterator();
		reading.next();
		fixture.addSample("s3", new String[0]);
		assertEquals("s2", reading.next().getName());
		assertTrue(model.hasProcessedSamples());
	}

	@Test
	public void aFactorAddedToAllSamplesBecomesAnEditableColumn() {
		fixture.addSample("s1", new String[] { "Tissue", "Lung" });
		model.reloadColumns(true, true);
		// The controller adds the factor to the project and the model is told separately; the new
		// column goes last and is shown by default.
		new ProjectController(project).addFactorToAll("Stage", new NullTaskMonitor());
		model.addFactor("Stage");
		int stage = model.findColumn("Stage");
		assertEquals(model.getColumnCount() - 1, stage);
		assertEquals("true", project.getSettings().getGeneralProperties().getProperty("show-Stage"));

		// Edits to a factor cell write through to the sample's attribute.
		model.setValueAt("II", 0, stage);
		assertEquals("II", model.getValueAt(0, stage));
		assertEquals("II", project.getSample(0).getAttribute("Stage"));
	}

	@Test
	public void onlyTheSelectionNameAndFactorCellsTakeEdits() {
		fixture.addSample("s1", new String[] { "Tissue", "Lung" });
		model.reloadColumns(true, true);
		try {
			// A QC column rejects the edit with IllegalStateException rather than ignoring it.
			model.setValueAt("x", 0, model.findColumn("Quality"));
			fail();
		} catch (IllegalStateException e) {
			// the QC columns are read only
		}
		try {
			// Row 1 does not exist with a single sample, and the model throws instead of returning
			// null.
			model.getValueAt(1, model.findColumn("Tissue"));
			fail();
		} catch (IndexOutOfBoundsException e) {
			// only one sample
		}
	}

	@Test
	public void factorsRenamedAndDeletedByABackgroundTaskLeaveTheProjectAndTheTableOnTheEventThread() throws Exception {
		// The factor Empty has an empty value; after the background calls no column of that name
		// is expected to remain.
		fixture.addSample("s1", new String[] { "Stage", "II", "Empty", "" });
		model.reloadColumns(true, true);
		final ProjectController controller = new ProjectController(project);
		final List<Boolean> onEventThread = new ArrayList<Boolean>();
		// Each table event records whether it came on the event thread.
		model.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				onEventThread.add(SwingUtilities.isEventDispatchThread());
			}
		});
		// FutureTask runs the calls on a plain thread; get waits for it and rethrows any failure
		// as an ExecutionException.
		FutureTask<Void> task = new FutureTask<Void>(new Runnable() {
			public void run() {
				controller.renameFactor("Stage", "Grade", new NullTaskMonitor());
				controller.deleteSamples(new String[] { "Empty" }, new NullTaskMonitor());
			}
		}, null);
		new Thread(task).start();
		task.get();

		assertEquals("[Grade]", project.getFactorNames().toString());
		assertEquals("II", model.getValueAt(0, model.findColumn("Grade")));
		assertEquals(-1, model.findColumn("Empty"));
		// This also passes if no event was fired; it only rules out events from the background
		// thread.
		assertFalse(onEventThread.contains(false));
	}

	@Test
	public void aReplaceLoadRemovesAndAddsTheDataSetRowsOnTheEventThread() {
		fixture.addSample("s1", new String[0]);
		final List<String> offEventThread = new ArrayList<String>();
		// Only events fired off the event thread are recorded, and their source is expected to be
		// a String.
		project.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (!SwingUtilities.isEventDispatchThread())
					offEventThread.add((String) e.getSource());
			}
		});
		// Load Data's Replace, outside the event thread as its task runs it
		new ProjectController(project).loadSampleData(Arrays.asList(new FileSpec("s1", "Affymetrix CNAT Log Ratio",
				new HashMap<String, String>(), Collections.singletonMap("File", "s1.txt"))), new NullTaskMonitor(), false, false);

		assertEquals("s1.txt", project.getSampleByName("s1").getFileMap().get("File"));
		assertEquals(Collections.emptyList(), offEventThread);
	}

	@Test
	public void aSampleWithoutAValueForARenamedFactorHasNoneAfterASave() {
		fixture.addSample("s1", new String[] { "Stage", "II" });
		fixture.addSample("s2", new String[0]);
		// The rename, alias, save and reload run in this order so that the saved descriptor is
		// what gets read back.
		new ProjectController(project).renameFactor("Stage", "Grade", new NullTaskMonitor());
		project.setSampleAlias("Grade");
		project.save(new NullTaskMonitor());
		project.reloadSamples();

		// s1 is named by its Grade value, while s2 has no Grade and falls back to its sample name.
		assertEquals("II", project.getSampleByName("s1").getDisplayName());
		assertNull(project.getSampleByName("s2").getAttribute("Grade"));
		assertEquals("s2", project.getSampleByName("s2").getDisplayName());
	}
}
