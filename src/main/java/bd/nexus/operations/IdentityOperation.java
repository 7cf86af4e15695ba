/*
 * Normalization step that returns its input object unchanged; all instances compare equal and
 * share one hash code.
 */
package bd.nexus.operations;

import app.nexus.process.ValuePair;

public class IdentityOperation implements NormalizationStep {

	@Override
	public ValuePair apply(ValuePair input) {
		return input;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof IdentityOperation;
	}

	@Override
	public int hashCode() {
		return 7;
	}
}
