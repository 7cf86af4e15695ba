/*
 * Holds one value with a count, an index and two arrays, values and weights, all filled by the
 * constructor.
 */
package bd.nexus.io.affycel;

class CelRecord {

	double value;

	int count;

	int index;

	double[] values, weights;

	CelRecord(double value, int count, int index, double [] values, double [] weights) {
		this.value = value;
		this.count = count;
		this.index = index;
		this.values = values;
		this.weights = weights;
	}
}
