/*
 * Checks that the Seq Var table built over a sample's mutation notes shows each note's probe ID.
 * An AffyMipMutationTrack writes notes for one OncoScan sample from a single region line and a
 * single value line. A MutationTable then reads that notes file back. The fixture rule gives each
 * test a fresh project.
 */
package app.nexus.ui.sampledrilldown;

import static org.junit.Assert.assertEquals;

import app.bratetix.FileSpec;
import app.nexus.ProjectFixture;
import app.ui.table.ColumnSpec;
import nexus.data.Sample;
import nexus.settings.mutation.AffyMipMutationTrack;

import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;

public class MutationTableTest {

	@Rule
	public ProjectFixture fixture = new ProjectFixture().withProject();

	@Test
	public void theSeqVarTableOfAnOncoScanSampleListsTheValuesOfItsNotes() throws Exception {
		Sample sample = fixture.addSample("O1", new String[0]);
		// the notes an OncoScan MBZIP load writes: their values, without an effect or event
		new AffyMipMutationTrack().writeMutations(sample.getDirectory().getParent(), new StringReader("A1\tKRAS_1\t1\t30000000\n"),
				new StringReader("ProbeSet\tO1\nA1\t9.5\n"), Collections.singletonList(new FileSpec("O1", "", new HashMap<String, String>(), new HashMap<String, String>())));

		// as the drill-down opens the sample's Seq Var table, with the ID column shown
		MutationTable notes = new MutationTable(ProjectFixture.regions(new int[] { 0, 30000000, 30000000, 1 }));
		// The notes file is read from the sample's folder; the track was given that folder's
		// parent directory.
		notes.loadFile(sample.getFile("mutation notes.txt"));
		ColumnSpec spec = new ColumnSpec();
		notes.bind(spec);
		// ID is activated while the spec is bound, and the table is released before it is read.
		spec.activate("ID");
		notes.release();
		// After release, column 4 is expected to be ID, and its first row holds A1 from the region
		// line.
		assertEquals("ID", notes.getColumnName(4));
		assertEquals("A1", notes.getValueAt(0, 4));
	}
}
