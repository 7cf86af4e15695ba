/*
 * Opens the CNV query view over a build whose annotation file lists five genes against three
 * annotation columns. It expects the view to build its tables and get as far as showing its tabbed
 * window, where the headless environment refuses. The organism is a copy of the fixture's, made
 * for the run and deleted afterwards.
 */
package app.nexus.ui;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.nexus.ProjectFixture;
import app.nexus.process.ProcessingFixture;
import app.ui.NullTaskMonitor;
import genome.valregs.GenomicRange;
import nexus.data.BuildSource;
import nexus.data.Project;
import nexus.data.SampleResults;

import java.awt.HeadlessException;
import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

public class CnvQueryViewTest {

	private static final String ORGANISM = "AnnotatedTestOrganism";

	@Rule
	public ProjectFixture fixture = new ProjectFixture();

	@Test
	public void viewAnnotationsBuildsTheGeneTableWithTheAnnotationColumnsOfTheBuild() throws Exception {
		// the fixture's build with annotations for more genes than there are annotation columns
		File organism = new File(BuildSource.ORGANISMS_DIR, ORGANISM);
		FileUtils.copyDirectory(new File(BuildSource.ORGANISMS_DIR, ProjectFixture.ORGANISM), organism);
		try {
			// Only GENE1 has values in all three columns; the other four genes have empty cells.
			ProcessingFixture.write(new File(organism, ProjectFixture.ASSEMBLY + "/annotations.txt"),
					"Symbol\tBiological Process\tCellular Component\tMolecular Function\n"
					+ "GENE1\tgrowth\tnucleus\tbinding\nGENE2\t\t\t\nGENE3\t\t\t\nGENE4\t\t\t\nGENE5\t\t\t\n");
			Project.setCurrent(new Project(new File(fixture.folder, "project").getPath(), ORGANISM,
					ProjectFixture.ASSEMBLY), new NullTaskMonitor());
			// This queries chromosome index 0 from 550,000 to 650,000 with no sample results.
			// Reaching fail means no HeadlessException was thrown.
			CnvQueryView.show(null, new GenomicRange[] { new GenomicRange(0, 550000, 650000) }, (SampleResults) null);
			fail();
		} catch (HeadlessException e) {
			// the tables are built; the window they open in needs a screen
			assertTrue(Arrays.toString(e.getStackTrace()).contains("TabbedTableView.showInDialogScaled"));
		} finally {
			// Deleting in finally removes the copied organism whether the view throws or not.
			FileUtils.deleteDirectory(organism);
		}
	}
}
