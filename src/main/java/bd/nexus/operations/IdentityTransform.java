/*
 * Passes data through unchanged: summarize pairs the given labels and values, and apply returns
 * its argument. Every instance is equal to every other, hence the constant hash.
 */
package bd.nexus.operations;

import app.nexus.process.ValuePair;
import app.util.Pair;

public class IdentityTransform implements Transform {

	@Override
	public Pair<String[], double[]> summarize(String[] labels, double[] values) {
		return Pair.of(labels, values);
	}

	@Override
	public ValuePair apply(ValuePair pair) {
		return pair;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof IdentityTransform;
	}

	@Override
	public int hashCode() {
		return 383928133;
	}
}
