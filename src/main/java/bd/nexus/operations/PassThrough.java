/*
 * Normalizer that hands back the same input pair untouched; every instance is equal to every
 * other.
 */
package bd.nexus.operations;

import app.nexus.process.ValuePair;

public final class PassThrough implements Normalizer {
	
	@Override
	public ValuePair normalize(ValuePair input) {
		return input;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PassThrough;
	}
	
	@Override
	public int hashCode() {
		return -50;
	}
}
