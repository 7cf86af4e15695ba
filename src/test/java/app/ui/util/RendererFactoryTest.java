/*
 * Checks the text and alignment produced by the number renderers of RendererFactory, reading the
 * label that getTableCellRendererComponent returns for a one-cell JXTable. A pattern renderer
 * formats floats and doubles by a decimal pattern and right-aligns them. It leaves 0 and 1 in
 * plain form, shows NaN and the infinities as fixed marks, and shows "***" for an Integer. A
 * number renderer limits the number of fraction digits. The default locale is set to US for each
 * test and restored afterwards.
 */
package app.ui.util;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.JXTable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RendererFactoryTest {

	private Locale previous;
	private final JXTable table = new JXTable(new DefaultTableModel(1, 1));

	@Before
	public void setLocale() {
		previous = Locale.getDefault();
		Locale.setDefault(Locale.US);
	}

	@After
	public void restoreLocale() {
		Locale.setDefault(previous);
	}

	/**
	 * Renders row 0, column 0 as unselected and without focus, then casts the component to JLabel
	 * to read its text.
	 */
	private String text(TableCellRenderer renderer, Object value) {
		return ((JLabel) renderer.getTableCellRendererComponent(table, value, false, false, 0, 0)).getText();
	}

	@Test
	public void numberCellsFollowThePatternAndMarkTheirSpecialValues() {
		// "0.0000E0" keeps four fraction digits in scientific form, so 0.0000123456 becomes
		// 1.2346E-5, with the fifth digit rounding up.
		TableCellRenderer scientific = RendererFactory.createPatternRenderer("0.0000E0");
		assertEquals("1.2346E-5", text(scientific, 0.0000123456));
		assertEquals("2.5000E0", text(scientific, 2.5f));
		assertEquals(SwingConstants.RIGHT,
				((JLabel) scientific.getTableCellRendererComponent(table, 2.5, false, false, 0, 0)).getHorizontalAlignment());
		// 0 and 1 keep their plain form, infinities and NaN their own marks, other types none.
		assertEquals("1.0", text(scientific, 1.0));
		assertEquals("0.0", text(scientific, 0.0));
		assertEquals("NaN", text(scientific, Double.NaN));
		assertEquals("++", text(scientific, Double.POSITIVE_INFINITY));
		assertEquals("--", text(scientific, Float.NEGATIVE_INFINITY));
		assertEquals("***", text(scientific, 3));

		// With at most one fraction digit and none required, 1234.56 rounds to 1,234.6 with a
		// grouping comma, and 2.0001 loses its fraction entirely and shows as "2".
		TableCellRenderer oneDigit = RendererFactory.createNumberRenderer(0, 1);
		assertEquals("1,234.6", text(oneDigit, 1234.56));
		assertEquals("2", text(oneDigit, 2.0001));
	}
}
