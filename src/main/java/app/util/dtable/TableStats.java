/*
 * Mean and variance of a Column's values read as doubles. Both methods count only rows that
 * Numbers.isFinite accepts and divide by that count.
 */
package app.util.dtable;

import app.util.Numbers;

public class TableStats {

	public static double varianceAround(Column col) {
		double mean = mean(col);
		return meanSquaredDeviation(col, mean);
	}

	public static double meanSquaredDeviation(Column col, double mean) {
		int count = 0;
		double sum = 0;
		for (int row = 0; row < col.size(); ++row) {
			double obs = col.getDouble(row);
			if (Numbers.isFinite(obs)) {
				double stdDevFromOverlap = (obs - mean);
				sum += stdDevFromOverlap*stdDevFromOverlap;
				++count;
			}
		}
		// If no row passes, count is 0 and the result is 0.0/0, which is NaN.
		return sum / count;
	}

	public static double mean(Column col) {
		int count = 0;
		double sum = 0;
		for (int row = 0; row < col.size(); ++row) {
			double obs = col.getDouble(row);
			if (Numbers.isFinite(obs)) {
				sum += obs;
				++count;
			}
		}
		return sum / count;
	}

	public static double mean(Column col, int from, int to) {
		return mean(new IntSlice(from, to, col));
	}

}
