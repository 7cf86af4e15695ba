/*
 * Checks that TableExporter writes tables as tab-separated text. exportTable follows the columns
 * and sort order shown by the view, while writeModel writes a model in its own order. Each cell's
 * text comes from a format or a renderer registered for the column's class, and a header prefix
 * becomes a leading "#" line. A column named "gene" is written with the header "Gene Symbol". The
 * default locale is set to US before each test and restored after it, so decimal points and
 * grouping commas are fixed.
 */
package app.ui.table;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import javax.swing.table.DefaultTableModel;

import org.jdesktop.swingx.JXTable;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TableExporterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Locale previous;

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
	 * getColumnClass is overridden so each column reports a declared class, which is what formats
	 * are looked up by; a plain DefaultTableModel reports Object for every column.
	 */
	private static DefaultTableModel genes() {
		final Class<?>[] types = { String.class, Double.class, String[].class };
		return new DefaultTableModel(new Object[][] {
				{ "TP53", 0.25, new String[] { "s1", "s2" } },
				{ "EGFR", 1.5, new String[] { "s3" } } },
				new Object[] { "gene", "Score", "Samples" }) {
			@Override
			public Class<?> getColumnClass(int c) {
				return types[c];
			}
		};
	}

	@Test
	public void exportsTheTableAsShownWithTheFormatOfEachColumnClass() throws IOException {
		JXTable table = new JXTable(genes());
		// Sorting Score descending puts EGFR (1.5) above TP53 (0.25). Moving Samples from view
		// index 2 to 0 makes it the first written column, and "%.3f" turns the scores into 1.500
		// and 0.250.
		table.setSortOrder(1, org.jdesktop.swingx.decorator.SortOrder.DESCENDING);
		table.getColumnModel().moveColumn(2, 0);

		TableExporter exporter = new TableExporter();
		exporter.setFormat(Double.class, "%.3f");
		File file = folder.newFile("genes.txt");
		exporter.exportTable(file, table);

		// Lines end with the platform separator, so the expected text is built with it rather than
		// with a literal newline.
		String nl = System.getProperty("line.separator");
		assertEquals("Samples\tGene Symbol\tScore" + nl
				+ "s3\tEGFR\t1.500" + nl
				+ "s1, s2\tTP53\t0.250" + nl,
				new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void aGeneColumnMarksTheHeaderPrefixAndArraysUseTheirFormatter() throws IOException {
		DefaultTableModel model = new DefaultTableModel(new Object[][] { { "MYC", new Double[] { 1.5, 1234.25 } } },
				new Object[] { "Gene", "Values" }) {
			@Override
			public Class<?> getColumnClass(int c) {
				return c == 0 ? String.class : Double[].class;
			}
		};
		TableExporter exporter = new TableExporter();
		exporter.setHeaderPrefix("build hg19");
		exporter.setRenderer(Double[].class, TableExporter.arrayRenderer);
		StringWriter out = new StringWriter();
		exporter.writeModel(out, model);

		String nl = System.getProperty("line.separator");
		// The array renderer joins the elements with ", " and, under the US locale, writes 1234.25
		// with a grouping comma.
		assertEquals("#build hg19" + nl + "Gene Symbol\tValues" + nl + "MYC\t1.5, 1,234.25" + nl, out.toString());
	}
}
