/*
 * Checks PropertyModel, a two-column table of named parameters: column 0 holds the names, which
 * can't be edited, and column 1 the values. Typed text is parsed to the property's own type and
 * checked against any range or choice list. A refused value changes nothing and fires nothing. The
 * model also tracks which properties changed, has a read-only mode, and clones into an independent
 * copy that is compared by value.
 */
package app.ui.table;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;

import org.junit.Test;

public class PropertyModelTest {

	/**
	 * Row 0 is Threshold, a double limited to 0 to 1. Row 1 is Clusters, an int. Row 2 is Method,
	 * a choice of Mean or Median.
	 */
	private static PropertyModel parameters() {
		PropertyModel model = new PropertyModel();
		model.addProperty("Threshold", 0.5);
		model.getProperty("Threshold").setRange(0.0, 1.0);
		model.addProperty("Clusters", 5);
		model.addChoiceProperty("Method", new String[] { "Mean", "Median" }, "Mean");
		return model;
	}

	@Test
	public void editsInTheValueColumnAreParsedCheckedAndReported() {
		PropertyModel model = parameters();
		final List<TableModelEvent> events = new ArrayList<TableModelEvent>();
		model.addTableModelListener(events::add);

		// Typed text becomes the entry's type; values out of range or of another kind are refused.
		model.setValueAt("0.75", 0, 1);
		assertEquals(0.75, model.getDouble("Threshold"), 0);
		model.setValueAt("1.5", 0, 1);
		model.setValueAt("many", 1, 1);
		model.setValueAt("Mode", 2, 1);
		model.setValueAt("Other", 0, 0);
		assertEquals(0.75, model.getValueAt(0, 1));
		assertEquals(5, model.getInt("Clusters"));
		assertEquals("Threshold", model.getValueAt(0, 0));
		assertEquals(1, events.size());
		assertEquals(1, events.get(0).getColumn());

		model.setValueAt("Median", 2, 1);
		assertEquals("Median", model.getString("Method"));
		assertArrayEquals(new Object[] { "Mean", "Median" }, model.getOptions(2, 1));
		// Only a choice cell has options; any other cell gives null.
		assertNull(model.getOptions(1, 1));
		// Threshold and Method took new values. Clusters' only edit was refused, so it still
		// counts as unmodified.
		assertArrayEquals(new String[] { "Threshold", "Method" }, model.getModifiedNames());
		assertArrayEquals(new String[] { "Clusters" }, model.getUnmodifiedNames());

		assertTrue(model.isCellEditable(1, 1));
		assertFalse(model.isCellEditable(1, 0));
		// Read-only turns off even the value column.
		model.setReadOnly(true);
		assertFalse(model.isCellEditable(1, 1));
	}

	@Test
	public void aCloneIsEditedApartAndComparedByValue() {
		PropertyModel model = new PropertyModel();
		model.addProperty("Clusters", 5);
		model.addProperty("Ignore sex chromosomes", true);
		// The clone starts equal by value. Setting Clusters to 8 on it returns true and leaves the
		// original at 5, after which the two no longer compare equal.
		PropertyModel copy = model.clone();
		assertTrue(copy.sameAs(model));

		assertTrue(copy.setValue("Clusters", 8));
		assertEquals(5, model.getInt("Clusters"));
		assertFalse(copy.sameAs(model));

		try {
			// A name already present throws IllegalStateException with the name as its message,
			// and the count stays at 2.
			model.addProperty("Clusters", 3);
			fail("a second property of one name was added");
		} catch (IllegalStateException e) {
			assertEquals("Clusters", e.getMessage());
		}
		assertEquals(2, model.getPropertyCount());
	}

	@Test
	public void aModelWithAChoiceIsCloned() {
		PropertyModel model = parameters();
		PropertyModel copy = model.clone();
		assertTrue(copy.sameAs(model));
		// The copy accepts Median while the original keeps Mean, so the choice property was cloned
		// along with its options.
		assertTrue(copy.setValue("Method", "Median"));
		assertEquals("Mean", model.getString("Method"));
	}
}
