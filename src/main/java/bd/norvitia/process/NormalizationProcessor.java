/*
 * Acts as a pass-through per-array normalizer that returns its inputs unchanged, while applyTo
 * performs a quantile normalization across all arrays. normalizeSamples makes two passes. The
 * first accumulates every array's values, and its baseline values when present, into a
 * QuantileMapper, whose average becomes the target distribution. The second pass reloads each
 * array, maps both value sets onto that distribution and writes them back.
 */
package bd.norvitia.process;

import app.math.QuantileMapper;
import app.norvitia.ArrayStore;
import norvitia.analysis.ProbeGroupReader;
import bd.norvitia.operations.ArrayNormalizer;
import bd.norvitia.operations.Normalizer;
import app.ui.InputField;
import app.util.Pair;
import app.util.Triple;

import java.util.List;

public class NormalizationProcessor implements Normalizer, ArrayNormalizer {
	
	@Override
	public Pair<double[], double[]> normalize(String[] probes, double[] exp,
			double[] cnt) {
		return Pair.of(exp, cnt);
	}

	@Override
	public Pair<String[], double[]> normalize(String[] probes, double[] exp) {
		return Pair.of(probes, exp);
	}

	@Override
	public boolean requiresGroups() {
		return true;
	}
	
	@Override
	public void applyTo(List<ArrayStore> types, InputField progressMonitor) {
		normalizeSamples(types, progressMonitor);
	}
	
	public static void normalizeSamples(List<ArrayStore> arrays, InputField progressMonitor) {
		QuantileMapper qmp = new QuantileMapper(10000);
		// Each pass covers half of the progress range; with 4 arrays each step is 0.125, so the
		// first pass ends at 0.5 and the second, as current keeps counting, ends at 1.0.
		double progress = 0.5 / arrays.size();
		int current = 0;
		
		for (ArrayStore fpr : arrays) {
			Triple<String[], float[], float[]> expr = ProbeGroupReader.loadWithBaseline(fpr);
			qmp.accumulate(expr.second);
			if (expr.third != null)
				qmp.accumulate(expr.third);
			current++;
			progressMonitor.setValue(progress*current);
		}
		
		float[] qm = qmp.average();
		
		for (ArrayStore fpr : arrays) {
			Triple<String[], float[], float[]> expr = ProbeGroupReader.loadWithBaseline(fpr);
			QuantileMapper.mapToQuantiles(qm, expr.second);
			if (expr.third != null)
				QuantileMapper.mapToQuantiles(qm, expr.third);
			fpr.writeProbeValues(expr.first, expr.second, expr.third);
			current++;
			progressMonitor.setValue(progress*current);
		}
	}


}
