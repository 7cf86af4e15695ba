/*
 * Checks that AnnotatedTableModel makes one row per hit region and looks each cell up in the
 * annotation table by the region's value and the column name. A cell is left null when the value
 * has no annotation row.
 */
package app.nexus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import bd.bratetix.annotations.AnnotationTable;
import genome.model.RegionList;
import genome.model.SegmentStats;
import genome.valregs.Region;
import genome.valregs.RegionFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class AnnotatedTableModelTest {

	private static Map<String, String> row(String name, String description) {
		Map<String, String> row = new HashMap<String, String>();
		row.put("Name", name);
		row.put("Description", description);
		return row;
	}

	@Test
	public void cellsAreLookedUpByTheRegionValueAndTheColumnName() {
		AnnotationTable.AnnotationTableBuilder<String> builder = new AnnotationTable.AnnotationTableBuilder<String>(false);
		builder.addRow("TP53", row("TP53", "tumor protein p53"));
		builder.addRow("EGFR", row("EGFR", "epidermal growth factor receptor"));
		AnnotationTable<String> annotations = builder.build();

		// Rows keep the order of the hits, so row 0 is EGFR. Its value EGFR is the key its
		// annotation row was added under.
		Region<String> egfr = RegionFactory.createRegion(6, 55000000, 55200000, "EGFR");
		// NOPE has no annotation row, so its cells come back null.
		Region<String> unknown = RegionFactory.createRegion(16, 7600000, 7700000, "NOPE");
		RegionList<String> hits = SegmentStats.fromIterable(Arrays.asList(egfr, unknown));

		AnnotatedTableModel model = new AnnotatedTableModel(annotations, hits);

		assertEquals(2, model.getRowCount());
		assertEquals("Name", model.getColumnName(0));
		assertEquals("Description", model.getColumnName(1));
		assertEquals("epidermal growth factor receptor", model.getValueAt(0, 1));
		assertNull(model.getValueAt(1, 0));
	}
}
