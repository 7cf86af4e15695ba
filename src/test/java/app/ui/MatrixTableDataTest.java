/*
 * Checks MatrixTableData, the heat map's view of a matrix, with genes as rows and samples as
 * columns. getValue and getColor come from the matrix it currently holds, while the tooltip shows
 * the sample, the gene and the raw value. Swapping the matrix with setModel must notify listeners
 * exactly once.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import app.math.datamatrix.CenteredMatrix;
import app.math.datamatrix.DenseMatrix;

import java.awt.Color;
import java.util.Arrays;

import org.junit.Test;

public class MatrixTableDataTest {

	@Test
	public void cellsAreColouredByTheCentredValueAndTheTooltipShowsTheRawOne() {
		DenseMatrix<String, String> raw = new DenseMatrix<String, String>(Arrays.asList("TP53", "MYC"),
				Arrays.asList("s1", "s2"), new double[][] { { 1, 3 }, { 5, 5 } });
		GradientColorMap colors = new GradientColorMap(Color.BLUE, Color.BLACK, Color.RED, Color.WHITE, 0, 1, 2);
		MatrixTableData<String, String> heatMap = new MatrixTableData<String, String>(
				new CenteredMatrix<String, String>(raw, false), colors);

		assertEquals(2, heatMap.getRowCount());
		assertEquals("s2", heatMap.getColumnValue(1));
		// Here the centred matrix subtracts each row's mean. TP53's 1 and 3 have mean 2, giving −1
		// and 1. MYC's 5 and 5 give 0, the colour map's centre, hence black.
		assertEquals(1.0, heatMap.getValue(0, 1), 0);
		assertEquals(colors.colorFor(-1), heatMap.getColor(0, 0));
		assertEquals(Color.BLACK, heatMap.getColor(1, 1));
		// Although getValue is centred, the tooltip shows TP53's raw 3.0, not 1.
		assertEquals("<html> s2 <br> TP53 <br> 3.0 </html>", heatMap.getTooltip(0, 1));

		final int[] changes = new int[1];
		heatMap.addListener(e -> changes[0]++);
		// Replacing the centred matrix with the raw one fires one event, after which getValue
		// returns raw values.
		heatMap.setModel(raw, colors);
		assertEquals(1, changes[0]);
		assertEquals(3.0, heatMap.getValue(0, 1), 0);
		assertEquals("<html> s2 <br> TP53 <br> 3.0 </html>", heatMap.getTooltip(0, 1));
	}
}
