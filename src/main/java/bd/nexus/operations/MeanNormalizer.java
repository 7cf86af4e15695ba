/*
 * Shifts the value and auxiliary columns so that each has mean zero, each column using its own
 * mean; setEnabled decides whether chrX and chrY probes are left out of that mean.
 */
package bd.nexus.operations;

import app.util.ArrayUtils;
import app.util.Pair;
import genome.valregs.GenomicRange;

public class MeanNormalizer implements ValueProcessor {
	public static final String NAME = "DivideByMean";

	/**
	 * When true, sex-chromosome probes are skipped only while computing the mean; their values are
	 * still shifted.
	 */
	private boolean excludeSexChromosomes;

	@Override
	public void setEnabled(boolean enabled) {
		this.excludeSexChromosomes = enabled;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MeanNormalizer
				&& excludeSexChromosomes == ((MeanNormalizer) o).excludeSexChromosomes;
	}

	@Override
	public int hashCode() {
		return excludeSexChromosomes ? 1 : 0;
	}

	@Override
	public Pair<double[],double[]> normalize(GenomicRange[] labels, double[] values, double[] aux) {
		double[] newValues = normalizeColumn(labels, values);
		double[] newAux = normalizeColumn(labels, aux);
		return new Pair<>(newValues, newAux);
	}

	private double[] normalizeColumn(GenomicRange[] labels, double[] values) {
		return ArrayUtils.subtractScalar(values, computeMean(labels, values));
	}

	private double computeMean(GenomicRange[] labels, double[] values) {
		double sum = 0;
		int N = 0;
		for (int i = 0; i < values.length; i++) {
			if (labels[i] == null)
				continue;
			if (excludeSexChromosomes) {
				String chr = labels[i].getChromosomeName();
				if (chr.equalsIgnoreCase("chrX") || chr.equalsIgnoreCase("chrY"))
					continue;
			}
			double value = values[i];
			if (Double.isNaN(value) || Double.isInfinite(value))
				continue;
			
			sum += value;
			N++;
		}
		// With no counted values this is 0.0/0 = NaN, so every shifted value becomes NaN. Example:
		// 1, 3 and NaN give mean 2.
		return sum / N;
	}
}
